// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/DrawContext: only the members the project calls.
package net.minecraft;

/** client/gui/DrawContext */
public class class_332 {
    public void method_25294(int arg0, int arg1, int arg2, int arg3, int arg4) { throw new UnsupportedOperationException("stand-in: fill"); }
    public void method_25296(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) { throw new UnsupportedOperationException("stand-in: fillGradient"); }
    public void method_25300(net.minecraft.class_327 arg0, java.lang.String arg1, int arg2, int arg3, int arg4) { throw new UnsupportedOperationException("stand-in: drawCenteredTextWithShadow"); }
    public int method_25303(net.minecraft.class_327 arg0, java.lang.String arg1, int arg2, int arg3, int arg4) { throw new UnsupportedOperationException("stand-in: drawTextWithShadow"); }
    public void method_44379(int arg0, int arg1, int arg2, int arg3) { throw new UnsupportedOperationException("stand-in: enableScissor"); }
    public void method_44380() { throw new UnsupportedOperationException("stand-in: disableScissor"); }
    public int method_51421() { throw new UnsupportedOperationException("stand-in: getScaledWindowWidth"); }
    public int method_51430(net.minecraft.class_327 arg0, net.minecraft.class_5481 arg1, int arg2, int arg3, int arg4, boolean arg5) { throw new UnsupportedOperationException("stand-in: drawText"); }
    public int method_51433(net.minecraft.class_327 arg0, java.lang.String arg1, int arg2, int arg3, int arg4, boolean arg5) { throw new UnsupportedOperationException("stand-in: drawText"); }
    public int method_51443() { throw new UnsupportedOperationException("stand-in: getScaledWindowHeight"); }
    public net.minecraft.class_4587 method_51448() { throw new UnsupportedOperationException("stand-in: getMatrices"); }
    public net.minecraft.class_4597.class_4598 method_51450() { throw new UnsupportedOperationException("stand-in: getVertexConsumers"); }
    public void method_51452() { throw new UnsupportedOperationException("stand-in: draw"); }
}
