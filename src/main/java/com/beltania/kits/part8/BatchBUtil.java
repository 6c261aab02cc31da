/*
 * Gathers helpers the kits share: picking targets inside a view cone, ground-safety checks that
 * shorten pushes and slides, teleporting, slowing, cooldown sealing with undo, and spawning helper
 * entities and cues. The safety helpers build on each other: hazard and solid feed safeAt, safeAt
 * drives the half-block scan in safeDistance, and safePush, safe, standAt and safeSlide turn that
 * scan into an allowed distance or a landing point. seal and unseal share Seal records, so a
 * caller must keep the list seal fills and later pass it to unseal. Body figures report hits to a
 * Struck listener instead of taking damage.
 */
package com.beltania.kits.part8;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.net.Net;
import com.beltania.net.Tags;
import com.beltania.registry.ModEntities;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2709;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_8103;

/**
 * Shared helpers for the Part 8 stand kits.
 */
final class BatchBUtil {
    private BatchBUtil() {}

    static class_2960 id(String path) { return BeltaNia.id(path); }
    /**
     * Rounds up to whole seconds at 20 ticks each, so 21 ticks gives (21+19)/20 = 2 and 20 gives
     * 1; negative input gives 0.
     */
    static int wholeSecs(int ticks) { return Math.max(0, (ticks + 19) / 20); }
    /**
     * Locale.ROOT keeps the decimal point fixed, so 30 ticks always prints "1.5s"; negatives show
     * as 0.0s.
     */
    static String secs(int ticks) { return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0); }
    static void tell(class_1309 e, String msg) { if (e instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(msg), true); }
    static boolean teammate(class_1309 user, class_1309 e) { return e instanceof class_1657 && e != user && e.method_5805() && user.method_5781() != null && user.method_5722(e); }
    static boolean fighter(class_1309 e) { return e != null && e.method_5805() && !(e instanceof SandFigureEntity); }
    static boolean live(class_1297 e) { return e != null && !e.method_31481() && e.method_5805(); }

    /**
     * Scores each candidate as half its angle off the look direction plus its distance, with 6
     * added for non-players, and keeps the lowest. For example, a player 10 blocks away at 20°
     * scores 20, while a mob 5 blocks away at 10° scores 16 and wins. Returns null when nothing
     * passes the cone and line-of-sight checks.
     */
    static class_1309 findTarget(StandRuntime rt, class_243 from, class_243 look, double range, double coneDeg) {
        class_1309 best = null; double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, from, range)) {
            if (teammate(rt.p, e) || !fighter(e)) continue;
            class_243 to = e.method_5829().method_1005().method_1020(from);
            // A candidate centred on the origin has no direction, so it is skipped instead of
            // being normalised.
            if (to.method_1027() < 1.0E-6) continue;
            // The dot product is clamped to [-1, 1] because rounding can push it just outside, and
            // acos would then return NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, to.method_1029().method_1026(look.method_1029())))));
            if (ang > coneDeg || !Hitbox.los(rt.level(), from, e.method_5829().method_1005(), rt.p)) continue;
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) { return findTarget(rt, rt.p.method_33571(), rt.look(), range, coneDeg); }

    /**
     * Picks the teammate with the smallest angle from the look direction; distance only filters
     * and does not rank. bestAng starts at coneDeg, so an ally has to be strictly inside the cone.
     */
    static class_1309 allyInFront(StandRuntime rt, double range, double coneDeg) {
        class_1309 best = null; double bestAng = coneDeg; class_243 eye = rt.p.method_33571();
        for (class_1657 o : rt.level().method_18456()) {
            if (!teammate(rt.p, o) || o.method_5739(rt.p) > range) continue;
            class_243 to = o.method_5829().method_1005().method_1020(eye);
            double ang = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, to.method_1029().method_1026(rt.look().method_1029())))));
            if (ang < bestAng && Hitbox.los(rt.level(), eye, o.method_5829().method_1005(), rt.p)) { bestAng = ang; best = o; }
        }
        return best;
    }

    /**
     * Only ever shortens a cooldown: if less than ticks remains, it is left alone.
     */
    static void shortCooldown(StandRuntime rt, Slot own, int ticks) { if (rt.cooldownLeft(own) > ticks) rt.setCooldown(own, ticks); }
    /**
     * Measures horizontal speed only. If the entity has a runtime with moveVec, that vector is
     * used. Otherwise it takes the larger of the velocity and the horizontal gap between the
     * current position and the stored fields, so an entity moved by position updates with zero
     * velocity still reads as moving.
     */
    static double speedOf(class_1309 e) { StandRuntime runtime = StandManager.get(e); if (runtime != null && runtime.moveVec != null)
            return Math.sqrt(runtime.moveVec.field_1352 * runtime.moveVec.field_1352 + runtime.moveVec.field_1350 * runtime.moveVec.field_1350);
        class_243 v = e.method_18798(); double d = Math.sqrt(v.field_1352 * v.field_1352 + v.field_1350 * v.field_1350);
        double moved = Math.sqrt((e.method_23317() - e.field_6014) * (e.method_23317() - e.field_6014) + (e.method_23321() - e.field_5969) * (e.method_23321() - e.field_5969));
        return Math.max(d, moved);
    }

    static boolean hazard(class_2680 s) { return s.method_26227().method_15767(class_3486.field_15518) || s.method_26164(class_3481.field_21952)
            || s.method_27852(class_2246.field_10092) || s.method_26164(class_3481.field_23799) || s.method_27852(class_2246.field_16999) || s.method_27852(class_2246.field_10029) || s.method_27852(class_2246.field_27879); }
    static boolean solid(class_3218 level, class_2338 p) { return !level.method_8320(p).method_26220(level, p).method_1110(); }

    /**
     * True only when neither the feet block nor the one above is a hazard and ground with a
     * collision shape lies within four blocks below with no hazard before it. A drop deeper than
     * four blocks, or a spot within one block of the world's bottom, counts as unsafe. The 0.05
     * lift keeps feet that sit a hair under a block boundary from being rounded down into the
     * block beneath.
     */
    static boolean safeAt(class_3218 level, class_243 feet) {
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        if (at.method_10264() <= level.method_31607() + 1) return false;
        if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
        // Look a few blocks down for solid ground with no hazard in between.
        for (int dy = 1; dy <= 4; dy++) {
            class_2338 p = at.method_10087(dy);
            if (p.method_10264() < level.method_31607()) return false;
            class_2680 s = level.method_8320(p);
            if (hazard(s)) return false;
            if (!s.method_26220(level, p).method_1110()) return true;
        }
        return false;
    }

    /**
     * Walks the horizontal part of dir in 0.5-block steps up to max and returns the farthest step
     * that was safe, stopping at the first failure. A solid block at foot level is climbed by one
     * block unless the block above it is also solid, which counts as a wall. For example, with max
     * 2 and a hazard at the 1.5 step, the result is 1.0. A vertical or zero direction, or max ≤ 0,
     * gives 0.
     */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        if (d.method_1027() < 1.0E-6 || max <= 0) return 0;
        d = d.method_1029(); double ok = 0;
        // The small epsilon lets a step that lands exactly on max survive floating-point drift.
        for (double s = 0.5; s <= max + 1.0E-6; s += 0.5) {
            class_243 p = from.method_1019(d.method_1021(s));
            class_243 feet = p;
            class_2338 head = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            if (solid(level, head)) {
                class_2338 up = head.method_10084();
                if (solid(level, up)) break;
                feet = new class_243(p.field_1352, up.method_10264(), p.field_1350);
            }
            if (safeAt(level, feet)) ok = s; else break;
        }
        return Math.min(ok, max);
    }

    /**
     * Scans reach = blocks*1.3 + 1 ahead and shrinks the push to fit what is safe. With blocks 3,
     * reach is 4.9: the scan can clear at most 4.5, and 4.5 + 0.5 > 4.9 keeps the full 3. A scan
     * that stops at 2.5 gives (2.5 - 1)/1.3 ≈ 1.15 blocks.
     */
    static double safePush(class_1309 e, class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0;
        double reach = blocks * 1.3 + 1.0;
        double safe = safeDistance(level, e.method_19538(), dir, reach);
        if (safe + 0.5 > reach) return blocks;
        return Math.max(0, Math.min(blocks, (safe - 1.0) / 1.3));
    }

    /**
     * Changes h in place and returns the same object. With no explicit push direction, it pushes
     * away from the hit's origin.
     */
    static Hit safe(Hit h) {
        if (h.push > 0 && h.target != null) {
            class_243 dir = h.pushDir != null ? h.pushDir : h.target.method_19538().method_1020(h.origin);
            h.push = safePush(h.target, dir, h.push);
        }
        return h;
    }

    /**
     * Tries cells from one block above want down to three below and returns the first one with two
     * empty blocks and solid ground under them that also passes safeAt; null if none qualifies.
     * The feet height is the top of the ground block's collision shape, so a partial-height block
     * such as a slab places feet on its top face rather than at the next whole block.
     */
    static class_243 standAt(class_3218 level, class_243 want) {
        for (int dy = 1; dy >= -3; dy--) {
            class_2338 p = class_2338.method_49637(want.field_1352, want.field_1351 + 0.05 + dy, want.field_1350);
            if (solid(level, p) || solid(level, p.method_10084()) || !solid(level, p.method_10074())) continue;
            class_265 shape = level.method_8320(p.method_10074()).method_26220(level, p.method_10074());
            class_243 feet = new class_243(want.field_1352, p.method_10074().method_10264() + shape.method_1105(class_2350.class_2351.field_11052), want.field_1350);
            if (safeAt(level, feet)) return feet;
        }
        return null;
    }

    static class_243 floor(StandRuntime rt, class_243 at) {
        double y = SceneDressing.floorY(rt.level(), at.field_1352, at.field_1351 + 0.5, at.field_1350);
        // A NaN from floorY means no floor was found, so the point is returned unchanged.
        return Double.isNaN(y) ? at : new class_243(at.field_1352, y, at.field_1350);
    }

    static class_243 aimFloor(StandRuntime rt, double range, double fallback) {
        class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        // On a ray miss, it falls back to a point fallback blocks ahead of the feet along the flat
        // look direction.
        class_243 at = r.method_17783() == class_239.class_240.field_1333 ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback)) : r.method_17784();
        return floor(rt, at.method_1031(0, 0.05, 0));
    }

    /**
     * Returns where e may actually end up when sliding toward to: the horizontal path is cut to
     * its safe length, then standAt finds footing there, raised by any upward part of the move.
     * Blocked paths (0.01 or less) or no footing return the current position.
     */
    static class_243 safeSlide(class_1309 e, class_243 to) {
        if (!(e.method_37908() instanceof class_3218 level)) return e.method_19538();
        class_243 from = e.method_19538(); class_243 d = to.method_1020(from);
        double len = Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350);
        double ok = safeDistance(level, from, d, len);
        if (ok <= 0.01) return from;
        class_243 want = from.method_1019(new class_243(d.field_1352, 0, d.field_1350).method_1029().method_1021(ok));
        class_243 feet = standAt(level, want.method_1031(0, Math.max(0, d.field_1351), 0));
        return feet == null ? from : feet;
    }

    /**
     * Players are moved through their connection, which passes along their current yaw and pitch;
     * other entities are repositioned directly. Velocity is zeroed afterwards in both cases.
     */
    static void teleport(class_1309 e, class_243 at) {
        if (e instanceof class_3222 sp) sp.field_13987.method_14363(at.field_1352, at.field_1351, at.field_1350, sp.method_36454(), sp.method_36455());
        else e.method_5859(at.field_1352, at.field_1351, at.field_1350);
        e.method_18799(class_243.field_1353); e.field_6037 = true; e.field_6017 = 0;
    }
    /**
     * Adds degrees to the current yaw. For players this goes through their connection with the
     * listed flag set; for others, all three rotation setters are given the new yaw.
     */
    static void wrench(class_1309 e, float degrees) {
        float yaw = e.method_36454() + degrees;
        if (e instanceof class_3222 sp) sp.field_13987.method_14360(sp.method_23317(), sp.method_23318(), sp.method_23321(), yaw, sp.method_36455(),
                EnumSet.of(class_2709.field_12400, class_2709.field_12398, class_2709.field_12403));
        else { e.method_36456(yaw); e.method_5847(yaw); e.method_5636(yaw); }
    }

    /**
     * Keeps one movement modifier per id, with amount clamped to [-0.45, 0]: -0.8 becomes -0.45,
     * and any positive amount removes the modifier. The early return skips rewriting an unchanged
     * value, and the old modifier is removed before the new one is added so the same id is never
     * added twice.
     */
    static void slow(class_1309 e, class_2960 id, double amount) {
        class_1324 attribute = e.method_5996(class_5134.field_23719); if (attribute == null) return;
        double clamped = Math.max(-0.45, Math.min(0, amount));
        class_1322 cur = attribute.method_6199(id);
        if (cur != null && Math.abs(cur.comp_2449() - clamped) < 1.0E-4) return;
        attribute.method_6200(id);
        if (clamped < -1.0E-4) attribute.method_26835(new class_1322(id, clamped, class_1322.class_1323.field_6331));
    }
    static void unslow(class_1309 e, class_2960 id) {
        class_1324 attribute = e.method_5996(class_5134.field_23719);
        if (attribute != null) attribute.method_6200(id);
    }

    /**
     * Records a slot's cooldown end and total from before a seal, plus the end tick the seal
     * wrote, so unseal can tell whether something changed the slot since.
     */
    static final class Seal {
        final StandRuntime runtime; final Slot slot; final int prevUntil; final int prevTotal; final int setUntil;
        Seal(StandRuntime runtime, Slot slot, int prevUntil, int prevTotal, int setUntil) {
            this.runtime = runtime; this.slot = slot; this.prevUntil = prevUntil; this.prevTotal = prevTotal; this.setUntil = setUntil;
        }
    }

    // Puts the target's moves in the given slots on cooldown and records the previous state so unseal can restore it.
    static int seal(class_1309 target, int ticks, List<Seal> out, Slot... slots) {
        StandRuntime runtime = StandManager.get(target); if (runtime == null) return 0; int now = StandManager.now();
        // Status may change the requested duration, and a result of 0 or less means no seal. Only
        // slots that have a move and less than t remaining are set. The return value is t even
        // when no slot changed, and records are kept only when out is not null.
        int t = Status.of(target).sealTicks(now, ticks); if (t <= 0) return 0;
        for (Slot s : slots) if (runtime.kit.move(s) != null) { int i = s.ordinal();
            if (runtime.cooldownLeft(s) < t) { Seal rec = new Seal(runtime, s, runtime.cooldownUntil[i], runtime.cooldownTotal[i], now + t);
                runtime.setCooldown(s, t); if (out != null) out.add(rec); }
        }
        return t;
    }

    /**
     * Walks the list backwards so stacked seals on one slot unwind newest first: each restore
     * writes the previous end, which is the earlier seal's setUntil, so the earlier record still
     * matches. A slot is skipped if its owner is gone, the runtime was replaced, or its cooldown
     * no longer equals the sealed end. Restored ends are never in the past, and totals are at
     * least 1. The list is cleared afterwards.
     */
    static void unseal(List<Seal> seals) {
        int now = StandManager.now();
        for (int k = seals.size() - 1; k >= 0; k--) {
            Seal s = seals.get(k);
            if (s.runtime.p == null || s.runtime.p.method_14239()) continue;
            StandRuntime cur = StandManager.get(s.runtime.p); if (cur == null || cur != s.runtime) continue;
            int i = s.slot.ordinal(); if (cur.cooldownUntil[i] != s.setUntil) continue;
            cur.cooldownUntil[i] = Math.max(now, s.prevUntil);
            cur.cooldownTotal[i] = Math.max(1, s.prevTotal);
        }
        seals.clear();
    }

    /**
     * Spawns a projectile in state 2 with a very long life at the given point, so it stays until
     * moveFlier or removeFlier handles it; size is only applied when it differs from 1.
     */
    static StandProjectileEntity flier(StandRuntime rt, String visual, class_243 at, float size) {
        StandProjectileEntity p = Shots.projectile(rt, visual, 0f, 0); p.setState(2);
        p.life = 100000; p.method_5875(true); p.method_5814(at.field_1352, at.field_1351, at.field_1350); if (size != 1f) p.size(size);
        rt.level().method_8649(p); return p;
    }
    static void moveFlier(StandProjectileEntity p, class_243 at) { if (p != null && !p.method_31481()) p.method_5814(at.field_1352, at.field_1351, at.field_1350); }
    static void removeFlier(StandProjectileEntity p) { if (p != null && !p.method_31481()) p.method_31472(); }

    /**
     * Returns the first entity in the capsule from from to to, in the order Hitbox.capsule gives,
     * skipping teammates, ids in skip, and the user's own sand figures; null for zero length or no
     * match.
     */
    static class_1309 sweep(StandRuntime rt, class_243 from, class_243 to, double radius, Set<Integer> skip) {
        class_243 d = to.method_1020(from); double len = d.method_1033(); if (len < 0.0001) return null;
        for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, from, d, len, radius)) {
            if (teammate(rt.p, e) || (skip != null && skip.contains(e.method_5628()))) continue;
            if (e instanceof SandFigureEntity f && f.ownerId() == rt.p.method_5628()) continue;
            return e;
        }
        return null;
    }

    static class_243 wall(StandRuntime rt, class_243 from, class_243 to) {
        class_243 d = to.method_1020(from); double len = d.method_1033(); if (len < 0.0001) return null;
        return Hitbox.blockHit(rt.level(), from, d, len, rt.p);
    }

    static void showOthers(class_1309 on, String key, String text, int color, int ticks) {
        if (on.method_37908() instanceof class_3218 level) {
            // Compares squared distance to 48*48, so only players within 48 blocks, other than on
            // itself, receive the tag.
            for (class_3222 p : level.method_18456()) if (p != on && p.method_5858(on) < 48 * 48) Tags.showTo(p, on, key, text, color, ticks);
        }
    }
    /**
     * Clears the tag by sending empty text with colour 0 for 0 ticks to the same nearby players.
     */
    static void clearOthers(class_1309 on, String key) { showOthers(on, key, "", 0, 0); }

    static void cue(class_1309 viewer, int kind, double x, double y, double z, int entityId) {
        // Sends only to server players whose check passes, so other entities are ignored.
        if (viewer instanceof class_3222 sp && !sp.method_14239()) Net.cue(sp, kind, x, y, z, entityId);
    }
    static void prompt(class_1309 viewer, int which, int ticks) { cue(viewer, 869, which, ticks, 0, -1); }
    /**
     * Unlike cue, it sends to every player within r of at, using a squared-distance comparison.
     */
    static void cueNear(class_3218 level, class_243 at, double r, int kind, double x, double y, double z, int entityId) {
        for (class_3222 p : level.method_18456()) if (p.method_19538().method_1025(at) <= r * r) Net.cue(p, kind, x, y, z, entityId);
    }

    interface Struck { void struck(class_1309 attacker, int tags); }
    // Sand figure that never takes damage and reports hits to its listener instead.
    static final class Body extends SandFigureEntity {
        Struck listener; boolean walks; class_243 walk = class_243.field_1353;
        Body(class_1937 level) { super(ModEntities.SAND_FIGURE, level); }
        @Override public boolean method_5643(class_1282 source, float amount) {
            if (method_37908().field_9236 || method_31481()) return false;
            class_1297 direct = source.method_5529(); if (!(direct instanceof class_1309 attacker) || direct.method_5628() == ownerId()) return false;
            if (direct instanceof SandFigureEntity) return false;
            if (!Hitbox.valid(attacker, this)) return false;
            int tags = source.method_48789(class_8103.field_42246) ? 4 : 0; if (listener != null) listener.struck(attacker, tags); return false;
        }
        /**
         * Resets life every tick so the figure never expires on its own. While walking on the
         * server, it sets horizontal velocity to walk while keeping vertical velocity, and turns
         * body and head to face it: walk (0, 0, 1) gives yaw 0 and (1, 0, 0) gives -90.
         */
        @Override public void method_5773() {
            life = 1000000;
            if (walks && !method_37908().field_9236) {
                method_18800(walk.field_1352, method_18798().field_1351, walk.field_1350);
                if (walk.method_1027() > 1.0E-4) { float yaw = (float) Math.toDegrees(Math.atan2(-walk.field_1352, walk.field_1350)); method_36456(yaw); method_5847(yaw); method_5636(yaw); }
                if (field_5976 && method_24828()) method_6043();
            }
            super.method_5773();
        }
        @Override public boolean method_5747(float distance, float multiplier, class_1282 source) { return false; }
    }

    /**
     * Creates a figure owned by rt.p with the kit's id at the given point, facing the owner's yaw,
     * scales it through the attribute's base value when that attribute exists, hooks up the
     * listener and spawns it.
     */
    static Body body(StandRuntime rt, class_243 at, int kind, float scale, boolean walks, Struck listener) {
        Body figure = new Body(rt.level()); figure.setup(rt.p, kind, rt.kit.id); figure.method_5808(at.field_1352, at.field_1351, at.field_1350, rt.p.method_36454(), 0);
        figure.method_5875(!walks); figure.walks = walks; figure.noSandDust = true; figure.method_5648(true); figure.method_5803(true);
        class_1324 attribute = figure.method_5996(class_5134.field_47760);
        if (attribute != null) attribute.method_6192(scale);
        figure.listener = listener; rt.level().method_8649(figure); return figure;
    }
    /**
     * Ignores null or removed figures, then sets position and all three yaw values to yRot.
     */
    static void place(Body b, class_243 at, float yRot) { if (b == null || b.method_31481()) return; b.method_5859(at.field_1352, at.field_1351, at.field_1350); b.method_36456(yRot); b.method_5847(yRot); b.method_5636(yRot); }
    static void remove(class_1297 b) { if (b != null && !b.method_31481()) b.method_31472(); }
}
