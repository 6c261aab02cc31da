// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// server/network/ServerPlayerEntity: the server's player: its network handler, game mode changes, the
// per-tick player tick, messages to its client, teleports between worlds, death message and respawn.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.server.MinecraftServer;

/** server/network/ServerPlayerEntity */
public class class_3222 extends class_1657 {
    private final class_8791 clientOptions;
    private boolean disconnected;
    private int lastPlayerTick = Integer.MIN_VALUE;
    private boolean clientDriven;

    public class_3244 field_13987; // networkHandler
    public final MinecraftServer field_13995; // server

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile, class_8791 clientOptions) {
        super(world, class_2338.field_10980, 0.0f, profile);
        this.field_13995 = server;
        this.clientOptions = clientOptions == null ? class_8791.method_53821() : clientOptions;
    }

    public class_3218 method_51469() { return (class_3218) method_37908(); }
    public class_8791 method_53823() { return clientOptions; }
    public boolean method_14239() { return disconnected; }
    /** Stand-in: marks the player gone (the handler's disconnect). */
    void markDisconnected() { disconnected = true; }

    @Override public MinecraftServer method_5682() { return field_13995; }

    /** Switches the game mode; false when it already is that mode. */
    public boolean method_7336(class_1934 mode) {
        if (mode == null || mode == getGameMode()) return false;
        setGameModeInternal(mode);
        if (mode == class_1934.field_9219) stopRiding();
        return true;
    }

    /** Whether a client moves this player (its move packets set the position). */
    void setClientDriven(boolean v) { clientDriven = v; }

    @Override
    protected boolean isLogicalSideForUpdatingMovement() { return !clientDriven && super.isLogicalSideForUpdatingMovement(); }

    // ---------------------------------------------------------------- ticking

    /** The server player's own tick: cooldowns that run even while its player tick is held. */
    @Override
    public void method_5773() {
        if (field_6008 > 0) field_6008--;
    }

    /** The player tick (once per server tick): the living tick with movement, effects and hunger. */
    public void method_14226() {
        int now = field_13995 == null ? field_6012 : field_13995.method_3780();
        if (now == lastPlayerTick) return;
        lastPlayerTick = now;
        if (method_31481()) return;
        super.method_5773();
    }

    // ---------------------------------------------------------------- combat

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (isInvulnerableTo(source)) return false;
        class_1297 by = source.method_5529();
        if (by instanceof class_1657 p && !method_7256(p)) return false;
        if (by instanceof class_1665 arrow && arrow.method_24921() instanceof class_1657 p && !method_7256(p)) return false;
        return super.method_5643(source, amount);
    }

    /** Player-versus-player: off when the server disables PvP, otherwise the team rule. */
    @Override
    public boolean method_7256(class_1657 other) {
        if (field_13995 != null && !field_13995.method_3852()) return false;
        return super.method_7256(other);
    }

    @Override
    public void method_6078(class_1282 source) {
        if (method_31481() || dead) return;
        class_2561 msg = source.getDeathMessage(this);
        // Always broadcast here; the game first checks the showDeathMessages rule.
        if (field_13995 != null) field_13995.method_3760().method_43514(msg, false);
        super.method_6078(source);
        method_5646();
        method_32317(0);
        field_6017 = 0;
    }

    @Override
    public boolean method_5680(class_3222 spectator) {
        return spectator.method_7325() ? method_5854() == null : !method_7325();
    }

    // ---------------------------------------------------------------- messages and sounds

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        if (field_13987 != null) field_13987.deliverMessage(message, overlay);
        else super.method_7353(message, overlay);
    }

    @Override
    public void method_17356(class_3414 sound, class_3419 category, float volume, float pitch) {
        super.method_17356(sound, category, volume, pitch);
        if (field_13987 != null) field_13987.recordSound(sound, category, volume, pitch);
    }

    // ---------------------------------------------------------------- teleports

    @Override
    public void method_5859(double x, double y, double z) {
        if (field_13987 != null) field_13987.method_14363(x, y, z, method_36454(), method_36455());
        else method_24203(x, y, z);
    }

    /** Teleports into the world (moving between worlds when it differs), facing yaw and pitch. */
    public void method_14251(class_3218 world, double x, double y, double z, float yaw, float pitch) {
        class_3218 origin = method_51469();
        if (world == origin || world == null) {
            if (field_13987 != null) field_13987.method_14363(x, y, z, yaw, pitch);
            else method_5808(x, y, z, yaw, pitch);
            return;
        }
        // leave the old world, join the new one
        if (origin != null) origin.unloadEntity(this);
        setWorld(world);
        method_5808(x, y, z, yaw, pitch);
        world.method_8649(this);
        if (field_13987 != null) field_13987.method_14363(x, y, z, yaw, pitch);
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.invoker().afterChangeWorld(this, origin, world);
    }

    // ---------------------------------------------------------------- respawn

    /**
     * Stand-in: the respawn (PlayerManager.respawnPlayer): a fresh player for the same profile and
     * connection takes over; COPY_FROM then AFTER_RESPAWN fire. alive = true for a return from the End.
     */
    public class_3222 respawn(boolean alive) {
        class_3218 world = method_51469();
        class_3222 fresh = new class_3222(field_13995, world, method_7334(), clientOptions);
        fresh.setId(method_5628());
        fresh.copyFrom(this, alive);
        ServerPlayerEvents.COPY_FROM.invoker().copyFromPlayer(this, fresh, alive);
        class_3244 handler = field_13987;
        fresh.field_13987 = handler;
        if (handler != null) handler.field_14140 = fresh;
        fresh.clientDriven = clientDriven;
        // the old body leaves the world, the new one comes in at the spawn point
        method_5650(class_5529.field_26999);
        world.unloadEntity(this);
        // Always the top of column 0,0 here; the game uses the player's spawn point or the world
        // spawn.
        class_2338 spawn = spawnPoint(world);
        fresh.method_5808(spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5, 0.0f, 0.0f);
        world.method_8649(fresh);
        if (field_13995 != null) field_13995.method_3760().replacePlayer(this, fresh);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(this, fresh, alive);
        return fresh;
    }

    private static class_2338 spawnPoint(class_3218 world) {
        int y = world.method_8624(class_2902.class_2903.field_13203, 0, 0);
        return new class_2338(0, y, 0);
    }

    /** Copies what survives a respawn: game mode, permission, tags; everything when alive. */
    void copyFrom(class_3222 old, boolean alive) {
        setGameModeInternal(old.getGameMode());
        setPermissionLevel(old.getPermissionLevel());
        for (String t : old.method_5752()) method_5780(t);
        if (alive) {
            hungerManager.copyFrom(old.hungerManager);
            for (class_1324 inst : old.getAttributeInstances()) {
                class_1324 mine = method_5996(inst.getAttribute());
                if (mine != null) mine.copyFrom(inst);
            }
            method_6033(old.method_6032());
        }
    }
}
