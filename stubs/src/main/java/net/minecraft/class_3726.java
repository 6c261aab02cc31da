// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/ShapeContext: only the members the project calls.
package net.minecraft;

/** block/ShapeContext */
public interface class_3726 {
}
