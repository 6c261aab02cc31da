// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/tag/ItemTags: only the members the project calls.
package net.minecraft;

/** registry/tag/ItemTags */
public class class_3489 {
    public static net.minecraft.class_6862 field_42611; // ?
    public static net.minecraft.class_6862 field_42612; // ?
}
