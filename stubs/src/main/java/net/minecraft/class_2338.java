// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/BlockPos: only the members the project calls.
package net.minecraft;

/** util/math/BlockPos */
public class class_2338 extends net.minecraft.class_2382 {
    public static net.minecraft.class_2338 field_10980; // ORIGIN
    public net.minecraft.class_2338 method_10062() { throw new UnsupportedOperationException("stand-in: toImmutable"); }
    public net.minecraft.class_2338 method_10069(int arg0, int arg1, int arg2) { throw new UnsupportedOperationException("stand-in: ?"); }
    public net.minecraft.class_2338 method_10074() { throw new UnsupportedOperationException("stand-in: ?"); }
    public net.minecraft.class_2338 method_10084() { throw new UnsupportedOperationException("stand-in: up"); }
    public net.minecraft.class_2338 method_10086(int arg0) { throw new UnsupportedOperationException("stand-in: up"); }
    public net.minecraft.class_2338 method_10087(int arg0) { throw new UnsupportedOperationException("stand-in: ?"); }
    public net.minecraft.class_2338 method_10093(net.minecraft.class_2350 arg0) { throw new UnsupportedOperationException("stand-in: ?"); }
    public static java.lang.Iterable method_10097(net.minecraft.class_2338 arg0, net.minecraft.class_2338 arg1) { throw new UnsupportedOperationException("stand-in: iterate"); }
    public static net.minecraft.class_2338 method_49637(double arg0, double arg1, double arg2) { throw new UnsupportedOperationException("stand-in: ofFloored"); }
    public static net.minecraft.class_2338 method_49638(net.minecraft.class_2374 arg0) { throw new UnsupportedOperationException("stand-in: ofFloored"); }
    /** util/math/BlockPos$Mutable */
    public static class class_2339 extends net.minecraft.class_2338 {
        public net.minecraft.class_2338.class_2339 method_10103(int arg0, int arg1, int arg2) { throw new UnsupportedOperationException("stand-in: set"); }
    }
}
