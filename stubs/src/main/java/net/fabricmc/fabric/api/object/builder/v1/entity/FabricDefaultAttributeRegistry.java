// Stand-in for Fabric API, part: loader (object builder: default attributes).
package net.fabricmc.fabric.api.object.builder.v1.entity;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_5132;

/** Registers the default attributes of a mod's living entity type; every entity of the type starts with them. */
public final class FabricDefaultAttributeRegistry {
    private FabricDefaultAttributeRegistry() {}

    public static void register(class_1299<? extends class_1309> type, class_5132.class_5133 builder) {
        if (class_5132.forType(type) != null) {
            throw new IllegalStateException("Default attributes registered twice for " + type);
        }
        // This stub throws on a second registration for a type; Fabric replaces the earlier
        // attributes instead.
        class_5132.registerDefault(type, builder.build());
    }
}
