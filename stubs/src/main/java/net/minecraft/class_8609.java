// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// server/network/ServerCommonNetworkHandler: the server side of one client connection: send packets, latency.
package net.minecraft;

/** server/network/ServerCommonNetworkHandler */
public class class_8609 {
    protected final net.minecraft.server.MinecraftServer server;
    protected final class_2535 connection;
    private final int latency;

    public class_8609(net.minecraft.server.MinecraftServer server, class_2535 connection, class_8792 clientData) {
        this.server = server;
        this.connection = connection;
        this.latency = clientData == null ? 0 : clientData.latency();
    }

    /** Sends a packet to the client (dropped when there is no client behind the connection). */
    public void method_14364(class_2596<?> packet) {
        connection.method_52906(packet, null, true);
    }

    /**
     * Fixed here; the game updates it from keep-alive replies.
     */
    public int method_52405() { return latency; }
}
