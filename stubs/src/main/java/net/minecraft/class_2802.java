// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/chunk/ChunkManager: only the members the project calls.
package net.minecraft;

/** world/chunk/ChunkManager */
public class class_2802 {
    public int method_14151() { throw new UnsupportedOperationException("stand-in: getLoadedChunkCount"); }
    public net.minecraft.class_2818 method_21730(int arg0, int arg1) { throw new UnsupportedOperationException("stand-in: getWorldChunk"); }
}
