// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// loot/entry/LootPoolEntry: only the members the project calls.
package net.minecraft;

/** loot/entry/LootPoolEntry */
public class class_79 {
    /** loot/entry/LootPoolEntry$Builder */
    public static class class_80 {
    }
}
