// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/Heightmap: only the members the project calls.
package net.minecraft;

/** world/Heightmap */
public class class_2902 {
    /** world/Heightmap$Type */
    public static enum class_2903 {
        field_13203;
    }
}
