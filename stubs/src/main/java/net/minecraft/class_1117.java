// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/sound/TickableSoundInstance: a sound that updates itself every tick until done.
package net.minecraft;

/** client/sound/TickableSoundInstance */
public interface class_1117 extends net.minecraft.class_1113 {
    /** isDone */
    boolean method_4793();

    /** tick */
    void method_16896();
}
