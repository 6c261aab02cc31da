// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// loot/LootTables: only the members the project calls.
package net.minecraft;

/** loot/LootTables */
public class class_39 {
    public static net.minecraft.class_5321 field_274; // ?
    public static net.minecraft.class_5321 field_434; // VILLAGE_WEAPONSMITH_CHEST
    public static net.minecraft.class_5321 field_484; // ?
    public static net.minecraft.class_5321 field_665; // ?
    public static net.minecraft.class_5321 field_683; // ?
    public static net.minecraft.class_5321 field_803; // ?
    public static net.minecraft.class_5321 field_842; // ?
    public static net.minecraft.class_5321 field_885; // ?
    public static net.minecraft.class_5321 field_24046; // ?
    public static net.minecraft.class_5321 field_38438; // ?
}
