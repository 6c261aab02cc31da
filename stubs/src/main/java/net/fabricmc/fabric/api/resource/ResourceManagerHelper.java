// Stand-in for Fabric API, part: loader (resource loader).
package net.fabricmc.fabric.api.resource;

import net.fabricmc.fabric.impl.resource.ResourceManagerHelperImpl;
import net.minecraft.class_3264;

/** Registers reload listeners per resource type (client resources or server data). */
public interface ResourceManagerHelper {
    void registerReloadListener(IdentifiableResourceReloadListener listener);

    static ResourceManagerHelper get(class_3264 type) {
        return ResourceManagerHelperImpl.get(type);
    }
}
