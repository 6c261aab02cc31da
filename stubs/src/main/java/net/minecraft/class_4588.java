// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/VertexConsumer: only the members the project calls.
package net.minecraft;

/** client/render/VertexConsumer */
public interface class_4588 {
    public default net.minecraft.class_4588 method_22913(float arg0, float arg1) { throw new UnsupportedOperationException("stand-in: texture"); }
    public default net.minecraft.class_4588 method_22914(float arg0, float arg1, float arg2) { throw new UnsupportedOperationException("stand-in: normal"); }
    public default net.minecraft.class_4588 method_22918(org.joml.Matrix4f arg0, float arg1, float arg2, float arg3) { throw new UnsupportedOperationException("stand-in: vertex"); }
    public default net.minecraft.class_4588 method_22922(int arg0) { throw new UnsupportedOperationException("stand-in: overlay"); }
    public default void method_23919(float arg0, float arg1, float arg2, int arg3, float arg4, float arg5, int arg6, int arg7, float arg8, float arg9, float arg10) { throw new UnsupportedOperationException("stand-in: vertex"); }
    public default net.minecraft.class_4588 method_39415(int arg0) { throw new UnsupportedOperationException("stand-in: color"); }
    public default net.minecraft.class_4588 method_60803(int arg0) { throw new UnsupportedOperationException("stand-in: light"); }
}
