// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/feature/FeatureRenderer: only the members the project calls.
package net.minecraft;

/** client/render/entity/feature/FeatureRenderer */
public class class_3887 {
    public void method_4199(net.minecraft.class_4587 arg0, net.minecraft.class_4597 arg1, int arg2, net.minecraft.class_1297 arg3, float arg4, float arg5, float arg6, float arg7, float arg8, float arg9) { throw new UnsupportedOperationException("stand-in: render"); }
    public net.minecraft.class_583 method_17165() { throw new UnsupportedOperationException("stand-in: getContextModel"); }
}
