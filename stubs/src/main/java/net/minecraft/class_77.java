// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// loot/entry/ItemEntry: only the members the project calls.
package net.minecraft;

/** loot/entry/ItemEntry */
public class class_77 {
    public static net.minecraft.class_85.class_86 method_411(net.minecraft.class_1935 arg0) { throw new UnsupportedOperationException("stand-in: builder"); }
}
