// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/dimension/DimensionType: the properties of a dimension.
package net.minecraft;

/** world/dimension/DimensionType */
public record class_2874(boolean comp_642, boolean comp_643) {
    /** The overworld: sky light, no ceiling. */
    static final class_2874 OVERWORLD = new class_2874(true, false);
}
