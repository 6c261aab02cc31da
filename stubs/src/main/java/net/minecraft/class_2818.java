// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/chunk/WorldChunk: a chunk loaded in a world.
package net.minecraft;

/** world/chunk/WorldChunk */
public class class_2818 extends class_2791 {
    final class_1937 world;
    long inhabitedTime;

    class_2818(class_1937 world, class_1923 pos) { super(pos); this.world = world; }
}
