// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/LightmapTextureManager: only the members the project calls.
package net.minecraft;

/** client/render/LightmapTextureManager */
public class class_765 {
}
