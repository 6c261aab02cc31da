package com.beltania.kits.part3;

import com.beltania.BeltaNia;

import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_5134;

/** Safety helpers for moving or pushing other entities in the batch C kits: displacement is
 *  clamped so nobody is put over a void, into a wall or onto lava / fire. */
final class BatchCSafe {
    /**
     * Hard cap in blocks on any scanned displacement, whatever max the caller asks for.
     */
    static final double MAX_SAFE = 32.0;

    private BatchCSafe() {}

    /** The hazards worth refusing to drop someone onto or through. */
    static boolean hazard(class_2680 s) {
        return s.method_26227().method_15767(class_3486.field_15518)
                || s.method_26164(class_3481.field_21952)
                || s.method_27852(class_2246.field_10092)
                || s.method_27852(class_2246.field_17350)
                || s.method_27852(class_2246.field_23860)
                || s.method_27852(class_2246.field_16999)
                || s.method_27852(class_2246.field_10029)
                || s.method_27852(class_2246.field_27879);
    }

    /** Is standing with the feet at {@code feet} safe to place / pass a victim at? */
    static boolean safeAt(class_3218 level, class_243 feet) {
        // The 0.05 lift keeps a foot resting exactly on a block top inside the air block above it.
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // Feet at or one block above the world bottom count as over the void.
        if (at.method_10264() <= level.method_31607() + 1) return false;
        // feet and head must not be in a hazard
        if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
        // ground: a solid block within 4 below, with no hazard on the way down
        for (int dy = 1; dy <= 4; dy++) {
            class_2338 p = at.method_10087(dy);
            // Scanning below the world bottom means no ground was found.
            if (p.method_10264() < level.method_31607()) return false;
            class_2680 s = level.method_8320(p);
            if (hazard(s)) return false;
            // Any collision shape counts as ground, even a partial one such as a slab.
            if (!s.method_26220(level, p).method_1110()) return true;
        }
        // Four blocks of open drop with no ground is a fall, so unsafe.
        return false;
    }

    /** Furthest {@code dir * s} (s up to {@code max}, capped at {@link #MAX_SAFE}) we can travel
     *  without the victim ending up over a void / hazard / wall. Returns the safe distance along
     *  {@code dir}, or 0 if they have nowhere to go. Samples foot positions every half block and
     *  stops short of the first unsafe spot. */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        // Only the horizontal part of dir counts; a purely vertical dir yields 0.
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        if (d.method_1027() < 1.0E-6 || max <= 0) return 0;
        max = Math.min(max, MAX_SAFE);
        d = d.method_1029();
        double ok = 0;
        // Half-block steps up to max, e.g. max 3 tests 0.5, 1.0 up to 3.0; the epsilon keeps the
        // last step despite float drift.
        for (double s = 0.5; s <= max + 1.0E-6; s += 0.5) {
            class_243 p = from.method_1019(d.method_1021(s));
            class_243 feet = p;
            class_2338 head = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            // A solid block at foot level is taken as a one-block step up if the block above it is
            // free.
            if (!level.method_8320(head).method_26220(level, head).method_1110()) {
                class_2338 up = head.method_10084();
                if (!level.method_8320(up).method_26220(level, up).method_1110()) break; // walled off
                feet = new class_243(p.field_1352, up.method_10264(), p.field_1350);
            }
            // Stops at the first unsafe sample so the victim never passes over a gap to land
            // beyond it.
            if (!safeAt(level, feet)) break; // no ground / hazard
            ok = s;
        }
        // ok is always a multiple of 0.5 and never above max or MAX_SAFE.
        return Math.min(ok, max);
    }

    /** Furthest safe point on the horizontal line from {@code e} toward {@code to}. */
    static class_243 safeTarget(class_1309 e, class_243 to) {
        // Off a server level nothing is scanned and the entity stays where it is.
        if (!(e.method_37908() instanceof class_3218 level)) return e.method_19538();
        class_243 from = e.method_19538();
        class_243 d = new class_243(to.field_1352 - from.field_1352, 0, to.field_1350 - from.field_1350);
        double len = d.method_1033();
        if (len < 0.3) return from; // too short to move — leave them put
        double ok = safeDistance(level, from, d, len);
        // Scales the full offset by ok/len, e.g. len 10 and ok 6.5 moves 65% of the way.
        return from.method_1019(d.method_1021(ok / len));
    }

    /** Safe push distance for {@code e} along {@code dir}, up to {@code blocks}. */
    static double safePush(class_1309 e, class_243 dir, double blocks) {
        // Returns 0 off a server level, so a client-side caller never pushes.
        return e.method_37908() instanceof class_3218 level ? safeDistance(level, e.method_19538(), dir, blocks) : 0;
    }

    // ---- shared stat debuffs (added/replaced under a stable id per effect) ----
    static void slow(class_1309 e, class_2960 id, double amount) {
        class_1324 a = e.method_5996(class_5134.field_23719);
        if (a == null) return;
        // Floors the slow at -0.45 so the speed modifier can never reach or pass a full stop.
        double v = Math.max(-0.45, amount);
        // nothing to do if the same value is already applied
        class_1322 cur = a.method_6199(id);
        // Skips removing and re-adding when the same value already sits under this id, so a
        // per-tick call does no churn.
        if (cur != null && Math.abs(cur.comp_2449() - v) < 0.0001) return;
        a.method_6200(id);
        a.method_26835(new class_1322(id, v, class_1322.class_1323.field_6331));
    }

    static void unslow(class_1309 e, class_2960 id) {
        class_1324 a = e.method_5996(class_5134.field_23719);
        if (a != null) a.method_6200(id);
    }

    static class_2960 id(String path) { return BeltaNia.id(path); }
}
