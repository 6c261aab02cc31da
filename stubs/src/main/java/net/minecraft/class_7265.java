// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/vehicle/VehicleInventory: only the members the project calls.
package net.minecraft;

/** entity/vehicle/VehicleInventory */
public interface class_7265 {
    public default net.minecraft.class_238 method_5829() { throw new UnsupportedOperationException("stand-in: getBoundingBox"); }
}
