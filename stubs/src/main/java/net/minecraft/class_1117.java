// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/sound/TickableSoundInstance: only the members the project calls.
package net.minecraft;

/** client/sound/TickableSoundInstance */
public interface class_1117 extends net.minecraft.class_1113 {
    public default boolean method_4793() { throw new UnsupportedOperationException("stand-in: isDone"); }
}
