// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/Rarity: only the members the project calls.
package net.minecraft;

/** util/Rarity */
public enum class_1814 {
    field_8904, field_8907;
}
