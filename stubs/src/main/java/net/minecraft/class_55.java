// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// loot/LootPool: only the members the project calls.
package net.minecraft;

/** loot/LootPool */
public class class_55 {
    public static net.minecraft.class_55.class_56 method_347() { throw new UnsupportedOperationException("stand-in: builder"); }
    /** loot/LootPool$Builder */
    public static class class_56 {
        public net.minecraft.class_55.class_56 method_351(net.minecraft.class_79.class_80 arg0) { throw new UnsupportedOperationException("stand-in: with"); }
        public net.minecraft.class_55.class_56 method_352(net.minecraft.class_5658 arg0) { throw new UnsupportedOperationException("stand-in: rolls"); }
        public net.minecraft.class_55.class_56 method_356(net.minecraft.class_5341.class_210 arg0) { throw new UnsupportedOperationException("stand-in: ?"); }
    }
}
