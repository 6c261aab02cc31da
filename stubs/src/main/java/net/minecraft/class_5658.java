// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// loot/provider/number/LootNumberProvider: only the members the project calls.
package net.minecraft;

/** loot/provider/number/LootNumberProvider */
public interface class_5658 {
}
