// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// command/argument/EntityAnchorArgumentType: only the members the project calls.
package net.minecraft;

/** command/argument/EntityAnchorArgumentType */
public class class_2183 {
    /** command/argument/EntityAnchorArgumentType$EntityAnchor */
    public static enum class_2184 {
        field_9851;
    }
}
