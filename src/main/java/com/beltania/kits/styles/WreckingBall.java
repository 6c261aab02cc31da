package com.beltania.kits.styles;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Wrecking Ball - a fighting style. You carry two iron balls; a ball that
 * hits, meets a wall or reaches full range bursts into satellites, and
 * whoever they catch goes LEFT-BLIND for a few seconds. A hit delivered
 * from the target's blind left side deals x1.1.
 *   J   Iron Knuckles      three punches, 1.3 / 1.4 / 1.9 dmg
 *   H   Iron Swing         3-4.6 dmg charged; a full charge cracks guard
 *   Sig Wrecking Ball      1.5 dmg ball + satellite burst (0.8 dmg, LEFT-BLIND)
 *   S1  Satellite Shot     3 homing satellites, 0.85 dmg each, LEFT-BLIND 2 s   [15 Rotation]
 *   S2  Ball Cable         1.5 dmg + ROOTED 0.75 s, the ball reels back          [15 Rotation]
 *   Def Hand Spin          10-tick window: halve the next hit, counter the attacker
 *   Mob Blind-Side Step    dash to a LEFT-BLIND target's left, else a stride
 *   Ult Left-Half Ataxia   both balls at once: 3 dmg each, LEFT-BLIND 5 s burst  [60 Rotation]
 *
 * Rotation: +5 for a ball hit, +3 for a satellite, burst or return hit,
 * +3 for a punch.
 */
public class WreckingBall extends StandKit {

    // ==================================================================
    // tuning
    // ==================================================================

    /** Steel dust for the balls and satellites. */
    static final class_2390 STEEL =
            new class_2390(new Vector3f(0.62f, 0.66f, 0.72f), 0.8f);

    /** Red - the ataxia mark, the left-side indicator. */
    static final class_2390 RED =
            new class_2390(new Vector3f(0.75f, 0.18f, 0.12f), 0.9f);

    /** Tags: the blindness you wear, and the cable you're on. */
    static final String K_ATAXIA = "wb_ataxia";
    static final String K_CABLED = "wb_cabled";
    /** Label shown over the user during the ult wind-up. */
    static final String K_ULT = "wb_ult";

    /** Balls carried. */
    static final int BALLS = 2;
    /** Ball Wrecking Ball: 1.3/tick, 16 blocks, returns at 1.5/tick. */
    static final double BALL_SPEED = 1.3, BALL_RANGE = 16.0, RETURN_SPEED = 1.5;
    /** Ball Cable: faster, shorter range, roots on hit. */
    static final double CABLE_SPEED = 1.4, CABLE_RANGE = 12.0;
    /** Ult ball: slower, with a bigger satellite burst. */
    static final double ULT_SPEED = 1.2, ULT_RANGE = 16.0;
    /** Satellite burst radius (normal ball) / ult burst radius. */
    static final double BURST_RADIUS = 3.0, ULT_BURST_RADIUS = 4.0;
    /** Shot satellite: 1.6/tick, 12-block reach, turning at most 6 degrees a tick. */
    static final double SAT_SPEED = 1.6, SAT_RANGE = 12.0, SAT_TURN = Math.toRadians(6);

    /** Damage: ball 1.5 / return 1.2; burst 0.8 / shot satellite 0.85. */
    static final float BALL_DMG = 1.5f, RETURN_DMG = 1.2f;
    static final float SHOCK_DMG = 0.8f, SAT_DMG = 0.85f;
    /** Cable hit (roots 0.75s) / ult ball 3.0 / ult burst 1.0. */
    static final float CABLE_DMG = 1.5f, ULT_DMG = 3.0f, ULT_SHOCK_DMG = 1.0f;

    /** Rotation costs: Satellite Shot 15 (+ball), Ball Cable 15, ult 60. */
    static final float SAT_COST = 15f, CABLE_COST = 15f, ULT_COST = 60f;
    /** The blind-side damage multiplier. */
    static final float BLIND_SIDE_MULT = 1.1f;
    /** Stun from a ball hit. */
    static final int BALL_STUN = 3;
    /**
     * LEFT-BLIND durations in ticks: a direct ball hit, a burst, a guarded
     * ball hit, a shot satellite, the Hand Spin counter and the ult.
     */
    static final int ATAXIA_DIRECT = 40, ATAXIA_BURST = 36, ATAXIA_GUARDED = 30,
            ATAXIA_SAT = 40, ATAXIA_COUNTER = 30, ATAXIA_ULT = 100;
    static final int ATAXIA_IMMUNE = 80;   // re-blind window after expiry
    /** Cable root 0.75s. Ult wind-up 12, ult cooldown 40s. */
    static final int CABLE_ROOT = 15;
    static final int ULT_WINDUP = 12, ULT_COOLDOWN = 800;

    static final int KIND_BALL = 0, KIND_CABLE = 1, KIND_ULT = 2;

    /** LEFT-BLIND marks: target -> {blind until, immune until, thrower entity id,
     *  ended flag}. An ended mark stays in the map until its immune window is over. */
    static final Map<class_1309, int[]> ATAXIA = new WeakHashMap<>();

    static final class Ball {
        final int kind;
        final StandProjectileEntity vis;
        class_243 pos, dir;
        int phase;            // 0 = flying out, 1 = returning
        int phaseT;
        double flown;
        /** Cable-kind line from the user's hand to the ball, for the whole
         *  flight. Null for the other kinds. Removed when the ball comes
         *  back, is lost, or in {@code recallAll}. */
        class_243 unusedMarker;
        LineEntity cable;
        final Set<Integer> hit = new HashSet<>();

        Ball(int kind, StandProjectileEntity vis, class_243 pos, class_243 dir) {
            this.kind = kind; this.vis = vis; this.pos = pos; this.dir = dir;
        }
    }

    static final class Sat {
        final StandProjectileEntity vis;
        class_243 pos, dir;
        double speed, flown, range;
        final boolean shot;        // homing Satellite Shot (else a burst satellite)
        class_1309 seek;           // shot satellites steer toward this if live
        int age;

        Sat(StandProjectileEntity vis, class_243 pos, class_243 dir, double speed, double range, boolean shot) {
            this.vis = vis; this.pos = pos; this.dir = dir;
            this.speed = speed; this.range = range; this.shot = shot;
        }
    }

    static final class State {
        int balls = BALLS;
        final List<Ball> out = new ArrayList<>();
        final List<Sat> sats = new ArrayList<>();
        int guardUntil;            // Hand Spin absorb window end (0 = stale)
        int blindTold;             // last tick the user was told of a blind
    }

    public WreckingBall() {
        super("wrecking_ball", "Wrecking Ball");
        this.style = true;
        this.rig = RigFamily.HUMANOID;
        this.wrapsUser = true;
        this.palette = new int[]{0x6E747F, 0xC8CED6, 0xB0281A, 0xF2F5F8};
        this.resourceName = "Rotation";
        this.resourceColor = 0xFFD0453A;
        this.resourceHow = "Rotation fills as your balls land: +5 for a ball hit, +3 for each satellite or shockwave hit, +3 for a punch. "
                + "Satellite Shot and the Ball Cable cost 15, Left-Half Ataxia 60.";
        this.extraName = "Balls";
        this.role = "Mid-range debuffer / blind-side punisher";
        this.canonStats = "";
        this.user = "Wekapipo";
        this.part = 7;
        this.origin = "Fighting style - Steel Ball Run";
        this.obtain = "Use a Wrecking Ball item. Craft one from 4 iron blocks, 4 iron nuggets and a diamond"
                + " (iron blocks on the sides, nuggets in the corners, the diamond in the middle),"
                + " or find one in woodland mansions, bastion treasure and stronghold corridors.";
        this.plan = "Throw balls that burst into satellites: whoever they hit loses the left half of their view for a few seconds"
                + " - then come at them from their blind left for +10%.";
        set(Slot.JAB, new GuardKnuckles());
        set(Slot.HEAVY, new IronSwing());
        set(Slot.SIGNATURE, new BallThrow());
        set(Slot.SPECIAL_1, new SatelliteShot());
        set(Slot.SPECIAL_2, new BallCable());
        set(Slot.DEFENSIVE, new HandSpin());
        set(Slot.MOBILITY, new BlindSideStep());
        set(Slot.ULTIMATE, new LeftHalfAtaxia());
    }

    @Override
    public Object newState() { return new State(); }

    // ==================================================================
    // ataxia - the blindness, its mark, its expiry
    // ==================================================================

    /** Is {@code e} LEFT-BLIND right now? */
    public static boolean ataxic(class_1309 e) {
        int[] m = e == null ? null : ATAXIA.get(e);
        return m != null && StandManager.now() < m[0];
    }

    /** Ticks of LEFT-BLIND left on {@code e} (0 if none). */
    public static int ataxiaLeft(class_1309 e) {
        int[] m = e == null ? null : ATAXIA.get(e);
        return m == null ? 0 : Math.max(0, m[0] - StandManager.now());
    }

    /** Balls currently in hand. */
    public static int ballsInHand(StandRuntime rt) {
        return ((State) rt.st()).balls;
    }

    /**
     * Mark {@code target} LEFT-BLIND for {@code ticks}. A running blindness
     * is only replaced by a longer ult one; nothing lands inside the
     * re-blind window. Returns the ticks actually applied.
     */
    static int ataxia(StandRuntime rt, class_1309 target, int ticks, boolean ult) {
        if (!StyleUtil.live(target) || StyleUtil.teammate(rt.p, target) || target == rt.p) return 0;
        int now = rt.now();
        int[] m = ATAXIA.get(target);
        if (m != null && now < m[0]) {
            // Already ataxic: only the ult's long blindness gets through.
            if (!ult || now + ticks <= m[0]) return 0;
        } else if (m != null && now < m[1]) {
            // Blindness over but still inside the immune window, which runs ATAXIA_IMMUNE (80)
            // ticks past the blind end. Example: blinded for 40 ticks at tick 100 gives blind
            // until 140, immune until 220, and any mark before 220 is refused.
            return 0;   // re-blind window: no immediate stacking
        }
        // The mark layout is {blind until, immune until, thrower id, ended flag}. A fresh mark
        // replaces the old array whole, which resets the ended flag to 0 so this mark's expiry
        // fires again.
        ATAXIA.put(target, new int[]{now + ticks, now + ticks + ATAXIA_IMMUNE, rt.p.method_5628(), 0});
        StyleUtil.cue(target, 1102, ticks, 0, 0, -1);
        StyleUtil.prompt(target, 7, Math.min(ticks, 40));
        Tags.show(target, K_ATAXIA, "LEFT ATAXIA " + StyleUtil.wholeSecs(ticks) + "s", 0xFFFF5A5A, 14);
        class_243 c = target.method_19538().method_1031(0, 0.2, 0);
        rt.level().method_14199(RED, c.field_1352, c.field_1351, c.field_1350, 12, 0.4, 0.1, 0.4, 0.02);
        rt.soundAt(c, class_3417.field_14905, 0.3f, 2f);
        // Tell the user, at most once every 60 ticks.
        State st = (State) rt.st();
        // The user prompt is rate-limited per user, not per target: marks landing on several
        // targets within 60 ticks prompt only once. blindTold starts at 0, so the first mark after
        // tick 60 always prompts.
        if (now - st.blindTold > 60) {
            st.blindTold = now;
            StyleUtil.prompt(rt.p, ult ? 13 : 8, 40);
        }
        return ticks;
    }

    /**
     * End a mark's blindness now and flag it ended; the entry itself stays
     * until its immune window runs out.
     */
    static void endAtaxia(class_1309 body, int[] m, int now) {
        // Clamps the blind end down to now, never up, so ataxic() reads false from this tick on.
        // The immune end in m[1] is left alone, so the re-blind window still holds.
        m[0] = Math.min(m[0], now);
        m[3] = 1;
        // A removed body still gets its mark flagged ended, but gets no cue or tag update.
        if (body.method_31481()) return;
        StyleUtil.cue(body, 1102, 0, 0, 0, -1);
        Tags.clear(body, K_ATAXIA);
    }

    /**
     * Upkeep for the marks this user placed: refresh the tag and particles,
     * end expired blindness, and drop entries that are dead, removed or past
     * their immune window.
     */
    static void ataxiaTick(StandRuntime rt) {
        int now = rt.now();
        int owner = rt.p.method_5628();
        Iterator<Map.Entry<class_1309, int[]>> it = ATAXIA.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            int[] m = en.getValue();
            class_1309 body = en.getKey();
            // Each user upkeeps only the marks it placed. A mark from a user whose tick no longer
            // runs is only cleared by that user's endAll, or by the weak map once the target is
            // collected.
            if (m[2] != owner) continue;
            // Dead or removed targets are dropped at once, before the expiry call, so no end cue
            // is sent to them.
            if (body.method_31481() || !body.method_5805()) { it.remove(); continue; }
            // The tag and left-side particles are refreshed every 10 ticks while blind, so the
            // seconds shown count down in steps.
            if (m[0] > now && now % 10 == 0) {
                Tags.show(body, K_ATAXIA, "LEFT ATAXIA " + StyleUtil.wholeSecs(m[0] - now) + "s",
                        0xFFFF5A5A, 14);
                class_243 c = body.method_5829().method_1005();
                class_243 left = leftOf(body);
                rt.level().method_14199(RED, c.field_1352 + left.field_1352 * 0.5, c.field_1351,
                        c.field_1350 + left.field_1350 * 0.5, 2, 0.05, 0.4, 0.05, 0);
            }
            // Expiry fires once per mark.
            if (m[3] == 0 && now >= m[0]) endAtaxia(body, m, now);
            // Strictly greater: the entry survives the tick equal to m[1]. ataxia() also treats
            // now == m[1] as past the window, since it tests now < m[1].
            if (now > m[1]) it.remove();
        }
    }

    /**
     * End every running mark this user placed - on desummon and on remove,
     * so nobody stays blinded by a gone source.
     */
    static void endAll(StandRuntime rt) {
        int now = rt.now();
        int owner = rt.p.method_5628();
        for (var en : ATAXIA.entrySet()) {
            int[] m = en.getValue();
            // Skips marks already ended, so a second call (desummon then remove) sends no second
            // cue. Ended marks keep their immune window.
            if (m[2] != owner || m[3] != 0) continue;
            endAtaxia(en.getKey(), m, now);
        }
    }

    /** {@code e}'s left, as a flat unit vector (perpendicular to its body). */
    static class_243 leftOf(class_1309 e) {
        // For yaw r, (cos r, 0, sin r) is the left of the facing direction, the negative of the
        // right vector (-cos, -sin). At yaw 0 the body faces +Z and left is +X.
        double r = Math.toRadians(e.method_36454());   // MC yaw: right = (-cos, -sin)
        return new class_243(Math.cos(r), 0, Math.sin(r));
    }

    /** Is {@code from} on {@code e}'s left? (the blind side) */
    public static boolean onLeft(class_1309 e, class_243 from) {
        // Flattened to the horizontal plane, so height difference never counts toward the side
        // test.
        class_243 to = from.method_1020(e.method_19538()); to = new class_243(to.field_1352, 0, to.field_1350);
        // A source within 0.01 blocks horizontally has no usable direction and never counts as
        // left.
        if (to.method_1027() < 1.0e-4) return false;
        // A dot product above 0.3 with the unit left vector means the source lies within about 72
        // degrees of straight left, so straight ahead or behind does not count.
        return to.method_1029().method_1026(leftOf(e)) > 0.3;
    }

    // ==================================================================
    // the volleys - ball / cable / ult, satellite, return
    // ==================================================================

    /** The user's hand position - where balls return to. */
    static class_243 hand(StandRuntime rt) {
        // Right of the flat look is (-z, 0, x), a quarter turn of (x, 0, z). The hand sits 0.35
        // blocks right of the eyes and 0.45 below them.
        class_243 right = new class_243(-rt.flatLook().field_1350, 0, rt.flatLook().field_1352);
        return rt.p.method_33571().method_1031(0, -0.45, 0).method_1019(right.method_1021(0.35));
    }

    /**
     * Throw one ball. Spends a carried ball NOW (it comes back later),
     * spawns the ball visual and arms the volley. Returns null when
     * dry. The ult passes {@code kind=KIND_ULT}.
     */
    static Ball throwBall(StandRuntime rt, int kind, class_243 dir) {
        State st = (State) rt.st();
        // A null return means no ball left. Callers that already spent Rotation must refund it, as
        // BallCable does.
        if (st.balls <= 0) return null;
        // The ball count drops at throw time. It is only restored when the ball is caught, when
        // its visual goes missing, or in recallAll, each capped at BALLS.
        st.balls--;
        // Balls start 0.6 blocks along the look, but fly along dir. For the ult's spread throws
        // the two differ.
        class_243 from = rt.p.method_33571().method_1031(0, -0.2, 0).method_1019(rt.look().method_1021(0.6));
        StandProjectileEntity vis = StyleUtil.flier(rt, "wb_ball", from, kind == KIND_ULT ? 1.2f : 1f);
        // dir is normalised here, so speed(kind) is blocks per tick whatever the length of the
        // look vector.
        Ball b = new Ball(kind, vis, from, dir.method_1029());
        // Cable kind: a line from the hand to the ball for the whole flight.
        if (kind == KIND_CABLE) {
            LineEntity line = Shots.line(rt, 0, 0xFF9AA0AA);
            line.startAt(rt.p, 1.1f);
            line.endAt(vis, 0);
            Shots.addLine(rt, line);
            b.cable = line;
        }
        st.out.add(b);
        rt.anim(8);
        rt.sound(class_3417.field_15001.comp_349(), 0.8f, kind == KIND_ULT ? 0.7f : 1.2f);
        return b;
    }

    static double speed(int kind) { return kind == KIND_CABLE ? CABLE_SPEED : kind == KIND_ULT ? ULT_SPEED : BALL_SPEED; }
    static double range(int kind) { return kind == KIND_CABLE ? CABLE_RANGE : kind == KIND_ULT ? ULT_RANGE : BALL_RANGE; }

    /**
     * Advance every ball: fly out, strike the first enemy or burst on a
     * wall or at full range, then return to the hand. A ball whose visual
     * is gone is counted back in hand.
     */
    static void ballTick(StandRuntime rt, State st) {
        class_3218 level = rt.level();
        for (Ball b : new ArrayList<>(st.out)) {
            // Iterates a copy so balls can be removed mid-loop. The contains check skips a ball
            // that an earlier step already took out of the list.
            if (!st.out.contains(b)) continue;
            if (b.vis.method_31481()) {
                // A visual removed elsewhere still refunds its ball, so the hand count never leaks
                // below what is really out.
                st.balls = Math.min(BALLS, st.balls + 1);
                removeCable(b);
                st.out.remove(b);
                continue;
            }
            b.phaseT++;
            if (b.phase == 0) {
                // Flying out: wall stops it (bursts), first body stops it.
                double step = speed(b.kind);
                class_243 end = b.pos.method_1019(b.dir.method_1021(step));
                // b.hit excludes bodies already struck by this ball, so the return sweep cannot
                // hit the first target again.
                class_1309 e = StyleUtil.sweep(rt, b.pos, end, b.kind == KIND_ULT ? 0.65 : 0.5, b.hit);
                class_243 wall = StyleUtil.wall(rt, b.pos, end);
                // The body wins over a wall only if its centre is no more than 0.5 blocks farther
                // than the wall point. This lets a target pressed against the wall still be
                // struck.
                if (e != null && (wall == null || e.method_5829().method_1005().method_1022(b.pos)
                        <= wall.method_1022(b.pos) + 0.5)) {
                    // The ball is parked half a block short of the target's centre along its
                    // flight, so the burst and return start in front of the body.
                    b.pos = e.method_5829().method_1005().method_1020(b.dir.method_1021(0.5));
                    StyleUtil.moveFlier(b.vis, b.pos);
                    strike(rt, st, b, e);
                    b.phase = 1; b.phaseT = 0;
                } else if (wall != null || b.flown + step >= range(b.kind)) {
                    // A wall burst is pulled back a quarter block along the flight so the
                    // satellites spawn outside the block.
                    b.pos = wall != null ? wall.method_1020(b.dir.method_1021(0.25)) : end;
                    rt.soundAt(b.pos, class_3417.field_14833, 0.35f, 1.6f);
                    // The cable ball never bursts on a wall or at full range. It only roots on a
                    // direct hit.
                    if (b.kind != KIND_CABLE) burst(rt, st, b.pos, null, b.kind == KIND_ULT);
                    b.phase = 1; b.phaseT = 0;
                } else {
                    b.pos = end;
                    b.flown += step;
                }
                level.method_14199(STEEL, b.pos.field_1352, b.pos.field_1351, b.pos.field_1350, 1, 0.05, 0.05, 0.05, 0);
            } else {
                // Returning: fly back to the hand, hitting along the way;
                // caught on arrival, after 100 ticks, or across dimensions.
                class_243 home = hand(rt);
                class_243 to = home.method_1020(b.pos);
                double d = to.method_1033();
                // The ball is caught at 1.8 blocks, after 100 return ticks, or when the user is in
                // another world than the visual, so a ball can never be lost for good while its
                // visual exists.
                if (d <= 1.8 || b.phaseT > 100 || rt.p.method_37908() != b.vis.method_37908()) {
                    st.balls = Math.min(BALLS, st.balls + 1);
                    StyleUtil.removeFlier(b.vis);
                    removeCable(b);
                    rt.sound(class_3417.field_14862.comp_349(), 0.6f, 1.3f);
                    st.out.remove(b);
                    continue;
                }
                // The step is capped at the remaining distance, so the ball never overshoots the
                // hand.
                class_243 nextPos = b.pos.method_1019(to.method_1029().method_1021(Math.min(d, RETURN_SPEED)));
                // The cable ball reels back without hitting anything.
                class_1309 e = b.kind == KIND_CABLE ? null : StyleUtil.sweep(rt, b.pos, nextPos, 0.45, b.hit);
                if (e != null) {
                    // Recorded before the hit so a target is struck at most once per throw, across
                    // both flight phases.
                    b.hit.add(e.method_5628());
                    Hit h = Hit.of(rt.p, e, RETURN_DMG).via(b.vis).stun(5).push(0.3).flags(0x802);
                    h.origin = b.pos;
                    h.pushDir = nextPos.method_1020(b.pos);
                    // Rotation is only awarded for a hit that landed unblocked.
                    if (Combat.hit(StyleUtil.safe(h)) && !h.blocked) rt.addResource(3);
                }
                b.pos = nextPos;
            }
            StyleUtil.moveFlier(b.vis, b.pos);
        }
    }

    /** Remove a ball's cable line if it is still there, and drop the reference. */
    static void removeCable(Ball b) {
        if (b.cable != null && !b.cable.method_31481()) b.cable.method_31472();
        b.cable = null;
    }

    /**
     * RAM {@code target} with a ball: damage + stun, then the kind's
     * effect - ROOTED for the cable, ataxia + a burst for a normal ball
     * and the ult.
     */
    static void strike(StandRuntime rt, State st, Ball b, class_1309 target) {
        b.hit.add(target.method_5628());
        class_243 c = target.method_5829().method_1005();
        if (b.kind == KIND_CABLE) {
            // The cable hit is not passed through StyleUtil.safe, unlike the other ball hits, and
            // has no push.
            Hit h = Hit.of(rt.p, target, CABLE_DMG).via(b.vis).stun(6).flags(0x802);
            h.origin = b.pos;
            boolean landed = Combat.hit(h);
            if (landed && !h.blocked) {
                rt.addResource(5);
                // The root, tag and prompt apply only when the hit landed and was not blocked. A
                // guarded cable does nothing beyond the hit itself.
                Status.of(target).root(rt.now(), CABLE_ROOT);
                Tags.show(target, K_CABLED, "CABLED", 0xFFF0F0F0, 19);
                StyleUtil.prompt(target, 9, CABLE_ROOT);
                rt.soundAt(c, class_3417.field_24063, 1f, 0.8f);
            }
            return;
        }
        boolean ult = b.kind == KIND_ULT;
        Hit h = Hit.of(rt.p, target, ult ? ULT_DMG : BALL_DMG).via(b.vis)
                .stun(ult ? 10 : BALL_STUN).push(0.4)
                .flags(0x802 | (ult ? 64 : 0));
        h.origin = b.pos;
        h.pushDir = b.dir;
        boolean landed = Combat.hit(StyleUtil.safe(h));
        if (landed && !h.blocked) rt.addResource(5);
        rt.soundAt(c, class_3417.field_14785, 0.5f, 1.4f);
        // No blindness on a perfect guard; a shorter one on a plain guard.
        if (!h.perfectGuarded) {
            // The ult always uses ATAXIA_ULT, whether the hit was guarded or landed.
            int t = ult ? ATAXIA_ULT : landed && !h.blocked ? ATAXIA_DIRECT : ATAXIA_GUARDED;
            ataxia(rt, target, t, ult);
        }
        // The struck target is passed as skip so it takes no shockwave on top of the ball. It
        // still sees the burst satellites.
        burst(rt, st, b.pos, target, ult);
    }

    /**
     * Spray the satellites: six, one every 60 degrees at 0.6/tick, out to
     * {@link #BURST_RADIUS} for a normal ball and {@link #ULT_BURST_RADIUS}
     * for the ult. Everyone else inside takes shockwave damage and goes
     * LEFT-BLIND (the ult's can lengthen a running blindness).
     */
    static void burst(StandRuntime rt, State st, class_243 at, class_1309 skip, boolean ult) {
        class_3218 sv = rt.level();
        double r = ult ? ULT_BURST_RADIUS : BURST_RADIUS;
        for (int i = 0; i < 6; i++) {
            // The whole ring is rotated by now × 0.1 rad so bursts on different ticks do not line
            // up. Example: at tick 10 the first satellite starts at 1 rad.
            double a = i * Math.PI / 3 + rt.now() * 0.1;
            // Satellites alternate rising (+0.25) and sinking (-0.15) before normalising, so the
            // ring is uneven in height.
            class_243 d = new class_243(Math.cos(a), i % 2 == 0 ? 0.25 : -0.15, Math.sin(a)).method_1029();
            // Burst satellites are visual only. satTick never sweeps them for hits, and the damage
            // is dealt by the sphere loop below.
            st.sats.add(new Sat(StyleUtil.flier(rt, "wb_satellite", at, 1f), at, d, 0.6, r, false));
        }
        sv.method_14199(class_2398.field_11205, at.field_1352, at.field_1351, at.field_1350, 16, 0.4, 0.4, 0.4, 0.4);
        sv.method_14199(STEEL, at.field_1352, at.field_1351, at.field_1350, 10, r * 0.3, 0.3, r * 0.3, 0.02);
        rt.soundAt(at, class_3417.field_24065, 0.8f, 1.5f);
        for (class_1309 e : Hitbox.sphere(sv, rt.p, at, r)) {
            // Unlike ataxia(), this skips non-fighters and teammates before dealing damage, not
            // just before blinding.
            if (e == skip || !StyleUtil.fighter(e) || StyleUtil.teammate(rt.p, e)) continue;
            Hit h = Hit.of(rt.p, e, ult ? ULT_SHOCK_DMG : SHOCK_DMG).stun(4)
                    .flags(0x882 | (ult ? 64 : 0));
            h.origin = at;
            if (Combat.hit(h) && !h.blocked) {
                rt.addResource(3);
                // The blindness is applied only for a landed, unblocked shockwave. The ult flag
                // lets it lengthen a running blindness.
                ataxia(rt, e, ult ? ATAXIA_ULT : ATAXIA_BURST, ult);
            }
        }
    }

    /** Advance every satellite - burst ones fly straight and fade, shot ones home, hit and blind. */
    static void satTick(StandRuntime rt, State st) {
        class_3218 level = rt.level();
        for (Sat s : new ArrayList<>(st.sats)) {
            // Iterates a copy so removal is safe. The contains check skips satellites already
            // removed this tick.
            if (!st.sats.contains(s)) continue;
            s.age++;
            // A removed satellite, or one in another world, is dropped quietly.
            if (s.vis.method_31481() || s.vis.method_37908() != level) { st.sats.remove(s); continue; }
            if (!s.shot) {
                // Burst satellite: straight out, gone at its range or after 8 ticks.
                s.pos = s.pos.method_1019(s.dir.method_1021(s.speed));
                s.flown += s.speed;
                // Burst satellites end at range or after 8 ticks. At 0.6 per tick that is 4.8
                // blocks, so the range check ends them first for both radii (3 and 4).
                if (s.flown >= s.range || s.age > 8) {
                    StyleUtil.removeFlier(s.vis);
                    st.sats.remove(s);
                    continue;
                }
                StyleUtil.moveFlier(s.vis, s.pos);
                continue;
            }
            // Steer toward the chosen rival.
            if (StyleUtil.live(s.seek) && s.seek.method_37908() == level) {
                class_243 want = s.seek.method_5829().method_1005().method_1020(s.pos);
                // A target within 0.01 blocks has no usable direction, so the heading is left as
                // it is.
                if (want.method_1027() > 1.0e-4) s.dir = turnToward(s.dir, want.method_1029(), SAT_TURN);
            }
            class_243 end = s.pos.method_1019(s.dir.method_1021(s.speed));
            // A null exclusion set means a shot satellite can hit whichever body it meets first,
            // not only its seek target.
            class_1309 e = StyleUtil.sweep(rt, s.pos, end, 0.35, null);
            class_243 wall = StyleUtil.wall(rt, s.pos, end);
            if (e != null && (wall == null || e.method_5829().method_1005().method_1022(s.pos)
                    <= wall.method_1022(s.pos) + 0.5)) {
                Hit h = Hit.of(rt.p, e, SAT_DMG).via(s.vis).stun(5).push(0.2).flags(0x802);
                h.origin = s.pos;
                h.pushDir = s.dir;
                if (Combat.hit(StyleUtil.safe(h)) && !h.blocked) {
                    rt.addResource(3);
                    // Each landed satellite calls ataxia(), but after the first the mark is
                    // already running. Non-ult calls return 0 then, so only the first applies.
                    ataxia(rt, e, ATAXIA_SAT, false);
                }
                level.method_14199(class_2398.field_11205, s.pos.field_1352, s.pos.field_1351, s.pos.field_1350,
                        4, 0.1, 0.1, 0.1, 0.2);
                StyleUtil.removeFlier(s.vis);
                st.sats.remove(s);
                continue;
            }
            // Flown is counted before the range check, so the satellite dies on the step that
            // reaches range without moving there.
            s.flown += s.speed;
            if (wall != null || s.flown >= s.range) {
                StyleUtil.removeFlier(s.vis);
                st.sats.remove(s);
                continue;
            }
            s.pos = end;
            level.method_14199(STEEL, s.pos.field_1352, s.pos.field_1351, s.pos.field_1350, 1, 0, 0, 0, 0);
            StyleUtil.moveFlier(s.vis, s.pos);
        }
    }

    /** Turn unit vector {@code dir} toward {@code want} by at most {@code max} rad. */
    static class_243 turnToward(class_243 dir, class_243 want, double max) {
        // The dot product is clamped to [-1, 1] so rounding error cannot make acos return NaN.
        double dot = Math.max(-1, Math.min(1, dir.method_1026(want)));
        double ang = Math.acos(dot);
        // Within one step of the goal it snaps straight to want. Example: 6° per tick means a 30°
        // turn takes 5 ticks.
        if (ang <= max || ang < 1.0e-4) return want;
        double sin = Math.sin(ang);
        if (sin < 1.0e-4) return dir;   // opposite - keep the current direction
        // Slerp weights: sin(ang - max)/sin and sin(max)/sin rotate dir by exactly max radians
        // toward want in their shared plane.
        double w1 = Math.sin(ang - max) / sin, w2 = Math.sin(max) / sin;
        return dir.method_1021(w1).method_1019(want.method_1021(w2)).method_1029();
    }

    // ==================================================================
    // per-tick + hooks
    // ==================================================================

    @Override
    public void tick(StandRuntime rt) {
        State st = (State) rt.st();
        // Balls go first, so satellites spawned by a burst this tick are advanced in the same tick
        // by satTick.
        ballTick(rt, st);
        satTick(rt, st);
        ataxiaTick(rt);
    }

    @Override
    public boolean onOutgoing(StandRuntime rt, Hit hit) {
        // A hit from the blind left of an ataxic target hits harder.
        if (!hit.has(4096) && ataxic(hit.target)) {
            class_243 from = hit.origin != null ? hit.origin : rt.p.method_19538();
            if (onLeft(hit.target, from) || onLeft(hit.target, rt.p.method_19538())) {
                // The multiplier applies to the damage before Combat resolves it, so each eligible
                // hit gets exactly ×1.1 once.
                hit.damage *= BLIND_SIDE_MULT;
                class_243 c = hit.target.method_5829().method_1005();
                rt.level().method_14199(RED, c.field_1352, c.field_1351 + 0.3, c.field_1350, 6, 0.2, 0.2, 0.2, 0.05);
            }
        }
        return false;
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // A punch fills Rotation (the balls and satellites add their own).
        if (hit.has(1) && !hit.has(256) && !hit.has(4096) && !hit.has(64)) {
            rt.addResource(3);
        }
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        // Hand Spin: the next hit inside the window (not flagged 32, 64 or
        // 4096) is halved and a counter flies at a nearby attacker.
        State st = (State) rt.st();
        int now = rt.now();
        // guardUntil is cleared on the first absorbed hit, so only one hit per window is halved.
        if (rt.action instanceof HandSpin && now < st.guardUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            st.guardUntil = 0;
            // The flag lets HandSpin.tick skip the 14-tick recovery and end by tick 12.
            ActionData.of(rt).flag = true;   // skips the whiff recovery
            hit.damage *= 0.5f;
            rt.sound(class_3417.field_14833, 0.6f, 1.4f);
            // The attacker may have died by the next tick.
            class_1309 atk = hit.attacker;
            // The counter needs an attacker other than the user, alive and within 4.5 blocks when
            // hit. It runs one tick later, and the lambda checks again whether the attacker is
            // still alive.
            if (atk != null && atk != rt.p && atk.method_5805() && atk.method_5739(rt.p) < 4.5) {
                rt.schedule(1, () -> {
                    if (!atk.method_5805()) return;
                    Hit counter = Hit.of(rt.p, atk, 0.6f).stun(4).flags(0x802);
                    counter.origin = rt.p.method_33571();
                    // Blinds only if the counter landed unblocked. The spark particles play either
                    // way.
                    if (Combat.hit(counter) && !counter.blocked) ataxia(rt, atk, ATAXIA_COUNTER, false);
                    class_243 c = atk.method_5829().method_1005();
                    rt.level().method_14199(class_2398.field_11205, c.field_1352, c.field_1351, c.field_1350,
                            8, 0.2, 0.2, 0.2, 0.3);
                });
            }
        }
        return false;
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        // Recalling refills the hand at once, so a desummoned user comes back with both balls.
        recallAll(rt, (State) rt.st());
        endAll(rt);
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State st = (State) rt.st();
        // A null state means the style never started, so there is nothing to clean up.
        if (st == null) return;
        recallAll(rt, st);
        // End every mark this user placed.
        endAll(rt);
        st.guardUntil = 0;
        // The ult label is cleared here too, so a removal mid wind-up does not leave it floating.
        if (!rt.p.method_14239()) StyleUtil.clearOthers(rt.p, K_ULT);
    }

    /** Remove every ball and satellite, cables and all, and refill the hand at once. */
    static void recallAll(StandRuntime rt, State st) {
        // Both lists are cleared only after the loops, so there is no concurrent modification.
        for (Ball b : st.out) {
            StyleUtil.removeFlier(b.vis);
            removeCable(b);
        }
        st.out.clear();
        for (Sat s : st.sats) StyleUtil.removeFlier(s.vis);
        st.sats.clear();
        st.balls = BALLS;
    }

    @Override
    public int extra(StandRuntime rt) { return ((State) rt.st()).balls; }

    @Override
    public int hudFlags(StandRuntime rt) {
        State st = (State) rt.st();
        int f = 0;
        // Bit 2 marks both balls out. BallThrow, SatelliteShot and BallCable read it to show
        // themselves unusable.
        if (st.balls <= 0) f |= 2;                 // both balls out
        if (st.balls < BALLS) f |= 4;              // a ball is out
        return f;
    }

    @Override
    public int variant(StandRuntime rt) {
        State st = (State) rt.st();
        int v = 0;
        // The bits are cumulative: 0 balls sets both 1 and 2.
        if (st.balls <= 1) v |= 1;                 // one ball or fewer in hand
        if (st.balls <= 0) v |= 2;                 // no ball in hand
        return v;
    }

    @Override
    public Playbook playbook() {
        // Open with the ball from mid range, walk round to the blind side to
        // punish, pin a runner with the cable, the ult on a hurt or locked target.
        return new Playbook("Throw balls from mid range so their satellites blind the target's left side,"
                + " then circle to that blind side and punish; satellite shots to re-blind, the cable to pin"
                + " a runner, the ultimate on a hurt target")
                .range(5.0).mobility(0.6f)
                .opt(Opt.tap(Slot.JAB).range(0, 3.0).weight(2.0f))
                .opt(Opt.hold(Slot.HEAVY, 12).range(0, 3.4).weight(3.0f).after(Slot.JAB, 14))
                // open with the ball
                .opt(Opt.tap(Slot.SIGNATURE).range(3.0, 15.0).lead(1.3).weight(4.0f)
                        .when((Ctx ctx) -> ballsInHand(ctx.rt) > 0).note("wrecking ball"))
                // re-blind with the satellite shot
                .opt(Opt.tap(Slot.SPECIAL_1).range(3.0, 11.0).weight(4.0f)
                        .when((Ctx ctx) -> ctx.meter() >= SAT_COST && ballsInHand(ctx.rt) > 0 && !ataxic(ctx.target))
                        .note("satellite shot"))
                // cable a runner
                .opt(Opt.tap(Slot.SPECIAL_2).range(5.0, 11.5).lead(1.4).weight(3.0f)
                        .when((Ctx ctx) -> ctx.meter() >= CABLE_COST && ballsInHand(ctx.rt) > 0 && ctx.targetFleeing())
                        .note("ball cable"))
                // read a melee drive with the spin
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
                // blind-side step into them
                .opt(Opt.tap(Slot.MOBILITY).range(2.0, 8.0).weight(6.0f)
                        .when((Ctx ctx) -> ataxic(ctx.target) && !onLeft(ctx.target, ctx.me.method_19538()))
                        .note("blind-side step"))
                .opt(Opt.tap(Slot.MOBILITY).range(9.0, 16.0).gapClose())
                .opt(Opt.tap(Slot.MOBILITY).escape())
                // the ult - a hurt, stunned or locked target
                .opt(Opt.tap(Slot.ULTIMATE).range(3.0, 13.0).lead(1.1).weight(10.0f)
                        .when((Ctx ctx) -> ctx.meter() >= ULT_COST && ballsInHand(ctx.rt) >= 2
                                && (ctx.targetHp() < 0.7f || ctx.targetStunned() || ctx.targetLockedFor(12)))
                        .note("left-half ataxia"));
    }

    // ==================================================================

    /** J  Iron Knuckles - three punches with the ball in your fist. */
    static final class GuardKnuckles extends ChainJab {
        GuardKnuckles() {
            // The 3 and 5 arguments are passed as they stand. The three strikes escalate to a 1.9
            // finisher with 10 stun and 0.9 push.
            super("Iron Knuckles", 3, 5,
                    Strike.of(1.3f).reach(3.0).stun(6).push(0.3).sound(class_3417.field_14840, 1f),
                    Strike.of(1.4f).reach(3.0).stun(7).push(0.3).sound(class_3417.field_14840, 0.9f),
                    Strike.of(1.9f).reach(3.0).stun(10).push(0.9).sound(class_3417.field_14833, 1.6f));
            info("3 punches with the ball in your fist, 1.3 / 1.4 / 1.9 dmg, 3 reach (+3 Rotation a hit)");
        }
    }

    // ------------------------------------------------------------------
    static final class IronSwing extends ChargedStrike {
        IronSwing() {
            super("Iron Swing", 70, 14, Strike.of(3.0f).reach(3.0).stun(10).push(0.7),
                    Strike.of(4.6f).reach(3.4).stun(16).push(1.3, 0.2).flags(8));
            stamina = 10;
            info = "Hold up to 14 ticks: 3 to 4.6 dmg, 3.0 to 3.4 reach; a full charge cracks guard";
        }
    }

    // ------------------------------------------------------------------
    static final class BallThrow extends Move {
        BallThrow() {
            super("Wrecking Ball", 65);
            stamina = 5;
            info = "Throw a ball (you carry 2): 16 blocks, 1.5 dmg, 3 stun - then its satellites burst out:"
                    + " everyone within 3 blocks takes 0.8 and goes LEFT-BLIND 1.8 s,"
                    + " the one it hit 2 s (1.5 s if they guarded, none on a perfect guard)."
                    + " It bursts on a wall or at full range too, then spins back to your hand";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (((State) rt.st()).balls <= 0) {
                rt.deny("Both balls are out - they come back to you");
                StyleUtil.shortCooldown(rt, Slot.SIGNATURE, 6);
                return false;
            }
            return true;
        }

        @Override public boolean start(StandRuntime rt) { rt.windup(3); rt.anim(8); return true; }

        @Override public boolean tick(StandRuntime rt, int t) {
            // The ball leaves at tick 3, after the wind-up, and the move ends at tick 8. If both
            // balls are out by then, the move ends at once.
            if (t == 3) {
                if (throwBall(rt, KIND_BALL, rt.look()) == null) return false;
            }
            return t < 8;
        }

        @Override public String label(int hudFlags) { return (hudFlags & 2) != 0 ? "Balls Out" : name; }
        @Override public boolean hudUsable(int hudFlags) { return (hudFlags & 2) == 0; }
    }

    // ------------------------------------------------------------------
    static final class SatelliteShot extends Move {
        SatelliteShot() {
            super("Satellite Shot", 70);
            stamina = 6;
            resourceCost = SAT_COST;
            info = "15 Rotation and a ball in hand (it stays there): 3 satellites fly out in a fan"
                    + " and curve after the nearest enemy in front (12 blocks, turning 6 degrees a tick):"
                    + " 0.85 dmg each, and the first to land makes them LEFT-BLIND 2 s";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (((State) rt.st()).balls <= 0) {
                rt.deny("Both balls are out - they come back to you");
                StyleUtil.shortCooldown(rt, Slot.SPECIAL_1, 6);
                return false;
            }
            if (rt.resource < SAT_COST) {
                rt.deny("Needs " + (int) SAT_COST + " Rotation");
                StyleUtil.shortCooldown(rt, Slot.SPECIAL_1, 10);
                return false;
            }
            return true;
        }

        @Override public boolean start(StandRuntime rt) { rt.windup(4); rt.anim(11); return true; }

        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 4) {
                State st = (State) rt.st();
                // The cost is spent at release, not at start, so an interrupted wind-up costs
                // nothing. Satellite Shot never spends a ball; the check in canStart only requires
                // one in hand.
                if (!rt.spendResource(SAT_COST)) return false;
                // Picks the seek target once, at release. All three satellites share it, and a
                // null target makes them fly straight.
                class_1309 seek = StyleUtil.findTarget(rt, 12.0, 30.0);
                class_243 from = hand(rt).method_1019(rt.look().method_1021(0.5));
                for (int i = -1; i <= 1; i++) {
                    // A fan of -10°, 0° and +10°.
                    class_243 d = Shots.spread(rt.look(), i * 10, 0.0).method_1029();
                    Sat s = new Sat(StyleUtil.flier(rt, "wb_satellite", from, 1f), from, d, 1.6, 12.0, true);
                    s.seek = seek;
                    st.sats.add(s);
                }
                rt.sound(class_3417.field_15187, 0.8f, 1.6f);
            }
            return t < 9;
        }

        @Override public boolean hudUsable(int hudFlags) { return (hudFlags & 2) == 0; }
    }

    // ------------------------------------------------------------------
    static final class BallCable extends Move {
        BallCable() {
            super("Ball Cable", 110);
            stamina = 6;
            resourceCost = CABLE_COST;
            info = "15 Rotation and a ball: a 6-tick wind-up, then a ball on a cable flies 12 blocks:"
                    + " 1.5 dmg, and its cable winds round them - ROOTED 0.75 s. Guard blocks it. Then it reels back";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (((State) rt.st()).balls <= 0) {
                rt.deny("Both balls are out - they come back to you");
                StyleUtil.shortCooldown(rt, Slot.SPECIAL_2, 6);
                return false;
            }
            if (rt.resource < CABLE_COST) {
                rt.deny("Needs " + (int) CABLE_COST + " Rotation");
                StyleUtil.shortCooldown(rt, Slot.SPECIAL_2, 10);
                return false;
            }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            rt.windup(6);
            rt.anim(3);
            rt.sound(class_3417.field_24062, 0.8f, 0.9f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                // Rotation is spent before the throw and refunded if no ball is left, since balls
                // can return or go out during the 6-tick wind-up.
                if (!rt.spendResource(CABLE_COST)) return false;
                if (throwBall(rt, KIND_CABLE, rt.look()) == null) {
                    rt.addResource(CABLE_COST);
                    return false;
                }
            }
            return t < 11;
        }

        @Override public boolean hudUsable(int hudFlags) { return (hudFlags & 2) == 0; }
    }

    // ------------------------------------------------------------------
    static final class HandSpin extends Move {
        HandSpin() {
            super("Hand Spin", 100);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved,"
                    + " and satellites fly into an attacker within 4.5 blocks:"
                    + " 0.6 dmg and LEFT-BLIND 1.5 s. Whiff = 14 recovery";
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).guardUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_16865, 0.6f, 1.6f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // On a whiff, tick 11 triggers a 14-tick recovery and the move ends. After an absorbed
            // hit it runs through tick 12 with no recovery.
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 || (d.flag && t < 13);
        }

        @Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).guardUntil = 0; }
    }

    // ------------------------------------------------------------------
    static final class BlindSideStep extends Move {
        BlindSideStep() {
            super("Blind-Side Step", 70);
            stamina = 10;
            info = "With a LEFT-BLIND enemy within 8 blocks in front: dash round to their blind left side"
                    + " (2 blocks off it). Otherwise a 5-block stride the way you're moving";
        }

        @Override public boolean start(StandRuntime rt) {
            // Only a target found within 8 blocks and a 60° cone is eligible for the dash, and it
            // must currently be blind.
            class_1309 t = StyleUtil.findTarget(rt, 8.0, 60.0);
            class_243 feet = rt.p.method_19538();
            if (t != null && ataxic(t)) {
                // Aims two blocks out along the target's own left, the side where onLeft holds.
                class_243 spot = t.method_19538().method_1019(leftOf(t).method_1021(2.0));
                class_243 delta = spot.method_1020(feet);
                double len = Math.sqrt(delta.field_1352 * delta.field_1352 + delta.field_1350 * delta.field_1350);
                // The dash distance is capped at 9 blocks and shortened by safeDistance. Below
                // half a block it falls back to the plain stride.
                double ok = StyleUtil.safeDistance(rt.level(), feet, delta, Math.min(len, 9.0));
                if (ok > 0.5) {
                    class_243 dir = new class_243(delta.field_1352, 0, delta.field_1350).method_1029();
                    // Speed scales with the distance that is clear, capped at 1.6. Example: 5
                    // clear blocks gives 1.1 per tick.
                    double sp = Math.min(1.6, ok * 0.22);
                    rt.velocity(new class_243(dir.field_1352 * sp, 0.15, dir.field_1350 * sp));
                    rt.anim(20);
                    rt.level().method_14199(RED, feet.field_1352, feet.field_1351 + 0.1, feet.field_1350,
                            8, 0.3, 0.05, 0.3, 0.02);
                    rt.sound(class_3417.field_14706, 0.6f, 0.7f);
                    StyleUtil.prompt(rt.p, 8, 30);
                    // A false return makes the step instant. It ends on the tick it starts, after
                    // setting velocity.
                    return false;
                }
            }
            class_243 v = rt.moveVec == null ? class_243.field_1353
                    : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            // With no move input, the stride goes along the flat look.
            class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook();
            rt.velocity(new class_243(dir.field_1352 * 1.05, 0.2, dir.field_1350 * 1.05));
            rt.anim(20);
            rt.level().method_14199(STEEL, feet.field_1352, feet.field_1351 + 0.1, feet.field_1350,
                    8, 0.3, 0.05, 0.3, 0.02);
            rt.sound(class_3417.field_14613, 1f, 1f);
            return false;
        }
    }

    // ------------------------------------------------------------------
    static final class LeftHalfAtaxia extends Move {
        LeftHalfAtaxia() {
            super("Left-Half Ataxia", 800);
            stamina = 15;
            resourceCost = ULT_COST;
            info = "60 Rotation and a ball in hand: a 12-tick wind-up (a label over you),"
                    + " then both balls at once (one if the other is out), 16 blocks: 3 dmg each, and a 4-block"
                    + " satellite burst (1 dmg) that leaves everyone in it LEFT-BLIND 5 s - this one can"
                    + " lengthen a blindness already running. Guard blocks the balls; a perfect guard stops the blindness";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (((State) rt.st()).balls <= 0) {
                rt.deny("Both balls are out - they come back to you");
                StyleUtil.shortCooldown(rt, Slot.ULTIMATE, 10);
                return false;
            }
            if (rt.resource < ULT_COST) {
                rt.deny("Needs " + (int) ULT_COST + " Rotation");
                StyleUtil.shortCooldown(rt, Slot.ULTIMATE, 20);
                return false;
            }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.windup(ULT_WINDUP);
            rt.anim(3);
            rt.sound(class_3417.field_16865, 1f, 0.6f);
            StyleUtil.showOthers(rt.p, K_ULT, "WRECKING BALL", 0xFFFF5A5A, 22);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t < ULT_WINDUP) {
                if (t % 2 == 0) {
                    class_243 spot = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2));
                    rt.level().method_14199(STEEL, spot.field_1352, spot.field_1351 + 1.2, spot.field_1350,
                            3, 0.2, 0.2, 0.2, 0.02);
                }
                return true;
            }
            if (t == ULT_WINDUP) {
                // The cost is checked again at release, since Rotation may have dropped during the
                // wind-up. Failing here gives a 40-tick short cooldown.
                if (!rt.spendResource(ULT_COST)) {
                    StyleUtil.shortCooldown(rt, Slot.ULTIMATE, 40);
                    return false;
                }
                d.fired = true;
                State st = (State) rt.st();
                // The ball count is read at release, not at start. With one ball left, one ult
                // ball flies straight along the look.
                boolean two = st.balls >= 2;
                // With two balls they spread ±6° apart. throwBall spends one each, so the second
                // call sees the count already lowered.
                throwBall(rt, KIND_ULT, two ? Shots.spread(rt.look(), -6.0, 0.0) : rt.look());
                if (two) throwBall(rt, KIND_ULT, Shots.spread(rt.look(), 6.0, 0.0));
                rt.sound(class_3417.field_14559, 0.8f, 0.6f);
            }
            return t < ULT_WINDUP + 8;
        }

        /**
         * The label is cleared on every end, interrupted or not, and also on remove.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { StyleUtil.clearOthers(rt.p, K_ULT); }
    }
}
