// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/RaycastContext: a segment to cast against blocks, which shapes count and whether fluids do.
package net.minecraft;

/** world/RaycastContext */
public class class_3959 {
    private final class_243 start, end;
    /**
     * Only COLLIDER and OUTLINE exist in this stub; the game also offers VISUAL and
     * FALLDAMAGE_RESETTING shape types.
     */
    private final class_3960 shapeType;
    /**
     * Only NONE and ANY exist in this stub; the game also has SOURCE_ONLY and WATER.
     */
    private final class_242 fluidHandling;
    private final class_1297 entity;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
        this.start = start; this.end = end; this.shapeType = shapeType; this.fluidHandling = fluidHandling; this.entity = entity;
    }

    /** Walks the blocks along the segment and returns the first hit (BlockView.raycast). */
    class_3965 cast(class_1922 world) {
        class_243 d = end.method_1020(start);
        if (d.method_1027() < 1.0E-14) return miss();
        int x = (int) Math.floor(start.field_1352), y = (int) Math.floor(start.field_1351), z = (int) Math.floor(start.field_1350);
        int ex = (int) Math.floor(end.field_1352), ey = (int) Math.floor(end.field_1351), ez = (int) Math.floor(end.field_1350);
        int sx = Integer.signum((int) Math.signum(d.field_1352)), sy = (int) Math.signum(d.field_1351), sz = (int) Math.signum(d.field_1350);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.field_1352);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.field_1351);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.field_1350);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? (x + 1 - start.field_1352) : (start.field_1352 - x));
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? (y + 1 - start.field_1351) : (start.field_1351 - y));
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? (z + 1 - start.field_1350) : (start.field_1350 - z));
        // The walk stops after 4096 blocks here, a cap the game's block raycast does not have.
        for (int guard = 0; guard < 4096; guard++) {
            class_3965 hit = hitAt(world, new class_2338(x, y, z));
            if (hit != null) return hit;
            if (x == ex && y == ey && z == ez) break;
            if (tx <= ty && tx <= tz) { if (tx > 1) break; x += sx; tx += tdx; }
            else if (ty <= tz) { if (ty > 1) break; y += sy; ty += tdy; }
            else { if (tz > 1) break; z += sz; tz += tdz; }
        }
        return miss();
    }

    private class_3965 hitAt(class_1922 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        // The entity is ignored here and shapes are asked for without its shape context, while the
        // game passes that context for every shape type.
        class_265 shape = shapeType == class_3960.field_17558 ? state.method_26220(world, pos)
                : state.method_26204().method_9530(state, world, pos, class_4970.NO_CONTEXT);
        class_3965 best = hitShape(shape, pos);
        class_3610 fluid = world.method_8316(pos);
        if (fluidHandling == class_242.field_1347 && !fluid.method_15769()) {
            class_3965 f = hitBox(new class_238(0, 0, 0, 1, fluid.method_15763(world, pos), 1), pos);
            if (f != null && (best == null || start.method_1025(f.method_17784()) < start.method_1025(best.method_17784()))) best = f;
        }
        return best;
    }

    private class_3965 hitShape(class_265 shape, class_2338 pos) {
        class_3965 best = null;
        for (class_238 b : shape.getBoundingBoxes()) {
            class_3965 h = hitBox(b, pos);
            if (h != null && (best == null || start.method_1025(h.method_17784()) < start.method_1025(best.method_17784()))) best = h;
        }
        return best;
    }

    private class_3965 hitBox(class_238 local, class_2338 pos) {
        class_238 box = local.method_996(pos);
        java.util.Optional<class_243> at = box.method_992(start, end);
        if (at.isEmpty()) {
            if (box.method_1006(start)) return new class_3965(start, side(box, start), pos, true);
            return null;
        }
        return new class_3965(at.get(), side(box, at.get()), pos, false);
    }

    /** The face of the box the point lies on (the closest face). */
    private static class_2350 side(class_238 b, class_243 p) {
        double[] dist = { Math.abs(p.field_1351 - b.field_1322), Math.abs(p.field_1351 - b.field_1325), Math.abs(p.field_1350 - b.field_1321),
                Math.abs(p.field_1350 - b.field_1324), Math.abs(p.field_1352 - b.field_1323), Math.abs(p.field_1352 - b.field_1320) };
        class_2350[] dirs = { class_2350.field_11033, class_2350.field_11036, class_2350.field_11043, class_2350.field_11035, class_2350.field_11039, class_2350.field_11034 };
        int best = 0;
        for (int i = 1; i < 6; i++) if (dist[i] < dist[best]) best = i;
        return dirs[best];
    }

    private class_3965 miss() {
        class_243 d = start.method_1020(end);
        double ax = Math.abs(d.field_1352), ay = Math.abs(d.field_1351), az = Math.abs(d.field_1350);
        class_2350 facing = ax >= ay && ax >= az ? (d.field_1352 > 0 ? class_2350.field_11034 : class_2350.field_11039)
                : ay >= az ? (d.field_1351 > 0 ? class_2350.field_11036 : class_2350.field_11033)
                : (d.field_1350 > 0 ? class_2350.field_11035 : class_2350.field_11043);
        return class_3965.method_17778(end, facing, class_2338.method_49638(end));
    }

    /** world/RaycastContext$FluidHandling */
    public static enum class_242 {
        /** NONE */
        field_1348,
        /** ANY */
        field_1347;
    }

    /** world/RaycastContext$ShapeType */
    public static enum class_3960 {
        /** COLLIDER */
        field_17558,
        /** OUTLINE */
        field_17559;
    }
}
