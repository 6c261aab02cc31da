package com.beltania.time;

import com.beltania.combat.Combat;
import com.beltania.config.ArenaConfig;
import com.beltania.net.Payloads;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class TimeEngine {
    /**
     * Ids start at 1 and are never reused within a run; TimeFields.put replaces a field only when
     * the ids match.
     */
    private static int nextId = 1;
    /** Set while {@link #releaseBuffers} re-applies buffered damage, so the gate lets it through. */
    private static boolean releasing = false;
    /** Projectile-grace override set by {@link #withGrace}, or -1 for the live config value. */
    private static int graceOverride = -1;

    /**
     * Runs {@code spawn} with the projectile-grace window set to {@code ticks}; outside it the
     * live {@code projectileGraceTicks} config value applies.
     */
    public static void withGrace(int ticks, Runnable spawn) {
        // The previous value is restored, not -1, so nested withGrace calls unwind correctly even
        // when spawn throws.
        int old = graceOverride;
        graceOverride = ticks;
        try {
            spawn.run();
        } finally {
            graceOverride = old;
        }
    }

    /** A frozen entity's accumulated incoming damage + momentum. */
    private static final class Buffer {
        float damage;
        class_1282 lastSource;
        /**
         * Knockback starts at the zero vector so the first push can be added without a null check.
         */
        class_243 knockback = class_243.field_1353;
        int hits;
    }

    /** Decides which other players in a new field count as movers. */
    public interface MoverRule {
        /** Ticks of mover status to grant, or 0 if this player is not a mover. */
        int moverTicks(class_3222 player);
    }

    private static final Int2ObjectOpenHashMap<Buffer> BUFFERS = new Int2ObjectOpenHashMap<>();
    private static final List<int[]> DIRTY = new ArrayList<>();

    private TimeEngine() {}

    /** Starts a time-stop field centered on {@code owner}. */
    public static TimeField startStop(class_3222 owner, int ticks, MoverRule extraMovers) {
        class_3218 level = owner.method_51469();
        ArenaConfig c = ArenaConfig.get();
        // The centre is fixed at the owner's position when cast; the field does not follow the
        // owner.
        TimeField f = new TimeField(nextId++, TimeField.Kind.STOP, owner.method_5628(),
                owner.method_23317(), owner.method_23318(), owner.method_23321(), c.timeStopRadius, ticks);
        // Other players inside the field may be granted mover status.
        for (class_3222 other : level.method_18456()) {
            if (other == owner || !f.contains(other)) {
                continue;
            }
            int t = extraMovers.moverTicks(other);
            if (t > 0) {
                // This stores a raw tick count, whereas grantMover stores age + ticks; here the
                // field's age is still 0, so both mean the same thing.
                f.moverUntil.put(other.method_5628(), t);
            }
        }
        // The field is registered before it is broadcast, so clients never hear of a field that
        // the server gates do not apply.
        TimeFields.put(level, f);
        broadcast(level, Payloads.TimeFieldSync.of(f));
        broadcast(level, new Payloads.Cue(0, owner.method_23317(),
                owner.method_23318(), owner.method_23321(), owner.method_5628()));
        return f;
    }

    /** Grants mover (cancellation) status to an entity inside a time-stop field; true if it was inside one. */
    public static boolean grantMover(class_1297 e, int ticks) {
        if (!(e.method_37908() instanceof class_3218 level)) {
            return false;
        }
        TimeField f = TimeFields.freezingField(e);
        if (f == null) {
            return false;
        }
        f.moverUntil.put(e.method_5628(), f.age + ticks);
        broadcast(level, Payloads.TimeFieldSync.of(f));
        return true;
    }

    /** Ends a field now (duration elapsed or caster gone). */
    public static void endField(class_3218 level, TimeField f) {
        TimeFields.remove(level, f.id);
        broadcast(level, new Payloads.TimeFieldRemove(f.id));
        if (f.kind == TimeField.Kind.STOP) {
            broadcast(level, new Payloads.Cue(1, f.x, f.y, f.z, f.ownerId));
            // Releasing buffers happens after removal, so isFrozen no longer sees this field;
            // entities still inside another stop field stay buffered.
            releaseBuffers(level);
        }
    }

    public static void endFieldsOwnedBy(class_3218 level, int ownerId) {
        // The list is copied because endField removes from the live list.
        for (TimeField f : new ArrayList<>(TimeFields.get(level))) {
            if (f.ownerId == ownerId) {
                endField(level, f);
            }
        }
    }

    public static TimeField fieldOwnedBy(class_3218 level, int ownerId) {
        for (TimeField f : TimeFields.get(level)) {
            if (f.ownerId == ownerId) {
                return f;
            }
        }
        return null;
    }

    // -- Per-tick: age fields, expire them, and sync fields marked dirty.

    /** Ages every field, ends expired or ownerless ones, and releases leftover buffers. Call once per level tick. */
    public static void tick(class_3218 level) {
        List<TimeField> list = TimeFields.get(level);
        if (list.isEmpty()) {
            if (!BUFFERS.isEmpty()) {
                // This releases buffers left over when a field vanished without going through
                // endField, for example after TimeFields.clear.
                releaseBuffers(level); // nothing frozen anymore: safe to let everything go
            }
            return;
        }
        for (TimeField f : new ArrayList<>(list)) {
            f.age++;
            f.ticksLeft--;
            class_1297 owner = level.method_8469(f.ownerId);
            // An owner that is missing, removed or dead ends its fields on the same tick.
            boolean ownerGone = owner == null || owner.method_31481() || !owner.method_5805();
            if (f.ticksLeft <= 0 || ownerGone) {
                endField(level, f);
            }
        }
        // Dirty fields are flushed after expiry, so a field that just ended is not synced again
        // because byId returns null.
        flushDirty(level);
    }

    /**
     * A projectile loaded in a level: if it is inside a stop field in which its owner is a mover,
     * grant it a flight grace window.
     */
    public static void onEntityLoad(class_1297 e, class_3218 level) {
        if (!(e instanceof class_1676 projectile)) {
            return;
        }
        List<TimeField> list = TimeFields.get(level);
        if (list.isEmpty()) {
            return;
        }
        class_1297 owner = projectile.method_24921();
        for (TimeField f : list) {
            if (f.kind != TimeField.Kind.STOP || !f.contains(e) || owner == null
                    || !f.isMover(owner.method_5628())) {
                continue;
            }
            int grace = graceOverride >= 0 ? graceOverride : ArenaConfig.get().projectileGraceTicks;
            // Grace is stored as an absolute age; with grace 5 at age 20 the projectile moves
            // until age 25.
            f.graceUntil.put(e.method_5628(), f.age + grace);
            markDirty(f.id);
        }
    }

    // -- Dirty tracking: grace changes are re-synced to clients on the next tick.

    private static void markDirty(int fieldId) {
        // A linear scan is used to avoid duplicates; the list holds at most one entry per field
        // changed this tick.
        for (int[] d : DIRTY) {
            if (d[0] == fieldId) {
                return;
            }
        }
        DIRTY.add(new int[] {fieldId});
    }

    private static void flushDirty(class_3218 level) {
        if (DIRTY.isEmpty()) {
            return;
        }
        for (int[] d : DIRTY) {
            TimeField f = TimeFields.byId(level, d[0]);
            if (f != null) {
                broadcast(level, Payloads.TimeFieldSync.of(f));
            }
        }
        DIRTY.clear();
    }

    // -- Gates (called from the entity mixins while frozen).

    public static boolean shouldBuffer(class_1309 e) {
        // The releasing flag lets releaseBuffers' own method_5643 call bypass buffering;
        // client-side levels never buffer.
        return !releasing && !e.method_37908().field_9236 && TimeFields.isFrozen(e);
    }

    public static void bufferDamage(class_1309 e, class_1282 source, float amount) {
        Buffer b = BUFFERS.computeIfAbsent(e.method_5628(), id -> new Buffer());
        // The multiplier is applied per hit when buffered, so a config change during a stop
        // affects only later hits.
        b.damage += amount * ArenaConfig.get().timeStopDamageMultiplier;
        // Only the last source is kept, so the whole total is released as if dealt by that source.
        b.lastSource = source;
        b.hits++;
    }

    public static void bufferKnockback(class_1309 e, class_243 push) {
        Buffer b = BUFFERS.computeIfAbsent(e.method_5628(), id -> new Buffer());
        b.knockback = b.knockback.method_1019(push);
    }

    /** Releases buffered damage/momentum onto entities that are no longer frozen. */
    private static void releaseBuffers(class_3218 level) {
        if (BUFFERS.isEmpty()) {
            return;
        }
        releasing = true;
        try {
            ObjectIterator<Int2ObjectMap.Entry<Buffer>> it = BUFFERS.int2ObjectEntrySet().fastIterator();
            // Removals are deferred until after iteration so the fast iterator is not invalidated.
            List<Integer> done = new ArrayList<>();
            while (it.hasNext()) {
                var entry = it.next();
                class_1297 e = level.method_8469(entry.getIntKey());
                // Entities loaded in no level are dropped, and their buffer is lost; entities in
                // another level keep theirs until that level releases them.
                if (e == null) {
                    if (!loadedElsewhere(level, entry.getIntKey())) {
                        done.add(entry.getIntKey());
                    }
                    continue;
                }
                if (!(e instanceof class_1309 living) || TimeFields.isFrozen(living)) {
                    continue; // still frozen — keep buffering
                }
                Buffer b = entry.getValue();
                done.add(entry.getIntKey());
                float dmg = b.damage;
                // Cap the released damage on a player victim.
                if (living instanceof class_1657) {
                    // For example, with max health 20 and a cap fraction of 0.5, released damage
                    // is at most 10.
                    dmg = Math.min(dmg, living.method_6063()
                            * ArenaConfig.get().timeStopReleaseCapFractionOfMaxHealth);
                }
                StandRuntime rt = StandManager.get(living);
                // An active custom guard blocks the release entirely.
                boolean dome = rt != null && rt.kit.customGuard()
                        && rt.action != null && rt.actionSlot == Slot.GUARD;
                if (dome) {
                    dmg = 0;
                }
                if (dmg > 0 && b.lastSource != null) {
                    // Without clearing the i-frames, a hit taken just before release would absorb
                    // the buffered total.
                    living.field_6008 = 0; // clear i-frames so the release lands
                    boolean prev = Combat.applying;
                    // Combat.applying is restored to its previous value, not false, so an
                    // enclosing application stays marked.
                    Combat.applying = true;
                    try {
                        living.method_5643(b.lastSource, dmg);
                    } finally {
                        Combat.applying = prev;
                    }
                }
                if (b.knockback.method_1027() > 1.0E-4) {
                    class_243 kb = b.knockback;
                    double len = kb.method_1033();
                    if (len > 3.0) {
                        kb = kb.method_1021(3.0 / len); // cap the knockback length at 3
                    }
                    living.method_24830(false);
                    living.method_18799(living.method_18798()
                            .method_1031(kb.field_1352, Math.max(0.15, kb.field_1351), kb.field_1350));
                    living.field_6037 = true;
                }
            }
            for (int id : done) {
                BUFFERS.remove(id);
            }
        } finally {
            releasing = false;
        }
    }

    private static boolean loadedElsewhere(class_3218 level, int id) {
        for (class_3218 other : level.method_8503().method_3738()) {
            if (other != level && other.method_8469(id) != null) {
                return true;
            }
        }
        return false;
    }

    /** Drops buffer state for an entity that is going away without ever thawing. */
    public static void forget(class_1297 e) {
        // This must run on removal; otherwise a reused entity id could inherit damage later.
        BUFFERS.remove(e.method_5628());
    }

    // -- Broadcast / sync helpers.

    public static void broadcast(class_3218 level, class_8710 payload) {
        for (class_3222 p : level.method_18456()) {
            ServerPlayNetworking.send(p, payload);
        }
    }

    /** Sends every active field in the player's level to that player. */
    public static void syncAll(class_3222 player) {
        for (TimeField f : TimeFields.get(player.method_51469())) {
            ServerPlayNetworking.send(player, Payloads.TimeFieldSync.of(f));
        }
    }
}
