// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/Heightmap: the highest blocks of each column.
package net.minecraft;

/** world/Heightmap */
public class class_2902 {
    private class_2902() {}

    /** world/Heightmap$Type */
    public static enum class_2903 {
        /** MOTION_BLOCKING_NO_LEAVES: blocks that stop movement, and fluids. */
        field_13203;

        boolean counts(class_2680 s) {
            // Unlike the game, leaves count.
            return !s.method_26227().method_15769() || s.owner.settings.collidable;
        }
    }
}
