/*
 * Runs a stand kit built around scent marks and pieces stuck to enemies. Landed touches create or
 * extend a per-enemy Mark in the per-runtime State. Each tick, markTick samples every marked
 * enemy's trail, lets unfed pieces fall off and prunes lapsed marks. The trail pack and jigsaw
 * copies then chase along that recorded trail through runnerTick, and dormant floor pieces wake
 * and home in through dormantTick. A landed, unblocked hit from the pack or a dormant piece feeds
 * addPieces, while Assemble and the ultimate cash the piece count in for damage and reset it. The
 * tick hook runs markTick first, so runners and dormant pieces read marks that were already pruned
 * this tick.
 */
package com.beltania.kits.part8;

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
import com.beltania.stand.StandRuntime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_5134;

import org.joml.Vector3f;

/**
 * King Nothing: a tracker kit.
 *
 * A landed touch scents an enemy for 20 s and records the trail they walk. Pieces stick to scented
 * enemies (up to 6, one falls off every 4 s unless fed). The trail pack runs down that trail, dormant
 * pieces wait on the floor and wake on scented enemies in sight or anyone close, Assemble builds a
 * jigsaw copy of every enemy carrying 2+ pieces that runs their trail and pays out per piece, and
 * the ultimate wraps one enemy, roots them, then pulls the puzzle apart for damage per piece.
 */
public class KingNothing extends StandKit {

    /**
     * Particle options shared by the kit's effects. LILAC shows on trails, runner endings, fading
     * pieces and the dash; MAGENTA shows on pieces sticking, copies assembling and payouts.
     */
    static final class_2390 LILAC   = new class_2390(new Vector3f(0.78f, 0.62f, 0.9f), 0.9f);
    static final class_2390 MAGENTA = new class_2390(new Vector3f(0.82f, 0.27f, 0.6f), 0.9f);
    /**
     * MINT appears only around dormant pieces: at planting and as a faint pulse while they wait.
     */
    static final class_2390 MINT    = new class_2390(new Vector3f(0.56f, 0.89f, 0.75f), 0.6f);

    /**
     * Keys for Tags.show and Tags.clear. K_COPY is used both over the copy body and over its
     * target, and K_PIECE doubles as the flier kind for dormant pieces.
     */
    static final String K_SCENT = "kn_scent", K_SWARM = "kn_swarm", K_COPY = "kn_copy",
            K_WRAP = "kn_wrap", K_PIECE = "kn_piece";

    /**
     * Meter costs in Pieces. Each move's canStart checks the same constant against rt.resource
     * before start spends it.
     */
    static final float SWARM_COST = 10f, DORMANT_COST = 15f, ASSEMBLE_COST = 20f, ULT_COST = 60f;
    /**
     * Hard cap on Mark.pieces. addPieces clamps to it, so adding 2 to 5 leaves 6 and pays the +6
     * reward for only one piece.
     */
    static final int MAX_PIECES = 6;
    /**
     * All values are in ticks. TRAIL_MAX caps the deque at 50 steps, and because a step is only
     * added after the enemy moves, 50 steps cover at least 200 ticks.
     */
    static final int SCENT_TICKS = 400, PIECE_FADE = 80, SAMPLE = 4, TRAIL_MAX = 50; // 20 s scent, a piece fades every 4 s, trail sampled every 4 t
    /**
     * Tick counts: the pack lives 160, a dormant piece arms after 12 and waits 400 more, and a
     * copy spends 10 building then runs until 130 after that.
     */
    static final int SWARM_LIFE = 160, DORMANT_ARM = 12, DORMANT_LIFE = 400, COPY_BUILD = 10, COPY_LIFE = 130;
    /**
     * Distance moved per tick. The comment converts at 20 ticks a second, for example 0.55 × 20 =
     * 11.
     */
    static final double SWARM_SPEED = 0.55, COPY_SPEED = 0.7, DORMANT_SPEED = 0.8; // b/t (11 / 14 / 16)

    /** A trail point: where the enemy stood and on which tick. */
    record Step(class_243 pos, int tick) { }

    /** A scent mark on one enemy: expiry, the piece tally, and the recorded trail. */
    static final class Mark {
        /**
         * Tick at which the scent lapses. scent only ever raises it, and markTick drops the whole
         * mark once now reaches it.
         */
        int scentUntil;
        /**
         * Ranges 0..MAX_PIECES. It rises through addPieces, drops one at a time by fading or a
         * broken copy, and is zeroed by a copy payout or the ultimate's pull.
         */
        int pieces;
        /**
         * Fade clock, reset by every addPieces and every fade, so pieces fall PIECE_FADE apart
         * after the last change. For example, pieces added at tick 100 lose one at 180 and another
         * at 260.
         */
        int lastPieceAt;
        /**
         * Oldest step first. A fresh scent restarts it with one step at the enemy's position;
         * markTick appends new steps and trims from the front.
         */
        final ArrayDeque<Step> trail = new ArrayDeque<>();
        /**
         * warned gates the enemy prompt to once per mark, so only a new mark created after pruning
         * warns again. full gates the owner's prompt to once per fill and clears when the count
         * drops below six.
         */
        boolean warned, full;
    }

    /** A runner: the trail pack (swarm) or a jigsaw copy — same chase, different payload. */
    static final class Runner {
        /**
         * The spawned body that moves and can be struck; runnerTick treats a missing or removed
         * body as finished.
         */
        final BatchBUtil.Body body;
        /**
         * Enemy being chased; its mark supplies the trail, and its live position is used once the
         * trail runs out.
         */
        final class_1309 target;
        final boolean copy;
        /**
         * start is the creation tick. readyAt is when movement begins: the same tick for the pack,
         * and start + COPY_BUILD for copies. until is a hard end checked in runnerTick.
         */
        final int start, readyAt, until;    // copies build first; swarm is ready at start
        /**
         * Tick of the last trail step consumed. nextStep only considers later steps, so this value
         * moves forward as the runner walks the trail.
         */
        int reached;                         // the trail-tick the runner is AT
        /**
         * Piece count snapshot taken at Assemble. The payout uses the larger of this and the
         * target's live count.
         */
        final int pieces;                    // copies carry what their target held
        Runner(BatchBUtil.Body body, class_1309 target, boolean copy, int start, int readyAt,
               int until, int reached, int pieces) {
            this.body = body; this.target = target; this.copy = copy;
            this.start = start; this.readyAt = readyAt; this.until = until;
            this.reached = reached; this.pieces = pieces;
        }
    }

    /** A planted dormant piece: visual + where to hunt. */
    static final class Dormant {
        /**
         * at is the floor spot it was planted on. vis is the flier shown there, which also moves
         * with it once awake.
         */
        final class_243 at;
        final StandProjectileEntity vis;
        /**
         * armedAt delays waking. until is only checked while prey is null, so an awakened piece no
         * longer expires by time.
         */
        final int armedAt, until;
        class_1309 prey;            // set once woken
        /**
         * Tick at which the rattle ends and the flight begins, set to 8 ticks after waking.
         */
        int wakeAt;
        class_243 pos, dir;         // live flight state
        /**
         * Total distance flown. The flight ends once another step would take it past 12.
         */
        double flown;
        Dormant(class_243 at, StandProjectileEntity vis, int armedAt, int until) {
            this.at = at; this.vis = vis; this.armedAt = armedAt; this.until = until;
        }
    }

    static final class State {
        /**
         * One Mark per entity. Entries are removed only by markTick pruning or onRemove.
         */
        final Map<class_1309, Mark> marks = new HashMap<>();
        Runner swarm;                       // at most one airborne pack
        /**
         * Copies in creation order. runnersTick, runnerStruck and onDesummon remove from it.
         */
        final List<Runner> copies = new ArrayList<>();
        /**
         * At most three; DormantPiece.start evicts index 0, the oldest, when a fourth is planted.
         */
        final List<Dormant> dormant = new ArrayList<>();
        /**
         * Tick until which Hollow Body absorbs a hit. It is zeroed on use, when the move ends, and
         * on removal.
         */
        int guardUntil;
    }

    public KingNothing() {
        // Sets display metadata and binds one move to each of the eight slots; the Playbook below
        // drives these slots for AI use.
        super("king_nothing", "King Nothing");
        rig = RigFamily.HUMANOID;
        palette = new int[]{13148896, 13649306, 9429952, 10470632, 4881368, 8015404};
        resourceName = "Pieces";
        resourceColor = -3628320;
        resourceHow = "Pieces gather as you track: +4 for every touch that lands, +6 for every piece that sticks to someone. The trail pack costs 10, a dormant piece 15, Assemble 20, the full wrap 60.";
        role = "Tracker / trail-hunting setplay";
        canonStats = "??????";
        user = "Norisuke Higashikata IV";
        part = 8;
        extraName = "Puzzle";
        plan = "Touch them once and you have their scent: send pieces along the exact trail they walked, leave pieces dormant where they'll pass, then cash the puzzle in with a jigsaw copy of them that runs their own trail into them.";

        set(Slot.JAB, new PuzzleTaps());
        set(Slot.HEAVY, new WrapAround());
        set(Slot.SIGNATURE, new TrailPack());
        set(Slot.SPECIAL_1, new DormantPiece());
        set(Slot.SPECIAL_2, new Assemble());
        set(Slot.DEFENSIVE, new HollowBody());
        set(Slot.MOBILITY, new FollowTheScent());
        set(Slot.ULTIMATE, new FullWrap());
    }

    /**
     * Fresh per-runtime State; every other method casts rt.st() back to it.
     */
    @Override public Object newState() { return new State(); }

    // ---------- Scent ----------

    /** Is this enemy carrying our scent (live)? */
    public static boolean scented(StandRuntime rt, class_1309 e) {
        // Needs a live mark: a mark whose scentUntil has passed counts as unscented even before
        // markTick prunes it.
        Mark m = ((State) rt.st()).marks.get(e);
        return m != null && m.scentUntil > rt.now();
    }

    /** How many pieces are stuck in this enemy? */
    public static int pieces(StandRuntime rt, class_1309 e) {
        // Reads the raw count without checking expiry; a lapsed mark still reports its pieces
        // until markTick removes it.
        Mark m = ((State) rt.st()).marks.get(e);
        return m == null ? 0 : m.pieces;
    }

    /** Is the trail pack out? */
    public static boolean swarmOut(StandRuntime rt) {
        KingNothing.State s = (KingNothing.State) rt.st();
        return s.swarm != null;
    }

    static boolean enemy(StandRuntime rt, class_1309 e) {
        // Rejects null, the owner, non-fighters and teammates; scent, dormant waking and placement
        // all go through this filter.
        return e != null && e != rt.p && BatchBUtil.fighter(e) && !BatchBUtil.teammate(rt.p, e);
    }

    /** Scent an enemy (extend/start the mark, arm the trail). Returns the mark. */
    static Mark scent(StandRuntime rt, class_1309 e, int ticks) {
        // Non-enemies yield null, so callers such as addPieces must stop on null.
        if (!enemy(rt, e)) return null;
        State s = (State) rt.st();
        int now = rt.now();
        // A new mark starts with scentUntil 0, so it counts as fresh below whenever now is
        // positive.
        Mark m = s.marks.computeIfAbsent(e, k -> new Mark());
        boolean fresh = m.scentUntil <= now;
        // Extends but never shortens. For example, with scentUntil 500, now 300 and ticks 400, the
        // result is 700; with scentUntil 900 it stays 900.
        m.scentUntil = Math.max(m.scentUntil, now + ticks);
        if (fresh) {
            // A lapsed or new scent discards the old trail and seeds it with the current position,
            // so runners never follow a path from an earlier scent.
            m.trail.clear();
            m.trail.add(new Step(e.method_19538(), now));
            if (!m.warned) {
                m.warned = true;
                BatchBUtil.prompt(e, 8, 40);
            }
        }
        showMark(rt, e, m, now);
        return m;
    }

    /** Stick pieces into an enemy (counts as scenting them too). */
    static void addPieces(StandRuntime rt, class_1309 e, int n) {
        // Goes through scent with the full duration, so every piece also refreshes the scent; a
        // non-enemy gets no pieces.
        Mark m = scent(rt, e, SCENT_TICKS);
        if (m == null) return;
        int before = m.pieces;
        m.pieces = Math.min(MAX_PIECES, m.pieces + n);
        m.lastPieceAt = rt.now();
        // Pays only for pieces that actually stuck. For example, 5 pieces + 2 requested leaves 6
        // and pays 6, not 12.
        rt.addResource(6f * (m.pieces - before));
        class_243 c = e.method_5829().method_1005();
        // Particle count scales with the request but stays at least 6, even when n is 0.
        rt.level().method_14199(MAGENTA, c.field_1352, c.field_1351, c.field_1350, 6 * Math.max(1, n), 0.3, 0.4, 0.3, 0.02);
        rt.soundAt(c, class_3417.field_14718, 0.9f, 1.6f);
        // Prompts the owner only on the transition to a full mark; the full flag stops repeats
        // until the count drops.
        if (m.pieces >= MAX_PIECES && !m.full) {
            m.full = true;
            BatchBUtil.prompt(rt.p, 17, 40);
        }
        showMark(rt, e, m, rt.now());
    }

    static void showMark(StandRuntime rt, class_1309 e, Mark m, int now) {
        // Remaining scent ticks; the label shows them in whole seconds, and the cue clamps the
        // value to 15.
        int left = m.scentUntil - now;
        Tags.show(e, K_SCENT, "SCENTED " + BatchBUtil.wholeSecs(left) + "s - PUZZLE " + m.pieces + "/" + MAX_PIECES,
                -3695361, 15);
        BatchBUtil.cue(e, 865, Math.min(left, 15), m.pieces, 0.0, -1);
    }

    static void loseScent(class_1309 e) {
        // Skips removed entities, so pruning a mark for an entity that is already gone touches
        // nothing.
        if (e == null || e.method_31481()) return;
        Tags.clear(e, K_SCENT);
        BatchBUtil.cue(e, 865, 0, 0, 0.0, -1);
    }

    static void markTick(StandRuntime rt, State s, int now) {
        // Uses an explicit iterator so entries can be removed while looping without breaking the
        // map iteration.
        Iterator<Map.Entry<class_1309, Mark>> it = s.marks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1309, Mark> en = it.next();
            class_1309 e = en.getKey();
            Mark m = en.getValue();
            // Prunes the mark when the entity is no longer live, has changed level, or the scent
            // has lapsed; its label and cue are cleared first.
            if (!BatchBUtil.live(e) || e.method_37908() != rt.level() || now >= m.scentUntil) {
                loseScent(e);
                it.remove();
                continue;
            }
            // Record a trail step every SAMPLE ticks once they've moved.
            if (now % SAMPLE == 0) {
                // Samples every SAMPLE ticks and records a step only when the enemy has moved past
                // the 0.04 threshold since the last step, so standing still adds nothing.
                Step last = m.trail.peekLast();
                if (last == null || last.pos.method_1025(e.method_19538()) > 0.04) {
                    m.trail.add(new Step(e.method_19538(), now));
                }
                while (m.trail.size() > TRAIL_MAX) m.trail.pollFirst();
            }
            // Unfed pieces fall off one at a time.
            if (m.pieces > 0 && now - m.lastPieceAt >= PIECE_FADE) {
                // One piece falls per PIECE_FADE without new pieces. Resetting lastPieceAt spaces
                // further falls by the same interval.
                m.pieces--;
                m.lastPieceAt = now;
                // Dropping below the cap re-arms the owner's full prompt in addPieces.
                if (m.pieces < MAX_PIECES) m.full = false;
                class_243 c = e.method_5829().method_1005();
                rt.level().method_14199(LILAC, c.field_1352, c.field_1351 - 0.3, c.field_1350, 4, 0.2, 0.3, 0.2, 0.05);
            }
            // Refreshes the label every 10 ticks, inside its 15-tick display time, so it never
            // blinks out while scented.
            if (now % 10 == 0) showMark(rt, e, m, now);
        }
    }

    /** The nearest trail step strictly after `tick` (null = they stood still / no mark). */
    static Step nextStep(Mark m, int tick) {
        // Linear scan of the oldest-first trail returns the first step with tick > tick. For
        // example, with steps at 960, 964 and 968 and tick 964, it returns the 968 step.
        if (m == null) return null;
        for (Step st : m.trail) if (st.tick > tick) return st;
        return null;
    }

    /** A trail position from ~`ago` ticks before `now` (the oldest step, if the trail is too young). */
    static Step stepAgo(Mark m, class_1309 e, int now, int ago) {
        // Walks oldest-first and keeps the last step not newer than now - ago. For example, now
        // 1000 and ago 30 pick the last step at or before 970.
        if (m != null) {
            Step best = null;
            for (Step st : m.trail) {
                if (st.tick > now - ago) break;
                best = st;
            }
            // When every step is newer than the cutoff, the oldest step is used instead. With no
            // mark or an empty trail, the enemy's current position stamped now is used.
            if (best == null) best = m.trail.peekFirst();
            if (best != null) return best;
        }
        return new Step(e.method_19538(), now);
    }

    // ---------- Runners (pack + copies — one chase routine) ----------

    static void endRunner(Runner r, boolean loud, class_3218 level) {
        // Safe to call with null; it is used for both the pack and copies, and from reset hooks
        // where the pack may be absent.
        if (r == null) return;
        if (r.body != null && !r.body.method_31481()) {
            class_243 p = r.body.method_19538();
            // loud adds a burst of particles that is larger and higher for copies. Quiet endings
            // are used when replacing the pack, on a copy payout, and on removal.
            if (loud) {
                level.method_14199(LILAC, p.field_1352, p.field_1351 + (r.copy ? 1.0 : 0.4), p.field_1350,
                        r.copy ? 24 : 12, 0.3, r.copy ? 0.6 : 0.2, 0.3, 0.06);
            }
            Tags.clear(r.body, r.copy ? K_COPY : K_SWARM);
            BatchBUtil.remove(r.body);
        }
        // A copy also clears the K_COPY label it placed over its target.
        if (r.copy && r.target != null && !r.target.method_31481()) Tags.clear(r.target, K_COPY);
    }

    /** @return 1 = reached its target, 0 = still going, 2 = done without reaching (gone, too far, expired or blocked). */
    static int runnerTick(StandRuntime rt, State s, Runner r, int now) {
        class_3218 level = rt.level();
        // Checks in order: body gone, target dead or on another level, lifetime over, or body more
        // than 48 from the target all end as 2.
        if (r.body == null || r.body.method_31481()) return 2;
        class_1309 e = r.target;
        if (!BatchBUtil.live(e) || e.method_37908() != level || now >= r.until || e.method_5739(r.body) > 48) return 2;
        // While building, the runner stays put and shows rising particles; it never reaches its
        // target during this phase.
        if (now < r.readyAt) {                                     // still assembling
            class_243 p = r.body.method_19538();
            level.method_14199(MAGENTA, p.field_1352, p.field_1351 + 0.2 + (now - r.start) * 0.17, p.field_1350,
                    3, 0.3, 0.1, 0.3, 0.02);
            return 0;
        }
        Mark m = s.marks.get(e);
        // Picks the next unconsumed trail step. With none left, the runner heads straight for the
        // target's live position.
        Step goal = nextStep(m, r.reached);
        class_243 at = r.body.method_19538();
        class_243 aim = goal != null ? goal.pos : e.method_19538(); // off the trail: close the last gap
        double speed = r.copy ? COPY_SPEED : SWARM_SPEED;
        class_243 d = aim.method_1020(at);
        double len = d.method_1033();
        // Moves at most speed per tick and snaps onto the aim when closer than that. For example,
        // with 0.3 left at speed 0.55, it lands exactly on the aim.
        class_243 next = len <= speed ? aim : at.method_1019(d.method_1021(speed / len));
        // Advances reached only when a real trail step is hit, so the next tick looks past it.
        if (goal != null && len <= speed) r.reached = goal.tick;   // consumed the step
        class_2338 bp = class_2338.method_49637(next.field_1352, next.field_1351 + 0.3, next.field_1350);
        // Checks the block 0.3 above the next spot: unless it passes the shape check or
        // Hitbox.canPhase allows it, the run ends as blocked.
        if (!level.method_8320(bp).method_26220(level, bp).method_1110()
                && !Hitbox.canPhase(level, bp)) return 2;
        // Faces along the movement; with nearly zero movement it keeps its current yaw.
        float yaw = len > 0.001 ? (float) Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350)) : r.body.method_36454();
        BatchBUtil.place(r.body, next, yaw);
        if (!r.copy && now % 2 == 0) level.method_14199(LILAC, next.field_1352, next.field_1351 + 0.3, next.field_1350, 2, 0.2, 0.1, 0.2, 0.0);
        class_243 c = e.method_5829().method_1005();
        // Compares the moved spot, raised 1.0 for copies and 0.4 for the pack, with point c on the
        // target; within 1.3 counts as reached.
        if (next.method_1031(0, r.copy ? 1.0 : 0.4, 0).method_1022(c) <= 1.3) return 1;
        return 0;
    }

    static void runnersTick(StandRuntime rt, State s, int now) {
        class_3218 level = rt.level();
        // ---- the pack: a landed touch sticks a piece (or only scents, if guarded)
        if (s.swarm != null) {
            Runner r = s.swarm;
            // Results: 1 hits the target, 2 ends quietly, and 0 only refreshes the label every 10
            // ticks.
            int res = runnerTick(rt, s, r, now);
            if (res == 1) {
                class_1309 e = r.target;
                Hit h = Hit.of(rt.p, e, 1.8f).via(r.body).stun(6).push(0.2)
                        .flags(2050);
                h.origin = r.body.method_19538();
                boolean landed = Combat.hit(h);
                // A landed, unblocked hit sticks one piece; a blocked one only scents. A hit that
                // does not land does neither, but the pack still ends.
                if (landed && !h.blocked) addPieces(rt, e, 1);
                else if (landed) scent(rt, e, SCENT_TICKS);
                endRunner(r, true, level);
                s.swarm = null;
            } else if (res == 2) {
                endRunner(r, true, level);
                s.swarm = null;
            } else if (now % 10 == 0) {
                Tags.show(r.body, K_SWARM, "PIECES ON YOUR TRAIL", -3695361, 15);
            }
        }
        // ---- copies: reach their target and pay out per piece carried; one hit breaks it
        for (Runner r : new ArrayList<>(s.copies)) {
            if (!s.copies.contains(r)) continue;
            int res = runnerTick(rt, s, r, now);
            if (res == 1) {
                class_1309 e = r.target;
                Mark m = s.marks.get(e);
                // Pays for the larger of the carried and live counts. For example, carrying 3
                // while the target now holds 5 gives 1.1 × 5 = 5.5 damage.
                int n = m == null ? r.pieces : Math.max(r.pieces, m.pieces);
                Hit h = Hit.of(rt.p, e, 1.1f * n).via(r.body).stun(8).push(0.4)
                        .flags(2050);
                h.origin = r.body.method_19538();
                h.pushDir = e.method_19538().method_1020(r.body.method_19538());
                Combat.hit(BatchBUtil.safe(h));
                // The payout uses up the target's pieces whether or not the hit landed, and
                // re-arms the full prompt.
                if (m != null) { m.pieces = 0; m.full = false; }
                class_243 c = e.method_5829().method_1005();
                level.method_14199(MAGENTA, c.field_1352, c.field_1351, c.field_1350, 30, 0.4, 0.6, 0.4, 0.15);
                rt.soundAt(c, class_3417.field_15215, 1.3f, 0.9f);
                endRunner(r, false, level);
                s.copies.remove(r);
            } else if (res == 2) {
                endRunner(r, true, level);
                s.copies.remove(r);
            } else if (now % 10 == 0) {
                Tags.show(r.body, K_COPY, now < r.readyAt ? "ASSEMBLING" : "JIGSAW COPY - HIT IT", -3695361, 15);
            }
        }
    }

    /** A runner took damage: swarm → scatters; copy → broken AND its target loses a piece. */
    static void runnerStruck(StandRuntime rt, Runner r, class_1309 by) {
        // Ignores the owner and teammates, so only other attackers can break a runner.
        if (r == null || BatchBUtil.teammate(rt.p, by) || by == rt.p) return;
        State s = (State) rt.st();
        class_3218 level = rt.level();
        // Identity check: only the current pack scatters. Older bodies bound to a replaced runner
        // fall through to the copy branch, where remove finds nothing.
        if (s.swarm == r) {
            endRunner(r, true, level);
            s.swarm = null;
            rt.soundAt(r.body.method_19538(), class_3417.field_15215, 0.9f, 1.4f);
        } else if (s.copies.remove(r)) {
            Mark m = s.marks.get(r.target);
            // A broken copy knocks one piece off its target, never below zero.
            if (m != null && m.pieces > 0) m.pieces--;
            endRunner(r, true, level);
            rt.soundAt(r.body.method_19538(), class_3417.field_15215, 1.1f, 1.0f);
            if (r.target != null) Tags.show(r.target, K_COPY, "COPY BROKEN", -986896, 20);
        }
    }

    // ---------- Dormant pieces ----------

    static void dormantTick(StandRuntime rt, State s, int now) {
        class_3218 level = rt.level();
        // Iterates a snapshot so entries can be removed mid-loop; contains skips any removed
        // earlier in this pass.
        for (Dormant o : new ArrayList<>(s.dormant)) {
            if (!s.dormant.contains(o)) continue;
            // Cleans up when the flier is gone, or when an unwoken piece outlives until; a woken
            // piece is exempt from the time limit.
            if (o.vis == null || o.vis.method_31481() || (o.prey == null && now >= o.until)) {
                BatchBUtil.removeFlier(o.vis);
                s.dormant.remove(o);
                continue;
            }
            // Unarmed pieces do nothing, including the idle particle pulse.
            if (now < o.armedAt) continue;                         // not armed yet
            // Dormant: wake on a scented enemy in sight, or anyone within 1.5.
            if (o.prey == null) {
                // Inert while the stand is recalled.
                if (!rt.summoned) continue;
                if (now % 8 == 0) level.method_14199(MINT, o.at.field_1352, o.at.field_1351 + 0.15, o.at.field_1350, 1, 0.15, 0.02, 0.15, 0.0);
                // Scans a radius-7 sphere around a point just above the piece. Waking needs either
                // distance 1.5 or less from anyone who passes enemy, or a scented enemy within 7
                // with line of sight from 0.4 above the floor.
                for (class_1309 e : Hitbox.sphere(level, rt.p, o.at.method_1031(0, 0.5, 0), 7.0)) {
                    if (!enemy(rt, e)) continue;
                    double d = e.method_19538().method_1022(o.at);
                    boolean within = d <= 1.5;
                    boolean smell = scented(rt, e) && d <= 7.0
                            && Hitbox.los(level, o.at.method_1031(0, 0.4, 0), e.method_33571(), rt.p);
                    if (within || smell) {
                        // The first qualifying enemy in scan order wins; break stops further
                        // checks this tick.
                        o.prey = e;
                        o.wakeAt = now + 8;
                        // The flight position starts 0.1 above the floor spot and is only set
                        // here, so an awake piece always has a position.
                        o.pos = o.at.method_1031(0, 0.1, 0);       // lifting off the floor
                        Tags.show(e, K_PIECE, "A PIECE WOKE", -3695361, 20);
                        rt.soundAt(o.at, class_3417.field_14808, 1.0f, 1.6f);
                        break;
                    }
                }
                continue;
            }
            // Awake: rattle in place for 8 ticks, then dart at the prey (turns ≤ 8°/t).
            class_1309 e = o.prey;
            // A vanished or transferred prey ends the piece outright, with no hit.
            if (!BatchBUtil.live(e) || e.method_37908() != level) { BatchBUtil.removeFlier(o.vis); s.dormant.remove(o); continue; }
            if (now < o.wakeAt) {
                // Climbs 0.1 a tick during the rattle. For example, wakeAt = now + 8 gives up 0.1
                // one tick after waking and 0.7 on the last rattle tick, with a small sine shake
                // sideways.
                double up = (8 - (o.wakeAt - now)) * 0.1;
                o.pos = o.at.method_1031(Math.sin(now * 1.7) * 0.06, 0.1 + up, 0);
                BatchBUtil.moveFlier(o.vis, o.pos);
                continue;
            }
            class_243 c = e.method_5829().method_1005();
            // Unit direction toward the prey; the first flight tick takes it exactly.
            class_243 want = c.method_1020(o.pos).method_1029();
            if (o.dir == null) o.dir = want;
            else {
                // Clamps the dot product before acos so rounding cannot push it outside [-1, 1].
                double dot = Math.max(-1, Math.min(1, o.dir.method_1026(want)));
                double ang = Math.acos(dot);
                double max = Math.toRadians(8);
                // Within 8 degrees it turns fully. Otherwise it interpolates along the arc by
                // exactly 8 degrees, so a target 90 degrees off takes about eleven ticks to face.
                if (ang <= max) o.dir = want;
                else o.dir = o.dir.method_1021(Math.sin(ang - max) / Math.sin(ang))
                        .method_1019(want.method_1021(Math.sin(max) / Math.sin(ang))).method_1029();
            }
            class_243 next = o.pos.method_1019(o.dir.method_1021(DORMANT_SPEED));
            // Probes this tick's segment for both a wall and an entity within 0.5 of the path.
            class_243 wall = BatchBUtil.wall(rt, o.pos, next);
            class_1309 hit = BatchBUtil.sweep(rt, o.pos, next, 0.5, null);
            boolean done = false;
            // The entity counts only when there is no wall, or it sits no farther than the wall
            // plus 0.5, so a piece cannot hit through the wall it stops on.
            if (hit != null && (wall == null || hit.method_5829().method_1005().method_1022(o.pos)
                    <= wall.method_1022(o.pos) + 0.5)) {
                Hit h = Hit.of(rt.p, hit, 1.5f).via(o.vis).stun(6).flags(2050);
                h.origin = o.pos;
                boolean landed = Combat.hit(h);
                // Same payout as the pack: unblocked sticks a piece, blocked only scents.
                if (landed && !h.blocked) addPieces(rt, hit, 1);
                else if (landed) scent(rt, hit, SCENT_TICKS);
                done = true;
            } else if (wall != null || o.flown + DORMANT_SPEED > 12.0) done = true;
            if (done) {
                class_243 p = wall != null ? wall : next;
                level.method_14199(LILAC, p.field_1352, p.field_1351, p.field_1350, 8, 0.2, 0.2, 0.2, 0.04);
                BatchBUtil.removeFlier(o.vis);
                s.dormant.remove(o);
            } else {
                o.pos = next;
                o.flown += DORMANT_SPEED;
                BatchBUtil.moveFlier(o.vis, next);
            }
        }
    }

    // ---------- Standard hooks ----------

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        // Order matters: marks are pruned and trails sampled before runners read them, then
        // dormant pieces check scent against the same pruned marks.
        markTick(rt, s, now);
        runnersTick(rt, s, now);
        dormantTick(rt, s, now);
    }

    @Override
    public void onDesummon(StandRuntime rt) {                  // recall breaks the pack and the copies
        State s = (State) rt.st();
        // Guards against a runtime whose state was never created.
        if (s == null) return;
        class_3218 level = rt.level();
        endRunner(s.swarm, true, level);
        s.swarm = null;
        // Dormant pieces and marks are kept; dormantTick leaves unwoken pieces inert while the
        // stand is away.
        for (Runner r : s.copies) endRunner(r, true, level);
        s.copies.clear();
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits carrying flag 256 or 4096, or with no target, earn nothing; only hits with flag 1
        // continue.
        if (hit.has(256) || hit.has(4096) || hit.target == null) return;
        if (!hit.has(1)) return;
        // Only jab and heavy hits feed the scent, so runner and dormant hits do not pay the +4
        // here.
        if (rt.actionSlot != Slot.JAB && rt.actionSlot != Slot.HEAVY) return;
        rt.addResource(4f);
        if (rt.actionSlot == Slot.HEAVY && rt.action instanceof WrapAround w) {
            // A full charge is judged by the action's stored charge against the heavy's maxCharge.
            // It sticks 2 pieces instead of 1, unless guarded, which only scents.
            boolean full = ActionData.of(rt).charge >= w.maxCharge;
            if (hit.blocked) scent(rt, hit.target, SCENT_TICKS);
            else addPieces(rt, hit.target, full ? 2 : 1);
        } else {
            // Jabs only scent, never stick pieces.
            scent(rt, hit.target, SCENT_TICKS);
        }
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        // Fires only during Hollow Body's window and only for hits without flags 32, 64 or 4096.
        if (rt.action instanceof HollowBody && now < s.guardUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Consumed on the first qualifying hit, so a second hit in the same window takes full
            // damage.
            s.guardUntil = 0;
            // Tells HollowBody.tick the parry worked: it skips the whiff recovery and runs a
            // little longer.
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            rt.sound(class_3417.field_14808, 1.2f, 1.4f);
            // A close attacker comes back scented and a piece richer.
            class_1309 attacker = hit.attacker;
            if (attacker != null && attacker != rt.p && attacker.method_5805() && attacker.method_5739(rt.p) < 5f) {
                // Deferred one tick, and rechecks that the attacker is still alive before sticking
                // the piece.
                rt.schedule(1, () -> {
                    if (attacker.method_5805()) addPieces(rt, attacker, 1);
                });
            }
        }
        // Always returns false; this hook only reduces damage and never cancels the hit.
        return false;
    }

    // ---------- HUD ----------

    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = 0;
        // Bit 1 flips the pack label and cost to the call-back form; bit 2 enables Assemble's HUD
        // button.
        if (s.swarm != null) f |= 1;
        for (Mark m : s.marks.values()) {
            // Bit 2 ignores Assemble's range and live checks, so the button can light for an enemy
            // Assemble will skip.
            if (m.pieces >= 2 && m.scentUntil > rt.now()) f |= 2;
        }
        return f;
    }

    @Override
    public int extra(StandRuntime rt) {
        int best = 0;
        // Highest piece count over all marks, or 0 with none.
        for (Mark m : ((State) rt.st()).marks.values()) best = Math.max(best, m.pieces);
        return best;
    }

    // ---------- Reset ----------

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        // Same null guard as onDesummon; unlike it, this also clears marks and dormant pieces.
        if (s == null) return;
        class_3218 level = rt.level();
        for (class_1309 e : s.marks.keySet()) loseScent(e);
        s.marks.clear();
        // Quiet endings: no particles on removal.
        endRunner(s.swarm, false, level);
        s.swarm = null;
        for (Runner r : s.copies) endRunner(r, false, level);
        s.copies.clear();
        for (Dormant o : s.dormant) BatchBUtil.removeFlier(o.vis);
        s.dormant.clear();
        s.guardUntil = 0;
    }

    // ---------- AI ----------

    static int targetPieces(Ctx c) { return pieces(c.rt, c.target); }

    @Override
    public Playbook playbook() {
        return new Playbook("Tag them once for the scent, send the pack down their trail, leave pieces where they'll pass, and cash in with Assemble or the full wrap once the puzzle is filling")
            .range(3.0).mobility(0.6f)
            .opt(Opt.tap(Slot.JAB).range(0, 3.3).weight(3))
            .opt(Opt.hold(Slot.HEAVY, 8).range(0, 3.2).weight(4).after(Slot.JAB, 14))
            .opt(Opt.hold(Slot.HEAVY, 14).range(0, 3.2).weight(3)
                .when(Ctx::targetGuarding).note("full wrap on a guard: 2 pieces"))
            .opt(Opt.tap(Slot.SIGNATURE).range(3, 30).noLos().weight(5)
                .when(c -> c.meter() >= SWARM_COST && ((State) c.st()).swarm == null && scented(c.rt, c.target))
                .note("trail pack"))
            .opt(Opt.tap(Slot.SIGNATURE).range(3, 15).weight(2)
                .when(c -> c.meter() >= SWARM_COST && ((State) c.st()).swarm == null && !scented(c.rt, c.target))
                .note("pack straight at them"))
            .opt(Opt.tap(Slot.SPECIAL_2).range(0, 24).noLos().weight(6)
                .when(c -> c.meter() >= ASSEMBLE_COST && targetPieces(c) >= 3).note("assemble"))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
            .opt(Opt.tap(Slot.MOBILITY).range(5, 20).gapClose())
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 20).noLos().weight(10)
                .when(c -> c.meter() >= ULT_COST && scented(c.rt, c.target)
                    && (targetPieces(c) >= 3 || c.targetHp() < 0.6f || c.targetLockedFor(12)))
                .note("full wrap"))
            // Plant dormant pieces in their path at mid range.
            .custom(c -> {
                KingNothing.State s = (KingNothing.State) c.st();
                // Skips planting with three already out, the slot not ready, under 25 meter (above
                // the 15 cost), while saving, or outside distances 4 to 12.
                if (s.dormant.size() >= 3 || !c.ready(Slot.SPECIAL_1) || c.meter() < 25f || c.saving() || c.dist <= 4 || c.dist >= 12) return false;
                class_243 tp = c.target.method_19538();
                // Closing in: halfway between us. Otherwise 2.5 ahead of where they'll be in 20 ticks.
                // A spot closer than 2 to them is pushed out to 2.2.
                class_243 at;
                if (c.closing()) {
                    at = tp.method_35590(c.me.method_19538(), 0.5);
                } else {
                    // Horizontal velocity only. A nearly still target gets no lead beyond the
                    // predicted spot.
                    class_243 v = c.targetVel().method_18805(1, 0, 1);
                    at = c.predict(20).method_1019(v.method_1027() > 1.0E-4 ? v.method_1029().method_1021(2.5) : class_243.field_1353);
                }
                // DormantPiece.start refuses spots within 1.5 of an enemy, so near spots are
                // pushed out to 2.2. For example, a spot 1 east of the target becomes 2.2 east.
                if (at.method_1022(tp) < 2.0) {
                    class_243 off = at.method_1020(tp).method_18805(1, 0, 1);
                    // With the spot right on the target, it falls back to the direction toward us;
                    // with both zero, there is no direction to push along.
                    if (off.method_1027() < 1.0E-4) off = c.me.method_19538().method_1020(tp).method_18805(1, 0, 1);
                    if (off.method_1027() < 1.0E-4) return false;                  // nowhere clean to put it
                    at = tp.method_1019(off.method_1029().method_1021(2.2));
                }
                c.tapAt(Slot.SPECIAL_1, at);
                return true;
            });
    }

    // ---------- Moves ----------

    /** J1-J3: light taps; each landed hit scents them (+4 Pieces). */
    static final class PuzzleTaps extends ChainJab {
        PuzzleTaps() {
            // Three strikes in order; the third hits harder with more stun and push. Scent and
            // meter come from onDealtHit, not from these strikes.
            super("Puzzle Taps", 3, 6,
                    Strike.of(1.5f).reach(3.3).stun(6).push(0.2).sound(class_3417.field_14808, 1.5f),
                    Strike.of(1.6f).reach(3.3).stun(7).push(0.2).sound(class_3417.field_14808, 1.4f),
                    Strike.of(1.9f).reach(3.4).stun(10).push(0.7).sound(class_3417.field_15215, 1.2f));
            info("3 light taps, 1.5 / 1.6 / 1.9 dmg, 3.3 reach (3.4 on the last); each one that lands "
                    + "scents them for 20 s (+4 Pieces)");
        }
    }

    /** Heavy: slide a puzzle over them. 2.4 → 3.8, 3.0–3.3 reach. */
    static final class WrapAround extends ChargedStrike {
        WrapAround() {
            // Two strikes span charge levels; onDealtHit compares the stored charge with maxCharge
            // to decide between one and two pieces.
            super("Wrap Around", 70, 14,
                    Strike.of(2.4f).reach(3.0).stun(10).push(0.4),
                    Strike.of(3.8f).reach(3.3).stun(14).push(0.8, 0.1));
            stamina = 10;
            info = "Hold up to 14 ticks: King Nothing wraps round them, 2.4 to 3.8 dmg, 3.3 reach; "
                    + "they're scented for 20 s and carry 1 piece (2 at full charge). Guarded: scent only";
        }
    }

    /** Sig: a cluster of pieces runs down their scented trail, hits, and sticks a piece. */
    static final class TrailPack extends Move {
        TrailPack() { super("Trail Pack", 70); stamina = 5; resourceCost = SWARM_COST;
            info = "10 Pieces. A pack of pieces goes after the nearest scented enemy within 40, "
                    + "following the exact trail they walked over the last 2 s at 11 blocks a second "
                    + "(slipping through gaps); no scent: straight at the one in front within 16. On reaching "
                    + "them: 1.8 dmg, 6 stun, 1 piece sticks. One blow breaks the pack. Lasts 8 s; Z again "
                    + "(or recalling your stand) calls it back"; }

        @Override
        public boolean followUp(StandRuntime rt) {              // Z again = call the pack back in
            // A second press recalls an active pack with a loud ending. Returning false with no
            // pack lets the press act as usual.
            State s = (State) rt.st();
            if (s.swarm == null) return false;
            endRunner(s.swarm, true, rt.level());
            s.swarm = null;
            return true;
        }

        @Override public boolean canStart(StandRuntime rt) {
            // Denies under cost and puts the slot on a short cooldown without spending.
            if (rt.resource < SWARM_COST) { rt.deny("Needs " + (int) SWARM_COST + " Pieces"); BatchBUtil.shortCooldown(rt, Slot.SIGNATURE, 20); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            int now = rt.now();
            class_1309 target = null;
            // Nearest live scented enemy strictly closer than 40 on the same level.
            double best = 40;
            for (Map.Entry<class_1309, Mark> en : s.marks.entrySet()) {
                class_1309 e = en.getKey();
                if (en.getValue().scentUntil <= now || !BatchBUtil.live(e) || e.method_37908() != rt.level()) continue;
                double d = e.method_5739(rt.p);
                if (d < best) { best = d; target = e; }
            }
            // Starts the chase 40 ticks back, so the pack retraces roughly the last 2 s of steps,
            // after first crossing to the oldest of them from in front of the owner.
            int reached = now - 40;                // follow the last 2 s of trail
            // Fallback target has reached = now, and an unscented one has no trail, so the pack
            // heads straight at it.
            if (target == null) { target = BatchBUtil.findTarget(rt, 16, 35); reached = now; }
            // Spent before the null check, so a pack with nobody to chase still costs its Pieces.
            if (!rt.spendResource(SWARM_COST)) return false;
            class_243 from = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2));
            rt.sound(class_3417.field_14607, 1.0f, 1.4f);
            rt.anim(11);
            if (target == null) { // nobody to chase: the pack fizzles out ahead
                // Twelve particle puffs spaced one block apart along the flat look show the
                // fizzle.
                for (int i = 0; i < 12; i++) {
                    class_243 p = from.method_1019(rt.flatLook().method_1021(i));
                    rt.level().method_14199(LILAC, p.field_1352, p.field_1351 + 0.4, p.field_1350, 2, 0.2, 0.1, 0.2, 0.0);
                }
                return false;
            }
            // One-element holder lets the strike callback, created before the runner, find it
            // later.
            Runner[] r = new Runner[1];
            BatchBUtil.Body body = BatchBUtil.body(rt, from, 871, 0.6f, false,
                    (by, tags) -> runnerStruck(rt, r[0], by));
            // Any existing pack is ended quietly before the new one replaces it.
            if (s.swarm != null) endRunner(s.swarm, false, rt.level());
            r[0] = new Runner(body, target, false, now, now, now + SWARM_LIFE, reached, 0);
            s.swarm = r[0];
            Tags.show(body, K_SWARM, "PIECES ON YOUR TRAIL", -3695361, 15);
            return false;
        }

        /**
         * Both read bit 1 from hudFlags: while a pack is out, the slot shows as a free call-back.
         */
        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Call Back" : name; }
        @Override public float hudCost(int hudFlags, int extra) { return (hudFlags & 1) != 0 ? 0 : SWARM_COST; }
    }

    /** Special 1: leave a dormant piece where you point — it wakes on anyone close or scented in sight. */
    static final class DormantPiece extends Move {
        DormantPiece() { super("Dormant Piece", 60); stamina = 4; resourceCost = DORMANT_COST;
            info = "15 Pieces. A piece lies dormant on the floor where you aim (12 blocks, "
                    + "never within 1.5 of an enemy; up to 3, 20 s), ready after 12 ticks. A scented enemy "
                    + "within 7 in its sight, or anyone within 1.5, wakes it: it stands up rattling for 8 "
                    + "ticks, then flies at them (turning at most 8 degrees a tick, 12 blocks): 1.5 dmg, "
                    + "6 stun, 1 piece sticks. It lies inert while your stand is recalled. Nowhere to put "
                    + "it: 1 s cooldown"; }

        @Override public boolean canStart(StandRuntime rt) {
            // Same deny-and-short-cooldown pattern as the other costed moves.
            if (rt.resource < DORMANT_COST) { rt.deny("Needs " + (int) DORMANT_COST + " Pieces"); BatchBUtil.shortCooldown(rt, Slot.SPECIAL_1, 20); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_3218 level = rt.level();
            class_3965 r = Hitbox.blockRay(level, rt.p.method_33571(), rt.look(), 12.0, rt.p);
            // A ray that misses places the piece 5 ahead along the flat look; otherwise it goes at
            // the hit point, then snaps to the floor.
            class_243 at = r.method_17783() == class_239.class_240.field_1333
                    ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(5.0)) : r.method_17784();
            at = BatchBUtil.floor(rt, at.method_1031(0, 0.05, 0));
            // Checked before spending, so a refused spot costs nothing and only triggers the
            // 20-tick cooldown.
            for (class_1309 e : Hitbox.sphere(level, rt.p, at.method_1031(0, 0.5, 0), 1.5)) {
                if (enemy(rt, e)) {
                    rt.deny("Can't set it under someone");
                    BatchBUtil.shortCooldown(rt, Slot.SPECIAL_1, 20);
                    return false;
                }
            }
            if (!rt.spendResource(DORMANT_COST)) return false;
            // Evicts the oldest after spending, keeping the list at three at most.
            if (s.dormant.size() >= 3) {                         // at most 3: the oldest goes
                Dormant old = s.dormant.remove(0);
                BatchBUtil.removeFlier(old.vis);
            }
            StandProjectileEntity vis = BatchBUtil.flier(rt, K_PIECE, at.method_1031(0, 0.05, 0), 1.0f);
            vis.method_36456(rt.p.method_36454());
            // Arms 12 ticks from now and expires 400 ticks after arming, for 412 in total.
            s.dormant.add(new Dormant(at, vis, rt.now() + DORMANT_ARM, rt.now() + DORMANT_ARM + DORMANT_LIFE));
            level.method_14199(MINT, at.field_1352, at.field_1351 + 0.1, at.field_1350, 6, 0.2, 0.05, 0.2, 0.01);
            rt.soundAt(at, class_3417.field_14718, 0.8f, 1.5f);
            rt.anim(11);
            return false;
        }
    }

    /** Special 2: build a jigsaw copy of every pieced-up enemy in range — it runs their trail and detonates on them. */
    static final class Assemble extends Move {
        Assemble() { super("Assemble", 140); stamina = 6; resourceCost = ASSEMBLE_COST;
            info = "20 Pieces. For every scented enemy within 24 carrying 2+ pieces: a jigsaw "
                    + "copy of them assembles where they stood 1.5 s ago (10 ticks, ASSEMBLING over it), then "
                    + "runs their own trail at 14 blocks a second; when it reaches them it falls apart into "
                    + "them for 1.1 dmg per piece on them (up to 6.6) and the pieces are used up. One blow "
                    + "breaks a copy (and knocks a piece off); recalling your stand breaks them all. Nobody "
                    + "with 2+ pieces: nothing spent, 1 s cooldown"; }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < ASSEMBLE_COST) { rt.deny("Needs " + (int) ASSEMBLE_COST + " Pieces"); BatchBUtil.shortCooldown(rt, Slot.SPECIAL_2, 20); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            int now = rt.now();
            List<class_1309> who = new ArrayList<>();
            for (Map.Entry<class_1309, Mark> en : s.marks.entrySet()) {
                class_1309 e = en.getKey();
                Mark m = en.getValue();
                // Needs a live scent, 2+ pieces, a live enemy on the same level, and distance 24
                // or less.
                if (m.scentUntil > now && m.pieces >= 2 && BatchBUtil.live(e) && e.method_37908() == rt.level()
                        && e.method_5739(rt.p) <= 24) who.add(e);
            }
            // Nobody qualifying or a failed spend both deny with the same message and a short
            // cooldown.
            if (who.isEmpty() || !rt.spendResource(ASSEMBLE_COST)) {
                rt.deny("Nobody carries 2 pieces");
                BatchBUtil.shortCooldown(rt, Slot.SPECIAL_2, 20);
                return false;
            }
            for (class_1309 e : who) {
                Mark m = s.marks.get(e);
                // Built from where they STOOD 1.5 s ago; the runner then runs the trail from there.
                Step from = stepAgo(m, e, now, 30);
                Runner[] r = new Runner[1];
                // The copy is scaled by the target's scale attribute and placed where they stood
                // about 30 ticks ago.
                BatchBUtil.Body body = BatchBUtil.body(rt, from.pos, 872, scaleOf(e), false,
                        (by, tags) -> runnerStruck(rt, r[0], by));
                class_243 face = e.method_19538().method_1020(from.pos);
                // Faces from the old spot toward the target's current position, or matches their
                // yaw if they haven't moved.
                BatchBUtil.place(body, from.pos,
                        face.method_1027() > 1.0E-4 ? (float) Math.toDegrees(Math.atan2(-face.field_1352, face.field_1350)) : e.method_36454());
                // reached starts at the old step's tick, so the copy runs the trail steps recorded
                // after it. It waits until now + 10 and expires at now + 140.
                r[0] = new Runner(body, e, true, now, now + COPY_BUILD, now + COPY_BUILD + COPY_LIFE, from.tick, m.pieces);
                s.copies.add(r[0]);
                Tags.show(body, K_COPY, "ASSEMBLING", -3695361, 15);
                Tags.show(e, K_COPY, "YOUR JIGSAW COPY IS COMING", -42406, 30);
                BatchBUtil.prompt(e, 10, 40);
                rt.soundAt(from.pos, class_3417.field_14718, 1.2f, 0.8f);
            }
            rt.anim(7);
            rt.sound(class_3417.field_26980, 1.0f, 1.2f);
            return false;
        }

        /**
         * Button usable whenever bit 2 is set, meaning some live mark carries 2+ pieces.
         */
        @Override public boolean hudUsable(int hudFlags) { return (hudFlags & 2) != 0; }
    }

    /** Defensive: hollow-body parry — half damage, attacker scented + a piece. */
    static final class HollowBody extends Move {
        HollowBody() { super("Hollow Body", 110);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) passes "
                    + "through the hollow body - half damage - and an attacker within 5 is scented and "
                    + "carries a piece. Whiff = 14 recovery"; }

        @Override
        public boolean start(StandRuntime rt) {
            // Clears the action's flag so onIncoming can signal a parry freshly.
            ActionData.reset(rt);
            ((State) rt.st()).guardUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_14808, 1.0f, 1.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // A whiff reaches tick 11 with no flag and pays 14 recovery.
            if (t == 11 && !d.flag) rt.recover(14);
            // Runs through tick 10, or through tick 12 after a parry.
            return t <= 10 || d.flag && t < 13;
        }

        /**
         * Closes the window on any ending, so an interrupted guard cannot absorb later hits.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).guardUntil = 0; }
    }

    /** Mobility: dash toward the nearest scented enemy or the way you're moving. */
    static final class FollowTheScent extends Move {
        FollowTheScent() { super("Follow the Scent", 70); stamina = 10;
            info = "A dash toward the nearest scented enemy within 20, about 7 blocks (it runs the scent); "
                    + "otherwise about 5 blocks the way you're moving (forward if standing still)"; }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_243 dir = null;
            // Only scented enemies closer than 20 and farther than 2.5 steer the dash, so one
            // already adjacent is skipped.
            double best = 20;
            for (Map.Entry<class_1309, Mark> en : s.marks.entrySet()) {
                class_1309 e = en.getKey();
                if (en.getValue().scentUntil <= rt.now() || !BatchBUtil.live(e) || e.method_37908() != rt.level()) continue;
                double d = e.method_5739(rt.p);
                if (d < best && d > 2.5) {
                    best = d;
                    class_243 to = e.method_19538().method_1020(rt.p.method_19538());
                    // Flattened, so the dash keeps its fixed 0.18 lift regardless of height
                    // difference.
                    dir = new class_243(to.field_1352, 0, to.field_1350);
                }
            }
            if (dir == null || dir.method_1027() < 1.0E-4) {
                // Without a scent target, it uses the flattened movement input, or the flat look
                // when standing still.
                class_243 v = rt.moveVec == null ? class_243.field_1353 : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
                dir = v.method_1027() > 0.001 ? v : rt.flatLook();
            }
            // best drops below 20 only when a scent target was chosen, which gives the faster
            // dash.
            double speed = best < 20 ? 1.35 : 1.0;
            dir = dir.method_1029();
            rt.velocity(new class_243(dir.field_1352 * speed, 0.18, dir.field_1350 * speed));
            rt.anim(20);
            class_243 feet = rt.p.method_19538();
            rt.level().method_14199(LILAC, feet.field_1352, feet.field_1351 + 0.2, feet.field_1350, 10, 0.3, 0.1, 0.3, 0.02);
            rt.sound(class_3417.field_15053, 1.0f, 1.4f);
            return false;
        }
    }

    /** Ultimate: wrap the nearest scented enemy, root them, then pull the puzzle apart for damage per piece. */
    static final class FullWrap extends Move {
        FullWrap() { super("King Nothing", 850); stamina = 10; resourceCost = ULT_COST;
            input = "";
            info = "60 Pieces. Picks the nearest scented enemy within 32 (else the one you face "
                    + "within 16). 12-tick wind-up: pieces stream to them (WRAPPING over them). It lands "
                    + "if they're still within 32 and scented (or within 16 in your sight): 3 dmg, and "
                    + "they're wrapped - rooted 1 s (Resolve Burst breaks it, and then nothing more happens) "
                    + "- then the puzzle is pulled apart for 0.8 per piece on them (up to 4.8; ultimate, "
                    + "7.8 at most). Nobody: nothing spent, 5 s cooldown"; }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) { rt.deny("Needs " + (int) ULT_COST + " Pieces"); BatchBUtil.shortCooldown(rt, Slot.ULTIMATE, 20); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // Resets the action data so target and count start clean for this use.
            ActionData d = ActionData.reset(rt);
            int now = rt.now();
            class_1309 target = null;
            // Nearest live scented enemy strictly closer than 32; otherwise it falls back to
            // findTarget.
            double best = 32;
            for (Map.Entry<class_1309, Mark> en : s.marks.entrySet()) {
                class_1309 e = en.getKey();
                if (en.getValue().scentUntil <= now || !BatchBUtil.live(e) || e.method_37908() != rt.level()) continue;
                double dd = e.method_5739(rt.p);
                if (dd < best) { best = dd; target = e; }
            }
            if (target == null) target = BatchBUtil.findTarget(rt, 16, 40);
            // Nothing is spent here; a failed start pays 10 recovery and a 100-tick cooldown.
            if (target == null) {
                rt.deny("Nobody to wrap");
                rt.recover(10);
                BatchBUtil.shortCooldown(rt, Slot.ULTIMATE, 100);     // 5 s
                return false;
            }
            d.target = target;
            rt.windup(12);
            rt.anim(3);
            Tags.show(target, K_WRAP, "WRAPPING", -42406, 14);
            BatchBUtil.prompt(target, 9, 14);
            rt.sound(class_3417.field_14607, 1.3f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 e = d.target;
            class_3218 level = rt.level();
            // A dead or missing target ends the move; before landing it also applies recovery and
            // the cooldown.
            if (e == null || !BatchBUtil.live(e)) {
                if (t <= 12) { rt.recover(10); BatchBUtil.shortCooldown(rt, Slot.ULTIMATE, 100); }
                return false;
            }
            if (t < 12) {           // pieces stream in
                class_243 origin = rt.origin();
                class_243 c = e.method_5829().method_1005();
                for (int i = 0; i < 4; i++) {
                    // Staggers four particles along the path, cycling through twelfths. For
                    // example, at t = 2 they sit at 8/12, 9/12, 10/12 and 11/12 of the way.
                    double f = ((t * 4 + i) % 12) / 12.0;
                    class_243 p = origin.method_35590(c, f);
                    level.method_14199(i % 2 == 0 ? LILAC : MAGENTA, p.field_1352, p.field_1351, p.field_1350, 1, 0.1, 0.1, 0.1, 0.0);
                }
                return true;
            }
            if (t == 12) {         // land
                boolean sc = scented(rt, e);
                double dist = e.method_5739(rt.p);
                // Scented targets only need to be within 32; unscented ones need 16 and line of
                // sight.
                boolean ok = sc ? dist <= 32 : dist <= 16 && Hitbox.los(level, rt.p.method_33571(), e.method_33571(), rt.p);
                // The cost is paid only here on a successful landing, so a slipped wrap costs
                // nothing but recovery and cooldown.
                if (!ok || !rt.spendResource(ULT_COST)) {
                    Tags.show(e, K_WRAP, "SLIPPED THE WRAP", -986896, 20);
                    rt.recover(12);
                    BatchBUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                    return false;
                }
                Hit h = Hit.of(rt.p, e, 3f).stun(10).flags(2144);
                h.origin = e.method_19538();
                Combat.hit(h);
                // Roots for 20 ticks, and records the burst stamp in count so later ticks can
                // detect a Resolve Burst.
                Status.of(e).root(rt.now(), 20);
                d.count = Status.of(e).lastBurstAt;
                Tags.show(e, K_WRAP, "WRAPPED IN THE PUZZLE", -42406, 22);
                rt.soundAt(e.method_19538(), class_3417.field_14718, 1.4f, 0.7f);
                rt.anim(7);
            }
            if (t > 12 && t < 32) {
                // A changed stamp means the target burst free; the move ends without the pull.
                if (Status.of(e).lastBurstAt != d.count) { // freed by Resolve Burst: no pull, it's over
                    Tags.show(e, K_WRAP, "BURST FREE", -986896, 20);
                    return false;
                }
                if (t % 2 == 0) {
                    class_243 c = e.method_5829().method_1005();
                    level.method_14199(t % 4 == 0 ? LILAC : MAGENTA, c.field_1352, c.field_1351, c.field_1350, 6, 0.35, 0.6, 0.35, 0.0);
                }
            }
            if (t == 32) {         // pull the puzzle apart — the copy's trick, all at once
                State s = (State) rt.st();
                Mark m = s.marks.get(e);
                // Reads the live count at the pull. For example, 6 pieces give 0.8 × 6 = 4.8
                // damage; with none, only the effects play.
                int n = m == null ? 0 : m.pieces;
                if (n > 0) {
                    Hit h = Hit.of(rt.p, e, 0.8f * n).stun(10).push(0.4)
                            .flags(2112);
                    h.origin = rt.p.method_19538();
                    Combat.hit(BatchBUtil.safe(h));
                    m.pieces = 0;
                    m.full = false;
                }
                class_243 c = e.method_5829().method_1005();
                level.method_14199(MAGENTA, c.field_1352, c.field_1351, c.field_1350, 40, 0.5, 0.7, 0.5, 0.2);
                rt.soundAt(c, class_3417.field_15215, 1.5f, 0.7f);
                Tags.clear(e, K_WRAP);
            }
            // Keeps running through t = 35 after the pull, then ends.
            return t < 36;
        }

        @Override public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt);
            // Clears the wrap label only on interruption; normal endings already cleared or
            // replaced it.
            if (d.target != null && !d.target.method_31481() && interrupted) Tags.clear(d.target, K_WRAP);
        }
    }

    static float scaleOf(class_1309 e) {
        class_1324 a = e.method_5996(class_5134.field_47760);
        // Falls back to 1.0 when the entity has no such attribute; otherwise it uses the
        // attribute's current value as the copy's scale.
        return a == null ? 1.0f : (float) a.method_6194();
    }
}
