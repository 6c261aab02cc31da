// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/shape/VoxelShape: a block's shape as boxes in block-local coordinates (0..1).
package net.minecraft;

import java.util.List;

/** util/shape/VoxelShape */
public final class class_265 {
    private final List<class_238> boxes;

    class_265(List<class_238> boxes) { this.boxes = List.copyOf(boxes); }

    /** getMax: the largest coordinate on the axis (negative infinity when empty). */
    public double method_1105(class_2350.class_2351 axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (class_238 b : boxes)
            max = Math.max(max, switch (axis) { case field_11048 -> b.field_1320; case field_11052 -> b.field_1325; case field_11051 -> b.field_1324; });
        return max;
    }
    /** getBoundingBox: the box around every part; throws for an empty shape. */
    public class_238 method_1107() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        class_238 r = boxes.get(0);
        for (class_238 b : boxes)
            r = new class_238(Math.min(r.field_1323, b.field_1323), Math.min(r.field_1322, b.field_1322), Math.min(r.field_1321, b.field_1321),
                    Math.max(r.field_1320, b.field_1320), Math.max(r.field_1325, b.field_1325), Math.max(r.field_1324, b.field_1324));
        return r;
    }
    /** isEmpty */
    public boolean method_1110() { return boxes.isEmpty(); }
    /** The boxes the shape is made of. */
    public List<class_238> getBoundingBoxes() { return boxes; }

    @Override public String toString() { return "VoxelShape" + boxes; }
}
