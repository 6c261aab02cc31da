// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/codec/PacketCodec: only the members the project calls.
package net.minecraft;

/** network/codec/PacketCodec */
public interface class_9139 {
    public static net.minecraft.class_9139 method_56438(net.minecraft.class_9143 arg0, net.minecraft.class_9141 arg1) { throw new UnsupportedOperationException("stand-in: of"); }
}
