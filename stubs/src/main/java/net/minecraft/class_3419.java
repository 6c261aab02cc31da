// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// sound/SoundCategory: only the members the project calls.
package net.minecraft;

/** sound/SoundCategory */
public enum class_3419 {
    field_15245, field_15248, field_15252;
}
