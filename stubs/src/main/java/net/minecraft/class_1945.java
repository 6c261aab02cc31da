// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/ModifiableWorld: only the members the project calls.
package net.minecraft;

/** world/ModifiableWorld */
public interface class_1945 {
    public default boolean method_8649(net.minecraft.class_1297 arg0) { throw new UnsupportedOperationException("stand-in: spawnEntity"); }
    public default boolean method_8650(net.minecraft.class_2338 arg0, boolean arg1) { throw new UnsupportedOperationException("stand-in: removeBlock"); }
    public default boolean method_8652(net.minecraft.class_2338 arg0, net.minecraft.class_2680 arg1, int arg2) { throw new UnsupportedOperationException("stand-in: setBlockState"); }
    public default boolean method_22352(net.minecraft.class_2338 arg0, boolean arg1) { throw new UnsupportedOperationException("stand-in: breakBlock"); }
}
