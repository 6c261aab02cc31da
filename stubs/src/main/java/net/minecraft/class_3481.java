// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/tag/BlockTags: only the members the project calls.
package net.minecraft;

/** registry/tag/BlockTags */
public class class_3481 {
    public static net.minecraft.class_6862 field_15463; // ?
    public static net.minecraft.class_6862 field_15465; // ?
    public static net.minecraft.class_6862 field_15466; // ?
    public static net.minecraft.class_6862 field_15467; // ?
    public static net.minecraft.class_6862 field_15471; // ?
    public static net.minecraft.class_6862 field_15475; // ?
    public static net.minecraft.class_6862 field_15486; // ?
    public static net.minecraft.class_6862 field_21952; // ?
    public static net.minecraft.class_6862 field_22414; // ?
    public static net.minecraft.class_6862 field_23799; // ?
    public static net.minecraft.class_6862 field_25806; // ?
    public static net.minecraft.class_6862 field_25807; // ?
    public static net.minecraft.class_6862 field_29822; // ?
    public static net.minecraft.class_6862 field_29823; // ?
    public static net.minecraft.class_6862 field_36265; // ?
}
