// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/GameMode: only the members the project calls.
package net.minecraft;

/** world/GameMode */
public enum class_1934 {
    field_9215, field_9220;
}
