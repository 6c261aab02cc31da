// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/tooltip/Tooltip: only the members the project calls.
package net.minecraft;

/** client/gui/tooltip/Tooltip */
public class class_7919 {
    public static net.minecraft.class_7919 method_47407(net.minecraft.class_2561 arg0) { throw new UnsupportedOperationException("stand-in: of"); }
}
