// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// fluid/Fluids: only the members the project calls.
package net.minecraft;

/** fluid/Fluids */
public class class_3612 {
    public static net.minecraft.class_3611 field_15906; // ?
}
