// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/EntityList: the entities a world ticks. Changes made while it is being gone through go to a copy
// (active becomes the copy, passive keeps the map being iterated).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** world/EntityList */
public class class_5574 {
    private Map<Integer, class_1297> active = new LinkedHashMap<>();
    private Map<Integer, class_1297> passive = new LinkedHashMap<>();
    private Map<Integer, class_1297> iterated;

    class_5574() {}

    private void ensureSafe() {
        if (iterated == active) {
            passive.clear();
            passive.putAll(active);
            Map<Integer, class_1297> t = active;
            active = passive;
            passive = t;
        }
    }

    void add(class_1297 e) { ensureSafe(); active.put(e.method_5628(), e); }

    void remove(class_1297 e) { ensureSafe(); active.remove(e.method_5628()); }

    boolean has(class_1297 e) { return active.containsKey(e.method_5628()); }

    /** Goes through the entities; the list may change meanwhile (the change lands in the copy). */
    void forEach(Consumer<class_1297> action) {
        if (iterated != null) throw new IllegalStateException("Only one concurrent iteration supported");
        iterated = active;
        try {
            for (class_1297 e : active.values()) action.accept(e);
        } finally {
            iterated = null;
        }
    }
}
