// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/EquipmentSlot: the equipment slots the project names (head, and the body of animals).
package net.minecraft;

/** entity/EquipmentSlot */
public enum class_1304 {
    /**
     * Two constants only; the game's enum also has the hands and armour slots.
     */
    field_6169, // HEAD
    field_48824; // BODY
}
