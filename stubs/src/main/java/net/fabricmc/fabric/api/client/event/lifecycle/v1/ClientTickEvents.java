// Stand-in for Fabric API, part: loader (client events fired by the client stand-in).
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;
import net.minecraft.class_638;

/** Fired by MinecraftClient around each client tick and around the client world's tick. */
public final class ClientTickEvents {
    private ClientTickEvents() {}

    public static final Event<StartTick> START_CLIENT_TICK = EventFactory.createArrayBacked(StartTick.class, callbacks -> client -> {
        for (StartTick c : callbacks) c.onStartTick(client);
    });
    public static final Event<EndTick> END_CLIENT_TICK = EventFactory.createArrayBacked(EndTick.class, callbacks -> client -> {
        for (EndTick c : callbacks) c.onEndTick(client);
    });
    public static final Event<EndWorldTick> END_WORLD_TICK = EventFactory.createArrayBacked(EndWorldTick.class, callbacks -> world -> {
        for (EndWorldTick c : callbacks) c.onEndTick(world);
    });

    @FunctionalInterface
    public interface StartTick { void onStartTick(class_310 client); }

    @FunctionalInterface
    public interface EndTick { void onEndTick(class_310 client); }

    @FunctionalInterface
    public interface EndWorldTick { void onEndTick(class_638 world); }
}
