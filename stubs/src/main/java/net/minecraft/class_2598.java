// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/NetworkSide: only the members the project calls.
package net.minecraft;

/** network/NetworkSide */
public enum class_2598 {
    field_11941;
}
