// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/input/KeyboardInput: fills the Input from the movement key bindings each tick.
package net.minecraft;

/** client/input/KeyboardInput */
public class class_743 extends net.minecraft.class_744 {
    private final net.minecraft.class_315 settings;

    class_743(net.minecraft.class_315 settings) {
        this.settings = settings;
    }

    private static float axis(boolean positive, boolean negative) {
        return positive == negative ? 0f : positive ? 1f : -1f;
    }

    @Override
    public void method_3129(boolean slowDown, float slowDownFactor) {
        field_3910 = settings.forwardKey.isPressed();
        field_3909 = settings.backKey.isPressed();
        field_3908 = settings.leftKey.isPressed();
        field_3906 = settings.rightKey.isPressed();
        field_3905 = axis(field_3910, field_3909);
        field_3907 = axis(field_3908, field_3906);
        field_3904 = settings.jumpKey.isPressed();
        sneaking = settings.sneakKey.isPressed();
        if (slowDown) {
            field_3907 *= slowDownFactor;
            field_3905 *= slowDownFactor;
        }
    }
}
