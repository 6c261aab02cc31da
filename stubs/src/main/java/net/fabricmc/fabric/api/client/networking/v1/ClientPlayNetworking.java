// Stand-in for Fabric API, part: loader (client networking).
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.NetworkingImpl;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;

/** Client side of play-phase payload networking. */
public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    /** Receivers run on the client thread. Returns false if the type already had one. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return NetworkingImpl.registerClientReceiver(type, handler);
    }

    /** Whether the client is connected and the server registered a receiver for the type. */
    public static boolean canSend(class_8710.class_9154<?> type) {
        return NetworkingImpl.serverCanReceive(type);
    }

    /** Encodes the payload with its registered C2S codec and delivers it to the server; fails when not connected. */
    public static void send(class_8710 payload) {
        NetworkingImpl.sendToServer(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();

        class_746 player();

        PacketSender responseSender();
    }
}
