// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/vehicle/VehicleInventory: vehicles with an inventory (none exist in the stand-in); the box.
package net.minecraft;

/** entity/vehicle/VehicleInventory */
public interface class_7265 {
    class_238 method_5829();
}
