// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// server/world/ServerWorld: the server's flat world: ticks time, weather, scheduled block and fluid ticks,
// chunks, entities and block entities; fires the Fabric world and entity events.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;

/** server/world/ServerWorld */
public class class_3218 extends class_1937 implements class_5424 {
    public boolean field_13957; // savingDisabled

    private final MinecraftServer server;
    private final class_3215 chunkManager;
    private final class_26 persistentStateManager;
    private final class_5838 sleepManager = new class_5838();
    /** The entities this world ticks. */
    private final class_5574 entityList = new class_5574();
    private final PriorityQueue<Scheduled> scheduled = new PriorityQueue<>();
    private long scheduleSeq;
    private int clearWeatherTime, rainTime, thunderTime;

    /** A scheduled block or fluid tick. */
    private record Scheduled(long due, long seq, class_2338 pos, Object type) implements Comparable<Scheduled> {
        @Override public int compareTo(Scheduled o) { return due != o.due ? Long.compare(due, o.due) : Long.compare(seq, o.seq); }
    }

    public class_3218(MinecraftServer server, class_5321<class_1937> key, long seed) {
        // Every world gets the overworld dimension type here, whatever its key; the game takes it
        // from the dimension's options.
        super(key, class_2874.OVERWORLD, false, seed, server.gameRules());
        this.server = server;
        this.chunkManager = new class_3215(this);
        this.persistentStateManager = new class_26(server.dataDir(key));
        int r = class_3215.SPAWN_RADIUS;
        for (int cx = -r; cx <= r; cx++) for (int cz = -r; cz <= r; cz++) getOrCreateChunk(cx, cz);
    }

    @Override public MinecraftServer method_8503() { return server; }

    @Override public class_1267 method_8407() { return server.difficulty(); }

    public class_3215 method_14178() { return chunkManager; }

    public class_26 method_17983() { return persistentStateManager; }

    // ---------------------------------------------------------------- entities

    /** spawnEntity: adds the entity and fires ServerEntityEvents.ENTITY_LOAD. */
    @Override
    public boolean method_8649(class_1297 entity) {
        if (!addEntity(entity)) return false;
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    @Override void evict(class_1297 old) { unloadEntity(old); }

    @Override void onEntityAdded(class_1297 e) { entityList.add(e); }

    @Override void onEntityDropped(class_1297 e) { entityList.remove(e); }

    /** Removes an entity from the lists and fires ServerEntityEvents.ENTITY_UNLOAD. */
    void unloadEntity(class_1297 entity) {
        if (dropEntity(entity)) ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
    }

    @Override
    public List<class_3222> method_18456() {
        List<class_3222> out = new ArrayList<>();
        for (class_1297 e : entityList()) if (e instanceof class_3222 p && !p.method_31481() && p.method_37908() == this) out.add(p);
        return out;
    }

    /** iterateEntities: every entity of the world (a copy). */
    public Iterable<class_1297> method_27909() {
        List<class_1297> out = new ArrayList<>();
        for (class_1297 e : entityList()) if (!e.method_31481() && e.method_37908() == this) out.add(e);
        return out;
    }

    /** shouldTickEntity: entities in loaded chunks tick. */
    public boolean method_37118(class_2338 pos) { return isChunkLoaded(pos.method_10263() >> 4, pos.method_10260() >> 4); }

    // ---------------------------------------------------------------- particles (records)

    /** spawnParticles for every player of the world in range (32 blocks); returns how many got them. */
    public <T extends class_2394> int method_14199(T effect, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        int n = 0;
        for (class_3222 p : method_18456()) if (method_14166(p, effect, false, x, y, z, count, dx, dy, dz, speed)) n++;
        if (n == 0) LOG.debug("particles {} x{} at {} {} {} (no one in range)", effect, count, x, y, z);
        return n;
    }

    /** spawnParticles for one player: sent (recorded) when the player is in this world and in range (512 forced, 32 else). */
    public <T extends class_2394> boolean method_14166(class_3222 player, T effect, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        if (player.method_37908() != this) return false;
        double range = force ? 512 : 32;
        if (player.method_5649(x, y, z) > range * range) return false;
        // Only logged here; the game sends a particle packet to the player.
        LOG.debug("particles {} x{} at {} {} {} spread {} {} {} speed {} to {}", effect, count, x, y, z, dx, dy, dz, speed, player.method_5820());
        return true;
    }

    // ---------------------------------------------------------------- weather and time

    /** setWeather: clear for a while, or rain (and thunder) for a while. */
    public void method_27910(int clearDuration, int rainDuration, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearDuration;
        this.rainTime = rainDuration;
        this.thunderTime = rainDuration;
        this.raining = raining;
        this.thundering = thundering;
    }

    public void method_29199(long timeOfDay) { this.timeOfDay = timeOfDay; }

    /** The weather timers: a set clear spell, then (with doWeatherCycle) rain and clear skies take turns. */
    private void tickWeatherTimers() {
        if (gameRules.method_8355(class_1928.field_19406)) {
            if (clearWeatherTime > 0) {
                clearWeatherTime--;
                raining = false;
                thundering = false;
            } else if (rainTime > 0) {
                if (--rainTime == 0) {
                    raining = !raining;
                    rainTime = raining ? 12000 + field_9229.method_43048(12000) : 12000 + field_9229.method_43048(168000);
                    // Thunder is rolled only when rain toggles here; the game runs a separate
                    // thunder timer.
                    thundering = raining && field_9229.method_43048(4) == 0;
                }
            } else {
                rainTime = raining ? 12000 + field_9229.method_43048(12000) : 12000 + field_9229.method_43048(168000);
            }
        }
        tickWeather();
    }

    // ---------------------------------------------------------------- scheduled ticks

    @Override
    public void method_39279(class_2338 pos, class_2248 block, int delay) {
        // Duplicates stay queued here; the game drops a tick already queued for the same place and
        // block.
        synchronized (scheduled) { scheduled.add(new Scheduled(time + Math.max(0, delay), scheduleSeq++, pos.method_10062(), block)); }
    }

    @Override
    public void method_39281(class_2338 pos, class_3611 fluid, int delay) {
        synchronized (scheduled) { scheduled.add(new Scheduled(time + Math.max(0, delay), scheduleSeq++, pos.method_10062(), fluid)); }
    }

    /** tickBlock: a scheduled block tick; it runs if the block is still there. */
    public void method_14189(class_2338 pos, class_2248 block) {
        class_2680 state = method_8320(pos);
        if (state.method_27852(block)) block.method_9588(state, this, pos, field_9229);
    }

    /** tickFluid: a scheduled fluid tick; a source fluid with open space below flows down one block. */
    public void method_14171(class_2338 pos, class_3611 fluid) {
        class_3610 fs = method_8316(pos);
        if (fs.fluid() != fluid || fs.method_15769()) return;
        class_2338 below = pos.method_10074();
        class_2680 under = method_8320(below);
        // Only downward flow here; the game's fluid tick also spreads sideways and drains flowing
        // fluid.
        if (below.method_10264() >= method_31607() && (under.method_26215() || under.method_45474()) && under.method_26227().method_15769()) {
            method_8652(below, method_8320(pos), 3);
            method_39281(below, fluid, fluid.tickRate());
        }
    }

    private void runScheduledTicks() {
        List<Scheduled> due = new ArrayList<>();
        synchronized (scheduled) {
            while (!scheduled.isEmpty() && scheduled.peek().due <= time) due.add(scheduled.poll());
        }
        for (Scheduled s : due) {
            if (s.type instanceof class_2248 b) method_14189(s.pos, b);
            else method_14171(s.pos, (class_3611) s.type);
        }
    }

    /** tickChunk: the chunk ages and gets randomTickSpeed random block ticks at random places of its column. */
    public void method_18203(class_2818 chunk, int randomTickSpeed) {
        chunk.inhabitedTime++;
        int bx = chunk.method_12004().field_9181 << 4, bz = chunk.method_12004().field_9180 << 4;
        // The count applies per column here; the game gives randomTickSpeed ticks to each 16-block
        // section.
        for (int i = 0; i < randomTickSpeed; i++) {
            class_2338 p = new class_2338(bx + field_9229.method_43048(16), method_31607() + field_9229.method_43048(method_31600() - method_31607()), bz + field_9229.method_43048(16));
            class_2680 s = method_8320(p);
            if (!s.method_26215()) s.method_26204().randomTick(s, this, p, field_9229);
        }
    }

    // ---------------------------------------------------------------- the tick

    /** One world tick, in the game's order. */
    void tick() {
        ServerTickEvents.START_WORLD_TICK.invoker().onStartTick(this);
        class_8915 tm = server.method_54833();
        boolean running = tm.shouldTick();
        if (running) {
            tickWeatherTimers();
            tickTime();
        }
        sleepManager.method_33814(method_18456());
        if (running) {
            runScheduledTicks();
            chunkManager.tick();
            int speed = gameRules.randomTickSpeed();
            for (class_2818 c : new ArrayList<>(loadedChunks())) method_18203(c, speed);
        }
        // entities keep the chunk they are in loaded (a flat chunk is made at once)
        for (class_1297 e : entityList()) {
            class_2338 p = e.method_24515();
            getOrCreateChunk(p.method_10263() >> 4, p.method_10260() >> 4);
        }
        entityList.forEach(e -> {
            if (e.method_31481() || e.method_37908() != this) return;
            if (!method_37118(e.method_24515())) return;
            if (!tm.method_54746(e)) method_18472(this::tickOneEntity, e);
        });
        for (class_1297 e : entityList()) {
            if (e.method_31481() || e.method_37908() != this) unloadEntity(e);
        }
        if (running) method_18471();
        ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(this);
    }

    int pendingScheduledTicks() { synchronized (scheduled) { return scheduled.size(); } }
}
