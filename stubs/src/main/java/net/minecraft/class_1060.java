// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/texture/TextureManager: only the members the project calls.
package net.minecraft;

/** client/texture/TextureManager */
public class class_1060 {
    public void method_4616(net.minecraft.class_2960 arg0, net.minecraft.class_1044 arg1) { throw new UnsupportedOperationException("stand-in: registerTexture"); }
}
