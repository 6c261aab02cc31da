// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/MovementType: only the members the project calls.
package net.minecraft;

/** entity/MovementType */
public enum class_1313 {
    field_6308;
}
