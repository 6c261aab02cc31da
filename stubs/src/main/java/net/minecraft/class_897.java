// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/EntityRenderer: only the members the project calls.
package net.minecraft;

/** client/render/entity/EntityRenderer */
public class class_897 {
    public float field_4673; // shadowRadius
    public net.minecraft.class_898 field_4676; // dispatcher
    public net.minecraft.class_2960 method_3931(net.minecraft.class_1297 arg0) { throw new UnsupportedOperationException("stand-in: getTexture"); }
    public boolean method_3933(net.minecraft.class_1297 arg0, net.minecraft.class_4604 arg1, double arg2, double arg3, double arg4) { throw new UnsupportedOperationException("stand-in: shouldRender"); }
    public void method_3936(net.minecraft.class_1297 arg0, float arg1, float arg2, net.minecraft.class_4587 arg3, net.minecraft.class_4597 arg4, int arg5) { throw new UnsupportedOperationException("stand-in: render"); }
}
