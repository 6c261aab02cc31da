// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/StainedGlassPaneBlock: only the members the project calls.
package net.minecraft;

/** block/StainedGlassPaneBlock */
public class class_2504 extends net.minecraft.class_2389 {
}
