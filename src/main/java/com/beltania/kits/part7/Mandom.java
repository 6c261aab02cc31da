/*
 * Gives a fighter kit built on a position history and its walk back along it. Each tick, tick()
 * first advances the running slides and then logs where the user and nearby fighters stand.
 * Recording is frozen while any slide runs and resumes on the tick the last one ends. Several
 * moves hand entities to sendBack, which walks them back along their own logged trail over a few
 * ticks. Damage taken is logged in the same State; it sizes the watch's healing and drives the
 * bot's choices. Revolver rounds use a six-round cylinder and earn Mainspring through onDealtHit,
 * which the watch, Turn Back, Mark the Minute and the duel spend.
 */
package com.beltania.kits.part7;

import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/** Mandom. Object rig. A six-shooter plus a watch that sends everyone back six seconds.
 *  Resource: Mainspring. Rewinding always goes through `moveSafely`. */
public class Mandom extends StandKit {
    // Gold = the watch. Pink = the duel.
    static final class_2390 GOLD = new class_2390(new Vector3f(0.95f, 0.78f, 0.35f), 1.0f);
    /**
     * Smaller, paler dust for the mark's pulsing ring and Quick Step's puff.
     */
    static final class_2390 GOLD_SMALL = new class_2390(new Vector3f(1.0f, 0.86f, 0.5f), 0.6f);
    /**
     * Used only for the duel's telegraph particles.
     */
    static final class_2390 PINK = new class_2390(new Vector3f(0.92f, 0.55f, 0.7f), 0.9f);

    /**
     * Tag keys: each names one floating label, so a later show or clear with the same key replaces
     * only that label.
     */
    static final String K_WIND = "mandom_wind";
    static final String K_BACK = "mandom_back";
    static final String K_DUEL = "mandom_duel";
    static final String K_MARK = "mandom_mark";

    /**
     * Trail length in ticks, and how far the watch reaches back. It is passed to cues as REWIND /
     * 20.0 = 6.0, matching the six-second text, and the hurt log is trimmed to the same window.
     */
    static final int REWIND = 120;
    /**
     * Turn Back's reach: 60 ticks, passed as 3.0 and labelled 3 seconds.
     */
    static final int TURN_BACK = 60;
    /**
     * Tick Back's reach: 30 ticks, labelled 1.5 s.
     */
    static final int COUNTER_BACK = 30;
    /**
     * Ticks the watch's slide takes; Tick Back's counter uses half of it, 5.
     */
    static final int SLIDE = 10;
    /**
     * Reach of the watch, of its preview dust and of the Tick Back counter.
     */
    static final double RANGE = 16.0;
    /**
     * Recording radius, wider than RANGE, so fighters who walk into RANGE already carry a trail.
     * Onlookers within RECORD_RANGE + 8 = 32 get the rewind cue, and the duel holds its target up
     * to RECORD_RANGE + 4 = 28.
     */
    static final double RECORD_RANGE = 24.0;
    /**
     * Shortest hold at which a release turns the watch; an earlier release cancels.
     */
    static final int WIND_FULL = 12;
    /**
     * Hold length at which the watch turns by itself. WIND_MAX / 4 = 15 ticks is the life of the
     * winding tag and prompt, which tick refreshes every 10.
     */
    static final int WIND_MAX = 60;
    /**
     * Cylinder size; also the size of the duel's first volley and the base of its missed-round
     * count.
     */
    static final int ROUNDS = 6;
    /**
     * Reload delay; the refill itself happens in tick.
     */
    static final int RELOAD = 24;

    /**
     * Costs checked in canStart and taken with spendResource at the moment each move commits.
     */
    static final float WIND_COST = 40;
    static final float TURN_COST = 20;
    static final float MARK_COST = 15;
    static final float ULT_COST = 60;

    static final int SHOT_STUN = 2;
    /**
     * Six-Shooter damage; it is below the 3.0 threshold in onDealtHit, so a hit winds +4.
     */
    static final float SHOT_DMG = 1.3f;
    /**
     * Damage of each duel round; six landed rounds give 8.4.
     */
    static final float DUEL_DMG = 1.4f;

    /**
     * Ticks a mark lasts. It equals REWIND, so the trimmed hurt log still covers the mark's whole
     * life when the bot checks it.
     */
    static final int MARK_LIFE = 120;

    /**
     * Telegraph ticks before the duel's first shot.
     */
    static final int DUEL_TELL = 16;

    /**
     * One logged position, stamped with the tick it was taken.
     */
    record Snap(int tick, class_243 pos) {}

    /**
     * One entity's trail, stored in State.tracks under its method_5628() id. It keeps the entity
     * itself so record can drop tracks whose entity is gone.
     */
    static final class Track {
        final class_1309 e;
        final ArrayDeque<Snap> path = new ArrayDeque<>(); // newest first

        Track(class_1309 e) { this.e = e; }

        /** Positions from now back to `ticks` ago, newest first; the last one is the oldest. */
        List<class_243> back(int now, int ticks) {
            List<class_243> out = new ArrayList<>();
            for (Snap s : path) {
                // The path is newest first, so the walk stops at the first snap older than now -
                // ticks. Example: now 200 and ticks 120 keep snaps from tick 200 down to 80. A
                // trail only 40 ticks old returns just those points, so the last one is the oldest
                // available, not exactly `ticks` ago.
                if (s.tick < now - ticks) { break; }
                out.add(s.pos);
            }
            return out;
        }
    }

    /**
     * One walk in progress: start is the tick sendBack made it and length its duration in ticks.
     */
    static final class Slide {
        final class_1309 e;
        final List<class_243> path; // index 0 = newest, last = where the slide ends
        final int start;
        final int length;

        Slide(class_1309 e, List<class_243> path, int start, int length) {
            this.e = e;
            this.path = path;
            this.start = start;
            this.length = length;
        }
    }

    /**
     * Per-runtime data shared by tick, the hooks, the moves and the bot.
     */
    static final class State {
        /**
         * Trails keyed by entity id; record adds and prunes them, and slideTick removes one when
         * its slide finishes.
         */
        final Map<Integer, Track> tracks = new HashMap<>();
        /**
         * Trimmed to REWIND by record, cleared by each turn of the watch.
         */
        final ArrayDeque<float[]> hurt = new ArrayDeque<>(); // {tick, damage}, newest first
        /**
         * At most one entry per entity, since sendBack removes an entity's earlier slide before
         * adding a new one.
         */
        final List<Slide> slides = new ArrayList<>();

        /**
         * Rounds left in the cylinder, 0 to ROUNDS.
         */
        int rounds = ROUNDS;
        /**
         * 0 means no reload is pending; otherwise this is the tick at which tick refills the
         * cylinder.
         */
        int reloadUntil;

        /**
         * Null when no mark is set; markAt is the tick it was placed and markUntil the tick it
         * expires.
         */
        class_243 mark;
        int markAt;
        int markUntil;

        /**
         * End of Tick Back's counter window; onIncoming and TickBack.end both set it to 0.
         */
        int counterUntil;

        /**
         * Projectile ids of the current duel's rounds; cleared only at the start of a duel and in
         * onRemove.
         */
        final Set<Integer> duelShots = new HashSet<>();
        /**
         * Duel rounds that hit, counted by onDealtHit and read once at the duel's check tick.
         */
        int duelLanded;

        /**
         * Set by sendBack and cleared by slideTick once no slides remain; while set, record does
         * nothing.
         */
        boolean sliding;
    }

    /**
     * Sets the display data and binds one move to each of eight slots.
     */
    public Mandom() {
        super("mandom", "Mandom");
        rig = RigFamily.OBJECT;
        palette = new int[] {0xE58FB0, 0x2A2230, 0xD9B04A, 0xFFE9A8, 0xF0A07A};
        handProp = "mandom_revolver";
        resourceName = "Mainspring";
        resourceColor = 0xFFD9B04A;
        extraName = "Rounds";
        resourceHow = "Mainspring winds up as your shots land: +4 a round, +8 a Steady Aim. "
                + "Wind the Watch costs 40, Turn Back 20, Mark the Minute 15, Path of Manhood 60.";
        role = "Gunslinger / six-second rewind";
        canonStats = "-A-E-C";
        user = "Ringo Roadagain";
        part = 7;
        plan = "Shoot from range, and when the duel turns on you, wind the watch: everyone is "
                + "back where they stood six seconds ago - and you get another try.";

        set(Slot.JAB, new SixShooter());
        set(Slot.HEAVY, new SteadyAim());
        set(Slot.SIGNATURE, new WindTheWatch());
        set(Slot.SPECIAL_1, new MarkTheMinute());
        set(Slot.SPECIAL_2, new TurnBack());
        set(Slot.DEFENSIVE, new TickBack());
        set(Slot.MOBILITY, new QuickStep());
        set(Slot.ULTIMATE, new PathOfManhood());
    }

    /**
     * Each runtime gets its own State; every (State) rt.st() cast in this kit relies on it.
     */
    @Override
    public Object newState() {
        return new State();
    }

    /**
     * True while any slide is listed, whoever it belongs to.
     */
    public static boolean rewinding(StandRuntime rt) {
        return !((State) rt.st()).slides.isEmpty();
    }

    public static boolean marked(StandRuntime rt) {
        return ((State) rt.st()).mark != null;
    }

    public static int rounds(StandRuntime rt) {
        return ((State) rt.st()).rounds;
    }

    // ---- the watch --------------------------------------------------------

    /** Log the user and every fighter within RECORD_RANGE, keeping REWIND ticks of
     *  trail. Tracks of removed, dead or other-level entities are dropped. Frozen
     *  while a slide runs, so the trail cannot rewrite itself underneath the unwind. */
    static void record(StandRuntime rt, State s, int now) {
        if (s.sliding) {
            return;
        }
        class_3218 level = rt.level();
        // The user is always logged, whatever the sphere returns, so their trail exists for the
        // watch and for Mark the Minute.
        List<class_1309> seen = new ArrayList<>();
        seen.add(rt.p);
        for (class_1309 e : Hitbox.sphere(level, rt.p, rt.p.method_19538(), RECORD_RANGE)) {
            if (BatchCUtil.fighter(e)) {
                seen.add(e);
            }
        }
        // Each entity seen gets one snap per call, added at the front; the inner loop trims the
        // old end to the REWIND window.
        for (class_1309 e : seen) {
            Track t = s.tracks.computeIfAbsent(e.method_5628(), k -> new Track(e));
            t.path.addFirst(new Snap(now, e.method_19538()));
            while (!t.path.isEmpty() && t.path.peekLast().tick < now - REWIND) {
                t.path.removeLast();
            }
        }
        // This pass covers every track, including entities no longer in range. They get no new
        // snaps, so their trail ages out, and the track is removed once empty, at most REWIND
        // ticks after they left. A track is also removed when its entity fails the method_31481 or
        // method_5805 check or is in another level.
        Iterator<Track> it = s.tracks.values().iterator();
        while (it.hasNext()) {
            Track t = it.next();
            while (!t.path.isEmpty() && t.path.peekLast().tick < now - REWIND) {
                t.path.removeLast();
            }
            if (t.path.isEmpty() || t.e.method_31481() || !t.e.method_5805()
                    || t.e.method_37908() != level) {
                it.remove();
            }
        }
        // The damage log uses the same window, so hurtSince never sees more than REWIND ticks of
        // history. Like the trails, it is not trimmed while a slide runs.
        while (!s.hurt.isEmpty() && s.hurt.peekLast()[0] < now - REWIND) {
            s.hurt.removeLast();
        }
    }

    /** Where `e` stood `ticks` ago, from the trail - or null if there is no trail. */
    static class_243 then(State s, class_1309 e, int now, int ticks) {
        Track t = s.tracks.get(e.method_5628());
        if (t == null) {
            return null;
        }
        // Returns the oldest point of the trail within the window. A fighter tracked for only 40
        // ticks yields where they stood 40 ticks ago, not 120.
        List<class_243> b = t.back(now, ticks);
        return b.isEmpty() ? null : b.get(b.size() - 1);
    }

    /** Walk a fighter back along their own path. `ticks` is how far back the path
     *  reaches; `length` is how long the walk takes. The fighter is rooted for the
     *  walk, and stunned too unless it is the user. */
    static boolean sendBack(StandRuntime rt, State s, class_1309 e, int ticks,
            int length) {
        Track t = s.tracks.get(e.method_5628());
        if (t == null) {
            return false;
        }
        List<class_243> path = t.back(rt.now(), ticks);
        // Refuses a window with fewer than two points, or one whose newest and oldest points are
        // under 0.3 apart by method_1022, so a fighter who stood still is not slid. Callers treat
        // false as "nothing happened": Turn Back refunds and the watch leaves them out.
        if (path.size() < 2 || path.get(0).method_1022(path.get(path.size() - 1)) < 0.3) {
            return false;
        }
        int now = rt.now();
        // Replaces any slide already running for this entity, so two slides never compete over one
        // body.
        s.slides.removeIf(sl -> sl.e == e);
        s.slides.add(new Slide(e, path, now, length));
        // From the next record call until slideTick empties the list, trails stop changing under
        // the walk.
        s.sliding = true;
        Status st = Status.of(e);
        // Root and stun last length + 1 ticks, one past the last frame; for the watch's 10-tick
        // slide that is 11.
        st.root(now, length + 1);
        if (e != rt.p) {
            st.stun(now, length + 1);
        }
        rt.soundAt(e.method_19538(), class_3417.field_19344, 0.9f, 0.6f);
        return true;
    }

    /** Advance every running slide one frame. */
    static void slideTick(StandRuntime rt, State s, int now) {
        // With nothing to walk, the flag is cleared so record resumes.
        if (s.slides.isEmpty()) {
            s.sliding = false;
            return;
        }
        Iterator<Slide> it = s.slides.iterator();
        while (it.hasNext()) {
            Slide sl = it.next();
            class_1309 e = sl.e;
            // Entities that died or changed level are dropped mid-walk; their root and stun are
            // not lifted here.
            if (!BatchCUtil.live(e) || e.method_37908() != rt.level()) {
                it.remove();
                continue;
            }
            // k counts ticks since the start, capped at length, and maps linearly onto the path
            // indices. Example: 121 points (n = 120) and length 10 give index 12 at k = 1, 60 at k
            // = 5 and 120 at k = 10. Index 120 is the oldest point, and k = 10 is also the tick on
            // which last becomes true.
            int k = Math.min(sl.length, now - sl.start);
            int n = sl.path.size() - 1;
            int idx = Math.max(0, Math.min(n, (int) Math.round((double) k * n / sl.length)));
            class_243 to = sl.path.get(idx);
            boolean last = k >= sl.length;
            // Each frame moves the entity with false as the last argument; the landing fallback
            // below passes true and requires moveSafely to return true.
            BatchCUtil.moveSafely(e, to, false);
            // Raised on every frame to at least now + 40, so it runs 40 ticks past the final
            // frame.
            Status.of(e).noFallUntil = Math.max(Status.of(e).noFallUntil, now + 40);
            // Particles on even ticks only.
            if (now % 2 == 0) {
                rt.level().method_14199(class_2398.field_23190, e.method_23317(),
                        e.method_23318() + 1.0, e.method_23321(), 3, 0.3, 0.5, 0.3, 0.02);
            }
            if (last) {
                // Land clean. If the trail ended somewhere unsafe, take the safe
                // recorded point nearest the end of the path instead.
                if (!BatchCUtil.safeAt(rt.level(), e.method_19538())) {
                    // Scans from the oldest point (i = n) toward the newest and stops at the first
                    // one that passes safeAt and that moveSafely accepts. If none does, the entity
                    // stays where the last frame put it.
                    for (int i = n; i >= 0; i--) {
                        class_243 p = sl.path.get(i);
                        if (BatchCUtil.safeAt(rt.level(), p)
                                && BatchCUtil.moveSafely(e, p, true)) {
                            break;
                        }
                    }
                }
                it.remove();
                // With its track dropped, this entity's trail restarts at the next record. It
                // cannot be sent back again until a new trail has two points at least 0.3 apart.
                s.tracks.remove(e.method_5628());
            }
        }
        // Clears the flag on the same tick the last slide finishes, so record, which runs right
        // after in tick, logs again at once.
        if (s.slides.isEmpty()) {
            s.sliding = false;
        }
    }

    /** Damage taken in the last `ticks`. */
    static float hurtSince(State s, int now, int ticks) {
        // Every entry is checked, even though the log is newest first. Example: hits of 3 at now -
        // 10 and 2 at now - 50 sum to 3 for ticks = 20 and to 5 for ticks = 120.
        float sum = 0;
        for (float[] h : s.hurt) {
            if (h[0] >= now - ticks) {
                sum += h[1];
            }
        }
        return sum;
    }

    /** Wind the watch: send everyone within RANGE back REWIND ticks. */
    static void rewindAll(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();
        // Measured first, because the log is cleared further down.
        float lost = hurtSince(s, now, REWIND);
        List<class_1309> caught = new ArrayList<>();
        // The user goes first. A user with too short a trail, or who has not moved, is not caught.
        if (sendBack(rt, s, rt.p, REWIND, SLIDE)) {
            caught.add(rt.p);
        }
        // Others must pass BatchCUtil.fighter, be inside RANGE and have a trail with movement;
        // each gets its own SLIDE-tick walk.
        for (class_1309 e : Hitbox.sphere(level, rt.p, rt.p.method_19538(), RANGE)) {
            if (BatchCUtil.fighter(e) && e != rt.p && sendBack(rt, s, e, REWIND, SLIDE)) {
                caught.add(e);
            }
        }
        // Keeps the user in place for the same SLIDE + 1 ticks that sendBack would have rooted
        // them.
        if (!caught.contains(rt.p)) {
            // Not rewound yourself: stay rooted for the length of the slide anyway.
            Status.of(rt.p).root(now, SLIDE + 1);
        }
        // Half of the damage taken in the rewound window comes back as healing.
        if (lost > 0) {
            // Example: 9 damage taken in the last 120 ticks heals 4.5.
            Status.heal(rt.p, lost * 0.5f);
        }
        // After clearing, hurtSince counts only damage taken from now on, both for the next turn
        // and for the bot's triggers.
        s.hurt.clear();
        // A turn also refills the cylinder and cancels any pending reload.
        s.rounds = ROUNDS;
        s.reloadUntil = 0;

        // Collects players already cued, so no one gets the rewind cue twice.
        List<class_3222> told = new ArrayList<>();
        for (class_1309 e : caught) {
            if (e instanceof class_3222 sp) {
                // The user's cue carries 2 and other caught players get 0; onlookers below get 1.
                // REWIND / 20.0 passes 6.0.
                BatchCUtil.cue(sp, 741, SLIDE, sp == rt.p ? 2 : 0, REWIND / 20.0,
                        rt.p.method_5628());
                told.add(sp);
            }
            if (e != rt.p) {
                Tags.show(e, K_BACK, "6 SECONDS AGO", 0xFFFF8AC8, 30);
            }
        }
        // The user is cued even when they were not caught themselves.
        if (!told.contains(rt.p)) {
            BatchCUtil.cue(rt.p, 741, SLIDE, 2, REWIND / 20.0, rt.p.method_5628());
            told.add(rt.p);
        }
        // Everyone watching nearby sees the rewind too.
        for (class_3222 o : level.method_18456()) {
            if (!told.contains(o) && !o.method_7325()
                    && o.method_5739(rt.p) <= RECORD_RANGE + 8) {
                BatchCUtil.cue(o, 741, SLIDE, 1, (double) REWIND / 20.0,
                        rt.p.method_5628());
            }
        }
        Tags.show(rt.p, K_WIND, "MANDOM: 6 SECONDS BACK", 0xFFFFC94A, 30);
        rt.soundAt(rt.p.method_19538(), class_3417.field_17265, 1.6f, 0.5f);
        rt.soundAt(rt.p.method_19538(), class_3417.field_23117.comp_349(), 1.2f, 1.4f);
        ring(level, rt.p.method_19538(), 2.5, GOLD, 24);
    }

    /**
     * Spawns n single particles evenly around a flat circle of radius r, 0.1 above the point; n =
     * 24 spaces them 15 degrees apart.
     */
    static void ring(class_3218 level, class_243 at, double r, class_2390 dust, int n) {
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            level.method_14199(dust, at.field_1352 + Math.cos(a) * r, at.field_1351 + 0.1,
                    at.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0);
        }
    }

    // ---- frame loop -------------------------------------------------------

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();

        // Slides advance before recording, so on the tick the last slide ends, sliding is already
        // false and logging resumes in the same tick.
        slideTick(rt, s, now);
        record(rt, s, now);

        // The reload completes here rather than in the move. reloadUntil > 0 is the same "pending"
        // test hudFlags uses.
        if (s.reloadUntil > 0 && now >= s.reloadUntil) {
            s.reloadUntil = 0;
            s.rounds = ROUNDS;
            rt.sound(class_3417.field_14862.comp_349(), 0.8f, 1.6f);
        }

        if (s.mark != null) {
            // Expire the mark; otherwise pulse its ring and refresh the countdown.
            if (now >= s.markUntil) {
                s.mark = null;
                BatchCUtil.clearPrompt(rt.p, 2);
            } else {
                // The ring pulses every 5 ticks. The prompt is refreshed every 10 ticks with the
                // whole seconds left, and lives 15 ticks, so it overlaps the next refresh.
                if (now % 5 == 0) {
                    ring(rt.level(), s.mark, 0.8, GOLD_SMALL, 10);
                }
                if (now % 10 == 0) {
                    BatchCUtil.prompt(rt.p, 2, 15, BatchCUtil.wholeSecs(s.markUntil - now));
                }
            }
        }
    }

    @Override
    public int extra(StandRuntime rt) {
        return ((State) rt.st()).rounds;
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        // Bit 1 means a mark is active; Mark the Minute's label and hudCost read it. Bit 2 means a
        // reload is pending; Six-Shooter's hudUsable reads it.
        State s = (State) rt.st();
        int f = 0;
        if (s.mark != null) {
            f |= 1;
        }
        if (s.reloadUntil > 0) {
            f |= 2;
        }
        return f;
    }

    /**
     * Logs every damage amount with its tick at the front of the list; record trims it.
     */
    @Override
    public void onDamaged(StandRuntime rt, float amount) {
        ((State) rt.st()).hurt.addFirst(new float[] {rt.now(), amount});
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Duel rounds are counted here and return early. They share the bullet visual, and without
        // this return they would also wind the spring.
        if (hit.via instanceof StandProjectileEntity p && s.duelShots.contains(p.method_5628())) {
            s.duelLanded++;
            return;
        }
        // Landed revolver rounds wind the spring; a heavy round counts double.
        if (hit.has(2) && hit.via instanceof StandProjectileEntity p
                && "mandom_bullet".equals(p.visual())) {
            // The 3.0 threshold separates Steady Aim rounds (3.0 to 4.0 damage) from Six-Shooter
            // rounds (1.3), worth 8 and 4 Mainspring.
            rt.addResource(p.damage >= 3 ? 8 : 4);
        }
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        // Counters only while Tick Back is the running action and its window is open, and only
        // hits without flags 32, 64 or 4096. Duel rounds carry 64, so they are never countered.
        if (rt.action instanceof TickBack && now < s.counterUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Zeroing the window limits it to one hit. The flag tells TickBack.tick that a counter
            // landed, so it skips the whiff recovery.
            s.counterUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            class_1309 a = hit.attacker;
            rt.sound(class_3417.field_15204.comp_349(), 1.2f, 0.6f);
            // The attacker must exist, pass method_5805, be someone other than the user and be
            // within RANGE.
            if (a != null && a != rt.p && a.method_5805() && a.method_5739(rt.p) < RANGE) {
                // Start the slide one tick after the hit lands.
                rt.schedule(1, () -> {
                    // Checked again, because the attacker can die in the tick between the hit and
                    // the slide.
                    if (!BatchCUtil.live(a)) {
                        return;
                    }
                    // Walks the attacker through 30 ticks of trail in 5.
                    if (sendBack(rt, s, a, COUNTER_BACK, SLIDE / 2)) {
                        Tags.show(a, K_BACK, "TICKED BACK 1.5s", 0xFFFF8AC8, 20);
                    }
                });
            }
        }
        // Every branch returns false; only the halved damage and the scheduled slide differ.
        return false;
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        // Nothing to undo when no state exists.
        if (s == null) {
            return;
        }
        int now = rt.now();
        // Putting the stand away ends the slides and lifts their root and stun.
        for (Slide sl : s.slides) {
            Status st = Status.peek(sl.e);
            if (st != null) {
                if (st.rootUntil > now) {
                    st.rootUntil = now;
                }
                if (st.stunUntil > now) {
                    st.stunUntil = now;
                }
            }
        }
        s.slides.clear();
        s.sliding = false;
        // Trails, mark and duel ids are dropped, while rounds, the reload timer and the hurt log
        // are kept.
        s.tracks.clear();
        s.mark = null;
        s.duelShots.clear();

        // The HUD cleanup runs only when rt.p.method_14239() is false.
        if (!rt.p.method_14239()) {
            Tags.clear(rt.p, K_WIND);
            BatchCUtil.clearPrompt(rt.p, 2);
            BatchCUtil.cue(rt.p, 740, 0, 0, 0, rt.p.method_5628());
        }
    }

    // ---- bot brain --------------------------------------------------------

    @Override
    public Playbook playbook() {
        // Declarative options cover the plain moves. The watch and the mark depend on the trail
        // and the damage log, so they are decided in the custom hook, which returns true when it
        // issued an input and false to let the options decide.
        return new Playbook("Shoot from mid range, Steady Aim when they stand still; "
                + "wind the watch when the last six seconds went badly or they got away, "
                + "turn back a runner, and duel them when they're hurt").range(8).keepAway(4).mobility(0.7f)
                .opt(Opt.tap(Slot.JAB).range(0, 18).lead(1.2).weight(3))
                .opt(Opt.hold(Slot.HEAVY, 14).range(3, 16).lead(1.2).weight(3).when(c -> !c.targetFleeing()))
                .opt(Opt.tap(Slot.SPECIAL_2).range(4, 14).weight(4).keep(0).when(c -> c.meter() >= TURN_COST
                        && (c.targetFleeing() || c.closing() && c.dist < 6)).note("turn back"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.MOBILITY).range(0, 3).away().spacing(40))
                .opt(Opt.tap(Slot.ULTIMATE).range(4, 18).weight(10)
                        .when(c -> c.meter() >= ULT_COST && (c.targetHp() < 0.6f || c.targetStunned())).note("duel"))
                .custom(c -> {
                    State s = (State) c.st();
                    // Wind the watch if the last six seconds cost us, or the target
                    // has got well away from where it stood.
                    if (c.ready(Slot.SIGNATURE) && c.meter() >= WIND_COST) {
                        // Example: 4 or more damage in the last 120 ticks, or a target now more
                        // than 7 from the oldest point of its trail, triggers the wind. With no
                        // target or no trail, only the damage test applies.
                        float lost = hurtSince(s, c.now, REWIND);
                        class_243 was = c.target == null ? null
                                : then(s, c.target, c.now, REWIND);
                        boolean ran = was != null
                                && c.target.method_19538().method_1022(was) > 7;
                        if (lost >= 4.0f || ran) {
                            // The 15 given here is above WIND_FULL (12).
                            c.hold(Slot.SIGNATURE, 15);
                            return true;
                        }
                    }
                    // Mark where I am while at range and not under fire.
                    if (s.mark == null && c.ready(Slot.SPECIAL_1) && c.meter() >= MARK_COST + 10
                            && c.dist > 6 && c.sinceWeWereHit() > 40) {
                        c.tap(Slot.SPECIAL_1);
                        return true;
                    }
                    // Run back to the mark once it has cost 3 damage since it was set.
                    if (s.mark != null && c.now - s.markAt > 30
                            && hurtSince(s, c.now, c.now - s.markAt) >= 3.0f) {
                        c.followUp(Slot.SPECIAL_1);
                        return true;
                    }
                    return false;
                });
    }

    // ---- moves ------------------------------------------------------------

    static class_243 muzzle(StandRuntime rt) {
        // right is a level vector built from look's field_1350 (negated) and field_1352. When both
        // are near zero, it falls back to (1, 0, 0) so it can still be normalized.
        class_243 look = rt.look();
        class_243 right = new class_243(-look.field_1350, 0, look.field_1352);
        if (right.method_1027() < 1.0e-6) {
            right = new class_243(1, 0, 0);
        }
        // The muzzle starts from rt.p.method_33571(), then moves 0.5 along the look, 0.25 along
        // the normalized right, and 0.2 lower.
        return rt.p.method_33571().method_1019(look.method_1021(0.5))
                .method_1019(right.method_1029().method_1021(0.25)).method_1031(0, -0.2, 0);
    }

    static StandProjectileEntity shoot(StandRuntime rt, class_243 from, class_243 dir,
            float dmg, int stun, double speed) {
        // Every round in the kit passes through here and so carries the mandom_bullet visual that
        // onDealtHit tests. Callers change push, life and flags on the returned projectile.
        StandProjectileEntity b = Shots.projectile(rt, "mandom_bullet", dmg, stun);
        b.push = 0.2;
        b.life = 14;
        b.size(0.8f);
        Shots.fire(rt, b, from, dir, speed);
        rt.level().method_14199(class_2398.field_11251, from.field_1352, from.field_1351,
                from.field_1350, 3, 0.05, 0.05, 0.05, 0.01);
        return b;
    }

    static final class SixShooter extends Move {
        SixShooter() {
            super("Six-Shooter", 10);
            info = "A revolver shot, 2.6 blocks a tick (about 34 blocks)"
                    + ": 1.3 dmg, and every second round stuns 2 ticks. Six rounds, then a 1.2 s "
                    + "reload. +4 Mainspring a hit. Your steady pressure from range";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            State s = (State) rt.st();
            // Blocked while a reload is pending; tick sets reloadUntil back to 0 when the reload
            // is due.
            return s.reloadUntil == 0 || rt.now() >= s.reloadUntil;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // Pressing on an empty cylinder starts a reload instead of firing.
            if (s.rounds <= 0) {
                s.reloadUntil = rt.now() + RELOAD;
                return false;
            }
            s.rounds--;
            // Stun depends on the count after the decrement. 5, 3 and 1 are odd, so the first,
            // third and fifth shots stun for 2 ticks.
            shoot(rt, muzzle(rt), rt.look(), SHOT_DMG, s.rounds % 2 == 1 ? 2 : 0, 2.6);
            rt.anim(11);
            rt.sound(class_3417.field_15152.comp_349(), 0.35f, 1.9f);
            rt.sound(class_3417.field_15187, 0.8f, 1.5f);
            // The sixth shot starts the 24-tick reload at once.
            if (s.rounds == 0) {
                s.reloadUntil = rt.now() + RELOAD;
                BatchCUtil.prompt(rt.p, 10, RELOAD, 0);
                rt.sound(class_3417.field_24061, 0.7f, 1.6f);
            }
            return false;
        }

        @Override
        public boolean hudUsable(int hudFlags) {
            // Unusable while bit 2 (reload pending) is set.
            return (hudFlags & 2) == 0;
        }
    }

    static final class SteadyAim extends Move {
        SteadyAim() {
            super("Steady Aim", 70);
            stamina = 8;
            input = "hold";
            info = "Hold to aim (6 to 16 ticks; it fires by itself at 24), release: a heavy round for "
                    + "3 to 4.0 dmg, 10 stun, 3.2 blocks"
                    + " a tick; a full aim cracks guard. +8 Mainspring a hit";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(3);
            rt.windup(6);
            rt.sound(class_3417.field_14765.comp_349(), 0.8f, 1.2f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (!d.fired) {
                // Charge follows the hold tick until the shot. The round fires at t = 24, or at
                // the first tick from 6 on where the key is up, so a release before 6 still fires
                // at 6.
                d.charge = t;
                if (t == 16) {
                    rt.sound(class_3417.field_14793.comp_349(), 0.6f, 1.8f);
                }
                if (t >= 24 || (t >= 6 && !rt.isHeld(rt.actionSlot.key))) {
                    fire(rt, d);
                }
                return true;
            }
            // After the shot the move stays 10 more ticks.
            return t < d.firedAt + 10;
        }

        @Override
        public void release(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Handles a release from t = 6 on; earlier releases are picked up by tick.
            if (!d.fired && t >= 6) {
                fire(rt, d);
            }
        }

        static void fire(StandRuntime rt, ActionData d) {
            d.fired = true;
            // Stores rt.actionT, which tick compares against t.
            d.firedAt = rt.actionT;
            // f maps charge 6 to 16 onto 0 to 1. Charge 6 gives 3.0 damage, 11 gives 3.5, and 16
            // or more gives 4.0 plus flag 8 on the round.
            float f = Math.max(0, Math.min(1, (d.charge - 6) / 10.0f));
            StandProjectileEntity b = shoot(rt, muzzle(rt), rt.look(), 3.0f + 1.0f * f, 10,
                    3.2);
            b.push = 0.6;
            if (f >= 1.0f) {
                b.flags(8);
            }
            rt.anim(11);
            rt.sound(class_3417.field_15152.comp_349(), 0.6f, 1.5f);
            rt.recover(8);
        }
    }

    static final class WindTheWatch extends Move {
        WindTheWatch() {
            super("Wind the Watch", 300);
            stamina = 10;
            resourceCost = 40;
            input = "hold";
            info = "40 Mainspring. Hold Z: you wind the watch for 12 ticks (everyone hears it ticking; "
                    + "WINDING THE WATCH over you; you see where everyone stood 6 s ago). Release: "
                    + "everyone within 16 blocks, you included, runs back along their "
                    + "own path to where they stood 6 s ago (0.5 s; nobody can act while "
                    + "it runs). Health stays as it is, but you get back half of what you lost in those 6 s "
                    + "(healing budget) and a full cylinder. Released early or knocked out of it: nothing "
                    + "spent, 1.5 s cooldown (3 s if hit). Held 3 s: it turns by itself";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Only a gate; the cost is taken in turn.
            if (rt.resource < WIND_COST) {
                rt.deny("Needs 40 Mainspring");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(7);
            rt.windup(WIND_FULL);
            Tags.show(rt.p, K_WIND, "WINDING THE WATCH", 0xFFFFC94A, WIND_MAX / 4);
            BatchCUtil.prompt(rt.p, 1, WIND_MAX / 4, 0);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = (State) rt.st();
            // After turning, the move lasts SLIDE + 2 ticks, past the end of the slide.
            if (d.fired) {
                return t < d.firedAt + SLIDE + 2;
            }
            // The flag marks a cancelled or unpaid attempt; returning false here leaves the
            // cooldown to end.
            if (d.flag) {
                return false;
            }
            if (t % 2 == 0) {
                // Pitch climbs from 0.9 to 1.7 as t reaches WIND_FULL; t = 6 gives 1.3.
                rt.sound(class_3417.field_15204.comp_349(), 0.9f,
                        0.9f + Math.min(1, t / (float) WIND_FULL) * 0.8f);
            }
            if (t % 10 == 0) {
                // The tag lives 15 ticks and is renewed every 10, so it stays up while held.
                Tags.show(rt.p, K_WIND, "WINDING THE WATCH", 0xFFFFC94A, WIND_MAX / 4);
            }
            // Progress cue: min(t, 12) out of WIND_FULL.
            BatchCUtil.cue(rt.p, 740, Math.min(t, WIND_FULL), WIND_FULL, 0,
                    rt.p.method_5628());
            // Full wind: from this tick, a release turns the watch.
            if (t == WIND_FULL) {
                rt.sound(class_3417.field_14793.comp_349(), 0.8f, 1.6f);
                BatchCUtil.prompt(rt.p, 0, WIND_MAX, 0);
            }
            if (t % 4 == 0) {
                // Every 4 ticks, gold dust marks the oldest trail point of each tracked fighter
                // within RANGE, the user excluded. That is where the slide would take them, before
                // any safe-landing fallback.
                for (Track tr : s.tracks.values()) {
                    if (tr.e == rt.p || !BatchCUtil.live(tr.e)
                            || tr.e.method_5739(rt.p) > RANGE) {
                        continue;
                    }
                    class_243 was = then(s, tr.e, rt.now(), REWIND);
                    if (was == null) {
                        continue;
                    }
                    rt.level().method_14166(rt.p, GOLD, true, was.field_1352, was.field_1351 + 1.0,
                            was.field_1350, 6, 0.2, 0.5, 0.2, 0);
                }
            }
            // Held to WIND_MAX, the watch turns by itself.
            if (t >= WIND_MAX) {
                turn(rt, d);
            }
            return true;
        }

        @Override
        public void release(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (d.fired) {
                return;
            }
            // A release before WIND_FULL cancels with a 30-tick cooldown, and tick then ends the
            // move on the flag.
            if (t >= WIND_FULL) {
                turn(rt, d);
            } else {
                d.flag = true;
                BatchCUtil.shortCooldown(rt, Slot.SIGNATURE, 30);
            }
        }

        static void turn(StandRuntime rt, ActionData d) {
            // The cost is taken only at the turn, so a cancelled wind spends nothing. If the meter
            // fell below 40 meanwhile, this cancels like an early release.
            if (!rt.spendResource(WIND_COST)) {
                BatchCUtil.shortCooldown(rt, Slot.SIGNATURE, 30);
                d.flag = true;
                return;
            }
            d.fired = true;
            d.firedAt = rt.actionT;
            BatchCUtil.clearPrompt(rt.p, 0);
            BatchCUtil.cue(rt.p, 740, 0, 0, 0, rt.p.method_5628());
            rt.anim(10);
            rewindAll(rt);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt);
            if (!d.fired) {
                // Any end without a turn: a 60-tick cooldown if interrupted, 30 otherwise. It also
                // clears the winding tag, prompts 0 and 1 and the progress cue.
                BatchCUtil.shortCooldown(rt, Slot.SIGNATURE, interrupted ? 60 : 30);
                Tags.clear(rt.p, K_WIND);
                BatchCUtil.clearPrompt(rt.p, 0);
                BatchCUtil.clearPrompt(rt.p, 1);
                BatchCUtil.cue(rt.p, 740, 0, 0, 0, rt.p.method_5628());
            }
        }

        @Override
        public String label(int hudFlags) {
            return name;
        }
    }

    static final class MarkTheMinute extends Move {
        MarkTheMinute() {
            super("Mark the Minute", 140);
            selfOnly = true;
            stamina = 6;
            resourceCost = 15;
            info = "15 Mainspring: a gold clock ring marks where you stand (everyone can see it). "
                    + "R again within 6 s: you run back to it along your own path in 6"
                    + " ticks (rooted). Health isn't touched";
            selfOnly = true;
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            if (s.mark == null) {
                return false;
            }
            int now = rt.now();
            // back is the mark's age in ticks, so the slide's window reaches the mark when the
            // trail goes that far. A trail reset by an earlier slide ends at its oldest point
            // instead.
            int back = now - s.markAt;
            // The mark is cleared first, so the return can be used once only, even when the slide
            // is refused.
            s.mark = null;
            BatchCUtil.clearPrompt(rt.p, 2);
            // A mark under 2 ticks old, or no movement since, is denied; otherwise the walk takes
            // 6 ticks.
            if (back >= 2 && sendBack(rt, s, rt.p, back, 6)) {
                rt.sound(class_3417.field_14793.comp_349(), 0.9f, 0.7f);
                rt.anim(10);
            } else {
                rt.deny("You're still on your mark");
            }
            return true;
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < MARK_COST) {
                rt.deny("Needs 15 Mainspring");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The cost is paid when the mark is set; returning to it costs nothing more.
            if (!rt.spendResource(MARK_COST)) {
                return false;
            }
            State s = (State) rt.st();
            s.mark = rt.p.method_19538();
            s.markAt = rt.now();
            // The mark lasts MARK_LIFE ticks; tick expires it and clears prompt 2.
            s.markUntil = rt.now() + MARK_LIFE;
            ring(rt.level(), s.mark, 0.8, GOLD, 14);
            rt.sound(class_3417.field_15204.comp_349(), 1.0f, 1.8f);
            rt.anim(11);
            BatchCUtil.prompt(rt.p, 2, 15, BatchCUtil.wholeSecs(MARK_LIFE));
            return false;
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Back to Mark" : name;
        }

        @Override
        public float hudCost(int hudFlags, int extra) {
            // Going back to an active mark is free.
            return (hudFlags & 1) != 0 ? 0 : resourceCost;
        }
    }

    static final class TurnBack extends Move {
        TurnBack() {
            super("Turn Back", 140);
            stamina = 8;
            resourceCost = 20;
            info = "20 Mainspring. 6-tick click of the watch, then the one you face within "
                    + "14 blocks runs back along their own path to where they stood "
                    + "3 s ago (8 ticks, stunned while it happens). "
                    + "Nobody there, or they haven't moved: nothing spent, 1.5 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < TURN_COST) {
                rt.deny("Needs 20 Mainspring");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // The target is chosen once, when the move starts.
            d.target = BatchCUtil.findTarget(rt, 14.0, 25.0);
            rt.anim(11);
            rt.windup(6);
            rt.sound(class_3417.field_15204.comp_349(), 1.2f, 0.7f);
            if (d.target != null) {
                Tags.show(d.target, K_BACK, "TURNING BACK...", 0xFFFF8AC8, 8);
            }
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t == 6) {
                State s = (State) rt.st();
                class_1309 e = d.target;
                // Checked at the click: a target that is missing, not live, beyond 16 (slack over
                // the 14 used to pick it) or unaffordable ends the move with 8 recovery and a
                // 30-tick cooldown.
                if (e == null || !BatchCUtil.live(e) || e.method_5739(rt.p) > 16.0f
                        || !rt.spendResource(TURN_COST)) {
                    rt.recover(8);
                    BatchCUtil.shortCooldown(rt, Slot.SPECIAL_2, 30);
                    return false;
                }
                // The cost was paid just above, so a refused slide refunds it.
                if (!sendBack(rt, s, e, TURN_BACK, 8)) {
                    rt.addResource(TURN_COST);
                    rt.recover(8);
                    BatchCUtil.shortCooldown(rt, Slot.SPECIAL_2, 30);
                    rt.deny("They haven't moved");
                    return false;
                }
                // The tag lasts 60 * 2 / 5 = 24 ticks; the cue passes 3.0.
                Tags.show(e, K_BACK, "3 SECONDS AGO", 0xFFFF8AC8, TURN_BACK * 2 / 5);
                if (e instanceof class_3222 sp) {
                    BatchCUtil.cue(sp, 741, 8, 0, TURN_BACK / 20.0, rt.p.method_5628());
                }
                rt.sound(class_3417.field_14793.comp_349(), 1.0f, 0.6f);
            }
            // Runs through t = 9.
            return t < 10;
        }
    }

    static final class TickBack extends Move {
        TickBack() {
            super("Tick Back", 100);
            info = "10-tick window: the next hit (not binds, ultimates or damage over "
                    + "time) is halved and the attacker, if within 16"
                    + ", runs back along their path to where they stood "
                    + "1.5 s ago (5 ticks, stunned). "
                    + "Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).counterUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15204.comp_349(), 1.0f, 1.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // At t = 11 with no counter landed, the whiff costs 14 recovery.
            if (t == 11 && !d.flag) {
                rt.recover(14);
            }
            // Without a counter the move ends after t = 10; after a counter it lasts until t = 12.
            return t <= 10 || (d.flag && t < 13);
        }

        /**
         * Resetting here stops the window from outliving the move.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).counterUntil = 0;
        }
    }

    static final class QuickStep extends Move {
        QuickStep() {
            super("Quick Step", 60);
            stamina = 10;
            info = "A 4.5-block"
                    + " step the way you're moving (backwards if standing still)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Only the horizontal parts of moveVec count. A null input, or one whose method_1027
            // is at most 0.001, steps along the reversed flat look.
            class_243 v = rt.moveVec == null ? class_243.field_1353
                    : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook().method_1021(-1);
            // Sets the velocity: 0.95 along the chosen direction and 0.2 upward.
            rt.velocity(new class_243(dir.field_1352 * 0.95, 0.2, dir.field_1350 * 0.95));
            rt.anim(20);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(GOLD_SMALL, f.field_1352, f.field_1351 + 0.1, f.field_1350,
                    8, 0.3, 0.05, 0.3, 0.02);
            rt.sound(class_3417.field_14581.comp_349(), 1.0f, 1.3f);
            return false;
        }
    }

    static final class PathOfManhood extends Move {
        PathOfManhood() {
            super("Path of Manhood", 800);
            stamina = 10;
            resourceCost = ULT_COST;
            input = "";
            info = "60 Mainspring. 16-tick telegraph (DUEL - DRAW! over the one you face "
                    + "within 20, a bell tolls): you fan all six rounds at them, 1.4 dmg "
                    + "each. Every round that missed: the watch turns, they run back to "
                    + "where they stood when the duel began (rooted, they can still guard) "
                    + "and the missed rounds are fired again. 8.4 max. Nobody there: nothing "
                    + "spent, 5 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) {
                rt.deny("Needs 60 Mainspring");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            State s = (State) rt.st();
            d.target = BatchCUtil.findTarget(rt, 20, 30.0);
            rt.anim(3);
            rt.windup(DUEL_TELL);
            // No target ends the move at once, before anything is spent, with 10 recovery and a
            // 100-tick cooldown.
            if (d.target == null) {
                rt.recover(10);
                BatchCUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                rt.deny("Nobody to duel");
                return false;
            }
            // Resets the per-duel counters that onDealtHit feeds.
            s.duelShots.clear();
            s.duelLanded = 0;
            d.point = d.target.method_19538();
            d.firedAt = rt.now(); // remembered so the slide can walk to where they stood THEN
            Tags.show(d.target, K_DUEL, "DUEL - DRAW!", 0xFFFF5A5A, 20);
            rt.soundAt(d.target.method_19538(), class_3417.field_17265, 1.4f, 0.7f);
            rt.sound(class_3417.field_17265, 1.4f, 0.7f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = (State) rt.st();
            class_1309 e = d.target;
            // The target counts as alive only while live, in the same level and within 28.
            boolean alive = BatchCUtil.live(e) && e.method_37908() == rt.level()
                    && e.method_5739(rt.p) < RECORD_RANGE + 4;

            if (t < DUEL_TELL) {
                if (alive && t % 4 == 0) {
                    rt.level().method_14199(PINK, e.method_23317(), e.method_23318() + 1.2,
                            e.method_23321(), 4, 0.3, 0.5, 0.3, 0.02);
                }
                return true;
            }

            if (t == DUEL_TELL) {
                // The cost is taken only when the telegraph ends with the target still alive;
                // otherwise the same 10 recovery and 100-tick cooldown apply.
                if (!alive || !rt.spendResource(ULT_COST)) {
                    rt.recover(10);
                    BatchCUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                    return false;
                }
                rt.anim(23);
            }
            // First volley at t = 16, 18, ..., 26: six rounds, each skipped on a tick when the
            // target is not alive.
            if (t >= DUEL_TELL && t < DUEL_TELL + 12 && (t - DUEL_TELL) % 2 == 0 && alive) {
                fireAt(rt, s, e);
            }

            // check = 40, 14 ticks after the last shot of the first volley.
            int check = DUEL_TELL + 24;
            if (t == check) {
                // Misses are six minus the hits counted so far; for example, 2 landed gives 4.
                d.count = Math.max(0, ROUNDS - s.duelLanded);
                if (d.count > 0 && alive) {
                    // Send them back to where they stood when the duel began.
                    int back = Math.max(2, rt.now() - d.firedAt);
                    if (sendBack(rt, s, e, back, 8)) {
                        Status st = Status.of(e);
                        // sendBack stunned the target; this lifts the stun and leaves the root.
                        st.stunUntil = Math.min(st.stunUntil, rt.now()); // a duel is not a stun
                        Tags.show(e, K_DUEL, "MISSED - REWINDING", 0xFFFF8AC8, 16);
                        BatchCUtil.prompt(rt.p, 3, 20, 0);
                        if (e instanceof class_3222 sp) {
                            BatchCUtil.cue(sp, 741, 8, 0, back / 20.0,
                                    rt.p.method_5628());
                        }
                        BatchCUtil.cue(rt.p, 741, 8, 1, back / 20.0,
                                rt.p.method_5628());
                        rt.sound(class_3417.field_14793.comp_349(), 1.0f, 0.6f);
                    }
                } else {
                    // No misses, or no live target, means no refire.
                    d.count = 0;
                }
            }
            // Refire the missed rounds after the slide, paced like the first six.
            if (t > check + 10 && d.count2 < d.count && (t - check) % 2 == 0 && alive) {
                // Refire shots fall on t = 52, 54, ... until count2 reaches count. A refused slide
                // still leaves count set, so the rounds are fired again anyway.
                d.count2++;
                fireAt(rt, s, e);
            }
            // The move's length grows with count: six misses end it after t = 69, none after t =
            // 57.
            return t < check + 12 + d.count * 2 + 6;
        }

        static void fireAt(StandRuntime rt, State s, class_1309 e) {
            class_243 from = muzzle(rt);
            // Aims at e.method_5829().method_1005() plus three times e.method_18798(), measured
            // from the muzzle.
            class_243 aim = e.method_5829().method_1005()
                    .method_1019(e.method_18798().method_1021(3)).method_1020(from);
            StandProjectileEntity b = shoot(rt, from, aim, DUEL_DMG, 4, 2.4);
            // Flag 64 is one of the flags onIncoming will not counter.
            b.flags(64);
            b.life = 16;
            // Registering the id lets onDealtHit count the hit toward duelLanded instead of
            // Mainspring.
            s.duelShots.add(b.method_5628());
            rt.sound(class_3417.field_15152.comp_349(), 0.4f, 1.9f);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt);
            // Removes the duel tag however the move ends.
            if (d.target != null) {
                Tags.clear(d.target, K_DUEL);
            }
        }
    }
}
