// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/MapColor: only the members the project calls.
package net.minecraft;

/** block/MapColor */
public class class_3620 {
    public static net.minecraft.class_3620 field_15986; // PALE_YELLOW
    public static net.minecraft.class_3620 field_16002; // BRIGHT_RED
    public static net.minecraft.class_3620 field_16008; // CLEAR
}
