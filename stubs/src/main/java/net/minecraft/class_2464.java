// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/BlockRenderType: only the members the project calls.
package net.minecraft;

/** block/BlockRenderType */
public enum class_2464 {
    field_11458;
}
