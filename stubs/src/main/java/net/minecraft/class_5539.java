// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/HeightLimitView: only the members the project calls.
package net.minecraft;

/** world/HeightLimitView */
public interface class_5539 {
    public default int method_31600() { throw new UnsupportedOperationException("stand-in: getTopY"); }
    public default int method_31607() { throw new UnsupportedOperationException("stand-in: getBottomY"); }
}
