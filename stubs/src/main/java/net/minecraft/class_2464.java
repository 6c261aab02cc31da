// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/BlockRenderType: how a block state is drawn.
package net.minecraft;

/** block/BlockRenderType */
public enum class_2464 {
    /** INVISIBLE: air and fluids (drawn by other means). */
    field_11455,
    /** MODEL: a normal block model. */
    field_11458;

    static final class_2464 MODEL = field_11458;
}
