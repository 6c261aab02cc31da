// Stand-in for Fabric API, part: loader (events fired by the game stand-in).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1297;
import net.minecraft.class_3218;

/** Fired by ServerWorld when an entity is added to it (LOAD) or removed from it (UNLOAD). */
public final class ServerEntityEvents {
    private ServerEntityEvents() {}

    public static final Event<Load> ENTITY_LOAD = EventFactory.createArrayBacked(Load.class, callbacks -> (entity, world) -> {
        for (Load c : callbacks) c.onLoad(entity, world);
    });
    public static final Event<Unload> ENTITY_UNLOAD = EventFactory.createArrayBacked(Unload.class, callbacks -> (entity, world) -> {
        for (Unload c : callbacks) c.onUnload(entity, world);
    });

    @FunctionalInterface
    public interface Load { void onLoad(class_1297 entity, class_3218 world); }

    @FunctionalInterface
    public interface Unload { void onUnload(class_1297 entity, class_3218 world); }
}
