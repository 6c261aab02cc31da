package com.beltania.stand;

import com.beltania.combat.Status;
import com.beltania.config.ArenaConfig;
import com.beltania.entity.StandEntity;
import com.beltania.moves.ActionData;
import com.beltania.net.Payloads;
import com.beltania.npc.NpcPlayer;
import com.beltania.npc.Sides;
import com.beltania.registry.ModSounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_6880;

/** Per-fighter runtime: state + timing (windups/recovery/cooldowns). */
public final class StandRuntime {
    public ActionData actionData;
    public class_3222 p;
    public final StandKit kit;
    public Object state; // kit-owned scratch (read via st())
    public boolean summoned;
    public boolean wasHiddenByAbility;
    public StandEntity stand;
    public int summonReadyAt; // tick the next summon may happen
    public float stamina;
    public int staminaDelayUntil;
    public float resource;

    public boolean standActive() { return summoned || kit.hiddenByAbility(this); }

    // cooldowns (tick a slot becomes ready), and the total duration it was set with
    public final int[] cooldownUntil = new int[Slot.VALUES.length];
    public final int[] cooldownTotal = new int[Slot.VALUES.length];

    /** Move currently being cast, its slot, start tick and progress. */
    public Move action; public Slot actionSlot; public int actionStart, actionT;
    /** Tick until which the fighter is recovering from a cast. */
    public int recoveryUntil;
    /** Tick until which the current windup runs. */
    public int windupUntil;

    /** Guard state: whether it is up, when it went up and when it last ended. */
    public boolean guarding; public int guardStart, lastGuardEnd = -1000;

    /** Held-key state and the tick each key was pressed. */
    public final boolean[] held = new boolean[Key.VALUES.length];
    public final int[] pressedAt = new int[Key.VALUES.length];
    public boolean remoteFired;
    /** Buffered input: slot and the tick it is buffered until. */
    public Slot pending; public int pendingUntil;
    /** Combo-chaining: chain count per slot + when the last press was. */
    public final int[] chain = new int[Slot.VALUES.length];
    public final int[] chainAt = new int[Slot.VALUES.length];

    public int burstReadyAt;

    public class_243 lastPos; public class_243 moveVec = class_243.field_1353;
    /** Tick the fighter last landed damage. */
    public int lastHitDealt = -1000;

    /** Per-move state guards: the slot currently resolving + the tick each move fired / followed up /
     *  first hit something / produced any effect at all. */
    public Slot curSlot; public final int[] startedAt = filled(-1000), followUpAt = filled(-1000);
    public final int[] slotHitAt = filled(-1000), slotEffectAt = filled(-1000);
    /** Runtime whose scheduled task is currently running. */
    public static StandRuntime running;

    /** Credits the running slot with an effect on a living, unshielded target other than the fighter. */
    public static void creditEffect(class_1297 target) {
        StandRuntime rt = running;
        // Effects count only while a task or move of this runtime is running with a slot set.
        // Hitting yourself or a null target is ignored, and so is a shielded target.
        if (rt == null || rt.curSlot == null || target == null || target == rt.p) return;
        if (target instanceof class_1309 le && !Sides.shielded(rt.p, le))
            rt.slotEffectAt[rt.curSlot.ordinal()] = StandManager.now();
    }
    public final float[] slotDealt = new float[Slot.VALUES.length];
    private static int[] filled(int fill) { int[] a = new int[Slot.VALUES.length]; Arrays.fill(a, fill); return a; }
    /** Tick the fighter last took damage. */
    public int lastDamaged = -1000;
    /** While locked in a clash: opponent runtime + resolution tick + my button-mash count. */
    public StandRuntime clashWith; public int clashUntil, clashMash;
    /** Whether a barrage is in progress. */
    public boolean barraging;

    private final List<Task> tasks = new ArrayList<>();
    public boolean spentThisTick;
    public float decayedThisTick;
    public int reservePauseUntil;
    public boolean recharging;

    private record Task(int at, Runnable run, Slot slot) {}

    public StandRuntime(class_3222 p, StandKit kit) {
        this.p = p;
        this.kit = kit;
        state = kit.newState();
        resource = StandManager.respawnResource(kit);
    }

    @SuppressWarnings("unchecked")
    public <T> T st() { return (T) state; }
    public int now() { return StandManager.now(); }
    public class_3218 level() { return p.method_51469(); }
    public Status status() { return Status.of(p); }
    public float maxStamina() { return ArenaConfig.get().maxStamina; }
    public boolean busy() { return action != null || now() < recoveryUntil; }
    public boolean isHeld(Key k) { return held[k.ordinal()]; }
    /**
     * Returns 0 when the key isn't held, not the time since the last press.
     */
    public int heldFor(Key k) { return held[k.ordinal()] ? now() - pressedAt[k.ordinal()] : 0; }
    public void anim(int anim) { if (stand != null) stand.setAnim(anim); }

    // coarse origin & facing (use these instead of reaching into player/level/stand fields):
    /** world origin of this runner: stand position when detached, else the eye. */
    public class_243 origin() { return stand != null && stand.isDetached() ? stand.method_19538().method_1031(0.0, 1.2, 0.0) : p.method_33571(); }
    /** full look vector (with pitch). */
    public class_243 look() { return p.method_5720(); }
    /** horizontal facing, normalized (y flattened). */
    public class_243 flatLook() { class_243 l = p.method_5720(); class_243 h = new class_243(l.field_1352, 0, l.field_1350); return h.method_1027() < 1e-6 ? new class_243(0, 0, 1) : h.method_1029(); }

    public boolean spendStamina(float amount) {
        // This is all or nothing: if stamina is short nothing is spent and regen isn't delayed.
        // drainStamina, by contrast, always takes what it can and always resets the delay.
        if (stamina < amount) return false;
        stamina -= amount;
        staminaDelayUntil = now() + ArenaConfig.get().staminaRegenDelay;
        return true;
    }
    public void drainStamina(float amount) {
        stamina = Math.max(0.0F, stamina - amount);
        staminaDelayUntil = now() + ArenaConfig.get().staminaRegenDelay;
    }
    /**
     * Clamped to 0..resourceMax, so a negative amount can't take the resource below zero.
     */
    public void addResource(float amount) { resource = Math.max(0.0F, Math.min(kit.resourceMax, resource + amount)); }
    public boolean spendResource(float amount) {
        if (resource < amount) return false;
        resource -= amount;
        // Unlike decay, a paid cost sets spentThisTick, which lets the two kinds of drain be told
        // apart.
        spentThisTick = true;
        return true;
    }
    /** Drains the resource, never below the kit's reserve line (or zero without a reserve). */
    public void decay(float amount) {
        // The floor is resourceMax * reserveLine when the kit has a reserve, else 0. E.g. max 100
        // and line 0.25 stop decay at 25, and a resource already at or below that is left alone.
        float floor = kit.reserve ? kit.resourceMax * kit.reserveLine : 0.0F;
        if (resource <= floor || amount <= 0.0F) return;
        float next = Math.max(floor, resource - amount);
        // Records only what was actually removed. Decaying 10 from 28 with floor 25 adds 3, not
        // 10.
        decayedThisTick += resource - next;
        resource = next;
    }

    public int guardBonusWindow = -1000;
    public int guardBonusCount;

    public void setCooldown(Slot slot, int ticks) {
        cooldownUntil[slot.ordinal()] = now() + ticks;
        // The total is kept at least 1 so it can safely be divided by, e.g. when showing a
        // fraction. A zero-tick cooldown is stored as 1 while cooldownUntil is now.
        cooldownTotal[slot.ordinal()] = Math.max(1, ticks);
    }
    public int cooldownLeft(Slot slot) { return Math.max(0, cooldownUntil[slot.ordinal()] - now()); }
    /**
     * Only ever extends recovery. A shorter call can't cut short a longer recovery already
     * running.
     */
    public void recover(int ticks) { recoveryUntil = Math.max(recoveryUntil, now() + ticks); }
    /** Extends the windup; longer windups play a cue, pitched higher the shorter they are. */
    public void windup(int ticks) {
        windupUntil = Math.max(windupUntil, now() + ticks);
        // Only windups of 6 or more ticks play the cue. The pitch is 1 + min(0.6, 6/ticks), so 6
        // ticks gives 1.6, 10 gives 1.6, and 20 gives 1.3.
        if (ticks >= 6) {
            level().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(), ModSounds.WINDUP,
                    class_3419.field_15248, 1.5F, 1.0F + Math.min(0.6F, 6.0F / ticks));
        }
    }
    /**
     * The fighter can be punished while either the windup or the recovery window is still open.
     */
    public boolean punishable() { int n = now(); return n < windupUntil || n < recoveryUntil; }

    /** Schedule a callback N ticks from now, tagged with the current slot. */
    public void schedule(int afterTicks, Runnable run) { tasks.add(new Task(now() + Math.max(1, afterTicks), run, curSlot)); }

    /** Run due tasks in registration order, each with its slot and this runtime as the running one. */
    void runTasks() {
        if (tasks.isEmpty()) return;
        int now = now();
        // Due tasks are collected first and run after the sweep, so a task that schedules another
        // never changes the list being iterated. Anything it schedules lands at least one tick
        // later.
        List<Task> due = new ArrayList<>();
        for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
            Task t = it.next();
            if (now >= t.at) { due.add(t); it.remove(); }
        }
        for (Task t : due) {
            var prev = curSlot; var last = running;
            curSlot = t.slot; running = this;
            // The previous slot and running runtime are restored even if the task throws, so
            // nested or later calls credit the right slot.
            try { t.run.run(); } finally { curSlot = prev; running = last; }
        }
    }
    public void clearTasks() { tasks.clear(); }

    public void deny(String msg) { p.method_7353(class_2561.method_43470(withReserveHint(msg)), true); }

    private static final Pattern NEEDS_METER = Pattern.compile("^Needs (\\d+(?:\\.\\d+)?) (.+)$");
    static final String RESERVE_HINT = " - back off to recharge";

    /** Appends a recharge hint to a "Needs N <resource>" deny when the fighter sits under both the cost and
     *  the kit's reserve line, and the cost fits within that line. */
    public String withReserveHint(String msg) {
        if (msg == null || !kit.reserve || kit.resourceName.isEmpty()) return msg;
        // Keeps a message that already went through here from getting the hint twice.
        if (msg.endsWith(RESERVE_HINT)) return msg;
        Matcher m = NEEDS_METER.matcher(msg);
        // The resource word is matched by case-insensitive prefix, so "Needs 20 energy bars" still
        // counts for a kit named "Energy"; any other deny text is returned unchanged.
        if (!m.matches() || !m.group(2).toLowerCase(Locale.ROOT).startsWith(kit.resourceName.toLowerCase(Locale.ROOT))) return msg;
        float need = Float.parseFloat(m.group(1));
        float line = kit.resourceMax * kit.reserveLine;
        // Adds the hint only when the fighter can't afford the cost, sits below the reserve line,
        // and the cost is at most the line (0.001 allows for float rounding). E.g. resourceMax
        // 100, reserveLine 0.3 gives a line of 30; "Needs 20 Energy" at 10 gets the hint, but
        // "Needs 40 Energy" doesn't, because recharging to the line still wouldn't cover it.
        return !(resource >= need) && !(resource >= line) && !(need > line + 0.001F) ? msg + RESERVE_HINT : msg;
    }

    // sound + position helpers.
    public void sound(class_6880<class_3414> s, float vol, float pitch) { sound(s.comp_349(), vol, pitch); }
    public void sound(class_3414 s, float vol, float pitch) {
        level().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(), s, class_3419.field_15248, vol, pitch);
    }
    public void soundAt(class_243 at, class_3414 s, float vol, float pitch) {
        level().method_43128(null, at.field_1352, at.field_1351, at.field_1350, s, class_3419.field_15248, vol, pitch);
    }
    public void particles(class_2394 type, class_243 at, int count, double spread, double speed) {
        level().method_14199(type, at.field_1352, at.field_1351, at.field_1350, count, spread, spread, spread, speed);
    }

    public void velocity(class_243 v) {
        // Marks velocity as changed so it is synced, and clears accumulated fall distance, so the
        // launch itself doesn't deal fall damage.
        p.method_18799(v); p.field_6037 = true; p.field_6017 = 0;
        status().noFallUntil = Math.max(status().noFallUntil, now() + 40); // free pass for the hop
    }
    /** Client-driven motion: NPCs start it directly, players get a motion packet. */
    public void motion(int mode, class_243 v, double strength, int ticks) {
        if (p instanceof NpcPlayer npc) npc.startMotion(mode, v.field_1352, v.field_1351, v.field_1350, strength, ticks);
        else ServerPlayNetworking.send(p, new Payloads.Motion(mode, v.field_1352, v.field_1351, v.field_1350, strength, ticks));
        p.field_6017 = 0;
        // Fall immunity covers the whole motion plus 40 ticks, and is never shortened by a later,
        // shorter call.
        status().noFallUntil = Math.max(status().noFallUntil, now() + ticks + 40);
    }
    public void stopMotion() {
        // A motion with all zeros is what stop means for both NPCs and players.
        if (p instanceof NpcPlayer npc) npc.startMotion(0, 0, 0, 0, 0, 0);
        else ServerPlayNetworking.send(p, new Payloads.Motion(0, 0, 0, 0, 0, 0));
    }
    /**
     * Adds to the current velocity, so it also gets velocity's fall-damage pass.
     */
    public void addVelocity(class_243 dv) { velocity(p.method_18798().method_1019(dv)); }
}
