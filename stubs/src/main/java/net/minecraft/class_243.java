// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/Vec3d: only the members the project calls.
package net.minecraft;

/** util/math/Vec3d */
public class class_243 implements net.minecraft.class_2374 {
    public double field_1350; // z
    public double field_1351; // y
    public double field_1352; // x
    public static net.minecraft.class_243 field_1353; // ZERO
    public net.minecraft.class_243 method_1019(net.minecraft.class_243 arg0) { throw new UnsupportedOperationException("stand-in: add"); }
    public net.minecraft.class_243 method_1020(net.minecraft.class_243 arg0) { throw new UnsupportedOperationException("stand-in: subtract"); }
    public net.minecraft.class_243 method_1021(double arg0) { throw new UnsupportedOperationException("stand-in: multiply"); }
    public double method_1022(net.minecraft.class_243 arg0) { throw new UnsupportedOperationException("stand-in: distanceTo"); }
    public net.minecraft.class_243 method_1023(double arg0, double arg1, double arg2) { throw new UnsupportedOperationException("stand-in: subtract"); }
    public net.minecraft.class_243 method_1024(float arg0) { throw new UnsupportedOperationException("stand-in: rotateY"); }
    public double method_1025(net.minecraft.class_243 arg0) { throw new UnsupportedOperationException("stand-in: squaredDistanceTo"); }
    public double method_1026(net.minecraft.class_243 arg0) { throw new UnsupportedOperationException("stand-in: dotProduct"); }
    public double method_1027() { throw new UnsupportedOperationException("stand-in: lengthSquared"); }
    public double method_1028(double arg0, double arg1, double arg2) { throw new UnsupportedOperationException("stand-in: squaredDistanceTo"); }
    public net.minecraft.class_243 method_1029() { throw new UnsupportedOperationException("stand-in: normalize"); }
    public static net.minecraft.class_243 method_1030(float arg0, float arg1) { throw new UnsupportedOperationException("stand-in: fromPolar"); }
    public net.minecraft.class_243 method_1031(double arg0, double arg1, double arg2) { throw new UnsupportedOperationException("stand-in: add"); }
    public double method_1033() { throw new UnsupportedOperationException("stand-in: length"); }
    public static net.minecraft.class_243 method_1034(net.minecraft.class_241 arg0) { throw new UnsupportedOperationException("stand-in: fromPolar"); }
    public net.minecraft.class_243 method_1036(net.minecraft.class_243 arg0) { throw new UnsupportedOperationException("stand-in: crossProduct"); }
    public net.minecraft.class_243 method_18805(double arg0, double arg1, double arg2) { throw new UnsupportedOperationException("stand-in: multiply"); }
    public static net.minecraft.class_243 method_24953(net.minecraft.class_2382 arg0) { throw new UnsupportedOperationException("stand-in: ofCenter"); }
    public static net.minecraft.class_243 method_24954(net.minecraft.class_2382 arg0) { throw new UnsupportedOperationException("stand-in: of"); }
    public static net.minecraft.class_243 method_24955(net.minecraft.class_2382 arg0) { throw new UnsupportedOperationException("stand-in: ofBottomCenter"); }
    public net.minecraft.class_243 method_35590(net.minecraft.class_243 arg0, double arg1) { throw new UnsupportedOperationException("stand-in: lerp"); }
    public double method_37267() { throw new UnsupportedOperationException("stand-in: horizontalLength"); }
    public double method_37268() { throw new UnsupportedOperationException("stand-in: horizontalLengthSquared"); }
}
