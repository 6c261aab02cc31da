// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/gen/WorldPresets: only the members the project calls.
package net.minecraft;

/** world/gen/WorldPresets */
public class class_5317 {
    public static net.minecraft.class_5321 field_25054; // FLAT
}
