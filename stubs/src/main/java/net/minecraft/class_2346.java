// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/FallingBlock: blocks that fall when nothing is below them (sand, gravel).
package net.minecraft;

/** block/FallingBlock */
public class class_2346 extends class_2248 {
    protected class_2346(class_4970.class_2251 settings) { super(settings); }

    /** A falling block with nothing under it drops to the first support below on its next tick. */
    @Override
    protected void method_9615(class_2680 state, class_1937 world, class_2338 pos, class_2680 oldState, boolean moved) {
        if (!world.field_9236) world.method_39279(pos, this, 2);
    }

    @Override
    protected void method_9588(class_2680 state, class_3218 world, class_2338 pos, class_5819 random) {
        class_2338 to = pos;
        while (to.method_10264() > world.method_31607() && canFallThrough(world.method_8320(to.method_10074()))) to = to.method_10074();
        // Unlike the game, which spawns a falling entity, this stub moves the block at once.
        if (!to.equals(pos)) {
            world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
            world.method_8652(to, state, 3);
        }
    }

    private static boolean canFallThrough(class_2680 s) { return s.method_26215() || s.method_45474(); }

    @Override protected com.mojang.serialization.MapCodec<? extends class_2346> method_53969() { return CODEC; }
    private static final com.mojang.serialization.MapCodec<class_2346> CODEC = method_54094(class_2346::new);
}
