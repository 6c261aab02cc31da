// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/LightmapTextureManager: only a type here (the world has no lighting pixels).
package net.minecraft;

/** client/render/LightmapTextureManager */
public class class_765 {
    class_765() {
    }
}
