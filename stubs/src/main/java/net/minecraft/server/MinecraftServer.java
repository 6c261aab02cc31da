// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// server/MinecraftServer: keeps the worlds, players, scoreboard and rules; ticks 20 times a second on the
// "Server thread"; fires the Fabric lifecycle and tick events.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.*;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** server/MinecraftServer */
public class MinecraftServer extends class_1255 {
    public static final Logger LOG = LoggerFactory.getLogger("MinecraftServer");

    private final String levelName;
    private final class_1928 gameRules;
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager;
    private final class_8915 tickManager;
    private final class_2995 scoreboard;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Map<class_5321<class_52>, class_52> lootTables = Map.of();
    private class_2170 commandManager;
    private class_1267 difficulty;
    private boolean pvp = true;
    private volatile boolean running;
    private volatile Thread thread;
    private int ticks;
    private long averageNanosPerTick;
    private final CountDownLatch stopped = new CountDownLatch(1);

    /** A server for a flat world of the given name, with the given rules (null for the defaults). */
    public MinecraftServer(String levelName, class_1928 gameRules, class_1267 difficulty) {
        this.levelName = levelName;
        this.gameRules = gameRules == null ? new class_1928() : gameRules;
        this.difficulty = difficulty == null ? class_1267.field_5802 : difficulty;
        this.playerManager = newPlayerManager();
        this.tickManager = newTickManager();
        this.scoreboard = newScoreboard();
    }

    // small factories for package-private constructors of net.minecraft
    private class_3324 newPlayerManager() { return ServerInternals.playerManager(this); }
    private class_8915 newTickManager() { return ServerInternals.tickManager(); }
    private class_2995 newScoreboard() { return ServerInternals.scoreboard(); }

    // ---------------------------------------------------------------- life cycle

    /** Creates the flat overworld, fires SERVER_STARTING, loads the worlds, fires SERVER_STARTED, then starts the "Server thread". */
    public void start() {
        if (running) return;
        lootTables = ServerInternals.buildLootTables();
        commandManager = new class_2170(registrationEnvironment(), class_7157.of(class_7923.registryManager()));
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        // The overworld's seed here is the hash of the level name. The game takes the seed from
        // the save's world generation options instead.
        class_3218 overworld = new class_3218(this, class_1937.field_25179, levelName.hashCode());
        // Only the overworld is made, so method_3847 gives null for any other world key. The game
        // also creates the other dimensions.
        worlds.put(class_1937.field_25179, overworld);
        ServerWorldEvents.LOAD.invoker().onWorldLoad(this, overworld);
        running = true;
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        Thread t = new Thread(this::runLoop, "Server thread");
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    /** Fires SERVER_STOPPING, disconnects the players, saves, unloads the worlds, fires SERVER_STOPPED and ends the thread. */
    public void stop() {
        if (!running) return;
        running = false;
        Thread t = thread;
        if (t != null && t != Thread.currentThread()) {
            try { stopped.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        } else if (t == null) {
            shutdown();
        }
        // on the server thread itself, the loop ends after this tick and shuts down
    }

    private void shutdown() {
        if (stopped.getCount() == 0) return;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (class_3222 p : playerManager.method_14571()) playerManager.method_14611(p);
        save();
        for (class_3218 w : worlds.values()) ServerWorldEvents.UNLOAD.invoker().onWorldUnload(this, w);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
        stopped.countDown();
    }

    private void runLoop() {
        long next = System.nanoTime();
        try {
            while (running) {
                long start = System.nanoTime();
                tick();
                long took = System.nanoTime() - start;
                averageNanosPerTick = averageNanosPerTick == 0 ? took : (averageNanosPerTick * 19 + took) / 20;
                long step = ServerInternals.nanosPerTick(tickManager);
                next += step;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    while (running && System.nanoTime() < next) {
                        runTasks();
                        Thread.sleep(Math.max(0, Math.min(5, (next - System.nanoTime()) / 1_000_000)));
                    }
                } else if (wait < -2_000_000_000L) {
                    // After falling more than two seconds behind, the schedule restarts from now
                    // and the missed ticks are dropped. The game also skips ahead, but it logs a
                    // "Can't keep up!" warning, which this stub never does.
                    next = System.nanoTime();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            LOG.error("Exception in server tick loop", t);
            running = false;
        } finally {
            shutdown();
        }
    }

    /** One server tick: queued tasks, START_SERVER_TICK, every world's tick, the players' own tick, END_SERVER_TICK. */
    protected void tick() {
        runTasks();
        ticks++;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        for (class_3218 w : new ArrayList<>(worlds.values())) ServerInternals.tickWorld(w);
        for (class_3222 p : playerManager.method_14571()) if (!p.method_31481() && p.field_13987 != null) p.field_13987.tick();
        ServerInternals.step(tickManager);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        if (ticks % 6000 == 0) save();
    }

    private void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) {
            try { r.run(); } catch (RuntimeException e) { LOG.error("Error executing task on Server thread", e); }
        }
    }

    /** Queues work for the server thread (runs at once when called on it). */
    @Override
    public void execute(Runnable task) {
        if (isOnThread()) task.run(); else tasks.add(task);
    }

    public boolean isOnThread() { return method_18854(); }

    /** getThread: the "Server thread" (null before start). */
    @Override
    public Thread method_3777() { return thread; }

    public boolean isRunning() { return running; }

    /** Saves the players and every world's persistent state. */
    public void save() {
        ServerInternals.savePlayers(playerManager);
        for (class_3218 w : worlds.values()) if (!w.field_13957) ServerInternals.saveWorld(w);
    }

    // ---------------------------------------------------------------- players and commands

    /** Makes a ServerPlayerEntity in the overworld and connects it through PlayerManager.onPlayerConnect. */
    public class_3222 connectPlayer(GameProfile profile, class_2535 connection) {
        class_3218 world = method_30002();
        class_3222 player = new class_3222(this, world, profile, class_8791.method_53821());
        player.method_5808(0.5, world.method_8624(class_2902.class_2903.field_13203, 0, 0), 0.5, 0.0F, 0.0F);
        player.method_7336(defaultGameMode());
        playerManager.method_14570(connection, player, new class_8792(profile, 0, class_8791.method_53821(), false));
        return player;
    }

    /** The items a chest with this loot table holds when opened (one generation of the table); empty for an unknown table. */
    public List<class_1799> generateLoot(class_5321<class_52> table, class_5819 random) {
        class_52 t = lootTables.get(table);
        return t == null ? List.of() : ServerInternals.generate(t, random);
    }

    /** Parses and runs a command through brigadier; errors go to the source. Returns the command's result (0 on failure). */
    public int runCommand(class_2168 source, String command) {
        if (commandManager == null) {
            source.method_9213(class_2561.method_43470("The server is not started"));
            return 0;
        }
        return commandManager.execute(source, command);
    }

    /** The command manager (made by start()). */
    public class_2170 getCommandManager() { return commandManager; }

    /** The console's command source: permission level 4, at the overworld's origin, output to the log. */
    public class_2168 getCommandSource() {
        class_3218 w = method_30002();
        return new class_2168(t -> LOG.info("[Server] {}", t.getString()), new class_243(0.5, w == null ? 0 : w.method_8624(class_2902.class_2903.field_13203, 0, 0), 0.5),
                new class_241(0.0F, 0.0F), w, 4, "Server", class_2561.method_43470("Server"), this, null);
    }

    /** Which commands register (integrated or dedicated). */
    protected class_2170.class_5364 registrationEnvironment() { return class_2170.class_5364.field_25419; }

    // ---------------------------------------------------------------- the rest

    public class_3324 method_3760() { return playerManager; }
    public int method_3780() { return ticks; }
    public void method_3815(boolean enabled) { pvp = enabled; }
    public boolean method_3852() { return pvp; }
    public class_2995 method_3845() { return scoreboard; }
    public class_3218 method_3847(class_5321<class_1937> key) { return worlds.get(key); }
    public class_3218 method_30002() { return worlds.get(class_1937.field_25179); }
    public class_8915 method_54833() { return tickManager; }
    public long method_54834() { return averageNanosPerTick; }

    public class_1928 gameRules() { return gameRules; }
    /** The game mode joining players get. */
    public class_1934 defaultGameMode() { return class_1934.field_9215; }
    public class_1267 difficulty() { return difficulty; }
    public void setDifficulty(class_1267 difficulty) { this.difficulty = difficulty; }
    /** getWorlds */
    public Iterable<class_3218> method_3738() { return new ArrayList<>(worlds.values()); }

    /** The world's directory under the game dir: GAMEDIR/saves/LEVEL. */
    public Path worldDir() { return FabricLoader.getInstance().getGameDir().resolve("saves").resolve(levelName); }

    /** Where a world's persistent state is saved. */
    public Path dataDir(class_5321<class_1937> key) {
        return worldDir().resolve("dimensions").resolve(key.method_29177().method_12832()).resolve("data");
    }
}
