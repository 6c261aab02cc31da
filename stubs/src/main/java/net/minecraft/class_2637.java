// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/packet/s2c/play/ChunkDeltaUpdateS2CPacket: several block changes in one chunk section.
// Wire format: section position (long), count (varint), then per block (state id << 12 | packed local
// position) as a varlong.
package net.minecraft;

/** network/packet/s2c/play/ChunkDeltaUpdateS2CPacket */
public class class_2637 implements class_2596<class_2602> {
    public static final class_9139<class_2540, class_2637> field_47964 = class_9139.method_56438(class_2637::write, class_2637::new); // CODEC

    private final long sectionPos;
    private final short[] positions;
    private final class_2680[] states;

    /**
     * The game can also build this packet from a section position, a set of positions and a chunk
     * section; here only a buffer can.
     */
    private class_2637(class_2540 buf) {
        sectionPos = buf.readLong();
        int n = buf.method_10816();
        positions = new short[n];
        states = new class_2680[n];
        for (int i = 0; i < n; i++) {
            long v = buf.readVarLong();
            positions[i] = (short) (v & 0xFFF);
            states[i] = class_2248.stateFromRawId((int) (v >>> 12));
        }
    }

    private void write(class_2540 buf) {
        buf.method_52974(sectionPos);
        buf.method_10804(positions.length);
        for (int i = 0; i < positions.length; i++)
            buf.method_10791((long) class_2248.method_9507(states[i]) << 12 | positions[i] & 0xFFFL);
    }

    /** Every changed block: its world position and new state. */
    public void forEach(java.util.function.BiConsumer<class_2338, class_2680> action) {
        int sx = (int) (sectionPos >> 42), sy = (int) (sectionPos << 44 >> 44), sz = (int) (sectionPos << 22 >> 42);
        for (int i = 0; i < positions.length; i++) {
            short p = positions[i];
            action.accept(new class_2338(sx * 16 + (p >>> 8 & 15), sy * 16 + (p & 15), sz * 16 + (p >>> 4 & 15)), states[i]);
        }
    }

    @Override public void method_11054(class_2602 listener) { listener.onChunkDeltaUpdate(this); }
}
