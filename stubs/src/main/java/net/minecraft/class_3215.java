// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// server/world/ServerChunkManager: loads chunks around players and around tickets.
package net.minecraft;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** server/world/ServerChunkManager */
public class class_3215 extends class_2802 {
    /** Chunks around a player that are kept loaded. */
    static final int VIEW_RADIUS = 4;

    /** Chunks around the world's origin that always stay loaded (the spawn chunks). */
    static final int SPAWN_RADIUS = 2;

    private final List<Ticket> tickets = new ArrayList<>();
    private int age;

    private static final class Ticket {
        final class_3230<?> type; final class_1923 pos; final int radius; final Object argument; long age;
        Ticket(class_3230<?> type, class_1923 pos, int radius, Object argument) { this.type = type; this.pos = pos; this.radius = radius; this.argument = argument; }
        boolean same(class_3230<?> t, class_1923 p, int r, Object a) {
            return type == t && pos.field_9181 == p.field_9181 && pos.field_9180 == p.field_9180 && radius == r && java.util.Objects.equals(argument, a);
        }
    }

    class_3215(class_3218 world) { super(world); }

    private void load(class_1923 center, int radius) {
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) world.getOrCreateChunk(center.field_9181 + dx, center.field_9180 + dz);
    }

    /** updatePosition: the chunks around the player are loaded. */
    public void method_14096(class_3222 player) {
        class_2338 p = player.method_24515();
        // Always four chunks here; the game uses the server's view distance.
        load(new class_1923(p.method_10263() >> 4, p.method_10260() >> 4), VIEW_RADIUS);
    }

    /** addTicket: keeps the chunks within the radius loaded until removed (or expired). */
    public <T> void method_17297(class_3230<T> type, class_1923 pos, int radius, T argument) {
        synchronized (tickets) { tickets.add(new Ticket(type, pos, radius, argument)); }
        // Loads the whole square at once here; the game loads ticketed chunks asynchronously over
        // later ticks.
        load(pos, radius);
    }

    public <T> void method_17300(class_3230<T> type, class_1923 pos, int radius, T argument) {
        synchronized (tickets) { tickets.removeIf(t -> t.same(type, pos, radius, argument)); }
    }

    int ticketCount() { synchronized (tickets) { return tickets.size(); } }

    /** Ages the tickets (those with an expiry go away) and loads the chunks of players. */
    void tick() {
        synchronized (tickets) {
            for (Iterator<Ticket> it = tickets.iterator(); it.hasNext(); ) {
                Ticket t = it.next();
                if (t.type.expiryTicks > 0 && ++t.age >= t.type.expiryTicks) it.remove();
            }
        }
        for (class_3222 p : ((class_3218) world).method_18456()) method_14096(p);
        if (++age % 20 == 0) unloadUnused();
    }

    /** Chunks with no ticket, no player near and no entity in them unload. */
    private void unloadUnused() {
        java.util.Set<Long> keep = new java.util.HashSet<>();
        // Always around chunk 0,0 here; the game keeps chunks around the world spawn, sized by the
        // spawnChunkRadius rule.
        keepAround(keep, 0, 0, SPAWN_RADIUS);
        synchronized (tickets) { for (Ticket t : tickets) keepAround(keep, t.pos.field_9181, t.pos.field_9180, t.radius); }
        for (class_3222 p : ((class_3218) world).method_18456()) keepAround(keep, p.method_24515().method_10263() >> 4, p.method_24515().method_10260() >> 4, VIEW_RADIUS);
        for (class_1297 e : world.entityList()) keepAround(keep, e.method_24515().method_10263() >> 4, e.method_24515().method_10260() >> 4, 0);
        world.unloadChunksExcept(keep);
    }

    private static void keepAround(java.util.Set<Long> keep, int cx, int cz, int r) {
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) keep.add(class_1937.chunkKey(cx + dx, cz + dz));
    }
}
