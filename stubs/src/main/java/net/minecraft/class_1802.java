// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// item/Items: only the members the project calls.
package net.minecraft;

/** item/Items */
public class class_1802 {
    public static net.minecraft.class_1792 field_8045; // ?
    public static net.minecraft.class_1792 field_8187; // ?
    public static net.minecraft.class_1792 field_8218; // ?
    public static net.minecraft.class_1792 field_8255; // ?
    public static net.minecraft.class_1792 field_8267; // ?
    public static net.minecraft.class_1792 field_8283; // ?
    public static net.minecraft.class_1792 field_8313; // ?
    public static net.minecraft.class_1792 field_8371; // ?
    public static net.minecraft.class_1792 field_8396; // ?
    public static net.minecraft.class_1792 field_8397; // ?
    public static net.minecraft.class_1792 field_8399; // ?
    public static net.minecraft.class_1792 field_8403; // ?
    public static net.minecraft.class_1792 field_8407; // ?
    public static net.minecraft.class_1792 field_8469; // ?
    public static net.minecraft.class_1792 field_8475; // ?
    public static net.minecraft.class_1792 field_8477; // ?
    public static net.minecraft.class_1792 field_8523; // ?
    public static net.minecraft.class_1792 field_8550; // ?
    public static net.minecraft.class_1792 field_8574; // ?
    public static net.minecraft.class_1792 field_8578; // ?
    public static net.minecraft.class_1792 field_8609; // ?
    public static net.minecraft.class_1792 field_8620; // ?
    public static net.minecraft.class_1792 field_8638; // CAULDRON
    public static net.minecraft.class_1792 field_8660; // ?
    public static net.minecraft.class_1792 field_8675; // ?
    public static net.minecraft.class_1792 field_8699; // ?
    public static net.minecraft.class_1792 field_8705; // ?
    public static net.minecraft.class_1792 field_8743; // ?
    public static net.minecraft.class_1792 field_8773; // IRON_BLOCK
    public static net.minecraft.class_1792 field_8782; // ANVIL
    public static net.minecraft.class_1792 field_8868; // ?
    public static net.minecraft.class_1792 field_8873; // ?
    public static net.minecraft.class_1792 field_20412; // COBBLESTONE
    public static net.minecraft.class_1792 field_23983; // CHAIN
    public static net.minecraft.class_1792 field_49814; // ?
}
