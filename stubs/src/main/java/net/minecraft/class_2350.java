// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/Direction: the six faces of a block, with their unit vectors and axes.
package net.minecraft;

/** util/math/Direction */
public enum class_2350 {
    field_11033(0, -1, 0, class_2351.field_11052), // DOWN
    field_11036(0, 1, 0, class_2351.field_11052),  // UP
    field_11043(0, 0, -1, class_2351.field_11051), // NORTH
    field_11035(0, 0, 1, class_2351.field_11051),  // SOUTH
    field_11039(-1, 0, 0, class_2351.field_11048), // WEST
    field_11034(1, 0, 0, class_2351.field_11048);  // EAST

    private final class_2382 vector;
    private final class_2351 axis;

    class_2350(int x, int y, int z, class_2351 axis) { this.vector = new class_2382(x, y, z); this.axis = axis; }

    public int method_10148() { return vector.x; } // getOffsetX
    public int method_10164() { return vector.y; } // getOffsetY
    public int method_10165() { return vector.z; } // getOffsetZ
    public class_2382 method_10163() { return vector; } // getVector
    public class_2351 method_10166() { return axis; } // getAxis
    /** getOpposite: the constants come in opposite pairs. */
    public class_2350 method_10153() { return values()[ordinal() ^ 1]; }

    /** util/math/Direction$Axis */
    public static enum class_2351 {
        field_11048, // X
        field_11052, // Y
        field_11051; // Z

        /** isHorizontal: X and Z */
        public boolean method_10179() { return this != field_11052; }
    }
}
