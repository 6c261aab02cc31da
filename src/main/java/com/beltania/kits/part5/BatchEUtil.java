package com.beltania.kits.part5;

import com.beltania.BeltaNia;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.Hitbox;
import com.beltania.registry.ModBlocks;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3486;
import net.minecraft.class_3922;

/** Shared helpers for batch E stands, including a ticker list run at the end of each server tick. */
final class BatchEUtil {
    private BatchEUtil() {}

    /**
     * Returns whether the ticker stays registered: false drops it after this tick, true keeps it
     * for the next one.
     */
    interface Ticker { boolean tick(int now); }
    private static final List<Ticker> TICKERS = new ArrayList<>();
    private static final List<Runnable> RESETS = new ArrayList<>();
    private static boolean hooked;

    /**
     * Registers a ticker run at the end of every server tick; adding the same instance twice has
     * no effect, so it runs once per tick.
     */
    static void afterTick(Ticker t) {
        hook();
        if (!TICKERS.contains(t)) TICKERS.add(t);
    }

    /**
     * Registers a reset that runs when the server stops, so per-stand static state
     * does not carry over into the next server session.
     */
    static void onServerStop(Runnable r) {
        hook();
        if (!RESETS.contains(r)) RESETS.add(r);
    }

    private static void hook() {
        // Listeners are registered at most once per class load, so repeated calls never double up
        // tick or stop handlers.
        if (hooked) return;
        hooked = true;
        ServerTickEvents.END_SERVER_TICK.register(server -> runTickers());
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> resetAll());
    }

    private static void resetAll() {
        // Iterates over a copy so a reset may register or remove entries without a concurrent
        // modification error; one failing reset is logged and the rest still run.
        for (Runnable r : new ArrayList<>(RESETS)) {
            try {
                r.run();
            } catch (RuntimeException e) {
                BeltaNia.LOGGER.error("Stand Arena batch E reset failed", e);
            }
        }
        // Tickers are dropped on stop so none survive into the next server session; resets stay
        // registered and run again on the next stop.
        TICKERS.clear();
    }

    private static void runTickers() {
        if (TICKERS.isEmpty()) return;
        int now = StandManager.now();
        // A copy is iterated because a ticker may add tickers while running; those first run on
        // the following tick.
        for (Ticker t : new ArrayList<>(TICKERS)) {
            boolean keep;
            try {
                keep = t.tick(now);
            } catch (RuntimeException e) {
                BeltaNia.LOGGER.error("Stand Arena batch E ticker failed", e);
                // A ticker that throws is kept, so it is retried next tick instead of silently
                // vanishing.
                keep = true;
            }
            if (!keep) TICKERS.remove(t);
        }
    }

    // ---------------------------------------------------------------- targeting

    /** Player-preferring LOS target in a view cone. */
    static net.minecraft.class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        class_243 eye = rt.p.method_33571();
        class_243 look = rt.look();
        net.minecraft.class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (net.minecraft.class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            if (e instanceof SandFigureEntity) continue;
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            // Skips targets whose centre is at the eye, since a zero vector cannot be normalised
            // for the angle.
            if (to.method_1027() < 1.0E-6) continue;
            // The dot product is clamped to [-1, 1] so rounding error never makes acos return NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, to.method_1029().method_1026(look)))));
            if (ang > coneDeg || !Hitbox.los(rt.level(), eye, e.method_33571(), rt.p)) continue;
            // Lower is better: half a point per degree off-axis plus distance, plus 6 for
            // non-players. A player 10 blocks away at 20° scores 20, beating a mob 5 blocks away
            // at 10° which scores 16.
            double score = ang * 0.5 + to.method_1033() + (e instanceof net.minecraft.class_1657 ? 0 : 6);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /** Nearest living entity (not a sand figure) within {@code r} of a point. */
    static net.minecraft.class_1309 nearestTo(StandRuntime rt, class_243 at, double r) {
        net.minecraft.class_1309 best = null;
        double bd = Double.MAX_VALUE;
        for (net.minecraft.class_1309 e : Hitbox.sphere(rt.level(), rt.p, at, r)) {
            if (e instanceof SandFigureEntity) continue;
            double d = e.method_5829().method_49271(at);
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    // ---------------------------------------------------------------- terrain

    /** Lava, fire, magma, stand fire or a lit campfire. */
    static boolean hazard(class_3218 level, class_2338 b) {
        class_2680 bs = level.method_8320(b);
        if (level.method_8316(b).method_15767(class_3486.field_15518)) return true;
        return bs.method_27852(class_2246.field_10036) || bs.method_27852(class_2246.field_22089)
                || bs.method_27852(class_2246.field_10092) || bs.method_27852(ModBlocks.STAND_FIRE)
                || (bs.method_26204() instanceof class_3922 && bs.method_11654(class_3922.field_17352));
    }

    /** The feet cell is passable, and solid ground or water lies within 4 blocks below
     *  with no hazard on the way down. */
    static boolean safeStand(class_3218 level, class_243 pos) {
        // The 0.05 lift keeps a position resting exactly on a block top from rounding into the
        // block below.
        class_2338 feet = class_2338.method_49637(pos.field_1352, pos.field_1351 + 0.05, pos.field_1350);
        if (feet.method_10264() < level.method_31607()) return false;
        if (!level.method_8320(feet).method_26220(level, feet).method_1110()) return false;
        // Checks the feet cell and up to four cells below; the first collidable cell counts as
        // ground, and any hazard met on the way down fails the check.
        for (int i = 0; i <= 4; i++) {
            class_2338 b = feet.method_10087(i);
            if (b.method_10264() < level.method_31607()) return false;
            if (hazard(level, b)) return false;
            if (!level.method_8320(b).method_26220(level, b).method_1110()) return true;
            // Water between us and ground is safe to land in.
            if (level.method_8316(b).method_15767(class_3486.field_15517)) return true;
        }
        return false;
    }

    /** Does a straight path, sampled three times per block, pass only through
     *  empty or phaseable cells? */
    static boolean pathPhaseable(class_3218 level, class_243 from, class_243 to) {
        class_243 d = to.method_1020(from);
        // Three samples per block, at least one; for example a 2.5-block path gives 8 steps and 9
        // sample points including both ends.
        int steps = Math.max(1, (int) Math.ceil(d.method_1033() * 3.0));
        class_2338 last = null;
        for (int i = 0; i <= steps; i++) {
            class_2338 p = class_2338.method_49638(from.method_1019(d.method_1021(i / (double) steps)));
            // Consecutive samples in the same cell are checked only once.
            if (p.equals(last)) continue;
            last = p;
            if (!level.method_8320(p).method_26220(level, p).method_1110()
                    && !Hitbox.canPhase(level, p)) return false;
        }
        return true;
    }

    /** Axis-sliding step for a phasing body: try the straight path, then slide along a
     *  blocked axis, then any other free axis; stay put if fully boxed in. */
    static class_243 stepPhasing(class_3218 level, class_243 from, class_243 want) {
        if (pathPhaseable(level, from, want)) return want;
        // Order matters: horizontal move at the current height first, then vertical only, then
        // single-axis X and Z slides.
        class_243[] tries = {
                new class_243(want.field_1352, from.field_1351, want.field_1350),
                new class_243(from.field_1352, want.field_1351, from.field_1350),
                new class_243(want.field_1352, from.field_1351, from.field_1350),
                new class_243(from.field_1352, from.field_1351, want.field_1350)};
        for (class_243 v : tries) {
            // A candidate equal to the start would trivially pass, so it is skipped to avoid
            // reporting a no-op as progress.
            if (v.method_1025(from) < 1.0E-6) continue;
            if (pathPhaseable(level, from, v)) return v;
        }
        return from;
    }

    /** Any hazard cell within {@code r} of a point (vertical band ±1). */
    static boolean fireNear(class_3218 level, class_243 at, double r) {
        class_2338 c = class_2338.method_49638(at);
        int ri = (int) Math.ceil(r);
        for (class_2338 b : class_2338.method_10097(c.method_10069(-ri, -1, -ri), c.method_10069(ri, 1, ri))) {
            // Distance is measured to block centres against r + 0.5, so a hazard whose block edge
            // touches the radius still counts.
            if (hazard(level, b) && class_243.method_24953(b).method_1025(at) <= (r + 0.5) * (r + 0.5)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- slow

    /** Apply a fractional slow (−0.35 = 35 % slower) as a movement speed modifier under a
     *  caller-owned id. Reapplied only when the amount changes; returns the amount now in effect. */
    static double setSlow(net.minecraft.class_1309 e, class_2960 id, double amount, double current) {
        // Changes under 0.004 are ignored to avoid re-adding the modifier every tick; the caller
        // stores the returned amount as the next current.
        if (Math.abs(amount - current) < 0.004) return current;
        var inst = e.method_5996(net.minecraft.class_5134.field_23719);
        // With no movement speed attribute the requested amount is still returned, so callers do
        // not retry every tick.
        if (inst == null) return amount;
        inst.method_6200(id);
        // Amounts near zero only remove the modifier instead of installing a no-op one.
        if (Math.abs(amount) > 0.004) {
            inst.method_26835(new net.minecraft.class_1322(id, amount,
                    net.minecraft.class_1322.class_1323.field_6331));
        }
        return amount;
    }

    static void clearSlow(net.minecraft.class_1309 e, class_2960 id) {
        var inst = e.method_5996(net.minecraft.class_5134.field_23719);
        if (inst != null) inst.method_6200(id);
    }

    // ---------------------------------------------------------------- cooldown seal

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
            this.owner = owner;
            this.runtime = runtime;
            this.slot = slot;
            this.prevUntil = prevUntil;
            this.prevTotal = prevTotal;
            this.setUntil = setUntil;
        }
    }

    /**
     * Seal the given stand move slots for a duration given by the target's Status,
     * recording enough to undo the seal exactly. Slots already locked out at least that
     * long are left untouched. Returns the seal length in ticks, or 0 if the target has
     * no stand or the Status yields no seal.
     */
    static int seal(net.minecraft.class_1309 target, int ticks, List<Seal> out, Slot... slots) {
        StandRuntime runtime = runtime(target);
        if (runtime == null) return 0;
        int now = StandManager.now();
        int t = Status.of(runtime.p).sealTicks(now, ticks);
        if (t <= 0) return 0;
        for (Slot s : slots) {
            if (runtime.kit.move(s) == null) continue;
            int i = s.ordinal();
            // A slot already locked at least this long gets no record, so unseal cannot shorten
            // someone else's longer lock.
            if (runtime.cooldownLeft(s) >= t) continue; // tighter existing lock wins
            out.add(new Seal(runtime.p, runtime, s, runtime.cooldownUntil[i], runtime.cooldownTotal[i], now + t));
            runtime.setCooldown(s, t);
        }
        return t;
    }

    /** Undo every seal whose installed value is still intact (see {@link Seal}). */
    static void unseal(List<Seal> seals) {
        int now = StandManager.now();
        for (int k = seals.size() - 1; k >= 0; k--) {
            Seal s = seals.get(k);
            StandRuntime cur = StandManager.get(s.owner);
            // Skips wielders with no stand or a different runtime, so an old seal never edits a
            // new stand's cooldowns.
            if (cur == null || cur != s.runtime) continue;
            int i = s.slot.ordinal();
            if (cur.cooldownUntil[i] != s.setUntil) continue; // re-set or reduced since: leave it
            // Restores the earlier lock but never to a time in the past; the total is kept at
            // least 1, presumably to avoid dividing by zero when progress is computed.
            cur.cooldownUntil[i] = Math.max(now, s.prevUntil);
            cur.cooldownTotal[i] = Math.max(1, s.prevTotal);
        }
        seals.clear();
    }

    /** Drop seal records that already expired naturally. */
    static void prune(List<Seal> seals) {
        int now = StandManager.now();
        // Once a seal's end time has passed, unsealing it would change nothing, so its record can
        // go.
        seals.removeIf(s -> now >= s.setUntil);
    }

    // ---------------------------------------------------------------- misc

    static void tell(net.minecraft.class_1309 e, String msg) {
        if (e instanceof net.minecraft.class_3222 sp) {
            sp.method_7353(net.minecraft.class_2561.method_43470(msg), true);
        }
    }

    static StandRuntime runtime(net.minecraft.class_1309 e) {
        return e == null ? null : StandManager.get(e);
    }

    /** Ticks → seconds (ceil), clamped at 0. */
    static int secs(int ticks) {
        // Adding 19 before dividing rounds up; for example 21 ticks gives 2 seconds and 20 ticks
        // gives 1.
        return Math.max(0, (ticks + 19) / 20);
    }
}
