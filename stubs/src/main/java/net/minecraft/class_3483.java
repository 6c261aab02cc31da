// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/tag/EntityTypeTags: only the members the project calls.
package net.minecraft;

/** registry/tag/EntityTypeTags */
public class class_3483 {
    public static net.minecraft.class_6862 field_46232; // ?
}
