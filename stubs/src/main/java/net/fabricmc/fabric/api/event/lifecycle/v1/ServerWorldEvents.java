// Stand-in for Fabric API, part: loader (events fired by the game stand-in).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/** Fired by MinecraftServer when a world is created (LOAD) and when it is closed (UNLOAD). */
public final class ServerWorldEvents {
    private ServerWorldEvents() {}

    public static final Event<Load> LOAD = EventFactory.createArrayBacked(Load.class, callbacks -> (server, world) -> {
        for (Load c : callbacks) c.onWorldLoad(server, world);
    });
    public static final Event<Unload> UNLOAD = EventFactory.createArrayBacked(Unload.class, callbacks -> (server, world) -> {
        for (Unload c : callbacks) c.onWorldUnload(server, world);
    });

    @FunctionalInterface
    public interface Load { void onWorldLoad(MinecraftServer server, class_3218 world); }

    @FunctionalInterface
    public interface Unload { void onWorldUnload(MinecraftServer server, class_3218 world); }
}
