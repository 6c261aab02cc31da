/*
 * Defines a stand kit whose hits, zone and guard build a Slumber resource that, at 70, can put one
 * target into a timed dream. While a dream runs, tick keeps the dreamer's stand dismissed and its
 * cooldowns pinned to the dream's end. Damage dealt to the dreamer is zeroed through dreamScale or
 * reap, parked doubled in pending, and moved into stored by onDealtHit. wake ends the dream from
 * tick, onDamaged, onDesummon, onRemove or a new putToSleep; it gives back the dreamer's cooldowns
 * and, when asked for wounds, releases stored as one hit. Per-runtime State holds the dream, the
 * Music Box zone, the Just a Baby and Mend windows and the slowed entities, and the nested Move
 * classes bound to the slots read and write it.
 */
package com.beltania.kits.part3;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
import com.beltania.net.Tags;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3965;

import org.joml.Vector3f;

public class Death13 extends StandKit {
    /**
     * Colour vector and scale passed to class_2390. It is used wherever the dream is shown: the
     * dreamer's ring, an armed Music Box, Mend and each store burst.
     */
    static final class_2390 DREAM = new class_2390(new Vector3f(0.95f, 0.62f, 0.9f), 1f);

    /**
     * Darker particle used for an unarmed Music Box, the Hook's line, the Harvest telegraph ring
     * and Cloak Drift's trail.
     */
    static final class_2390 SHADE = new class_2390(new Vector3f(0.35f, 0.2f, 0.5f), 1.2f);

    /**
     * Ceiling on stored dream damage when the storing hit lacks flag 64. Once stored reaches it,
     * store returns without adding anything or refreshing labels.
     */
    static final float STORE_CAP = 11f;

    /**
     * Higher ceiling store uses when the hit carries flag 64, as Reaper's Harvest's dreamer cut
     * does (flags 80). This lets the ultimate push stored from 11 to 12.
     */
    static final float STORE_CAP_ULT = 12f;

    /**
     * Dream length requested from Status.sealTicks. At the 20 ticks per second that dreamLabels
     * divides by, this is 4.5 s.
     */
    static final int DREAM_TICKS = 90;

    /**
     * Multiplier applied to each blow on the dreamer before it is parked in pending, so a 1.9
     * sweep parks 3.8.
     */
    static final float DREAM_MULT = 2f;

    /**
     * Fills the kit's display and balance fields and binds one Move to each of the eight slots.
     * The Moves keep their progress in ActionData and the runtime's State.
     */
    public Death13() {
        super("death_13", "Death 13");
        rig = RigFamily.HUMANOID;
        palette = new int[] {0x3B2457, 0xE9E1F0, 0xD8A93A, 0xF39BD8};
        resourceName = "Slumber";
        resourceColor = 0xFFF2B8E6;
        resourceHow = "Slumber fills from scythe hits (+6, Hook +14), enemies standing in the Music Box, and blows taken during Just a Baby (+15). It fades after 8 s without gains, down to the reserve line. Spend 70 on Lali-ho! (the dream) or 30 to Mend.";
        role = "Dream reaper / setup into a stand-suppression window";
        canonStats = "CCEBDB";
        user = "Mannish Boy";
        part = 3;
        plan = "Lull them with scythe and music until Slumber reaches 70, put them to sleep with Lali-ho!, then reap them in the dream before they wake.";

        set(Slot.JAB, new ScytheSweep());
        set(Slot.HEAVY, new ReapersHook());
        set(Slot.SIGNATURE, new LaliHo());
        set(Slot.DEFENSIVE, new JustABaby());
        set(Slot.SPECIAL_1, new MusicBox());
        set(Slot.SPECIAL_2, new MendTheDream());
        set(Slot.MOBILITY, new CloakDrift());
        set(Slot.ULTIMATE, new ReapersHarvest());
    }

    /**
     * Per-runtime state made by newState and reached by casting rt.st(). All timing fields hold
     * absolute tick values that are compared with rt.now().
     */
    static final class State {
        /**
         * Entity currently asleep, or null. dreaming and isDreamer also require now < dreamUntil,
         * so a dreamer past its end counts as awake before tick calls wake.
         */
        class_1309 dreamer;

        /**
         * Tick the dream ends, zeroed by wake. tick also pins the dreamer's cooldowns to this
         * value, which is how wake recognises pinned slots.
         */
        int dreamUntil;

        int dreamStart;

        /**
         * Length granted by sealTicks; tick writes it as cooldownTotal on each slot it pins.
         */
        int dreamLen;

        /**
         * Entities this kit has given field_5909, kept so onRemove can strip it. Dead or removed
         * entries are pruned every 200 ticks.
         */
        final Set<class_1309> slowed = new HashSet<>();

        /**
         * Dream damage banked so far, released as one hit when wake runs with wounds. It is reset
         * to 0 on both sleep and wake.
         */
        float stored;

        /**
         * Copy of the dreamer's cooldownUntil taken before the dream. wake uses it to give back
         * cooldowns that would still be running.
         */
        int[] savedCooldowns;

        /**
         * The dreamer's stand runtime, or null for a non-player or a player without one. wake
         * checks that StandManager still returns this instance before touching it.
         */
        StandRuntime dreamerRt;

        /**
         * True only while wake deals the release hit.
         */
        boolean waking;

        /**
         * Doubled damage keyed by target entity id, written by dreamScale or reap and removed by
         * onDealtHit. put overwrites, so only the latest blow per target is held.
         */
        final Map<Integer, Float> pending = new HashMap<>();

        /**
         * Tick of the last Slumber gain; tick starts decaying Slumber 160 ticks after it.
         */
        int lastSlumber;

        /**
         * Active Music Box, or null; a new cast replaces the old zone.
         */
        Zone box;

        /**
         * Tick at which Just a Baby's halving window closes; the move's end hook sets it to 0.
         */
        int babyUntil;

        /**
         * Tick at which Mend stops healing; onDamaged and onRemove set it to 0.
         */
        int mendUntil;
    }

    /**
     * Placed Music Box. pos is the ground point, armedAt is the tick it starts affecting enemies,
     * and until is the tick it disappears.
     */
    static final class Zone {
        final class_243 pos;

        final int armedAt;

        final int until;

        Zone(class_243 pos, int armedAt, int until) {
            this.pos = pos;
            this.armedAt = armedAt;
            this.until = until;
        }
    }

    @Override
    public Object newState() {
        // Gives each runtime of this kit its own State, which the static helpers reach through
        // rt.st().
        return new State();
    }

    @Override
    public Playbook playbook() {
        // Builds the AI plan from two custom checks and weighted options. Each custom check
        // returns true only after it has tapped a move.
        return new Playbook(
            "Lay the Music Box on them and sweep/hook to build Slumber; at 70 cast Lali-ho! while they can't raise a guard, then reap the dreamer up close and cash it with Harvest")
            .range(2.8)
            .mobility(0.55f)
            .custom(c -> {
                // Outside a dream this check does nothing and returns false.
                if (!dreaming(c.rt)) return false;
                c.wantRange(0.0, 2.6, 12);
                State s = (State) c.st();
                // Fires the ultimate only when at least 3 damage is already stored, the dreamer is
                // within 11 (inside Harvest's 12-block cut) and more than 16 ticks of dream
                // remain. That margin covers Harvest's 14-tick telegraph before the cut lands.
                if (c.ready(Slot.ULTIMATE) && s.stored >= 3 && s.dreamer != null
                    && s.dreamer.method_5739(c.me) <= 11f
                    && s.dreamUntil - c.now > 16) {
                    c.tap(Slot.ULTIMATE);
                    return true;
                }
                return false;
            })
            .opt(Opt.tap(Slot.JAB).range(0, 3.3))
            .opt(Opt.tap(Slot.HEAVY).range(2.2, 5).weight(2.5f).after(Slot.JAB, 10))
            .opt(Opt.tap(Slot.HEAVY).range(3.4, 5).weight(2)
                .when(c -> c.targetFleeing() || c.targetBusy()))
            .custom(c -> {
                // Lays the Music Box when not dreaming, below 70 Slumber and 1.5 to 9.5 blocks
                // away, aimed at c.predict(10); the box's own ray reaches 10 blocks.
                if (!dreaming(c.rt) && !(c.meter() >= 70)
                    && c.ready(Slot.SPECIAL_1) && !(c.dist < 1.5) && !(c.dist > 9.5)) {
                    c.tapAt(Slot.SPECIAL_1, c.predict(10));
                    return true;
                }
                return false;
            })
            .opt(Opt.tap(Slot.SIGNATURE).range(0, 11.5).weight(6)
                .when(c -> !dreaming(c.rt) && !c.targetGuarding()
                    && (c.targetBusy() || c.targetStunned() || c.targetLockedFor(12)
                    || c.dist > 4.5)))
            .opt(Opt.tap(Slot.DEFENSIVE).counter())
            .opt(Opt.tap(Slot.SPECIAL_2).setup().weight(4).keep(70)
                .when(c -> !dreaming(c.rt) && c.hp() < 0.6f && c.sinceWeWereHit() > 30))
            .opt(Opt.tap(Slot.SPECIAL_2).setup().weight(6)
                .when(c -> !dreaming(c.rt) && c.hp() < 0.3f && c.sinceWeWereHit() > 20 && c.dist > 5))
            .opt(Opt.tap(Slot.MOBILITY).range(8, 16).gapClose())
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 4).weight(8)
                .when(c -> !dreaming(c.rt)
                    && (c.targetStunned() || c.targetLockedFor(14) || c.enemiesWithin(5) >= 2)));
    }

    /**
     * Makes creditEffect attribute e to this runtime and slot by swapping the global
     * StandRuntime.running and rt.curSlot. Both are restored in finally, so an exception or a
     * nested call leaves the previous pair in place. The Music Box needs this because its effect
     * is applied from tick rather than from its own start.
     */
    static void creditAs(StandRuntime rt, Slot slot, class_1309 e) {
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

    /**
     * Adds Slumber and stamps lastSlumber, but does nothing during a dream, so no hit, zone or
     * Harvest builds meter until the dreamer wakes. The stamp restarts the 160-tick decay delay.
     */
    static void slumber(StandRuntime rt, float amount) {
        State s = (State) rt.st();
        if (dreaming(rt)) return;
        rt.addResource(amount);
        s.lastSlumber = rt.now();
    }

    /**
     * True while a dreamer is set and its end tick has not passed; it does not wait for tick to
     * clear an expired dreamer.
     */
    static boolean dreaming(StandRuntime rt) {
        State s = (State) rt.st();
        return s.dreamer != null && rt.now() < s.dreamUntil;
    }

    /**
     * Same test for one entity, matched by identity; a null entity never matches.
     */
    static boolean isDreamer(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        return e != null && e == s.dreamer && rt.now() < s.dreamUntil;
    }

    // Damage against the dreamer is held back and stored until they wake
    static double dreamScale(StandRuntime rt, class_1309 t, float damage) {
        // Used as the scale callback of Scythe Sweep strikes. Non-dreamers keep full damage (1.0).
        // For the dreamer, the base damage times DREAM_MULT is parked in pending and the strike is
        // scaled to 0, so 2.3 parks 4.6, and onDealtHit later moves it into stored.
        if (!isDreamer(rt, t)) return 1.0;
        State s = (State) rt.st();
        s.pending.put(t.method_5628(), damage * DREAM_MULT);
        return 0.0;
    }

    /**
     * Hit-based counterpart of dreamScale for moves that build a Hit directly. For the dreamer it
     * parks damage times 2 and zeroes h.damage before Combat.hit, so the entry exists when
     * onDealtHit looks for it. Returns Combat.hit's result.
     */
    static boolean reap(StandRuntime rt, Hit h) {
        if (isDreamer(rt, h.target)) {
            State s = (State) rt.st();
            s.pending.put(h.target.method_5628(), h.damage * DREAM_MULT);
            h.damage = 0;
        }
        return Combat.hit(h);
    }

    /**
     * Adds to stored up to the cap chosen by the ultimate flag. For example, stored 9 plus 3.8
     * under cap 11 gives 11, and any later call returns at once. Labels and particles refresh only
     * when the cap had not been reached and a dreamer exists.
     */
    static void store(StandRuntime rt, float amount, boolean ultimate) {
        State s = (State) rt.st();
        float cap = ultimate ? STORE_CAP_ULT : STORE_CAP;
        if (s.stored >= cap) return;
        s.stored = Math.min(cap, s.stored + amount);
        class_1309 d = s.dreamer;
        if (d != null) dreamLabels(rt, s);
        if (d != null) {
            rt.level().method_14199(DREAM, d.method_23317(), d.method_23318() + 1.0, d.method_23321(),
                10, 0.3, 0.4, 0.3, 0.02);
            rt.level().method_14199(class_2398.field_23114, d.method_23317(), d.method_23318() + 0.8,
                d.method_23321(), 3, 0.2, 0.3, 0.2, 0.01);
        }
    }

    /**
     * Shows the remaining dream seconds on the dreamer with Tags.show, and the stored total to the
     * user alone with Tags.showTo. Remaining time is clamped at 0; 30 ticks left shows 1.5s.
     */
    static void dreamLabels(StandRuntime rt, State s) {
        class_1309 d = s.dreamer;
        if (d == null) return;
        double left = Math.max(0, s.dreamUntil - rt.now()) / 20.0;
        Tags.show(d, "d13_dream",
            String.format(Locale.ROOT, "DREAMING %.1fs", left), 0xFFC79CFF, 15);
        Tags.showTo(rt.p, d, "d13_store",
            String.format(Locale.ROOT, "STORED: %.1f dmg", s.stored), 0xFFFF5A5A, 15);
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // The wake release hit passes through here, and skipping it keeps that damage from being
        // stored again or granting Slumber.
        if (s.waking) return;
        Float p = hit.target == null ? null : s.pending.remove(hit.target.method_5628());
        if (p != null && isDreamer(rt, hit.target)) {
            store(rt, hit.blocked ? p * 0.3f : p, hit.has(64));
            return;
        }
        if (!hit.has(64)) slumber(rt, 6);
    }

    @Override
    public void onDamaged(StandRuntime rt, float amount) {
        if (dreaming(rt) && amount > 0) wake(rt, true);
        State s = (State) rt.st();
        if (rt.now() < s.mendUntil) s.mendUntil = 0;
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        if (dreaming(rt)) wake(rt, true);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        if (rt.action instanceof JustABaby && rt.now() < s.babyUntil && !hit.has(64)) {
            // Setting the flag spares Just a Baby its whiff recovery on tick 11.
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            hit.stun /= 2;
            slumber(rt, 15);
            if (hit.attacker != null && hit.attacker != rt.p) {
                hit.attacker.method_6092(new class_1293(class_1294.field_5909, 30, 1));
                s.slowed.add(hit.attacker);
                rt.level().method_14199(class_2398.field_11224, hit.attacker.method_23317(),
                    hit.attacker.method_23318() + 2.2, hit.attacker.method_23321(), 4, 0.4, 0.1, 0.4, 1.0);
            }
            rt.sound(class_3417.field_14793.comp_349(), 1.0f, 1.6f);
        }
        return false;
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        return dreaming(rt) ? 1 : 0;
    }

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();

        if (now % 200 == 0) {
            s.slowed.removeIf(e -> e == null || !e.method_5805() || e.method_31481());
        }

        // Decays 0.25 per tick once 160 ticks (8 s) pass without a gain, and is paused during a
        // dream.
        if (!dreaming(rt) && now - s.lastSlumber > 160) rt.decay(0.25f);

        // Chimes once a second at 70+ Slumber outside a dream; the pitch cycles 0.6, 0.8, 1.0 as
        // (now/20)%3 goes 0, 1, 2.
        if (rt.resource >= 70 && now % 20 == 0 && !dreaming(rt)) {
            rt.sound(class_3417.field_14725.comp_349(), 0.5f,
                0.6f + ((now / 20) % 3) * 0.2f);
        }

        if (s.box != null) {
            Zone z = s.box;
            // The zone ends at until, or as soon as the stand is no longer active.
            if (now >= z.until || !rt.standActive()) {
                s.box = null;
            } else {
                // Before armedAt, the 10 ticks after placement, the ring is drawn with SHADE and
                // nothing is affected.
                boolean armed = now >= z.armedAt;
                if (now % 4 == 0) {
                    for (int i = 0; i < 8; i++) {
                        // Eight points 45 degrees apart at radius 3.5, rotating 0.05 rad per tick
                        // so the ring turns.
                        double ang = i * Math.PI / 4 + now * 0.05;
                        rt.level().method_14199(armed ? DREAM : SHADE,
                            z.pos.field_1352 + Math.cos(ang) * 3.5, z.pos.field_1351 + 0.15,
                            z.pos.field_1350 + Math.sin(ang) * 3.5, 1, 0, 0, 0, 0);
                    }
                    rt.level().method_14199(class_2398.field_11224,
                        z.pos.field_1352, z.pos.field_1351 + 0.6, z.pos.field_1350, 1, 0.2, 0.1, 0.2,
                        (now % 24) / 24.0);
                }
                // Pulses every 10 ticks while armed, up to 12 pulses in the 120-tick armed span.
                // Each pulse gives every entity in a 3.5 sphere, centred 0.8 above pos, 15 ticks
                // of field_5909, credits it to SPECIAL_1 and adds 5 Slumber. The sound plays on
                // every other pulse.
                if (armed && now % 10 == 0) {
                    if (now % 20 == 0) {
                        rt.soundAt(z.pos, class_3417.field_14725.comp_349(), 0.8f,
                            0.7f + ((now / 20) % 4) * 0.12f);
                    }
                    for (class_1309 e : Hitbox.sphere(rt.level(), rt.p,
                        z.pos.method_1031(0, 0.8, 0), 3.5)) {
                        e.method_6092(new class_1293(class_1294.field_5909, 15, 0, false, true));
                        creditAs(rt, Slot.SPECIAL_1, e);
                        s.slowed.add(e);
                        slumber(rt, 5);
                        rt.level().method_14199(class_2398.field_11224, e.method_23317(), e.method_23318() + 2.1,
                            e.method_23321(), 1, 0.2, 0.1, 0.2, 0.5);
                    }
                }
            }
        }

        if (now < s.mendUntil) {
            // Heals 0.075 HP per tick over Mend's 40 ticks, at most 3 HP in total; the heal is
            // skipped while at full health.
            if (rt.p.method_6032() < rt.p.method_6063()) Status.heal(rt.p, 0.075f);
            if (now % 4 == 0) {
                rt.level().method_14199(DREAM, rt.p.method_23317(), rt.p.method_23318() + 0.1, rt.p.method_23321(),
                    4, 0.6, 0.05, 0.6, 0);
            }
        }

        if (s.dreamer != null) {
            class_1309 d = s.dreamer;
            // The dream ends with wounds if the dreamer died, was removed, changed world, is more
            // than 24 blocks from the user, or the time ran out.
            if (!d.method_5805() || d.method_31481() || d.method_37908() != rt.p.method_37908()
                || d.method_5739(rt.p) > 24f || now >= s.dreamUntil) {
                wake(rt, true);
                return;
            }
            // These steps are re-applied every tick: the dreamer's stand is dismissed again if
            // resummoned. Any cooldown ending before dreamUntil is pushed to it, with
            // cooldownTotal set to the dream length.
            StandRuntime vr = s.dreamerRt;
            if (vr != null) {
                if (vr.summoned) StandManager.desummon(vr);
                for (Slot slot : Slot.VALUES) {
                    if (vr.cooldownUntil[slot.ordinal()] < s.dreamUntil) {
                        vr.cooldownUntil[slot.ordinal()] = s.dreamUntil;
                        vr.cooldownTotal[slot.ordinal()] = s.dreamLen;
                    }
                }
            }
            if (now % 3 == 0) {
                for (int i = 0; i < 6; i++) {
                    double ang = i * Math.PI / 3 + now * 0.12;
                    rt.level().method_14199(DREAM,
                        d.method_23317() + Math.cos(ang) * 1.3, d.method_23318() + 0.1 + (i % 2) * 0.3,
                        d.method_23321() + Math.sin(ang) * 1.3, 1, 0, 0, 0, 0);
                }
            }
            // Labels are refreshed every 10 ticks here, as well as after each store.
            if (now % 10 == 0) {
                rt.level().method_14199(class_2398.field_11224, d.method_23317(), d.method_23318() + 2.3,
                    d.method_23321(), 1, 0.3, 0.1, 0.3, (now % 24) / 24.0);
                dreamLabels(rt, s);
            }
        }
    }

    static boolean perfectGuarded(StandRuntime rt, class_1309 target) {
        // Only a player with a stand runtime can resist. It is true when that runtime is guarding
        // and the guard began at most 6 ticks ago, so a guard held from earlier doesn't count.
        StandRuntime vr = target instanceof class_3222 sp ? StandManager.get(sp) : null;
        return vr != null && vr.guarding && rt.now() - vr.guardStart <= 6;
    }

    static void putToSleep(StandRuntime rt, class_1309 target, int len) {
        // The previous dreamer, if any, is woken without wounds first. Its stored damage is
        // discarded and its cooldowns restored before the fields are overwritten. The target gets
        // field_5909 for the whole length, which wake removes.
        State s = (State) rt.st();
        wake(rt, false);
        s.dreamer = target;
        s.dreamStart = rt.now();
        s.dreamLen = len;
        s.dreamUntil = rt.now() + len;
        s.stored = 0;
        s.pending.clear();
        StandRuntime vr = target instanceof class_3222 sp ? StandManager.get(sp) : null;
        s.dreamerRt = vr;
        if (vr != null) {
            // Saved before the action is ended and the stand desummoned, so wake can give back the
            // pre-dream cooldowns.
            s.savedCooldowns = vr.cooldownUntil.clone();
            if (vr.action != null) StandManager.endAction(vr, true);
            StandManager.desummon(vr);
        }
        target.method_6092(new class_1293(class_1294.field_5909, len, 0, false, true));
        if (target instanceof class_3222 sp) {
            sp.method_7353(class_2561.method_43470(
                    "Lali-ho! You're dreaming - hit Death 13's user to wake"),
                true);
            Net.cue(sp, 8, len, 0.0, 0.0, rt.p.method_5628());
        }
        rt.soundAt(target.method_19538(), class_3417.field_14793.comp_349(), 1.5f, 0.5f);
        rt.soundAt(target.method_19538(), class_3417.field_23060.comp_349(), 1.5f, 0.6f);
        rt.level().method_14199(DREAM, target.method_23317(), target.method_23318() + 0.2,
            target.method_23321(), 40, 1, 0.1, 1, 0.02);
        dreamLabels(rt, s);
    }

    static void wake(StandRuntime rt, boolean wounds) {
        State s = (State) rt.st();
        class_1309 d = s.dreamer;
        // With no dreamer it returns at once, so a second call does nothing.
        if (d == null) return;
        StandRuntime vr = s.dreamerRt;
        int now = rt.now();
        // Cooldowns are restored only if this runtime is still the player's current one.
        if (vr != null && StandManager.get(vr.p) == vr) {
            boolean died = !vr.p.method_5805() || vr.p.method_31481();
            for (int i = 0; i < vr.cooldownUntil.length; i++) {
                int cur = vr.cooldownUntil[i];
                // A slot still equal to dreamUntil was pinned by tick, so an early wake cuts it
                // back to now; other values are left. Unless the dreamer died, the saved cooldown
                // is then kept if later. For example, with dreamUntil 500 and a wake at 420, saved
                // 450 gives 450 and saved 300 gives 420.
                int base = cur == s.dreamUntil ? Math.min(cur, now) : cur;
                if (died || s.savedCooldowns == null || i >= s.savedCooldowns.length) {
                    vr.cooldownUntil[i] = base;
                } else {
                    vr.cooldownUntil[i] = Math.max(base, s.savedCooldowns[i]);
                }
            }
        }
        // The dream fields are cleared before the release hit, so dreamScale and reap no longer
        // treat the target as dreaming.
        s.savedCooldowns = null;
        s.dreamerRt = null;
        s.dreamer = null;
        s.dreamUntil = 0;
        s.pending.clear();
        float stored = s.stored;
        s.stored = 0;

        if (d instanceof class_3222 dsp) Net.cue(dsp, 9, 0.0, 0.0, 0.0, rt.p.method_5628());
        d.method_6016(class_1294.field_5909);

        Tags.clear(d, "d13_dream");
        Tags.clear(d, "d13_store");
        // Without wounds, or with either side dead, the stored damage is dropped and no wake label
        // is shown.
        if (!wounds || !d.method_5805() || !rt.p.method_5805()) return;
        if (stored > 0) {
            Tags.show(d, "d13_wake",
                String.format(Locale.ROOT, "WOUNDS OPEN: %.1f", stored), 0xFFFF5A5A, 40);
        } else {
            Tags.show(d, "d13_wake", "WOKE UP", 0xFFF0F0F0, 25);
        }
        if (stored > 0) {
            s.waking = true;
            try {
                // Released as one hit of the stored amount with flags 144, credited to SIGNATURE
                // and originating at the dreamer. waking is cleared in finally, so an exception
                // can't leave later hits ignored.
                Hit h = Hit.of(rt.p, d, stored)
                    .flags(144)
                    .slot(Slot.SIGNATURE);
                h.origin = d.method_19538();
                Combat.hit(h);
            } finally {
                s.waking = false;
            }
            // Particle count is (int)stored*2 capped at 12: stored 4.5 gives 8.
            rt.level().method_14199(class_2398.field_11209,
                d.method_23317(), d.method_23318() + 1, d.method_23321(), Math.min(12, (int) stored * 2),
                0.3, 0.4, 0.3, 0.1);
        }
        rt.soundAt(d.method_19538(), class_3417.field_14793.comp_349(), 1.2f, 1.8f);
        if (d instanceof class_3222 sp) {
            sp.method_7353(class_2561.method_43470(stored > 0
                    ? String.format("You wake... and the dream wounds open (%.1f)", stored)
                    : "You wake from a bad dream"),
                true);
        }
    }

    @Override
    public void onRemove(StandRuntime rt) {
        if (rt.action instanceof LaliHo) {
            class_1309 t = ActionData.of(rt).target;
            if (t != null) Tags.clear(t, "d13_lali");
        }
        wake(rt, false);
        State s = (State) rt.st();
        s.box = null;
        s.mendUntil = 0;
        for (class_1309 e : s.slowed) {
            if (e != null && e.method_5805()) e.method_6016(class_1294.field_5909);
        }
        s.slowed.clear();
    }

    static class_1309 findTarget(StandRuntime rt, double range) {
        // Prefers the first entity on the look ray (width 0.9). Failing that, it takes the nearest
        // entity in range whose horizontal direction is within 30 degrees of the flat look (dot at
        // least about 0.866) and is in line of sight; null if none.
        class_1309 t = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(), rt.look(),
            range, 0.9);
        if (t != null) return t;
        class_1309 best = null;
        double bd = range * range;
        class_243 f = rt.flatLook();
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            class_243 to = e.method_19538().method_1020(rt.p.method_19538());
            class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
            // Entities almost straight above or below, with flat length squared at most 0.01, skip
            // the angle test.
            if (flat.method_1027() > 0.01
                && flat.method_1029().method_1026(f) < Math.cos(Math.toRadians(30))) continue;
            if (!Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) continue;
            double d = e.method_5858(rt.p);
            if (d < bd) {
                bd = d;
                best = e;
            }
        }
        return best;
    }

    /**
     * Two-hit jab chain. Each landed hit gives 6 Slumber through onDealtHit; against the dreamer
     * its damage is parked instead.
     */
    static final class ScytheSweep extends ChainJab {
        ScytheSweep() {
            super("Scythe Sweep", 3, 5,
                Strike.of(1.9f).reach(3.3).arc(55).stun(5).push(0.3)
                    .sound(class_3417.field_14706, 0.7f),
                Strike.of(2.3f).reach(3.3).arc(55).stun(8).push(0.7)
                    .sound(class_3417.field_14706, 0.55f));
            info("2 wide sweeps (110 deg, 3.3 blocks): 1.9 / 2.3 dmg, +6 Slumber per hit. In the dream: x2, stored");
            anims(new int[] {14, 14}, 15);
        }

        @Override
        protected Strike strike(StandRuntime rt, int i) {
            Strike base = hits[i];
            return base.copy().flags(2048)
                .scale(t -> dreamScale(rt, t, base.damage));
        }
    }

    /**
     * Single delayed hook that fires on tick 8; the action runs to tick 14.
     */
    static final class ReapersHook extends Move {
        ReapersHook() {
            super("Reaper's Hook", 90);
            stamina = 10;
            info = "8-tick windup, 5-block hook: 4 dmg, drags the target 2 blocks to you, +14 Slumber. Whiff = 14 ticks recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(3);
            rt.windup(8);
            rt.sound(class_3417.field_14813, 0.8f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // At tick 8, the end of the windup, a 5-block ray of width 0.7 picks the first entity,
            // and 10 SHADE points mark the line every 0.5 blocks.
            if (t == 8) {
                rt.anim(9);
                class_243 from = rt.origin();
                class_1309 e = Hitbox.first(rt.level(), rt.p, from, rt.look(), 5, 0.7);
                class_243 tip = from.method_1019(rt.look().method_1021(5));
                for (int i = 1; i <= 10; i++) {
                    class_243 p = from.method_1019(rt.look().method_1021(i * 0.5));
                    rt.level().method_14199(SHADE, p.field_1352, p.field_1351, p.field_1350, 1, 0.02, 0.02, 0.02, 0);
                }
                if (e != null) {
                    class_243 toUser = rt.p.method_19538().method_1020(e.method_19538());
                    // Pushed 2.0 along the direction to the user, which pulls the target in. With
                    // 6 from onDealtHit, the 8 here gives the 14 in info; both are ignored during
                    // a dream.
                    Hit h = Hit.of(rt.p, e, 4).stun(14).push(2.0, 0.15)
                        .dir(toUser).flags(1);
                    if (reap(rt, h)) {
                        slumber(rt, 8);
                        rt.soundAt(e.method_19538(), class_3417.field_24065, 1.0f, 0.6f);
                    }
                } else {
                    // A miss costs 14 ticks of recovery.
                    rt.soundAt(tip, class_3417.field_14706, 0.6f, 0.5f);
                    rt.recover(14);
                }
            }
            return t < 14;
        }
    }

    /**
     * Cost is checked in canStart but paid only at the end of the 12-tick lullaby, on success or
     * on a perfect guard.
     */
    static final class LaliHo extends Move {
        LaliHo() {
            super("Lali-ho!", 300);
            resourceCost = 70;
            info = "70 Slumber, 12-tick lullaby on a target within 12 (needs sight at the end): up to 4.5 s dream (seal rules apply) - their stand is dismissed and locked, your blows are silent and stored (x2, max 11) until they wake. A guard raised in the last 6 ticks makes it fail. Hitting you wakes them";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 70) {
                rt.deny("Needs 70 Slumber");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The target is picked once by findTarget within 12 and kept in ActionData; with none,
            // the cast is refused with 15 ticks of recovery.
            ActionData d = ActionData.reset(rt);
            d.target = findTarget(rt, 12);
            rt.anim(7);
            if (d.target == null) {
                rt.deny("No one to lull");
                rt.recover(15);
                return false;
            }
            rt.windup(12);
            if (d.target instanceof class_3222 sp) {
                sp.method_7353(class_2561.method_43470("Lali-ho... you feel sleepy"),
                    true);
            }
            Tags.show(d.target, "d13_lali", "LALI-HO...", 0xFFC79CFF, 8);
            return true;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            class_1309 t = ActionData.of(rt).target;
            if (t != null) Tags.clear(t, "d13_lali");
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 e = d.target;
            // A target that dies mid-song ends the cast with recovery.
            if (e == null || !e.method_5805()) {
                rt.recover(15);
                return false;
            }

            if (t < 12) {
                if (t == 6) {
                    Tags.show(e, "d13_lali", "LALI-HO... GUARD NOW", 0xFFC79CFF, 10);
                    rt.soundAt(e.method_19538(), class_3417.field_14622.comp_349(), 1.0f, 2.0f);
                }
                // The ring shrinks from radius 2.2 at tick 0 to 0.88 at tick 11.
                double r = 2.2 - t * 0.12;
                for (int i = 0; i < 8; i++) {
                    double ang = i * Math.PI / 4 + t * 0.3;
                    rt.level().method_14199(DREAM, e.method_23317() + Math.cos(ang) * r, e.method_23318() + 0.15,
                        e.method_23321() + Math.sin(ang) * r, 1, 0, 0, 0, 0);
                }
                if (t % 3 == 0) {
                    rt.soundAt(e.method_19538(), class_3417.field_14725.comp_349(), 1.2f,
                        1.2f - t * 0.04f);
                    rt.level().method_14199(class_2398.field_11224, e.method_23317(), e.method_23318() + 2.2,
                        e.method_23321(), 1, 0.3, 0.1, 0.3, t / 12.0);
                }
                return true;
            }

            // At tick 12 the target must be within 14 (2 more than the cast range) and in sight,
            // and Slumber must still be at least 70; otherwise the lullaby fails without spending.
            boolean inReach = e.method_5739(rt.p) <= 14f
                && Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p);
            if (!inReach || rt.resource < 70) {
                rt.deny("The lullaby was broken");
                rt.recover(15);
                return false;
            }
            // A perfect guard still costs the 70 Slumber.
            if (perfectGuarded(rt, e)) {
                rt.spendResource(70);
                rt.deny("They brought their stand - Lali-ho! fails");
                if (e instanceof class_3222 sp) {
                    sp.method_7353(class_2561.method_43470(
                            "Your stand came with you - the dream breaks"),
                        true);
                }
                rt.soundAt(e.method_19538(), class_3417.field_14793.comp_349(), 1.2f, 1.9f);
                Tags.show(e, "d13_resist", "RESISTED", 0xFF7CFF7C, 30);
                rt.recover(20);
                return false;
            }
            // sealTicks turns the requested 90 into the granted length, and 0 or less refuses
            // without spending.
            int len = Status.of(e).sealTicks(rt.now(), DREAM_TICKS);
            if (len <= 0) {
                rt.deny("Too soon - they won't sleep again yet");
                rt.recover(15);
                return false;
            }
            rt.spendResource(70);
            putToSleep(rt, e, len);
            // Returning false ends the action once the target is asleep.
            return false;
        }
    }

    /**
     * Opens a 10-tick window that onIncoming acts on.
     */
    static final class JustABaby extends Move {
        JustABaby() {
            super("Just a Baby", 120);
            info = "10-tick window: non-ultimate hits deal half damage and half stun; +15 Slumber each and the attacker is slowed (Slowness II, 1.5 s). Whiff = 14 ticks recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).babyUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_14793.comp_349(), 0.7f, 2.0f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Tick 11 is the last; if no hit was caught, the move recovers 14 ticks.
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).babyUntil = 0;
        }
    }

    static final class MusicBox extends Move {
        MusicBox() {
            super("Music Box", 220);
            stamina = 8;
            info = "Lullaby zone (3.5-block radius, 10 blocks away max) for 6 s, plays after 0.5 s: enemies inside are slowed and give +5 Slumber every 0.5 s";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // The aim point is the block hit within 10 blocks, or 5 blocks ahead on the flat look
            // when the ray result type is field_1333.
            class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(),
                rt.look(), 10, rt.p);
            class_243 at = r.method_17783() == class_239.class_240.field_1333
                ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(5)) : r.method_17784();
            // A 4-block downward ray from 0.5 above the aim point snaps it to the ground when it
            // finds a block.
            class_243 ground = Hitbox.blockHit(rt.level(), at.method_1031(0, 0.5, 0), new class_243(0, -1, 0), 4,
                rt.p);
            if (ground != null) at = ground;
            // Arms 10 ticks after placement and lasts 130 ticks, giving 120 ticks of play.
            s.box = new Zone(at, rt.now() + 10, rt.now() + 130);
            rt.anim(7);
            rt.soundAt(at, class_3417.field_14776.comp_349(), 1.2f, 0.8f);
            return false;
        }
    }

    /**
     * Pays 30 up front. Healing is done by tick while mendUntil is ahead, and onDamaged cancels
     * it.
     */
    static final class MendTheDream extends Move {
        MendTheDream() {
            super("Mend the Dream", 300);
            selfOnly = true;
            resourceCost = 30;
            info = "30 Slumber: heal 3 HP over 2 s; taking damage stops it";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 30) {
                rt.deny("Needs 30 Slumber");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.spendResource(30);
            ((State) rt.st()).mendUntil = rt.now() + 40;
            rt.anim(7);
            rt.sound(class_3417.field_26980, 1.0f, 0.8f);
            return false;
        }
    }

    static final class CloakDrift extends Move {
        CloakDrift() {
            super("Cloak Drift", 70);
            stamina = 10;
            info = "Float 6 blocks where you look, no fall damage";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(20);
            // Only on the ground is vertical velocity set to 0.25, keeping horizontal velocity,
            // before the 6-tick motion.
            if (rt.p.method_24828()) rt.velocity(new class_243(rt.p.method_18798().field_1352, 0.25,
                rt.p.method_18798().field_1350));
            rt.motion(1, class_243.field_1353, 1.0, 6);
            rt.sound(class_3417.field_14869, 0.8f, 0.7f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t % 2 == 0) {
                rt.particles(SHADE, rt.p.method_19538().method_1031(0, 0.1, 0), 3, 0.3, 0);
            }
            // The user's field_6017 is zeroed on each tick of the drift, matching the
            // no-fall-damage info.
            rt.p.field_6017 = 0;
            return t < 6;
        }
    }

    /**
     * The ultimate: a 14-tick telegraph, then a strike on tick 14. The action runs on to tick 20.
     */
    static final class ReapersHarvest extends Move {
        ReapersHarvest() {
            super("Reaper's Harvest", 800);
            info = "14-tick telegraph (ring at your feet): 360 deg scythe, radius 5: 5 dmg + 20 Slumber per foe. A dreamer within 12 is cut for 9 (stored, dream total max 12)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(14);
            rt.sound(class_3417.field_23060.comp_349(), 2.0f, 0.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            class_243 c = rt.p.method_19538();
            // Telegraph ring of 16 points at radius 5, drawn every other tick until the strike.
            if (t < 14 && t % 2 == 0) {
                for (int i = 0; i < 16; i++) {
                    double ang = i * Math.PI / 8;
                    rt.level().method_14199(SHADE, c.field_1352 + Math.cos(ang) * 5, c.field_1351 + 0.1,
                        c.field_1350 + Math.sin(ang) * 5, 1, 0, 0, 0, 0);
                }
            }
            if (t == 14) {
                rt.anim(15);
                rt.sound(class_3417.field_14706, 2.0f, 0.4f);
                for (int i = 0; i < 24; i++) {
                    double ang = i * Math.PI / 12;
                    rt.level().method_14199(class_2398.field_11227, c.field_1352 + Math.cos(ang) * 3.5,
                        c.field_1351 + 1.0, c.field_1350 + Math.sin(ang) * 3.5, 1, 0, 0, 0, 0);
                }
                State s = (State) rt.st();
                // The dreamer is excluded from the area hit, so it is cut at most once and only
                // through reap. Other foes take 5 with flags 65 and give 20 Slumber each, which
                // slumber ignores while dreaming.
                class_1309 dreamer = dreaming(rt) ? s.dreamer : null;
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c.method_1031(0, 1, 0), 5)) {
                    if (e == dreamer) continue;
                    Hit h = Hit.of(rt.p, e, 5).stun(18).push(1.5, 0.4)
                        .flags(65);
                    if (Combat.hit(h)) slumber(rt, 20);
                }
                // The dreamer cut works up to 12 blocks away: 4.5 doubled parks 9. Flags 80 carry
                // 64, so store uses the 12 cap; stored 8 plus 9 ends at 12.
                if (dreamer != null && dreamer.method_5739(rt.p) <= 12f) {
                    Hit h = Hit.of(rt.p, dreamer, 4.5f).stun(18)
                        .flags(80);
                    h.origin = dreamer.method_19538();
                    reap(rt, h);
                    rt.level().method_14199(class_2398.field_11227, dreamer.method_23317(),
                        dreamer.method_23318() + 1, dreamer.method_23321(), 3, 0.4, 0.3, 0.4, 0);
                }
            }
            return t < 20;
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Harvest the Dreamer" : name;
        }
    }
}
