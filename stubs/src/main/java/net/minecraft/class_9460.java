// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/EquipmentHolder: only the members the project calls.
package net.minecraft;

/** entity/EquipmentHolder */
public interface class_9460 {
    public default void method_5673(net.minecraft.class_1304 arg0, net.minecraft.class_1799 arg1) { throw new UnsupportedOperationException("stand-in: equipStack"); }
    public default net.minecraft.class_1799 method_6118(net.minecraft.class_1304 arg0) { throw new UnsupportedOperationException("stand-in: getEquippedStack"); }
}
