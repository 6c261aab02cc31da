// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/Arm: only the members the project calls.
package net.minecraft;

/** util/Arm */
public enum class_1306 {
    field_6182, field_6183;
}
