// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/data/DataTracker: typed values of an entity, with change notification and a dirty set
// that the client mirror copies from.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** entity/data/DataTracker */
public class class_2945 {
    private static final Map<Class<?>, Integer> COUNTS = new java.util.HashMap<>();

    private final class_9221 owner;
    private final Map<Integer, Entry<?>> entries;
    private final Set<Integer> dirty = new java.util.LinkedHashSet<>();

    private static final class Entry<T> {
        final class_2940<T> key;
        T value;
        Entry(class_2940<T> key, T value) { this.key = key; this.value = value; }
    }

    private class_2945(class_9221 owner, Map<Integer, Entry<?>> entries) {
        this.owner = owner;
        this.entries = entries;
    }

    /** Registers a new key for the class; ids continue after those of its superclasses. */
    public static <T> class_2940<T> method_12791(Class<? extends class_9221> type, class_2941<T> handler) {
        synchronized (COUNTS) {
            int id;
            if (COUNTS.containsKey(type)) {
                id = COUNTS.get(type) + 1;
            } else {
                id = 0;
                for (Class<?> c = type.getSuperclass(); c != null; c = c.getSuperclass()) {
                    if (COUNTS.containsKey(c)) { id = COUNTS.get(c) + 1; break; }
                }
            }
            if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
            COUNTS.put(type, id);
            return new class_2940<>(id, handler);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> Entry<T> entry(class_2940<T> key) {
        Entry<?> e = entries.get(key.id);
        if (e == null) throw new IllegalArgumentException("Unknown data value " + key + " for " + owner);
        return (Entry<T>) e;
    }

    public <T> T method_12789(class_2940<T> key) {
        synchronized (this) { return entry(key).value; }
    }

    public <T> void method_12778(class_2940<T> key, T value) {
        boolean changed;
        synchronized (this) {
            Entry<T> e = entry(key);
            changed = !java.util.Objects.equals(e.value, value);
            if (changed) { e.value = value; dirty.add(key.id); }
        }
        if (changed) owner.method_5674(key);
    }

    /** Stand-in machinery: true when a value changed since the last {@link #copyChangesTo}. */
    public synchronized boolean isDirty() { return !dirty.isEmpty(); }

    /**
     * Stand-in machinery for the client mirror: copies every value (all = true) or only the changed
     * ones into another tracker of the same entity type, firing its change notifications.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void copyChangesTo(class_2945 other, boolean all) {
        java.util.List<Entry> copy = new java.util.ArrayList<>();
        synchronized (this) {
            for (Entry<?> e : entries.values()) {
                if (all || dirty.contains(e.key.id)) copy.add(new Entry(e.key, ((class_2941) e.key.handler).copy(e.value)));
            }
            dirty.clear();
        }
        for (Entry e : copy) {
            if (other.entries.containsKey(e.key.id)) other.method_12778(e.key, e.value);
        }
    }

    /** entity/data/DataTracker$Builder */
    public static class class_9222 {
        private final class_9221 owner;
        private final Map<Integer, Entry<?>> entries = new LinkedHashMap<>();

        public class_9222(class_9221 owner) { this.owner = owner; }

        public <T> class_9222 method_56912(class_2940<T> key, T value) {
            if (entries.containsKey(key.id)) throw new IllegalArgumentException("Duplicate id value for " + key.id + "!");
            entries.put(key.id, new Entry<>(key, value));
            return this;
        }

        /**
         * Unset ids are allowed here; the game's build throws for any id without an entry.
         */
        public class_2945 build() { return new class_2945(owner, entries); }
    }
}
