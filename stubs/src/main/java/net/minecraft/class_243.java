// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/Vec3d: an immutable double vector with real arithmetic.
package net.minecraft;

/** util/math/Vec3d */
public class class_243 implements class_2374 {
    public static final class_243 field_1353 = new class_243(0, 0, 0); // ZERO
    public final double field_1352; // x
    public final double field_1351; // y
    public final double field_1350; // z

    public class_243(double x, double y, double z) { field_1352 = x; field_1351 = y; field_1350 = z; }

    public class_243 method_1019(class_243 o) { return method_1031(o.field_1352, o.field_1351, o.field_1350); } // add
    public class_243 method_1031(double x, double y, double z) { return new class_243(field_1352 + x, field_1351 + y, field_1350 + z); } // add
    public class_243 method_1020(class_243 o) { return method_1023(o.field_1352, o.field_1351, o.field_1350); } // subtract
    public class_243 method_1023(double x, double y, double z) { return method_1031(-x, -y, -z); } // subtract
    public class_243 method_1021(double f) { return method_18805(f, f, f); } // multiply
    public class_243 method_18805(double x, double y, double z) { return new class_243(field_1352 * x, field_1351 * y, field_1350 * z); } // multiply
    public double method_1022(class_243 o) { return Math.sqrt(method_1025(o)); } // distanceTo
    public double method_1025(class_243 o) { return method_1028(o.field_1352, o.field_1351, o.field_1350); } // squaredDistanceTo
    public double method_1028(double x, double y, double z) { // squaredDistanceTo
        double dx = x - field_1352, dy = y - field_1351, dz = z - field_1350;
        return dx * dx + dy * dy + dz * dz;
    }
    public double method_1026(class_243 o) { return field_1352 * o.field_1352 + field_1351 * o.field_1351 + field_1350 * o.field_1350; } // dotProduct
    public double method_1027() { return method_1026(this); } // lengthSquared
    public double method_1033() { return Math.sqrt(method_1027()); } // length
    public double method_37268() { return field_1352 * field_1352 + field_1350 * field_1350; } // horizontalLengthSquared
    public double method_37267() { return Math.sqrt(method_37268()); } // horizontalLength
    public class_243 method_1029() { // normalize
        double l = method_1033();
        return l < 1.0E-4 ? field_1353 : new class_243(field_1352 / l, field_1351 / l, field_1350 / l);
    }
    public class_243 method_1036(class_243 o) { // crossProduct
        return new class_243(field_1351 * o.field_1350 - field_1350 * o.field_1351,
                field_1350 * o.field_1352 - field_1352 * o.field_1350,
                field_1352 * o.field_1351 - field_1351 * o.field_1352);
    }
    /** rotateY: turns the vector by the angle (radians) about the Y axis. */
    public class_243 method_1024(float angle) {
        // This uses exact double trigonometry, unlike the game, which goes through MathHelper's
        // float sine table, so the last digits can differ.
        double c = Math.cos(angle), s = Math.sin(angle);
        return new class_243(field_1352 * c + field_1350 * s, field_1351, field_1350 * c - field_1352 * s);
    }
    /** lerp: the point delta of the way from this to the other. */
    public class_243 method_35590(class_243 to, double delta) {
        return new class_243(field_1352 + (to.field_1352 - field_1352) * delta, field_1351 + (to.field_1351 - field_1351) * delta,
                field_1350 + (to.field_1350 - field_1350) * delta);
    }

    /** fromPolar(pitch, yaw) in degrees: the unit look vector (yaw 0 looks along +Z, pitch 90 straight down). */
    public static class_243 method_1030(float pitch, float yaw) {
        // This uses exact double trigonometry, unlike the game, which uses MathHelper's float sine
        // table, so results differ slightly in low digits.
        double p = Math.toRadians(pitch), y = Math.toRadians(yaw);
        return new class_243(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }
    /** fromPolar(rotation): x is the pitch, y the yaw. */
    public static class_243 method_1034(class_241 r) { return method_1030(r.field_1343, r.field_1342); }
    /** ofCenter */
    public static class_243 method_24953(class_2382 v) { return new class_243(v.x + 0.5, v.y + 0.5, v.z + 0.5); }
    /** of */
    public static class_243 method_24954(class_2382 v) { return new class_243(v.x, v.y, v.z); }
    /** ofBottomCenter */
    public static class_243 method_24955(class_2382 v) { return new class_243(v.x + 0.5, v.y, v.z + 0.5); }

    @Override public boolean equals(Object o) {
        return o instanceof class_243 v && Double.compare(v.field_1352, field_1352) == 0
                && Double.compare(v.field_1351, field_1351) == 0 && Double.compare(v.field_1350, field_1350) == 0;
    }
    @Override public int hashCode() {
        long h = Double.doubleToLongBits(field_1352);
        h = 31 * h + Double.doubleToLongBits(field_1351);
        h = 31 * h + Double.doubleToLongBits(field_1350);
        return (int) (h ^ (h >>> 32));
    }
    @Override public String toString() { return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")"; }
}
