// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/chunk/ChunkManager: the loaded chunks of a world.
package net.minecraft;

/** world/chunk/ChunkManager */
public abstract class class_2802 {
    final class_1937 world;

    class_2802(class_1937 world) { this.world = world; }

    public int method_14151() { return world.loadedChunks().size(); }

    /** getWorldChunk: the chunk if it is loaded, else null. */
    public class_2818 method_21730(int x, int z) { return (class_2818) world.method_8402(x, z, class_2806.field_12803, false); }
}
