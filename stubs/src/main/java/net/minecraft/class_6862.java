// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/tag/TagKey: a named tag of a registry, which also holds the tag's members. Keys are
// interned (equal keys are the same object); the world and entity parts fill them with add().
package net.minecraft;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** registry/tag/TagKey */
public final class class_6862<T> {
    private static final ConcurrentHashMap<String, class_6862<?>> INTERNED = new ConcurrentHashMap<>();
    private final class_5321<? extends class_2378<T>> registry;
    private final class_2960 id;
    private final Set<T> members = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private class_6862(class_5321<? extends class_2378<T>> registry, class_2960 id) { this.registry = registry; this.id = id; }

    /** of */
    @SuppressWarnings("unchecked")
    public static <T> class_6862<T> method_40092(class_5321<? extends class_2378<T>> registry, class_2960 id) {
        return (class_6862<T>) INTERNED.computeIfAbsent(registry.method_29177() + "#" + id, k -> new class_6862<>(registry, id));
    }
    /** A tag of a vanilla registry, for the tag classes. */
    static <T> class_6862<T> vanilla(String registry, String path) {
        return method_40092(class_5321.<T>ofRegistry(class_2960.method_60656(registry)), class_2960.method_60656(path));
    }

    public class_5321<? extends class_2378<T>> registry() { return registry; }
    public class_2960 id() { return id; }

    /** Puts values into the tag. */
    @SafeVarargs
    public final void add(T... values) { Collections.addAll(members, values); }
    /** Whether the value is in the tag. */
    public boolean contains(T value) { return value != null && members.contains(value); }
    /** The members, unmodifiable. */
    public Set<T> values() { return Collections.unmodifiableSet(members); }

    @Override public String toString() { return "TagKey[" + registry.method_29177() + " / " + id + "]"; }
}
