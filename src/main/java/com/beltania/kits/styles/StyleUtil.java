package com.beltania.kits.styles;

import com.beltania.combat.Hit;
import com.beltania.entity.SandFigureEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.net.Net;
import com.beltania.net.Tags;
import com.beltania.npc.Sides;
import com.beltania.stand.Slot;
import com.beltania.stand.StandRuntime;

import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3483;
import net.minecraft.class_3486;

/** Shared helpers for style kits: targeting, block and ground safety, pushes clamped to a clear
 *  path, short cooldowns, fliers, private tags and client cues. */
final class StyleUtil {
    private StyleUtil() {}

    // --- timing --------------------------------------------------------------------------------

    /** Ticks → whole seconds, rounded up. */
    static int wholeSecs(int ticks) {
        // Adding 19 before dividing rounds up: 1 tick gives 1 second, 20 gives 1, 21 gives 2.
        // Negative input floors at 0.
        return Math.max(0, (ticks + 19) / 20);
    }

    // --- who is safe to hit --------------------------------------------------------------------

    /** A living player allied to {@code user} — never a valid attack target. */
    static boolean teammate(class_1309 user, class_1309 e) {
        // Only players count as teammates, and a user with no team has none, so mobs are never
        // skipped here.
        return e instanceof class_1657 && e != user && e.method_5805()
                && user.method_5781() != null && user.method_5722(e);
    }

    /** Something to fight: alive and not a sand figure. */
    static boolean fighter(class_1309 e) {
        return e != null && e.method_5805() && !(e instanceof SandFigureEntity);
    }

    /**
     * Removed entities are rejected even if their health still reads alive.
     */
    static boolean live(class_1297 e) {
        return e != null && !e.method_31481() && e.method_5805();
    }

    /** An undead non-player mob; dummies are excluded. */
    static boolean undead(class_1309 e) {
        return e != null && !(e instanceof class_1657)
                && e.method_5864().method_20210(class_3483.field_46232) && !Sides.isDummy(e);
    }

    // --- targeting -----------------------------------------------------------------------------

    /** Best living enemy in view: inside {@code range} blocks and inside a {@code coneDeg}
     *  crosshair cone, with line of sight. Score favours aim-alignment, then distance; non-players
     *  are ranked lower. */
    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        class_243 from = rt.p.method_33571();
        class_243 look = rt.look();
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, from, range)) {
            if (teammate(rt.p, e) || !fighter(e)) continue;
            class_243 to = e.method_5829().method_1005().method_1020(from);
            // A target centred on the eye point has no direction, so normalising it would divide
            // by zero.
            if (to.method_1027() < 1.0e-6) continue;
            double dist = to.method_1033();
            // The dot product is clamped to [-1, 1] because rounding can push it slightly past 1
            // and make acos return NaN.
            double ang = Math.toDegrees(Math.acos(
                    Math.max(-1.0, Math.min(1.0, to.method_1029().method_1026(look.method_1029())))));
            if (ang > coneDeg) continue;
            if (!Hitbox.los(rt.level(), from, e.method_5829().method_1005(), rt.p)) continue;
            // Lower is better: a player 10 blocks away and 20° off scores 20, while a mob in the
            // same spot scores 26.
            double score = ang * 0.5 + dist + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    /** Lowers the slot's remaining cooldown to at most {@code ticks}. */
    static void shortCooldown(StandRuntime rt, Slot own, int ticks) {
        // This only ever shortens a cooldown; a cooldown already at or below ticks is left alone.
        if (rt.cooldownLeft(own) > ticks) rt.setCooldown(own, ticks);
    }

    // --- block / ground safety -----------------------------------------------------------------

    /** Blocks that are unsafe to stand in or on. */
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

    /** True when {@code feet} is safe to stand at: the block there and the one above are free of
     *  hazards, and a solid floor without hazards on the way appears within four blocks below —
     *  otherwise the spot reads as an unstable drop and is refused. */
    static boolean safeAt(class_3218 level, class_243 feet) {
        // The 0.05 lift keeps a foot resting exactly on a block top inside the air cell rather
        // than the floor.
        class_2338 head = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        if (head.method_10264() <= level.method_31607() + 1) return false;     // too close to the void
        if (hazard(level.method_8320(head)) || hazard(level.method_8320(head.method_10084()))) {
            return false;
        }
        for (int dy = 1; dy <= 4; dy++) {
            class_2338 p = head.method_10087(dy);
            // Scanning stops at the world bottom instead of reading blocks under it.
            if (p.method_10264() < level.method_31607()) return false;  // below the world
            class_2680 state = level.method_8320(p);
            if (hazard(state)) return false;                            // hazard under feet
            // A floor is any block with a non-empty collision shape, so partial blocks like slabs
            // count.
            if (!state.method_26220(level, p).method_1110()) return true; // floor within reach
        }
        return false;                                                   // drop deeper than 4 blocks
    }

    /** Longest walkable distance along {@code dir} (horizontal, max {@code max} blocks), scanned
     *  in half-block steps: steps up at most one block, and {@link #safeAt} must accept every
     *  spot on the way. */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        class_243 horiz = new class_243(dir.field_1352, 0.0, dir.field_1350);
        if (horiz.method_1027() < 1.0e-6 || max <= 0) return 0;
        horiz = horiz.method_1029();
        double ok = 0;
        // The small epsilon lets the last half-step equal max despite floating-point build-up; for
        // example, max 3 checks 0.5 through 3.0.
        for (double s = 0.5; s <= max + 1.0e-6; s += 0.5) {
            class_243 p = from.method_1019(horiz.method_1021(s));
            class_243 feet = p;
            class_2338 head = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            if (solid(level, head)) { // step up one block, only if the block above is free
                class_2338 up = head.method_10084();
                if (solid(level, up)) break;
                // Feet are raised to the top of the blocking cell, so safeAt judges the stepped-up
                // spot.
                feet = new class_243(p.field_1352, up.method_10264(), p.field_1350);
            }
            if (!safeAt(level, feet)) break;
            // ok holds the last accepted step, so the first failure ends the run with earlier
            // progress kept.
            ok = s;
        }
        return Math.min(ok, max);
    }

    /** How many of the {@code blocks} requested along {@code dir} can actually be pushed,
     *  clamped to the clear walkable run ahead of the entity. */
    static double safePush(class_1309 e, class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0;
        // The scan looks 30% plus one block past the ask, so a push of 4 scans 6.2 blocks.
        double reach = blocks * 1.3 + 1.0;
        double safe = safeDistance(level, e.method_19538(), dir, reach);
        if (safe + 0.5 > reach) return blocks; // clear all the way to the full ask
        // Otherwise a block of margin is taken off and the 1.3 factor undone: 4.2 safe blocks give
        // (4.2-1)/1.3 ≈ 2.46.
        return Math.max(0, Math.min(blocks, (safe - 1.0) / 1.3));
    }

    /** Clamps a hit's push with {@link #safePush}; without an explicit direction the push points
     *  away from the hit's origin. */
    static Hit safe(Hit h) {
        if (h.push > 0 && h.target != null) {
            class_243 dir = h.pushDir != null ? h.pushDir
                    : h.target.method_19538().method_1020(h.origin);
            // The hit is changed in place and the same object is returned.
            h.push = safePush(h.target, dir, h.push);
        }
        return h;
    }

    // --- fliers --------------------------------------------------------------------------------

    /** Spawns a gravity-free projectile that is positioned manually and lives until removed. */
    static StandProjectileEntity flier(StandRuntime rt, String visual, class_243 at, float size) {
        StandProjectileEntity p = Shots.projectile(rt, visual, 0.0F, 0);
        p.setState(2);
        // This lifetime is long enough that removeFlier is the expected way to end it.
        p.life = 100000;
        p.method_5875(true);
        p.method_5814(at.field_1352, at.field_1351, at.field_1350);
        // A size of exactly 1 keeps the projectile's default size.
        if (size != 1.0f) p.size(size);
        rt.level().method_8649(p);
        return p;
    }

    /** Moves a flier to {@code at} if it still exists. */
    static void moveFlier(StandProjectileEntity p, class_243 at) {
        if (p == null || p.method_31481()) return;
        p.method_5814(at.field_1352, at.field_1351, at.field_1350);
    }

    static void removeFlier(StandProjectileEntity p) {
        if (p != null && !p.method_31481()) p.method_31472();
    }

    // --- sweep collision -----------------------------------------------------------------------

    /** First entity swept along {@code from}→{@code to}, skipping teammates, ids in {@code skip}
     *  and the user's own sand figures; null if free. */
    static class_1309 sweep(StandRuntime rt, class_243 from, class_243 to, double radius, Set<Integer> skip) {
        class_243 d = to.method_1020(from);
        double len = d.method_1033();
        if (len < 1.0e-4) return null;
        for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, from, d, len, radius)) {
            if (teammate(rt.p, e)) continue;
            if (skip != null && skip.contains(e.method_5628())) continue;
            // Sand figures owned by someone else still block the sweep.
            if (e instanceof SandFigureEntity f && f.ownerId() == rt.p.method_5628()) continue; // our own figures
            return e;
        }
        return null;
    }

    /** First block hit along {@code from}→{@code to}, or null if the path is clear. */
    static class_243 wall(StandRuntime rt, class_243 from, class_243 to) {
        class_243 d = to.method_1020(from);
        double len = d.method_1033();
        if (len < 1.0e-4) return null;
        return Hitbox.blockHit(rt.level(), from, d, len, rt.p);
    }

    /** Shows a private tag on {@code on} to every other player within 48 blocks. */
    static void showOthers(class_1309 on, String key, String text, int color, int ticks) {
        if (!(on.method_37908() instanceof class_3218 level)) return;
        for (class_3222 p : level.method_18456()) {
            // Compared as squared distance, so 48 blocks is 2304.
            if (p != on && p.method_5858(on) < 48 * 48) {
                Tags.showTo(p, on, key, text, color, ticks);
            }
        }
    }

    static void clearOthers(class_1309 on, String key) {
        // Clearing resends the tag with empty text and zero ticks.
        showOthers(on, key, "", 0, 0);
    }

    // --- client cues ---------------------------------------------------------------------------

    static void cue(class_1309 viewer, int kind, double x, double y, double z, int entityId) {
        // Cues go to server players only, skipping disconnected ones.
        if (viewer instanceof class_3222 sp && !sp.method_14239()) {
            Net.cue(sp, kind, x, y, z, entityId);
        }
    }

    /** Sends the prompt cue: {@code which} rides in x, {@code ticks} in y. */
    static void prompt(class_1309 viewer, int which, int ticks) {
        cue(viewer, 1108, which, ticks, 0, -1);
    }
}
