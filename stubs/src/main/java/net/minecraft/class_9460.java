// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/EquipmentHolder: something that holds stacks in equipment slots.
package net.minecraft;

/** entity/EquipmentHolder */
public interface class_9460 {
    void method_5673(class_1304 slot, class_1799 stack);
    class_1799 method_6118(class_1304 slot);
}
