// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// fluid/FluidState: only the members the project calls.
package net.minecraft;

/** fluid/FluidState */
public class class_3610 extends net.minecraft.class_2688 {
    public float method_15763(net.minecraft.class_1922 arg0, net.minecraft.class_2338 arg1) { throw new UnsupportedOperationException("stand-in: getHeight"); }
    public boolean method_15767(net.minecraft.class_6862 arg0) { throw new UnsupportedOperationException("stand-in: isIn"); }
    public boolean method_15769() { throw new UnsupportedOperationException("stand-in: isEmpty"); }
}
