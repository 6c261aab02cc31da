// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/WorldView: only the members the project calls.
package net.minecraft;

/** world/WorldView */
public interface class_4538 extends net.minecraft.class_1920, net.minecraft.class_1941, net.minecraft.class_1924 {
    public default net.minecraft.class_2791 method_8402(int arg0, int arg1, net.minecraft.class_2806 arg2, boolean arg3) { throw new UnsupportedOperationException("stand-in: getChunk"); }
    public default net.minecraft.class_2874 method_8597() { throw new UnsupportedOperationException("stand-in: getDimension"); }
    public default int method_8624(net.minecraft.class_2902.class_2903 arg0, int arg1, int arg2) { throw new UnsupportedOperationException("stand-in: getTopY"); }
    public default int method_22339(net.minecraft.class_2338 arg0) { throw new UnsupportedOperationException("stand-in: getLightLevel"); }
    public default net.minecraft.class_5455 method_30349() { throw new UnsupportedOperationException("stand-in: getRegistryManager"); }
}
