// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// sound/SoundCategory: the volume group of a sound.
package net.minecraft;

/** sound/SoundCategory */
public enum class_3419 {
    /** MASTER */
    field_15250,
    /** HOSTILE */
    field_15251,
    /** PLAYERS */
    field_15248,
    /** NEUTRAL */
    field_15254,
    /** BLOCKS */
    field_15245,
    /** AMBIENT */
    field_15252;
}
