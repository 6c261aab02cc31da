// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// registry/DynamicRegistryManager: looks registries up by key (over Registries' root).
package net.minecraft;

import java.util.Optional;

/** registry/DynamicRegistryManager */
public interface class_5455 extends class_7225.class_7874 {
    /** get: the registry with the key; throws when there is none. */
    default <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
        return this.<E>method_33310(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
    /** getOptional */
    default <E> Optional<class_2378<E>> method_33310(class_5321<? extends class_2378<? extends E>> key) {
        return class_7923.find(key);
    }
}
