// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/tick/TickManager: whether the game runs or is frozen, and which entities skip their tick.
package net.minecraft;

/** world/tick/TickManager */
public class class_8921 {
    boolean frozen;
    float tickRate = 20.0F;
    int frozenTicksToRun;

    /** Whether the world's time and blocks advance this tick. */
    boolean shouldTick() { return !frozen || frozenTicksToRun > 0; }

    /** shouldSkipTick: a frozen game skips every entity but players. */
    public boolean method_54746(class_1297 entity) { return !shouldTick() && !(entity instanceof class_1657); }
}
