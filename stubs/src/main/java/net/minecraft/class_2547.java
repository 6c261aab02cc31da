// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/listener/PacketListener: what a connection hands its inbound packets to.
package net.minecraft;

/** network/listener/PacketListener */
public interface class_2547 {
    /** onDisconnected: the connection closed; handlers override this to clean up (the default only records it). */
    default void method_10839(class_9812 info) {
        // Abstract in the game; this stub logs.
        org.slf4j.LoggerFactory.getLogger("PacketListener").debug("{} disconnected: {}", this, info.reason().getString());
    }
}
