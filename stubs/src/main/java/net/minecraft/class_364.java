// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/Element: receives mouse and keyboard input.
package net.minecraft;

/** client/gui/Element */
public interface class_364 {
    /** mouseClicked */
    public default boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }

    /** mouseReleased */
    public default boolean method_25406(double mouseX, double mouseY, int button) {
        return false;
    }

    /** mouseScrolled(mouseX, mouseY, horizontal, vertical) */
    public default boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    /** keyPressed(keyCode, scanCode, modifiers) */
    public default boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** charTyped(chr, modifiers) */
    public default boolean method_25400(char chr, int modifiers) {
        return false;
    }

    /** isMouseOver */
    public default boolean method_25405(double mouseX, double mouseY) {
        return false;
    }

    /** setFocused(boolean) */
    void method_25365(boolean focused);

    /** isFocused */
    boolean method_25370();
}
