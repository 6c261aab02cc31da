// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/Registry: ids <-> values, with an entry (Reference) per value. The one implementation
// (SimpleRegistry below) also serves DefaultedRegistry.
package net.minecraft;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** registry/Registry */
public interface class_2378<T> extends Iterable<T> {
    /** getId: the id of a registered value (null, or the default id of a defaulted registry, when not registered). */
    class_2960 method_10221(T value);
    /** getEntry: the entry under a key, if registered. */
    Optional<class_6880.class_6883<T>> method_40264(class_5321<T> key);
    /** entryOf: the entry under a key; throws when nothing is registered under it. */
    default class_6880.class_6883<T> method_40290(class_5321<T> key) {
        return method_40264(key).orElseThrow(() -> new IllegalStateException("Missing key in " + getKey() + ": " + key));
    }

    // ---- stand-in lookups for the other parts ----
    /** This registry's own key. */
    class_5321<? extends class_2378<T>> getKey();
    /** The value registered under an id (null, or the default value of a defaulted registry). */
    T get(class_2960 id);
    boolean containsId(class_2960 id);
    /** The entry of a registered value, or empty. */
    Optional<class_6880.class_6883<T>> getEntry(T value);
    /** Every registered id, in registration order. */
    Set<class_2960> getIds();

    /** register: puts the value under the id (an id can be used once) and returns the value. */
    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        ((SimpleRegistry<V>) registry).add(id, value);
        return value;
    }
    /** Registers like register() and returns the new entry (for values held as RegistryEntry, like sounds or effects). */
    static <T> class_6880.class_6883<T> registerReference(class_2378<T> registry, class_2960 id, T value) {
        return ((SimpleRegistry<T>) registry).add(id, value);
    }
}

/** The stand-in's registry: insertion-ordered maps, guarded by the registry itself. */
final class SimpleRegistry<T> implements class_7922<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final class_2960 defaultId; // null unless defaulted
    private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
    private final Map<T, class_6880.class_6883<T>> byValue = new IdentityHashMap<>();

    SimpleRegistry(class_5321<? extends class_2378<T>> key, class_2960 defaultId) { this.key = key; this.defaultId = defaultId; }

    @SuppressWarnings("unchecked")
    synchronized class_6880.class_6883<T> add(class_2960 id, T value) {
        // Unlike the game, this stub never freezes, so registering after startup is accepted
        // rather than throwing.
        if (byId.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.method_29177());
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.method_29177());
        class_6880.class_6883<T> ref = new class_6880.class_6883<>(class_5321.method_29179((class_5321<class_2378<T>>) key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override public synchronized class_2960 method_10221(T value) {
        class_6880.class_6883<T> r = byValue.get(value);
        return r != null ? r.registryKey().method_29177() : defaultId;
    }
    @Override public synchronized Optional<class_6880.class_6883<T>> method_40264(class_5321<T> k) {
        return k.registry().equals(key.method_29177()) ? Optional.ofNullable(byId.get(k.method_29177())) : Optional.empty();
    }
    @Override public class_5321<? extends class_2378<T>> getKey() { return key; }
    @Override public synchronized T get(class_2960 id) {
        class_6880.class_6883<T> r = byId.get(id);
        if (r == null && defaultId != null) r = byId.get(defaultId);
        return r == null ? null : r.comp_349();
    }
    @Override public synchronized boolean containsId(class_2960 id) { return byId.containsKey(id); }
    @Override public synchronized Optional<class_6880.class_6883<T>> getEntry(T value) { return Optional.ofNullable(byValue.get(value)); }
    @Override public synchronized Set<class_2960> getIds() { return Set.copyOf(byId.keySet()); }
    @Override public synchronized class_2960 getDefaultId() { return defaultId; }
    @Override public synchronized Iterator<T> iterator() {
        List<T> values = new ArrayList<>();
        for (class_6880.class_6883<T> r : byId.values()) values.add(r.comp_349());
        return values.iterator();
    }
    @Override public String toString() { return "Registry[" + key.method_29177() + "]"; }
}
