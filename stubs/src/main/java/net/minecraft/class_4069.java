// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/ParentElement: an element with children; input goes to the child under the mouse or in focus.
package net.minecraft;

/** client/gui/ParentElement */
public interface class_4069 extends net.minecraft.class_364 {
    /** children */
    java.util.List<? extends net.minecraft.class_364> method_25396();

    /** getFocused */
    net.minecraft.class_364 method_25399();

    /** setFocused(Element) */
    void method_25395(net.minecraft.class_364 focused);

    @Override
    public default boolean method_25402(double mouseX, double mouseY, int button) {
        for (net.minecraft.class_364 child : method_25396()) {
            if (child.method_25402(mouseX, mouseY, button)) {
                // No dragging state is set here, unlike the game, which also marks the parent as
                // dragging when the left button clicks a child.
                method_25395(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public default boolean method_25406(double mouseX, double mouseY, int button) {
        net.minecraft.class_364 f = method_25399();
        return f != null && f.method_25406(mouseX, mouseY, button);
    }

    @Override
    public default boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (net.minecraft.class_364 child : method_25396()) {
            if (child.method_25405(mouseX, mouseY) && child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) return true;
        }
        return false;
    }

    @Override
    public default boolean method_25404(int keyCode, int scanCode, int modifiers) {
        net.minecraft.class_364 f = method_25399();
        return f != null && f.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public default boolean method_25400(char chr, int modifiers) {
        net.minecraft.class_364 f = method_25399();
        return f != null && f.method_25400(chr, modifiers);
    }
}
