// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/EntityRendererFactory: makes an entity renderer from the shared context.
package net.minecraft;

/** client/render/entity/EntityRendererFactory */
@FunctionalInterface
public interface class_5617<T extends net.minecraft.class_1297> {
    net.minecraft.class_897<T> create(net.minecraft.class_5617.class_5618 ctx);

    /** client/render/entity/EntityRendererFactory$Context */
    public static class class_5618 {
        final net.minecraft.class_898 dispatcher;
        final net.minecraft.class_327 textRenderer;

        class_5618(net.minecraft.class_898 dispatcher, net.minecraft.class_327 textRenderer) {
            this.dispatcher = dispatcher;
            this.textRenderer = textRenderer;
        }

        /** getPart: a fresh part tree baked from the built-in definition of the layer. */
        public net.minecraft.class_630 method_32167(net.minecraft.class_5601 layer) {
            // The stub bakes only these two player layers and throws for any other layer, while
            // the game bakes every registered layer.
            if (layer == net.minecraft.class_5602.field_27577) return player(false);
            if (layer == net.minecraft.class_5602.field_27581) return player(true);
            throw new IllegalArgumentException("No model for layer " + layer);
        }

        private static net.minecraft.class_630 player(boolean slim) {
            net.minecraft.class_630 root = new net.minecraft.class_630();
            float arm = slim ? 3 : 4;
            // This builds only the six base parts and six overlay parts. The game's player model
            // also adds ear and cloak parts.
            for (int layer = 0; layer < 2; layer++) {
                float d = layer == 0 ? 0f : 0.25f;
                String[] names = layer == 0
                    ? new String[] {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"}
                    : new String[] {"hat", "jacket", "right_sleeve", "left_sleeve", "right_pants", "left_pants"};
                float hd = layer == 0 ? 0f : 0.5f;
                root.children.put(names[0], new net.minecraft.class_630().box(-4, -8, -4, 8, 8, 8, hd));
                root.children.put(names[1], new net.minecraft.class_630().box(-4, 0, -2, 8, 12, 4, d));
                root.children.put(names[2], new net.minecraft.class_630().box(-arm + 1, -2, -2, arm, 12, 4, d).pivot(-5, slim ? 2.5f : 2, 0));
                root.children.put(names[3], new net.minecraft.class_630().box(-1, -2, -2, arm, 12, 4, d).pivot(5, slim ? 2.5f : 2, 0));
                root.children.put(names[4], new net.minecraft.class_630().box(-2, 0, -2, 4, 12, 4, d).pivot(-1.9f, 12, 0));
                root.children.put(names[5], new net.minecraft.class_630().box(-2, 0, -2, 4, 12, 4, d).pivot(1.9f, 12, 0));
            }
            return root;
        }
    }
}
