// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/PaneBlock: glass panes and iron bars.
package net.minecraft;

/** block/PaneBlock */
public class class_2389 extends class_2310 {
    protected class_2389(class_4970.class_2251 settings) { super(2.0, settings); }

    @Override protected com.mojang.serialization.MapCodec<? extends class_2389> method_53969() { return CODEC; }
    private static final com.mojang.serialization.MapCodec<class_2389> CODEC = method_54094(class_2389::new);
}
