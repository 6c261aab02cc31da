// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/chunk/ChunkStatus: how far a chunk is generated (flat chunks are always FULL).
package net.minecraft;

/** world/chunk/ChunkStatus */
public class class_2806 {
    public static final class_2806 field_12803 = new class_2806("full"); // FULL

    private final String name;

    private class_2806(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
