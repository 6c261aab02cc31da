// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/IceBlock: slippery transparent ice.
package net.minecraft;

/** block/IceBlock */
public class class_2386 extends class_8923 {
    protected class_2386(class_4970.class_2251 settings) { super(settings); }

    /** Random tick: ice next to bright block light (more than 11) melts into water. */
    @Override
    void randomTick(class_2680 state, class_3218 world, class_2338 pos, class_5819 random) {
        // Unlike the game, ice never just vanishes where water evaporates.
        if (world.method_8314(class_1944.field_9282, pos) > 11) world.method_8652(pos, class_2246.field_10382.method_9564(), 3);
    }

    @Override protected com.mojang.serialization.MapCodec<? extends class_2386> method_53969() { return CODEC; }
    private static final com.mojang.serialization.MapCodec<class_2386> CODEC = method_54094(class_2386::new);
}
