// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/BlockPos: an integer block position (immutable; Mutable moves).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** util/math/BlockPos */
public class class_2338 extends class_2382 {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0); // ORIGIN

    public class_2338(int x, int y, int z) { super(x, y, z); }

    /** toImmutable */
    public class_2338 method_10062() { return this; }
    /** add(dx, dy, dz) */
    public class_2338 method_10069(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new class_2338(x + dx, y + dy, z + dz);
    }
    /** down */
    public class_2338 method_10074() { return method_10069(0, -1, 0); }
    /** up */
    public class_2338 method_10084() { return method_10069(0, 1, 0); }
    /** up(n) */
    public class_2338 method_10086(int n) { return method_10069(0, n, 0); }
    /** down(n) */
    public class_2338 method_10087(int n) { return method_10069(0, -n, 0); }
    /** offset(direction) */
    public class_2338 method_10093(class_2350 d) { return method_10069(d.method_10148(), d.method_10164(), d.method_10165()); }

    /** iterate: every position of the box spanned by a and b (x fastest, then y, then z). */
    public static Iterable<class_2338> method_10097(class_2338 a, class_2338 b) {
        int x0 = Math.min(a.x, b.x), y0 = Math.min(a.y, b.y), z0 = Math.min(a.z, b.z);
        int x1 = Math.max(a.x, b.x), y1 = Math.max(a.y, b.y), z1 = Math.max(a.z, b.z);
        // The game hands out one reused mutable position lazily, so callers must copy it; this
        // stub builds a fresh position for each cell.
        List<class_2338> out = new ArrayList<>();
        for (int z = z0; z <= z1; z++)
            for (int y = y0; y <= y1; y++)
                for (int x = x0; x <= x1; x++) out.add(new class_2338(x, y, z));
        return out;
    }

    /** ofFloored(x, y, z) */
    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
    /** ofFloored(position) */
    public static class_2338 method_49638(class_2374 p) {
        class_243 v = (class_243) p;
        return method_49637(v.field_1352, v.field_1351, v.field_1350);
    }

    /** util/math/BlockPos$Mutable */
    public static class class_2339 extends class_2338 {
        public class_2339() { super(0, 0, 0); }
        public class_2339(int x, int y, int z) { super(x, y, z); }

        /** set */
        public class_2338.class_2339 method_10103(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
        @Override public class_2338 method_10062() { return new class_2338(x, y, z); }
        @Override public class_2338 method_10069(int dx, int dy, int dz) { return new class_2338(x + dx, y + dy, z + dz); }
    }
}
