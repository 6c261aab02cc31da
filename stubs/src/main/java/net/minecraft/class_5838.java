// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// server/world/SleepManager: counts sleeping players; the night is skipped when all of them sleep.
package net.minecraft;

import java.util.List;

/** server/world/SleepManager */
public class class_5838 {
    private int total, sleeping;

    /** update: counts the players and the sleepers; true when the counts changed. */
    public boolean method_33814(List<class_3222> players) {
        int oldTotal = total, oldSleeping = sleeping;
        total = 0; sleeping = 0;
        for (class_3222 p : players) {
            if (p.method_7325()) continue;
            total++;
            // there are no beds in the stand-in, so nobody sleeps
        }
        return (oldSleeping > 0 || sleeping > 0) && (oldTotal != total || oldSleeping != sleeping);
    }

    boolean canSkipNight() { return total > 0 && sleeping >= total; }
}
