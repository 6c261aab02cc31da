// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/EquipmentSlot: only the members the project calls.
package net.minecraft;

/** entity/EquipmentSlot */
public enum class_1304 {
    field_6169, field_48824;
}
