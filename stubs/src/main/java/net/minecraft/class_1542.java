// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/ItemEntity: only the members the project calls.
package net.minecraft;

/** entity/ItemEntity */
public class class_1542 extends net.minecraft.class_1297 {
    public void method_6989() { throw new UnsupportedOperationException("stand-in: setPickupDelayInfinite"); }
}
