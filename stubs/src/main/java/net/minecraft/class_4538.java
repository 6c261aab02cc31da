// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/WorldView: chunks, dimension, heightmaps and light.
package net.minecraft;

/** world/WorldView */
public interface class_4538 extends class_1920, class_1941, class_1924 {
    class_2791 method_8402(int chunkX, int chunkZ, class_2806 status, boolean create);
    class_2874 method_8597();
    int method_8624(class_2902.class_2903 type, int x, int z);
    int method_22339(class_2338 pos);
    class_5455 method_30349();
}
