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
import com.beltania.npc.Sides;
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
import net.minecraft.class_2394;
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

/** Shared plumbing for {@link BatchA}'s three Stands. Moves stay self-contained; the repeated bits
 *  (target finding, projectile fliers, teleport/slow, grouped cooldown locks, the sand
 *  figure's hit plumbing) live here instead of being copied per file. */
final class BatchAUtil {
    private BatchAUtil() {}

    static class_2960 id(String path) { return BeltaNia.id(path); }

    /**
     * Rounds ticks up to whole seconds at 20 ticks each, so 1 tick shows as 1 and 21 ticks as 2;
     * negative input clamps to 0.
     */
    static int wholeSecs(int t) { return Math.max(0, (t + 19) / 20); }

    /**
     * Tenths of a second with a root-locale dot, so 30 ticks reads "1.5s" on any machine;
     * negatives show as "0.0s".
     */
    static String secs(int t) { return String.format(Locale.ROOT, "%.1fs", Math.max(0, t) / 20.0); }

    static void tell(class_1309 e, String msg) {
        // Only server players get the action-bar message; any other entity is silently skipped.
        if (e instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(msg), true);
    }

    /** A live player other than the caster on the caster's team. */
    static boolean teammate(class_1309 user, class_1309 e) {
        // A caster on no team has no teammates, so everyone else counts as a possible foe.
        return e instanceof class_1657 && e != user && e.method_5805()
                && user.method_5781() != null && user.method_5722(e);
    }

    static boolean fighter(class_1309 e) {
        // Sand figures are excluded so moves never target the decoys the batch spawns.
        return e != null && e.method_5805() && !(e instanceof SandFigureEntity);
    }

    static boolean live(class_1297 e) { return e != null && !e.method_31481() && e.method_5805(); }

    /** Best visible foe inside a {@code coneDeg} cone of {@code look} from {@code from}, weighing
     *  angle and distance and leaning toward real players. */
    static class_1309 findTarget(StandRuntime rt, class_243 from, class_243 look, double range, double coneDeg) {
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        // The sphere search is coarse; the cone, line-of-sight and score checks below do the real
        // filtering.
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, from, range)) {
            if (teammate(rt.p, e) || !fighter(e)) continue;
            class_243 to = e.method_5829().method_1005().method_1020(from);
            // A target centred on the eye would normalise a zero vector, so it is skipped.
            if (to.method_1027() < 0.000001) continue;
            // The dot product is clamped to [-1, 1] because rounding can push it just past 1 and
            // acos would return NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                    to.method_1029().method_1026(look.method_1029())))));
            if (ang > coneDeg) continue;
            if (!Hitbox.los(rt.level(), from, e.method_5829().method_1005(), rt.p)) continue;
            // Lower scores win: half a point per degree plus one per block, plus a 6-point penalty
            // for non-players, so a mob 2 blocks off at 10 degrees scores 13 and loses to a player
            // 8 blocks off at 10 degrees, who scores 13 minus a hair less only when nearer; ties
            // keep the first found.
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        return findTarget(rt, rt.p.method_33571(), rt.look(), range, coneDeg);
    }

    /** The teammate closest to the caster's aim inside a cone, within range and in line of sight,
     *  for buffs. */
    static class_1309 allyInFront(StandRuntime rt, double range, double coneDeg) {
        class_1309 best = null;
        // Starting at the cone width means only allies strictly inside the cone can win.
        double bestAng = coneDeg;
        class_243 eye = rt.p.method_33571();
        for (class_1657 o : rt.level().method_18456()) {
            if (!teammate(rt.p, o) || o.method_5739(rt.p) > range) continue;
            class_243 to = o.method_5829().method_1005().method_1020(eye);
            double ang = Math.toDegrees(Math.acos(
                    Math.max(-1, Math.min(1, to.method_1029().method_1026(rt.look().method_1029())))));
            if (ang < bestAng && Hitbox.los(rt.level(), eye, o.method_5829().method_1005(), rt.p)) {
                bestAng = ang;
                best = o;
            }
        }
        return best;
    }

    /** Only ever shorten a cooldown, never extend it. */
    static void shortCooldown(StandRuntime rt, Slot own, int maxTicks) {
        if (rt.cooldownLeft(own) > maxTicks) rt.setCooldown(own, maxTicks);
    }

    /** Horizontal speed for movement-triggered tricks. Prefers the player's captured input vector
     *  when the runtime has one; otherwise the larger of velocity and last-tick movement. */
    static double speedOf(class_1309 e) {
        StandRuntime rt = StandManager.get(e);
        // The input vector is used when present because velocity can be near zero on the tick a
        // player starts moving.
        if (rt != null && rt.moveVec != null)
            return Math.sqrt(rt.moveVec.field_1352 * rt.moveVec.field_1352
                    + rt.moveVec.field_1350 * rt.moveVec.field_1350);

        class_243 v = e.method_18798();
        double d = Math.sqrt(v.field_1352 * v.field_1352 + v.field_1350 * v.field_1350);
        // Position delta since last tick covers movement that never shows up in the velocity, such
        // as being moved by the server.
        double moved = Math.sqrt((e.method_23317() - e.field_6014) * (e.method_23317() - e.field_6014)
                + (e.method_23321() - e.field_5969) * (e.method_23321() - e.field_5969));
        return Math.max(d, moved);
    }

    // --- World-safety predicates shared by every movement skill.

    /** Anything you would rather not stand in, fall into, or walk up to. */
    static boolean hazard(class_2680 s) {
        return s.method_26227().method_15767(class_3486.field_15518)
                || s.method_26164(class_3481.field_21952)
                || s.method_27852(class_2246.field_10092)
                || s.method_26164(class_3481.field_23799)
                || s.method_27852(class_2246.field_16999)
                || s.method_27852(class_2246.field_10029)
                || s.method_27852(class_2246.field_27879);
    }

    static boolean solid(class_3218 level, class_2338 p) {
        return !level.method_8320(p).method_26220(level, p).method_1110();
    }

    /** Would a 2-tall entity standing at {@code feet} be safe there: not off the world, on solid
     *  ground, standing in no hazard? Shared by every movement skill so nothing gets dropped in the
     *  void or teleported into a hazard. */
    static boolean safeAt(class_3218 level, class_243 feet) {
        // The small lift keeps feet resting exactly on a block top from rounding into the block
        // below.
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // The lowest buildable row and the one above it are refused, keeping a margin over the
        // void.
        if (at.method_10264() <= level.method_31607() + 1) return false;
        if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
        // Ground must be within four blocks below; a deeper drop counts as unsafe, and a hazard
        // met first ends the search.
        for (int dy = 1; dy <= 4; dy++) {            // looking for the ground under the feet
            class_2338 p = at.method_10087(dy);
            if (p.method_10264() < level.method_31607()) return false;
            class_2680 s = level.method_8320(p);
            if (hazard(s)) return false;
            if (!s.method_26220(level, p).method_1110()) return true;
        }
        return false;                                // hanging over a drop
    }

    /** How far (in half-block steps, up to {@code max} blocks) one can travel from {@code from}
     *  along the horizontal part of {@code dir}. A one-block step up is allowed; stops at a
     *  two-high wall, a drop or a hazard. */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        if (d.method_1027() < 0.000001 || max <= 0) return 0;
        d = d.method_1029();
        double ok = 0;
        // The epsilon lets the final half-block step be tested when max is an exact multiple of
        // 0.5.
        for (double s = 0.5; s <= max + 1e-6; s += 0.5) {
            class_243 p = from.method_1019(d.method_1021(s));
            // If the player body would occupy a blocking cell, treat it as a wall unless a
            // one-block-higher path is open.
            class_243 feet = p;
            class_2338 head = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            // A solid cell at foot level is a step only when the cell above is open; two solid
            // cells stop the scan.
            if (solid(level, head)) {
                class_2338 up = head.method_10084();
                if (solid(level, up)) break;
                feet = new class_243(p.field_1352, up.method_10264(), p.field_1350);
            }
            // The first unsafe step ends travel; later safe cells are never reached by jumping a
            // gap.
            if (!safeAt(level, feet)) break;
            ok = s;
        }
        // The result is always a multiple of 0.5, between 0 and max.
        return Math.min(ok, max);
    }

    /** How far a force can shove {@code e} toward {@code dir} (horizontally) without sending
     *  them off a ledge. Returns {@code blocks} unchanged when the room behind them is clear;
     *  otherwise truncates at the gap or wall via {@link #safeDistance}. */
    static double safePush(class_1309 e, class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0;
        // Scanning 1.3 times the push plus one block also checks the ground just past where the
        // target lands; a 4-block push scans 6.2 blocks.
        double reach = blocks * 1.3 + 1.0;               // overshoot so full-length passes are detected
        double safe = safeDistance(level, e.method_19538(), dir, reach);
        // Clear for the whole scan (within half a step) means the full push is allowed unchanged.
        if (safe + 0.5 > reach) return blocks;           // clear all the way: keep intended push
        // This maps the safe distance back through the overshoot, one block short of the edge;
        // with safe at 3.6 a 4-block push becomes 2, and anything at or below 1 becomes 0.
        return Math.max(0, Math.min(blocks, (safe - 1.0) / 1.3));
    }

    /** Truncate a hit's push through {@link #safePush} so it can never drop the target into a
     *  pit or the void. */
    static Hit safe(Hit h) {
        if (h.push > 0 && h.target != null) {
            // With no explicit direction the push runs from the hit origin to the target.
            class_243 dir = h.pushDir != null ? h.pushDir
                    : h.target.method_19538().method_1020(h.origin);
            // Modifies the hit in place; the same object is returned for chaining.
            h.push = safePush(h.target, dir, h.push);
        }
        return h;
    }

    /** A spot to stand at {@code want}'s horizontal position: the first y (from one block up down
     *  to three below) where the feet are safe and the body fits. Null when nothing nearby
     *  qualifies. */
    static class_243 standAt(class_3218 level, class_243 want) {
        // Tries one block up first, then down to three below, so a short climb beats a drop.
        for (int dy = 1; dy >= -3; dy--) {
            class_2338 p = class_2338.method_49637(want.field_1352, want.field_1351 + 0.05 + dy, want.field_1350);
            // Both the foot cell and head cell must be open for a 2-tall body.
            if (solid(level, p) || solid(level, p.method_10084())) continue;
            if (!solid(level, p.method_10074())) continue;
            // use the top of the block below
            class_265 shape = level.method_8320(p.method_10074())
                    .method_26220(level, p.method_10074());
            // Feet sit on the real top of the collision shape below, so slabs and similar shapes
            // give a fractional height.
            class_243 feet = new class_243(want.field_1352,
                    p.method_10074().method_10264() + shape.method_1105(class_2350.class_2351.field_11052),
                    want.field_1350);
            if (safeAt(level, feet)) return feet;
        }
        return null;
    }

    /** The floor under {@code p}, or {@code p} unchanged when there is no ground near it. */
    static class_243 floor(StandRuntime rt, class_243 p) {
        double y = SceneDressing.floorY(rt.level(), p.field_1352, p.field_1351 + 0.5, p.field_1350);
        // NaN from the floor lookup means no ground was found, and the point is kept.
        return Double.isNaN(y) ? p : new class_243(p.field_1352, y, p.field_1350);
    }

    /** Where the caster's aim lands, or — looking into nothing — {@code fallback} blocks from the
     *  caster's feet along its horizontal heading, dropped to the floor. */
    static class_243 aimFloor(StandRuntime rt, double range, double fallback) {
        class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        // A miss falls back to a point along the flat heading from the feet, not the eye, so
        // looking at the sky still gives a ground spot.
        class_243 at = r.method_17783() == class_239.class_240.field_1333
                ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback))
                : r.method_17784();
        return floor(rt, at.method_1031(0, 0.05, 0));
    }

    /** Where {@code e} would safely end up moving toward {@code to}: as far along the horizontal
     *  path as is safe, settled onto a standing spot, or where it already is when there is none. */
    static class_243 safeSlide(class_1309 e, class_243 to) {
        if (!(e.method_37908() instanceof class_3218 level)) return e.method_19538();
        class_243 from = e.method_19538();
        class_243 d = to.method_1020(from);
        double len = Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350);
        double ok = safeDistance(level, from, d, len);
        if (ok <= 0.01) return from;
        // Downward height change is dropped; standAt then searches down for the floor.
        class_243 want = from.method_1019(new class_243(d.field_1352, 0, d.field_1350).method_1029().method_1021(ok))
                .method_1031(0, Math.max(0, d.field_1351), 0);   // only upward height change rides along
        class_243 feet = standAt(level, want);
        return feet == null ? from : feet;               // no standing spot: stay put
    }

    /** Move {@code e} to {@code at} (through the connection for players) and clear its velocity
     *  and fall distance. */
    static void teleport(class_1309 e, class_243 at) {
        if (e instanceof class_3222 sp) {
            // Players are moved through their connection so the client agrees; a plain position
            // set would be undone by the client.
            sp.field_13987.method_14363(at.field_1352, at.field_1351, at.field_1350, sp.method_36454(), sp.method_36455());
        } else {
            e.method_5859(at.field_1352, at.field_1351, at.field_1350);
        }
        e.method_18799(class_243.field_1353);
        // Marks velocity changed so the zeroed motion is sent out.
        e.field_6037 = true;
        // Clears fall distance so a teleport out of a fall does no damage on landing.
        e.field_6017 = 0;
    }

    /** Turn {@code e}'s view by {@code degrees} of yaw, leaving its position alone. */
    static void wrench(class_1309 e, float degrees) {
        float yaw = e.method_36454() + degrees;
        if (e instanceof class_3222 sp) {
            // The three flags make position and pitch relative with zero offset, so only yaw
            // changes for the client.
            sp.field_13987.method_14360(sp.method_23317(), sp.method_23318(), sp.method_23321(), yaw, sp.method_36455(),
                    EnumSet.of(class_2709.field_12400,
                            class_2709.field_12398,
                            class_2709.field_12403));
        } else {
            e.method_36456(yaw);
            e.method_5847(yaw);
            e.method_5636(yaw);
        }
    }

    static void slow(class_1309 e, class_2960 id, double amount) {
        class_1324 attr = e.method_5996(class_5134.field_23719);
        if (attr == null) return;
        // The modifier is clamped to between -0.45 and 0; a positive amount never speeds the
        // target up.
        double v = Math.max(-0.45, Math.min(0.0, amount));
        class_1322 cur = attr.method_6199(id);
        // An equal modifier already in place is kept, avoiding removing and re-adding it every
        // tick.
        if (cur != null && Math.abs(cur.comp_2449() - v) < 0.0001) return;
        attr.method_6200(id);
        // An amount of about zero only removes the old modifier, which acts as unslow.
        if (v < -1e-4) attr.method_26835(
                new class_1322(id, v, class_1322.class_1323.field_6331));
    }

    static void unslow(class_1309 e, class_2960 id) {
        class_1324 attr = e.method_5996(class_5134.field_23719);
        if (attr != null) attr.method_6200(id);
    }

    /** One locked cooldown: where the slot stood and when the lock was set to end. */
    static final class Seal {
        final StandRuntime rt;
        final Slot slot;
        /**
         * setUntil marks this lock so unseal can tell whether anything reset the slot afterwards.
         */
        final int prevUntil, prevTotal, setUntil;

        Seal(StandRuntime rt, Slot slot, int prevUntil, int prevTotal, int setUntil) {
            this.rt = rt;
            this.slot = slot;
            this.prevUntil = prevUntil;
            this.prevTotal = prevTotal;
            this.setUntil = setUntil;
        }
    }

    /** A hit landed on a {@link Body}: the attacker and flag bits. */
    interface Struck {
        void struck(class_1309 attacker, int flags);
    }

    /** Lock the target's named slots (those its kit has a move for) for the seal time
     *  {@link Status} allows, never shortening a longer cooldown. Appends to {@code out} for a
     *  later {@link #unseal}; pass null for a one-shot lock. Returns the ticks actually locked. */
    static int seal(class_1309 target, int ticks, List<Seal> out, Slot... slots) {
        StandRuntime rt = StandManager.get(target);
        if (rt == null) return 0;
        int now = StandManager.now();
        // Status may shorten or refuse the lock; zero or less means nothing is sealed.
        int t = Status.of(target).sealTicks(now, ticks);
        if (t <= 0) return 0;
        for (Slot s : slots) {
            // Slots the target's kit has no move for are left alone.
            if (rt.kit.move(s) == null) continue;
            int i = s.ordinal();
            // A longer existing cooldown is never shortened and gets no restore record.
            if (rt.cooldownLeft(s) >= t) continue;   // already locked at least this long: skip
            // The prior state is captured before setCooldown overwrites it.
            Seal rec = new Seal(rt, s, rt.cooldownUntil[i], rt.cooldownTotal[i], now + t);
            rt.setCooldown(s, t);
            if (out != null) out.add(rec);
        }
        return t;
    }

    /** End a batch of locks, restoring each slot's earlier cooldown — only for a connected player
     *  still on the same runtime, and only where the slot still holds this seal's end time. */
    static void unseal(List<Seal> seals) {
        int now = StandManager.now();
        for (int k = seals.size() - 1; k >= 0; k--) {
            Seal s = seals.get(k);
            // Disconnected or missing players are skipped; the runtime may be gone.
            if (s.rt.p == null || s.rt.p.method_14239()) continue;
            StandRuntime cur = StandManager.get(s.rt.p);
            // A new runtime, for example after a kit change, is not touched.
            if (cur == null || cur != s.rt) continue;
            int i = s.slot.ordinal();
            if (cur.cooldownUntil[i] != s.setUntil) continue;  // the slot's timer changed since
            // A restored cooldown that would already have run out ends now instead of in the past.
            cur.cooldownUntil[i] = Math.max(now, s.prevUntil);
            // The total is kept at 1 or more, since it may serve as a divisor for display.
            cur.cooldownTotal[i] = Math.max(1, s.prevTotal);
        }
        // Clears the list so the same seals are never restored twice.
        seals.clear();
    }

    /** A stationary held-visual projectile that other moves snap, jump, and dangle. */
    static StandProjectileEntity flier(StandRuntime rt, String visual, class_243 at, float size) {
        StandProjectileEntity p = Shots.projectile(rt, visual, 0f, 0);
        p.setState(2);
        // A very long life keeps the flier alive until removeFlier is called.
        p.life = 100000;
        p.method_5875(true);            // no gravity
        p.method_5814(at.field_1352, at.field_1351, at.field_1350);
        // Size 1 is the default, so it is set only when different.
        if (size != 1f) p.size(size);
        rt.level().method_8649(p);
        return p;
    }

    static void moveFlier(StandProjectileEntity p, class_243 at) {
        if (p == null || p.method_31481()) return;
        p.method_5814(at.field_1352, at.field_1351, at.field_1350);
    }

    static void removeFlier(StandProjectileEntity p) {
        if (p != null && !p.method_31481()) p.method_31472();
    }

    /** First non-teammate entity along the swept path {@code from -> to} (skipping the caster's own
     *  sand figures and the ids in {@code skip}), or null. */
    static class_1309 sweep(StandRuntime rt, class_243 from, class_243 to, double radius,
                              Set<Integer> skip) {
        class_243 d = to.method_1020(from);
        double len = d.method_1033();
        if (len < 1e-4) return null;
        for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, from, d, len, radius)) {
            if (teammate(rt.p, e)) continue;
            if (skip != null && skip.contains(e.method_5628())) continue;
            // The caster's own figures are passed through, but other casters' figures can be hit.
            if (e instanceof SandFigureEntity f && f.ownerId() == rt.p.method_5628()) continue;
            return e;
        }
        return null;
    }

    /** First solid collision along the segment, or null. */
    static class_243 wall(StandRuntime rt, class_243 from, class_243 to) {
        class_243 d = to.method_1020(from);
        double len = d.method_1033();
        if (len < 1e-4) return null;
        return Hitbox.blockHit(rt.level(), from, d, len, rt.p);
    }

    /** Show a tag on {@code on} to every other player within 48 blocks. */
    static void showOthers(class_1309 on, String key, String text, int color, int ticks) {
        if (!(on.method_37908() instanceof class_3218 level)) return;
        for (class_3222 p : level.method_18456()) {
            // Compares squared distance against 48 squared to avoid a square root per player.
            if (p != on && p.method_5858(on) < 48.0 * 48.0) {
                Tags.showTo(p, on, key, text, color, ticks);
            }
        }
    }

    /** Clear an others'-view tag put up by {@link #showOthers}. */
    static void clearOthers(class_1309 on, String key) { showOthers(on, key, "", 0, 0); }

    /** A cue for one viewer, if it is a connected player. */
    static void cue(class_1309 viewer, int kind, double x, double y, double z, int entity) {
        if (viewer instanceof class_3222 sp && !sp.method_14239()) {
            Net.cue(sp, kind, x, y, z, entity);
        }
    }

    /** The viewer's private countdown hint (cue 840), lasting {@code ticks}. */
    static void prompt(class_1309 viewer, int which, int ticks) {
        // Duration goes in the x field and the variant in y, the layout cue 840 expects.
        cue(viewer, 840, ticks, which, 0, -1);
    }

    /** A warning cue (841) for one viewer, lasting {@code durationTicks}. */
    static void warn(class_1309 viewer, int which, int durationTicks) {
        // Same field layout as prompt: duration in x, variant in y.
        cue(viewer, 841, durationTicks, which, 0, -1);
    }

    /** Extend a cooldown so it lasts AT LEAST {@code minTicks} from now. Never shortens. */
    static void atLeast(StandRuntime rt, Slot slot, int minTicks) {
        if (rt.cooldownLeft(slot) < minTicks) rt.setCooldown(slot, minTicks);
    }

    /** A live fighter other than the caster, in the same level, not shielded from it, and not a
        disconnected player. */
    static boolean foe(StandRuntime rt, class_1309 e) {
        // Same level is checked because entity references can outlive a dimension change.
        return fighter(e) && e != rt.p && e.method_37908() == rt.p.method_37908()
                && !Sides.shielded(rt.p, e)
                && !(e instanceof class_3222 sp && sp.method_14239());
    }

    /** A flat ring of {@code n} {@code particle}s around {@code c}, starting at angle {@code spin}. */
    static void ring(class_3218 level, class_243 c, double radius,
                     class_2394 particle, int n, double spin) {
        for (int i = 0; i < n; i++) {
            // Points are spaced evenly at 2π/n apart; n of zero draws nothing.
            double a = spin + i * Math.PI * 2 / n;
            level.method_14199(particle, c.field_1352 + Math.cos(a) * radius, c.field_1351 + 0.12,
                    c.field_1350 + Math.sin(a) * radius, 1, 0, 0.02, 0, 0);
        }
    }

    /** Horizontal (ground-plane) direction; ZERO when {@code v} has none. */
    static class_243 flat(class_243 v) {
        class_243 f = new class_243(v.field_1352, 0, v.field_1350);
        return f.method_1027() < 1e-6 ? class_243.field_1353 : f.method_1029();
    }

    /** Send a cue to every player within {@code range} of {@code at}. */
    static void cueNear(class_3218 level, class_243 at, double range,
                        int kind, double x, double y, double z, int entity) {
        for (class_3222 p : level.method_18456()) {
            // Squared distance compare; the range is inclusive.
            if (p.method_19538().method_1025(at) <= range * range)
                Net.cue(p, kind, x, y, z, entity);
        }
    }

    /** A sand figure that never takes damage but reports hits to a listener, and can walk along
     *  a velocity a move sets. */
    static final class Body extends SandFigureEntity {
        Struck listener;
        boolean walks;                       // follow walk each tick
        class_243 walk = class_243.field_1353;   // the horizontal velocity to follow while walking

        Body(class_1937 level) {
            super(ModEntities.SAND_FIGURE, level);
        }

        @Override
        public boolean method_5643(class_1282 source, float amount) {
            // Runs only on the server, and ignores hits on a removed figure.
            if (method_37908().field_9236 || method_31481()) return false;

            class_1297 by = source.method_5529();
            // Only living attackers count, and the owner cannot trigger its own figure.
            if (!(by instanceof class_1309 le) || by.method_5628() == ownerId()) return false;

            // Sand figures never strike each other.
            if (by instanceof SandFigureEntity) return false;
            if (!Hitbox.valid(le, this)) return false;

            int flags = 0;
            // Flag bit 4 marks hits from damage of the tagged type in field_42246.
            if (source.method_48789(class_8103.field_42246)) flags |= 4;
            if (listener != null) listener.struck(le, flags);
            // Always false so the figure takes no damage and no knockback from the hit.
            return false; // never takes damage
        }

        @Override
        public void method_5773() {
            // Life is reset every tick, so the figure never expires on its own; moves must remove
            // it.
            life = 1_000_000;
            if (walks && !method_37908().field_9236) {
                // Walk along the set velocity, keeping vertical motion, facing the way it goes and
                // hopping when blocked.
                method_18800(walk.field_1352, method_18798().field_1351, walk.field_1350);
                if (walk.method_1027() > 0.0001) {
                    // Yaw from velocity with atan2(-x, z), matching the game's facing, so +z is
                    // yaw 0.
                    float yaw = (float) Math.toDegrees(Math.atan2(-walk.field_1352, walk.field_1350));
                    method_36456(yaw);
                    method_5847(yaw);
                    method_5636(yaw);
                }
                // Jumps when blocked sideways while on the ground, to climb one-block steps.
                if (field_5976 && method_24828()) method_6043();
            }
            // The walk velocity is set before the base tick so this tick's movement uses it.
            super.method_5773();
        }

        /** Never takes fall damage. */
        @Override
        public boolean method_5747(float distance, float multiplier, class_1282 source) {
            return false;
        }
    }

    /** A figure at {@code at} for a move that needs another body to exist somewhere. */
    static Body body(StandRuntime rt, class_243 at, int kind, float scale, boolean walks,
                     Struck listener) {
        Body b = new Body(rt.level());
        // setup ties the figure to the caster, whose id the hit checks use.
        b.setup(rt.p, kind, rt.kit.id);
        b.method_5808(at.field_1352, at.field_1351, at.field_1350, rt.p.method_36454(), 0);
        b.method_5875(!walks);               // walking bodies fall with the world; the rest hover
        b.walks = walks;
        b.noSandDust = true;
        b.method_5648(true);
        b.method_5803(true);
        class_1324 attr = b.method_5996(class_5134.field_47760);
        // field_47760 is the scale attribute; its base value sets the figure's size.
        if (attr != null)
            attr.method_6192(scale);
        b.listener = listener;
        rt.level().method_8649(b);
        return b;
    }

    static void place(Body b, class_243 at, float yRot) {
        if (b == null || b.method_31481()) return;
        // Moves the figure without touching velocity, unlike teleport.
        b.method_5859(at.field_1352, at.field_1351, at.field_1350);
        b.method_36456(yRot);
        b.method_5847(yRot);
        b.method_5636(yRot);
    }

    static void remove(class_1297 b) {
        if (b != null && !b.method_31481()) b.method_31472();
    }
}
