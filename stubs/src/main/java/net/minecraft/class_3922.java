// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/CampfireBlock: only the members the project calls.
package net.minecraft;

/** block/CampfireBlock */
public class class_3922 extends net.minecraft.class_2248 {
    public static net.minecraft.class_2746 field_17352; // LIT
}
