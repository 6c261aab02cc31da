// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// resource/DataConfiguration: only the members the project calls.
package net.minecraft;

/** resource/DataConfiguration */
public class class_7712 {
    public static net.minecraft.class_7712 field_40260; // SAFE_MODE
}
