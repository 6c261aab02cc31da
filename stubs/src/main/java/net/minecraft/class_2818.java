// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/chunk/WorldChunk: only the members the project calls.
package net.minecraft;

/** world/chunk/WorldChunk */
public class class_2818 {
}
