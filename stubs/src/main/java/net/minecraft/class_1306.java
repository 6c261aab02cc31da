// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/Arm: left or right.
package net.minecraft;

/** util/Arm */
public enum class_1306 {
    field_6182, // LEFT
    field_6183; // RIGHT
}
