// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// loot/LootTable: pools of weighted entries; generating rolls every pool.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** loot/LootTable */
public class class_52 {
    private final List<class_55> pools;

    class_52(List<class_55> pools) { this.pools = List.copyOf(pools); }

    /** The stacks this table yields for one roll of its pools (a chest's contents). */
    List<class_1799> generate(class_5819 random) {
        List<class_1799> out = new ArrayList<>();
        for (class_55 pool : pools) pool.roll(random, out);
        return out;
    }

    int poolCount() { return pools.size(); }

    /** loot/LootTable$Builder */
    public static class class_53 {
        private final List<class_55> pools = new ArrayList<>();

        class_53() {}

        public class_52.class_53 method_336(class_55.class_56 pool) { pools.add(pool.build()); return this; }

        class_52 build() { return new class_52(pools); }
    }
}
