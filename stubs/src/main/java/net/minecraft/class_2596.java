// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/packet/Packet: a message between client and server, applied to the receiving listener.
package net.minecraft;

/** network/packet/Packet */
public interface class_2596<T extends class_2547> {
    /** apply: hands this packet to the listener's method for it. */
    void method_11054(T listener);
}
