// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/level/LevelInfo: only the members the project calls.
package net.minecraft;

/** world/level/LevelInfo */
public class class_1940 {
    public java.lang.String method_27339() { throw new UnsupportedOperationException("stand-in: getLevelName"); }
}
