package com.beltania.combat;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Short per-player position history for lag compensation.
 *  We store bounding boxes (pos-at-time) so a hitbox can be taken at an earlier tick. */
public final class History {
    /**
     * Eight ticks of boxes, newest first, more than the 3-tick rewind cap needs.
     */
    private static final int KEEP = 8;
    private static final Map<class_1297, ArrayDeque<class_238>> BOXES = new WeakHashMap<>();

    private History() {}

    /** Call once per server tick to snapshot bounding boxes of all players. */
    public static void record(MinecraftServer server) {
        for (class_3222 p : server.method_3760().method_14571()) {
            ArrayDeque<class_238> q =
                    BOXES.computeIfAbsent(p, k -> new ArrayDeque<>());
            // Newest box at the head, so index n is n ticks ago.
            q.addFirst(p.method_5829());
            while (q.size() > KEEP) q.removeLast();
        }
    }

    /** Ticks of rewind for a given attacker: attacker latency in ticks, clamped to 0..3. */
    public static int rewindTicks(class_1309 attacker) {
        if (!(attacker instanceof class_3222 sp) || sp.field_13987 == null) return 0;
        int ms = sp.field_13987.method_52405();
        // Each tick is 50 ms, so 120 ms latency gives 2 ticks; anything above 150 ms caps at 3.
        return Math.max(0, Math.min(3, ms / 50));
    }

    /** The bounding box of an entity as it was {@code back} ticks ago. 0 = now. */
    public static class_238 boxAt(class_1297 e, int back) {
        ArrayDeque<class_238> q = BOXES.get(e);
        // No history or no rewind returns the live box.
        if (q == null || back <= 0 || q.isEmpty()) return e.method_5829();
        int i = 0;
        for (class_238 b : q) {
            if (i++ == back) return b;
        }
        // Asking further back than the history holds gives the oldest box kept.
        return q.peekLast();
    }
}
