// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/Registries: only the members the project calls.
package net.minecraft;

/** registry/Registries */
public class class_7923 {
    public static net.minecraft.class_2378 field_41172; // SOUND_EVENT
    public static net.minecraft.class_7922 field_41175; // BLOCK
    public static net.minecraft.class_7922 field_41177; // ENTITY_TYPE
    public static net.minecraft.class_7922 field_41178; // ITEM
}
