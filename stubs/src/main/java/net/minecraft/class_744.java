// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/input/Input: only the members the project calls.
package net.minecraft;

/** client/input/Input */
public class class_744 {
    public boolean field_3904; // jumping
    public float field_3905; // movementForward
    public boolean field_3906; // pressingRight
    public float field_3907; // movementSideways
    public boolean field_3908; // pressingLeft
    public boolean field_3909; // pressingBack
    public boolean field_3910; // pressingForward
    public void method_3129(boolean arg0, float arg1) { throw new UnsupportedOperationException("stand-in: tick"); }
}
