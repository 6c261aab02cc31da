package com.beltania.kits.part5;

import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.Hitbox;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.List;

import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3965;

/** Shared helpers for batch F stands: targeting, terrain, footing and hazard predicates. */
final class BatchFUtil {
    private BatchFUtil() {}

    /** Player-preferring LOS target in a view cone, skipping teammates. */
    static net.minecraft.class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        class_243 eye = rt.p.method_33571();
        class_243 look = rt.look();
        net.minecraft.class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (net.minecraft.class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            // Same scoring as batch E, but also skips entities on the wielder's team.
            if (e instanceof SandFigureEntity || e.method_5722(rt.p)) continue;
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            if (to.method_1027() < 1.0E-6) continue;
            double ang = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, to.method_1029().method_1026(look)))));
            if (ang > coneDeg || !Hitbox.los(rt.level(), eye, e.method_33571(), rt.p)) continue;
            double score = ang * 0.5 + to.method_1033() + (e instanceof net.minecraft.class_1657 ? 0 : 6);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    static boolean alive(StandRuntime rt, net.minecraft.class_1309 e) {
        // Alive, not removed, and in the wielder's world; a target that changed dimension counts
        // as gone.
        return e != null && e.method_5805() && !e.method_31481()
                && e.method_37908() == rt.p.method_37908();
    }

    /** Raise a cooldown to at least {@code ticks}; never loosens an existing, tighter lock. */
    static void atLeast(StandRuntime rt, Slot slot, int ticks) {
        if (rt.cooldownLeft(slot) < ticks) rt.setCooldown(slot, ticks);
    }

    static void tell(net.minecraft.class_1309 e, String msg) {
        if (e instanceof net.minecraft.class_3222 sp)
            sp.method_7353(net.minecraft.class_2561.method_43470(msg), true);
    }

    static String secs(int ticks) {
        // Uses the root locale so the decimal separator is always a dot; for example 30 ticks
        // prints 1.5s.
        return String.format(java.util.Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0);
    }

    /** Aim a ray at terrain (falling back to a point {@code fallback} blocks ahead along the
     *  flat look) and snap the point down onto the ground below it. */
    static class_243 groundAim(StandRuntime rt, double range, double fallback) {
        class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        class_243 at = r.method_17783() != class_239.class_240.field_1333
                ? r.method_17784()
                : rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback));
        // Search downward from one block above the point, up to 6 blocks.
        class_243 ground = Hitbox.blockHit(rt.level(), at.method_1031(0, 1, 0),
                new class_243(0, -1, 0), 6, rt.p);
        return ground != null ? ground : at;
    }

    static boolean hazard(class_2680 s) {
        return s.method_26227().method_15767(class_3486.field_15518)      // lava
                || s.method_26164(net.minecraft.class_3481.field_21952)   // fire
                || s.method_27852(class_2246.field_10092)                // magma block
                || s.method_27852(class_2246.field_17350)                // campfire
                || s.method_27852(class_2246.field_23860)                // soul campfire
                || s.method_27852(class_2246.field_10029)                // cactus
                || s.method_27852(class_2246.field_27879);
    }

    /** A hazard-free footing at a feet position: feet and head cells free of hazards, above
     *  the world floor, and solid ground within 4 blocks below with no hazard on the way. */
    static boolean safeAt(class_3218 level, class_243 feet) {
        class_2338 at = class_2338.method_49637(feet.field_1352, feet.field_1351 + 0.05, feet.field_1350);
        // Positions at or one block above the world floor are rejected, leaving room for the
        // ground below.
        if (at.method_10264() <= level.method_31607() + 1) return false;
        if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10084()))) return false;
        for (int dy = 1; dy <= 4; dy++) {
            class_2338 p = at.method_10087(dy);
            if (p.method_10264() < level.method_31607()) return false;
            class_2680 s = level.method_8320(p);
            if (hazard(s)) return false;
            if (!s.method_26220(level, p).method_1110()) return true;
        }
        return false;
    }

    /** How far an entity can be pushed horizontally along {@code dir}, up to {@code blocks},
     *  checked per 0.5 step: each step must land in a safe footing ({@link #safeAt}).
     *  Returns the safe distance; nothing is moved here. */
    static double safePush(net.minecraft.class_1309 e, class_243 dir, double blocks) {
        if (!(e.method_37908() instanceof class_3218 level)) return 0;
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        if (d.method_1027() < 1.0E-6 || blocks <= 0) return 0;
        d = d.method_1029();
        double ok = 0;
        // Adds 1.0E-6 so float drift from repeated 0.5 steps still includes the last step; for
        // example blocks = 2 checks 0.5, 1, 1.5 and 2.
        for (double s = 0.5; s <= blocks + 1.0E-6; s += 0.5) {
            class_243 p = e.method_19538().method_1019(d.method_1021(s));
            // Auto-step allowance: a single 1-block rise of a solid ledge counts.
            class_2338 head = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
            class_243 feet = p;
            // A solid cell at feet height allows climbing by one block only when the cell above is
            // free; otherwise the push stops here.
            if (!level.method_8320(head).method_26220(level, head).method_1110()) {
                class_2338 up = head.method_10084();
                if (level.method_8320(up).method_26220(level, up).method_1110()) {
                    feet = new class_243(p.field_1352, up.method_10264(), p.field_1350);
                } else break;
            }
            // The first unsafe step ends the scan, so the result is the distance to that step,
            // never past a gap.
            if (safeAt(level, feet)) ok = s;
            else break;
        }
        // The result is never more than the requested distance.
        return Math.min(ok, blocks);
    }

    /** Keyed multiplicative attribute modifier, left in place when the value is unchanged.
     *  Movement speed values are clamped at −0.45. */
    static void mod(net.minecraft.class_1309 e, net.minecraft.class_6880<net.minecraft.class_1320> attr,
                    class_2960 id, double amount) {
        net.minecraft.class_1324 inst = e.method_5996(attr);
        if (inst == null) return;
        // The movement speed clamp caps slows at 45 %; other attributes take the amount as given.
        double v = attr == net.minecraft.class_5134.field_23719 ? Math.max(-0.45, amount) : amount;
        net.minecraft.class_1322 cur = inst.method_6199(id);
        // Skips the remove and re-add when the stored value is within 0.001, so calling this every
        // tick does not churn the modifier.
        if (cur != null && Math.abs(cur.comp_2449() - v) < 0.001) return;
        inst.method_6200(id);
        if (Math.abs(v) > 1.0E-4) inst.method_26835(new net.minecraft.class_1322(id, v,
                net.minecraft.class_1322.class_1323.field_6331));
    }

    static void unmod(net.minecraft.class_1309 e, net.minecraft.class_6880<net.minecraft.class_1320> attr,
                      class_2960 id) {
        if (e == null) return;
        net.minecraft.class_1324 inst = e.method_5996(attr);
        if (inst != null) inst.method_6200(id);
    }

    /**
     * One sealed move: its wielder, pre-seal cooldown bookkeeping, and the value the
     * seal installed — so {@link #unseal} only undoes the seal if nothing touched the
     * cooldown since.
     */
    static final class Seal {
        final class_1657 owner;
        final StandRuntime runtime; // identity guard against a replaced runtime
        final Slot slot;
        final int prevUntil, prevTotal, setUntil;
        Seal(class_1657 owner, StandRuntime runtime, Slot slot, int prevUntil, int prevTotal, int setUntil) {
            this.owner = owner; this.runtime = runtime; this.slot = slot;
            this.prevUntil = prevUntil; this.prevTotal = prevTotal; this.setUntil = setUntil;
        }
    }

    /** Seal one stand move for a duration given by the target's Status; a tighter existing
     *  lock wins. Returns the seal length in ticks, or 0 if there's nothing valid to seal. */
    static int seal(net.minecraft.class_1309 e, int ticks, List<Seal> out, Slot slot) {
        StandRuntime runtime = StandManager.get(e);
        if (runtime == null || runtime.kit.move(slot) == null) return 0;
        int now = StandManager.now();
        int t = com.beltania.combat.Status.of(runtime.p).sealTicks(now, ticks);
        if (t <= 0) return 0;
        int i = slot.ordinal();
        // An existing longer lock is not recorded but the seal length is still returned, so
        // callers treat the move as sealed.
        if (runtime.cooldownLeft(slot) >= t) return t;
        out.add(new Seal(runtime.p, runtime, slot, runtime.cooldownUntil[i], runtime.cooldownTotal[i], now + t));
        runtime.setCooldown(slot, t);
        return t;
    }

    /** Undo every seal whose installed value is still intact, then clear the list. */
    static void unseal(List<Seal> seals) {
        int now = StandManager.now();
        for (int k = seals.size() - 1; k >= 0; k--) {
            Seal s = seals.get(k);
            StandRuntime cur = StandManager.get(s.owner);
            if (cur == null || cur != s.runtime) continue;
            int i = s.slot.ordinal();
            // The seal is undone only if the lock is the one this seal set; a lock re-set or
            // reduced since is left alone.
            if (cur.cooldownUntil[i] != s.setUntil) continue;
            cur.cooldownUntil[i] = Math.max(now, s.prevUntil);
            cur.cooldownTotal[i] = Math.max(1, s.prevTotal);
        }
        seals.clear();
    }

    static void prune(List<Seal> seals) {
        int now = StandManager.now();
        seals.removeIf(s -> now >= s.setUntil);
    }

    /**
     * Is a block natural terrain that may be liquefied? It must be a phaseable, full-cube,
     * non-air block with no block entity and no fluid, and belong to one of a fixed set
     * of block tags or blocks.
     */
    static boolean liquefiable(class_3218 level, class_2338 pos) {
        class_2680 s = level.method_8320(pos);
        // Each early exit keeps blocks with extra state or contents, such as block entities or
        // waterlogged blocks, from being liquefied.
        if (s.method_26215() || s.method_31709()) return false;      // air or block entity
        if (!s.method_26227().method_15769()) return false;          // holds a fluid
        if (!Hitbox.canPhase(level, pos)) return false;
        if (!s.method_26234(level, pos)) return false;              // not a full cube
        return s.method_26164(class_3481.field_29822)
                || s.method_26164(class_3481.field_15466)
                || s.method_26164(class_3481.field_25806)
                || s.method_26164(class_3481.field_25807)
                || s.method_26164(class_3481.field_36265)
                || s.method_26164(class_3481.field_15465)
                || s.method_26164(class_3481.field_29823)
                || s.method_27852(class_2246.field_10255)
                || s.method_27852(class_2246.field_10460)
                || s.method_27852(class_2246.field_37576)
                || s.method_27852(class_2246.field_37556)
                || s.method_27852(class_2246.field_37557)
                || s.method_27852(class_2246.field_10445)
                || s.method_27852(class_2246.field_9989)
                || s.method_27852(class_2246.field_9979)
                || s.method_27852(class_2246.field_10344)
                || s.method_27852(class_2246.field_10360)
                || s.method_27852(class_2246.field_29031)
                || s.method_27852(class_2246.field_22090)
                || s.method_27852(class_2246.field_10114)
                || s.method_27852(class_2246.field_10194)
                || s.method_27852(class_2246.field_10362)
                || s.method_27852(class_2246.field_10104)
                || s.method_27852(class_2246.field_10093)
                || s.method_27852(class_2246.field_10346)
                || s.method_27852(class_2246.field_10289)
                || s.method_27852(class_2246.field_10467);
    }

    /** A two-block-tall body fits at {@code feet}: both cells passable, hazard-free and
     *  without fluid, with non-empty, hazard-free ground directly below. */
    static boolean standable(class_3218 level, class_2338 feet) {
        for (int h = 0; h <= 1; h++) {
            class_2338 p = feet.method_10086(h);
            class_2680 s = level.method_8320(p);
            if (!s.method_26220(level, p).method_1110() || hazard(s)) return false;
            // Waterlogged or liquid cells are rejected even when they have no collision shape.
            if (!s.method_26227().method_15769()) return false; // fluid inside the body
        }
        class_2338 below = feet.method_10074();
        class_2680 b = level.method_8320(below);
        return !b.method_26220(level, below).method_1110() && !hazard(b);
    }

    /** Move an entity to a world position and reset its fall distance. */
    static void place(net.minecraft.class_1309 e, class_243 to) {
        if (e instanceof net.minecraft.class_3222 sp) {
            // Players are moved through their network handler so the client follows.
            sp.field_13987.method_14363(to.field_1352, to.field_1351, to.field_1350,
                    sp.method_36454(), sp.method_36455());
        } else {
            e.method_5859(to.field_1352, to.field_1351, to.field_1350);
        }
        // Resets fall distance so a downward move does not cause fall damage on landing.
        e.field_6017 = 0;
    }
}
