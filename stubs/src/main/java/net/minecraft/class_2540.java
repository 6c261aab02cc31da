// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/PacketByteBuf: the game's wire format over a real netty ByteBuf (varints, strings, arrays).
package net.minecraft;

import io.netty.buffer.ByteBuf;


import java.nio.charset.StandardCharsets;

/** network/PacketByteBuf */
public class class_2540 {
    private static final int DEFAULT_MAX_STRING = 32767;
    /**
     * The game's PacketByteBuf extends ByteBuf itself; this stub only wraps one, so only the netty
     * calls listed here exist on it.
     */
    private final ByteBuf parent;

    public class_2540(ByteBuf parent) { this.parent = parent; }

    // ---- the netty methods the project calls on a PacketByteBuf ----
    public boolean readBoolean() { return parent.readBoolean(); }
    public int readInt() { return parent.readInt(); }
    public long readLong() { return parent.readLong(); }
    public float readFloat() { return parent.readFloat(); }
    public double readDouble() { return parent.readDouble(); }
    public boolean release() { return parent.release(); }

    // ---- fixed-size writes ----
    public class_2540 method_52964(boolean v) { parent.writeBoolean(v); return this; } // writeBoolean
    public class_2540 method_53002(int v) { parent.writeInt(v); return this; } // writeInt
    public class_2540 method_52974(long v) { parent.writeLong(v); return this; } // writeLong
    public class_2540 method_52941(float v) { parent.writeFloat(v); return this; } // writeFloat
    public class_2540 method_52940(double v) { parent.writeDouble(v); return this; } // writeDouble

    // ---- variable-length numbers: 7 bits a byte, high bit set while more follow ----
    /** writeVarInt */
    public class_2540 method_10804(int v) {
        while ((v & ~0x7F) != 0) { parent.writeByte(v & 0x7F | 0x80); v >>>= 7; }
        parent.writeByte(v);
        return this;
    }
    /** readVarInt */
    public int method_10816() {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = parent.readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }
    /** writeVarLong */
    public class_2540 method_10791(long v) {
        while ((v & ~0x7FL) != 0) { parent.writeByte((int) (v & 0x7F) | 0x80); v >>>= 7; }
        parent.writeByte((int) v);
        return this;
    }
    /** readVarLong (used by the stand-in's own decoders) */
    long readVarLong() {
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalStateException("VarLong too big");
            byte b = parent.readByte();
            v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    // ---- int arrays: length, then each element as a varint ----
    /** writeIntArray */
    public class_2540 method_10806(int[] a) {
        method_10804(a.length);
        for (int i : a) method_10804(i);
        return this;
    }
    /** readIntArray */
    public int[] method_10787() {
        int n = method_10816();
        if (n < 0 || n > parent.readableBytes()) throw new IllegalStateException("IntArray with size " + n + " is bigger than allowed " + parent.readableBytes());
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = method_10816();
        return a;
    }

    // ---- strings: UTF-8 byte count as a varint, then the bytes; at most maxLength chars ----
    /** writeString */
    public class_2540 method_10814(String s) { return method_10788(s, DEFAULT_MAX_STRING); }
    /** writeString with a maximum length */
    public class_2540 method_10788(String s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (b.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + b.length + " bytes encoded, max " + maxLength * 3 + ")");
        method_10804(b.length);
        parent.writeBytes(b);
        return this;
    }
    /** readString */
    public String method_19772() { return method_10800(DEFAULT_MAX_STRING); }
    /** readString with a maximum length */
    public String method_10800(int maxLength) {
        int n = method_10816();
        // The game throws netty's DecoderException for these bad lengths, and EncoderException on
        // writes; this stub throws IllegalStateException, or IllegalArgumentException on writes.
        if (n > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLength * 3 + ")");
        if (n < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        if (n > parent.readableBytes()) throw new IllegalStateException("Not enough bytes for a string of " + n);
        String s = parent.toString(parent.readerIndex(), n, StandardCharsets.UTF_8);
        parent.skipBytes(n);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }
}
