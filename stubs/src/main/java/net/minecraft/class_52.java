// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// loot/LootTable: only the members the project calls.
package net.minecraft;

/** loot/LootTable */
public class class_52 {
    /** loot/LootTable$Builder */
    public static class class_53 {
        public net.minecraft.class_52.class_53 method_336(net.minecraft.class_55.class_56 arg0) { throw new UnsupportedOperationException("stand-in: pool"); }
    }
}
