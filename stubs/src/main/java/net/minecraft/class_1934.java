// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/GameMode: survival, creative, adventure or spectator.
package net.minecraft;

/** world/GameMode */
public enum class_1934 {
    /** SURVIVAL */
    field_9215,
    /** CREATIVE */
    field_9220,
    /** ADVENTURE */
    field_9216,
    /** SPECTATOR */
    field_9219;
}
