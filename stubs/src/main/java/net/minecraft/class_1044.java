// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/texture/AbstractTexture: a texture known to the TextureManager.
package net.minecraft;

/** client/texture/AbstractTexture */
public abstract class class_1044 {
    /** ARGB colour used when quads with this texture are painted into the GUI image. */
    abstract int averageColor();
}
