/*
 * Implements a stand kit whose user sinks into an untouchable submerged state paid for from a
 * meter, hurts and slows whatever she brushes, scouts with brief peeks and surfaces into a window
 * where she takes extra damage. One State object per runtime is shared by the kit hooks (tick,
 * onIncoming, the multipliers) and the eight nested moves; the moves change it through enterVoid,
 * exitVoid and peek. Each tick then expires slows, fires any pending floor bite, and drains the
 * meter, refreshes effects and resolves touches while submerged. eraseAround is the common removal
 * routine used by touches, the bite, Devour and Into the Void. An NPC playbook picks moves while
 * she is surfaced, and npcVoid steers her while submerged.
 */
package com.beltania.kits.part3;

import com.beltania.BeltaNia;
import com.beltania.block.StandBlocks;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.registry.ModBlocks;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2346;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_5134;

import org.joml.Vector3f;

/**
 * CREAM: a void ambusher. She sinks into the void (paid for with the Void meter), erases what
 * she passes through, scouts with short peeks and emerges on her own terms - every peek and
 * every exit is a window to punish her.
 */
public class Cream extends StandKit {

    /**
     * Per-runtime mutable state, created by newState and reached through rt.st() with a cast. Each
     * timing field holds an absolute tick from rt.now() and is read as "now < field", so a value
     * of 0 leaves that window closed.
     */
    static final class State {
        /**
         * True from enterVoid until exitVoid. It gates the drain, the touches and peeks, the speed
         * and damage multipliers, and through hudFlags the labels on the move buttons.
         */
        boolean inVoid;
        boolean charging;       // Into the Void in progress: no drain, no touches
        int peekUntil;          // tick the current peek ends (0 = not peeking)
        /**
         * First tick a new peek may start. peek sets it 40 ticks after the peek begins, so with a
         * 16-tick peek the next one can open 24 ticks after the first ends.
         */
        int peekReadyAt;
        /**
         * Set by exitVoid to at least 10 ticks ahead. While now is below it, damageTakenMult
         * returns 1.3.
         */
        int emergeUntil;        // vulnerability window after an emerge
        /**
         * Open for 10 ticks after Vanish starts. onIncoming softens hits only inside this window
         * and only while Vanish is still the running action, and variant reports 8 during it.
         */
        int vanishUntil;        // Vanish negation window (ticks)
        /**
         * Reset when Vanish starts, so the +10 meter payout happens at most once per cast.
         * Vanish.tick also reads it to choose 4 or 14 ticks of recovery.
         */
        boolean vanishNegated;  // already proc'd a negation this Vanish
        /** per-target erasure touches this void visit: id -> {count, lastTick} */
        final Map<Integer, int[]> touches = new HashMap<>();
        /**
         * Position from the previous submerged tick, used to measure movement for sounds and
         * ground particles. When it is null, the first comparison counts as zero movement.
         */
        class_243 lastPos;
        /** in-window erasure slows: target -> {untilTick, amount}, so concurrent slows keep the STRONGEST and expire separately */
        final Map<class_1309, float[]> slowed = new HashMap<>();
        /** pending void-mouth bite target (waiting for its 14-tick windup) */
        class_243 biteAt;
        /**
         * Tick at which the pending bite snaps; it only matters while biteAt is non-null. A new
         * Mouth cast overwrites both fields, so only one bite can be pending at a time.
         */
        int biteFireAt;
    }

    /**
     * Sets presentation data and the meter text, and fills the eight slots. All behaviour lives in
     * the static helpers and the nested move classes.
     */
    public Cream() {
        super("cream", "Cream");
        rig = RigFamily.HUMANOID;
        modelScale = 1.15f;
        // pale lavender, near black, violet, gold
        palette = new int[]{0xE4DDF0, 0x16141C, 0x7A3FA0, 0xF2D24A};
        resourceName = "Void"; resourceColor = 0xFF8E4FD0;
        resourceHow = "Void fills slowly (+1/s outside the void) and from hits (+7 melee, +3 others), projectiles erased by Devour or the Mouth (+8 each, +3 when the void itself erases them) and a Vanish that soaks a hit (+10). Entering the void costs 25 and it drains 16/s inside; Vanish costs 15; Into the Void needs 50.";
        role = "Void ambusher / erasure";
        canonStats = "BBDCCD";
        user = "Vanilla Ice"; part = 3;
        plan = "Vanish into the void, stalk by sound and short peeks, erase what you pass through and emerge on your terms - every peek and every exit is their window to punish you.";

        set(Slot.JAB, new Chops());
        set(Slot.HEAVY, new Guillotine());
        set(Slot.SIGNATURE, new VoidForm());
        set(Slot.SPECIAL_1, new Devour());
        set(Slot.SPECIAL_2, new MouthOfTheVoid());
        set(Slot.DEFENSIVE, new Vanish());
        set(Slot.MOBILITY, new VoidStep());
        set(Slot.ULTIMATE, new IntoTheVoid());
    }

    /**
     * Each runtime gets its own State, so two users of this kit never share void, peek, touch or
     * slow bookkeeping.
     */
    @Override
    public Object newState() {
        return new State();
    }

    @Override
    public float startResource() {
        // Starting at 50 covers the 25 entry cost and also the 50 that Into the Void needs, from
        // the first tick.
        return 50f;
    }

    /**
     * Particle options built from a colour vector and a size. VOID_DUST is reused for trails,
     * rings and bursts; VOID_EDGE marks peeks, the bite's inner ring and hits that slide off.
     */
    static final class_2390 VOID_DUST = new class_2390(new Vector3f(0.16f, 0.04f, 0.24f), 1.6f);
    static final class_2390 VOID_EDGE = new class_2390(new Vector3f(0.58f, 0.32f, 0.82f), 1.0f);

    static final float ENTRY_COST = 25f;
    /**
     * Subtracted once per submerged tick while not charging, which is 16 per second at 20 ticks
     * per second. With 25 meter left and no gains, the meter lasts 32 ticks (25 / 0.8 = 31.25, so
     * the 32nd tick reaches 0).
     */
    static final float DRAIN = 0.8f;        // per tick inside
    static final int PEEK_TICKS = 16;
    /**
     * Measured from the start of a peek, not from its end.
     */
    static final int PEEK_COOLDOWN = 40;
    /**
     * MAX_TOUCHES and TOUCH_GAP allow each target two touches per void visit, the second at least
     * 15 ticks after the first. The budgets reset on every entry and every exit.
     */
    static final int MAX_TOUCHES = 2;
    static final int TOUCH_GAP = 15;
    static final float TOUCH_DMG = 2.0f;
    /**
     * Radius of the touch sphere, centred 0.9 above her feet. The body erasure in the same step
     * uses 1.4.
     */
    static final double TOUCH_RADIUS = 1.3;

    /**
     * Shared predicate used by the playbook conditions, hudFlags and VoidStep to branch on whether
     * she is submerged.
     */
    static boolean inVoid(StandRuntime rt) {
        return ((State) rt.st()).inVoid;
    }

    /**
     * A peek only counts inside the void. Once exitVoid sets peekUntil to 0, this stays false
     * whatever the time.
     */
    static boolean peeking(StandRuntime rt) {
        State s = (State) rt.st();
        return s.inVoid && rt.now() < s.peekUntil;
    }

    /** enter the void (the cost is paid by the caller) */
    static void enterVoid(StandRuntime rt) {
        // Returns at once if she is already submerged, so nothing is reapplied. Resetting
        // peekUntil and the touches gives every visit a fresh touch budget, and lastPos starts the
        // movement tracking.
        State s = (State) rt.st();
        if (s.inVoid) return;
        s.inVoid = true;
        s.peekUntil = 0;
        s.touches.clear();
        s.lastPos = rt.p.method_19538();
        Status st = rt.status();
        st.tether = null;   // the void drops everything
        // Dropping the tether and zeroing the root lets her move freely from the first submerged
        // tick.
        st.rootUntil = 0;
        applyVoidEffects(rt);
        class_243 c = rt.p.method_19538();
        ring(rt.level(), class_2398.field_23190, c.method_1031(0, 0.2, 0), 1.6, 16);
        rt.sound(class_3417.field_14879, 0.9f, 0.4f);
        rt.sound(class_3417.field_14669, 0.35f, 1.8f);
    }

    /** emerge from the void (optionally with endlag) */
    static void exitVoid(StandRuntime rt, int recovery) {
        // Returns early when she is already surfaced, so onDesummon, the death check and the drain
        // check can each call it without adding a second cooldown or punish window.
        State s = (State) rt.st();
        if (!s.inVoid) return;
        s.inVoid = false;
        s.peekUntil = 0;
        s.touches.clear();
        clearVoidEffects(rt);
        // The punish window is at least 10 ticks: recovery 0 gives now + 10, recovery 20 gives now
        // + 20. Only a positive recovery also locks her into windup, recovery and an animation.
        s.emergeUntil = rt.now() + Math.max(10, recovery);
        if (recovery > 0) {
            rt.windup(recovery);
            rt.recover(recovery);
            rt.anim(22);
        }
        // Every exit, including death, desummon and an empty meter, puts the signature slot on an
        // 80-tick cooldown, so she cannot sink again at once.
        rt.setCooldown(Slot.SIGNATURE, 80);   // 4s between void entries
        rt.stopMotion();
        class_243 c = rt.p.method_19538();
        ring(rt.level(), class_2398.field_23190, c.method_1031(0, 0.2, 0), 1.4, 14);
        rt.level().method_14199(VOID_DUST, c.field_1352, c.field_1351 + 0.3, c.field_1350, 20, 0.7, 0.2, 0.7, 0.02);
        rt.sound(class_3417.field_14890, 1.0f, 0.6f);
    }

    static void applyVoidEffects(StandRuntime rt) {
        // During a peek the effects are removed instead of refreshed, so a periodic refresh never
        // undoes what peek cleared.
        if (peeking(rt)) {
            clearVoidEffects(rt);
            return;
        }
        // Each effect lasts 30 ticks. tick refreshes them every 10 submerged ticks outside peeks,
        // so they do not lapse between refreshes.
        rt.p.method_6092(new class_1293(class_1294.field_5905, 30, 0, false, false, false));
        rt.p.method_6092(new class_1293(class_1294.field_5919, 30, 0, false, false, true));
        rt.p.method_6092(new class_1293(class_1294.field_5907, 30, 4, false, false, false));
    }

    /**
     * Removes the three effects that applyVoidEffects adds. It is called on peek, exit, assignment
     * and removal.
     */
    static void clearVoidEffects(StandRuntime rt) {
        rt.p.method_6016(class_1294.field_5905);
        rt.p.method_6016(class_1294.field_5919);
        rt.p.method_6016(class_1294.field_5907);
    }

    /** if the player wants out (a void attack, or EMERGE), surface. */
    static boolean emergePress(StandRuntime rt) {
        // Shared followUp for the attack moves and Vanish. It returns false when she is surfaced
        // or charging, so the press is not taken here; otherwise it returns true and the press is
        // consumed.
        State s = (State) rt.st();
        if (!s.inVoid || s.charging) return false;
        // While another action is running, the press is swallowed without surfacing, so an emerge
        // never cuts into an action.
        if (rt.action != null) return true;   // eat the press
        // Emerging this way costs 8 ticks of windup and recovery and opens a 10-tick punish
        // window, since max(10, 8) = 10.
        exitVoid(rt, 8);
        return true;
    }

    /** a short peek out of the void: briefly visible, everyone within 32 blocks is outlined */
    static void peek(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        // Refused both during the cooldown and during a running peek, so repeated presses cannot
        // extend a peek.
        if (now < s.peekReadyAt || now < s.peekUntil) return;
        s.peekUntil = now + PEEK_TICKS;
        s.peekReadyAt = now + PEEK_COOLDOWN;
        clearVoidEffects(rt);
        // Entities within 32 blocks are passed to Net.reveal for 40 ticks, which outlasts the
        // 16-tick peek by 24 ticks.
        List<class_1309> seen = Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 32.0);
        Net.reveal(rt.p, seen, 40);
        rt.anim(11);
        rt.sound(class_3417.field_15210, 1.4f, 0.6f);
        ring(rt.level(), VOID_EDGE, rt.p.method_19538().method_1031(0, 0.15, 0), 1.2, 12);
    }

    @Override
    public void onAssign(StandRuntime rt) {
        // A state left submerged is surfaced by setting fields directly rather than through
        // exitVoid, so assignment starts no cooldown, punish window or particles.
        State s = (State) rt.st();
        if (s != null && s.inVoid) {
            // a fresh kit never wakes up submerged
            s.inVoid = false;
            s.charging = false;
            clearVoidEffects(rt);
        }
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // Also sets fields directly instead of calling exitVoid, so removal starts no cooldown. It
        // then drops the pending bite, the touches, and the Vanish and peek windows.
        State s = (State) rt.st();
        if (s == null) return;
        if (s.inVoid) {
            s.inVoid = false;
            clearVoidEffects(rt);
        }
        s.charging = false;
        s.biteAt = null;
        s.touches.clear();
        s.vanishUntil = 0;
        s.peekUntil = 0;
        clearVoidEffects(rt);
        // The modifiers are lifted before the map is cleared; otherwise slowed entities would keep
        // a modifier that nothing expires any more.
        for (class_1309 e : s.slowed.keySet()) Cream.unslow(e);
        s.slowed.clear();
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        // Desummoning surfaces her with no recovery. exitVoid does nothing if she was not
        // submerged.
        exitVoid(rt, 0);
    }

    // ---- flags: hud 1 = in void; variant 8 = sunk out of sight ----
    @Override
    public int variant(StandRuntime rt) {
        // The conditional applies to the whole OR: 8 when she is fully submerged and not peeking,
        // or while a Vanish window is open; otherwise 0.
        State s = (State) rt.st();
        return (s.inVoid && !peeking(rt)) || rt.now() < s.vanishUntil ? 8 : 0;
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        // Bit 1 is what every move's label(hudFlags) checks to show Emerge, Peek or Void Surge.
        return inVoid(rt) ? 1 : 0;
    }

    @Override
    public float speedMult(StandRuntime rt) {
        // Speed is unchanged on the surface, 1.35 while submerged, and drops to 0.4 during a peek.
        State s = (State) rt.st();
        if (!s.inVoid) return 1.0f;
        return peeking(rt) ? 0.4f : 1.35f;
    }

    @Override
    public float damageTakenMult(StandRuntime rt) {
        // She takes 30% more damage during a peek or until emergeUntil passes. Example: after an
        // 8-tick emerge at tick 100, she takes 1.3 times damage until tick 110.
        State s = (State) rt.st();
        return !peeking(rt) && rt.now() >= s.emergeUntil ? 1.0f : 1.3f;
    }

    // ---- the Void meter fills by landing hits; outside the void it also drifts in slowly (see tick) ----

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits carrying flag 64 pay nothing. Hits carrying flag 1 pay 7, and all others pay 3.
        if (hit.has(64)) return;
        rt.addResource(hit.has(1) ? 7f : 3f);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        // Returning true swallows the hit; false lets it through, possibly already changed in
        // place. The checks run in order: charging, then submerged, then Vanish.
        State s = (State) rt.st();
        int now = rt.now();
        if (s.charging) return true;      // mid-charge (Into the Void): she's unhittable
        if (s.inVoid) {
            // During a peek, only a hit with positive damage drags her out. She surfaces with no
            // recovery, takes a 10-tick stun from now and opens a 10-tick punish window. A
            // zero-damage hit passes with no effect on her state.
            if (now < s.peekUntil) {
                // peeking: a hit drags her into reality
                if (hit.damage > 0) {
                    exitVoid(rt, 0);
                    Status.of(rt.p).stun(now, 10);
                    rt.deny("Dragged out of the void!");
                }
                return false;   // the hit still lands
            }
            // fully submerged: untouchable, hits slide off the dark
            class_243 c = rt.p.method_19538();
            // Fully submerged, every incoming hit is swallowed, and a small burst shows where it
            // met the dark.
            rt.level().method_14199(VOID_EDGE, c.field_1352, c.field_1351 + 0.4, c.field_1350, 6, 0.4, 0.2, 0.4, 0.01);
            return true;
        }
        // Vanish: a real hit is softened and awards meter once
        if (now < s.vanishUntil && rt.action instanceof Vanish && !hit.has(64)) {
            // All three conditions must hold: the window is open, Vanish is still the running
            // action, and the hit lacks flag 64. Example: a 6-damage hit lands for 3 with no stun,
            // push or lift.
            hit.damage *= 0.5f;
            hit.stun = 0;
            hit.push = 0;
            hit.lift = 0;
            if (!s.vanishNegated) {
                s.vanishNegated = true;
                rt.addResource(10f);
                rt.sound(class_3417.field_14879, 0.7f, 1.6f);
            }
            return false;   // damage already reduced in place
        }
        return false;
    }

    @Override
    public void tick(StandRuntime rt) {
        // Order matters. Slows and the bite run first because they work even when she is surfaced;
        // then the surfaced case returns, and only submerged ticks reach the drain, effects, trail
        // and touches.
        State s = (State) rt.st();
        int now = rt.now();
        tickSlows(rt, s);   // erasure slows expire on their own clock

        // an armed void bite detonates on its own clock (before the void/peek gates)
        if (s.biteAt != null) biteTick(rt, s);

        // Surfaced, the meter drifts up by 0.05 per tick while summoned (1 per second) or 0.075
        // otherwise. This pauses while charging, and nothing further in the method runs.
        if (!s.inVoid) {
                if (!s.charging) rt.addResource(rt.summoned ? 0.05f : 0.075f);
                return;
        }

        // A user who is no longer alive is surfaced at once, so the void state and effects do not
        // outlive her.
        if (!rt.p.method_5805()) {
            exitVoid(rt, 0);
            return;
        }

        // drain while submerged (charging = a sanctioned commitment, no emergency surfacing)
        if (!s.charging) {
            // Clamped at 0. On reaching 0 she is forced out with 12 ticks of recovery, and the
            // rest of the tick is skipped.
            rt.resource = Math.max(0, rt.resource - DRAIN);
            if (rt.resource <= 0) {
                exitVoid(rt, 12);
                rt.deny("The void spits you out");
                return;
            }
        }

        // Computed once, before any refresh, so the ground effects and the touch gate below read
        // the same answer.
        boolean peek = now < s.peekUntil;
        // peek end re-applies effects; otherwise they tick down, so refresh often
        if (s.peekUntil != 0 && now == s.peekUntil) applyVoidEffects(rt);
        else if (now % 10 == 0 && !peek) applyVoidEffects(rt);

        class_243 pos = rt.p.method_19538();
        // With no previous position the current one is used, so moved is 0 on that tick.
        class_243 last = s.lastPos == null ? pos : s.lastPos;
        s.lastPos = pos;
        double moved = pos.method_1022(last);

        // --- the ripple trail: every other tick, a silhouette on whatever she walks on ---
        if (now % 2 == 0) {
            ring(rt.level(), VOID_DUST, pos.method_1031(0, 0.12, 0), 1.1, 8);
        }
        if (now % 20 == 0) {
            // the dark makes itself heard
            rt.sound(class_3417.field_14802, 1.0f, 0.55f);
        }
        // The movement sound plays only if she moved more than 0.05 blocks since the last tick,
        // and at most every 5 ticks.
        if (moved > 0.05 && now % 5 == 0) {
            rt.sound(class_3417.field_28081, 0.7f, 0.5f);
        }
        // loose ground billows under and around her
        class_2338 under = class_2338.method_49637(pos.field_1352, pos.field_1351 - 0.2, pos.field_1350);
        var ground = rt.level().method_8320(under);
        var at = rt.level().method_8320(rt.p.method_24515());
        var loose = looseGround(at) ? at : (looseGround(ground) ? ground : null);
        if (loose != null && moved > 0.02) {
            rt.level().method_14199(
                    new class_2388(class_2398.field_11217, loose),
                    pos.field_1352, pos.field_1351 + 0.3, pos.field_1350, 14, 0.7, 0.25, 0.7, 0.10);
            rt.level().method_14199(
                    new class_2388(class_2398.field_11206, loose),
                    pos.field_1352, pos.field_1351 + 1.2, pos.field_1350, 6, 0.7, 0.4, 0.7, 0.0);
        }

        // --- erasure touches while submerged: anyone brushing her is hit, at most MAX_TOUCHES
        //     times per visit and TOUCH_GAP ticks apart ---
        if (!peek && !s.charging) {
            // The body erasure pays 3 meter per projectile, less than the 8 paid by Devour and the
            // Mouth.
            class_243 center = pos.method_1031(0, 0.9, 0);
            eraseAround(rt, center, 1.4, 3.0f);   // her body eats small things
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, center, TOUCH_RADIUS)) {
                // A new target starts at count 0 and last tick -1000, so its first touch always
                // passes the gap check.
                int[] t = s.touches.computeIfAbsent(e.method_5628(), k -> new int[]{0, -1000});
                // Example: touched at tick 200, a contact at 210 is skipped (10 < 15), and one at
                // 215 lands as the second touch. After that the target is skipped for the rest of
                // the visit.
                if (t[0] >= MAX_TOUCHES || now - t[1] < TOUCH_GAP) continue;
                Hit h = Hit.of(rt.p, e, TOUCH_DMG).stun(6).push(0.9).slot(Slot.SIGNATURE);
                h.origin = pos;
                // The count and time advance only when Combat.hit reports a landed hit, so a
                // refused touch keeps the budget.
                if (Combat.hit(h)) {
                    t[0]++;
                    t[1] = now;
                    // the touch erases a little of them too
                    slow(rt, e, 0.15f, 40);
                    rt.level().method_14199(VOID_DUST, e.method_23317(), e.method_23318() + 1.0, e.method_23321(),
                            16, 0.3, 0.5, 0.3, 0.02);
                    rt.soundAt(e.method_19538(), class_3417.field_14706, 0.9f, 0.5f);
                }
            }
        }
    }

    //// slows (erasure):  max strength, own durations ============================================================================
    static final class_2960 SLOW_ID = BeltaNia.id("cream_erasure");

    /** apply an erasure slow keeping the STRONGEST amount and the LONGEST expiry */
    static void slow(StandRuntime rt, class_1309 e, float amount, int ticks) {
        // Example: a slow of 0.15 until tick 140 is active, and at tick 100 a 0.3 slow for 60
        // ticks arrives. The amount becomes min(0.3, max(0.3, 0.15)) = 0.3 and the expiry max(160,
        // 140) = 160.
        State s = (State) rt.st();
        float[] cur = s.slowed.get(e);
        // The amount is capped at 0.3 whatever the callers pass, and a weaker later slow never
        // lowers a stronger current one.
        float amt = Math.min(0.3f, Math.max(amount, cur == null ? 0f : cur[1]));
        float until = Math.max(rt.now() + ticks, cur == null ? 0f : cur[0]);
        s.slowed.put(e, new float[]{until, amt});
        var attr = e.method_5996(class_5134.field_23719);
        // An entity without the attribute stays tracked in the map. tickSlows still removes it on
        // expiry, and unslow tolerates the missing attribute.
        if (attr == null) return;
        // The modifier under SLOW_ID is removed before the new one is added, so each entity
        // carries at most one erasure modifier, however many slows stack up.
        attr.method_6200(SLOW_ID);
        attr.method_26835(new class_1322(SLOW_ID, -amt,
                class_1322.class_1323.field_6331));
    }

    /**
     * Only removes the modifier; callers remove the map entry themselves.
     */
    static void unslow(class_1309 e) {
        var attr = e.method_5996(class_5134.field_23719);
        if (attr != null) attr.method_6200(SLOW_ID);
    }

    /** each slowed entity lifts the modifier once ITS expiry passes (or it vanishes) */
    static void tickSlows(StandRuntime rt, State s) {
        if (s.slowed.isEmpty()) return;
        int now = rt.now();
        // removeIf drops entries while iterating. An entry goes when its entity is removed, is no
        // longer alive, or reaches its stored expiry tick, and its modifier is lifted first.
        s.slowed.entrySet().removeIf(en -> {
            class_1309 e = en.getKey();
            if (e.method_31481() || !e.method_5805() || now >= en.getValue()[0]) {
                Cream.unslow(e);
                return true;
            }
            return false;
        });
    }

    /**
     * True for blocks that carry one tag, are instances of one block class, or are one of several
     * specific blocks, including the mod's sand construct.
     */
    static boolean looseGround(class_2680 b) {
        // ground that billows as she passes
        return b.method_26164(class_3481.field_15466)
                || b.method_26204() instanceof class_2346
                || b.method_27852(class_2246.field_10477)
                || b.method_27852(class_2246.field_10491)
                || b.method_27852(class_2246.field_10114)
                || b.method_27852(class_2246.field_22090)
                || b.method_27852(ModBlocks.SAND_CONSTRUCT);
    }

    /** Erase around a point: enemy projectiles (for Void each), foreign strings and sand figures,
     *  sand/glass constructs crumble and stand fire is snuffed. Returns the projectiles erased. */
    static int eraseAround(StandRuntime rt, class_243 c, double radius, float voidPerProjectile) {
        // Runs the projectile, string, figure, block and fire passes in that order at one point.
        // Only the projectile count is returned, and meter is paid for it here.
        var level = rt.level();
        int erased = 0;
        // Projectiles are searched 0.4 beyond the radius, so shots just about to enter are taken
        // as well.
        for (var pr : Shots.enemyProjectiles(level, rt.p, c, radius + 0.4)) {
            level.method_14199(VOID_DUST, pr.method_23317(), pr.method_23318(), pr.method_23321(), 6, 0.15, 0.15, 0.15, 0.01);
            pr.method_31472();   // blacked out: vanished, never detonates
            erased++;
        }
        if (erased > 0) {
            // Paid per projectile at the caller's rate: 3 from body touches and the charge, 8 from
            // the bite and from Devour's erase points.
            rt.addResource(voidPerProjectile * erased);
            rt.soundAt(c, class_3417.field_15210, 0.6f, 1.5f);
        }
        // the void gobbles taut string; the user's own string survives
        for (var l : LineEntity.near(level, c.method_1031(0, -radius, 0),
                c.method_1031(0, radius, 0), radius)) {
            // Strings are searched along a vertical segment through c spanning plus and minus the
            // radius. Only strings owned by someone else take strike(rt.p, 1024).
            if (l.ownerId() != rt.p.method_5628()) l.strike(rt.p, 1024);
        }
        // foreign sand figures in the maw dissolve
        for (var f : level.method_8390(SandFigureEntity.class,
                new class_238(c, c).method_1014(radius),
                figure -> figure.ownerId() != rt.p.method_5628())) {
            f.dissolve(false);
        }
        // sand and glass constructs crumble
        class_2338 lo = class_2338.method_49637(c.field_1352 - radius, c.field_1351 - radius, c.field_1350 - radius);
        class_2338 hi = class_2338.method_49637(c.field_1352 + radius, c.field_1351 + radius, c.field_1350 + radius);
        boolean fire = false;
        // Every block in the cube from lo to hi is checked. Constructs crumble one at a time,
        // while stand fire only sets a flag, so extinguish runs once for the whole radius.
        for (class_2338 bp : class_2338.method_10097(lo, hi)) {
            class_2680 st = level.method_8320(bp);
            if (st.method_27852(ModBlocks.SAND_CONSTRUCT) || st.method_27852(ModBlocks.GLASS_CONSTRUCT)) StandBlocks.crumble(level, bp.method_10062());
            else if (st.method_27852(ModBlocks.STAND_FIRE)) fire = true;
        }
        // stand fire eaten by the maw is snuffed
        if (fire) StandBlocks.extinguish(level, c, radius);
        return erased;
    }

    /**
     * Places n single particles evenly around a horizontal circle of radius r at the height of c;
     * n = 12 puts them 30 degrees apart.
     */
    static void ring(class_3218 level, class_2394 type, class_243 c, double r, int n) {
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            level.method_14199(type, c.field_1352 + Math.cos(a) * r, c.field_1351, c.field_1350 + Math.sin(a) * r,
                    1, 0, 0, 0, 0.0);
        }
    }

    /**
     * Driven from Cream.tick rather than from the move, so the bite keeps counting after the
     * 6-tick Mouth action ends. Before biteFireAt it only draws the warning; at or after it, it
     * fires once.
     */
    private void biteTick(StandRuntime rt, State s) {
        int now = rt.now();
        class_243 b = s.biteAt;
        if (now < s.biteFireAt) {
            if (now % 2 == 0) {
                // The inner ring grows as the snap nears: 14 ticks left gives 1.6 * 0.3 = 0.48,
                // and 4 left gives 1.28. The outer ring stays at 1.6, which is the hit radius.
                double r = 1.6 * (1 - (s.biteFireAt - now) / 20.0);
                ring(rt.level(), VOID_DUST, b.method_1031(0, 0.1, 0), 1.6, 12);
                ring(rt.level(), VOID_EDGE, b.method_1031(0, 0.15, 0), Math.max(0.3, r), 8);
            }
            return;
        }
        // Cleared first so the bite fires exactly once, and so a later Mouth cast can arm a new
        // one.
        s.biteAt = null;
        class_243 c = b.method_1031(0, 0.8, 0);
        eraseAround(rt, c, 1.6, 8f);   // the snap erases projectiles, strings, walls, fire
        // Every entity within 1.6 of a point 0.8 above the floor takes 3 damage and 12 stun, with
        // the floor point as the hit origin.
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, 1.6)) {
            Hit h = Hit.of(rt.p, e, 3.0f).stun(12).push(0.3, 0.2).slot(Slot.SPECIAL_2);
            h.origin = b;
            Combat.hit(h);
        }
        rt.level().method_14199(VOID_DUST, c.field_1352, c.field_1351, c.field_1350, 40, 0.6, 0.6, 0.6, 0.05);
        rt.level().method_14199(class_2398.field_23190, c.field_1352, c.field_1351, c.field_1350, 20, 0.5, 0.5, 0.5, 0.1);
        rt.soundAt(b, class_3417.field_14692, 1.3f, 0.5f);
    }

    // ---- geometry ---------------------------------------------------------------------------------------------------

    /**
     * Check whether an entity can be yanked toward the attacker without dragging it over a cliff
     * or into lava, fire or other hazards: step the displacement and bail at the first missing
     * floor or hazard. Returns true if the whole pull is safe (the caller only pushes the entity then).
     */
    static boolean safePull(class_3218 level, class_1309 who, class_243 dir, double blocks) {
        // Checks only the horizontal path of the pull. The entity's own vertical position and the
        // pull's lift play no part.
        class_243 from = who.method_19538();
        class_243 flat = new class_243(dir.field_1352, 0, dir.field_1350);
        // A purely vertical direction has no horizontal step to check, so it passes.
        if (flat.method_1027() < 1e-6) return true;
        flat = flat.method_1029();
        // Samples every 0.5 blocks up to the full distance; the 0.01 slack keeps the last sample
        // when the repeated additions land just past it. For 2.5 blocks that gives five samples:
        // 0.5, 1.0, 1.5, 2.0 and 2.5.
        for (double d = 0.5; d <= blocks + 0.01; d += 0.5) {
            class_243 p = from.method_1019(flat.method_1021(d)).method_1031(0, 0.5, 0);
            // an unsupported step is also how a pull walks someone off a cliff
            class_243 ground = Hitbox.blockHit(level, p, new class_243(0, -1, 0), 3.5, who);
            if (ground == null) return false;  // no floor below
            // The first floor within 3.5 blocks below a point half a block up is located. The
            // block just above that hit and the block under it are then tested against the listed
            // fluid, tag and blocks.
            var feet = class_2338.method_49637(ground.field_1352, ground.field_1351 + 0.1, ground.field_1350);
            var at = level.method_8320(feet);
            var below = level.method_8320(feet.method_10074());
            if (at.method_26227().method_15767(class_3486.field_15518)
                    || below.method_26227().method_15767(class_3486.field_15518)
                    || at.method_26164(class_3481.field_21952)
                    || below.method_27852(class_2246.field_10092)
                    || at.method_27852(class_2246.field_17350)) return false;
        }
        return true;
    }

    static boolean inCone(class_243 eye, class_243 look, class_243 p, double range, double halfDeg) {
        class_243 to = p.method_1020(eye);
        double d = to.method_1033();
        // Beyond range is outside. A point closer than 0.0001 to the eye counts as inside, since
        // no angle can be taken there.
        if (d > range || d < 0.0001) return d < 0.0001;
        double dot = to.method_1029().method_1026(look.method_1029());
        // The dot product is clamped to [-1, 1] so that rounding cannot push acos out of its
        // domain. Example: with halfDeg 35, a point 30 degrees off the look passes and one 40
        // degrees off fails.
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot)))) <= halfDeg;
    }

    // =============================================================== the moveset

    /** Executioner's Chops - two heavy hacks; in the void, the press emerges instead. */
    static final class Chops extends ChainJab {
        /**
         * Two strikes of 2.2 and 2.6 damage at 3.2 reach; the second pushes harder (1.2) and plays
         * a sound.
         */
        Chops() {
            super("Executioner's Chops", 4, 6,
                    Strike.of(2.2f).reach(3.2).stun(7).push(0.4),
                    Strike.of(2.6f).reach(3.2).stun(10).push(1.2).sound(class_3417.field_14999, 0.7f));
            info("2 heavy chops (2.2 / 2.6 dmg, 3.2 reach). In the void: Emerge (8 ticks, punishable)");
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            // While submerged, the jab press becomes the emerge press.
            return Cream.emergePress(rt);
        }

        @Override
        public String label(int hudFlags) {
            // Bit 1 from hudFlags, set while submerged, swaps the label.
            return (hudFlags & 1) != 0 ? "Emerge" : name;
        }
    }

    /** Guillotine Chop - an 8-tick windup straight down the front. */
    static final class Guillotine extends Move {
        Guillotine() {
            super("Guillotine Chop", 80);
            stamina = 10f;
            info = "8-tick windup overhead chop: 4.2 dmg, guard-crush, 18 stun, 3.4 reach. Whiff = 14 ticks recovery. In the void: Emerge";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            return Cream.emergePress(rt);
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The 8-tick windup matches t == 8 in tick, where the strike is resolved.
            rt.anim(3);
            rt.windup(8);
            rt.sound(class_3417.field_21866.comp_349(), 0.8f, 0.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // Resolved once, at t == 8: a single strike of 4.2 damage at 3.4 reach and 0.7 radius.
            // An empty result adds 14 ticks of recovery, and the action itself ends when t reaches
            // 14.
            if (t == 8) {
                rt.anim(4);
                var hit = Strike.of(4.2f).reach(3.4).radius(0.7).stun(18).push(1.0)
                        .flags(8).single().sound(class_3417.field_15016, 0.6f).hit(rt);
                if (hit.isEmpty()) rt.recover(14);
            }
            return t < 14;
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Emerge" : name;
        }
    }

    /** Void Form - sink into the dark. Then: erase, scout, surge. */
    static final class VoidForm extends Move {
        /**
         * Ticks between paying the cost and going under; it is used for both the windup and the
         * point where tick submerges her.
         */
        static final int SWALLOW = 12;

        VoidForm() {
            super("Void Form", 20);
            stamina = 8f;
            info = "25 Void, 12-tick swallow: become an invisible, untouchable void that erases what it touches (2 dmg + Slowness, max 2 per target, 15 ticks apart) but can't see out. Drains 16 Void/s. Z inside: Peek (16 ticks visible, outlines everyone within 32 blocks; you take +30% and a hit drags you out). Attack keys or C: Emerge (8 ticks, +30% taken)";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            // A second signature press while submerged becomes a peek. It returns true even when
            // peek refuses because of its cooldown, so the press is still consumed.
            State s = (State) rt.st();
            if (!s.inVoid || s.charging) return false;
            Cream.peek(rt);
            return true;
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ENTRY_COST) {
                rt.deny("Needs " + (int) ENTRY_COST + " Void");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The cost is paid here because enterVoid expects its caller to have paid it.
            rt.spendResource(ENTRY_COST);
            rt.anim(16);
            rt.windup(SWALLOW);
            rt.sound(class_3417.field_38831, 0.8f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t % 2 == 0) {
                // The ring shrinks as the swallow closes: t = 0 gives 2.6, t = 6 gives 1.8, and t
                // = 12 gives 1.0. The max keeps it from going below 1.0.
                double r = 2.6 - 1.6 * t / (double) SWALLOW;
                ring(rt.level(), VOID_DUST, rt.p.method_19538().method_1031(0, 0.15, 0), Math.max(1.0, r), 12);
            }
            if (t >= SWALLOW) {
                // At t == 12 she submerges, and returning false ends the action.
                Cream.enterVoid(rt);
                return false;
            }
            return true;
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Peek" : name;
        }
    }

    /** Devour - cone inhale: projectiles erased for meter, traps snapped, enemies dragged in. */
    static final class Devour extends Move {
        Devour() {
            super("Devour", 120);
            stamina = 10f;
            info = "8-tick inhale, 7-block cone: erases enemy projectiles (+8 Void each), strings, sand walls and stand fire in it; enemies are dragged 2.5 blocks in (1.5 dmg, 6 stun). Whiff = 8 ticks recovery. In the void: Emerge";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            return Cream.emergePress(rt);
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Fresh action data for this cast.
            ActionData.reset(rt);
            rt.anim(16);
            rt.windup(8);
            rt.sound(class_3417.field_38831, 0.6f, 1.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // Eye and look are read on every tick, so the inhale and the strike follow her current
            // aim.
            class_243 eye = rt.p.method_33571();
            class_243 look = rt.look();
            // swirling maw particles during the inhale
            if (t < 8 && t % 2 == 0) {
                for (int i = 0; i < 6; i++) {
                    // Six points at offsets of (i - 2.5) * 12, from -30 to 30 in steps of 12, at
                    // distances of 3.0, 4.5 or 6.0 chosen by i % 3.
                    double yaw = (i - 2.5) * 12.0;
                    class_243 p = eye.method_1019(Shots.spread(look, yaw, i % 2 == 0 ? 6 : -6).method_1021(3.0 + (i % 3) * 1.5));
                    rt.level().method_14199(class_2398.field_11214, p.field_1352, p.field_1351, p.field_1350,
                            2, 0.2, 0.2, 0.2, 0.4);
                }
            }
            if (t == 8) {
                // strike: everything in the cone
                int erased = 0;
                // Candidates come from a 4.2 sphere centred 3.5 ahead, and inCone then keeps only
                // those within 35 degrees and 7.5 blocks of the eye.
                for (var pr : Shots.enemyProjectiles(rt.level(), rt.p,
                        eye.method_1019(look.method_1021(3.5)), 4.2)) {
                    if (!Cream.inCone(eye, look, pr.method_19538(), 7.5, 35)) continue;
                    rt.level().method_14199(VOID_DUST, pr.method_23317(), pr.method_23318(), pr.method_23321(),
                            6, 0.15, 0.15, 0.15, 0.01);
                    pr.method_31472();   // blacked out: vanished, never detonates
                    erased++;
                }
                if (erased > 0) rt.addResource(8f * erased);
                // strings eaten, but not her own
                for (var l : LineEntity.near(rt.level(), eye,
                        eye.method_1019(look.method_1021(7.0)), 1.5)) {
                    if (l.ownerId() != rt.p.method_5628()) l.strike(rt.p, 1024);
                }
                // walls along the cone crumble (sand swallowed whole)
                for (int i = 2; i <= 7; i += 2) {
                    // Erase points at 2, 4 and 6 blocks along the look, each of radius 1.0, clear
                    // constructs, figures and fire along the cone. They pay 8 for any projectile
                    // they find there.
                    Cream.eraseAround(rt, eye.method_1019(look.method_1021(i)), 1.0, 8f);
                }
                // living things: dragged toward the maw
                boolean any = erased > 0;
                for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, eye, look, 7.0, 1.2)) {
                    class_243 toMe = rt.p.method_19538().method_1020(e.method_19538());
                    Hit h = Hit.of(rt.p, e, 1.5f).stun(6).dir(toMe);
                    // don't drag them over a drop or into hazards
                    if (Cream.safePull(rt.level(), e, toMe, 2.5)) h.push(2.5, 0.1);
                    if (Combat.hit(h)) any = true;
                }
                rt.anim(17);
                rt.sound(class_3417.field_14706, 1.0f, 0.4f);
                // Nothing erased and no hit landed: 8 extra ticks of recovery.
                if (!any) rt.recover(8);
            }
            return t < 14;
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Emerge" : name;
        }
    }

    /** Mouth of the Void - a delayed bite from the floor up to 8 blocks ahead: stun and erasure. */
    static final class MouthOfTheVoid extends Move {
        MouthOfTheVoid() {
            super("Mouth of the Void", 110);
            stamina = 8f;
            info = "Open a void mouth on the floor up to 8 blocks ahead: a dark ring warns for 14 ticks, then it snaps - 3 dmg + 12 stun within 1.6 blocks, and erases projectiles, strings, sand walls and fire there. In the void: Emerge";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            return Cream.emergePress(rt);
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_243 eye = rt.p.method_33571();
            // Aims up to 8 blocks. When the ray result has the checked type, the point 6 blocks
            // along her flat look is used instead of the ray's hit point.
            var r = Hitbox.blockRay(rt.level(), eye, rt.look(), 8.0, rt.p);
            class_243 at = r.method_17783() == class_239.class_240.field_1333
                    ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(6.0)) : r.method_17784();
            // plant it on the floor
            class_243 ground = Hitbox.blockHit(rt.level(), at.method_1031(0, 0.5, 0), new class_243(0, -1, 0), 5.0, rt.p);
            // The point is dropped onto the first surface within 5 blocks below a spot half a
            // block above it. If none is found, the raw point is kept.
            if (ground != null) at = ground;
            s.biteAt = at;
            // Stored in State rather than in action data, so Cream.tick fires it 14 ticks later
            // even after this 6-tick action ends or another move starts.
            s.biteFireAt = rt.now() + 14;
            rt.anim(11);
            rt.soundAt(at, class_3417.field_14908, 1.2f, 0.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            return t < 6;
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Emerge" : name;
        }
    }

    /** Vanish - a defensive half-sink into the void: hits are softened, one soaked hit pays meter. */
    static final class Vanish extends Move {
        Vanish() {
            super("Vanish", 100);
            resourceCost = 15f;
            info = "15 Void: for 10 ticks you half-sink into the void - hits (not ultimates) deal 50% and cause no stun or knockback. Something hit you: +10 Void, 4 ticks recovery. Whiff = 14 ticks recovery. In the void: Emerge";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            return Cream.emergePress(rt);
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Checks the 15 that start spends.
            if (rt.resource < 15f) {
                rt.deny("Needs 15 Void");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            rt.spendResource(15f);
            // The window covers ticks now to now + 9; tick then settles recovery at t == 11.
            s.vanishUntil = rt.now() + 10;
            s.vanishNegated = false;
            // Lasts 11 ticks, one past the soak window.
            rt.p.method_6092(new class_1293(class_1294.field_5905, 11, 0, false, false, false));
            rt.anim(16);
            rt.sound(class_3417.field_14879, 0.6f, 0.5f);
            Cream.ring(rt.level(), VOID_DUST, rt.p.method_19538().method_1031(0, 0.15, 0), 1.2, 12);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            // At t == 11, recovery is 4 ticks if a hit was soaked or 14 after a whiff. The effect
            // is removed only outside the void, where applyVoidEffects does not manage it.
            if (t == 11) {
                rt.recover(s.vanishNegated ? 4 : 14);
                if (!s.inVoid) rt.p.method_6016(class_1294.field_5905);
            }
            // True through t == 10, so t == 11 is the last tick call.
            return t <= 10;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            // Closing the window here means that an interrupted Vanish stops softening hits at
            // once.
            s.vanishUntil = 0;
            if (!s.inVoid) rt.p.method_6016(class_1294.field_5905);
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Emerge" : name;
        }
    }

    /** Void Step - a flat dash; in the void, a held surge toward the look point. */
    static final class VoidStep extends Move {
        VoidStep() {
            super("Void Step", 70);
            stamina = 10f;
            input = "tap / hold in void";
            info = "Dash 5 blocks. In the void (hold): Void Surge - the sphere rushes up to 9 blocks wherever you look, up or down, erasing on contact";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            State s = (State) rt.st();
            // Chosen once at start: a surge if she is submerged now. tick still ends the surge
            // early if she surfaces mid-way.
            if (s.inVoid) {
                // surge: rush to the look point (stopping short of walls) over up to 12 ticks
                d.flag = true;   // surge in progress
                class_243 eye = rt.p.method_33571();
                var wall = Hitbox.blockHit(rt.level(), eye, rt.look(), 9.0, rt.p);
                // Stops 0.8 short of any wall, but never less than 1.6 from the eye. Example: a
                // wall 5 blocks away gives 4.2; a wall 2 blocks away gives max(1.6, 1.2) = 1.6.
                double dist = wall == null ? 9.0 : Math.max(1.6, eye.method_1022(wall) - 0.8);
                // The target is lowered by 0.6, and tick compares it with a point 1.0 above her
                // feet.
                d.point = eye.method_1019(rt.look().method_1021(dist)).method_1023(0, 0.6, 0);
                rt.motion(3, d.point, 1.0, 12);
                rt.sound(class_3417.field_14669, 0.4f, 2.0f);
            } else {
                // flat dash
                rt.motion(1, class_243.field_1353, 1.0, 5);
                rt.sound(class_3417.field_14879, 0.5f, 1.4f);
                Cream.ring(rt.level(), VOID_DUST, rt.p.method_19538().method_1031(0, 0.15, 0), 1.0, 8);
            }
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // The flat dash simply runs until t reaches 6.
            if (!d.flag) return t < 6;
            // surge: only while still submerged
            if (!Cream.inVoid(rt)) return false;
            // early release on the same key
            if (t > 2 && !rt.isHeld(rt.actionSlot.key)) return false;
            // Arrival ends the surge: it stops when the target is within 1.5 of the point 1.0
            // above her feet. The key check above only applies after t == 2, so a quick tap still
            // surges for a few ticks.
            if (d.point != null
                    && d.point.method_1022(rt.p.method_19538().method_1031(0, 1.0, 0)) < 1.5) return false;
            // no fall damage from the surge
            rt.p.field_6017 = 0;
            return t < 12;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // Motion is stopped only for a surge; fall distance is reset after either form.
            if (ActionData.of(rt).flag) rt.stopMotion();
            rt.p.field_6017 = 0;
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Void Surge" : name;
        }
    }

    /** Into the Void - telegraphed charge; mid-charge she is made of dark and untouchable. */
    static final class IntoTheVoid extends Move {
        /**
         * TELEGRAPH and CHARGE split the action into ticks 0 to 17 (lane warning) and 18 to 27
         * (charge), ending at t == 28. LANE is the length the warning marks out.
         */
        static final int TELEGRAPH = 18;
        static final int CHARGE = 10;
        static final double LANE = 14.0;

        IntoTheVoid() {
            super("Into the Void", 800);
            resourceCost = 50f;
            info = "50 Void: an 18-tick telegraph marks a dark lane 14 blocks long, then the void charges down it in 10 ticks, untouchable: 7 dmg unblockable + 20 stun + Slowness to anyone in the lane, and erases everything in it. Ends in a 20-tick emerge";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 50f) {
                rt.deny("Needs 50 Void");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Origin and direction are fixed at start, so the warned lane never follows her later
            // aim.
            ActionData d = ActionData.reset(rt);
            rt.spendResource(50f);
            d.point = rt.p.method_19538();
            d.dir = rt.flatLook();
            rt.anim(16);
            rt.windup(TELEGRAPH);
            rt.sound(class_3417.field_38831, 1.6f, 0.5f);
            rt.sound(class_3417.field_14669, 0.8f, 0.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = (State) rt.st();

            if (t < TELEGRAPH) {
                // the lane telegraph
                if (t % 2 == 0) {
                    // Marks the lane every block from 2 to 14, which is 13 points, plus a burst at
                    // the far end.
                    for (double i = 2; i <= LANE; i += 1.0) {
                        class_243 p = d.point.method_1019(d.dir.method_1021(i));
                        rt.level().method_14199(VOID_DUST, p.field_1352, p.field_1351 + 0.12,
                                p.field_1350, 2, 0.5, 0.02, 0.5, 0.0);
                    }
                    class_243 end = d.point.method_1019(d.dir.method_1021(LANE));
                    rt.level().method_14199(class_2398.field_23190, end.field_1352, end.field_1351 + 0.5,
                            end.field_1350, 6, 0.4, 0.4, 0.4, 0.02);
                }
                return true;
            }
            if (t == TELEGRAPH) {
                // gone: untouchable charge begins
                s.charging = true;
                // charging is set before she submerges, so Cream.tick neither drains nor touches
                // during the charge, and onIncoming swallows every hit. enterVoid also resets
                // touches and drops any tether.
                if (!s.inVoid) Cream.enterVoid(rt);
                // d.obj carries the previous position from tick to tick, so each tick can sweep
                // the segment travelled since the last one.
                d.obj = rt.p.method_19538();
                rt.sound(class_3417.field_14671, 0.8f, 1.6f);
            }
            // Each charge tick moves her 1.35 per tick along the fixed direction. The vertical
            // speed is min(0, current), so she can fall but never rise.
            if (t >= TELEGRAPH && t < TELEGRAPH + CHARGE) {
                // ride the lane
                rt.velocity(new class_243(d.dir.field_1352 * 1.35, Math.min(0, rt.p.method_18798().field_1351),
                        d.dir.field_1350 * 1.35));
                class_243 prev = d.obj instanceof class_243 v ? v : rt.p.method_19538();
                class_243 now = rt.p.method_19538();
                d.obj = now;
                class_243 seg = now.method_1020(prev);
                class_243 from = prev.method_1031(0, 0.9, 0);
                // A sphere at her current position plus a capsule over the segment since the last
                // tick, padded by 0.4, so fast movement cannot skip past a target.
                var hits = new ArrayList<>(Hitbox.sphere(rt.level(), rt.p,
                        now.method_1031(0, 0.9, 0), 1.6));
                if (seg.method_1027() > 1e-4) {
                    hits.addAll(Hitbox.capsule(rt.level(), rt.p, from, seg, seg.method_1033() + 0.4, 1.6));
                }
                for (var e : hits) {
                    // hitIds lets each entity be hit once per charge, even though the sphere and
                    // capsule lists can both contain it.
                    if (!d.hitIds.add(e.method_5628())) continue;
                    Hit h = Hit.of(rt.p, e, 7.0f).stun(20).push(1.5, 0.4)
                            .flags(80);
                    h.origin = now;
                    // A landed hit also applies the strongest slow, 0.3 for 60 ticks.
                    if (Combat.hit(h)) Cream.slow(rt, e, 0.3f, 60);
                    rt.level().method_14199(VOID_DUST, e.method_23317(), e.method_23318() + 1, e.method_23321(),
                            30, 0.4, 0.6, 0.4, 0.04);
                }
                Cream.eraseAround(rt, now.method_1031(0, 0.9, 0), 1.8, 3f);
                Cream.ring(rt.level(), VOID_DUST, now.method_1031(0, 0.12, 0), 1.3, 10);
                if (t % 3 == 0) rt.sound(class_3417.field_28081, 1.2f, 0.4f);
                return true;
            }
            // spent: surface
            s.charging = false;
            rt.stopMotion();
            // 20 ticks of recovery and a 20-tick punish window.
            Cream.exitVoid(rt, 20);
            return false;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            // Interrupted mid-charge, she surfaces with the same 20-tick recovery. Interrupted
            // during the warning, she gets 25 of the 50 back.
            if (interrupted) {
                boolean wasCharging = s.charging;
                s.charging = false;
                if (wasCharging) Cream.exitVoid(rt, 20);
                else rt.addResource(25f);   // refund a cancelled telegraph
            }
        }
    }

    // =============================================================== the NPC gameplan

    @Override
    public Playbook playbook() {
        // Every option checks !inVoid, so the table only acts on the surface. While submerged, the
        // custom hook npcVoid decides instead.
        return new Playbook("Void ambusher: swallow in from 5+ blocks, steer by peeks and walk to where it last saw them (never tracking unseen positions), surge through them for two erasure touches and emerge beside them into chops; out of the void, Devour pulls zoners in, the Mouth bites where they stand, Guillotine crushes guards and links into Into the Void down the lane; Vanish soaks combos")
                .range(3.0).mobility(0.6f)
                // counters: Vanish an incoming attack, Devour an incoming shot
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> !inVoid(c.rt) && c.meter() >= 15f
                        && (c.incomingMelee() || c.incomingProjectile())).note("vanish"))
                .opt(Opt.tap(Slot.SPECIAL_1).counter().when(c -> !inVoid(c.rt)
                        && c.incomingProjectile() && c.dist > 4).note("devour the shot"))
                .opt(Opt.tap(Slot.JAB).range(0, 3.2).weight(2).when(c -> !inVoid(c.rt)))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.4).weight(5).when(c -> !inVoid(c.rt)
                        && (c.targetGuarding() || c.targetBusy() || c.targetStunned())).note("guillotine"))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.4).weight(3).after(Slot.JAB, 12).when(c -> !inVoid(c.rt)
                        && !c.ready(Slot.JAB)))
                .opt(Opt.tap(Slot.SPECIAL_1).range(3.5, 7).weight(3).when(c -> !inVoid(c.rt)).note("devour pull"))
                .opt(Opt.tap(Slot.JAB).range(0, 3.2).weight(4).only(Slot.SPECIAL_1, 16).when(c -> !inVoid(c.rt)
                        && c.landedSinceLast()))
                .opt(Opt.tap(Slot.SPECIAL_2).range(3, 8).feet().lead(0.55).weight(2).when(c -> !inVoid(c.rt))
                        .note("mouth where they walk"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(2, 8).feet().weight(5).when(c -> !inVoid(c.rt)
                        && c.targetLockedFor(14)).note("mouth under the held"))
                .opt(Opt.tap(Slot.SIGNATURE).range(5, 14).weight(3).when(c -> !inVoid(c.rt)
                        && c.meter() >= 45f && !c.threatened()).note("swallow in"))
                .opt(Opt.tap(Slot.MOBILITY).range(5, 10).gapClose().when(c -> !inVoid(c.rt)))
                .opt(Opt.tap(Slot.MOBILITY).escape().when(c -> !inVoid(c.rt)))
                .opt(Opt.tap(Slot.ULTIMATE).range(2.5, 13).weight(12).only(Slot.HEAVY, 18).when(c -> !inVoid(c.rt)
                        && c.landedSinceLast()).note("guillotine into the lane"))
                .opt(Opt.tap(Slot.ULTIMATE).range(2.5, 13).weight(10).when(c -> !inVoid(c.rt)
                        && c.targetLockedFor(18)))
                .custom(Cream::npcVoid);
    }

    /** submerged stalking brain: drift toward the last GENUINE sighting of the target,
     *  two touches, emerge when they are open or the meter runs low */
    private static boolean npcVoid(Ctx c) {
        // Returning false while surfaced or charging leaves the choice to the option table, and
        // resetting creamIn marks the next entry as new.
        State s = (State) c.st();
        if (!s.inVoid || s.charging) {
            c.memInt("creamIn", 0);
            return false;
        }
        int now = c.now;
        // The entry tick and every peek tick count as a sighting. Between them, nothing updates
        // creamSeen, so the target is tracked only for 24 ticks after each sighting.
        if (c.memInt("creamIn") == 0 || now < s.peekUntil) {
            c.memInt("creamIn", 1);
            c.memInt("creamSeen", now);
        }
        // REAL sight only - the entry and peeks: no tracking through the dark
        boolean sighted = now - c.memInt("creamSeen") <= 24;
        // While sighted, the target's position is refreshed. Afterwards creamPos freezes, and the
        // code walks to that frozen point.
        if (sighted) c.mem.put("creamPos", c.target.method_19538());
        class_243 last = c.mem.get("creamPos") instanceof class_243 v ? v : c.target.method_19538();
        double toLast = c.me.method_19538().method_1022(last);
        int[] t = s.touches.get(c.target.method_5628());
        // spent means this target's two touches for the visit are used up; a target never touched
        // has no entry and is not spent.
        boolean spent = t != null && t[0] >= MAX_TOUCHES;
        // touches spent and they're open (or the meter is low): emerge next to them
        if (sighted && c.dist < 3.2 && (spent && (c.targetBusy() || c.targetStunned()
                || (t != null && now - t[1] < 4)) || c.meter() < 10f)) {
            // Reached when the target is sighted, under 3.2 away, and either the meter is below 10
            // or the touches are spent and the target is busy, stunned or was touched within the
            // last 4 ticks. The jab press emerges.
            c.tap(Slot.JAB);   // emerge
            return true;
        }
        if (c.meter() < 5f) {   // nearly out of Void
            // Below 5 meter she emerges wherever she is, with no need for a sighting.
            c.tap(Slot.JAB);
            return true;
        }
        if (!sighted) {
            // lost sight: peek when ready (far off or long unseen), otherwise walk to the last known position
            if (now >= s.peekReadyAt && (c.dist > 5.0 || now - c.memInt("creamSeen") > 40)) {
                // The signature follow-up is the peek, taken when the target is over 5 away or has
                // gone unseen for more than 40 ticks.
                c.followUp(Slot.SIGNATURE);
                return true;
            }
            c.goTo(last, 6);
            return true;
        }
        if (spent) {
            // With the touches spent, she keeps 1.5 to 3.0 blocks from the target and waits for an
            // opening.
            c.wantRange(1.5, 3.0, 8);   // hover close until an opening
            return true;
        }
        if (toLast >= 3 && toLast <= 9 && c.ready(Slot.MOBILITY)) {
            // surge at where they were last seen
            c.holdAt(Slot.MOBILITY, 10, last.method_1031(0, 1, 0));
            // A surge is used only when the last known point is 3 to 9 blocks away, which matches
            // the surge's 9-block reach; it aims 1 block above that point.
            return true;
        }
        c.goTo(last, 6);
        return true;
    }
}
