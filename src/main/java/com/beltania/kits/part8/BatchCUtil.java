/*
 * Static helpers for stand movesets, each working from a StandRuntime and its level. Targeting
 * scores entities in a look cone with line of sight. Cooldown helpers shorten, pad or seal slots,
 * and seal fills a list of Seal records that unseal later reverses. Movement safety is layered:
 * hazard and solid feed safeAt, safeAt feeds safeDistance, and safeDistance drives safePush, safe
 * and safeSlide, while standAt finds grounded spots. The rest spawns and moves fliers and
 * invulnerable Body figures that report hits through Struck, and sends tags and cues to nearby
 * players.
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
import com.beltania.net.Payloads;
import com.beltania.net.Tags;
import com.beltania.registry.ModEntities;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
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
 * Helpers shared by Batch C stands.
 */
final class BatchCUtil {
    private BatchCUtil() {}

    static class_2960 id(String path) {
        return BeltaNia.id(path);
    }

    /** Convert ticks to a player-facing whole second, rounded up. */
    static int wholeSecs(int ticks) {
        // Adding 19 before dividing rounds up: 21 ticks gives 40 / 20 = 2, 20 ticks gives 1, and
        // negatives give 0.
        return Math.max(0, (ticks + 19) / 20);
    }

    static String secs(int ticks) {
        // Negatives clamp to zero, so 30 ticks prints 1.5s; Locale.ROOT fixes the decimal point
        // regardless of locale.
        return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0);
    }

    static void tell(class_1309 e, String msg) {
        if (e instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(msg), true);
    }

    static boolean teammate(class_1309 user, class_1309 e) {
        // Requires a class_1657 other than the user that passes method_5805; when the user's
        // method_5781 is null, nobody is a teammate.
        return e instanceof class_1657 && e != user && e.method_5805()
                && user.method_5781() != null && user.method_5722(e);
    }

    static boolean fighter(class_1309 e) {
        // Any SandFigureEntity is rejected, whatever its owner.
        return e != null && e.method_5805() && !(e instanceof SandFigureEntity);
    }

    static boolean live(class_1297 e) {
        return e != null && !e.method_31481() && e.method_5805();
    }

    /** Nearest real fighter inside a look cone and in line of sight, with
     *  light preference for players. */
    static class_1309 findTarget(StandRuntime rt, class_243 from, class_243 look,
                                 double range, double coneDeg) {
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, from, range)) {
            if (teammate(rt.p, e) || !fighter(e)) continue;
            class_243 to = e.method_5829().method_1005().method_1020(from);
            // An entity centred exactly on from has no direction, so it is skipped before
            // normalising.
            if (to.method_1027() < 0.000001) continue;
            // Clamping the dot product to [-1, 1] keeps rounding error from making acos return
            // NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                    to.method_1029().method_1026(look.method_1029())))));
            if (ang > coneDeg) continue;
            if (!Hitbox.los(rt.level(), from, e.method_5829().method_1005(), rt.p)) continue;
            // Lower scores win: half the angle plus the distance, plus 6 for non-players. A player
            // 10 blocks away at 20 degrees scores 20, while a non-player 5 blocks away at 10
            // degrees scores 16 and wins.
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        return findTarget(rt, rt.p.method_33571(), rt.look(), range, coneDeg);
    }

    /** Teammate closest to the look direction, within range and line of
     *  sight. */
    static class_1309 allyInFront(StandRuntime rt, double range, double coneDeg) {
        class_1309 best = null;
        // Starting at coneDeg means only allies strictly inside the cone can win, and the smallest
        // angle seen is kept.
        double bestAng = coneDeg;
        class_243 eye = rt.p.method_33571();
        for (class_1657 o : rt.level().method_18456()) {
            if (!teammate(rt.p, o) || o.method_5739(rt.p) > range) continue;
            class_243 to = o.method_5829().method_1005().method_1020(eye);
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                    to.method_1029().method_1026(rt.look().method_1029())))));
            // Line of sight is only traced for allies that would beat the current best angle.
            if (ang < bestAng && Hitbox.los(rt.level(), eye, o.method_5829().method_1005(), rt.p)) {
                bestAng = ang;
                best = o;
            }
        }
        return best;
    }

    /** Lower the cooldown to ticks when more than that remains. */
    static void shortCooldown(StandRuntime rt, Slot own, int ticks) {
        // Only ever lowers: 40 ticks left with ticks 10 becomes 10, while 5 left stays 5.
        if (rt.cooldownLeft(own) > ticks) rt.setCooldown(own, ticks);
    }

    /** Put a failed request on at least a short cooldown. */
    static void refuse(StandRuntime rt, Slot own, int ticks) {
        // Only ever raises: 3 ticks left with ticks 10 becomes 10, while a longer cooldown is
        // kept.
        if (rt.cooldownLeft(own) < ticks) rt.setCooldown(own, ticks);
    }

    /** Private intel notice: sends the target's kit and remaining cooldowns
     *  to the user. */
    static void intel(StandRuntime rt, class_1309 target, int ticks) {
        StandRuntime ort = StandManager.get(target);
        if (ort == null) return;
        int n = Slot.VALUES.length;
        int[] left = new int[n];
        // Index i holds the remaining cooldown of Slot.VALUES[i]; a target without a runtime sends
        // nothing at all.
        for (int i = 0; i < n; i++) left[i] = ort.cooldownLeft(Slot.VALUES[i]);
        ServerPlayNetworking.send(rt.p, new Payloads.Intel(target.method_5628(),
                ort.kit.id, left, ticks));
    }

    static double speedOf(class_1309 e) {
        StandRuntime ort = StandManager.get(e);
        // A runtime's moveVec, when present, decides the speed, and only its x and z count.
        if (ort != null && ort.moveVec != null) {
            return Math.sqrt(ort.moveVec.field_1352 * ort.moveVec.field_1352
                    + ort.moveVec.field_1350 * ort.moveVec.field_1350);
        }
        class_243 v = e.method_18798();
        double d = Math.sqrt(v.field_1352 * v.field_1352 + v.field_1350 * v.field_1350);
        double moved = Math.sqrt(
                (e.method_23317() - e.field_6014) * (e.method_23317() - e.field_6014)
              + (e.method_23321() - e.field_5969) * (e.method_23321() - e.field_5969));
        // Otherwise the larger of horizontal velocity and the x/z change against field_6014 and
        // field_5969 is used, so an entity moved by position alone still reads as moving.
        return Math.max(d, moved);
    }

    /** Blocks that would hurt or strand a victim during forced motion. */
    static boolean hazard(class_2680 s) {
        // Any single match, whether the fluid check or one of the listed tags or blocks, makes the
        // state unsafe.
        return s.method_26227().method_15767(class_3486.field_15518)
                || s.method_26164(class_3481.field_21952) || s.method_27852(class_2246.field_10092)
                || s.method_26164(class_3481.field_23799) || s.method_27852(class_2246.field_16999)
                || s.method_27852(class_2246.field_10029) || s.method_27852(class_2246.field_27879);
    }

    static boolean solid(class_3218 level, class_2338 p) {
        return !level.method_8320(p).method_26220(level, p).method_1110();
    }

    static boolean safeAt(class_3218 level, class_243 feet) {
        // The 0.05 lift places feet resting on a block top, even at 63.999, in the block above the
        // floor rather than the floor itself.
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        if (at.method_10264() <= level.method_31607() + 1) return false;
        if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
        // Look for ground within four blocks below the feet.
        for (int dy = 1; dy <= 4; dy++) {
            class_2338 p = at.method_10087(dy);
            if (p.method_10264() < level.method_31607()) return false;
            class_2680 s = level.method_8320(p);
            if (hazard(s)) return false;
            // Order matters: a hazard met before ground fails, and so do four empty blocks or
            // going below method_31607.
            if (!s.method_26220(level, p).method_1110()) return true;
        }
        return false;
    }

    /** Largest safe horizontal distance along dir, sampled in half-block
     *  steps at foot height. A one-block rise is stepped onto; a two-block
     *  wall stops the travel. Vertical aim is ignored. */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        // Only x and z of dir count; a vertical or zero dir, or max <= 0, gives 0.
        if (d.method_1027() < 0.000001 || max <= 0) return 0;
        d = d.method_1029();
        double ok = 0;
        // The 1e-6 slack keeps the last sample when summed 0.5 steps land a hair above max; max 3
        // samples 0.5 through 3.0.
        for (double s = 0.5; s <= max + 1e-6; s += 0.5) {
            class_243 p = from.method_1019(d.method_1021(s));
            class_243 feet = p;
            class_2338 head = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            // A solid block at foot level is a step only when the block above it is free, and the
            // feet then rise to that free block's y.
            if (solid(level, head)) {
                class_2338 up = head.method_10084();
                if (solid(level, up)) break;
                feet = new class_243(p.field_1352, up.method_10264(), p.field_1350);
            }
            // Travel stops at the first unsafe sample, so safe ground beyond a gap is never
            // reached.
            if (!safeAt(level, feet)) break;
            ok = s;
        }
        return Math.min(ok, max);
    }

    /** Clamp a shared Hit push so it cannot drop the victim or send it into
     *  a wall. Block distance of a push is push * 1.3 + 1. */
    static double safePush(class_1309 e, class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0;
        // Worked: blocks 2 gives reach 3.6; a clear path samples up to 3.5, passes the +0.5 test
        // and keeps the full push.
        double reach = blocks * 1.3 + 1;
        double safe = safeDistance(level, e.method_19538(), dir, reach);
        if (safe + 0.5 > reach) return blocks;
        // Otherwise clear distance converts back: safe 2.0 gives (2.0 - 1) / 1.3 ≈ 0.77, and
        // anything under 1 block gives 0.
        return Math.max(0, Math.min(blocks, (safe - 1) / 1.3));
    }

    static Hit safe(Hit h) {
        if (h.push > 0 && h.target != null) {
            // Without pushDir the push runs from origin to the target, and the Hit is changed in
            // place.
            class_243 dir = h.pushDir != null ? h.pushDir
                    : h.target.method_19538().method_1020(h.origin);
            h.push = safePush(h.target, dir, h.push);
        }
        return h;
    }

    /** A grounded, safe feet position near want, scanned from one block above
     *  down to three below; null if none. */
    static class_243 standAt(class_3218 level, class_243 want) {
        // The first level from +1 down to -3 with two free blocks over a solid one wins, so higher
        // spots come first.
        for (int dy = 1; dy >= -3; dy--) {
            class_2338 p = class_2338.method_49637(want.field_1352, want.field_1351 + 0.05 + dy, want.field_1350);
            if (solid(level, p) || solid(level, p.method_10084()) || !solid(level, p.method_10074())) continue;
            class_265 shape = level.method_8320(p.method_10074()).method_26220(level, p.method_10074());
            // Feet rest on the lower block's y plus its shape's Y extent from method_1105, while x
            // and z stay those of want.
            class_243 feet = new class_243(want.field_1352, p.method_10074().method_10264()
                    + shape.method_1105(class_2350.class_2351.field_11052), want.field_1350);
            if (safeAt(level, feet)) return feet;
        }
        return null;
    }

    /** Snap a point to the local stepped floor, or leave it alone when no
     *  floor is found. */
    static class_243 floor(StandRuntime rt, class_243 at) {
        // The floor is searched from half a block up; NaN means none was found, and the point is
        // kept.
        double y = SceneDressing.floorY(rt.level(), at.field_1352, at.field_1351 + 0.5, at.field_1350);
        return Double.isNaN(y) ? at : new class_243(at.field_1352, y, at.field_1350);
    }

    static class_243 aimFloor(StandRuntime rt, double range, double fallback) {
        class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        // When the ray's type is field_1333, the point is fallback blocks along flatLook from the
        // entity's position; either point is lifted 0.05 before snapping.
        class_243 at = r.method_17783() == class_239.class_240.field_1333
                ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback)) : r.method_17784();
        return floor(rt, at.method_1031(0, 0.05, 0));
    }

    static class_243 safeSlide(class_1309 e, class_243 to) {
        if (!(e.method_37908() instanceof class_3218 level)) return e.method_19538();
        class_243 from = e.method_19538();
        class_243 d = to.method_1020(from);
        // Only horizontal length is measured; vertical travel only lifts the standAt search.
        double len = Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350);
        double ok = safeDistance(level, from, d, len);
        if (ok <= 0.01) return from;
        class_243 want = from.method_1019(new class_243(d.field_1352, 0, d.field_1350).method_1029().method_1021(ok));
        // An upward d raises the search point so slides can land higher; a failed standAt leaves
        // the entity at from.
        class_243 feet = standAt(level, want.method_1031(0, Math.max(0, d.field_1351), 0));
        return feet == null ? from : feet;
    }

    static void teleport(class_1309 e, class_243 at) {
        // Server players move through field_13987 keeping their yaw and pitch, while others set
        // their position directly.
        if (e instanceof class_3222 sp) {
            sp.field_13987.method_14363(at.field_1352, at.field_1351, at.field_1350,
                    sp.method_36454(), sp.method_36455());
        } else {
            e.method_5859(at.field_1352, at.field_1351, at.field_1350);
        }
        // Both branches then zero velocity and reset field_6037 and field_6017.
        e.method_18799(class_243.field_1353);
        e.field_6037 = true;
        e.field_6017 = 0;
    }

    /** Turn an entity's yaw by degrees; server players are synced through a
     *  rotation-only teleport. */
    static void wrench(class_1309 e, float degrees) {
        float yaw = e.method_36454() + degrees;
        if (e instanceof class_3222 sp) {
            sp.field_13987.method_14360(sp.method_23317(), sp.method_23318(), sp.method_23321(), yaw,
                    sp.method_36455(), EnumSet.of(
                            class_2709.field_12400, class_2709.field_12398, class_2709.field_12403));
        } else {
            e.method_36456(yaw);
            e.method_5847(yaw);
            e.method_5636(yaw);
        }
    }

    /** Replace the single identified movement-speed modifier. */
    static void slow(class_1309 e, class_2960 id, double amount) {
        class_1324 attr = e.method_5996(class_5134.field_23719);
        if (attr == null) return;
        // Clamped to [-0.45, 0]: -0.8 becomes -0.45, and positive amounts become 0, which only
        // removes the modifier.
        double v = Math.max(-0.45, Math.min(0, amount));
        class_1322 cur = attr.method_6199(id);
        // An equal modifier is left alone, so calling this every tick does not remove and re-add
        // it.
        if (cur != null && Math.abs(cur.comp_2449() - v) < 0.0001) return;
        attr.method_6200(id);
        if (v < -0.0001) {
            attr.method_26835(new class_1322(
                    id, v, class_1322.class_1323.field_6331));
        }
    }

    static void unslow(class_1309 e, class_2960 id) {
        class_1324 attr = e.method_5996(class_5134.field_23719);
        if (attr != null) attr.method_6200(id);
    }

    /** Record of a sealed slot's previous cooldown, used to restore it. */
    static final class Seal {
        final StandRuntime ort;
        final Slot slot;
        /**
         * Copies of cooldownUntil and cooldownTotal at the slot's ordinal, taken before sealing.
         */
        final int prevUntil;
        final int prevTotal;
        /**
         * The absolute tick seal wrote; unseal restores only while the slot still holds exactly
         * this value, so later changes are kept.
         */
        final int setUntil;

        Seal(StandRuntime ort, Slot slot, int prevUntil, int prevTotal, int setUntil) {
            this.ort = ort;
            this.slot = slot;
            this.prevUntil = prevUntil;
            this.prevTotal = prevTotal;
            this.setUntil = setUntil;
        }
    }

    /** Hit on a Body, forwarded to the owning moveset. */
    interface Struck {
        void struck(class_1309 target, int tags);
    }

    /** Seal the given slots for the status-modified duration and return it.
     *  A longer existing cooldown is kept; a duration <= 0 returns 0 and
     *  changes nothing. */
    static int seal(class_1309 target, int ticks, List<Seal> out, Slot... slots) {
        StandRuntime ort = StandManager.get(target);
        if (ort == null) return 0;
        int now = StandManager.now();
        // The requested ticks pass through Status.of(target).sealTicks; its result, not ticks, is
        // applied and returned.
        int t = Status.of(target).sealTicks(now, ticks);
        if (t <= 0) return 0;
        for (Slot s : slots) {
            if (ort.kit.move(s) == null) continue;
            int i = s.ordinal();
            // Only slots with less than t left are sealed and recorded: with t 60, a slot at 100
            // is untouched, and one at 20 becomes 60. A null out seals without keeping records.
            if (ort.cooldownLeft(s) < t) {
                Seal rec = new Seal(ort, s, ort.cooldownUntil[i], ort.cooldownTotal[i], now + t);
                ort.setCooldown(s, t);
                if (out != null) out.add(rec);
            }
        }
        return t;
    }

    static void unseal(List<Seal> seals) {
        int now = StandManager.now();
        // Undoing the newest first unwinds a slot sealed twice: the later record restores the
        // earlier seal's value, which then matches the earlier record's setUntil.
        for (int k = seals.size() - 1; k >= 0; k--) {
            Seal s = seals.get(k);
            // A record is skipped when s.ort.p is null or method_14239 reports true, or when
            // StandManager now holds another runtime.
            if (s.ort.p == null || s.ort.p.method_14239()) continue;
            StandRuntime cur = StandManager.get(s.ort.p);
            if (cur == null || cur != s.ort) continue;
            int i = s.slot.ordinal();
            if (cur.cooldownUntil[i] != s.setUntil) continue;
            // The old cooldown returns but never in the past, with the total kept at least 1.
            cur.cooldownUntil[i] = Math.max(now, s.prevUntil);
            cur.cooldownTotal[i] = Math.max(1, s.prevTotal);
        }
        seals.clear();
    }

    static StandProjectileEntity flier(StandRuntime rt, String visual, class_243 at, float size) {
        // State, life and the method_5875 flag are set before placing and spawning, and size
        // changes only when it is not 1.
        StandProjectileEntity p = Shots.projectile(rt, visual, 0, 0);
        p.setState(2);
        p.life = 100000;
        p.method_5875(true);
        p.method_5814(at.field_1352, at.field_1351, at.field_1350);
        if (size != 1) p.size(size);
        rt.level().method_8649(p);
        return p;
    }

    static void moveFlier(StandProjectileEntity p, class_243 at) {
        // Null or removed fliers are ignored, both here and in removeFlier.
        if (p != null && !p.method_31481()) p.method_5814(at.field_1352, at.field_1351, at.field_1350);
    }

    static void removeFlier(StandProjectileEntity p) {
        if (p != null && !p.method_31481()) p.method_31472();
    }

    /** First entity in the capsule that is not an ally, not in skip and not
     *  one of the user's own sand figures. */
    static class_1309 sweep(StandRuntime rt, class_243 from, class_243 to, double radius,
                            Set<Integer> skip) {
        class_243 d = to.method_1020(from);
        double len = d.method_1033();
        if (len < 0.0001) return null;
        for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, from, d, len, radius)) {
            // The first entity in Hitbox.capsule's order that passes wins; skip holds method_5628
            // ids and may be null.
            if (teammate(rt.p, e) || (skip != null && skip.contains(e.method_5628()))) continue;
            // Only the user's own figures are passed over, so figures with another owner can be
            // returned.
            if (e instanceof SandFigureEntity f && f.ownerId() == rt.p.method_5628()) continue;
            return e;
        }
        return null;
    }

    static class_243 wall(StandRuntime rt, class_243 from, class_243 to) {
        class_243 d = to.method_1020(from);
        double len = d.method_1033();
        if (len < 0.0001) return null;
        return Hitbox.blockHit(rt.level(), from, d, len, rt.p);
    }

    static void showOthers(class_1309 on, String key, String text, int color, int ticks) {
        if (!(on.method_37908() instanceof class_3218 level)) return;
        for (class_3222 p : level.method_18456()) {
            // method_5858 is a squared distance, so 2304 means within 48 blocks, and the entity
            // never sees its own tag.
            if (p == on || p.method_5858(on) >= 2304.0D) continue;
            Tags.showTo(p, on, key, text, color, ticks);
        }
    }

    static void clearOthers(class_1309 on, String key) {
        showOthers(on, key, "", 0, 0);
    }

    static void cue(class_1309 viewer, int kind, double x, double y, double z, int entityId) {
        // Only server players not flagged by method_14239 get cues.
        if (viewer instanceof class_3222 sp && !sp.method_14239()) {
            Net.cue(sp, kind, x, y, z, entityId);
        }
    }

    /** Send the identified UI prompt to the viewer. */
    static void prompt(class_1309 viewer, int which, int ticks) {
        // which travels as x and ticks as y of a kind 880 cue.
        cue(viewer, 880, which, ticks, 0, -1);
    }

    static void cueNear(class_3218 level, class_243 at, double r, int kind, double x, double y, double z, int entityId) {
        for (class_3222 p : level.method_18456()) {
            // The check is inclusive and squared: r 8 reaches squared distances up to 64.
            if (p.method_19538().method_1025(at) <= r * r)
                Net.cue(p, kind, x, y, z, entityId);
        }
    }

    /** Sand figure that reports hits to a listener and can optionally walk. */
    static final class Body extends SandFigureEntity {
        Struck listener;
        boolean walks;
        class_243 walk = class_243.field_1353;

        Body(class_1937 level) { super(ModEntities.SAND_FIGURE, level); }

        @Override
        public boolean method_5643(class_1282 source, float amount) {
            if (method_37908().field_9236 || method_31481()) return false;
            class_1297 by = source.method_5529();
            // Only class_1309 attackers other than the owner are reported; sand figures and
            // attackers failing Hitbox.valid are ignored.
            if (by instanceof class_1309 le && by.method_5628() != ownerId()) {
                if (by instanceof SandFigureEntity) return false;
                if (!Hitbox.valid(le, this)) return false;
                int tags = 0;
                if (source.method_48789(class_8103.field_42246)) tags |= 4;
                if (listener != null) listener.struck(le, tags);
            }
            return false;        // the body itself never takes damage
        }

        @Override
        public void method_5773() {
            // Set before super.method_5773() on every tick, so any countdown of life there starts
            // from this value each time.
            life = 1000000;       // kept alive until removed
            if (walks && !method_37908().field_9236) {
                method_18800(walk.field_1352, method_18798().field_1351, walk.field_1350);
                if (walk.method_1027() > 0.0001) {
                    // Yaw faces along walk: (0, 0, 1) gives 0 degrees, and (1, 0, 0) gives -90.
                    float yaw = (float) Math.toDegrees(Math.atan2(-walk.field_1352, walk.field_1350));
                    method_36456(yaw); method_5847(yaw); method_5636(yaw);
                }
                if (field_5976 && method_24828()) method_6043();
            }
            super.method_5773();
        }

        @Override
        public boolean method_5747(float fallDistance, float damageMultiplier, class_1282 source) {
            return false;
        }
    }

    /** Spawn a silent, invulnerable sand body. */
    static Body body(StandRuntime rt, class_243 at, int kind, float scale,
                        boolean walks, Struck listener) {
        // Everything is configured before method_8649 spawns the figure, so its first tick already
        // sees the listener and flags.
        Body fig = new Body(rt.level());
        fig.setup(rt.p, kind, rt.kit.id);
        fig.method_5808(at.field_1352, at.field_1351, at.field_1350, rt.p.method_36454(), 0);
        fig.method_5875(!walks);
        fig.walks = walks;
        fig.noSandDust = true;
        fig.method_5648(true);
        fig.method_5803(true);
        class_1324 attr = fig.method_5996(class_5134.field_47760);
        // scale becomes the base value of class_5134.field_47760 when the body has that attribute.
        if (attr != null) attr.method_6192(scale);
        fig.listener = listener;
        rt.level().method_8649(fig);
        return fig;
    }

    static void place(Body fig, class_243 at, float yRot) {
        // Null or removed figures are ignored, and yRot fills all three yaw fields.
        if (fig == null || fig.method_31481()) return;
        fig.method_5859(at.field_1352, at.field_1351, at.field_1350);
        fig.method_36456(yRot);
        fig.method_5847(yRot);
        fig.method_5636(yRot);
    }

    static void remove(class_1297 entity) {
        if (entity != null && !entity.method_31481()) entity.method_31472();
    }
}
