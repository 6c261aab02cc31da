// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/hud/InGameHud: only the members the project calls.
package net.minecraft;

/** client/gui/hud/InGameHud */
public class class_329 {
    public net.minecraft.class_2561 field_2018; // overlayMessage
    public int field_2041; // overlayRemaining
    public void method_55800(net.minecraft.class_332 arg0, net.minecraft.class_9779 arg1) { throw new UnsupportedOperationException("stand-in: renderOverlayMessage"); }
}
