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
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_8113;

/**
 * Shared helpers for the Part 8 kits in this package: targeting, safe push
 * clamps, slows, move sealing, flier projectiles and cue/tag broadcasts.
 */
final class BatchEUtil {

    private BatchEUtil() {}

    static class_2960 id(String path) { return BeltaNia.id(path); }

    /**
     * Rounds partial seconds up and never goes below 0: 1 tick gives 1, 20 gives 1, 21 gives 2,
     * and any tick count of -19 or less gives 0.
     */
    static int wholeSecs(int ticks) { return Math.max(0, (ticks + 19) / 20); }

    /**
     * Uses Locale.ROOT so the decimal separator is always a dot, whatever the server locale: 2.25
     * formats as "2.2" or "2.3" under half-even rounding, never "2,3".
     */
    static String one(double v) { return String.format(Locale.ROOT, "%.1f", v); }

    static void tell(class_1309 e, String msg) {
        if (e instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(msg), true);
    }

    /**
     * Only players count as teammates, and only when the user has a team; a user with no team has
     * no teammates.
     */
    static boolean teammate(class_1309 user, class_1309 e) {
        return e instanceof class_1657 && e != user && e.method_5805()
                && user.method_5781() != null && user.method_5722(e);
    }

    /**
     * Sand figures are never treated as fighters, so targeting and sweeps pass over them.
     */
    static boolean fighter(class_1309 e) { return e.method_5805() && !(e instanceof SandFigureEntity); }

    static boolean enemy(class_1309 user, class_1309 e) {
        return e != null && e != user && fighter(e) && !teammate(user, e) && Hitbox.valid(user, e);
    }

    static boolean live(class_1297 e) { return e != null && !e.method_31481() && e.method_5805(); }

    /**
     * Best enemy in a forward cone from {@code from}: sphere query, then a line-of-sight
     * check and a score that favours small angle, short distance and players.
     */
    static class_1309 findTarget(StandRuntime rt, class_243 from, class_243 look,
                                 double range, double coneDeg) {
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, from, range)) {
            if (teammate(rt.p, e) || !fighter(e)) continue;
            class_243 to = e.method_5829().method_1005().method_1020(from);
            // Skips a target whose centre coincides with the origin, since normalising a zero
            // vector would give a NaN angle.
            if (to.method_1027() < 1.0E-6) continue;
            double ang = Math.toDegrees(Math.acos(
                    Math.max(-1, Math.min(1, to.method_1029().method_1026(look.method_1029())))));
            if (ang > coneDeg || !Hitbox.los(rt.level(), from,
                    e.method_5829().method_1005(), rt.p)) continue;
            // Each degree of angle costs half a block of distance, and non-players carry a 6-point
            // penalty. A mob 3 blocks away at 10 degrees scores 3+5+6 = 14 and loses to a player 8
            // blocks away at 10 degrees, who scores 13.
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /** Eye ray shorthand. */
    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        return findTarget(rt, rt.p.method_33571(), rt.look(), range, coneDeg);
    }

    /** Lower a cooldown to at most {@code ticks} (never raise). */
    static void shortCooldown(StandRuntime rt, Slot own, int ticks) {
        if (rt.cooldownLeft(own) > ticks) rt.setCooldown(own, ticks);
    }

    // ---- Push clamps ------------------------------------------------------------

    /** A hit without any of the flags 32, 64 or 4096. */
    static boolean plainBlow(Hit hit) {
        return !hit.has(32) && !hit.has(64) && !hit.has(4096);
    }

    /** Blocks a body should never be pushed into. */
    static boolean hazard(class_2680 s) {
        return s.method_26227().method_15767(class_3486.field_15518) || s.method_26164(class_3481.field_21952)
                || s.method_27852(class_2246.field_10092) || s.method_26164(class_3481.field_23799)
                || s.method_27852(class_2246.field_16999) || s.method_27852(class_2246.field_10029)
                || s.method_27852(class_2246.field_27879);
    }

    static boolean solid(class_3218 level, class_2338 p) {
        return !level.method_8320(p).method_26220(level, p).method_1110();
    }

    /** True when a body can stand at {@code feet}: no hazard there and solid,
     *  hazard-free ground within 4 blocks below. */
    static boolean safeAt(class_3218 level, class_243 feet) {
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // Positions at or just above the world bottom are never safe.
        if (at.method_10264() <= level.method_31607() + 1) return false;
        if (hazard(level.method_8320(at))
                || hazard(level.method_8320(at.method_10084()))) return false;
        for (int dy = 1; dy <= 4; dy++) {
            class_2338 p = at.method_10087(dy);
            if (p.method_10264() < level.method_31607()) return false;
            class_2680 s = level.method_8320(p);
            if (hazard(s)) return false;
            // The first non-empty collision shape below counts as ground, and any hazard above it
            // fails the check first.
            if (!s.method_26220(level, p).method_1110()) return true; // solid ground
        }
        return false; // more than a 4-block fall
    }

    /**
     * Furthest safe horizontal travel along {@code dir}, sampled every half block,
     * stepping up at most one block. Stops at the first unsafe or blocked sample.
     */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        // Only the horizontal part of dir is used, so a steep direction still samples flat ground.
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        if (d.method_1027() < 1.0E-6 || max <= 0) return 0;
        d = d.method_1029();
        double ok = 0;
        // The 1e-6 slack lets the last half-block sample land exactly on max despite
        // floating-point drift; for max 2 it samples 0.5, 1.0, 1.5 and 2.0.
        for (double s = 0.5; s <= max + 1.0E-6; s += 0.5) {
            class_243 p = from.method_1019(d.method_1021(s));
            class_243 feet = p;
            class_2338 head = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            if (solid(level, head)) {
                class_2338 up = head.method_10084();
                // Two solid blocks stacked is a wall, so travel stops here rather than climbing.
                if (solid(level, up)) break;
                feet = new class_243(p.field_1352, up.method_10264(), p.field_1350);
            }
            if (!safeAt(level, feet)) break;
            ok = s;
        }
        // A travel of 0 means even the first half block was unsafe.
        return Math.min(ok, max);
    }

    static double safePush(class_1309 e, class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0;
        // The check looks further than the push because knockback can carry past its nominal
        // length, plus a block for the body's width. A 2-block push checks 3.6 blocks.
        double reach = blocks * 1.3 + 1.0; // margin over the nominal push
        double safe = safeDistance(level, e.method_19538(), dir, reach);
        // If almost the whole reach is clear, the push is returned untouched.
        if (safe + 0.5 > reach) return blocks;
        // Otherwise the margins are removed in reverse: with a 2-block push and 2.3 safe,
        // (2.3-1)/1.3 = 1.0 block is allowed.
        return Math.max(0, Math.min(blocks, (safe - 1.0) / 1.3));
    }

    /** Clamp a hit's push so it only carries the target over safe ground. */
    static Hit safe(Hit h) {
        if (h.push > 0 && h.target != null) {
            class_243 dir = h.pushDir != null ? h.pushDir
                    : h.target.method_19538().method_1020(h.origin != null ? h.origin
                    : h.attacker.method_19538());
            h.push = safePush(h.target, dir, h.push);
        }
        return h;
    }

    /** Clamped direct knock for forced movement without a Hit. */
    static void tug(class_1309 e, class_243 dir, double blocks) {
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        if (d.method_1027() < 1.0E-6 || blocks <= 0) return;
        double ok = safePush(e, d, blocks);
        // Pushes of 0.05 blocks or less are dropped rather than sent as a tiny nudge.
        if (ok <= 0.05) return;
        // Speed is 0.42 per block allowed; the small 0.05 upward part lifts the body off the
        // ground so friction does not eat the push.
        class_243 v = d.method_1029().method_1021(ok * 0.42);
        e.method_18799(e.method_18798().method_1031(v.field_1352, 0.05, v.field_1350));
        // Flags the velocity change so it is sent to clients; without this flag a player would not
        // see the knock.
        e.field_6037 = true;
    }

    /** Snaps {@code at} to the floor below it; unchanged when no floor is found. */
    static class_243 floor(class_3218 level, class_243 at) {
        // The search starts half a block up so a point already on the floor finds that floor.
        double y = SceneDressing.floorY(level, at.field_1352, at.field_1351 + 0.5, at.field_1350);
        return Double.isNaN(y) ? at : new class_243(at.field_1352, y, at.field_1350);
    }

    /** Block display centred on {@code center} (horizontally) and rotated by {@code yawDeg}. */
    static class_8113 squareAt(class_3218 level, class_2680 state,
            class_243 center, float sx, float sy, float sz, float yawDeg) {
        double t = Math.toRadians(yawDeg);
        double a = sx / 2.0, b = sz / 2.0;
        // The display is placed from its corner, so the half-size offset is rotated by the yaw and
        // subtracted to keep the box centred. At yaw 0 the corner sits at (-sx/2, -sz/2).
        double ox = a * Math.cos(t) + b * Math.sin(t);
        double oz = -a * Math.sin(t) + b * Math.cos(t);
        return SceneDressing.block(level, state,
                new class_243(center.field_1352 - ox, center.field_1351, center.field_1350 - oz),
                sx, sy, sz, yawDeg);
    }

    /** Caster block ray; null when it misses. */
    static class_3965 aimBlock(StandRuntime rt, double range) {
        class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(),
                rt.look(), range, rt.p);
        return r.method_17783() == class_239.class_240.field_1333 ? null : r;
    }

    /** Launch the caster horizontally along {@code dir}, scaled by the safe distance, plus {@code lift}. */
    static void dash(StandRuntime rt, class_243 dir, double blocks, double lift) {
        double ok = safeDistance(rt.level(), rt.p.method_19538(), dir, blocks);
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350).method_1029();
        // The caster always gets at least one block's worth of speed, even when no safe travel
        // exists, so a dash never stalls to nothing.
        double v = Math.max(1.0, ok) * 0.17;
        rt.velocity(new class_243(d.field_1352 * v, lift, d.field_1350 * v));
    }

    /** Horizontal movement input, or the flat look direction when there is none. */
    static class_243 moveDir(StandRuntime rt) {
        class_243 v = rt.moveVec == null ? class_243.field_1353
                : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
        return v.method_1027() > 1.0E-3 ? v.method_1029() : rt.flatLook();
    }

    /**
     * Movement-speed slow keyed by {@code id}: re-applying replaces rather than
     * stacks. {@code amount} is negative (e.g. -0.15 = 15% slower), capped at -0.45.
     */
    static void slow(class_1309 e, class_2960 id, double amount) {
        class_1324 a = e.method_5996(class_5134.field_23719);
        if (a == null) return;
        // Clamped to [-0.45, 0]; positive amounts become 0 and remove the slow.
        double v = Math.max(-0.45, Math.min(0.0, amount));
        class_1322 cur = a.method_6199(id);
        // Re-applying the same value is a no-op, which avoids churning the attribute every tick.
        if (cur != null && Math.abs(cur.comp_2449() - v) < 1.0E-4) return;
        a.method_6200(id);
        // The amount is added to the attribute multiplier, so -0.15 means 15% slower.
        if (v < -1.0E-4) a.method_26835(new class_1322(id, v,
                class_1322.class_1323.field_6331));
    }

    static void unslow(class_1309 e, class_2960 id) {
        class_1324 a = e.method_5996(class_5134.field_23719);
        if (a != null) a.method_6200(id);
    }

    static boolean slowed(class_1309 e, class_2960 id) {
        class_1324 a = e.method_5996(class_5134.field_23719);
        return a != null && a.method_6199(id) != null;
    }

    // ---- Move sealing -----------------------------------------------------------

    /** Record of one sealed slot so it can be restored later. */
    static final class Seal {
        final StandRuntime ort;
        final Slot slot;
        final int prevUntil, prevTotal, setUntil;
        Seal(StandRuntime ort, Slot slot, int prevUntil, int prevTotal, int setUntil) {
            this.ort = ort; this.slot = slot;
            this.prevUntil = prevUntil; this.prevTotal = prevTotal; this.setUntil = setUntil;
        }
    }

    /**
     * Seal the given slots of the target's stand by putting them on cooldown.
     * The length comes from the target's Status; shorter cooldowns are extended,
     * longer ones are left alone. Returns the applied seal length in ticks, or 0.
     */
    static int seal(class_1309 target, int ticks, List<Seal> out, Slot... slots) {
        StandRuntime runtime = StandManager.get(target);
        if (runtime == null) return 0;
        int now = StandManager.now();
        int t = Status.of(target).sealTicks(now, ticks);
        if (t <= 0) return 0;
        for (Slot s : slots) {
            if (runtime.kit.move(s) == null) continue;
            int i = s.ordinal();
            // Only cooldowns shorter than the seal are extended, and only those get a record, so
            // unseal never shortens a longer cooldown that was already running.
            if (runtime.cooldownLeft(s) < t) {
                Seal rec = new Seal(runtime, s, runtime.cooldownUntil[i],
                        runtime.cooldownTotal[i], now + t);
                runtime.setCooldown(s, t);
                if (out != null) out.add(rec);
            }
        }
        return t;
    }

    /** Restore the cooldowns saved by {@link #seal}. Slots whose cooldown was
     *  changed since the seal are left as they are. */
    static void unseal(List<Seal> seals) {
        int now = StandManager.now();
        for (int k = seals.size() - 1; k >= 0; k--) {
            Seal s = seals.get(k);
            // Seals on a removed player are dropped.
            if (s.ort.p == null || s.ort.p.method_14239()) continue;
            StandRuntime cur = StandManager.get(s.ort.p);
            // A stand swapped since the seal is not touched, because the saved slot state belongs
            // to the old runtime.
            if (cur == null || cur != s.ort) continue;
            int i = s.slot.ordinal();
            if (cur.cooldownUntil[i] != s.setUntil) continue; // changed since the seal
            // The restored end time is never in the past, and the total is at least 1, which
            // likely keeps ratio displays from dividing by zero.
            cur.cooldownUntil[i] = Math.max(now, s.prevUntil);
            cur.cooldownTotal[i] = Math.max(1, s.prevTotal);
        }
        // The list is emptied, so unsealing twice does nothing.
        seals.clear();
    }

    // ---- Flier projectile -------------------------------------------------------

    /**
     * Stationary projectile entity used as a visual marker; it has no gravity and
     * lives until {@link #removeFlier}.
     */
    static StandProjectileEntity flier(StandRuntime rt, String visual, class_243 at, float size) {
        StandProjectileEntity p = Shots.projectile(rt, visual, 0f, 0);
        p.setState(2);
        p.life = 100_000;               // effectively unlimited; removeFlier ends it
        p.method_5875(true);            // no gravity
        p.method_5814(at.field_1352, at.field_1351, at.field_1350);
        // The size is set only when it differs from the default.
        if (size != 1f) p.size(size);
        rt.level().method_8649(p);
        return p;
    }

    /** Re-place a flier and face it along {@code dir}. */
    static void moveFlier(StandProjectileEntity p, class_243 at, class_243 dir) {
        if (p == null || p.method_31481()) return;
        p.method_5814(at.field_1352, at.field_1351, at.field_1350);
        if (dir != null && dir.method_1027() > 1.0E-6) {
            double h = Math.sqrt(dir.field_1352 * dir.field_1352 + dir.field_1350 * dir.field_1350);
            // The yaw uses atan2(x, z), so facing +Z is 0 degrees.
            p.method_36456((float) Math.toDegrees(Math.atan2(dir.field_1352, dir.field_1350)));
            p.method_36457((float) Math.toDegrees(Math.atan2(dir.field_1351, h)));
        }
    }

    static void removeFlier(StandProjectileEntity p) {
        if (p != null && !p.method_31481()) p.method_31472();
    }

    // ---- Sweeps -----------------------------------------------------------------

    /** First fighter touched by a capsule swept from {@code from} to {@code to}. */
    static class_1309 sweep(StandRuntime rt, class_243 from, class_243 to, double radius,
                            Set<Integer> skip) {
        class_243 d = to.method_1020(from);
        double len = d.method_1033();
        if (len < 1.0E-4) return null;
        for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, from, d, len, radius)) {
            if (teammate(rt.p, e) || !fighter(e)) continue;
            if (skip != null && skip.contains(e.method_5628())) continue;
            return e;
        }
        return null;
    }

    /** First block hit on the segment from {@code from} to {@code to}, or null. */
    static class_243 wall(StandRuntime rt, class_243 from, class_243 to) {
        class_243 d = to.method_1020(from);
        double len = d.method_1033();
        if (len < 1.0E-4) return null;
        return Hitbox.blockHit(rt.level(), from, d, len, rt.p);
    }

    // ---- Tags for other players -------------------------------------------------

    /** Show a tag on {@code on} to every other player within 48 blocks. */
    static void showOthers(class_1309 on, String key, String text, int color, int ticks) {
        if (!(on.method_37908() instanceof class_3218 level)) return;
        for (class_3222 p : level.method_18456()) {
            // The comparison uses squared distance, so 48*48 is a 48-block radius; the carrier is
            // excluded.
            if (p == on || p.method_5858(on) >= 48 * 48) continue;
            Tags.showTo(p, on, key, text, color, ticks);
        }
    }

    static void clearOthers(class_1309 on, String key) {
        // Showing an empty tag for 0 ticks clears the tag under this key.
        showOthers(on, key, "", 0, 0 /*clear*/);
    }

    // ---- Cues -------------------------------------------------------------------

    static void cue(class_1309 viewer, int kind, double x, double y, double z, int entityId) {
        if (viewer instanceof class_3222 sp && !sp.method_14239()) {
            Net.cue(sp, kind, x, y, z, entityId);
        }
    }

    /** Show an action prompt to one player. */
    static void prompt(class_1309 viewer, int promptId, int ticks, double param) {
        // Cue 920 carries the ticks in x, the prompt id in y and param in z; an entity id of -1
        // means no entity.
        cue(viewer, 920, ticks, promptId, param, -1);
    }

    static void unprompt(class_1309 viewer, int promptId) {
        cue(viewer, 921, 0, promptId, 0, -1);
    }

    /** Send a cue to every player within {@code r} of a point. */
    static void cueNear(class_3218 level, class_243 at, double r, int kind,
                        double x, double y, double z, int entityId) {
        for (class_3222 p : level.method_18456()) {
            if (p.method_19538().method_1025(at) > r * r) continue;
            Net.cue(p, kind, x, y, z, entityId);
        }
    }
}
