// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/PacketByteBuf: only the members the project calls.
package net.minecraft;

/** network/PacketByteBuf */
public class class_2540 {
    public int[] method_10787() { throw new UnsupportedOperationException("stand-in: readIntArray"); }
    public net.minecraft.class_2540 method_10788(java.lang.String arg0, int arg1) { throw new UnsupportedOperationException("stand-in: writeString"); }
    public net.minecraft.class_2540 method_10791(long arg0) { throw new UnsupportedOperationException("stand-in: writeVarLong"); }
    public java.lang.String method_10800(int arg0) { throw new UnsupportedOperationException("stand-in: readString"); }
    public net.minecraft.class_2540 method_10804(int arg0) { throw new UnsupportedOperationException("stand-in: writeVarInt"); }
    public net.minecraft.class_2540 method_10806(int[] arg0) { throw new UnsupportedOperationException("stand-in: writeIntArray"); }
    public net.minecraft.class_2540 method_10814(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: writeString"); }
    public int method_10816() { throw new UnsupportedOperationException("stand-in: readVarInt"); }
    public java.lang.String method_19772() { throw new UnsupportedOperationException("stand-in: readString"); }
    public net.minecraft.class_2540 method_52940(double arg0) { throw new UnsupportedOperationException("stand-in: ?"); }
    public net.minecraft.class_2540 method_52941(float arg0) { throw new UnsupportedOperationException("stand-in: ?"); }
    public net.minecraft.class_2540 method_52964(boolean arg0) { throw new UnsupportedOperationException("stand-in: ?"); }
    public net.minecraft.class_2540 method_52974(long arg0) { throw new UnsupportedOperationException("stand-in: ?"); }
    public net.minecraft.class_2540 method_53002(int arg0) { throw new UnsupportedOperationException("stand-in: ?"); }
}
