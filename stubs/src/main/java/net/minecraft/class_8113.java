// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/decoration/DisplayEntity: a display that neither moves nor collides; it keeps its transformation
// and view range from NBT. BlockDisplayEntity shows a block state.
package net.minecraft;

/** entity/decoration/DisplayEntity */
public abstract class class_8113 extends class_1297 {
    private class_2487 transformation;
    private float viewRange = 1.0f;

    protected class_8113(class_1299<?> type, class_1937 world) {
        super(type, world);
        this.field_5960 = true;
    }

    @Override
    public void method_5773() {
        method_5670();
    }

    @Override public boolean method_5863() { return false; }
    @Override public boolean method_5732() { return false; }
    @Override public boolean method_5643(class_1282 source, float amount) { return false; }

    /**
     * Only transformation and view_range are read; the game's DisplayEntity also reads billboard,
     * brightness, shadow and interpolation keys, which this stub ignores.
     */
    @Override
    protected void method_5749(class_2487 nbt) {
        if (nbt.method_10545("transformation")) transformation = nbt.method_10562("transformation");
        if (nbt.method_10545("view_range")) viewRange = nbt.method_10583("view_range");
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        if (transformation != null) nbt.method_10566("transformation", transformation);
        nbt.method_10548("view_range", viewRange);
    }

    /** entity/decoration/DisplayEntity$BlockDisplayEntity */
    public static class class_8115 extends class_8113 {
        private class_2487 blockState;

        public class_8115(class_1299<?> type, class_1937 world) {
            super(type, world);
        }

        @Override
        protected void method_5749(class_2487 nbt) {
            super.method_5749(nbt);
            if (nbt.method_10545("block_state")) blockState = nbt.method_10562("block_state");
        }

        @Override
        protected void method_5652(class_2487 nbt) {
            super.method_5652(nbt);
            if (blockState != null) nbt.method_10566("block_state", blockState);
        }
    }
}
