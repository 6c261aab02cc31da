// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/MathHelper: the math helpers the project calls.
package net.minecraft;

/** util/math/MathHelper */
public class class_3532 {
    private class_3532() {}

    /** wrapDegrees: into [-180, 180) */
    public static double method_15338(double d) {
        double r = d % 360.0;
        if (r >= 180.0) r -= 360.0;
        if (r < -180.0) r += 360.0;
        return r;
    }
    /** wrapDegrees: into [-180, 180) */
    public static float method_15393(float d) { return (float) method_15338(d); }
    public static int method_15340(int v, int min, int max) { return Math.min(Math.max(v, min), max); } // clamp
    public static double method_15350(double v, double min, double max) { return v < min ? min : Math.min(v, max); } // clamp
    public static float method_15363(float v, float min, float max) { return v < min ? min : Math.min(v, max); } // clamp
    /** floorMod: the remainder with the sign of the divisor */
    public static float method_15341(float a, float b) { return (a % b + b) % b; }
    public static double method_15349(double y, double x) { return Math.atan2(y, x); } // atan2
    /**
     * Math.sin and Math.cos are exact here; the game reads both from a 65536-entry table.
     */
    public static float method_15374(float v) { return (float) Math.sin(v); } // sin
    public static float method_15362(float v) { return (float) Math.cos(v); } // cos
    public static int method_15386(float v) { return (int) Math.ceil(v); } // ceil
    /** lerp(delta, start, end) */
    public static double method_16436(double delta, double start, double end) { return start + delta * (end - start); }
    /** lerp(delta, start, end) */
    public static float method_16439(float delta, float start, float end) { return start + delta * (end - start); }
    /** lerpAngleDegrees: the short way round */
    public static float method_17821(float delta, float start, float end) { return start + delta * method_15393(end - start); }
}
