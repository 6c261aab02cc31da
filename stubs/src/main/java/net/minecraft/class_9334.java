// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// component/DataComponentTypes: the component types the project asks about.
package net.minecraft;

/** component/DataComponentTypes */
public class class_9334 {
    private class_9334() {}
    public static final class_9331<?> field_50075 = new class_9331<>("minecraft:food"); // FOOD
}
