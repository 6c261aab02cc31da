// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/widget/ButtonWidget: a clickable button that runs its press action.
package net.minecraft;

/** client/gui/widget/ButtonWidget */
public class class_4185 extends net.minecraft.class_339 {
    private final class_4241 onPress;

    class_4185(int x, int y, int width, int height, net.minecraft.class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** builder */
    public static net.minecraft.class_4185.class_7840 method_46430(net.minecraft.class_2561 message, net.minecraft.class_4185.class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    @Override
    void onClick(double mouseX, double mouseY) {
        onPress.onPress(this);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22763 || !field_22764 || !method_25370()) return false;
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE
                || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) {
            // No click sound plays here; the game plays one on Enter or Space before pressing.
            onPress.onPress(this);
            return true;
        }
        return false;
    }

    @Override
    protected void renderWidget(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        // Flat colored boxes stand in for the game's button sprite textures.
        int fill = !field_22763 ? 0xFF2A2A2A : hovered || method_25370() ? 0xFF5A6A8A : 0xFF3C3C3C;
        drawBox(context, fill, hovered && field_22763 ? 0xFFFFFFFF : 0xFF000000);
        net.minecraft.class_327 tr = net.minecraft.class_310.method_1551().field_1772;
        String text = net.minecraft.class_327.plain(message());
        // Too-long labels are cut with an ellipsis here, whereas the game scrolls them sideways
        // within the button.
        if (tr.method_1727(text) > width - 4) text = tr.method_27523(text, width - 8) + "...";
        context.method_25300(tr, text, x + width / 2, y + (height - 8) / 2, field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    /** client/gui/widget/ButtonWidget$PressAction */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(net.minecraft.class_4185 button);
    }

    /** client/gui/widget/ButtonWidget$Builder */
    public static class class_7840 {
        private final net.minecraft.class_2561 message;
        private final class_4241 onPress;
        private int x, y, width = 150, height = 20;

        class_7840(net.minecraft.class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** dimensions */
        public net.minecraft.class_4185.class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** build */
        public net.minecraft.class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress);
        }
    }
}
