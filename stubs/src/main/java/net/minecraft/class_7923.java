// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/Registries: the game's static registries (filled by the world and entity parts) and the
// root that DynamicRegistryManager reads.
package net.minecraft;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** registry/Registries */
public class class_7923 {
    private class_7923() {}
    private static final Map<class_5321<?>, class_2378<?>> ROOT = new ConcurrentHashMap<>();

    public static final class_2378<class_3414> field_41172 = create("sound_event", null); // SOUND_EVENT
    public static final class_7922<class_2248> field_41175 = create("block", "air"); // BLOCK
    public static final class_7922<class_1299<?>> field_41177 = create("entity_type", "pig"); // ENTITY_TYPE
    public static final class_7922<class_1792> field_41178 = create("item", "air"); // ITEM

    private static final class_5455 REGISTRY_MANAGER = new class_5455() {};

    private static <T> SimpleRegistry<T> create(String name, String defaultId) {
        class_5321<class_2378<T>> key = class_5321.ofRegistry(class_2960.method_60656(name));
        SimpleRegistry<T> r = new SimpleRegistry<>(key, defaultId == null ? null : class_2960.method_60656(defaultId));
        ROOT.put(key, r);
        return r;
    }

    /** The registry with the key, made empty on first use (for registries without a field here: damage types, world presets, ...). */
    @SuppressWarnings("unchecked")
    public static <T> class_2378<T> getOrCreate(class_5321<? extends class_2378<T>> key) {
        return (class_2378<T>) ROOT.computeIfAbsent(key, k -> new SimpleRegistry<T>(key, null));
    }

    /** The registry with the key, if it exists. */
    @SuppressWarnings("unchecked")
    static <T> Optional<class_2378<T>> find(class_5321<? extends class_2378<? extends T>> key) {
        return Optional.ofNullable((class_2378<T>) ROOT.get(key));
    }

    /** The DynamicRegistryManager over every registry of the game (what World.getRegistryManager gives). */
    public static class_5455 registryManager() { return REGISTRY_MANAGER; }
}
