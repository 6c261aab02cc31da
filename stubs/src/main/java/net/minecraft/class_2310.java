// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/HorizontalConnectingBlock: only the members the project calls.
package net.minecraft;

/** block/HorizontalConnectingBlock */
public class class_2310 extends net.minecraft.class_2248 {
    public static net.minecraft.class_2746 field_10903; // WEST
    public static net.minecraft.class_2746 field_10904; // SOUTH
    public static net.minecraft.class_2746 field_10905; // NORTH
    public static net.minecraft.class_2746 field_10907; // EAST
}
