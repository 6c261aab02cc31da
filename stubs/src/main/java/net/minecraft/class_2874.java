// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/dimension/DimensionType: only the members the project calls.
package net.minecraft;

/** world/dimension/DimensionType */
public class class_2874 {
    public boolean comp_642() { throw new UnsupportedOperationException("stand-in: hasSkyLight"); }
    public boolean comp_643() { throw new UnsupportedOperationException("stand-in: hasCeiling"); }
}
