// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/HorizontalConnectingBlock: panes, bars and fences that connect to the four sides.
package net.minecraft;

/** block/HorizontalConnectingBlock */
public abstract class class_2310 extends class_2248 {
    public static final class_2746 field_10905 = class_2746.method_11825("north"); // NORTH
    public static final class_2746 field_10907 = class_2746.method_11825("east"); // EAST
    public static final class_2746 field_10904 = class_2746.method_11825("south"); // SOUTH
    public static final class_2746 field_10903 = class_2746.method_11825("west"); // WEST

    private final double half;

    protected class_2310(double thickness, class_4970.class_2251 settings) {
        super(settings.method_22488());
        this.half = thickness / 2.0;
        method_9590(method_9564().method_11657(field_10905, false).method_11657(field_10907, false)
                .method_11657(field_10904, false).method_11657(field_10903, false));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(field_10905, field_10907, field_10904, field_10903);
    }

    /** The centre post plus an arm toward every connected side. */
    @Override
    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        double lo = 8 - half, hi = 8 + half;
        double x1 = state.method_11654(field_10903) ? 0 : lo, x2 = state.method_11654(field_10907) ? 16 : hi;
        double z1 = state.method_11654(field_10905) ? 0 : lo, z2 = state.method_11654(field_10904) ? 16 : hi;
        // The shape always spans full block height here; the game sets heights per block, and
        // fences collide higher.
        return method_9541(x1, 0, z1, x2, 16, z2);
    }
}
