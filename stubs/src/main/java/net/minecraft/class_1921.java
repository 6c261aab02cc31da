// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/RenderLayer: only the members the project calls.
package net.minecraft;

/** client/render/RenderLayer */
public class class_1921 {
    public static net.minecraft.class_1921 method_23578(net.minecraft.class_2960 arg0) { throw new UnsupportedOperationException("stand-in: getEntityCutoutNoCull"); }
    public static net.minecraft.class_1921 method_23580(net.minecraft.class_2960 arg0) { throw new UnsupportedOperationException("stand-in: getEntityTranslucent"); }
    public static net.minecraft.class_1921 method_23581() { throw new UnsupportedOperationException("stand-in: getCutout"); }
    public static net.minecraft.class_1921 method_23583() { throw new UnsupportedOperationException("stand-in: getTranslucent"); }
}
