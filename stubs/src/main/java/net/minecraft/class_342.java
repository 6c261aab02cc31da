// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/widget/TextFieldWidget: a one-line text box; typed characters and editing keys
// change its text while it has focus, and the changed listener hears every change.
package net.minecraft;

/** client/gui/widget/TextFieldWidget */
public class class_342 extends net.minecraft.class_339 {
    private final net.minecraft.class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private java.util.function.Consumer<String> changedListener;
    private net.minecraft.class_2561 placeholder;

    public class_342(net.minecraft.class_327 textRenderer, int x, int y, int width, int height, net.minecraft.class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
    }

    /** setText */
    public void method_1852(java.lang.String value) {
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        cursor = text.length();
        changed();
    }

    /** setChangedListener */
    public void method_1863(java.util.function.Consumer<String> listener) {
        this.changedListener = listener;
    }

    /** getText */
    public java.lang.String method_1882() {
        return text;
    }

    /** setPlaceholder */
    public void method_47404(net.minecraft.class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * Unlike the game, text already longer than the new limit is not cut and no change is
     * reported.
     */
    void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    private void changed() {
        if (changedListener != null) changedListener.accept(text);
    }

    @Override
    void onClick(double mouseX, double mouseY) {
        int rel = (int) mouseX - x - 4;
        String shown = text;
        cursor = textRenderer.method_27523(shown, Math.max(0, rel)).length();
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!field_22764 || !method_25370() || !field_22763) return false;
        if (chr < 32 || chr == 127 || chr == '\u00a7') return false;
        if (text.length() >= maxLength) return true;
        text = text.substring(0, cursor) + chr + text.substring(cursor);
        cursor++;
        changed();
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22764 || !method_25370() || !field_22763) return false;
        // Modifiers are ignored here; the game's field also selects with Shift, moves or deletes
        // by word with Control, and copies, cuts and pastes.
        switch (keyCode) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    text = text.substring(0, cursor - 1) + text.substring(cursor);
                    cursor--;
                    changed();
                }
                return true;
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE -> {
                if (cursor < text.length()) {
                    text = text.substring(0, cursor) + text.substring(cursor + 1);
                    changed();
                }
                return true;
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> { cursor = Math.max(0, cursor - 1); return true; }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> { cursor = Math.min(text.length(), cursor + 1); return true; }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_HOME -> { cursor = 0; return true; }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_END -> { cursor = text.length(); return true; }
            default -> { return false; }
        }
    }

    @Override
    protected void renderWidget(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        drawBox(context, 0xFF000000, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        int tx = x + 4, ty = y + (height - 8) / 2;
        if (text.isEmpty() && placeholder != null && !method_25370()) {
            context.method_51433(textRenderer, net.minecraft.class_327.plain(placeholder), tx, ty, 0xFF707070, false);
        } else {
            // Always shows the start of the text, with no scrolling to keep the cursor in view as
            // in the game.
            String shown = textRenderer.method_27523(text, width - 8);
            context.method_51433(textRenderer, shown, tx, ty, 0xFFE0E0E0, false);
        }
        if (method_25370() && (System.currentTimeMillis() / 300) % 2 == 0) {
            int cx = tx + textRenderer.method_1727(text.substring(0, Math.min(cursor, text.length())));
            context.method_25294(cx, ty - 1, cx + 1, ty + 9, 0xFFD0D0D0);
        }
    }
}
