// Stand-in for Fabric API, part: loader (events fired by the game stand-in).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/** Fired by MinecraftServer around each server tick and each world tick. */
public final class ServerTickEvents {
    private ServerTickEvents() {}

    public static final Event<StartTick> START_SERVER_TICK = EventFactory.createArrayBacked(StartTick.class, callbacks -> server -> {
        for (StartTick c : callbacks) c.onStartTick(server);
    });
    public static final Event<EndTick> END_SERVER_TICK = EventFactory.createArrayBacked(EndTick.class, callbacks -> server -> {
        for (EndTick c : callbacks) c.onEndTick(server);
    });
    public static final Event<StartWorldTick> START_WORLD_TICK = EventFactory.createArrayBacked(StartWorldTick.class, callbacks -> world -> {
        for (StartWorldTick c : callbacks) c.onStartTick(world);
    });
    public static final Event<EndWorldTick> END_WORLD_TICK = EventFactory.createArrayBacked(EndWorldTick.class, callbacks -> world -> {
        for (EndWorldTick c : callbacks) c.onEndTick(world);
    });

    @FunctionalInterface
    public interface StartTick { void onStartTick(MinecraftServer server); }

    @FunctionalInterface
    public interface EndTick { void onEndTick(MinecraftServer server); }

    @FunctionalInterface
    public interface StartWorldTick { void onStartTick(class_3218 world); }

    @FunctionalInterface
    public interface EndWorldTick { void onEndTick(class_3218 world); }
}
