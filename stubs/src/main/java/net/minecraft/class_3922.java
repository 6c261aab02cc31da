// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/CampfireBlock: a campfire; burns entities standing in it while lit.
package net.minecraft;

/** block/CampfireBlock */
public class class_3922 extends class_2248 {
    public static final class_2746 field_17352 = class_2746.method_11825("lit"); // LIT
    private static final class_265 SHAPE = method_9541(0, 0, 0, 16, 7, 16);

    final int fireDamage;

    protected class_3922(int fireDamage, class_4970.class_2251 settings) {
        super(settings.method_9631(s -> s.method_11654(field_17352) ? 15 : 0).blockEntity());
        this.fireDamage = fireDamage;
        method_9590(method_9564().method_11657(field_17352, true));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_17352); }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { return SHAPE; }

    @Override
    protected void method_9548(class_2680 state, class_1937 world, class_2338 pos, class_1297 entity) {
        if (!world.field_9236 && state.method_11654(field_17352) && entity instanceof class_1309) {
            entity.method_5643(world.method_48963().method_48830(), fireDamage);
        }
    }

    @Override protected com.mojang.serialization.MapCodec<? extends class_3922> method_53969() { return CODEC; }
    /**
     * This stub's codec always builds fire damage 1, while the game's campfire codec reads the
     * fire damage and whether particles spawn from the data.
     */
    private static final com.mojang.serialization.MapCodec<class_3922> CODEC = method_54094(s -> new class_3922(1, s));
}
