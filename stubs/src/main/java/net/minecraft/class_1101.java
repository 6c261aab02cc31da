// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/sound/MovingSoundInstance: only the members the project calls.
package net.minecraft;

/** client/sound/MovingSoundInstance */
public class class_1101 extends net.minecraft.class_1102 implements net.minecraft.class_1117 {
    public void method_24876() { throw new UnsupportedOperationException("stand-in: setDone"); }
}
