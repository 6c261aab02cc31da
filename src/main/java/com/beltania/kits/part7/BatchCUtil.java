package com.beltania.kits.part7;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Hit;
import com.beltania.entity.Owned;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.Hitbox;
import com.beltania.net.Net;
import com.beltania.npc.Sides;
import com.beltania.registry.ModEntities;
import com.beltania.stand.Slot;
import com.beltania.stand.StandRuntime;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3965;
import net.minecraft.class_5134;

/** Shared behaviour for batch C. */
final class BatchCUtil {
    private BatchCUtil() {}

    static class_2960 id(String path) { return BeltaNia.id(path); }

    /** Whole seconds (rounded up) for chat feedback. */
    static int wholeSecs(int ticks) {
        // Adding 19 rounds partial seconds up, so 1 tick gives 1 and 40 gives 2. Negative ticks
        // floor at 0.
        return Math.max(0, (ticks + 19) / 20);
    }

    /** True for a living allied player on the user's team. */
    static boolean teammate(class_1309 user, class_1309 e) {
        // Teammates exist only when the user has a team; a teamless user has none.
        return e instanceof class_1657 && e != user && e.method_5805()
            && user.method_5781() != null && user.method_5722(e);
    }

    /** True when {@code e} is a living, fight-capable entity at all (not just filtered by
     *  side) — the validity every enemy target must pass. */
    static boolean fighter(class_1309 e) {
        return e != null && e.method_5805()
            && !(e instanceof SandFigureEntity) && !(e instanceof Owned)
            && !(e instanceof class_1531)
            && !(e instanceof class_1657 p && p.method_7325());
    }

    /** True for a living, valid fighter that is not a teammate and not behind a shield. */
    static boolean enemy(class_1309 user, class_1309 e) {
        // The shield check comes last, so only entities that already pass the other tests reach
        // Sides.
        return e != user && fighter(e) && !teammate(user, e) && !Sides.shielded(user, e);
    }

    static boolean live(class_1297 e) {
        return e != null && !e.method_31481() && e.method_5805();
    }

    /**
     * Find an enemy in the cone around the look direction, scored by angle and range
     * (players preferred), with line of sight, and never one the {@link Sides} guard shields.
     * @return the best enemy in the cone, else null.
     */
    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        class_243 from = rt.p.method_33571();
        class_243 look = rt.look();
        class_1309 best = null; double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, from, range)) {
            if (!enemy(rt.p, e)) continue;
            class_243 to = e.method_5829().method_1005().method_1020(from);
            // Skips targets whose centre coincides with the eye, since normalising a zero vector
            // gives no direction.
            if (to.method_1027() < 1e-6) continue;
            // The dot product is clamped to [-1, 1] so rounding cannot push acos out of its domain
            // and return NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look.method_1029())))));
            if (ang > coneDeg) continue;
            if (!Hitbox.los(rt.level(), from, e.method_5829().method_1005(), rt.p)) continue;
            // Lower is better. Each degree off-axis costs half a block of range, and non-players
            // carry a six-block penalty, so a player at 8 blocks and 4° (score 10) beats a mob at
            // 3 blocks and 2° (score 10 + 1 = 10).
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /** Nearest enemy within range regardless of angle, or null. */
    static class_1309 nearestEnemy(StandRuntime rt, double range) {
        // Distances are compared squared, so no square roots are taken.
        class_1309 best = null; double bd = range * range;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            if (!enemy(rt.p, e)) continue;
            double d = e.method_5858(rt.p);
            // Ties keep the later entity, and anything beyond range squared is never chosen.
            if (d <= bd) { bd = d; best = e; }
        }
        return best;
    }

    /** Force a slot's cooldown no higher than {@code ticks} (only ever shortens). */
    static void shortCooldown(StandRuntime rt, Slot own, int ticks) {
        // A longer requested cooldown is ignored.
        if (rt.cooldownLeft(own) > ticks) rt.setCooldown(own, ticks);
    }

    // --- safe displacement surfaces --------------------------------------------------------
    // The stand shoves, throws, relocates and drags the player, but never at the cost of
    // putting them in danger.

    /** Blocks that hurt whoever stands in or on them — never put feet here. */
    static boolean hazard(class_2680 s) {
        // Any lava fluid, plus the listed blocks and tags, counts as a hazard.
        return s.method_26227().method_15767(class_3486.field_15518)
            || s.method_26164(class_3481.field_21952)
            || s.method_27852(class_2246.field_10092) || s.method_26164(class_3481.field_23799)
            || s.method_27852(class_2246.field_16999) || s.method_27852(class_2246.field_10029)
            || s.method_27852(class_2246.field_27879);
    }

    /** A solid (supporting) block at {@code p}. */
    static boolean solid(class_3218 level, class_2338 p) {
        return !level.method_8320(p).method_26220(level, p).method_1110();
    }

    /**
     * Safe standing spot at "feet": no hazard at the feet or head cells, and solid ground
     * within four blocks below with no hazard on the way down.
     */
    static boolean safeAt(class_3218 level, class_243 feet) {
        // tolerant of a body resting within a fraction of a block below the walking floor
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // Cells at or one above the world bottom are rejected, leaving room for the downward scan.
        if (at.method_10264() <= level.method_31607() + 1) return false;
        if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
        for (int dy = 1; dy <= 4; dy++) {
            class_2338 p = at.method_10087(dy);
            if (p.method_10264() < level.method_31607()) return false;
            class_2680 s = level.method_8320(p);
            if (hazard(s)) return false;
            // The first non-empty collision shape counts as ground; empty cells keep the scan
            // falling.
            if (!s.method_26220(level, p).method_1110()) return true;
        }
        // Four free cells below the feet count as a fall, which is not a safe spot.
        return false;
    }

    /**
     * Furthest horizontal distance along {@code dir}, up to {@code max} and in half-block
     * steps, such that every probe along the way is {@link #safeAt safe}. 0 means no
     * displacement is possible at all.
     */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        // The vertical part is dropped so the scan stays level; a straight up or down direction
        // yields 0.
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        if (d.method_1027() < 1e-6 || max <= 0) return 0;
        d = d.method_1029();
        double ok = 0;
        // The epsilon lets the final half-step land exactly on max despite floating-point drift,
        // e.g. max 3 probes 0.5 through 3.0.
        for (double s = 0.5; s <= max + 1e-6; s += 0.5) {
            class_243 p = from.method_1019(d.method_1021(s));
            // step-up: when the cell ahead is solid at "feet" level, the endpoint is one
            // block higher, provided the block above it is free
            class_243 feet = p;
            class_2338 head = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            if (solid(level, head)) {
                class_2338 up = head.method_10084();
                // A two-high wall ends the scan, so the result never passes an obstruction the
                // body could not step over.
                if (solid(level, up)) break;
                feet = new class_243(p.field_1352, up.method_10264(), p.field_1350);
            }
            // The first unsafe probe ends the scan; later safe cells past a gap or hazard never
            // count.
            if (!safeAt(level, feet)) break;
            ok = s;
        }
        // The result is always a multiple of 0.5 no greater than max.
        return Math.min(ok, max);
    }

    /**
     * Clamp a hit's push to what is safe from the target's own position, along the hit's
     * {@link Hit#pushDir} (or away from its origin when unset). No-op when the full reach
     * is safe.
     */
    static Hit safe(Hit h) {
        if (h.push > 0 && h.target != null
            && h.target.method_37908() instanceof class_3218 level) {
            class_243 dir = h.pushDir != null ? h.pushDir : h.target.method_19538().method_1020(h.origin);
            // Reach allows for travel past the raw push value plus a one-block margin, e.g. push 2
            // probes 3.6 blocks.
            double reach = h.push * 1.3 + 1.0;
            double ok = safeDistance(level, h.target.method_19538(), dir, reach);
            // Only shrinks the push when at least half a block of the reach is unsafe. Inverting
            // reach = push * 1.3 + 1.0 keeps the shove inside the safe run: push 4 gives reach
            // 6.2, and a safe run of 3.5 caps push at (3.5 - 1.0) / 1.3 ≈ 1.92. A safe run under 1
            // clamps it to 0.
            if (ok + 0.5 <= reach) h.push = Math.max(0, Math.min(h.push, (ok - 1.0) / 1.3));
        }
        return h;
    }

    /**
     * Where the gaze lands, dropped onto the floor below it. Raycast (walls stop it); a ray
     * that hits nothing plants {@code fallback} blocks ahead of the feet; the floor height
     * comes from {@link SceneDressing#floorY}.
     * @return the floor point, or the raw aim point when no floor was found.
     */
    static class_243 aimFloor(StandRuntime rt, double range, double fallback) {
        class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        class_243 at = r.method_17783() == class_239.class_240.field_1333
            ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback))
            : r.method_17784();
        double y = SceneDressing.floorY(rt.level(), at.field_1352, at.field_1351 + 0.5, at.field_1350);
        // A NaN floor means none was found, and the raw aim point is returned.
        return Double.isNaN(y) ? at : new class_243(at.field_1352, y, at.field_1350);
    }

    // --- repositioning surfaces -------------------------------------------------------------

    /** Place an entity on a position, handling the player connection shortcut. */
    static void teleport(class_1309 e, class_243 at, boolean keepLook) {
        if (e instanceof class_3222 sp) {
            // Server players are moved through their network connection so the client agrees,
            // keeping the current yaw and pitch. keepLook is not read.
            sp.field_13987.method_14363(at.field_1352, at.field_1351, at.field_1350, sp.method_36454(), sp.method_36455());
        } else {
            e.method_5859(at.field_1352, at.field_1351, at.field_1350);
        }
        // Clears velocity, marks it for sync, and resets fall distance, so a drop before the move
        // deals no landing damage.
        e.method_18799(class_243.field_1353);
        e.field_6037 = true;
        e.field_6017 = 0;
    }

    /**
     * Displace by an offset without ever landing unsafe: the swept box must be clear of
     * collisions, neither the target cell nor the one below may be a hazard, and when
     * {@code needGround} is set the endpoint must be {@link #safeAt safe}.
     * @return false when the position was rejected and nothing moved.
     */
    static boolean moveSafely(class_1309 e, class_243 to, boolean needGround) {
        if (!(e.method_37908() instanceof class_3218 level)) return false;
        class_243 d = to.method_1020(e.method_19538());
        // A near-zero move counts as success without teleporting.
        if (d.method_1027() < 1e-6) return true;
        // Tests the current box shifted by the full offset at the destination only. The cells in
        // between are not swept.
        if (!level.method_8587(e, e.method_5829().method_989(d.field_1352, d.field_1351, d.field_1350))) return false;
        class_2338 feet = class_2338.method_49637(to.field_1352, to.field_1351 + 0.05, to.field_1350);
        if (hazard(level.method_8320(feet)) || hazard(level.method_8320(feet.method_10074()))) return false;
        if (needGround && !BatchCUtil.safeAt(level, to)) return false;
        teleport(e, to, true);
        return true;
    }

    /** Upsert a movement-speed slow under a STABLE id, clamped to between 0 and -45%;
     *  an unchanged amount is left alone and a zero (or positive) amount removes it. */
    static void slow(class_1309 e, class_2960 id, double amount) {
        class_1324 attr = e.method_5996(class_5134.field_23719);
        if (attr == null) return;
        // The clamp makes positive input act as a removal and caps the slow at -0.45, e.g. -0.7
        // becomes -0.45.
        double v = Math.max(-0.45, Math.min(0.0, amount));
        class_1322 cur = attr.method_6199(id);
        // Leaves an equal modifier in place so repeated calls each tick do not re-add it.
        if (cur != null && Math.abs(cur.comp_2449() - v) < 1e-4) return;
        attr.method_6200(id);
        // Amounts within 1e-4 of zero are only removed, never re-added.
        if (v < -1e-4) attr.method_26835(new class_1322(id, v, class_1322.class_1323.field_6331));
    }

    /** Remove this mechanic's slow modifier. */
    static void unslow(class_1309 e, class_2960 id) {
        class_1324 attr = e.method_5996(class_5134.field_23719);
        if (attr != null) attr.method_6200(id);
    }

    // --- client vfx -------------------------------------------------------------------------
    // Cues are player-only by design.

    /** Send a rendering cue to one player (no-op for non-players). */
    static void cue(class_1309 to, int kind, double x, double y, double z, int entityId) {
        // Players whose connection is marked disconnected are skipped.
        if (to instanceof class_3222 sp && !sp.method_14239()) Net.cue(sp, kind, x, y, z, entityId);
    }

    /** Send a rendering cue to every player within {@code r} of {@code at}. */
    static void cueNear(class_3218 level, class_243 at, double r, int kind, double x, double y, double z, int entityId) {
        for (class_3222 p : level.method_18456()) {
            // Range uses squared distance to at, while the cue carries its own coordinates.
            if (p.method_19538().method_1025(at) <= r * r) Net.cue(p, kind, x, y, z, entityId);
        }
    }

    // --- prompted follow-ups ----------------------------------------------------------------

    static final int PROMPT_ID = 742; // cue kind of the follow-up prompt

    /** Open the follow-up offer on a player (index, ticks, number). */
    static void prompt(class_1309 to, int index, int ticks, int number) {
        cue(to, PROMPT_ID, index, ticks, number, 0);
    }

    /** Close the follow-up offer early. */
    static void clearPrompt(class_1309 to, int index) {
        // Zero ticks and number on the same index close that offer.
        cue(to, PROMPT_ID, index, 0, 0, 0);
    }

    // --- hurtbox bodies ---------------------------------------------------------------------

    /** Told when a living attacker strikes a {@link Body}. */
    interface Struck { void struck(class_1309 attacker); }

    /** A {@link SandFigureEntity} that forwards harmful contact to a listener and never
     *  takes damage itself. */
    static final class Body extends SandFigureEntity {
        Struck listener;

        Body(class_1937 level) { super(ModEntities.SAND_FIGURE, level); }

        @Override
        public boolean method_5643(class_1282 source, float amount) {
            // Client copies and removed bodies ignore hits.
            if (method_37908().field_9236 || method_31481()) return false;
            class_1297 by = source.method_5529();
            // Damage with no living source, or from the body's own owner, is ignored.
            if (!(by instanceof class_1309 le) || by.method_5628() == ownerId()) return false;
            // other sand figures never trigger the listener
            if (by instanceof SandFigureEntity) return false;
            // Hitbox.valid decides whether this attacker may strike the body, filtering hits
            // before the listener is told.
            if (!Hitbox.valid(le, this)) return false;
            if (listener != null) listener.struck(le);
            // Always returning false means the hit never lands, so no knockback or death follows.
            return false; // never takes damage
        }

        @Override
        public void method_5773() {
            // Resetting life every tick keeps the figure's own expiry from ever firing; only
            // remove ends it.
            life = 1_000_000; // the kit owns these bodies' lifetime
            super.method_5773();
        }
    }

    /** An invisible, silent, gravity-free listener body at {@code at}, scaled by
     *  {@code scale}. Hold the returned handle and {@link #remove} it when the staging ends. */
    static Body hurtbox(StandRuntime rt, class_243 at, float scale, Struck listener) {
        Body body = new Body(rt.level());
        // The 2 and empty string are passed as given to setup.
        body.setup(rt.p, 2, "");
        body.method_5808(at.field_1352, at.field_1351, at.field_1350, rt.p.method_36454(), 0);
        body.method_5875(true);
        body.noSandDust = true;
        body.method_5648(true);
        body.method_5803(true);
        class_1324 scl = body.method_5996(class_5134.field_47760);
        // A missing scale attribute leaves the body at default size.
        if (scl != null) scl.method_6192(scale);
        body.listener = listener;
        rt.level().method_8649(body);
        return body;
    }

    static void place(Body body, class_243 at) {
        // Removed or null bodies are ignored, so a stale handle is harmless.
        if (body != null && !body.method_31481()) body.method_5859(at.field_1352, at.field_1351, at.field_1350);
    }

    static void remove(class_1297 b) {
        // Removing twice is a no-op.
        if (b != null && !b.method_31481()) b.method_31472();
    }
}
