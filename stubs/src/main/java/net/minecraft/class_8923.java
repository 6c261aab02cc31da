// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/TransparentBlock: only the members the project calls.
package net.minecraft;

/** block/TransparentBlock */
public class class_8923 extends net.minecraft.class_2248 {
}
