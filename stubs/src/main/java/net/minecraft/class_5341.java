// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// loot/condition/LootCondition: only the members the project calls.
package net.minecraft;

/** loot/condition/LootCondition */
public class class_5341 {
    /** loot/condition/LootCondition$Builder */
    public static interface class_210 {
    }
}
