// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// loot/entry/LootPoolEntry: one possible result of a pool roll.
package net.minecraft;

import java.util.List;

/** loot/entry/LootPoolEntry */
public abstract class class_79 {
    final int weight;

    protected class_79(int weight) { this.weight = weight; }

    abstract void generate(class_5819 random, List<class_1799> out);

    /** loot/entry/LootPoolEntry$Builder */
    public abstract static class class_80<T extends class_80<T>> {
        abstract class_79 build();
    }
}
