// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/chunk/ChunkStatus: only the members the project calls.
package net.minecraft;

/** world/chunk/ChunkStatus */
public class class_2806 {
    public static net.minecraft.class_2806 field_12803; // ?
}
