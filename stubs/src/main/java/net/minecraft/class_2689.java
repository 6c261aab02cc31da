// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// state/StateManager: only the members the project calls.
package net.minecraft;

/** state/StateManager */
public class class_2689 {
    public net.minecraft.class_2688 method_11664() { throw new UnsupportedOperationException("stand-in: getDefaultState"); }
    /** state/StateManager$Builder */
    public static class class_2690 {
        public net.minecraft.class_2689.class_2690 method_11667(net.minecraft.class_2769[] arg0) { throw new UnsupportedOperationException("stand-in: add"); }
    }
}
