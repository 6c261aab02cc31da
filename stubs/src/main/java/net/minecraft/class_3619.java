// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/piston/PistonBehavior: what a piston does to a block.
package net.minecraft;

/** block/piston/PistonBehavior */
public enum class_3619 {
    /** NORMAL: pushed and pulled. */
    field_15974,
    /** DESTROY: broken when pushed. */
    field_15971,
    /** BLOCK: cannot be moved. */
    field_15972;

    static final class_3619 NORMAL = field_15974;
}
