// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/BlockRenderView: only the members the project calls.
package net.minecraft;

/** world/BlockRenderView */
public interface class_1920 extends net.minecraft.class_1922 {
    public default boolean method_8311(net.minecraft.class_2338 arg0) { throw new UnsupportedOperationException("stand-in: isSkyVisible"); }
    public default int method_8314(net.minecraft.class_1944 arg0, net.minecraft.class_2338 arg1) { throw new UnsupportedOperationException("stand-in: getLightLevel"); }
}
