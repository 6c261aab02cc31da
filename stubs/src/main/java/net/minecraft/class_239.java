// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/hit/HitResult: only the members the project calls.
package net.minecraft;

/** util/hit/HitResult */
public class class_239 {
    public net.minecraft.class_239.class_240 method_17783() { throw new UnsupportedOperationException("stand-in: getType"); }
    public net.minecraft.class_243 method_17784() { throw new UnsupportedOperationException("stand-in: getPos"); }
    /** util/hit/HitResult$Type */
    public static enum class_240 {
        field_1332, field_1333;
    }
}
