package com.beltania.combat;

import com.beltania.BeltaNia;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;
import com.beltania.time.TimeFields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5134;
import net.minecraft.class_6880;

/**
 * Per-entity CC and movement state: stun, root, invulnerability, apex suspension,
 * heat stacks, combo tracking, burn, tethers and puppet locks.
 * <p>
 * Movement impairment uses attribute modifiers (speed, jump, gravity) and
 * velocity control.
 */
public final class Status {
    /**
     * Entries live until the entity is removed or dead, or until reset or clear is called;
     * Status.of creates them on demand.
     */
    private static final Map<class_1309, Status> ALL = new HashMap<>();

    private static final class_2960 SPEED_ID = BeltaNia.id("status_speed");
    private static final class_2960 JUMP_ID = BeltaNia.id("status_jump");
    private static final class_2960 GRAVITY_ID = BeltaNia.id("status_gravity");

    public final class_1309 entity;

    public int stunUntil;
    public int rootUntil;
    /** Invulnerable until this tick (absolute). */
    public int iframeUntil;
    /** Held until this tick; counts toward lockLeft. */
    public int heldUntil;
    public int lastBurstAt = -1000;

    /** No fall damage before this tick. */
    public int noFallUntil;

    // ── Suspension ──
    public int suspendWaitUntil;
    public int suspendTicks;
    public int suspendUntil;

    // ── Combo tracking ──
    public int comboCount;
    public int lastHitTick = -1000;

    // ── Heat ──
    public int heat;
    public int lastHeatTick;
    public int heatTouchUntil;

    // ── Burn ──
    public int burnUntil;
    public class_1309 burnBy;
    /**
     * Stand runtime and slot credited with the burn's damage when burnBy is
     * null.
     */
    public StandRuntime burnCreditRt;
    public Slot burnCreditSlot;

    // ── Puppet lock ──
    public int puppetUntil;
    public int stringTriggerUntil;
    /** The entity pulling this host toward puppetTarget. */
    public class_1309 puppetBy;
    public class_243 puppetTarget;

    /** Tether to an anchor entity. */
    public Tether tether;
    public static final class Tether {
        public final class_1309 anchor;
        public double maxLength;
        public final int lineId;
        public Tether(class_1309 anchor, double maxLength, int lineId) {
            this.anchor = anchor;
            this.maxLength = maxLength;
            this.lineId = lineId;
        }
    }

    /** Slingshot: on hitting a wall, the host takes slingDamage from `slingBy` plus a stun. */
    public int slingUntil;
    public float slingDamage;
    public class_1309 slingBy;

    /** Carry: the host's horizontal velocity is held at carriedVel while it keeps rising. */
    public int carriedUntil;
    public class_243 carriedVel = class_243.field_1353;

    /** Kit-defined movement multiplier (1.0 = normal). */
    public float kitSpeed = 1.0f;
    /** Kit-defined root — rooted() ORs real rootUntil with kitRoot. */
    public boolean kitRoot;

    /** Lock time reported by lockLeft while kitRoot is set. */
    public static final int KIT_ROOT_TICKS = 10;

    private double appliedSpeed = 0.0;
    private double appliedJump = 0.0;
    private double appliedGravity = 0.0;

    private Status(class_1309 entity) { this.entity = entity; }

    public static Status of(class_1309 e) {
        return ALL.computeIfAbsent(e, Status::new);
    }

    public static Status peek(class_1309 e) { return ALL.get(e); }

    public static void clear() { ALL.clear(); }

    public boolean stunned(int now) { return now < stunUntil || now < suspendUntil || isSuspendPending(now); }

    /** Can't act: stun or puppet. */
    public boolean locked(int now) { return stunned(now) || puppeted(now); }

    private boolean isSuspendPending(int now) {
        return suspendTicks > 0 && now < suspendWaitUntil;
    }
    public boolean rooted(int now) { return now < rootUntil || kitRoot; }
    public boolean invulnerable(int now) { return now < iframeUntil; }

    /** On the string. */
    public boolean puppeted(int now) { return now < puppetUntil && puppetBy != null; }

    /** Ticks remaining until the host can act again (stun, suspension, puppet, root, hold, kit root). */
    public int lockLeft(int now) {
        int left = Math.max(stunUntil, suspendUntil) - now;
        // A pending suspension has not started yet, so its lock is the wait left plus the full
        // suspension, e.g. 5 ticks of wait and 30 of suspension give 35.
        if (isSuspendPending(now)) left = Math.max(left, (suspendWaitUntil - now) + suspendTicks);
        if (puppeted(now)) left = Math.max(left, puppetUntil - now);
        left = Math.max(left, rootUntil - now);
        left = Math.max(left, heldUntil - now);
        // Kit root has no end tick, so a fixed KIT_ROOT_TICKS is reported for as long as it stays
        // set.
        if (kitRoot) left = Math.max(left, KIT_ROOT_TICKS);
        return Math.max(0, left);
    }

    public void stun(int now, int ticks) { StandRuntime.creditEffect(entity); stunUntil = Math.max(stunUntil, now + ticks); }
    public void root(int now, int ticks) { StandRuntime.creditEffect(entity); rootUntil = Math.max(rootUntil, now + ticks); }

    /** Schedules a suspension of {@code durationTicks}: it starts once a non-player
     *  host reaches its apex, or when {@code apexWaitTicks} have passed. */
    public void suspendAtApex(int now, int durationTicks, int apexWaitTicks) {
        StandRuntime.creditEffect(entity);
        suspendTicks = durationTicks;
        suspendWaitUntil = now + apexWaitTicks;
    }

    /** Starts the suspension immediately and stops the host in place. */
    public void suspendNow(int now, int durationTicks) {
        StandRuntime.creditEffect(entity);
        suspendTicks = 0;
        suspendUntil = Math.max(suspendUntil, now + durationTicks);
        entity.method_18799(class_243.field_1353);
        entity.field_6037 = true;
    }

    /** Registers a hit and returns the current combo count; a gap over 20 ticks resets it. */
    public int registerHit(int now) {
        // With lastHitTick starting at -1000, the first hit always starts a new combo at 1.
        if (now - lastHitTick > 20) comboCount = 0;
        comboCount++;
        lastHitTick = now;
        return comboCount;
    }

    public void endCombo() { comboCount = 0; }

    public int comboDamageTick = -1000;
    /** Damage taken within the current combo; Combat caps it at a share of max health. */
    public float comboDamage;
    /** Whether the current combo contained an ultimate hit, which raises that cap. */
    public boolean comboHadUltimate;
    public float dotBudget = 1.0f;
    public int dotTick;
    /** Start of the rolling 400-tick window of seal time granted on this host. */
    public int sealWindowStart = -1000;
    public int sealUsed;
    /** Tick of the last seal started on this host. */
    public int lastSealAt = -1000;
    /** Healing given within the current heal window, all sources combined. */
    public float healWindowUsed;

    /** Grants at most min(requested, remaining window budget) of seal time,
     *  halved if the previous seal was less than 160 ticks ago. */
    public int sealTicks(int now, int requested) {
        // The window restarts only once more than 400 ticks have passed since its start, and the
        // budget resets with it.
        if (now - sealWindowStart > 400) { sealWindowStart = now; sealUsed = 0; }
        int t = requested;
        // Back-to-back seals are halved, until the 100/window budget runs out.
        if (now - lastSealAt < 160) t /= 2;
        // Clamped at zero so a spent budget grants nothing instead of a negative time, e.g. with
        // 90 used and 30 requested, only 10 is granted.
        t = Math.max(0, Math.min(t, 100 - sealUsed));
        sealUsed += t;
        // Recorded even when zero ticks are granted, so a refused seal still halves the next one
        // within 160 ticks.
        lastSealAt = now;
        return t;
    }

    /** Start tick of the current heal window. */
    public int healWindowStart = -100000;
    /** Max healing onto a host per heal window — any source. */
    public static final float HEAL_BUDGET = 6.0f;
    public static final int HEAL_WINDOW = 300;

    /** Heals `e`, capped by the per-window heal budget and the missing health.
     *  Returns how much was actually healed (0 once the budget is spent). */
    public static float heal(class_1309 e, float amount) {
        if (e == null || amount <= 0.0f || !e.method_5805()) return 0.0f;
        Status s = Status.of(e);
        int now = StandManager.now();
        // The initial start of -100000 means the first heal always opens a new window.
        if (now - s.healWindowStart > HEAL_WINDOW) { s.healWindowStart = now; s.healWindowUsed = 0.0f; }
        // Caps by the budget left and the missing health, e.g. with 4.5 used and 3 requested, at
        // most 1.5 is healed.
        float give = Math.min(amount, Math.min(HEAL_BUDGET - s.healWindowUsed,
                e.method_6063() - e.method_6032()));
        if (give <= 0.0f) return 0.0f;
        e.method_6025(give);
        s.healWindowUsed += give;
        return give;
    }

    /** Add heat stacks (max 5). */
    public void addHeat(int now, int stacks) {
        heat = Math.min(5, heat + stacks);
        lastHeatTick = now;
    }

    public static void tickAll(int now) {
        List<class_1309> dead = new ArrayList<>();
        // Iterates over a copy because ticks can call Status.of on other entities, for example
        // through Combat.hit, which changes ALL.
        for (Status s : new ArrayList<>(ALL.values())) {
            if (s.entity.method_31481() || !s.entity.method_5805()) {
                dead.add(s.entity);
                continue;
            }
            s.tick(now);
        }
        // Removal happens after the loop, so the map is never changed while its copy is being
        // walked.
        for (class_1309 e : dead) {
            Status s = ALL.remove(e);
            if (s != null) s.release();
        }
    }

    private void tick(int now) {
        // Entities frozen in time skip all status ticking.
        boolean frozen = TimeFields.isFrozen(entity);
        // Returns before applyMovement, so a frozen host keeps the modifiers from its last
        // unfrozen tick.
        if (frozen) return;

        // Pending suspension: starts at the apex (non-players) or when the wait runs out.
        if (suspendTicks > 0) {
            // Players never count as at the apex, so for them the suspension starts only once the
            // wait runs out.
            boolean apex = !(entity instanceof class_1657)
                    && entity.method_18798().field_1351 <= 0.02;
            // suspendNow resets suspendTicks to 0, so a pending suspension starts exactly once.
            if (apex || now >= suspendWaitUntil) suspendNow(now, suspendTicks);
        }
        // While suspended in the air, damp any remaining motion.
        if (now < suspendUntil && !entity.method_24828()) {
            class_243 v = entity.method_18798();
            if (v.method_1027() > 1.0e-4) {
                entity.method_18799(v.method_1021(0.3));
                entity.field_6037 = true;
            }
        }

        // Heat decay: faster while wet (double in water), otherwise one stack per 3s.
        if (heat > 0) {
            // Wet hosts shed heat every 10 ticks instead of 60, two stacks at a time when in
            // water.
            if (entity.method_5721() && now - lastHeatTick > 10) { // 0.5s
                heat = Math.max(0, heat - (entity.method_5799() ? 2 : 1));
                lastHeatTick = now;
            } else if (now - lastHeatTick >= 60) { // 3s
                heat--;
                lastHeatTick = now;
            }
        }

        // Burn: 0.5 damage every 20 ticks, paused in water. Without a burnBy, the
        // damage dealt is credited to the tagged stand slot.
        if (now < burnUntil && (burnUntil - now) % 20 == 0 && !entity.method_5799()) {
            Hit bh = Hit.of(burnBy, entity, 0.5f).flags(148);
            Combat.hit(bh);
            // Only damage actually dealt is credited, so a missed or fully absorbed hit adds
            // nothing to the slot.
            if (burnBy == null && burnCreditRt != null && burnCreditSlot != null
                    && bh.landed && bh.dealt > 0) {
                burnCreditRt.slotDealt[burnCreditSlot.ordinal()] += bh.dealt;
            }
        }
        if (now < burnUntil && entity.method_37908() instanceof class_3218 sl
                && now % 3 == 0) {
            sl.method_14199(class_2398.field_11240,
                    entity.method_23317(), entity.method_23318() + entity.method_17682() * 0.6, entity.method_23321(),
                    2, 0.25, 0.4, 0.25, 0.01);
        }

        // Tether: free under the max length, pulled toward the anchor beyond it.
        // Anchor removed, dead or in another world → the tether is dropped.
        if (tether != null) {
            class_1309 a = tether.anchor;
            // The anchor is checked every tick, so the tether is dropped as soon as the anchor is
            // removed, dies or changes world.
            if (!a.method_31481() && a.method_5805() && a.method_37908() == entity.method_37908()) {
                class_243 d = a.method_19538().method_1020(entity.method_19538());
                double dist = d.method_1033();
                if (dist > tether.maxLength) {
                    // The pull grows with overshoot by 0.35 per block and is capped at 0.6, e.g. 1
                    // block past the max gives 0.35 and 2 blocks give 0.6.
                    class_243 pull = d.method_1029().method_1021(Math.min(0.6, (dist - tether.maxLength) * 0.35));
                    // The existing velocity is halved before the pull is added, so outward motion
                    // dies off instead of building up against the tether.
                    entity.method_18799(entity.method_18798().method_1021(0.5).method_1019(pull));
                    entity.field_6037 = true;
                }
            } else tether = null;
        }

        // Puppet: drag the host toward puppetTarget. Only XZ is steered — the Y
        // velocity is left alone. puppeted() also zeroes the host's own move speed.
        if (puppeted(now) && puppetTarget != null) {
            class_243 d = puppetTarget.method_1020(entity.method_19538());
            class_243 flat = new class_243(d.field_1352, 0, d.field_1350);
            // No step is taken within 0.5 blocks horizontally, where the squared length is 0.25,
            // which keeps the host from jittering at the target.
            if (flat.method_1027() > 0.25) {
                class_243 step = flat.method_1029().method_1021(0.16);
                entity.method_18800(step.field_1352, entity.method_18798().field_1351, step.field_1350);
                entity.field_6037 = true;
            }
        }

        // Carry: hold the horizontal carry velocity and keep the host rising.
        if (now < carriedUntil) {
            // Any downward Y speed is raised to 0.05, so the host cannot fall while carried.
            entity.method_18800(carriedVel.field_1352, Math.max(entity.method_18798().field_1351, 0.05), carriedVel.field_1350);
            entity.field_6037 = true;
        }

        // Slingshot: a flung host that collides with a wall takes the impact.
        if (now < slingUntil && entity.field_5976) {
            // Cleared before the hit, so a host that keeps touching the wall takes the impact only
            // once.
            slingUntil = 0;
            Combat.hit(Hit.of(slingBy, entity, slingDamage).stun(10)
                    .flags(16));
        }

        // Runs last so the modifiers reflect the state reached after this tick's timers and
        // suspension changes.
        applyMovement(now);
    }

    private void applyMovement(int now) {
        // Locked hosts lose all speed and jump; otherwise kitSpeed scales speed.
        boolean locked = stunned(now) || rooted(now) || puppeted(now);
        // The speed modifier uses the multiplied-total operation, so -1.0 cancels movement speed
        // entirely and kitSpeed 0.7 becomes -0.3, a 30% slow.
        double speed = locked ? -1.0 : kitSpeed - 1.0;
        // Puppeting forces full slow even though locked already covers it, so this holds
        // regardless of how the locked flag is computed above.
        if (puppeted(now)) speed = -1.0; // on the string: you cannot also walk
        // Past 90% of the tether length, speed is cut.
        if (tether != null && !locked) {
            double dist = tether.anchor.method_19538().method_1022(entity.method_19538());
            if (dist > tether.maxLength * 0.9) speed = Math.min(speed, -0.4);
        }

        double jump = locked ? -1.0 : 0.0;
        // A -1.0 multiplier on gravity removes it entirely while the suspension lasts.
        double gravity = now < suspendUntil ? -1.0 : 0.0;

        appliedSpeed = set(class_5134.field_23719, SPEED_ID, speed, appliedSpeed);
        appliedJump = set(class_5134.field_23728, JUMP_ID, jump, appliedJump);
        appliedGravity = set(class_5134.field_49078, GRAVITY_ID, gravity, appliedGravity);
    }

    /** Converge the attribute modifier toward `amount`; returns the new applied value. */
    private double set(class_6880<class_1320> attr, class_2960 id, double amount, double current) {
        // Skips the attribute write when the target is within 1e-4 of what was last applied, so a
        // steady state costs nothing per tick.
        if (Math.abs(amount - current) < 1.0e-4) return current;
        class_1324 inst = entity.method_5996(attr);
        // Returning the requested amount records it as applied, so later ticks with the same
        // amount skip the lookup.
        if (inst == null) return amount; // attribute absent — nothing to write
        // The old modifier is removed before the new one is added, so only one modifier per id is
        // ever on the attribute.
        inst.method_6200(id);
        // A zero amount only removes the modifier, which leaves the attribute at its base value.
        if (Math.abs(amount) > 1.0e-4) {
            inst.method_26835(new class_1322(id, amount, class_1322.class_1323.field_6331));
        }
        return amount;
    }

    /**
     * Each set call writes 0, which removes that modifier unless the applied value is already
     * zero.
     */
    public void release() {
        appliedSpeed = set(class_5134.field_23719, SPEED_ID, 0.0, appliedSpeed);
        appliedJump = set(class_5134.field_23728, JUMP_ID, 0.0, appliedJump);
        appliedGravity = set(class_5134.field_49078, GRAVITY_ID, 0.0, appliedGravity);
    }

    /** Drops the host's status and removes its attribute modifiers. */
    public static void reset(class_1309 e) {
        Status s = ALL.remove(e);
        if (s != null) s.release();
    }
}
