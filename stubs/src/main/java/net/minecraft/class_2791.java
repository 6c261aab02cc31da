// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/chunk/Chunk: only the members the project calls.
package net.minecraft;

/** world/chunk/Chunk */
public class class_2791 {
    public net.minecraft.class_1923 method_12004() { throw new UnsupportedOperationException("stand-in: getPos"); }
}
