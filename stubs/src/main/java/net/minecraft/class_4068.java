// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/Drawable: something drawn each frame.
package net.minecraft;

/** client/gui/Drawable */
public interface class_4068 {
    /** render(context, mouseX, mouseY, delta) */
    void method_25394(net.minecraft.class_332 context, int mouseX, int mouseY, float delta);
}
