// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/input/Input: the local player's movement intent for this tick.
package net.minecraft;

/** client/input/Input */
public class class_744 {
    public float field_3907; // movementSideways
    public float field_3905; // movementForward
    public boolean field_3910; // pressingForward
    public boolean field_3909; // pressingBack
    public boolean field_3908; // pressingLeft
    public boolean field_3906; // pressingRight
    public boolean field_3904; // jumping
    public boolean sneaking;

    /** tick(slowDown, slowDownFactor) */
    public void method_3129(boolean slowDown, float slowDownFactor) {
    }
}
