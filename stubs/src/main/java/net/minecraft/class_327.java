// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/font/TextRenderer: only the members the project calls.
package net.minecraft;

/** client/font/TextRenderer */
public class class_327 {
    public int method_1727(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: getWidth"); }
    public java.util.List method_1728(net.minecraft.class_5348 arg0, int arg1) { throw new UnsupportedOperationException("stand-in: wrapLines"); }
    public int method_27521(java.lang.String arg0, float arg1, float arg2, int arg3, boolean arg4, org.joml.Matrix4f arg5, net.minecraft.class_4597 arg6, net.minecraft.class_327.class_6415 arg7, int arg8, int arg9) { throw new UnsupportedOperationException("stand-in: draw"); }
    public java.lang.String method_27523(java.lang.String arg0, int arg1) { throw new UnsupportedOperationException("stand-in: trimToWidth"); }
    /** client/font/TextRenderer$TextLayerType */
    public static enum class_6415 {
        field_33993, field_33994;
    }
}
