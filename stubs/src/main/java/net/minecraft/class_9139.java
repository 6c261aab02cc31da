// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/codec/PacketCodec: encodes a value into a buffer and decodes it back.
package net.minecraft;

/** network/codec/PacketCodec */
public interface class_9139<B, V> extends class_9141<B, V> {
    void encode(B buf, V value);

    /** of(encoder, decoder) */
    static <B, V> class_9139<B, V> method_56438(class_9143<B, V> encoder, class_9141<B, V> decoder) {
        return new class_9139<>() {
            @Override public V decode(B buf) { return decoder.decode(buf); }
            @Override public void encode(B buf, V value) { encoder.encode(value, buf); }
        };
    }
}
