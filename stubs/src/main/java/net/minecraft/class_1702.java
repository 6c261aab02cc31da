// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/player/HungerManager: only the members the project calls.
package net.minecraft;

/** entity/player/HungerManager */
public class class_1702 {
    public void method_7580(int arg0) { throw new UnsupportedOperationException("stand-in: setFoodLevel"); }
    public void method_7581(float arg0) { throw new UnsupportedOperationException("stand-in: setSaturationLevel"); }
    public int method_7586() { throw new UnsupportedOperationException("stand-in: getFoodLevel"); }
}
