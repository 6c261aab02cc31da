// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// server/world/ChunkTicketType: a kind of chunk ticket, with how its arguments compare and when it expires.
package net.minecraft;

import java.util.Comparator;

/** server/world/ChunkTicketType */
public class class_3230<T> {
    private final String name;
    final Comparator<T> comparator;
    final long expiryTicks;

    private class_3230(String name, Comparator<T> comparator, long expiryTicks) {
        this.name = name; this.comparator = comparator; this.expiryTicks = expiryTicks;
    }

    public static <T> class_3230<T> method_14291(String name, Comparator<T> comparator) { return new class_3230<>(name, comparator, 0L); }

    public static <T> class_3230<T> method_20628(String name, Comparator<T> comparator, int expiryTicks) { return new class_3230<>(name, comparator, expiryTicks); }

    @Override public String toString() { return name; }
}
