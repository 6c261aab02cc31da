// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// server/ServerTickManager: the server's tick rate, freezing and sprinting.
package net.minecraft;

/** server/ServerTickManager */
public class class_8915 extends class_8921 {
    private long sprintTicks;

    class_8915() {}

    public boolean method_54670() { return sprintTicks > 0; }

    /** startSprint: runs the given number of ticks as fast as possible; true if a sprint was already running. */
    public boolean method_54677(int ticks) {
        boolean was = sprintTicks > 0;
        sprintTicks = ticks;
        return was;
    }

    public boolean method_54678() {
        boolean was = sprintTicks > 0;
        sprintTicks = 0;
        return was;
    }

    /** Called once per server tick: counts down a sprint. */
    void step() {
        if (sprintTicks > 0) sprintTicks--;
        if (frozenTicksToRun > 0) frozenTicksToRun--;
    }

    long nanosPerTick() { return sprintTicks > 0 ? 0L : (long) (1.0E9 / tickRate); }
}
