// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/HeightLimitView: the lowest and highest block heights.
package net.minecraft;

/** world/HeightLimitView */
public interface class_5539 {
    int method_31600();
    int method_31607();
}
