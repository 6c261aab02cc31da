// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/screen/ChatScreen: the chat box opened with T or /; Enter sends the line.
package net.minecraft;

/** client/gui/screen/ChatScreen */
public class class_408 extends net.minecraft.class_437 {
    private final String initial;
    private net.minecraft.class_342 field;

    class_408(String initial) {
        super(net.minecraft.class_2561.method_43470("Chat"));
        this.initial = initial;
    }

    @Override
    protected void method_25426() {
        field = new net.minecraft.class_342(field_22793, 2, field_22790 - 14, field_22789 - 4, 12, net.minecraft.class_2561.method_43470("Chat"));
        field.setMaxLength(256);
        field.method_1852(initial);
        method_37063(field);
        method_25395(field);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) {
            String line = field.method_1882().trim();
            field_22787.method_1507(null);
            // This stub only trims the line and keeps no history, while the game also collapses
            // repeated spaces and records each sent line in the chat history.
            if (!line.isEmpty()) field_22787.sendChatLine(line);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(2, field_22790 - 14, field_22789 - 2, field_22790 - 2, 0x80000000);
        field.method_25394(context, mouseX, mouseY, delta);
    }
}
