// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// resource/ResourcePackManager: only the members the project calls.
package net.minecraft;

/** resource/ResourcePackManager */
public class class_3283 {
}
