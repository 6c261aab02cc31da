// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/StainedGlassPaneBlock: a coloured glass pane.
package net.minecraft;

/** block/StainedGlassPaneBlock */
public class class_2504 extends class_2389 {
    protected class_2504(class_4970.class_2251 settings) { super(settings); }

    @Override protected com.mojang.serialization.MapCodec<? extends class_2504> method_53969() { return CODEC; }
    private static final com.mojang.serialization.MapCodec<class_2504> CODEC = method_54094(class_2504::new);
}
