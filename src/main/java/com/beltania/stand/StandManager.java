package com.beltania.stand;

import com.beltania.BeltaNia;
import com.beltania.combat.Combat;
import com.beltania.combat.History;
import com.beltania.combat.Status;
import com.beltania.config.ArenaConfig;
import com.beltania.entity.StandEntity;
import com.beltania.net.Payloads;
import com.beltania.registry.ModEntities;
import com.beltania.registry.ModSounds;
import com.beltania.time.TimeEngine;
import com.beltania.time.TimeFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.server.MinecraftServer;

/**
 * Runtime authority: player attach-data = kit id; each server tick walks all
 * runtimes: expire statuses, run the active move, guard bookkeeping, HUD sync.
 */
public final class StandManager {
    private static final Map<UUID, StandRuntime> RUNTIMES = new HashMap<>();
    private static int now;
    private static MinecraftServer server;
    /** Errors recovered from a throwing move (capped at 100). */
    public static final List<String> ERRORS = new ArrayList<>();
    /** Optional hook: observes recovered move errors. */
    public static BiConsumer<StandRuntime, Throwable> errorHook;
    /** Optional hook: fires after a slot's move has been started. */
    public static BiConsumer<StandRuntime, Slot> moveStartHook;
    public static final int TAP_TICKS = 4;
    public static final int REMOTE_HOLD_TICKS = 6;
    public static final int SUMMON_STARTUP = 6;
    public static final int BUFFER_TICKS = 6;
    public static final int RESERVE_DELAY = 80;
    public static final float RESERVE_RATE = 0.04F;
    public static final float RESERVE_RATE_RECALLED = 0.06F;
    public static final String RANDOM_ID = "#random";
    /** Optional hook: fires just before a slot's move start() runs. */
    public static BiConsumer<StandRuntime, Slot> startHook;

    private StandManager() {}

    public static int now() { return now; }
    public static MinecraftServer server() { return server; }

    public static StandRuntime get(class_1297 e) {
        if (e instanceof class_1657 p) {
            StandRuntime rt = RUNTIMES.get(p.method_5667());
            // This rebinds the runtime to the current player object so that a stale entity
            // reference is not kept.
            if (rt != null && p instanceof class_3222 sp && rt.p != sp) rt.p = sp;
            return rt;
        }
        return null;
    }

    public static StandKit kit(class_1297 e) {
        StandRuntime rt = get(e);
        return rt == null ? null : rt.kit;
    }

    public static Iterable<StandRuntime> all() { return RUNTIMES.values(); }

    // ---------------- lifecycle ----------------

    public static void setStand(class_3222 p, StandKit kit) {
        // Removing the runtime before teardown means get(p) returns null while desummon and
        // onRemove run. The old runtime is pointed at p first so teardown acts on the live entity.
        StandRuntime old = RUNTIMES.remove(p.method_5667());
        if (old != null) {
            old.p = p;
            desummon(old);
            old.kit.onRemove(old);
        }
        Status.reset(p);
        if (kit == null) p.removeAttached(StandData.STAND);
        else p.setAttached(StandData.STAND, kit.id);
        if (kit != null) {
            StandRuntime rt = new StandRuntime(p, kit);
            // A new runtime starts with full stamina.
            rt.stamina = rt.maxStamina();
            RUNTIMES.put(p.method_5667(), rt);
            kit.onAssign(rt);
            // The second argument true shows the message in the action bar rather than in chat.
            p.method_7353(class_2561.method_43470(kit.style
                    ? "Your fighting style: " + kit.name + "  (press V to ready it)"
                    : "Your stand: " + kit.name + "  (press V to summon)"), true);
        }
        sync(p);
    }

    /**
     * Starting meter for a respawning runtime. A kit with {@code reserve} opens
     * at least at its reserve line.
     */
    public static float respawnResource(StandKit kit) {
        float start = kit.startResource();
        return kit.reserve && !kit.resourceName.isEmpty()
                ? Math.max(start, kit.resourceMax * kit.reserveLine) : start;
    }

    /** Out-of-combat reserve refill of the meter up to the kit's reserve line,
     * once RESERVE_DELAY ticks have passed since the last hit dealt or taken.
     * Refills RESERVE_RATE of the max per second with the stand out,
     * RESERVE_RATE_RECALLED with it off. No-op for kits without the reserve passive. */
    static void reserveTick(StandRuntime rt, float before, boolean stunned) {
        rt.recharging = false;
        StandKit kit = rt.kit;
        if (!kit.reserve || kit.resourceName.isEmpty()) return;
        // A meter loss that was neither spent nor decayed restarts the pause.
        if (!rt.spentThisTick && rt.resource < before - rt.decayedThisTick - 1e-4f)
            rt.reservePauseUntil = now + 20;
        float line = kit.resourceMax * kit.reserveLine;
        if (rt.resource >= line) return;
        // RESERVE_DELAY is 80 ticks, so refill waits 4 seconds after the most recent hit dealt or
        // taken.
        if (now - Math.max(rt.lastHitDealt, rt.lastDamaged) < RESERVE_DELAY)
            return; // combat
        if (now < rt.reservePauseUntil || rt.action != null || rt.guarding || stunned
                || TimeFields.isFrozen(rt.p)) return;
        // Near another player the meter holds.
        for (class_3222 o : rt.level().method_18456())
            if (o != rt.p && !o.method_7325() && !o.method_5722(rt.p)
                    && o.method_5858(rt.p) < 64) return;
        float rate = rt.summoned ? RESERVE_RATE : RESERVE_RATE_RECALLED;
        // Each tick adds the per-second rate divided by 20. For example, a max of 100 with the
        // stand out gains 100 * 0.04 / 20 = 0.2 per tick, which is 4 per second, and it never goes
        // past the line.
        rt.resource = Math.min(line, rt.resource + kit.resourceMax * rate / 20f);
        rt.recharging = true;
    }

    /** Guard-bonus refill: an attack from an opposing player refills a slice of
     * the meter. Counter-oriented kits only (StandKit.guardBonus). */
    public static void guardBonus(StandRuntime rt, class_1309 attacker) {
        if (!rt.kit.guardBonus || rt.kit.resourceName.isEmpty()
                || !(attacker instanceof class_3222 ap) || ap.method_5722(rt.p)) return;
        // Capped at 3 refills per 200-tick window.
        if (now - rt.guardBonusWindow > 200) { rt.guardBonusWindow = now; rt.guardBonusCount = 0; }
        if (rt.guardBonusCount >= 3) return;
        rt.guardBonusCount++;
        // Each allowed refill adds 8% of the max, so at most 24% is gained per window.
        rt.addResource(rt.kit.resourceMax * 0.08F);
    }

    /** Back to a fresh state: drop the stand, input, cooldowns and status. */
    public static void reset(class_3222 p) {
        StandRuntime rt = get(p);
        if (rt == null) return;
        desummon(rt);
        rt.clearTasks();
        clearInput(rt);
        rt.stamina = rt.maxStamina();
        // A value of 0 is always in the past, so every slot comes off cooldown.
        Arrays.fill(rt.cooldownUntil, 0);
        rt.kit.onRemove(rt);
        // onRemove runs before newState so the kit tears down the old state before it is replaced.
        rt.state = rt.kit.newState();
        rt.resource = respawnResource(rt.kit);
        rt.pending = null;
        Status.reset(p);
    }

    /** Re-arm from attach-data when the player has no runtime. */
    public static void restore(class_3222 p) {
        if (get(p) != null) return;
        String id = p.getAttached(StandData.STAND);
        StandKit kit = id == null ? null : Kits.get(id);
        if (kit != null) setStand(p, kit);
    }

    /**
     * Codex equip — creative mode (or permission level 2) only.
     */
    public static void equipRequest(class_3222 p, String id) {
        if (!p.method_7337() && !p.method_5687(2)) {
            p.method_7353(class_2561.method_43470(
                    "Equipping from the Codex needs creative mode. In survival, use a Stand Arrow."), true);
            return;
        }
        if (id.isEmpty()) {
            setStand(p, null);
            p.method_7353(class_2561.method_43470("Stand removed"), true);
            return;
        }
        // "#random": roll a fresh stand, never the one you already have.
        if (id.equals(RANDOM_ID)) {
            StandRuntime cur = get(p);
            List<StandKit> pool = Kits.stands();
            // The current kit is left in the pool when it is the only stand, so a reroll is still
            // possible. This assumes Kits.stands() returns a list that can be removed from.
            if (cur != null && pool.size() > 1) pool.remove(cur.kit);
            if (pool.isEmpty()) return;
            // The player's own random source picks a uniform index in [0, pool size).
            StandKit pick = pool.get(p.method_59922().method_43048(pool.size()));
            setStand(p, pick);
            p.method_7353(class_2561.method_43470("Random stand: " + pick.name), true);
            return;
        }
        StandKit kit = Kits.get(id);
        if (kit != null) setStand(p, kit);
    }

    public static void onLogout(class_3222 p) {
        StandRuntime rt = get(p);
        if (rt != null) {
            desummon(rt);
            clearInput(rt); // the buffered slot is stale the moment they leave
            rt.clearTasks();
            rt.kit.onRemove(rt);
            rt.actionData = null;
            // Teardown runs while the runtime is still in the map and is removed only at the end.
            // An offline player keeps only attach-data, which restore can re-arm from.
            RUNTIMES.remove(p.method_5667());
            Status.reset(p);
        }
    }

    /** Dimension change: drop the stand entity, purge pending tasks, rebuild the
     * kit's runtime state and assign the kit to the player again. */
    public static void onWorldChange(class_3222 p) {
        StandRuntime rt = get(p);
        if (rt == null) return;
        desummon(rt);
        rt.clearTasks();
        rt.kit.onRemove(rt);
        rt.state = rt.kit.newState();
        // The entity is rebound before onAssign so the kit sets itself up on the player in the new
        // dimension.
        rt.p = p;
        rt.kit.onAssign(rt);
        sync(p);
    }

    /** Forget every input-derived buffer: the held keys, a buffered press,
     * and the remote's fire latch. A stale remoteFired would block later
     * remote follow-ups. */
    private static void clearInput(StandRuntime rt) {
        Arrays.fill(rt.held, false);
        rt.remoteFired = false;
        rt.pending = null;
    }

    /** On respawn: bind the runtime to the new player entity and resend the HUD state. */
    public static void onRespawn(class_3222 p) {
        StandRuntime rt = get(p);
        if (rt != null) {
            rt.p = p;
            rt.kit.onAssign(rt);
        }
        sync(p);
    }

    public static void summon(StandRuntime rt) {
        if (rt.summoned) return;
        rt.summoned = true;
        // Presses before the stand is ready are buffered (see pressFresh).
        rt.summonReadyAt = now + SUMMON_STARTUP;
        // An empty action-bar message clears the previous summon prompt.
        rt.p.method_7353(class_2561.method_43473(), true);
        spawnStandEntity(rt);
        rt.sound(ModSounds.SUMMON, 0.6f, 1.4f);
        rt.kit.onSummon(rt);
    }

    private static void spawnStandEntity(StandRuntime rt) {
        StandEntity e = ModEntities.STAND.method_5883(rt.level());
        // rt.stand stays null here, and tickOne tries to spawn again on each tick while the stand
        // is summoned.
        if (e == null) return; // the entity type may fail to create one
        e.setup(rt.p, rt.kit);
        rt.level().method_8649(e);
        rt.stand = e;
    }

    public static void desummon(StandRuntime rt) {
        // Moves usable with the stand off keep running; all others end with it.
        if (rt.action != null && !rt.action.usableOff) endAction(rt, true);
        rt.guarding = false;
        if (rt.stand != null) {
            rt.stand.method_31472();
            rt.stand = null;
        }
        if (rt.summoned) {
            rt.summoned = false;
            rt.kit.onDesummon(rt);
        }
    }

    public static void desummon(class_3222 p) {
        StandRuntime rt = get(p);
        if (rt != null) desummon(rt);
    }

    private static void toggleSummon(StandRuntime rt) {
        if (Status.of(rt.p).stunned(now) || TimeFields.isFrozen(rt.p)) return;
        if (rt.summoned) {
            // A stand-bound action in progress blocks dismissal rather than being cut off.
            if (rt.action != null && !rt.action.usableOff) return;
            desummon(rt);
            rt.sound(ModSounds.DISMISS, 0.5f, 1.6f);
        } else {
            summon(rt);
        }
    }

    // ---------------- input ----------------

    /** Owner key events: a press or release for one key index. */
    public static void handleInput(class_3222 p, int keyIndex, boolean pressed) {
        // Key indexes come from the client and are range-checked before the array lookup.
        if (keyIndex < 0 || keyIndex >= Key.VALUES.length) return;
        StandRuntime rt = get(p);
        if (rt == null) return;
        Key key = Key.VALUES[keyIndex];
        int k = key.ordinal();
        if (!pressed) {
            // This ignores a release with no tracked press, which also avoids a heldTicks value
            // taken from an old pressedAt.
            if (!rt.held[k]) return;
            int heldTicks = now - rt.pressedAt[k];
            rt.held[k] = false;
            // The key always clears; only a living player's release acts.
            if (p.method_5805()) onRelease(rt, key, heldTicks);
            return;
        }
        if (!p.method_5805() || rt.held[k]) return; // dead players press nothing
        rt.held[k] = true;
        rt.pressedAt[k] = now;
        onPress(rt, key);
    }

    private static void onPress(StandRuntime rt, Key key) {
        // While frozen, presses go only to the kit's frozenPress.
        if (TimeFields.isFrozen(rt.p)) {
            rt.kit.frozenPress(rt, key);
            return;
        }
        // An open clash swallows all input; pressing the clashing move's key
        // adds to the mash count.
        if (rt.clashWith != null && now < rt.clashUntil) {
            if (rt.actionSlot != null && key == rt.actionSlot.key) rt.clashMash++;
            return;
        }
        Status st = Status.of(rt.p);
        boolean stunned = st.stunned(now);
        switch (key) {
            case SUMMON -> {
                Move remote = rt.kit.move(Slot.REMOTE);
                if (remote == null) {
                    toggleSummon(rt);
                } else if (remote.followUp(rt)) {
                    // The latch stops the tick-based hold from firing the remote move a second
                    // time, and on release it suppresses the tap toggle.
                    rt.remoteFired = true;
                }
            }
            case GUARD -> {
                if (rt.kit.customGuard()) {
                    // Kit owns blocking and counters through its action.
                    press(rt, Slot.GUARD);
                } else if (!stunned && !rt.busy() && rt.summoned
                        && !TimeFields.isFrozen(rt.p)) {
                    startGuard(rt);
                } else if (!rt.summoned && !stunned) {
                    rt.deny("Your stand is off - press V to bring it out");
                }
            }
            case MOBILITY -> {
                // When the player is locked, the mobility key becomes the Resolve Burst escape
                // instead of a move.
                if (stunned || st.puppeted(now) || now < st.rootUntil || now < st.heldUntil) tryBurst(rt);
                else press(rt, Slot.MOBILITY);
            }
            default -> press(rt, Slot.primary(key));
        }
    }

    private static void onRelease(StandRuntime rt, Key key, int heldTicks) {
        // Releases are ignored during an open clash.
        if (rt.clashWith != null && now < rt.clashUntil) return;
        switch (key) {
            case SUMMON -> {
                if (rt.kit.move(Slot.REMOTE) != null) {
                    // Kit owns this key: a quick tap still toggles the stand.
                    if (!rt.remoteFired && heldTicks < REMOTE_HOLD_TICKS) toggleSummon(rt);
                    rt.remoteFired = false;
                }
            }
            case GUARD -> {
                if (rt.kit.customGuard()) break; // routed to the kit's action below
                stopGuard(rt);
                // Releasing guard within TAP_TICKS (4) is read as a tap and triggers the defensive
                // move.
                if (heldTicks <= TAP_TICKS) press(rt, Slot.DEFENSIVE);
            }
            default -> {}
        }
        // The running move on this key gets its release hook.
        if (rt.action != null && rt.actionSlot.key == key) {
            Slot outer = rt.curSlot;
            StandRuntime outerRt = StandRuntime.running;
            rt.curSlot = rt.actionSlot;
            StandRuntime.running = rt;
            try {
                rt.action.release(rt, rt.actionT);
            } finally {
                rt.curSlot = outer;
                StandRuntime.running = outerRt;
            }
        }
    }

    /** Start a slot's move now, buffer it, or chain it as a follow-up. */
    public static void press(StandRuntime rt, Slot slot) {
        Move move = rt.kit.move(slot);
        if (move == null) return;
        // With the stand off, only moves usable off (or a kit hiding its stand
        // by ability) can be pressed.
        if (!rt.summoned && !move.usableOff && !rt.kit.hiddenByAbility(rt)) {
            rt.deny("Your stand is off - press V to bring it out");
            return;
        }
        // Nothing is pressed while locked or frozen.
        if (Status.of(rt.p).locked(now) || TimeFields.isFrozen(rt.p)) return;
        Slot outer = rt.curSlot;
        StandRuntime outerRt = StandRuntime.running;
        // The curSlot and running context are set so that followUp, repress and start can find out
        // which slot and runtime they serve. They are restored in finally, even when the press is
        // nested.
        rt.curSlot = slot;
        StandRuntime.running = rt;
        try {
            if (move.followUp(rt)) {
                // The follow-up consumed the press: stamp when it happened.
                rt.followUpAt[slot.ordinal()] = now;
                return;
            }
            // Busy: a repeat press on the running slot goes to repress; any other
            // press is buffered for when the action ends.
            if (rt.action != null) {
                if (rt.actionSlot == slot) move.repress(rt, rt.actionT);
                else buffer(rt, slot);
                return;
            }
            pressFresh(rt, slot, move);
        } finally {
            rt.curSlot = outer;
            StandRuntime.running = outerRt;
        }
    }

    private static void pressFresh(StandRuntime rt, Slot slot, Move move) {
        // Recovery window: the press is buffered rather than dropped.
        if (now < rt.recoveryUntil) { buffer(rt, slot); return; }
        // A just-summoned stand isn't ready yet: buffer the press so it fires
        // once readiness arrives.
        if (rt.summoned && now < rt.summonReadyAt && !move.usableOff) {
            buffer(rt, slot); return; }
        // A press on cooldown is dropped silently, not buffered.
        if (rt.cooldownLeft(slot) > 0) return;
        if (!move.canStart(rt)) return;
        if (rt.stamina < move.stamina) { rt.deny("Not enough stamina"); return; }
        // Stamina and cooldown are charged before start(), so a move that throws or returns false
        // still costs them.
        if (move.stamina > 0) rt.spendStamina(move.stamina);
        if (move.cooldown > 0) rt.setCooldown(slot, move.cooldown);
        rt.guarding = false;
        rt.actionSlot = slot;
        rt.startedAt[slot.ordinal()] = now;
        if (startHook != null) startHook.accept(rt, slot);
        boolean active;
        try {
            active = move.start(rt);
        } catch (RuntimeException e) {
            error(rt, move, e);
            return; // resources are already charged; the move just doesn't begin
        }
        // If start() returns false the move was instant. It never becomes the action, but
        // onMoveStart still fires.
        if (active) { rt.action = move; rt.actionStart = now; rt.actionT = 0; }
        rt.kit.onMoveStart(rt, slot);
        if (moveStartHook != null) moveStartHook.accept(rt, slot);
    }

    private static void error(StandRuntime rt, Move m, Throwable e) {
        String msg = rt.kit.id + "/" + (m == null ? "?" : m.name) + ": " + e;
        BeltaNia.LOGGER.error("Stand move failed: {}", msg, e);
        // The list is capped so that repeated failures cannot make it grow without limit.
        if (ERRORS.size() < 100) ERRORS.add(msg);
        if (errorHook != null) errorHook.accept(rt, e);
    }

    private static void buffer(StandRuntime rt, Slot slot) {
        rt.pending = slot;
        // A newer press replaces any earlier buffered slot. It expires BUFFER_TICKS (6) ticks
        // later.
        rt.pendingUntil = now + BUFFER_TICKS;
    }

    // ---------------- action machinery ----------------

    public static void endAction(StandRuntime rt, boolean interrupted) {
        Move m = rt.action;
        if (m == null) return;
        // The action is cleared before end() so that end() can start a new action without having
        // it overwritten.
        rt.action = null;
        m.end(rt, interrupted);
        rt.barraging = false;
        // Guard pose is 6 and idle is 0. When end() started a new action, that action keeps its
        // own animation.
        if (rt.action == null) rt.anim(rt.guarding ? 6 : 0); // end() may have started the next action itself
    }

    /** Kit sub-moves: run a move directly as/within the current action. */
    public static void forceAction(StandRuntime rt, Slot slot, Move move) {
        if (rt.action != null) endAction(rt, true);
        rt.actionSlot = slot;
        rt.startedAt[slot.ordinal()] = now;
        // Unlike press, no cooldown, stamina, hooks or error catching apply here.
        if (move.start(rt)) { rt.action = move; rt.actionStart = now; rt.actionT = 0; }
    }

    // ---------------- guard ----------------

    private static void startGuard(StandRuntime rt) {
        rt.guarding = true;
        rt.guardStart = now;
        rt.anim(6);
    }

    private static void stopGuard(StandRuntime rt) {
        if (!rt.guarding) return;
        rt.guarding = false;
        rt.lastGuardEnd = now;
        if (rt.action == null) rt.anim(0);
    }

    // ---------------- resolve burst ----------------

    private static void tryBurst(StandRuntime rt) {
        if (now < rt.burstReadyAt) { rt.deny("Resolve Burst recharging"); return; }
        // Burst costs 35 stamina and has a 400-tick (20 s) recharge. A failed stamina spend leaves
        // the recharge untouched.
        if (!rt.spendStamina(35.0F)) { rt.deny("Not enough stamina to Burst"); return; }
        rt.burstReadyAt = now + 400;
        Status st = Status.of(rt.p);
        // Break out of every lock state, grant brief invulnerability.
        st.stunUntil = now;
        st.suspendUntil = now;
        st.suspendTicks = 0;
        st.puppetUntil = now;
        st.rootUntil = now;
        st.heldUntil = now;
        st.lastBurstAt = now;
        st.carriedUntil = now;
        st.iframeUntil = now + 6;
        st.endCombo();
        // Radial knock-away of nearby living entities. Damage-free.
        class_243 c = rt.p.method_19538();
        for (class_1309 e : rt.level().method_8390(class_1309.class,
                rt.p.method_5829().method_1014(3.0), x -> x != rt.p && x.method_5805())) {
            class_243 d = e.method_19538().method_1020(c);
            // A target sitting at the player's exact position is pushed along the look direction
            // so that a zero vector is avoided.
            Combat.push(e, d.method_1027() < 1e-4 ? rt.flatLook() : d, 4.0, 0.35);
        }
        rt.sound(class_3417.field_14931, 0.6f, 1.6f);
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3;
            rt.particles(class_2398.field_38908, c.method_1031(Math.cos(a) * 2, 1, Math.sin(a) * 2), 1, 0, 0);
        }
        rt.particles(class_2398.field_11207, c.method_1031(0, 1, 0), 30, 1.2, 0.15);
    }

    // ---------------- ticking ----------------

    public static void tick(MinecraftServer srv) {
        server = srv;
        // now is the server tick counter, and every Until field is compared against it.
        now = srv.method_3780();
        Status.tickAll(now);
        History.record(srv);
        // Snapshot, so changes to RUNTIMES during the loop are safe.
        List<StandRuntime> list = new ArrayList<>(RUNTIMES.values());
        for (StandRuntime rt : list) {
            // The player is looked up by UUID each tick because the stored entity can go stale
            // after respawn or a dimension change.
            class_3222 live = srv.method_3760().method_14602(rt.p.method_5667());
            if (live == null) continue; // offline
            rt.p = live;                // refresh: the player instance may have been replaced
            if (!live.method_5805()) continue; // dead
            try {
                tickOne(rt);
            } catch (Exception e) {
                error(rt, rt.action, e);
                // If ending the action throws too, the action is cleared directly so the next tick
                // does not call it again.
                try { endAction(rt, true); } catch (Exception ignored) { rt.action = null; }
            }
        }
    }

    private static void tickOne(StandRuntime rt) {
        class_3222 p = rt.p;
        Status st = Status.of(p);
        boolean frozen = TimeFields.isFrozen(p);
        // Position delta since last tick, measured before anything can move the
        // player this tick.
        rt.moveVec = p.method_19538().method_1020(rt.lastPos == null ? p.method_19538() : rt.lastPos);
        rt.lastPos = p.method_19538();
        boolean hidden = rt.kit.hiddenByAbility(rt);
        // Re-summon when the kit stops hiding the stand.
        if (rt.wasHiddenByAbility && !hidden && !rt.summoned && p.method_5805()) summon(rt);
        rt.wasHiddenByAbility = hidden;
        if (rt.summoned && (rt.stand == null || rt.stand.method_31481()
                || rt.stand.method_37908() != p.method_37908())) {
            // A live stand in another dimension is discarded before a new one spawns next to the
            // player.
            if (rt.stand != null && !rt.stand.method_31481()) rt.stand.method_31472(); // stale, other dimension
            spawnStandEntity(rt);
        }
        // While frozen only the kit's frozenTick runs; the HUD keeps syncing.
        if (frozen) {
            rt.kit.frozenTick(rt);
            // Returning early also skips tasks, regen, the action tick and the reserve refill
            // while frozen.
            if (now % 2 == 0) sync(p);
            return;
        }
        rt.runTasks();
        ArenaConfig c = ArenaConfig.get();
        // Stamina regen, 1.5x with the stand off; paused by the regen delay,
        // guard and barrage.
        if (now >= rt.staminaDelayUntil && !rt.guarding && !rt.barraging) {
            float regen = c.staminaRegenPerTick * (rt.summoned ? 1f : 1.5f);
            rt.stamina = Math.min(rt.maxStamina(), rt.stamina + regen);
        }
        // locked counts as stunned here; it gates buffer clearing, auto-repeat and refill.
        // st.stunned alone is used for interrupts.
        boolean stunned = st.locked(now);
        // A stun, or being puppeted while not guarding, drops an interruptible
        // action; only a stun drops the guard.
        if ((st.stunned(now) || (st.puppeted(now) && !rt.guarding))
                && rt.action != null && rt.action.interruptible) endAction(rt, true);
        if (st.stunned(now) && rt.guarding) stopGuard(rt);
        // Buffered presses are dropped rather than carried out of a lock.
        if (stunned) rt.pending = null;

        // An open clash resolves once its time runs out.
        if (rt.clashWith != null && now >= rt.clashUntil) Combat.resolveClash(rt);
        // Active move.
        if (rt.action != null) {
            rt.actionT++;
            Move m = rt.action;
            Slot outer = rt.curSlot;
            // Saved and restored around the tick so that a nested press or release made from
            // inside tick() sees its own slot and then hands back the caller's context.
            StandRuntime outerRt = StandRuntime.running;
            rt.curSlot = rt.actionSlot;
            StandRuntime.running = rt;
            boolean go;
            try {
                go = m.tick(rt, rt.actionT);
            } catch (RuntimeException e) {
                go = false;
                error(rt, m, e);
            } finally {
                rt.curSlot = outer;
                StandRuntime.running = outerRt;
            }
            // Identity check: tick() may have ended this action and begun another;
            // ending the old move must not kill the new one.
            if (!go && rt.action == m) endAction(rt, false);
        }
        // Guard must be actively held (V) to persist.
        if (rt.guarding && !rt.held[Key.GUARD.ordinal()]) stopGuard(rt);
        // Holding guard past a tap raises the core guard once free and not
        // stunned. Kits with a custom guard handle blocking through their action.
        if (!rt.guarding && !rt.kit.customGuard() && rt.summoned && rt.held[Key.GUARD.ordinal()]
                && rt.heldFor(Key.GUARD) > TAP_TICKS && !rt.busy() && !st.stunned(now)) {
            startGuard(rt);
            // Backdated by 6 ticks; what guardStart controls lies outside this file.
            rt.guardStart = now - 5 - 1; // backdated as if raised earlier
        }
        // Held remote key past REMOTE_HOLD_TICKS fires the remote move once
        // (remoteFired latches until the key is released).
        if (rt.kit.move(Slot.REMOTE) != null && rt.held[Key.SUMMON.ordinal()] && !rt.remoteFired
                && now - rt.pressedAt[Key.SUMMON.ordinal()] >= REMOTE_HOLD_TICKS) {
            rt.remoteFired = true;
            press(rt, Slot.REMOTE);
        }
        // Buffered press: fires once free and not locked if still within its
        // window, otherwise it is dropped.
        if (rt.pending != null && !rt.busy() && !stunned) {
            // A buffered press that reaches press() while the key is otherwise busy may buffer
            // itself again.
            if (now <= rt.pendingUntil) { Slot s = rt.pending; rt.pending = null; press(rt, s); }
            else rt.pending = null;
        }
        // Held jab auto-repeat while the stand is out and free.
        if (rt.summoned && rt.held[Key.JAB.ordinal()] && !rt.busy() && !stunned && rt.pending == null) {
            press(rt, Slot.JAB);
        }

        // Status-derived movement speed for this player.
        st.kitSpeed = (rt.summoned ? 1.0f : 1.1f) * (rt.guarding ? 0.5f : 1.0f) * rt.kit.speedMult(rt);

        // The meter is sampled before kit.tick so that reserveTick can tell outside losses apart
        // from spend and decay.
        float meterBefore = rt.resource;
        rt.spentThisTick = false;
        rt.decayedThisTick = 0f;
        rt.kit.tick(rt);
        reserveTick(rt, meterBefore, stunned);

        if (rt.stand != null) {
            rt.stand.setVariant(rt.kit.variant(rt));
            // Return to idle once a finished animation has held its pose a beat
            // (longer for animation 25).
            int hold = rt.stand.anim() == 25 ? 16 : 8;
            if (rt.action == null && !rt.guarding && rt.stand.anim() != 0
                    && rt.stand.animAge() > hold) {
                rt.anim(0);
            }
        }
        // Owner HUD every 2 ticks, public state every 5.
        if (now % 2 == 0) sync(p);
        if (now % 5 == 0) syncPublic(rt);
    }

    /** Whether the kit reports this runtime as exposed; false without a runtime. */
    public static boolean exposed(StandRuntime rt) {
        return rt != null && rt.kit.exposed(rt);
    }

    /** The kit's moverTicks for this player, 0 when the player has no stand. */
    public static int moverTicksFor(class_3222 p) {
        StandRuntime rt = get(p);
        return rt == null ? 0 : rt.kit.moverTicks(rt);
    }

    /** Start a world-stopping ability window in server ticks. */
    public static void startTimeStop(StandRuntime rt, int ticks) {
        TimeEngine.startStop(rt.p, ticks, StandManager::moverTicksFor);
    }

    /** Push full state to the owner's HUD. */
    public static void sync(class_3222 p) {
        StandRuntime rt = get(p);
        if (rt == null) {
            ServerPlayNetworking.send(p, Payloads.StandState.EMPTY);
            return;
        }
        int n = Slot.VALUES.length;
        int[] left = new int[n], total = new int[n];
        for (int i = 0; i < n; i++) {
            // The remaining time is clamped at 0 so that expired cooldowns never go negative.
            left[i] = Math.max(0, rt.cooldownUntil[i] - now);
            total[i] = rt.cooldownTotal[i];
        }
        Status st = Status.of(p);
        int flags = 0;
        // "Out" also counts a stand the kit hides by ability.
        if (rt.summoned || rt.kit.hiddenByAbility(rt)) flags |= 1;
        if (rt.recharging) flags |= 0x80;       // reserve meter regenerating
        if (st.locked(now)) flags |= 2;
        if (rt.guarding) flags |= 4;
        if (now >= rt.burstReadyAt) flags |= 8;
        if (rt.kit.exposed(rt)) flags |= 0x10;
        if (rt.clashWith != null) flags |= 0x20; // stand clash open
        if (st.rooted(now)) flags |= 0x40;       // rooted in place
        ServerPlayNetworking.send(p, new Payloads.StandState(rt.kit.id, flags, rt.stamina, rt.maxStamina(),
                rt.resource, rt.kit.resourceMax, rt.kit.extra(rt), rt.kit.hudFlags(rt),
                left, total, rt.action == null ? -1 : rt.actionSlot.ordinal()));
    }

    /** Lightweight broadcast of the public state to other players within 64 blocks. */
    private static void syncPublic(StandRuntime rt) {
        var ps = publicState(rt.p);
        for (class_3222 viewer : rt.level().method_18456()) {
            // Squared distance: 64 * 64 covers viewers within 64 blocks.
            if (viewer != rt.p && viewer.method_5858(rt.p) < 64 * 64)
                ServerPlayNetworking.send(viewer, ps);
        }
    }

    /** State other players can see for an entity. */
    public static Payloads.PublicState publicState(class_1309 e) {
        StandRuntime rt = get(e);
        Status st = Status.peek(e);
        int flags = 0;
        if (st != null && st.stunned(now)) flags |= 2;
        if (rt != null && rt.guarding) flags |= 4;
        if (rt != null && rt.kit.exposed(rt)) flags |= 0x10;
        if (rt != null && rt.summoned) flags |= 1;
        return new Payloads.PublicState(e.method_5628(), rt == null ? "" : rt.kit.id,
                rt == null ? 0f : rt.resource / Math.max(1f, rt.kit.resourceMax),
                rt == null ? 0 : rt.kit.extra(rt),
                st == null ? 0 : st.heat, flags,
                rt == null ? 0 : rt.kit.hudFlags(rt));
    }
}
