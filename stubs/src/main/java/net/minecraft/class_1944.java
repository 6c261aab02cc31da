// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/LightType: only the members the project calls.
package net.minecraft;

/** world/LightType */
public enum class_1944 {
    field_9282;
}
