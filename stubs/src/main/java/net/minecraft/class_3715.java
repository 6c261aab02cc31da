// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/LecternBlock: only the members the project calls.
package net.minecraft;

/** block/LecternBlock */
public class class_3715 extends net.minecraft.class_2248 {
    public static net.minecraft.class_2746 field_17366; // HAS_BOOK
}
