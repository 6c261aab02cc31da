// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// loot/entry/LeafEntry: only the members the project calls.
package net.minecraft;

/** loot/entry/LeafEntry */
public class class_85 {
    /** loot/entry/LeafEntry$Builder */
    public static class class_86 {
    }
}
