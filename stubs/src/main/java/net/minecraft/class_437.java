// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/screen/Screen: a full-window GUI with child widgets, opened with a size, ticked,
// rendered each frame and fed the window's mouse and keyboard events.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** client/gui/screen/Screen */
public abstract class class_437 implements net.minecraft.class_4069, net.minecraft.class_4068 {
    protected final net.minecraft.class_2561 field_22785; // title
    protected net.minecraft.class_310 field_22787; // client
    public int field_22789; // width
    public int field_22790; // height
    protected net.minecraft.class_327 field_22793; // textRenderer
    private final List<net.minecraft.class_364> children = new ArrayList<>();
    private final List<net.minecraft.class_4068> drawables = new ArrayList<>();
    private net.minecraft.class_364 focused;
    private List<net.minecraft.class_5481> tooltip;

    protected class_437(net.minecraft.class_2561 title) {
        this.field_22785 = title;
    }

    /** init(client, width, height): sizes the screen and (re)builds its widgets. */
    final void open(net.minecraft.class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        drawables.clear();
        focused = null;
        method_25426();
    }

    /** init: adds the widgets. */
    protected void method_25426() {
    }

    /** tick */
    public void method_25393() {
    }

    /** close */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** removed: the screen is being replaced. */
    void removed() {
    }

    /** shouldPause */
    public boolean method_25421() {
        return true;
    }

    /** addDrawableChild */
    protected <T extends net.minecraft.class_364 & net.minecraft.class_4068> T method_37063(T child) {
        drawables.add(child);
        children.add(child);
        return child;
    }

    /** setTooltip(lines): shown after this frame's render. */
    public void method_47414(java.util.List<net.minecraft.class_5481> lines) {
        this.tooltip = lines;
    }

    @Override
    public java.util.List<? extends net.minecraft.class_364> method_25396() {
        return children;
    }

    @Override
    public net.minecraft.class_364 method_25399() {
        return focused;
    }

    @Override
    public void method_25395(net.minecraft.class_364 element) {
        if (focused == element) return;
        if (focused != null) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    @Override
    public void method_25365(boolean f) {
    }

    @Override
    public boolean method_25370() {
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Esc always closes here. The game first asks shouldCloseOnEsc, which a screen may
        // override to refuse. The game's Tab and arrow-key focus movement is also absent.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        return net.minecraft.class_4069.super.method_25404(keyCode, scanCode, modifiers);
    }

    /** render: the background, then every drawable child. */
    @Override
    public void method_25394(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22787.field_1687 != null) {
            context.method_25296(0, 0, field_22789, field_22790, 0xC0101010, 0xD0101010);
        } else {
            context.method_25296(0, 0, field_22789, field_22790, 0xFF1B2433, 0xFF0B0E14);
        }
        for (net.minecraft.class_4068 d : drawables) d.method_25394(context, mouseX, mouseY, delta);
    }

    /** renderWithTooltip: render, then the tooltip set during it. */
    final void renderWithTooltip(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        tooltip = null;
        method_25394(context, mouseX, mouseY, delta);
        if (tooltip != null) context.drawTooltip(field_22793, tooltip, mouseX, mouseY);
        tooltip = null;
    }

    net.minecraft.class_2561 title() {
        return field_22785;
    }
}
