// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/level/storage/LevelStorage: only the members the project calls.
package net.minecraft;

/** world/level/storage/LevelStorage */
public class class_32 {
    /** world/level/storage/LevelStorage$Session */
    public static class class_5143 {
    }
}
