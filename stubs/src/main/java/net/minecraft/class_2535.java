// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/ClientConnection: one end of a client-server connection. In the stand-in both ends live
// in the same process: connect(a, b) pairs two ends, send() hands the packet to the peer, and the
// peer applies it to its packet listener on the listener's thread. An end with no peer (an NPC's)
// drops what it sends. It is also a netty handler, so an embedded channel can feed it packets.
package net.minecraft;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import java.util.concurrent.Executor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** network/ClientConnection */
public class class_2535 extends SimpleChannelInboundHandler<class_2596<?>> {
    private static final Logger LOG = LoggerFactory.getLogger("ClientConnection");
    private final class_2598 side;
    private volatile class_2535 peer;
    private volatile class_2547 listener;
    private volatile Executor listenerExecutor = Runnable::run;
    private volatile Channel channel;
    private volatile boolean open = true;

    public class_2535(class_2598 side) { this.side = side; }

    // ---- stand-in wiring (called by the server, client and networking parts) ----

    /** Pairs two ends so each one's send() reaches the other. */
    public static void connect(class_2535 a, class_2535 b) { a.peer = b; b.peer = a; }

    /** The listener that inbound packets are applied to, and where (e.g. server::execute); null executor = inline. */
    public void setPacketListener(class_2547 listener, Executor executor) {
        this.listener = listener;
        this.listenerExecutor = executor == null ? Runnable::run : executor;
    }

    public class_2547 getPacketListener() { return listener; }
    public class_2598 getSide() { return side; }
    public boolean isOpen() { return open; }
    /** The other end, or null when nobody is behind this connection. */
    public class_2535 getPeer() { return peer; }

    /** Closes both ends; each end's listener hears onDisconnected once. */
    public void disconnect(class_9812 info) {
        class_2535 p = peer;
        close(info);
        if (p != null) p.close(info);
    }

    private void close(class_9812 info) {
        if (!open) return;
        open = false;
        peer = null;
        class_2547 l = listener;
        if (l != null) listenerExecutor.execute(() -> l.method_10839(info));
    }

    // ---- the game's members ----

    /** send: delivers the packet to the peer, or drops it when there is none. */
    public void method_52906(class_2596<?> packet, class_7648 callbacks, boolean flush) {
        // Drops the packet when closed or unpaired and ignores callbacks and flush, unlike the
        // game, which queues early packets and reports through the callbacks.
        class_2535 p = peer;
        if (!open || p == null) {
            LOG.debug("dropped {} (no peer)", packet.getClass().getSimpleName());
            return;
        }
        p.method_10770(null, packet);
    }

    /** tryDisableAutoRead: stops the channel (if any) from reading more. */
    public void method_10757() {
        Channel c = channel;
        if (c != null) c.config().setAutoRead(false);
    }

    /** channelRead0: an inbound packet, applied to the listener on its thread (dropped without one). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void method_10770(ChannelHandlerContext ctx, class_2596<?> packet) {
        class_2547 l = listener;
        if (!open || l == null) {
            LOG.debug("dropped inbound {} (no listener)", packet.getClass().getSimpleName());
            return;
        }
        listenerExecutor.execute(() -> {
            try {
                ((class_2596) packet).method_11054(l);
            } catch (RuntimeException e) {
                LOG.error("{} failed to handle {}", l.getClass().getSimpleName(), packet.getClass().getSimpleName(), e);
            }
        });
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, class_2596<?> msg) throws Exception {
        method_10770(ctx, msg);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        channel = ctx.channel();
        super.channelActive(ctx);
    }
}
