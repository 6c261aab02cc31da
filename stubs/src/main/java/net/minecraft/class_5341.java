// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// loot/condition/LootCondition: decides whether a pool or entry applies.
package net.minecraft;

/** loot/condition/LootCondition */
public abstract class class_5341 {
    abstract boolean test(class_5819 random);

    /** loot/condition/LootCondition$Builder */
    public static interface class_210 {
        class_5341 build();
    }
}
