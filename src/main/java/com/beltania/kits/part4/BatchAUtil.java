package com.beltania.kits.part4;

import com.beltania.BeltaNia;
import com.beltania.moves.Hitbox;
import com.beltania.net.Payloads;
import com.beltania.npc.Sides;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.Locale;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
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

/** Shared helpers for the part 4 batch A kits. */
final class BatchAUtil {
    private BatchAUtil() {}

    static class_2960 id(String path) { return BeltaNia.id(path); }

    /** Record that {@code slot} just landed an effect on {@code target}. Ignores the user, non-living
     *  and shielded targets. */
    static void credit(StandRuntime rt, Slot slot, class_1297 target) {
        // Null, the user, non-living and shielded targets never stamp the slot.
        if (target == null || target == rt.p || !(target instanceof class_1309 le)
                || Sides.shielded(rt.p, le)) return;
        // Stamps the slot's last-effect time with the current tick, indexed by slot ordinal.
        rt.slotEffectAt[slot.ordinal()] = rt.now();
    }

    /** Duration wording in seconds ("8.0s"). */
    static String secs(int ticks) { return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0); }

    /** Directional target seek within {@code range} and {@code coneDeg}, scored by facing deviation
     *  + distance. Teammates are never a target. */
    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        class_243 eye = rt.p.method_33571();
        class_243 look = rt.look();
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            // Allies are filtered out before scoring, so an ally standing closer never wins the
            // pick.
            if (teammate(rt, e)) continue;
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            if (to.method_1027() < 1.0E-6) continue;
            // The dot product is clamped to [-1, 1] because rounding can push it just past and
            // make acos NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, to.method_1029().method_1026(look)))));
            if (ang > coneDeg) continue;
            if (!Hitbox.los(rt.level(), eye, e.method_33571(), rt.p)) continue;
            // Half a point per degree off-aim plus distance; a non-player pays 6.
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    static boolean teammate(StandRuntime rt, class_1309 e) {
        // Only living players other than the user can be teammates.
        return e instanceof class_1657 && e != rt.p && e.method_5805() && rt.p.method_5722(e);
    }

    /** The first living teammate within {@code range} inside the look cone with line of sight. */
    static class_1309 teammateInFront(StandRuntime rt, double range, double coneDeg) {
        class_243 eye = rt.p.method_33571();
        class_243 look = rt.look();
        for (class_1657 o : rt.level().method_18456()) {
            // Takes the first match in the level's player list, not the nearest one.
            if (!teammate(rt, o) || o.method_5739(rt.p) > range) continue;
            class_243 to = o.method_5829().method_1005().method_1020(eye);
            if (to.method_1027() < 1.0E-6) return o; // point-blank counts
            // Cone test by cosine: a 30 degree cone needs a dot of at least about 0.866.
            if (to.method_1029().method_1026(look) < Math.cos(Math.toRadians(coneDeg))) continue;
            if (!Hitbox.los(rt.level(), eye, o.method_33571(), rt.p)) continue;
            return o;
        }
        return null;
    }

    static void tell(class_1309 e, String msg) {
        if (e instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(msg), true);
    }

    static void intel(StandRuntime rt, class_1309 target, int ticks) {
        StandRuntime ort = StandManager.get(target);
        if (ort == null) return;
        int n = Slot.VALUES.length;
        int[] left = new int[n];
        for (int i = 0; i < n; i++) left[i] = ort.cooldownLeft(Slot.VALUES[i]);
        // The array follows Slot.VALUES order, one entry per slot.
        ServerPlayNetworking.send(rt.p, new Payloads.Intel(target.method_5628(), ort.kit.id, left, ticks));
    }

    // ---- block & safe-relocation helpers ----

    static boolean hazard(class_2680 s) {
        return s.method_26227().method_15767(class_3486.field_15518)
                || s.method_26164(class_3481.field_21952)
                || s.method_27852(class_2246.field_10092) || s.method_27852(class_2246.field_17350)
                || s.method_27852(class_2246.field_23860) || s.method_27852(class_2246.field_16999)
                || s.method_27852(class_2246.field_10029) || s.method_27852(class_2246.field_27879);
    }

    /** Has collision shape — a "wall" for relocation/passage purposes. */
    static boolean solid(class_3218 level, class_2338 p) {
        return !level.method_8320(p).method_26220(level, p).method_1110();
    }

    /** Foot position {@code feet} is safe to place/pass a victim at: feet and head are not in a
     *  hazard, and there is solid ground within 4 blocks below with no hazard on the way. */
    static boolean safeAt(class_3218 level, class_243 feet) {
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // Feet at or one block above the world bottom count as over the void.
        if (at.method_10264() <= level.method_31607() + 1) return false;
        if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
        for (int dy = 1; dy <= 4; dy++) {
            class_2338 p = at.method_10087(dy);
            if (p.method_10264() < level.method_31607()) return false;
            class_2680 s = level.method_8320(p);
            if (hazard(s)) return false;
            // Any collision shape counts as ground, even a partial one.
            if (!s.method_26220(level, p).method_1110()) return true;
        }
        return false;
    }

    /** Feet and head blocks at {@code feet} are free of collision. */
    static boolean roomAt(class_3218 level, class_243 feet) {
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        return !solid(level, at) && !solid(level, at.method_10084());
    }

    /** Furthest horizontal distance along {@code dir} (up to {@code max}) with a safe foot position
     *  every half block; a one-block step up is allowed, a two-block wall stops it. */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        if (d.method_1027() < 1.0E-6 || max <= 0) return 0;
        d = d.method_1029();
        double ok = 0;
        // Half-block steps up to max; the epsilon keeps the final step despite float drift.
        for (double s = 0.5; s <= max + 1.0E-6; s += 0.5) {
            class_243 p = from.method_1019(d.method_1021(s));
            class_243 feet = p;
            class_2338 head = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            // A solid foot block is taken as a one-block step up if the block above is free.
            if (solid(level, head)) {
                class_2338 up = head.method_10084();
                if (solid(level, up)) break; // walled off
                feet = new class_243(p.field_1352, up.method_10264(), p.field_1350);
            }
            if (!safeAt(level, feet)) break;
            ok = s;
        }
        // Unlike the batch C version, max is not capped here.
        return Math.min(ok, max);
    }

    /** How far {@code e} can safely be pushed along {@code dir}, up to {@code blocks}; the path is
     *  scanned with extra reach to allow for sliding past the nominal distance. */
    static double safePush(class_1309 e, class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0;
        // Scans 30% plus one block beyond the nominal push to leave room for slide, e.g. 4 blocks
        // scans 6.2.
        double reach = blocks * 1.3 + 1.0;
        double safe = safeDistance(level, e.method_19538(), dir, reach);
        // If the scan got within half a block of the full reach, the whole nominal push is kept.
        if (safe + 0.5 > reach) return blocks;
        // Otherwise inverts the reach formula: safe 4.9 gives (4.9-1)/1.3 = 3.0 blocks, never
        // below 0 or above blocks.
        return Math.max(0.0, Math.min(blocks, (safe - 1.0) / 1.3));
    }

    /** A safe standing spot at {@code want}, searching from one block above to three below; the feet
     *  sit on top of the floor block's collision shape. Null if none. */
    static class_243 standAt(class_3218 level, class_243 want) {
        // Tries one block above first, then level, then down to three below; the highest free spot
        // wins.
        for (int dy = 1; dy >= -3; dy--) {
            class_2338 p = class_2338.method_49637(want.field_1352, want.field_1351 + 0.05 + dy, want.field_1350);
            // Needs free feet and head over a solid floor.
            if (!solid(level, p) && !solid(level, p.method_10084()) && solid(level, p.method_10074())) {
                class_243 feet = new class_243(want.field_1352, p.method_10264(), want.field_1350);
                class_265 shape = level.method_8320(p.method_10074()).method_26220(level, p.method_10074());
                // Feet are set on the floor shape's top, so a slab gives a half-block height.
                feet = new class_243(want.field_1352,
                        p.method_10074().method_10264() + shape.method_1105(class_2350.class_2351.field_11052),
                        want.field_1350);
                // A spot that fails safeAt is skipped and the search goes on lower.
                if (safeAt(level, feet)) return feet;
            }
        }
        return null;
    }

    static void slow(class_1309 e, class_2960 id, double amount) {
        class_1324 a = e.method_5996(class_5134.field_23719);
        if (a == null) return;
        // Floors the slow at -0.45 so speed never reaches zero.
        double v = Math.max(-0.45, amount);
        class_1322 cur = a.method_6199(id);
        // Skips the swap when the same value is already applied, so per-tick calls do nothing
        // extra.
        if (cur != null && Math.abs(cur.comp_2449() - v) < 0.0001) return;
        a.method_6200(id);
        a.method_26835(new class_1322(id, v, class_1322.class_1323.field_6331));
    }

    static void unslow(class_1309 e, class_2960 id) {
        class_1324 a = e.method_5996(class_5134.field_23719);
        if (a != null) a.method_6200(id);
    }

    /** Jump-strength modifier under {@code id}; skipped if the same value is already applied. */
    static void heavyJump(class_1309 e, class_2960 id, double amount) {
        class_1324 a = e.method_5996(class_5134.field_23728);
        if (a == null) return;
        class_1322 cur = a.method_6199(id);
        // No clamp here, unlike slow; any amount is applied as given.
        if (cur != null && Math.abs(cur.comp_2449() - amount) < 0.0001) return;
        a.method_6200(id);
        a.method_26835(new class_1322(id, amount, class_1322.class_1323.field_6331));
    }

    static void unJump(class_1309 e, class_2960 id) {
        class_1324 a = e.method_5996(class_5134.field_23728);
        if (a != null) a.method_6200(id);
    }

    /** The ground up to 6 blocks below {@code at}, or {@code at} itself if none is hit. */
    static class_243 floor(StandRuntime rt, class_243 at) {
        // Casts from half a block above so a point resting on a surface still finds that surface.
        class_243 ground = Hitbox.blockHit(rt.level(), at.method_1031(0.0, 0.5, 0.0), new class_243(0.0, -1.0, 0.0),
                6.0, rt.p);
        return ground != null ? ground : at;
    }

    /** The floor under the aimed block, or under a point {@code fallback} blocks ahead if the aim misses. */
    static class_243 aimFloor(StandRuntime rt, double range, double fallback) {
        class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        // A missed ray falls back to a point ahead along the flat look direction.
        class_243 at = r.method_17783() == class_239.class_240.field_1333
                ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback)) : r.method_17784();
        // The small lift keeps a hit point on a block top from casting from inside it.
        return floor(rt, at.method_1031(0.0, 0.05, 0.0));
    }
}
