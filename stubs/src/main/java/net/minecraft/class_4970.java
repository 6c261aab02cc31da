// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/AbstractBlock: the behaviour of a block type, its settings and its states.
package net.minecraft;

import com.mojang.serialization.MapCodec;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/** block/AbstractBlock */
public abstract class class_4970 {
    /** The shape context used for reads that have no entity behind them. */
    static final class_3726 NO_CONTEXT = new class_3726() {};

    protected final class_2251 settings;

    protected class_4970(class_2251 settings) { this.settings = settings; }

    /** getOutlineShape: a full cube unless a block says otherwise (empty for air and fluids). */
    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return settings.air || settings.fluid != class_3612.field_15906 ? class_259.method_1073() : class_2248.FULL_CUBE;
    }

    /** onEntityCollision: called for every entity whose box touches the block. */
    protected void method_9548(class_2680 state, class_1937 world, class_2338 pos, class_1297 entity) {}

    /** getCollisionShape: the outline shape for collidable blocks, empty otherwise. */
    protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return settings.collidable ? method_9530(state, world, pos, context) : class_259.method_1073();
    }

    /** scheduledTick: runs when a tick scheduled with scheduleBlockTick comes due. */
    protected void method_9588(class_2680 state, class_3218 world, class_2338 pos, class_5819 random) {}

    /** onBlockAdded: called after the block was placed into the world. */
    protected void method_9615(class_2680 state, class_1937 world, class_2338 pos, class_2680 oldState, boolean moved) {}

    /** Random tick of a loaded chunk (used by the world's chunk tick). */
    void randomTick(class_2680 state, class_3218 world, class_2338 pos, class_5819 random) {}

    protected abstract MapCodec<? extends class_2248> method_53969();

    /** createCodec: a codec whose decoded settings are fed to the block's factory. */
    protected static <B extends class_2248> MapCodec<B> method_54094(Function<class_2251, B> factory) {
        return new BlockCodec<>(factory);
    }

    /** A block codec: keeps the factory that builds the block from its settings. */
    static final class BlockCodec<B> extends MapCodec<B> {
        final Function<class_2251, B> factory;
        BlockCodec(Function<class_2251, B> factory) { this.factory = factory; }
    }

    /** block/AbstractBlock$AbstractBlockState */
    public abstract static class class_4971 extends class_2688<class_2248, class_2680> {
        protected class_4971(class_2248 block, java.util.Map<class_2769<?>, Comparable<?>> values, class_2689<class_2248, ?> manager) {
            super(block, values, manager);
        }

        private class_2680 self() { return (class_2680) this; }

        public boolean method_26164(class_6862<class_2248> tag) { return class_2246.isIn(tag, owner); }
        public class_2248 method_26204() { return owner; }
        public float method_26214(class_1922 world, class_2338 pos) { return owner.settings.hardness; }
        public boolean method_26215() { return owner.settings.air; }
        public class_2464 method_26217() { return owner.settings.renderType; }
        public class_265 method_26220(class_1922 world, class_2338 pos) { return owner.method_9549(self(), world, pos, NO_CONTEXT); }
        public class_3610 method_26227() { return owner.settings.fluid.method_15785(); }
        public class_2498 method_26231() { return owner.settings.sounds; }
        /** isFullCube: the outline shape fills the whole block. */
        public boolean method_26234(class_1922 world, class_2338 pos) {
            class_265 shape = owner.method_9530(self(), world, pos, NO_CONTEXT);
            if (shape.method_1110()) return false;
            class_238 b = shape.method_1107();
            return b.field_1323 <= 0 && b.field_1322 <= 0 && b.field_1321 <= 0
                    && b.field_1320 >= 1 && b.field_1325 >= 1 && b.field_1324 >= 1;
        }
        public boolean method_27852(class_2248 block) { return owner == block; }
        public boolean method_31709() { return owner.settings.blockEntity; }
        public boolean method_45474() { return owner.settings.replaceable; }
        int luminance() { return owner.settings.luminance.applyAsInt(self()); }
    }

    /** block/AbstractBlock$Settings */
    public static class class_2251 {
        boolean collidable = true;
        boolean opaque = true;
        boolean replaceable;
        boolean air;
        boolean dropsNothing;
        boolean blockEntity;
        float hardness;
        float resistance;
        ToIntFunction<class_2680> luminance = s -> 0;
        class_2498 sounds = class_2498.STONE;
        class_3620 mapColor = class_3620.field_16008;
        class_3619 pistonBehavior = class_3619.NORMAL;
        class_4973 suffocates = (s, w, p) -> s.owner.settings.opaque && s.owner.settings.collidable;
        class_4973 blockVision = (s, w, p) -> s.owner.settings.opaque && s.owner.settings.collidable;
        class_2464 renderType = class_2464.MODEL;
        class_3611 fluid = class_3612.field_15906;

        protected class_2251() {}

        public static class_4970.class_2251 method_9637() { return new class_2251(); }

        public class_4970.class_2251 method_9618() { return method_9632(0.0F); }
        public class_4970.class_2251 method_9626(class_2498 group) { sounds = group; return this; }
        public class_4970.class_2251 method_9631(ToIntFunction<class_2680> f) { luminance = f; return this; }
        public class_4970.class_2251 method_9632(float strength) { hardness = strength; resistance = strength; return this; }
        public class_4970.class_2251 method_9634() { collidable = false; opaque = false; return this; }
        public class_4970.class_2251 method_22488() { opaque = false; return this; }
        public class_4970.class_2251 method_26243(class_4970.class_4973 p) { suffocates = p; return this; }
        public class_4970.class_2251 method_26245(class_4970.class_4973 p) { blockVision = p; return this; }
        public class_4970.class_2251 method_31710(class_3620 color) { mapColor = color; return this; }
        public class_4970.class_2251 method_42327() { dropsNothing = true; return this; }
        public class_4970.class_2251 method_50012(class_3619 behavior) { pistonBehavior = behavior; return this; }
        public class_4970.class_2251 method_51371() { replaceable = true; return this; }

        // Internal setters for the game's own blocks.
        class_2251 air() { air = true; replaceable = true; renderType = class_2464.field_11455; return method_9634(); }
        class_2251 fluid(class_3611 f) { fluid = f; replaceable = true; renderType = class_2464.field_11455; return method_9634().method_9632(100.0F); }
        class_2251 blockEntity() { blockEntity = true; return this; }
        class_2251 unbreakable() { hardness = -1.0F; resistance = 3600000.0F; return this; }
    }

    /** block/AbstractBlock$ContextPredicate */
    @FunctionalInterface
    public static interface class_4973 {
        boolean test(class_2680 state, class_1922 world, class_2338 pos);
    }
}
