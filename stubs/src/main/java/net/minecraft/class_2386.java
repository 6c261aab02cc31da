// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/IceBlock: only the members the project calls.
package net.minecraft;

/** block/IceBlock */
public class class_2386 extends net.minecraft.class_8923 {
}
