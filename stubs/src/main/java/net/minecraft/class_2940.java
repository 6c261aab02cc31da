// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/data/TrackedData: a key of a DataTracker entry (id unique per entity class line) with its handler.
package net.minecraft;

/** entity/data/TrackedData */
public final class class_2940<T> {
    final int id;
    final class_2941<T> handler;

    class_2940(int id, class_2941<T> handler) { this.id = id; this.handler = handler; }

    public int id() { return id; }
    public class_2941<T> handler() { return handler; }

    @Override public boolean equals(Object o) { return o instanceof class_2940<?> d && d.id == id; }
    @Override public int hashCode() { return id; }
    @Override public String toString() { return "<entity data: " + id + ">"; }
}
