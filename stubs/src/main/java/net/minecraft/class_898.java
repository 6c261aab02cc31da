// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/EntityRenderDispatcher: the renderer per entity type (Fabric's registered
// factories, players by skin model, a plain biped or nothing for the rest) and the render call.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** client/render/entity/EntityRenderDispatcher */
public class class_898 {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("EntityRenderDispatcher");
    public net.minecraft.class_4184 field_4686; // camera
    private final Map<net.minecraft.class_1299<?>, net.minecraft.class_897<?>> renderers = new HashMap<>();
    private net.minecraft.class_1007 wide;
    private net.minecraft.class_1007 slim;
    private net.minecraft.class_897<net.minecraft.class_1309> livingFallback;
    private net.minecraft.class_897<net.minecraft.class_1297> plainFallback;
    private final net.minecraft.class_327 textRenderer;
    int renderedThisFrame;
    int labelsThisFrame;

    class_898(net.minecraft.class_327 textRenderer) {
        this.textRenderer = textRenderer;
    }

    /** reload: builds every renderer from the factories registered through Fabric API. */
    void reload() {
        net.minecraft.class_5617.class_5618 ctx = new net.minecraft.class_5617.class_5618(this, textRenderer);
        renderers.clear();
        // Only factories registered through Fabric API are built here. The game's own entity
        // types, which the game gives renderers itself, get no entry and fall through to the
        // fallbacks below.
        for (Map.Entry<net.minecraft.class_1299<?>, net.minecraft.class_5617<?>> e
                : net.fabricmc.fabric.impl.client.rendering.EntityRendererRegistryImpl.getFactories().entrySet()) {
            renderers.put(e.getKey(), e.getValue().create(ctx));
        }
        wide = new net.minecraft.class_1007(ctx, false);
        slim = new net.minecraft.class_1007(ctx, true);
        livingFallback = new BipedRenderer(ctx);
        // This fallback for non-living entities draws nothing, since the base render only counts
        // the call. The game gives each of its entity types its own renderer.
        plainFallback = new net.minecraft.class_897<>(ctx) {
            @Override
            public net.minecraft.class_2960 method_3931(net.minecraft.class_1297 entity) {
                return net.minecraft.class_1068.method_4649();
            }
        };
        LOG.info("Entity renderers: {} registered by mods", renderers.size());
    }

    @SuppressWarnings("unchecked")
    <T extends net.minecraft.class_1297> net.minecraft.class_897<? super T> getRenderer(T entity) {
        if (entity instanceof net.minecraft.class_742 player) {
            boolean isSlim = player.method_52814().comp_1629() == net.minecraft.class_8685.class_7920.field_41122;
            return (net.minecraft.class_897<? super T>) (net.minecraft.class_897<?>) (isSlim ? slim : wide);
        }
        net.minecraft.class_897<?> r = renderers.get(entity.method_5864());
        if (r != null) return (net.minecraft.class_897<? super T>) r;
        if (entity instanceof net.minecraft.class_1309) return (net.minecraft.class_897<? super T>) (net.minecraft.class_897<?>) livingFallback;
        return (net.minecraft.class_897<? super T>) (net.minecraft.class_897<?>) plainFallback;
    }

    <T extends net.minecraft.class_1297> boolean shouldRender(T entity, net.minecraft.class_4604 frustum, double x, double y, double z) {
        return getRenderer(entity).method_3933(entity, frustum, x, y, z);
    }

    /** render(entity, x, y, z, yaw, tickDelta, matrices, consumers, light): at x, y, z relative to the camera. */
    public void method_3954(net.minecraft.class_1297 entity, double x, double y, double z, float yaw, float tickDelta,
                            net.minecraft.class_4587 matrices, net.minecraft.class_4597 consumers, int light) {
        net.minecraft.class_897<? super net.minecraft.class_1297> renderer = getRenderer(entity);
        matrices.method_22903();
        matrices.method_22904(x, y, z);
        try {
            renderer.method_3936(entity, yaw, tickDelta, matrices, consumers, light);
        } catch (RuntimeException e) {
            throw new IllegalStateException("Rendering entity " + entity + " with " + renderer.getClass().getName(), e);
        }
        matrices.method_22909();
    }

    /** Zombies, husks and other living things without a registered renderer: a plain biped. */
    private static final class BipedRenderer extends net.minecraft.class_922<net.minecraft.class_1309, net.minecraft.class_591<net.minecraft.class_1309>> {
        BipedRenderer(net.minecraft.class_5617.class_5618 ctx) {
            super(ctx, new net.minecraft.class_591<>(ctx.method_32167(net.minecraft.class_5602.field_27577), false), 0.5f);
        }

        @Override
        public net.minecraft.class_2960 method_3931(net.minecraft.class_1309 entity) {
            return net.minecraft.class_1068.method_4649();
        }
    }
}
