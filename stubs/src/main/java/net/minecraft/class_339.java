// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/widget/ClickableWidget: a box with a message that can be hovered, clicked and focused.
package net.minecraft;

/** client/gui/widget/ClickableWidget */
public abstract class class_339 implements net.minecraft.class_4068, net.minecraft.class_364 {
    protected int x, y, width, height;
    private net.minecraft.class_2561 message;
    public boolean field_22763 = true; // active
    public boolean field_22764 = true; // visible
    private boolean focused;
    protected boolean hovered;
    private net.minecraft.class_7919 tooltip;

    protected class_339(int x, int y, int width, int height, net.minecraft.class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** setMessage */
    public void method_25355(net.minecraft.class_2561 message) {
        this.message = message;
    }

    net.minecraft.class_2561 message() {
        return message;
    }

    /** setTooltip */
    public void method_47400(net.minecraft.class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    @Override
    public void method_25394(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        hovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        renderWidget(context, mouseX, mouseY, delta);
        // Shows the tooltip whenever the pointer is over a visible widget; the game's widget also
        // shows it for a widget focused by keyboard navigation, which this stub does not.
        if (hovered && tooltip != null) {
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            if (mc.field_1755 != null) mc.field_1755.method_47414(tooltip.lines(mc.field_1772));
        }
    }

    /** renderWidget */
    protected abstract void renderWidget(net.minecraft.class_332 context, int mouseX, int mouseY, float delta);

    /** onClick */
    void onClick(double mouseX, double mouseY) {
    }

    boolean clicked(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button != 0 || !clicked(mouseX, mouseY)) return false;
        net.minecraft.class_310.method_1551().playClick();
        onClick(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }

    /** Frame and fill of a widget box. */
    void drawBox(net.minecraft.class_332 context, int fill, int border) {
        context.method_25294(x, y, x + width, y + height, border);
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, fill);
    }
}
