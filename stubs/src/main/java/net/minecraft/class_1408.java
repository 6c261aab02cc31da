// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/ai/pathing/EntityNavigation: only the members the project calls.
package net.minecraft;

/** entity/ai/pathing/EntityNavigation */
public class class_1408 {
    public net.minecraft.class_11 method_6348(net.minecraft.class_2338 arg0, int arg1) { throw new UnsupportedOperationException("stand-in: findPathTo"); }
    public void method_23964(float arg0) { throw new UnsupportedOperationException("stand-in: setRangeMultiplier"); }
}
