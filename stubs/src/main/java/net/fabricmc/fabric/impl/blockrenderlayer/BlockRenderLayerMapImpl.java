// Stand-in for Fabric API, part: loader (client rendering registries).
package net.fabricmc.fabric.impl.blockrenderlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.minecraft.class_1921;
import net.minecraft.class_2248;

/** Block -> layer map; the client stand-in asks {@link #getLayer} (null = the default solid layer). */
public final class BlockRenderLayerMapImpl implements BlockRenderLayerMap {
    public static final BlockRenderLayerMapImpl INSTANCE = new BlockRenderLayerMapImpl();
    private final Map<class_2248, class_1921> layers = new ConcurrentHashMap<>();

    private BlockRenderLayerMapImpl() {}

    @Override
    public void putBlock(class_2248 block, class_1921 renderLayer) {
        layers.put(block, renderLayer);
    }

    public static class_1921 getLayer(class_2248 block) {
        return INSTANCE.layers.get(block);
    }
}
