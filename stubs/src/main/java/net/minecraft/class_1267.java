// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/Difficulty: only the members the project calls.
package net.minecraft;

/** world/Difficulty */
public enum class_1267 {
    field_5801, field_5805;
}
