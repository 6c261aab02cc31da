// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/Vec3i: only the members the project calls.
package net.minecraft;

/** util/math/Vec3i */
public class class_2382 {
    public int method_10260() { throw new UnsupportedOperationException("stand-in: getZ"); }
    public int method_10263() { throw new UnsupportedOperationException("stand-in: getX"); }
    public int method_10264() { throw new UnsupportedOperationException("stand-in: getY"); }
    public double method_19770(net.minecraft.class_2374 arg0) { throw new UnsupportedOperationException("stand-in: getSquaredDistance"); }
    public java.lang.String method_23854() { throw new UnsupportedOperationException("stand-in: toShortString"); }
}
