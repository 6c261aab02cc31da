package com.beltania.kits.part4;

import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.Hitbox;
import com.beltania.net.Payloads;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3486;

/** Shared helpers for Batch E: scout reports, motion, safe ground, and slot sealing. */
final class BatchEUtil {

    private BatchEUtil() {}

    /** Best-scoring living target in the player's look cone, with LOS; players preferred. */
    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        class_243 eye = rt.p.method_33571();
        class_243 look = rt.look();
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        // Same scoring as the Batch C target finder: angle times 0.5 plus distance, plus 6 for
        // non-players.
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            if (e instanceof SandFigureEntity) {
                continue;
            }
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            if (to.method_1027() < 1.0e-6) {
                continue;
            }
            double ang = Math.toDegrees(Math.acos(Math.max(-1.0,
                    Math.min(1.0, to.method_1029().method_1026(look)))));
            if (ang > coneDeg || !Hitbox.los(rt.level(), eye, e.method_33571(), rt.p)) {
                continue;
            }
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    /** The target's own Stand runtime, or null. */
    static StandRuntime runtime(class_1309 e) {
        return e == null ? null : StandManager.get(e);
    }

    /** Still alive, present, and in the caster's dimension. */
    static boolean alive(class_1309 e, StandRuntime rt) {
        return e != null && e.method_5805() && !e.method_31481() && e.method_37908() == rt.p.method_37908();
    }

    /** Clear line from the caster's eyes to the target's. */
    static boolean sees(StandRuntime rt, class_1309 e) {
        return Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p);
    }

    /** Send the caster a scout report of the target's cooldowns for `ticks`. */
    static void intel(StandRuntime rt, class_1309 target, int ticks) {
        // Targets without a Stand runtime get no report.
        StandRuntime tr = runtime(target);
        if (tr == null) {
            return;
        }
        // One cooldown entry per slot, in Slot.VALUES order.
        int n = Slot.VALUES.length;
        int[] cd = new int[n];
        for (int i = 0; i < n; i++) {
            cd[i] = tr.cooldownLeft(Slot.VALUES[i]);
        }
        ServerPlayNetworking.send(rt.p,
                new Payloads.Intel(target.method_5628(), tr.kit.id, cd, ticks));
    }

    static void tell(class_1309 e, String msg) {
        if (e instanceof class_3222 p) {
            p.method_7353(class_2561.method_43470(msg), true);
        }
    }

    /** Pad a cooldown so the slot reports unavailable for {@code ticks} more. */
    static void extendCooldown(StandRuntime rt, Slot slot, int ticks) {
        // Only lengthens; a longer remaining cooldown is left as it is.
        if (rt.cooldownLeft(slot) < ticks) {
            rt.setCooldown(slot, ticks);
        }
    }

    /** Horizontal motion of an entity, with y zeroed. */
    static class_243 motion(class_1309 e) {
        StandRuntime r = runtime(e);
        // A runtime's move vector wins over the entity's velocity when present.
        class_243 v = r != null && r.moveVec != null ? r.moveVec : e.method_18798();
        return new class_243(v.field_1352, 0.0, v.field_1350);
    }

    // -------------------------------------------------- sealing
    /**
     * Record of one slot cooldown padded by {@link #seal}, holding the previous
     * values so {@link #unseal} can restore them.
     */
    static final class Seal {
        final class_1657 owner;
        final StandRuntime other;
        final Slot slot;
        final int prevUntil;
        final int prevTotal;
        final int setUntil;
        Seal(class_1657 owner, StandRuntime other, Slot slot,
                int prevUntil, int prevTotal, int setUntil) {
            this.owner = owner;
            this.other = other;
            this.slot = slot;
            this.prevUntil = prevUntil;
            this.prevTotal = prevTotal;
            this.setUntil = setUntil;
        }
    }

    /**
     * Pads each listed slot that has a move so it stays on cooldown for the effective span,
     * records the old values in out, and returns that span, or 0 when nothing applies.
     */
    static int seal(StandRuntime other, int span,
            List<Seal> out, Slot... slots) {
        if (other == null) {
            return 0;
        }
        int now = StandManager.now();
        // The target's status may shorten or cancel the span; zero or less seals nothing.
        int eff = Status.of(other.p).sealTicks(now, span);
        if (eff <= 0) {
            return 0;
        }
        for (Slot s : slots) {
            if (other.kit.move(s) == null) {
                continue;
            }
            int k = s.ordinal();
            // Slots already cooling for at least the span keep their own timer and get no record.
            if (other.cooldownLeft(s) < eff) {
                // Old values are read before setCooldown overwrites them.
                Seal sv = new Seal(other.p, other, s,
                        other.cooldownUntil[k], other.cooldownTotal[k], now + eff);
                other.setCooldown(s, eff);
                if (out != null) {
                    out.add(sv);
                }
            }
        }
        return eff;
    }

    /** Restore every still-current pad to its saved expiry; the list is cleared after. */
    static void unseal(List<Seal> seals) {
        int now = StandManager.now();
        for (int j = seals.size() - 1; j >= 0; j--) {
            Seal sv = seals.get(j);
            StandRuntime cur = StandManager.get(sv.owner);
            // A runtime replaced since sealing is skipped so its new cooldowns are not touched.
            if (cur == null || cur != sv.other) {
                continue;
            }
            int k = sv.slot.ordinal();
            if (cur.cooldownUntil[k] != sv.setUntil) {
                continue;                   // changed since sealing: leave it
            }
            // An old expiry already in the past becomes now, so the slot is free at once; total
            // stays at least 1.
            cur.cooldownUntil[k] = Math.max(now, sv.prevUntil);
            cur.cooldownTotal[k] = Math.max(1, sv.prevTotal);
        }
        seals.clear();
    }

    // -------------------------------------------------------------- terrain
    /** Solid ground within a few blocks below, with no lava, fire, magma or campfire on the way. */
    static boolean safeGround(class_3218 sl, class_243 p) {
        // The 0.2 nudge keeps a position resting on a block top inside the block above.
        class_2338 foot = class_2338.method_49637(p.field_1352, p.field_1351 + 0.2, p.field_1350);
        // Checks the foot block and three below; the first solid collision shape wins, and a
        // hazard above it fails.
        for (int dy = 0; dy <= 3; dy++) {
            class_2338 at = foot.method_10087(dy);
            class_2680 state = sl.method_8320(at);
            if (state.method_27852(class_2246.field_10164) || state.method_26164(class_3481.field_21952)
                    || state.method_27852(class_2246.field_10092) || state.method_27852(class_2246.field_17350)
                    || state.method_27852(class_2246.field_23860)
                    || (!state.method_26227().method_15769() && state.method_26227().method_15767(class_3486.field_15518))) {
                return false;
            }
            if (!state.method_26220(sl, at).method_1110()) {
                return true;
            }
        }
        return false;
    }

    /** Sampled path probe: safe ground every half block from `from` to `to`. */
    static boolean safePath(class_3218 sl, class_243 from, class_243 to) {
        class_243 delta = to.method_1020(from);
        // Two samples per block, at least one; the start point itself is never tested. Example: a
        // 3.2-block path gives 7 samples.
        int steps = Math.max(1, (int) Math.ceil(delta.method_1033() * 2.0));
        for (int i = 1; i <= steps; ++i) {
            if (!safeGround(sl, from.method_1019(delta.method_1021((double) i / steps)))) {
                return false;
            }
        }
        return true;
    }

    /** Move a living entity to a position, through the connection for players. */
    static void place(class_1309 e, class_243 to) {
        if (e instanceof class_3222 sp) {
            // Players go through the connection so the client accepts the move; rotation is kept.
            sp.field_13987.method_14363(to.field_1352, to.field_1351, to.field_1350, sp.method_36454(), sp.method_36455());
        } else {
            e.method_5859(to.field_1352, to.field_1351, to.field_1350);
        }
        // Fall distance is reset so the move does not cause fall damage.
        e.field_6017 = 0.0F;
    }

    /** Living, non-spectating players near a center, excluding the caster. */
    static List<class_3222> playersNear(StandRuntime rt, class_243 c, double radius) {
        List<class_3222> out = new ArrayList<>();
        for (class_3222 other : rt.level().method_18456()) {
            if (other != rt.p && !other.method_7325() && other.method_5805()
                    && other.method_19538().method_1025(c) <= radius * radius) {
                out.add(other);
            }
        }
        return out;
    }

    /** Format ticks as seconds without Java locale surprises. */
    static String secs(int ticks) {
        // Locale.ROOT keeps a dot as decimal mark; 20 ticks per second, negatives show as 0.0s.
        // Example: 35 ticks gives "1.8s".
        return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0);
    }
}
