// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/ChunkSectionPos: a 16x16x16 section position, packed like the game packs it.
package net.minecraft;

/** util/math/ChunkSectionPos */
public class class_4076 extends class_2382 {
    private class_4076(int x, int y, int z) { super(x, y, z); }

    /** from: the section holding a block */
    public static class_4076 method_18682(class_2338 p) { return new class_4076(p.x >> 4, p.y >> 4, p.z >> 4); }
    /** asLong: x in 22 bits, z in 22 bits, y in 20 bits */
    public long method_18694() {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | ((long) y & 0xFFFFFL);
    }
    /** packLocal: a block's position within its section, x << 8 | z << 4 | y */
    public static short method_19454(class_2338 p) { return (short) ((p.x & 15) << 8 | (p.z & 15) << 4 | (p.y & 15)); }
}
