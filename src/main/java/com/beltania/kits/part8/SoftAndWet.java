/*
 * Runs a bubble-themed stand kit whose per-runtime State tracks plundered properties on targets, a
 * hanging sound bubble, a Star counter and a timed Go Beyond window. Moves and hit hooks feed that
 * state: bubble projectiles are remembered by entity id so onDealtHit can apply friction or sight,
 * the heavy's last punch applies water, and each plunder goes through gainStar. Each tick, tick
 * runs plunderTick, soundTick and gbTick in that order to pulse and expire effects, drift and pop
 * the sound bubble, and advance lines, the mine and delayed inside spins. While the window is
 * open, SMove presses are redirected through gbPress to the moves in GB, and hudFlags packs the
 * window and per-slot cooldown bits that the labels and costs read.
 */
package com.beltania.kits.part8;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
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

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_2338;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/** Part 8 - Soft & Wet (Go Beyond): a bubble trickster whose bubbles PLUNDER properties - friction (the next clean 
 *  blow slips them), sight (blind) and water (a slow bleed). Each property plundered is a Star; Stars make Go Beyond 
 *  cheaper, and Go Beyond turns the keys into spinning lines that go through walls and guard.*/
public class SoftAndWet extends StandKit {
	/**
	 * Binds the normal moves to their slots. The Go Beyond replacements are not set here: they sit
	 * in GB and are reached only through gbPress while the window is open.
	 */
	public SoftAndWet() {
		super("soft_and_wet", "Soft & Wet");
		rig = RigFamily.HUMANOID;
		palette = new int[] { 0x9FD4F2, 0x7A4BB0, 0xF5E27A, 0xDDF4FF };
		formModel = "soft_and_wet_go_beyond";
		formPalette = new int[] { 0xE8C25A, 0x3E9E62, 0xFFF0A0, 0xFFF7D0 };
		resourceName = "Plunder";
		resourceColor = 0xFF9FD4F2;
		extraName = "Stars";
		// The figures in this text match the code paths: 8 from gainStar, 4 from onDealtHit, the
		// literal 25 and 15 checked by the sight and sound moves, and the 100 - 10 per Star rule
		// in gbCostFor.
		resourceHow = 
				"+4 per Soft & Wet blow that lands, +8 per property a bubble plunders. The sight bubble costs 25, the sound "
						+ "bubble 15. Every property plundered (friction, sight, water, a bang that catches someone) adds a Star "
						+ "(4 at most); Go Beyond costs 100 minus 10 per Star (60 with 4) and spends the Stars.";
		role = "Bubble trickster / transformation";
		canonStats = "CBDBCA";
		user = "Josuke Higashikata (JoJolion)";
		part = 8;
		plan = "Plunder their friction so your next blow slips them, their sight so you can walk in, and their water at the "
				+ "end of your rush; hang a bubble of stolen noise where they'll step, and with four Stars become Go Beyond: "
				+ "spinning lines that go through walls and guard.";

		set(Slot.JAB, new ChainJab("Soft & Wet", 3, 5, 
				Strike.of(1.9f).reach(3.3).stun(6).push(0.3).sound(class_3417.field_14840, 1.2f),
				Strike.of(2.0f).reach(3.3).stun(6).push(0.3).sound(class_3417.field_14840, 1.1f),
				Strike.of(2.5f).reach(3.3).stun(12).push(1.0).sound(class_3417.field_14999, 1f))
				.info("3 punches, 1.9 / 2.0 / 2.5 dmg, 3.3 reach (+4 Plunder a blow)"));
		set(Slot.HEAVY, new PlunderPunch());
		set(Slot.SIGNATURE, new FrictionBubble());
		set(Slot.SPECIAL_1, new SightBubble());
		set(Slot.SPECIAL_2, new SoundBubbleMove());
		set(Slot.DEFENSIVE, new Cushion());
		set(Slot.MOBILITY, new BubbleRide());
		set(Slot.ULTIMATE, new GoBeyond());
	}

	// ---------------- Go Beyond mode: which move each normal slot becomes during it ----------------
	static final Move[] GB = new Move[Slot.VALUES.length];
	static {
		// GB is indexed by Slot ordinal. Slots left null (jab, defensive, mobility) keep their
		// normal move all through the window, because gbPress returns false and gbKey is false for
		// a null entry.
		GB[Slot.HEAVY.ordinal()] = new SpinPunch();
		GB[Slot.SIGNATURE.ordinal()] = new GoBeyondLine();
		GB[Slot.SPECIAL_1.ordinal()] = new SpinMine();
		GB[Slot.SPECIAL_2.ordinal()] = new PlunderCalamity();
		GB[Slot.ULTIMATE.ordinal()] = new InfiniteSpin();
	}

	// ===================== HUD sync - packed flags =====================
	// bit0: Go Beyond active. bits8+slot: that slot's Go Beyond MOVE is cooling down - its key keeps the Soft & Wet 
	// name (and shows the wait) until the move can actually be used, then the key turns into the GO BEYOND move.
	// bit1: a sound bubble is hanging (its key shows "Pop It" for free).
	@Override public int hudFlags(StandRuntime rt) {
		// The cast assumes this runtime's state came from newState. For example, with the window
		// open, only SIGNATURE cooling and a bubble hanging, f = 1 | coolBit(SIGNATURE) | 2.
		State s = (State) rt.st();
		int f = 0;
		if (gbOn(rt)) {
			f |= 1;
			// Cool bits are only set while the window is open and only for slots that have a GB
			// move, so outside the window a slot's cooldown never changes its label through this
			// path.
			for (Slot slot : Slot.VALUES) if (GB[slot.ordinal()] != null && rt.cooldownLeft(slot) > 0) f |= coolBit(slot);
		}
		if (s.sound != null) f |= 2;
		return f;
	}
	/**
	 * Bit 0 alone carries the window; bit 1 is the sound bubble, so the two never clash.
	 */
	static boolean gbFlag(int hudFlags) { return (hudFlags & 1) != 0; }
	/**
	 * Shifting by 8 keeps bits 0 to 7 free for the plain flags; an int leaves room for 24 slot
	 * bits above them.
	 */
	static int coolBit(Slot slot) { return 1 << (8 + slot.ordinal()); }
	/** the slot shows its Go Beyond move: Go Beyond is on, the slot has one, and it isn't cooling down */
	static boolean gbKey(int hudFlags, Slot slot) {
		// All three conditions must hold, so a cooling slot in the window keeps its normal label
		// until its cool bit clears.
		return gbFlag(hudFlags) && GB[slot.ordinal()] != null && (hudFlags & coolBit(slot)) == 0;
	}
	/** a sound bubble is hanging */
	public static boolean soundOut(StandRuntime rt) {
		// Pattern matching returns false for a null runtime or a runtime whose state belongs to
		// another kit, so outside callers can ask safely.
		return rt != null && rt.state instanceof State s && s.sound != null;
	}
	/**
	 * Returns 16 only while gbOn holds, and 0 otherwise.
	 */
	@Override public int variant(StandRuntime rt) { return gbOn(rt) ? 16 : 0; }
	/**
	 * gbUntil is 0 whenever no window has been opened or endGoBeyond has run, so any positive
	 * clock makes this false then; frozenTick keeps pushing gbUntil forward so a frozen user does
	 * not lose window time.
	 */
	public static boolean gbOn(StandRuntime rt) { return rt != null && rt.state instanceof State s && s.gbUntil > rt.now(); }
	/** which of this Go Beyond's abilities have been used (bit i = slot ordinal i) */
	public static int gbMovesStarted(StandRuntime rt) {
		// The mask is zeroed by startGoBeyond and gains one bit per slot in gbPress; bit i is 1 <<
		// Slot ordinal i.
		return rt != null && rt.state instanceof State s ? s.gbStarted : 0;
	}
	/** water is plundered on this target */
	public static boolean waterOn(StandRuntime rt, class_1309 e) {
		// True only while plunderTick keeps the entry, which it drops on expiry, death or a level
		// change.
		return rt != null && rt.state instanceof State s && s.water.containsKey(e);
	}
	/** the target is plundered of its friction right now */
	public static boolean frictionOn(StandRuntime rt, class_1309 e) {
		// An entry exists from stealFriction until slip consumes it or plunderTick expires it;
		// this is what the playbook reads to decide to rush.
		return rt != null && rt.state instanceof State s && s.friction.containsKey(e);
	}
	/** Go Beyond's cost - 100 minus 10 per Star, floored at 60 */
	public static float gbCostFor(int stars) { return Math.max(60, 100 - 10 * Math.max(0, stars)); }
	/**
	 * Worked values: 0 Stars cost 100, 2 Stars cost 80, 4 Stars cost 60. A negative count is
	 * treated as 0, and more than 4 still floors at 60.
	 */
	static float gbCost(StandRuntime rt) { return gbCostFor(((State) rt.st()).stars); }

	/**
	 * With 2 Stars the message reads "needs 80 Plunder now (2/4 Stars ...)", the cost cast to int
	 * for display.
	 */
	static String gbDeny(StandRuntime rt) {
		State s = (State) rt.st();
		return "Go Beyond needs " + (int) gbCost(rt) + " Plunder now (" + s.stars + "/4 Stars; 100 - 10 per Star)";
	}

	// ===================== State =====================
	static final class State {
		/**
		 * Kept in 0..MAX_STARS: gainStar only increments below the cap and outside the window, and
		 * startGoBeyond zeroes it.
		 */
		int stars;
		/**
		 * Entries are removed the first time onDealtHit sees the bubble, so each bubble plunders
		 * at most once; blowBubble prunes ids whose entity is gone once the map passes 16.
		 */
		final Map<Integer, Integer> shots = new HashMap<>(); // bubble id -> kind (1 friction, 2 sight)
		/**
		 * Presence of an entry is the armed trap; the value is the absolute tick it lapses.
		 */
		final Map<class_1309, Integer> friction = new HashMap<>(); // end tick
		/**
		 * The array is mutated in place by plunderTick: index 0 is the end tick, index 1 the tick
		 * of the next damage pulse.
		 */
		final Map<class_1309, int[]> water = new HashMap<>(); // {end, nextTick}
		/**
		 * At most one bubble: SoundBubbleMove.start pops the old one quietly before creating a new
		 * one.
		 */
		SoundBubble sound;
		/**
		 * Absolute tick the cushion window closes; 0 means closed, and onIncoming zeroes it after
		 * absorbing one blow.
		 */
		int cushionUntil;
		/**
		 * Players sent the windup cue; every path that ends the windup sends each of them a
		 * closing cue and clears the list.
		 */
		final List<class_3222> chargeViewers = new ArrayList<>();
		/**
		 * Players sent the Go Beyond cue in startGoBeyond; endGoBeyond sends each the closing cue.
		 */
		final List<class_3222> viewers = new ArrayList<>();
		/**
		 * Set to the tick the window opened.
		 */
		int gbStart;
		/**
		 * 0 means no window; otherwise the absolute tick it ends, compared against rt.now() by
		 * gbOn.
		 */
		int gbUntil;
		int gbStarted; // bit per slot ordinal: this Go Beyond's ability already used
		/**
		 * Each entry is one spinning line in flight; several can fly at once.
		 */
		final List<Line> lines = new ArrayList<>();
		Mine mine;
		/**
		 * Target to the absolute tick its spin goes off; a second clean spin punch overwrites the
		 * tick rather than adding a second spin.
		 */
		final Map<class_1309, Integer> inside = new HashMap<>(); // -> detonate tick
	}

	/**
	 * Each runtime gets its own State, so two users of this kit never share bubbles, Stars or
	 * windows.
	 */
	@Override public Object newState() { return new State(); }

	/**
	 * Starting at 40 leaves the 25 and 15 bubbles affordable at once but not Go Beyond, whose
	 * floor is 60.
	 */
	@Override public float startResource() { return 40.0f; }

	/**
	 * GoBeyond.hudCost reads this value back as its extra argument to price the ultimate.
	 */
	@Override public int extra(StandRuntime rt) { return ((State) rt.st()).stars; }

	/** a bubble of stolen noise: drifts to its mark, then hangs there */
	static final class SoundBubble {
		/**
		 * Moved each tick toward to until armedAt; after that it only bobs visually, and triggers
		 * are measured from this point.
		 */
		class_243 at;
		final class_243 to;
		final StandProjectileEntity look;
		/**
		 * armedAt is when drifting stops and foes can set it off; until is when it pops on its
		 * own.
		 */
		final int armedAt, until;

		SoundBubble(class_243 at, class_243 to, StandProjectileEntity look, int armedAt, int until) {
			this.at = at;
			this.to = to;
			this.look = look;
			this.armedAt = armedAt;
			this.until = until;
		}
	}

	// GO BEYOND - the spinning line's flight state
	static final class Line {
		/**
		 * Advanced in 0.4-block steps by lineTick; left is the distance still allowed, reduced by
		 * each step.
		 */
		class_243 pos;
		final class_243 dir;
		double left;
		final StandProjectileEntity look;

		Line(class_243 pos, class_243 dir, double left, StandProjectileEntity look) {
			this.pos = pos;
			this.dir = dir;
			this.left = left;
			this.look = look;
		}
	}

	/**
	 * Fixed in place; armedAt ends the shrinking-ring phase and until is when it goes off with
	 * nobody near.
	 */
	static final class Mine {
		final class_243 at;
		final StandProjectileEntity look;
		final int armedAt, until;

		Mine(class_243 at, StandProjectileEntity look, int armedAt, int until) {
			this.at = at;
			this.look = look;
			this.armedAt = armedAt;
			this.until = until;
		}
	}

	// ===================== Tuning =====================
	static final class_2390 BLUE = new class_2390(new Vector3f(0.62f, 0.83f, 0.95f), 1.0f);
	/**
	 * Each option pairs an RGB colour in 0..1 with a size; the _SMALL variants are paler and
	 * smaller versions of their hue.
	 */
	static final class_2390 BLUE_SMALL = new class_2390(new Vector3f(0.78f, 0.92f, 1.0f), 0.55f);
	static final class_2390 STAR = new class_2390(new Vector3f(0.98f, 0.90f, 0.45f), 0.9f);
	static final class_2390 GOLD = new class_2390(new Vector3f(1.0f, 0.82f, 0.25f), 1.1f);
	static final class_2390 GOLD_SMALL = new class_2390(new Vector3f(1.0f, 0.90f, 0.50f), 0.5f);

	/**
	 * Label keys let a later Tags.show replace a target's text under the same key and Tags.clear
	 * remove it by name.
	 */
	static final String K_FRICTION = "sw_friction", K_WATER = "sw_water", K_SIGHT = "sw_sight", K_SOUND = "sw_sound";
	static final String K_STAR = "sw_star", K_GB = "sw_gb", K_ASC = "sw_asc", K_RES = "sw_res", K_INSIDE = "sw_inside";
	static final String K_MINE = "sw_mine", K_LINE = "sw_line", K_FIN = "sw_fin";
	/**
	 * A fixed id for the friction slow, so unslow in clearFriction removes exactly that modifier.
	 */
	static final class_2960 FRICTION_ID = BatchAUtil.id("sw_friction");
	/**
	 * Values stored in shots and compared in onDealtHit to pick the property taken.
	 */
	static final int KIND_FRICTION = 1, KIND_SIGHT = 2;

	static final float SIGHT_COST = 25f, SOUND_COST = 15f;

	/**
	 * At 20 ticks a second these are the 3 s friction, 4 s water and 1.5 s sight of the move
	 * texts; CUSHION_FRICTION is the cushion's 2 s; MAX_STARS caps gainStar.
	 */
	static final int FRICTION_TICKS = 60, CUSHION_FRICTION = 40, WATER_TICKS = 80, SIGHT_TICKS = 30, MAX_STARS = 4;
	/**
	 * Handed to BatchAUtil.slow under FRICTION_ID; the move text describes it as 30% slower.
	 */
	static final double FRICTION_SLOW = -0.30;
	static final float SLIP_DMG = 1.2f;
	static final int SLIP_STUN = 12;
	/**
	 * SOUND_LIFE is the 8 s hang after arriving.
	 */
	static final int SOUND_LIFE = 160, SOUND_ARM = 10;
	/**
	 * SOUND_TRIGGER is the foe radius that sets the bubble off; SOUND_R is the wider radius its
	 * pop hits, so a triggering foe is always inside the blast.
	 */
	static final double SOUND_RANGE = 10.0, SOUND_TRIGGER = 1.5, SOUND_R = 2.5;
	/**
	 * ASC_WINDUP is the 1.5 s windup; ASC_FAIL_CD is the 10 s cooldown floor applied when that
	 * windup is interrupted.
	 */
	static final int ASC_WINDUP = 30, ASC_BASE = 100, ASC_PER_STAR = 10, ASC_MIN = 60, ASC_FAIL_CD = 200;
	/**
	 * GB_TICKS is the 8 s window, LOCKOUT the 60 s floor on the ultimate after it, INSIDE_DELAY
	 * the 1 s before a spin inside goes off.
	 */
	static final int GB_TICKS = 160, LOCKOUT = 1200, INSIDE_DELAY = 20;
	static final int MINE_ARM = 14, MINE_LIFE = 80, FINALE_TELL = 16;
	/**
	 * LINE_RANGE is the total travel budget of a line; LINE_R is the radius around its head that
	 * counts as touching.
	 */
	static final double LINE_SPEED = 0.8, LINE_RANGE = 18.0, LINE_R = 0.8;
	/**
	 * MINE_TRIGGER serves both as trigger and blast radius; FINALE_R is the distance from the
	 * finale's segment that still gets hit.
	 */
	static final double MINE_RANGE = 14.0, MINE_TRIGGER = 1.4, FINALE_RANGE = 20.0, FINALE_R = 1.0, CALAMITY_R = 6.0;
	static final float LINE_DMG = 3.5f, PUNCH_DMG = 3.5f, INSIDE_DMG = 2.0f, MINE_DMG = 3.0f, FINALE_DMG = 7.0f;
	/**
	 * Compared against squared distance as VIEW * VIEW, which avoids a square root per player.
	 */
	static final double VIEW = 64.0;

	// ===================== Shared helpers =====================
	static void prompt(StandRuntime rt, int which, int ticks) { BatchAUtil.prompt(rt.p, which, ticks); }

	/** the target under his fists: a ray along the look, then any target a hair further away */
	static class_1309 touchTarget(StandRuntime rt, double reach) {
		// The ray pick is tried first; only when it finds nobody does the wider search run, with
		// reach + 0.3 (3.6 for a 3.3 reach).
		class_1309 t = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), reach, 0.8);
		if (t != null) return t;
		return BatchAUtil.findTarget(rt, reach + 0.3, 30.0);
	}

	/** a plundered property: +8 Plunder, and a Star unless Go Beyond is on or the Stars are full */
	static void gainStar(StandRuntime rt, class_1309 at, String what) {
		// The +8 is granted every time, even in the window or at full Stars; only the Star itself
		// is gated. The target argument is not read, which is why popSound can pass null.
		State s = (State) rt.st();
		rt.addResource(8f);
		if (gbOn(rt) || s.stars >= MAX_STARS) return;
		s.stars++;
		Tags.show(rt.p, K_STAR, "STAR " + s.stars + "/" + MAX_STARS + ": " + what, 0xFFFFC94A, 30);
		// Pitch rises with the count: 0.82 for the first Star, 1.18 for the fourth.
		rt.sound(class_3417.field_26980, 0.9f, 0.7f + s.stars * 0.12f);
		// Reaching the cap plays a second cue and prompt, which marks the cheapest Go Beyond (cost
		// 60).
		if (s.stars >= MAX_STARS) {
			rt.sound(class_3417.field_14891, 1.0f, 1.5f);
			prompt(rt, 4, 60);
		}
	}

	/** the bubble-pop burst */
	static void pop(class_3218 level, class_243 at, double size) {
		// Counts scale with size and are truncated: size 2.0 gives 20 and 24 particles, size 0.8
		// gives 8 and 9, while the star motes stay at 3.
		level.method_14199(BLUE, at.field_1352, at.field_1351, at.field_1350, (int) (10 * size), 0.25 * size, 0.25 * size, 0.25 * size, 0.04);
		level.method_14199(class_2398.field_11241, at.field_1352, at.field_1351, at.field_1350, (int) (12 * size), 0.3 * size, 0.3 * size, 0.3 * size, 0.05);
		level.method_14199(STAR, at.field_1352, at.field_1351, at.field_1350, 3, 0.15, 0.15, 0.15, 0.02);
	}

	/** turn the flier to face along dir */
	static void face(StandProjectileEntity p, class_243 dir) {
		// Skips a missing or removed flier. The first angle is atan2(x, z) and the second atan2(y,
		// horizontal length), both in degrees; for dir (1, 0, 0) they are 90 and 0.
		if (p == null || p.method_31481()) return;
		double h = Math.sqrt(dir.field_1352 * dir.field_1352 + dir.field_1350 * dir.field_1350);
		p.method_36456((float) Math.toDegrees(Math.atan2(dir.field_1352, dir.field_1350)));
		p.method_36457((float) Math.toDegrees(Math.atan2(dir.field_1351, h)));
	}

	// ===================== Plunder sources =====================
	/** FRICTION: the target is 30% slower and the NEXT clean blow slips them - see onDealtHit and slip */
	static void stealFriction(StandRuntime rt, class_1309 e, int ticks, boolean star) {
		// put overwrites an earlier end tick, so plundering an already slick target restarts its
		// clock instead of stacking time.
		State s = (State) rt.st();
		int now = rt.now();
		s.friction.put(e, now + ticks);
		BatchAUtil.slow(e, FRICTION_ID, FRICTION_SLOW);
		Tags.show(e, K_FRICTION, "FRICTION PLUNDERED " + BatchAUtil.secs(ticks), 0xFF7CC8FF, 15);
		rt.level().method_14199(BLUE_SMALL, e.method_23317(), e.method_23318() + 0.1, e.method_23321(), 14, 0.4, 0.05, 0.4,
				0.02);
		rt.soundAt(e.method_19538(), class_3417.field_15148, 1f, 1.6f);
		BatchAUtil.warn(e, 0, ticks);
		// star decides whether gainStar and the prompt run.
		if (star) { gainStar(rt, e, "FRICTION"); prompt(rt, 0, 40); }
	}

	/**
	 * The slow is removed even from a removed entity; only the label clear is skipped for one.
	 */
	static void clearFriction(class_1309 e) {
		BatchAUtil.unslow(e, FRICTION_ID);
		if (!e.method_31481()) Tags.clear(e, K_FRICTION);
	}

	/** SIGHT: blinds 1.5 s (shorter under the shared seal limit - the helper returns what is left) */
	static void stealSight(StandRuntime rt, class_1309 e) {
		// sealTicks returns how much of the requested 30 ticks the shared limit still allows; if
		// 12 remain, the target is blinded for 12 and the label shows that.
		Status st = Status.of(e);
		int t = st.sealTicks(rt.now(), SIGHT_TICKS);
		// Nothing left under the limit: no effect, no Star and no Plunder, only a label.
		if (t <= 0) { Tags.show(e, K_SIGHT, "SIGHT HELD ON", 0xFFF0F0F0, 20); return; }
		e.method_6092(new class_1293(class_1294.field_5919, t, 0, false, false, true));
		Tags.show(e, K_SIGHT, "SIGHT PLUNDERED " + BatchAUtil.secs(t), 0xFF7CC8FF, t);
		BatchAUtil.cue(e, 846, t, 0, 0, rt.p.method_5628());
		BatchAUtil.warn(e, 1, t);
		gainStar(rt, e, "SIGHT");
		prompt(rt, 1, 30);
	}

	/** WATER: a slow bleed for 4 s, 0.5 a second */
	static void stealWater(StandRuntime rt, class_1309 e) {
		// Re-plundering overwrites the array, restarting both the end and the pulse clock.
		State s = (State) rt.st();
		int now = rt.now();
		// The first pulse lands 20 ticks after the theft. Because plunderTick drops the entry on
		// the tick now reaches the end before checking for a pulse, 80 ticks give pulses at +20,
		// +40 and +60.
		s.water.put(e, new int[] { now + WATER_TICKS, now + 20 });
		Tags.show(e, K_WATER, "WATER PLUNDERED " + BatchAUtil.secs(WATER_TICKS), 0xFF7CC8FF, 15);
		rt.level().method_14199(class_2398.field_11202, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 20, 0.3,
				0.4, 0.3, 0.1);
		BatchAUtil.warn(e, 6, WATER_TICKS);
		gainStar(rt, e, "WATER");
		prompt(rt, 2, 40);
	}

	/** per-tick upkeep for every plundered property */
	static void plunderTick(StandRuntime rt, State s, int now) {
		// friction: motes under the slick feet and the clock
		for (var it = s.friction.entrySet().iterator(); it.hasNext();) {
			// An iterator is used so expired entries can be removed mid-loop; every removal also
			// calls clearFriction so the slow never outlives its entry.
			var en = it.next();
			class_1309 e = en.getKey();
			// An entry is dropped once its target is dead or gone, its end tick has passed, or it
			// sits in another level than the user.
			if (!BatchAUtil.live(e) || now >= en.getValue() || e.method_37908() != rt.level()) { clearFriction(e); it.remove(); continue; }
			if (now % 3 == 0) rt.level().method_14199(BLUE_SMALL, e.method_23317(), e.method_23318() + 0.05, e.method_23321(), 2, 0.3, 0, 0.3, 0);
			// The label is refreshed every 10 ticks with the time left, in step with its 15-tick
			// display time.
			if (now % 10 == 0) Tags.show(e, K_FRICTION, "FRICTION PLUNDERED " + BatchAUtil.secs(en.getValue() - now), 0xFF7CC8FF, 15);
		}
		// water: a 0.5 pulse every second
		for (var it = s.water.entrySet().iterator(); it.hasNext();) {
			var en = it.next();
			class_1309 e = en.getKey();
			int[] w = en.getValue();
			// Expiry only clears the label; water has no modifier to undo.
			if (!BatchAUtil.live(e) || now >= w[0] || e.method_37908() != rt.level()) {
				if (!e.method_31481()) Tags.clear(e, K_WATER);
				it.remove();
				continue;
			}
			// The next pulse is set 20 ticks from now, not from the old w[1], so a late tick
			// shifts every later pulse rather than bunching them.
			if (now >= w[1]) {
				w[1] = now + 20;
				Hit h = Hit.of(rt.p, e, 0.5f).flags(6272);
				// The origin is set to the target's own position.
				h.origin = e.method_19538();
				Combat.hit(h);
				rt.level().method_14199(class_2398.field_18306, e.method_23317(), e.method_23318() + 1.2, e.method_23321(), 6, 0.25, 0.3, 0.25, 0);
			}
			if (now % 10 == 0) Tags.show(e, K_WATER, "WATER PLUNDERED " + BatchAUtil.secs(w[0] - now), 0xFF7CC8FF, 15);
		}
	}

	// ===================== The sound bubble =====================
	/** pop the bubble NOW: everyone around it is hit, and catching someone is a Star */
	static void popSound(StandRuntime rt, boolean quiet) {
		// s.sound is cleared before anything else, so even a quiet pop leaves no bubble behind and
		// a second call returns at once.
		State s = (State) rt.st();
		SoundBubble b = s.sound;
		if (b == null) return;
		s.sound = null;
		BatchAUtil.removeFlier(b.look);
		// Quiet pops only remove the flier: no damage, no effects and no Star. Replacement and
		// teardown use this.
		if (quiet) return;
		class_3218 level = rt.level();
		class_243 at = b.at;
		boolean caught = false;
		// Every foe in SOUND_R is hit, but the Star is awarded once after the loop, however many
		// are caught.
		for (class_1309 e : Hitbox.sphere(level, rt.p, at, SOUND_R)) {
			if (!BatchAUtil.foe(rt, e)) continue;
			Hit h = Hit.of(rt.p, e, 1.5f).stun(12).push(0.5, 0.1).flags(2048);
			h.origin = at;
			h.dir(e.method_19538().method_1020(at));
			Combat.hit(BatchAUtil.safe(h));
			// Only a landed, unblocked, not perfectly guarded hit counts as catching someone.
			if (h.landed && !h.blocked && !h.perfectGuarded) {
				caught = true;
				Tags.show(e, K_SOUND, "DEAFENED", 0xFFF0F0F0, 20);
			}
		}
		pop(level, at, 2.0);
		level.method_14199(class_2398.field_38908, at.field_1352, at.field_1351, at.field_1350, 1, 0, 0, 0, 0);
		// the wave the sound made, three rings going out
		for (int k = 0; k < 3; k++) BatchAUtil.ring(level, at.method_1023(0, 0.9, 0), 0.8 + k * 0.8, BLUE_SMALL, 14 + k * 6, k * 0.4);
		rt.soundAt(at, class_3417.field_38830, 1.2f, 1.6f);
		rt.soundAt(at, class_3417.field_15188, 1.6f, 0.7f);
		if (caught) gainStar(rt, null, "SOUND");
	}

	/** carry the bubble to its mark, bob, listen for footsteps, expire */
	static void soundTick(StandRuntime rt, State s, int now) {
		// A flier removed by something else forgets the bubble without popping it.
		SoundBubble b = s.sound;
		if (b == null) return;
		class_3218 level = rt.level();
		if (b.look == null || b.look.method_31481()) { s.sound = null; return; }
		// Drift example: 3.2 blocks away takes six 0.5 steps to 0.2, then snaps to the mark on the
		// seventh. Start armed it at max(10, ceil(6.4)) = 10 ticks, so it waits 3 ticks on the
		// mark before listening.
		if (now < b.armedAt) {
			// drifting: 0.5 blocks/tick toward the mark
			class_243 d = b.to.method_1020(b.at);
			double len = d.method_1033();
			if (len > 0.05) b.at = len < 0.5 ? b.to : b.at.method_1019(d.method_1021(0.5 / len));
			BatchAUtil.moveFlier(b.look, b.at);
			return;
		}
		// Running out of time pops it loudly, so it can still catch someone standing in range.
		if (now >= b.until) { popSound(rt, false); return; }
		// The bob is only visual; triggers and the pop use the unbobbed at.
		class_243 bob = b.at.method_1031(0, Math.sin(now * 0.15) * 0.08, 0);
		BatchAUtil.moveFlier(b.look, bob);
		if (now % 6 == 0) BatchAUtil.ring(level, BatchAUtil.floor(rt, b.at), SOUND_R, BLUE_SMALL, 16, now * 0.05);
		// The first foe within 1.5 pops it, and the pop then hits everyone within 2.5.
		for (class_1309 e : Hitbox.sphere(level, rt.p, b.at, SOUND_TRIGGER)) {
			if (BatchAUtil.foe(rt, e)) { popSound(rt, false); return; }
		}
	}

	// ===================== Go Beyond redirection =====================
	/** a press on a slot during Go Beyond starts that slot's Go Beyond move; true = the press is taken */
	static boolean gbPress(StandRuntime rt, Slot slot) {
		// Returning false means the press is not taken here: no window, no GB move for this slot,
		// or the user is mid-action or still recovering.
		if (!gbOn(rt)) return false;
		Move m = GB[slot.ordinal()];
		if (m == null) return false;
		if (rt.action != null || rt.now() < rt.recoveryUntil) return false;
		State s = (State) rt.st();
		// A press on a cooling slot is still taken, so it can't fall through to the normal move
		// while the window is open.
		if (rt.cooldownLeft(slot) > 0) return true; // eaten - the key shows the wait
		// A failed canStart also takes the press; the move may deny with its own message.
		if (!m.canStart(rt)) return true;
		if (rt.stamina < m.stamina) { rt.deny("Not enough stamina"); return true; }
		// spend the move's OWN cost: stamina, and its own cooldown
		if (m.stamina > 0) rt.spendStamina(m.stamina);
		// The cooldown is set on the slot itself, so it is the same clock hudFlags reads for the
		// slot's cool bit.
		if (m.cooldown > 0) rt.setCooldown(slot, m.cooldown);
		s.gbStarted |= 1 << slot.ordinal(); // this ability is spent for the window
		rt.guarding = false;
		// Bookkeeping comes first: stamina, cooldown and the started bit are already recorded when
		// the action is forced.
		StandManager.forceAction(rt, slot, m);
		return true;
	}

	// ===================== Go Beyond =====================
	/** the Stars are spent: the window opens for 8 s */
	static void startGoBeyond(StandRuntime rt) {
		// GoBeyond.tick reads gbCost before calling this, so zeroing the Stars here can't change
		// the price just paid.
		State s = (State) rt.st();
		class_3218 level = rt.level();
		int now = rt.now();
		s.gbStart = now;
		s.gbUntil = now + GB_TICKS;
		s.gbStarted = 0; // fresh window, every ability ready
		s.stars = 0;
		// the charge cue ends, the GO BEYOND cue starts for everyone in range
		for (class_3222 v : s.chargeViewers) if (!v.method_31481()) Net.cue(v, 844, 0, 0, 0, rt.p.method_5628());
		s.chargeViewers.clear();
		for (class_3222 v : level.method_18456()) {
			// The user always gets the cue; others only within VIEW blocks.
			if (v != rt.p && v.method_5858(rt.p) > VIEW * VIEW) continue;
			// The third argument is 0 for the user and 1 for onlookers.
			Net.cue(v, 843, GB_TICKS, v == rt.p ? 0 : 1, 0, rt.p.method_5628());
			s.viewers.add(v);
		}
		class_243 c = rt.p.method_19538();
		BatchAUtil.ring(level, c, 2.5, GOLD, 32, 0);
		level.method_14199(class_2398.field_11207, c.field_1352, c.field_1351 + 1.2, c.field_1350, 30, 1.2, 0.8, 1.2, 0.05);
		rt.sound(class_3417.field_14703, 2.0f, 1.5f);
		rt.sound(class_3417.field_14717.comp_349(), 1.4f, 1.2f);
		Tags.clear(rt.p, K_STAR);
		prompt(rt, 5, 70);
		gbLabel(rt);
	}

	/**
	 * was is read before gbUntil is zeroed, so a second call (the finale's end after its own call)
	 * still cleans up but applies no second lockout or message.
	 */
	static void endGoBeyond(StandRuntime rt, String why) {
		State s = (State) rt.st();
		boolean was = s.gbUntil != 0;
		s.gbUntil = 0;
		for (class_3222 v : s.viewers) if (!v.method_31481()) Net.cue(v, 844, 0, 0, 0, rt.p.method_5628());
		s.viewers.clear();
		for (Line l : s.lines) BatchAUtil.removeFlier(l.look);
		s.lines.clear();
		clearMine(s);
		for (class_1309 e : s.inside.keySet()) if (!e.method_31481()) Tags.clear(e, K_INSIDE);
		s.inside.clear();
		Tags.clear(rt.p, K_GB);
		// Cleanup above always runs; the lockout only follows a window that was actually open.
		if (!was) return; // Go Beyond wasn't running: no lockout
		BatchAUtil.atLeast(rt, Slot.ULTIMATE, LOCKOUT); // 60 s before the next one
		// A null reason, as onRemove passes, skips recovery and effects; an empty one gives the
		// effects but no label.
		if (why == null) return;
		rt.recover(12);
		class_243 c = rt.p.method_19538();
		rt.level().method_14199(GOLD_SMALL, c.field_1352, c.field_1351 + 0.4, c.field_1350, 30, 1.4, 0.4, 1.4, 0.02);
		rt.sound(class_3417.field_19344, 1.4f, 1.3f);
		if (!why.isEmpty()) Tags.show(rt.p, K_RES, why, 0xFFFFC94A, 30);
		prompt(rt, 6, 60);
	}

	/** the Go Beyond clock over the user */
	static void gbLabel(StandRuntime rt) {
		// Shows the ticks left until gbUntil, refreshed every 10 ticks by gbTick.
		State s = (State) rt.st();
		Tags.show(rt.p, K_GB, "GO BEYOND " + BatchAUtil.secs(s.gbUntil - rt.now()), 0xFFFFC94A, 15);
	}

	/**
	 * Safe to call with no mine out.
	 */
	static void clearMine(State s) {
		if (s.mine == null) return;
		BatchAUtil.removeFlier(s.mine.look);
		s.mine = null;
	}

	/** everything Go Beyond runs each tick: the lines, the mine, the spins inside them, the window's own end */
	static void gbTick(StandRuntime rt, State s, int now) {
		// The three sub-ticks run before the window check; endGoBeyond empties their collections,
		// so after the window they have nothing left to do.
		class_3218 level = rt.level();
		lineTick(rt, s);
		mineTick(rt, s, now);
		insideTick(rt, s, now);
		if (s.gbUntil == 0) return;
		// Expiry waits while Infinite Spin is the running action; the finale calls endGoBeyond
		// itself when it resolves.
		if (now >= s.gbUntil && !(rt.action instanceof InfiniteSpin)) { // the finale ends it itself
			endGoBeyond(rt, "GO BEYOND FADES");
			return;
		}
		if (now % 10 == 0) gbLabel(rt);
		// the gold corona: three motes turning around him
		class_243 c = rt.p.method_19538();
		for (int k = 0; k < 3; k++) {
			// Three motes 120 degrees apart on a 2.5-block circle, turning 0.35 radians a tick,
			// each swaying up and down on its own phase.
			double a = now * 0.35 + k * Math.PI * 2 / 3;
			level.method_14199(GOLD_SMALL, c.field_1352 + Math.cos(a) * 2.5, c.field_1351 + 1.0 + Math.sin(now * 0.2 + k) * 0.5,
					c.field_1350 + Math.sin(a) * 2.5, 1, 0, 0, 0, 0);
		}
		if (now % 20 == 0) rt.sound(class_3417.field_43154, 0.5f, 1.8f);
	}

	/** the spinning line: straight, through blocks, through guard; what it can't phase through stops it */
	static void lineTick(StandRuntime rt, State s) {
		// The copy lets lines be removed during the pass; the contains check skips any line
		// something else removed meanwhile.
		if (s.lines.isEmpty()) return;
		class_3218 level = rt.level();
		for (Line l : new ArrayList<>(s.lines)) {
			if (!s.lines.contains(l)) continue;
			boolean done = false;
			// Each step subtracts 0.4 from left before the block test, so a blocked step still
			// uses up budget but leaves pos at the last open spot, where the burst plays.
			for (int step = 0; step < 2 && !done; step++) { // 2 x 0.4 = 0.8 blocks/tick
				class_243 next = l.pos.method_1019(l.dir.method_1021(0.4));
				l.left -= 0.4;
				if (!Hitbox.canPhase(level, class_2338.method_49638(next))) {
					burst(rt, l.pos, 1.0);
					done = true;
					break;
				}
				l.pos = next;
				// Only the first foe touched is hit; break ends the sphere loop and done ends the
				// line.
				for (class_1309 e : Hitbox.sphere(level, rt.p, l.pos, LINE_R)) {
					if (!BatchAUtil.foe(rt, e)) continue;
					Hit h = Hit.of(rt.p, e, LINE_DMG).stun(10).push(0.8, 0.15).dir(l.dir).flags(2066);
					// The hit's origin is one block behind the head along dir.
					h.origin = l.pos.method_1020(l.dir);
					Combat.hit(BatchAUtil.safe(h));
					if (h.landed) Tags.show(e, K_LINE, "GO BEYOND", 0xFFFFC94A, 20);
					burst(rt, l.pos, 1.4);
					done = true;
					break;
				}
				// 18 blocks of budget is about 45 steps, roughly 23 ticks, before the line
				// fizzles.
				if (l.left <= 0) { burst(rt, l.pos, 0.8); done = true; }
			}
			if (done) { BatchAUtil.removeFlier(l.look); s.lines.remove(l); continue; }
			BatchAUtil.moveFlier(l.look, l.pos);
			level.method_14199(GOLD_SMALL, l.pos.field_1352, l.pos.field_1351, l.pos.field_1350, 2, 0.05, 0.05, 0.05, 0);
		}
	}

	/**
	 * Size scales particle counts and volume: size 1.4 gives 19 gold motes and 8 of the second
	 * kind, at volume 0.84.
	 */
	static void burst(StandRuntime rt, class_243 at, double size) {
		class_3218 level = rt.level();
		level.method_14199(class_2398.field_11236, at.field_1352, at.field_1351, at.field_1350, 1, 0, 0, 0, 0);
		level.method_14199(GOLD, at.field_1352, at.field_1351, at.field_1350, (int) (14 * size), 0.3 * size, 0.3 * size, 0.3 * size, 0.08);
		level.method_14199(class_2398.field_11207, at.field_1352, at.field_1351, at.field_1350, (int) (6 * size), 0.1, 0.1, 0.1, 0.15);
		rt.soundAt(at, class_3417.field_15152.comp_349(), 0.6f * (float) size, 1.5f);
	}

	/** the mine: arming with a closing ring, then a foe inside it (or its time running out) sets it off */
	static void mineTick(StandRuntime rt, State s, int now) {
		// A mine whose flier was removed is forgotten without going off.
		Mine m = s.mine;
		if (m == null) return;
		class_3218 level = rt.level();
		if (m.look == null || m.look.method_31481()) { s.mine = null; return; }
		BatchAUtil.moveFlier(m.look, m.at.method_1031(0, 0.7 + Math.sin(now * 0.3) * 0.05, 0));
		if (now < m.armedAt) {
			// The ring shrinks from 1.6 blocks at placement (1.4 * 14 / 14 + 0.2) to 0.3 on the
			// tick before it arms.
			if (now % 2 == 0) BatchAUtil.ring(level, m.at, MINE_TRIGGER * (m.armedAt - now) / MINE_ARM + 0.2, GOLD_SMALL, 12, now * 0.3);
			return;
		}
		if (now % 4 == 0) BatchAUtil.ring(level, m.at, MINE_TRIGGER, GOLD_SMALL, 14, now * 0.2);
		// Running out of time sets it off even with nobody in range.
		boolean go = now >= m.until;
		// The trigger test uses the same centre and radius as the blast, so whoever trips it is
		// always hit.
		if (!go) for (class_1309 e : Hitbox.sphere(level, rt.p, m.at.method_1031(0, 0.8, 0), MINE_TRIGGER)) if (BatchAUtil.foe(rt, e)) { go = true; break; }
		if (!go) return;
		// The blast hits every foe in range, not only the one that tripped it.
		for (class_1309 e : Hitbox.sphere(level, rt.p, m.at.method_1031(0, 0.8, 0), MINE_TRIGGER)) {
			if (!BatchAUtil.foe(rt, e)) continue;
			Hit h = Hit.of(rt.p, e, MINE_DMG).stun(10).push(0.6, 0.4).flags(2048);
			h.origin = m.at;
			h.dir(e.method_19538().method_1020(m.at));
			Combat.hit(BatchAUtil.safe(h));
		}
		burst(rt, m.at.method_1031(0, 0.7, 0), 1.2);
		clearMine(s);
	}

	/** spins left inside a target: dropped if the target is gone, going off when their time is up */
	static void insideTick(StandRuntime rt, State s, int now) {
		// A target that died, was removed or changed level is dropped silently, with no blast.
		for (var it = s.inside.entrySet().iterator(); it.hasNext();) {
			var en = it.next();
			class_1309 e = en.getKey();
			if (!BatchAUtil.live(e) || e.method_37908() != rt.level()) { it.remove(); continue; }
			int left = en.getValue() - now;
			if (left <= 0) {
				// The entry is removed before the hit, so the spin goes off once.
				it.remove();
				Hit h = Hit.of(rt.p, e, INSIDE_DMG).stun(8).flags(2048);
				h.origin = e.method_19538();
				Combat.hit(h);
				Tags.show(e, K_INSIDE, "THE SPIN WENT OFF", 0xFFFFC94A, 20);
				burst(rt, e.method_19538().method_1031(0, e.method_17682() * 0.55, 0), 0.7);
				continue;
			}
			if (now % 3 == 0) rt.level().method_14199(GOLD_SMALL, e.method_23317(), e.method_23318() + e.method_17682() * 0.55, e.method_23321(), 2, 0.15, 0.15, 0.15, 0);
			// With INSIDE_DELAY 20 the label refreshes once, at 10 ticks left.
			if (left % 10 == 0) Tags.show(e, K_INSIDE, "SPIN INSIDE " + BatchAUtil.secs(left), 0xFFFFC94A, 15);
		}
	}

	/**
	 * Checks only the slot's cooldown; the playbook calls it solely inside the window.
	 */
	static boolean gbReady(Ctx c, Slot slot) { return c.cooldownLeft(slot) <= 0; }

	/**
	 * Needs no window, a ready ultimate, meter at the current price, and either 3+ Stars or a
	 * nearly full meter. With 1 Star the price is 90, so it waits for meterFrac 0.99.
	 */
	static boolean gbWanted(Ctx c) {
		return !gbOn(c.rt) && c.cooldownLeft(Slot.ULTIMATE) <= 0 && c.meter() >= gbCost(c.rt)
				&& (((State) c.st()).stars >= 3 || c.meterFrac() >= 0.99f);
	}

	@Override public Playbook playbook() {
		return new Playbook("Float a friction bubble into them and walk in to slip them, steal their sight before closing "
				+ "in, rush them and plunder their water with X, hang a sound bubble on their path; with Stars gathered "
				+ "become Go Beyond and fire spinning lines through their guard from range")
				.range(2.8).mobility(0.55f)
				.opt(Opt.tap(Slot.JAB).range(0, 3.2).weight(2))
				.opt(Opt.tap(Slot.HEAVY).range(0, 3.0).weight(3.0f).after(Slot.JAB, 16))
				// a target with its friction plundered: the next clean blow slips them
				.opt(Opt.tap(Slot.HEAVY).range(0, 2.8).weight(5.0f).when(c -> !gbOn(c.rt) && frictionOn(c.rt, c.target))
						.note("rush the slipping target"))
				.opt(Opt.tap(Slot.JAB).range(0, 3.2).weight(4.0f).when(c -> !gbOn(c.rt) && frictionOn(c.rt, c.target)).note("slip them"))
				.opt(Opt.tap(Slot.SIGNATURE).range(2, 13).lead(0.8).weight(5.0f)
						.when(c -> !frictionOn(c.rt, c.target)).note("friction bubble"))
				.opt(Opt.tap(Slot.SPECIAL_1).range(2, 10).lead(0.6).weight(4.0f).when(c -> c.meter() >= 35f).note("sight bubble"))
				.opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
				.opt(Opt.tap(Slot.MOBILITY).range(7, 14).gapClose())
				.opt(Opt.tap(Slot.MOBILITY).escape())
				.opt(Opt.tap(Slot.ULTIMATE).range(0, 14).noLos().weight(10).when(c -> gbWanted(c) && (c.dist >= 9 && !c.closing() || c.targetLockedFor(30))))
				.custom(c -> {
					// Outside the window this handles only the sound bubble; inside it tries the
					// Go Beyond moves in a fixed priority. Each branch that presses something
					// returns true, every other path false.
					State s = (State) c.st();
					if (c.target == null) return false;
					if (!gbOn(c.rt)) {
						// the target is next to the hanging sound bubble: pop it
						if (s.sound != null && c.target.method_19538().method_1022(s.sound.at) < 2.2) {
							c.followUp(Slot.SPECIAL_2);
							return true;
						}
						// no bubble hanging and they're closing from mid-range: hang the sound on their path
						if (s.sound == null && c.ready(Slot.SPECIAL_2) && c.meter() >= 30 && c.dist > 4 && c.dist < 10 && c.closing()) {
							// The aim point is derived from both positions and raised 1.2 blocks;
							// start refuses any spot within 1.8 of a foe.
							c.tapAt(Slot.SPECIAL_2, c.target.method_19538().method_35590(c.me.method_19538(), 0.4).method_1031(0, 1.2, 0));
							return true;
						}
						return false;
					}
					// Ticks left in the window, used by the finale's 40-tick threshold.
					int left = s.gbUntil - c.now;
					// the finale when the window is closing or the target is open
					if (gbReady(c, Slot.ULTIMATE) && c.dist < FINALE_RANGE - 4 && (left < 40 || c.targetStunned() || c.targetHp() < 0.4f)) {
						c.lookAtTarget();
						c.followUp(Slot.ULTIMATE);
						return true;
					}
					// the line from range
					if (c.dist > 3.0 && c.dist < 16 && gbReady(c, Slot.SIGNATURE)) {
						// The line doesn't turn once released, so it is aimed at a predicted
						// position.
						c.lookAt(c.predict(8));
						c.followUp(Slot.SIGNATURE);
						return true;
					}
					// spin punch up close
					if (c.dist < 3.3 && c.los && gbReady(c, Slot.HEAVY)) {
						c.lookAtTarget();
						c.followUp(Slot.HEAVY);
						return true;
					}
					// mine the approach
					if (s.mine == null && c.dist > 4 && c.dist < 14 && gbReady(c, Slot.SPECIAL_1) && c.closing()) {
						c.tapAt(Slot.SPECIAL_1, c.target.method_19538().method_35590(c.me.method_19538(), 0.35));
						return true;
					}
					// and the calamity answers what is already coming
					if (c.incomingProjectile() && gbReady(c, Slot.SPECIAL_2)) { c.followUp(Slot.SPECIAL_2); return true; }
					return false;
				});
	}

	// ===================== Tick =====================
	@Override public void tick(StandRuntime rt) {
		// Plunder effects, the sound bubble and the window are each updated once a tick, always in
		// this order.
		State s = (State) rt.st();
		int now = rt.now();
		plunderTick(rt, s, now);
		soundTick(rt, s, now);
		gbTick(rt, s, now);
	}

	/** while frozen, the Go Beyond window doesn't run down */
	@Override public void frozenTick(StandRuntime rt) {
		// Only the window is shifted; friction, water, sound and mine deadlines keep their
		// absolute ticks and run down while frozen.
		State s = (State) rt.st();
		if (s.gbUntil != 0) s.gbUntil++;
	}

	// ===================== Hooks =====================
	@Override public void onDealtHit(StandRuntime rt, Hit hit) {
		// Projectile hits take the first branch and return, so bubbles never grant the +4 or cash
		// a friction trap.
		State s = (State) rt.st();
		// a bubble that lands clean plunders its property
		if (hit.via instanceof StandProjectileEntity sp) {
			// The id is removed before the guard checks, so a guarded bubble is spent too and
			// takes nothing.
			Integer kind = s.shots.remove(sp.method_5628());
			if (kind == null || hit.blocked || hit.perfectGuarded || !BatchAUtil.foe(rt, hit.target)) return;
			pop(rt.level(), hit.target.method_19538().method_1031(0, 1.0, 0), 1.0);
			rt.soundAt(hit.target.method_19538(), class_3417.field_15065, 1.4f, 1.0f);
			if (kind == KIND_FRICTION) stealFriction(rt, hit.target, FRICTION_TICKS, true);
			else if (kind == KIND_SIGHT) stealSight(rt, hit.target);
			return;
		}
		// Hits carrying any of these three flags neither feed Plunder nor slip anyone.
		if (hit.has(4096) || hit.has(64) || hit.has(256)) return;
		// a landed blow feeds Plunder AND cashes a friction trap - next tick, so this blow does its own 
		// damage/knockback first and the slip becomes the follow-through
		if (!hit.blocked && hit.has(1)) {
			rt.addResource(4f);
			if (!hit.perfectGuarded && hit.target != null && s.friction.containsKey(hit.target)) {
				class_1309 e = hit.target;
				// The target is captured now; slip rechecks the entry, so two blows in one tick
				// schedule two slips but only the first finds the trap.
				rt.schedule(1, () -> slip(rt, e));
			}
		}
	}

	/** the friction trap cashed in: the footing comes back, and the fall hits */
	static void slip(StandRuntime rt, class_1309 e) {
		// remove returns null if the trap was already cashed or expired, which makes a late or
		// duplicate call do nothing.
		State s = (State) rt.st();
		if (s.friction.remove(e) == null) return;
		// The slow is cleared before the liveness check, so it is removed even from a target that
		// died meanwhile.
		clearFriction(e);
		if (!BatchAUtil.live(e)) return;
		Hit h = Hit.of(rt.p, e, SLIP_DMG).stun(SLIP_STUN).flags(2176);
		// The hit's origin is 2 blocks above the target.
		h.origin = e.method_19538().method_1031(0, 2.0, 0);
		Combat.hit(h);
		Tags.show(e, K_FRICTION, "SLIPPED", 0xFF7CC8FF, 20);
		rt.level().method_14199(BLUE_SMALL, e.method_23317(), e.method_23318() + 0.1, e.method_23321(), 18, 0.5, 0.05, 0.5, 0.05);
		rt.level().method_14199(class_2398.field_11241, e.method_23317(), e.method_23318() + 0.2, e.method_23321(), 10, 0.4, 0.1, 0.4, 0.05);
		rt.soundAt(e.method_19538(), class_3417.field_15095, 1.2f, 0.7f);
		rt.soundAt(e.method_19538(), class_3417.field_14999, 1.0f, 0.6f);
	}

	@Override public boolean onIncoming(StandRuntime rt, Hit hit) {
		State s = (State) rt.st();
		int now = rt.now();
		// The cushion takes at most one blow: it needs the Cushion action running, the window open
		// and none of the three excluded flags, and zeroing cushionUntil closes it.
		if (rt.action instanceof Cushion && now < s.cushionUntil && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
			s.cushionUntil = 0;
			// flag tells Cushion.tick the cushion absorbed something, which cancels its whiff
			// recovery and extends the action.
			ActionData.of(rt).flag = true;
			hit.damage *= 0.5f; // the bubble takes the blow
			class_1309 a = hit.attacker;
			class_243 c = rt.p.method_19538().method_1031(0, 1.0, 0);
			pop(rt.level(), c.method_1019(rt.flatLook().method_1021(1.0)), 1.6);
			rt.sound(class_3417.field_15095, 1.2f, 1.4f);
			// Only a foe within 5 blocks is plundered, one tick later and only if still alive, for
			// CUSHION_FRICTION ticks with a Star.
			if (a != null && a != rt.p && BatchAUtil.foe(rt, a) && a.method_5739(rt.p) <= 5.0f) rt.schedule(1, () -> {
				if (BatchAUtil.live(a)) stealFriction(rt, a, CUSHION_FRICTION, true);
			});
		}
		return false;
	}

	/**
	 * The window ends with its message and lockout only if it was running; the sound bubble goes
	 * quietly. Friction and water on targets are left to run out.
	 */
	@Override public void onDesummon(StandRuntime rt) {
		endGoBeyond(rt, "GO BEYOND FADES");
		popSound(rt, true);
	}

	/**
	 * Tears down every per-target effect, the bubble, the windup cue and the window. The null
	 * reason skips recovery and effects but still locks out a window that was running.
	 */
	@Override public void onRemove(StandRuntime rt) {
		State s = (State) rt.st();
		if (s == null) return;
		for (class_1309 e : s.friction.keySet()) clearFriction(e);
		s.friction.clear();
		for (class_1309 e : s.water.keySet()) if (!e.method_31481()) Tags.clear(e, K_WATER);
		s.water.clear();
		s.shots.clear();
		popSound(rt, true);
		for (class_3222 v : s.chargeViewers) if (!v.method_31481()) Net.cue(v, 844, 0, 0, 0, rt.p.method_5628());
		s.chargeViewers.clear();
		endGoBeyond(rt, null);
		if (!rt.p.method_14239()) {
			Tags.clear(rt.p, K_ASC);
			Tags.clear(rt.p, K_FIN);
			Tags.clear(rt.p, K_STAR);
		}
	}

	// ===================== Moves =====================
	/** a move whose slot Go Beyond can take over: presses go through gbPress first, and the label and cost show the 
	 *  Go Beyond move while it's on and ready */
	abstract static class SMove extends Move {
		/**
		 * Must match the slot the move is bound to, since it picks the GB entry and the cooldown
		 * gbPress reads.
		 */
		final Slot slot;

		SMove(String name, int cooldown, Slot slot) {
			super(name, cooldown);
			this.slot = slot;
		}

		/**
		 * Only the Go Beyond redirect happens here; outside the window it returns false.
		 */
		@Override public boolean followUp(StandRuntime rt) {
			return SoftAndWet.gbPress(rt, slot);
		}

		/**
		 * gbKey includes the cool bit, so a cooling slot keeps its normal name in the window.
		 */
		@Override public String label(int hudFlags) {
			return SoftAndWet.gbKey(hudFlags, slot) ? SoftAndWet.GB[slot.ordinal()].name : name;
		}

		/**
		 * Unlike the label, the cost shows 0 for the whole window whenever the slot has a GB move,
		 * cooling or not.
		 */
		@Override public float hudCost(int hudFlags, int extra) {
			return SoftAndWet.gbFlag(hudFlags) && SoftAndWet.GB[slot.ordinal()] != null ? 0f : resourceCost;
		}
	}

	static final class PlunderPunch extends SMove {
		/**
		 * Both are base tick counts; WINDUP goes through rt.kit.ticks, RUSH is used as is.
		 */
		static final int WINDUP = 7, RUSH = 10;

		PlunderPunch() {
			super("Plunder Rush", 80, Slot.HEAVY);
			stamina = 12f;
			info = "7-tick windup, then a 10-tick rush of punches (ORA ORA ORA), 3.0 reach: 5 blows of 0.6 dmg, 5 stun, "
					+ "and a last punch of 1.8, 12 stun, 1-block push (4.8 in all). The last punch clean (not guarded): a "
					+ "bubble pops out of them with their WATER - they dry out for 4 s, 0.5 a second (the shared bleed "
					+ "limit applies); +8 Plunder and a Star. Nothing landed: 12 recovery";
		}

		/** the quick blows mid-rush: light enough that the LAST one stays the event */
		static final Strike RUSH_HIT = Strike.of(0.6f).reach(3.0).stun(5).push(0.05);

		/**
		 * Resetting clears fired, which decides the whiff recovery at the end.
		 */
		@Override public boolean start(StandRuntime rt) {
			ActionData.reset(rt);
			rt.anim(3);
			rt.windup(rt.kit.ticks(rt, WINDUP));
			rt.sound(class_3417.field_15065, 1.0f, 1.2f);
			return true;
		}

		/**
		 * Phases by t: windup until w, rush for r = 0..9, the finisher at r = 10, then idle until
		 * r reaches RUSH + ticks(8).
		 */
		@Override public boolean tick(StandRuntime rt, int t) {
			int w = rt.kit.ticks(rt, WINDUP);
			ActionData d = ActionData.of(rt);
			if (t < w) {
				if (t % 2 == 0) {
					class_243 a = rt.p.method_19538().method_1019(rt.flatLook().method_1021(2.0));
					rt.level().method_14199(BLUE_SMALL, a.field_1352, a.field_1351 + 1.1, a.field_1350, 2, 0.2, 0.2, 0.2, 0);
				}
				return true;
			}
			int r = t - w;
			if (r < RUSH) {
				rt.anim(5);
				// Even r from 0 to 8 gives five blows.
				if (r % 2 == 0) { // a blow every 2 ticks - five in the rush
					// Any rush blow that hits something marks the action as connected, even if the
					// finisher misses.
					if (!RUSH_HIT.hit(rt).isEmpty()) d.fired = true;
					// The cue plays on r = 0, 4 and 8, with a small random pitch spread.
					if (r % 4 == 0) rt.sound(class_3417.field_14625, 0.6f, 1.2f + rt.p.method_59922().method_43057() * 0.2f);
					class_243 a = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.8));
					rt.level().method_14199(BLUE_SMALL, a.field_1352, a.field_1351 + 1.2, a.field_1350, 2, 0.3, 0.3, 0.3, 0.02);
				}
				return true;
			}
			if (r == RUSH) { // the last one
				rt.anim(4);
				// The finisher reaches 3.3, a little past the rush blows' 3.0.
				class_1309 e = touchTarget(rt, 3.3);
				if (e != null) {
					Hit h = Hit.of(rt.p, e, 1.8f).stun(12).push(1.0).flags(1);
					h.dir(e.method_19538().method_1020(rt.p.method_19538()));
					Combat.hit(BatchAUtil.safe(h));
					// A landed but blocked finisher still counts as connecting; only a clean hit
					// on a foe takes water.
					if (h.landed) {
						d.fired = true;
						if (!h.blocked && !h.perfectGuarded && BatchAUtil.foe(rt, e)) {
							pop(rt.level(), e.method_19538().method_1031(0, 1.0, 0), 1.0);
							stealWater(rt, e);
						}
					}
					rt.soundAt(e.method_19538(), class_3417.field_14999, 1.2f, 0.8f);
				}
				// Recovery follows only when neither the rush nor the finisher touched anyone.
				if (!d.fired) rt.recover(rt.kit.ticks(rt, 12));
			}
			return r < RUSH + rt.kit.ticks(rt, 8);
		}
	}

	/** fire a plundering bubble; its kind is remembered by entity id until it hits */
	static void blowBubble(StandRuntime rt, int kind, double speed, float size, float dmg) {
		// Life is ceil(16 / speed) + 2 ticks, about 16 blocks: 22 ticks at 0.8 and 29 at 0.6.
		State s = (State) rt.st();
		StandProjectileEntity p = Shots.projectile(rt, "sw_bubble", dmg, 4);
		p.life = (int) Math.ceil(16 / speed) + 2;
		p.push = 0.2;
		if (size != 1.0f) p.size(size);
		class_243 from = rt.origin().method_1019(rt.look().method_1021(0.8));
		Shots.fire(rt, p, from, rt.look(), speed);
		// The kind is recorded after firing, by the entity's id, so onDealtHit can find it on
		// contact.
		s.shots.put(p.method_5628(), kind);
		// Pruning keeps ids whose entity still exists, so live bubbles are never forgotten.
		if (s.shots.size() > 16) s.shots.keySet().removeIf(id -> rt.level().method_8469(id) == null);
		rt.soundAt(from, class_3417.field_15065, 1.0f, 1.6f);
	}

	static final class FrictionBubble extends SMove {
		FrictionBubble() {
			super("Friction Bubble", 60, Slot.SIGNATURE);
			stamina = 6f;
			info = "4-tick windup: a bubble floats out along your look (about 16 blocks). It pops on the first one it "
					+ "touches: 1 dmg, 4 stun, and their FRICTION is plundered for 3 s - 30% slower, and the next clean "
					+ "blow of yours takes their feet out from under them: SLIPPED, 1.2 dmg more and 12 stun, and their "
					+ "footing is back. +8 Plunder and a Star. Guarded: it pops and takes nothing";
		}

		@Override public boolean start(StandRuntime rt) {
			rt.anim(7);
			rt.windup(rt.kit.ticks(rt, 4));
			return true;
		}

		/**
		 * The bubble leaves on the tick the windup ends, and the action lasts 4 ticks more.
		 */
		@Override public boolean tick(StandRuntime rt, int t) {
			int w = rt.kit.ticks(rt, 4);
			if (t == w) SoftAndWet.blowBubble(rt, KIND_FRICTION, 0.8, 1.0f, 1.0f);
			return t < w + 4;
		}
	}

	/**
	 * resourceCost is what the HUD shows; the actual spend happens at release in tick.
	 */
	static final class SightBubble extends SMove {
		SightBubble() {
			super("Sight Bubble", 140, Slot.SPECIAL_1);
			stamina = 6f;
			resourceCost = 25f;
			info = "25 Plunder, 6-tick windup: a bigger, slower bubble (about 16 blocks). It pops on the first one it "
					+ "touches: 0.5 dmg, 4 stun, and their SIGHT is plundered - blind for 1.5 s (shorter if they were "
					+ "sealed recently: the shared seal limit). +8 Plunder and a Star. Guarded: it pops and takes nothing";
		}

		/**
		 * A denial also sets a 10-tick cooldown on the slot.
		 */
		@Override public boolean canStart(StandRuntime rt) {
			if (rt.resource < 25f) { rt.deny("Needs 25 Plunder"); rt.setCooldown(Slot.SPECIAL_1, 10); return false; }
			return true;
		}

		@Override public boolean start(StandRuntime rt) {
			rt.anim(7);
			rt.windup(rt.kit.ticks(rt, 6));
			return true;
		}

		@Override public boolean tick(StandRuntime rt, int t) {
			int w = rt.kit.ticks(rt, 6);
			if (t == w) {
				// Plunder is rechecked at release; if it dropped below 25 during the windup the
				// action ends with no bubble and nothing spent.
				if (!rt.spendResource(25f)) { rt.deny("Needs 25 Plunder"); return false; }
				SoftAndWet.blowBubble(rt, KIND_SIGHT, 0.6, 1.5f, 0.5f);
			}
			return t < w + 4;
		}
	}

	/** the first press hangs the bubble; a second press (or a foe, or time) pops it */
	static final class SoundBubbleMove extends SMove {
		SoundBubbleMove() {
			super("Sound Bubble", 100, Slot.SPECIAL_2);
			stamina = 4f;
			resourceCost = 15f;
			info = "15 Plunder: a bubble holding a stolen bang drifts to where you aim (10 blocks, never right on "
					+ "someone) and hangs there for 8 s, a faint ring under it; foes' steps can set it off once it "
					+ "arrives (10 ticks at least). G again (any time), a foe within 1.5 of it, or the 8 s running out "
					+ "pops it: everyone within 2.5 takes 1.5 dmg and 12 stun (DEAFENED). Catching someone is a Star. One "
					+ "at a time; putting your stand away pops it quietly";
		}

		/** pressing again pops it */
		@Override public boolean followUp(StandRuntime rt) {
			// Inside the window the redirect takes the press, so a second press there never pops
			// the bubble.
			if (super.followUp(rt)) return true; // the Go Beyond redirect comes first
			State s = (State) rt.st();
			if (s.sound == null) return false;
			SoftAndWet.popSound(rt, false);
			return true;
		}

		@Override public String label(int hudFlags) {
			// Outside the window a hanging bubble turns the key into Pop It; inside it, the Go
			// Beyond label wins.
			if (!gbFlag(hudFlags) && (hudFlags & 2) != 0) return "Pop It";
			return super.label(hudFlags);
		}

		@Override public float hudCost(int hudFlags, int extra) {
			if (!gbFlag(hudFlags) && (hudFlags & 2) != 0) return 0f; // popping is free
			return super.hudCost(hudFlags, extra);
		}

		/**
		 * A denial also sets a 10-tick cooldown, like the sight bubble.
		 */
		@Override public boolean canStart(StandRuntime rt) {
			if (rt.resource < 15f) { rt.deny("Needs 15 Plunder"); rt.setCooldown(Slot.SPECIAL_2, 10); return false; }
			return true;
		}

		/**
		 * Every check runs before the 15 is spent, so a refused spot costs nothing but the short
		 * cooldown.
		 */
		@Override public boolean start(StandRuntime rt) {
			State s = (State) rt.st();
			class_3218 level = rt.level();
			// a bubble can't be hung right on a foe - denied before anything is spent
			class_243 spot = BatchAUtil.aimFloor(rt, 10, 6).method_1031(0, 1.2, 0);
			for (class_1309 e : Hitbox.sphere(level, rt.p, spot, 1.8)) {
				if (BatchAUtil.foe(rt, e)) { rt.deny("Can't hang it right on someone"); BatchAUtil.shortCooldown(rt, Slot.SPECIAL_2, 20); return false; }
			}
			if (!rt.spendResource(15f)) return false;
			// The old bubble, if any, is popped quietly: no damage and no Star.
			popSound(rt, true); // one bubble at a time
			// it drifts 0.5 blocks/tick toward the mark, and arms no sooner than 10 ticks
			class_243 from = rt.origin().method_1019(rt.look().method_1021(0.8));
			StandProjectileEntity look = BatchAUtil.flier(rt, "sw_sound_bubble", from, 1.0f);
			// Travel is at least 10 ticks: a mark 7.3 blocks away arms after ceil(14.6) = 15
			// ticks, and pops on its own 160 ticks after that.
			int travel = Math.max(10, (int) Math.ceil(from.method_1022(spot) / 0.5));
			s.sound = new SoundBubble(from, spot, look, rt.now() + travel, rt.now() + travel + SOUND_LIFE);
			rt.anim(11);
			rt.soundAt(from, class_3417.field_15065, 1.0f, 0.8f);
			prompt(rt, 3, 40);
			// Like the other instant moves this returns false; from here the bubble lives on in
			// soundTick.
			return false;
		}
	}

	static final class Cushion extends Move {
		Cushion() {
			super("Bubble Cushion", 110);
			info = "10-tick window: the next blow (not binds, ultimates or bleeds) is halved by a bubble, and an "
					+ "attacker within 5 has their FRICTION plundered for 2 s (a Star, +8 Plunder): your next clean blow "
					+ "slips them. Whiff: 14 recovery";
		}

		@Override public boolean start(StandRuntime rt) {
			ActionData.reset(rt);
			((State) rt.st()).cushionUntil = rt.now() + 10;
			rt.anim(6);
			rt.sound(class_3417.field_15065, 1.0f, 1.4f);
			class_243 f = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.4));
			rt.level().method_14199(BLUE_SMALL, f.field_1352, f.field_1351 + 1.0, f.field_1350, 10, 0.4, 0.5, 0.4, 0.01);
			return true;
		}

		/**
		 * The cushion window spans t up to 10. At t = 11 a cushion that took nothing costs 14
		 * recovery; one that took a blow runs to t = 12 instead.
		 */
		@Override public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			if (t == 11 && !d.flag) rt.recover(14);
			return t <= 10 || (d.flag && t < 13);
		}

		/**
		 * Zeroing on every end, interrupted or not, keeps a stale window from outliving the
		 * action.
		 */
		@Override public void end(StandRuntime rt, boolean interrupted) {
			((State) rt.st()).cushionUntil = 0;
		}
	}

	static final class BubbleRide extends Move {
		BubbleRide() {
			super("Bubble Ride", 70);
			stamina = 10f;
			info = "A bubble carries you about 5 blocks the way you're moving (forward if standing still) and lets "
					+ "you down slowly (no fall damage for 2 s)";
		}

		@Override public boolean start(StandRuntime rt) {
			// Only the horizontal part of moveVec is used; with no input (squared length at most
			// 0.001) the flat look direction is taken.
			class_243 v = rt.moveVec == null ? class_243.field_1353 : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
			class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook();
			// ~5 blocks over the glide: 0.95/tick horizontal, a rising float, and the fall softened
			rt.velocity(new class_243(dir.field_1352 * 0.95, 0.45, dir.field_1350 * 0.95));
			rt.p.method_6092(new class_1293(class_1294.field_5906, 30, 0, false, false, true));
			// No fall damage for 40 ticks, the 2 s of the text.
			Status.of(rt.p).noFallUntil = rt.now() + 40;
			rt.anim(20);
			class_243 f = rt.p.method_19538();
			rt.level().method_14199(BLUE, f.field_1352, f.field_1351 + 0.1, f.field_1350, 10, 0.4, 0.05, 0.4, 0.02);
			rt.level().method_14199(class_2398.field_11241, f.field_1352, f.field_1351 + 0.3, f.field_1350, 8, 0.4, 0.2, 0.4, 0.02);
			rt.sound(class_3417.field_15065, 1.0f, 1.8f);
			return false; // instant - the glide is the move
		}
	}

	static final class GoBeyond extends SMove {
		GoBeyond() {
			super("Go Beyond", 0, Slot.ULTIMATE);
			// Only a floor for generic displays; hudCost and canStart use the live Star price.
			resourceCost = 60f; // the floor - the HUD shows the real price (gbCostFor)
			info = "Costs 100 Plunder minus 10 per Star (60 with all 4); the HUD shows the price right now. The Stars "
					+ "are spent when it starts. A 1.5 s wind-up everyone within 64 blocks is warned of - any hitstun "
					+ "breaks it (Plunder kept, 10 s cooldown). Then 8 s of GO BEYOND: X, Z, R, G and H become Go "
					+ "Beyond's moves (LMB, C and Alt stay): bubbles of a spinning line too thin to exist, which go "
					+ "through walls and guard. A key still cooling down keeps its Soft & Wet name (and shows the wait) until its Go Beyond move is ready. H inside: Infinite Spin, "
					+ "which ends it. Afterwards: 60 s before Go Beyond again";
		}

		/**
		 * Example: 3 Stars show 70; in the window the key shows 0.
		 */
		@Override public float hudCost(int hudFlags, int extra) {
			return gbFlag(hudFlags) ? 0f : gbCostFor(extra); // extra = Stars
		}

		@Override public String costText() { return "100 - 10/Star, min 60"; }

		/**
		 * Checked against the current price; a denial also sets a 10-tick cooldown.
		 */
		@Override public boolean canStart(StandRuntime rt) {
			if (rt.resource < gbCost(rt)) { rt.deny(gbDeny(rt)); rt.setCooldown(Slot.ULTIMATE, 10); return false; }
			return true;
		}

		/**
		 * Nothing is spent here, so an interrupted windup keeps all Plunder.
		 */
		@Override public boolean start(StandRuntime rt) {
			State s = (State) rt.st();
			ActionData.reset(rt);
			rt.anim(19);
			rt.windup(ASC_WINDUP);
			rt.sound(class_3417.field_14891, 2.0f, 0.8f);
			rt.sound(class_3417.field_14606.comp_349(), 1.4f, 0.8f);
			// the charge cue goes to everyone within VIEW
			for (class_3222 v : s.chargeViewers) if (!v.method_31481()) Net.cue(v, 844, 0, 0, 0, rt.p.method_5628());
			s.chargeViewers.clear();
			for (class_3222 v : rt.level().method_18456()) {
				if (v != rt.p && v.method_5858(rt.p) > VIEW * VIEW) continue;
				Net.cue(v, 842, ASC_WINDUP, v == rt.p ? 0 : 1, 0, rt.p.method_5628());
				s.chargeViewers.add(v);
			}
			Tags.show(rt.p, K_ASC, "GO BEYOND IS COMING " + BatchAUtil.secs(ASC_WINDUP), 0xFFFFC94A, 15);
			return true;
		}

		/**
		 * The motes' radius shrinks from 3.2 to about 2.33 by t = 29 while their turning speed
		 * rises.
		 */
		@Override public boolean tick(StandRuntime rt, int t) {
			class_3218 level = rt.level();
			class_243 c = rt.p.method_19538();
			if (t < ASC_WINDUP) { // golden motes tightening around him as the clock runs out
				double r = 3.2 - t * 0.03;
				for (int k = 0; k < 3; k++) {
					double a = t * (0.2 + t * 0.012) + k * Math.PI * 2 / 3;
					level.method_14199(GOLD, c.field_1352 + Math.cos(a) * r, c.field_1351 + 1.0, c.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0);
				}
				if (t % 3 == 0) BatchAUtil.ring(level, c, r, GOLD_SMALL, 16, t * 0.1);
				if (t % 10 == 0) {
					// Fires at t = 0, 10 and 20, counting down 30, 20 and 10 ticks, with pitch
					// 0.8, 1.1 and 1.4.
					Tags.show(rt.p, K_ASC, "GO BEYOND IS COMING " + BatchAUtil.secs(ASC_WINDUP - t), 0xFFFFC94A, 15);
					rt.sound(class_3417.field_43154, 1.2f, 0.8f + t * 0.03f);
				}
				return true;
			}
			if (t == ASC_WINDUP) {
				// The price uses the Stars as they stand at release; startGoBeyond zeroes them
				// only after.
				float cost = gbCost(rt); // spent when it starts
				// If Plunder fell below the price during the windup, nothing starts and end clears
				// the charge cue.
				if (!rt.spendResource(cost)) { rt.deny(gbDeny(rt)); return false; }
				Tags.clear(rt.p, K_ASC);
				rt.anim(24);
				startGoBeyond(rt);
			}
			return t < ASC_WINDUP + 3;
		}

		/**
		 * Once the window has opened, startGoBeyond has already moved the cue from charge viewers
		 * to viewers, so nothing is left to do.
		 */
		@Override public void end(StandRuntime rt, boolean interrupted) {
			State s = (State) rt.st();
			if (gbOn(rt)) return;
			for (class_3222 v : s.chargeViewers) if (!v.method_31481()) Net.cue(v, 844, 0, 0, 0, rt.p.method_5628());
			s.chargeViewers.clear();
			Tags.clear(rt.p, K_ASC);
			if (interrupted) {
				Tags.show(rt.p, K_RES, "GO BEYOND BROKEN", 0xFFFF5A5A, 25);
				// An interrupted windup leaves the ultimate on at least a 200-tick (10 s)
				// cooldown.
				BatchAUtil.atLeast(rt, Slot.ULTIMATE, ASC_FAIL_CD);
			}
		}
	}

	static final class SpinPunch extends Move {
		SpinPunch() {
			super("Spin Punch", 60);
			stamina = 8f;
			info = "8-tick windup, 3.5 dmg, 3.3 reach, 12 stun. Clean (not guarded): a Go Beyond bubble "
					+ "stays inside them (SPIN INSIDE over them) and goes off 1 s later for 2 more, 8 stun";
		}

		@Override public boolean start(StandRuntime rt) {
			ActionData.reset(rt);
			rt.anim(3);
			rt.windup(rt.kit.ticks(rt, 8));
			rt.sound(class_3417.field_14606.comp_349(), 0.8f, 1.6f);
			return true;
		}

		/**
		 * Windup until w, one strike at w, then idle for ticks(6) more.
		 */
		@Override public boolean tick(StandRuntime rt, int t) {
			int w = rt.kit.ticks(rt, 8);
			if (t < w) {
				if (t % 2 == 0) {
					class_243 a = rt.p.method_19538().method_1019(rt.flatLook().method_1021(2.0));
					rt.level().method_14199(GOLD_SMALL, a.field_1352, a.field_1351 + 1.1, a.field_1350, 2, 0.15, 0.15, 0.15, 0);
				}
				return true;
			}
			if (t == w) {
				rt.anim(4);
				class_1309 e = touchTarget(rt, 3.3);
				boolean landed = false;
				if (e != null) {
					Hit h = Hit.of(rt.p, e, 3.5f).stun(12).push(0.6).flags(1);
					h.dir(e.method_19538().method_1020(rt.p.method_19538()));
					Combat.hit(BatchAUtil.safe(h));
					landed = h.landed;
					// A clean hit on a foe stores now + 20 as the spin's tick; a second one before
					// it goes off overwrites that tick instead of adding a spin.
					if (h.landed && !h.blocked && !h.perfectGuarded && BatchAUtil.foe(rt, e)) {
						State s = (State) rt.st();
						s.inside.put(e, rt.now() + INSIDE_DELAY);
						Tags.show(e, K_INSIDE, "SPIN INSIDE " + BatchAUtil.secs(INSIDE_DELAY), 0xFFFFC94A, 15);
					}
					rt.soundAt(e.method_19538(), class_3417.field_14999, 1.2f, 1.2f);
				}
				// recovery only for the miss
				if (!landed) rt.recover(rt.kit.ticks(rt, 10));
			}
			return t < w + rt.kit.ticks(rt, 6);
		}
	}

	static final class GoBeyondLine extends Move {
		GoBeyondLine() {
			super("Go Beyond", 50);
			stamina = 6f;
			info = "6-tick windup: a spinning gold line flies straight along your look (0.8 blocks/tick, 18 blocks) "
					+ "through blocks and through guard (the arena's outer walls still stop it). The first one it "
					+ "touches: 3.5 dmg, 10 stun, a short push. It doesn't turn: step off its line";
		}

		/**
		 * The target search only decides who gets warned; the line follows the look direction at
		 * release, not this target.
		 */
		@Override public boolean start(StandRuntime rt) {
			ActionData d = ActionData.reset(rt);
			rt.anim(11);
			rt.windup(rt.kit.ticks(rt, 6));
			rt.sound(class_3417.field_14806.comp_349(), 1.0f, 1.8f);
			// warn the likely target
			d.target = BatchAUtil.findTarget(rt, LINE_RANGE, 20);
			if (d.target != null && BatchAUtil.foe(rt, d.target)) BatchAUtil.warn(d.target, 2, 24);
			return true;
		}

		@Override public boolean tick(StandRuntime rt, int t) {
			int w = rt.kit.ticks(rt, 6);
			if (t < w) {
				class_243 a = rt.origin().method_1019(rt.look().method_1021(1.2));
				rt.level().method_14199(GOLD_SMALL, a.field_1352, a.field_1351, a.field_1350, 2, 0.05, 0.05, 0.05, 0);
				return true;
			}
			if (t == w) {
				State s = (State) rt.st();
				// The direction is normalised so each 0.4 step in lineTick covers exactly 0.4
				// blocks.
				class_243 dir = rt.look().method_1029();
				class_243 from = rt.origin().method_1019(dir.method_1021(0.8));
				StandProjectileEntity look = BatchAUtil.flier(rt, "sw_go_beyond", from, 1.0f);
				SoftAndWet.face(look, dir);
				// Added to the list rather than replacing it, so an earlier line keeps flying.
				s.lines.add(new Line(from, dir, LINE_RANGE, look));
				rt.sound(class_3417.field_15001.comp_349(), 1.0f, 1.6f);
			}
			return t < w + 4;
		}
	}

	static final class SpinMine extends Move {
		SpinMine() {
			super("Spin Mine", 80);
			stamina = 6f;
			info = "A Go Beyond bubble hangs over the ground where you aim (14 blocks, never on someone): a gold "
					+ "ring closes in for 14 ticks, then anyone within 1.4 sets it off - 3 dmg, 10 stun, a hop - or "
					+ "it goes off by itself 4 s later. One at a time";
		}

		/**
		 * The mine goes where the user aims, up to MINE_RANGE blocks.
		 */
		@Override public boolean start(StandRuntime rt) {
			State s = (State) rt.st();
			class_3218 level = rt.level();
			class_243 at = BatchAUtil.aimFloor(rt, MINE_RANGE, 6);
			// denied means costless - it can't be set right on a foe
			for (class_1309 e : Hitbox.sphere(level, rt.p, at.method_1031(0, 0.8, 0), 1.7)) {
				if (BatchAUtil.foe(rt, e)) { rt.deny("Can't set it right on someone"); BatchAUtil.shortCooldown(rt, Slot.SPECIAL_1, 20); return false; }
			}
			// Any earlier mine is removed without going off.
			SoftAndWet.clearMine(s);
			StandProjectileEntity look = BatchAUtil.flier(rt, "sw_spin_bubble", at.method_1031(0, 0.7, 0), 1.0f);
			// It arms after 14 ticks and goes off on its own 80 ticks later, 94 ticks after
			// placement.
			s.mine = new Mine(at, look, rt.now() + MINE_ARM, rt.now() + MINE_ARM + MINE_LIFE);
			rt.anim(11);
			rt.soundAt(at, class_3417.field_43154, 1.0f, 1.6f);
			return false;
		}
	}

	static final class PlunderCalamity extends Move {
		PlunderCalamity() {
			super("Plunder Calamity", 120);
			stamina = 4f;
			info = "Bubbles take every enemy shot within 6 blocks out of the air, and any root on you";
		}

		/**
		 * Shots frozen in time are skipped; every other enemy shot within 6 blocks is popped and
		 * discarded, and the count feeds the label.
		 */
		@Override public boolean start(StandRuntime rt) {
			class_3218 level = rt.level();
			class_243 c = rt.p.method_19538().method_1031(0, 1.0, 0);
			int n = 0;
			for (class_1676 p : Shots.enemyProjectiles(level, rt.p, c, CALAMITY_R)) {
				if (TimeFields.isFrozen(p)) continue; // shots frozen in time are left alone
				pop(level, p.method_19538(), 0.8);
				p.method_31472();
				n++;
			}
			Status st = Status.of(rt.p);
			// min ends a root still running and leaves an already-ended one as it is.
			st.rootUntil = Math.min(st.rootUntil, rt.now()); // any root on him ends now
			BatchAUtil.ring(level, rt.p.method_19538(), CALAMITY_R, BLUE_SMALL, 30, 0);
			BatchAUtil.ring(level, rt.p.method_19538(), 2.5, GOLD_SMALL, 16, 0);
			rt.sound(class_3417.field_15065, 1.4f, 0.9f);
			if (n > 0) Tags.show(rt.p, K_RES, "PLUNDERED " + n + (n == 1 ? " SHOT" : " SHOTS"), 0xFF7CC8FF, 20);
			rt.anim(7);
			rt.recover(rt.kit.ticks(rt, 6));
			return false;
		}
	}

	static final class InfiniteSpin extends Move {
		InfiniteSpin() {
			super("Infinite Spin", 0);
			info = "16-tick telegraph (a gold line on the way you face, 20 blocks, THE LINE over you): then the spin "
					+ "goes down all of it at once, through blocks and guard - 7 dmg (ultimate), 14 stun to everyone "
					+ "within 1 of the line. Ends Go Beyond either way; any hitstun during the telegraph breaks it and "
					+ "ends the window too";
		}

		/**
		 * Point and direction are fixed here, so turning during the telegraph does not move the
		 * line.
		 */
		@Override public boolean start(StandRuntime rt) {
			ActionData d = ActionData.reset(rt);
			d.point = rt.origin();
			d.dir = rt.look().method_1029();
			// the line stops where it can't phase through any more, and the telegraph shows that length
			class_3218 level = rt.level();
			double len = 0;
			while (len < FINALE_RANGE && Hitbox.canPhase(level, class_2338.method_49638(d.point.method_1019(d.dir.method_1021(len + 0.5))))) len += 0.5;
			d.distance = Math.max(1, len);
			rt.anim(19);
			rt.windup(FINALE_TELL);
			Tags.show(rt.p, K_FIN, "THE LINE", 0xFFFFC94A, 22);
			rt.sound(class_3417.field_14717.comp_349(), 1.6f, 0.7f);
			// warn the foes along the whole line
			for (class_1309 e : Hitbox.sphere(level, rt.p, d.point.method_1019(d.dir.method_1021(d.distance / 2)), d.distance / 2 + 3)) {
				if (BatchAUtil.foe(rt, e) && segDist(e, d.point, d.dir, d.distance) < FINALE_R + 2) BatchAUtil.warn(e, 2, FINALE_TELL + 4);
			}
			return true;
		}

		/** distance from the entity's body (its center minus half its width) to the finite segment */
		static double segDist(class_1309 e, class_243 a, class_243 dir, double len) {
			// Projects the centre onto the line and clamps to [0, len]; dir must be unit length. A
			// body 1.5 blocks off the line with width 0.6 gives 1.2.
			class_243 c = e.method_5829().method_1005();
			double t = Math.max(0, Math.min(len, c.method_1020(a).method_1026(dir)));
			return Math.max(0, c.method_1022(a.method_1019(dir.method_1021(t))) - e.method_17681() / 2);
		}

		@Override public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			class_3218 level = rt.level();
			if (t < FINALE_TELL) {
				if (t % 2 == 0) {
					// Motes every 0.7 blocks from 1.5 to the full length, redrawn every other
					// tick; the STAR colour shifts along as t grows.
					for (double s = 1.5; s <= d.distance; s += 0.7) {
						class_243 p = d.point.method_1019(d.dir.method_1021(s));
						level.method_14199((int) (s * 2 + t) % 4 == 0 ? SoftAndWet.STAR : GOLD_SMALL, p.field_1352, p.field_1351, p.field_1350, 1, 0, 0, 0, 0);
					}
				}
				return true;
			}
			// The sphere centred mid-line with radius half + 2 encloses everyone within FINALE_R
			// of the segment; segDist then keeps only those.
			if (t == FINALE_TELL) {
				rt.anim(24);
				for (class_1309 e : Hitbox.sphere(level, rt.p, d.point.method_1019(d.dir.method_1021(d.distance / 2)), d.distance / 2 + 2)) {
					if (!BatchAUtil.foe(rt, e) || segDist(e, d.point, d.dir, d.distance) > FINALE_R) continue;
					Hit h = Hit.of(rt.p, e, FINALE_DMG).stun(14).push(1.0, 0.2).dir(d.dir).flags(2128);
					h.origin = d.point;
					boolean landed = Combat.hit(BatchAUtil.safe(h));
					if (landed) {
						d.fired = true;
						Tags.show(e, K_RES, "INFINITE SPIN", 0xFFFFC94A, 25);
						SoftAndWet.burst(rt, e.method_19538().method_1031(0, 1.0, 0), 1.2);
					}
				}
				// the line drawn out along its whole length
				for (double s = 1; s <= d.distance; s += 0.5) {
					class_243 p = d.point.method_1019(d.dir.method_1021(s));
					level.method_14199(class_2398.field_11207, p.field_1352, p.field_1351, p.field_1350, 1, 0.02, 0.02, 0.02, 0.02);
				}
				rt.sound(class_3417.field_14896.comp_349(), 1.0f, 1.8f);
				// The window ends either way; a finale that touched no one also costs 16 recovery.
				endGoBeyond(rt, d.fired ? "GO BEYOND ENDS" : "THE LINE TOUCHED NO ONE");
				if (!d.fired) rt.recover(16);
			}
			// false from the strike tick on ends the action right after the finale resolves.
			return false;
		}

		/**
		 * On the normal path endGoBeyond has already run and gbOn is false, so only an interrupted
		 * telegraph ends the window here.
		 */
		@Override public void end(StandRuntime rt, boolean interrupted) {
			Tags.clear(rt.p, K_FIN);
			if (interrupted && gbOn(rt)) endGoBeyond(rt, "FINALE BROKEN - GO BEYOND ENDS");
		}
	}
}
