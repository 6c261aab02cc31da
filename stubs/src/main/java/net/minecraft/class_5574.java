// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/EntityList: only the members the project calls.
package net.minecraft;

/** world/EntityList */
public class class_5574 {
}
