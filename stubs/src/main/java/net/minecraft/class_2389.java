// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/PaneBlock: only the members the project calls.
package net.minecraft;

/** block/PaneBlock */
public class class_2389 extends net.minecraft.class_2310 {
}
