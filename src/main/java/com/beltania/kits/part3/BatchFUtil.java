package com.beltania.kits.part3;

import com.beltania.combat.Status;
import com.beltania.moves.Hitbox;
import com.beltania.net.Payloads;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/** Shared helpers for the batch F kits: target seeking, effect crediting, intel and feedback. */
final class BatchFUtil {
    private BatchFUtil() {}

    /** Directional target seek: living entities within {@code range} and {@code coneDeg} of the look
     *  direction with line of sight, scored by facing deviation + distance (non-players rank lower). */
    static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
        class_243 eye = rt.p.method_33571();
        class_243 look = rt.look();
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            // A target centred on the eye has no direction and is skipped rather than divided by
            // zero.
            if (to.method_1027() < 1.0E-6) continue;
            // The dot product is clamped to [-1, 1] because rounding can push it just past and
            // make acos NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, to.method_1029().method_1026(look)))));
            if (ang > coneDeg) continue;
            if (!Hitbox.los(rt.level(), eye, e.method_33571(), rt.p)) continue;
            // Half a point per degree off-aim plus distance; a non-player pays 6, e.g. a mob 4
            // blocks away dead-on scores 10 against a player 8 away.
            double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /** Credit an effect on {@code e} to {@code slot} of {@code rt}, as if {@code rt} were running. */
    static void creditAs(StandRuntime rt, Slot slot, class_1309 e) {
        // Saves the global runner and the slot so the credit runs under rt and both are put back
        // afterwards.
        StandRuntime before = StandRuntime.running;
        Slot beforeSlot = rt.curSlot;
        StandRuntime.running = rt;
        rt.curSlot = slot;
        try {
            StandRuntime.creditEffect(e);
        } finally {
            rt.curSlot = beforeSlot;
            StandRuntime.running = before;
        }
    }

    static StandRuntime runtime(class_1309 e) {
        return e == null ? null : StandManager.get(e);
    }

    /** Send the target's current cooldowns to {@code rt}'s player, shown for {@code ticks}. */
    static void intel(StandRuntime rt, class_1309 target, int ticks) {
        StandRuntime ort = runtime(target);
        if (ort == null) return;
        int n = Slot.VALUES.length;
        int[] left = new int[n];
        for (int i = 0; i < n; i++) left[i] = ort.cooldownLeft(Slot.VALUES[i]);
        // The array follows Slot.VALUES order, one entry per slot.
        ServerPlayNetworking.send(rt.p, new Payloads.Intel(target.method_5628(), ort.kit.id, left, ticks));
    }

    static void tell(class_1309 e, String msg) {
        if (e instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(msg), true);
    }

    /** Seal the given slots on a victim: each slot its kit has gets its cooldown raised (never
     *  lowered) to the seal duration. Returns the ticks actually applied; 0 for a Stand-less victim
     *  or when no seal applies. */
    static int sealSlots(StandRuntime ort, int ticks, Slot... slots) {
        if (ort == null) return 0;
        // Status may shorten or refuse the seal; the returned tick count is what gets applied.
        int t = Status.of(ort.p).sealTicks(StandManager.now(), ticks);
        if (t <= 0) return 0;
        for (Slot s : slots) {
            // Slots the kit lacks are skipped, and a longer cooldown already running is left
            // alone.
            if (ort.kit.move(s) != null && ort.cooldownLeft(s) < t) ort.setCooldown(s, t);
        }
        return t;
    }

    /** Horizontal movement vector: the recorded move vector if there is one, else the velocity. */
    static class_243 motion(class_1309 e) {
        StandRuntime ort = runtime(e);
        // A recorded move vector wins over the raw velocity; y is dropped either way.
        class_243 v = (ort != null && ort.moveVec != null) ? ort.moveVec : e.method_18798();
        return new class_243(v.field_1352, 0, v.field_1350);
    }
}
