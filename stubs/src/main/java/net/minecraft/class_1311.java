// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/SpawnGroup: only the members the project calls.
package net.minecraft;

/** entity/SpawnGroup */
public enum class_1311 {
    field_17715;
}
