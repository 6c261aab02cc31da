// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// server/PlayerManager: the connected players; joins, leaves, saving and broadcasts.
package net.minecraft;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;

/** server/PlayerManager */
public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, class_3222> byUuid = new ConcurrentHashMap<>();

    class_3324(MinecraftServer server) { this.server = server; }

    /** onPlayerConnect: the player's saved data (if any) is read, it joins its world, the join is announced, then ServerPlayConnectionEvents.JOIN fires. */
    public void method_14570(class_2535 connection, class_3222 player, class_8792 clientData) {
        if (byUuid.containsKey(player.method_5667())) throw new IllegalStateException("Player " + player.method_5820() + " is already connected");
        class_3218 world = player.method_51469();
        if (world == null) world = server.method_30002();
        class_2487 saved = class_26.readFile(playerFile(player));
        if (saved != null) player.method_5651(saved);
        player.field_13987 = new class_3244(server, connection, player, clientData);
        players.add(player);
        byUuid.put(player.method_5667(), player);
        world.method_8649(player);
        world.method_14178().method_14096(player);
        // The join message is a literal English string here; the game sends a translatable text.
        method_43514(class_2561.method_43470(player.method_5477().getString() + " joined the game").method_27692(class_124.field_1054), false);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, payload -> ServerPlayNetworking.send(player, payload), server);
    }

    public List<class_3222> method_14571() { return new ArrayList<>(players); }

    public int method_14574() { return players.size(); }

    public class_3222 method_14602(UUID uuid) { return byUuid.get(uuid); }

    public class_3222 method_14566(String name) {
        for (class_3222 p : players) if (p.method_5477().getString().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** savePlayerData: the player's NBT written to playerdata/UUID.dat under the world's directory. */
    public void method_14577(class_3222 player) {
        class_2487 nbt = player.method_5647(new class_2487());
        Path file = playerFile(player);
        try {
            Files.createDirectories(file.getParent());
            // Writes the NBT as plain text, unlike the game, which stores this file as compressed
            // binary NBT.
            Files.writeString(file, String.valueOf(nbt), StandardCharsets.UTF_8);
        } catch (IOException e) {
            class_1937.LOG.warn("Failed to save player data for {}", player.method_5820(), e);
        }
    }

    private Path playerFile(class_3222 player) { return server.worldDir().resolve("playerdata").resolve(player.method_5667() + ".dat"); }

    /** remove: saves the player, takes it out of its world and the list, fires ServerPlayConnectionEvents.DISCONNECT. */
    public void method_14611(class_3222 player) {
        if (byUuid.get(player.method_5667()) != player) return;
        method_14577(player);
        players.remove(player);
        byUuid.remove(player.method_5667());
        class_3218 world = player.method_51469();
        if (!player.method_31481()) player.method_5650(class_1297.class_5529.field_26999);
        if (world != null) world.unloadEntity(player);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
    }

    /** broadcast: a message to every player (and the server log). */
    public void method_43514(class_2561 message, boolean overlay) {
        MinecraftServer.LOG.info("[Server] {}", message.getString());
        for (class_3222 p : players) p.method_7353(message, overlay);
    }

    /** Stand-in (entity part): a respawned player takes the old one's place in the list. */
    void replacePlayer(class_3222 old, class_3222 fresh) {
        int i = players.indexOf(old);
        if (i >= 0) players.set(i, fresh); else players.add(fresh);
        byUuid.put(fresh.method_5667(), fresh);
    }

    void saveAll() { for (class_3222 p : players) method_14577(p); }
}
