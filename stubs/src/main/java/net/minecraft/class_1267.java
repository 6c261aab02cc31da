// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/Difficulty: how hard the game is.
package net.minecraft;

/** world/Difficulty */
public enum class_1267 {
    /** PEACEFUL */
    field_5801,
    /** EASY */
    field_5805,
    /** NORMAL */
    field_5802,
    /** HARD */
    field_5807;

    static final class_1267 NORMAL = field_5802;
}
