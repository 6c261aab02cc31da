// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// sound/SoundEvent: only the members the project calls.
package net.minecraft;

/** sound/SoundEvent */
public class class_3414 {
    public static net.minecraft.class_3414 method_47908(net.minecraft.class_2960 arg0) { throw new UnsupportedOperationException("stand-in: of"); }
}
