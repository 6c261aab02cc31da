// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/Block: a block type with its state manager and default state.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** block/Block */
public class class_2248 extends class_4970 implements class_1935 {
    static final class_265 FULL_CUBE = method_9541(0, 0, 0, 16, 16, 16);
    private static final List<class_2680> RAW_STATES = new ArrayList<>();
    private static final Map<class_2680, Integer> RAW_IDS = new HashMap<>();

    protected final class_2689<class_2248, class_2680> field_10647; // stateManager
    private class_2680 defaultState;

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
        class_2689.class_2690<class_2248, class_2680> builder = new class_2689.class_2690<>(this);
        method_9515(builder);
        field_10647 = builder.build(class_2680::new);
        method_9590(field_10647.method_11664());
    }

    /** randomDisplayTick: client-side ambience of a block near the player. */
    public void method_9496(class_2680 state, class_1937 world, class_2338 pos, class_5819 random) {}

    /** getRawIdFromState: a stable number per state, handed out in the order states are first asked for. */
    public static int method_9507(class_2680 state) {
        if (state == null) return 0;
        synchronized (RAW_STATES) {
            if (RAW_STATES.isEmpty()) { RAW_STATES.add(class_2246.field_10124.method_9564()); RAW_IDS.put(RAW_STATES.get(0), 0); }
            // The game fixes these ids when blocks register; here they follow call order, so they
            // can differ between runs.
            return RAW_IDS.computeIfAbsent(state, s -> { RAW_STATES.add(s); return RAW_STATES.size() - 1; });
        }
    }

    /** The state with a raw id (inverse of getRawIdFromState); air when unknown. */
    static class_2680 stateFromRawId(int id) {
        synchronized (RAW_STATES) {
            return id >= 0 && id < RAW_STATES.size() ? RAW_STATES.get(id) : class_2246.field_10124.method_9564();
        }
    }

    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {}

    /** getName: the block's name made from its registry id ("stand_fire" reads "Stand Fire"). */
    public class_5250 method_9518() {
        class_2960 id = class_7923.field_41175.method_10221(this);
        String path = id == null ? "block" : id.method_12832();
        StringBuilder sb = new StringBuilder();
        for (String w : path.split("_")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        // The game gives a translatable name; this stub gives fixed title-cased text.
        return class_2561.method_43470(sb.toString());
    }

    /** createCuboidShape: a box given in sixteenths of a block. */
    public static class_265 method_9541(double x1, double y1, double z1, double x2, double y2, double z2) {
        return class_259.cuboid(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    public class_2680 method_9564() { return defaultState; }

    protected final void method_9590(class_2680 state) { defaultState = state; }

    @Override protected com.mojang.serialization.MapCodec<? extends class_2248> method_53969() { return CODEC; }
    private static final com.mojang.serialization.MapCodec<class_2248> CODEC = method_54094(class_2248::new);

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41175 == null ? null : class_7923.field_41175.method_10221(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id.toString()) + "}";
    }
}
