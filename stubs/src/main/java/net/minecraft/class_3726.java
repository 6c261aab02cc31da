// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/ShapeContext: who asks for a block's shape (an entity or nobody).
package net.minecraft;

/** block/ShapeContext */
public interface class_3726 {
}
