// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// server/network/ServerCommonNetworkHandler: only the members the project calls.
package net.minecraft;

/** server/network/ServerCommonNetworkHandler */
public class class_8609 {
    public void method_14364(net.minecraft.class_2596 arg0) { throw new UnsupportedOperationException("stand-in: sendPacket"); }
    public int method_52405() { throw new UnsupportedOperationException("stand-in: getLatency"); }
}
