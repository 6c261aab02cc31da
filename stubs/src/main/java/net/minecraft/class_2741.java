// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// state/property/Properties: only the members the project calls.
package net.minecraft;

/** state/property/Properties */
public class class_2741 {
    public static net.minecraft.class_2746 field_12537; // OPEN
    public static net.minecraft.class_2746 field_12548; // LIT
}
