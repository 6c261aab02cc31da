// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// loot/provider/number/LootNumberProvider: a number drawn when loot is generated.
package net.minecraft;

/** loot/provider/number/LootNumberProvider */
public interface class_5658 {
    /** The number for one generation (nextFloat). */
    float value(class_5819 random);
}
