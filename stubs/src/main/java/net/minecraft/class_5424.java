// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/LunarWorldView: the sun's angle.
package net.minecraft;

/** world/LunarWorldView */
public interface class_5424 extends class_4538 {
    float method_30274(float tickDelta);
}
