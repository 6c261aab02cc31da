// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/widget/ButtonWidget: only the members the project calls.
package net.minecraft;

/** client/gui/widget/ButtonWidget */
public class class_4185 extends net.minecraft.class_339 {
    public static net.minecraft.class_4185.class_7840 method_46430(net.minecraft.class_2561 arg0, net.minecraft.class_4185.class_4241 arg1) { throw new UnsupportedOperationException("stand-in: builder"); }
    /** client/gui/widget/ButtonWidget$Builder */
    public static class class_7840 {
        public net.minecraft.class_4185 method_46431() { throw new UnsupportedOperationException("stand-in: build"); }
        public net.minecraft.class_4185.class_7840 method_46434(int arg0, int arg1, int arg2, int arg3) { throw new UnsupportedOperationException("stand-in: dimensions"); }
    }
    /** client/gui/widget/ButtonWidget$PressAction */
    public static interface class_4241 {
    }
}
