// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/tag/DamageTypeTags: only the members the project calls.
package net.minecraft;

/** registry/tag/DamageTypeTags */
public class class_8103 {
    public static net.minecraft.class_6862 field_42242; // ?
    public static net.minecraft.class_6862 field_42246; // ?
    public static net.minecraft.class_6862 field_42250; // ?
}
