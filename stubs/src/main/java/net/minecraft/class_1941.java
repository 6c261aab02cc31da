// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/CollisionView: only the members the project calls.
package net.minecraft;

/** world/CollisionView */
public interface class_1941 extends net.minecraft.class_1922 {
    public default boolean method_8587(net.minecraft.class_1297 arg0, net.minecraft.class_238 arg1) { throw new UnsupportedOperationException("stand-in: isSpaceEmpty"); }
    public default boolean method_18026(net.minecraft.class_238 arg0) { throw new UnsupportedOperationException("stand-in: isSpaceEmpty"); }
}
