// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/MathHelper: only the members the project calls.
package net.minecraft;

/** util/math/MathHelper */
public class class_3532 {
    public static double method_15338(double arg0) { throw new UnsupportedOperationException("stand-in: wrapDegrees"); }
    public static int method_15340(int arg0, int arg1, int arg2) { throw new UnsupportedOperationException("stand-in: clamp"); }
    public static float method_15341(float arg0, float arg1) { throw new UnsupportedOperationException("stand-in: floorMod"); }
    public static double method_15349(double arg0, double arg1) { throw new UnsupportedOperationException("stand-in: atan2"); }
    public static double method_15350(double arg0, double arg1, double arg2) { throw new UnsupportedOperationException("stand-in: clamp"); }
    public static float method_15362(float arg0) { throw new UnsupportedOperationException("stand-in: cos"); }
    public static float method_15363(float arg0, float arg1, float arg2) { throw new UnsupportedOperationException("stand-in: clamp"); }
    public static float method_15374(float arg0) { throw new UnsupportedOperationException("stand-in: sin"); }
    public static int method_15386(float arg0) { throw new UnsupportedOperationException("stand-in: ceil"); }
    public static float method_15393(float arg0) { throw new UnsupportedOperationException("stand-in: wrapDegrees"); }
    public static double method_16436(double arg0, double arg1, double arg2) { throw new UnsupportedOperationException("stand-in: lerp"); }
    public static float method_16439(float arg0, float arg1, float arg2) { throw new UnsupportedOperationException("stand-in: lerp"); }
    public static float method_17821(float arg0, float arg1, float arg2) { throw new UnsupportedOperationException("stand-in: lerpAngleDegrees"); }
}
