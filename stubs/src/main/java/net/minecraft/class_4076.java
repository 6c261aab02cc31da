// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/ChunkSectionPos: only the members the project calls.
package net.minecraft;

/** util/math/ChunkSectionPos */
public class class_4076 {
    public static net.minecraft.class_4076 method_18682(net.minecraft.class_2338 arg0) { throw new UnsupportedOperationException("stand-in: from"); }
    public long method_18694() { throw new UnsupportedOperationException("stand-in: asLong"); }
    public static short method_19454(net.minecraft.class_2338 arg0) { throw new UnsupportedOperationException("stand-in: packLocal"); }
}
