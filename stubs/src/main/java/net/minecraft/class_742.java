// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/network/AbstractClientPlayerEntity: only the members the project calls.
package net.minecraft;

/** client/network/AbstractClientPlayerEntity */
public class class_742 extends net.minecraft.class_1657 {
    public net.minecraft.class_8685 method_52814() { throw new UnsupportedOperationException("stand-in: getSkinTextures"); }
}
