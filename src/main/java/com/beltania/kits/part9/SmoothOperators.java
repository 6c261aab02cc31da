/*
 * Defines a four-unit swarm stand kit that marks enemies as having the operators on them and
 * builds a Leverage resource from landed blows and fresh marks. Each user's State holds the marked
 * targets with their expiry and guard-hold counters, a rolling log of recent damage, the end of
 * the Suture window, and any seals with their expiry. The kit's tick drops old wounds, releases
 * expired seals, and prunes marks; hit callbacks feed Leverage, Face Slide's face turn, Suture's
 * halving and the wound log. Only Send Operators and Rearrange create marks, so Slide finds a
 * target only after one of them has landed, and the AI playbook gates its choices on the same
 * marks.
 */
package com.beltania.kits.part9;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Strike;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Smooth Operators (Part 9). SWARM rig with 4 units. Touch a target to get
 * the operators on them, then slide them along the floor, turn their face,
 * move your own wounds onto a bottle that shatters, or rearrange them with an
 * ultimate that seals their R / G moves.
 */
public class SmoothOperators extends StandKit {
    /**
     * Built once and reused by every yellow particle burst in the kit: a colour vector plus a
     * size.
     */
    static final class_2390 YELLOW =
            new class_2390(new Vector3f(0.95f, 0.90f, 0.55f), 0.70f);

    /**
     * Each label has its own tag key, so clearing one label (for example SLIDING) leaves the
     * OPERATORS ON label in place.
     */
    static final String K_ON = "so_on";
    static final String K_SLIDE = "so_slide";
    static final String K_REARRANGE = "so_rearrange";

    /**
     * Costs are checked against rt.resource in each canStart but spent only after the move has
     * confirmed a target, so a move with no target costs nothing.
     */
    static final float SLIDE_COST = 20, WOUND_COST = 25, ULT_COST = 60;
    /**
     * ON_TICKS is the mark length in ticks, which is 8 s at 20 ticks a second. SHAKE_GUARD is the
     * number of consecutive guarding ticks that shakes a mark off.
     */
    static final int ON_TICKS = 160, SHAKE_GUARD = 15;
    static final double KEEP_RANGE = 12;
    static final float SLIDE_DMG = 2.2f;

    /**
     * Per-target mark record. It counts as active while until is greater than now, and guardHeld
     * counts consecutive guarding ticks.
     */
    static final class On {
        int until;
        int guardHeld;
    }

    /**
     * One State is made per user through newState and read back by casting rt.st(). Stale entries
     * can stay in the maps until the kit's tick removes them.
     */
    static final class State {
        final Map<class_1309, On> on = new HashMap<>();
        /**
         * Entries are appended in arrival order, so the oldest is at the head and pruning only has
         * to look at the front.
         */
        final Deque<float[]> wounds = new ArrayDeque<>();   // {tick, dmg}
        /**
         * Absolute tick at which the Suture window closes; 0 means it is closed.
         */
        int sutureUntil;
        final List<Part9Util.Seal> seals = new ArrayList<>();
        /**
         * Tick at which the current seals are released by the kit's tick.
         */
        int sealsUntil;
    }

    @Override
    public Object newState() {
        return new State();
    }

    /**
     * Sets the kit's display data and the resource text, then binds one move to each slot.
     */
    public SmoothOperators() {
        super("smooth_operators", "Smooth Operators");
        rig = RigFamily.SWARM;
        swarmUnits = 4;
        grounded = true;
        palette = new int[]{0xF2E7A0, 0x1E1E1E, 0x8C8C90, 0xD8DCE0, 0xC4C8CC, 0x5A5A60};
        resourceName = "Leverage";
        resourceColor = 0xFFF2E7A0;
        resourceHow = "Leverage fills as the operators work: +4 for every blow that lands, +8 each time the operators get onto someone. "
                + "Slide costs 20, Wound Transfer 25, Rearrange 60.";
        role = "Grappler / reposition and disorient";
        canonStats = "??????";
        user = "Dragona Joestar";
        part = 9;
        plan = "Get the operators onto them with a touch, then slide them where you want them - across the floor, "
                + "or their whole face so their aim is off - and slide your own wounds onto things that break instead of you.";

        set(Slot.JAB, new QuickHands());
        set(Slot.HEAVY, new FaceSlide());
        set(Slot.SIGNATURE, new SendOperators());
        set(Slot.SPECIAL_1, new Slide());
        set(Slot.SPECIAL_2, new WoundTransfer());
        set(Slot.DEFENSIVE, new Suture());
        set(Slot.MOBILITY, new SurfaceSlide());
        set(Slot.ULTIMATE, new Rearrange());
    }

    // ------------------------------------------------------------------
    // "Operators On" helpers
    // ------------------------------------------------------------------

    public static boolean operatorsOn(StandRuntime rt, class_1309 e) {
        // Checks expiry directly, so an entry the tick has not yet removed already reads as off.
        On o = ((State) rt.st()).on.get(e);
        return o != null && o.until > rt.now();
    }

    /**
     * Refuses non-enemies. Leverage is granted only for a fresh or expired mark. For example, a
     * mark made at tick 100 runs to 260; a second touch at 200 extends it to 360 but gives no
     * Leverage.
     */
    static void putOn(StandRuntime rt, class_1309 e) {
        if (!Part9Util.enemy(rt, e)) return;
        State s = (State) rt.st();
        On o = s.on.get(e);
        if (o == null || o.until <= rt.now()) rt.addResource(8);
        if (o == null) s.on.put(e, o = new On());
        o.until = rt.now() + ON_TICKS;
        // A new or refreshed mark resets the shake-off count, so the target must guard a full 15
        // ticks again.
        o.guardHeld = 0;
        Tags.show(e, K_ON, "OPERATORS ON " + Part9Util.wholeSecs(ON_TICKS) + "s", 0xFFFFC94A, 15);
        Part9Util.prompt(e, 3, 40);
        Part9Util.prompt(rt.p, 4, 40);
        class_243 c = e.method_5829().method_1005();
        rt.level().method_14199(YELLOW, c.field_1352, c.field_1351, c.field_1350, 14, 0.3, 0.5, 0.3, 0.02);
        rt.soundAt(c, class_3417.field_15131, 0.8f, 2.0f);
    }

    /**
     * Only clears the label, and skips any entity for which method_31481 is true. Callers remove
     * the map entry themselves.
     */
    static void takeOff(class_1309 e) {
        if (!e.method_31481()) Tags.clear(e, K_ON);
    }

    /** Operated-on target within range, scored by distance plus how far off the aim they are. */
    static class_1309 onTarget(StandRuntime rt, double range) {
        // Each qualifying mark gets a score of distance plus 0.1 per degree off the look
        // direction. For example, one at 6 blocks and 10 degrees off scores 7.0, and beats one at
        // 4 blocks and 40 degrees off, which scores 8.0. Returns null if no mark qualifies.
        State s = (State) rt.st();
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        class_243 eye = rt.p.method_33571(), look = rt.look();
        for (var en : s.on.entrySet()) {
            class_1309 e = en.getKey();
            // Marks that have expired, belong to dead entities, or sit in another level are
            // skipped here even before the tick prunes them.
            if (en.getValue().until <= rt.now() || !Part9Util.live(e)
                    || e.method_37908() != rt.level()) continue;
            double d = e.method_5739(rt.p);
            if (d > range) continue;
            class_243 to = e.method_5829().method_1005().method_1020(eye).method_1029();
            // The dot product is clamped to [-1, 1] before acos, so rounding just past 1 cannot
            // produce NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1,
                    Math.min(1, to.method_1026(look)))));
            double score = d + ang * 0.1;
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    /** Face-slide: their view is turned by the given degrees and wobbles. */
    static void slideFace(StandRuntime rt, class_1309 e, float degrees) {
        // Shared by Face Slide (70 degrees) and Rearrange's finisher (180 degrees). It applies the
        // turn and the effects only; the callers decide whether the blow landed.
        Part9Util.wrench(e, degrees);
        Part9Util.cue(e, 986, 24, 0, 0, -1);
        Part9Util.prompt(e, 36, 24);
        class_243 c = e.method_33571();
        rt.level().method_14199(YELLOW, c.field_1352, c.field_1351, c.field_1350, 10, 0.2, 0.2, 0.2, 0.05);
        rt.soundAt(c, class_3417.field_15038, 1.2f, 0.8f);
    }

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        // Wounds older than 100 ticks (5 s) are dropped. Because entries are in time order, the
        // loop can stop at the first fresh one, which keeps Wound Transfer limited to recent
        // damage.
        while (!s.wounds.isEmpty() && now - (int) s.wounds.peekFirst()[0] > 100)
            s.wounds.pollFirst();
        // Seals are released before the out check, so they still expire while the stand is not
        // out.
        if (!s.seals.isEmpty() && now >= s.sealsUntil) Part9Util.unseal(s.seals);
        // When the stand is not out, every mark is dropped at once and the rest of the tick is
        // skipped.
        if (!Part9Util.out(rt)) {
            if (!s.on.isEmpty()) {
                for (class_1309 e : s.on.keySet()) takeOff(e);
                s.on.clear();
            }
            return;
        }
        class_3218 level = rt.level();
        // An explicit iterator lets entries be removed during the walk without a
        // concurrent-modification failure.
        var it = s.on.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            class_1309 e = en.getKey();
            On o = en.getValue();
            // A mark is removed if the target dies, changes level, runs out of time, or gets more
            // than 32 blocks from the user.
            if (!Part9Util.live(e) || e.method_37908() != level || now >= o.until
                    || e.method_5739(rt.p) > 32) {
                takeOff(e);
                it.remove();
                continue;
            }
            // Shake: holding guard for 15 ticks gets them shaken off.
            StandRuntime ort = StandManager.get(e);
            if (ort != null && ort.guarding) {
                // The count needs 15 consecutive guarding ticks, because the else branch zeroes it
                // on any tick without guard. The shake-off replaces the label with its own message
                // instead of calling takeOff.
                if (++o.guardHeld >= SHAKE_GUARD) {
                    Tags.show(e, K_ON, "SHOOK THE OPERATORS OFF", 0xFFF0F0F0, 20);
                    level.method_14199(YELLOW, e.method_23317(), e.method_23318() + 1.0, e.method_23321(),
                            12, 0.4, 0.5, 0.4, 0.1);
                    rt.soundAt(e.method_19538(), class_3417.field_15082, 0.8f, 1.8f);
                    it.remove();
                    continue;
                }
            } else o.guardHeld = 0;
            // Four particles sit 90 degrees apart and rotate 12 degrees each tick. Each one's
            // height moves between 25% and 75% of the target's height, because the sine term
            // ranges from 0 to 1.
            if (now % 3 == 0) {  // little yellow hands circling them
                double hgt = e.method_17682(), r = e.method_17681() * 0.6;
                for (int i = 0; i < 4; i++) {
                    double a = Math.toRadians(i * 90 + now * 12);
                    double y = e.method_23318() + hgt * (0.25 + 0.5 * (0.5
                            + 0.5 * Math.sin(now * 0.15 + i)));
                    level.method_14199(YELLOW, e.method_23317() + Math.cos(a) * r, y,
                            e.method_23321() + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
            }
            // Every 10 ticks the label is reshown with the whole seconds left, so the countdown
            // stays current.
            if (now % 10 == 0) {
                Tags.show(e, K_ON, "OPERATORS ON " + Part9Util.wholeSecs(o.until - now)
                        + "s", 0xFFFFC94A, 15);
                class_243 c = e.method_5829().method_1005();
                level.method_14199(YELLOW, c.field_1352, c.field_1351, c.field_1350, 3, 0.3, 0.5, 0.3, 0);
            }
        }
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit h) {
        // Hits flagged 4096 or 256, or with no target, give nothing. A hit flagged 64 still
        // reaches the face-slide check but adds no Leverage.
        if (h.has(4096) || h.has(256) || h.target == null) return;
        if (!h.has(64)) rt.addResource(4);
        // A blocked hit still earns Leverage but never turns the face.
        if (h.blocked) return;
        // Face Slide: a full-charge blow on someone operated-on turns their face.
        if (rt.action instanceof FaceSlide w && ActionData.of(rt).charge >= w.maxCharge
                && operatorsOn(rt, h.target)) {
            slideFace(rt, h.target, 70f);
        }
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit h) {
        State s = (State) rt.st();
        // Suture: halve the next hit, re-stitch a second later.
        if (rt.action instanceof Suture && rt.now() < s.sutureUntil
                && !h.has(32) && !h.has(64)
                && !h.has(4096)) {
            // Zeroing the window limits it to one hit. d.flag tells Suture's tick to stay active
            // long enough for the follow-up.
            s.sutureUntil = 0;  // one suture, one cut
            ActionData d = ActionData.of(rt);
            d.flag = true;
            h.damage *= 0.5f;
            // Healing is 35% of the halved damage. For example, a hit of 8 is cut to 4 and heals
            // 1.4 twenty ticks later.
            float back = h.damage * 0.35f;
            rt.sound(class_3417.field_15131, 1.0f, 1.6f);
            rt.schedule(20, () -> {
                // The delayed heal is skipped if the user has died in the meantime.
                if (!rt.p.method_5805()) return;
                Status.heal(rt.p, back);
                class_243 c = rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.6))
                        .method_1031(0, 1.0, 0);
                rt.level().method_14199(YELLOW, c.field_1352, c.field_1351, c.field_1350, 10, 0.3, 0.3, 0.3, 0.02);
                rt.sound(class_3417.field_15082, 0.8f, 2.0f);
            });
        }
        return false;
    }

    @Override
    public void onDamaged(StandRuntime rt, float amount) {
        // Damage of 0.05 or less is not logged, which matches the threshold Wound Transfer uses to
        // decide that no wound exists.
        if (amount > 0.05f) ((State) rt.st()).wounds.addLast(new float[]{rt.now(),
                amount});
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        State s = (State) rt.st();
        // Desummoning drops all marks but keeps seals and wounds, which the tick still manages.
        for (class_1309 e : s.on.keySet()) takeOff(e);
        s.on.clear();
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        // The null check lets removal run even when no state was ever created. Unlike desummon,
        // removal also releases seals and empties the wound log.
        if (s == null) return;
        for (class_1309 e : s.on.keySet()) takeOff(e);
        s.on.clear();
        Part9Util.unseal(s.seals);
        s.wounds.clear();
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        // Bit 1 is set while any mark is active; Slide's hudUsable reads this bit.
        for (On o : s.on.values()) if (o.until > rt.now()) return 1;
        return 0;
    }

    // ---------------------------------------------------------------- AI
    static boolean onThem(Ctx c) {
        // AI-side twin of operatorsOn, reading the target and time from the Ctx instead of the
        // runtime.
        On o = ((State) c.st()).on.get(c.target);
        return o != null && o.until > c.now;
    }

    /**
     * Slide an operated-on target in from mid range (between 3.5 and 11
     * blocks), keeping enough meter for Rearrange while saving.
     */
    static boolean slideThemIn(Ctx c) {
        // Checks run from cheapest to most specific: mark, slot ready, meter, not busy, ultimate
        // reserve, then distance window.
        if (!onThem(c) || !c.ready(Slot.SPECIAL_1)) return false;
        if (c.meter() < SLIDE_COST) return false;
        if (c.busy()) return false;
        // While saving, Slide must leave at least 60 Leverage behind. For example, with 70
        // Leverage the remainder would be 50, so the slide is skipped.
        if (c.saving() && c.meter() - SLIDE_COST < ULT_COST) return false;
        // Both bounds are exclusive: a distance of exactly 3.5 or exactly 11 fails.
        boolean inWindow = !(c.dist <= 3.5) && !(c.dist >= 11.0);
        if (!inWindow) return false;
        // Aim at a floor point 1.5 blocks from us toward them, so Slide drags them in.
        class_243 me = c.me.method_19538();
        class_243 to = c.target.method_19538().method_1020(me);
        // Only the horizontal offset is used, so a height difference does not tilt the aim point.
        to = new class_243(to.field_1352, 0, to.field_1350);
        // A target almost straight above or below gives a near-zero vector that cannot be
        // normalized, so the AI backs out.
        if (to.method_1027() < 1e-4) return false;
        // Looking at this point makes Slide's floor aim fall between the user and the target, so
        // the target is pulled toward the user.
        c.lookAt(me.method_1019(to.method_1029().method_1021(1.5)), 12);
        c.tap(Slot.SPECIAL_1);
        return true;
    }

    @Override
    public Playbook playbook() {
        // Options are checked against range, meter and timing gates. Heavy is held for 16 ticks
        // when a mark is on, which is at least Face Slide's 12-tick full charge; shorter holds are
        // used as follow-ups after Slide or Jab.
        return new Playbook("Touch them to get the operators on, then slide them "
                + "away from cover or out of their combo and slide their face with a full charge; "
                + "patch your wounds onto objects; rearrange them when they're hurt")
                .range(2.6).mobility(0.65f)
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 3.4).weight(6)
                        .when(c -> !onThem(c)).note("operators on"))
                .opt(Opt.tap(Slot.JAB).range(0, 3.3).weight(3))
                // Slide them in from mid range.
                .custom(SmoothOperators::slideThemIn)
                .opt(Opt.hold(Slot.HEAVY, 16).range(0, 3.2).weight(4)
                        .when(c -> onThem(c) && c.targetLockedFor(16))
                        .note("face slide"))
                .opt(Opt.hold(Slot.HEAVY, 8).range(0, 3.2).weight(4)
                        .only(Slot.SPECIAL_1, 12))
                .opt(Opt.hold(Slot.HEAVY, 10).range(0, 3.2).weight(2)
                        .after(Slot.JAB, 14))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 20).noLos().weight(6)
                        .when(c -> c.hp() < 0.8f && c.sinceWeWereHit() < 80
                                && c.meter() >= WOUND_COST).note("wound transfer"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                .opt(Opt.tap(Slot.MOBILITY).range(6, 14).gapClose())
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 3.8).weight(10)
                        .when(c -> c.meter() >= ULT_COST
                                && (c.targetLockedFor(10)
                                || (c.targetHp() < 0.6f && c.targetBusy())))
                        .note("rearrange"));
    }

    // ------------------------------------------------------------ moves

    /** Jab: three quick blows. */
    static final class QuickHands extends ChainJab {
        /**
         * Three strikes with the same reach; the last one hits harder, stuns longer and pushes
         * further.
         */
        QuickHands() {
            super("Quick Hands", 3, 5,
                    Strike.of(1.9f).reach(3.3).stun(6).push(0.3),
                    Strike.of(2.0f).reach(3.3).stun(7).push(0.3),
                    Strike.of(2.5f).reach(3.3).stun(10).push(0.7)
                            .sound(class_3417.field_14999, 1.1f));
            info("3 quick blows, 1.9 / 2.0 / 2.5 dmg, 3.3 reach (+4 Leverage a hit)");
        }
    }

    /** Heavy: grab the face and turn the whole head (hold to charge). */
    static final class FaceSlide extends ChargedStrike {
        /**
         * The two strikes bound the charge range from minimum to full charge. Only the full-charge
         * strike carries flag 8, and only a full charge can trigger the face turn in onDealtHit.
         */
        FaceSlide() {
            super("Face Slide", 70, 12,
                    Strike.of(2.5f).reach(3.1).stun(9).push(0.5),
                    Strike.of(3.9f).reach(3.3).stun(14).push(0.9).flags(8));
            stamina = 10;
            info = "Hold up to 12 ticks: 2.5 to 3.9 dmg, 3.1 to 3.3 reach; a full charge "
                    + "cracks guard and, if the operators are on them and it isn't guarded, "
                    + "slides their face round - their view is turned 70 degrees and wobbles for 1 s";
        }
    }

    /** Signature: send the operators out - get ON them (8 s), even through guard. */
    static final class SendOperators extends Move {
        SendOperators() {
            super("Send Operators", 50);
            stamina = 5;
            info = "5-tick touch, 3.5 blocks: 0.8 dmg, 4 stun, and the operators go "
                    + "onto them for 8 s even through a guard (+8 Leverage). Holding "
                    + "guard for 15 ticks shakes them off. Miss: 1 s cooldown";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The touch is resolved in tick at t == 5, once the 5-tick wind-up has run.
            ActionData.reset(rt);
            rt.windup(5);
            rt.anim(9);
            rt.sound(class_3417.field_15082, 0.8f, 2.0f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 5) {
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(),
                        rt.look(), 3.5, 0.6);
                // A miss or a non-enemy costs 8 recovery and a 20-tick cooldown instead of the
                // move's own.
                if (e == null || !Part9Util.enemy(rt, e)) {
                    rt.recover(8);
                    Part9Util.shortCooldown(rt, Slot.SIGNATURE, 20);
                    return true;
                }
                Hit h = Hit.of(rt.p, e, 0.8f).stun(4)
                        .flags(2049);
                h.origin = rt.p.method_19538();
                Combat.hit(h);
                // The mark is placed whether or not the hit was guarded, since putOn does not look
                // at the hit result.
                putOn(rt, e);
                rt.anim(11);
            }
            return t < 10;
        }
    }

    /** Slide an operated-on target along the floor toward where you aim. */
    static final class Slide extends Move {
        Slide() {
            super("Slide", 100);
            stamina = 5;
            resourceCost = SLIDE_COST;
            info = "20 Leverage. On the nearest one with the operators on them "
                    + "within 12 (those in front first): 6-tick wind-up (SLIDING over "
                    + "them), then they're slid up to 4 blocks along the floor toward "
                    + "where you aim (never off a ledge or into a hazard), slid off their feet: "
                    + "2.2 dmg, 12 stun. Nobody with operators on: nothing spent, 1 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Only checks that the user can afford the move; nothing is spent until the target is
            // confirmed at t == 6.
            if (rt.resource < SLIDE_COST) {
                rt.deny("Needs 20 Leverage");
                Part9Util.shortCooldown(rt, Slot.SPECIAL_1, 20);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // The target is chosen at 12 blocks when the move starts. The tick re-checks it with a
            // 14-block allowance, so a target that drifts slightly during the wind-up still
            // counts.
            d.target = onTarget(rt, 12);
            rt.windup(6);
            rt.anim(11);
            if (d.target != null) Tags.show(d.target, K_SLIDE, "SLIDING",
                    0xFFFF5A5A, 8);
            rt.sound(class_3417.field_26969, 0.4f, 1.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                ActionData d = ActionData.of(rt);
                class_1309 e = d.target;
                // Any failed check, including a failed spend, ends the move with 6 recovery and a
                // 20-tick cooldown, and no Leverage is lost.
                if (e == null || !Part9Util.live(e) || !operatorsOn(rt, e)
                        || e.method_5739(rt.p) > 14 || !rt.spendResource(SLIDE_COST)) {
                    if (e != null) Tags.clear(e, K_SLIDE);
                    else rt.deny("The operators aren't on anyone");
                    rt.recover(6);
                    Part9Util.shortCooldown(rt, Slot.SPECIAL_1, 20);
                    return false;
                }
                class_243 aim = Part9Util.aimFloor(rt, 20, 8);
                class_243 from = e.method_19538();
                class_243 dir = new class_243(aim.field_1352 - from.field_1352, 0, aim.field_1350 - from.field_1350);
                // If the aim point is within 0.1 blocks of the target, the user's flat look
                // direction is used instead.
                if (dir.method_1027() < 0.01) dir = rt.flatLook();
                // Slide distance is clamped to between 1 and 4 blocks. For example, an aim point
                // 0.5 blocks away gives 1, 2.5 gives 2.5, and 10 gives 4.
                class_243 want = from.method_1019(dir.method_1029().method_1021(
                        Math.min(4, Math.max(1, dir.method_1033()))));
                // safeSlide may shorten the wanted point, so the trail and sound below use the
                // final position, not want.
                class_243 to = Part9Util.safeSlide(e, want);
                Part9Util.teleport(e, to);
                Hit h = Hit.of(rt.p, e, SLIDE_DMG).stun(12).flags(2048);
                // The hit originates from the starting spot rather than from the user.
                h.origin = from;
                Combat.hit(h);
                class_3218 level = rt.level();
                // Nine trail points, from i = 0 to 8, spaced at eighths from the start to the end
                // of the slide.
                for (int i = 0; i <= 8; i++) {
                    class_243 p = from.method_35590(to, i / 8.0);
                    level.method_14199(YELLOW, p.field_1352, p.field_1351 + 0.1, p.field_1350, 2, 0.1,
                            0.02, 0.1, 0);
                }
                Tags.clear(e, K_SLIDE);
                rt.soundAt(to, class_3417.field_14784, 0.6f, 1.8f);
            }
            return t < 10;
        }

        @Override
        public boolean hudUsable(int hf) { return (hf & 1) != 0; }
    }

    /** 25 Leverage: your biggest recent wound moves onto a bottle that shatters. */
    static final class WoundTransfer extends Move {
        WoundTransfer() {
            super("Wound Transfer", 200);
            stamina = 4;
            resourceCost = WOUND_COST;
            info = "25 Leverage. The biggest wound you took in the last 5 s "
                    + "(up to 3 HP of it: only shallow cuts move) is slid onto a bottle "
                    + "in front of you and healed (shared healing budget); the bottle "
                    + "shatters 6 ticks later and its glass hits everyone within 2.5 "
                    + "of it for 1 dmg. No wound in the last 5 s: nothing spent, 1 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < WOUND_COST) {
                rt.deny("Needs 25 Leverage");
                Part9Util.shortCooldown(rt, Slot.SPECIAL_2, 20);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            rt.anim(7);
            State s = (State) rt.st();
            float biggest = 0;
            // Only wounds still in the log count, and the tick keeps that log to the last 100
            // ticks.
            for (float[] w : s.wounds) biggest = Math.max(biggest, w[1]);
            // With no logged wound, the move returns true but leaves d.fired unset, so its tick
            // returns false at once and nothing is spent.
            if (biggest <= 0.05f) {
                rt.deny("No fresh wound to move");
                rt.recover(6);
                Part9Util.shortCooldown(rt, Slot.SPECIAL_2, 20);
                return true;
            }
            if (!rt.spendResource(WOUND_COST)) return false;
            // The heal is capped at 3; for example, a 5.2 wound heals 3. d.distance is reused to
            // carry this amount.
            d.distance = Math.min(3, biggest);
            // Clearing the log stops the same wound from being moved twice.
            s.wounds.clear();
            class_243 at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.6)).method_1031(0, 0.9, 0);
            d.point = at;
            d.obj = Part9Util.flier(rt, "so_bottle", at, 1f);
            float healed = Status.heal(rt.p, (float) d.distance);
            rt.level().method_14199(YELLOW, at.field_1352, at.field_1351, at.field_1350, 12, 0.2, 0.2, 0.2, 0.05);
            rt.sound(class_3417.field_14779, 1.0f, 0.8f);
            // Leverage has already been spent, so a used-up healing budget still costs the move;
            // the user only gets a message.
            if (healed <= 0.01f) rt.deny("Healing is spent for now");
            d.fired = true;
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (!d.fired) return false;
            // At t == 6 the bottle is removed and every enemy within 2.5 of the spawn point takes
            // 1 damage.
            if (t == 6) {
                if (d.obj instanceof StandProjectileEntity p) Part9Util.removeFlier(p);
                class_243 at = d.point;
                rt.level().method_14199(class_2398.field_11230, at.field_1352, at.field_1351, at.field_1350,
                        16, 0.3, 0.3, 0.3, 0.15);
                rt.level().method_14199(class_2398.field_11205, at.field_1352, at.field_1351, at.field_1350,
                        10, 0.3, 0.3, 0.3, 0.2);
                rt.soundAt(at, class_3417.field_15081, 1.0f, 1.2f);
                for (class_1309 e : Part9Util.enemiesNear(rt, at, 2.5)) {
                    Hit h = Hit.of(rt.p, e, 1f).stun(5).push(0.3)
                            .flags(2048);
                    h.origin = at;
                    Combat.hit(Part9Util.safe(h));
                }
            }
            return t < 8;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // Also removes the bottle here, so an interrupted move does not leave it behind.
            if (ActionData.of(rt).obj instanceof StandProjectileEntity p)
                Part9Util.removeFlier(p);
        }
    }

    /** Block: the next hit is halved; 1 s later the operators re-stitch a LITTLE. */
    static final class Suture extends Move {
        Suture() {
            super("Suture", 110);
            info = "10-tick window: the next hit (not binds, ultimates or damage "
                    + "over time) is halved, and 1 s later the operators pull the "
                    + "cut together - you heal 35% of what got through (shared healing "
                    + "budget). Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).sutureUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15131, 0.8f, 1.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // If no hit was absorbed by t == 11, the move ends with 14 recovery as a whiff.
            if (t == 11 && !d.flag) rt.recover(14);
            // Runs through t == 10; if a hit was absorbed, it runs two more ticks to t == 12.
            return t <= 10 || (d.flag && t < 13);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).sutureUntil = 0;
        }
    }

    /** Mobility: low fast slide the way you're moving. */
    static final class SurfaceSlide extends Move {
        SurfaceSlide() {
            super("Surface Slide", 70);
            stamina = 10;
            info = "A fast, low 6-block slide the way you're moving (forward if standing still)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // All the work happens in start; there is no tick phase.
            Part9Util.dash(rt, 1.2, 0.05, false);
            rt.anim(20);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(YELLOW, f.field_1352, f.field_1351 + 0.1, f.field_1350, 10, 0.3, 0.02, 0.3, 0.02);
            rt.sound(class_3417.field_14784, 0.5f, 2.0f);
            return false;
        }
    }

    /**
     * Ultimate: the hands rearrange them - 4 light hits, then a finisher that,
     * if not guarded, turns their face right round and seals their R / G moves.
     */
    static final class Rearrange extends Move {
        Rearrange() {
            super("Rearrange", 850);
            stamina = 10;
            resourceCost = ULT_COST;
            info = "60 Leverage. 10-tick telegraph (REARRANGE over them) on the one "
                    + "you face within 4, then the operators work their face: 4 x 0.9 "
                    + "and a last 2.4 (ultimate; 6 at most). If the last isn't guarded, "
                    + "their face is turned right round (180 degrees, the view wobbles 1 s) "
                    + "and their R and G are sealed for 2.5 s (shared seal budget). "
                    + "Nobody there: nothing spent, 5 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) {
                rt.deny("Needs 60 Leverage");
                Part9Util.shortCooldown(rt, Slot.ULTIMATE, 20);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // Failure here costs 12 recovery and a 100-tick cooldown, and no Leverage is spent.
            d.target = Part9Util.findTarget(rt, 4, 40);
            if (d.target == null) {
                rt.deny("Nobody close enough");
                rt.recover(12);
                Part9Util.shortCooldown(rt, Slot.ULTIMATE, 100);
                return false;
            }
            rt.windup(10);
            rt.anim(3);
            Tags.show(d.target, K_REARRANGE, "REARRANGE", 0xFFFF5A5A, 12);
            rt.sound(class_3417.field_15082, 1.0f, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 e = d.target;
            // Ticks 0 to 9 are the telegraph; particles appear at the target's face on even ticks.
            if (t < 10) {
                // telegraph: particles at their face every other tick
                if (e != null && e.method_5805() && t % 2 == 0) {
                    class_243 c = e.method_33571();
                    rt.level().method_14199(YELLOW, c.field_1352, c.field_1351, c.field_1350, 4, 0.3, 0.3, 0.3, 0);
                }
                return true;
            }
            if (t == 10) {
                // At t == 10 the target is re-checked at 5 blocks with line of sight, so one that
                // has moved away or behind cover cancels the move without cost.
                if (e == null || !e.method_5805() || e.method_5739(rt.p) > 5
                        || !Hitbox.los(rt.level(), rt.p.method_33571(),
                        e.method_33571(), rt.p)) {
                    if (e != null) Tags.clear(e, K_REARRANGE);
                    rt.recover(12);
                    Part9Util.shortCooldown(rt, Slot.ULTIMATE, 100);
                    return false;
                }
                // Leverage is spent only here, after the checks pass. putOn then marks the target,
                // which adds 8 Leverage if the mark is fresh.
                if (!rt.spendResource(ULT_COST)) return false;
                putOn(rt, e);
                rt.anim(23);
            }
            // 4 hits, every other tick from t=12 to t=18
            if (t > 10 && t <= 18 && t % 2 == 0) {
                if (e != null && e.method_5805() && e.method_5739(rt.p) < 5) {
                    Hit h = Hit.of(rt.p, e, 0.9f).stun(6)
                            .flags(2113);
                    h.origin = rt.p.method_19538();
                    Combat.hit(h);
                    class_243 c = e.method_33571();
                    rt.level().method_14199(YELLOW, c.field_1352, c.field_1351, c.field_1350, 4, 0.2, 0.2, 0.2, 0.05);
                }
                // Pitch cycles with t % 6, giving 1.2, 1.4, 1.6 and then 1.2 again.
                rt.sound(class_3417.field_15038, 0.8f, 1.2f + (t % 6) * 0.1f);
            }
            if (t == 22) {
                if (e != null && e.method_5805() && e.method_5739(rt.p) < 5.5) {
                    Hit h = Hit.of(rt.p, e, 2.4f).stun(12).push(0.5)
                            .flags(2113);
                    h.origin = rt.p.method_19538();
                    // The face turn and the seals apply only if the hit connects and is not
                    // blocked.
                    if (Combat.hit(Part9Util.safe(h)) && !h.blocked) {
                        slideFace(rt, e, 180f);
                        State s = (State) rt.st();
                        // Any earlier seals are released first, so only one set is active. sealed
                        // is the duration actually granted, which may be shorter than 50 ticks
                        // because the seal budget is shared.
                        Part9Util.unseal(s.seals);
                        int sealed = Part9Util.seal(e, 50, s.seals,
                                Slot.SPECIAL_1, Slot.SPECIAL_2);
                        if (sealed > 0) {
                            s.sealsUntil = rt.now() + sealed;
                            Tags.show(e, K_REARRANGE,
                                    "REARRANGED - R / G SEALED " + Part9Util.secs(sealed),
                                    0xFFFF5A5A, sealed);
                        }
                    }
                }
                // If a seal is running, the label stays up for its own duration; otherwise it is
                // cleared now.
                if (e != null && rt.now() >= ((State) rt.st()).sealsUntil)
                    Tags.clear(e, K_REARRANGE);
            }
            return t < 26;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt);
            // On interruption the label is cleared, unless method_31481 is true for the target.
            if (interrupted && d.target != null && !d.target.method_31481())
                Tags.clear(d.target, K_REARRANGE);
        }
    }
}
