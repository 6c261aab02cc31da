package com.beltania.kits.part8;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_2487;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3481;
import net.minecraft.class_3965;
import net.minecraft.class_5819;
import net.minecraft.class_8113;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * WONDER OF U. Every enemy that chases the user builds a PURSUIT meter, and as it climbs the world
 * turns on them: marked, dodgeable calamities (shards, cigarettes, debris, bulbs, signposts, water
 * jets, torn-up blocks, umbrella stands) spawn around them, held to a rolling damage budget.
 * Stepping back drains the meter.
 */
public class WonderOfU extends StandKit {

	// ---- particle & tag vocabulary -------------------------------------------------------
	static final class_2390 DUSK = new class_2390(new Vector3f(0.42f, 0.32f, 0.78f), 1.0f);
	static final class_2390 DUSK_SMALL = new class_2390(new Vector3f(0.55f, 0.45f, 0.9f), 0.6f);
	static final class_2390 MARK = new class_2390(new Vector3f(1.0f, 0.30f, 0.25f), 0.9f);
	static final class_2390 SHADOW = new class_2390(new Vector3f(0.08f, 0.05f, 0.1f), 1.4f);
	static final class_2390 WATER = new class_2390(new Vector3f(0.45f, 0.70f, 1.0f), 0.8f);
	static final class_2390 RAIN = new class_2390(new Vector3f(0.7f, 0.8f, 0.95f), 0.6f);
	static final class_2390 GOLD = new class_2390(new Vector3f(1.0f, 0.78f, 0.3f), 0.9f);

	static final String K_PURSUIT = "wou_pursuit";   // per-target: the pursuit meter
	static final String K_CAL = "wou_calamity";      // per-target: calamity callouts
	static final String K_VISION = "wou_vision";     // on the vision
	static final String K_FLOW = "wou_flow";         // shown to others: CALAMITY FLOWS
	static final String K_FIELD = "wou_field";       // shown to others: THE WONDER OF YOU countdown
	static final String K_CURSED = "wou_cursed";     // user-only: the cursed object's name

	// ---- costs / gains / timings -----------------------------------------------------------
	static final float VISION_COST = 15f;
	static final float FLOW_COST = 25f;
	static final float CURSED_COST = 15f;
	static final float ULT_COST = 60f;

	// pursuit gain
	static final float PER_BLOCK = 6f;        // closing in on you / your vision, per block
	static final float PER_STRIKE = 12f;      // landing a blow on you
	static final float PER_STARE = 1.2f;      // per tick staring at the vision's back
	static final float PER_VISION_HIT = 15f;  // striking the vision
	static final double CHASE_RANGE = 14.0;   // closing only counts inside this
	static final double FAR = 16.0;           // past this the meter falls faster
	static final double TRACK = 40.0;         // pursuit only tracked while this close
	static final float DECAY = 0.35f;         // per tick, once they've stood still IDLE ticks
	static final float DECAY_BACK = 1.0f;     // per tick, actively backing away
	static final float DECAY_FAR = 0.75f;     // per tick, beyond FAR
	static final int IDLE = 30;               // ticks with no advance before the standing-still rate starts

	static final float STORM_MIN = 15f;       // above this the calamity storm runs
	static final float PEAK = 100f;           // THE FLOW OF CALAMITY
	static final float PEAK_DROP = 70f;       // ...and pursuit falls back to this after a peak
	static final float T_MID = 35f;           // debris, bulbs and signposts enter the pool
	static final float T_HIGH = 55f;          // water jets + torn-up blocks enter the pool
	static final float T_TOP = 75f;           // umbrella stands

	static final float BUDGET = 3.5f;         // total damage a chaser can be dealt by the storm...
	static final int BUDGET_WINDOW = 100;     // ...in any window of this many ticks
	static final int VISION_LIFE = 160;       // 8 s
	static final int CURSED_ARM = 15;         // arming delay after planting
	static final int CURSED_LIFE = 400;       // how long a cursed object lies on the floor

	// The Wonder of You (the ultimate): a timed field during which every chaser is struck in waves,
	// then terrain collapses over anyone still hounding you.
	static final int ULT_WIND = 16;          // wind-up ticks
	static final int ULT_WINDOW = 7 * 20;    // 7 s window
	static final int ULT_WAVE = 20;          // one wave per second
	static final int ULT_LAST_WAVE = 100;    // no waves past this point of the window
	static final int COLLAPSE_AT = 108;      // the collapse fires 32 ticks before the window ends
	static final int COLLAPSE_TELL = 24;     // ticks of warning: a shadow grows over the floor
	static final double ULT_RANGE = 24.0;    // who gets chased
	static final double ULT_SEEN = 32.0;     // the dusk is seen this far
	static final double COLLAPSE_R = 3.0;    // collapse radius
	static final float ULT_CAP = 10f;        // per-enemy damage cap for the ultimate
	static final float COLLAPSE_DMG = 3f;

	static final int MAX_ON_ONE = 5;         // storm calamities live on one enemy at once
	static final int MAX_ON_ONE_ULT = 8;     // ult calamities live on one enemy at once
	static final int MAX_HAZARDS = 24;       // hard cap on live hazards
	static final int MAX_PIECES = 64;        // live block displays across all hazards

	// hazard kinds
	static final int SHARDS = 1;
	static final int CIGARETTE = 2;
	static final int DEBRIS = 3;
	static final int BULB = 4;
	static final int SIGNPOST = 5;
	static final int JET = 6;
	static final int CHUNK = 7;
	static final int UMBRELLA = 8;
	static final int RAIN_DROP = 9;   // ult wave
	static final int RICOCHET = 10;
	static final int CURSED = 11;
	static final int COLLAPSE = 12;   // ult finale

	// per-hazard damage / stun / warning ticks
	static final float[] DMG = {0, 1.0f, 1.2f, 1.8f, 1.8f, 1.5f, 1.4f, 2.2f, 2.5f, 1.0f, 1.0f, 2.5f, 3f};
	static final int[] STUN = {0, 4, 5, 8, 8, 6, 6, 10, 12, 5, 4, 10, 10};
	static final int[] TELL = {0, 10, 12, 14, 14, 12, 12, 14, 16, 10, 10, 10, COLLAPSE_TELL};

	/** One chased enemy: the meter plus its bookkeeping. */
	static final class Chase {
		float pursuit;
		class_243 lastPos;             // last seen position (closing detection)
		int lastStruckAt = -100;       // blow-on-you gate
		int lastVisionHitAt = -100;    // vision-strike gate
		int closedAt = -1000;          // last tick they gained pursuit (decay scheduling)
		int nextStormAt = -1;          // next storm hazard
		int lastPeakAt = -1000;
		int lastRicochetAt = -100;
		int trend;                     // -1 falling, 0 steady, 1 climbing
		boolean shown;
		/** damage the storm has actually landed on this target: {tick, dmg} — the rolling budget. */
		final ArrayDeque<float[]> dealt = new ArrayDeque<>();

		float budgetLeft(int now) {
			float sum = 0;
			Iterator<float[]> it = dealt.iterator();
			while (it.hasNext()) {
				float[] d = it.next();
				// Entries older than the window are pruned here, so this call also trims the
				// deque; the budget regains each hit's damage exactly BUDGET_WINDOW ticks after it
				// landed.
				if (now - d[0] >= BUDGET_WINDOW) { it.remove(); continue; }
				sum += d[1];
			}
			// Can go negative if a single landed hit exceeded what was left; callers treat
			// anything under a kind's damage as unaffordable.
			return BUDGET - sum;
		}
	}

	/** One live calamity. */
	static final class Haz {
		final class_1309 victim;
		final int kind;
		final boolean ult;
		final boolean budgeted;
		final int start;
		int strikeAt;
		float dmg;
		final int stun;
		final Set<Integer> hit = new HashSet<>();
		// geometry
		class_243 spot, pos, dir, axis;
		double speed = .8, flown, range = 16, radius = .6;
		// visuals: a flier when it's one object; block displays for structures
		class_2680 state = class_2246.field_10340.method_9564();
		int obj = -1;                  // CURSED: which object it manifests as
		StandProjectileEntity vis;     // single-object fliers
		final List<class_8113> pieces = new ArrayList<>();   // block display pieces
		final List<class_243> offs = new ArrayList<>();      // each piece's offset from pos
		final List<Float> sizes = new ArrayList<>();         // >= 0: a scalable piece; -1: a fixed piece
		final List<class_2680> looks = new ArrayList<>();    // the block each collapse piece shows
		Slot slot;                     // the move the hazard's hits are credited to

		Haz(class_1309 victim, int kind, boolean ult, boolean budgeted, int start, int tell) {
			this.victim = victim;
			this.kind = kind;
			this.ult = ult;
			this.budgeted = budgeted;
			this.start = start;
			this.strikeAt = start + tell;
			this.dmg = DMG[kind];
			this.stun = STUN[kind];
		}
	}

	// ---- cursed objects --------------------------------------------------------------------
	static final String[] OBJ_VISUAL = {"wou_umbrella_stand", "wou_test_tube", "wou_vault_wreckage",
			"wou_cart", "wou_photo"};
	static final String[] OBJ_NAME = {"UMBRELLA STAND", "TEST TUBE", "VAULT WRECKAGE", "HOSPITAL CART", "PHOTO OF ITS BACK"};
	static final float[] OBJ_SIZE = {1.0f, 1.5f, 1.0f, 0.9f, 1.3f};

	/** One planted cursed object. */
	static final class Cursed {
		final class_243 at;
		final StandProjectileEntity vis;
		final int armedAt;
		final int until;
		final int obj;
		Cursed(class_243 at, StandProjectileEntity vis, int armedAt, int until, int obj) {
			this.at = at;
			this.vis = vis;
			this.armedAt = armedAt;
			this.until = until;
			this.obj = obj;
		}
	}

	static final class State {
		final Map<class_1309, Chase> chase = new HashMap<>();
		int stormers;                     // how many are at/above STORM_MIN — splits the budget
		final List<Haz> hazards = new ArrayList<>();
		final List<Cursed> cursed = new ArrayList<>();
		// the vision
		BatchBUtil.Body vision;
		int visionUntil;
		int guardUntil;                   // calamity rebound's window
		// never plant the same object twice in a row
		int lastObj = -1;
		// The Wonder of You
		int wonderStart;
		int wonderUntil;
		final Map<class_1309, Float> ultDealt = new HashMap<>();
		final Map<class_1309, Integer> ultSpawned = new HashMap<>();
	}

	public WonderOfU() {
		super("wonder_of_u", "Wonder of U");
		rig = RigFamily.HUMANOID;
		palette = new int[]{0x5E1A24, 0xE0A23C, 0x8A4FC4, 0xE8503F, 0x2C3266, 0x3A3A42};
		resourceName = "Calamity";
		extraName = "Pursuit";
		resourceColor = 0xFF8A5FD8;
		resourceHow = "Every enemy within 40 has a PURSUIT meter: +6 a block they step toward you (or your vision) inside 14, +12 a blow they land on you, +15 striking your vision, +24 a second staring at its back. It falls 20 a second the moment they step away, 7 a second once they've stood still 1.5 s, 15 a second beyond 16 blocks. From 15 the world turns on them: a hazard about every 3 s, rising to one under every second at 100 (shards and cigarettes; debris, bulbs and signposts from 35; water jets and torn-up blocks from 55; the umbrella stand from 75), at most 3.5 damage in any 5 s (shared out when several chase you at once: each gets 2 / (n + 1) of it), every one marked 10+ ticks before it strikes; at 100 three come at once and it falls back to 70; at 20+ their own shots ricochet back at them (1.0, once a second). Calamity: +1 for every 15 pursuit built, +3 each calamity that strikes, +3 a blade hit. A vision costs 15, a cursed object 15, Flow of Calamity 25, The Wonder of You 60. Stand recalled: nobody gains pursuit, nothing new is sent, cursed objects lie dormant and the vision and The Wonder of You end; pursuit drains 20 a second (anything already marked still lands).";
		role = "Anti-pursuit zoner / punishes whoever chases you";
		canonStats = "??????";
		user = "Toru";
		part = 8;
		plan = "Make chasing you the mistake: every step they close and every blow they land fills their pursuit, and the world turns on them - from a stray shard to a storm of debris - until they step back.";

		set(Slot.JAB, new WristBlades());
		set(Slot.HEAVY, new CalamityTouch());
		set(Slot.SIGNATURE, new Vision());
		set(Slot.SPECIAL_1, new FlowOfCalamity());
		set(Slot.SPECIAL_2, new CursedObject());
		set(Slot.DEFENSIVE, new Rebound());
		set(Slot.MOBILITY, new FadeAway());
		set(Slot.ULTIMATE, new TheWonderOfYou());
	}

	@Override
	public Object newState() {
		return new State();
	}

	// ==========================================================================================
	// shared hooks
	// ==========================================================================================

	/** Current pursuit meter the user holds on {@code e} (0 when untracked). */
	public static float pursuit(StandRuntime rt, class_1309 e) {
		Chase c = ((State) rt.st()).chase.get(e);
		return c == null ? 0 : c.pursuit;
	}

	/** Set an enemy's pursuit directly, clamped to [0, 100]; the storm picks the new value up
	 *  immediately. */
	public static void setPursuit(StandRuntime rt, class_1309 e, float v) {
		State s = (State) rt.st();
		Chase c = s.chase.computeIfAbsent(e, k -> new Chase());
		c.pursuit = Math.max(0, Math.min(100, v));
		// Treated as a fresh gain, so the idle decay waits IDLE ticks from now.
		c.closedAt = rt.now();
		// A negative nextStormAt means the storm hasn't scheduled this target yet, and below
		// STORM_MIN it would be reset anyway; either way the storm may fire on the very next tick.
		if (c.nextStormAt < 0 || c.pursuit < STORM_MIN) {
			c.nextStormAt = rt.now();
		}
	}

	/** How many calamities are live against this enemy right now (any source). */
	public static int calamitiesOn(StandRuntime rt, class_1309 e) {
		int n = 0;
		for (Haz k : ((State) rt.st()).hazards) if (k.victim == e) n++;
		return n;
	}

	/** Drop a debris block over {@code e}. */
	public static void dropDebrisOn(StandRuntime rt, class_1309 e) {
		debris(rt, (State) rt.st(), e, false, false, 0);
	}

	/** The Wonder of You: damage dealt to this enemy in the current or last window. */
	public static float ultDealt(StandRuntime rt, class_1309 e) {
		return ((State) rt.st()).ultDealt.getOrDefault(e, 0f);
	}

	/** The Wonder of You: calamities spawned on this enemy in the current or last window. */
	public static int ultSent(StandRuntime rt, class_1309 e) {
		return ((State) rt.st()).ultSpawned.getOrDefault(e, 0);
	}

	/** Is The Wonder of You's window running right now? */
	public static boolean wonderOn(StandRuntime rt) {
		return ((State) rt.st()).wonderUntil > rt.now();
	}

	static boolean pursuer(StandRuntime rt, class_1309 e) {
		return e != rt.p && BatchBUtil.fighter(e) && !(e instanceof class_1531)
				&& !BatchBUtil.teammate(rt.p, e);
	}

	/** 0..1 across the storm band (15 → 100). */
	static float intensity(float pursuit) {
		// Example: pursuit 57.5 gives 0.5; anything at or under 15 gives 0, 100 or more gives 1.
		return Math.max(0, Math.min(1, (pursuit - STORM_MIN) / (PEAK - STORM_MIN)));
	}

	static String word(float pursuit) {
		return pursuit >= PEAK ? "THE FLOW OF CALAMITY" : pursuit >= 65f ? "STORM"
				: pursuit >= T_MID ? "CALAMITY" : pursuit >= STORM_MIN ? "MISFORTUNE" : "WATCHED";
	}

	static int tierColor(float pursuit) {
		return pursuit >= 65f ? 0xFFFF5A5A : pursuit >= T_MID ? 0xFFFFC94A : 0xFFC79CFF;
	}

	// ==========================================================================================
	// THE CHASE — the meter, its engine, and the storm that fires off it
	// ==========================================================================================

	/** Add pursuit to one enemy (doubled inside The Wonder of You) and pay Calamity for what was
	 *  built. */
	static void gain(StandRuntime rt, State s, class_1309 e, float amount) {
		// Nothing builds while recalled, for the user themselves, armour stands or teammates; a
		// zero or negative amount is ignored rather than treated as decay.
		if (amount <= 0 || !rt.summoned || !pursuer(rt, e)) return;
		Chase c = s.chase.computeIfAbsent(e, k -> new Chase());
		// Doubling happens before the cap, so inside the window a 6-point step adds 12.
		if (inWonder(rt, s, e)) amount *= 2f;
		float before = c.pursuit;
		c.pursuit = Math.min(PEAK, c.pursuit + amount);
		c.closedAt = rt.now();
		c.trend = 1;
		// Only the upward crossing of STORM_MIN schedules the first hazard; a target already above
		// it keeps its cadence.
		if (before < STORM_MIN && c.pursuit >= STORM_MIN) {
			c.nextStormAt = rt.now() + 12; // a beat to see the meter before the first blow
		}
		// Calamity is paid on what actually went in after the PEAK cap: 12 pursuit yields 0.8, and
		// nothing is paid once the meter is full.
		rt.addResource((c.pursuit - before) / 15f);
	}

	// ==========================================================================================
	// vision helpers
	// ==========================================================================================

	/** Is this enemy inside The Wonder of You's range while the window runs? */
	static boolean inWonder(StandRuntime rt, State s, class_1309 e) {
		return s.wonderUntil > rt.now() && e.method_37908() == rt.p.method_37908()
				&& e.method_5739(rt.p) <= ULT_RANGE;
	}

	static boolean visionOut(State s, int now) {
		return s.vision != null && !s.vision.method_31481() && now < s.visionUntil;
	}

	/** Is this enemy staring at the vision's back? Within 12 blocks, behind it, looking at its
	 *  torso within 22 degrees, with line of sight. */
	static boolean staresAtBack(class_1309 e, BatchBUtil.Body v) {
		class_243 vp = v.method_19538();
		if (e.method_19538().method_1022(vp) > 12.0) return false;
		double yaw = Math.toRadians(v.method_36454());
		class_243 facing = new class_243(-Math.sin(yaw), 0, Math.cos(yaw));
		class_243 toE = e.method_19538().method_1020(vp);
		// A non-negative dot means the enemy is level with or in front of the vision's facing,
		// which doesn't count as its back.
		if (new class_243(toE.field_1352, 0, toE.field_1350).method_1026(facing) >= 0) return false;
		// their head must be looking squarely at its back
		class_243 eye = e.method_33571();
		// Aimed at the torso height, 1.1 above the vision's feet, and the same point is used for
		// the line-of-sight check.
		class_243 toV = vp.method_1031(0, 1.1, 0).method_1020(eye).method_1029();
		// The dot product is clamped to [-1, 1] so rounding can't push acos outside its domain and
		// return NaN.
		double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, e.method_5720().method_1026(toV)))));
		return ang <= 22.0 && e.method_37908() instanceof class_3218 sl
				&& Hitbox.los(sl, eye, vp.method_1031(0, 1.1, 0), e);
	}

	// ==========================================================================================
	// per-tick: the chase loop, the cursed objects, the hazards, the ult field
	// ==========================================================================================

	/** Raise/decay every tracked meter, paint it, and feed the storm. */
	static void chaseTick(StandRuntime rt, State s, int now) {
		class_3218 level = rt.level();
		if (!rt.summoned) {          // recalled: nobody gains, the storm doesn't strike — but a meter
			quietTick(rt, s, level); // already built still decays
			return;
		}
		boolean vis = visionOut(s, now);
		Set<class_1309> seen = new HashSet<>();
		class_238 box = rt.p.method_5829().method_1014(TRACK);
		// The box query is square; the next line trims it to the true TRACK distance.
		for (class_1309 e : level.method_8390(class_1309.class, box, x -> pursuer(rt, x))) {
			if (e.method_5739(rt.p) > TRACK) continue;
			seen.add(e);
			Chase c = s.chase.computeIfAbsent(e, k -> new Chase());
			double dist = e.method_5739(rt.p);
			class_243 goal = rt.p.method_19538();
			// The vision stands in for the user whenever it is closer, so approaching whichever is
			// nearer builds pursuit.
			if (vis && e.method_19538().method_1022(s.vision.method_19538()) < dist) {
				dist = e.method_19538().method_1022(s.vision.method_19538());
				goal = s.vision.method_19538();
			}
			boolean gained = false, backing = false;
			// No closing is measured on the first tick seen (no lastPos) or beyond FAR + 2; the
			// position is still recorded below for the next tick.
			if (c.lastPos != null && dist < FAR + 2) {
				class_243 step = e.method_19538().method_1020(c.lastPos);
				class_243 to = goal.method_1020(e.method_19538());
				class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
				// Horizontal step projected onto the unit direction toward the goal; the 1e-4
				// guard avoids normalising a zero vector when the enemy stands on the goal.
				double closed = flat.method_1027() < 1e-4 ? 0
						: new class_243(step.field_1352, 0, step.field_1350).method_1026(flat.method_1029());
				// Closing counts only above 0.02 blocks and inside CHASE_RANGE, and is capped at a
				// block a tick, so one tick adds at most PER_BLOCK.
				if (closed > 0.02 && dist < CHASE_RANGE) {
					gain(rt, s, e, (float) (Math.min(1.0, closed) * PER_BLOCK));
					gained = true;
				} else if (closed < -0.03) {
					backing = true;
				}
			}
			c.lastPos = e.method_19538();
			if (vis && staresAtBack(e, s.vision)) {
				gain(rt, s, e, PER_STARE);
				gained = true;
				if (now % 10 == 0) {
					Tags.show(s.vision, K_VISION, "DON'T LOOK AT ITS BACK", 0xFFFF5A5A, 15);
				}
			}
			if (!gained && c.pursuit > 0) {
				// Backing away beats distance, which beats the idle rate; the idle rate only
				// starts once IDLE ticks have passed since the last gain.
				float drop = backing ? DECAY_BACK : dist > FAR ? DECAY_FAR
						: now - c.closedAt > IDLE ? DECAY : 0;
				// Backing while already far drains at least the far rate (1.0 stays 1.0 since
				// DECAY_BACK is larger).
				if (backing && dist > FAR) drop = Math.max(drop, DECAY_FAR);
				if (drop > 0) {
					c.pursuit = Math.max(0, c.pursuit - drop);
					c.trend = -1;
					// Skips the trend update below; the trend stays falling for this tick.
					continue;
				}
				if (now - c.closedAt > 10) c.trend = 0;
			}
		}
		// Counted after the loop so every chaser's budget share this tick uses the same headcount.
		int stormers = 0;
		for (class_1309 e : seen) {
			Chase c = s.chase.get(e);
			if (c != null && c.pursuit >= STORM_MIN) stormers++;
		}
		s.stormers = stormers;
		// chasers out of range fall and, once empty, dead or elsewhere, are forgotten
		for (Iterator<Map.Entry<class_1309, Chase>> it = s.chase.entrySet().iterator(); it.hasNext(); ) {
			var en = it.next();
			class_1309 e = en.getKey();
			Chase c = en.getValue();
			if (!seen.contains(e)) {
				// Untracked chasers are only dropped once dead, in another world or empty;
				// otherwise they bleed off at the far rate and lose lastPos so a return doesn't
				// count as one big step.
				if (!BatchBUtil.live(e) || e.method_37908() != level || c.pursuit <= 0) {
					hidePursuit(e, c);
					it.remove();
					continue;
				}
				c.pursuit = Math.max(0, c.pursuit - DECAY_FAR);
				c.trend = -1;
				c.lastPos = null;
			}
			if (seen.contains(e)) {
				// Only chasers seen this tick feed the storm; out-of-range ones just drain.
				stormTick(rt, s, e, c, now);
			}
			// The meter is repainted every 5 ticks for each tracked chaser, including ones out of
			// range that are still draining.
			if (now % 5 == 0) {
				showPursuit(rt, e, c);
			}
		}
	}

	/** The chase loop's recalled-state pass: nothing gains, the storm is silent, but anything
	 *  already built bleeds off ({@link #DECAY_BACK} a tick) and is forgotten once empty or gone. */
	static void quietTick(StandRuntime rt, State s, class_3218 level) {
		for (Iterator<Map.Entry<class_1309, Chase>> it = s.chase.entrySet().iterator(); it.hasNext(); ) {
			var en = it.next();
			class_1309 e = en.getKey();
			Chase c = en.getValue();
			// The meter is hidden at once while recalled, even though the value lingers.
			if (c.shown) hidePursuit(e, c);
			c.pursuit = Math.max(0, c.pursuit - DECAY_BACK);
			c.trend = -1;
			c.lastPos = null;
			// Clearing the schedule means the storm restarts its 12-tick beat when the stand
			// returns.
			c.nextStormAt = -1;
			if (c.pursuit <= 0 || !BatchBUtil.live(e) || e.method_37908() != level) it.remove();
		}
	}

	/** Paint the meter on the chased enemy (tag + cue 860). */
	static void showPursuit(StandRuntime rt, class_1309 e, Chase c) {
		// Below 1 the meter is treated as empty and hidden rather than shown as 0.
		if (c.pursuit < 1) {
			if (c.shown) hidePursuit(e, c);
			return;
		}
		c.shown = true;
		int p = Math.round(c.pursuit);
		String arrow = c.trend < 0 ? " (FALLING)" : "";
		Tags.show(e, K_PURSUIT, "PURSUIT " + p + " - " + word(c.pursuit) + arrow, tierColor(c.pursuit), 10);
		BatchBUtil.cue(e, 860, p, 10, c.trend, rt.p.method_5628());
	}

	static void hidePursuit(class_1309 e, Chase c) {
		c.shown = false;
		// Tags and cues are only touched on entities still present; the flag is reset either way.
		if (e != null && !e.method_31481()) {
			Tags.clear(e, K_PURSUIT);
			BatchBUtil.cue(e, 860, 0, 0, 0, -1);
		}
	}

	// ---- the calamity storm ---------------------------------------------------------------

	/** Ticks between storm events at a given pursuit. */
	static int interval(float pursuit) {
		// 64 ticks at the bottom of the band down to 14 at the top; stormTick adds 0–6 ticks of
		// jitter, so about 3 s falling to under 1 s.
		return Math.round(64 - 50 * intensity(pursuit));
	}

	static int liveOn(State s, class_1309 e, boolean ult) {
		int n = 0;
		for (Haz k : s.hazards) if (k.victim == e && k.ult == ult) n++;
		return n;
	}

	/** Live block display pieces across every hazard. */
	static int pieces(State s) {
		int n = 0;
		for (Haz k : s.hazards) n += k.pieces.size();
		return n;
	}

	/** Roll the storm forward for one enemy: maybe a peak, maybe the next hazard on a cadence. */
	static void stormTick(StandRuntime rt, State s, class_1309 e, Chase c, int now) {
		if (c.pursuit < STORM_MIN) {
			c.nextStormAt = -1;
			return;
		}
		// A peak replaces the normal cadence and can recur at most once every 60 ticks.
		if (c.pursuit >= PEAK && now - c.lastPeakAt >= 60) {
			peak(rt, s, e, c, now);
			return;
		}
		if (c.nextStormAt < 0) {
			c.nextStormAt = now + 12;
		}
		if (now < c.nextStormAt) return;
		// The next slot is booked before the cap and budget checks, so a skipped tick still waits
		// a full interval.
		c.nextStormAt = now + interval(c.pursuit) + rt.p.method_59922().method_43048(7);
		// no more storm hazards live on one body than the intensity allows
		float i = intensity(c.pursuit);
		// Storm cap on one body: 1 at pursuit 15, 3 at 57.5, 5 at 100, and never more than
		// MAX_ON_ONE.
		int cap = 1 + Math.round(4 * i);
		if (liveOn(s, e, false) >= Math.min(MAX_ON_ONE, cap)) return;
		// the damage budget, shared with every other chaser feeding the storm
		float left = budgetLeft(s, c, now);
		int kind = pick(rt.p.method_59922(), c.pursuit, left, false);
		if (kind > 0) {
			// Storm hazards are never ult hazards and always draw from the budget.
			spawn(rt, s, e, kind, false, true, 0);
		}
	}

	/** How much this target may still be dealt by the storm: its own running budget less the share
	 *  reserved for the other chasers (each gets 2 / (n + 1) of the budget). */
	static float budgetLeft(State s, Chase c, int now) {
		// Clamped to 1 so a lone target never divides by less than 2 and never gets more than the
		// full budget.
		int n = Math.max(1, s.stormers);
		// With n chasers each one keeps 2/(n+1) of BUDGET: one chaser keeps all 3.5, two keep 2.33
		// each, three keep 1.75 each. The subtraction is a fixed reserve, so the result can be
		// negative even with a fresh deque.
		return c.budgetLeft(now) - BUDGET * (1f - 2f / (n + 1));
	}

	/** THE FLOW OF CALAMITY — at the top of the meter three calamities come at once, and the meter
	 *  falls back to {@link #PEAK_DROP}. */
	static void peak(StandRuntime rt, State s, class_1309 e, Chase c, int now) {
		c.lastPeakAt = now;
		Tags.show(e, K_CAL, "THE FLOW OF CALAMITY", 0xFFFF5A5A, 40);
		BatchBUtil.cue(e, 867, 50, 0, 0, rt.p.method_5628());
		rt.soundAt(e.method_19538(), class_3417.field_17265, 1.2f, 0.5f);
		rt.soundAt(e.method_19538(), class_3417.field_43154, 1.4f, 0.5f);
		// The three peak hazards are staggered 0, 4 and 8 extra ticks of tell; each still passes
		// spawn's caps, so some may not appear.
		spawn(rt, s, e, UMBRELLA, false, true, 0);
		spawn(rt, s, e, DEBRIS, false, true, 4);
		spawn(rt, s, e, SHARDS, false, true, 8);
		// Set directly rather than decayed, so the meter always drops to exactly PEAK_DROP after a
		// peak.
		c.pursuit = PEAK_DROP;
		c.nextStormAt = now + 40;
	}

	/** Weighted pick — never a kind the budget can't cover. The ult pool is its own and ignores
	 *  the pursuit unlocks. */
	static int pick(class_5819 r, float pursuit, float budgetLeft, boolean ult) {
		int[] k = ult ? new int[]{RAIN_DROP, SHARDS, DEBRIS, BULB, SIGNPOST, JET, CHUNK, UMBRELLA}
				: new int[]{SHARDS, CIGARETTE, DEBRIS, BULB, SIGNPOST, JET, CHUNK, UMBRELLA};
		int[] w = ult ? new int[]{5, 3, 3, 1, 2, 2, 2, 1} : new int[]{3, 2, 3, 2, 2, 2, 3, 2};
		int total = 0;
		int[] eff = new int[k.length];
		for (int i = 0; i < k.length; i++) {
			if (!ult && pursuit < unlockedAt(k[i])) continue;
			// The small tolerance stops float rounding from excluding a kind whose damage equals
			// the budget left exactly.
			if (DMG[k[i]] > budgetLeft + 0.001f) continue;
			eff[i] = w[i];
			total += w[i];
		}
		// Zero means nothing is affordable or unlocked; callers spawn nothing.
		if (total <= 0) return 0;
		// Roll in [0, total); subtracting effective weights lands on a kind with probability
		// proportional to its weight, and excluded kinds have weight 0 so are never chosen.
		int roll = r.method_43048(total);
		for (int i = 0; i < k.length; i++) {
			roll -= eff[i];
			if (roll < 0) return k[i];
		}
		return 0;
	}

	/** The pursuit at which each hazard kind joins the storm pool. */
	static float unlockedAt(int kind) {
		return switch (kind) {
			case DEBRIS, BULB, SIGNPOST -> T_MID;
			case JET, CHUNK -> T_HIGH;
			case UMBRELLA -> T_TOP;
			default -> STORM_MIN;
		};
	}

	/** Bring one hazard into being after {@code delay} extra ticks of warning and cue the victim.
	 *  {@code ult} counts against the ult's own per-enemy cap; {@code budgeted} draws from the
	 *  storm's damage budget. */
	static Haz spawn(StandRuntime rt, State s, class_1309 e, int kind, boolean ult, boolean budgeted, int delay) {
		if (s.hazards.size() >= MAX_HAZARDS) return null;
		// A per-enemy ceiling of 7 for non-ult hazards here, above MAX_ON_ONE, so Flow volleys and
		// rebound shards can stack past the storm cap.
		if (liveOn(s, e, ult) >= (ult ? MAX_ON_ONE_ULT : 7)) return null;
		// Near the piece budget, block-built kinds are swapped for single-object fliers: debris to
		// bulb, shards to cigarette, signpost and chunk to umbrella stand.
		if (pieces(s) > MAX_PIECES - 3 && (kind == SHARDS || kind == DEBRIS || kind == SIGNPOST || kind == CHUNK)) {
			kind = kind == DEBRIS ? BULB : kind == SHARDS ? CIGARETTE : UMBRELLA; // can't afford the blocks
		}
		Haz k = switch (kind) {
			case SHARDS -> shards(rt, s, e, ult, budgeted, delay);
			case CIGARETTE -> thrown(rt, s, e, CIGARETTE, "wou_cigarette", 4.5, 1.6f, ult, budgeted, delay);
			case DEBRIS -> debris(rt, s, e, ult, budgeted, delay);
			case BULB -> bulb(rt, s, e, ult, budgeted, delay);
			case SIGNPOST -> signpost(rt, s, e, ult, budgeted, delay);
			case JET -> jet(rt, s, e, ult, budgeted, delay);
			case CHUNK -> chunk(rt, s, e, ult, budgeted, delay);
			case UMBRELLA -> thrown(rt, s, e, UMBRELLA, "wou_umbrella_stand", 6, 1.0f, ult, budgeted, delay);
			case RAIN_DROP -> rainDrop(rt, s, e, delay);
			default -> null;
		};
		if (k == null) return null;
		// Counted only for hazards that really spawned.
		if (ult) s.ultSpawned.merge(e, 1, Integer::sum);
		// Falling hazards without a position cue from 3 above their spot.
		class_243 src = k.pos != null ? k.pos : k.spot.method_1031(0, 3, 0);
		BatchBUtil.cue(e, 861, k.strikeAt - rt.now(),
				kind == UMBRELLA || kind == CHUNK || kind == COLLAPSE ? 3 : kind == SHARDS || kind == CIGARETTE || kind == RAIN_DROP ? 1 : 2, 0, -1);
		BatchBUtil.cue(e, 866, src.field_1352, src.field_1351, src.field_1350, k.strikeAt - rt.now());
		return k;
	}

	// ---- geometry helpers --------------------------------------------------------------------

	/** A nearby plain solid block to copy for debris. With {@code woodFirst} a log or plank is
	 *  preferred; else the first copyable block found, the block underfoot, or cobblestone. */
	static class_2680 nearbyBlock(class_3218 level, class_1309 e, class_5819 r, boolean woodFirst) {
		class_2338 base = e.method_24515();
		class_2680 found = null;
		for (int i = 0; i < 28; i++) {
			// Random offsets span x and z -5..5 and y -2..3 around the feet, 28 tries.
			class_2338 p = base.method_10069(r.method_43048(11) - 5, r.method_43048(6) - 2, r.method_43048(11) - 5);
			class_2680 st = level.method_8320(p);
			if (!copyable(level, p, st)) continue;
			// Without woodFirst the first copyable block returns at once; with it, a log or plank
			// wins and the first other block is kept as a fallback.
			if (!woodFirst || st.method_26164(class_3481.field_15471) || st.method_26164(class_3481.field_15475)) return st;
			if (found == null) found = st;
		}
		if (found != null) return found;
		class_2338 below = base.method_10074();
		class_2680 st = level.method_8320(below);
		return copyable(level, below, st) ? st : class_2246.field_10445.method_9564();
	}

	/** Can this block be copied (a whole, solid, plain model block with no block entity)? */
	static boolean copyable(class_3218 level, class_2338 p, class_2680 st) {
		// Empty blocks, non-model renders, blocks with fluid or a block entity, hazards and
		// non-full-cube blocks are all refused.
		return !st.method_26215() && st.method_26217() == class_2464.field_11458 && st.method_26227().method_15769()
				&& !st.method_31709() && !BatchBUtil.hazard(st) && st.method_26234(level, p);
	}

	/** Build one block display piece, scaled and turned about its centre. */
	static class_8113 piece(class_3218 level, class_2680 st, class_243 centre,
			float sx, float sy, float sz, Quaternionf q, boolean bright) {
		class_8113 d = SceneDressing.block(level, st, centre, 1f, 1f, 1f, 0f);
		if (d == null) return null;
		retransform(d, q, sx, sy, sz, 0, bright);
		return d;
	}

	/** Set a piece's whole transform: scaled, rotated by {@code q} about its centre, optionally
	 *  full-bright, interpolated over {@code ticks}. */
	static void retransform(class_8113 d, Quaternionf q, float sx, float sy, float sz,
			int ticks, boolean bright) {
		if (d == null || d.method_31481()) return;
		try {
			class_2487 t = d.method_5647(new class_2487());
			// Scale is applied about the corner, so translating by minus the rotated half-extent
			// keeps the piece centred on its position.
			Vector3f half = q.transform(new Vector3f(sx * .5f, sy * .5f, sz * .5f));
			class_2487 tr = new class_2487();
			tr.method_10566("translation", floats(-half.x, -half.y, -half.z));
			tr.method_10566("left_rotation", floats(q.x, q.y, q.z, q.w));
			tr.method_10566("scale", floats(sx, sy, sz));
			tr.method_10566("right_rotation", floats(0, 0, 0, 1));
			t.method_10566("transformation", tr);
			t.method_10569("interpolation_duration", ticks);
			t.method_10569("start_interpolation", 0);
			t.method_10569("teleport_duration", 2);
			t.method_10548("view_range", 2f);
			if (bright) {
				class_2487 b = new class_2487();
				b.method_10569("sky", 15);
				b.method_10569("block", 15);
				t.method_10566("brightness", b);
			}
			d.method_5651(t);
		} catch (RuntimeException ignored) {
		}
	}

	static class_2499 floats(float... v) {
		class_2499 l = new class_2499();
		for (float f : v) l.add(class_2494.method_23244(f));
		return l;
	}

	/** A turn for a tumbling piece. */
	static Quaternionf randomTurn(class_5819 r) {
		return new Quaternionf().rotateY(r.method_43057() * 6.283f)
				.rotateX((r.method_43057() - 0.5f) * 1.6f).rotateZ((r.method_43057() - 0.5f) * 1.6f);
	}

	/** Register a piece as owned by a hazard: {@code off} from the anchor, {@code size} its scale
	 *  (negative marks a piece that never re-scales). */
	static void addPiece(Haz k, class_8113 d, class_243 off, float size) {
		if (d == null) return;
		k.pieces.add(d);
		k.offs.add(off);
		k.sizes.add(size);
	}

	/** Move every piece to its offset from the anchor. */
	static void movePieces(Haz k, class_243 at) {
		for (int i = 0; i < k.pieces.size(); i++) {
			class_8113 d = k.pieces.get(i);
			if (d == null || d.method_31481()) continue;
			class_243 p = at.method_1019(k.offs.get(i));
			d.method_5859(p.field_1352, p.field_1351, p.field_1350);
		}
	}

	/** Tumble every scalable piece to a fresh random turn over {@code ticks}; fixed pieces stay. */
	static void tumble(Haz k, class_5819 r, int ticks) {
		for (int i = 0; i < k.pieces.size(); i++) {
			float sz = k.sizes.get(i);
			if (sz < 0) continue;
			retransform(k.pieces.get(i), randomTurn(r), sz, sz, sz, ticks, false);
		}
	}

	/** A cloud of a block's own particles. */
	static void burst(class_3218 level, class_2680 st, class_243 at, int n, double spread) {
		level.method_14199(new class_2388(class_2398.field_11217, st), at.field_1352, at.field_1351, at.field_1350,
				n, spread, spread * .6, spread, .15);
	}

	/** A casting point to the side of a pursuer with a clear line to them. */
	static class_243 besides(StandRuntime rt, class_1309 e, double out, double up) {
		class_243 c = e.method_5829().method_1005();
		class_243 away = c.method_1020(rt.p.method_19538());
		class_243 flat = new class_243(away.field_1352, 0, away.field_1350);
		// If the enemy stands on the user, a fixed direction stands in for "away".
		if (flat.method_1027() < 1e-4) flat = new class_243(0, 0, 1);
		flat = flat.method_1029();
		class_243 side = new class_243(-flat.field_1350, 0, flat.field_1352);
		class_5819 r = rt.p.method_59922();
		if (r.method_43056()) side = side.method_1021(-1);
		// tilt the side a little toward or away from them
		double tilt = (r.method_43058() - 0.5) * 0.8;
		class_243 a = side.method_1019(flat.method_1021(tilt)).method_1029();
		// try the rolled side, the far side, behind them, straight sides, then in front
		for (class_243 cand : new class_243[]{a, a.method_1021(-1), flat, side, side.method_1021(-1), flat.method_1021(-1)}) {
			class_243 p = c.method_1019(cand.method_1021(out)).method_1031(0, up, 0);
			// The first candidate with a clear line to the enemy's centre wins.
			if (Hitbox.los(rt.level(), p, c, rt.p)) return p;
		}
		return c.method_1031(0, 3.5, 0); // everywhere walled off: straight above
	}

	static Haz add(State s, Haz k) {
		s.hazards.add(k);
		return k;
	}

	// ==========================================================================================
	// THE HAZARDS
	// ==========================================================================================

	/** SHARDS — up to three glass or wood fragments flung at them from the side. */
	static Haz shards(StandRuntime rt, State s, class_1309 e, boolean ult, boolean budgeted, int delay) {
		class_3218 level = rt.level();
		var r = rt.p.method_59922();
		Haz k = new Haz(e, SHARDS, ult, budgeted, rt.now(), TELL[SHARDS] + delay);
		k.slot = rt.curSlot;
		k.spot = besides(rt, e, 4.5, .6);
		k.pos = k.spot;
		k.speed = 1.1;
		k.radius = .7;
		boolean glass = r.method_43057() < .6f;
		k.state = glass ? class_2246.field_10271.method_9564() : nearbyBlock(level, e, r, true);
		// If three new pieces would break MAX_PIECES only one shard is built.
		int n = pieces(s) + 3 > MAX_PIECES ? 1 : 3;
		for (int i = 0; i < n; i++) {
			class_243 off = new class_243((r.method_43058() - .5) * .9, (r.method_43058() - .5) * .7, (r.method_43058() - .5) * .9);
			class_8113 d = piece(level, k.state, k.spot.method_1019(off), .1f, .55f, .32f, randomTurn(r), glass);
			addPiece(k, d, off, -1f);
		}
		rt.soundAt(k.spot, glass ? class_3417.field_15081 : class_3417.field_15215, .7f, 1.7f);
		rt.soundAt(k.spot, class_3417.field_26944, 1, 1.9f);
		return add(s, k);
	}

	/** CIGARETTE / UMBRELLA — one object flies at them. */
	static Haz thrown(StandRuntime rt, State s, class_1309 e, int kind, String visual, double out, float size,
			boolean ult, boolean budgeted, int delay) {
		Haz k = new Haz(e, kind, ult, budgeted, rt.now(), TELL[kind] + delay);
		k.slot = rt.curSlot;
		k.spot = besides(rt, e, out, .8);
		k.pos = k.spot;
		k.speed = kind == CIGARETTE ? .9 : .75;
		k.radius = kind == CIGARETTE ? .5 : .8;
		k.vis = BatchBUtil.flier(rt, visual, k.spot, size);
		rt.soundAt(k.spot, kind == CIGARETTE ? class_3417.field_15145 : class_3417.field_14785,
				.8f, kind == CIGARETTE ? 1.6f : 1.4f);
		return add(s, k);
	}

	/** DEBRIS — a copied block falls on their spot from 7 up, shadow first. */
	static Haz debris(StandRuntime rt, State s, class_1309 e, boolean ult, boolean budgeted, int delay) {
		class_3218 level = rt.level();
		var r = rt.p.method_59922();
		Haz k = new Haz(e, DEBRIS, ult, budgeted, rt.now(), TELL[DEBRIS] + delay);
		k.slot = rt.curSlot;
		k.spot = BatchBUtil.floor(rt, e.method_19538());
		k.radius = 1.2;
		k.state = nearbyBlock(level, e, r, false);
		k.pos = k.spot.method_1031(0, 7, 0);
		class_8113 d = piece(level, k.state, k.pos, .95f, .95f, .95f, randomTurn(r), false);
		addPiece(k, d, class_243.field_1353, .95f);
		rt.soundAt(k.pos, k.state.method_26231().method_10596(), 1, .6f);
		return add(s, k);
	}

	/** BULB — a bulb drops on their spot and shatters. */
	static Haz bulb(StandRuntime rt, State s, class_1309 e, boolean ult, boolean budgeted, int delay) {
		Haz k = new Haz(e, BULB, ult, budgeted, rt.now(), TELL[BULB] + delay);
		k.slot = rt.curSlot;
		k.spot = BatchBUtil.floor(rt, e.method_19538());
		k.radius = 1.3;
		k.pos = k.spot.method_1031(0, 7, 0);
		k.vis = BatchBUtil.flier(rt, "wou_bulb", k.pos, 1.2f);
		k.state = class_2246.field_10033.method_9564();
		rt.soundAt(k.pos, class_3417.field_24065, 1, 1.4f);
		return add(s, k);
	}

	/** SIGNPOST — a post and a board sweep across their spot. */
	static Haz signpost(StandRuntime rt, State s, class_1309 e, boolean ult, boolean budgeted, int delay) {
		class_3218 level = rt.level();
		var r = rt.p.method_59922();
		Haz k = new Haz(e, SIGNPOST, ult, budgeted, rt.now(), TELL[SIGNPOST] + delay);
		k.slot = rt.curSlot;
		class_243 feet = BatchBUtil.floor(rt, e.method_19538());
		class_243 along = e.method_19538().method_1020(rt.p.method_19538());
		along = new class_243(along.field_1352, 0, along.field_1350);
		// A fixed direction stands in when enemy and user share a spot, so normalising never
		// divides by zero.
		if (along.method_1027() < 1e-4) along = new class_243(0, 0, 1);
		along = along.method_1029();
		class_243 sweep = new class_243(-along.field_1350, 0, along.field_1352); // across
		if (r.method_43056()) sweep = sweep.method_1021(-1);
		k.axis = along;
		k.dir = sweep;
		k.spot = feet.method_1031(0, 1, 0);
		// it enters from whichever side is clear
		class_243 from = k.spot.method_1020(sweep.method_1021(6));
		// Only the first side is tested; if it is blocked the opposite side is used without a
		// second check.
		if (!Hitbox.los(level, from, k.spot, rt.p)) {
			sweep = sweep.method_1021(-1);
			k.dir = sweep;
			from = k.spot.method_1020(sweep.method_1021(6));
		}
		k.pos = from;
		k.range = 12;
		k.speed = .9;
		k.radius = .6;
		boolean iron = r.method_43057() < .4f;
		k.state = iron ? class_2246.field_10576.method_9564() : class_2246.field_10519.method_9564();
		Quaternionf q = new Quaternionf().rotateY((float) Math.atan2(along.field_1352, along.field_1350));
		if (iron) {
			// laid across, turned onto its side
			addPiece(k, piece(level, k.state, from, 1f, 2.6f, 1f, new Quaternionf(q).rotateX(1.5707964f), false), class_243.field_1353, -1f);
		} else {
			addPiece(k, piece(level, k.state, from, .2f, .2f, 2.6f, q, false), class_243.field_1353, -1f);
		}
		class_243 boardOff = along.method_1021(0.7).method_1031(0, .45, 0);
		class_8113 board = piece(level, class_2246.field_10161.method_9564(),
				from.method_1019(boardOff), .08f, .6f, 1.1f, q, false);
		addPiece(k, board, boardOff, -1f);
		rt.soundAt(from, class_3417.field_14562, .8f, 1.3f);
		return add(s, k);
	}

	/** JET — a water jet erupts from beside them along a line through them. */
	static Haz jet(StandRuntime rt, State s, class_1309 e, boolean ult, boolean budgeted, int delay) {
		Haz k = new Haz(e, JET, ult, budgeted, rt.now(), TELL[JET] + delay);
		k.slot = rt.curSlot;
		class_243 side = besides(rt, e, 3.5, 0);
		k.spot = BatchBUtil.floor(rt, side).method_1031(0, .2, 0);
		class_243 aim = e.method_5829().method_1005();
		class_243 d = aim.method_1020(k.spot);
		k.dir = d.method_1027() < 1e-4 ? new class_243(0, 1, 0) : d.method_1029();
		k.pos = k.spot;
		// Runs 4 blocks past the enemy's centre.
		k.range = d.method_1033() + 4;
		k.radius = .6;
		k.state = class_2246.field_10382.method_9564();
		rt.soundAt(k.spot, class_3417.field_19196, 1, 1.2f);
		return add(s, k);
	}

	/** CHUNK — a block of the floor beside them rises over 6 ticks, then flies at them. */
	static Haz chunk(StandRuntime rt, State s, class_1309 e, boolean ult, boolean budgeted, int delay) {
		class_3218 level = rt.level();
		var r = rt.p.method_59922();
		Haz k = new Haz(e, CHUNK, ult, budgeted, rt.now(), TELL[CHUNK] + delay);
		k.slot = rt.curSlot;
		class_243 side = besides(rt, e, 3.2, 0);
		class_243 floor = BatchBUtil.floor(rt, side);
		// The block half a block below the floor point is the one lifted; if it can't be copied a
		// nearby one is used.
		class_2338 under = class_2338.method_49637(floor.field_1352, floor.field_1351 - .5, floor.field_1350);
		class_2680 st = level.method_8320(under);
		k.state = copyable(level, under, st) ? st : nearbyBlock(level, e, r, false);
		k.spot = floor.method_1031(0, 1.6, 0);
		k.pos = floor.method_1031(0, -.5, 0);
		k.speed = .8;
		k.radius = .8;
		class_8113 d = piece(level, k.state, k.pos, 1f, 1f, 1f, new Quaternionf(), false);
		addPiece(k, d, class_243.field_1353, 1f);
		burst(level, k.state, floor.method_1031(0, .2, 0), 18, .5);
		rt.soundAt(floor, k.state.method_26231().method_10595(), 1.2f, .7f);
		return add(s, k);
	}

	/** THE ULT'S RAIN DROP — lands a little ahead of where they're moving, with some jitter. */
	static Haz rainDrop(StandRuntime rt, State s, class_1309 e, int delay) {
		Haz k = new Haz(e, RAIN_DROP, true, false, rt.now(), TELL[RAIN_DROP] + delay);
		k.slot = rt.curSlot;
		class_243 v = e.method_18798();
		// Velocity times 10 gives a lead in blocks; above 2 blocks it is clamped to 2, and only
		// half of it is used.
		class_243 ahead = new class_243(v.field_1352, 0, v.field_1350).method_1021(10);
		if (ahead.method_1027() > 4) ahead = ahead.method_1029().method_1021(2);
		var r = rt.p.method_59922();
		class_243 jitter = new class_243((r.method_43058() - .5) * 2.4, 0, (r.method_43058() - .5) * 2.4);
		k.spot = BatchBUtil.floor(rt, e.method_19538().method_1019(ahead.method_1021(.5)).method_1019(jitter));
		k.radius = .75;
		k.state = class_2246.field_10382.method_9564();
		return add(s, k);
	}

	/** RICOCHET — a shot of theirs is sent back at them from beside the user. Scheduled from
	 *  {@link #onIncoming}. */
	static void ricochet(StandRuntime rt, State s, class_1309 attacker, Hit hit, boolean budgeted) {
		// Ricochets skip spawn, so only the global hazard cap applies, not the per-enemy one.
		if (s.hazards.size() >= MAX_HAZARDS) return;
		class_3218 level = rt.level();
		class_243 c = rt.p.method_5829().method_1005();
		class_243 to = attacker.method_5829().method_1005().method_1020(c);
		class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
		if (flat.method_1027() < 1e-4) flat = rt.flatLook();
		class_243 from = c.method_1019(flat.method_1029().method_1021(2)).method_1031(0, .3, 0);
		Haz k = new Haz(attacker, RICOCHET, false, budgeted, rt.now(), TELL[RICOCHET]);
		k.slot = rt.curSlot;
		k.spot = from;
		k.pos = from;
		k.speed = 1.0;
		k.radius = .6;
		k.state = class_2246.field_10271.method_9564();
		// a stand projectile comes back looking like itself; anything else as glass shards
		if (hit != null && hit.via instanceof StandProjectileEntity sp && !sp.visual().isEmpty()) {
			k.vis = BatchBUtil.flier(rt, sp.visual(), from, Math.max(.6f, sp.size()));
		} else {
			var r = rt.p.method_59922();
			for (int i = 0; i < 2; i++) {
				class_243 off = new class_243((r.method_43058() - .5) * .5, (r.method_43058() - .5) * .4, (r.method_43058() - .5) * .5);
				addPiece(k, piece(level, k.state, from.method_1019(off), .1f, .5f, .3f, randomTurn(r), true), off, -1f);
			}
		}
		rt.soundAt(from, class_3417.field_14833, .5f, 2f);
		add(s, k);
		BatchBUtil.cue(attacker, 861, TELL[RICOCHET], 1, 0, -1);
		BatchBUtil.cue(attacker, 866, from.field_1352, from.field_1351, from.field_1350, TELL[RICOCHET]);
		Tags.show(attacker, K_CAL, "RICOCHET!", 0xFFFF5A5A, 20);
	}

	/** THE ULT'S FINALE — a shadow grows over their spot for {@link #COLLAPSE_TELL} ticks while
	 *  pieces of nearby terrain gather above, then it all falls. */
	static void collapse(StandRuntime rt, State s, class_1309 e) {
		Haz k = new Haz(e, COLLAPSE, true, false, rt.now(), COLLAPSE_TELL);
		k.slot = rt.curSlot;
		k.spot = BatchBUtil.floor(rt, e.method_19538());
		k.radius = COLLAPSE_R;
		k.state = nearbyBlock(rt.level(), e, rt.p.method_59922(), false);
		k.pos = k.spot.method_1031(0, 7.5, 0);
		add(s, k);
		s.ultSpawned.merge(e, 1, Integer::sum);
		Tags.show(e, K_CAL, "COLLAPSE - GET OUT OF THE SHADOW", 0xFFFF5A5A, COLLAPSE_TELL);
		BatchBUtil.prompt(e, 18, COLLAPSE_TELL);
		BatchBUtil.cue(e, 861, COLLAPSE_TELL, 3, 0, -1);
		BatchBUtil.cue(e, 866, k.pos.field_1352, k.pos.field_1351, k.pos.field_1350, COLLAPSE_TELL);
		rt.soundAt(k.spot, class_3417.field_28973, 1.6f, .5f);
	}

	// ==========================================================================================
	// hit resolution + the per-hazard engines
	// ==========================================================================================

	/** Deal a calamity's damage once per target, capped by the ult's per-enemy total or the storm's
	 *  budget. A landed hit pays 3 Calamity; a cursed object's hit also adds pursuit. Returns
	 *  whether it landed. */
	static boolean strikes(StandRuntime rt, State s, Haz k, class_1309 e, class_243 from, class_243 pushDir, double push) {
		// Each target can be struck at most once per hazard; the set records it even when the hit
		// is then refused below.
		if (e == rt.p || BatchBUtil.teammate(rt.p, e) || !BatchBUtil.fighter(e) || !k.hit.add(e.method_5628())) return false;
		int now = rt.now();
		float dmg = k.dmg;
		Chase c = pursuer(rt, e) ? s.chase.computeIfAbsent(e, x -> new Chase()) : null;
		if (k.ult) {
			// The ult's cap tracks what's been dealt in this window; at 10 the rest is refused.
			dmg = Math.min(dmg, ULT_CAP - s.ultDealt.getOrDefault(e, 0f));
		} else if (k.budgeted && c != null) {
			dmg = Math.min(dmg, budgetLeft(s, c, now));
		}
		// Anything under 0.1 after capping is skipped and doesn't count as landed.
		if (dmg < .1f) return false;
		int flags = 0x802 | (k.ult ? 64 : 0);
		Hit h = Hit.of(rt.p, e, dmg).stun(k.stun).flags(flags);
		h.origin = from;
		if (push > 0) {
			h.push(push, .1);
			h.pushDir = pushDir; // along the hazard's path, not source->target
			BatchBUtil.safe(h);
		}
		if (k.vis != null) h.via(k.vis);
		// The move that cast the hazard takes precedence; otherwise the slot follows the hazard's
		// kind.
		h.slot(k.slot != null ? k.slot : k.ult ? Slot.ULTIMATE
				: k.kind == CURSED ? Slot.SPECIAL_2 : k.kind == RICOCHET ? Slot.DEFENSIVE : Slot.SIGNATURE);
		boolean landed = Combat.hit(h);
		if (landed) {
			// count what the target actually lost, when known
			float dealt = h.dealt > 0 ? h.dealt : dmg;
			if (k.ult) {
				s.ultDealt.merge(e, dealt, Float::sum);
			} else if (k.budgeted && c != null) {
				c.dealt.add(new float[]{now, dealt});
			}
			rt.addResource(3f);
			// Blocked cursed hits still pay Calamity but add no pursuit.
			if (k.kind == CURSED && !h.blocked) gain(rt, s, e, PER_VISION_HIT);
		}
		return landed;
	}

	/** Pull a hazard's entities. */
	static void discard(Haz k) {
		BatchBUtil.removeFlier(k.vis);
		k.vis = null;
		SceneDressing.remove(k.pieces);
		k.offs.clear();
		k.sizes.clear();
	}

	/** Advance, strike, and expire every hazard. */
	static void hazardTick(StandRuntime rt, State s, int now) {
		class_3218 level = rt.level();
		// Iterates a copy because strikes can spawn or schedule hazards and this loop removes
		// finished ones.
		for (Haz k : new ArrayList<>(s.hazards)) {
			// Skips any hazard removed earlier in this same pass.
			if (!s.hazards.contains(k)) continue;
			boolean gone = k.victim == null || k.victim.method_31481() || !k.victim.method_5805()
					|| k.victim.method_37908() != level;
			// A victim who is gone, dead or in another world ends the hazard at once with no
			// strike.
			boolean done = gone ? true : switch (k.kind) {
				case DEBRIS, BULB, RAIN_DROP, COLLAPSE -> fallTick(rt, s, k, now);
				case SIGNPOST -> sweepTick(rt, s, k, now);
				case JET -> jetTick(rt, s, k, now);
				default -> { // thrown: shards, cigarette, chunk, umbrella, ricochet, cursed
					yield throwTick(rt, s, k, now);
				}
			};
			if (done) {
				discard(k);
				s.hazards.remove(k);
			}
		}
	}

	/** Thrown hazards — hover with a dotted aim line to the victim, then fly straight and hit. */
	static boolean throwTick(StandRuntime rt, State s, Haz k, int now) {
		class_3218 level = rt.level();
		if (now < k.strikeAt) {
			class_243 c = k.victim.method_5829().method_1005();
			class_243 at;
			if (k.kind == CHUNK) {
				// the chunk rises out of the floor over 6 ticks, then shivers in place
				double rise = Math.min(1, (now - k.start) / 6.0);
				at = k.pos.method_1031(0, (k.spot.field_1351 - k.pos.field_1351) * rise, 0);
				if (rise >= 1) {
					k.pos = k.spot;
					at = k.spot.method_1031((level.field_9229.method_43058() - .5) * .08, 0, (level.field_9229.method_43058() - .5) * .08);
				}
				if (now % 3 == 0) level.method_14199(new class_2388(class_2398.field_11206, k.state),
						at.field_1352, at.field_1351 - .4, at.field_1350, 3, .3, .1, .3, 0);
			} else {
				at = k.spot.method_1031(0, Math.sin(now * .5) * .12, 0);
				k.pos = at;
			}
			BatchBUtil.moveFlier(k.vis, at);
			faceToward(k.vis, at, c);
			movePieces(k, at);
			if (now % 2 == 0) {
				class_243 d = c.method_1020(at);
				int n = Math.max(2, (int) (d.method_1033() * 1.5));
				boolean late = k.strikeAt - now <= 4;
				for (int i = 1; i < n; i++) {
					class_243 p = at.method_1019(d.method_1021((double) i / n));
					level.method_14199(late ? MARK : DUSK_SMALL, p.field_1352, p.field_1351, p.field_1350, 1, 0, 0, 0, 0);
				}
				if (k.kind == SHARDS || k.kind == RICOCHET) {
					level.method_14199(class_2398.field_29644, at.field_1352, at.field_1351, at.field_1350, 3, .4, .3, .4, .02);
				}
			}
			if (now % 4 == 0) {
				if (k.kind != SHARDS && k.kind != RICOCHET) {
					rt.soundAt(at, class_3417.field_24064, .6f, 1.6f);
				} else {
					rt.soundAt(at, class_3417.field_26980, .7f, 1.8f);
				}
			}
			return false;
		}
		// Direction is fixed on the first flight tick, so the shot doesn't home after firing.
		if (k.dir == null) { // fire: aim straight, once
			class_243 c = k.victim.method_5829().method_1005();
			class_243 d = c.method_1020(k.pos);
			k.dir = d.method_1027() < 1e-4 ? new class_243(0, -1, 0) : d.method_1029();
			rt.soundAt(k.pos, class_3417.field_15001.comp_349(), .9f, k.kind == CIGARETTE || k.kind == SHARDS ? 1.6f : .7f);
			tumble(k, level.field_9229, 10);
		}
		class_243 next = k.pos.method_1019(k.dir.method_1021(k.speed));
		// first thing in the way: an enemy (hit) or a wall (dies there)
		class_1309 e = BatchBUtil.sweep(rt, k.pos, next, k.radius, k.hit);
		class_243 wall = BatchBUtil.wall(rt, k.pos, next);
		// An enemy counts only if it is no more than half a block further than the wall hit.
		if (e != null && e != rt.p && (wall == null || e.method_5829().method_1005().method_1022(k.pos) <= wall.method_1022(k.pos) + 0.5)) {
			// the heavy ones knock back; the light ones just sting
			strikes(rt, s, k, e, k.pos, k.dir, k.kind == UMBRELLA || k.kind == CHUNK || k.kind == CURSED ? .6 : 0);
			class_243 c = e.method_5829().method_1005();
			impact(rt, k, c);
			return true;
		}
		// Hitting the range ends the flight at the last step.
		if (wall != null || k.flown + k.speed > k.range) {
			impact(rt, k, wall != null ? wall : next);
			return true;
		}
		k.pos = next;
		k.flown += k.speed;
		BatchBUtil.moveFlier(k.vis, next);
		faceToward(k.vis, next, next.method_1019(k.dir));
		movePieces(k, next);
		if (k.kind == CIGARETTE) level.method_14199(class_2398.field_11251, next.field_1352, next.field_1351, next.field_1350, 1, 0, 0, 0, 0);
		if (k.kind == SHARDS || k.kind == RICOCHET) level.method_14199(class_2398.field_11207, next.field_1352, next.field_1351, next.field_1350, 1, .05, .05, .05, 0);
		return false;
	}

	static void impact(StandRuntime rt, Haz k, class_243 at) {
		class_3218 level = rt.level();
		switch (k.kind) {
			case SHARDS, RICOCHET -> {
				burst(level, k.state, at, 16, .3);
				level.method_14199(class_2398.field_11205, at.field_1352, at.field_1351, at.field_1350, 8, .3, .3, .3, .2);
				rt.soundAt(at, k.state.method_27852(class_2246.field_10271) ? class_3417.field_15081 : k.state.method_26231().method_10595(), 1, 1.3f);
			}
			case CIGARETTE -> {
				level.method_14199(class_2398.field_11251, at.field_1352, at.field_1351, at.field_1350, 8, .15, .15, .15, .02);
				level.method_14199(class_2398.field_11240, at.field_1352, at.field_1351, at.field_1350, 3, .1, .1, .1, .01);
				rt.soundAt(at, class_3417.field_15102, .9f, 1.6f);
			}
			case CHUNK -> {
				burst(level, k.state, at, 30, .5);
				rt.soundAt(at, k.state.method_26231().method_10595(), 1.3f, .8f);
				rt.soundAt(at, class_3417.field_14833, .5f, .6f);
			}
			case CURSED -> {
				level.method_14199(class_2398.field_11205, at.field_1352, at.field_1351, at.field_1350, 10, .3, .3, .3, .2);
				level.method_14199(DUSK, at.field_1352, at.field_1351, at.field_1350, 8, .3, .3, .3, .02);
				if (k.obj == 1) burst(level, class_2246.field_10033.method_9564(), at, 14, .3);
				rt.soundAt(at, objSound(k.obj, false), .9f, k.obj == 1 ? 1.4f : 1.1f);
			}
			default -> { // umbrella stand and any other thrown object
				level.method_14199(class_2398.field_11205, at.field_1352, at.field_1351, at.field_1350, 10, .3, .3, .3, .2);
				level.method_14199(class_2398.field_11203, at.field_1352, at.field_1351, at.field_1350, 6, .2, .2, .2, .02);
				rt.soundAt(at, class_3417.field_14833, .9f, 1.2f);
			}
		}
	}

	/** Falling hazards — debris, bulb, rain drop and collapse. A ring marks the zone; the object
	 *  hangs overhead, then drops over the last few ticks and hits everyone in the ring. */
	static boolean fallTick(StandRuntime rt, State s, Haz k, int now) {
		class_3218 level = rt.level();
		int left = k.strikeAt - now;
		double height = k.kind == RAIN_DROP ? 6 : k.kind == COLLAPSE ? 7.5 : 7;
		int dropT = k.kind == COLLAPSE ? 6 : 5;
		if (left > 0) {
			if (now % 2 == 0) {
				boolean late = left <= 4;
				// the zone ring (rain drops show rain until the last ticks)
				ring(level, k.spot, k.radius, late || k.kind != RAIN_DROP ? MARK : RAIN);
				if (k.kind == DEBRIS || k.kind == COLLAPSE) {
					// a shadow fills in under it
					double fill = 1 - left / (double) (k.strikeAt - k.start);
					int n = (int) (4 + fill * (k.kind == COLLAPSE ? 30 : 10));
					for (int i = 0; i < n; i++) {
						double a = level.field_9229.method_43058() * Math.PI * 2;
						double rr = Math.sqrt(level.field_9229.method_43058()) * k.radius;
						level.method_14199(SHADOW, k.spot.field_1352 + Math.cos(a) * rr, k.spot.field_1351 + .08,
								k.spot.field_1350 + Math.sin(a) * rr, 1, 0, 0, 0, 0);
					}
				}
				if (k.kind == COLLAPSE) {
					ring(level, k.spot, k.radius * (left / (double) COLLAPSE_TELL), GOLD);
				}
			}
			if (k.kind == COLLAPSE) {
				// pieces of nearby terrain gather overhead, one every 3 ticks, up to 7
				if (k.pieces.size() < 7 && (now - k.start) % 3 == 0 && pieces(s) < MAX_PIECES) {
					var r = level.field_9229;
					class_2680 st = nearbyBlock(level, k.victim, r, false);
					double a = r.method_43058() * Math.PI * 2;
					double rr = r.method_43058() * 1.8;
					class_243 off = new class_243(Math.cos(a) * rr, r.method_43058() * 1.4, Math.sin(a) * rr);
					float size = 1f + r.method_43057() * .4f;
					int before = k.pieces.size();
					addPiece(k, piece(level, st, k.pos.method_1019(off), size, size, size, randomTurn(r), false), off, size);
					// Looks only records states for pieces that were built, keeping it in step
					// with pieces.
					if (k.pieces.size() > before) k.looks.add(st);
					burst(level, st, k.pos.method_1019(off), 8, .4);
					rt.soundAt(k.pos, st.method_26231().method_10598(), 1, .6f);
				}
			}
			// hang at full height, then drop quadratically over the last `dropT` ticks
			double h = left > dropT ? height : height * (left / (double) dropT) * (left / (double) dropT);
			double shake = k.kind == DEBRIS || k.kind == COLLAPSE ? .06 : 0;
			class_243 at = k.spot.method_1031((level.field_9229.method_43058() - .5) * shake, h + (k.kind == COLLAPSE ? 0 : .3),
					(level.field_9229.method_43058() - .5) * shake);
			k.pos = at;
			if (k.vis != null) BatchBUtil.moveFlier(k.vis, at.method_1031(Math.sin(now * .4) * .15 * (left > dropT ? 1 : 0), 0, 0));
			movePieces(k, at);
			if ((k.kind == DEBRIS || k.kind == COLLAPSE) && now % 3 == 0) {
				level.method_14199(new class_2388(class_2398.field_11206, k.state),
						at.field_1352, at.field_1351 - .4, at.field_1350, k.kind == COLLAPSE ? 6 : 2, .5, .1, .5, 0);
			}
			if (k.kind == COLLAPSE && now % 6 == 0) {
				rt.soundAt(k.spot, class_3417.field_15211, 1.4f, .5f);
			}
			// the rain drop streaks down over its last 4 ticks
			if (k.kind == RAIN_DROP && left <= 4) {
				level.method_14199(RAIN, k.spot.field_1352, k.spot.field_1351 + left * 1.4 + .5, k.spot.field_1350, 3, .02, .4, .02, 0);
			}
			return false;
		}
		// The strike happens once, on the first tick with no time left, and the hazard then ends.
		for (class_1309 e : Hitbox.sphere(level, rt.p, k.spot.method_1031(0, .6, 0), k.radius)) {
			class_243 out = e.method_19538().method_1020(k.spot);
			strikes(rt, s, k, e, k.spot.method_1031(0, 3, 0), new class_243(out.field_1352, 0, out.field_1350), k.kind == COLLAPSE ? .8 : 0);
		}
		switch (k.kind) {
			case BULB -> {
				level.method_14199(class_2398.field_29644, k.spot.field_1352, k.spot.field_1351 + .3, k.spot.field_1350, 16, .4, .2, .4, .15);
				burst(level, class_2246.field_10033.method_9564(), k.spot.method_1031(0, .3, 0), 14, .4);
				rt.soundAt(k.spot, class_3417.field_15081, 1.2f, 1.1f);
			}
			case RAIN_DROP -> {
				level.method_14199(class_2398.field_11202, k.spot.field_1352, k.spot.field_1351 + .1, k.spot.field_1350, 12, .2, .05, .2, .1);
				rt.soundAt(k.spot, class_3417.field_28035, 1.2f, .7f);
			}
			case COLLAPSE -> {
				for (int i = 0; i < k.pieces.size(); i++) {
					// If looks is shorter than pieces, the hazard's own block is used.
					class_2680 st = i < k.looks.size() ? k.looks.get(i) : k.state;
					burst(level, st, k.spot.method_1031(k.offs.get(i).field_1352, .5, k.offs.get(i).field_1350), 24, .6);
				}
				level.method_14199(class_2398.field_11236, k.spot.field_1352, k.spot.field_1351 + .6, k.spot.field_1350, 2, .8, .2, .8, 0);
				level.method_14199(class_2398.field_17430, k.spot.field_1352, k.spot.field_1351 + .3, k.spot.field_1350, 10, 1.4, .2, 1.4, .01);
				rt.soundAt(k.spot, class_3417.field_15152.comp_349(), .8f, .7f);
				rt.soundAt(k.spot, k.state.method_26231().method_10595(), 1.6f, .6f);
			}
			default -> { // debris landing
				burst(level, k.state, k.spot.method_1031(0, .4, 0), 28, .5);
				rt.soundAt(k.spot, k.state.method_26231().method_10595(), 1.3f, .8f);
			}
		}
		return true;
	}

	/** SIGNPOST — mark the lane during the tell, then sweep across it hitting whatever it finds. */
	static boolean sweepTick(StandRuntime rt, State s, Haz k, int now) {
		class_3218 level = rt.level();
		// the sweep is 2.6 wide along their approach axis; the tell marks both edges of the lane
		class_243 half = k.axis.method_1021(1.3);
		if (now < k.strikeAt) {
			if (now % 2 == 0) {
				boolean late = k.strikeAt - now <= 4;
				class_243 a = k.pos.method_1031(0, -.9, 0);
				for (double t = 0; t <= k.range; t += .6) {
					class_243 p = a.method_1019(k.dir.method_1021(t));
					level.method_14199(late ? MARK : DUSK_SMALL, p.field_1352 + half.field_1352, p.field_1351 + .05, p.field_1350 + half.field_1350, 1, 0, 0, 0, 0);
					level.method_14199(late ? MARK : DUSK_SMALL, p.field_1352 - half.field_1352, p.field_1351 + .05, p.field_1350 - half.field_1350, 1, 0, 0, 0, 0);
				}
			}
			// rock the post during the tell
			class_243 at = k.pos.method_1031(0, Math.sin(now * .7) * .1, 0);
			movePieces(k, at);
			if (now % 4 == 0) rt.soundAt(k.pos, k.state.method_26231().method_10596(), .9f, .7f);
			return false;
		}
		// flown is still 0 on the first firing tick, so the launch sound plays once.
		if (k.flown == 0) {
			rt.soundAt(k.pos, class_3417.field_14706, 1.2f, .6f);
		}
		class_243 next = k.pos.method_1019(k.dir.method_1021(k.speed));
		class_243 wall = BatchBUtil.wall(rt, k.pos, next);
		for (class_1309 e : Hitbox.capsule(level, rt.p, next.method_1020(half), k.axis, 2.6, k.radius)) {
			if (strikes(rt, s, k, e, next, k.dir, .6)) {
				class_243 c = e.method_5829().method_1005();
				burst(level, class_2246.field_10161.method_9564(), c, 12, .3);
				rt.soundAt(c, class_3417.field_14562, .9f, 1);
			}
		}
		if (wall != null || k.flown + k.speed > k.range) {
			class_243 at = wall != null ? wall : next;
			burst(level, class_2246.field_10161.method_9564(), at, 16, .4);
			rt.soundAt(at, class_3417.field_15215, 1, .8f);
			return true;
		}
		k.pos = next;
		k.flown += k.speed;
		movePieces(k, next);
		return false;
	}

	/** JET — the lane is marked during the tell; on firing, everyone along it is hit once, and the
	 *  column stays visible for 2 more ticks. A wall cuts the lane short. */
	static boolean jetTick(StandRuntime rt, State s, Haz k, int now) {
		class_3218 level = rt.level();
		class_243 end = k.spot.method_1019(k.dir.method_1021(k.range));
		class_243 wall = Hitbox.blockHit(level, k.spot.method_1019(k.dir.method_1021(.4)), k.dir, k.range, rt.p);
		if (wall != null) end = wall;
		double len = end.method_1022(k.spot);
		if (now < k.strikeAt) {
			if (now % 2 == 0) {
				level.method_14199(class_2398.field_11202, k.spot.field_1352, k.spot.field_1351 + .2, k.spot.field_1350, 6, .15, .1, .15, .2);
				level.method_14199(class_2398.field_11232, k.spot.field_1352, k.spot.field_1351 + .6, k.spot.field_1350, 2, .1, .3, .1, 0);
				// marks along the lane
				boolean late = k.strikeAt - now <= 4;
				for (double t = .6; t < len; t += .5) {
					class_243 p = k.spot.method_1019(k.dir.method_1021(t));
					level.method_14199(late ? MARK : WATER, p.field_1352, p.field_1351, p.field_1350, 1, 0, 0, 0, 0);
				}
			}
			if (now % 4 == 0) rt.soundAt(k.spot, class_3417.field_15102, .6f, .6f);
			return false;
		}
		if (k.flown == 0) {
			// flown doubles as the fired flag so the capsule hits only once; the column lingers
			// until strikeAt + 2.
			k.flown = 1; // marks the jet as fired
			rt.soundAt(k.spot, class_3417.field_14876, 1.2f, 1);
			rt.soundAt(k.spot, class_3417.field_14834, 1.2f, .7f);
			for (class_1309 e : Hitbox.capsule(level, rt.p, k.spot, k.dir, len, k.radius)) {
				strikes(rt, s, k, e, k.spot, k.dir, .8);
			}
		}
		// the column, visual only
		for (double t = .3; t < len; t += .35) {
			class_243 p = k.spot.method_1019(k.dir.method_1021(t));
			level.method_14199(class_2398.field_11202, p.field_1352, p.field_1351, p.field_1350, 2, .08, .08, .08, .05);
			if ((int) (t * 3) % 3 == 0) level.method_14199(class_2398.field_18306, p.field_1352, p.field_1351, p.field_1350, 1, .1, .1, .1, 0);
		}
		level.method_14199(class_2398.field_11204, end.field_1352, end.field_1351, end.field_1350, 3, .2, .2, .2, .02);
		return now >= k.strikeAt + 2;
	}

	/** Point a flier's yaw along {@code to - from}. */
	static void faceToward(StandProjectileEntity vis, class_243 from, class_243 to) {
		if (vis == null || vis.method_31481()) return;
		class_243 d = to.method_1020(from);
		// A near-vertical direction has no yaw; the old one stays.
		if (d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350 < 1e-6) return;
		vis.method_36456((float) Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350)));
	}

	static void ring(class_3218 level, class_243 c, double r, class_2390 dust) {
		// At least 6 dust points; larger rings get 9 per block of radius.
		int n = Math.max(6, (int) (r * 9));
		for (int i = 0; i < n; i++) {
			double a = Math.PI * 2 * i / n;
			level.method_14199(dust, c.field_1352 + Math.cos(a) * r, c.field_1351 + .1, c.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0);
		}
	}

	/** The sound a cursed object makes when it wakes ({@code wake}) or lands. */
	static class_3414 objSound(int obj, boolean wake) {
		return switch (obj) {
			case 1 -> wake ? class_3417.field_26980 : class_3417.field_15081; // test tube
			case 2 -> wake ? class_3417.field_24061 : class_3417.field_14833; // vault wreckage
			case 3 -> wake ? class_3417.field_15082 : class_3417.field_21076; // hospital cart
			case 4 -> wake ? class_3417.field_17481 : class_3417.field_14809; // photo
			default -> wake ? class_3417.field_24061 : class_3417.field_14833; // umbrella stand
		};
	}

	// ---- cursed objects --------------------------------------------------------------------

	static void cursedTick(StandRuntime rt, State s, int now) {
		class_3218 level = rt.level();
		for (Iterator<Cursed> it = s.cursed.iterator(); it.hasNext(); ) {
			Cursed o = it.next();
			// Expired or removed objects are dropped along with their flier.
			if (o.vis == null || o.vis.method_31481() || now >= o.until) {
				BatchBUtil.removeFlier(o.vis);
				it.remove();
				continue;
			}
			// Before arming or while recalled, the object neither marks nor wakes, but its
			// lifetime still counts down.
			if (now < o.armedAt || !rt.summoned) continue; // not armed yet, or dormant
			if (now % 6 == 0) {
				level.method_14199(DUSK_SMALL, o.at.field_1352, o.at.field_1351 + .4, o.at.field_1350, 1, .2, .3, .2, 0);
			}
			if (now % 10 == 0) {
				Tags.showTo(rt.p, o.vis, K_CURSED, "CURSED " + OBJ_NAME[o.obj], 0xFFC79CFF, 15);
			}
			// a pursuer with any pursuit inside 3.5 of it wakes it (or anyone inside 1.5)
			class_1309 waker = null;
			for (class_1309 e : Hitbox.sphere(level, rt.p, o.at.method_1031(0, .5, 0), 3.5)) {
				if (!pursuer(rt, e)) continue;
				Chase c = s.chase.get(e);
				double d = e.method_19538().method_1022(o.at);
				// Any pursuit of 1 or more wakes it within 3.5; with none, only coming within 1.5
				// does.
				if ((c != null && c.pursuit >= 1) || d <= 1.5) { waker = e; break; }
			}
			if (waker == null) continue;
			// it rattles, then flies at them as a thrown hazard
			Haz k = new Haz(waker, CURSED, false, false, now, TELL[CURSED]);
			k.slot = rt.curSlot;
			k.spot = o.at.method_1031(0, .6, 0);
			k.pos = k.spot;
			k.speed = .75;
			k.radius = .8;
			// The planted entity becomes the flier and is discarded with the hazard, so the cursed
			// entry is removed without removing it.
			k.vis = o.vis; // the object itself becomes the flier
			k.obj = o.obj;
			s.hazards.add(k);
			// Empty text and zero duration hide the user-only label.
			Tags.showTo(rt.p, o.vis, K_CURSED, "", 0, 0);
			Tags.show(o.vis, K_CAL, "CURSED " + OBJ_NAME[o.obj] + "!", 0xFFFF5A5A, TELL[CURSED] + 10);
			Tags.show(waker, K_CAL, "CURSED " + OBJ_NAME[o.obj] + "!", 0xFFFF5A5A, 20);
			BatchBUtil.prompt(waker, 1, 20);
			BatchBUtil.cue(waker, 861, TELL[CURSED], 2, 0, -1);
			BatchBUtil.cue(waker, 866, k.spot.field_1352, k.spot.field_1351, k.spot.field_1350, TELL[CURSED]);
			rt.soundAt(o.at, objSound(o.obj, true), 1, 1.2f);
			it.remove();
		}
	}

	// ==========================================================================================
	// THE VISION
	// ==========================================================================================

	static void clearVision(State s) {
		if (s.vision != null) {
			Tags.clear(s.vision, K_VISION);
			BatchBUtil.remove(s.vision);
		}
		s.vision = null;
		s.visionUntil = 0;
	}

	/** The vision was struck — it can't be hurt; the striker gains pursuit instead (at most once
	 *  every 6 ticks). */
	static void visionStruck(StandRuntime rt, class_1309 by) {
		State s = (State) rt.st();
		if (!pursuer(rt, by)) return;
		Chase c = s.chase.computeIfAbsent(by, k -> new Chase());
		int now = rt.now();
		// A 6-tick gate stops rapid hits from stacking.
		if (now - c.lastVisionHitAt < 6) return;
		c.lastVisionHitAt = now;
		gain(rt, s, by, PER_VISION_HIT);
		if (s.vision != null) {
			class_243 p = s.vision.method_19538();
			rt.level().method_14199(DUSK, p.field_1352, p.field_1351 + 1.1, p.field_1350, 10, .3, .5, .3, .03);
			Tags.show(s.vision, K_VISION, "STRIKING IT IS PURSUIT", 0xFFFF5A5A, 20);
		}
	}

	// ==========================================================================================
	// THE ULTIMATE ENGINE — The Wonder of You
	// ==========================================================================================

	/** Enemies The Wonder of You strikes: alive, in the same world and range, with 10+ pursuit or
	 *  having gained pursuit in the last second. */
	static List<class_1309> wonderTargets(StandRuntime rt, State s, int now) {
		List<class_1309> out = new ArrayList<>();
		for (var en : s.chase.entrySet()) {
			class_1309 e = en.getKey();
			Chase c = en.getValue();
			if (!BatchBUtil.live(e) || e.method_37908() != rt.p.method_37908()) continue;
			if (e.method_5739(rt.p) > ULT_RANGE) continue;
			// 10 pursuit or a gain within the last 20 ticks makes someone a target.
			if (c.pursuit >= 10 || now - c.closedAt <= 20) out.add(e);
		}
		return out;
	}

	/** Cue 862 to every nearby player: ticks left (0 clears) and a mode — 1 a target, 2 the user,
	 *  0 anyone else. */
	static void wonderCue(StandRuntime rt, State s, int ticks, int now) {
		List<class_1309> targets = ticks > 0 ? wonderTargets(rt, s, now) : List.of();
		for (class_3222 p : rt.level().method_18456()) {
			// A clearing cue reaches further than the live one so players who drifted out still
			// get cleared.
			double rng = ticks > 0 ? ULT_SEEN : 48;
			if (p.method_5739(rt.p) > rng) continue;
			int mode = targets.contains(p) ? 1 : p == rt.p ? 2 : 0;
			BatchBUtil.cue(p, 862, ticks, mode, 0, rt.p.method_5628());
		}
	}

	static void wonderTick(StandRuntime rt, State s, int now) {
		if (s.wonderUntil <= 0) return;
		class_3218 level = rt.level();
		// the window ends on time, or as soon as the stand is recalled
		if (now >= s.wonderUntil || !rt.summoned) {
			endWonder(rt, s, now);
			return;
		}
		int t = now - s.wonderStart;
		List<class_1309> targets = wonderTargets(rt, s, now);
		// the dusk over everyone being chased
		if (now % 2 == 0) {
			for (class_1309 e : targets) {
				class_243 c = e.method_19538();
				for (int i = 0; i < 6; i++) {
					double a = level.field_9229.method_43058() * Math.PI * 2;
					double r = level.field_9229.method_43058() * 4;
					level.method_14199(class_2398.field_18306, c.field_1352 + Math.cos(a) * r, c.field_1351 + 4 + level.field_9229.method_43058() * 2,
							c.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0);
				}
				level.method_14199(DUSK_SMALL, c.field_1352, c.field_1351 + 1.5, c.field_1350, 2, 2, 1, 2, 0);
			}
		}
		// refresh the cue and the countdown every half second
		if (t % 10 == 0) {
			wonderCue(rt, s, s.wonderUntil - now, now);
			BatchBUtil.showOthers(rt.p, K_FIELD, "THE WONDER OF YOU " + BatchBUtil.wholeSecs(s.wonderUntil - now) + "s - STOP CHASING", 0xFFFF5A5A, 15);
		}
		// the waves: t=0 is the first
		if (t % ULT_WAVE == 0 && t <= ULT_LAST_WAVE) {
			int wave = t / ULT_WAVE;
			rt.sound(class_3417.field_17265, 1, .5f + wave * .08f);
			rt.sound(class_3417.field_26980, 1.4f, .5f);
			for (class_1309 e : targets) {
				Chase c = s.chase.get(e);
				// each wave bigger than the last, and bigger the higher their pursuit
				float i = intensity(c == null ? 10 : Math.max(10, c.pursuit));
				// Example: wave 5 at pursuit 100 spawns ceil(4 × 1) = 4; wave 0 at pursuit 10
				// spawns ceil(0.35) = 1.
				int n = (int) Math.ceil((1 + .6 * wave) * (.35 + .65 * i));
				for (int j = 0; j < n; j++) {
					// Ult picks pass PEAK so nothing is locked out and a budget of 10 so every
					// kind is affordable; the ult cap limits damage instead.
					int kind = pick(rt.p.method_59922(), PEAK, 10, true);
					// Hazards in one wave are staggered 4 ticks apart.
					if (kind > 0) spawn(rt, s, e, kind, true, false, j * 4);
				}
				BatchBUtil.prompt(e, 4, 25);
			}
		}
		// the finale: the ground gives way under anyone still at 20+ pursuit
		if (t == COLLAPSE_AT) {
			for (class_1309 e : targets) {
				Chase c = s.chase.get(e);
				if (c != null && c.pursuit >= 20) collapse(rt, s, e);
			}
		}
	}

	/** End The Wonder of You: clear everyone's cue and the countdown. */
	static void endWonder(StandRuntime rt, State s, int now) {
		s.wonderUntil = 0;
		wonderCue(rt, s, 0, now);
		if (!rt.p.method_14239()) BatchBUtil.clearOthers(rt.p, K_FIELD);
	}

	// ==========================================================================================
	// lifecycle
	// ==========================================================================================

	@Override
	public void tick(StandRuntime rt) {
		State s = (State) rt.st();
		int now = rt.now();
		// A dead user tears everything down; checked first so nothing else runs for them.
		if (!rt.p.method_5805()) {
			if (!s.chase.isEmpty() || !s.hazards.isEmpty() || !s.cursed.isEmpty()
					|| s.vision != null || s.wonderUntil > 0) clearAll(rt, s);
			return;
		}
		if (s.vision != null && (s.vision.method_31481() || now >= s.visionUntil)) {
			clearVision(s);
		}
		// these keep running with the stand recalled; each one gates its own new effects on it
		chaseTick(rt, s, now);
		cursedTick(rt, s, now);
		hazardTick(rt, s, now); // hazards already sent still land
		wonderTick(rt, s, now);
		if (visionOut(s, now)) {
			// a faint dusk where the vision stands
			if (now % 4 == 0) {
				class_243 p = s.vision.method_19538();
				rt.level().method_14199(DUSK_SMALL, p.field_1352, p.field_1351 + .1, p.field_1350, 2, .3, .05, .3, 0);
			}
		}
	}

	@Override
	public void onDesummon(StandRuntime rt) {
		// hazards already sent continue; only the vision goes and The Wonder of You ends
		State s = (State) rt.st();
		if (s == null) return;
		clearVision(s);
		if (s.wonderUntil > 0) endWonder(rt, s, rt.now());
	}

	@Override
	public void onDealtHit(StandRuntime rt, Hit hit) {
		// Blade hits pay only for flag-1 hits without flags 256 or 64, while the jab is the
		// current action.
		if (hit.has(1) && !hit.has(256) && !hit.has(64) && rt.actionSlot == Slot.JAB) {
			rt.addResource(3f); // +3 Calamity a blade hit
		}
		if (rt.actionSlot == Slot.HEAVY && rt.action instanceof CalamityTouch && hit.has(1) && hit.target != null) {
			ActionData d = ActionData.of(rt);
			boolean full = d.charge >= ((CalamityTouch) rt.action).maxCharge;
			// Guarded touch gives 10, full charge 30, otherwise 20.
			gain(rt, (State) rt.st(), hit.target, hit.blocked ? 10 : full ? 30 : 20);
			class_243 c = hit.target.method_5829().method_1005();
			rt.level().method_14199(DUSK, c.field_1352, c.field_1351, c.field_1350, 12, .3, .4, .3, .03);
		}
	}

	/** Every blow on the user adds pursuit to the attacker, and their projectiles may ricochet back.
	 *  Inside Calamity Rebound's window the hit is halved and the attacker is answered with
	 *  shards. */
	@Override
	public boolean onIncoming(StandRuntime rt, Hit hit) {
		State s = (State) rt.st();
		int now = rt.now();
		class_1309 a = hit.attacker;
		// Hits with flag 4096 never build pursuit or trigger anything.
		if (a != null && a != rt.p && !hit.has(4096) && pursuer(rt, a)) {
			Chase c = s.chase.computeIfAbsent(a, k -> new Chase());
			// A 5-tick gate so multi-hit attacks count as one blow.
			if (now - c.lastStruckAt >= 5) {
				c.lastStruckAt = now;
				gain(rt, s, a, PER_STRIKE);
			}
			// RICOCHET: once a second at 20+ pursuit, if the budget covers it
			if (rt.summoned && hit.has(2) && c.pursuit >= 20 && now - c.lastRicochetAt >= 20
					&& budgetLeft(s, c, now) >= DMG[RICOCHET]) {
				c.lastRicochetAt = now;
				Hit h = hit;
				// Scheduled a tick later, then skipped if the attacker has died.
				rt.schedule(1, () -> { if (BatchBUtil.live(a)) ricochet(rt, s, a, h, true); });
			}
		}
		// The rebound window only applies while the Rebound move is running, and is spent by the
		// first qualifying hit.
		if (rt.action instanceof Rebound && now < s.guardUntil && !hit.has(32)
				&& !hit.has(64) && !hit.has(4096)) {
			s.guardUntil = 0;
			ActionData.of(rt).flag = true; // the move's whiff check reads this
			// Damage is halved here, before the hit is applied; returning false lets the reduced
			// hit through.
			hit.damage *= .5f;
			rt.sound(class_3417.field_43154, 1.2f, .7f);
			if (a != null && a != rt.p && a.method_5805() && pursuer(rt, a)) {
				rt.schedule(1, () -> {
					if (!BatchBUtil.live(a)) return;
					gain(rt, s, a, 25);
					// Rebound shards skip the budget, so they always roll full damage.
					spawn(rt, s, a, SHARDS, false, false, 0);
					Tags.show(a, K_CAL, "CALAMITY!", 0xFFFF5A5A, 20);
				});
			}
		}
		return false;
	}

	@Override
	public int hudFlags(StandRuntime rt) {
		State s = (State) rt.st();
		int f = 0;
		if (visionOut(s, rt.now())) f |= 1;
		if (s.wonderUntil > rt.now()) f |= 2;
		return f;
	}

	/** {@code extra} = the highest pursuit on any tracked enemy, 0..100. */
	@Override
	public int extra(StandRuntime rt) {
		float best = 0;
		for (Chase c : ((State) rt.st()).chase.values()) best = Math.max(best, c.pursuit);
		return Math.round(best);
	}

	static void clearAll(StandRuntime rt, State s) {
		for (var en : s.chase.entrySet()) hidePursuit(en.getKey(), en.getValue());
		s.chase.clear();
		for (Haz k : s.hazards) {
			discard(k);
			if (k.victim != null && !k.victim.method_31481()) Tags.clear(k.victim, K_CAL);
		}
		s.hazards.clear();
		for (Cursed o : s.cursed) BatchBUtil.removeFlier(o.vis);
		s.cursed.clear();
		clearVision(s);
		s.guardUntil = 0;
		// clear The Wonder of You's cue on every player in the world
		if (s.wonderUntil > 0 && rt.p.method_37908() instanceof class_3218 level) {
			for (class_3222 p : level.method_18456()) BatchBUtil.cue(p, 862, 0, 0, 0, rt.p.method_5628());
		}
		s.wonderUntil = 0;
		if (!rt.p.method_14239()) {
			BatchBUtil.clearOthers(rt.p, K_FIELD);
			BatchBUtil.clearOthers(rt.p, K_FLOW);
		}
	}

	@Override
	public void onRemove(StandRuntime rt) {
		State s = (State) rt.st();
		if (s == null) return;
		clearAll(rt, s);
	}

	// ---- AI --------------------------------------------------------------------------------

	static float topPursuit(Ctx c) {
		State s = (State) c.st();
		Chase k = s.chase.get(c.target);
		return k == null ? 0 : k.pursuit;
	}

	@Override
	public Playbook playbook() {
		return new Playbook("Hold your ground at mid range so they have to chase you and the world turns on them; put a vision and cursed objects in their path, blade them when they arrive, cash their pursuit in with the Flow, and open The Wonder of You on a committed chaser")
				.range(5.5).keepAway(3.0).mobility(0.5f)
				.opt(Opt.tap(Slot.JAB).range(0, 3).weight(3f))
				.opt(Opt.hold(Slot.HEAVY, 14).range(0, 3.2).weight(3f).after(Slot.JAB, 14))
				.opt(Opt.tap(Slot.SIGNATURE).range(5, 16).weight(3f)
						.when(c -> !visionOut((State) c.st(), c.now) && c.meter() >= 25f).note("vision"))
				.opt(Opt.tap(Slot.SPECIAL_1).range(0, 20).weight(6f).noLos()
						.when(c -> c.meter() >= FLOW_COST && topPursuit(c) >= 25).note("flow of calamity"))
				.opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
				.opt(Opt.tap(Slot.MOBILITY).escape())
				.opt(Opt.tap(Slot.ULTIMATE).range(0, 14).weight(10f).noLos()
						.when(c -> c.meter() >= ULT_COST && (c.closing() || topPursuit(c) >= 35))
						.note("the wonder of you"))
				.custom(z -> {
					State s = (State) z.st();
					// Plants only when fewer than 2 objects are out and the target is closing at
					// 4–11 blocks; it drops 40% of the way from target to self.
					if (s.cursed.size() < 2 && z.ready(Slot.SPECIAL_2) && z.meter() >= 25f
							&& z.dist > 4 && z.dist < 11 && z.closing()) {
						class_243 mid = z.target.method_19538().method_35590(z.me.method_19538(), .4);
						z.tapAt(Slot.SPECIAL_2, mid);
						return true;
					}
					return false;
				});
	}

	// ==========================================================================================
	// the moves
	// ==========================================================================================

	/** JAB *Wrist Blades* — three slashes. */
	static final class WristBlades extends ChainJab {
		WristBlades() {
			super("Wrist Blades", 3, 6,
					Strike.of(1.3f).reach(3.0).stun(6).push(.3).flags(1025).sound(class_3417.field_14706, 1.4f),
					Strike.of(1.4f).reach(3.0).stun(7).push(.3).flags(1025).sound(class_3417.field_14706, 1.3f),
					Strike.of(1.8f).reach(3.1).stun(10).push(.8).flags(1025).sound(class_3417.field_14840, 1.0f));
			info("3 slashes of the wrist blades, 1.3 / 1.4 / 1.8 dmg, 3 reach (3.1 on the last; +3 Calamity a hit)");
		}
	}

	/** HEAVY *Calamity Touch* — a charged touch that puts the most pursuit on its target. */
	static final class CalamityTouch extends ChargedStrike {
		CalamityTouch() {
			super("Calamity Touch", 70, 14,
					Strike.of(2.4f).reach(3.0).stun(10).push(.5),
					Strike.of(4.0f).reach(3.3).stun(14).push(1.0, .1));
			stamina = 10;
			info = "Hold up to 14 ticks: a touch for 2.4 to 4 dmg, 3.3 reach; it puts +20 pursuit on them (+30 at full charge, +10 if guarded)";
		}
	}

	/** SIGNATURE *Vision* — a decoy that counts as the user for pursuit. */
	static final class Vision extends Move {
		Vision() {
			super("Vision", 100);
			stamina = 5;
			resourceCost = VISION_COST;
			info = "15 Calamity. A vision of Wonder of U's human guise stands where you aim (16 blocks) for 8 s, its back to the nearest enemy in front. Closing on it counts as closing on you; standing behind it within 12 and looking at its back adds 24 pursuit a second; striking it adds 15 (it can't be hurt). A new vision replaces the old one";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (rt.resource < VISION_COST) {
				rt.deny("Needs 15 Calamity");
				BatchBUtil.shortCooldown(rt, Slot.SIGNATURE, 20);
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			State s = (State) rt.st();
			// Calamity is spent before the spot is chosen, so a vision is never refunded.
			if (!rt.spendResource(VISION_COST)) return false;
			class_243 at = BatchBUtil.aimFloor(rt, 16, 8);
			class_243 safe = BatchBUtil.standAt(rt.level(), at.method_1031(0, .2, 0));
			if (safe != null) at = safe;
			// turn its back to the nearest enemy in front
			class_1309 t = BatchBUtil.findTarget(rt, 24, 45);
			class_243 away = t != null ? at.method_1020(t.method_19538()) : rt.flatLook();
			if (away.field_1352 * away.field_1352 + away.field_1350 * away.field_1350 < 1e-4) away = rt.flatLook();
			float yaw = (float) Math.toDegrees(Math.atan2(-away.field_1352, away.field_1350));
			// Only one vision at a time: the old one goes before the new one is made.
			clearVision(s);
			s.vision = BatchBUtil.body(rt, at, 870, 1, false, (by, tags) -> visionStruck(rt, by));
			BatchBUtil.place(s.vision, at, yaw);
			s.visionUntil = rt.now() + VISION_LIFE;
			Tags.show(s.vision, K_VISION, "VISION - ITS BACK IS CALAMITY", 0xFFC79CFF, 30);
			rt.level().method_14199(DUSK, at.field_1352, at.field_1351 + 1, at.field_1350, 20, .3, .7, .3, .02);
			rt.soundAt(at, class_3417.field_14738, 1, .8f);
			rt.anim(11);
			BatchBUtil.prompt(rt.p, 2, 40);
			return false;
		}
	}

	/** SPECIAL_1 *Flow of Calamity* — cash in the pursuit of everyone chasing you for a volley. */
	static final class FlowOfCalamity extends Move {
		FlowOfCalamity() {
			super("Flow of Calamity", 160);
			stamina = 6;
			resourceCost = FLOW_COST;
			info = "25 Calamity. 8-tick wind-up (CALAMITY FLOWS over you), then everyone within 20 with 20+ pursuit gets a volley at once, sized by their pursuit (under 35: one, under 65: two, 65+: three, drawn from what their pursuit has unlocked: shards and cigarettes, then debris, bulbs and signposts at 35+, water jets and torn-up blocks at 55+, the umbrella stand at 75+), and loses 30 pursuit. Each is marked 10+ ticks and dodgeable. Nobody chasing you: nothing spent, 1 s cooldown";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (rt.resource < FLOW_COST) {
				rt.deny("Needs 25 Calamity");
				BatchBUtil.shortCooldown(rt, Slot.SPECIAL_1, 20);
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			rt.windup(8);
			rt.anim(7);
			BatchBUtil.showOthers(rt.p, K_FLOW, "CALAMITY FLOWS", 0xFFFF5A5A, 10);
			rt.sound(class_3417.field_26980, 1.2f, .5f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			// The volley fires once, on the tick the 8-tick wind-up ends; Calamity is only spent
			// if someone qualifies.
			if (t == 8) {
				BatchBUtil.clearOthers(rt.p, K_FLOW);
				State s = (State) rt.st();
				List<class_1309> who = new ArrayList<>();
				for (var en : s.chase.entrySet()) {
					class_1309 e = en.getKey();
					if (en.getValue().pursuit >= 20 && BatchBUtil.live(e)
							&& e.method_37908() == rt.level() && e.method_5739(rt.p) <= 20) who.add(e);
				}
				if (who.isEmpty() || !rt.spendResource(FLOW_COST)) {
					rt.deny("Nobody is chasing you");
					rt.recover(6);
					BatchBUtil.shortCooldown(rt, Slot.SPECIAL_1, 20);
					return false;
				}
				for (class_1309 e : who) {
					Chase c = s.chase.get(e);
					int n = c.pursuit >= 65 ? 3 : c.pursuit >= 35 ? 2 : 1;
					for (int i = 0; i < n; i++) {
						// Passing PEAK as the budget makes every unlocked kind affordable; these
						// hazards aren't budgeted.
						int kind = pick(rt.p.method_59922(), c.pursuit, PEAK, false);
						if (kind > 0) spawn(rt, s, e, kind, false, false, i * 5);
					}
					Tags.show(e, K_CAL, "CALAMITY FLOWS!", 0xFFFF5A5A, 20);
					BatchBUtil.prompt(e, 1, 25);
					// Flow takes 30 off each target, floored at 0.
					c.pursuit = Math.max(0, c.pursuit - 30);
					c.trend = -1;
				}
				rt.sound(class_3417.field_17265, .8f, .6f);
			}
			return t < 12;
		}

		@Override
		public void end(StandRuntime rt, boolean i) {
			BatchBUtil.clearOthers(rt.p, K_FLOW);
		}
	}

	/** SPECIAL_2 *Cursed Object* — plant an object that flies at a pursuer who comes near. */
	static final class CursedObject extends Move {
		CursedObject() {
			super("Cursed Object", 100);
			stamina = 5;
			resourceCost = CURSED_COST;
			info = "15 Calamity. Wonder of U touches calamity into an object on the floor where you aim: an umbrella stand, a test tube, vault wreckage, a hospital cart or a photo of its back, never the same one twice running (only you see which) (12 blocks; aimed at someone, it lands just short of them, never within 1.5 of an enemy; up to 2, 20 s). It arms in 15 ticks; then an enemy who comes within 3.5 while pursuing you (or within 1.5 at all) wakes it: it rattles for 10 ticks and flies at them, 2.5 dmg, 10 stun, +15 pursuit. With your stand recalled it lies dormant. Nowhere to put it: 1 s cooldown";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (rt.resource < CURSED_COST) {
				rt.deny("Needs 15 Calamity");
				BatchBUtil.shortCooldown(rt, Slot.SPECIAL_2, 20);
				return false;
			}
			return true;
		}

		static boolean clear(StandRuntime rt, class_243 at) {
			for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at.method_1031(0, .5, 0), 1.5)) {
				if (pursuer(rt, e)) return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			State s = (State) rt.st();
			class_3218 level = rt.level();
			class_3965 r = Hitbox.blockRay(level, rt.p.method_33571(), rt.look(), 12, rt.p);
			class_243 at = r.method_17783() == class_239.class_240.field_1333
					? rt.p.method_19538().method_1019(rt.flatLook().method_1021(5)) : r.method_17784();
			at = BatchBUtil.floor(rt, at.method_1031(0, .05, 0));
			// never within 1.5 of an enemy: walk it back toward the user until clear
			class_243 back = rt.p.method_19538().method_1020(at);
			back = new class_243(back.field_1352, 0, back.field_1350);
			double room = back.method_1033();
			double d = 0;
			// Walks back toward the user in half-block steps, but stops 1.2 short of the user's
			// position.
			while (!clear(rt, at) && d < room - 1.2) {
				at = BatchBUtil.floor(rt, at.method_1019(back.method_1029().method_1021(.5)));
				d += .5;
			}
			if (!clear(rt, at)) {
				rt.deny("Can't set it under someone");
				BatchBUtil.shortCooldown(rt, Slot.SPECIAL_2, 20);
				return false;
			}
			// Calamity is taken only after a clear spot is found.
			if (!rt.spendResource(CURSED_COST)) return false;
			// At most two planted: the oldest is removed first.
			if (s.cursed.size() >= 2) {
				Cursed old = s.cursed.remove(0);
				BatchBUtil.removeFlier(old.vis);
			}
			int obj = nextObject(rt.p.method_59922(), s.lastObj);
			s.lastObj = obj;
			StandProjectileEntity vis = BatchBUtil.flier(rt, OBJ_VISUAL[obj], at.method_1031(0, .02, 0), OBJ_SIZE[obj]);
			vis.method_36456(rt.p.method_36454());
			s.cursed.add(new Cursed(at, vis, rt.now() + CURSED_ARM, rt.now() + CURSED_ARM + CURSED_LIFE, obj));
			Tags.showTo(rt.p, vis, K_CURSED, "CURSED " + OBJ_NAME[obj], 0xFFC79CFF, 30);
			level.method_14199(DUSK, at.field_1352, at.field_1351 + .5, at.field_1350, 14, .2, .4, .2, .02);
			rt.soundAt(at, class_3417.field_26945, 1, .6f);
			rt.anim(11);
			BatchBUtil.prompt(rt.p, 3, 40);
			return false;
		}
	}

	/** Pick the next cursed object — never the same one twice running. */
	static int nextObject(class_5819 r, int last) {
		if (last < 0 || last >= OBJ_VISUAL.length) return r.method_43048(OBJ_VISUAL.length);
		// Rolls over the other 4 objects and shifts past last, so every object but last is equally
		// likely and the same one never repeats.
		int i = r.method_43048(OBJ_VISUAL.length - 1);
		return i >= last ? i + 1 : i;
	}

	/** DEFENSIVE *Calamity Rebound* — a 10-tick window that halves the next hit and answers the
	 *  attacker. */
	static final class Rebound extends Move {
		Rebound() {
			super("Calamity Rebound", 110);
			info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved, and the attacker gets +25 pursuit and a spray of shards at them (1.0, a 10-tick glint first, dodgeable). Whiff = 14 recovery";
		}

		@Override
		public boolean start(StandRuntime rt) {
			ActionData.reset(rt);
			((State) rt.st()).guardUntil = rt.now() + 10;
			rt.anim(6);
			rt.sound(class_3417.field_26982, 1, .8f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			// a whiff costs 14 recovery; a caught hit holds the pose a couple of ticks more
			if (t == 11 && !d.flag) rt.recover(14);
			return t <= 10 || (d.flag && t < 13);
		}

		@Override
		public void end(StandRuntime rt, boolean i) {
			((State) rt.st()).guardUntil = 0;
		}
	}

	/** MOBILITY *Fade Away* — a fast glide. */
	static final class FadeAway extends Move {
		FadeAway() {
			super("Fade Away", 70);
			stamina = 10;
			info = "A 5-block glide the way you're moving (backward if standing still)";
		}

		@Override
		public boolean start(StandRuntime rt) {
			class_243 v = rt.moveVec == null ? class_243.field_1353 : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
			class_243 dir = v.method_1027() > 1e-3 ? v.method_1029() : rt.flatLook().method_1021(-1);
			rt.velocity(new class_243(dir.field_1352 * 1.05, .15, dir.field_1350 * 1.05));
			rt.anim(20);
			class_243 f = rt.p.method_19538();
			rt.level().method_14199(DUSK, f.field_1352, f.field_1351 + .8, f.field_1350, 14, .3, .6, .3, .01);
			rt.sound(class_3417.field_14941, .9f, 1.2f);
			return false;
		}
	}

	/** THE ULTIMATE — THE WONDER OF YOU. */
	static final class TheWonderOfYou extends Move {
		TheWonderOfYou() {
			super("The Wonder of You", 900);
			stamina = 10;
			resourceCost = ULT_COST;
			input = "";
			info = "60 Calamity. 16-tick wind-up (the light turns to dusk for everyone within 32, a bell and a hum, THE WONDER OF YOU over you). Then for 7 s everyone within 24 who is pursuing you (10+ pursuit, or closing in that second) is struck by a wave of calamities every second for 6 s, each wave bigger than the last and bigger the higher their pursuit (rain drops, glass, falling debris, signposts, water jets, torn-up blocks, bulbs, umbrella stands; every one marked 10+ ticks and dodgeable), and pursuit gained inside it is doubled. At 5.4 s a collapse of the nearby terrain gathers over everyone still at 20+ pursuit: a 3-block shadow for 24 ticks, then it falls for 3. At most 10 damage per person in all (ultimate). Step back: their pursuit falls and the waves thin out";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (rt.resource < ULT_COST) {
				rt.deny("Needs 60 Calamity");
				BatchBUtil.shortCooldown(rt, Slot.ULTIMATE, 20);
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			rt.windup(ULT_WIND);
			rt.anim(3);
			BatchBUtil.showOthers(rt.p, K_FIELD, "THE WONDER OF YOU", 0xFFFF5A5A, ULT_WIND + 4);
			rt.sound(class_3417.field_17265, 1.4f, .5f);
			rt.sound(class_3417.field_14703, 1.4f, .5f);
			// cue everyone in sight of the dusk for the wind-up plus the window
			State s = (State) rt.st();
			List<class_1309> targets = wonderTargets(rt, s, rt.now());
			for (class_3222 p : rt.level().method_18456()) {
				if (p.method_5739(rt.p) > ULT_SEEN) continue;
				BatchBUtil.cue(p, 862, ULT_WINDOW + ULT_WIND, targets.contains(p) ? 1 : p == rt.p ? 2 : 0, ULT_WIND, rt.p.method_5628());
			}
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			if (t < ULT_WIND) {
				// The ring grows from 2.5 to 24 blocks across the wind-up.
				if (t % 3 == 0) WonderOfU.ring(rt.level(), rt.p.method_19538(), 2.5 + t * 21.5 / ULT_WIND, WonderOfU.DUSK);
				return true;
			}
			if (t == ULT_WIND) {
				// Calamity is spent only when the wind-up completes; a failed spend ends the move
				// without opening the window.
				if (!rt.spendResource(ULT_COST)) return false;
				State s = (State) rt.st();
				s.wonderStart = rt.now();
				s.wonderUntil = rt.now() + ULT_WINDOW;
				// Ult totals reset here, so ultDealt and ultSent report the current or last
				// window.
				s.ultDealt.clear();
				s.ultSpawned.clear();
				rt.sound(class_3417.field_14834, 1.4f, .6f);
				rt.anim(7);
			}
			return t < ULT_WIND + 4;
		}

		@Override
		public void end(StandRuntime rt, boolean i) {
			State s = (State) rt.st();
			// the window never opened (cancelled in the wind-up): clear the cue sent at the start
			if (s.wonderUntil <= rt.now()) {
				WonderOfU.wonderCue(rt, s, 0, rt.now());
				BatchBUtil.clearOthers(rt.p, K_FIELD);
			}
		}
	}
}
