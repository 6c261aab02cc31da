/*
 * Runs a stand kit built around two timed states held in a per-user State. The first is an erase:
 * most incoming hits are voided, movement is faster, and the user reappears when it ends. The
 * second is a read on one target: it names that target's newly started moves, cuts their blows and
 * discounts the erase. Moves start these states through beginErase and foresee, while the kit
 * hooks (tick, onMoveStart, onIncoming, onDesummon and others) end or drive them, so the exits
 * funnel through endErase and clearForesee. The ultimate is an erase flagged ult whose end forces
 * the FateStrike action instead of opening the Through-Punch window, and a Playbook lets an NPC
 * run the kit, with a custom step that acts only during an erase.
 */
package com.beltania.kits.part5;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;

/**
 * Part 5 - King Crimson: reads one target with Epitaph, erases time while they commit,
 * and strikes on the way back out. Foresight trickles in, comes from landed blows and
 * from attacks that pass through an erase.
 */
public class KingCrimson extends StandKit {

    /**
     * Crimson-colored option passed to the spawn calls for the rings, bursts and punch haze;
     * CRIMSON_SMALL keeps the color at half size for the trail dropped every 4 ticks during an
     * erase.
     */
    static final net.minecraft.class_2390 CRIMSON =
        new net.minecraft.class_2390(new org.joml.Vector3f(0.86f, 0.10f, 0.22f), 1.1f);
    static final net.minecraft.class_2390 CRIMSON_SMALL =
        new net.minecraft.class_2390(new org.joml.Vector3f(0.86f, 0.10f, 0.22f), 0.55f);
    /**
     * BLOOD marks the Blood in the Eyes trail and the splash on a blinded target.
     */
    static final net.minecraft.class_2390 BLOOD =
        new net.minecraft.class_2390(new org.joml.Vector3f(0.55f, 0.02f, 0.05f), 0.9f);

    /**
     * Durations are in ticks at 20 per second, as the comments show: 44 ticks is 2.2 s and 50
     * ticks is 2.5 s.
     */
    static final int ERASE_TICKS = 44;      // Time Erase - 2.2 s
    static final int ULT_ERASE_TICKS = 50;  // ... 2.5 s
    /**
     * eraseCost chooses between ERASE_COST and ERASE_COST_READ; ULT_COST is checked when the
     * ultimate is pressed and again when its erase begins.
     */
    static final float ERASE_COST = 30f;
    static final float ERASE_COST_READ = 25f;   // cheaper when someone is foreseen
    static final float ULT_COST = 50f;
    /**
     * A read lasts FORESEE_TICKS from the moment foresee runs; FORESEEN_CUT scales the foreseen
     * target's blows on the user, so a 10 damage hit lands as 7.
     */
    static final int FORESEE_TICKS = 100;   // 5 s
    static final float FORESEEN_CUT = 0.30f;
    /**
     * beginErase compares both ranges with squared distances: players beyond VIEW get no cue, and
     * those past VIEW_FULL (or passing method_5722) get mode 2 instead of 0.
     */
    static final double VIEW = 32.0;
    static final double VIEW_FULL = 12.0;

    /**
     * Refunds within one erase stop at REFUND_CAP: a first foreseen attacker pays READ_BONUS of
     * 12, the next passing hit is trimmed to 3 to reach 15, and later hits in that erase pay
     * nothing.
     */
    static final float REFUND_CAP = 15f;    // per erase
    static final float READ_BONUS = 12f;
    static final float PASS_BONUS = 6f;

    /**
     * Tag keys for the labels this kit places: over the ghost, the user's own readout, over the
     * read target, the move name shown only to the user, the blinded target, the fated target and
     * the ultimate's shout.
     */
    static final String K_ERASE = "kc_erase";
    static final String K_SELF = "kc_self";
    static final String K_FORE = "kc_fore";
    static final String K_NEXT = "kc_next";
    static final String K_BLIND = "kc_blind";
    static final String K_FATE = "kc_fate";
    static final String K_ULT = "kc_ult";

    /**
     * Per-user state created by newState and fetched with rt.st(); every query, hook and move
     * reads the same instance, so a field one path leaves stale is seen by the others.
     */
    static final class State {
        /**
         * Zero means no erase is running, otherwise the tick at which it should end; each erase
         * check tests this field against zero, so endErase must reset it.
         */
        int eraseUntil;
        int eraseStart;
        /**
         * Marks the running erase as the ultimate's; endErase reads it before clearing it to
         * choose between the emerge window and the fated blow.
         */
        boolean ult;
        int voided;
        /**
         * Foresight returned by voided hits during the current erase; beginErase resets it and
         * onIncoming stops refunding once it reaches REFUND_CAP.
         */
        float refunded;
        /**
         * Whether the read's single READ_BONUS has been paid; only foresee resets it, so the bonus
         * is once per read, not once per erase.
         */
        boolean readPaid;
        /**
         * The figure spawned where the erase began; endErase clears its label, ends it and drops
         * the reference.
         */
        com.beltania.entity.SandFigureEntity ghost;
        /**
         * Players sent the erase start cue; endErase sends each of them the end cue and empties
         * the set.
         */
        final java.util.Set<net.minecraft.class_3222> viewers = new java.util.HashSet<>();
        /**
         * The read target and its expiry tick; foreseen stays set until epitaphTick or
         * clearForesee removes it, so checks that matter also compare the current tick with
         * foreseenUntil.
         */
        net.minecraft.class_1309 foreseen;
        int foreseenUntil;
        /**
         * Copy of the read target's cooldownUntil taken at read time; together with actionSeen,
         * which holds its actionStart from then, it is handed to BatchGUtil.startedMove each tick.
         */
        int[] snap;
        final int[] actionSeen = new int[1];
        /**
         * Tick until which a Skipped Moment can catch a blow; its start sets it to now plus 10,
         * and it is zeroed when a blow is caught or the move ends.
         */
        int skipUntil;
        /**
         * Last tick at which a Through-Punch still counts as coming out of an erase; a plain
         * erase's non-silent end sets it 8 ticks ahead, and the next Through-Punch uses it up.
         */
        int emergeUntil;
        /**
         * Targets given blindness by Blood in the Eyes, kept so onRemove can lift it; tick prunes
         * the set every 20 ticks.
         */
        final java.util.Set<net.minecraft.class_1309> blinded = new java.util.HashSet<>();
        /**
         * Tick of the next passive Foresight gain; it starts at 0, so the first tick pays at once.
         */
        int nextPassive;
    }

    /**
     * The ultimate's closing blow; it sits in no slot, and endErase forces it as the ULTIMATE
     * action through StandManager.forceAction when an ult erase ends.
     */
    static final class FateStrike extends com.beltania.stand.Move {
        FateStrike() {
            super("Fated Blow", 0);
            this.info = "The blow the ultimate ends in";
        }
        @Override
        public boolean start(com.beltania.stand.StandRuntime rt) {
            // Picks a foe within 4.5 using closest's facing-weighted score; with no foe or the
            // stand recalled it clears the target, denies and recovers 20 ticks, so tick returns
            // false at once on the null target.
            ActionData d = ActionData.reset(rt);
            d.target = closest(rt, 4.5);
            if (d.target == null || !rt.summoned) {
                d.target = null;
                rt.deny("No one within reach - nothing remains");
                rt.recover(20);
                return false;
            }
            // Turns the user toward the target: yaw is atan2(-dx, dz) in degrees, so a target
            // straight along +x gives -90 and one along +z gives 0; pitch is kept.
            net.minecraft.class_243 to = d.target.method_19538().method_1020(rt.p.method_19538());
            float yaw = (float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350));
            rt.p.field_13987.method_14363(rt.p.method_23317(), rt.p.method_23318(), rt.p.method_23321(),
                yaw, rt.p.method_36455());
            rt.anim(3);
            rt.windup(9);
            // The YOUR FATE tag's duration of 13 covers the 9-tick windup; tick clears it at t 9
            // either way.
            Tags.show(d.target, K_FATE, "YOUR FATE", -42406, 13);
            rt.soundAt(d.target.method_19538(), net.minecraft.class_3417.field_38068, 2f, 0.7f);
            return true;
        }
        @Override
        public boolean tick(com.beltania.stand.StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            net.minecraft.class_1309 e = d.target;
            if (e == null) return false;
            // During the 9-tick tell, 8 points at 45 degree steps circle the target at radius 1.1,
            // turning 0.3 radians each tick.
            if (t < 9) {
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4 + t * 0.3;
                    rt.level().method_14199(CRIMSON, e.method_23317() + Math.cos(a) * 1.1,
                        e.method_23318() + 0.1, e.method_23321() + Math.sin(a) * 1.1, 1, 0, 0, 0, 0);
                }
                return true;
            }
            if (t == 9) {
                rt.anim(4);
                Tags.clear(e, K_FATE);
                // The target is rechecked as the blow lands: a recalled stand, a dead target, or
                // one more than 5.5 away (a margin past the 4.5 pick range) gets 14 recovery ticks
                // instead.
                if (!rt.summoned || !BatchGUtil.alive(rt, e) || e.method_5739(rt.p) > 5.5) {
                    rt.recover(14);
                } else {
                    State s = rt.st();
                    // The 9 damage needs the read to be live and on this target; any other target
                    // takes 8.
                    boolean read = e == s.foreseen && rt.now() < s.foreseenUntil;
                    Hit h = Hit.of(rt.p, e, read ? 9f : 8f).stun(20).push(2.5, 0.3)
                        .flags(81);
                    // BatchGUtil.safe wraps the hit before Combat.hit; the burst, sound and second
                    // tag show only when it connects and was not perfect guarded.
                    if (Combat.hit(BatchGUtil.safe(h)) && !h.perfectGuarded) {
                        net.minecraft.class_243 back = e.method_19538().method_1031(0, 1, 0);
                        rt.level().method_14199(CRIMSON, back.field_1352, back.field_1351, back.field_1350,
                            30, 0.4, 0.5, 0.4, 0.12);
                        rt.soundAt(e.method_19538(),
                            net.minecraft.class_3417.field_15152.comp_349(), 0.6f, 1.6f);
                        Tags.show(e, K_FATE, "ONLY THE RESULTS REMAIN", -42406, 25);
                    }
                }
            }
            // Returning false at t 15 ends the action, six ticks after the blow.
            return t < 15;
        }
        @Override
        public void end(com.beltania.stand.StandRuntime rt, boolean interrupted) {
            net.minecraft.class_1309 e = ActionData.of(rt).target;
            // Only an interrupted strike clears the tag here; a full run has already cleared or
            // replaced it in tick.
            if (interrupted && e != null) Tags.clear(e, K_FATE);
        }
    }

    /**
     * One shared instance is forced as the action for every user, so per-use data lives in
     * ActionData, not in fields.
     */
    static final FateStrike FATE = new FateStrike();

    // Through-Punch right out of an erase
    static final int EMERGE_WINDOW = 8;
    /**
     * EMERGE_WINDUP, EMERGE_DMG and FATE_TELL hold the values DonutPunch and FateStrike write as
     * literals: a 4-tick windup, 5.2 damage and a 9-tick tell.
     */
    static final int EMERGE_WINDUP = 4;
    static final float EMERGE_DMG = 5.2f;
    static final int FATE_TELL = 9;

    /**
     * Binds one move to each of eight slots; onMoveStart, the playbook and the labels key on these
     * slots, so moving a move to another slot changes which presses end an erase.
     */
    public KingCrimson() {
        super("king_crimson", "King Crimson");
        this.rig = com.beltania.stand.RigFamily.HUMANOID;
        this.modelScale = 1.05f;
        this.palette = new int[]{0xC8243F, 0xF2E6D0, 0x2C2A33, 0xFF4D6A};
        this.resourceName = "Foresight";
        this.resourceColor = 0xFFE0304E;
        // The numbers quoted here come from tick (passive gain), onDealtHit (+3), onIncoming (6,
        // 12, cap 15), eraseCost and ULT_COST, so changing those makes this text wrong.
        this.resourceHow = "Foresight trickles in (1/s) and comes from playing the read: +3 per blow you land, +6 for each attack that passes through you in erased time, +12 the first time an attack Epitaph foresaw passes through - at most 15 back per erase. Erase costs 30 (25 while someone is foreseen); the ultimate costs 50.";
        this.role = "Read-and-punish ambusher / time eraser";
        this.canonStats = "AAEE??";
        this.user = "Diavolo";
        this.part = 5;
        this.plan = "Read one opponent with Epitaph, erase the seconds in which they commit, and step back into time behind them with a blow that punches straight through.";

        set(Slot.JAB, new Chops());
        set(Slot.HEAVY, new DonutPunch());
        set(Slot.SIGNATURE, new TimeErase());
        set(Slot.SPECIAL_1, new BloodBlind());
        set(Slot.SPECIAL_2, new Epitaph());
        set(Slot.DEFENSIVE, new SkippedMoment());
        set(Slot.MOBILITY, new FrameSkip());
        set(Slot.ULTIMATE, new OnlyResults());
    }

    @Override
    public Object newState() {
        return new State();
    }

    @Override
    public float startResource() {
        // Starting at 30 Foresight covers exactly one plain erase at ERASE_COST.
        return 30f;
    }

    // ---- NPC play ----

    private static boolean foreseenNow(Ctx c) {
        // True only when the read is live and on the NPC's current target; a read on someone else
        // does not count.
        State s = (State) c.st();
        return s.foreseen != null && s.foreseen == c.target && c.now < s.foreseenUntil;
    }

    /** The target is in a move that is worth erasing through. */
    private static boolean targetCommitted(Ctx c) {
        // A null slot means the target is doing nothing; JAB, GUARD and MOBILITY are not treated
        // as commitments.
        Slot a = c.targetActing();
        return a != null && a != Slot.JAB && a != Slot.GUARD && a != Slot.MOBILITY;
    }

    @Override
    public Playbook playbook() {
        // Signature use needs a live read or at least 40 meter, 10 above the plain cost, while the
        // counter use only needs eraseCost; the ultimate fires below 55% target health, or below
        // 75% on a foreseen target, since && binds tighter than || in that predicate.
        return new Playbook("Read them with Epitaph, erase time the moment they commit (or a shot or ultimate comes), walk through it to their side and step back in with the Through-Punch; Only the Results Remain on a hurt or foreseen target")
            .range(3.0).mobility(0.55f)
            .opt(Opt.tap(Slot.SPECIAL_2).range(0.0, 15.0).weight(4f)
                .when(c -> c.los && !c.targetHidden() && !foreseenNow(c) && !erasing(c.rt)).note("epitaph"))
            .opt(Opt.tap(Slot.JAB).range(0.0, 3.1).weight(2f))
            .opt(Opt.tap(Slot.HEAVY).range(0.0, 3.2).weight(3f).after(Slot.JAB, 16))
            .opt(Opt.tap(Slot.HEAVY).range(0.0, 3.2).weight(5f).when(c -> c.targetGuarding() || c.targetBusy())
                .note("guard crush / punish"))
            .opt(Opt.tap(Slot.SIGNATURE).range(0.0, 7.0).weight(7f)
                .when(c -> !erasing(c.rt) && targetCommitted(c) && (foreseenNow(c) || c.meter() >= 40f))
                .note("erase their commit"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(0.0, 6.5).weight(2f)
                .when(c -> !c.targetGuarding() && !c.target.method_6059(net.minecraft.class_1294.field_5919)
                    && !c.ready(Slot.SIGNATURE) && !erasing(c.rt)).note("blood in the eyes"))
            .opt(Opt.tap(Slot.ULTIMATE).range(0.0, 8.0).weight(10f)
                .when(c -> !erasing(c.rt) && !c.targetGuarding()
                    && (c.targetHp() < 0.55f || foreseenNow(c) && c.targetHp() < 0.75f)))
            .opt(Opt.tap(Slot.MOBILITY).range(6.0, 12.0).gapClose().weight(2f))
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.SIGNATURE).counter()
                .when(c -> !erasing(c.rt) && (c.incomingProjectile() || c.enemyUlting()) && c.meter() >= eraseCost(c.rt)))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee()))
            .custom(c -> {
                // While erased: get behind the target, then pick the way back in.
                State s = (State) c.st();
                // Returning false when no erase runs leaves the choice to the options above; every
                // path past this line returns true, so during an erase only this step acts.
                if (s.eraseUntil == 0) return false;
                int left = s.eraseUntil - c.now;
                // Aims 1.6 blocks behind the target's flattened look; if the target looks nearly
                // straight up or down, that vector is near zero and can't be normalized, so the
                // target's own position is used.
                net.minecraft.class_243 back = c.target.method_5720().method_18805(1.0, 0.0, 1.0);
                net.minecraft.class_243 behind = back.method_1027() < 1.0E-4 ? c.target.method_19538()
                    : c.target.method_19538().method_1020(back.method_1029().method_1021(1.6));
                c.goTo(behind, 8);
                // In the ultimate's erase a JAB press does not attack but resolves the erase into
                // the fated blow, so the NPC taps it near a busy or locked target, or with 4 ticks
                // or fewer left.
                if (s.ult) {
                    if (c.dist <= 3.4 && (c.targetBusy() || c.targetLocked()) || left <= 4) {
                        c.tap(Slot.JAB);
                        return true;
                    }
                    if (c.dist > 6.0 && c.ready(Slot.MOBILITY)) {
                        c.tap(Slot.MOBILITY);
                        return true;
                    }
                    return true;
                }
                // In a plain erase the blinding flick comes first, since onMoveStart does not end
                // an erase for SPECIAL_1.
                if (c.ready(Slot.SPECIAL_1) && c.dist <= 6.0 && !c.targetGuarding()
                    && !c.target.method_6059(net.minecraft.class_1294.field_5919)) {
                    c.tap(Slot.SPECIAL_1);
                    return true;
                }
                // Within 3.1 it strikes only from outside the target's 70 degree facing and while
                // the target isn't busy, unless 8 or fewer ticks remain; HEAVY is preferred
                // because out of an erase it gets the short windup and higher damage.
                if (c.dist <= 3.1 && (!c.targetFacingUs(70.0) || left <= 8) && (!c.targetBusy() || left <= 8)) {
                    c.tap(c.ready(Slot.HEAVY) ? Slot.HEAVY : Slot.JAB);
                    return true;
                }
                // Beyond 5 blocks a Frame Skip inside the erase covers 7 blocks and leaves no
                // ghost.
                if (c.dist > 5.0 && c.ready(Slot.MOBILITY)) {
                    c.tap(Slot.MOBILITY);
                    return true;
                }
                return true;
            });
    }

    // ---- shared state queries ----

    public static boolean isErasing(com.beltania.stand.StandRuntime rt) {
        return erasing(rt);
    }

    /**
     * Unlike foreseenNow, this also rejects a null entity before comparing.
     */
    public static boolean isForeseen(com.beltania.stand.StandRuntime rt, net.minecraft.class_1309 e) {
        State s = rt.st();
        return e != null && s.foreseen == e && rt.now() < s.foreseenUntil;
    }

    static boolean erasing(com.beltania.stand.StandRuntime rt) {
        // Only eraseUntil is tested, so an overdue erase still counts until tick ends it.
        return rt.<State>st().eraseUntil != 0;
    }

    static boolean ultErasing(com.beltania.stand.StandRuntime rt) {
        State s = rt.st();
        return s.eraseUntil != 0 && s.ult;
    }

    static float eraseCost(com.beltania.stand.StandRuntime rt) {
        State s = rt.st();
        // The discount applies while any read is live, whoever the target is: 25 during a read, 30
        // otherwise.
        return (s.foreseen != null && rt.now() < s.foreseenUntil) ? ERASE_COST_READ : ERASE_COST;
    }

    // ---- erase plumbing ----

    static void beginErase(com.beltania.stand.StandRuntime rt, int ticks, boolean ult) {
        State s = rt.st();
        int now = rt.now();
        // Closes any running erase silently first, clearing its ghost, viewers and labels before
        // the fields are overwritten, with no emerge window or fated blow.
        endErase(rt, true);
        s.eraseStart = now;
        s.eraseUntil = now + ticks;
        s.ult = ult;
        s.voided = 0;
        s.refunded = 0;
        // The ghost left where the erase began.
        com.beltania.entity.SandFigureEntity g = com.beltania.moves.Shots.figure(rt, 2);
        // The ghost's life runs 6 ticks past the erase; endErase ends it when the erase closes.
        g.life = ticks + 6;
        g.noSandDust = true;
        rt.level().method_8649(g);
        s.ghost = g;
        // Invisible while erased; players within VIEW get the skip cue.
        rt.p.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5905, 15, 0, false, false, false));
        net.minecraft.class_243 c = rt.p.method_19538();
        for (net.minecraft.class_3222 v : rt.level().method_18456()) {
            if (v.method_5858(rt.p) > VIEW * VIEW) continue;
            // Mode 1 is the user, 2 is anyone past VIEW_FULL or passing method_5722, 0 is the
            // rest; a player 20 blocks away gets 2, one 10 blocks away gets 0 unless method_5722
            // holds.
            int mode = v == rt.p ? 1 : (v.method_5722(rt.p) || v.method_5858(rt.p) > VIEW_FULL * VIEW_FULL) ? 2 : 0;
            Net.cue(v, 40, ticks, mode, 0, rt.p.method_5628());
            s.viewers.add(v);
        }
        rt.level().method_43128(null, c.field_1352, c.field_1351, c.field_1350,
            net.minecraft.class_3417.field_14941, net.minecraft.class_3419.field_15248, 2f, 0.5f);
        rt.level().method_43128(null, c.field_1352, c.field_1351, c.field_1350,
            net.minecraft.class_3417.field_19344, net.minecraft.class_3419.field_15248, 1.5f, 0.6f);
        // Twelve points at 30 degree steps ring the start spot at radius 2.2.
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI / 6;
            rt.level().method_14199(CRIMSON, c.field_1352 + Math.cos(a) * 2.2,
                c.field_1351 + 0.2, c.field_1350 + Math.sin(a) * 2.2, 2, 0.05, 0.3, 0.05, 0.0);
        }
        // Labels start at the full length, 2.2s for 44 ticks, and tick refreshes them every 10
        // ticks.
        eraseLabels(rt);
    }

    static void endErase(com.beltania.stand.StandRuntime rt, boolean silent) {
        State s = rt.st();
        // Returns at once when no erase runs, so each hook can call it without checking first.
        if (s.eraseUntil == 0) return;
        // ult is captured before s.ult is cleared, so the rest of the method knows which kind of
        // erase ended; a caller that sets s.ult false beforehand makes it end as a plain erase.
        boolean ult = s.ult;
        s.eraseUntil = 0;
        s.ult = false;
        rt.p.method_6016(net.minecraft.class_1294.field_5905);
        if (s.ghost != null) {
            Tags.clear(s.ghost, K_ERASE);
            s.ghost.method_31472();
        }
        s.ghost = null;
        // Each player that saw the start gets the end cue with the user's position, except those
        // for whom method_14239 is true.
        for (net.minecraft.class_3222 v : s.viewers) {
            if (!v.method_14239()) Net.cue(v, 41,
                rt.p.method_23317(), rt.p.method_23318(), rt.p.method_23321(), rt.p.method_5628());
        }
        s.viewers.clear();
        // An empty label with zero duration clears the user's own erase readout.
        Tags.showTo(rt.p, rt.p, K_SELF, "", 0, 0);
        // A silent end stops here: no emerge window, no sounds, no ring and no fated blow.
        if (silent) return;
        if (!ult) {
            // Opens the window for a fast, hard Through-Punch.
            s.emergeUntil = rt.now() + 8;
        }
        net.minecraft.class_243 c = rt.p.method_19538();
        rt.level().method_43128(null, c.field_1352, c.field_1351, c.field_1350,
            net.minecraft.class_3417.field_26942, net.minecraft.class_3419.field_15248, 2f, 0.5f);
        rt.level().method_43128(null, c.field_1352, c.field_1351, c.field_1350,
            net.minecraft.class_3417.field_14941, net.minecraft.class_3419.field_15248, 1.6f, 1.4f);
        for (int i = 0; i < 10; i++) {
            // Ten points at 36 degree steps at radius 1.4.
            double a = i * Math.PI / 5;
            rt.level().method_14199(CRIMSON, c.field_1352 + Math.cos(a) * 1.4,
                c.field_1351 + 0.1, c.field_1350 + Math.sin(a) * 1.4, 2, 0.05, 0.4, 0.05, 0.0);
        }
        // The ultimate hands the blow over at the moment time resumes.
        if (ult && rt.p.method_5805()) {
            // The blow is forced only while the user is alive; FATE's start then picks the target
            // and can still refuse.
            com.beltania.stand.StandManager.forceAction(rt, Slot.ULTIMATE, FATE);
        }
    }

    static void eraseLabels(com.beltania.stand.StandRuntime rt) {
        State s = rt.st();
        // Remaining seconds, clamped at 0: 30 ticks left shows 1.5s.
        double left = Math.max(0, s.eraseUntil - rt.now()) / 20.0;
        if (s.ghost != null) Tags.show(s.ghost, K_ERASE,
            String.format(java.util.Locale.ROOT, "TIME ERASED %.1fs", left), -42406, 15);
        // The ultimate's readout names the strike inputs; the plain one tells how to end the
        // erase.
        Tags.showTo(rt.p, rt.p, K_SELF,
            String.format(java.util.Locale.ROOT, s.ult
                ? "ERASING %.1fs: LMB / X / H TO STRIKE" : "ERASING %.1fs: ATTACK TO END", left),
            -42406, 15);
    }

    /** Ends the ultimate's erase, which hands over to the fated blow. */
    static void resolveUlt(com.beltania.stand.StandRuntime rt) {
        // Does nothing unless an ult erase is running.
        if (ultErasing(rt)) endErase(rt, false);
    }

    // ---- epitaph plumbing ----

    static void foresee(com.beltania.stand.StandRuntime rt, net.minecraft.class_1309 target) {
        State s = rt.st();
        // Clearing first removes the labels and cue tied to the previous target before the new one
        // is stored.
        clearForesee(rt);
        s.foreseen = target;
        s.foreseenUntil = rt.now() + FORESEE_TICKS;
        s.readPaid = false;
        // Only a target with a stand runtime gets a cooldown snapshot; for others snap is null and
        // epitaphTick only keeps the label and the expiry.
        com.beltania.stand.StandRuntime ort = BatchGUtil.runtime(target);
        s.snap = ort == null ? null : ort.cooldownUntil.clone();
        // Only moves started after the read are named.
        s.actionSeen[0] = ort == null ? 0 : ort.actionStart;
        foreseeLabels(rt);
        Net.cue(rt.p, 46, 100, 0, 0, target.method_5628());
        rt.soundAt(target.method_19538(), net.minecraft.class_3417.field_15210, 1.2f, 0.6f);
    }

    static void clearForesee(com.beltania.stand.StandRuntime rt) {
        State s = rt.st();
        // Labels and the cue are only touched when a target exists; the fields are reset either
        // way, and readPaid is left for foresee to set.
        if (s.foreseen != null) {
            Tags.clear(s.foreseen, K_FORE);
            Tags.showTo(rt.p, s.foreseen, K_NEXT, "", 0, 0);
            if (!rt.p.method_14239()) Net.cue(rt.p, 47, 0, 0, 0, s.foreseen.method_5628());
        }
        s.foreseen = null;
        s.foreseenUntil = 0;
        s.snap = null;
    }

    static void foreseeLabels(com.beltania.stand.StandRuntime rt) {
        State s = rt.st();
        if (s.foreseen == null) return;
        // Rounds up to whole seconds with a floor of 1: 100 ticks gives 5, 21 gives 2, 1 gives 1.
        int secs = Math.max(1, (s.foreseenUntil - rt.now() + 19) / 20);
        Tags.show(s.foreseen, K_FORE, "FORESEEN " + secs + "s", -42406, 15);
    }

    /** Keeps the read going: refreshes the label and names each move the target starts. */
    static void epitaphTick(com.beltania.stand.StandRuntime rt, State s, int now) {
        net.minecraft.class_1309 t = s.foreseen;
        if (t == null) return;
        // The read ends on expiry, on the target's death, or once the target is more than 40
        // blocks away.
        if (now >= s.foreseenUntil || !BatchGUtil.alive(rt, t) || t.method_5739(rt.p) > 40f) {
            clearForesee(rt);
            return;
        }
        // The label is refreshed every 10 ticks; its 15-tick duration bridges the gap.
        if (now % 10 == 0) foreseeLabels(rt);
        com.beltania.stand.StandRuntime ort = BatchGUtil.runtime(t);
        // Without a runtime or snapshot there are no stand moves to name.
        if (ort == null || s.snap == null) return;
        Slot used = BatchGUtil.startedMove(ort, s.snap, s.actionSeen);
        // A slot reported as started but holding no move names nothing.
        if (used == null || ort.kit.move(used) == null) return;
        String what = ort.kit.move(used).name.toUpperCase(java.util.Locale.ROOT);
        // The move name is shown only to the user, over the target, for 30 ticks, with a sound and
        // cue 48.
        Tags.showTo(rt.p, t, K_NEXT, "EPITAPH: " + what, -42406, 30);
        rt.p.method_17356(net.minecraft.class_3417.field_14793.comp_349(),
            net.minecraft.class_3419.field_15248, 0.8f, 0.6f);
        Net.cue(rt.p, 48, 0, 0, 0, t.method_5628());
    }

    // ---- kit hooks ----

    @Override
    public int hudFlags(com.beltania.stand.StandRuntime rt) {
        // Bit 1 means erasing, bit 2 the ultimate's erase and bit 4 a read target set; the move
        // labels test bits 1 and 2.
        State s = rt.st();
        int f = 0;
        if (s.eraseUntil != 0) f |= 1;
        if (s.eraseUntil != 0 && s.ult) f |= 2;
        if (s.foreseen != null) f |= 4;
        return f;
    }

    @Override
    public int variant(com.beltania.stand.StandRuntime rt) {
        // Variant 8 while any erase runs, 0 otherwise.
        return erasing(rt) ? 8 : 0;
    }

    @Override
    public float speedMult(com.beltania.stand.StandRuntime rt) {
        State s = rt.st();
        if (s.eraseUntil == 0) return 1f;
        // 1.3 for a plain erase and 1.5 for the ultimate's, matching the 30% and 50% the info
        // texts give.
        return s.ult ? 1.5f : 1.3f;
    }

    @Override
    public void tick(com.beltania.stand.StandRuntime rt) {
        State s = rt.st();
        int now = rt.now();
        // Every 20 ticks: 1 Foresight while summoned, 1.5 while not.
        if (now >= s.nextPassive) {
            s.nextPassive = now + 20;
            rt.addResource(rt.summoned ? 1f : 1.5f);
        }

        if (s.eraseUntil != 0) {
            // The branches are ordered: more than 5 ticks overdue ends silently; otherwise a
            // recalled stand ends it as a plain erase; otherwise reaching eraseUntil ends it
            // normally; otherwise the running erase is kept up.
            if (now - s.eraseUntil > 5) {
                // Long overdue: end it quietly, with no reappearance.
                endErase(rt, true);
            } else if (!rt.summoned) {
                s.ult = false; // recalled mid-ultimate: no free follow-up blow
                // With ult now false, endErase opens the 8-tick emerge window instead of forcing
                // the blow.
                endErase(rt, false);
            } else if (now >= s.eraseUntil) {
                endErase(rt, false);
            } else {
                // Every 10 ticks the 15-tick effect and the labels are renewed.
                if (now % 10 == 0) {
                    rt.p.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5905,
                        15, 0, false, false, false));
                    eraseLabels(rt);
                }
                if (now % 4 == 0) {
                    net.minecraft.class_243 c = rt.p.method_19538();
                    rt.level().method_14199(CRIMSON_SMALL, c.field_1352,
                        c.field_1351 + 0.05, c.field_1350, 1, 0.1, 0.02, 0.1, 0.0);
                }
                // Counts from the end, so a 44-tick erase plays the sound at 40, 30, 20 and 10
                // ticks left.
                if ((s.eraseUntil - now) % 10 == 0) {
                    rt.soundAt(rt.p.method_19538(),
                        net.minecraft.class_3417.field_15204.comp_349(), 0.6f, 0.5f);
                }
            }
        }

        // Runs every tick, erase or not, so a read expires on time.
        epitaphTick(rt, s, now);

        // Every 20 ticks, drops entries that are null, dead or no longer blinded, keeping only
        // those onRemove may need to lift.
        if (now % 20 == 0) s.blinded.removeIf(e -> e == null || !e.method_5805()
            || !e.method_6059(net.minecraft.class_1294.field_5919));
    }

    @Override
    public void onAssign(com.beltania.stand.StandRuntime rt) {
        // A newly assigned kit ends any erase left in its state, with no effects.
        endErase(rt, true);
    }

    @Override
    public void onMoveStart(com.beltania.stand.StandRuntime rt, Slot slot) {
        // Attacking ends a plain erase.
        if (erasing(rt) && !ultErasing(rt)
            && (slot == Slot.JAB || slot == Slot.HEAVY || slot == Slot.ULTIMATE)) endErase(rt, false);
    }

    @Override
    public void onVanillaAction(com.beltania.stand.StandRuntime rt) {
        // A vanilla action ends either kind of erase; an ult erase ended here still forces the
        // fated blow.
        if (erasing(rt)) endErase(rt, false);
    }

    @Override
    public void onDesummon(com.beltania.stand.StandRuntime rt) {
        if (erasing(rt)) {
            rt.<State>st().ult = false; // desummoning ends the ultimate without its strike
            endErase(rt, false);
        }
        // A running fated blow is ended as interrupted, which clears its tag.
        if (rt.action instanceof FateStrike) com.beltania.stand.StandManager.endAction(rt, true);
    }

    @Override
    public void onDealtHit(com.beltania.stand.StandRuntime rt, Hit hit) {
        // +3 per landed blow with positive damage unless it is flagged 64 or 4096; this gain does
        // not count toward REFUND_CAP.
        if (!hit.has(64) && !hit.has(4096) && hit.damage > 0) rt.addResource(3f);
    }

    @Override
    public boolean onIncoming(com.beltania.stand.StandRuntime rt, Hit hit) {
        State s = rt.st();
        int now = rt.now();

        if (s.eraseUntil != 0) {
            // Everything else passes through you in an erase...
            if (hit.has(4096)) return false;
            // Each voided hit is counted, but only hits from another attacker refund, and only
            // until REFUND_CAP is reached.
            s.voided++;
            if (hit.attacker != null && hit.attacker != rt.p && s.refunded < REFUND_CAP) {
                // The read bonus needs the attacker to be the live read target and the bonus still
                // unpaid for this read; it then pays once.
                boolean read = hit.attacker == s.foreseen && now < s.foreseenUntil && !s.readPaid;
                if (read) s.readPaid = true;
                // The gain is trimmed to what the cap leaves: with 10 already refunded, a pass
                // pays 5.
                float gain = Math.min(read ? READ_BONUS : PASS_BONUS, REFUND_CAP - s.refunded);
                s.refunded += gain;
                rt.addResource(gain);
                Tags.showTo(rt.p, rt.p, "kc_void", (read ? "AS FORESEEN +" : "PASSED THROUGH +") + (int) gain, -42406, 20);
            }
            // Returns true for every hit voided during the erase, refunded or not.
            return true;
        }

        // Foreseen blows are partly dodged (you already know where they land).
        if (hit.attacker != null && hit.attacker == s.foreseen && now < s.foreseenUntil
            && !hit.has(4096) && !hit.has(64)) {
            // With FORESEEN_CUT at 0.30 the blow keeps 70% of its damage; hits flagged 64 or 4096
            // are not cut, and handling goes on to the Skipped Moment check.
            hit.damage *= 1f - FORESEEN_CUT;
        }

        // Skipped Moment: the next blow becomes an escape instead.
        if (rt.action instanceof SkippedMoment && now < s.skipUntil
            && !hit.has(64) && !hit.has(4096)) {
            // Zeroing skipUntil lets only the first qualifying hit trigger; the flag tells
            // SkippedMoment.tick that the skip happened.
            s.skipUntil = 0;
            ActionData.of(rt).flag = true;
            // Direction away from the attacker, or from the hit's origin when there is none,
            // flattened to the horizontal.
            net.minecraft.class_243 from = hit.attacker != null ? hit.attacker.method_19538() : hit.origin;
            net.minecraft.class_243 away = rt.p.method_19538().method_1020(from);
            net.minecraft.class_243 dir = new net.minecraft.class_243(away.field_1352, 0, away.field_1350);
            // If the source is straight above or below, the flat vector is near zero, so the user
            // skips backward from where they look.
            net.minecraft.class_243 skip = dir.method_1027() < 1.0E-4
                ? rt.flatLook().method_1021(-1) : dir.method_1029();
            // The step runs one tick later through rt.schedule, outside the hit handling.
            rt.schedule(1, () -> skipStep(rt, skip, 3.0, true));
            rt.addResource(6f);
            Tags.showTo(rt.p, rt.p, "kc_void", "SKIPPED", -42406, 15);
            return true;
        }
        return false;
    }

    @Override
    public void onRemove(com.beltania.stand.StandRuntime rt) {
        // Undoes what the kit left on the world: the erase, the read, the blindness it applied and
        // its labels.
        State s = rt.st();
        endErase(rt, true);
        clearForesee(rt);
        // Blindness and tags are only lifted from entities still alive.
        for (net.minecraft.class_1309 e : s.blinded) {
            if (e != null && e.method_5805()) {
                e.method_6016(net.minecraft.class_1294.field_5919);
                Tags.clear(e, K_BLIND);
            }
        }
        s.blinded.clear();
        s.skipUntil = 0;
        Tags.showTo(rt.p, rt.p, K_SELF, "", 0, 0);
        Tags.clear(rt.p, K_ULT);
    }

    /**
     * Moves the user up to {@code dist} along {@code dir}, to the farthest spot that can be
     * taken safely, optionally leaving a ghost where they stood.
     */
    static boolean skipStep(com.beltania.stand.StandRuntime rt, net.minecraft.class_243 dir,
                            double dist, boolean ghost) {
        if (!rt.p.method_5805()) return false;
        // clearRun gives the free distance along dir; the loop tries it and then spots 0.75
        // shorter each time, e.g. 3.0, 2.25, 1.5 and 0.75, and returns false once below 0.75.
        double run = BatchGUtil.clearRun(rt, rt.p, dir, dist);
        net.minecraft.class_243 from = rt.p.method_19538();
        for (double d = run; d >= 0.75; d -= 0.75) {   // back off until a spot is safe
            net.minecraft.class_243 to = from.method_1019(dir.method_1021(d));
            // A spot placeSafely rejects makes the loop try the next shorter one; the first
            // accepted spot ends the search.
            if (!BatchGUtil.placeSafely(rt.level(), rt.p, to)) continue;
            // The ghost marks the spot left behind and lasts 14 ticks.
            if (ghost) {
                com.beltania.entity.SandFigureEntity g = com.beltania.moves.Shots.figure(rt, 2);
                g.life = 14;
                g.noSandDust = true;
                g.method_5808(from.field_1352, from.field_1351, from.field_1350, rt.p.method_36454(), 0);
                rt.level().method_8649(g);
            }
            rt.level().method_14199(CRIMSON, from.field_1352, from.field_1351 + 0.4,
                from.field_1350, 8, 0.25, 0.4, 0.25, 0.01);
            rt.soundAt(to, net.minecraft.class_3417.field_14941, 0.9f, 1.5f);
            rt.p.field_6017 = 0; // reset fall distance
            return true;
        }
        return false;
    }

    /**
     * Scores each nearby entity by distance plus 2.5 when it lies more than 60 degrees off the
     * flat look (dot below 0.5): a foe 2 blocks behind scores 4.5 and loses to one 4 blocks ahead.
     * Sand figures are skipped, and on equal scores the first found is kept.
     */
    static net.minecraft.class_1309 closest(com.beltania.stand.StandRuntime rt, double range) {
        net.minecraft.class_1309 best = null;
        double bd = Double.MAX_VALUE;
        net.minecraft.class_243 f = rt.flatLook();
        for (net.minecraft.class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
            if (e instanceof com.beltania.entity.SandFigureEntity) continue;
            net.minecraft.class_243 to = e.method_19538().method_1020(rt.p.method_19538());
            net.minecraft.class_243 flat = new net.minecraft.class_243(to.field_1352, 0, to.field_1350);
            // The flat length check avoids normalizing a zero vector for an entity straight above
            // or below, which then gets no penalty.
            double score = e.method_5739(rt.p) + (flat.method_1027() > 0.01
                && flat.method_1029().method_1026(f) < 0.5 ? 2.5 : 0);
            if (score < bd) {
                bd = score;
                best = e;
            }
        }
        return best;
    }

    // ---- moves ----

    static final class Chops extends ChainJab {
        /**
         * Two strikes, the second harder with more stun and push.
         */
        Chops() {
            super("Crimson Chops", 4, 6,
                Strike.of(2.1f).reach(3.1).stun(7).push(0.4).sound(net.minecraft.class_3417.field_14840, 0.8f),
                Strike.of(2.7f).reach(3.1).stun(10).push(1.4).sound(net.minecraft.class_3417.field_14999, 0.7f));
            info("2 short chops: 2.1 / 2.7 dmg, 3.1 reach. Attacking ends an erase");
        }

        @Override
        public boolean canStart(com.beltania.stand.StandRuntime rt) {
            // In the ultimate's erase the jab press is spent resolving it into the fated blow, and
            // the jab itself does not start.
            if (ultErasing(rt)) {
                resolveUlt(rt);
                return false;
            }
            return true;
        }

        @Override
        public String label(int hudFlags) {
            // Bit 2 of hudFlags relabels the slot as the strike input.
            return (hudFlags & 2) != 0 ? "Strike!" : name;
        }
    }

    static final class DonutPunch extends com.beltania.stand.Move {
        DonutPunch() {
            super("Through-Punch", 70);
            // interruptible is false, which the info text describes as a blow during the windup
            // not stopping it.
            this.interruptible = false;
            this.stamina = 10f;
            this.info = "8-tick windup, 3.2 reach: 3.5 dmg, guard crush, 18 stun, big knockback"
                + " (never off a big drop). A blow during its windup doesn't stop it. Out of an"
                + " erase (started inside it, or within 0.4 s of time starting again): a 4-tick"
                + " windup and 5.2 dmg. Whiff = 14 recovery. In the ultimate's erase: strike."
                + " When: Throw it on someone guarding, or straight out of an erase";
        }

        @Override
        public boolean canStart(com.beltania.stand.StandRuntime rt) {
            if (ultErasing(rt)) {
                resolveUlt(rt);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(com.beltania.stand.StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            State s = rt.st();
            // The fast version applies when started in an erase or inside the emerge window; if
            // onMoveStart has already ended a plain erase, endErase set emergeUntil to now plus 8,
            // so the punch still counts as coming out of it.
            d.flag = erasing(rt) || rt.now() <= s.emergeUntil;
            d.count = d.flag ? 4 : 8;
            // One punch uses up the window.
            s.emergeUntil = 0;
            rt.anim(3);
            rt.windup(d.count);
            rt.sound(net.minecraft.class_3417.field_38064, 0.7f, d.flag ? 1.0f : 0.6f);
            return true;
        }

        @Override
        public boolean tick(com.beltania.stand.StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            int w = d.count;
            // Even ticks of the windup show haze 1.8 blocks ahead at fist height.
            if (t < w && t % 2 == 0) { // charging crimson haze in the fist
                net.minecraft.class_243 spot = rt.p.method_19538()
                    .method_1019(rt.flatLook().method_1021(1.8)).method_1031(0, 1.1, 0);
                rt.level().method_14199(KingCrimson.CRIMSON, spot.field_1352,
                    spot.field_1351, spot.field_1350, 2, 0.15, 0.15, 0.15, 0.0);
            }
            if (t == w) {
                rt.anim(4);
                net.minecraft.class_243 from = rt.origin();
                // The capsule runs 3.2 blocks along the look with radius 0.7 and can catch several
                // targets, each hit separately.
                java.util.List<net.minecraft.class_1309> hit =
                    Hitbox.capsule(rt.level(), rt.p, from, rt.look(), 3.2, 0.7);
                for (net.minecraft.class_1309 e : hit) {
                    Hit h = Hit.of(rt.p, e, d.flag ? 5.2f : 3.5f)
                        .stun(18).push(2.5, 0.25).flags(9);
                    // The burst and sound need a connected hit that was neither blocked nor
                    // perfect guarded.
                    if (Combat.hit(BatchGUtil.safe(h)) && !h.blocked && !h.perfectGuarded) {
                        net.minecraft.class_243 back = e.method_19538()
                            .method_1019(rt.flatLook().method_1021(0.8)).method_1031(0, 1.0, 0);
                        rt.level().method_14199(KingCrimson.CRIMSON, back.field_1352,
                            back.field_1351, back.field_1350, 16, 0.3, 0.3, 0.3, 0.08);
                        rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_15016, 1.2f, 0.6f);
                    }
                }
                // Only an empty capsule counts as a whiff; a blocked hit does not trigger the
                // 14-tick recovery.
                if (hit.isEmpty()) {
                    rt.sound(net.minecraft.class_3417.field_14914, 1.0f, 0.6f);
                    rt.recover(14);
                }
            }
            // The action runs 8 ticks past the blow: 12 ticks for the fast punch, 16 for the
            // normal one.
            return t < w + 8;
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & 2) != 0 ? "Strike!" : name;
        }
    }

    static final class TimeErase extends com.beltania.stand.Move {
        TimeErase() {
            super("Time Erase", 160);
            this.info = "30 Foresight (25 while someone is foreseen). 6-tick windup (a hit cancels"
                + " it), then 2.2 s of erased time: you are unseen and untouchable (except damage"
                + " over time already in you) and 30% faster, but cannot strike; everyone else plays"
                + " on. Attacking, a vanilla swing or Z again ends it; a Through-Punch out of it"
                + " comes fast and hard. Nearby players see the skip. When: Erase as they commit an"
                + " attack, then come out behind them";
        }

        @Override
        public boolean followUp(com.beltania.stand.StandRuntime rt) {
            // With no erase running a second press returns false; otherwise it is consumed, as the
            // ultimate's strike or as the end of a plain erase.
            if (!erasing(rt)) return false;
            if (ultErasing(rt)) {
                resolveUlt(rt); // Z during the ultimate's erase strikes
                return true;
            }
            endErase(rt, false); // another Z reappears
            return true;
        }

        @Override
        public boolean canStart(com.beltania.stand.StandRuntime rt) {
            // The cost is only checked here; the same check runs again at t 6, where it is paid.
            float cost = eraseCost(rt);
            if (rt.resource < cost) {
                rt.deny("Needs " + (int) cost + " Foresight");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(com.beltania.stand.StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(10);
            rt.windup(6);
            rt.sound(net.minecraft.class_3417.field_14738, 1.8f, 0.7f);
            return true;
        }

        @Override
        public boolean tick(com.beltania.stand.StandRuntime rt, int t) {
            if (t < 6) {
                // the space around him blurring (and a hit here cancels the erase)
                net.minecraft.class_243 c = rt.p.method_19538();
                // The ring shrinks 0.25 per tick: radius 2.6 at t 0 down to 1.35 at t 5.
                double r = 2.6 - t * 0.25;
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4 + t * 0.4;
                    rt.level().method_14199(KingCrimson.CRIMSON, c.field_1352 + Math.cos(a) * r,
                        c.field_1351 + 0.15, c.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
                return true;
            }
            float cost = eraseCost(rt); // checked again and paid as the erase begins
            if (rt.resource < cost) {
                rt.deny("Needs " + (int) cost + " Foresight");
                return false;
            }
            // fired is set once paid, so end does not report an interruption after the erase
            // began; returning false ends this action while the erase itself runs on in State.
            rt.spendResource(cost);
            ActionData.of(rt).fired = true;
            beginErase(rt, KingCrimson.ERASE_TICKS, false);
            return false;
        }

        @Override
        public void end(com.beltania.stand.StandRuntime rt, boolean interrupted) {
            if (interrupted && !ActionData.of(rt).fired) rt.deny("Erase interrupted");
        }

        @Override
        public String label(int hudFlags) {
            // Bit 2 shows the strike, bit 1 the end prompt, and otherwise the move name.
            if ((hudFlags & 2) != 0) return "Strike!";
            return (hudFlags & 1) != 0 ? "End Erase" : name;
        }

        @Override
        public boolean hudUsable(int hudFlags) {
            // Ending an erase costs nothing, so even a dry Foresight bar reads lit.
            return true;
        }
    }

    static final class BloodBlind extends com.beltania.stand.Move {
        BloodBlind() {
            super("Blood in the Eyes", 160);
            this.stamina = 8f;
            this.info = "4-tick flick, 7 blocks: Blindness 1.5 s, no damage (works inside an erase"
                + " without ending it). A guard or perfect guard keeps it out of their eyes."
                + " Whiff = 2 s cooldown. When: Blind them before you close in, or from inside an erase";
        }

        @Override
        public boolean start(com.beltania.stand.StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(8);
            rt.sound(net.minecraft.class_3417.field_21074, 0.8f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(com.beltania.stand.StandRuntime rt, int t) {
            // The flick resolves at t 4 along a 7-block ray of radius 0.8, taking the first
            // entity.
            if (t == 4) {
                State s = rt.st();
                net.minecraft.class_243 eye = rt.p.method_33571();
                net.minecraft.class_1309 e = Hitbox.first(rt.level(), rt.p, eye, rt.look(), 7, 0.8);
                net.minecraft.class_243 tip = e != null ? e.method_33571()
                    : eye.method_1019(rt.look().method_1021(7));
                // The trail is 9 points from one block ahead of the eyes, 0.3 lower, to the
                // target's eyes or the ray's end.
                net.minecraft.class_243 start = eye.method_1019(rt.look().method_1021(1)).method_1031(0, -0.3, 0);
                // the red trail that marks the line
                for (int i = 0; i <= 8; i++) {
                    net.minecraft.class_243 p = start.method_35590(tip, i / 8.0);
                    rt.level().method_14199(KingCrimson.BLOOD, p.field_1352, p.field_1351, p.field_1350,
                        1, 0.03, 0.03, 0.03, 0.0);
                }
                if (e == null) {
                    // A whiff sets a 40-tick cooldown and lets the action run out to t 8.
                    rt.setCooldown(Slot.SPECIAL_1, 40);
                    return t < 8;
                }
                // A zero-damage hit with flags 130 is sent through Combat.hit, and the blindness
                // follows only if it was neither blocked nor perfect guarded.
                Hit h = Hit.of(rt.p, e, 0f).flags(130);
                h.origin = rt.p.method_19538();
                if (Combat.hit(h) && !h.blocked && !h.perfectGuarded) {
                    // Blindness lasts 30 ticks; the target is tracked in blinded so onRemove can
                    // lift it.
                    e.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5919, 30, 0, false, true));
                    s.blinded.add(e);
                    Tags.show(e, KingCrimson.K_BLIND, "BLOOD IN THE EYES 1.5s", -42406, 30);
                    rt.level().method_14199(KingCrimson.BLOOD, e.method_23317(), e.method_23320(), e.method_23321(),
                        10, 0.15, 0.1, 0.15, 0.02);
                    rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_21072, 1.0f, 0.6f);
                } else {
                    rt.deny("Guarded - the blood missed their eyes");
                }
            }
            return t < 8;
        }
    }

    static final class Epitaph extends com.beltania.stand.Move {
        Epitaph() {
            super("Epitaph", 180);
            this.stamina = 8f;
            this.info = "6-tick read on a target within 16: 5 s foreseen (they see FORESEEN)."
                + " You alone see a red ghost where they are heading 1 s ahead, and you see their"
                + " stand moves named as they start; their blows on you deal 30% less (you saw"
                + " them coming). Cheaper erases (25), the ultimate hits them for 9, and their"
                + " first attack that passes through an erase gives +12 Foresight."
                + " No target = 1.5 s cooldown. When: Read your main target first: cheaper erases"
                + " and their attacks show early";
        }

        @Override
        public boolean start(com.beltania.stand.StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // The target is picked with 16 and 30; at t 6 the read is rechecked against 18 blocks
            // and line of sight.
            d.target = BatchGUtil.findTarget(rt, 16, 30);
            rt.anim(7);
            if (d.target == null) {
                rt.deny("No one to foresee");
                // No target: a 30-tick cooldown, 8 ticks of recovery, and the action does not
                // start.
                rt.setCooldown(Slot.SPECIAL_2, 30);
                rt.recover(8);
                return false;
            }
            rt.windup(6);
            rt.sound(net.minecraft.class_3417.field_15155, 1.2f, 0.5f);
            Tags.show(d.target, K_FORE, "EPITAPH...", -42406, 8);
            return true;
        }

        @Override
        public boolean tick(com.beltania.stand.StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            net.minecraft.class_1309 e = d.target;
            if (t == 6) {
                // Checked as the read lands: alive, within 18 and in eye-to-eye sight; otherwise
                // the EPITAPH... tag is cleared.
                if (e == null || !BatchGUtil.alive(rt, e) || e.method_5739(rt.p) > 18
                    || !Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) {
                    rt.deny("Lost sight of them");
                    if (e != null) Tags.clear(e, K_FORE);
                } else {
                    foresee(rt, e);
                }
            }
            // The action ends at t 8, two ticks after the read.
            return t < 8;
        }

        @Override
        public void end(com.beltania.stand.StandRuntime rt, boolean interrupted) {
            net.minecraft.class_1309 e = ActionData.of(rt).target;
            State s = rt.st();
            // An interrupted read clears the pending tag unless that entity is already the read
            // target, whose FORESEEN label uses the same key.
            if (interrupted && e != null && s.foreseen != e) Tags.clear(e, K_FORE);
        }
    }

    static final class SkippedMoment extends com.beltania.stand.Move {
        SkippedMoment() {
            super("Skipped Moment", 120);
            this.info = "10-tick window: the next non-ultimate hit is erased and you skip 3 blocks"
                + " away from the attacker (+6 Foresight). Whiff = 14 ticks recovery."
                + " When: Press it as a blow comes in";
        }

        @Override
        public boolean start(com.beltania.stand.StandRuntime rt) {
            ActionData.reset(rt);
            // The window covers the next 10 ticks; onIncoming checks both this and that the
            // current action is a SkippedMoment.
            rt.<State>st().skipUntil = rt.now() + 10;
            rt.anim(18);
            rt.sound(net.minecraft.class_3417.field_15019, 0.8f, 1.4f);
            return true;
        }

        @Override
        public boolean tick(com.beltania.stand.StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // With no blow caught, t 11 brings 14 recovery ticks; with one, the action runs on to
            // t 13 while the scheduled skip plays out.
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 || (d.flag && t < 14);
        }

        @Override
        public void end(com.beltania.stand.StandRuntime rt, boolean interrupted) {
            // Closing the window on any end keeps a later hit from being caught through a stale
            // skipUntil.
            rt.<State>st().skipUntil = 0;
        }
    }

    static final class FrameSkip extends com.beltania.stand.Move {
        FrameSkip() {
            super("Frame Skip", 70);
            this.stamina = 10f;
            this.info = "Skip 5 blocks the way you move (or face), 7 inside an erase."
                + " Never through blocks or off a big drop. When: Skip past them inside"
                + " an erase to come out at their back";
        }

        @Override
        public boolean start(com.beltania.stand.StandRuntime rt) {
            // Moves along the flattened movement input, or the flat look when there is no input or
            // it is near zero.
            net.minecraft.class_243 v = rt.moveVec == null ? net.minecraft.class_243.field_1353
                : new net.minecraft.class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            net.minecraft.class_243 dir = v.method_1027() > 1.0E-3 ? v.method_1029() : rt.flatLook();
            boolean inErase = erasing(rt);
            // 7 blocks with no ghost inside an erase, 5 with a ghost outside; start returns false
            // either way, so the skip happens at once and leaves no running action.
            if (!skipStep(rt, dir, inErase ? 7.0 : 5.0, !inErase)) rt.deny("No room to skip");
            return false;
        }
    }

    static final class OnlyResults extends com.beltania.stand.Move {
        OnlyResults() {
            super("Only the Results Remain", 800);
            this.resourceCost = 50f;
            this.info = "50 Foresight. 10-tick telegraph (a hit cancels it), then 2.5 s of erased"
                + " time (50% faster, untouchable). LMB, X, H or the end of the erase: you reappear"
                + " and, after a 9-tick tell over them (YOUR FATE), strike the nearest foe within"
                + " 4.5: 8 unblockable (9 on the foreseen). Perfect Guard still stops it."
                + " Desummoning ends the erase with no blow. No one in reach = 20 ticks recovery."
                + " When: Use it on someone foreseen or hurt";
        }

        @Override
        public boolean followUp(com.beltania.stand.StandRuntime rt) {
            // A second press resolves the ultimate's erase; outside it, this returns false.
            if (ultErasing(rt)) {
                resolveUlt(rt);
                return true;
            }
            return false;
        }

        @Override
        public boolean canStart(com.beltania.stand.StandRuntime rt) {
            // Checked on the press; tick checks again at t 10 because Foresight can change during
            // the telegraph, and only then spends it.
            if (rt.resource < ULT_COST) {
                rt.deny("Needs " + (int) ULT_COST + " Foresight");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(com.beltania.stand.StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(10);
            rt.windup(10);
            rt.sound(net.minecraft.class_3417.field_19344, 2.5f, 0.4f);
            rt.sound(net.minecraft.class_3417.field_14738, 2.5f, 0.5f);
            Tags.show(rt.p, K_ULT, "KING CRIMSON!", -42406, 12);
            return true;
        }

        @Override
        public boolean tick(com.beltania.stand.StandRuntime rt, int t) {
            if (t < 10) {
                // time folding in on itself
                net.minecraft.class_243 c = rt.p.method_19538();
                // The ring of 16 points grows 0.5 per tick: radius 1.5 at t 0, 6.0 at t 9.
                double r = 1.5 + t * 0.5;
                for (int i = 0; i < 16; i++) {
                    double a = i * Math.PI / 8;
                    rt.level().method_14199(KingCrimson.CRIMSON, c.field_1352 + Math.cos(a) * r,
                        c.field_1351 + 0.15, c.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
                return true;
            }
            if (rt.resource < ULT_COST) {
                rt.deny("Needs " + (int) ULT_COST + " Foresight");
                return false;
            }
            rt.spendResource(ULT_COST);
            ActionData.of(rt).fired = true;
            // The shout tag is cleared once the erase begins; end clears it and denies only when
            // interrupted before this point.
            Tags.clear(rt.p, K_ULT);
            beginErase(rt, KingCrimson.ULT_ERASE_TICKS, true);
            return false;
        }

        @Override
        public void end(com.beltania.stand.StandRuntime rt, boolean interrupted) {
            if (interrupted && !ActionData.of(rt).fired) {
                Tags.clear(rt.p, K_ULT);
                rt.deny("Interrupted");
            }
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & 2) != 0 ? "Strike!" : name;
        }

        @Override
        public boolean hudUsable(int hudFlags) {
            // Striking out of the erase costs nothing - it must not read as dry at 0 Foresight.
            return true;
        }
    }
}
