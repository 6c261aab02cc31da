// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// item/ItemGroup: only the members the project calls.
package net.minecraft;

/** item/ItemGroup */
public class class_1761 {
    /** item/ItemGroup$Entries */
    public static interface class_7704 {
        public default void method_45421(net.minecraft.class_1935 arg0) { throw new UnsupportedOperationException("stand-in: add"); }
    }
}
