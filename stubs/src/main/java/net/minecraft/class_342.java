// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/widget/TextFieldWidget: only the members the project calls.
package net.minecraft;

/** client/gui/widget/TextFieldWidget */
public class class_342 extends net.minecraft.class_339 {
    public void method_1852(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: setText"); }
    public void method_1863(java.util.function.Consumer arg0) { throw new UnsupportedOperationException("stand-in: setChangedListener"); }
    public java.lang.String method_1882() { throw new UnsupportedOperationException("stand-in: getText"); }
    public void method_47404(net.minecraft.class_2561 arg0) { throw new UnsupportedOperationException("stand-in: setPlaceholder"); }
}
