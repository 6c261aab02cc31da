package com.beltania.kits.part7;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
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
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Steel Ball Run's fighting style. Two steel balls are the whole language of the kit.
 * You throw one: it flies a stretch, then curls back to your hand. A ball that
 * hits someone GRINDS them (their skin ripples) before spinning home. You carry
 * two at a time; every ball that lands fills Spin, and Spin pays for the pull
 * ball, the Weak Breaker and the gallop.
 * <p>
 * Four clean gallop beats give GOLDEN SPIN (10 s): G throws one GOLDEN BALL that
 * curves after the nearest enemy in front, 3 dmg, then grinds them for 2 s, and
 * H throws Ball Breaker without costing Spin: 4 dmg and AGED 5 s (slower, stamina
 * sapped, damage over time). Outside Golden Spin there is a weak breaker: 20 Spin
 * and a slow steel ball, 2.5 dmg, AGED 2 s.
 */
public class BallBreaker extends StandKit {

	// ---------------- palette + state keys ----------------

	static final class_2390 GOLD = new class_2390(new Vector3f(1f, 0.83f, 0.30f), 1f);
	static final class_2390 STEEL = new class_2390(new Vector3f(0.18f, 0.64f, 0.35f), 0.7f);
	static final class_2390 ASH = new class_2390(new Vector3f(0.85f, 0.82f, 0.74f), 1f);

	static final class_2960 AGED_ID = BatchBUtil.id("ball_breaker_aged");

	static final String K_SPIN = "bb_spin";      // target being ground by a steel ball
	static final String K_WRENCH = "bb_wrench";
	static final String K_AGED = "bb_aged";
	static final String K_BREAKER = "bb_breaker"; // gallop / breaker banner on every screen

	// ---------------- tuning ----------------

	static final int BALLS = 2;

	// Steel balls (throw + return)
	static final double BALL_SPEED = 1.4;
	static final double BALL_RANGE = 14.0;
	static final double PULL_SPEED = 1.2;
	static final double PULL_RANGE = 12.0;
	static final double BREAKER_SPEED = 1.0;
	static final double BREAKER_RANGE = 16.0;
	static final double RETURN_SPEED = 1.5;
	static final double GOLD_BALL_SPEED = 1.3;
	static final double GOLD_BALL_RANGE = 18.0;
	static final double GOLD_BALL_TURN = Math.toRadians(9); // per tick

	static final float BALL_DMG = 1.4f;
	static final float RETURN_DMG = 1.3f;
	static final float GRIND_DMG = 0.3f;
	static final float GOLD_GRIND_DMG = 0.4f;
	static final float PULL_DMG = 1.6f;
	static final float GOLD_BALL_DMG = 3.0f;
	static final float GOLDEN_MULT = 1.5f;
	/** A blow this heavy knocks the rhythm out of the gallop mid-stride. */
	static final float GALLOP_BREAK = 2.0f;

	static final int BALL_STUN = 5;
	static final int GOLD_BALL_STUN = 8;
	static final int PULL_STUN = 8;

	static final float PULL_COST = 15f;
	static final float GALLOP_COST = 50f;
	static final float GALLOP_REFUND = 30f;
	/** The Weak Breaker's price: real but far short of the gallop's. */
	static final float WEAK_COST = 20f;

	static final int GRIND_TICKS = 10;        // 0.5 s skin ripple
	static final int GOLD_BALL_GRIND_TICKS = 40;

	// Gallop rhythm
	static final int BEAT_GAP = 14;           // ticks between beats
	static final int BEAT_WINDOW = 3;         // ±3 ticks
	static final int BEATS = 4;
	static final int GOLDEN_TICKS = 200;      // 10 s
	static final int AGED_TICKS = 100;        // Ball Breaker
	static final int WEAK_AGED_TICKS = 40;
	static final int BREAKER_COOLDOWN = 800;  // 40 s
	static final int WEAK_COOLDOWN = 200;     // 10 s
	static final float BREAKER_DMG = 4f;
	static final float WEAK_DMG = 2.5f;

	static final int KIND_STEEL = 0;
	static final int KIND_PULL = 1;
	static final int KIND_BREAKER = 2;
	static final int KIND_GOLD_BALL = 3;

	// ---------------- instance state (one BallBreaker per runtime) ----------------

	static final class Ball {
		final int kind;
		final boolean golden;
		final StandProjectileEntity vis;
		class_243 pos;
		class_243 dir;
		int phase;      // 0 fly, 1 grind, 2 return
		int phaseT;
		double flown;
		class_1309 on; // target of a grinding ball
		class_1309 seek;
		final Set<Integer> hit = new HashSet<>();

		Ball(int kind, boolean golden, StandProjectileEntity vis, class_243 pos, class_243 dir) {
			this.kind = kind;
			this.golden = golden;
			this.vis = vis;
			this.pos = pos;
			this.dir = dir;
		}
	}

	static final class State {
		int balls = BALLS;
		final List<Ball> out = new ArrayList<>();
		int goldenUntil;
		boolean goldenBall;
		int breakerReadyAt;
		int guardUntil;
		final Map<class_1309, Integer> aged = new HashMap<>();
	}

	// ---------------- definition ----------------

	public BallBreaker() {
		super("ball_breaker", "Ball Breaker");
		rig = RigFamily.HUMANOID;
		wrapsUser = true;
		palette = new int[] { 0x2FA35A, 0x1E2420, 0xE3B341, 0xFFE58A };
		formModel = "ball_breaker_form";
		formPalette = new int[] { 0xB9E24E, 0x3E7F3A, 0xF07AB8, 0xFFD54A };
		resourceName = "Spin";
		resourceColor = 0xFFE3B341;
		resourceHow = "Spin fills as your balls bite: +8 for a thrown ball that lands, +4 for one that catches someone on its way back, +3 for a punch. The pull ball costs 15, the Weak Breaker 20, and the gallop 50, which pays for Ball Breaker (30 back if the rhythm breaks).";
		extraName = "Balls";
		role = "Mid-range spinner / earned finisher";
		canonStats = "AADBCB";
		user = "Gyro Zeppeli";
		part = 7;
		style = true;
		origin = "Fighting style - Steel Ball Run";
		obtain = "Use a Steel Ball item. Craft one from 4 iron blocks, 4 gold ingots and a diamond (iron blocks on the sides, gold in the corners, the diamond in the middle), or find one in desert temples, shipwreck treasure and village weaponsmiths.";
		plan = "Throw your two steel balls so they grind and spin back, wrench them in with the pull ball, then gallop four clean beats into Golden Spin: G sends a chasing Golden Ball and H lets Ball Breaker age them.";

		set(Slot.JAB, new SpinKnuckles());
		set(Slot.HEAVY, new SpinHaymaker());
		set(Slot.SIGNATURE, new SteelBall());
		set(Slot.SPECIAL_1, new PullBall());
		set(Slot.SPECIAL_2, new Gallop());
		set(Slot.DEFENSIVE, new SpinHarden());
		set(Slot.MOBILITY, new SteelStep());
		set(Slot.ULTIMATE, new BreakerThrow());
	}

	@Override
	public Object newState() {
		return new State();
	}

	// ---------------- HUD / state queries ----------------

	public static int ballsInHand(StandRuntime rt) {
		return ((State) rt.st()).balls;
	}

	public static boolean golden(StandRuntime rt) {
		return ((State) rt.st()).goldenUntil > rt.now();
	}

	public static boolean goldenBallReady(StandRuntime rt) {
		State s = (State) rt.st();
		return s.goldenBall && s.goldenUntil > rt.now();
	}

	public static boolean aged(StandRuntime rt, class_1309 e) {
		Integer u = ((State) rt.st()).aged.get(e);
		return u != null && u > rt.now();
	}

	public static int agedLeft(StandRuntime rt, class_1309 e) {
		Integer u = ((State) rt.st()).aged.get(e);
		return u == null ? 0 : Math.max(0, u - rt.now());
	}

	// ---------------- balls ----------------

	/** Where a returning ball homes to: beside the user's right hand. */
	static class_243 hand(StandRuntime rt) {
		// The right-hand vector is the flat look rotated 90° about the vertical: (-z, 0, x).
		class_243 right = new class_243(-rt.flatLook().field_1350, 0, rt.flatLook().field_1352);
		return rt.p.method_33571().method_1031(0, -0.45, 0).method_1019(right.method_1021(0.35));
	}

	/** Send a fresh ball (one of the stock). Returns false if none are in hand. */
	static boolean throwBall(StandRuntime rt, int kind) {
		State s = (State) rt.st();
		// The golden flag is forced for the golden ball, and otherwise follows Golden Spin for
		// every kind except the pull ball. A pull ball thrown in Golden Spin is therefore plain
		// steel.
		return throwBall(rt, kind, kind == KIND_GOLD_BALL || (s.goldenUntil > rt.now() && kind != KIND_PULL)) != null;
	}

	/** Throw one of the balls you CARRY. Breaker and golden ball are paid for
	 *  before this is called, so here they are a flight, not a second resource. */
	static Ball throwBall(StandRuntime rt, int kind, boolean golden) {
		State s = (State) rt.st();
		// The ball stock is the only gate here. Any Spin cost is spent by the caller before this,
		// and callers refund it when this returns null.
		if (s.balls <= 0)
			return null;
		s.balls--;

		String visual = kind == KIND_BREAKER
				? (golden ? "bb_breaker_ball" : "bb_steel_ball")
				: (golden ? "bb_golden_ball" : "bb_steel_ball");
		class_243 from = rt.p.method_33571().method_1031(0, -0.2, 0).method_1019(rt.look().method_1021(0.6));
		float size = kind == KIND_BREAKER && golden ? 1.25f : (kind == KIND_GOLD_BALL ? 1.15f : 1.0f);
		StandProjectileEntity vis = BatchBUtil.flier(rt, visual, from, size);
		Ball b = new Ball(kind, golden, vis, from, rt.look().method_1029());
		s.out.add(b);
		rt.anim(8);
		rt.sound(class_3417.field_15001.comp_349(), 0.8f, kind == KIND_BREAKER ? 0.6f : 1.5f);
		return b;
	}

	static double speed(int kind) {
		return switch (kind) {
			case KIND_PULL -> PULL_SPEED;
			case KIND_BREAKER -> BREAKER_SPEED;
			case KIND_GOLD_BALL -> GOLD_BALL_SPEED;
			default -> BALL_SPEED;
		};
	}

	static double range(int kind) {
		return switch (kind) {
			case KIND_PULL -> PULL_RANGE;
			case KIND_BREAKER -> BREAKER_RANGE;
			case KIND_GOLD_BALL -> GOLD_BALL_RANGE;
			default -> BALL_RANGE;
		};
	}

	static int grindTicks(Ball b) {
		return b.kind == KIND_GOLD_BALL ? GOLD_BALL_GRIND_TICKS : GRIND_TICKS;
	}

	/** Steer the flight direction toward a point, capped at max radians/tick. */
	static class_243 turnToward(class_243 dir, class_243 want, double max) {
		// Clamp the dot product before acos, since rounding can push it slightly past ±1 and make
		// acos return NaN.
		double dot = Math.max(-1, Math.min(1, dir.method_1026(want)));
		double ang = Math.acos(dot);
		// Within the turn cap, or already aligned, snap straight onto the wanted direction.
		if (ang <= max || ang < 1e-4)
			return want;
		double sin = Math.sin(ang);
		// Near 180° sin goes to zero and the slerp would divide by it, so keep the current heading
		// instead.
		if (sin < 1e-4)
			return dir;
		// Spherical interpolation from dir toward want by exactly max radians; both inputs are
		// unit vectors.
		return dir.method_1021(Math.sin(ang - max) / sin).method_1019(want.method_1021(Math.sin(max) / sin)).method_1029();
	}

	/** Let every ball fly. Called from the runtime tick. */
	static void ballTick(StandRuntime rt, State s) {
		class_3218 level = rt.level();
		// Iterate over a copy, because strike() and the return branch remove balls from s.out
		// during the loop.
		for (Ball b : new ArrayList<>(s.out)) {
			if (!s.out.contains(b))
				continue; // already removed earlier this tick
			if (b.vis.method_31481()) { // the visual is gone: reclaim the ball
				// Reclaim, capped at BALLS, so a ball is never counted twice if its visual
				// vanishes after it was already returned.
				s.balls = Math.min(BALLS, s.balls + 1);
				s.out.remove(b);
				continue;
			}
			b.phaseT++;

			if (b.phase == 0) {
				double sp = speed(b.kind);
				double rng = range(b.kind);
				// the golden ball curves after its target
				if (b.kind == KIND_GOLD_BALL && BatchBUtil.live(b.seek) && b.seek.method_37908() == level) {
					class_243 want = b.seek.method_5829().method_1005().method_1020(b.pos);
					if (want.method_1027() > 1e-4)
						b.dir = turnToward(b.dir, want.method_1029(), GOLD_BALL_TURN);
				}
				class_243 next = b.pos.method_1019(b.dir.method_1021(sp));
				class_1309 e = BatchBUtil.sweep(rt, b.pos, next, b.kind == KIND_BREAKER ? 0.7 : 0.45, b.hit);
				class_243 wall = BatchBUtil.wall(rt, b.pos, next);
				// The entity wins over the wall only if its centre is no farther than the wall
				// point plus 0.5, so a target hugging a wall is still hit.
				if (e != null && (wall == null || e.method_5829().method_1005().method_1022(b.pos) <= wall.method_1022(b.pos) + 0.5)) {
					// Park the ball half a block in front of the target's centre along the flight
					// line, so the grind starts from the near side.
					b.pos = e.method_5829().method_1005().method_1020(b.dir.method_1021(0.5));
					BatchBUtil.moveFlier(b.vis, b.pos);
					strike(rt, s, b, e);
				} else if (wall != null) {
					// a ball that would bury itself in the wall returns instead
					b.pos = wall.method_1020(b.dir.method_1021(0.25));
					level.method_14199(class_2398.field_11205, b.pos.field_1352, b.pos.field_1351, b.pos.field_1350, 6, 0.1, 0.1, 0.1, 0.2);
					rt.soundAt(b.pos, class_3417.field_14833, 0.35f, 2.0f);
					missed(rt, b);
					toPhase(b, 2);
				} else {
					b.pos = next;
					b.flown += sp;
					if (b.flown >= rng) {
						missed(rt, b);
						toPhase(b, 2);
					}
				}
				trail(level, b);
			} else if (b.phase == 1) {
				// grinding: rides the victim's skin, then hops back
				class_1309 e = b.on;
				// The grind ends early if the victim dies. The > test gives GRIND_TICKS=10 one
				// extra tick, so blows fall on phaseT 5 and 10 (2 x 0.3).
				if (!BatchBUtil.live(e) || b.phaseT > grindTicks(b)) {
					if (e != null)
						Tags.clear(e, K_SPIN);
					toPhase(b, 2);
				} else {
					class_243 c = e.method_5829().method_1005();
					class_243 toUser = rt.p.method_33571().method_1020(c);
					// Sit 0.45 toward the user; if the user is at the victim's centre, fall back
					// to no offset instead of normalising a zero vector.
					class_243 side = toUser.method_1027() > 1e-4 ? toUser.method_1029().method_1021(0.45) : class_243.field_1353;
					b.pos = c.method_1019(side);
					// ripple: the grind is felt under the skin
					double a = b.phaseT * 0.7;
					for (int i = 0; i < 6; i++) {
						double r = 0.25 + (b.phaseT % 5) * 0.12;
						double ang = a + i * Math.PI / 3;
						level.method_14199(b.golden ? GOLD : STEEL,
								c.field_1352 + Math.cos(ang) * r, c.field_1351 + Math.sin(ang * 1.3) * 0.4, c.field_1350 + Math.sin(ang) * r,
								1, 0, 0, 0, 0);
					}
					if (b.phaseT % 5 == 0) {
						Hit h = Hit.of(rt.p, e, b.golden ? GOLD_GRIND_DMG : GRIND_DMG).via(b.vis)
								.flags(6272);
						h.origin = b.pos;
						Combat.hit(h);
						rt.soundAt(b.pos, class_3417.field_16865, 0.35f, 1.8f);
					}
					if (b.phaseT % 10 == 0)
						Tags.show(e, K_SPIN, b.golden ? "GOLDEN SPIN" : "SPIN", b.golden ? 0xFFFFC94A : 0xFFF0F0F0, 12);
				}
			} else {
				// returning home
				class_243 home = hand(rt);
				class_243 to = home.method_1020(b.pos);
				double dist = to.method_1033();
				// Catch the ball at 1.8 blocks, after 100 ticks of returning, or when the user has
				// changed dimension, so a ball can never return forever.
				if (dist <= 1.8 || b.phaseT > 100 || rt.p.method_37908() != b.vis.method_37908()) {
					s.balls = Math.min(BALLS, s.balls + 1);
					BatchBUtil.removeFlier(b.vis);
					rt.sound(class_3417.field_14862.comp_349(), 0.6f, 1.6f);
					s.out.remove(b);
					continue;
				}
				// Each step moves at most RETURN_SPEED and never overshoots the hand.
				class_243 next = b.pos.method_1019(to.method_1029().method_1021(Math.min(dist, RETURN_SPEED)));
				class_1309 e = BatchBUtil.sweep(rt, b.pos, next, 0.45, b.hit);
				if (e != null) {
					// On the way back, each target is struck at most once per ball. b.hit keeps
					// ids from the outbound flight, so a thrown ball that already hit someone
					// won't hit them again on its return.
					b.hit.add(e.method_5628());
					Hit h = Hit.of(rt.p, e, b.golden ? RETURN_DMG * GOLDEN_MULT : RETURN_DMG).via(b.vis)
							.stun(6).push(0.3).flags(2050);
					h.origin = b.pos;
					h.pushDir = next.method_1020(b.pos);
					if (Combat.hit(BatchBUtil.safe(h)) && !h.blocked)
						rt.addResource(4f);
				}
				b.pos = next;
				trail(level, b);
			}
			BatchBUtil.moveFlier(b.vis, b.pos);
		}
	}

	/** A ball that reached the end of its string without biting: only a
	 *  whiffed breaker gets a prompt. */
	static void missed(StandRuntime rt, Ball b) {
		// Only a breaker that hit no one prompts. A breaker that struck a target has already been
		// handled in strike().
		if (b.kind == KIND_BREAKER && b.hit.isEmpty())
			BatchBUtil.prompt(rt.p, 17, 30);
	}

	static void toPhase(Ball b, int phase) {
		b.phase = phase;
		b.phaseT = 0;
	}

	static void trail(class_3218 level, Ball b) {
		level.method_14199(b.golden ? GOLD : STEEL, b.pos.field_1352, b.pos.field_1351, b.pos.field_1350, 2, 0.05, 0.05, 0.05, 0);
	}

	/** A ball hit someone: steel and golden balls grind, the pull ball wrenches,
	 *  the breaker ages. */
	static void strike(StandRuntime rt, State s, Ball b, class_1309 e) {
		b.hit.add(e.method_5628());
		int now = rt.now();
		if (b.kind == KIND_STEEL || b.kind == KIND_GOLD_BALL) {
			float dmg = b.kind == KIND_GOLD_BALL ? GOLD_BALL_DMG : BALL_DMG * (b.golden ? GOLDEN_MULT : 1f);
			Hit h = Hit.of(rt.p, e, dmg).via(b.vis).stun(b.kind == KIND_GOLD_BALL ? GOLD_BALL_STUN : BALL_STUN)
					.push(0.3).flags(2050);
			h.origin = b.pos;
			h.pushDir = b.dir;
			boolean landed = Combat.hit(BatchBUtil.safe(h));
			// Only a landed, unblocked hit starts the grind. A blocked or failed ball goes
			// straight to returning and gains no Spin.
			if (landed && !h.blocked) {
				rt.addResource(8f);
				b.on = e;
				toPhase(b, 1);
				BatchBUtil.cue(e, 720, grindTicks(b), b.golden ? 1 : 0, 0, -1);
				Tags.show(e, K_SPIN, b.golden ? "GOLDEN SPIN" : "SPIN", b.golden ? 0xFFFFC94A : 0xFFF0F0F0, 12);
				rt.soundAt(e.method_19538(), class_3417.field_14785, 0.5f, 1.9f);
			} else {
				toPhase(b, 2);
			}
		} else if (b.kind == KIND_PULL) {
			class_243 toUser = rt.p.method_19538().method_1020(e.method_19538());
			Hit h = Hit.of(rt.p, e, PULL_DMG).via(b.vis).stun(PULL_STUN).push(2.5, 0.1).dir(toUser)
					.flags(2050);
			h.origin = b.pos;
			boolean landed = Combat.hit(BatchBUtil.safe(h));
			if (landed && !h.blocked) {
				rt.addResource(8f);
				// The wrench direction alternates with the tick parity: even ticks turn +60°, odd
				// ticks -60°.
				BatchBUtil.wrench(e, ((now & 1) == 0) ? 60f : -60f);
				Tags.show(e, K_WRENCH, "WRENCHED", 0xFFFFC94A, 16);
				BatchBUtil.cue(e, 720, 12, 0, 0, -1);
				rt.soundAt(e.method_19538(), class_3417.field_14999, 1f, 0.7f);
			}
			toPhase(b, 2);
		} else { // breaker: a blow that ages
			boolean golden = b.golden; // the weak breaker rides a steel ball: 2.5 dmg, AGED 2 s
			Hit h = Hit.of(rt.p, e, golden ? BREAKER_DMG : WEAK_DMG).via(b.vis).stun(12).push(0.6, 0.1)
					.flags(0x802 | (golden ? 64 : 0));
			h.origin = b.pos;
			h.pushDir = b.dir;
			boolean landed = Combat.hit(BatchBUtil.safe(h));
			class_243 c = e.method_5829().method_1005();
			if (landed && !h.blocked) {
				age(rt, s, e, golden ? AGED_TICKS : WEAK_AGED_TICKS);
				if (golden) { // only the real breaker bursts gold
					rt.level().method_14199(GOLD, c.field_1352, c.field_1351, c.field_1350, 40, 0.5, 0.7, 0.5, 0.08);
					rt.level().method_14199(class_2398.field_11237, c.field_1352, c.field_1351, c.field_1350, 12, 0.3, 0.5, 0.3, 0.01);
				}
				BatchBUtil.prompt(rt.p, golden ? 14 : 15, 40);
			} else {
				// A blocked or missed breaker gets a separate prompt. The Golden Spin is already
				// spent either way.
				BatchBUtil.prompt(rt.p, 16, 30);
			}
			rt.soundAt(e.method_19538(), class_3417.field_15236, 0.6f, golden ? 1.4f : 1.9f);
			toPhase(b, 2);
		}
	}

	// ---------------- ages ----------------

	static void age(StandRuntime rt, State s, class_1309 e, int ticks) {
		int now = rt.now();
		// Re-ageing an already aged target replaces its end tick; it does not add to it.
		s.aged.put(e, now + ticks);
		BatchBUtil.slow(e, AGED_ID, -0.35);
		StandRuntime ort = StandManager.get(e);
		if (ort != null)
			ort.drainStamina(ticks >= AGED_TICKS ? 30f : 10f);
		Tags.show(e, K_AGED, "AGED " + BatchBUtil.wholeSecs(ticks) + "s", 0xFFFFC94A, 15);
		BatchBUtil.cue(e, 723, ticks, 0, 0, -1);
		// The prompt lasts at most 2 s even for the 5 s Ball Breaker age.
		BatchBUtil.prompt(e, 12, Math.min(ticks, 40));
		class_243 c = e.method_5829().method_1005();
		rt.level().method_14199(ASH, c.field_1352, c.field_1351, c.field_1350, 30, 0.35, 0.6, 0.35, 0.02);
	}

	static void agedTick(StandRuntime rt, State s, int now) {
		Iterator<Map.Entry<class_1309, Integer>> it = s.aged.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<class_1309, Integer> en = it.next();
			class_1309 e = en.getKey();
			// An entry ends on death, on expiry, or when the target leaves this level. unage runs
			// before removal, so the slow modifier never outlives its entry.
			if (!BatchBUtil.live(e) || now >= en.getValue() || e.method_37908() != rt.level()) {
				unage(e);
				it.remove();
				continue;
			}
			int left = en.getValue() - now;
			// This keys off the world tick, not the age start, so the first 0.5 damage can land
			// anywhere from 1 to 20 ticks after ageing.
			if (now % 20 == 0) { // 0.5 damage every second
				Hit h = Hit.of(rt.p, e, 0.5f).flags(6272);
				h.origin = e.method_19538();
				Combat.hit(h);
			}
			if (now % 10 == 0)
				Tags.show(e, K_AGED, "AGED " + BatchBUtil.wholeSecs(left) + "s", 0xFFFFC94A, 15);
			if (now % 4 == 0) {
				class_243 c = e.method_19538();
				rt.level().method_14199(ASH, c.field_1352, c.field_1351 + 0.2, c.field_1350, 2, 0.3, 0.1, 0.3, 0.01);
			}
		}
	}

	static void unage(class_1309 e) {
		if (e == null)
			return;
		BatchBUtil.unslow(e, AGED_ID);
		// Tags are cleared only on entities still present; the slow and cue resets run regardless.
		if (!e.method_31481())
			Tags.clear(e, K_AGED);
		BatchBUtil.cue(e, 723, 0, 0, 0, -1);
	}

	// ---------------- hooks ----------------

	/** The rhythm breaks on a real blow only; lighter blows don't. */
	@Override
	public void onDamaged(StandRuntime rt, float amount) {
		if (rt.action instanceof Gallop && amount >= GALLOP_BREAK)
			StandManager.endAction(rt, true);
	}

	@Override
	public void tick(StandRuntime rt) {
		State s = (State) rt.st();
		int now = rt.now();
		ballTick(rt, s);
		agedTick(rt, s, now);
		// Golden Spin runs out
		if (s.goldenUntil > 0 && now >= s.goldenUntil)
			endGolden(rt, s);
		// gold ring around the user's feet while golden spin lives
		if (s.goldenUntil > now && now % 3 == 0) {
			class_243 f = rt.p.method_19538();
			double a = now * 0.4;
			rt.level().method_14199(GOLD, f.field_1352 + Math.cos(a) * 1.1, f.field_1351 + 0.1, f.field_1350 + Math.sin(a) * 1.1,
					1, 0, 0, 0, 0);
		}
	}

	static void endGolden(StandRuntime rt, State s) {
		s.goldenUntil = 0;
		s.goldenBall = false;
		BatchBUtil.cue(rt.p, 722, 0, 0, 0, -1);
	}

	/** Landed punches add Spin. */
	@Override
	public void onDealtHit(StandRuntime rt, Hit hit) {
		// Only flag-1 hits (punches) earn +3. Flags 256, 4096 and 64 are excluded, which keeps
		// ball grinds (6272 includes 4096) and the golden breaker (64) from also paying here.
		if (hit.has(1) && !hit.has(256) && !hit.has(4096) && !hit.has(64))
			rt.addResource(3f);
	}

	/** Spin Harden's window halves the next real blow and throws a nearby
	 *  attacker back. */
	@Override
	public boolean onIncoming(StandRuntime rt, Hit hit) {
		State s = (State) rt.st();
		int now = rt.now();
		// The guard takes the first hit inside the 10-tick window that isn't flagged 32, 64 or
		// 4096. Zeroing guardUntil lets it halve only one blow.
		if (rt.action instanceof SpinHarden && now < s.guardUntil
				&& !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
			s.guardUntil = 0;
			// The flag tells SpinHarden.tick that the guard caught a blow, so it skips the 14-tick
			// whiff recovery.
			ActionData.of(rt).flag = true;
			hit.damage *= 0.5f;
			rt.sound(class_3417.field_14833, 0.6f, 1.7f);
			class_1309 a = hit.attacker;
			if (a != null && a != rt.p && a.method_5805() && a.method_5739(rt.p) < 4.5) {
				// The throw-back waits a tick so it doesn't land inside the incoming hit's own
				// processing. The attacker's liveness is checked again then.
				rt.schedule(1, () -> {  // a tick after the blow lands
					if (!a.method_5805())
						return;
					Hit back = Hit.of(rt.p, a, 0.8f).stun(6).push(1.5, 0.1)
							.dir(a.method_19538().method_1020(rt.p.method_19538())).flags(2048);
					back.origin = rt.p.method_19538();
					Combat.hit(BatchBUtil.safe(back));
					BatchBUtil.cue(a, 720, 8, 0, 0, -1);
				});
			}
		}
		// The hit is never cancelled here, only scaled.
		return false;
	}

	@Override
	public int extra(StandRuntime rt) {
		return ((State) rt.st()).balls;
	}

	@Override
	public int hudFlags(StandRuntime rt) {
		State s = (State) rt.st();
		int f = 0;
		if (s.goldenUntil > rt.now())
			f |= 1;
		if (s.balls <= 0)
			f |= 2; // both balls out
		if (rt.action instanceof Gallop)
			f |= 4;
		if (s.goldenBall && s.goldenUntil > rt.now())
			f |= 8;
		return f;
	}

	/** Model variant bits: balls thrown, and Golden Spin. */
	@Override
	public int variant(StandRuntime rt) {
		State s = (State) rt.st();
		int v = 0;
		// Bit 1 means at least one ball is out and bit 2 means both are out. Balls can only be
		// counted from 0 to 2.
		if (s.balls <= 1)
			v |= 1;
		if (s.balls <= 0)
			v |= 2;
		if (s.goldenUntil > rt.now())
			v |= 16;
		return v;
	}

	@Override
	public void onRemove(StandRuntime rt) {
		State s = (State) rt.st();
		if (s == null)
			return;
		for (Ball b : s.out) {
			BatchBUtil.removeFlier(b.vis);
			if (b.on != null && !b.on.method_31481())
				Tags.clear(b.on, K_SPIN);
		}
		s.out.clear();
		s.balls = BALLS;
		for (class_1309 e : s.aged.keySet())
			unage(e);
		s.aged.clear();
		s.goldenUntil = 0;
		s.goldenBall = false;
		s.breakerReadyAt = 0;
		s.guardUntil = 0;
		// The Golden Spin cue and the banner are cleared only when the player is not removed.
		if (!rt.p.method_14239()) {
			BatchBUtil.cue(rt.p, 722, 0, 0, 0, -1);
			BatchBUtil.clearOthers(rt.p, K_BREAKER);
		}
	}

	/** One of the four gallop beats is due next tick. */
	private static boolean gallopBeatDue(Ctx c) {
		if (!(c.rt.action instanceof Gallop))
			return false;
		ActionData d = ActionData.of(c.rt);
		// the four beats fall on ticks 14, 28, 42, 56; press one tick before each
		int t = c.rt.actionT;
		// Round to the nearest beat index: t=27 gives k=round(1.93)=2, so the press lands one tick
		// before beat 2 at t=28.
		int k = Math.round(t / (float) BEAT_GAP);
		// A beat already in the bitmask is skipped, so the same beat is never pressed twice.
		if (k < 1 || k > BEATS || (d.count2 & (1 << k)) != 0)
			return false;
		return t == k * BEAT_GAP - 1;
	}

	@Override
	public Playbook playbook() {
		return new Playbook("Keep both steel balls working from mid range, pull them in for a punch string, gallop four clean beats when nobody is close, then throw the Golden Ball and Ball Breaker")
				.range(5).mobility(0.55f)
				.opt(Opt.tap(Slot.JAB).range(0, 3).weight(2))
				.opt(Opt.hold(Slot.HEAVY, 14).range(0, 3.2).weight(3).after(Slot.JAB, 14))
				.opt(Opt.tap(Slot.SIGNATURE).range(3, 13).lead(1.4).weight(4).when(c -> ballsInHand(c.rt) > 0).note("steel ball"))
				.opt(Opt.tap(Slot.SPECIAL_1).range(4, 11).lead(1.2).weight(4).when(c -> ballsInHand(c.rt) > 0 && c.meter() >= PULL_COST).note("pull ball"))
				.opt(Opt.tap(Slot.SPECIAL_2).range(7, 30).weight(5).noLos().when(c -> !golden(c.rt) && c.meter() >= GALLOP_COST && !c.threatened()).note("gallop to golden spin"))
				.opt(Opt.tap(Slot.SPECIAL_2).range(3, 16).lead(1.0).weight(8).when(c -> goldenBallReady(c.rt) && ballsInHand(c.rt) > 0).note("golden ball"))
				.opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
				.opt(Opt.tap(Slot.MOBILITY).range(9, 16).gapClose())
				.opt(Opt.tap(Slot.MOBILITY).escape())
				.opt(Opt.tap(Slot.ULTIMATE).range(2, 13).lead(1.0).weight(10).when(c -> golden(c.rt) && ballsInHand(c.rt) > 0).note("ball breaker"))
				.opt(Opt.tap(Slot.ULTIMATE).range(3, 12).lead(1.0).weight(1).when(c -> !golden(c.rt) && c.meter() >= WEAK_COST && c.meter() < GALLOP_COST && ballsInHand(c.rt) > 0).note("weak breaker"))
				.during(c -> {
					if (gallopBeatDue(c)) {
						c.tap(Slot.SPECIAL_2);
						return true;
					}
					return false;
				});
	}

	// =================================================================
	// Moves
	// =================================================================

	/** Jab - three knuckles with a spinning ball in your fist, 3 reach each. */
	static final class SpinKnuckles extends ChainJab {
		SpinKnuckles() {
			super("Spin Knuckles", 3, 5,
					Strike.of(1.5f).reach(3).stun(6).push(0.3).sound(class_3417.field_14840, 1.3f),
					Strike.of(1.6f).reach(3).stun(7).push(0.3).sound(class_3417.field_14840, 1.2f),
					Strike.of(2.0f).reach(3).stun(10).push(0.9).sound(class_3417.field_14999, 1.1f));
			info("3 punches with a spinning ball in the fist, 1.5 / 1.6 / 2.0 dmg, 3 reach (+3 Spin a hit)");
		}
	}

	/** Heavy - charged. Reach 3.0 → 3.3. */
	static final class SpinHaymaker extends ChargedStrike {
		SpinHaymaker() {
			super("Spin Haymaker", 70, 14,
					Strike.of(3.0f).reach(3.0).stun(10).push(0.6),
					Strike.of(4.6f).reach(3.3).stun(16).push(1.2, 0.2).flags(8));
			stamina = 10;
			info = "Hold up to 14 ticks: 3 to 4.6 dmg, 3.3 reach; a full charge cracks guard";
		}
	}

	/** Signature - throw a steel ball. You carry two: it comes back. */
	static final class SteelBall extends Move {
		SteelBall() {
			super("Steel Ball", 40);
			stamina = 5;
			info = "Throw a steel ball (you carry 2): 14 blocks, 1.4 dmg, 5 stun, then it grinds on them for 0.5 s (their skin ripples, 2 x 0.3 over time) and spins back to your hand. A ball that hits a wall or flies its full range curls back and hits anyone on the way (1.3). In Golden Spin: hits x1.5, grind 2 x 0.4. +8 Spin a hit";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (((State) rt.st()).balls <= 0) {
				rt.deny("Both balls are out - they spin back to you");
				BatchBUtil.shortCooldown(rt, Slot.SIGNATURE, 6);
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			rt.windup(3);
			rt.anim(8);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			// Throw on the third tick, matching the 3-tick windup. If no ball is in hand by then,
			// the move ends at once.
			if (t == 3 && !throwBall(rt, KIND_STEEL))
				return false;
			return t < 8;
		}

		@Override
		public String label(int hudFlags) {
			return (hudFlags & 2) != 0 ? "Balls Out" : (hudFlags & 1) != 0 ? "Steel Ball x1.5" : name;
		}

		@Override
		public boolean hudUsable(int hudFlags) {
			return (hudFlags & 2) == 0;
		}
	}

	/** S1 - a ball that wrenches the target and drags them toward you. */
	static final class PullBall extends Move {
		PullBall() {
			super("Pull Ball", 90);
			stamina = 6;
			resourceCost = PULL_COST;
			info = "15 Spin and a ball: 12 blocks, 1.6 dmg, 8 stun; the Spin wrenches the muscle - they turn 60 degrees and are dragged 2.5 blocks toward you (never off a ledge). Then the ball spins back";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (((State) rt.st()).balls <= 0) {
				rt.deny("Both balls are out - they spin back to you");
				BatchBUtil.shortCooldown(rt, Slot.SPECIAL_1, 6);
				return false;
			}
			if (rt.resource < PULL_COST) {
				rt.deny("Needs " + (int) PULL_COST + " Spin");
				BatchBUtil.shortCooldown(rt, Slot.SPECIAL_1, 10);
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			rt.windup(5);
			rt.anim(3);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			if (t == 5) {
				if (!rt.spendResource(PULL_COST))
					return false;
				// The Spin is spent first, then refunded if no ball was left to throw, so the move
				// never leaves it spent for nothing.
				if (!throwBall(rt, KIND_PULL)) {
					rt.addResource(PULL_COST); // no ball thrown: the Spin comes back
					return false;
				}
			}
			return t < 10;
		}

		@Override
		public boolean hudUsable(int hudFlags) {
			return (hudFlags & 2) == 0;
		}
	}

	/** S2 - begin galloping (paid in full for Ball Breaker); then the four beats.
	 *  While galloping, every G press is judged against the beat. */
	static final class Gallop extends Move {
		Gallop() {
			super("Gallop", 240);
			selfOnly = true;
			stamina = 10;
			resourceCost = GALLOP_COST;
			uninterruptible();
			info = "50 Spin (this pays for Ball Breaker; 30 back if the rhythm breaks). Gallop forward (steer with your view) while a hoofbeat sounds every 14 ticks (4 beats, a ring beside the crosshair shows each one): press G on each beat, within 3 ticks. Four clean beats = GOLDEN SPIN for 10 s: Ball Breaker appears at your shoulder, Z balls hit x1.5, H throws BALL BREAKER at no further cost, and G becomes the GOLDEN BALL: once, a golden ball that curves after the nearest enemy in front (18 blocks, 3 dmg, 8 stun, then grinds on them 2 s, 8 x 0.4 over time). A missed beat, a press off the beat or a blow of 2+ breaks the rhythm (4 s cooldown); lighter blows don't. No gallop while Ball Breaker recovers (40 s after it's thrown)";
		}

		/** In Golden Spin, G throws the one Golden Ball instead of galloping. */
		@Override
		public boolean followUp(StandRuntime rt) {
			State s = (State) rt.st();
			if (s.goldenBall && s.goldenUntil > rt.now()) {
				if (rt.busy())
					return false; // busy: not handled here
				// Returning true here swallows the press, so G does not start a fresh gallop
				// during Golden Spin.
				if (s.balls <= 0) {
					rt.deny("Both balls are out - they spin back to you");
					return true;
				}
				Ball b = throwBall(rt, KIND_GOLD_BALL, true);
				if (b == null)
					return true;
				// Spent only after a ball was actually thrown, so a press with no ball in hand
				// keeps the free golden ball.
				s.goldenBall = false; // one golden ball per golden spin
				b.seek = BatchBUtil.findTarget(rt, GOLD_BALL_RANGE, 35);
				// The golden ball is a follow-up, not an action, so its only cost is this short
				// recovery.
				rt.recover(6);
				rt.sound(class_3417.field_26980, 1f, 1.4f);
				class_243 f = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.5));
				rt.level().method_14199(GOLD, f.field_1352, f.field_1351 + 1, f.field_1350, 12, 0.3, 0.3, 0.3, 0.03);
				BatchBUtil.showOthers(rt.p, K_BREAKER, "GOLDEN BALL", 0xFFFFC94A, 16);
				return true;
			}
			return false;
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			State s = (State) rt.st();
			int wait = s.breakerReadyAt - rt.now();
			if (wait > 0) {
				rt.deny("Ball Breaker recovers - " + BatchBUtil.wholeSecs(wait) + "s");
				BatchBUtil.shortCooldown(rt, Slot.SPECIAL_2, 20);
				return false;
			}
			if (rt.resource < GALLOP_COST) {
				rt.deny("Needs " + (int) GALLOP_COST + " Spin");
				BatchBUtil.shortCooldown(rt, Slot.SPECIAL_2, 20);
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			if (!rt.spendResource(GALLOP_COST))
				return false;
			ActionData d = ActionData.reset(rt);
			d.count = 0;  // beats landed this run
			d.count2 = 0; // bitmask of landed beats
			rt.anim(19);
			rt.motion(1, class_243.field_1353, 0.42, 62);
			rt.sound(class_3417.field_14987, 1f, 1f);
			BatchBUtil.showOthers(rt.p, K_BREAKER, "GALLOP", 0xFFFFC94A, 20);
			return true;
		}

		/** Breaks the rhythm once: refund, recovery and a short cooldown. */
		static void broken(StandRuntime rt) {
			ActionData d = ActionData.of(rt);
			// d.fired makes the refund fire once; end() and tick() can both reach here in the same
			// run.
			if (d.fired)
				return;
			d.fired = true;
			rt.stopMotion();
			rt.addResource(GALLOP_REFUND);
			rt.sound(class_3417.field_15043, 0.8f, 1.2f);
			BatchBUtil.prompt(rt.p, 13, 30);
			BatchBUtil.showOthers(rt.p, K_BREAKER, "RHYTHM BROKEN", 0xFFF0F0F0, 20);
			rt.recover(10);
			BatchBUtil.shortCooldown(rt, Slot.SPECIAL_2, 80);
		}

		/** G inside the window of a beat: the next link builds; a press
		 *  OUTSIDE the window breaks the stride (the miss costs). */
		@Override
		public void repress(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			if (d.fired)
				return;
			int k = Math.round(t / (float) BEAT_GAP);
			// A press counts only within BEAT_WINDOW of a beat: t=11..17 is beat 1. Outside that,
			// past beat 4 (t around 63 rounds to k=5), or on an already-landed beat, the rhythm
			// breaks.
			if (k < 1 || k > BEATS || Math.abs(t - k * BEAT_GAP) > BEAT_WINDOW || (d.count2 & (1 << k)) != 0) {
				broken(rt);
				return;
			}
			// Bit k (1..4) marks beat k as landed; bit 0 is never used. tick() reads the same
			// bitmask to see whether a window closed unpressed.
			d.count2 |= (1 << k);
			d.count++; // a landed beat
			rt.sound(class_3417.field_14793.comp_349(), 0.7f, 0.9f + d.count * 0.15f);
			class_243 f = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.5));
			rt.level().method_14199(GOLD, f.field_1352, f.field_1351 + 0.2, f.field_1350, 6 + 3 * d.count, 0.4, 0.1, 0.4, 0.02);
			BatchBUtil.showOthers(rt.p, K_BREAKER, "BEAT " + d.count + "/" + BEATS, 0xFFFFC94A, 20);
			if (d.count >= BEATS)
				golden(rt, d);
		}

		static void golden(StandRuntime rt, ActionData d) {
			State s = (State) rt.st();
			// Setting fired stops tick() from breaking the rhythm and keeps end() from refunding a
			// gallop that succeeded.
			d.fired = true;
			d.flag = true;
			s.goldenUntil = rt.now() + GOLDEN_TICKS;
			s.goldenBall = true; // one free golden ball for the whole window
			rt.stopMotion();
			rt.sound(class_3417.field_14931, 0.6f, 1.6f);
			rt.sound(class_3417.field_14891, 1f, 1.4f);
			BatchBUtil.cue(rt.p, 722, GOLDEN_TICKS, 0, 0, -1);
			BatchBUtil.showOthers(rt.p, K_BREAKER, "GOLDEN SPIN", 0xFFFFC94A, 40);
			class_243 f = rt.p.method_19538();
			rt.level().method_14199(GOLD, f.field_1352, f.field_1351 + 1, f.field_1350, 40, 0.8, 0.8, 0.8, 0.05);
		}

		/** Watch the four windows close. t=14k is beat k; the ring cue goes out
		 *  10 ticks before it. A beat whose window closes unpressed breaks the
		 *  rhythm. */
		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			if (d.fired)
				return false;
			for (int k = 1; k <= BEATS; k++) {
				if (t == k * BEAT_GAP - 10)
					BatchBUtil.cue(rt.p, 721, k, 10, d.count, -1);
				if (t == k * BEAT_GAP) {
					rt.sound(class_3417.field_14987, 1.2f, 0.9f);
					class_243 f = rt.p.method_19538();
					rt.level().method_14199(class_2398.field_11204, f.field_1352, f.field_1351 + 0.05, f.field_1350, 4, 0.3, 0.02, 0.3, 0.01);
				}
				// The window of beat k closes at 14k+4, one tick after the last tick a press is
				// accepted, so a press at t=14k+3 still counts.
				if (t == k * BEAT_GAP + BEAT_WINDOW + 1 && (d.count2 & (1 << k)) == 0) {
					broken(rt);
					return false;
				}
			}
			// The last window closes at 56+4=60, so the gallop runs until t=60 at most.
			return t < 61; // a few ticks past the last beat's window
		}

		@Override
		public void end(StandRuntime rt, boolean interrupted) {
			ActionData d = ActionData.of(rt);
			// Any end without golden() or broken() having fired (an interrupt, a blow from
			// onDamaged) still refunds and sets the cooldown.
			if (!d.fired)
				broken(rt);
			rt.stopMotion();
		}

		@Override
		public String label(int hudFlags) {
			return (hudFlags & 4) != 0 ? "G on the Beat!" : (hudFlags & 8) != 0 ? "Golden Ball" : name;
		}

		@Override
		public float hudCost(int hudFlags, int extra) {
			return (hudFlags & 8) != 0 ? 0 : GALLOP_COST; // the golden ball was paid in full
		}

		@Override
		public boolean hudUsable(int hudFlags) {
			// In Golden Spin the button is unusable only when both balls are out; outside it the
			// gallop is always shown as usable.
			return (hudFlags & 8) == 0 || (hudFlags & 2) == 0;
		}
	}

	/** D - brace for the next blow. */
	static final class SpinHarden extends Move {
		SpinHarden() {
			super("Spin Harden", 100);
			info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved and an attacker within 4.5 blocks is thrown back 1.5 blocks (0.8 dmg). Whiff = 14 recovery";
		}

		@Override
		public boolean start(StandRuntime rt) {
			ActionData.reset(rt);
			((State) rt.st()).guardUntil = rt.now() + 10;
			rt.anim(6);
			rt.sound(class_3417.field_14862.comp_349(), 1f, 0.8f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			// Tick 11 is the first tick after the window; with no catch, the whiff costs 14 ticks
			// of recovery.
			if (t == 11 && !d.flag)
				rt.recover(14);
			// A caught blow holds the action for 2 extra ticks (to t=12), covering the scheduled
			// throw-back.
			return t <= 10 || (d.flag && t < 13);
		}

		@Override
		public void end(StandRuntime rt, boolean interrupted) {
			((State) rt.st()).guardUntil = 0;
		}
	}

	/** Mobility - a quick stride the way you're moving. */
	static final class SteelStep extends Move {
		SteelStep() {
			super("Steel Step", 70);
			stamina = 10;
			info = "A 5-block stride the way you're moving (forward if standing still)";
		}

		@Override
		public boolean start(StandRuntime rt) {
			// Only horizontal input counts. When standing still the stride goes where the user
			// faces.
			class_243 v = rt.moveVec == null ? class_243.field_1353 : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
			class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook();
			rt.velocity(new class_243(dir.field_1352 * 1.05, 0.2, dir.field_1350 * 1.05));
			rt.anim(20);
			class_243 f = rt.p.method_19538();
			rt.level().method_14199(STEEL, f.field_1352, f.field_1351 + 0.1, f.field_1350, 8, 0.3, 0.05, 0.3, 0.02);
			rt.sound(class_3417.field_14613, 1f, 1.2f);
			// Returning false ends the action at once; the velocity carries the stride.
			return false; // the stride plays itself out
		}
	}

	/** Ultimate - the Weak Breaker, or Ball Breaker in Golden Spin. */
	static final class BreakerThrow extends Move {
		BreakerThrow() {
			super("Weak Breaker", 200);
			stamina = 10;
			resourceCost = WEAK_COST;
			info = "Outside Golden Spin (WEAK BREAKER): " + (int) WEAK_COST + " Spin and a ball, 10-tick wind-up, then a slow steel ball (1 block/tick, " + (int) BREAKER_RANGE + " blocks): " + WEAK_DMG + " dmg and AGED " + WEAK_AGED_TICKS / 20
					+ " s (35% slower, 10 stamina sapped, 0.5 dmg a second). " + (WEAK_COOLDOWN / 20) + " s cooldown. In GOLDEN SPIN (gallop first, G) it becomes BALL BREAKER, already paid for and usable even while the weak one cools down: Ball Breaker rides a golden ball, " + (int) BREAKER_DMG + " dmg and AGED " + AGED_TICKS / 20 + " s (35% slower, 30 stamina sapped, 0.5 dmg a second); it ends Golden Spin, then H cools down " + (BREAKER_COOLDOWN / 20)
					+ " s. Guard blocks both";
		}

		/** In Golden Spin, H throws Ball Breaker straight away once it has
		 *  recovered, even while the weak one cools down. */
		@Override
		public boolean followUp(StandRuntime rt) {
			// Outside Golden Spin, or while Ball Breaker recovers, H falls through to the normal
			// Weak Breaker start.
			if (!BallBreaker.golden(rt) || rt.now() < ((State) rt.st()).breakerReadyAt)
				return false;
			if (rt.busy())
				return false; // busy: not handled here
			if (((State) rt.st()).balls <= 0) {
				rt.deny("Both balls are out - they spin back to you");
				return true; // the press was understood; keep the gold
			}
			// Stamina is spent only if available; Ball Breaker is forced to start either way.
			if (rt.stamina >= stamina)
				rt.spendStamina(stamina);
			StandManager.forceAction(rt, Slot.ULTIMATE, this);
			if (StandManager.moveStartHook != null)
				StandManager.moveStartHook.accept(rt, Slot.ULTIMATE);
			return true;
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			// Golden Spin skips both the Spin and the ball checks; tick() checks the ball again at
			// release.
			if (BallBreaker.golden(rt))
				return true; // recovery is checked in followUp instead
			if (rt.resource < WEAK_COST) {
				rt.deny("Needs " + (int) WEAK_COST + " Spin - or gallop (G) for Golden Spin");
				BatchBUtil.shortCooldown(rt, Slot.ULTIMATE, 20);
				return false;
			}
			if (((State) rt.st()).balls <= 0) {
				rt.deny("Both balls are out - they spin back to you");
				BatchBUtil.shortCooldown(rt, Slot.ULTIMATE, 10);
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			ActionData d = ActionData.reset(rt);
			d.flag = BallBreaker.golden(rt);
			if (d.flag) { // Ball Breaker starts its long recovery
				// The 40 s recovery starts at the wind-up, so Ball Breaker is spent even if the
				// throw fails at t=10.
				rt.setCooldown(Slot.ULTIMATE, BREAKER_COOLDOWN);
				((State) rt.st()).breakerReadyAt = rt.now() + BREAKER_COOLDOWN;
			}
			// Weak Breaker's cost is spent on throw, like the pull ball's.
			rt.windup(10);
			rt.anim(3);
			BatchBUtil.showOthers(rt.p, K_BREAKER, d.flag ? "BALL BREAKER" : "WEAK BREAKER", 0xFFFFC94A, 14);
			rt.sound(class_3417.field_14703, 1f, d.flag ? 1.6f : 1.0f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			State s = (State) rt.st();
			ActionData d = ActionData.of(rt);
			if (t < 10 && t % 2 == 0) { // particles gathering in front of you
				class_243 f = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2));
				rt.level().method_14199(d.flag ? GOLD : STEEL, f.field_1352, f.field_1351 + 1.2, f.field_1350, 4, 0.2, 0.2, 0.2, 0.02);
			}
			if (t == 10) {
				// At release a missing ball, or for the weak breaker missing Spin, cancels with a
				// 2 s cooldown. The weak cost is taken only here, so a cancelled wind-up costs
				// nothing.
				if (s.balls <= 0 || (!d.flag && !rt.spendResource(WEAK_COST))) {
					BatchBUtil.shortCooldown(rt, Slot.ULTIMATE, 40);
					return false;
				}
				throwBall(rt, KIND_BREAKER, d.flag);
				// Golden Spin ends only after the golden breaker ball exists, since throwBall
				// reads nothing from goldenUntil once the flag is passed.
				if (d.flag)
					endGolden(rt, s); // Ball Breaker ends Golden Spin
			}
			return t < 16;
		}

		@Override
		public void end(StandRuntime rt, boolean interrupted) {
			BatchBUtil.clearOthers(rt.p, K_BREAKER);
		}

		@Override
		public String label(int hudFlags) {
			return (hudFlags & 1) != 0 ? "BALL BREAKER!" : name;
		}

		@Override
		public float hudCost(int hudFlags, int extra) {
			return (hudFlags & 1) != 0 ? 0 : WEAK_COST;
		}

		@Override
		public boolean hudUsable(int hudFlags) {
			return (hudFlags & 2) == 0;
		}
	}
}
