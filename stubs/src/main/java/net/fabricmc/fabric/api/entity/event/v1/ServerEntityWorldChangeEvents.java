// Stand-in for Fabric API, part: loader (events fired by the game stand-in).
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Fired when a player has moved from one world to another. */
public final class ServerEntityWorldChangeEvents {
    private ServerEntityWorldChangeEvents() {}

    public static final Event<AfterPlayerChange> AFTER_PLAYER_CHANGE_WORLD = EventFactory.createArrayBacked(AfterPlayerChange.class, callbacks -> (player, origin, destination) -> {
        for (AfterPlayerChange c : callbacks) c.afterChangeWorld(player, origin, destination);
    });

    @FunctionalInterface
    public interface AfterPlayerChange { void afterChangeWorld(class_3222 player, class_3218 origin, class_3218 destination); }
}
