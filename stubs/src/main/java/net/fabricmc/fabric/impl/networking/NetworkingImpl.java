// Stand-in for Fabric API, part: loader (networking).
package net.fabricmc.fabric.impl.networking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2535;
import net.minecraft.class_2547;
import net.minecraft.class_2596;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_5455;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.server.MinecraftServer;

/**
 * Play-phase payload networking over the game's ClientConnection.
 *
 * <p>A payload is encoded with the codec registered for its direction into a RegistryByteBuf;
 * the bytes travel in a {@link PayloadPacket} through the sender's connection (the player's
 * network handler on the server, the client's connection on the client) and are decoded and
 * handed to the receiver when the packet is applied on the other end, on that end's thread. A
 * connection with nobody behind it (NPCs, mock players) drops the packet.
 *
 * <p>The client stand-in calls {@link #connectClient} with its end of the connection once it joined
 * a server and {@link #disconnectClient} when it left.
 */
public final class NetworkingImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger("FabricNetworking");
    private static final Map<class_8710.class_9154<?>, ServerPlayNetworking.PlayPayloadHandler<?>> SERVER_RECEIVERS = new ConcurrentHashMap<>();
    private static final Map<class_8710.class_9154<?>, ClientPlayNetworking.PlayPayloadHandler<?>> CLIENT_RECEIVERS = new ConcurrentHashMap<>();

    private static volatile class_2535 clientConnection;

    private NetworkingImpl() {}

    // ---- registration ----

    public static <T extends class_8710> boolean registerServerReceiver(class_8710.class_9154<T> type, ServerPlayNetworking.PlayPayloadHandler<T> handler) {
        return SERVER_RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static <T extends class_8710> boolean registerClientReceiver(class_8710.class_9154<T> type, ClientPlayNetworking.PlayPayloadHandler<T> handler) {
        return CLIENT_RECEIVERS.putIfAbsent(type, handler) == null;
    }

    // ---- the client's connection (called by the client stand-in) ----

    public static void connectClient(class_2535 connection) {
        clientConnection = connection;
    }

    public static void disconnectClient() {
        clientConnection = null;
    }

    // ---- sending ----

    public static void sendToClient(class_3222 player, class_8710 payload) {
        class_8710.class_9154<class_8710> id = idOf(payload);
        byte[] bytes = encode(PayloadTypeRegistryImpl.PLAY_S2C.codec(id), payload, serverRegistries(player.method_5682()));
        if (player.field_13987 == null) {
            LOGGER.debug("Dropped {} to {}: the player has no network handler", id.id(), player);
            return;
        }
        player.field_13987.method_14364(new PayloadPacket(id, bytes, true));
    }

    public static void sendToServer(class_8710 payload) {
        class_8710.class_9154<class_8710> id = idOf(payload);
        class_2535 connection = clientConnection;
        if (connection == null || !connection.isOpen()) throw new IllegalStateException("Cannot send " + id.id() + " while not connected to a server");
        byte[] bytes = encode(PayloadTypeRegistryImpl.PLAY_C2S.codec(id), payload, clientRegistries());
        connection.method_52906(new PayloadPacket(id, bytes, false), null, true);
    }

    /** Whether the client is connected to a server that registered a receiver for the type. */
    public static boolean serverCanReceive(class_8710.class_9154<?> type) {
        class_2535 connection = clientConnection;
        // This reads the receivers registered in this process, not the channels the connected
        // server announced, as Fabric does.
        return connection != null && connection.isOpen() && connection.getPeer() != null && SERVER_RECEIVERS.containsKey(type);
    }

    /** The sender a JOIN listener gets: sends to that handler's player. */
    public static PacketSender senderFor(class_3244 handler) {
        return payload -> sendToClient(handler.field_14140, payload);
    }

    // ---- receiving ----

    /** The bytes of one payload on the wire; applying it on the receiving end decodes it and runs the receiver. */
    public record PayloadPacket(class_8710.class_9154<class_8710> id, byte[] bytes, boolean toClient) implements class_2596<class_2547> {
        @Override
        public void method_11054(class_2547 listener) {
            if (toClient) receiveOnClient(this);
            else if (listener instanceof class_3244 handler) receiveOnServer(this, handler);
            else LOGGER.warn("Payload {} reached {} instead of a server play handler", id.id(), listener);
        }
    }

    @SuppressWarnings("unchecked")
    private static void receiveOnServer(PayloadPacket packet, class_3244 handler) {
        ServerPlayNetworking.PlayPayloadHandler<class_8710> receiver = (ServerPlayNetworking.PlayPayloadHandler<class_8710>) SERVER_RECEIVERS.get(packet.id());
        if (receiver == null) {
            LOGGER.debug("Server has no receiver for {}", packet.id().id());
            return;
        }
        MinecraftServer server = handler.field_14140.method_5682();
        class_8710 payload = decode(PayloadTypeRegistryImpl.PLAY_C2S.codec(packet.id()), packet.bytes(), serverRegistries(server));
        receiver.receive(payload, new ServerContext(server, handler));
    }

    @SuppressWarnings("unchecked")
    private static void receiveOnClient(PayloadPacket packet) {
        ClientPlayNetworking.PlayPayloadHandler<class_8710> receiver = (ClientPlayNetworking.PlayPayloadHandler<class_8710>) CLIENT_RECEIVERS.get(packet.id());
        if (receiver == null) {
            LOGGER.debug("Client has no receiver for {}", packet.id().id());
            return;
        }
        class_8710 payload = decode(PayloadTypeRegistryImpl.PLAY_S2C.codec(packet.id()), packet.bytes(), clientRegistries());
        receiver.receive(payload, new ClientContext(class_310.method_1551()));
    }

    // ---- codec round trip ----

    @SuppressWarnings("unchecked")
    private static class_8710.class_9154<class_8710> idOf(class_8710 payload) {
        return (class_8710.class_9154<class_8710>) payload.method_56479();
    }

    /** The registries of the server's overworld. */
    private static class_5455 serverRegistries(MinecraftServer server) {
        return server.method_30002().method_30349();
    }

    /** The registries of the client's world (null before it has one). */
    private static class_5455 clientRegistries() {
        class_310 client = class_310.method_1551();
        return client != null && client.field_1687 != null ? client.field_1687.method_30349() : null;
    }

    private static byte[] encode(class_9139<? super class_9129, class_8710> codec, class_8710 payload, class_5455 registries) {
        ByteBuf raw = Unpooled.buffer();
        codec.encode(new class_9129(raw, registries), payload);
        return ByteBufUtil.getBytes(raw);
    }

    private static class_8710 decode(class_9139<? super class_9129, class_8710> codec, byte[] bytes, class_5455 registries) {
        ByteBuf raw = Unpooled.wrappedBuffer(bytes);
        class_8710 value = codec.decode(new class_9129(raw, registries));
        if (raw.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + value.method_56479().id() + " left " + raw.readableBytes() + " bytes unread");
        }
        return value;
    }

    private record ServerContext(MinecraftServer server, class_3244 handler) implements ServerPlayNetworking.Context {
        @Override
        public class_3222 player() {
            return handler.field_14140;
        }

        @Override
        public PacketSender responseSender() {
            return senderFor(handler);
        }
    }

    private record ClientContext(class_310 client) implements ClientPlayNetworking.Context {
        @Override
        public class_746 player() {
            return client.field_1724;
        }

        @Override
        public PacketSender responseSender() {
            return NetworkingImpl::sendToServer;
        }
    }
}
