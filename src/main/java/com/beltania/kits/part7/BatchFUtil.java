package com.beltania.kits.part7;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Hit;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.Hitbox;
import com.beltania.net.Net;
import com.beltania.stand.Slot;
import com.beltania.stand.StandRuntime;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_6880;
import net.minecraft.class_8113;

/**
 * Static helpers shared by the part 7 kits; no instances, all state lives in the passed runtime,
 * entities and level.
 */
final class BatchFUtil {
    private BatchFUtil() {}

    static class_2960 id(String path) { return BeltaNia.id(path); }
    /**
     * Rounds up to whole seconds at 20 ticks each: 1 tick gives 1, 20 gives 1, 21 gives 2;
     * negatives give 0.
     */
    static int wholeSecs(int ticks) { return Math.max(0, (ticks + 19) / 20); }
    /**
     * One decimal of seconds, locale-fixed so the decimal mark is always a dot: 30 ticks gives
     * "1.5s".
     */
    static String secs(int ticks) { return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0); }

    static void tell(class_1309 e, String msg) {
        // Only server players get the action-bar message; any other entity is silently skipped.
        if (e instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(msg), true);
    }

    static boolean teammate(class_1309 user, class_1309 e) {
        // Only another live player counts, and only when the user is on a team; a teamless user
        // has no teammates.
        return e instanceof class_1657 && e != user && e.method_5805()
                && user.method_5781() != null && user.method_5722(e);
    }

    static boolean fighter(class_1309 e) {
        // Sand figures are never targets, whatever their health.
        return e.method_5805() && !(e instanceof SandFigureEntity);
    }

    /**
     * Picks the visible non-teammate fighter within range and cone with the lowest score; null
     * when none qualifies.
     */
    static class_1309 findTarget(StandRuntime rt, class_243 from, class_243 look, double range, double coneDeg) {
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, from, range)) {
            if (teammate(rt.p, e) || !fighter(e)) continue;
            class_243 to = e.method_5829().method_1005().method_1020(from);
            // An entity centred on the origin has no direction to normalize, so it is skipped.
            if (to.method_1027() < 1e-6) continue;
            // The dot product is clamped to -1..1 so rounding never feeds acos a value outside its
            // domain.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look.method_1029())))));
            if (ang > coneDeg || !Hitbox.los(rt.level(), from, e.method_5829().method_1005(), rt.p)) continue;
            // Each degree off-axis costs half a block of distance, and non-players carry a 6-block
            // penalty so players win close calls: a player 8 blocks out at 10 degrees scores 13, a
            // mob 4 blocks out at 6 degrees scores 13.
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        return findTarget(rt, rt.p.method_33571(), rt.look(), range, coneDeg);
    }

    /**
     * The teammate closest to the look direction, strictly inside the cone, within range and in
     * line of sight; null when none qualifies.
     */
    static class_1309 allyInFront(StandRuntime rt, double range, double coneDeg) {
        class_1309 best = null;
        double bestAng = coneDeg;
        class_243 eye = rt.p.method_33571();
        for (class_1657 o : rt.level().method_18456()) {
            if (!teammate(rt.p, o) || o.method_5739(rt.p) > range) continue;
            class_243 to = o.method_5829().method_1005().method_1020(eye);
            double ang = Math.toDegrees(Math.acos(Math.max(-1,
                    Math.min(1, to.method_1029().method_1026(rt.look().method_1029())))));
            if (ang < bestAng && Hitbox.los(rt.level(), eye, o.method_5829().method_1005(), rt.p)) {
                bestAng = ang; best = o;
            }
        }
        return best;
    }

    /** Clamps a cooldown down to {@code ticks} (never raises it). */
    static void shortCooldown(StandRuntime rt, Slot own, int ticks) {
        // Lower-only: a cooldown already at or under ticks is left untouched.
        if (rt.cooldownLeft(own) > ticks) rt.setCooldown(own, ticks);
    }

    /** Sets a cooldown only if it is currently SHORTER than {@code ticks}: a raise-only floor, so a
     *  longer real cooldown wins. */
    static void atLeast(StandRuntime rt, Slot slot, int ticks) {
        if (rt.cooldownLeft(slot) < ticks) rt.setCooldown(slot, ticks);
    }

    /** Blocks an entity must never be put against. */
    static boolean hazard(class_2680 s) {
        return s.method_26227().method_15767(class_3486.field_15518)
                || s.method_26164(class_3481.field_21952)
                || s.method_27852(class_2246.field_10092) || s.method_26164(class_3481.field_23799)
                || s.method_27852(class_2246.field_16999) || s.method_27852(class_2246.field_10029)
                || s.method_27852(class_2246.field_27879);
    }

    static boolean solid(class_3218 level, class_2338 p) {
        // Solid means a non-empty collision shape, so partial blocks such as slabs count.
        return !level.method_8320(p).method_26220(level, p).method_1110();
    }

    /** A spot is safe to stand on if neither the feet nor the head block is a {@link #hazard} and
     *  hazard-free solid ground lies within 4 blocks below, above the world's bottom. */
    static boolean safeAt(class_3218 level, class_243 feet) {
        // The 0.05 lift keeps feet resting exactly on a block top inside the air block above it
        // rather than the floor.
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // The lowest two layers of the world are never treated as safe.
        if (at.method_10264() <= level.method_31607() + 1) return false;
        if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
        for (int dy = 1; dy <= 4; dy++) {
            class_2338 p = at.method_10087(dy);
            // Never read below the bottom of the world.
            if (p.method_10264() < level.method_31607()) return false;
            class_2680 s = level.method_8320(p);
            if (hazard(s)) return false;
            // The first solid block below ends the search; the hazard checks before it cover every
            // block passed on the way down.
            if (!s.method_26220(level, p).method_1110()) return true;
        }
        return false;
    }

    /** How far, in half-block steps up to {@code max}, one can move along the horizontal part of
     *  {@code dir} and still stand safely; one-block steps up are allowed. Stops at the first unsafe spot. */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        // Vertical motion is dropped so only the ground path is measured.
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        if (d.method_1027() < 1e-6 || max <= 0) return 0;
        d = d.method_1029();
        double ok = 0;
        // The 1e-6 slack lets a max that is a multiple of 0.5 include its last step despite float
        // drift.
        for (double s = 0.5; s <= max + 1e-6; s += 0.5) {
            class_243 p = from.method_1019(d.method_1021(s));
            class_243 feet = p;
            class_2338 head = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            if (solid(level, head)) {
                // A single solid block is a step up; stand on top of it.
                class_2338 up = head.method_10084();
                if (solid(level, up)) break; // two-block wall: blocked
                feet = new class_243(p.field_1352, up.method_10264(), p.field_1350);
            }
            if (!safeAt(level, feet)) break;
            // Holds the last step that passed, so a gap never lets later safe steps count.
            ok = s;
        }
        return Math.min(ok, max);
    }

    /** Shrinks a push to what the ground can take, in blocks: a push of {@code blocks} needs a safe
     *  corridor of {@code blocks * 1.3 + 1}. */
    static double safePush(class_1309 e, class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0;
        // A 3-block push asks for 4.9 blocks of safe ground.
        double reach = blocks * 1.3 + 1.0;
        double safe = safeDistance(level, e.method_19538(), dir, reach);
        // Within half a block of the full corridor the push keeps its size.
        if (safe + 0.5 > reach) return blocks; // room to land where intended: no clamp
        // Inverts the corridor rule: 3.6 safe blocks allow (3.6 - 1) / 1.3 = 2 blocks; under 1
        // safe block allows none.
        return Math.max(0, Math.min(blocks, (safe - 1) / 1.3));
    }

    /** Clamps a hit's {@link com.beltania.combat.Hit#push} to safe ground along its push direction,
     *  or away from its origin when it has none. */
    static Hit safe(Hit h) {
        // Mutates and returns the same hit; hits with no push or no target pass through unchanged.
        if (h.push > 0 && h.target != null) {
            class_243 dir = h.pushDir != null ? h.pushDir
                    : h.target.method_19538().method_1020(h.origin);
            h.push = safePush(h.target, dir, h.push);
        }
        return h;
    }

    /** The first safe feet position at {@code want}, trying one block up and then down to three
     *  below: clear column, solid floor, passing {@link #safeAt}. Null when none stands. */
    static class_243 standAt(class_3218 level, class_243 want) {
        // Order matters: one block up is tried first, then the wanted height, then down to three
        // below.
        for (int dy = 1; dy >= -3; dy--) {
            class_2338 p = class_2338.method_49637(want.field_1352, want.field_1351 + 0.05 + dy, want.field_1350);
            // Needs two clear blocks for body and head and a solid block underneath.
            if (solid(level, p) || solid(level, p.method_10084()) || !solid(level, p.method_10074())) continue;
            // The floor is measured, not assumed a whole block: slabs and the like top out below the grid.
            class_265 shape = level.method_8320(p.method_10074()).method_26220(level, p.method_10074());
            class_243 feet = new class_243(want.field_1352, p.method_10074().method_10264()
                    + shape.method_1105(class_2350.class_2351.field_11052), want.field_1350);
            if (safeAt(level, feet)) return feet;
        }
        return null;
    }

    /** The ground the column {@code at} stands on, or {@code at} unchanged when no floor is found. */
    static class_243 floor(StandRuntime rt, class_243 at) {
        double y = SceneDressing.floorY(rt.level(), at.field_1352, at.field_1351 + 0.5, at.field_1350);
        // NaN from the floor lookup means no floor; the point is then kept as given.
        return Double.isNaN(y) ? at : new class_243(at.field_1352, y, at.field_1350);
    }

    /** Where the look ray meets a block, or {@code fallback} blocks ahead along the flat look on a
        miss; lifted 0.05 and snapped to the floor. */
    static class_243 aimFloor(StandRuntime rt, double range, double fallback) {
        class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        // On a miss the fallback is measured from the feet along the flat look, not from the eye.
        class_243 at = r.method_17783() == class_239.class_240.field_1333 ? rt.p.method_19538()
                .method_1019(rt.flatLook().method_1021(fallback)) : r.method_17784();
        return floor(rt, at.method_1031(0, 0.05, 0));
    }

    static void teleport(class_1309 e, class_243 at) {
        if (e instanceof class_3222 sp) {
            // Server players are moved through their network handler so the client is told of the
            // new position; others are positioned directly.
            sp.field_13987.method_14363(at.field_1352, at.field_1351, at.field_1350, sp.method_36454(), sp.method_36455());
        } else e.method_5859(at.field_1352, at.field_1351, at.field_1350);
        // Velocity is zeroed and fall distance reset so the jump neither carries momentum nor
        // deals fall damage.
        e.method_18799(class_243.field_1353);
        e.field_6037 = true;
        e.field_6017 = 0;
    }

    /** Applies a movement speed modifier (clamped to −0.45..0) keyed by id: re-casting just replaces
     *  the value, so recasts never stack. */
    static void slow(class_1309 e, class_2960 id, double amount) {
        class_1324 inst = e.method_5996(class_5134.field_23719);
        if (inst == null) return;
        double v = Math.max(-0.45, Math.min(0, amount));
        class_1322 cur = inst.method_6199(id);
        // An unchanged value is not re-applied.
        if (cur != null && Math.abs(cur.comp_2449() - v) < 1e-4) return;
        inst.method_6200(id);
        // A value at or near zero only removes the modifier, so a zero slow acts as an unslow.
        if (v < -1e-4) inst.method_26835(new class_1322(id, v, class_1322.class_1323.field_6331));
    }

    static void unslow(class_1309 e, class_2960 id) {
        class_1324 inst = e.method_5996(class_5134.field_23719);
        if (inst != null) inst.method_6200(id);
    }

    /** Generic keyed modifier (any attribute, any op) with the same re-cast-replaces rule as {@link #slow}. */
    static void modifier(class_1309 e, class_6880<class_1320> attr, class_2960 id,
                         double amount, class_1322.class_1323 op) {
        class_1324 inst = e.method_5996(attr);
        if (inst == null) return;
        class_1322 cur = inst.method_6199(id);
        // Unlike slow, the amount is not clamped and zero still adds a modifier.
        if (cur != null && Math.abs(cur.comp_2449() - amount) < 1e-4) return;
        inst.method_6200(id);
        inst.method_26835(new class_1322(id, amount, op));
    }

    static void unmodify(class_1309 e, class_6880<class_1320> attr, class_2960 id) {
        class_1324 inst = e.method_5996(attr);
        if (inst != null) inst.method_6200(id);
    }

    /** A {@link SceneDressing#block} display with {@code teleport_duration} 2, so clients smooth its moves. */
    static class_8113 piece(class_3218 level, class_2680 state, class_243 corner,
                            float sx, float sy, float sz, float yaw) {
        class_8113 d = SceneDressing.block(level, state, corner, sx, sy, sz, yaw);
        if (d != null) {
            try {
                // Set through a save-and-reload of the entity data; if that throws, the display is
                // still returned without the setting.
                class_2487 t = d.method_5647(new class_2487());
                t.method_10569("teleport_duration", 2);
                d.method_5651(t);
            } catch (RuntimeException ignore) {}
        }
        return d;
    }

    static void add(List<class_8113> into, class_8113 d) {
        if (d != null) into.add(d);
    }

    /** Moves a display to {@code corner} unless it is missing or removed. */
    static void move(class_8113 d, class_243 corner) {
        if (d != null && !d.method_31481()) d.method_5859(corner.field_1352, corner.field_1351, corner.field_1350);
    }

    /**
     * Sends the cue only to players within r of at; the cue's own position x, y, z may differ from
     * at.
     */
    static void cueNear(class_3218 level, class_243 at, double r, int kind, double x, double y, double z, int entityId) {
        for (class_3222 p : level.method_18456()) {
            // Squared distances avoid a square root per player.
            if (p.method_19538().method_1025(at) <= r * r) Net.cue(p, kind, x, y, z, entityId);
        }
    }

    /**
     * Null-tolerant: a null, removed or dead entity is not live.
     */
    static boolean live(class_1297 e) { return e != null && !e.method_31481() && e.method_5805(); }
}
