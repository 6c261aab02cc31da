// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// resource/ResourcePackManager: the resource packs a server uses (the stand-in has only the built-in one).
package net.minecraft;

/** resource/ResourcePackManager */
public class class_3283 {
    public class_3283() {}
}
