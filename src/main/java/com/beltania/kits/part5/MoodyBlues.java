/*
 * Implements a stand kit whose meter, Tape, fills from foes in sight and from landed blows, and
 * whose moves replay recorded movement. Each tick, tick() first calls record(), which appends a
 * position and yaw Frame for every nearby fighter to a per-entity Track in the shared State and
 * keeps the last 120 ticks; frameAt() reads those tracks by tick. Replay and Death Mask both go
 * through startReplay(). After that, replayTick() moves a body along the subject's track faster
 * than real time until it reaches them (caught()), gives up, times out, or is broken by three
 * blows (replayStruck()), and stopReplay() tears it down and releases the user's root. tick() also
 * drives the delayed effects that moves store in State: the Replay Punch echo, the Disguise decoy
 * loop, Rewind Scene reveals, ON TAPE marks and the Death Mask cast, while onIncoming() and
 * rewindSelf() carry out the Rewind Step counter and onRemove() clears everything.
 */
package com.beltania.kits.part5;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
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

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * Moody Blues - setplay / record-and-replay. Tape records where people move: Replay plays back someone's actual steps (walks
 * until it catches them; blows on it stall it). Death Mask rewinds and replays someone until it catches them, casting their
 * face where they stood; a moment later the blow replays on that spot.
 */
public class MoodyBlues extends StandKit {

    /**
     * Particle options used by the level particle calls: TAPE for recording and replays, SCREEN
     * for stalls and rewinds, BLOOD for the Death Mask.
     */
    static final class_2390 TAPE = new class_2390(new Vector3f(0.62f, 0.42f, 0.95f), 1f);
    static final class_2390 SCREEN = new class_2390(new Vector3f(0.35f, 0.95f, 0.85f), 0.8f);
    static final class_2390 BLOOD = new class_2390(new Vector3f(0.85f, 0.2f, 0.25f), 1f);

    /**
     * Tag keys; each effect shows and clears its own label under its key, so clearing one key (for
     * example K_ECHO) leaves the other labels on the same entity in place.
     */
    static final String K_REPLAY = "mb_replay", K_TAPE = "mb_tape", K_ECHO = "mb_echo", K_SCENE = "mb_scene", K_MASK = "mb_mask",
            K_RES = "mb_res";
    /**
     * Kind id passed to BatchAUtil.body for the replay figure; the Disguise decoy passes 0
     * instead.
     */
    static final int FIG_KIND = 41;

    /**
     * Tick counts. KEEP is how far back each track reaches and how long an unseen track survives.
     * ON_TAPE is how long a mark lasts. REPLAY_BACK is how far Replay rewinds, the "2 s ago" in
     * its text.
     */
    static final int KEEP = 120, ON_TAPE = 100, REPLAY_BACK = 40;
    /**
     * Ticks of tape played per game tick in a normal replay; the gap to the present closes by 1.5
     * per tick, so a 40-tick rewind catches up in about 27 ticks.
     */
    static final double REPLAY_SPEED = 2.5;
    /**
     * Damage dealt when a normal Replay catches its subject.
     */
    static final float CATCH_DMG = 2.5f;

    /**
     * One recorded sample; tick is the game tick it was taken on.
     */
    record Frame(class_243 pos, float yaw, int tick) {}

    /**
     * Per-entity recording; frames are appended in rising tick order, which frameAt and Rewind
     * Scene depend on.
     */
    static final class Track {
        final ArrayDeque<Frame> frames = new ArrayDeque<>();
        /**
         * Last tick this entity was recorded; record() drops the track once this is more than KEEP
         * ticks old.
         */
        int lastSeen;
    }

    /**
     * Per-user state created by newState(); every static helper reads it back through rt.st().
     */
    static final class State {
        final Map<class_1309, Track> tape = new HashMap<>();
        /**
         * subject is the entity being replayed and fig is the body walking its track; both are
         * non-null only between startReplay and stopReplay.
         */
        class_1309 subject;
        BatchAUtil.Body fig;
        /**
         * Tape time being shown, in ticks; it advances at the replay speed and is capped at the
         * current tick.
         */
        double playT;
        /**
         * ffUntil ends Skip Ahead, pauseUntil ends a stall caused by a blow, hits counts blows on
         * the figure (3 breaks it), and replayStart is the start tick.
         */
        int replayStart, ffUntil, pauseUntil, hits;
        /**
         * lastStruck starts far in the past, so the first blow is never debounced; caughtUpAt
         * stays -1 until playT first comes within 1 tick of now.
         */
        int lastStruck = -100, caughtUpAt = -1;
        /**
         * True for a Death Mask replay: faster playback, a different catch effect and no periodic
         * intel.
         */
        boolean death;
        /**
         * Entity rooted by the last normal catch and the tick that root ends, kept so onRemove can
         * cut it short.
         */
        class_1309 rooted;
        int rootedUntil;

        /**
         * Entities marked ON TAPE, mapped to the tick their mark expires.
         */
        final Map<class_1309, Integer> onTape = new HashMap<>();
        /**
         * Replay Punch echo: start point and direction of the punch line, the tick it replays (-1
         * when none), and the tiny piece that carries its countdown label.
         */
        class_243 echoFrom, echoDir;
        int echoAt = -1;
        final List<class_8113> echoMark = new ArrayList<>();

        /**
         * Disguise decoy body, its expiry tick, the user's frames copied for its loop, and the
         * spot those frames are played relative to.
         */
        BatchAUtil.Body decoy;
        int decoyUntil;
        final List<Frame> loop = new ArrayList<>();
        class_243 decoyAnchor;
        /**
         * End of the Rewind Step window; 0 means no counter is pending.
         */
        int counterUntil;

        /**
         * Entities found by Rewind Scene, mapped to the tick their reveal ends.
         */
        final Map<class_1309, Integer> revealed = new HashMap<>();

        /**
         * Death Mask cast: the caught entity, when the cast ends, when the blow replays (-1 once
         * it has), where the victim stood, and the face piece.
         */
        class_1309 masked;
        int maskUntil, maskEchoAt = -1;
        class_243 maskAt;
        final List<class_8113> maskPic = new ArrayList<>();
    }

    /**
     * Sets display and meter metadata, then binds one move to each slot; the jab chain's two
     * Strike steps deal 1.6 and then 2.2.
     */
    public MoodyBlues() {
        super("moody_blues", "Moody Blues");
        rig = RigFamily.HUMANOID;
        palette = new int[] {0x8E6CC8, 0x2E3A5C, 0x4FE0C8, 0xC8FFF4};
        resourceName = "Tape";
        resourceColor = 0xFF9E7CE0;
        resourceHow = "Tape records: +1.2/s for each foe in sight within 16 (up to 2), +6 per blow that lands, +15 when your disguise is struck. Replay 30 (15 on someone ON TAPE), Skip Ahead 10, Rewind Scene 20, Death Mask 60.";
        role = "Replay tracker / setplay";
        canonStats = "CCACCC";
        user = "Leone Abbacchio";
        part = 5;
        plan = "Keep everyone on tape, then play them back: the replay walks their exact footsteps until it catches them, your"
                + " punches happen twice, and nothing they did near a spot stays hidden.";

        set(Slot.JAB, new ChainJab("Moody Blues", 3, 5,
                Strike.of(1.6f).reach(3.0).stun(6).push(0.3).sound(class_3417.field_14840, 1.1f),
                Strike.of(2.2f).reach(3.0).stun(10).push(0.9).sound(class_3417.field_14999, 1.0f)).info("2 blows, 1.6 / 2.2 dmg, 3 reach"));
        set(Slot.HEAVY, new ReplayPunch());
        set(Slot.SIGNATURE, new Replay());
        set(Slot.SPECIAL_1, new RewindScene());
        set(Slot.SPECIAL_2, new Disguise());
        set(Slot.DEFENSIVE, new RewindStep());
        set(Slot.MOBILITY, new FastForward());
        set(Slot.ULTIMATE, new DeathMask());
    }

    /**
     * Each runtime gets its own State, so tapes and marks are never shared between users.
     */
    @Override
    public Object newState() {
        return new State();
    }

    @Override
    public float startResource() {
        // Starting Tape covers a full-price Replay (30) but not a Death Mask (60).
        return 40f;
    }

    // A Replay costs half on someone already ON TAPE.
    private static float replayCost(Ctx c) {
        // Example: if the target's mark runs until tick 500 and it is now tick 450, the cost is
        // 15; with no target or an expired mark it is 30.
        return c.target != null && onTape(c.rt, c.target) ? 15f : 30f;
    }

    @Override
    public Playbook playbook() {
        // Weighted options for the NPC controller; the during hook at the end runs while a move is
        // active and can press a follow-up.
        return new Playbook(
                "Brawl with Moody Blues and the Replay Punch, and when they back off play them back so the replay walks their steps and binds them"
                        + " (Skip Ahead mid-replay while it is far behind); Disguise to slip a rush; Death Mask on a runner")
                .range(3.0).mobility(0.55f)
                .opt(Opt.tap(Slot.JAB).range(0, 3.0).weight(2f))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(3f).after(Slot.JAB, 14).note("replay punch"))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(4f).when(c -> c.targetLocked() || c.targetBusy()))
                .opt(Opt.tap(Slot.SIGNATURE).range(5, 9).weight(6f)
                        .when(c -> c.meter() >= replayCost(c) && c.enemiesWithin(4) == 0).note("replay"))
                .opt(Opt.tap(Slot.MOBILITY).range(3.5, 9).weight(6f)
                        .when(c -> c.targetLocked() && c.lastSlot() == Slot.SIGNATURE && c.sinceLast() < 160).note("onto the bound"))
                .opt(Opt.tap(Slot.ULTIMATE).range(6, 24).weight(10f)
                        .when(c -> c.enemiesWithin(5) == 0 && (c.targetHp() < 0.6f || c.targetFleeing())).note("death mask"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(3, 16).noLos().feet().weight(3f)
                        .when(c -> !c.los && !((State) c.st()).revealed.containsKey(c.target)).note("rewind scene"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(4, 14).feet().weight(4f)
                        .when(c -> c.los && !onTape(c.rt, c.target) && c.ready(Slot.SIGNATURE) && c.meter() >= 35f && c.enemiesWithin(4) == 0)
                        .note("rewind them onto tape"))
                .opt(Opt.tap(Slot.SPECIAL_2).escape().weight(2f).note("disguise"))
                .opt(Opt.tap(Slot.MOBILITY).range(7, 12).gapClose().weight(2f))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.SPECIAL_2).counter().when(c -> c.incomingProjectile() && c.hp() < 0.6f))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee()))
                .during(c -> {
                    // Skip Ahead logic, only for a normal replay that is neither fast-forwarding
                    // already nor stalled.
                    State s = (State) c.st();
                    if (c.acting() == Slot.SIGNATURE && s.fig != null && !s.death && c.now >= s.ffUntil && c.now >= s.pauseUntil) {
                        // How far the replay lags the present, in ticks; playT never passes now,
                        // so this is not negative.
                        int behind = (int) (c.now - s.playT);
                        // Example: 30 ticks behind with 12 Tape and a foe within 5 does nothing;
                        // at 41 ticks behind it fires whether or not foes are near.
                        if (behind > 24 && c.meter() >= 10f && (c.enemiesWithin(5) == 0 || behind > 40)) {
                            // Presses the signature again, which Replay.followUp turns into Skip
                            // Ahead.
                            c.followUp(Slot.SIGNATURE);
                            return true;
                        }
                    }
                    return false;
                });
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        // Bit 1 is set while a replay figure exists; Replay.label reads it.
        return ((State) rt.st()).fig != null ? 1 : 0;
    }

    @Override
    public boolean exposed(StandRuntime rt) {
        State s = (State) rt.st();
        // True only while a live replay figure stands more than 6 blocks from the user.
        return s.fig != null && !s.fig.method_31481() && s.fig.method_5739(rt.p) > 6.0f;
    }

    /**
     * Returns the newest frame whose tick is at or before t, scanning oldest to newest and
     * stopping at the first later frame. Example: with frames at ticks 100, 101 and 102, t = 101.5
     * gives the frame at 101, and t = 50 gives the oldest one (100). An empty track gives null, so
     * callers check for frames first.
     */
    static Frame frameAt(Track tr, double t) {
        Frame best = null;
        for (Frame f : tr.frames) {
            if (f.tick() <= t)
                best = f;
            else
                break;
        }
        return best != null ? best : tr.frames.peekFirst();
    }

    // ---- tape ----

    static void record(StandRuntime rt, State s, int now) {
        class_3218 level = rt.level();
        // Once per tick, records the user and every valid fighter inside the user's box grown by
        // 24.
        for (class_1309 e : level.method_8390(class_1309.class, rt.p.method_5829().method_1014(24),
                x -> x == rt.p || (Hitbox.valid(rt.p, x) && BatchAUtil.fighter(x)))) {
            Track tr = s.tape.computeIfAbsent(e, k -> new Track());
            // Each frame is stamped with the current tick, which keeps the deque sorted.
            tr.frames.addLast(new Frame(e.method_19538(), e.method_36454(), now));
            tr.lastSeen = now;
            // Trims from the front, so each entity keeps only about KEEP ticks of history.
            while (!tr.frames.isEmpty() && now - tr.frames.peekFirst().tick() > KEEP)
                tr.frames.pollFirst();
        }
        // Every 20 ticks, drops the tracks of entities unseen for more than KEEP ticks or no
        // longer alive.
        if (now % 20 == 0)
            s.tape.entrySet().removeIf(en -> now - en.getValue().lastSeen > KEEP || !en.getKey().method_5805());
    }

    /** Is {@code e} currently on this user's tape? */
    public static boolean onTapeNow(StandRuntime rt, class_1309 e) {
        // Public entry point for other code; it runs the same test as onTape.
        return onTape(rt, e);
    }

    /** Is this user's replay playing right now? */
    public static boolean replaying(StandRuntime rt) {
        return ((State) rt.st()).fig != null;
    }

    static boolean onTape(StandRuntime rt, class_1309 e) {
        // The map holds the expiry tick; an entry that has expired but that tick() has not yet
        // swept still reads as false here.
        Integer u = ((State) rt.st()).onTape.get(e);
        return u != null && rt.now() < u && e.method_5805();
    }

    /**
     * Marks a live fighter ON TAPE for ON_TAPE ticks, overwriting any earlier expiry, and shows
     * the countdown tag.
     */
    static void mark(StandRuntime rt, class_1309 e) {
        if (!BatchAUtil.alive(e, rt) || !BatchAUtil.fighter(e))
            return;
        ((State) rt.st()).onTape.put(e, rt.now() + ON_TAPE);
        Tags.show(e, K_TAPE, "ON TAPE " + BatchAUtil.secs(ON_TAPE), 0xFFC79CFF, 15);
    }

    /**
     * Chooses a target for Replay or Death Mask: ON TAPE entities first, with
     * BatchAUtil.findTarget as the fallback.
     */
    static class_1309 pick(StandRuntime rt, double range) {
        State s = (State) rt.st();
        class_243 eye = rt.p.method_33571();
        class_1309 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1309 e : s.onTape.keySet()) {
            // Skips expired marks and entities in another level.
            if (!onTape(rt, e) || e.method_37908() != rt.p.method_37908())
                continue;
            // Marked targets get 4 blocks of slack beyond the move's range.
            if (e.method_5739(rt.p) > range + 4)
                continue;
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            // Angle in degrees between the eye-to-center vector and the look direction; the dot
            // product is clamped to [-1, 1] so that rounding can never push acos outside its
            // domain and return NaN.
            double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(rt.look())))));
            if (ang > 60)
                continue;
            // The score adds degrees to blocks: a target 10 degrees off at 8 blocks scores 18 and
            // beats one 30 degrees off at 3 blocks, which scores 33.
            double score = ang + to.method_1033();
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best != null ? best : BatchAUtil.findTarget(rt, range, 35);
    }

    // ---- replay ----

    static void startReplay(StandRuntime rt, class_1309 target, int back, boolean death) {
        State s = (State) rt.st();
        int now = rt.now();
        // Ends any running replay first, so at most one figure exists.
        stopReplay(rt);
        Track tr = s.tape.get(target);
        // With no recording, seeds a one-frame track at the target's current spot. playT then
        // equals now and behind is 0, so the replay either catches them from tick 10 on or gives
        // up about 11 ticks in.
        if (tr == null || tr.frames.isEmpty()) {
            tr = new Track();
            tr.frames.addLast(new Frame(target.method_19538(), target.method_36454(), now));
            tr.lastSeen = now;
            s.tape.put(target, tr);
        }
        s.subject = target;
        s.death = death;
        // The rewind point is `back` ticks ago but never earlier than the oldest kept frame; for
        // example, now = 1000 with frames from 950 and back = 100 gives playT = 950.
        s.playT = Math.max(tr.frames.peekFirst().tick(), now - back);
        s.replayStart = now;
        // A fresh replay has no Skip Ahead, no stall, no hits, and has not yet caught up.
        s.ffUntil = 0;
        s.pauseUntil = 0;
        s.hits = 0;
        s.caughtUpAt = -1;
        Frame f0 = frameAt(tr, s.playT);
        // The figure's hit callback sends blows on it to replayStruck.
        s.fig = BatchAUtil.body(rt, f0.pos(), FIG_KIND, 1.0f, true, (by, amount, fire) -> replayStruck(rt, by));
        // Takes the target's likeness only when the target is a class_1657; otherwise it passes
        // null.
        s.fig.wearLikeness(target instanceof class_1657 ? target : null);
        BatchAUtil.place(s.fig, f0.pos(), f0.yaw());
        rt.level().method_14199(TAPE, f0.pos().field_1352, f0.pos().field_1351 + 1, f0.pos().field_1350, 20, 0.3, 0.6, 0.3, 0.02);
        rt.soundAt(f0.pos(), class_3417.field_14891, 1f, 1.8f);
        BatchAUtil.tell(target, (death ? "Moody Blues is rewinding you to cast your face" : "Moody Blues is replaying you")
                + " - it walks your steps until it catches you. Hit it, or hit its user!");
    }

    /**
     * Removes the figure if one exists and always resets subject and the kit root; Replay.end,
     * DeathMask.end and every exit path in replayTick call it.
     */
    static void stopReplay(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.fig != null) {
            Tags.clear(s.fig, K_REPLAY);
            class_243 p = s.fig.method_19538();
            rt.level().method_14199(TAPE, p.field_1352, p.field_1351 + 1, p.field_1350, 10, 0.3, 0.6, 0.3, 0.02);
            BatchAUtil.remove(s.fig);
        }
        s.fig = null;
        s.subject = null;
        // Lifts the root set by the replay moves so the user can move again.
        rt.status().kitRoot = false;
    }

    /** Hits on the replay stall it and chip the user; the third breaks it. */
    static void replayStruck(StandRuntime rt, class_1309 by) {
        State s = (State) rt.st();
        int now = rt.now();
        // Ignores blows after the replay has ended and blows within 4 ticks of the last counted
        // one, so a flurry counts at most once per 4 ticks.
        if (s.fig == null || now - s.lastStruck < 4)
            return;
        s.lastStruck = now;
        s.hits++;
        // Freezes playT for 10 ticks, because replayTick does not advance it until pauseUntil.
        s.pauseUntil = now + 10;
        class_243 p = s.fig.method_19538();
        rt.soundAt(p, class_3417.field_19344, 0.8f, 1.8f);
        rt.level().method_14199(SCREEN, p.field_1352, p.field_1351 + 1, p.field_1350, 10, 0.3, 0.6, 0.3, 0.05);
        // On the third counted blow, ends the running Replay or Death Mask action, removes the
        // figure, and hits the user for 1.0 with 10 stun from the figure's spot.
        if (s.hits >= 3) {
            Tags.show(s.fig, K_RES, "TAPE BROKEN", 0xFFF0F0F0, 20);
            if (rt.action instanceof Replay || rt.action instanceof DeathMask)
                StandManager.endAction(rt, true);
            stopReplay(rt);
            // The striker is the attacker and the user is the victim, so blows on the tape hurt
            // the user.
            Hit back = Hit.of(by, rt.p, 1.0f).stun(10).flags(128);
            back.origin = p;
            Combat.hit(BatchAUtil.safe(back));
            return;
        }
        Tags.show(s.fig, K_REPLAY, "TAPE DAMAGED " + s.hits + "/3", 0xFFF0F0F0, 10);
        // Blows 1 and 2 only chip the user for 0.5, with no stun.
        Hit chip = Hit.of(by, rt.p, 0.5f).flags(128);
        chip.origin = p;
        Combat.hit(BatchAUtil.safe(chip));
    }

    /** The shared replay behavior. Returns true while it continues; dissolves at the end or when it catches its subject. */
    static boolean replayTick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_1309 e = s.subject;
        Track tr = e == null ? null : s.tape.get(e);
        // The replay ends when the subject dies or leaves, the figure is removed, or the track is
        // gone (record() can drop it every 20 ticks).
        if (!BatchAUtil.alive(e, rt) || s.fig == null || s.fig.method_31481() || tr == null || tr.frames.isEmpty()) {
            stopReplay(rt);
            return false;
        }
        // Set again every tick so the user stays rooted for the whole replay.
        rt.status().kitRoot = true;
        if (now >= s.pauseUntil) {
            // Ticks of tape per tick: 6 for Death Mask, 5 during Skip Ahead, otherwise 2.5. From
            // 40 behind, Skip Ahead closes the gap by 4 per tick instead of 1.5.
            double speed = s.death ? 6.0 : (now < s.ffUntil ? 5.0 : REPLAY_SPEED);
            // Capped at now, so the figure never runs ahead of the subject's latest recorded step.
            s.playT = Math.min(now, s.playT + speed);
        }
        Frame f = frameAt(tr, s.playT);
        BatchAUtil.place(s.fig, f.pos(), f.yaw());
        int behind = (int) Math.max(0, now - s.playT);
        // The label refreshes every 4 ticks and the particles every 2.
        if (now % 4 == 0)
            Tags.show(s.fig, K_REPLAY, (s.death ? "DEATH MASK -" : "REPLAY -") + BatchAUtil.secs(behind), s.death ? 0xFFFF5A5A : 0xFFC79CFF, 8);
        if (now % 2 == 0)
            rt.level().method_14199(s.death ? BLOOD : TAPE, f.pos().field_1352, f.pos().field_1351 + 0.1, f.pos().field_1350, 2, 0.2, 0.02, 0.2, 0);
        // Normal replays give intel on the subject and reveal them every 20 ticks; Death Mask does
        // neither.
        if (!s.death && now % 20 == 0) {
            BatchAUtil.intel(rt, e, 25);
            Net.reveal(rt.p, List.of(e), 22);
        }
        // Caught up: the figure now stands on the subject's latest recorded frame.
        if (behind <= 1) {
            // Only the first catch-up tick is kept; later ticks leave it unchanged, even after a
            // stall has let the lag grow again.
            if (s.caughtUpAt < 0)
                s.caughtUpAt = now;
            class_243 d = e.method_19538().method_1020(s.fig.method_19538());
            // A catch needs at least 10 ticks since the start, less than 1.8 blocks of horizontal
            // distance and less than 2.2 blocks of vertical distance.
            if (now - s.replayStart >= 10 && new class_243(d.field_1352, 0, d.field_1350).method_1033() < 1.8
                    && Math.abs(d.field_1351) < 2.2) {
                caught(rt, e);
                stopReplay(rt);
                return false;
            }
            if (now - s.caughtUpAt > 10) { // caught up to the present but not to them: give up
                rt.deny("The tape ran out");
                stopReplay(rt);
                return false;
            }
        }
        if (now - s.replayStart > 140) { // a stalled replay can't loop forever
            stopReplay(rt);
            return false;
        }
        return true;
    }

    /**
     * Applies the catch to e at the figure's spot; the Death Mask branch casts the face, and the
     * normal branch roots and marks the victim.
     */
    static void caught(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        int now = rt.now();
        class_243 at = s.fig.method_19538();
        if (s.death) {
            Hit h = Hit.of(rt.p, e, 4f).stun(14).push(0.4).flags(112);
            h.origin = at;
            // The effects apply only when the hit landed and was not perfectly guarded.
            if (Combat.hit(BatchAUtil.safe(h)) && !h.perfectGuarded) {
                // Ends any earlier cast, so only one face is on record at a time.
                clearMask(rt);
                s.masked = e;
                // The cast lasts 160 ticks, and its blow replays 20 ticks after the catch at the
                // spot where the victim stood.
                s.maskUntil = now + 160;
                s.maskAt = e.method_19538();
                s.maskEchoAt = now + 20;
                // Applies one status effect for the same 160 ticks as the cast and strips another;
                // clearMask removes the first one again.
                e.method_6092(new class_1293(class_1294.field_5912, 160, 0, false, false));
                e.method_6016(class_1294.field_5905);
                // Face piece placed just above the floor at the cast; piece may return null, and
                // then the cast runs without it while the labels that need it are skipped.
                class_8113 face = BatchAUtil.piece(rt.level(), class_2246.field_10360.method_9564(), s.maskAt.method_1031(-0.25, 0.01, -0.3),
                        0.5f, 0.12f, 0.6f);
                if (face != null)
                    s.maskPic.add(face);
                Tags.show(e, K_MASK, "FACE ON RECORD 8.0s", 0xFFFF5A5A, 15);
                BatchAUtil.tell(e, "Your face is on record: you glow, and you can't hide from " + rt.p.method_5477().getString());
                rt.soundAt(at, class_3417.field_14833, 1f, 0.6f);
                rt.level().method_14199(BLOOD, e.method_23317(), e.method_23318() + 1, e.method_23321(), 30, 0.3, 0.6, 0.3, 0.05);
            }
            return;
        }
        Hit h = Hit.of(rt.p, e, CATCH_DMG).stun(10).flags(160);
        h.origin = at;
        if (Combat.hit(BatchAUtil.safe(h)) && !h.perfectGuarded) {
            // Roots e for 24 ticks and remembers it, so onRemove can end this root early.
            Status.of(e).root(now, 24);
            s.rooted = e;
            s.rootedUntil = now + 24;
            // A catch puts the victim ON TAPE, so the next Replay on them costs 15.
            mark(rt, e);
            Tags.show(e, K_RES, "CAUGHT ON TAPE", 0xFFC79CFF, 24);
            rt.soundAt(at, class_3417.field_14703, 1.2f, 1.6f);
            rt.level().method_14199(TAPE, e.method_23317(), e.method_23318() + 1, e.method_23321(), 24, 0.3, 0.6, 0.3, 0.05);
        }
    }

    /**
     * Undoes the cast by removing the effect, the label and the face piece and resetting the cast
     * fields; maskUntil is left as it is and goes unread while masked is null.
     */
    static void clearMask(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.masked != null) {
            s.masked.method_6016(class_1294.field_5912);
            Tags.clear(s.masked, K_MASK);
        }
        if (!s.maskPic.isEmpty())
            Tags.clear(s.maskPic.get(0), K_ECHO);
        SceneDressing.remove(s.maskPic);
        s.masked = null;
        s.maskEchoAt = -1;
        s.maskAt = null;
    }

    /**
     * Removes the decoy body and empties its loop; tick() and decoyStruck both end the decoy here.
     */
    static void removeDecoy(StandRuntime rt) {
        State s = (State) rt.st();
        BatchAUtil.remove(s.decoy);
        s.decoy = null;
        s.loop.clear();
    }

    /**
     * Reached through the decoy's hit callback; one strike removes the decoy.
     */
    static void decoyStruck(StandRuntime rt, class_1309 by) {
        State s = (State) rt.st();
        if (s.decoy == null)
            return;
        class_243 p = s.decoy.method_19538();
        Tags.show(by, K_RES, "IT WAS MOODY BLUES", 0xFFC79CFF, 25);
        // Only strikers within 4.5 blocks are punched back, but every striker is labeled, marked
        // ON TAPE and gives 15 Tape.
        if (by.method_5739(s.decoy) < 4.5) {
            Hit h = Hit.of(rt.p, by, 1.5f).stun(12).push(0.8).flags(1);
            h.origin = p;
            Combat.hit(BatchAUtil.safe(h));
        }
        mark(rt, by);
        rt.addResource(15f);
        rt.soundAt(p, class_3417.field_14941, 1.2f, 1.2f);
        rt.level().method_14199(TAPE, p.field_1352, p.field_1351 + 1, p.field_1350, 20, 0.3, 0.6, 0.3, 0.05);
        removeDecoy(rt);
    }

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();
        // Recording runs first each tick, so the code below sees this tick's frame.
        record(rt, s, now);
        // Passive Tape gain happens only while no replay runs: 0.06 per visible non-teammate
        // fighter within 16 blocks, counting at most 2, times 1.5 when not summoned. Two foes
        // while unsummoned give 0.06 * 2 * 1.5 = 0.18 per tick.
        if (s.fig == null) {
            int n = 0;
            for (class_1309 e : Hitbox.sphere(level, rt.p, rt.p.method_19538(), 16)) {
                if (n >= 2)
                    break;
                if (BatchAUtil.fighter(e) && !BatchAUtil.teammate(rt, e) && Hitbox.los(level, rt.p.method_33571(), e.method_33571(), rt.p))
                    n++;
            }
            if (n > 0)
                rt.addResource(0.06f * n * (rt.summoned ? 1f : 1.5f));
        }
        // expire / maintain tape brands
        Iterator<Map.Entry<class_1309, Integer>> it = s.onTape.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1309, Integer> en = it.next();
            // Ticks left on the mark; at expiry or death the tag is cleared and the entry dropped,
            // otherwise the label refreshes every 10 ticks.
            int left = en.getValue() - now;
            if (left <= 0 || !en.getKey().method_5805()) {
                Tags.clear(en.getKey(), K_TAPE);
                it.remove();
            } else if (left % 10 == 0)
                Tags.show(en.getKey(), K_TAPE, "ON TAPE " + BatchAUtil.secs(left), 0xFFC79CFF, 15);
        }
        // Replay Punch echo set by ReplayPunch on its swing; echoAt below 0 means none is pending.
        if (s.echoAt >= 0) {
            class_243 start = s.echoFrom;
            // The echo line runs 3.2 blocks from the swing point, the punch's reach.
            class_243 end = s.echoFrom.method_1019(s.echoDir.method_1021(3.2));
            if (now < s.echoAt) {
                // Before it fires: 4 dots along the line every 2 ticks, and a countdown label
                // every 4 ticks.
                if (now % 2 == 0)
                    for (int i = 1; i <= 4; i++) {
                        class_243 q = start.method_35590(end, i / 4.0);
                        level.method_14199(TAPE, q.field_1352, q.field_1351, q.field_1350, 1, 0.02, 0.02, 0.02, 0);
                    }
                if (now % 4 == 0 && !s.echoMark.isEmpty())
                    Tags.show(s.echoMark.get(0), K_ECHO, "REPLAY " + BatchAUtil.secs(s.echoAt - now), 0xFFC79CFF, 6);
            } else {
                // On the echo tick, hits everyone in the capsule (3.2 long, 0.7 wide) once for
                // 1.8, then removes the mark and sets echoAt back to -1 so the echo fires only
                // once.
                for (class_1309 e : Hitbox.capsule(level, rt.p, start, s.echoDir, 3.2, 0.7)) {
                    Hit h = Hit.of(rt.p, e, 1.8f).stun(8).push(0.6).flags(2049);
                    h.origin = start;
                    if (Combat.hit(BatchAUtil.safe(h)))
                        Tags.show(e, K_RES, "REPLAYED", 0xFFC79CFF, 15);
                }
                for (int i = 1; i <= 8; i++) {
                    class_243 q = start.method_35590(end, i / 8.0);
                    level.method_14199(SCREEN, q.field_1352, q.field_1351, q.field_1350, 2, 0.05, 0.05, 0.05, 0.01);
                }
                rt.soundAt(start, class_3417.field_14840, 1f, 0.7f);
                if (!s.echoMark.isEmpty())
                    Tags.clear(s.echoMark.get(0), K_ECHO);
                SceneDressing.remove(s.echoMark);
                s.echoAt = -1;
            }
        }
        // The decoy runs until decoyUntil or until its body is removed.
        if (s.decoy != null) {
            if (now < s.decoyUntil && !s.decoy.method_31481()) {
                // With no frames (no recorded track) or no anchor, the decoy stands still.
                if (!s.loop.isEmpty() && s.decoyAnchor != null) {
                    int n = s.loop.size();
                    // Ticks since the decoy appeared (decoyUntil - 96), folded into a
                    // back-and-forth index. With n = 30: k = 5 gives frame 5, k = 31 gives frame
                    // 28, and k = 59 gives frame 0.
                    int k = (now - (s.decoyUntil - 96)) % (2 * n);
                    int i = k < n ? k : (2 * n - 1 - k); // ping-pong so the loop never jumps
                    Frame last = s.loop.get(n - 1), f = s.loop.get(Math.max(0, Math.min(n - 1, i)));
                    // Frames are placed relative to the newest one, which lands on the anchor, so
                    // the loop replays the user's motion around the spot they left.
                    BatchAUtil.place(s.decoy, s.decoyAnchor.method_1019(f.pos().method_1020(last.pos())), f.yaw());
                }
            } else
                removeDecoy(rt);
        }
        // Every 10 ticks, drops Rewind Scene reveals that have ended or whose entity died, and
        // reveals the rest to the user.
        if (!s.revealed.isEmpty() && now % 10 == 0) {
            s.revealed.entrySet().removeIf(en -> now >= en.getValue() || !BatchAUtil.alive(en.getKey(), rt));
            if (!s.revealed.isEmpty())
                Net.reveal(rt.p, new ArrayList<>(s.revealed.keySet()), 14);
        }
        // Death Mask cast upkeep: ends on timeout or the victim's death, otherwise reveals the
        // victim and refreshes the label every 10 ticks.
        if (s.masked != null) {
            class_1309 m = s.masked;
            if (now >= s.maskUntil || !BatchAUtil.alive(m, rt))
                clearMask(rt);
            else {
                if (now % 10 == 0) {
                    Net.reveal(rt.p, List.of(m), 14);
                    Tags.show(m, K_MASK, "FACE ON RECORD " + BatchAUtil.secs(s.maskUntil - now), 0xFFFF5A5A, 15);
                }
                // The replayed blow happens once; maskEchoAt becomes -1 after it fires.
                if (s.maskEchoAt >= 0 && s.maskAt != null) {
                    if (now < s.maskEchoAt) {
                        if (now % 4 == 0 && !s.maskPic.isEmpty())
                            Tags.show(s.maskPic.get(0), K_ECHO, "REPLAY " + BatchAUtil.secs(s.maskEchoAt - now), 0xFFFF5A5A, 6);
                        if (now % 2 == 0)
                            level.method_14199(BLOOD, s.maskAt.field_1352, s.maskAt.field_1351 + 0.1, s.maskAt.field_1350, 3, 0.6, 0.02, 0.6, 0);
                    } else {
                        // Hits each fighter within 1.8 of a point 0.9 above the cast spot for 3,
                        // not only the masked victim.
                        for (class_1309 e : Hitbox.sphere(level, rt.p, s.maskAt.method_1031(0, 0.9, 0), 1.8)) {
                            if (!BatchAUtil.fighter(e))
                                continue;
                            Hit h = Hit.of(rt.p, e, 3f).stun(10).flags(80);
                            h.origin = s.maskAt;
                            if (Combat.hit(BatchAUtil.safe(h)))
                                Tags.show(e, K_RES, "THE BLOW, REPLAYED", 0xFFFF5A5A, 20);
                        }
                        level.method_14199(BLOOD, s.maskAt.field_1352, s.maskAt.field_1351 + 1, s.maskAt.field_1350, 25, 0.5, 0.6, 0.5, 0.05);
                        rt.soundAt(s.maskAt, class_3417.field_14999, 1.2f, 0.6f);
                        if (!s.maskPic.isEmpty())
                            Tags.clear(s.maskPic.get(0), K_ECHO);
                        s.maskEchoAt = -1;
                    }
                }
            }
        }
        // Forgets the rooted entity once its root time has passed.
        if (s.rooted != null && now >= s.rootedUntil)
            s.rooted = null;
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Each hit dealt gives 6 Tape unless it carries flag 64, 4096 or 128.
        if (!hit.has(64) && !hit.has(4096) && !hit.has(128))
            rt.addResource(6f);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        // Counters only while Rewind Step is the action, inside its window, and only hits without
        // flag 32, 64 or 4096.
        if (rt.action instanceof RewindStep && now < s.counterUntil && !hit.has(32) && !hit.has(64)
                && !hit.has(4096)) {
            // Closes the window, so only the first qualifying hit is countered.
            s.counterUntil = 0;
            // The flag keeps Rewind Step running to tick 13 and skips its whiff recovery.
            ActionData.of(rt).flag = true;
            // Halves this hit in place and removes its knockback.
            hit.damage *= 0.5f;
            hit.push = 0;
            class_243 from = hit.origin;
            // The rewind runs one tick later, after the hit resolves, and only if the user is
            // still alive; the hit's origin gives the direction to step away from.
            rt.schedule(1, () -> {
                if (rt.p.method_5805())
                    rewindSelf(rt, from);
            });
            rt.sound(class_3417.field_19344, 1f, 1.9f);
        }
        return false;
    }

    /**
     * Moves the user to where they stood 15 ticks ago if that spot qualifies, else steps them back
     * up to 2 blocks.
     */
    static void rewindSelf(StandRuntime rt, class_243 from) {
        State s = (State) rt.st();
        class_3218 level = rt.level();
        class_243 me = rt.p.method_19538();
        Track tr = s.tape.get(rt.p);
        level.method_14199(TAPE, me.field_1352, me.field_1351 + 0.1, me.field_1350, 14, 0.5, 0.05, 0.5, 0.02);
        if (tr != null && !tr.frames.isEmpty()) {
            // Frame from 15 ticks ago, or the oldest kept frame if the track is younger than that.
            class_243 to = frameAt(tr, rt.now() - 15).pos();
            // Requires a move of more than 0.8 and at most 6 blocks, free space for the user's
            // box, a pass from BatchAUtil.safeAt, and a sightline at 1 block up.
            if (to.method_1022(me) > 0.8 && to.method_1022(me) <= 6 && level.method_8587(rt.p, BatchAUtil.boxAt(rt.p, to))
                    && BatchAUtil.safeAt(level, to) && Hitbox.los(level, me.method_1031(0, 1, 0), to.method_1031(0, 1, 0), rt.p)) {
                BatchAUtil.place(rt.p, to);
                Tags.show(rt.p, K_RES, "REWOUND", 0xFFC79CFF, 15);
                return;
            }
        }
        // no usable tape frame: step back away from the blow (else away from the facing)
        class_243 away = me.method_1020(from != null ? from : me.method_1019(rt.flatLook()));
        away = new class_243(away.field_1352, 0, away.field_1350);
        // A blow from straight above or below leaves almost no horizontal part, so the user steps
        // opposite their facing instead.
        away = away.method_1027() < 1e-4 ? rt.flatLook().method_1021(-1) : away.method_1029();
        // Tries 2.0, 1.5 and 1.0 blocks; if none has room and passes safeAt, the user stays put.
        for (double d = 2.0; d >= 1.0; d -= 0.5) {
            class_243 to = me.method_1019(away.method_1021(d));
            if (level.method_8587(rt.p, BatchAUtil.boxAt(rt.p, to)) && BatchAUtil.safeAt(level, to)) {
                BatchAUtil.place(rt.p, to);
                return;
            }
        }
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        // Tears down every effect of this kit: replay, root, marks, echo, decoy, reveals, cast and
        // tape.
        stopReplay(rt);
        if (s.rooted != null) {
            Status st = Status.peek(s.rooted);
            // The root is cut only if it is still running and ends no later than the one this kit
            // set, so a longer root from another source survives.
            if (st != null && st.rootUntil > now && st.rootUntil <= s.rootedUntil)
                st.rootUntil = now;
            s.rooted = null;
        }
        for (class_1309 e : s.onTape.keySet())
            Tags.clear(e, K_TAPE);
        s.onTape.clear();
        if (!s.echoMark.isEmpty())
            Tags.clear(s.echoMark.get(0), K_ECHO);
        SceneDressing.remove(s.echoMark);
        s.echoAt = -1;
        removeDecoy(rt);
        s.revealed.clear();
        clearMask(rt);
        s.tape.clear();
        s.counterUntil = 0;
    }

    // -------- moves --------

    static final class ReplayPunch extends Move {
        ReplayPunch() {
            super("Replay Punch", 90);
            stamina = 8;
            info = "7-tick windup, 3.2 reach: 3.2 dmg, 14 stun. 0.6 s later the punch is replayed exactly where it was thrown (REPLAY over the"
                    + " spot): 1.8 dmg, 8 stun to anyone in that line. Whiff = 12 recovery (the replay still comes). When: Throw it where"
                    + " they'll walk back through";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // 7-tick windup; the swing lands on tick 7.
            rt.anim(3);
            rt.windup(7);
            rt.sound(class_3417.field_14706, 0.8f, 0.7f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 7) {
                rt.anim(4);
                State s = (State) rt.st();
                // The swing line starts at rt.origin() and follows the look vector; the echo
                // reuses both.
                class_243 from = rt.origin(), dir = rt.look();
                List<class_1309> hit = Hitbox.capsule(rt.level(), rt.p, from, dir, 3.2, 0.7);
                for (class_1309 e : hit)
                    Combat.hit(BatchAUtil.safe(Hit.of(rt.p, e, 3.2f).stun(14).push(1.2).flags(1)));
                rt.sound(hit.isEmpty() ? class_3417.field_14914 : class_3417.field_15016, 1f, 0.9f);
                // A whiff adds 12 recovery, but the echo is still set below.
                if (hit.isEmpty())
                    rt.recover(12);
                // A new punch replaces any echo still pending.
                if (!s.echoMark.isEmpty())
                    Tags.clear(s.echoMark.get(0), K_ECHO);
                SceneDressing.remove(s.echoMark);
                s.echoFrom = from;
                s.echoDir = dir;
                // The echo fires in tick() 12 ticks later.
                s.echoAt = rt.now() + 12;
                // Tiny block piece at the middle of the line that carries the echo's label.
                class_8113 mark = BatchAUtil.piece(rt.level(), class_2246.field_10124.method_9564(),
                        from.method_1019(dir.method_1021(1.6)), 0.01f, 0.01f, 0.01f);
                if (mark != null)
                    s.echoMark.add(mark);
            }
            // The move lasts 14 ticks.
            return t < 14;
        }
    }

    static final class Replay extends Move {
        Replay() {
            super("Replay", 140);
            stamina = 8;
            // start() spends 15 or 30 itself once the target is known.
            resourceCost = 15;
            info = "30 Tape (15 on someone ON TAPE), a foe in front within 20: Moody Blues becomes them as they were 2 s ago and walks their"
                    + " exact steps at 2.5x speed (REPLAY -1.6s over it) - where they ran doesn't matter. You stand still meanwhile (any stun"
                    + " ends it), and see their cooldowns and outline. When it catches up (at least 0.5 s in, within 1.8): 2.5 dmg through"
                    + " guard, rooted 1.2 s (Resolve Burst breaks it), ON TAPE 5 s. Blows on the replay stall it 0.5 s (and chip you 0.5); the"
                    + " third breaks it. Z again: Skip Ahead (10 Tape) - 0.5 s at 5x. When: Replay someone who backs off or runs: the replay"
                    + " walks their steps";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            // Outside a running Replay with a figure, the press is not taken here.
            if (!(rt.action instanceof Replay) || s.fig == null)
                return false;
            int now = rt.now();
            if (now < s.ffUntil)
                return true;
            if (!rt.spendResource(10f)) {
                rt.deny("Skip Ahead needs 10 Tape");
                return true;
            }
            s.ffUntil = now + 10;
            rt.sound(class_3417.field_14891, 0.8f, 2.0f);
            return true;
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 15f) {
                rt.deny("Needs 30 Tape (15 on someone on tape)");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(7);
            // Target within 20 blocks, ON TAPE entities first.
            class_1309 e = pick(rt, 20);
            if (e == null) {
                rt.deny("No one on tape in front");
                // On a miss: a short cooldown and recovery, with no Tape spent.
                rt.setCooldown(Slot.SIGNATURE, 20);
                rt.recover(8);
                return false;
            }
            int cost = onTape(rt, e) ? 15 : 30;
            if (!rt.spendResource(cost)) {
                rt.deny("Needs " + cost + " Tape");
                rt.setCooldown(Slot.SIGNATURE, 10);
                return false;
            }
            // Rewinds 40 ticks as a normal, non-Death Mask replay.
            startReplay(rt, e, REPLAY_BACK, false);
            rt.status().kitRoot = true;
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // The move ends when replayTick reports the replay over.
            return replayTick(rt);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // Every end, interrupted or not, removes the figure.
            stopReplay(rt);
        }

        @Override
        public String label(int hudFlags) {
            // Shows "Skip Ahead" while the figure exists (HUD bit 1).
            return (hudFlags & 1) != 0 ? "Skip Ahead" : name;
        }

        @Override
        public boolean hudUsable(int hudFlags) {
            return true;
        }
    }

    static final class RewindScene extends Move {
        RewindScene() {
            super("Rewind Scene", 160);
            stamina = 6;
            resourceCost = 20;
            info = "20 Tape: replay the spot you aim at (16 blocks) over the last 5 s - everyone who passed within 4 blocks of it is shown to"
                    + " you through walls for 5 s (with how long ago) and goes ON TAPE (a Replay on them costs 15), and you read the nearest"
                    + " one's cooldowns. Nobody passed: no Tape spent, 1 s cooldown. When: Rewind the spot they hid behind, or rewind them"
                    + " onto tape before a Replay";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 20f) {
                rt.deny("Needs 20 Tape");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            int now = rt.now();
            class_3218 level = rt.level();
            // Aim point on the floor up to 16 blocks away.
            class_243 c = BatchAUtil.aimFloor(rt, 16, 6);
            rt.anim(7);
            List<class_1309> seen = new ArrayList<>();
            class_1309 nearest = null;
            double nd = Double.MAX_VALUE;
            for (Map.Entry<class_1309, Track> en : s.tape.entrySet()) {
                class_1309 e = en.getKey();
                // The user, dead entities and teammates are never listed.
                if (e == rt.p || !BatchAUtil.alive(e, rt) || BatchAUtil.teammate(rt, e))
                    continue;
                Frame when = null;
                for (Frame f : en.getValue().frames) // frames run oldest->newest: take the FIRST one inside the window
                    if (now - f.tick() <= 100 && f.pos().method_1022(c) <= 4) {
                        when = f;
                        break;
                    }
                if (when == null)
                    continue;
                seen.add(e);
                // The reveal lasts 100 ticks; tick() renews it every 10 ticks until then.
                s.revealed.put(e, now + 100);
                mark(rt, e);
                Tags.showTo(rt.p, e, K_SCENE, "WAS THERE -" + BatchAUtil.secs(now - when.tick()), 0xFFC79CFF, 100);
                // Trail of that entity's last 100 ticks: one particle for each frame whose tick is
                // divisible by 3, sent through the call that takes the user.
                for (Frame f : en.getValue().frames)
                    if (now - f.tick() <= 100 && f.tick() % 3 == 0)
                        level.method_14166(rt.p, TAPE, true, f.pos().field_1352, f.pos().field_1351 + 0.2, f.pos().field_1350, 1, 0, 0, 0, 0);
                // Nearest by distance to the user, not to the aim point.
                double d = e.method_5739(rt.p);
                if (d < nd) {
                    nd = d;
                    nearest = e;
                }
            }
            level.method_14199(SCREEN, c.field_1352, c.field_1351 + 0.2, c.field_1350, 20, 2.0, 0.1, 2.0, 0.0);
            // If nobody passed, the Tape is kept and a short cooldown applies.
            if (seen.isEmpty()) {
                rt.deny("Nothing happened here");
                rt.setCooldown(Slot.SPECIAL_1, 20);
                rt.recover(6);
                return false;
            }
            // Charged only once someone was found.
            rt.spendResource(20f);
            Net.reveal(rt.p, seen, 14);
            if (nearest != null)
                BatchAUtil.intel(rt, nearest, 60);
            rt.soundAt(c, class_3417.field_14891, 1.2f, 1.4f);
            // Reports the count; the move ends at once on either path.
            rt.deny("Rewound: " + seen.size() + " on tape");
            return false;
        }
    }

    static final class Disguise extends Move {
        Disguise() {
            super("Disguise", 200);
            stamina = 8;
            info = "Moody Blues becomes you where you stand and plays back your last 1.5 s on a loop for 5 s, while you slip 3 blocks aside."
                    + " Whoever strikes it: IT WAS MOODY BLUES - punched back if within 4.5 (1.5 dmg, 12 stun), ON TAPE 5 s, +15 Tape. When:"
                    + " Slip a rush: they strike the decoy";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            int now = rt.now();
            removeDecoy(rt);
            class_243 at = rt.p.method_19538();
            float yaw = rt.p.method_36454();
            // Copies the user's frames from the last 30 ticks now, before the slip adds new ones.
            List<Frame> loop = new ArrayList<>();
            Track tr = s.tape.get(rt.p);
            if (tr != null)
                for (Frame f : tr.frames)
                    if (now - f.tick() <= 30)
                        loop.add(f);
            rt.schedule(4, () -> { // the decoy appears a moment later, on the spot the user left
                State st = (State) rt.st();
                if (!rt.p.method_5805())
                    return;
                // Replaces any decoy made in the meantime.
                removeDecoy(rt);
                st.decoy = BatchAUtil.body(rt, at, 0, 1.0f, true, (by, amount, fire) -> decoyStruck(rt, by));
                BatchAUtil.place(st.decoy, at, yaw);
                st.decoyAnchor = at;
                // The decoy lives 96 ticks; tick() counts its loop from decoyUntil - 96.
                st.decoyUntil = rt.now() + 96;
                st.loop.clear();
                st.loop.addAll(loop);
                rt.level().method_14199(TAPE, at.field_1352, at.field_1351 + 0.1, at.field_1350, 12, 0.4, 0.05, 0.4, 0.01);
            });
            // Slip sideways, toward the side you are moving (right of facing when standing still).
            class_243 f = rt.flatLook();
            // Horizontal direction perpendicular to the facing.
            class_243 side = new class_243(-f.field_1350, 0, f.field_1352);
            class_243 mv = rt.moveVec != null ? rt.moveVec : class_243.field_1353;
            // Flipped when movement input points to the other side; with no input the dot product
            // is 0 and the side stays as it is.
            if (mv.method_1026(side) < 0)
                side = side.method_1021(-1);
            // Sideways push of 0.75 with a small hop.
            rt.velocity(new class_243(side.field_1352 * 0.75, 0.25, side.field_1350 * 0.75));
            rt.anim(20);
            rt.sound(class_3417.field_14738, 0.8f, 1.4f);
            // Instant move: returns false once everything is set up.
            return false;
        }
    }

    static final class RewindStep extends Move {
        RewindStep() {
            super("Rewind Step", 120);
            info = "10-tick window: the next hit (not binds or ultimates) deals half with no knockback, and you rewind to where you stood 0.75 s"
                    + " ago (if safe and in sight, up to 6 blocks; else 2 blocks back). Whiff = 14 recovery. When: Press it as a blow comes in";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).counterUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15045, 1.2f, 1.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t <= 10 && t % 3 == 0) {
                class_243 at = rt.p.method_19538();
                rt.level().method_14199(TAPE, at.field_1352, at.field_1351 + 0.1, at.field_1350, 4, 0.5, 0.02, 0.5, 0);
            }
            // If no hit was caught in the window, 14 ticks of recovery follow.
            if (t == 11 && !d.flag)
                rt.recover(14);
            // Runs through tick 10, or through tick 13 after a counter.
            return t <= 10 || (d.flag && t < 14);
        }

        /**
         * Clears the window on every end, interrupted or not.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).counterUntil = 0;
        }
    }

    static final class FastForward extends Move {
        FastForward() {
            super("Fast Forward", 70);
            stamina = 10;
            info = "A fast-forwarded dash, about 6 blocks the way you face";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.motion(1, class_243.field_1353, 1.4, 5);
            rt.anim(20);
            rt.sound(class_3417.field_14891, 0.7f, 2.0f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            class_243 at = rt.p.method_19538();
            rt.level().method_14199(TAPE, at.field_1352, at.field_1351 + 0.3, at.field_1350, 3, 0.2, 0.3, 0.2, 0);
            // The dash lasts 5 ticks and trails particles each tick.
            return t < 5;
        }
    }

    static final class DeathMask extends Move {
        DeathMask() {
            super("Death Mask", 800);
            resourceCost = 60;
            info = "60 Tape, 12 ticks kneeling still, then a foe within 24 (ON TAPE first) is rewound 5 s and replayed at 6x (DEATH MASK -s"
                    + " over it; you stay still, any stun ends it). When it catches them: 4 dmg (unblockable), 14 stun, and their face is cast"
                    + " - FACE ON RECORD 8 s: invisibility stripped on the catch, they glow (even invisible), and you see them through walls."
                    + " 1 s later the blow replays on the cast: 3 more to whoever stands on it. Nobody: 2 s cooldown. When: Use it on a runner"
                    + " who is ON TAPE";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60f) {
                rt.deny("Needs 60 Tape");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(7);
            rt.windup(12);
            // Rooted through the kneel; replayTick keeps the root afterward.
            rt.status().kitRoot = true;
            rt.sound(class_3417.field_14703, 1.4f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Kneel, ticks 0 to 11: keeps the root, and every other tick draws six particles on a
            // 1.4-block circle that turns 0.5 rad per tick; at t = 2 they sit at -1 rad plus each
            // multiple of 60 degrees.
            if (t < 12) {
                rt.status().kitRoot = true;
                if (t % 2 == 0) {
                    class_243 at = rt.p.method_19538();
                    for (int i = 0; i < 6; i++) {
                        double a = -t * 0.5 + i * Math.PI / 3;
                        rt.level().method_14199(BLOOD, at.field_1352 + Math.cos(a) * 1.4, at.field_1351 + 0.1, at.field_1350 + Math.sin(a) * 1.4, 1, 0,
                                0, 0, 0);
                    }
                }
                return true;
            }
            if (t == 12) {
                class_1309 e = pick(rt, 24);
                // No target: a 40-tick cooldown and 15 recovery, with no Tape spent.
                if (e == null) {
                    rt.deny("No one to rewind");
                    rt.setCooldown(Slot.ULTIMATE, 40);
                    rt.recover(15);
                    return false;
                }
                rt.spendResource(60f);
                // Rewinds 100 ticks (clamped to the oldest kept frame) at 6x, so the gap closes by
                // 5 per tick, about 20 ticks for a full rewind.
                startReplay(rt, e, 100, true);
                // Marks that the replay started, so later ticks run replayTick.
                d.flag = true;
                return true;
            }
            return d.flag && replayTick(rt);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // Removes the figure whether the kneel or the replay was cut short.
            stopReplay(rt);
        }
    }
}
