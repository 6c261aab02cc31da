// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/dimension/DimensionOptionsRegistryHolder: the dimensions a world preset makes (here: whether the overworld is flat).
package net.minecraft;

/** world/dimension/DimensionOptionsRegistryHolder */
public final class class_7723 {
    final boolean flat;

    class_7723(boolean flat) { this.flat = flat; }
}
