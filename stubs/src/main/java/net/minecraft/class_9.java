// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/ai/pathing/PathNode: one block position of a path.
package net.minecraft;

/** entity/ai/pathing/PathNode */
public class class_9 {
    public final int field_40; // x
    public final int field_39; // y
    public final int field_38; // z

    public class_9(int x, int y, int z) {
        this.field_40 = x;
        this.field_39 = y;
        this.field_38 = z;
    }

    /** Stand-in: the node as a block position. */
    public class_2338 getBlockPos() { return new class_2338(field_40, field_39, field_38); }

    @Override public boolean equals(Object o) { return o instanceof class_9 n && n.field_40 == field_40 && n.field_39 == field_39 && n.field_38 == field_38; }
    @Override public int hashCode() { return (field_40 * 31 + field_39) * 31 + field_38; }
    @Override public String toString() { return "Node{x=" + field_40 + ", y=" + field_39 + ", z=" + field_38 + "}"; }
}
