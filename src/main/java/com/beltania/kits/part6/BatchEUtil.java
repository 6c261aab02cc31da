package com.beltania.kits.part6;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.Hitbox;
import com.beltania.net.Net;
import com.beltania.net.Payloads;
import com.beltania.npc.Sides;
import com.beltania.registry.ModBlocks;
import com.beltania.registry.ModEntities;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3489;
import net.minecraft.class_3922;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_5134;
import net.minecraft.class_6880;
import net.minecraft.class_8103;

/**
 * Shared helpers for the Batch E kits.
 * Package-private static methods and classes.
 */
final class BatchEUtil {

    private BatchEUtil() {}

    /** Shorthand for a BeltaNia id. */
    static class_2960 id(String path) { return BeltaNia.id(path); }

    /** Ticks to a "N.Ns" label. */
    static String secs(int ticks) { return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0); }

    /** The runtime of {@code e}, or null. */
    static StandRuntime runtime(class_1309 e) { return e == null ? null : StandManager.get(e); }

    /** Allies are same-team players. */
    static boolean teammate(class_1309 user, class_1309 e) {
        // Only players count as allies, and only when the user has a team, so a team-less user
        // treats every player as a possible foe.
        if (e instanceof class_1657 && e != user && e.method_5805() && user.method_5781() != null && user.method_5722(e)) return true;
        return false;
    }

    /** A valid enemy: alive, not a sand figure or armor stand, not a spectator player, not an
     *  ally and not shielded. */
    static boolean foe(class_1309 user, class_1309 e) {
        if (e == null || e == user || !e.method_5805() || e.method_31481()) return false;
        if (e instanceof SandFigureEntity || e instanceof class_1531) return false;
        if (e instanceof class_1657 pl && pl.method_7325()) return false;
        return !teammate(user, e) && !Sides.shielded(user, e);
    }

    /** Best enemy inside {@code range} of {@code from} within {@code coneDeg} of {@code look},
     *  with line of sight. Players preferred over NPCs; closer/more central wins. */
    static class_1309 findTarget(StandRuntime rt, class_243 from, class_243 look, double range, double coneDeg) {
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, from, range)) {
            if (!foe(rt.p, e)) continue;
            class_243 to = e.method_5829().method_1005().method_1020(from);
            double dist = to.method_1033();
            // A foe centred on the origin has no direction; skipping it avoids normalising a zero
            // vector into NaN.
            if (to.method_1027() < 1.0E-6) continue;
            // The dot product is clamped to [-1, 1] because rounding can push it just outside
            // acos's domain and yield NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1.0,
                    Math.min(1.0, to.method_1029().method_1026(look.method_1029())))));
            if (ang > coneDeg) continue;
            if (!Hitbox.los(rt.level(), from, e.method_5829().method_1005(), rt.p)) continue;
            // Lower score wins: half a degree off-axis counts like one block of distance, and a
            // non-player pays a flat 6-block penalty, so a player 10 blocks out on-axis (10) beats
            // an NPC 5 blocks out at 4 degrees (5 + 2 + 6 = 13).
            double score = ang * 0.5 + dist + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /** {@link #findTarget} from the owner's eye along their look. */
    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        return findTarget(rt, rt.p.method_33571(), rt.look(), range, coneDeg);
    }

    /** Send the owner a target's per-slot cooldowns to read. */
    static void intel(StandRuntime rt, class_1309 target, int ticks) {
        StandRuntime ort = StandManager.get(target);
        if (ort == null) return;
        int n = Slot.VALUES.length;
        int[] left = new int[n];
        for (int i = 0; i < n; i++) left[i] = ort.cooldownLeft(Slot.VALUES[i]);
        ServerPlayNetworking.send(rt.p, new Payloads.Intel(target.method_5628(),
                ort.kit.id, left, ticks));
    }

    /** Cap one of the owner's cooldowns to {@code ticks}. */
    static void shortCooldown(StandRuntime rt, Slot own, int ticks) {
        // Only ever shortens: a cooldown already at or below the cap is left as is.
        if (rt.cooldownLeft(own) > ticks) rt.setCooldown(own, ticks);
    }

    /** Bounce a cast: show why, spend a short cooldown. */
    static void refuse(StandRuntime rt, Slot own, String why, int ticks) {
        rt.deny(why);
        // Only ever lengthens, so a refusal never cuts short a longer cooldown already running.
        if (rt.cooldownLeft(own) < ticks) rt.setCooldown(own, ticks);
    }

    /** Kit cue to players within {@code radius} of {@code at}. */
    static void cueAround(class_3218 level, class_243 at, double radius, int kind,
                          double x, double y, double z, int entityId) {
        for (class_3222 p : level.method_18456()) {
            if (p.method_19538().method_1025(at) <= radius * radius)
                Net.cue(p, kind, x, y, z, entityId);
        }
    }

    /** Kit cue to {@code e} if it is a connected player. */
    static void cueTo(class_1309 e, int kind, double x, double y, double z, int entityId) {
        // Disconnected players are skipped so no cue goes to a closed connection.
        if (e instanceof class_3222 sp && !sp.method_14239())
            Net.cue(sp, kind, x, y, z, entityId);
    }

    /** Blocks unsafe to stand in or on: lava, fire, magma, campfires, sweet berry bush, cactus,
     *  powder snow. */
    static boolean hazard(class_2680 s) {
        return s.method_26227().method_15767(class_3486.field_15518) || s.method_26164(class_3481.field_21952)
                || s.method_27852(class_2246.field_10092) || s.method_26164(class_3481.field_23799)
                || s.method_27852(class_2246.field_16999) || s.method_27852(class_2246.field_10029)
                || s.method_27852(class_2246.field_27879);
    }

    /** Whether a collision block is solid terrain to land on. */
    static boolean solid(class_3218 level, class_2338 p) {
        return !level.method_8320(p).method_26220(level, p).method_1110();
    }

    /** Whether {@code feet} is a safe place to stand: no hazard at the feet or head, and solid
     *  ground within 4 blocks below with no hazard on the way down. */
    static boolean safeAt(class_3218 level, class_243 feet) {
        // The 0.05 lift keeps a position resting exactly on a block top from flooring into the
        // block below.
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // The bottom two world layers are refused outright, so nothing stands on or just above the
        // lowest Y.
        if (at.method_10264() <= level.method_31607() + 1) return false;             // void / bad Y
        if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
        // Scan down up to 4 blocks: the first solid block is the ground
        for (int dy = 1; dy <= 4; dy++) {
            class_2338 p = at.method_10087(dy);
            // Scanning stops before leaving the world instead of reading below its bottom.
            if (p.method_10264() < level.method_31607()) return false;
            class_2680 s = level.method_8320(p);
            if (hazard(s)) return false;           // lava/fire at any touched level: never stand near it
            if (!s.method_26220(level, p).method_1110()) return true;
        }
        return false;                              // no ground within reach
    }

    /** Walk {@code from} along {@code dir} in small steps; the distance (<= {@code max}) before
     *  the path leaves safe standing ground (tower/ravine/hazard). Handles step-ups: a one-block
     *  ledge directly ahead at foot level lets the walker climb if the head block above is clear. */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        // A vertical or zero direction has no horizontal part to walk, so the distance is 0.
        if (d.method_1027() < 1.0E-6 || max <= 0) return 0;
        d = d.method_1029();
        double ok = 0, s = 0.5;
        // The small epsilon lets the last half-block step land exactly on max despite float drift;
        // steps are 0.5 blocks, so results are multiples of 0.5.
        for (; s <= max + 1.0E-6; s += 0.5) {
            class_243 p = from.method_1019(d.method_1021(s));
            class_243 feet = p;
            class_2338 head = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            if (solid(level, head)) {                       // step-up: climb if the block above is clear
                class_2338 up = head.method_10084();
                if (solid(level, up)) break;                // a real wall: stop
                feet = new class_243(p.field_1352, up.method_10264(), p.field_1350);       // stand on top of the ledge
            }
            if (safeAt(level, feet)) ok = s; else break;
        }
        // Clamped because the final half-step may overshoot a max that is not a multiple of 0.5.
        return Math.min(ok, max);
    }

    /** How far {@code e} can be pushed along {@code dir} (up to {@code blocks}) without leaving
     *  safe ground. Returns the full distance on open ground, else a reduced one. */
    static double safePush(class_1309 e, class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0;
        // Scan a bit past the push distance.
        double reach = blocks * 1.3 + 1.0;
        double safe = safeDistance(level, e.method_19538(), dir, reach);
        // Within half a block of the full scan means nothing stopped the walk, so the whole push
        // is allowed.
        if (safe + 0.5 > reach) return blocks;                // open ground all the way: unrestricted
        // Maps the safe scan back to push length with a one-block margin; safe = 4.0 gives (4 - 1)
        // / 1.3 ≈ 2.3 blocks, and anything under 1.0 gives 0.
        return Math.max(0, Math.min(blocks, (safe - 1.0) / 1.3));
    }

    /** A safe standing spot AT {@code want}'s column: the air cell with solid ground directly
     *  under, scanning from one block above down to three below. Returns the feet position or null. */
    static class_243 standAt(class_3218 level, class_243 want) {
        // Tries one block above first, so a spot on a small ledge beats dropping down; gives up
        // three blocks below.
        for (int dy = 1; dy >= -3; dy--) {
            class_2338 p = class_2338.method_49637(want.field_1352, want.field_1351 + 0.05 + dy, want.field_1350);
            if (solid(level, p) || solid(level, p.method_10084())) continue;
            if (!solid(level, p.method_10074())) continue;
            // Feet sit on the top face of the ground's collision shape, so slabs and other partial
            // blocks give a fractional Y.
            class_243 feet = new class_243(want.field_1352, p.method_10074().method_10264()
                    + level.method_8320(p.method_10074()).method_26220(level, p.method_10074())
                        .method_1105(class_2350.class_2351.field_11052), want.field_1350);
            if (safeAt(level, feet)) return feet;
        }
        return null;
    }

    /** {@code at} snapped to a landable floor point (near its Y, else unchanged) — so a helper
     *  entity doesn't spawn floating over a ravine/void. */
    static class_243 floor(class_3218 level, class_243 at) {
        double y = SceneDressing.floorY(level, at.field_1352, at.field_1351 + 0.5, at.field_1350);
        // A NaN floor height means no floor was found nearby, and the point is kept unchanged.
        return Double.isNaN(y) ? at : new class_243(at.field_1352, y, at.field_1350);
    }

    /** Floor point along the owner's look at up to range (a miss falls back to a point
     *  {@code fallback} blocks ahead along the flat look). */
    static class_243 aimFloor(StandRuntime rt, double range, double fallback) {
        var r   = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        // A missed ray falls back to a flat forward point from the feet rather than the eye, so
        // the floor snap starts near ground height.
        class_243 at = r.method_17783() == class_239.class_240.field_1333
                ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback)) : r.method_17784();
        return floor(rt.level(), at.method_1031(0, 0.05, 0));
    }

    /** Whether any valid foe stands within {@code r} of {@code at}. */
    static boolean foeOn(StandRuntime rt, class_243 at, double r) {
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at.method_1031(0, 0.5, 0), r))
            if (foe(rt.p, e)) return true;
        return false;
    }

    /** Move {@code e} horizontally along {@code dir} but stop before any hole/wall: without this
     *  a shoved victim walks straight off a cliff. No-op if the very first step is already unsafe. */
    static void safeMove(class_1309 e, class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof class_3218 level)) return;
        double d = safeDistance(level, e.method_19538(), dir, blocks);
        // Under half a block means even the first step is unsafe, so the victim is not moved at
        // all.
        if (d < 0.5) return;
        class_243 f = new class_243(dir.field_1352, 0, dir.field_1350).method_1029();
        // Speed scales with the safe distance and is capped at 1.2; 2 blocks gives 0.64.
        class_243 v = f.method_1021(Math.min(1.2, d * 0.32));
        // At least a small upward velocity lifts the victim so ground friction does not swallow
        // the shove, and an existing upward motion is kept.
        e.method_18800(v.field_1352, Math.max(e.method_18798().field_1351, 0.12), v.field_1350);
        // Marks the velocity change so it is sent to clients.
        e.field_6037 = true;
        // Fall damage is waived for 30 ticks past now, never shortening a longer waiver already
        // set.
        Status.of(e).noFallUntil = Math.max(Status.of(e).noFallUntil, StandManager.now() + 30);
    }

    // ==================== Attribute modifiers ===================================================

    /** Add-or-refresh a named modifier on {@code e}'s attribute (no-op if no instance). */
    static void modifier(class_1309 e, class_6880<class_1320> attr, class_2960 id, double amount,
                         class_1322.class_1323 op) {
        class_1324 a = e.method_5996(attr);
        if (a == null) return;
        class_1322 cur = a.method_6199(id);
        // An amount of about zero removes the modifier instead of storing a no-op one.
        if (Math.abs(amount) < 1.0E-5) {                       // remove
            if (cur != null) a.method_6200(id);
            return;
        }
        // An unchanged amount returns early so the attribute is not rebuilt every tick; a changed
        // operation alone does not refresh it.
        if (cur != null && Math.abs(cur.comp_2449() - amount) < 1.0E-4) return;  // unchanged
        // Removed before adding because the attribute keeps only one modifier per id.
        a.method_6200(id);
        a.method_26835(new class_1322(id, amount, op));
    }

    /** Remove a named modifier. */
    static void unmodify(class_1309 e, class_6880<class_1320> attr, class_2960 id) {
        class_1324 a = e.method_5996(attr);
        if (a != null) a.method_6200(id);
    }

    /** Set/clear the kit's shared speed slow (-frac to 0). */
    static void slow(class_1309 e, class_2960 id, double amount) {
        // The amount is clamped to [-0.45, 0], so this can only slow, by at most 45%, and 0 clears
        // it.
        modifier(e, class_5134.field_23719, id, Math.max(-0.45, Math.min(0, amount)),
                class_1322.class_1323.field_6331);
    }

    // ==================== Warmth ================================================================

    /** Whether {@code e} is "warm": on fire, in lava, recently heated or burned, or near lava,
     *  fire, magma, Stand fire, a lit campfire or a few other warm blocks. */
    static boolean warm(class_1309 e, int now) {
        if (e.method_5809() || e.method_5771()) return true;
        Status st = Status.peek(e);
        if (st != null && (st.heat > 0 || now < st.burnUntil)) return true;
        // Block warmth around the feet.
        class_1937 level = e.method_37908();
        class_2338 c = e.method_24515();
        // Scans a 5x3x5 box around the block at the feet, one layer below to one above.
        for (class_2338 p : class_2338.method_10097(c.method_10069(-2, -1, -2), c.method_10069(2, 1, 2))) {
            class_2680 s = level.method_8320(p);
            if (s.method_26164(class_3481.field_21952) || s.method_27852(class_2246.field_10092)
                    || s.method_26227().method_15767(class_3486.field_15518)
                    || s.method_27852(class_2246.field_10336) || s.method_27852(class_2246.field_10099)
                    || s.method_27852(class_2246.field_16541) || s.method_27852(ModBlocks.STAND_FIRE)) return true;
            // Campfires count only when lit; the property check comes first so a block without it
            // is never read for it.
            if (s.method_26164(class_3481.field_23799) && s.method_28498(class_3922.field_17352)
                    && s.method_11654(class_3922.field_17352)) return true;
        }
        return false;
    }

    /** Kit cue kinds. */
    static final int CUE_ROLE_START  = 640, CUE_ROLE_END = 641;
    static final int CUE_JAIL_START  = 642, CUE_JAIL_END = 643, CUE_FROST = 644;

    // ==================== Temporary cooldown seals ==============================================

    /** Record of one seal for clean restore. */
    static final class Seal {
        final class_1657 owner; final StandRuntime ort; final Slot slot;
        final int prevUntil, prevTotal, setUntil;
        Seal(class_1657 owner, StandRuntime ort, Slot slot, int prevUntil, int prevTotal, int setUntil) {
            this.owner = owner; this.ort = ort; this.slot = slot;
            this.prevUntil = prevUntil; this.prevTotal = prevTotal; this.setUntil = setUntil;
        }
    }

    /**
     * Seal {@code ort}'s {@code s} for up to {@code ticks} — but never ADD time to a slot
     * that's already sealed LONGER than that. Returns the ticks the seal actually applied
     * (0 if refused).
     */
    static int seal(StandRuntime ort, Slot s, int ticks, List<Seal> out) {
        if (ort == null || ort.kit.move(s) == null) return 0;
        int now = StandManager.now();
        // The target's status may shorten or cancel the seal; t is the length actually applied.
        int t = Status.of(ort.p).sealTicks(now, ticks);
        if (t <= 0) return 0;                          // no seal applies
        int i = s.ordinal();
        // A cooldown already at least t long is left alone and not recorded, so unseal never
        // touches it.
        if (ort.cooldownLeft(s) >= t) return t;        // already sealed at least this long
        // The prior cooldown values are captured before setCooldown overwrites them.
        Seal rec = new Seal(ort.p, ort, s, ort.cooldownUntil[i], ort.cooldownTotal[i], now + t);
        ort.setCooldown(s, t);
        if (out != null) out.add(rec);
        return t;
    }

    /** Restore the real pre-seal cooldown values (only on slots the seal still owns). */
    static void unseal(List<Seal> seals) {
        int now = StandManager.now();
        for (int k = seals.size() - 1; k >= 0; k--) {
            Seal s = seals.get(k);
            StandRuntime cur = StandManager.get(s.owner);
            // A runtime replaced since sealing means the Stand changed, so its cooldowns are not
            // restored.
            if (cur == null || cur != s.ort) continue;            // swapped Stand: skip
            int i = s.slot.ordinal();
            // A cooldown end that differs from the seal's end means something else set it since,
            // so it is kept.
            if (cur.cooldownUntil[i] != s.setUntil) continue;     // re-cast/changed since: leave it
            // An old end already in the past is restored as now, so the slot comes back ready.
            cur.cooldownUntil[i] = Math.max(now, s.prevUntil);
            // The total is kept at 1 or more so it never becomes zero.
            cur.cooldownTotal[i] = Math.max(1, s.prevTotal);
        }
        // The list is emptied so a second call restores nothing twice.
        seals.clear();
    }

    // ==================== Impact projectiles + hurtbox shields ==================================

    /** A Stand projectile that remembers where it hit a block or entity. */
    static final class ImpactShot extends StandProjectileEntity {
        final int firedBy;
        boolean impacted; class_243 impactAt;
        ImpactShot(class_1937 level, int firedBy) { super(ModEntities.STAND_PROJECTILE, level); this.firedBy = firedBy; }
        @Override protected void method_7454(class_3966 hit) {
            // Impacts are recorded only server-side and only while still owned by the firing
            // entity, so a shot that changed owner does not report.
            if (!method_37908().field_9236 && ownerId() == firedBy) {
                impacted = true; impactAt = hit.method_17784();
            }
            super.method_7454(hit);
        }
        @Override protected void method_24920(class_3965 hit) {
            if (!method_37908().field_9236 && ownerId() == firedBy) {
                impacted = true; impactAt = hit.method_17784();
            }
            super.method_24920(hit);
        }
        /** True iff the FIRING Stand's shot has stopped: block/entity impact OR this shot's own
         *  lifetime ending. */
        boolean endedNaturally() { return ownerId() == firedBy && (impacted || life <= 0); }
        /**
         * Without a recorded impact the current position stands in as the end point.
         */
        class_243 endPos() { return impacted && impactAt != null ? impactAt : method_19538(); }
    }

    /** Hit callback for a hurtbox. */
    interface Struck { void struck(class_1309 target, int tags); }

    /** Create a shot set up from the owner and return it so the caller can track THIS exact
     *  projectile's landing point. */
    static ImpactShot shot(StandRuntime rt, String visual, float damage, int stun) {
        ImpactShot p = new ImpactShot(rt.level(), rt.p.method_5628());
        p.setup(rt.p, visual, damage, stun);
        return p;
    }

    /**
     * An invisible, gravity-free hurtbox SHIELD: a SandFigureEntity that never lifetime-expires,
     * never takes damage, and reports each valid hit to its listener with tag bits.
     */
    static final class Hurtbox extends SandFigureEntity {
        Struck listener;
        Hurtbox(class_1937 level) { super(ModEntities.SAND_FIGURE, level); }
        @Override public boolean method_5643(class_1282 source, float amount) {
            if (method_37908().field_9236 || method_31481()) return false;
            class_1297 by = source.method_5529();
            // Hits without a living attacker, or from the shield's own owner, are ignored.
            if (!(by instanceof class_1309 le) || by.method_5628() == ownerId()) return false;
            if (by instanceof Hurtbox) return false;             // never stack shields on shields
            // The shield uses the same contact filter as other hitboxes.
            if (!Hitbox.valid(le, this)) return false;
            int tags = 0;
            // Bit 4 marks fire damage, or a direct hit from a burning attacker.
            if (source.method_48789(class_8103.field_42246) || (le.method_5809() && source.method_5526() == le))
                tags |= 4;
            if (source.method_5526() == le) {
                class_1799 held = le.method_6047();
                // Bit 1024 marks a direct hit made while holding an item in either of two item
                // tags.
                if (held.method_31573(class_3489.field_42611) || held.method_31573(class_3489.field_42612)) tags |= 1024;
            }
            if (listener != null) listener.struck(le, tags);
            // Always reports no damage taken, so the shield is never hurt or removed by hits.
            return false;                                        // never breaks
        }
        /**
         * Life is reset every tick before the parent tick runs, so the lifetime never runs out.
         */
        @Override public void method_5773() { life = 1000000; super.method_5773(); }   // immortal
    }

    /** Spawn a hurtbox shield at {@code at}: scaled by {@code size}, invisible, silent,
     *  gravity-free, owner-tagged, reporting hits to {@code listener}. */
    static Hurtbox hurtbox(StandRuntime rt, class_243 at, float size, Struck listener) {
        Hurtbox h = new Hurtbox(rt.level());
        h.setup(rt.p, 2, "");
        h.method_5808(at.field_1352, at.field_1351, at.field_1350, 0, 0);
        h.method_5875(true);
        h.method_5648(true);
        h.method_5803(true);
        class_1324 a = h.method_5996(class_5134.field_47760);
        // Sets the base value of the scale attribute to size.
        if (a != null) a.method_6192(size);
        h.listener = listener;
        rt.level().method_8649(h);
        return h;
    }

    /** Remove a hurtbox (idempotent). */
    static void removeHurtbox(Hurtbox h) {
        // Skips shields already removed, so repeated calls are harmless.
        if (h != null && !h.method_31481()) h.method_31472();
    }
}
