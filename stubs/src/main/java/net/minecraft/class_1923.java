// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/math/ChunkPos: a 16x16 column position.
package net.minecraft;

/** util/math/ChunkPos */
public class class_1923 {
    public final int field_9181; // x
    public final int field_9180; // z

    public class_1923(int x, int z) { field_9181 = x; field_9180 = z; }
    public class_1923(class_2338 p) { this(p.x >> 4, p.z >> 4); }

    @Override public boolean equals(Object o) { return o instanceof class_1923 c && c.field_9181 == field_9181 && c.field_9180 == field_9180; }
    @Override public int hashCode() { return 31 * field_9181 + field_9180; }
    @Override public String toString() { return "[" + field_9181 + ", " + field_9180 + "]"; }
}
