// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/input/KeyboardInput: only the members the project calls.
package net.minecraft;

/** client/input/KeyboardInput */
public class class_743 extends net.minecraft.class_744 {
    public void method_3129(boolean arg0, float arg1) { throw new UnsupportedOperationException("stand-in: tick"); }
}
