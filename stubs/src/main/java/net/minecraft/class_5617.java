// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/EntityRendererFactory: only the members the project calls.
package net.minecraft;

/** client/render/entity/EntityRendererFactory */
public interface class_5617 {
    /** client/render/entity/EntityRendererFactory$Context */
    public static class class_5618 {
        public net.minecraft.class_630 method_32167(net.minecraft.class_5601 arg0) { throw new UnsupportedOperationException("stand-in: getPart"); }
    }
}
