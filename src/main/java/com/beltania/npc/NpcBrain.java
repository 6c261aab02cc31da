package com.beltania.npc;

import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
import com.beltania.entity.Owned;
import com.beltania.entity.StandEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.kits.styles.WreckingBall;
import com.beltania.net.Tags;
import com.beltania.stand.Key;
import com.beltania.stand.Move;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;
import com.beltania.time.TimeFields;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;

/**
 * Server-side NPC controller. Each tick it perceives enemies, reads incoming
 * threats, picks an option from the kit's playbook and drives the NPC's key
 * inputs, aim and movement.
 *
 * <p>Every key input goes through {@link #plan}, a queue of timed press and
 * release edges.
 */
public final class NpcBrain {

    /* ── Types ────────────────────────────────────────────────────────── */

    /** Kinds of incoming attack. */
    static final int THREAT_NONE = 0, THREAT_MELEE = 1, THREAT_SHOT = 2, THREAT_ULT = 3;

    /* ── Config ───────────────────────────────────────────────────────── */

    /** How far away a target is still kept, in blocks. */
    static final double HUNT_RANGE = 512.0;

    /* ── State ────────────────────────────────────────────────────────── */

    final NpcPlayer me;
    /**
     * The per-tick context shared with playbooks; tick() refreshes its now, rt, kit, target, dist
     * and los before any decision reads them.
     */
    final Ctx ctx;
    final NpcPath path;
    private class_243 huntPoint;
    final Random rng = new Random();
    public final NpcStats stats = new NpcStats();
    /* ── Perception ───────────────────────────────────────────────────── */

    /** The enemy currently being fought. */
    class_1309 target;
    final List<class_1309> enemies = new ArrayList<>();
    private int retargetAt;

    /** Smoothed target velocity (blocks/tick). */
    private class_243 targetLastPos;
    class_243 targetVel = class_243.field_1353;

    /* ── Input macros ─────────────────────────────────────────────────── */

    private record Step(int at, Key key, boolean down) {}

    /**
     * Press and release edges in order of their tick; runPlan sends only the due head entries, so
     * edges queued out of order wait behind later ones.
     */
    private final ArrayDeque<Step> plan = new ArrayDeque<>();
    /**
     * Mirror of which keys this brain has sent as held, indexed by Key ordinal; runPlan and
     * releaseAll keep it in step with StandManager.handleInput.
     */
    private final boolean[] down = new boolean[Key.VALUES.length];
    private int nextThink;
    /* ── Outcome tracking ─────────────────────────────────────────────── */

    Slot lastSlot;
    int lastStartAt = -1000;

    /** A queued press waiting to be seen starting (or following up) a move. */
    private record Check(Slot slot, int pressedAt, int deadline, String label) {}

    /**
     * Bounded to 16 entries by queue(); the oldest check is dropped first.
     */
    private final ArrayDeque<Check> checks = new ArrayDeque<>();

    /* ── Decision state ───────────────────────────────────────────────── */

    private final Map<Opt, Integer> lastUsed = new HashMap<>();
    private int summonTryAt;
    private class_243 aimPoint;
    private boolean aimAway;
    private int aimHoldUntil;
    private float aimErrYaw, aimErrPitch;
    private int strafeDir = 1, strafeFlipAt;
    private double bandMin = -1, bandMax = -1;
    private int bandUntil;

    /* ── Threat state ─────────────────────────────────────────────────── */

    int threatKind = THREAT_NONE;
    /** The current threat is light chip damage. */
    boolean threatChip;
    static final float CHIP_DMG = 2.5F;

    int shedUntil = -1;
    int shedNextAt = -1;
    boolean shedSneak;
    private int threatSeenAt = -1;
    private int respondAt = -1;
    private int threatId = -1;
    private int lockedSince = -1;
    private int burstAfter = -1;
    private int rootedSince = -1;

    /** False while the target is concealed and only its believed position is known. */
    boolean exact = true;
    private class_1309 seenOf;
    private class_243 seenPos;
    /** Drift of the believed position away from the last seen spot. */
    private class_243 ghostOff = class_243.field_1353;
    int seenAt = -1000;

    /* ── Props ────────────────────────────────────────────────────────── */

    private class_1297 prop;
    private int propUntil;
    private int propCheckAt;
    private int propNextAt;
    private int propPresses;

    /* ── Ataxia Effect ──────────────────────────────────────────────────── */

    private static final double ATAXIA_EDGE = 0.17;
    private static final int ATAXIA_LATE = 8;
    private static final int ATAXIA_SEARCH = 40;
    private static final float ATAXIA_TURN = 7.0F;

    /** Where the target was when it slipped onto the hidden flank. */
    private class_243 lostAt;

    /**
     * The brain builds its own Ctx and NpcPath around the same NPC, so both see the player this
     * brain drives.
     */
    NpcBrain(NpcPlayer me) {
        this.me = me;
        this.ctx = new Ctx(this, me);
        this.path = new NpcPath(me);
    }

    public String debugState() {
        int now = StandManager.now();
        var rt = StandManager.get(me);
        var st = Status.peek(me);
        return String.format(
                "zza=%.2f xxa=%.2f jump=%s ground=%s dist=%.1f los=%s band=%s goal=%s hunt=%s plan=%d busy=%s act=%s locked=%s frozen=%s paused=%s",
                me.field_6250, me.field_6212, me.method_5715() ? "sneak" : String.valueOf(me.field_5976), me.method_24828(), ctx.dist, ctx.los,
                now < bandUntil ? String.format("%.1f-%.1f", bandMin, bandMax) : "-", goal != null && now < goalUntil ? String.format("%.1f,%.1f", goal.field_1352, goal.field_1350) : "-", huntPoint != null, plan.size(), rt != null && rt.busy(),
                rt != null && rt.actionSlot != null ? rt.actionSlot.name() : "-", st != null && (st.locked(now) || now < st.heldUntil),
                TimeFields.isFrozen(me), NpcManager.paused
        );
    }

    /** One playbook per kit; kits without their own get DefaultPlaybook.of(kit). */
    private static final Map<StandKit, Playbook> BOOKS = new IdentityHashMap<>();

    public Ctx ctx() {
        return ctx;
    }

    public class_1309 target() {
        return target;
    }

    private int lostTick = -1000;
    static final int SHED_GUARD = 19;
    static final int SHED_BITE = 15;
    static final int SHED_TEAR = 62;
    static final double NOTICE_RANGE = 3.0;
    static final double BLIND_SIGHT = 5.0;
    static final int BLIND_LATE = 6;
    static final float BLIND_AIM = 3.0F;
    static final double MELEE_READ = 5.5;
    static final double RANGED_JAB = 4.5;
    static final double MAX_READ = 40.0;

    private boolean ataxic() {
        return WreckingBall.ataxiaLeft(me) > 0;
    }

    /** Whether p lies on the flank that Ataxia hides. */
    private boolean onLeft(class_243 p) {
        double dx = p.field_1352 - me.method_23317();
        double dz = p.field_1350 - me.method_23321();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.001) {
            return false;
        }
        float yr = me.method_36454() * (float) (Math.PI / 180);
        // Dot product of the flat unit direction to p with the axis that is yaw's (cos, sin);
        // above ATAXIA_EDGE counts as the hidden flank. A point within 0.001 blocks horizontally
        // is never on it.
        return (dx * class_3532.method_15362(yr) + dz * class_3532.method_15374(yr)) / len > ATAXIA_EDGE;
    }

    /** Still turning toward a target lost on the hidden flank. */
    private boolean searchingLeft(int now) {
        // Only while no target is held, a flank loss is known, Ataxia still lasts and fewer than
        // ATAXIA_SEARCH (40) ticks have passed since the loss.
        return target == null && lostAt != null && now - lostTick < ATAXIA_SEARCH && ataxic();
    }

    /** Drop the current target; the next tick rescans. */
    public void forgetTarget() {
        target = null;
        // Zero puts retargetAt in the past, so the next perceive() rescans at once.
        retargetAt = 0;
    }

    static Playbook book(StandKit kit) {
        return BOOKS.computeIfAbsent(kit, k -> {
            Playbook b = null;
            // A kit whose playbook() throws or returns null gets the default book; the result is
            // cached per kit identity, so a kit is asked only once.
            try { b = k.playbook(); } catch (RuntimeException ignored) {}
            return b != null ? b : DefaultPlaybook.of(k);
        });
    }

    void tick() {
        int now = StandManager.now();
        StandRuntime rt = StandManager.get(me);
        ctx.now = now;
        ctx.rt = rt;
        // With no stand runtime, movement is zeroed and nothing else runs; queued inputs stay
        // queued.
        if (rt == null) {
            stop();
            return;
        }
        ctx.kit = rt.kit;
        Playbook book = book(rt.kit);

        // 1. Finish queued inputs before anything else.
        runPlan(now);

        // The plan has already run this tick, so edges due now are sent before releaseAll clears
        // the rest.
        if (NpcManager.paused) {
            // Release whatever was held and stop deciding, but keep the brain's
            // memory for when it resumes.
            releaseAll();
            stop();
            return;
        }

        // 2. Perception.
        perceive(now, rt);
        ctx.target = target;
        ctx.trt = target == null ? null : StandManager.get(target);
        // 99 is the distance used with no target, far beyond any book range, so range checks fail.
        ctx.dist = target == null ? 99 : me.method_33571().method_1022(targetCenter());
        // Line of sight is never claimed while the target's position is only believed.
        ctx.los = target != null && exact && me.method_6057(target);
        trackStarts(now, rt);
        trackHits(now, rt);

        if (target != null) {
            stats.ticksWithTarget++;
            stats.distSum += ctx.dist;
            if (ctx.dist <= book.range + 1.5) {
                stats.ticksInRange++;
            }
        }

        boolean wantOff = book.standOff != null && target != null && book.standOff.test(ctx);

        // 3. Summon when not summoned, dismiss when the book wants to fight without the stand.
        if (plan.isEmpty() && now >= summonTryAt && !rt.busy()) {
            boolean hidden = rt.kit.hiddenByAbility(rt);
            if (!rt.summoned && !hidden && !wantOff) {
                queueKey(Key.SUMMON, 1);
                summonTryAt = now + 20;
            } else if (rt.summoned && wantOff) {
                queueKey(Key.SUMMON, 1);
                summonTryAt = now + 40;
            }
        }

        // In a clash, keep re-pressing the active move's key at the skill's pace.
        if (rt.clashWith != null && now < rt.clashUntil
                && rt.actionSlot != null) {
            // Press spacing in ticks by skill: EXPERT every 2, NORMAL every 3, anything else every
            // 5.
            int every = me.spec.skill == Skill.EXPERT ? 2 : me.spec.skill == Skill.NORMAL ? 3 : 5;
            if (plan.isEmpty() && now % every == 0) {
                Key k = rt.actionSlot.key;
                if (down[k.ordinal()]) {
                    raw(k, false); // release first so the next press registers
                }
                raw(k, true);
                // A one-tick release is queued after the press so the key is up again before the
                // next mash.
                plan.add(new Step(now + 1, k, false));
            }
            aim(now);
            return; // nothing else is worth doing until the exchange ends
        }

        // Locked or held: the only way out is a mobility burst.
        var st = Status.of(me);
        // Holds count as locks here; roots are handled apart below.
        boolean locked = st.locked(now) || now < st.heldUntil;
        if (locked) {
            // The burst delay is drawn once when the lock starts and kept until it ends.
            if (lockedSince < 0) {
                lockedSince = now;
                burstAfter = burstDelay();
            }
            burst(now, rt, st);
            stop();
            aim(now);
            return;
        }
        lockedSince = -1;
        // Rooted: after the reaction delay, press mobility if the root is long
        // or it is hurting.
        if (now < st.rootUntil) {
            if (rootedSince < 0) {
                rootedSince = now;
                burstAfter = burstDelay();
            }
            // A burst needs the reaction delay passed, the burst off cooldown, an empty plan and
            // either 20 or more ticks of root left or damage taken since rooting.
            if (now - rootedSince >= burstAfter && now >= rt.burstReadyAt
                    && plan.isEmpty()
                    && (st.rootUntil - now >= 20 || hurtSince(rt, rootedSince, now))) {
                queueKey(Key.MOBILITY, 1);
                stats.bursts++;
                // burstAfter is measured from rootedSince, so adding 20 to the elapsed time sets
                // the next try 20 ticks from now.
                burstAfter = (now - rootedSince) + 20; // try again 20 ticks later if still rooted
            }
        } else {
            rootedSince = -1;
        }

        // 4. Defense, then shaking off lingering effects.
        defend(now, rt, book);

        // Shedding and prop swatting skip think(), so no new option starts while either is under
        // way.
        if (shed(now, rt)) {
            aim(now);
            return;
        }

        if (propTurn(now, rt, book)) {
            move(now, rt, book);
            aim(now);
            return;
        }

        // While the NPC's own move is running, the book's during hook may take over; it still
        // moves and aims but skips think().
        if (book.during != null && target != null && plan.isEmpty()
                && rt.busy() && book.during.test(ctx)) {
           move(now, rt, book);
           aim(now);
           return;
        }

        // 5. Pick something to do.
        if (plan.isEmpty() && !rt.guarding && !rt.busy() && now >= nextThink) {
            nextThink = now + me.spec.skill.think;
            think(now, rt, book);
        }

        // 6. Always move and aim.
        move(now, rt, book);
        aim(now);
    }

    /* ══════════════════════════════════════════════════════════════════ */
    /* Shake it off                                                       */
    /* ══════════════════════════════════════════════════════════════════ */

    /** Shakes off lingering tagged effects: a guard press for "lov_in" when
     *  summoned, otherwise sneaking for "th_tongue" or "emp_in". Returns true
     *  while doing so. */
    private boolean shed(int now, StandRuntime rt) {
        if (now < shedUntil) {
            // Shedding lasts only while nothing threatens and no damage has come in the last 10
            // ticks; otherwise it ends at once.
            if (threatKind == THREAT_NONE && now - rt.lastDamaged >= 10) {
                if (shedSneak) me.method_5660(true);
                stop();
                intent = "shake it off";
                return true;
            }
            endShed();
            return false;
        }
        if (shedUntil >= 0) {
            endShed();
        }
        // A new shed needs 60 ticks since the last start, idle hands, no threat and 20 quiet ticks
        // since the last damage.
        if (now >= shedNextAt && plan.isEmpty() && !rt.busy() && !rt.guarding && threatKind == THREAT_NONE
                && now - rt.lastDamaged >= 20) {
            boolean lovers = Tags.showing(me, "lov_in");
            boolean tongue = Tags.showing(me, "th_tongue");
            boolean parasite = Tags.showing(me, "emp_in");
            if (!lovers && !tongue && !parasite) {
                return false;
            }
            // The guard press only answers "lov_in" while summoned; if only "lov_in" shows and the
            // stand is away, nothing is done.
            if (lovers && rt.summoned) {
                press(Key.GUARD, now, SHED_GUARD);
                stats.guards++;
                shedSneak = false;
                shedUntil = now + SHED_GUARD;
            } else {
                if (!tongue && !parasite) {
                    return false;
                }
                shedSneak = true;
                me.method_5660(true);
                // Sneak lasts SHED_BITE (15) ticks for "th_tongue", else SHED_TEAR (62) ticks for
                // "emp_in".
                shedUntil = now + (tongue ? SHED_BITE : SHED_TEAR);
            }
            shedNextAt = now + 60;
            intent = "shake it off";
            return true;
        }
        return false;
    }

    private void endShed() {
        // Sneaking is released only if shed() turned it on, so a sneak set elsewhere is left
        // alone.
        if (shedSneak) me.method_5660(false);
        shedSneak = false;
        shedUntil = -1;
    }

    /* ══════════════════════════════════════════════════════════════════ */
    /* Perception                                                         */
    /* ══════════════════════════════════════════════════════════════════ */

    private void perceive(int now, StandRuntime rt) {
        // A target is dropped when dead, removed, in another world, beyond HUNT_RANGE (512 blocks,
        // compared squared) or no longer hostile.
        if (target != null && (!target.method_5805() || target.method_31481()
                || target.method_37908() != me.method_37908()
                || target.method_5858(me) > HUNT_RANGE * HUNT_RANGE
                || !Sides.wantsToFight(me, target))) {
            target = null;
        }
        boolean ataxic = ataxic();
        // Under Ataxia a target on the hidden flank is lost; remember where.
        if (ataxic && target != null && onLeft(target.method_19538())) {
            lostAt = target.method_19538();
            lostTick = now;
            target = null;
        }
        // Rescan every 10 ticks, or at once with no target.
        if (now >= retargetAt || target == null) {
            retargetAt = now + 10;
            enemies.clear();
            // Living enemies within MAX_READ (40 blocks) of our box, plus any hostile player up to
            // HUNT_RANGE away; contains() keeps a player from being added twice.
            class_238 box = me.method_5829().method_1014(MAX_READ);
            for (class_1309 e : me.method_51469().method_8390(class_1309.class, box,
                    candidate -> Sides.wantsToFight(me, candidate))) {
                enemies.add(e);
            }
            for (class_3222 p : me.method_51469().method_18456()) {
                if (!enemies.contains(p) && p.method_5858(me) < HUNT_RANGE * HUNT_RANGE
                        && Sides.wantsToFight(me, p)) {
                    enemies.add(p);
                }
            }
            // Lowest score wins: near, hurt, recently hostile, visible and undisguised.
            class_1309 best = null;
            double bestScore = Double.MAX_VALUE;
            for (class_1309 e : enemies) {
                if (ataxic && onLeft(e.method_19538())) {
                    continue;
                }
                double score = e.method_5739(me);
                if (Sides.isDummy(e)) {
                    score += 20.0;
                }
                if (Sides.recentlyHurtBy(me, e)) {
                    score -= 8.0;
                }
                // The current target gets 4 off so a near tie does not make the NPC switch back
                // and forth.
                if (e == target) {
                    score -= 4.0;
                }
                // Missing health lowers the score by up to 6: a target at half health gets -3.
                score -= (1.0F - e.method_6032() / e.method_6063()) * 6.0F;
                if (!me.method_6057(e)) {
                    score += 10.0;
                }
                if (concealed(e, now)) {
                    score += 20.0;
                }
                if (disguised(e)) {
                    score += 20.0;
                }
                if (score < bestScore) {
                    bestScore = score;
                    best = e;
                }
            }
            if (best != target) {
                target = best;
                // A new target restarts velocity smoothing, so the last position of the old one is
                // never used.
                targetLastPos = null;
            }
        }
        if (target != null) {
            track(now);
        } else {
            seenOf = null;
            exact = true;
        }
        if (target != null && exact) {
            class_243 p = target.method_19538();
            if (targetLastPos != null) {
                // Exponential smoothing: half the old velocity plus half this tick's step. A
                // steady 0.2 blocks/tick from rest reads 0.1, then 0.15, then 0.175.
                targetVel = targetVel.method_1021(0.5).method_1019(p.method_1020(targetLastPos).method_1021(0.5));
            }
            targetLastPos = p;
        } else {
            // With no exact sight the velocity halves every tick, fading the lead toward zero.
            targetVel = target == null ? class_243.field_1353 : targetVel.method_1021(0.5);
            targetLastPos = null;
        }
        detectThreats(now);
    }

    /** Blinded or in darkness: sight is short and aim is worse. */
    boolean blinded() {
        return me.method_6059(class_1294.field_5919) || me.method_6059(class_1294.field_38092);
    }

    /** Whether e is hidden from us by invisibility or our own blindness. */
    boolean concealed(class_1309 e, int now) {
        // Invisibility that the viewer still sees through is ignored.
        boolean invis = e.method_5767() && !e.method_5851();
        boolean blind = blinded();
        if (!invis && !blind) return false;
        double d = e.method_5739(me);
        // Within NOTICE_RANGE (3 blocks) nothing is concealed; while only blinded, BLIND_SIGHT (5
        // blocks) still shows the target.
        if (d <= NOTICE_RANGE) return false; // can't miss what's right next to you
        if (!invis && d <= BLIND_SIGHT) return false;
        // whoever just hurt us gives themselves away
        if (me.method_6065() == e && me.field_6012 - me.method_6117() < 20) return false;

        // so does a hit we just traded with them
        StandRuntime mine = ctx.rt;
        Status es = Status.peek(e);
        // A hit we dealt and a hit e took, both within 10 ticks, count as a trade that reveals e.
        if (mine != null && es != null
                && now - mine.lastHitDealt < 10 && now - es.lastHitTick < 10) return false;
        // and a move of theirs that is winding up or just started
        StandRuntime ert = StandManager.get(e);
        if (ert != null && (now < ert.windupUntil
                || (ert.action != null && now - ert.actionStart <= 2))) return false;
        return true;
    }

    /** Disguised from us, unless it hurt us within the last 60 ticks. */
    private boolean disguised(class_1309 e) {
        StandRuntime ert = StandManager.get(e);
        if (ert != null && ert.kit.disguisedFrom(ert, me)) {
            // A disguised enemy shows through only if it was our last attacker and hurt us fewer
            // than 60 ticks ago.
            return me.method_6065() != e || me.field_6012 - me.method_6117() >= 60;
        }
        return false;
    }

    /** Keep the believed spot: exact while visible, otherwise the last seen
     * spot plus a random drift of at most 2.5 blocks. */
    private void track(int now) {
        // A change of target drops the old believed spot so it is not carried across to the new
        // one.
        if (target != seenOf) {
            seenOf = target;
            seenPos = null;
            exact = true;
        }
        if (!concealed(target, now)) {
            exact = true;
            seenPos = target.method_19538();
            seenAt = now;
            ghostOff = class_243.field_1353;
            return;
        }
        // On first losing sight the believed spot is kept if one was seen; with none, one is made
        // up from the true spot plus a Gaussian error of 2.5 blocks per axis.
        if (exact || seenPos == null) {
            if (seenPos == null) {
                seenPos = target.method_19538().method_1031(
                        rng.nextGaussian() * 2.5, 0, rng.nextGaussian() * 2.5);
            }
            ghostOff = class_243.field_1353;
        }
        exact = false;
        // A random walk of 0.06 per axis per tick, clamped to a length of 2.5 (6.25 squared).
        ghostOff = ghostOff.method_1031(rng.nextGaussian() * 0.06, 0, rng.nextGaussian() * 0.06);
        if (ghostOff.method_1027() > 6.25) { ghostOff = ghostOff.method_1029().method_1021(2.5); }
    }

    /** Where the agent believes the target's feet are. */
    class_243 targetFeet() {
        if (target == null) {
            return me.method_19538();
        }
        return exact || seenPos == null ? target.method_19538() : seenPos.method_1019(ghostOff);
    }

    /** The believed centre of the target: its real box centre while exact. */
    class_243 targetCenter() {
        if (target == null) {
            return me.method_33571();
        }
        // While believed, the centre is the believed feet raised by half the target's height.
        return exact || seenPos == null
                ? target.method_5829().method_1005()
                : targetFeet().method_1031(0, target.method_17682() / 2f, 0);
    }

    /* ══════════════════════════════════════════════════════════════════ */
    /* Threat detection                                                   */
    /* ══════════════════════════════════════════════════════════════════ */

    private void detectThreats(int now) {
        int kind = THREAT_NONE;
        int id = -1;
        boolean chip = false;
        // Where the threat came from, for the flank check.
        class_243 from = null;
        class_243 eye = me.method_5829().method_1005();

        for (class_1309 e : enemies) {
            // 1600 is 40 squared: enemies beyond 40 blocks are ignored.
            if (e.method_5858(me) > 1600) {
                continue; // 40 blocks
            }
            StandRuntime ert = StandManager.get(e);
            if (ert == null || ert.action == null) {
                continue;
            }
            int age = now - ert.actionStart;
            // An ultimate nearby that just started.
            if (ert.actionSlot == Slot.ULTIMATE && age < 15 && e.method_5858(me) < 144) {
                kind = THREAT_ULT;
                // The id ties a threat to one entity and one action start, so the same move is
                // read only once; a new move from the same enemy gets a new id.
                id = e.method_5628() * 31 + ert.actionStart;
                from = e.method_19538();
                break;
            }
            Slot slot = ert.actionSlot;
            if (slot == Slot.GUARD || slot == Slot.MOBILITY) {
                continue;
            }
            // Only a fresh move or one still winding up counts.
            if (age > 8 && now >= ert.windupUntil) {
                continue;
            }
            if (concealed(e, now)) {
                continue;
            }
            boolean aimed;
            double d = eye.method_1022(e.method_33571());
            double reach = reach(ert.kit, slot);
            boolean ranged = reach > RANGED_JAB;
            class_243 look = e.method_5720();
            if (slot == Slot.JAB && reach <= RANGED_JAB) {
                continue; // a short jab isn't worth reacting to
            }
            if (d <= MELEE_READ) {
                // In melee, e is aiming if its look vector is within about 45 degrees of the line
                // to us (dot at least 0.7).
                aimed = look.method_1026(eye.method_1020(e.method_33571()).method_1029()) >= 0.7;
            } else if (ranged && d <= reach + 1.5) {
                // Does their line of sight pass close to us?
                class_243 toMe = eye.method_1020(e.method_33571());
                double along = toMe.method_1026(look);
                // Ranged: our distance from their look ray must be at most 1.2 plus 0.05 per block
                // along it, so at 20 blocks the allowed miss is 2.2; they must also see us.
                aimed = along > 0
                        && toMe.method_1020(look.method_1021(along)).method_1033()
                        <= 1.2 + along * 0.05
                        && e.method_6057(me);
            } else aimed = false;
            // A stand sent out away from its user and now right on top of us.
            if (!aimed && ert.stand != null && !ert.stand.method_31481()
                    && ert.stand.method_5858(e) > 6.25
                    && ert.stand.method_19538().method_1031(0, 1, 0)
                    .method_1025(eye) < 30.25) {
                aimed = true;
                d = 0; // treat as melee
            }
            if (!aimed) {
                continue;
            }
            // Later aimed enemies overwrite earlier ones, so the last aimed enemy in the list sets
            // the threat.
            kind = d <= MELEE_READ ? THREAT_MELEE : THREAT_SHOT;
            chip = slot == Slot.JAB;
            id = e.method_5628() * 31 + ert.actionStart;
            from = e.method_19538();
        }

        // Projectiles on a course that passes close to us.
        if (kind == THREAT_NONE) {
            for (class_1676 p : me.method_51469()
                    .method_18467(class_1676.class, me.method_5829().method_1014(9.0))) {
                class_1297 owner = p.method_24921();
                // Our own projectiles and those of allies are skipped.
                if (owner == me || (owner != null && me.method_5722(owner))) continue;
                class_243 v = p.method_18798();
                double vv = v.method_1027();
                // Projectiles slower than 0.2 blocks/tick (0.04 squared) are ignored.
                if (vv < 0.04) continue;
                class_243 rel = eye.method_1020(p.method_19538());
                // Closest approach time along a straight path; only approaches 0 to 14 ticks ahead
                // that pass within 1.4 blocks count.
                double t = rel.method_1026(v) / vv;            // ticks until abreast of me
                if (t < 0 || t > 14) continue;
                if (rel.method_1020(v.method_1021(t)).method_1027() > 1.4 * 1.4) continue;
                kind = THREAT_SHOT;
                chip = p instanceof StandProjectileEntity sp && sp.damage < CHIP_DMG;
                id = p.method_5628();
                from = p.method_19538();
                break;
            }
        }

        if (kind == THREAT_NONE) {
            threatKind = THREAT_NONE;
            threatId = -1;
            return;
        }

        threatKind = kind;
        threatChip = chip;
        // A reaction is rolled once per new threat id, not every tick the threat stays.
        if (id != threatId) {
            threatId = id;
            threatSeenAt = now;
            stats.threats++;
            Skill s = me.spec.skill;
            float r = rng.nextFloat();
            if (r < s.guardRead) {
                respondAt = now + s.reaction;
            } else if (r < s.guardRead + (1 - s.guardRead) * 0.5f) {
                // Late read: twice the reaction time plus two ticks.
                respondAt = now + s.reaction * 2 + 2;
            } else {
                respondAt = -1; // not read at all
            }
            // Threats from the hidden flank and while blinded are noticed later.
            if (respondAt >= 0 && from != null && ataxic() && onLeft(from)) {
                respondAt += ATAXIA_LATE;
            }
            if (respondAt >= 0 && blinded()) {
                respondAt += BLIND_LATE;
            }
        }
    }

    /* ══════════════════════════════════════════════════════════════════ */
    /* Decisions                                                          */
    /* ══════════════════════════════════════════════════════════════════ */

    /** A kit's reach for a slot: the longest max range of its ATTACK options
     *  in that slot, capped at MAX_READ. */
    static double reach(StandKit kit, Slot slot) {
        // The reach table is built once per kit and cached; a slot with no ATTACK option reads 0.
        return REACH.computeIfAbsent(kit, k -> {
            double[] r = new double[Slot.VALUES.length];
            for (Opt o : book(k).opts) {
                if (o.role != Opt.Role.ATTACK) continue;
                r[o.slot.ordinal()] = Math.max(r[o.slot.ordinal()],
                        Math.min(MAX_READ, o.max));
            }
            return r;
        })[slot.ordinal()];
    }
    private static final Map<StandKit, double[]> REACH = new IdentityHashMap<>();

    /** What the NPC is currently trying to do, for display. */
    public String intent = "";
    public double reachTop = 3.0;
    public int chaseTick = -1;

    /** A lock at least this long is burst out of even without taking damage. */
    static final int BURST_LONG_LOCK = 25;
    static final float SAVE_FROM = 20.0F;
    static final float SAVE_MIN_COST = 30.0F;

    public boolean aimedAway() {
        return aimAway && StandManager.now() < aimHoldUntil;
    }

    private void defend(int now, StandRuntime rt, Playbook book) {
        // Defense runs once per read threat: respondAt is set to -1 once answered.
        if (threatKind == THREAT_NONE || respondAt < 0 || now < respondAt) {
            return;
        }
        // A reaction that comes due while inputs are queued or a move is running waits; respondAt
        // stays set until it can be used.
        if (!plan.isEmpty() || rt.busy()) {
            return;
        }
        respondAt = -1;

        intent = "answer a threat (" + threatKind + ")";
        // Ultimate: escape if a book option allows, else dodge sideways with mobility.
        if (threatKind == THREAT_ULT) {
            for (Opt o : book.opts) {
                if (o.role == Opt.Role.ESCAPE && ctx.ready(o.slot)
                        && (o.when == null || o.when.test(ctx))) {
                    use(now, o);
                    return;
                }
            }
            if (ctx.ready(Slot.MOBILITY) && target != null
                    && now >= Status.of(me).rootUntil) {
                class_243 to = target.method_19538().method_1020(me.method_19538())
                        .method_18805(1, 0, 1);
                // Perpendicular to the flat direction to the target, 4 blocks to a random side;
                // the look is held 6 ticks so the dash goes that way.
                class_243 across = new class_243(-to.field_1350, 0, to.field_1352)
                        .method_1029().method_1021(rng.nextBoolean() ? 4 : -4);
                lookAt(me.method_33571().method_1019(across), 6);
                queue(Slot.MOBILITY, Opt.Press.TAP, 0);
                stats.dodges++;
                return;
            }
        }
        for (Opt o : book.opts) {
            if (o.role != Opt.Role.COUNTER || !ctx.ready(o.slot)
                    || (o.when != null && !o.when.test(ctx))) {
                continue;
            }
            // An unconditional DEFENSIVE counter isn't used against shots.
            if (threatKind == THREAT_SHOT && o.when == null
                    && o.slot == Slot.DEFENSIVE) {
                continue;
            }
            stats.counters++;
            use(now, o);
            return;
        }

        // Shot from beyond range: keep closing in instead of guarding.
        if (threatKind == THREAT_SHOT && target != null
                && ctx.dist > book.range + 1.5 && ctx.hp() >= 0.35f) {
            intent = "run in through the shot";
            return;
        }

        // Chip damage from beyond jab reach: likewise close in.
        if (threatKind == THREAT_SHOT && threatChip && target != null
                && ctx.dist > jabReach(book) + 0.5 && ctx.hp() >= 0.35f
                && now >= Status.of(me).rootUntil) {
            intent = "run in through the chip";
            return;
        }

        // Otherwise guard for a short random length.
        if (rt.summoned && now - rt.lastGuardEnd >= 12) {
            int len = 10 + rng.nextInt(6);
            press(Key.GUARD, now, len);
            stats.guards++;
        }
    }

    /** Press mobility to burst out of a lock once the delay has passed, if the
     *  lock is long or it is hurting. */
    private void burst(int now, StandRuntime rt, Status st) {
        if (now - lockedSince < burstAfter) {
            return;
        }
        if (now >= rt.burstReadyAt && plan.isEmpty()) {
            // Short locks with no damage since the lock began are sat out.
            if (st.lockLeft(now) < BURST_LONG_LOCK && !hurtSince(rt, lockedSince, now)) {
                return;
            }
            queueKey(Key.MOBILITY, 1);
            stats.bursts++;
            burstAfter = (now - lockedSince) + 20; // decide again later if still stuck
        }
    }

    /** Ticks before a stuck NPC reaches for the burst, by skill. */
    int burstDelay() {
        Skill s = me.spec.skill;
        int lo = s == Skill.EXPERT ? 14 : s == Skill.NORMAL ? 20 : 32;
        int spread = s == Skill.EXPERT ? 20 : s == Skill.NORMAL ? 24 : 30;
        // Example: NORMAL skill with reaction 6 gives 26 to 50 ticks.
        return lo + s.reaction + rng.nextInt(spread + 1);
    }

    /** Damaged since {@code since} and within the last 20 ticks. */
    private static boolean hurtSince(StandRuntime rt, int since, int now) {
        // Both parts are needed: damage before the lock or root began, or more than 20 ticks ago,
        // does not count.
        return rt.lastDamaged >= since && now - rt.lastDamaged < 20;
    }

    private void think(int now, StandRuntime rt, Playbook book) {
        // A threat answer is pending: don't start something new.
        if (threatKind != THREAT_NONE && respondAt >= 0 && now >= respondAt) {
            return;
        }
        if (book.custom != null && target != null && book.custom.test(ctx)) {
            return;
        }
        if (target == null) {
            return;
        }

        Opt best = null;
        double bestScore = 0, chaseScore = 0;
        Opt chase = null;
        boolean low = ctx.hp() < 0.35f;
        boolean saving = saving(book);
        float ultCost = saving ? ultCost(rt) : 0;
        boolean rooted = now < Status.of(me).rootUntil;

        for (Opt o : book.opts) {
            // COUNTER options are matched against threats, not wants.
            if (o.role == Opt.Role.COUNTER || !ctx.ready(o.slot)) {
                continue;
            }
            if (rooted && o.slot == Slot.MOBILITY) continue;
            Move m = rt.kit.move(o.slot);
            // reserve is checked against the move's base cost; the saving check below uses the
            // displayed HUD cost.
            if (o.reserve > 0 && rt.resource - m.resourceCost < o.reserve) {
                continue;
            }
            // While saving for the ultimate, skip anything that would dip below its cost.
            if (saving && o.slot != Slot.ULTIMATE && !o.spendFreely) {
                float cost = m.hudCost(rt.kit.hudFlags(rt), rt.kit.extra(rt));
                if (cost > 0 && rt.resource - cost < ultCost) {
                    continue;
                }
            }
            if (o.spacing > 0) {
                Integer last = lastUsed.get(o);
                if (last != null && now - last < o.spacing) {
                    continue;
                }
            }
            // A link holds when the last started move was o.after, within o.window ticks; linked
            // options score triple but may be fumbled at the skill's rate.
            boolean linked = o.after != null && lastSlot == o.after
                    && now - lastStartAt <= o.window;
            if (o.linkOnly && !linked) {
                continue;
            }
            if (linked && rng.nextFloat() < me.spec.skill.fumble) {
                continue;
            }
            double d = ctx.dist;
            switch (o.role) {
                case ESCAPE -> {
                    // Escapes are offered only at low health within 5 blocks, or while the enemy
                    // casts an ultimate.
                    if (!(low && d < 5) && !ctx.enemyUlting()) {
                        continue;
                    }
                }
                case GAPCLOSE -> {
                    if (d < book.range + 4) {
                        continue;
                    }
                }
                case SUPPORT -> {
                    class_1309 ally = ctx.weakestAlly(o.max, 0.7f);
                    if (ally == null) {
                        continue;
                    }
                    // Support range is measured to the ally, not the target.
                    d = me.method_33571().method_1022(ally.method_5829().method_1005());
                }
                default -> {}
            }
            if (o.when != null && !o.when.test(ctx)) {
                continue;
            }
            // Random factor between 0.85 and 1.15 keeps equal weights from always choosing the
            // same option.
            double score = o.weight * (linked  ? 3 : 1) * (0.85 + 0.3 * rng.nextFloat());
            if (o.role == Opt.Role.ATTACK && ctx.targetLocked()) {
                score *= 1.3;
            }
            if (o.role == Opt.Role.ESCAPE || o.role == Opt.Role.SUPPORT) {
                score *= 2.0;
            }

            // Support and setup options ignore the line-of-sight need; out-of-range attacks are
            // kept as chase candidates only.
            boolean inRange = d >= o.min && d <= o.max
                    && (!o.los || ctx.los || o.role == Opt.Role.SUPPORT
                    || o.role == Opt.Role.SETUP);
            if (!inRange) {
                if (o.role == Opt.Role.ATTACK && score > chaseScore) {
                    chaseScore = score;
                    chase = o;
                }
                continue;
            }
            if (score > bestScore) {
                bestScore = score;
                best = o;
            }
        }

        // Finding no option only steers toward a hurt ally within 24 blocks; think() then still
        // goes on to band and chase.
        if (best == null) {
            // Nothing useful to press: move toward a hurt ally if a support option is ready.
            for (Opt o : book.opts) {
                if (o.role == Opt.Role.SUPPORT && ctx.ready(o.slot)) {
                    class_1309 ally = ctx.weakestAlly(24, 0.7f);
                    if (ally != null && ally.method_5739(me) > o.max) {
                        goTo(ally.method_19538(), 20);
                        break;
                    }
                }
            }
        }
        if (best != null) {
            use(now, best);
            return;
        }

        // Nothing in range: move into range of the best attack.
        if (chase != null && bandUntil <= now) {
            band(chase.min, chase.max, 20);
        }
        // A kit that recharges its meter backs off while it is low.
        if (rt.kit.reserve && ctx.meterFrac() < book.rechargeBelow
                && ctx.dist < 9 && bandUntil <= now) {
            band(10.0, 15, 60);
        }
    }

    /* ══════════════════════════════════════════════════════════════════ */
    /* Resource discipline                                                */
    /* ══════════════════════════════════════════════════════════════════ */

    /**
     * Whether the agent is holding its resource for the ultimate: the book uses
     * an ultimate costing at least SAVE_MIN_COST, it is off cooldown, the
     * resource is within SAVE_FROM of the cost, health isn't low and nothing
     * threatens.
     */
    boolean saving(Playbook book) {
        StandRuntime rt = ctx.rt;
        if (rt == null || book.noSaving) {
            return false;
        }
        if (rt.kit.move(Slot.ULTIMATE) == null || !book.usesUltimate()) {
            return false;
        }
        float cost = ultCost(rt);
        if (cost < SAVE_MIN_COST) {
            return false;
        }
        if (ctx.cooldownLeft(Slot.ULTIMATE) > 0) {
            return false;
        }
        // Saving starts once the resource is within SAVE_FROM (20) of the cost: a 50 cost ult
        // saves from 30 up.
        if (rt.resource < cost - SAVE_FROM) {
            return false;
        }
        return !(ctx.hp() < 0.35f) && threatKind == THREAT_NONE;
    }

    /** The ultimate's displayed cost, capped at the kit's resource maximum. */
    private static float ultCost(StandRuntime rt) {
        Move ult = rt.kit.move(Slot.ULTIMATE);
        float c = ult.hudCost(rt.kit.hudFlags(rt), rt.kit.extra(rt));
        // A cost above the meter's maximum could never be saved up to, so it is capped.
        return rt.kit.resourceMax > 0 ? Math.min(c, rt.kit.resourceMax) : c;
    }

    /* ══════════════════════════════════════════════════════════════════ */
    /* Actions                                                            */
    /* ══════════════════════════════════════════════════════════════════ */

    private void use(int now, Opt o) {
        intent = "use " + o.slot.name().toLowerCase()
                + (o.note == null || o.note.isEmpty() ? "" : " (" + o.note + ")");
        lastUsed.put(o, now);
        aimAway = o.role == Opt.Role.ESCAPE || o.away;
        if (o.role == Opt.Role.SUPPORT) {
            class_1309 ally = ctx.weakestAlly(o.max, 0.7f);
            if (ally != null) {
                lookAt(ally.method_5829().method_1005(), 4);
            }
        } else if (target != null && !aimAway) {
            // Aim at the feet or the centre as the option asks, leading a moving target.
            class_243 at = o.feet ? targetFeet() : targetCenter();
            if (o.lead > 0) {
                // Lead by dist/lead ticks of velocity, capped at 30: with lead 2 at 12 blocks, 6
                // ticks ahead.
                at = at.method_1019(targetVel.method_1021(Math.min(30, ctx.dist / o.lead)));
            }
            // The look is held at least 3 ticks, or the hold length plus 2 for held presses.
            lookAt(at, Math.max(3, o.press == Opt.Press.HOLD ? o.hold + 2 : 3));
        }
        // Facing away: hold it for the length of the press plus a few ticks.
        if (aimAway) {
            awaySlot = o.slot; awayStart = now;
        }
        if (aimAway) {
            // Facing away is kept for the press length plus 4, at least 4 ticks; TWICE adds 2 for
            // its gap.
            aimHoldUntil = now + Math.max(4,
                    ((o.press == Opt.Press.HOLD ? o.hold : o.press == Opt.Press.TWICE ? o.hold + 2 : 0)) + 4);
        }
        queue(o.slot, o.press, o.hold);
    }

    void queue(Slot slot, Opt.Press how, int hold) {
        int now = StandManager.now();
        Key key = slot.key;
        int start = now;
        if (!plan.isEmpty()) {
            // New presses start one tick after the last queued edge so they never overlap earlier
            // inputs.
            start = Math.max(now, plan.peekLast().at + 1);
        }
        switch (how) {
            case TAP -> addPress(key, start,
                    slot == Slot.GUARD ? 12 : slot == Slot.REMOTE ? 8 : 1);
            case HOLD -> addPress(key, start, Math.max(slot.key == Key.GUARD ? 5 : 1, hold));
            case TWICE -> {
                addPress(key, start, 1);
                addPress(key, start + 1 + hold, 1);
            }
        }
        int last = how == Opt.Press.TWICE ? start + 1 + hold : start;
        int len = slot == Slot.GUARD ? 12 : slot == Slot.REMOTE ? 8
                : how == Opt.Press.HOLD ? hold : 1;
        StandRuntime prt = StandManager.get(me);
        // The check stays open until the last press ends, plus 8 ticks of slack for the move to
        // show as started.
        checks.add(new Check(slot, start, Math.max(last, start + len) + 6 + 2,
                prt == null ? null : hudLabel(prt, slot)));
        if (checks.size() > 16) {
            checks.poll();
        }
        stats.pressed(slot);
    }

    private void queueKey(Key key, int len) {
        int now = StandManager.now();
        int start = plan.isEmpty() ? now : Math.max(now, plan.peekLast().at + 1);
        addPress(key, start, len);
    }

    /** Press starting now, not after the queued inputs. */
    private void press(Key key, int now, int len) {
        // Edges go to the back of the plan but with an earlier tick, so they are sent only after
        // every earlier edge is due.
        addPress(key, now, len);
    }

    private void addPress(Key key, int at, int len) {
        plan.add(new Step(at, key, true));
        // At least one tick between press and release, so a zero length still registers.
        plan.add(new Step(at + Math.max(1, len), key, false));
    }

    /** A single edge, scheduled with the last queued input but never in the past. */
    void raw(Key key, boolean pressed) {
        int now = StandManager.now();
        // Uses the last edge's tick, not one past it, so a release and a press can share a tick in
        // order.
        plan.add(new Step(plan.isEmpty() ? now : Math.max(now, plan.peekLast().at), key, pressed));
    }

    /** Send every queued edge that is due; edges that don't change the key state are dropped. */
    private void runPlan(int now) {
        while (!plan.isEmpty() && plan.peek().at <= now) {
            Step s = plan.poll();
            // Duplicate edges are dropped, so a press on a key already down sends nothing.
            if (s.down == down[s.key.ordinal()]) continue;
            down[s.key.ordinal()] = s.down;
            StandManager.handleInput(me, s.key.ordinal(), s.down);
        }
    }

    /** Clear the plan and release every key still held. */
    public void releaseAll() {
        plan.clear();
        for (var k : Key.VALUES) {
            if (down[k.ordinal()]) {
                down[k.ordinal()] = false;
                StandManager.handleInput(me, k.ordinal(), false);
            }
        }
    }

    /* ══════════════════════════════════════════════════════════════════ */
    /* Outcome tracking                                                   */
    /* ══════════════════════════════════════════════════════════════════ */

    /** The label the HUD shows for the slot's move, falling back to its name. */
    private static String hudLabel(StandRuntime rt, Slot slot) {
        Move m = rt.kit.move(slot);
        if (m == null) return "?";
        try {
            String l = m.label(rt.kit.hudFlags(rt));
            return l != null && !l.isEmpty() ? l : m.name;
        } catch (RuntimeException e) {
            return m.name;
        }
    }

    /** Match queued presses against moves that actually started or followed
     *  up; unmatched presses expire at their deadline. */
    private void trackStarts(int now, StandRuntime rt) {
        Iterator<Check> it = checks.iterator();
        while (it.hasNext()) {
            Check c = it.next();
            if (now < c.pressedAt) {
                continue;
            }
            int i = c.slot.ordinal();
            // Guard counts as started once guarding is seen, even if startedAt did not move.
            boolean started = rt.startedAt[i] >= c.pressedAt || c.slot == Slot.GUARD && rt.guarding;
            if (started) {
                lastSlot = c.slot;
                // For such a guard the press tick stands in for the start tick.
                lastStartAt = c.slot == Slot.GUARD && rt.startedAt[i] < c.pressedAt ? c.pressedAt : rt.startedAt[i];
                stats.started(c.slot, now);
                stats.startedAs(c.slot, c.label != null ? c.label : hudLabel(rt, c.slot));
                it.remove();
                continue;
            }
            if (rt.followUpAt[i] >= c.pressedAt) {
                stats.followUp(c.slot);
                stats.followUpAs(c.slot, c.label != null ? c.label : hudLabel(rt, c.slot));
                it.remove();
                continue;
            }
            if (now >= c.deadline) {
                it.remove();
            }
        }
    }

    private int lastHitSeen = -1000;
    private final int[] slotHitSeen = new int[Slot.VALUES.length];
    private final float[] slotDealtSeen = new float[Slot.VALUES.length];
    private final int[] slotEffectSeen = new int[Slot.VALUES.length];
    private StandRuntime statsRt;
    private Slot awaySlot;
    private int awayStart;
    private class_243 lastWaypoint;
    private class_243 goal;
    private int goalUntil;
    static final double CHASE_SLACK = 0.0;
    static final int PROP_TICKS = 40;
    static final int PROP_PRESSES = 4;
    static final int PROP_REST = 60;
    static final double PROP_RANGE = 8.0;

    /** Credit per-slot effects, damage and hits; a hit no slot claims goes to
     *  the last started move if it began within 60 ticks. */
    private void trackHits(int now, StandRuntime rt) {
        // A new runtime only seeds the seen values, so counts from before it are not credited.
        if (rt != statsRt) {
            statsRt = rt;
            System.arraycopy(rt.slotHitAt, 0, slotHitSeen, 0, slotHitSeen.length);
            System.arraycopy(rt.slotDealt, 0, slotDealtSeen, 0, slotDealtSeen.length);
            System.arraycopy(rt.slotEffectAt, 0, slotEffectSeen, 0, slotEffectSeen.length);
            lastHitSeen = rt.lastHitDealt;
            return;
        }
        boolean tagged = false;
        for (int i = 0; i < slotHitSeen.length; i++) {
            if (rt.slotEffectAt[i] != slotEffectSeen[i]) {
                slotEffectSeen[i] = rt.slotEffectAt[i];
                stats.worked(Slot.VALUES[i], rt.startedAt[i]);
            }
            if (rt.slotDealt[i] != slotDealtSeen[i]) {
                // Only increases are credited; a drop in the running total adds nothing.
                stats.dealt[i] += Math.max(0, rt.slotDealt[i] - slotDealtSeen[i]);
                stats.dealtBy(Slot.VALUES[i], Math.max(0, rt.slotDealt[i] - slotDealtSeen[i]));
                slotDealtSeen[i] = rt.slotDealt[i];
            }
            if (rt.slotHitAt[i] != slotHitSeen[i]) {
                slotHitSeen[i] = rt.slotHitAt[i];
                if (rt.slotHitAt[i] == rt.lastHitDealt) tagged = true;
                stats.landed(Slot.VALUES[i], rt.startedAt[i]);
            }
        }
        if (rt.lastHitDealt == lastHitSeen) return;
        lastHitSeen = rt.lastHitDealt;
        // Credited only if no slot claimed this hit and the last move started within 60 ticks.
        if (!tagged && lastSlot != null && now - lastStartAt <= 60) {
            stats.landed(lastSlot, lastStartAt);
        }
    }

    /* ══════════════════════════════════════════════════════════════════ */
    /* Aiming                                                             */
    /* ══════════════════════════════════════════════════════════════════ */

    /** Aim at a point for holdTicks, with a skill-based error drawn once per call
     *  (tripled while blinded). */
    void lookAt(class_243 at, int holdTicks) {
        aimPoint = at;
        aimAway = false;
        aimHoldUntil = StandManager.now() + holdTicks;
        float e = me.spec.skill.aimError * (blinded() ? BLIND_AIM : 1);
        aimErrYaw = (float) (rng.nextGaussian() * e);
        aimErrPitch = (float) (rng.nextGaussian() * e * 0.6);
    }

    private void aim(int now) {
        // While following a path without sight, face the waypoint level with the eyes and keep
        // pitch flat.
        if (huntPoint != null && !ctx.los && now >= aimHoldUntil) {
            class_243 d = huntPoint.method_1031(0, me.method_5751(), 0).method_1020(me.method_33571());
            float yaw = (float) (class_3532.method_15349(d.field_1350, d.field_1352) * (180.0F / (float) Math.PI)) - 90.0F;
            me.method_36456(yaw); me.method_36457(0);
            me.method_5847(yaw);
            return;
        }
        StandRuntime art = ctx.rt;
        // During an away move still running, fewer than 60 ticks in, facing away is renewed each
        // tick.
        if (awaySlot != null && art != null && art.action != null && art.actionSlot == awaySlot && now - awayStart < 60) {
            aimHoldUntil = Math.max(aimHoldUntil, now + 1);
            aimAway = true;
        } else if (awaySlot != null && now > awayStart + 4) { awaySlot = null; }
        class_243 at;
        if (now < aimHoldUntil && aimPoint != null && !aimAway) {
            at = aimPoint;
        } else if (target == null) {
            // No target: while searching a lost flank, turn toward it a few degrees per tick.
            if (searchingLeft(now)) {
                class_243 d = lostAt.method_1020(me.method_19538());
                float want = (float) (class_3532.method_15349(d.field_1350, d.field_1352) * (180.0F / (float) Math.PI)) - 90.0F;
                float yaw = me.method_36454() + class_3532.method_15363(
                        class_3532.method_15393(want - me.method_36454()), -ATAXIA_TURN, ATAXIA_TURN);
                me.method_36456(yaw); me.method_5847(yaw);
                me.field_5982 = yaw;
            }
            return;
        } else {
            // Lead the target by two ticks of its velocity.
            at = targetCenter().method_1019(targetVel.method_1021(2.0));
        }
        class_243 d = at.method_1020(me.method_33571());
        float yaw = (float) (class_3532.method_15349(d.field_1350, d.field_1352) * (180.0F / (float) Math.PI)) - 90.0F;
        float pitch = (float) -(class_3532.method_15349(d.field_1351,
                Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350)) * (180.0F / (float) Math.PI));
        if (now < aimHoldUntil && aimAway) {
            // Facing away turns around and looks slightly up, with no aim error.
            yaw += 180;
            pitch = -5;
        } else if (now < aimHoldUntil || blinded()) {
            yaw += aimErrYaw;
            pitch += aimErrPitch;
        }
        me.method_36456(yaw);
        me.method_36457(class_3532.method_15363(pitch, -89, 89));
        me.method_5847(yaw);
        me.field_5982 = yaw;
    }

    /* ══════════════════════════════════════════════════════════════════ */
    /* Movement                                                           */
    /* ══════════════════════════════════════════════════════════════════ */

    void goTo(class_243 at, int ticks) {
        intent = "go to a spot";
        goal = at;
        goalUntil = StandManager.now() + ticks;
    }

    void band(double min, double max, int ticks) {
        intent = String.format(Locale.ROOT, "keep %.1f-%.1f", min, max);
        bandMin = min;
        // The band is at least half a block wide.
        bandMax = Math.max(min + 0.5, max);
        bandUntil = StandManager.now() + ticks;
    }

    private void stop() {
        me.field_6212 = 0;
        me.field_6250 = 0;
        me.method_6100(false);
        me.method_5728(false);
    }

    private void move(int now, StandRuntime rt, Playbook book) {
        float forward = 0, side = 0;
        boolean jump = false, sprint = false;
        huntPoint = null;
        // A band whose minimum is 8 or more counts as a retreat and blocks path chasing.
        boolean retreating = now < bandUntil && bandMin >= 8.0;
        // Far away or out of sight: follow the path toward the believed position.
        if (target != null && (ctx.dist > 14.0 || !ctx.los) && !retreating
                && (goal == null || now >= goalUntil || goal == lastWaypoint)) {
            class_243 wp = path.next(targetFeet(), now);
            if (wp != null) {
                goal = wp;
                lastWaypoint = wp;
                goalUntil = now + 2;
                huntPoint = wp;
            }
        } else if (target == null) path.clear();
        boolean holdSpot = goal != null && now < goalUntil
                && me.method_19538().method_1025(goal) <= 0.36
                // path waypoints are walked through, not stood on
                && goal != huntPoint;
        if (!holdSpot) {
        if (goal != null && now < goalUntil) {
            float yr = me.method_36454() * (float) (Math.PI / 180);
            class_243 fw0 = new class_243(-class_3532.method_15374(yr), 0, class_3532.method_15362(yr));
            class_243 rs0 = new class_243(class_3532.method_15362(yr), 0, class_3532.method_15374(yr));
            class_243 d = goal.method_1020(me.method_19538()).method_18805(1, 0, 1);
            double len = d.method_1033();
            if (len > 1e-3) {
                d = d.method_1021(1 / len);
                forward = (float) d.method_1026(fw0);
                side = (float) d.method_1026(rs0);
                // Sprint only when heading mostly forward, for goals over 5 blocks away or path
                // waypoints.
                sprint = (len > 5 || huntPoint != null) && forward > 0.7f;
            }
        } else if (searchingLeft(now)) {
            // Searching a lost flank: stand still while aim() turns toward it.
        } else if (target == null) {
            NpcManager.SpawnPoint sp = NpcManager.spawnPoints().get(me.spec.side);
            class_243 home = sp != null ? new class_243(sp.x(), sp.y(), sp.z())
                    : new class_243(me.spec.x, me.spec.y, me.spec.z);
            double d = me.method_19538().method_1022(home);
            // Walk home only when over 6 blocks away and in the spawn's dimension.
            if (d > 6 && me.method_37908().method_27983() == (sp != null ? sp.dim() : me.spec.dim)) {
                lookAt(home.method_1031(0, me.method_5751(), 0), 2);
                forward = 1;
                sprint = d > 12;
            }
        } else {
            // The band: the book's preferred range unless a move booked one.
            double min, max;
            if (now < bandUntil) {
                min = bandMin;
                max = bandMax;
            } else {
                min = Math.max(book.keepAway, book.range - 1);
                max = book.range + 1;
            }
            double d = ctx.dist;
            boolean chasing = d > max + CHASE_SLACK;
            reachTop = max;
            if (chasing) {
                chaseTick = now;
            }
            if (d > max) {
                forward = 1;
                sprint = chasing || ctx.targetFleeing();
            } else if (d < min) {
                forward = -1;
            }
            // Strafe side flips every 15 to 44 ticks, or with a 1 in 4 chance per tick when
            // blocked.
            if (now >= strafeFlipAt || (me.field_5976 && rng.nextInt(4) == 0)) {
                strafeDir = rng.nextBoolean() ? 1 : -1;
                strafeFlipAt = now + 15 + rng.nextInt(30);
            }
            if (!chasing) {
                side = strafeDir * book.mobility;
            }
            // Occasional hop while strafing in close.
            if (!chasing && me.method_24828() && d < 7 && rng.nextFloat() < book.mobility * 0.025f) {
                jump = true;
            }
        }
        }
        if ((forward != 0 || side != 0) && me.field_5976 && me.method_24828()) {
            jump = true; // blocked: hop it
        }
        if (me.method_5799()) {
            jump = true; // keep afloat in water
        }

        // Hazard look-ahead: drop any movement axis that steps toward lava or a drop.
        if (forward != 0 || side != 0) {
            float yr = me.method_36454() * (float) (Math.PI / 180);
            class_243 fw = new class_243(-class_3532.method_15374(yr), 0, class_3532.method_15362(yr));
            class_243 rs = new class_243(class_3532.method_15362(yr), 0, class_3532.method_15374(yr));
            class_243 dir = fw.method_1021(forward).method_1019(rs.method_1021(side));
            // Each axis is tested apart only if the combined step is unsafe, so a safe axis keeps
            // moving.
            if (dir.method_1027() > 1e-4 && unsafe(me.method_19538()
                    .method_1019(dir.method_1029().method_1021(1.1)))) {
                if (forward != 0 && unsafe(me.method_19538().method_1019(fw.method_1021(Math.signum(forward) * 1.1)))) {
                    forward = 0;
                }
                if (side != 0 && unsafe(me.method_19538().method_1019(rs.method_1021(Math.signum(side) * 1.1)))) {
                    side = 0;
                }
            }
        }

        me.field_6250 = forward;
        me.field_6212 = side;
        me.method_6100(jump);
        // Sprint only applies when moving forward.
        me.method_5728(sprint && forward > 0);
    }

    /* ══════════════════════════════════════════════════════════════════ */
    /* World reading                                                      */
    /* ══════════════════════════════════════════════════════════════════ */

    /** Swat an enemy's prop with jabs; returns true while busy with one. */
    private boolean propTurn(int now, StandRuntime rt, Playbook book) {
        // A prop is dropped on death, timeout, 4 presses, a world change, going beyond 10 blocks
        // (100 squared) or losing the target; then 60 ticks pass before the next search.
        if (prop != null && (prop.method_31481() || !prop.method_5805() || now >= propUntil
                || propPresses >= PROP_PRESSES || prop.method_37908() != me.method_37908()
                || prop.method_5858(me) > 100.0 || target == null)) {
            prop = null;
            propNextAt = now + PROP_REST;
        }
        if (prop == null && target != null && now >= propNextAt
                && now >= propCheckAt) {
            propCheckAt = now + 10;
            prop = findProp(now, rt, book);
            if (prop != null) {
                propUntil = now + PROP_TICKS;
                propPresses = 0;
            }
        }
        if (prop == null || !plan.isEmpty() || rt.busy()
                || rt.guarding) {
            return false;
        }
        intent = "swat " + prop.method_5864().method_35050();
        class_243 at = propPoint(prop);
        double d = me.method_33571().method_1022(at);
        lookAt(at, 3);
        if (d > jabReach(book) - 0.3) {
            // Out of jab reach: close in first.
            goTo(prop.method_19538(), 4);
        } else if (ctx.ready(Slot.JAB) && now >= nextThink) {
            nextThink = now + me.spec.skill.think;
            queue(Slot.JAB, Opt.Press.TAP, 0);
            propPresses++;
        }
        return true;
    }

    /** The nearest enemy prop closer than the target that is tethering us, stands
     *  between us and the target, or is worth hitting while we are under pressure. */
    private class_1297 findProp(int now, StandRuntime rt, Playbook book) {
        double userD = ctx.dist;
        // Only props within 8 blocks and at least one block nearer than the target are looked for.
        double r = Math.min(PROP_RANGE, userD - 1);
        if (r < 1) {
            return null;
        }
        class_243 eye = me.method_33571();
        class_243 tc = targetCenter();
        boolean pressured = now - rt.lastDamaged < 40 && userD > book.range + 1.5;
        Status mine = Status.peek(me);
        int tether = mine != null && mine.tether != null ? mine.tether.lineId : -1;
        class_1297 best = null;
        double bestD = Double.MAX_VALUE;
        for (class_1297 e : me.method_37908().method_8333(me,
                me.method_5829().method_1014(r), this::enemyProp)) {
            class_243 c = propPoint(e);
            double d = eye.method_1022(c);
            // Props not half a block nearer than the target are skipped.
            if (d > r || d >= userD - 0.5) {
                continue; // only props nearer than the target
            }
            boolean line = e instanceof LineEntity;
            boolean tethering = line && e.method_5628() == tether;
            boolean blocking = between(eye, tc, c, 1.0);
            if (!tethering && !blocking && !pressured) {
                continue;
            }
            // Lines are taken without line of sight; other props must be visible.
            if (line || me.method_6057(e)) {
                if (d < bestD) {
                    bestD = d;
                    best = e;
                }
            }
        }
        return best;
    }

    /** A live line or owned creature belonging to one of our enemies. */
    private boolean enemyProp(class_1297 e) {
        int owner;
        if (e instanceof class_1657 || e instanceof StandEntity
                || e instanceof class_1676) return false;
        if (e instanceof LineEntity l) {
            // Lines with no health or of kind 0 are ignored.
            if (l.hp <= 0 || l.kind() == 0) return false;
            owner = l.ownerId();
        } else if (e instanceof class_1309 && e instanceof Owned o) {
            if (!e.method_5805() || Sides.isDummy(e)) return false;
            owner = o.ownerId();
        } else return false;
        if (owner < 0 || owner == me.method_5628()) return false;
        class_1297 ownerEntity = me.method_37908().method_8469(owner);
        // Only props whose owner is in the current enemy list count.
        return ownerEntity instanceof class_1309 le && enemies.contains(le);
    }

    /** The point to strike: the nearest point on a line, otherwise the box centre. */
    private class_243 propPoint(class_1297 e) {
        class_243 eye = me.method_33571();
        if (e instanceof LineEntity l) {
            class_243 a = l.start(), b = l.end();
            class_243 ab = b.method_1020(a);
            double len2 = ab.method_1027();
            double t = len2 < 1e-6 ? 0
                    : class_3532.method_15350(eye.method_1020(a).method_1026(ab) / len2, 0, 1);
            return a.method_1019(ab.method_1021(t));
        }
        return e.method_5829().method_1005();
    }

    /** Whether p lies within radius of the segment a..b, away from its ends. */
    private static boolean between(class_243 a, class_243 b, class_243 p, double radius) {
        class_243 ab = b.method_1020(a);
        double len2 = ab.method_1027();
        if (len2 < 1e-6) {
            return false;
        }
        double t = p.method_1020(a).method_1026(ab) / len2;
        // Points near either end, within 5% of its length, are not counted as between.
        if (t <= 0.05 || t >= 0.95) {
            return false;
        }
        return a.method_1019(ab.method_1021(t)).method_1025(p) <= radius * radius;
    }

    /** The longest JAB attack range in the book, capped at 8; 3 if there is none. */
    private static double jabReach(Playbook book) {
        double r = 0;
        for (Opt o : book.opts) {
            if (o.slot == Slot.JAB && o.role == Opt.Role.ATTACK) {
                r = Math.max(r, o.max);
            }
        }
        return r > 0 ? Math.min(r, PROP_RANGE) : 3.0;
    }

    /** Lava below this spot, or nothing to land on within four blocks. */
    private boolean unsafe(class_243 p) {
        // Checks from just below the NPC's feet height, not the probe point's own height.
        class_2338 at = class_2338.method_49637(p.field_1352, me.method_23318() - 0.2, p.field_1350);
        for (int i = 0; i < 4; i++) {
            class_2338 b = at.method_10087(i);
            class_3610 f = me.method_37908().method_8316(b);
            if (f.method_15767(class_3486.field_15518)) {
                return true;
            }
            if (!me.method_37908().method_8320(b)
                    .method_26220(me.method_37908(), b).method_1110() || !f.method_15769()) {
                // A block with collision or any fluid stops the drop; lava was already caught
                // above.
                return false; // a solid block or a fluid to land on
            }
        }
        return true;
    }

}
