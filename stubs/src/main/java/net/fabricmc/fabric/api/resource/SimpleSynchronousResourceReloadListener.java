// Stand-in for Fabric API, part: loader (resource loader).
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_4013;

/** A listener reloaded synchronously through SynchronousResourceReloader.reload(ResourceManager) (method_14491). */
public interface SimpleSynchronousResourceReloadListener extends IdentifiableResourceReloadListener, class_4013 {
}
