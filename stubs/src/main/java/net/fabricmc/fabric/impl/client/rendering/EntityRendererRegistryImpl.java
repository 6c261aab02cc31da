// Stand-in for Fabric API, part: loader (client rendering registries).
package net.fabricmc.fabric.impl.client.rendering;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1299;
import net.minecraft.class_5617;

/** The registered factories, in registration order. The client stand-in reads them with {@link #getFactories()}. */
public final class EntityRendererRegistryImpl {
    private static final Map<class_1299<?>, class_5617<?>> FACTORIES = new LinkedHashMap<>();

    private EntityRendererRegistryImpl() {}

    public static synchronized void register(class_1299<?> type, class_5617<?> factory) {
        FACTORIES.put(type, factory);
    }

    /** A snapshot of entity type -> renderer factory. */
    public static synchronized Map<class_1299<?>, class_5617<?>> getFactories() {
        return new LinkedHashMap<>(FACTORIES);
    }
}
