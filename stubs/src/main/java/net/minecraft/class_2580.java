// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/entity/BeaconBlockEntity: a beacon's block entity; its tick counts the levels of the pyramid below.
package net.minecraft;

/** block/entity/BeaconBlockEntity */
public class class_2580 {
    int level;

    class_2580() {}

    /** tick: every 80 ticks the beacon counts how many full layers of iron blocks lie below it (up to 4). */
    public static void method_16896(class_1937 world, class_2338 pos, class_2680 state, class_2580 beacon) {
        if (world.method_8510() % 80L != 0L) return;
        int levels = 0;
        for (int l = 1; l <= 4; l++) {
            int y = pos.method_10264() - l;
            boolean full = true;
            for (int x = pos.method_10263() - l; x <= pos.method_10263() + l && full; x++)
                for (int z = pos.method_10260() - l; z <= pos.method_10260() + l && full; z++)
                    full = world.method_8320(new class_2338(x, y, z)).method_27852(class_2246.field_10085);
            if (!full) break;
            levels = l;
        }
        beacon.level = levels;
    }
}
