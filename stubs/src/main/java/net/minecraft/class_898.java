// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/EntityRenderDispatcher: only the members the project calls.
package net.minecraft;

/** client/render/entity/EntityRenderDispatcher */
public class class_898 {
    public net.minecraft.class_4184 field_4686; // camera
    public void method_3954(net.minecraft.class_1297 arg0, double arg1, double arg2, double arg3, float arg4, float arg5, net.minecraft.class_4587 arg6, net.minecraft.class_4597 arg7, int arg8) { throw new UnsupportedOperationException("stand-in: render"); }
}
