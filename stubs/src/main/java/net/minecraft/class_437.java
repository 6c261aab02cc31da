// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/screen/Screen: only the members the project calls.
package net.minecraft;

/** client/gui/screen/Screen */
public class class_437 implements net.minecraft.class_4069, net.minecraft.class_4068 {
    public int field_22789; // width
    public int field_22790; // height
    public net.minecraft.class_327 field_22793; // textRenderer
    public void method_25393() { throw new UnsupportedOperationException("stand-in: tick"); }
    public void method_25419() { throw new UnsupportedOperationException("stand-in: close"); }
    public boolean method_25421() { throw new UnsupportedOperationException("stand-in: shouldPause"); }
    public void method_25426() { throw new UnsupportedOperationException("stand-in: init"); }
    public net.minecraft.class_364 method_37063(net.minecraft.class_364 arg0) { throw new UnsupportedOperationException("stand-in: addDrawableChild"); }
    public void method_47414(java.util.List arg0) { throw new UnsupportedOperationException("stand-in: setTooltip"); }
}
