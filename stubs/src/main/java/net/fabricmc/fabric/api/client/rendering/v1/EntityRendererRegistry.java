// Stand-in for Fabric API, part: loader (client rendering registries).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.impl.client.rendering.EntityRendererRegistryImpl;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_5617;

/** Keeps a renderer factory per entity type; the client's EntityRenderDispatcher builds its renderers from them. */
public final class EntityRendererRegistry {
    private EntityRendererRegistry() {}

    public static <E extends class_1297> void register(class_1299<? extends E> entityType, class_5617<E> entityRendererFactory) {
        EntityRendererRegistryImpl.register(entityType, entityRendererFactory);
    }
}
