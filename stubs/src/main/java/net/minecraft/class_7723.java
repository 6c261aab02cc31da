// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/dimension/DimensionOptionsRegistryHolder: only the members the project calls.
package net.minecraft;

/** world/dimension/DimensionOptionsRegistryHolder */
public class class_7723 {
}
