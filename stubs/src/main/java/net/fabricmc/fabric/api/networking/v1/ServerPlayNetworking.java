// Stand-in for Fabric API, part: loader (networking).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.NetworkingImpl;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

/** Server side of play-phase payload networking. */
public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    /** Receivers run on the server thread with the sending player in the context. Returns false if the type already had one. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return NetworkingImpl.registerServerReceiver(type, handler);
    }

    /** Encodes the payload with its registered S2C codec and delivers it to the player's client; dropped when no client is behind the player. */
    public static void send(class_3222 player, class_8710 payload) {
        NetworkingImpl.sendToClient(player, payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        class_3222 player();

        PacketSender responseSender();
    }
}
