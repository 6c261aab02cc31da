// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/Direction: only the members the project calls.
package net.minecraft;

/** util/math/Direction */
public enum class_2350 {
    field_11036;
    public int method_10148() { throw new UnsupportedOperationException("stand-in: getOffsetX"); }
    public net.minecraft.class_2350 method_10153() { throw new UnsupportedOperationException("stand-in: getOpposite"); }
    public net.minecraft.class_2382 method_10163() { throw new UnsupportedOperationException("stand-in: getVector"); }
    public int method_10164() { throw new UnsupportedOperationException("stand-in: getOffsetY"); }
    public int method_10165() { throw new UnsupportedOperationException("stand-in: getOffsetZ"); }
    public net.minecraft.class_2350.class_2351 method_10166() { throw new UnsupportedOperationException("stand-in: getAxis"); }
    /** util/math/Direction$Axis */
    public static enum class_2351 {
        field_11048, field_11051, field_11052;
        public boolean method_10179() { throw new UnsupportedOperationException("stand-in: isHorizontal"); }
    }
}
