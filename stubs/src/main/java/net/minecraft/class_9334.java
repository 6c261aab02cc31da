// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// component/DataComponentTypes: only the members the project calls.
package net.minecraft;

/** component/DataComponentTypes */
public class class_9334 {
    public static net.minecraft.class_9331 field_50075; // ?
}
