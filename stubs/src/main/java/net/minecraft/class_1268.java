// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/Hand: main or off hand.
package net.minecraft;

/** util/Hand */
public enum class_1268 {
    field_5808, // MAIN_HAND
    field_5810; // OFF_HAND
}
