// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/sound/PositionedSoundInstance: only the members the project calls.
package net.minecraft;

/** client/sound/PositionedSoundInstance */
public class class_1109 extends net.minecraft.class_1102 {
    public static net.minecraft.class_1109 method_4757(net.minecraft.class_3414 arg0, float arg1, float arg2) { throw new UnsupportedOperationException("stand-in: master"); }
}
