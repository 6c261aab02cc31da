// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/shape/VoxelShapes: makes shapes.
package net.minecraft;

import java.util.List;

/** util/shape/VoxelShapes */
public final class class_259 {
    private static final class_265 EMPTY = new class_265(List.of());
    private static final class_265 FULL = new class_265(List.of(new class_238(0, 0, 0, 1, 1, 1)));

    private class_259() {}

    /** empty */
    public static class_265 method_1073() { return EMPTY; }
    /** The whole block. */
    public static class_265 fullCube() { return FULL; }
    /** A box (block-local, 0..1); a box with no volume is the empty shape. */
    public static class_265 cuboid(double x1, double y1, double z1, double x2, double y2, double z2) {
        // A minimum above its maximum gives empty here; the game throws.
        if (x1 >= x2 || y1 >= y2 || z1 >= z2) return EMPTY;
        if (x1 == 0 && y1 == 0 && z1 == 0 && x2 == 1 && y2 == 1 && z2 == 1) return FULL;
        return new class_265(List.of(new class_238(x1, y1, z1, x2, y2, z2)));
    }
}
