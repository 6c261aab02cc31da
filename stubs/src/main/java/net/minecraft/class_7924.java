// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/RegistryKeys: only the members the project calls.
package net.minecraft;

/** registry/RegistryKeys */
public class class_7924 {
    public static net.minecraft.class_5321 field_41223; // WORLD
    public static net.minecraft.class_5321 field_41250; // WORLD_PRESET
    public static net.minecraft.class_5321 field_41254; // ?
    public static net.minecraft.class_5321 field_42534; // ?
    public static net.minecraft.class_5321 field_44688; // ITEM_GROUP
}
