// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/chunk/Chunk: a 16 x 16 column of the world.
package net.minecraft;

/** world/chunk/Chunk */
public abstract class class_2791 {
    private final class_1923 pos;

    protected class_2791(class_1923 pos) { this.pos = pos; }

    public class_1923 method_12004() { return pos; }
}
