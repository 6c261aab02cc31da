package com.beltania.kits.part5;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.Hitbox;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_5134;
import net.minecraft.class_6880;
import net.minecraft.class_8113;

/** Shared helpers for the batch C kits. */
final class BatchCTools {
    private BatchCTools() {}

    /** Best target inside a forward cone with line of sight. Score = angular error (weighted
     *  by 0.5) + distance, with players preferred and sand figures ignored. Returns null when
     *  nobody is in view. */
    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        // Aim from the eye, not the feet, so the angle and distance match what the player sees.
        class_243 eye = rt.p.method_33571();
        class_243 look = rt.look();
        class_1309 best = null; double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            // A target centred on the eye has no direction, so it is skipped before the normalise
            // below.
            if (to.method_1027() < 1.0E-6) continue;
            if (e instanceof SandFigureEntity) continue;      // sand figures are never the target
            // The dot product is clamped to [-1, 1] because rounding can push it just outside, and
            // acos would then return NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look)))));
            if (ang > coneDeg) continue;
            if (!Hitbox.los(rt.level(), eye, e.method_33571(), rt.p)) continue; // no through-walls
            // Each degree of aim error costs half a block, and a non-player costs 6 more. A mob 3
            // blocks away at 4° scores 11, so it loses to a player 8 blocks away at 2° (score 9).
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /**
     * Null in gives null out, so callers can chain this straight after findTarget.
     */
    static StandRuntime runtime(class_1309 e) { return e == null ? null : StandManager.get(e); }

    /**
     * A spectating server player counts as not alive, and so does anything in another level than
     * the stand user.
     */
    static boolean alive(StandRuntime rt, class_1309 e) {
        return e != null && e.method_5805() && !e.method_31481() && e.method_37908() == rt.p.method_37908()
                && !(e instanceof class_3222 sp && sp.method_14239());
    }

    static void tell(class_1309 e, String msg) {
        // The message goes to the action bar (overlay flag true), and non-players are silently
        // ignored.
        if (e instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(msg), true);
    }

    /** Never SHORTEN a cooldown — only ever push it out. */
    static void atLeast(StandRuntime rt, Slot slot, int ticks) {
        if (rt.cooldownLeft(slot) < ticks) rt.setCooldown(slot, ticks);
    }

    /**
     * 20 ticks make one second, so 50 ticks prints "2.5s". Negative input prints "0.0s", and
     * Locale.ROOT keeps the decimal point a dot.
     */
    static String secs(int ticks) { return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0); }

    static String upper(class_1309 e) {
        // Names are cut to 12 characters after upper-casing.
        String n = e.method_5477().getString().toUpperCase(Locale.ROOT);
        return n.length() > 12 ? n.substring(0, 12) : n;
    }

    /** Blocks an ability must not drop a fighter onto. */
    static boolean hazard(class_2680 s) {
        // Lava is matched by fluid, so lava in any block state counts as well as the listed
        // blocks.
        return s.method_26227().method_15767(class_3486.field_15518) || s.method_26164(class_3481.field_21952)
                || s.method_27852(class_2246.field_10092) || s.method_27852(class_2246.field_17350)
                || s.method_27852(class_2246.field_23860) || s.method_27852(class_2246.field_16999)
                || s.method_27852(class_2246.field_10029) || s.method_27852(class_2246.field_27879);
    }

    /** A block with any collision shape. */
    static boolean solid(class_3218 level, class_2338 p) {
        return !level.method_8320(p).method_26220(level, p).method_1110();
    }

    /** True if the feet and head cells at {@code feet} hold no hazard and a block with collision
     *  lies within four blocks beneath, with no hazard on the way down — keeps a teleport /
     *  launch / pull from dropping someone into the void. */
    static boolean safeAt(class_3218 level, class_243 feet) {
        // The 0.05 lift keeps feet that stand exactly on a block top from rounding down into that
        // block.
        class_2338 c = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // Cells at or one above the world floor are refused outright.
        if (c.method_10264() <= level.method_31607() + 1) return false;        // at/above the world floor = void pit
        if (hazard(level.method_8320(c)) || hazard(level.method_8320(c.method_10084()))) return false;
        // d=0 is the feet cell, and only d=1..4 may count as the landing block. A hazard anywhere
        // from the feet down to the first solid block fails the check.
        for (int d = 0; d <= 4; d++) {
            class_2338 u = c.method_10087(d);
            if (u.method_10264() < level.method_31607()) return false;         // unsupported all the way down
            class_2680 s = level.method_8320(u);
            if (hazard(s)) return false;
            if (d > 0 && !s.method_26220(level, u).method_1110()) return true;   // landing block found
        }
        // Four cells of air below the feet with nothing solid counts as unsafe.
        return false;
    }

    /** True if the 2-block space at {@code feet} is clear to stand in (no walls). */
    static boolean roomAt(class_3218 level, class_243 feet) {
        // The same 0.05 lift as safeAt, so both look at the same feet cell.
        class_2338 c = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        return !solid(level, c) && !solid(level, c.method_10084());
    }

    /** Largest {@code d ≤ max} (in half-block steps) such that stepping {@code d} along horizontal
     *  {@code dir} from {@code from} still lands on a {@link #safeAt} support. A fighter already at
     *  an edge gets 0. */
    static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
        class_243 h = new class_243(dir.field_1352, 0, dir.field_1350);
        // A vertical or zero direction has no horizontal part, so there is no push.
        if (h.method_1027() < 1.0E-6 || max <= 0) return 0.0;
        h = h.method_1029();
        double ok = 0.0;
        // The 1e-6 slack keeps max itself reachable despite the floating-point sum, e.g. max=2.0
        // tries 0.5, 1.0, 1.5 and 2.0.
        for (double d = 0.5; d <= max + 1.0E-6; d += 0.5) {
            class_243 feet = from.method_1019(h.method_1021(d));
            class_2338 head = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
            if (solid(level, head)) {                 // stepped INTO a wall: allow a 1-block rise
                class_2338 up = head.method_10084();
                if (solid(level, up)) break;          // a 2-block wall stops the push
                // The step is raised to stand on top of the one-block wall.
                feet = new class_243(feet.field_1352, up.method_10264(), feet.field_1350);
            }
            if (!safeAt(level, feet)) break;          // would step off a ledge / into a hazard
            ok = d;
        }
        // The result is always a multiple of 0.5 and never above max.
        return Math.min(ok, max);
    }

    /** {@link #safeDistance} for a push of {@code blocks}, checked out to {@code blocks * 1.3 + 1}.
     *  A fully safe push returns {@code blocks} unchanged; otherwise the part that stays
     *  supported is returned, and 0 at an edge. */
    static double safePush(class_1309 e, class_243 dir, double blocks) {
        // Client-side levels and non-positive pushes give 0.
        if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0.0;
        // The check reaches past the push itself. blocks=4 checks 6.2 blocks ahead, since
        // knockback carries the body further than the nominal distance.
        double reach = blocks * 1.3 + 1.0;
        double safe = safeDistance(level, e.method_19538(), dir, reach);
        // Reaching within half a step of the full reach counts as fully safe.
        if (safe + 0.5 > reach) return blocks;                       // whole push is safe
        // This undoes the reach scaling with a one-block margin. If safe=3.5 for blocks=4, it
        // returns (3.5-1)/1.3 ≈ 1.92, and safe below 1 gives 0.
        return Math.max(0.0, Math.min(blocks, (safe - 1.0) / 1.3));  // walk back to the last safe ledge
    }

    /** Move an entity and reset its fall distance. Players are teleported through their
     *  connection, keeping their rotation. */
    static void place(class_1309 e, class_243 to) {
        // Server players go through the network handler so the client is moved too, keeping yaw
        // and pitch.
        if (e instanceof class_3222 sp)
            sp.field_13987.method_14363(to.field_1352, to.field_1351, to.field_1350, sp.method_36454(), sp.method_36455());
        else e.method_5859(to.field_1352, to.field_1351, to.field_1350);
        // Clearing fall distance stops a drop that was already building from hurting after the
        // move.
        e.field_6017 = 0f;
    }

    /** (Re)set a named modifier idempotently — an unchanged value is left alone and a new one
     *  replaces the old, so re-stamping never stacks. Pass 0 to clear. */
    static void setMod(class_1309 e, class_6880<class_1320> attr, class_2960 id, double amount,
                       class_1322.class_1323 op) {
        if (e == null) return;
        class_1324 inst = e.method_5996(attr);
        if (inst == null) return;
        class_1322 cur = inst.method_6199(id);
        // Leaving an equal modifier in place avoids a remove/add churn when this is re-stamped
        // every tick.
        if (cur != null && Math.abs(cur.comp_2449() - amount) < 1.0E-4) return;   // already correct — touch nothing
        inst.method_6200(id);
        // An amount near zero only removes, so setMod(..., 0, ...) clears the modifier.
        if (Math.abs(amount) > 1.0E-4)
            inst.method_26835(new class_1322(id, amount, op));
    }

    /** Remove a named modifier if present. */
    static void clearMod(class_1309 e, class_6880<class_1320> attr, class_2960 id) {
        if (e == null) return;
        class_1324 inst = e.method_5996(attr);
        if (inst != null) inst.method_6200(id);
    }

    /** Apply a multiplicative movement-speed modifier on {@code e} under {@code id}, never below
     *  -45%. Goes through {@link #setMod}, so a per-tick re-stamp never accumulates. */
    static void slow(class_1309 e, class_2960 id, double amount) {
        // Under the multiplicative operation passed here, the floor of -0.45 keeps at least 55% of
        // the speed.
        setMod(e, class_5134.field_23719, id,
                Math.max(-0.45, amount), class_1322.class_1323.field_6331);
    }

    /** Would {@code e}'s bounding box, scaled to {@code newScale}, fit where it stands without
     *  colliding? Shrinking always fits; a grown box is tested standing just above the feet. */
    static boolean fitsAtScale(class_1309 e, double newScale) {
        // The scale is floored at 0.05 to avoid dividing by zero or near zero.
        double sc = Math.max(0.05, e.method_55693());
        double k = newScale / sc;
        // The 0.0001 tolerance treats an equal scale as fitting.
        if (k <= 1.0001) return true;                                   // shrinking never collides
        class_238 bb = e.method_5829();
        double w = bb.method_17939() * k / 2.0;                          // half-width ×k
        double h = bb.method_17940() * k;                                // height ×k
        class_243 c = e.method_19538();                                  // feet
        // The box starts 0.01 above the feet so the floor under them does not count as a
        // collision.
        class_238 grown = new class_238(
                c.field_1352 - w, c.field_1351 + 0.01, c.field_1350 - w,
                c.field_1352 + w, c.field_1351 + h, c.field_1350 + w);
        // This returns true when the space is empty, ignoring e itself.
        return e.method_37908().method_8587(e, grown);
    }

    /** A seal record: remembers the slot's PRIOR lockout AND the lockout we stamped, so the
     *  release can roll back the slot exactly — but only if the stand is unchanged and no one
     *  has re-stamped the slot since (cooldownUntil still equals our stamp). */
    static final class Seal {
        final class_1657 owner; final StandRuntime ort;
        final Slot slot; final int prevUntil, prevTotal, setUntil;
        Seal(class_1657 o, StandRuntime r, Slot s, int pu, int pt, int st) {
            owner = o; ort = r; slot = s; prevUntil = pu; prevTotal = pt; setUntil = st;
        }
    }

    /** Lock {@code slots} on {@code ort} for {@code ticks}, recording each for rollback through
     *  {@code out}. Slots without a move are skipped, and slots already locked longer are left
     *  alone, so a lock never frees or shortens one. Release with {@link #unseal}. */
    static void lockSlots(StandRuntime ort, int ticks, List<Seal> out, Slot... slots) {
        // A null runtime or a non-positive duration seals nothing and records nothing.
        if (ort == null || ticks <= 0) return;
        int now = StandManager.now();
        for (Slot s : slots) {
            if (ort.kit.move(s) == null) continue;
            int i = s.ordinal();
            // A slot already locked at least this long is left alone and gets no record, so unseal
            // never touches it.
            if (ort.cooldownLeft(s) < ticks) {                   // free or shorter — safe to stamp
                // The prior values are recorded before setCooldown overwrites them.
                out.add(new Seal(ort.p, ort, s, ort.cooldownUntil[i], ort.cooldownTotal[i], now + ticks));
                ort.setCooldown(s, ticks);
            }
        }
    }

    /**
     * Release seals from lockSlots, restoring only the slots whose lockout still equals our stamp.
     * The list is always emptied.
     */
    static void unseal(List<Seal> seals) {
        int now = StandManager.now();
        for (int k = seals.size() - 1; k >= 0; k--) {
            Seal e = seals.get(k);
            var cur = StandManager.get(e.owner);
            // The owner's current runtime must be the very one sealed. A new stand for the same
            // player is not rolled back.
            if (cur == null || cur != e.ort) continue;                       // despawned/swapped — skip
            int i = e.slot.ordinal();
            if (cur.cooldownUntil[i] != e.setUntil) continue;                // someone re-stamped it — don't clobber
            cur.cooldownUntil[i] = Math.max(now, e.prevUntil);               // ready now, never into the past
            // The total is kept at least 1, keeping any cooldown progress ratio computed from it
            // away from a zero divisor.
            cur.cooldownTotal[i] = Math.max(1, e.prevTotal);
        }
        seals.clear();
    }

    /** Drop {@code e}'s root (Status.rootUntil) — but only while it is active and ends no later
     *  than the one we imposed, so a longer root from elsewhere is left alone. */
    static void unroot(class_1309 e, int ourUntil) {
        // peek is used rather than of, so a fighter with no Status is not given one just to unroot
        // it.
        Status st = Status.peek(e);
        if (st == null) return;
        int now = StandManager.now();
        if (st.rootUntil > now && st.rootUntil <= ourUntil) st.rootUntil = now;
    }

    /** Place one scene block of size w×h×d through {@link SceneDressing}, centred horizontally on
     *  {@code anchor} and turned by {@code yawDeg}. */
    static class_8113 prop(class_3218 level, class_2680 state,
            class_243 anchor, float w, float h, float d, float yawDeg) {
        double rad = Math.toRadians(yawDeg);
        double lx = w / 2.0, lz = d / 2.0;
        // Rotating the half-size corner offset by yaw turns the centre anchor into the block's
        // corner origin. At yaw 0 the corner sits at anchor minus (w/2, d/2).
        double ox = lx * Math.cos(rad) + lz * Math.sin(rad);
        double oz = -lx * Math.sin(rad) + lz * Math.cos(rad);
        return SceneDressing.block(level, state,
                new class_243(anchor.field_1352 - ox, anchor.field_1351, anchor.field_1350 - oz), w, h, d, yawDeg);
    }

    /**
     * Null entries are filtered out before removal, and the caller's list is always emptied.
     */
    static void removeAll(List<class_8113> pieces) {
        if (pieces == null || pieces.isEmpty()) return;
        List<class_8113> live = new ArrayList<>();
        for (class_8113 p : pieces) if (p != null) live.add(p);
        SceneDressing.remove(live);
        pieces.clear();
    }

    /** Is this a player, a stand user, or a hostile mob? */
    static boolean fighter(class_1309 e) {
        // A stand user counts as a fighter even if it is neither a player nor hostile.
        return e instanceof class_1657 || StandManager.get(e) != null
                || e instanceof class_1588;
    }
}
