// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/piston/PistonBehavior: only the members the project calls.
package net.minecraft;

/** block/piston/PistonBehavior */
public enum class_3619 {
    field_15971, field_15972;
}
