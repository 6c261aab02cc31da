// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/random/Random: only the members the project calls.
package net.minecraft;

/** util/math/random/Random */
public interface class_5819 {
    public default int method_43048(int arg0) { throw new UnsupportedOperationException("stand-in: nextInt"); }
    public static net.minecraft.class_5819 method_43049(long arg0) { throw new UnsupportedOperationException("stand-in: create"); }
    public default boolean method_43056() { throw new UnsupportedOperationException("stand-in: nextBoolean"); }
    public default float method_43057() { throw new UnsupportedOperationException("stand-in: nextFloat"); }
    public default double method_43058() { throw new UnsupportedOperationException("stand-in: nextDouble"); }
}
