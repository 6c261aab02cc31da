// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/codec/ValueFirstEncoder: writes a value into a buffer (value first).
package net.minecraft;

/** network/codec/ValueFirstEncoder */
@FunctionalInterface
public interface class_9143<O, T> {
    void encode(T value, O buf);
}
