// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/FallingBlock: only the members the project calls.
package net.minecraft;

/** block/FallingBlock */
public class class_2346 extends net.minecraft.class_2248 {
}
