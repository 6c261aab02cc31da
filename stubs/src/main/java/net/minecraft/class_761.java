// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/WorldRenderer: only the members the project calls.
package net.minecraft;

/** client/render/WorldRenderer */
public class class_761 {
    public void method_22710(net.minecraft.class_9779 arg0, boolean arg1, net.minecraft.class_4184 arg2, net.minecraft.class_757 arg3, net.minecraft.class_765 arg4, org.joml.Matrix4f arg5, org.joml.Matrix4f arg6) { throw new UnsupportedOperationException("stand-in: render"); }
    public void method_22977(net.minecraft.class_1297 arg0, double arg1, double arg2, double arg3, float arg4, net.minecraft.class_4587 arg5, net.minecraft.class_4597 arg6) { throw new UnsupportedOperationException("stand-in: renderEntity"); }
    public static int method_23794(net.minecraft.class_1920 arg0, net.minecraft.class_2338 arg1) { throw new UnsupportedOperationException("stand-in: getLightmapCoordinates"); }
}
