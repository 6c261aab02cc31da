/*
 * Ctx gives a rule one object that answers questions about the NPC itself, its current target and
 * the fight around it, and that turns the rule's decisions into requests on NpcBrain. The plumbing
 * fields are public and mutable and are filled in from outside before rules read them. Target-side
 * accessors tolerate a null target or target stand and return neutral defaults, but the self
 * accessors read rt and kit without null checks. Actions never act at once: they queue presses,
 * aim or movement on the brain, which carries them out.
 */
package com.beltania.npc;

import com.beltania.combat.Status;
import com.beltania.stand.Key;
import com.beltania.stand.Move;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.HashMap;
import java.util.Map;

/**
 * Everything a rule's condition or action can see or do, in one place, with names that
 * read like the situation they describe.
 */
public final class Ctx {

    // ── plumbing (the brain wires these) ────────────────────────────────────
    final NpcBrain brain;
    /**
     * Fixed at construction; every ally and distance query measures from this NPC.
     */
    public final NpcPlayer me;
    public StandRuntime rt;
    public StandKit kit;
    /**
     * Target accessors check this first and fall back to defaults such as 99 for distances and 1
     * for health.
     */
    public net.minecraft.class_1309 target;     // null = no target
    /**
     * May be null even when target is set; the target-stand accessors then report false, null or
     * 0.
     */
    public StandRuntime trt;                    // the target's stand runtime, if any
    /**
     * Tick counter; every "since" and "left" value below is a difference between this and a stored
     * tick.
     */
    public int now;
    public double dist;                         // distance to target
    public boolean los;                         // can we see them

    /** Short-lived memory for rules. */
    public final Map<String, Object> mem = new HashMap<>();

    /**
     * Only brain and me are set here; rt and kit stay null until assigned, so ready() or meter()
     * called earlier throws NullPointerException.
     */
    Ctx(NpcBrain brain, NpcPlayer me) { this.brain = brain; this.me = me; }

    // ── self ────────────────────────────────────────────────────────────────
    public float hp() { return me.method_6032() / Math.max(1f, me.method_6063()); }
    public float meter() { return rt.resource; }
    /**
     * Returns 0 when resourceMax is zero or negative, which avoids dividing by it; for example 30
     * of 120 gives 0.25.
     */
    public float meterFrac() { return rt.kit.resourceMax <= 0 ? 0f : rt.resource / rt.kit.resourceMax; }
    public float stamina() { return rt.stamina; }
    /** The slot has a move, is off cooldown, is affordable and usable in the current stand state. */
    public boolean ready(Slot s) {
        Move m = kit.move(s);
        if (m == null) return false;
        // Cooldowns are stored per slot by ordinal; the slot is ready again once now reaches the
        // stored tick.
        if (now < rt.cooldownUntil[s.ordinal()]) return false;
        if (rt.stamina < m.stamina) return false;
        // Moves with no resource cost skip this check, so an empty meter never blocks them.
        if (m.resourceCost > 0f && rt.resource < m.resourceCost) return false;
        // With the stand not summoned, the move passes if it is usableOff or if hiddenByAbility
        // holds; any one of the two is enough.
        if (!rt.summoned && !m.usableOff && !kit.hiddenByAbility(rt)) return false;
        return m.hudUsable(kit.hudFlags(rt));
    }
    /**
     * Clamped at zero: with cooldownUntil 120 and now 100 it gives 20, and with now 130 it gives 0
     * rather than -10.
     */
    public int cooldownLeft(Slot s) { return Math.max(0, rt.cooldownUntil[s.ordinal()] - now); }
    public boolean busy() { return rt.busy(); }
    public Slot acting() { return rt.action == null ? null : rt.actionSlot; }
    /**
     * With actionStart 90 and now 100 this gives 10; with no action running it gives 0.
     */
    public int actingFor() { return rt.action == null ? 0 : now - rt.actionStart; }
    public Slot lastSlot() { return brain.lastSlot; }
    public int sinceLast() { return now - brain.lastStartAt; }
    /**
     * Equal ticks count, so a hit recorded on the same tick the last move started counts as
     * landed.
     */
    public boolean landedSinceLast() { return rt.lastHitDealt >= brain.lastStartAt; }
    public int sinceWeHit() { return now - rt.lastHitDealt; }
    public int sinceWeWereHit() { return now - rt.lastDamaged; }
    public Skill skill() { return me.spec.skill; }

    // ── target ──────────────────────────────────────────────────────────────
    public boolean hasTarget() { return target != null; }
    /**
     * Returns 1 with no target, so a "target is hurt" test such as below 0.75 stays false.
     */
    public float targetHp() { return target == null ? 1f : target.method_6032() / Math.max(1f, target.method_6063()); }
    public boolean targetStunned() { Status t = target == null ? null : Status.peek(target); return t != null && t.stunned(now); }
    public boolean targetLocked() {
        Status t = target == null ? null : Status.peek(target);
        // Any of three holds counts: locked, rooted, or now still before heldUntil.
        return t != null && (t.locked(now) || t.rooted(now) || now < t.heldUntil);
    }
    public int targetHoldLeft() { Status t = target == null ? null : Status.peek(target); return t == null ? 0 : t.lockLeft(now); }
    /** Locked AND held for at least the given number of ticks. */
    public boolean targetLockedFor(int ticks) { return targetLocked() && targetHoldLeft() >= Math.max(1, ticks); }
    /**
     * True only while a target exists and the brain's exact flag is off.
     */
    public boolean targetHidden() { return target != null && !brain.exact; }
    /**
     * False before rt is wired; otherwise asks the brain about the playbook it looks up for this
     * stand's kit.
     */
    public boolean saving() { return rt != null && brain.saving(NpcBrain.book(rt.kit)); }
    public boolean targetGuarding() { return trt != null && trt.guarding; }
    public boolean targetBusy() { return trt != null && trt.busy(); }
    public Slot targetActing() { return trt == null || trt.action == null ? null : trt.actionSlot; }
    public boolean targetStandOut() { return trt != null && trt.summoned; }
    /**
     * Same zero-max guard as meterFrac, applied to the target's stand.
     */
    public float targetMeterFrac() { return trt == null || trt.kit.resourceMax <= 0 ? 0f : trt.resource / trt.kit.resourceMax; }
    public boolean targetAirborne() { return target != null && !target.method_24828(); }
    /** Where the target is moving (per tick). */
    public net.minecraft.class_243 targetVel() { return brain.targetVel; }
    public boolean targetFleeing() {
        if (target == null) return false;
        // The (1, 0, 1) factors drop the vertical part, so the target jumping or falling does not
        // count toward fleeing.
        net.minecraft.class_243 away = brain.targetFeet().method_1020(me.method_19538())
                .method_18805(1, 0, 1).method_1029();
        // The 0.12 threshold is stricter than the 0.08 used by closing().
        return brain.targetVel.method_1026(away) > 0.12;
    }
    public boolean targetIsPlayer() { return target instanceof net.minecraft.class_1657; }
    public boolean targetIsDummy() { return target != null && Sides.isDummy(target); }

    // ── the fight around us ─────────────────────────────────────────────────
    public boolean threatened() { return brain.threatKind != 0; }
    public boolean incomingMelee() { return brain.threatKind == 1; }
    public boolean incomingProjectile() { return brain.threatKind == 2; }
    public boolean enemyUlting() { return brain.threatKind == 3; }
    public int enemiesWithin(double r) {
        // Compares squared distances with r * r to skip a square root; with r = 5 the bound is 25,
        // and exactly r is excluded.
        int n = 0; for (net.minecraft.class_1309 e : brain.enemies) if (e.method_5858(me) < r * r) n++; return n;
    }
    public int alliesWithin(double r) {
        int n = 0;
        // Scans method_18456() of me's method_51469(), skipping me itself and players failing
        // method_5805 or method_5722.
        for (net.minecraft.class_1657 p : me.method_51469().method_18456())
            if (p != me && p.method_5805() && me.method_5722(p) && p.method_5858(me) < r * r) n++;
        return n;
    }
    public net.minecraft.class_1309 weakestAlly(double r, float below) {
        // bh starts at below, so only allies strictly under that ratio qualify; null when none do,
        // and on a tie the first one found stays.
        net.minecraft.class_1309 best = null; float bh = below;
        for (net.minecraft.class_1657 p : me.method_51469().method_18456()) {
            if (p == me || !p.method_5805() || !me.method_5722(p)) continue;
            // Uses > here, so an ally at exactly r is still included, unlike the strict < in
            // alliesWithin.
            if (p.method_5858(me) > r * r) continue;
            float h = p.method_6032() / p.method_6063();
            if (h < bh) { bh = h; best = p; }
        }
        return best;
    }
    public boolean targetFacingUs(double degrees) {
        if (target == null) return false;
        net.minecraft.class_243 toUs = me.method_33571().method_1020(target.method_33571()).method_1029();
        // degrees is a half-angle: 30 gives a cosine of about 0.866, so the target's method_5720
        // must fall within 30 degrees of the line toward us.
        return target.method_5720().method_1026(toUs) > Math.cos(Math.toRadians(degrees));
    }
    public boolean closing() {
        if (target == null) return false;
        // Mirrors targetFleeing with the direction reversed and a lower 0.08 threshold.
        net.minecraft.class_243 toUs = me.method_19538().method_1020(brain.targetFeet()).method_18805(1, 0, 1).method_1029();
        return brain.targetVel.method_1026(toUs) > 0.08;
    }

    // ── geometry ────────────────────────────────────────────────────────────
    public double distFeet() {
        // 99 is a sentinel far enough away to fail any range check when there is no target.
        if (target == null) return 99;
        net.minecraft.class_243 f = brain.targetFeet();
        double dx = f.field_1352 - me.method_23317(), dz = f.field_1350 - me.method_23321();
        // Horizontal only: dx 3 and dz 4 give 5, whatever the height difference.
        return Math.sqrt(dx * dx + dz * dz);
    }
    public double distFrom(net.minecraft.class_243 p) { return target == null ? 99 : p.method_1022(brain.targetCenter()); }
    /** The status tag on the target, if any. */
    public Status targetStatus() { return target == null ? null : Status.peek(target); }
    public boolean targetIsNpc() { return target instanceof NpcPlayer; }
    public net.minecraft.class_243 predict(int ticks) {
        // Without a target it returns our own position; otherwise it extrapolates in a straight
        // line from targetFeet using targetVel scaled by ticks.
        return target == null ? me.method_19538() : brain.targetFeet().method_1019(brain.targetVel.method_1021(ticks));
    }

    // ── actions ─────────────────────────────────────────────────────────────
    public void tap(Slot s) { brain.queue(s, Opt.Press.TAP, 0); }
    /**
     * The third queue argument carries the hold length for HOLD and the gap for TWICE; tap passes
     * 0.
     */
    public void hold(Slot s, int ticks) { brain.queue(s, Opt.Press.HOLD, ticks); }
    public void twice(Slot s, int gap) { brain.queue(s, Opt.Press.TWICE, gap); }
    /**
     * Goes to brain.raw and bypasses the press queue.
     */
    public void key(Key k, boolean down) { brain.raw(k, down); }

    public void wantRange(double min, double max, int ticks) { brain.band(min, max, ticks); }
    /**
     * Aim lasts 8 ticks by default; lookAtTarget uses 4 and does nothing without a target.
     */
    public void lookAt(net.minecraft.class_243 at) { brain.lookAt(at, 8); }
    public void lookAt(net.minecraft.class_243 at, int ticks) { brain.lookAt(at, ticks); }
    public void lookAtTarget() { if (target != null) brain.lookAt(brain.targetCenter(), 4); }

    /** Look at a point, then press. */
    public void tapAt(Slot s, net.minecraft.class_243 at) { brain.lookAt(at, 6); brain.queue(s, Opt.Press.TAP, 0); }
    /**
     * Aim lasts ticks + 4, so it outlasts the hold by 4 ticks.
     */
    public void holdAt(Slot s, int ticks, net.minecraft.class_243 at) { brain.lookAt(at, ticks + 4); brain.queue(s, Opt.Press.HOLD, ticks); }

    /** Tap the next step of whatever combo we're sitting in. */
    public void followUp(Slot s) { brain.queue(s, Opt.Press.TAP, 0); }

    /** Walk to a point. Use wantRange for a band instead. */
    public void goTo(net.minecraft.class_243 at, int turnTicks) { brain.goTo(at, turnTicks); }

    /**
     * Applied to me directly, not routed through the brain.
     */
    public void sneak(boolean on) { me.method_5660(on); }

    /** This stand's shared state value. */
    @SuppressWarnings("unchecked")
    public <T> T st() { return (T) rt.state; }

    /** Integer scratch value kept in mem; 0 when missing. */
    public int memInt(String key) { Object v = mem.get(key); return v instanceof Integer i ? i : 0; }
    /**
     * Stores a boxed Integer, which matches the getter's instanceof test; any other type under the
     * same key reads back as 0.
     */
    public void memInt(String key, int v) { mem.put(key, v); }

    /**
     * Static tick from StandManager, separate from the instance field now.
     */
    static int now() { return StandManager.now(); }
}
