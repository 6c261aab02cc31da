// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/entity/BeaconBlockEntity: only the members the project calls.
package net.minecraft;

/** block/entity/BeaconBlockEntity */
public class class_2580 {
    public void method_16896(net.minecraft.class_1937 arg0, net.minecraft.class_2338 arg1, net.minecraft.class_2680 arg2, net.minecraft.class_2580 arg3) { throw new UnsupportedOperationException("stand-in: tick"); }
}
