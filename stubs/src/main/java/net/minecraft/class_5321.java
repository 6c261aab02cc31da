// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/registry/RegistryKey: the key of a value in a registry (registry id + value id). Keys are
// interned, so equal keys are the same object.
package net.minecraft;

import java.util.concurrent.ConcurrentHashMap;

/** registry/RegistryKey */
public final class class_5321<T> {
    private static final ConcurrentHashMap<String, class_5321<?>> INTERNED = new ConcurrentHashMap<>();
    private static final class_2960 ROOT = class_2960.method_60656("root");
    private final class_2960 registry;
    private final class_2960 value;

    private class_5321(class_2960 registry, class_2960 value) { this.registry = registry; this.value = value; }

    @SuppressWarnings("unchecked")
    private static <T> class_5321<T> intern(class_2960 registry, class_2960 value) {
        return (class_5321<T>) INTERNED.computeIfAbsent(registry + " / " + value, k -> new class_5321<>(registry, value));
    }

    /** of: the key of a value in the registry that the registry key names. */
    public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registry, class_2960 value) {
        return intern(registry.value, value);
    }
    /** ofRegistry: the key of a registry itself (stand-in wiring for Registries/RegistryKeys). */
    public static <T> class_5321<class_2378<T>> ofRegistry(class_2960 registry) { return intern(ROOT, registry); }

    /** getValue */
    public class_2960 method_29177() { return value; }
    /** The id of the registry this key belongs to. */
    public class_2960 registry() { return registry; }

    @Override public String toString() { return "ResourceKey[" + registry + " / " + value + "]"; }
}
