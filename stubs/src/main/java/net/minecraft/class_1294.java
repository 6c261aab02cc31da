// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/effect/StatusEffects: only the members the project calls.
package net.minecraft;

/** entity/effect/StatusEffects */
public class class_1294 {
    public static net.minecraft.class_6880 field_5900; // ?
    public static net.minecraft.class_6880 field_5902; // ?
    public static net.minecraft.class_6880 field_5903; // ?
    public static net.minecraft.class_6880 field_5904; // ?
    public static net.minecraft.class_6880 field_5905; // ?
    public static net.minecraft.class_6880 field_5906; // ?
    public static net.minecraft.class_6880 field_5907; // ?
    public static net.minecraft.class_6880 field_5908; // ?
    public static net.minecraft.class_6880 field_5909; // ?
    public static net.minecraft.class_6880 field_5911; // ?
    public static net.minecraft.class_6880 field_5912; // ?
    public static net.minecraft.class_6880 field_5916; // ?
    public static net.minecraft.class_6880 field_5919; // ?
    public static net.minecraft.class_6880 field_38092; // ?
}
