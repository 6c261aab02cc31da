// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/ClientConnection: only the members the project calls.
package net.minecraft;

/** network/ClientConnection */
public class class_2535 {
    public void method_10757() { throw new UnsupportedOperationException("stand-in: tryDisableAutoRead"); }
    public void method_10770(io.netty.channel.ChannelHandlerContext arg0, net.minecraft.class_2596 arg1) { throw new UnsupportedOperationException("stand-in: ?"); }
    public void method_52906(net.minecraft.class_2596 arg0, net.minecraft.class_7648 arg1, boolean arg2) { throw new UnsupportedOperationException("stand-in: send"); }
}
