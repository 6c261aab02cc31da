// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/packet/CustomPayload: only the members the project calls.
package net.minecraft;

/** network/packet/CustomPayload */
public interface class_8710 {
    public default net.minecraft.class_8710.class_9154 method_56479() { throw new UnsupportedOperationException("stand-in: getId"); }
    /** network/packet/CustomPayload$Id */
    public static class class_9154 {
    }
}
