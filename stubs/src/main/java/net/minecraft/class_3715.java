// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/LecternBlock: a lectern that may hold a book.
package net.minecraft;

/** block/LecternBlock */
public class class_3715 extends class_2248 {
    public static final class_2746 field_17366 = class_2746.method_11825("has_book"); // HAS_BOOK
    private static final class_265 SHAPE = method_9541(0, 0, 0, 16, 14, 16);

    protected class_3715(class_4970.class_2251 settings) {
        super(settings.blockEntity());
        method_9590(method_9564().method_11657(field_17366, false));
    }

    /**
     * Only has_book here; the game's lectern also has facing and powered.
     */
    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_17366); }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { return SHAPE; }

    @Override protected com.mojang.serialization.MapCodec<? extends class_3715> method_53969() { return CODEC; }
    private static final com.mojang.serialization.MapCodec<class_3715> CODEC = method_54094(class_3715::new);
}
