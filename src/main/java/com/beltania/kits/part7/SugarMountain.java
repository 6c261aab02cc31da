/*
 * Implements a stand kit whose moves put nearby fighters "on trial": each trial holds a riches
 * count and an absolute sunset tick, all kept in a per-runtime State map keyed by the target. A
 * trial starts when the Golden Gift projectile lands, when someone steps into the Spring, or when
 * the Sunset resolves. Once per tick, tick() advances trials, then the Spring, then the Vines.
 * Face-to-face trades spend riches, and reaching zero passes the trial; reaching the sunset tick
 * makes the tree absorb the target. Starting trials, absorbing targets and landing qualifying hits
 * fill the Gifts resource, which the Spring, the Vines and the Sunset spend.
 */
package com.beltania.kits.part7;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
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
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;
import com.beltania.time.TimeFields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * All mutable data lives in the State returned by newState, so each runtime keeps separate trials,
 * spring, vines and bark; every static helper reaches it by casting rt.st().
 */
public class SugarMountain extends StandKit {
    public static final String ID = "sugar_mountain";

    /**
     * Used twice in faceToFace: once to grow the search box and once as the exact distance cut.
     * The playbook also uses it as its preferred range.
     */
    static final double TRADE_R = 4.5;
    /**
     * Default trial length for the Gift and the Spring; the Sunset starts its trials with 120
     * ticks instead.
     */
    static final int TRIAL_TICKS = 160;
    /**
     * Checked as now - lastTrade >= TRADE_GAP, so trades can land at ticks 0, 15 and 30 but not at
     * 0 and 14.
     */
    static final int TRADE_GAP = 15; // minimum ticks between two trades
    /**
     * Serves both as the root duration in absorb and as the lifetime of the bark ring raised
     * around the target.
     */
    static final int ABSORB_ROOT = 30;
    /**
     * Caps riches only when a trial is re-applied; new trials take whatever riches the caller
     * passes in.
     */
    static final int MAX_RICHES = 5;
    /**
     * canStart compares the resource against these costs, but it is spendResource in start (or in
     * the Sunset's tick) that actually deducts them.
     */
    static final float SPRING_COST = 20f, VINES_COST = 15f, ULT_COST = 60f;

    static final int SPRING_ARM = 12;  // "the spring fills in 12 ticks"
    /**
     * Counted from arming rather than from the cast, so a spring exists for SPRING_ARM +
     * SPRING_LIFE ticks in total.
     */
    static final int SPRING_LIFE = 200;
    /**
     * Delay between casting the Vines and the burst, shown during the wait by the ring of leaves
     * drawn in vinesTick.
     */
    static final int VINE_TELL = 12;

    /**
     * Shared particle effect for trial starts, trades, the riches counter above a target and the
     * Sunset wave.
     */
    static final class_2390 GOLD =
            new class_2390(new Vector3f(1f, 0.82f, 0.25f), 0.8f);
    static final class_2390 LEAF =
            new class_2390(new Vector3f(0.35f, 0.65f, 0.25f), 1f);

    /**
     * Tag key shared by every Tags.show and Tags.clear call, so a new label for a target replaces
     * the old one.
     */
    static final String K_TRIAL = "sm_trial";
    static final String K_SPRING = "sm_spring";

    /** Active trial on one target. */
    static final class Trial {
        /**
         * Also the key under which this trial is stored in State.trials, which endTrial uses to
         * remove it.
         */
        final class_1309 who;
        /**
         * Absolute tick, not a countdown: trialTick adds one for each frozen tick and subtracts
         * one more for each hoarding tick.
         */
        int until;
        int riches;
        /**
         * Starts at -100 so the first trade passes the gap check right away; for example, at now =
         * 0, 0 - (-100) = 100 >= 15.
         */
        int lastTrade = -100;
        int seenDealt;     // last observed lastHitDealt stamp
        int seenVanilla;   // last observed vanilla attack stamp
        /**
         * Set to now + 2 by HonestAnswer.trigger; trialTick counts a trade only when now >=
         * ignoreUntil.
         */
        int ignoreUntil;   // Honest Answer backlash window
        /**
         * Recomputed on every unfrozen tick and read by label() and cue() to show the doubled
         * sunset speed.
         */
        boolean hoarding;
        Trial(class_1309 who, int until, int riches) {
            this.who = who; this.until = until; this.riches = riches;
        }
    }

    /**
     * Made only by TheSpring.start. armAt and until are absolute ticks, and pieces is the scenery
     * that clearSpring removes.
     */
    static final class Spring {
        final class_243 at;
        final int armAt, until;
        final java.util.List<class_8113> pieces;
        Spring(class_243 at, int armAt, int until,
                java.util.List<class_8113> pieces) {
            this.at = at; this.armAt = armAt; this.until = until;
            this.pieces = pieces;
        }
    }

    /**
     * at_t is the absolute tick at which the vines burst; a new cast replaces any pending Vines.
     */
    static final class Vines {
        final class_243 at;
        final int at_t;
        Vines(class_243 at, int t) { this.at = at; this.at_t = t; }
    }

    static final class State {
        /** 1:1 — at most one trial per target; re-apply adds riches. */
        final Map<class_1309, Trial> trials = new HashMap<>();
        /**
         * At most one spring at a time; clearSpring nulls this field and removes its pieces.
         */
        Spring spring;
        Vines vines;
        StandProjectileEntity gift;          // live Golden Gift shot
        /**
         * Bark pieces from every absorb collect here and are removed together once barkUntil
         * passes.
         */
        final java.util.List<class_8113> bark = new ArrayList<>();
        /**
         * Raised with Math.max, so a later absorb keeps all existing bark standing until its own
         * root ends.
         */
        int barkUntil;
        int sunsetAt = -1;
    }

    public SugarMountain() {
        super(ID, "Sugar Mountain's Spring");
        this.rig = RigFamily.OBJECT;
        this.grounded = true;
        this.palette = new int[]{0x8A7A66, 0x4F8C3A, 0x6CC6DA, 0xF2C94C};
        resourceName = "Gifts";
        resourceColor = 0xFFF2C94C;
        // The +8, +12 and +4 in this text match the addResource calls in startTrial, absorb and
        // onDealtHit.
        resourceHow = "Gifts fill from the tree's trials: +8 when "
                + "someone's trial starts, +12 when the tree takes someone, "
                + "+4 for every branch that lands. The Spring "
                + (int) SPRING_COST + ", Vines " + (int) VINES_COST
                + ", Sunset " + (int) ULT_COST
                + ". The Golden Gift is free.";
        role = "Trial setter / punish the greedy";
        canonStats = "EEEAEE";
        user = "The Great Tree (its Guardian, Sugar Mountain)";
        part = 7;
        plan = "Hand them riches and their trial starts: they must land "
                + "hits to trade them away before sunset or the tree "
                + "takes them - so make every trade cost them.";

        set(Slot.JAB, new ChainJab("Branch Lash", 4, 6,
                Strike.of(1.5f).reach(3.4).stun(6).push(0.3)
                        .sound(class_3417.field_28567, 0.9f),
                Strike.of(1.5f).reach(3.4).stun(6).push(0.3)
                        .sound(class_3417.field_28567, 1.0f),
                Strike.of(2f).reach(3.4).stun(9).push(1.0)
                        .sound(class_3417.field_14808, 0.8f))
                .info("3 branch lashes, 1.5 / 1.5 / 2.0 dmg, 3.4 reach"
                        + " (+4 Gifts a hit)"));
        // Per the info text, the two strikes are the 3-damage, 3-reach and 4.4-damage, 3.6-reach
        // ends of the hold.
        ChargedStrike slam = new ChargedStrike("Root Slam", 80, 16,
                Strike.of(3f).reach(3.0).stun(10).push(0.6),
                Strike.of(4.4f).reach(3.6).stun(16).push(1.0, 0.3));
        slam.stamina = 10;
        slam.info = "Hold up to 16 ticks: a root swings up, 3 to 4.4 "
                + "dmg, 3-3.6 reach";
        set(Slot.HEAVY, slam);
        set(Slot.SIGNATURE, new GoldenGift());
        set(Slot.SPECIAL_1, new TheSpring());
        set(Slot.SPECIAL_2, new LiarsVines());
        set(Slot.DEFENSIVE, new HonestAnswer());
        set(Slot.MOBILITY, new SpringStep());
        set(Slot.ULTIMATE, new Sunset());
    }

    @Override public Object newState() { return new State(); }

    /* ---------------------------------------------------------- API */

    public static boolean onTrial(StandRuntime rt, class_1309 e) {
        // True only while the map holds an entry; endTrial removes the entry whether the trial
        // passed or failed.
        return ((State) rt.st()).trials.containsKey(e);
    }

    /** Face-to-face trade check: someone within TRADE_R whose last
        attacker is the trial target and who was hit within the last
        2 ticks. */
    static boolean faceToFace(class_1309 trialWho) {
        // The box query is a rough cut: it excludes trialWho and requires method_5805. The TRADE_R
        // check on method_5739 below then narrows the candidates further.
        for (class_1309 e : trialWho.method_37908()
                .method_8390(class_1309.class, trialWho.method_5829()
                        .method_1014(TRADE_R),
                        x -> x != trialWho && x.method_5805())) {
            // All three conditions must hold on the same candidate; one nearby entity is enough to
            // return true.
            if (e.method_6065() == trialWho
                    && e.field_6012 - e.method_6117() <= 2
                    && e.method_5739(trialWho) <= TRADE_R) return true;
        }
        return false;
    }

    /** Test hook: start a trial on a target directly. */
    public static void testTrial(StandRuntime rt, class_1309 e, int riches) {
        // Uses the same filters as startTrial, so self, teammate and non-fighter targets are still
        // refused.
        startTrial(rt, e, riches, TRIAL_TICKS);
    }

    public static int richesOf(StandRuntime rt, class_1309 e) {
        // Returns 0 both when no trial exists and when a trial is about to end at zero riches.
        Trial t = ((State) rt.st()).trials.get(e);
        return t == null ? 0 : t.riches;
    }

    /* ---------------------------------------------------------- core */

    /** Last hit-dealt stamp of the entity's stand runtime, or -1000
        when it has none. */
    static int dealtStamp(class_1309 e) {
        StandRuntime o = StandManager.get(e);
        // With the -1000 sentinel, an entity without a runtime reports the same stamp every tick,
        // so its stamp never looks fresh.
        return o == null ? -1000 : o.lastHitDealt;
    }

    static void startTrial(StandRuntime rt, class_1309 e, int riches,
            int ticks) {
        // Rejected targets are dropped silently: no trial, no resource and no tag.
        if (e == null || e == rt.p || BatchFUtil.teammate(rt.p, e)
                || !BatchFUtil.fighter(e)) return;
        State s = (State) rt.st();
        Trial t = s.trials.get(e);
        if (t != null) {
            // Re-application adds a riche (up to MAX_RICHES).
            // Duration does NOT refresh.
            t.riches = Math.min(MAX_RICHES, t.riches + 1);
            // Re-application refreshes only the label; no resource, particles or cue.
            Tags.show(e, K_TRIAL, label(rt, t), 0xFFFFC94A, 15);
            return;
        }
        // The sunset is stored as an absolute tick, e.g. a cast at 500 with 160 ticks sets until =
        // 660.
        t = new Trial(e, rt.now() + ticks, riches);
        // Both stamps are seeded with their current values, so hits dealt before the trial began
        // don't count as a trade on its first tick.
        t.seenDealt = dealtStamp(e);
        t.seenVanilla = e.method_6083();
        s.trials.put(e, t);
        // The +8 is given only here, for a new trial, not on re-application.
        rt.addResource(8);

        class_3218 level = rt.level();
        level.method_14199(GOLD, e.method_23317(), e.method_23318() + 1.2,
                e.method_23321(), 20, 0.4, 0.5, 0.4, 0.05);
        rt.soundAt(e.method_19538(), class_3417.field_26980, 1.2f, 1.2f);
        rt.soundAt(e.method_19538(), class_3417.field_24063, 0.8f, 1.6f);
        Tags.show(e, K_TRIAL, label(rt, t), 0xFFFFC94A, 15);
        cue(rt, t);
    }

    static String label(StandRuntime rt, Trial t) {
        // Example: until - now = 100, riches = 3 and hoarding give "SUNSET " + wholeSecs(100) + "s
        // - SPEND 3 (HOARDING x2)".
        return "SUNSET " + BatchFUtil.wholeSecs(t.until - rt.now())
                + "s - SPEND " + t.riches
                + (t.hoarding ? " (HOARDING x2)" : "");
    }

    static void cue(StandRuntime rt, Trial t) {
        // Only class_3222 targets receive the cue; the others get just the floating tag.
        if (t.who instanceof class_3222 sp) {
            Net.cue(sp, 800, t.until - rt.now(), t.riches,
                    t.hoarding ? 1.0 : 0.0, rt.p.method_5628());
        }
    }

    /**
     * Removes the map entry before any other cleanup, so even a removed entity leaves no trial
     * behind. Callers iterate over a copy of the map's values.
     */
    static void endTrial(StandRuntime rt, Trial t, boolean passed) {
        ((State) rt.st()).trials.remove(t.who);
        // Removed entities get no tag or cue cleanup.
        if (t.who.method_31481()) return;
        Tags.clear(t.who, K_TRIAL);
        // Sends cue 801 with 1.0 for a pass and 0.0 for a failure, unless method_14239() is true.
        if (t.who instanceof class_3222 sp && !sp.method_14239()) {
            Net.cue(sp, 801, passed ? 1.0 : 0.0, 0, 0,
                    rt.p.method_5628());
        }
    }

    /** Taken by the tree: 3 dmg (4.5 from the ultimate), root,
        12 Gifts. */
    static void absorb(StandRuntime rt, Trial t, boolean ult) {
        // The trial is ended as failed before the hit, so the target is already off trial when
        // Combat.hit runs. A target that is no longer live gets no damage, root, Gifts or bark.
        endTrial(rt, t, false);
        class_1309 e = t.who;
        if (!BatchFUtil.live(e)) return;
        State s = (State) rt.st();
        int now = rt.now();
        // Flags always include 0x810, and the ultimate version adds 64; the slot decides which
        // move the hit is credited to.
        Hit h = Hit.of(rt.p, e, ult ? 4.5f : 3f).stun(8)
                .flags(0x810 | (ult ? 64 : 0))
                .slot(ult ? Slot.ULTIMATE : Slot.SIGNATURE);
        // The origin is set to the target's own position.
        h.origin = e.method_19538();
        Combat.hit(h);
        Status.of(e).root(now, ABSORB_ROOT);
        // The +12 Gifts are given only when the target was still live after endTrial.
        rt.addResource(12);
        Tags.show(e, K_TRIAL, "TAKEN BY THE TREE", 0xFF7CFF7C, 30);

        // THE TREE: a bark ring with a cap stands around the taken
        // target until the root wears off.
        class_3218 level = rt.level();
        class_243 p = e.method_19538();
        // Example: with w = 1.3 and th = 0.22, the front and back walls span the full 1.3. The two
        // side walls fill the 0.86 between them, and the cap sits at y + 2.3 and overhangs 0.15 on
        // every side, making it 1.6 square.
        float w = 1.3f, th = 0.22f, ht = 2.3f;
        double x0 = p.field_1352 - w / 2f, z0 = p.field_1350 - w / 2f;
        class_2680 log = net.minecraft.class_2246.field_10126
                .method_9564();
        BatchFUtil.add(s.bark, BatchFUtil.piece(level, log,
                new class_243(x0, p.field_1351, z0), w, ht, th, 0));
        BatchFUtil.add(s.bark, BatchFUtil.piece(level, log,
                new class_243(x0, p.field_1351, z0 + w - th), w, ht, th, 0));
        BatchFUtil.add(s.bark, BatchFUtil.piece(level, log,
                new class_243(x0, p.field_1351, z0 + th), th, ht, w - 2 * th, 0));
        BatchFUtil.add(s.bark, BatchFUtil.piece(level, log,
                new class_243(x0 + w - th, p.field_1351, z0 + th), th, ht,
                w - 2 * th, 0));
        BatchFUtil.add(s.bark, BatchFUtil.piece(level,
                net.minecraft.class_2246.field_10503.method_9564(),
                new class_243(x0 - 0.15, p.field_1351 + ht, z0 - 0.15),
                w + 0.3f, 0.5f, w + 0.3f, 0));
        s.barkUntil = Math.max(s.barkUntil, now + ABSORB_ROOT);
        level.method_14199(LEAF, p.field_1352, p.field_1351 + 1.2,
                p.field_1350, 30, 0.5, 0.8, 0.5, 0.05);
        rt.soundAt(p, class_3417.field_14718, 1.4f, 0.6f);
        rt.soundAt(p, class_3417.field_21877, 1.2f, 0.7f);
    }

    /** Per-tick trial life: hits landed face to face TRADE riches
        away, guarding hoards, and sunset lets the tree take them. */
    static void trialTick(StandRuntime rt, State s, int now) {
        // Avoids copying the map on the many ticks when no trials are running.
        if (s.trials.isEmpty()) return;
        // Iterates over a copy because endTrial and absorb remove entries from s.trials inside the
        // loop.
        for (Trial t : new ArrayList<>(s.trials.values())) {
            class_1309 e = t.who;
            // A trial whose target isn't live, is on another level, or is more than 64 from rt.p
            // ends as failed without an absorb.
            if (!BatchFUtil.live(e) || e.method_37908() != rt.level()
                    || e.method_5739(rt.p) > 64) { endTrial(rt, t, false); continue; }
            // Time-freeze parity: sunset is pushed back while the
            // target is frozen.
            if (TimeFields.isFrozen(e)) { t.until++; continue; }

            // Trade observation — cheap signals: the target is trading
            // when it deals a FRESH hit (advanced DEALT stamp) OR its
            // vanilla attack stamp changes.
            int dealt = dealtStamp(e);
            int van = e.method_6083();
            // Example: seenDealt 40 and dealt 55 count as a fresh hit, while a drop to 30 does
            // not. Any change in the vanilla stamp counts. Either way, faceToFace must also hold.
            boolean traded = ((dealt != t.seenDealt && dealt > t.seenDealt)
                    || van != t.seenVanilla) && faceToFace(e);
            // The stamps are updated whether or not the trade is accepted, so a hit inside the gap
            // or the ignore window is dropped, not held for later.
            t.seenDealt = dealt;
            t.seenVanilla = van;
            if (traded && now >= t.ignoreUntil
                    && now - t.lastTrade >= TRADE_GAP) {
                t.lastTrade = now;
                t.riches--;
                rt.level().method_14199(GOLD, e.method_23317(),
                        e.method_23318() + 1, e.method_23321(),
                        10, 0.3, 0.3, 0.3, 0.1);
                rt.soundAt(e.method_19538(), class_3417.field_24065,
                        0.8f, 1.8f);
                // Reaching zero riches through a trade passes the trial; sunset is never checked
                // for a trial that ends this way.
                if (t.riches <= 0) {
                    endTrial(rt, t, true);
                    // Shown after endTrial has cleared the trial label, so this message replaces
                    // it for 30 ticks.
                    Tags.show(e, K_TRIAL, "TRIAL PASSED", 0xFFF0F0F0, 30);
                    rt.soundAt(e.method_19538(), class_3417.field_14709,
                            0.7f, 1.4f);
                    continue;
                }
            }

            // Hoarding: guarding or blocking -> 2x sunset.
            StandRuntime ort = StandManager.get(e);
            t.hoarding = (ort != null && ort.guarding)
                    || e.method_6039();
            // Combined with the normal passing of time, this moves the sunset two ticks closer per
            // tick, so 160 ticks of hoarding last 80.
            if (t.hoarding) t.until--;

            // Checked after trades, so a last trade on the sunset tick that reaches zero still
            // passes.
            if (now >= t.until) { absorb(rt, t, false); continue; }
            // The label is refreshed every 10 ticks with a 15-tick lifetime, so it never lapses
            // between refreshes.
            if (now % 10 == 0) {
                Tags.show(e, K_TRIAL, label(rt, t), 0xFFFFC94A, 15);
                cue(rt, t);
            }
            if (now % 8 == 0) {
                // The particle count equals the riches left, so the gold above the target shrinks
                // with each trade.
                rt.level().method_14199(GOLD, e.method_23317(),
                        e.method_23318() + 2.2, e.method_23321(),
                        t.riches, 0.25, 0.1, 0.25, 0);
            }
        }
    }

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        // Trials run first, so a target absorbed this tick is already off the map when the vines
        // check for the higher damage on trial targets.
        trialTick(rt, s, now);
        springTick(rt, s, now);
        vinesTick(rt, s, now);

        // Bark expiry.
        if (!s.bark.isEmpty() && now >= s.barkUntil) {
            SceneDressing.remove(s.bark);
        }
        // Forget the gift shot once it is gone.
        if (s.gift != null && s.gift.method_31481()) s.gift = null;
    }

    /**
     * Projectile hits return early from this branch, so gift hits never earn the +4 Gifts.
     */
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        if (hit.via instanceof StandProjectileEntity sp) {
            // The Golden Gift lands -> someone holds riches.
            if (sp == s.gift
                    || "sm_gold".equals(sp.visual())) {
                s.gift = null; // CONSUMED — stragglers can't re-trigger
                startTrial(rt, hit.target, 3, TRIAL_TICKS);
            }
            return;
        }
        // Qualifying landed hits earn 4 Gifts.
        if (hit.has(1) && !hit.has(64)) rt.addResource(4);
    }

    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        // Honest Answer's window reacts to the incoming hit.
        if (rt.action instanceof HonestAnswer h) h.trigger(rt, hit);
        return false;
    }

    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        // Guards runtimes whose rt.st() returns null.
        if (s == null) return;
        // Each trial ends as failed without an absorb, so removing the kit never damages anyone.
        for (Trial t : new ArrayList<>(s.trials.values())) endTrial(rt, t, false);
        s.trials.clear();
        clearSpring(s);
        s.vines = null;
        SceneDressing.remove(s.bark);
        // Discards the gift projectile only if it is still present, then forgets it.
        if (s.gift != null && !s.gift.method_31481()) s.gift.method_31472();
        s.gift = null;
    }

    /* ================================================ GOLDEN GIFT */

    /** Golden Gift — free shot; whoever it hits is put on trial. */
    static final class GoldenGift extends Move {
        GoldenGift() {
            super("Golden Gift", 140);
            stamina = 6;
            info = "Free. Toss a gold nugget (0.5 dmg). Whoever it hits "
                    + "is on trial: they hold 3 riches and must spend "
                    + "them before sunset (8 s) by landing hits face to "
                    + "face (on someone within 4.5 blocks of them; shots "
                    + "from further off spend nothing) - one trade per "
                    + "0.75 s. Guarding while on trial is hoarding: the "
                    + "sun sets twice as fast. Riches left at sunset: "
                    + "the tree takes them - 3 dmg, rooted 1.5 s (Burst "
                    + "breaks it). Already on trial: +1 riche (5 max)";
        }

        /**
         * Returns false like the other instant moves; HonestAnswer and Sunset return true and
         * carry on in tick.
         */
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            StandProjectileEntity g = Shots.projectile(rt, "sm_gold", 0.5f, 4);
            // Short life and light gravity set how far the nugget flies; the reference stored in
            // s.gift is what onDealtHit matches.
            g.life = 30;
            g.gravity = 0.02;
            s.gift = g;
            // Spawned 0.6 along rt.look() and 0.2 below the method_33571 point of rt.p.
            class_243 from = rt.p.method_33571()
                    .method_1019(rt.look().method_1021(0.6))
                    .method_1031(0, -0.2, 0);
            Shots.fire(rt, g, from, rt.look(), 1.6);
            rt.anim(8);
            rt.sound(class_3417.field_26982, 1f, 1.6f);
            return false;
        }
    }

    /* =================================================== THE SPRING */

    static void clearSpring(State s) {
        if (s.spring != null) SceneDressing.remove(s.spring.pieces);
        s.spring = null;
    }

    /**
     * Each tick the spring is expired first, then animated, then checked for someone stepping in
     * once armed.
     */
    static void springTick(StandRuntime rt, State s, int now) {
        Spring sp = s.spring;
        if (sp == null) return;
        // Expiry comes before arming, so a spring that has timed out is removed no matter what
        // state it is in.
        if (now >= sp.until) { clearSpring(s); return; }
        class_3218 level = rt.level();
        // Fill sequence ("it fills in 12 ticks").
        if (now % 6 == 0) level.method_14199(
                class_2398.field_11232, sp.at.field_1352,
                sp.at.field_1351 + 0.4, sp.at.field_1350, 2,
                0.7, 0.1, 0.7, 0);
        // Before armAt nobody can trigger the spring, even someone standing in it.
        if (now < sp.armAt) return;
        // Drips once the spring is filled.
        if (now % 10 == 0) level.method_14199(class_2398.field_11241,
                sp.at.field_1352, sp.at.field_1351 + 0.15,
                sp.at.field_1350, 3, 0.6, 0, 0.6, 0.01);
        // Step-in trigger.
        for (class_1309 e : Hitbox.sphere(level, rt.p,
                sp.at.method_1031(0, 0.5, 0), 1.4)) {
            // Frozen entities are skipped, so they can stand in an armed spring without setting it
            // off.
            if (BatchFUtil.teammate(rt.p, e) || !BatchFUtil.fighter(e)
                    || TimeFields.isFrozen(e)) continue;
            if (e.method_23318() > sp.at.field_1351 + 0.8) continue; // above it
            level.method_14199(class_2398.field_11202, e.method_23317(),
                    e.method_23318() + 0.2, e.method_23321(),
                    30, 0.5, 0.1, 0.5, 0.2);
            rt.soundAt(e.method_19538(), class_3417.field_14810, 1f, 1f);
            Hit h = Hit.of(rt.p, e, 1).slot(Slot.SPECIAL_1)
                    .stun(10).flags(2048);
            h.origin = sp.at;
            Combat.hit(h);
            // If the target is already on trial, this adds one riche instead of starting a new
            // trial; the spring is used up either way.
            startTrial(rt, e, 2, TRIAL_TICKS);
            clearSpring(s);
            // Only the first qualifying entity found is affected; the spring is cleared before any
            // others are checked.
            return;
        }
    }

    static final class TheSpring extends Move {
        TheSpring() {
            super("The Spring", 160);
            stamina = 6;
            resourceCost = SPRING_COST;
            info = "20 Gifts. A small spring on the floor where you aim "
                    + "(10 blocks, never under someone): it fills in 12 "
                    + "ticks (drips over it) and stays 10 s. The first "
                    + "one to step in splashes (1 dmg, 10 stun) and is "
                    + "on trial with 2 riches (8 s). Aimed under "
                    + "someone: refused, nothing spent, 1 s cooldown";
        }

        /**
         * Only a pre-check; start still calls spendResource after the refusal test.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < SPRING_COST) {
                rt.deny("Needs " + (int) SPRING_COST + " Gifts"); return false;
            }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_3218 level = rt.level();
            class_243 at = BatchFUtil.aimFloor(rt, 10, 4);
            // A fresh spring under someone is refused — nothing spent.
            for (class_1309 e : Hitbox.sphere(level, rt.p,
                    at.method_1031(0, 0.5, 0), 1.8)) {
                if (BatchFUtil.fighter(e)
                        && !BatchFUtil.teammate(rt.p, e)) {
                    rt.deny("Can't open it under someone");
                    // A refused cast costs nothing and sets only the short 20-tick cooldown.
                    BatchFUtil.shortCooldown(rt, Slot.SPECIAL_1, 20);
                    return false;
                }
            }
            // Spent only after the refusal check passes; any earlier spring is then replaced.
            if (!rt.spendResource(SPRING_COST)) return false;
            clearSpring(s);
            // A 2.4-wide shallow pool inside a four-sided rim.
            java.util.List<class_8113> pieces = new ArrayList<>();
            // Example: w = 2.4 and rim = 0.3 give x0 = at.x - 1.2. The pool is a 1.8 square, 0.06
            // high and inset 0.3, and the four rim pieces are 0.14 high.
            float w = 2.4f, rim = 0.3f;
            double x0 = at.field_1352 - w / 2f, z0 = at.field_1350 - w / 2f;
            double y = at.field_1351 + 0.01;
            BatchFUtil.add(pieces, BatchFUtil.piece(level,
                    net.minecraft.class_2246.field_10271.method_9564(),
                    new class_243(x0 + rim, y, z0 + rim), w - 2 * rim,
                    0.06f, w - 2 * rim, 0));
            net.minecraft.class_2680 moss = net.minecraft.class_2246.field_9989
                    .method_9564();
            BatchFUtil.add(pieces, BatchFUtil.piece(level, moss,
                    new class_243(x0, y, z0), w, 0.14f, rim, 0));
            BatchFUtil.add(pieces, BatchFUtil.piece(level, moss,
                    new class_243(x0, y, z0 + w - rim), w, 0.14f, rim, 0));
            BatchFUtil.add(pieces, BatchFUtil.piece(level, moss,
                    new class_243(x0, y, z0 + rim), rim, 0.14f, w - 2 * rim, 0));
            BatchFUtil.add(pieces, BatchFUtil.piece(level, moss,
                    new class_243(x0 + w - rim, y, z0 + rim), rim, 0.14f,
                    w - 2 * rim, 0));
            // Example: a cast at tick 1000 arms at 1012 and expires at 1212.
            s.spring = new Spring(at, rt.now() + SPRING_ARM,
                    rt.now() + SPRING_ARM + SPRING_LIFE, pieces);
            rt.anim(11);
            rt.soundAt(at, class_3417.field_14834, 1f, 1f);
            return false;
        }
    }

    /* ================================================ LIAR'S VINES */

    static final class LiarsVines extends Move {
        LiarsVines() {
            super("Liar's Vines", 120);
            stamina = 6;
            resourceCost = VINES_COST;
            info = "15 Gifts. A ring of leaves on the floor where you aim "
                    + "(10 blocks); 12 ticks later vines burst up inside "
                    + "it (1.7 radius): 2.5 dmg, 10 stun, rooted 0.8 s - "
                    + "3.5 dmg on anyone on trial. Step out of the ring";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < VINES_COST) {
                rt.deny("Needs " + (int) VINES_COST + " Gifts");
                return false;
            }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            // The Gifts are spent before aiming, with no refusal case; a pending burst from an
            // earlier cast is overwritten.
            if (!rt.spendResource(VINES_COST)) return false;
            State s = (State) rt.st();
            class_243 at = BatchFUtil.aimFloor(rt, 10, 4);
            s.vines = new Vines(at, rt.now() + VINE_TELL);
            rt.anim(11);
            rt.soundAt(at, class_3417.field_21879, 1.2f, 0.7f);
            return false;
        }
    }

    static void vinesTick(StandRuntime rt, State s, int now) {
        Vines v = s.vines;
        if (v == null) return;
        class_3218 level = rt.level();
        if (now < v.at_t) {
            // Every second tick, 12 leaf particles are placed at 30-degree steps on a 1.6 circle,
            // just inside the 1.7 hit radius.
            if (now % 2 == 0) for (int i = 0; i < 12; i++) {
                double a = Math.PI * i / 6;
                level.method_14199(LEAF, v.at.field_1352 + Math.cos(a) * 1.6,
                        v.at.field_1351 + 0.1,
                        v.at.field_1350 + Math.sin(a) * 1.6, 1, 0, 0, 0, 0);
            }
            return;
        }
        // Cleared before the hits are dealt, so each cast bursts exactly once.
        s.vines = null;
        for (class_1309 e : Hitbox.sphere(level, rt.p,
                v.at.method_1031(0, 0.8, 0), 1.7)) {
            if (BatchFUtil.teammate(rt.p, e) || !BatchFUtil.fighter(e)) continue;
            // Targets on this kit's trials take 3.5 damage instead of 2.5.
            boolean liar = s.trials.containsKey(e);
            Hit h = Hit.of(rt.p, e, liar ? 3.5f : 2.5f).stun(10)
                    .push(0, 0.3).flags(2048).slot(Slot.SPECIAL_2);
            h.origin = v.at;
            // The 16-tick root is applied only when Combat.hit reports the hit went through.
            if (Combat.hit(h)) Status.of(e).root(now, 16);
        }
        level.method_14199(LEAF, v.at.field_1352, v.at.field_1351 + 0.8,
                v.at.field_1350, 40, 0.8, 0.8, 0.8, 0.1);
        level.method_14199(class_2398.field_17741, v.at.field_1352,
                v.at.field_1351 + 0.5, v.at.field_1350, 20, 0.8, 0.6, 0.8, 0.05);
        rt.soundAt(v.at, class_3417.field_21877, 1.4f, 0.6f);
        rt.soundAt(v.at, class_3417.field_28573, 1.4f, 0.8f);
    }

    /* ============================================ HONEST ANSWER */

    static final class HonestAnswer extends Move {
        HonestAnswer() {
            super("Honest Answer", 100);
            info = "10-tick window: the next hit (not binds, ultimates or "
                    + "damage over time) is halved and vines catch "
                    + "whoever threw it: 1.5 dmg, rooted 0.6 s; if "
                    + "they're on trial that blow doesn't count as a "
                    + "trade. Whiff = 14 recovery";
        }

        /**
         * ActionData is reset so a flag left by an earlier use can't close the window early;
         * returning true hands control to tick.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(6);
            rt.sound(class_3417.field_28558, 1f, 0.8f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Timeline: the window runs from t = 0 to 10. A whiff adds 14 recovery at t = 11.
            // After a catch, the action ends at t = 13.
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 || (d.flag && t < 13);
        }

        void trigger(StandRuntime rt, Hit hit) {
            ActionData d = ActionData.of(rt);
            // Catches at most one hit per use, only while actionT <= 10, and never hits with flag
            // 64, 4096 or 32.
            if (d.flag || rt.actionT > 10 || hit.has(64)
                    || hit.has(4096) || hit.has(32)) return;
            d.flag = true;
            // Damage is halved on the incoming Hit itself, before the attacker check, so the hit
            // is halved even when no counter follows.
            hit.damage *= 0.5f;
            class_1309 a = hit.attacker;
            if (a == null || a == rt.p || !a.method_5805()) return;
            State s = (State) rt.st();
            Trial t = s.trials.get(a);
            // trialTick needs now >= ignoreUntil, so trades seen on this tick and the next don't
            // spend the attacker's riches.
            if (t != null) t.ignoreUntil = rt.now() + 2;
            // The counter runs one tick later and checks again that the attacker is alive.
            rt.schedule(1, () -> {
                if (!a.method_5805()) return;
                Hit v = Hit.of(rt.p, a, 1.5f).stun(6)
                        .flags(2048).slot(Slot.DEFENSIVE);
                v.origin = a.method_19538();
                if (Combat.hit(v)) Status.of(a).root(rt.now(), 12);
                rt.level().method_14199(LEAF, a.method_23317(),
                        a.method_23318() + 1.4, a.method_23321(),
                        16, 0.3, 0.4, 0.3, 0.05);
                rt.soundAt(a.method_19538(), class_3417.field_28573,
                        1.2f, 0.9f);
            });
        }
    }

    /* =================================================== MOBILITY */

    static final class SpringStep extends Move {
        SpringStep() {
            super("Spring Step", 70);
            stamina = 10;
            info = "A quick hop about 5 blocks the way you're moving "
                    + "(forward if standing still)";
        }
        @Override public boolean start(StandRuntime rt) {
            // Only the horizontal part of moveVec counts. A length below the 0.001 threshold falls
            // back to flatLook, then the hop gets 0.95 horizontal speed and 0.3 upward.
            class_243 v = rt.moveVec == null ? class_243.field_1353
                    : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            class_243 dir = v.method_1027() > 0.001
                    ? v.method_1029() : rt.flatLook();
            rt.velocity(new class_243(dir.field_1352 * 0.95, 0.3,
                    dir.field_1350 * 0.95));
            rt.anim(20);
            rt.particles(class_2398.field_11202,
                    rt.p.method_19538().method_1031(0, 0.1, 0), 12, 0.3, 0.1);
            rt.sound(class_3417.field_14810, 0.6f, 1.4f);
            return false;
        }
    }

    /* ============================================== SUNSET (ULT) */

    static final class Sunset extends Move {
        static final int TELL = 16;
        Sunset() {
            super("Sunset", 800);
            stamina = 10;
            resourceCost = ULT_COST;
            info = "60 Gifts. The sky turns orange for everyone within "
                    + "24 (THE SUN IS SETTING, 16 ticks), then: anyone "
                    + "within 12 already on trial is taken by the tree "
                    + "at once (4.5 dmg, rooted 1.5 s; Burst breaks it); "
                    + "everyone else within 12 is put on trial with 2 "
                    + "riches and 6 s. Nobody within 12: nothing spent, "
                    + "5 s cooldown";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) {
                rt.deny("Needs " + (int) ULT_COST + " Gifts");
                return false;
            }
            return true;
        }

        /**
         * Called both at cast time and at resolution, so targets who leave the 12-block radius
         * during the tell escape.
         */
        static java.util.List<class_1309> inReach(StandRuntime rt) {
            java.util.List<class_1309> out = new ArrayList<>();
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p,
                    rt.p.method_19538(), 12)) {
                if (!BatchFUtil.teammate(rt.p, e)
                        && BatchFUtil.fighter(e)) out.add(e);
            }
            return out;
        }

        @Override public boolean start(StandRuntime rt) {
            rt.anim(7);
            // With nobody in reach, the cast costs nothing and sets a 100-tick cooldown with 10
            // recovery.
            if (inReach(rt).isEmpty()) {
                rt.recover(10);
                BatchFUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                rt.deny("Nobody near enough for the sunset");
                return false;
            }
            rt.windup(TELL);
            // Sends cue 802 to everything within 24 of rt.p, carrying the tell length.
            BatchFUtil.cueNear(rt.level(), rt.p.method_19538(), 24,
                    802, TELL, 0, 0, rt.p.method_5628());
            rt.sound(class_3417.field_17265, 1.6f, 0.5f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            if (t < TELL) {
                if (t % 4 == 0) {
                    // The gold wave expands to the 12-block radius.
                    double r = 12.0 * t / TELL;
                    for (int i = 0; i < 24; i++) {
                        double a = Math.PI * i / 12;
                        rt.level().method_14199(GOLD,
                                rt.p.method_23317() + Math.cos(a) * r,
                                rt.p.method_23318() + 0.2,
                                rt.p.method_23321() + Math.sin(a) * r,
                                1, 0, 0, 0, 0);
                    }
                }
                if (t == TELL / 2) rt.sound(class_3417.field_17265,
                        1.6f, 0.45f);
                return true;
            }
            // The Gifts are spent only here, since the resource may have changed since canStart.
            if (t == TELL) {
                java.util.List<class_1309> in = inReach(rt);
                // Nobody left in reach or not enough Gifts: nothing
                // spent, short ult cooldown.
                if (in.isEmpty() || !rt.spendResource(ULT_COST)) {
                    rt.recover(10);
                    BatchFUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                    return false;
                }
                State s = (State) rt.st();
                for (class_1309 e : in) {
                    Trial tr = s.trials.get(e);
                    // Targets already on trial are absorbed with the ultimate version; everyone
                    // else gets a new trial with 2 riches and 120 ticks.
                    if (tr != null) absorb(rt, tr, true);
                    else startTrial(rt, e, 2, 120);
                }
                rt.sound(class_3417.field_19167, 1.4f, 0.6f);
            }
            // The action lasts six more ticks after resolving and ends at t = 22.
            return t < TELL + 6;
        }
    }

    /* ================================================ PLAYBOOK */

    static boolean npcTargetOnTrial(Ctx c) {
        // Checks the trials of the NPC's own runtime, so trials set by another kit instance don't
        // count.
        return c.target != null && ((State) c.st()).trials.containsKey(c.target);
    }

    @Override public Playbook playbook() {
        return new Playbook("Toss the golden gift to start their trial, then keep away and punish the trades they're forced to make; vines on the one on trial; sunset to collect")
                .range(TRADE_R)
                .mobility(0.7f)
                .opt(Opt.tap(Slot.SIGNATURE).range(2, 14).lead(1.6).weight(6)
                        .when(c -> !npcTargetOnTrial(c))
                        .note("golden gift"))
                .opt(Opt.tap(Slot.JAB).range(0, 3.4).weight(2))
                .opt(Opt.hold(Slot.HEAVY, 16)
                        .range(0, 3.6).weight(3).after(Slot.JAB, 14))
                .opt(Opt.tap(Slot.SPECIAL_2).range(3, 10).feet().lead(0.5)
                        .weight(4)
                        .when(c -> c.meter() >= VINES_COST
                                && (npcTargetOnTrial(c) || c.targetStunned()))
                        .note("vines"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                .opt(Opt.tap(Slot.MOBILITY).range(0, 3).away()
                        .when(c -> npcTargetOnTrial(c) && c.closing())
                        .note("make them chase"))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 11).weight(10)
                        .when(c -> c.meter() >= ULT_COST
                                && npcTargetOnTrial(c))
                        .note("sunset"))
                .custom(c -> {
                    // Opens a spring only if none exists and the meter holds at least 40, twice
                    // the spring's cost. The target must be closing in from 4.5 to 10 blocks away,
                    // and the aim point comes from method_35590 with 0.5 between the target and
                    // c.me.
                    if (((State) c.st()).spring == null
                            && c.ready(Slot.SPECIAL_1)
                            && c.meter() >= 40f && c.closing()
                            && c.dist >= TRADE_R && c.dist <= 10) {
                        // Spring the way they're coming.
                        c.tapAt(Slot.SPECIAL_1, c.target.method_19538()
                                .method_35590(c.me.method_19538(), 0.5));
                        return true;
                    }
                    // While the target is on trial, the NPC keeps away at the preferred range and
                    // makes the target come to it.
                    if (npcTargetOnTrial(c)) c.wantRange(TRADE_R, 7, 10);
                    return false;
                });
    }
}
