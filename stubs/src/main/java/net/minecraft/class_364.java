// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/Element: only the members the project calls.
package net.minecraft;

/** client/gui/Element */
public interface class_364 {
    public default boolean method_25370() { throw new UnsupportedOperationException("stand-in: isFocused"); }
    public default boolean method_25401(double arg0, double arg1, double arg2, double arg3) { throw new UnsupportedOperationException("stand-in: mouseScrolled"); }
    public default boolean method_25402(double arg0, double arg1, int arg2) { throw new UnsupportedOperationException("stand-in: mouseClicked"); }
    public default boolean method_25404(int arg0, int arg1, int arg2) { throw new UnsupportedOperationException("stand-in: keyPressed"); }
    public default boolean method_25405(double arg0, double arg1) { throw new UnsupportedOperationException("stand-in: isMouseOver"); }
}
