// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/Vec3i: an integer vector; BlockPos builds on it.
package net.minecraft;

/** util/math/Vec3i */
public class class_2382 implements Comparable<class_2382> {
    int x, y, z; // package-level so BlockPos.Mutable can move

    public class_2382(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int method_10263() { return x; } // getX
    public int method_10264() { return y; } // getY
    public int method_10260() { return z; } // getZ

    /** getSquaredDistance: from the centre of this block cell to a point (a Vec3d). */
    public double method_19770(class_2374 p) {
        // Only a Vec3d works here; the game reads any Position through its getters.
        class_243 v = (class_243) p;
        double dx = x + 0.5 - v.field_1352, dy = y + 0.5 - v.field_1351, dz = z + 0.5 - v.field_1350;
        return dx * dx + dy * dy + dz * dz;
    }

    /** toShortString: "x, y, z". */
    public String method_23854() { return x + ", " + y + ", " + z; }

    @Override public boolean equals(Object o) {
        return o instanceof class_2382 v && v.x == x && v.y == y && v.z == z;
    }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public int compareTo(class_2382 o) {
        return y != o.y ? Integer.compare(y, o.y) : z != o.z ? Integer.compare(z, o.z) : Integer.compare(x, o.x);
    }
    @Override public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
