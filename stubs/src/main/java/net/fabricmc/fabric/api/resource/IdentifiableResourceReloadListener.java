// Stand-in for Fabric API, part: loader (resource loader).
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_2960;

/** A reload listener with an id. */
public interface IdentifiableResourceReloadListener {
    class_2960 getFabricId();
}
