// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/LightType: sky light or block light.
package net.minecraft;

/** world/LightType */
public enum class_1944 {
    /** SKY */
    field_9284,
    /** BLOCK */
    field_9282;

    static final class_1944 SKY = field_9284;
}
