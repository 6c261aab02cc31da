// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/packet/c2s/play/PlayerMoveC2SPacket: only the members the project calls.
package net.minecraft;

/** network/packet/c2s/play/PlayerMoveC2SPacket */
public class class_2828 {
    public double method_12268(double arg0) { throw new UnsupportedOperationException("stand-in: getY"); }
    public double method_12269(double arg0) { throw new UnsupportedOperationException("stand-in: getX"); }
    public double method_12274(double arg0) { throw new UnsupportedOperationException("stand-in: getZ"); }
}
