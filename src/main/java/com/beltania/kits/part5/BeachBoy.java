/*
 * Runs a fishing-line stand kit as a per-runtime state machine kept in State and reached through
 * rt.st(). Cast and Organ Hook's quick cast put the hook into FLYING, and stepHook moves it one
 * segment at a time. A miss leaves the hook in LURK, and a bite puts it in HOOKED with a
 * Status.Tether, while retract is the one path back to NONE. tick advances whichever phase is
 * active every game tick and also drains Tension and runs Heartbeat pulses. Blows on the angler
 * (onIncoming, onDamaged) and on the line (the struckLine listener) feed back into the same state.
 */
package com.beltania.kits.part5;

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
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;

import org.joml.Vector3f;

/**
 * Beach Boy: a line angler. Cast flies the hook through walls; a hooked foe is
 * held on a Status.Tether (13 blocks) and blows on the line are passed down to
 * them. Tension builds only while someone is hooked. A real hit on the angler
 * drops the rod and frees the foe.
 */
public class BeachBoy extends StandKit {
    /**
     * One colour is used for the persistent hook line and for the short lash lines of Line Whip
     * and Through the Wall, so all of them look alike.
     */
    static final int LINE_COLOR = -1641729;
    /**
     * HOOK is the particle used for the hook trail, bite bursts, the lurk bob, the Jerk telegraph
     * and the Cast Back trail; SINKER is used only by the sinker arc and its landing.
     */
    static final class_2390 HOOK = new class_2390(new Vector3f(0.85f, 0.9f, 0.95f), 0.8f);
    static final class_2390 SINKER = new class_2390(new Vector3f(0.35f, 0.38f, 0.42f), 1.2f);

    /**
     * Only retract sets the phase back to NONE after a cast. hudFlags reports HOOKED as bit 1 and
     * FLYING or LURK as bit 2.
     */
    static final int NONE = 0, FLYING = 1, LURK = 2, HOOKED = 3;
    /**
     * stepHook stops the hook once travelled reaches CAST_RANGE. At Cast's 1.5 blocks per tick
     * that takes 12 ticks. LINE_MAX is the tether length given to a hooked foe.
     */
    static final double CAST_SPEED = 1.5, CAST_RANGE = 18.0, LINE_MAX = 13.0;
    /**
     * Tick counts: a bite holds for HOOK_LIFE ticks, and a lurking hook expires after LURK_LIFE
     * ticks and cannot bite until LURK_ARM ticks have passed.
     */
    static final int HOOK_LIFE = 60, LURK_LIFE = 200, LURK_ARM = 10;
    /**
     * onDamaged drops the rod for any single blow of at least this much damage, or for any
     * positive damage while diving.
     */
    static final float DROP_AT = 2.5f;

    /**
     * Tag keys for Tags.show and Tags.clear. retract clears K_HOOK, K_CALL and K_JERK on the
     * hooked foe, and onRemove clears K_RES on the angler.
     */
    static final String K_HOOK = "bb_hook", K_RES = "bb_res", K_PULSE = "bb_pulse",
            K_CALL = "bb_call", K_JERK = "bb_jerk";
    /**
     * The Jerk lands this many ticks after it is pressed, while its JERK! tag is shown for 9
     * ticks, so the tag is still up when the hit comes.
     */
    static final int JERK_WINDUP = 7;

    /**
     * Mutable hook state shared by the kit and every move. hookPos and hookDir matter in FLYING
     * and LURK; hooked, hookedAt and hookedUntil matter only in HOOKED.
     */
    static final class State {
        int phase = NONE;
        class_243 hookPos, hookDir;
        double travelled;
        int lurkArmAt, lurkUntil;
        LineEntity line;
        class_1309 hooked;
        /**
         * The timestamps start at -1000, so the 10-tick throttle in struckLine and the 60-tick
         * decay delay in tick are already satisfied on the first check.
         */
        int hookedAt, hookedUntil, lastFeedback = -1000, lastTension = -1000,
                slackUntil, reelReadyAt, heartbeatUntil;
        /**
         * Entities that were given a PULSE tag, kept so their tags can be blanked when Heartbeat
         * ends or the kit is removed.
         */
        final List<class_1309> pulsed = new ArrayList<>();
        /**
         * True only while Organ Hook's dive runs. It makes any blow on the line or the angler tear
         * the hook out.
         */
        boolean diving;
    }

    /**
     * Sets the kit's presentation values and binds one Move to each slot. The moves themselves
     * keep no hook state; they all use State.
     */
    public BeachBoy() {
        super("beach_boy", "Beach Boy");
        rig = RigFamily.OBJECT; heldGrip = new float[]{0, 15, 0, 0.7f};
        modelScale = 1.0f;
        palette = new int[]{4091816, 1976888, 15130832, 12577023};
        resourceName = "Tension";
        resourceColor = -7351297;
        resourceHow = "Tension builds only with someone on the hook: +15 when it bites, +3/s while they're hooked (+3/s more while they fight it from over 8 blocks away), +6 each time a blow on the line is passed down to them, +4 per hit. "
                + "It slackens to the reserve line (20) when nobody is hooked. Jerk costs 20, Organ Hook 60.";
        reserveLine = 0.20f;
        role = "Line angler / through-wall catcher";
        canonStats = "CBBCCA";
        user = "Pesci"; part = 5;
        plan = "Cast through walls, hook them, then play the line - reel, jerk, and let every blow on the line land on them - while staying out of reach, because a real hit makes you drop the rod.";
        set(Slot.JAB, new LineWhip());
        set(Slot.HEAVY, new JerkOrSinker());
        set(Slot.SIGNATURE, new Cast());
        set(Slot.SPECIAL_1, new ThroughTheWall());
        set(Slot.SPECIAL_2, new Heartbeat());
        set(Slot.DEFENSIVE, new SlackLine());
        set(Slot.MOBILITY, new CastBack());
        set(Slot.ULTIMATE, new OrganHook());
    }

    /**
     * Each call returns a fresh State. Every other method gets it back through rt.st() and a cast
     * to State.
     */
    @Override public Object newState() { return new State(); }
    @Override public float startResource() { return 20f; }

    /**
     * Returns null unless hooked() holds, so callers never get a target while the hook is flying,
     * lurking or has lost its line.
     */
    public static class_1309 hookedFoe(StandRuntime rt) {
        return hooked(rt) ? ((State) rt.st()).hooked : null;
    }

    static boolean hooked(StandRuntime rt) {
        State s = (State) rt.st();
        // All four conditions must hold. Checking the line as well means that if the line is lost
        // between ticks, moves already act unhooked before tick gets to clean up.
        return s.phase == HOOKED && s.hooked != null && s.line != null && !s.line.method_31481();
    }

    /** Tension from the fight. */
    static void tension(StandRuntime rt, float amount) {
        // Stamps lastTension as well as adding resource, which holds off tick's drain for 60 ticks
        // after any gain.
        rt.addResource(amount);
        ((State) rt.st()).lastTension = rt.now();
    }

    /**
     * Builds the persistent hook line. It is anchored on the angler and starts 0.6 blocks along
     * the look direction, and every strike on it is routed into struckLine with the striker and
     * the blow's tags.
     */
    static LineEntity newLine(StandRuntime rt) {
        LineEntity l = Shots.line(rt, 0, LINE_COLOR);
        l.startAt(rt.p, 1.25f).endAt(rt.p.method_33571().method_1019(rt.look().method_1021(0.6)));
        l.hp = 99;
        l.listener = (line, by, tags) -> struckLine(rt, by, tags);
        Shots.addLine(rt, l);
        return l;
    }

    /** A hit on the line: the hooked foe takes a small hit through it. */
    static void struckLine(StandRuntime rt, class_1309 by, int tags) {
        // Checks run in a fixed order: not hooked, ignore; diving, tear out; struck by the hooked
        // foe, ignore; throttle. For example, strikes at ticks 100, 105 and 110 pass down at 100
        // and 110 only.
        State s = (State) rt.st();
        if (!hooked(rt)) return;
        if (s.diving) {
            // Any blow on the line during the dive = the hook tears out.
            retract(rt, "LINE STRUCK: HOOK SHAKEN");
            BatchDUtil.extendCooldown(rt, Slot.SIGNATURE, 40);
            rt.soundAt(rt.p.method_19538(), class_3417.field_15075, 0.8f, 1.6f);
            return;
        }
        int now = rt.now();
        class_1309 t = s.hooked;
        if (by == t) return;                       // they strike the line themselves: nothing passes
        if (now - s.lastFeedback < 10) return;     // rapid strikes: at most one pass-down per 0.5 s
        s.lastFeedback = now;
        // If any bit of 0x404 is set in the striking blow's tags, the passed-down damage rises
        // from 1.0 to 1.5.
        float dmg = ((tags & 0x404) != 0) ? 1.5f : 1.0f;
        Hit h = Hit.of(rt.p, t, dmg).via(s.line).stun(4).flags(144);
        // The origin is set at the target itself, so the passed-down blow comes from where they
        // stand rather than from the angler.
        h.origin = t.method_19538();
        // Tension, the tag and the effects follow only when Combat.hit reports that the blow
        // landed.
        if (Combat.hit(h)) {
            tension(rt, 6f);
            Tags.show(t, K_RES, "THE LINE PASSED IT ON", -8599297, 20);
            class_243 from = s.line.start(), to = s.line.end();
            // Nine particles, at fractions 0, 1/8 up to 8/8, so both ends of the line are
            // included.
            for (int i = 0; i <= 8; i++) {
                class_243 q = from.method_35590(to, i / 8.0);
                rt.level().method_14199(class_2398.field_29644, q.field_1352, q.field_1351, q.field_1350, 1, 0.02, 0.02, 0.02, 0);
            }
            rt.soundAt(t.method_19538(), class_3417.field_15093, 1.2f, 0.6f);
        }
    }

    /** Retract the hook from wherever it is. */
    static void retract(StandRuntime rt, String why) {
        // Can be called in any phase, including NONE, because every step guards against null.
        // hookDir and travelled are left as they are, since both casts set them again before
        // entering FLYING.
        State s = (State) rt.st();
        if (s.hooked != null) {
            Status st = Status.peek(s.hooked);
            if (st != null) {
                // The tether is cleared only when its lineId matches this line, so a tether from
                // another source stays. heldUntil is zeroed regardless.
                if (st.tether != null && s.line != null && st.tether.lineId == s.line.method_5628()) st.tether = null;
                st.heldUntil = 0;
            }
            Tags.clear(s.hooked, K_HOOK);
            Tags.clear(s.hooked, K_CALL);
            Tags.clear(s.hooked, K_JERK);
            // The freeing message appears only when a reason is given and the foe still passes
            // method_5805.
            if (why != null && s.hooked.method_5805()) Tags.show(s.hooked, K_RES, why, -8585348, 25);
        }
        if (s.line != null && !s.line.method_31481()) s.line.method_31472();
        s.line = null;
        s.hooked = null;
        s.phase = NONE;
        s.hookPos = null;
        s.diving = false;
    }

    /** The hook bites this target. */
    static boolean bite(StandRuntime rt, class_1309 e, class_243 at) {
        // The line must exist before the hit because the hit is routed through it. It is checked
        // again before being attached to the target. Returns false when the hit fails or the
        // target no longer passes method_5805, and the caller then lurks or retracts.
        State s = (State) rt.st();
        if (s.line == null || s.line.method_31481()) s.line = newLine(rt);
        Hit h = Hit.of(rt.p, e, 0.6f).via(s.line).stun(6).flags(34);
        h.origin = at;
        if (Combat.hit(h) && e.method_5805()) {
            int now = rt.now();
            s.phase = HOOKED;
            s.hooked = e;
            s.hookedAt = now;
            s.hookedUntil = now + HOOK_LIFE;
            // Once hooked, the hook rides the target, so hookPos is cleared and the line end
            // follows the entity at 0.6 of its height.
            s.hookPos = null;
            if (s.line == null || s.line.method_31481()) s.line = newLine(rt);
            if (s.line == null) return false;
            s.line.endAt(e, e.method_17682() * 0.6f);
            // The tether stores the line's id so that retract and tick can tell it apart from
            // other tethers.
            Status.of(e).tether = new Status.Tether(rt.p, LINE_MAX, s.line.method_5628());
            tension(rt, 15f);
            Tags.show(e, K_HOOK, "HOOKED " + BatchDUtil.secs(HOOK_LIFE), -8599297, 15);
            BatchDUtil.tell(e, "Hooked! Blows on the line hurt you. Hit the angler to make them drop the rod, or Resolve Burst.");
            rt.soundAt(e.method_19538(), class_3417.field_14660, 1.4f, 1.2f);
            rt.level().method_14199(HOOK, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 15,
                    0.3, 0.4, 0.3, 0.02);
            return true;
        }
        return false;
    }

    /** Step the in-flight hook one segment. Returns false when the phase changed. */
    static boolean stepHook(StandRuntime rt, class_243 from, class_243 dir, double step, boolean lurkOnMiss) {
        // Moves the hook from `from` by dir×step. Returns true only while it is still flying;
        // every other outcome has already set a new phase. Cast passes lurkOnMiss=true, while
        // Organ Hook's quick cast passes false, so its misses retract.
        State s = (State) rt.st();
        class_3218 level = rt.level();
        class_243 to = from.method_1019(dir.method_1021(step));
        // Solid blocks stop it unless the hook can phase through them.
        for (int i = 1; i <= 3; i++) {
            // Three samples at 1/3, 2/3 and the end of the segment. With a step of 1.5 these are
            // at 0.5, 1.0 and 1.5. A block that Hitbox.canPhase refuses stops the hook at `from`,
            // the last position that was clear.
            class_243 q = from.method_35590(to, i / 3.0);
            class_2338 bp = class_2338.method_49638(q);
            if (!level.method_8320(bp).method_26220(level, bp).method_1110() && !Hitbox.canPhase(level, bp)) {
                s.hookPos = from;
                if (lurkOnMiss) lurk(rt); else retract(rt, null);
                return false;
            }
        }
        // The nearest valid foe touched by this segment.
        class_238 sweep = new class_238(from, to).method_1014(0.8);
        // Among valid entities in the swept box, SandFigureEntity is skipped, and of those the
        // segment touches, the one with the smallest method_1025 value from the segment start is
        // chosen.
        class_1309 hit = null;
        double best = Double.MAX_VALUE;
        for (class_1309 e : level.method_8390(class_1309.class, sweep, e -> Hitbox.valid(rt.p, e))) {
            if (e instanceof SandFigureEntity) continue;
            if (!Hitbox.segmentTouches(e.method_5829().method_1014(0.25), from, to, 0.25)) continue;
            double d = e.method_19538().method_1025(from);
            if (d < best) { best = d; hit = e; }
        }
        s.hookPos = to;
        s.travelled += step;
        if (s.line != null && !s.line.method_31481()) s.line.endAt(to);
        level.method_14199(HOOK, to.field_1352, to.field_1351, to.field_1350, 2, 0.05, 0.05, 0.05, 0);
        if (hit != null) {
            // A failed bite still ends the flight. The hook lurks or retracts at `to`, the
            // position it has reached.
            if (!bite(rt, hit, to)) {
                if (lurkOnMiss) lurk(rt); else retract(rt, null);
            }
            return false;
        }
        // The range is checked after moving, so the last segment can end slightly past CAST_RANGE.
        if (s.travelled >= CAST_RANGE) {
            if (lurkOnMiss) lurk(rt); else retract(rt, null);
            return false;
        }
        return true;
    }

    /** The cast whiffed: the hook waits where it stopped and bites anyone who comes near. */
    static void lurk(StandRuntime rt) {
        // Refuses to wait, and retracts instead, when any valid entity is already inside the
        // 4-block cube around the stop point. Otherwise it arms after LURK_ARM ticks and expires
        // after LURK_LIFE ticks.
        State s = (State) rt.st();
        if (s.hookPos == null) { retract(rt, null); return; }
        if (!rt.level().method_8390(class_1309.class, new class_238(s.hookPos, s.hookPos).method_1014(2.0),
                e -> Hitbox.valid(rt.p, e)).isEmpty()) { retract(rt, null); return; }
        s.phase = LURK;
        s.lurkArmAt = rt.now() + LURK_ARM;
        s.lurkUntil = rt.now() + LURK_LIFE;
        rt.soundAt(s.hookPos, class_3417.field_14596, 0.8f, 0.6f);
    }

    /** The angler drops the rod: the hook is retracted and Cast's cooldown lengthens. */
    static void dropRod(StandRuntime rt) {
        // Does nothing in NONE. Otherwise it frees whatever is hooked or in flight, and Cast's
        // cooldown grows by 80 ticks.
        State s = (State) rt.st();
        if (s.phase == NONE) return;
        retract(rt, "ROD DROPPED: FREE");
        BatchDUtil.extendCooldown(rt, Slot.SIGNATURE, 80);
        Tags.show(rt.p, K_RES, "ROD DROPPED", -42406, 25);
        rt.sound(class_3417.field_15075, 0.8f, 1.4f);
    }

    /**
     * JerkOrSinker.label reads bit 1, and Cast.label reads bits 1 and 2.
     */
    @Override public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = 0;
        if (hooked(rt)) f |= 1;
        if (s.phase == FLYING || s.phase == LURK) f |= 2;
        return f;
    }

    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        // A dealt hit adds 4 Tension unless it carries marker 64, 4096 or 128.
        if (!hit.has(64) && !hit.has(4096) && !hit.has(128)) tension(rt, 4f);
    }

    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Acts only while SlackLine is the current action, its window is open and the blow lacks
        // markers 32, 64 and 4096.
        if (rt.action instanceof SlackLine && rt.now() < s.slackUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // The window is used up at once, and the ActionData flag tells SlackLine.tick to end
            // without its whiff recovery.
            s.slackUntil = 0;
            ActionData.of(rt).flag = true;
            // Example: a 5-damage blow is cut to 2.5, and min(2, 2.5) = 2 is passed down. A
            // 3-damage blow passes 1.5.
            float half = hit.damage * 0.5f;
            hit.damage -= half;
            hit.stun = Math.min(hit.stun, 6);
            rt.sound(class_3417.field_15093, 1.2f, 1.4f);
            if (hooked(rt)) {
                // Up to 2 of the absorbed half is passed down the line to the hooked foe.
                class_1309 t = s.hooked;
                float pass = Math.min(2f, half);
                // The pass-down waits one tick and is dropped if the hook was lost or moved to
                // another target in the meantime.
                rt.schedule(1, () -> {
                    if (!hooked(rt) || s.hooked != t) return;
                    Hit h = Hit.of(rt.p, t, pass).via(s.line).stun(6).flags(144);
                    h.origin = t.method_19538();
                    if (Combat.hit(h)) Tags.show(t, K_RES, "PASSED DOWN THE LINE", -8599297, 20);
                });
            } else {
                // Nobody hooked: hop away from the blow if the landing is safe.
                class_243 away = hit.origin == null ? rt.flatLook().method_1021(-1)
                        : rt.p.method_19538().method_1020(hit.origin).method_18805(1, 0, 1);
                // Without a hit origin, the hop goes backward from the flat look direction. The
                // hop happens only if the point 2 blocks out passes BatchDUtil.safeGround, and it
                // sets 0.5 horizontal and 0.2 vertical velocity.
                if (away.method_1027() > 1e-4 && BatchDUtil.safeGround(rt.level(),
                        rt.p.method_19538().method_1019(away.method_1029().method_1021(2.0)))) {
                    class_243 v = away.method_1029().method_1021(0.5);
                    rt.velocity(new class_243(v.field_1352, 0.2, v.field_1350));
                }
            }
        }
        return false;
    }

    @Override public void onDamaged(StandRuntime rt, float amount) {
        State s = (State) rt.st();
        // Example: a 2.4 blow keeps the rod unless a dive is running; a 2.5 blow always drops it.
        if (amount >= DROP_AT || (s.diving && amount > 0)) dropRod(rt);
    }

    @Override public void tick(StandRuntime rt) {
        // The order matters: line validation runs first, then the phase step, the Tension drain
        // and finally the Heartbeat pulses.
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();
        // Line removed or in another level: drop the hook.
        if (s.line != null && (s.line.method_31481() || s.line.method_37908() != level)) {
            // The line is cleared before retract, so retract does not call method_31472 on a line
            // that is already gone or in another level.
            s.line = null;
            if (s.phase != NONE) retract(rt, null);
        }
        switch (s.phase) {
            case FLYING -> {
                if (s.hookPos == null || s.hookDir == null) { retract(rt, null); break; }
                // The kit's tick, not Cast's tick, moves the hook, so the flight continues after
                // the Cast move itself has ended.
                stepHook(rt, s.hookPos, s.hookDir, 1.5, true);
            }
            case LURK -> {
                // A lurking hook is given up when it expires or when the angler is more than 24
                // blocks away.
                if (now >= s.lurkUntil || s.hookPos == null
                        || s.hookPos.method_1022(rt.p.method_19538()) > 24) {
                    retract(rt, null);
                    break;
                }
                // Before it arms, the hook only sparkles on even ticks and cannot bite.
                if (now < s.lurkArmAt) {
                    if (now % 2 == 0) level.method_14199(HOOK, s.hookPos.field_1352, s.hookPos.field_1351,
                            s.hookPos.field_1350, 1, 0.05, 0.05, 0.05, 0);
                    break;
                }
                // It dangles: a faint bob, and it snags whoever wades by.
                if (now % 12 == 0) {
                    level.method_14199(HOOK, s.hookPos.field_1352, s.hookPos.field_1351, s.hookPos.field_1350,
                            1, 0.02, 0.02, 0.02, 0);
                    level.method_14199(class_2398.field_18306, s.hookPos.field_1352, s.hookPos.field_1351 - 0.1,
                            s.hookPos.field_1350, 1, 0.02, 0, 0.02, 0);
                }
                // The first successful bite ends the scan; failed bites let the loop try the next
                // entity.
                class_238 box = new class_238(s.hookPos, s.hookPos).method_1014(1.3);
                for (class_1309 e : level.method_8390(class_1309.class, box, x -> Hitbox.valid(rt.p, x))) {
                    if (e instanceof SandFigureEntity) continue;
                    if (bite(rt, e, s.hookPos)) break;
                }
            }
            case HOOKED -> {
                class_1309 t = s.hooked;
                // The hook ends on a dead or invalid target, on expiry, on a distance over 22 by
                // method_5739, or on a missing line.
                if (t == null || !BatchDUtil.alive(t, rt) || now >= s.hookedUntil
                        || t.method_5739(rt.p) > 22 || s.line == null) { retract(rt, null); break; }
                Status st = Status.of(t);
                // A Resolve Burst at or after the moment of hooking shakes the hook, and Cast's
                // cooldown grows by 40 ticks.
                if (st.lastBurstAt >= s.hookedAt) {
                    retract(rt, "SHOOK THE HOOK");
                    BatchDUtil.extendCooldown(rt, Slot.SIGNATURE, 40);
                    break;
                }
                // heldUntil is renewed two ticks ahead every tick, so it lapses soon after the
                // hook ends even if retract never clears it.
                st.heldUntil = Math.max(st.heldUntil, now + 2);
                if (st.tether == null) st.tether = new Status.Tether(rt.p, LINE_MAX, s.line.method_5628());
                double dist = t.method_5739(rt.p);
                // The tether stays at 13 unless the pull toward the angler isn't safe;
                // then it stretches to the current distance.
                if (st.tether.lineId == s.line.method_5628()) {
                    class_243 toward = rt.p.method_19538().method_1020(t.method_19538()).method_18805(1, 0, 1);
                    boolean safe = toward.method_1027() < 1e-4 || BatchDUtil.safePath(level, t.method_19538(),
                            t.method_19538().method_1019(toward.method_1029().method_1021(Math.min(2.0, toward.method_1033()))));
                    // The path toward the angler is tested up to 2 blocks. Example: a foe 16
                    // blocks out on an open path is held to 13; if the path fails
                    // BatchDUtil.safePath, the limit becomes 16 so the tether pulls no further.
                    st.tether.maxLength = safe ? LINE_MAX : Math.max(LINE_MAX, dist);
                }
                // 0.15 per tick, which is 3 per second at 20 ticks per second, doubling beyond 8
                // blocks. It bypasses tension() and so stamps lastTension by hand.
                rt.addResource(0.15f + (dist > 8 ? 0.15f : 0f));
                s.lastTension = now;
                // The line goes tight at the Organ Hook threshold or during the dive.
                s.line.setVisualState(rt.resource >= 60f || s.diving ? 4 : 0);
                // Every 10 ticks the countdown tag is refreshed, except during a dive, which uses
                // K_CALL instead, and the target is revealed to the angler.
                if (now % 10 == 0) {
                    if (!s.diving) Tags.show(t, K_HOOK, "HOOKED " + BatchDUtil.secs(s.hookedUntil - now), -8599297, 15);
                    Net.reveal(rt.p, List.of(t), 14);
                }
            }
            default -> {}
        }
        // Tension drains slowly when nobody is on the line.
        if (s.phase != HOOKED && now - s.lastTension > 60) rt.decay(0.1f);
        // Heartbeat pulses: everyone alive within range, with their health.
        if (now < s.heartbeatUntil && now % 10 == 0) {
            // While Heartbeat runs, every 10 ticks each entity within 24 gets a PULSE tag.
            // Example: 7/20 HP is at or below 35% (7 ≤ 7) and takes the alternate colour.
            List<class_1309> seen = new ArrayList<>();
            for (class_1309 e : Hitbox.sphere(level, rt.p, rt.p.method_19538(), 24)) {
                if (e instanceof SandFigureEntity) continue;
                seen.add(e);
                int hp = Math.round(e.method_6032());
                Tags.showTo(rt.p, e, K_PULSE, "PULSE " + hp + "/" + Math.round(e.method_6063()),
                        hp <= e.method_6063() * 0.35f ? -42406 : -8599297, 15);
                if (!s.pulsed.contains(e)) s.pulsed.add(e);
            }
            Net.reveal(rt.p, seen, 14);
        }
        // Once the window has passed, the pulse tags are blanked in one sweep and the list is
        // emptied, so this runs only once.
        if (now >= s.heartbeatUntil && !s.pulsed.isEmpty()) {
            for (class_1309 e : s.pulsed) Tags.showTo(rt.p, e, K_PULSE, "", 0, 0);
            s.pulsed.clear();
        }
    }

    @Override public void onDesummon(StandRuntime rt) { retract(rt, null); }

    /**
     * Unlike tick's sweep, this blanks the pulse tags at once and closes the Heartbeat window, so
     * nothing lingers after removal.
     */
    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        retract(rt, null);
        for (class_1309 e : s.pulsed) Tags.showTo(rt.p, e, K_PULSE, "", 0, 0);
        s.pulsed.clear();
        s.heartbeatUntil = 0;
        Tags.clear(rt.p, K_RES);
    }

    // --- jab -------------------------------------------------------------------

    static final class LineWhip extends ChainJab {
        /**
         * Two lashes with the listed strike values. The visible line drawn in start is only
         * cosmetic.
         */
        LineWhip() {
            super("Line Whip", 3, 5,
                    Strike.of(0.9f).reach(3.5).radius(0.5).stun(5).push(0.4)
                            .sound(class_3417.field_14596, 1.6f),
                    Strike.of(1.0f).reach(3.5).radius(0.5).stun(8).push(0.7)
                            .sound(class_3417.field_14596, 1.2f));
            info("2 line lashes, 3.5 blocks: 0.9 + 1.0 dmg");
            anims(new int[]{9, 14}, 14);
        }

        /**
         * After the ChainJab start, it draws a 6-tick line to the first block within 4.5 along the
         * look, or to full length. It returns true regardless of what super.start returned.
         */
        @Override public boolean start(StandRuntime rt) {
            super.start(rt);
            // A short visible line along the lash, stopped by walls.
            class_243 from = rt.origin();
            class_243 wall = Hitbox.blockHit(rt.level(), from, rt.look(), 4.5, rt.p);
            LineEntity l = Shots.line(rt, 4, LINE_COLOR);
            l.startAt(rt.p, 1.25f).endAt(wall != null ? wall : from.method_1019(rt.look().method_1021(4.5)));
            l.life = 6;
            Shots.addLine(rt, l);
            return true;
        }
    }

    // --- heavy: sinker lob ------------------------------------------------------

    static final class JerkOrSinker extends Move {
        JerkOrSinker() {
            super("Sinker", 80);
            stamina = 8f;
            info = "Lob the lead sinker where you look (10 blocks, over cover): lands 8 ticks "
                    + "after an 8-tick windup, 3.5 dmg + 12 stun within 1.8. Hooked: Jerk "
                    + "(20 Tension) - they see 'JERK!' for 7 ticks, then 1.6 dmg + 6 stun "
                    + "through the line and they're pulled 2.5 blocks toward you. "
                    + "When: Lob it over cover onto someone hiding; Jerk a hooked foe back when they pull away";
        }

        /**
         * Turns Heavy into Jerk only when hooked, idle and off cooldown. Returning true while
         * diving, or while short of Tension, swallows the press without acting.
         */
        @Override public boolean followUp(StandRuntime rt) {
            if (!hooked(rt) || rt.busy() || rt.cooldownLeft(Slot.HEAVY) > 0) return false;
            State s = (State) rt.st();
            if (s.diving) return true;
            if (rt.resource < 20f) { rt.deny("Jerk needs 20 Tension"); return true; }
            rt.spendResource(20f);
            rt.setCooldown(Slot.HEAVY, 70);
            class_1309 t = s.hooked;
            Tags.show(t, K_JERK, "JERK!", -42406, 9);
            rt.anim(3);
            rt.sound(class_3417.field_15093, 1.0f, 1.3f);
            rt.level().method_14199(HOOK, t.method_23317(), t.method_23318() + 1.2, t.method_23321(), 6,
                    0.2, 0.2, 0.2, 0.01);
            rt.schedule(JERK_WINDUP, () -> {
                if (t.method_5805()) Tags.clear(t, K_JERK);
                // The landing is cancelled if, during the windup, the hook was lost or changed
                // target, a dive began, or the angler stopped passing method_5805.
                if (!hooked(rt) || s.hooked != t || s.diving || !rt.p.method_5805()) return;
                // The jerk fails if the angler is stunned when it lands.
                if (Status.of(rt.p).stunned(rt.now())) return;
                Hit h = Hit.of(rt.p, t, 1.6f).via(s.line).stun(6)
                        .flags(32);
                // The origin is placed one block from the target toward the angler, so the blow
                // comes from the angler's side.
                h.origin = t.method_19538().method_1019(rt.p.method_19538().method_1020(t.method_19538()).method_1029());
                Combat.hit(h);
                class_243 to = rt.p.method_19538().method_1020(t.method_19538()).method_18805(1, 0, 1);
                // Only a horizontal gap over 2.5 triggers the pull. Example: at 10 blocks the
                // target is pulled toward a point 7.5 blocks from the angler.
                if (to.method_1033() > 2.5)
                    BatchDUtil.safePull(rt.level(), t,
                            t.method_19538().method_1019(to.method_1029().method_1021(2.5)), 0.65, 0.25);
                rt.anim(8);
                rt.sound(class_3417.field_15093, 1.5f, 0.5f);
                rt.level().method_14199(class_2398.field_11205, t.method_23317(), t.method_23318() + 1.0,
                        t.method_23321(), 12, 0.3, 0.4, 0.3, 0.1);
            });
            return true;
        }

        /**
         * Fixes the landing point at start. When the 10-block ray's result type is field_1333, the
         * sinker lands on the ground point 7 blocks along the flat look.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 10, rt.p);
            d.point = r.method_17783() == class_239.class_240.field_1333
                    ? BatchDUtil.onGround(rt, rt.p.method_19538().method_1019(rt.flatLook().method_1021(7.0)))
                    : r.method_17784();
            rt.anim(3);
            rt.windup(8);
            rt.sound(class_3417.field_14596, 1.0f, 0.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (d.point == null) return false;
            // d.dir holds the arc's start point, not a direction; the arc begins 1.2 blocks ahead
            // of method_33571 at the moment of release.
            if (t == 8) {
                rt.anim(8);
                // The arc starts just ahead of the hand.
                d.dir = rt.p.method_33571().method_1019(rt.flatLook().method_1021(1.2));
            }
            // Scripted arc from the hand to the landing point, peaking 2.5 blocks up.
            if (t > 8 && t < 16 && d.dir != null) {
                // k runs from 1/8 to 7/8. Example: at t=12, k=0.5 and the sinker is drawn at its
                // 2.5-block peak, halfway along.
                double k = (t - 8) / 8.0;
                class_243 p = d.dir.method_35590(d.point, k).method_1031(0, Math.sin(k * Math.PI) * 2.5, 0);
                rt.level().method_14199(SINKER, p.field_1352, p.field_1351, p.field_1350, 2, 0.05, 0.05, 0.05, 0);
            }
            // Impact at tick 16: every entity in a 1.8 sphere centred 0.6 above the landing point
            // takes 3.5 damage and 12 stun. The move runs until t reaches 18.
            if (t == 16) {
                class_243 c = d.point;
                rt.level().method_14199(SINKER, c.field_1352, c.field_1351 + 0.3, c.field_1350, 20,
                        0.6, 0.2, 0.6, 0.05);
                rt.level().method_14199(class_2398.field_11205, c.field_1352, c.field_1351 + 0.3, c.field_1350, 8, 0.5, 0.2, 0.5, 0.1);
                rt.soundAt(c, class_3417.field_14833, 0.4f, 1.8f);
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c.method_1031(0, 0.6, 0), 1.8)) {
                    Hit h = Hit.of(rt.p, e, 3.5f).stun(12).push(0.6).flags(2);
                    h.origin = c;
                    Combat.hit(h);
                }
            }
            return t < 18;
        }

        @Override public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Jerk" : name;
        }
    }

    // --- signature: Cast (through walls) ---------------------------------------

    static final class Cast extends Move {
        Cast() {
            super("Cast", 100);
            stamina = 8f;
            info = "6-tick windup, then the hook flies 18 blocks THROUGH walls (not arena walls): "
                    + "the first foe it touches is hooked (0.6 dmg) for 3 s on a 13-block line. "
                    + "A miss leaves the hook waiting where it stopped (10 s; bites anyone who "
                    + "comes within 1.3). Hooked: Z reels them 2 blocks in (no stun; once per "
                    + "2 s). A blow of 2.5+ on you drops the rod. "
                    + "When: Cast through a wall at someone you've located (Heartbeat), or straight at a runner";
        }

        /**
         * With a foe hooked, this is Reel, gated to once every 40 ticks. With a lurking hook, it
         * pulls the hook back in. Otherwise it returns false.
         */
        @Override public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            if (hooked(rt)) {
                if (rt.busy() || s.diving) return true;
                if (rt.now() < s.reelReadyAt) return true;
                s.reelReadyAt = rt.now() + 40;
                class_1309 t = s.hooked;
                class_243 to = rt.p.method_19538().method_1020(t.method_19538()).method_18805(1, 0, 1);
                if (to.method_1033() > 2.0) {
                    // The pull stops about 1.5 blocks short. Example: at 3 blocks the foe moves
                    // 1.5; at 10 blocks it moves the full 2. At 2 blocks or less there is no pull,
                    // but Tension still rises by 4.
                    double pull = Math.min(2.0, to.method_1033() - 1.5);
                    BatchDUtil.safePull(rt.level(), t,
                            t.method_19538().method_1019(to.method_1029().method_1021(pull)), 0.7, 0.2);
                    Hit h = Hit.of(rt.p, t, 0f).via(s.line).stun(0).flags(160);
                    h.origin = t.method_19538();
                    Combat.hit(h);
                }
                tension(rt, 4f);
                rt.anim(8);
                rt.sound(class_3417.field_15093, 1.3f, 0.8f);
                return true;
            }
            if (s.phase == LURK) {
                retract(rt, null);
                rt.sound(class_3417.field_15093, 1.0f, 1.2f);
                return true;
            }
            return false;
        }

        /**
         * Any earlier hook, lurking or attached, is retracted first, so a new cast always replaces
         * it.
         */
        @Override public boolean start(StandRuntime rt) {
            retract(rt, null);
            rt.anim(3);
            rt.windup(6);
            rt.sound(class_3417.field_14596, 1.2f, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // At tick 6 the hook launches 0.6 blocks ahead of method_33571 with a fresh line. The
            // move ends at tick 9 while the kit's tick keeps stepping the hook.
            if (t == 6) {
                State s = (State) rt.st();
                rt.anim(8);
                s.line = newLine(rt);
                s.phase = FLYING;
                s.travelled = 0;
                s.hookDir = rt.look();
                s.hookPos = rt.p.method_33571().method_1019(rt.look().method_1021(0.6));
                rt.sound(class_3417.field_14596, 1.5f, 1.2f);
            }
            return t < 9;
        }

        @Override public String label(int hudFlags) {
            if ((hudFlags & 1) != 0) return "Reel";
            if ((hudFlags & 2) != 0) return "Reel In";
            return name;
        }
    }

    // --- special 1: Through the Wall --------------------------------------------

    static final class ThroughTheWall extends Move {
        ThroughTheWall() {
            super("Through the Wall", 130);
            stamina = 8f;
            info = "6-tick windup: the line lashes 10 blocks straight through walls (not arena walls): "
                    + "1.1 dmg + 6 stun to everyone along it. "
                    + "When: Lash a line of foes, or someone behind thin cover";
        }

        @Override public boolean start(StandRuntime rt) {
            rt.anim(9);
            rt.windup(6);
            rt.sound(class_3417.field_14596, 1.0f, 1.6f);
            return true;
        }

        /**
         * At tick 6 it scans in 0.5 steps for the first block that Hitbox.canPhase refuses, then
         * hits everything in a 0.6 capsule up to that point.
         */
        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                class_3218 level = rt.level();
                class_243 from = rt.origin();
                class_243 dir = rt.look();
                double reach = 10;
                // Example: a refused block at 3.5 gives a reach of 3.0. A refused block at the
                // very first sample gives 0, so the lash reaches nothing.
                for (double k = 0.5; k <= 10; k += 0.5) {
                    class_2338 bp = class_2338.method_49638(from.method_1019(dir.method_1021(k)));
                    if (!level.method_8320(bp).method_26220(level, bp).method_1110()
                            && !Hitbox.canPhase(level, bp)) { reach = k - 0.5; break; }
                }
                class_243 tip = from.method_1019(dir.method_1021(reach));
                LineEntity l = Shots.line(rt, 4, LINE_COLOR);
                l.startAt(rt.p, 1.25f).endAt(tip);
                l.life = 8;
                Shots.addLine(rt, l);
                for (class_1309 e : Hitbox.capsule(level, rt.p, from, dir, reach, 0.6)) {
                    Hit h = Hit.of(rt.p, e, 1.1f).stun(6).push(0.5).flags(1);
                    if (Combat.hit(h))
                        level.method_14199(HOOK, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 8,
                                0.2, 0.3, 0.2, 0.02);
                }
                rt.sound(class_3417.field_14606.comp_349(), 0.6f, 1.6f);
            }
            return t < 12;
        }
    }

    // --- special 2: Heartbeat (sonar) -------------------------------------------

    static final class Heartbeat extends Move {
        Heartbeat() {
            super("Heartbeat", 400);
            stamina = 6f;
            info = "5 s: every living thing within 24 is outlined through walls with its pulse "
                    + "(HP) shown to you; a hooked foe's cooldowns too. "
                    + "Press it when they're behind cover - before a cast through the wall, or with one hooked out of sight";
        }

        /**
         * Opens the 100-tick window that the kit's tick reads for pulses, and reveals the hooked
         * foe's intel for the same time. It returns false at once.
         */
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            s.heartbeatUntil = rt.now() + 100;
            rt.anim(7);
            rt.sound(class_3417.field_38068, 1.2f, 1.0f);
            if (hooked(rt)) BatchDUtil.intel(rt, s.hooked, 100);
            return false;
        }
    }

    // --- defensive: Slack Line --------------------------------------------------

    static final class SlackLine extends Move {
        SlackLine() {
            super("Slack Line", 120);
            info = "10-tick window: the next hit (not binds/ultimates) deals half and little stun. "
                    + "Someone hooked: up to 2 of the other half is passed down the line to them. "
                    + "Nobody hooked: you hop 2 blocks away. Whiff = 14 ticks recovery. "
                    + "When: Press it as a blow comes in, best with someone hooked";
        }

        /**
         * Resets ActionData so the flag starts false, then opens the 10-tick window checked by
         * onIncoming.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).slackUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15093, 0.8f, 1.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // If nothing was absorbed, tick 11 applies the 14-tick recovery. An absorbed blow sets
            // the flag, and the next tick ends the move without it.
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 && !d.flag;
        }

        /**
         * Closes the window whether the move finished or was interrupted, so onIncoming cannot
         * absorb a blow after the move.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).slackUntil = 0;
        }
    }

    // --- mobility: Cast Back ----------------------------------------------------

    static final class CastBack extends Move {
        CastBack() {
            super("Cast Back", 60);
            stamina = 10f;
            info = "Hop 4 blocks back (keeps you out of reach). With someone hooked, the line "
                    + "stretches: +10 Tension. "
                    + "When: Hop back when someone closes in; with a foe hooked it also builds Tension";
        }

        /**
         * Pushes back at 0.75 horizontal and 0.42 up from the flat look. Tension is given only if
         * someone is hooked when it starts.
         */
        @Override public boolean start(StandRuntime rt) {
            class_243 back = rt.flatLook().method_1021(-1);
            rt.velocity(new class_243(back.field_1352 * 0.75, 0.42, back.field_1350 * 0.75));
            rt.anim(20);
            rt.sound(class_3417.field_14596, 1.0f, 1.0f);
            if (hooked(rt)) tension(rt, 10f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t % 2 == 0) rt.particles(HOOK, rt.p.method_19538().method_1031(0, 0.1, 0), 2, 0.2, 0);
            return t < 6;
        }
    }

    // --- ultimate: Organ Hook ---------------------------------------------------

    static final class OrganHook extends Move {
        /**
         * Dive length in ticks, counted from the tick the dive began.
         */
        static final int DIVE = 16;

        OrganHook() {
            super("Organ Hook", 750);
            resourceCost = 60f;
            info = "60 Tension. Hooked foe: the hook dives into their body - 16-tick telegraph "
                    + "(you stand still; they see it), then 5 dmg unblockable + 14 stun and the "
                    + "hook tears out. Not hooked: a quick cast first (12 blocks, through walls; "
                    + "a miss costs nothing and only a 5 s cooldown). Fails if they Burst, any "
                    + "blow lands on you or on the line during the dive, or you drop the rod. "
                    + "When: Dive with a foe hooked from range, where blows can't reach you";
        }

        /**
         * Checks for 60 Tension up front. The 60 itself is spent only at the dive's end, and the
         * move fails if it cannot be paid then.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60f) { rt.deny("Needs 60 Tension"); return false; }
            return true;
        }

        /**
         * Hooked: the dive starts at once with d.count=0. Not hooked: the hook is retracted and a
         * 6-tick windup leads into the quick cast.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            rt.anim(7);
            if (hooked(rt)) {
                d.count = 0;
                d.flag = true;                        // diving
                State s = (State) rt.st();
                s.diving = true;
                s.hookedUntil = Math.max(s.hookedUntil, rt.now() + 2);
                rt.windup(DIVE);
            } else {
                // Not hooked: a quick cast first.
                retract(rt, null);
                d.count = 6;
                rt.windup(6);
            }
            rt.sound(class_3417.field_15093, 1.5f, 0.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = (State) rt.st();
            rt.status().kitRoot = true;                      // the angler stands still while it runs
            // d.flag separates the two paths; it becomes true once a dive is running.
            if (!d.flag) {
                // Phase 0: the quick cast.
                if (t == 6) {
                    // travelled starts at 6, so the 18 limit allows 12 blocks: at most six 2-block
                    // steps. lurkOnMiss=false makes misses retract.
                    s.line = newLine(rt);
                    s.phase = FLYING;
                    s.travelled = 6.0;
                    class_243 pos = rt.p.method_33571().method_1019(rt.look().method_1021(0.6));
                    class_243 dir = rt.look();
                    // Step the hook at once, up to 6 segments of 2 blocks.
                    int i = 0;
                    while (i < 6 && s.phase == FLYING && stepHook(rt, pos, dir, 2.0, false)) {
                        pos = s.hookPos; i++;
                    }
                    // A hook still in FLYING after the loop is retracted, so the quick cast never
                    // leaves a hook in flight.
                    if (s.phase == FLYING) retract(rt, null);
                    // A miss costs no Tension: only a 100-tick cooldown and a 15-tick recovery.
                    if (!hooked(rt)) {
                        rt.setCooldown(Slot.ULTIMATE, 100);
                        rt.recover(15);
                        return false;
                    }
                    // Hooked: immediately into the dive telegraph.
                    d.flag = true;
                    // The dive is counted from the bite tick. Here that is t=6, so it resolves at
                    // t=22.
                    d.count = t;
                    s.diving = true;
                }
                return true;
            }
            // Diving.
            if (!hooked(rt)) { rt.recover(12); return false; }   // hook lost during the dive
            // If the hook is lost, the earlier check has already ended the move with a 12-tick
            // recovery. From here on the foe is still hooked.
            class_1309 e = s.hooked;
            int k = t - d.count;
            // Keeps the 3-second hook from expiring while the dive runs.
            s.hookedUntil = Math.max(s.hookedUntil, rt.now() + 2);
            if (k < DIVE) {
                if (k % 4 == 0) Tags.show(e, K_CALL, "THE HOOK DIVES IN " + BatchDUtil.secs(DIVE - k)
                        + ": HIT THE LINE OR ANGLER / BURST", -42406, 6);
                if (k % 2 == 0)
                    rt.level().method_14199(HOOK, e.method_23317(), e.method_23318() + 1.1, e.method_23321(), 3,
                            0.15, 0.2, 0.15, 0);
                // The pitch rises on ticks 0, 5, 10 and 15 as 0.5, 0.7, 0.9 and 1.1.
                if (k % 5 == 0) rt.soundAt(e.method_19538(), class_3417.field_15093, 1.0f, 0.5f + k * 0.04f);
                return true;
            }
            if (k == DIVE) {
                Tags.clear(e, K_CALL);
                if (!rt.spendResource(60f)) return false;      // not enough Tension left: fails
                Hit h = Hit.of(rt.p, e, 5f).via(s.line).stun(14).push(0.8, 0.3)
                        .flags(80);
                h.origin = e.method_19538();
                // The push direction points from the foe toward the angler, and the hook is
                // retracted after the blow.
                h.pushDir = rt.p.method_19538().method_1020(e.method_19538());
                Combat.hit(h);
                rt.level().method_14199(class_2398.field_11205, e.method_23317(), e.method_23318() + 1.0,
                        e.method_23321(), 25, 0.3, 0.5, 0.3, 0.2);
                rt.soundAt(e.method_19538(), class_3417.field_14660, 2.0f, 0.5f);
                retract(rt, null);
                return false;
            }
            return false;
        }

        /**
         * Unroots the angler and clears the dive in every case. K_CALL is cleared only if a target
         * is still attached, because retract has already cleared it after a successful dive.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            rt.status().kitRoot = false;
            State s = (State) rt.st();
            s.diving = false;
            if (s.hooked != null) Tags.clear(s.hooked, K_CALL);
        }
    }

    // --- npc playbook ------------------------------------------------------------

    private static boolean npcHooked(Ctx c) { return hooked(c.rt) && ((State) c.st()).hooked == c.target; }
    /**
     * The target counts as sensed if it is the one on the hook or if Heartbeat is running.
     */
    private static boolean npcSensed(Ctx c) {
        return npcHooked(c) || c.now < ((State) c.st()).heartbeatUntil;
    }

    /**
     * NPC options for the kit. Jerk is used only when the meter is at least 80, below 45, or the
     * ultimate has more than 120 ticks of cooldown left. Example: at 70 Tension with the ultimate
     * ready, Jerk is skipped so the 60 for Organ Hook is kept.
     */
    @Override
    public Playbook playbook() {
        return new Playbook("Angler: stay 7-10 out, cast through cover to hook them, then play "
                + "the line - reel into whip range when they run, Jerk on spare Tension, lash "
                + "Through the Wall, keep them on a long line to build Tension and dive the "
                + "Organ Hook from range; hop back from anyone who gets close")
                .range(8.0).keepAway(5.0).mobility(0.7f)
                // While the target is hooked: reel or hold the line's range.
                .custom(c -> {
                    // Reel fires when it is ready and the target is either over 11 blocks away and
                    // fleeing or between 4.5 and 9 blocks. Otherwise the NPC is asked to hold
                    // 3–11.5 blocks, and false is returned.
                    if (!npcHooked(c)) return false;
                    State s = (State) c.st();
                    if (c.now >= s.reelReadyAt && !s.diving && !c.busy()
                            && ((c.dist > 11 && c.targetFleeing()) || (c.dist > 4.5 && c.dist < 9))) {
                        c.followUp(Slot.SIGNATURE);                  // reel when they run or sit mid-range
                        return true;
                    }
                    // Otherwise hold between 3 and 11.5 blocks.
                    c.wantRange(3.0, 11.5, 10);
                    return false;
                })
                // Heartbeat up before casting blind (cover search).
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 24).setup().weight(2.0f)
                        .when(c -> !c.los && !npcHooked(c)))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 24).setup().weight(4.0f)
                        .when(c -> !c.los && npcHooked(c)).note("feel the heartbeat on the line"))
                // Cast at a target in sight...
                .opt(Opt.tap(Slot.SIGNATURE).range(3, 17).lead(1.5).weight(5.0f)
                        .when(c -> ((State) c.st()).phase == NONE))
                // ...or, with the target sensed, through the wall.
                .opt(Opt.tap(Slot.SIGNATURE).range(3, 17).lead(1.5).weight(5.0f).noLos()
                        .when(c -> ((State) c.st()).phase == NONE && npcSensed(c)))
                // Jerk on a hooked foe with 20+ Tension, unless saving it for the Organ Hook.
                .opt(Opt.tap(Slot.HEAVY).range(0, 22).noLos().weight(4.0f)
                        .when(c -> npcHooked(c) && c.meter() >= 20f)
                        .when(c -> c.meter() >= 80f || c.cooldownLeft(Slot.ULTIMATE) > 120 || c.meter() < 45f))
                // Through the Wall: in sight, or sensed behind cover.
                .opt(Opt.tap(Slot.SPECIAL_1).range(2, 9.8).weight(2.5f)
                        .when(c -> c.los || npcSensed(c)).noLos())
                .opt(Opt.tap(Slot.JAB).range(0, 3.5).weight(1.5f))
                .opt(Opt.tap(Slot.JAB).range(0, 3.5).weight(2.0f).only(Slot.JAB, 12))
                // Sinker when nobody is hooked and they aren't running (or are busy).
                .opt(Opt.tap(Slot.HEAVY).range(5, 10).feet().lead(0.6).weight(2.0f)
                        .when(c -> !hooked(c.rt)).when(c -> !c.targetFleeing() || c.targetBusy()))
                // Hop back when they get close and aren't stunned.
                .opt(Opt.tap(Slot.MOBILITY).range(0, 3.2).away().weight(5.0f)
                        .when(c -> !c.targetStunned()).note("cast back"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.threatened() && !c.enemyUlting()))
                // Organ Hook: dive on a hooked foe from range, or while they're stunned or locked.
                .opt(Opt.tap(Slot.ULTIMATE).range(5.5, 22).noLos().weight(10.0f)
                        .when(c -> npcHooked(c) && !((State) c.st()).diving)
                        .when(c -> c.dist > 7 || c.targetStunned() || c.targetLockedFor(16)))
                // Organ Hook with its quick cast when nothing is on the line.
                .opt(Opt.tap(Slot.ULTIMATE).range(4, 11).weight(5.0f)
                        .when(c -> ((State) c.st()).phase == NONE && c.meter() >= 75f && c.targetBusy()));
    }
}
