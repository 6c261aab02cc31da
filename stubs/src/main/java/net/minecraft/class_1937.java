// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/World: a flat world of block states kept in a map, its entities, time and weather.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** world/World */
public abstract class class_1937 implements class_1936, AutoCloseable {
    static final Logger LOG = LoggerFactory.getLogger("World");
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(class_7924.field_41223, class_2960.method_60656("overworld")); // OVERWORLD

    /** The flat floor: bedrock at the bottom, then dirt, grass on top (the surface block is at y = -61). */
    static final int BOTTOM_Y = -64, HEIGHT = 384, FLOOR_TOP = -61;

    public final class_5819 field_9229; // random
    public final boolean field_9236; // isClient

    private final class_5321<class_1937> key;
    private final class_2874 dimension;
    private final Map<Long, class_2680> blocks = new ConcurrentHashMap<>();
    private final Map<Long, class_2818> chunks = new ConcurrentHashMap<>();
    private final Map<Long, class_2338> lights = new ConcurrentHashMap<>();
    final Map<Long, class_2338> blockEntities = new ConcurrentHashMap<>();
    private final Map<Long, Integer> blockEntityTicks = new HashMap<>();
    final Map<Integer, class_1297> entitiesById = new LinkedHashMap<>();
    final Map<UUID, class_1297> entitiesByUuid = new HashMap<>();
    /** The entities by the chunk column of their position, so a box query looks only at the columns around it. */
    private final Map<Long, java.util.Set<class_1297>> columns = new HashMap<>();
    protected final class_1928 gameRules;
    protected long time, timeOfDay;
    protected float rainGradient, prevRainGradient, thunderGradient, prevThunderGradient;
    protected boolean raining, thundering;
    private int lightningTicksLeft;
    private class_8109 damageSources;
    final List<String> soundLog = new ArrayList<>();

    protected class_1937(class_5321<class_1937> key, class_2874 dimension, boolean isClient, long seed, class_1928 gameRules) {
        this.key = key;
        this.dimension = dimension;
        this.field_9236 = isClient;
        this.field_9229 = class_5819.method_43049(seed);
        this.gameRules = gameRules == null ? new class_1928() : gameRules;
    }

    // ---------------------------------------------------------------- blocks

    static long key(int x, int y, int z) { return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF); }

    static long chunkKey(int cx, int cz) { return ((long) cx & 0xFFFFFFFFL) | (((long) cz & 0xFFFFFFFFL) << 32); }

    /** The floor's state at a height (air above the floor). */
    static class_2680 floorState(int y) {
        if (y == BOTTOM_Y) return class_2246.BEDROCK.method_9564();
        if (y > BOTTOM_Y && y < FLOOR_TOP) return class_2246.field_10566.method_9564();
        if (y == FLOOR_TOP) return class_2246.GRASS_BLOCK.method_9564();
        return class_2246.field_10124.method_9564();
    }

    /** The stored state, without any hook (the world's own bookkeeping). */
    class_2680 rawState(int x, int y, int z) {
        if (y < BOTTOM_Y || y >= BOTTOM_Y + HEIGHT) return class_2246.field_10124.method_9564();
        class_2680 s = blocks.get(key(x, y, z));
        return s != null ? s : floorState(y);
    }

    @Override
    public class_2680 method_8320(class_2338 pos) { return rawState(pos.method_10263(), pos.method_10264(), pos.method_10260()); }

    @Override
    public class_3610 method_8316(class_2338 pos) { return method_8320(pos).method_26227(); }

    /** setBlockState: flag 1 updates neighbours, 2 tells clients; the new block's onBlockAdded runs. */
    @Override
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        // The flags are never read. Unlike the game, no neighbour updates or client notices
        // follow, and the old block's onStateReplaced does not run.
        int x = pos.method_10263(), y = pos.method_10264(), z = pos.method_10260();
        if (y < BOTTOM_Y || y >= BOTTOM_Y + HEIGHT || state == null) return false;
        class_2680 old = rawState(x, y, z);
        if (old == state) return false;
        long k = key(x, y, z);
        if (state == floorState(y)) blocks.remove(k); else blocks.put(k, state);
        class_2338 p = pos.method_10062();
        getOrCreateChunk(x >> 4, z >> 4);
        if (state.luminance() > 0) lights.put(k, p); else lights.remove(k);
        if (state.method_31709()) blockEntities.put(k, p); else { blockEntities.remove(k); blockEntityTicks.remove(k); }
        if (!field_9236) {
            state.method_26204().method_9615(state, this, p, old, false);
            class_3610 fluid = state.method_26227();
            if (!fluid.method_15769()) method_39281(p, fluid.fluid(), fluid.fluid().tickRate());
        }
        onBlockChanged(p, old, state);
        return true;
    }

    /** Called after a block changed (a client world redraws, nothing else here). */
    void onBlockChanged(class_2338 pos, class_2680 oldState, class_2680 newState) {}

    /** removeBlock: the block becomes what its fluid leaves (air; a fluid block stays). */
    @Override
    public boolean method_8650(class_2338 pos, boolean move) {
        // A block holding a fluid stays whole, where the game puts the fluid's own block in its
        // place. The move argument is ignored.
        class_2680 current = method_8320(pos);
        class_2680 left = current.method_26227().method_15769() ? class_2246.field_10124.method_9564() : current;
        return method_8652(pos, left, 3);
    }

    @Override
    public boolean method_22352(class_2338 pos, boolean drop) {
        // The drop argument is ignored and the spot always becomes air, where the game drops the
        // block's items and leaves its fluid behind.
        class_2680 s = method_8320(pos);
        if (s.method_26215()) return false;
        method_8396(null, pos, s.method_26231().method_10595(), class_3419.field_15245, 1.0F, 1.0F);
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    @Override public int method_31607() { return BOTTOM_Y; }
    @Override public int method_31600() { return BOTTOM_Y + HEIGHT; }

    /** getTopY: one above the highest non-air block of the column. */
    @Override
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        class_2338.class_2339 p = new class_2338.class_2339();
        for (int y = method_31600() - 1; y >= BOTTOM_Y; y--) {
            class_2680 s = method_8320(p.method_10103(x, y, z));
            if (!s.method_26215() && type.counts(s)) return y + 1;
        }
        return BOTTOM_Y;
    }

    @Override
    public boolean method_8311(class_2338 pos) {
        class_2338.class_2339 p = new class_2338.class_2339();
        for (int y = method_31600() - 1; y > pos.method_10264(); y--) {
            class_2680 s = method_8320(p.method_10103(pos.method_10263(), y, pos.method_10260()));
            if (!s.method_26215() && s.owner.settings.opaque) return false;
        }
        return true;
    }

    /** Light of a kind at a position: sky light where the sky is visible, block light from nearby glowing blocks. */
    @Override
    public int method_8314(class_1944 type, class_2338 pos) {
        // Sky light is only 15 or 0, and block light passes through any block by distance. In the
        // game, light spreads around corners and opaque blocks stop it.
        if (type == class_1944.SKY) return dimension.comp_642() && method_8311(pos) ? 15 : 0;
        int best = method_8320(pos).luminance();
        for (class_2338 l : lights.values()) {
            int d = Math.abs(l.method_10263() - pos.method_10263()) + Math.abs(l.method_10264() - pos.method_10264()) + Math.abs(l.method_10260() - pos.method_10260());
            if (d < 15) best = Math.max(best, method_8320(l).luminance() - d);
        }
        return best;
    }

    @Override
    public int method_22339(class_2338 pos) {
        int sky = method_8314(class_1944.SKY, pos) - ambientDarkness();
        return Math.max(Math.max(0, sky), method_8314(class_1944.field_9282, pos));
    }

    /** How much the sky light is lowered by night and weather (0..11). */
    int ambientDarkness() {
        double d = 1.0 - (Math.cos(method_30274(1.0F) * Math.PI * 2) * 2.0 + 0.5);
        d = Math.max(0, Math.min(1, d));
        d = 1.0 - (1.0 - d) * (1.0 - method_8430(1.0F) * 5.0 / 16.0) * (1.0 - method_8478(1.0F) * 5.0 / 16.0);
        return (int) (d * 11.0);
    }

    // ---------------------------------------------------------------- chunks

    class_2818 getOrCreateChunk(int cx, int cz) {
        return chunks.computeIfAbsent(chunkKey(cx, cz), k -> new class_2818(this, new class_1923(cx, cz)));
    }

    Collection<class_2818> loadedChunks() { return chunks.values(); }

    /** Unloads every chunk whose key is not kept (its blocks stay stored with the world). */
    void unloadChunksExcept(java.util.Set<Long> keep) { chunks.keySet().retainAll(keep); }

    boolean isChunkLoaded(int cx, int cz) { return chunks.containsKey(chunkKey(cx, cz)); }

    @Override
    public class_2791 method_8402(int cx, int cz, class_2806 status, boolean create) {
        return create ? getOrCreateChunk(cx, cz) : chunks.get(chunkKey(cx, cz));
    }

    @Override public class_2874 method_8597() { return dimension; }

    // ---------------------------------------------------------------- entities

    /** Adds an entity to this world's lists; false if it is removed or its id or uuid is taken. */
    synchronized boolean addEntity(class_1297 e) {
        if (e == null || e.method_31481()) return false;
        class_1297 old = entitiesById.get(e.method_5628());
        if (old != null && old != e && old.method_31481()) evict(old);
        old = entitiesByUuid.get(e.method_5667());
        if (old != null && old != e && old.method_31481()) evict(old);
        if (entitiesById.containsKey(e.method_5628()) || entitiesByUuid.containsKey(e.method_5667())) return false;
        entitiesById.put(e.method_5628(), e);
        entitiesByUuid.put(e.method_5667(), e);
        file(e, column(e.method_23317(), e.method_23321()));
        class_2338 p = e.method_24515();
        getOrCreateChunk(p.method_10263() >> 4, p.method_10260() >> 4);
        onEntityAdded(e);
        return true;
    }

    /** Takes a removed entity out of the lists to make room for one with the same id or uuid. */
    void evict(class_1297 old) { dropEntity(old); }

    /** Called when an entity joined the lists. */
    void onEntityAdded(class_1297 e) {}

    /** Called when an entity left the lists. */
    void onEntityDropped(class_1297 e) {}

    /** Drops an entity from the lists; true if it was here. */
    synchronized boolean dropEntity(class_1297 e) {
        if (entitiesById.get(e.method_5628()) != e) return false;
        entitiesById.remove(e.method_5628());
        entitiesByUuid.remove(e.method_5667());
        unfile(e);
        onEntityDropped(e);
        return true;
    }

    static long column(double x, double z) { return columnKey(floor(x) >> 4, floor(z) >> 4); }

    private static long columnKey(int cx, int cz) { return ((long) cx << 32) | (cz & 0xFFFFFFFFL); }

    /** Files the entity under a column, taking it out of the one it was under. */
    private void file(class_1297 e, long to) {
        unfile(e);
        e.column = to;
        columns.computeIfAbsent(to, k -> new java.util.LinkedHashSet<>()).add(e);
    }

    private void unfile(class_1297 e) {
        java.util.Set<class_1297> c = columns.get(e.column);
        if (c != null && c.remove(e) && c.isEmpty()) columns.remove(e.column);
    }

    /** An entity of this world moved into another chunk column. */
    synchronized void entityMoved(class_1297 e, long to) {
        if (entitiesById.get(e.method_5628()) == e) file(e, to);
    }

    /** The entities of the columns within 2 blocks of the box (as the game's entity sections), lowest entity id first (the order they were made). */
    synchronized List<class_1297> entitiesNear(class_238 box) {
        int x0 = floor(box.field_1323 - 2) >> 4, x1 = floor(box.field_1320 + 2) >> 4;
        int z0 = floor(box.field_1321 - 2) >> 4, z1 = floor(box.field_1324 + 2) >> 4;
        List<class_1297> out = new ArrayList<>();
        if ((x1 - x0 + 1L) * (z1 - z0 + 1L) > columns.size()) {
            for (Map.Entry<Long, java.util.Set<class_1297>> c : columns.entrySet()) {
                int cx = (int) (c.getKey() >> 32), cz = (int) (long) c.getKey();
                if (cx >= x0 && cx <= x1 && cz >= z0 && cz <= z1) out.addAll(c.getValue());
            }
        } else {
            for (int cx = x0; cx <= x1; cx++) for (int cz = z0; cz <= z1; cz++) {
                java.util.Set<class_1297> c = columns.get(columnKey(cx, cz));
                if (c != null) out.addAll(c);
            }
        }
        out.sort(java.util.Comparator.comparingInt(class_1297::method_5628));
        return out;
    }

    /** A copy of the entities (safe to change the world while going through it). */
    synchronized List<class_1297> entityList() { return new ArrayList<>(entitiesById.values()); }

    @Override
    public boolean method_8649(class_1297 entity) { return addEntity(entity); }

    /** getEntityById: a live entity of this world with the id, or null. */
    public synchronized class_1297 method_8469(int id) {
        class_1297 e = entitiesById.get(id);
        return e == null || e.method_31481() || e.method_37908() != this ? null : e;
    }

    class_1297 entityByUuid(UUID uuid) { synchronized (this) { return entitiesByUuid.get(uuid); } }

    static class_238 box(class_1297 e) { return e.method_5829(); }

    @Override
    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        // Ender dragon parts are not added, as the game adds them for a dragon it finds in the
        // box.
        List<class_1297> out = new ArrayList<>();
        for (class_1297 e : entitiesNear(box)) {
            if (e != except && !e.method_31481() && e.method_37908() == this && box(e).method_994(box) && (predicate == null || predicate.test(e))) out.add(e);
        }
        return out;
    }

    @Override
    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : entitiesNear(box)) {
            if (type.isInstance(e) && !e.method_31481() && e.method_37908() == this && box(e).method_994(box)) {
                T t = type.cast(e);
                if (predicate == null || predicate.test(t)) out.add(t);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- ticking

    /** tickEntity: runs one entity's tick through the given consumer (the mixin target around every entity tick). */
    public <T extends class_1297> void method_18472(Consumer<T> tickConsumer, T entity) {
        try {
            tickConsumer.accept(entity);
        } catch (RuntimeException | Error t) {
            LOG.error("Ticking entity {}", entity, t);
            throw t;
        }
    }

    /** One entity's tick: the start-of-tick position copy, then the entity's own tick (it touches blocks itself). */
    void tickOneEntity(class_1297 e) {
        if (e.method_31481()) return;
        e.resetPosition();
        e.field_6012++;
        e.method_5773();
    }

    static int floor(double d) { return (int) Math.floor(d); }

    /** tickBlockEntities: every block entity whose position may tick (shouldTickBlockPos) ticks. */
    public void method_18471() {
        for (class_2338 pos : new ArrayList<>(blockEntities.values())) {
            if (method_41411(pos)) tickBlockEntity(pos);
        }
    }

    /** A block entity's tick: it counts its ticks; a lit campfire sends up smoke now and then. */
    void tickBlockEntity(class_2338 pos) {
        long k = key(pos.method_10263(), pos.method_10264(), pos.method_10260());
        int n = blockEntityTicks.merge(k, 1, Integer::sum);
        class_2680 s = method_8320(pos);
        if (s.method_26204() instanceof class_3922 && s.method_11654(class_3922.field_17352) && n % 20 == 0) {
            method_8406(class_2398.field_11251, pos.method_10263() + 0.5, pos.method_10264() + 0.7, pos.method_10260() + 0.5, 0, 0.07, 0);
        }
    }

    int blockEntityTicks(class_2338 pos) { return blockEntityTicks.getOrDefault(key(pos.method_10263(), pos.method_10264(), pos.method_10260()), 0); }

    /** shouldTickBlockPos: positions in loaded chunks tick. */
    public boolean method_41411(class_2338 pos) { return isChunkLoaded(pos.method_10263() >> 4, pos.method_10260() >> 4); }

    // ---------------------------------------------------------------- time and weather

    public long method_8510() { return time; }
    public long method_8532() { return timeOfDay; }

    /** Advances the clocks by one tick. */
    void tickTime() {
        time++;
        if (gameRules.method_8355(class_1928.field_19396)) timeOfDay++;
    }

    /**
     * Does not check for a fixed-time dimension, as the game's isDay does.
     */
    public boolean method_8530() { return ambientDarkness() < 4; }

    public boolean method_8419() { return method_8430(1.0F) > 0.2F; }
    public float method_8430(float delta) { return prevRainGradient + (rainGradient - prevRainGradient) * delta; }
    public float method_8478(float delta) { return (prevThunderGradient + (thunderGradient - prevThunderGradient) * delta) * method_8430(delta); }

    /** hasRain: it is raining and the sky is open above the position. */
    public boolean method_8520(class_2338 pos) {
        // Neither sky visibility nor the biome's precipitation is checked, where the game also
        // needs both for rain at the position.
        return method_8419() && method_8624(class_2902.class_2903.field_13203, pos.method_10263(), pos.method_10260()) <= pos.method_10264();
    }

    public void method_8509(int ticks) { lightningTicksLeft = ticks; }
    int lightningTicksLeft() { return lightningTicksLeft; }

    /** Moves the rain and thunder gradients a step toward the weather. */
    void tickWeather() {
        prevRainGradient = rainGradient;
        prevThunderGradient = thunderGradient;
        rainGradient = Math.max(0, Math.min(1, rainGradient + (raining ? 0.01F : -0.01F)));
        thunderGradient = Math.max(0, Math.min(1, thunderGradient + (thundering ? 0.01F : -0.01F)));
        if (lightningTicksLeft > 0) lightningTicksLeft--;
    }

    @Override
    public float method_30274(float delta) {
        // The delta and any fixed time of the dimension are ignored, where the game takes the
        // fixed time if one is set.
        double d = ((timeOfDay % 24000L) / 24000.0 - 0.25) % 1.0;
        if (d < 0) d += 1.0;
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0F;
    }

    // ---------------------------------------------------------------- the rest

    public class_1928 method_8450() { return gameRules; }

    public class_5321<class_1937> method_27983() { return key; }

    public class_8109 method_48963() {
        if (damageSources == null) damageSources = new class_8109();
        return damageSources;
    }

    /** playSound at a point: recorded (no audio). */
    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch, boolean useDistance) {
        recordSound(null, x, y, z, sound, category, volume, pitch);
    }

    /** playSound heard by everyone but the given player: recorded (no audio). */
    public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) {
        recordSound(except, x, y, z, sound, category, volume, pitch);
    }

    @Override
    public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {
        recordSound(except, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, sound, category, volume, pitch);
    }

    void recordSound(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) {
        String rec = String.format("%s %s at %.1f %.1f %.1f vol %.2f pitch %.2f", sound, category, x, y, z, volume, pitch);
        synchronized (soundLog) {
            soundLog.add(rec);
            if (soundLog.size() > 256) soundLog.remove(0);
        }
        LOG.debug("sound {}", rec);
    }

    /** addParticle: recorded (no pixels). */
    @Override
    public void method_8406(class_2394 effect, double x, double y, double z, double vx, double vy, double vz) {
        LOG.debug("particle {} at {} {} {} velocity {} {} {}", effect, x, y, z, vx, vy, vz);
    }

    /**
     * Fixed at NORMAL, where the game reads the difficulty from the world's properties.
     */
    @Override public class_1267 method_8407() { return class_1267.NORMAL; }

    /** getServer: none for a world that is not a server's. */
    @Override public net.minecraft.server.MinecraftServer method_8503() { return null; }

    @Override public class_5455 method_30349() { return class_7923.registryManager(); }

    /** A client world schedules no ticks (the server runs them). */
    @Override public void method_39279(class_2338 pos, class_2248 block, int delay) {}

    @Override public void method_39281(class_2338 pos, class_3611 fluid, int delay) {}

    @Override
    public List<? extends class_1657> method_18456() {
        List<class_1657> out = new ArrayList<>();
        for (class_1297 e : entityList()) if (e instanceof class_1657 p && !p.method_31481() && p.method_37908() == this) out.add(p);
        return out;
    }

    @Override public void close() {}

    @Override public String toString() { return getClass().getSimpleName() + "[" + key.method_29177() + "]"; }
}
