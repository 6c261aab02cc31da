// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/random/Random: seeded random numbers (backed by java.util.Random).
package net.minecraft;

/** util/math/random/Random */
public interface class_5819 {
    int method_43048(int bound); // nextInt
    boolean method_43056(); // nextBoolean
    float method_43057(); // nextFloat
    double method_43058(); // nextDouble

    /** create(seed) */
    static class_5819 method_43049(long seed) { return new Impl(seed); }

    /** The stand-in's one implementation. */
    final class Impl implements class_5819 {
        private final java.util.Random r;
        Impl(long seed) { r = new java.util.Random(seed); }
        @Override public int method_43048(int bound) { return r.nextInt(bound); }
        @Override public boolean method_43056() { return r.nextBoolean(); }
        @Override public float method_43057() { return r.nextFloat(); }
        @Override public double method_43058() { return r.nextDouble(); }
    }
}
