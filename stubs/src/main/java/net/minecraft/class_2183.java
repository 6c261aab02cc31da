// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// command/argument/EntityAnchorArgumentType: where an entity looks from (its feet or its eyes).
package net.minecraft;

/** command/argument/EntityAnchorArgumentType */
public class class_2183 {
    private class_2183() {}

    /** command/argument/EntityAnchorArgumentType$EntityAnchor */
    public static enum class_2184 {
        field_9853, // FEET
        field_9851; // EYES
    }
}
