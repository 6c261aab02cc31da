// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/LunarWorldView: only the members the project calls.
package net.minecraft;

/** world/LunarWorldView */
public interface class_5424 extends net.minecraft.class_4538 {
    public default float method_30274(float arg0) { throw new UnsupportedOperationException("stand-in: getSkyAngle"); }
}
