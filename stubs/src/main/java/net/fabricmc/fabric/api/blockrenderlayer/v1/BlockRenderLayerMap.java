// Stand-in for Fabric API, part: loader (client rendering registries).
package net.fabricmc.fabric.api.blockrenderlayer.v1;

import net.fabricmc.fabric.impl.blockrenderlayer.BlockRenderLayerMapImpl;
import net.minecraft.class_1921;
import net.minecraft.class_2248;

/** Which render layer a block draws in (solid when not put here). */
public interface BlockRenderLayerMap {
    BlockRenderLayerMap INSTANCE = BlockRenderLayerMapImpl.INSTANCE;

    void putBlock(class_2248 block, class_1921 renderLayer);
}
