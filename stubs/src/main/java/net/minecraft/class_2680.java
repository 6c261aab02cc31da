// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/BlockState: only the members the project calls.
package net.minecraft;

/** block/BlockState */
public class class_2680 extends net.minecraft.class_4970.class_4971 {
}
