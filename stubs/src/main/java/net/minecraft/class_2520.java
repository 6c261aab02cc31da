// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// nbt/NbtElement: a value of the game's tag format (numbers, strings, lists, compounds).
package net.minecraft;

/** nbt/NbtElement */
public interface class_2520 {
    byte BYTE_TYPE = 1, SHORT_TYPE = 2, INT_TYPE = 3, LONG_TYPE = 4, FLOAT_TYPE = 5, DOUBLE_TYPE = 6,
            STRING_TYPE = 8, LIST_TYPE = 9, COMPOUND_TYPE = 10;

    /** The type id (one of the *_TYPE constants). */
    byte getType();
    /** A deep copy (immutable values return themselves). */
    class_2520 copy();
}

/** The scalar elements: a number of some type, or a string. Immutable. */
class NbtScalar implements class_2520 {
    final byte type;
    final Object value;

    NbtScalar(byte type, Object value) { this.type = type; this.value = value; }

    static NbtScalar ofInt(int v) { return new NbtScalar(INT_TYPE, v); }
    static NbtScalar ofLong(long v) { return new NbtScalar(LONG_TYPE, v); }
    static NbtScalar ofDouble(double v) { return new NbtScalar(DOUBLE_TYPE, v); }
    static NbtScalar ofByte(byte v) { return new NbtScalar(BYTE_TYPE, v); }
    static NbtScalar ofString(String v) { return new NbtScalar(STRING_TYPE, v); }

    /** The number, or null for a string. */
    Number number() { return value instanceof Number n ? n : null; }

    @Override public byte getType() { return type; }
    @Override public class_2520 copy() { return this; }
    @Override public boolean equals(Object o) { return o instanceof NbtScalar s && s.type == type && s.value.equals(value); }
    @Override public int hashCode() { return 31 * type + value.hashCode(); }
    @Override public String toString() {
        return switch (type) {
            // Always wraps in double quotes, unlike the game, which uses single quotes when a
            // double quote comes first in the text.
            case STRING_TYPE -> '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
            case BYTE_TYPE -> value + "b";
            case SHORT_TYPE -> value + "s";
            case LONG_TYPE -> value + "L";
            case FLOAT_TYPE -> value + "f";
            case DOUBLE_TYPE -> value + "d";
            default -> String.valueOf(value);
        };
    }
}
