// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/TransparentBlock: see-through full blocks (glass).
package net.minecraft;

/** block/TransparentBlock */
public class class_8923 extends class_2248 {
    protected class_8923(class_4970.class_2251 settings) { super(settings.method_22488()); }

    @Override protected com.mojang.serialization.MapCodec<? extends class_8923> method_53969() { return CODEC; }
    private static final com.mojang.serialization.MapCodec<class_8923> CODEC = method_54094(class_8923::new);
}
