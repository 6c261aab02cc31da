// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/widget/ClickableWidget: only the members the project calls.
package net.minecraft;

/** client/gui/widget/ClickableWidget */
public class class_339 implements net.minecraft.class_4068, net.minecraft.class_364 {
    public boolean field_22763; // active
    public boolean field_22764; // visible
    public void method_25355(net.minecraft.class_2561 arg0) { throw new UnsupportedOperationException("stand-in: setMessage"); }
    public void method_47400(net.minecraft.class_7919 arg0) { throw new UnsupportedOperationException("stand-in: setTooltip"); }
}
