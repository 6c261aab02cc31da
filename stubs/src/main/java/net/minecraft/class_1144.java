// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/sound/SoundManager: only the members the project calls.
package net.minecraft;

/** client/sound/SoundManager */
public class class_1144 {
    public void method_4870(net.minecraft.class_1113 arg0) { throw new UnsupportedOperationException("stand-in: stop"); }
    public void method_4873(net.minecraft.class_1113 arg0) { throw new UnsupportedOperationException("stand-in: play"); }
}
