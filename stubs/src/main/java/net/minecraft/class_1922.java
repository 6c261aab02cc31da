// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/BlockView: only the members the project calls.
package net.minecraft;

/** world/BlockView */
public interface class_1922 extends net.minecraft.class_5539 {
    public default net.minecraft.class_3610 method_8316(net.minecraft.class_2338 arg0) { throw new UnsupportedOperationException("stand-in: getFluidState"); }
    public default net.minecraft.class_2680 method_8320(net.minecraft.class_2338 arg0) { throw new UnsupportedOperationException("stand-in: getBlockState"); }
    public default net.minecraft.class_3965 method_17742(net.minecraft.class_3959 arg0) { throw new UnsupportedOperationException("stand-in: raycast"); }
}
