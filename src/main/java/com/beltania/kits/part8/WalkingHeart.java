/*
 * Implements a stand kit built around a long-reaching heel, with one move bound to each of eight
 * slots: chained kicks, a charged spear, a ground pin, a rising kick, a counter window, a vault,
 * an ultimate, and a wall-walk that turns into a dive. Each player's State holds time windows as
 * absolute tick deadlines compared against rt.now(). The kit's tick hook drives wall-walking and
 * the dive while their deadlines lie ahead, and the remove and desummon hooks zero them again.
 * HeelsDugIn and StiltStep set those deadlines, onIncoming reads the stilt window to halve a hit,
 * and onDealtHit feeds the Stride resource that the costly moves spend. The playbook tells the AI
 * when to press each slot, including a custom rule that triggers the dive partway through a walk.
 */
package com.beltania.kits.part8;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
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

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3532;

import org.joml.Vector3f;

/**
 * WALKING HEART — a humanoid stand that wraps its user. Fights at the length of
 * its heels: kicks reach 3.6 blocks, the Heel Spear 4.5, the Heel Pin roots anyone
 * whose foot it impales 20 ticks, and from Heels Dug In it climbs walls (and survives
 * the drop off them) before diving down through enemies.
 */
public class WalkingHeart extends StandKit {
	/**
	 * Particle options built from a colour vector and a scale. HEART trails the dive and bursts on
	 * the ultimate's final impale; GOLD marks the walk start, the pin windup and the ultimate
	 * telegraph.
	 */
	static final class_2390 HEART = new class_2390(new Vector3f(0.95f, 0.45f, 0.42f), 0.9f);
	static final class_2390 GOLD = new class_2390(new Vector3f(1.0f, 0.82f, 0.25f), 0.8f);
	/**
	 * Label keys: K_PIN and K_HEART are shown over the target through Tags.show, while K_TELL and
	 * K_WALL are shown over the user through showOthers. Each clear call removes its label by
	 * passing the same key.
	 */
	static final String K_PIN = "wh_pin";
	static final String K_TELL = "wh_tell";
	static final String K_HEART = "wh_heart";
	static final String K_WALL = "wh_wall";

	/**
	 * PIN_COST and BREAK_COST are spent only once their move finds a target, WALK_COST as soon as
	 * HeelsDugIn starts, and ULT_COST only after the ultimate's telegraph check passes.
	 */
	static final float WALK_COST = 15f;
	static final float PIN_COST = 20f;
	static final float BREAK_COST = 15f;
	static final float ULT_COST = 60f;

	/**
	 * Tick counts: WALK_TICKS is the 6 s walk window given in the info text (120 at 20 ticks a
	 * second), DIVE_TICKS is how long diveTick sweeps, PIN_ROOT is the length of both the root and
	 * its label, and ULT_WINDUP is the telegraph that comes before the first thrust.
	 */
	static final int WALK_TICKS = 120;
	static final int DIVE_TICKS = 14;
	static final int PIN_ROOT = 20;
	static final int ULT_WINDUP = 10;

	/**
	 * Per-player state created by newState(). Each *Until field is an absolute tick; the code
	 * treats walkUntil <= 0 as no walk, and the other windows count as closed once rt.now()
	 * reaches them.
	 */
	static final class State {
		int walkUntil;     // wall-walking window (Heels Dug In)
		boolean onWall;
		int diveUntil;     // Heel Dive active until this tick
		/**
		 * Sample point from the previous dive tick. When it is null, diveTick uses the current
		 * point, so the first sweep has zero length.
		 */
		class_243 divePrev;
		/**
		 * Entity ids already struck during this dive, passed to sweep so that no one is impaled
		 * twice. Both dive starts clear the set.
		 */
		final Set<Integer> diveHit = new HashSet<>();
		int stiltUntil;    // Stilt Step block window
	}

	public WalkingHeart() {
		super("walking_heart", "Walking Heart");
		rig = RigFamily.HUMANOID;
		wrapsUser = true;
		suit = true;
		palette = new int[] { 0xE8786E, 0xE8C040, 0x3FB884, 0xFFD24A };
		resourceName = "Stride";
		resourceColor = 0xFFE8786E;
		resourceHow = "+3 for every hit that lands. Heels Dug In costs 15, Heel Pin 20, Heartbreak Kick 15, Breaking Heart 60.";
		role = "Long-legged duelist / wall-walker";
		canonStats = "??????";
		user = "Hato Higashikata";
		part = 8;
		plan = "Fight at the length of your heels: kicks that land from 3.6 blocks, a heel spear 4.5 blocks long through everyone in line, a heel through the foot to pin them - and walk up a wall to dive back down on them.";
		set(Slot.JAB, new HeelKicks());
		set(Slot.HEAVY, new HeelSpear());
		set(Slot.SIGNATURE, new HeelsDugIn());
		set(Slot.SPECIAL_1, new HeelPin());
		set(Slot.SPECIAL_2, new HeartbreakKick());
		set(Slot.DEFENSIVE, new StiltStep());
		set(Slot.MOBILITY, new HeelVault());
		set(Slot.ULTIMATE, new BreakingHeart());
	}

	@Override
	public Object newState() {
		return new State();
	}

	/**
	 * Uses the same strict test as hudFlags. The playbook reads it so the AI does not try to open
	 * a new walk while one is already running.
	 */
	public static boolean walking(StandRuntime rt) {
		State s = rt.st();
		return s.walkUntil > rt.now();
	}

	/** Shows the heel spike at the tip to players within 48 blocks. */
	static void spike(StandRuntime rt, class_243 tip) {
		BatchCUtil.cueNear(rt.level(), rt.p.method_19538(), 48, 887, tip.field_1352, tip.field_1351, tip.field_1350,
				rt.p.method_5628());
	}

	/**
	 * Places the spike where a straight kick of the given reach would end. The cast starts 0.9 up
	 * from rt.p.method_19538() and runs along rt.look(); a block in the way cuts the spike short
	 * at the point of contact, so it never shows through a wall.
	 */
	static void kickSpike(StandRuntime rt, double reach) {
		class_243 from = rt.p.method_19538().method_1031(0, 0.9, 0);
		class_243 d = rt.look();
		class_243 end = from.method_1019(d.method_1021(reach));
		class_243 wall = Hitbox.blockHit(rt.level(), from, d, reach, rt.p);
		spike(rt, wall != null ? wall : end);
	}

	// ── wall walking ─────────────────────────────────────────────────────────

	/** Only solid blocks a phasing Stand could pass count; arena walls can't be climbed. */
	static boolean climbable(class_3218 level, class_2338 p) {
		// Air fails the first test because its collision shape is empty; a solid block must also
		// pass Hitbox.canPhase to count.
		class_2680 s = level.method_8320(p);
		return !s.method_26220(level, p).method_1110() && Hitbox.canPhase(level, p);
	}

	/**
	 * Probes two block cells 0.6 ahead along the flat look, one 0.3 and one 1.4 above the feet, to
	 * tell whether a face is at leg height, head height or both.
	 */
	static void wallTick(StandRuntime rt, State s, int now) {
		class_3218 level = rt.level();
		class_243 f = rt.flatLook();
		class_243 feet = rt.p.method_19538();
		class_2338 low = class_2338.method_49638(feet.method_1019(f.method_1021(0.6)).method_1031(0, 0.3, 0));
		class_2338 high = class_2338.method_49638(feet.method_1019(f.method_1021(0.6)).method_1031(0, 1.4, 0));
		boolean lowSolid = climbable(level, low);
		boolean highSolid = climbable(level, high);
		boolean was = s.onWall;
		s.onWall = lowSolid || highSolid;
		float pitch = rt.p.method_36455();
		// When the upper cell is solid the player clings. A pitch below -15 (looking up) climbs at
		// 0.30, a pitch above 40 (looking down) descends at -0.2, and anything between holds
		// height at 0. A 0.06 horizontal push keeps the player pressed to the face.
		if (s.onWall && highSolid) {
			double up = pitch < -15 ? 0.30 : pitch > 40 ? -0.2 : 0.0;
			rt.velocity(new class_243(f.field_1352 * 0.06, up, f.field_1350 * 0.06));
			// On every 4th tick, shows block dust taken from the upper cell and plays a step
			// sound.
			if (now % 4 == 0) {
				level.method_14199(new class_2388(class_2398.field_11217, level.method_8320(high)), feet.field_1352 + f.field_1352 * 0.4,
						feet.field_1351 + 0.2, feet.field_1350 + f.field_1350 * 0.4, 2, 0.1, 0.05, 0.1, 0.02);
				rt.soundAt(feet, class_3417.field_14658, 0.4f, 1.6f);
			}
		} else if (was && lowSolid && !highSolid && pitch < 60) {
			rt.velocity(new class_243(f.field_1352 * 0.3, 0.45, f.field_1350 * 0.3));
		}
		// no fall damage while walking
		Status.of(rt.p).noFallUntil = Math.max(Status.of(rt.p).noFallUntil, now + 20);
		rt.p.field_6017 = 0;
	}

	/**
	 * Returns early when no walk is open, so tick, followUp, onRemove and onDesummon may each call
	 * it without double effects. The extra 20 ticks of fall protection cover a player who leaves
	 * the wall partway up.
	 */
	static void endWalk(StandRuntime rt, State s) {
		if (s.walkUntil <= 0) {
			return;
		}
		s.walkUntil = 0;
		s.onWall = false;
		Status.of(rt.p).noFallUntil = Math.max(Status.of(rt.p).noFallUntil, rt.now() + 20);
		if (!rt.p.method_14239()) {
			BatchCUtil.clearOthers(rt.p, K_WALL);
		}
	}

	// ── Heel Dive ────────────────────────────────────────────────────────────

	static void diveTick(StandRuntime rt, State s, int now) {
		class_243 cur = rt.p.method_19538().method_1031(0, 0.6, 0);
		class_243 prev = s.divePrev == null ? cur : s.divePrev;
		s.divePrev = cur;
		class_243 d = cur.method_1020(prev);
		// When there is almost no movement, as on the first tick where prev equals cur, the look
		// vector supplies the direction, so the lead point still has a heading.
		class_243 dir = d.method_1027() > 1.0E-4 ? d : rt.look();
		class_243 lead = cur.method_1019(dir.method_1029().method_1021(1.2));
		class_1309 e = BatchCUtil.sweep(rt, prev, lead, 0.8, s.diveHit);
		// The id is recorded before the hit. Knockback uses the flattened motion, and h.origin is
		// set to prev so the blow comes from the direction the dive travelled.
		if (e != null && BatchCUtil.fighter(e)) {
			s.diveHit.add(e.method_5628());
			Hit h = Hit.of(rt.p, e, 3.5f).stun(10).push(0.4).dir(new class_243(dir.field_1352, 0, dir.field_1350))
					.flags(1);
			h.origin = prev;
			Combat.hit(BatchCUtil.safe(h));
			spike(rt, e.method_19538().method_1031(0, 0.9, 0));
			rt.soundAt(e.method_19538(), class_3417.field_15213, 1.0f, 1.3f);
			// Setting diveUntil to now makes the tick hook's diveUntil > now test fail from the
			// next tick onward.
			s.diveUntil = now; // one impale per dive
		}
		// Trail particles on every other tick.
		if (now % 2 == 0) {
			rt.level().method_14199(HEART, cur.field_1352, cur.field_1351, cur.field_1350, 2, 0.1, 0.1, 0.1, 0.0);
		}
	}

	// ── hooks ────────────────────────────────────────────────────────────────

	@Override
	public void tick(StandRuntime rt) {
		State s = rt.st();
		int now = rt.now();
		if (s.walkUntil > 0) {
			if (now >= s.walkUntil) {
				endWalk(rt, s);
			} else {
				wallTick(rt, s, now);
				if ((s.walkUntil - now) % 10 == 0) {
					BatchCUtil.showOthers(rt.p, K_WALL, "HEELS DUG IN", 0xFFFF8AC8, 15);
				}
			}
		}
		// The walk and the dive are checked separately: followUp ends the walk before it opens a
		// dive, while the no-wall start opens a dive without any walk.
		if (s.diveUntil > now) {
			P8Credit.as(rt, Slot.SIGNATURE, () -> diveTick(rt, s, now));
		}
	}

	@Override
	public void onDealtHit(StandRuntime rt, Hit h) {
		// +3 for every landed hit, except those flagged 4096 or 64
		if (h.has(4096) || h.has(64)) {
			return;
		}
		rt.addResource(3f);
	}

	@Override
	public boolean onIncoming(StandRuntime rt, Hit h) {
		State s = rt.st();
		// Halves a hit only while StiltStep is the running action, its window is still open, and
		// the hit carries none of flags 32, 64 or 4096.
		if (rt.action instanceof StiltStep && rt.now() < s.stiltUntil && !h.has(32)
				&& !h.has(64) && !h.has(4096)) {
			// Zeroing stiltUntil uses up the window, so only one hit is halved. The flag tells
			// StiltStep.tick to skip its whiff recovery.
			s.stiltUntil = 0;
			ActionData.of(rt).flag = true;
			h.damage *= 0.5f;
			h.push = 0;
			rt.sound(class_3417.field_14785, 0.6f, 1.8f);
			// The launch points away from the attacker on the horizontal plane. It falls back to
			// backward from the facing when there is no attacker, when the attacker is the player,
			// or when both stand on the same spot.
			class_243 away = h.attacker != null && h.attacker != rt.p
					? rt.p.method_19538().method_1020(h.attacker.method_19538()) : rt.flatLook().method_1021(-1);
			class_243 a = new class_243(away.field_1352, 0, away.field_1350);
			class_243 back = a.method_1027() < 1.0E-4 ? rt.flatLook().method_1021(-1) : a.method_1029();
			// Applied one tick later, and skipped if rt.p.method_5805() is false by then.
			rt.schedule(1, () -> {
				if (!rt.p.method_5805()) {
					return;
				}
				rt.velocity(new class_243(back.field_1352 * 0.7, 0.75, back.field_1350 * 0.7));
				spike(rt, rt.p.method_19538().method_1031(0, -0.6, 0)); // the heels stomp down to launch
			});
		}
		// Returns false in every case; the halving and the zeroed push are written into h itself.
		return false;
	}

	@Override
	public int hudFlags(StandRuntime rt) {
		State s = rt.st();
		int f = 0;
		if (s.walkUntil > rt.now()) {
			f |= 1; // walking
		}
		if (s.onWall && s.walkUntil > rt.now()) {
			f |= 2; // pressed to a climbable face
		}
		return f;
	}

	@Override
	public void onRemove(StandRuntime rt) {
		State s = rt.st();
		if (s == null) {
			return;
		}
		endWalk(rt, s);
		s.diveUntil = 0;
		s.stiltUntil = 0;
		if (!rt.p.method_14239()) {
			BatchCUtil.clearOthers(rt.p, K_TELL);
		}
	}

	@Override
	public void onDesummon(StandRuntime rt) {
		State s = rt.st();
		endWalk(rt, s);
		s.diveUntil = 0;
	}

	// ── AI playbook ──────────────────────────────────────────────────────────

	@Override
	public Playbook playbook() {
		// Options are filtered by range and conditions and chosen by weight. For example, the
		// heavy on a locked target (weight 8) outweighs the plain jab (3), so a pin leads into a
		// spear. SPECIAL_2 asks for BREAK_COST + 20 = 35 Stride, not 15.
		return new Playbook(
				"Spacing duelist: kick from 3.6 blocks where their fists can't reach, spear everyone "
				+ "in line from 4.5, pin a foot and spear it, launch with the Heartbreak Kick, vault "
				+ "in, and Breaking Heart on a pinned or hurt target")
				.range(3.4).keepAway(2.2)
				.mobility(0.65f)
				.opt(Opt.tap(Slot.JAB).range(1.5, 3.5).weight(3f))
				.opt(Opt.hold(Slot.HEAVY, 8).range(2.5, 3.8).weight(4f).after(Slot.JAB, 14))
				.opt(Opt.hold(Slot.HEAVY, 14).range(3.0, 4.4).weight(3f).when(Ctx::targetGuarding))
				.opt(Opt.tap(Slot.SPECIAL_1).range(1.5, 4.6).weight(5f)
						.when(c -> c.meter() >= 20 && !c.targetLocked()))
				.opt(Opt.hold(Slot.HEAVY, 14).range(2.0, 4.4).weight(8f).when(Ctx::targetLocked))
				.opt(Opt.tap(Slot.SIGNATURE).range(3.5, 7.0).weight(5f)
						.when(c -> c.meter() >= WALK_COST && !c.saving() && !walking(c.rt) && c.los)
						.note("heel dive in"))
				.opt(Opt.tap(Slot.SPECIAL_2).range(0.0, 3.4).weight(4f).after(Slot.JAB, 14)
						.when(c -> c.meter() >= BREAK_COST + 20))
				.opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
				.opt(Opt.tap(Slot.MOBILITY).range(6, 12).gapClose())
				.opt(Opt.tap(Slot.MOBILITY).escape())
				.opt(Opt.tap(Slot.ULTIMATE).range(0, 5).weight(10f)
						.when(c -> c.meter() >= ULT_COST
								&& (c.targetLockedFor(10) || c.targetStunned() || c.targetHp() < 0.5f)))
				// Mid-walk with the target 2.5-8 blocks away and in sight: dive in
				.custom(c -> {
					// Calls lookAtTarget first because followUp leaps along rt.look(). The check
					// on diveUntil stops the rule from firing again while a dive is already
					// running.
					State s = c.st();
					if (s.walkUntil > c.now && s.diveUntil <= c.now && c.dist > 2.5 && c.dist < 8.0 && c.los) {
						c.lookAtTarget();
						c.followUp(Slot.SIGNATURE);
						return true;
					}
					return false;
				});
	}

	// ── moves ────────────────────────────────────────────────────────────────

	/** Heel Kicks — a 3-kick shuffle; every kick shoots the heel out to 3.6. */
	static final class HeelKicks extends ChainJab {
		HeelKicks() {
			super("Heel Kicks", 3, 5,
					Strike.of(1.1f).reach(3.6).radius(0.5).stun(5).push(0.3).sound(class_3417.field_15213, 1.6f),
					Strike.of(1.2f).reach(3.6).radius(0.5).stun(6).push(0.3).sound(class_3417.field_15213, 1.5f),
					Strike.of(1.6f).reach(3.6).radius(0.5).stun(9).push(0.8).sound(class_3417.field_15213, 1.2f));
			info("3 kicks, the heels shoot out to 3.6 reach: 1.1 / 1.2 / 1.6 dmg (+3 Stride each)");
			anims(new int[] { 12, 12 }, 12);
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			// On the tick the windup ends, as scaled by rt.kit.ticks, the spike is drawn; the
			// strike itself is left to ChainJab.tick.
			if (t == rt.kit.ticks(rt, windup)) {
				kickSpike(rt, 3.6);
			}
			return super.tick(rt, t);
		}
	}

	/** Heel Spear — a straight kick whose heel spears through everyone in line, out to 4.5. */
	static final class HeelSpear extends ChargedStrike {
		HeelSpear() {
			super("Heel Spear", 80, 14,
					Strike.of(3).reach(2.8).radius(0.5).stun(10).push(0.5).sound(class_3417.field_15213, 0.9f),
					Strike.of(4.6f).reach(4.5).radius(0.5).stun(14).push(1.0)
							.flags(9).sound(class_3417.field_15213, 0.7f));
			stamina = 10;
			info = "Hold up to 14 ticks: a straight kick whose heel spears out 2.8 to 4.5 blocks, through"
					+ " everyone in line: 3 to 4.6 dmg, 10-14 stun; a full charge cracks guard";
		}

		@Override
		protected void onFire(StandRuntime rt, float charge) {
			// The spike length is blended by charge between 2.8 and 4.5, the reaches of the two
			// Strikes passed to the constructor.
			kickSpike(rt, class_3532.method_16436(charge, 2.8, 4.5));
			rt.anim(12);
		}
	}

	/** Heels Dug In — wall walking; pressed again while walking, the Heel Dive. */
	static final class HeelsDugIn extends Move {
		/**
		 * Applied only in the floor-fling branch of start; 100 ticks is the 5 s given in the info
		 * text.
		 */
		static final int DIVE_COOLDOWN = 100;

		HeelsDugIn() {
			super("Heels Dug In", 160);
			stamina = 6;
			resourceCost = WALK_COST;
			info = "15 Stride. Facing a wall (within 1.6): for 6 s your heels dig into walls - walk up"
					+ " it (look up to climb, look level to cling, look down to climb down), you step over"
					+ " the top, and you take no fall damage; arena walls can't be climbed. Z again: Heel Dive"
					+ " - leap where you look; the first one your heels go through takes 3.5 dmg and 10 stun"
					+ " (ends the climb). No wall in front: the heels dig into the floor and fling you into a"
					+ " Heel Dive at once (cooldown 5 s)";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			// Checks only whether the player can afford the move; the Stride is taken in start.
			if (rt.resource < WALK_COST) {
				rt.deny("Needs 15 Stride");
				BatchCUtil.refuse(rt, Slot.SIGNATURE, 10);
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			State s = rt.st();
			// Pays before the wall test, so both branches cost WALK_COST.
			if (!rt.spendResource(WALK_COST)) {
				return false;
			}
			// Counts as a wall when a block is hit within 1.6 along the flat look, starting 1.0
			// above the feet.
			boolean wall = Hitbox.blockHit(rt.level(), rt.p.method_19538().method_1031(0, 1.0, 0), rt.flatLook(),
					1.6, rt.p) != null;
			if (!wall) {
				// nothing to dig into: the heels spear the floor and fling you straight into a dive
				class_243 l = rt.look();
				// Floor fling along the look scaled by 1.15. The vertical part is floored at -0.2
				// and then raised by 0.3, so even looking straight down gives -0.2 × 1.15 + 0.3 =
				// 0.07 upward.
				rt.velocity(new class_243(l.field_1352 * 1.15, Math.max(l.field_1351, -0.2) * 1.15 + 0.3,
						l.field_1350 * 1.15));
				// 40 ticks of fall protection cover the landing after the fling.
				Status.of(rt.p).noFallUntil = Math.max(Status.of(rt.p).noFallUntil, rt.now() + 40);
				s.diveUntil = rt.now() + DIVE_TICKS;
				s.divePrev = null;
				s.diveHit.clear();
				BatchCUtil.shortCooldown(rt, Slot.SIGNATURE, DIVE_COOLDOWN);
				rt.anim(12);
				class_243 f = rt.p.method_19538();
				spike(rt, f.method_1019(rt.flatLook().method_1021(-0.6)));
				rt.sound(class_3417.field_15001.comp_349(), 1.0f, 1.3f);
				// Neither branch depends on a running action: the tick hook drives the dive and
				// the walk from State.
				return false;
			}
			s.walkUntil = rt.now() + WALK_TICKS;
			// Resetting onWall makes the first wallTick see was as false, so there is no hop over
			// the lip on the first tick.
			s.onWall = false;
			BatchCUtil.showOthers(rt.p, K_WALL, "HEELS DUG IN", 0xFFFF8AC8, 15);
			rt.anim(7);
			rt.sound(class_3417.field_14785, 0.6f, 1.6f);
			class_243 f = rt.p.method_19538();
			rt.level().method_14199(GOLD, f.field_1352, f.field_1351 + 0.1, f.field_1350, 10, 0.3, 0.05, 0.3, 0.01);
			return false; // pressing it again while walking dives (followUp)
		}

		@Override
		public boolean followUp(StandRuntime rt) {
			State s = rt.st();
			// With no open walk, returns false and does nothing.
			if (s.walkUntil <= rt.now()) {
				return false;
			}
			// Mid-walk SIGNATURE: the Heel Dive, where you look
			class_243 l = rt.look();
			// Leaps along the look scaled by 1.15 with 0.15 of lift. Unlike the floor fling,
			// downward pitch has no floor, so looking down dives down.
			rt.velocity(new class_243(l.field_1352 * 1.15, l.field_1351 * 1.15 + 0.15, l.field_1350 * 1.15));
			// endWalk runs before the dive opens; it adds 20 ticks of fall protection and clears
			// the walk label.
			endWalk(rt, s);
			s.diveUntil = rt.now() + DIVE_TICKS;
			s.divePrev = null;
			s.diveHit.clear();
			rt.anim(12);
			rt.sound(class_3417.field_15001.comp_349(), 1.0f, 1.3f);
			return true;
		}

		@Override
		public String label(int hudFlags) {
			// While bit 1 is set the slot reads as the dive, and hudCost shows it as 0 because
			// followUp spends nothing.
			return (hudFlags & 1) != 0 ? "Heel Dive" : name;
		}

		@Override
		public float hudCost(int hudFlags, int extra) {
			return (hudFlags & 1) != 0 ? 0 : WALK_COST;
		}

		@Override
		public String costText() {
			return "15 (Heel Dive: 0)";
		}
	}

	/** Heel Pin — raise the heel, spear along the ground, root one foot. */
	static final class HeelPin extends Move {
		HeelPin() {
			super("Heel Pin", 120);
			stamina = 8;
			resourceCost = PIN_COST;
			info = "20 Stride (only if it lands). 8-tick raised heel, then it spears along the ground"
					+ " 4.8 blocks into the first foot in front: 2.2 dmg and PINNED - rooted 1 s"
					+ " (Resolve Burst frees). Whiff = 12 recovery";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			// Checks only whether the player can afford the move; the cost is taken at tick 8, and
			// only when a target is found.
			if (rt.resource < PIN_COST) {
				rt.deny("Needs 20 Stride");
				BatchCUtil.refuse(rt, Slot.SPECIAL_1, 10);
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			rt.anim(3);
			rt.windup(8);
			rt.sound(class_3417.field_14862.comp_349(), 0.8f, 1.6f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			// During the windup, on ticks 0, 2, 4 and 6, gold motes rise at the raised heel.
			if (t < 8 && t % 2 == 0) {
				class_243 f = rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.5));
				rt.level().method_14199(GOLD, f.field_1352, f.field_1351 + 0.6, f.field_1350, 2, 0.05, 0.1, 0.05, 0.0);
			}
			if (t == 8) {
				rt.anim(13); // the spear
				class_243 f = rt.flatLook();
				class_243 from = rt.p.method_19538().method_1031(0, 0.35, 0); // near the ground
				class_1309 e = null;
				// Takes the first fighter in the capsule that is not a teammate; the cast runs 4.8
				// along the flat look from 0.35 above the feet.
				for (class_1309 c : Hitbox.capsule(rt.level(), rt.p, from, f, 4.8, 0.8)) {
					if (BatchCUtil.fighter(c) && !BatchCUtil.teammate(rt.p, c)) {
						e = c;
						break;
					}
				}
				// No target, or Stride that cannot be paid, counts as a whiff: the spike is drawn
				// to the wall or to full length, and 12 ticks of recovery follow.
				if (e == null || !rt.spendResource(PIN_COST)) {
					class_243 end = from.method_1019(f.method_1021(4.8));
					class_243 wall = Hitbox.blockHit(rt.level(), from, f, 4.8, rt.p);
					spike(rt, wall != null ? wall : end);
					rt.recover(12);
					return t < 12;
				}
				Hit h = Hit.of(rt.p, e, 2.2f).stun(6).flags(1);
				h.origin = rt.p.method_19538();
				// Root and label apply only when Combat.hit returns true and the hit is not
				// blocked; the Stride is already spent either way.
				if (Combat.hit(h) && !h.blocked) {
					Status.of(e).root(rt.now(), PIN_ROOT);
					Tags.show(e, K_PIN, "PINNED", 0xFFFF8AC8, PIN_ROOT);
				}
				spike(rt, e.method_19538().method_1031(0, 0.15, 0));
				rt.soundAt(e.method_19538(), class_3417.field_15104, 1.2f, 1.0f);
			}
			// Both paths keep the action running through tick 11.
			return t < 12;
		}
	}

	/** Heartbreak Kick — the rising heel: 2.4, lifted, held at the top. */
	static final class HeartbreakKick extends Move {
		HeartbreakKick() {
			super("Heartbreak Kick", 110);
			stamina = 8;
			resourceCost = BREAK_COST;
			info = "15 Stride (only if it lands). 6-tick windup, a rising kick whose heels shoot up"
					+ " 3.5 blocks: 2.4 dmg, and they're lifted and held in the air 12 ticks. Whiff ="
					+ " 12 recovery";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (rt.resource < BREAK_COST) {
				rt.deny("Needs 15 Stride");
				BatchCUtil.refuse(rt, Slot.SPECIAL_2, 10);
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			rt.anim(3);
			rt.windup(6);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			if (t == 6) {
				rt.anim(12); // the kick
				// Takes only the first entity along rt.look() within 3.5. A teammate there counts
				// as a whiff, and the search does not continue past them.
				class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.5, 0.7);
				if (e == null || BatchCUtil.teammate(rt.p, e) || !rt.spendResource(BREAK_COST)) {
					kickSpike(rt, 3.5);
					rt.recover(12);
					return t < 12;
				}
				Hit h = Hit.of(rt.p, e, 2.4f).stun(14).push(0.2, 0.7).flags(1);
				h.origin = rt.p.method_19538();
				// lifted, not launched: the apex freeze IS the hold
				if (Combat.hit(BatchCUtil.safe(h)) && !h.blocked) {
					// The apex hold applies only when the hit lands unblocked.
					Status.of(e).suspendAtApex(rt.now(), 12, 8);
				}
				spike(rt, e.method_19538().method_1031(0, 1.0, 0));
				rt.soundAt(e.method_19538(), class_3417.field_15213, 1.0f, 0.9f);
			}
			// The action ends after tick 9; after a whiff, rt.recover(12) adds the recovery.
			return t < 10;
		}
	}

	/** Stilt Step — halves the next hit and springs you up and back out of reach. */
	static final class StiltStep extends Move {
		StiltStep() {
			super("Stilt Step", 110);
			info = "10-tick window: the next hit (not grabs, ultimates or damage over time) is halved"
					+ " with no knockback, and your heels shoot down and spring you up and back out of reach."
					+ " Whiff = 14 recovery";
		}

		@Override
		public boolean start(StandRuntime rt) {
			// Reset leaves flag false until onIncoming catches a hit inside the window.
			ActionData.reset(rt);
			State s = rt.st();
			// onIncoming accepts hits while rt.now() < stiltUntil, which here means the next 10
			// ticks.
			s.stiltUntil = rt.now() + 10;
			rt.anim(6);
			rt.sound(class_3417.field_14862.comp_349(), 0.6f, 1.8f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			// At tick 11, once the window has passed with no hit caught, whiff recovery of 14
			// applies.
			if (t == 11 && !d.flag) {
				rt.recover(14);
			}
			// Runs through tick 10; after a caught hit it lasts through tick 13, past the launch
			// that onIncoming schedules one tick after the hit.
			return t <= 10 || (d.flag && t < 14);
		}

		@Override
		public void end(StandRuntime rt, boolean interrupted) {
			// Zeroes the window however the action ends, whether interrupted or not.
			State s = rt.st();
			s.stiltUntil = 0;
		}
	}

	/** Heel Vault — digs the heels in and vaults: gap close / escape. */
	static final class HeelVault extends Move {
		HeelVault() {
			super("Heel Vault", 70);
			stamina = 10;
			info = "Your heels spear into the ground and vault you about 6 blocks forward and up";
		}

		@Override
		public boolean start(StandRuntime rt) {
			class_243 f = rt.flatLook();
			// the heel sticks in at your back, you come over the spear
			spike(rt, rt.p.method_19538().method_1019(f.method_1021(-1.2)).method_1031(0, -0.5, 0));
			rt.velocity(new class_243(f.field_1352 * 0.7, 0.55, f.field_1350 * 0.7));
			rt.anim(20);
			rt.sound(class_3417.field_14606.comp_349(), 0.8f, 1.5f);
			return false;
		}
	}

	/** Breaking Heart — the ultimate: five heel thrusts, then both heels impale. */
	static final class BreakingHeart extends Move {
		BreakingHeart() {
			super("Breaking Heart", 800);
			stamina = 10;
			resourceCost = ULT_COST;
			input = "";
			info = "60 Stride. 10-tick telegraph (WALKING HEART over you, HEARTBREAK over them) on the"
					+ " one you face within 5.5: five heel thrusts 3 ticks apart, 1.2 each, then both"
					+ " heels impale them - 3.5 dmg, lifted, 16 stun. 9.5 max; guard blocks each blow"
					+ " like any other, and stepping out of 6 blocks ends it. Nobody there: no Stride"
					+ " spent, 5 s cooldown";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			// Checks only whether the player can afford the move; ULT_COST is spent at the end of
			// the telegraph.
			if (rt.resource < ULT_COST) {
				rt.deny("Needs 60 Stride");
				BatchCUtil.refuse(rt, Slot.ULTIMATE, 20);
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			ActionData d = ActionData.reset(rt);
			d.target = BatchCUtil.findTarget(rt, 5.5, 30);
			// No target found: no Stride is spent, a 100-tick cooldown applies and 10 ticks of
			// recovery follow.
			if (d.target == null) {
				rt.deny("Nobody close enough");
				BatchCUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
				rt.recover(10);
				return false;
			}
			// The labels last ULT_WINDUP + 4 = 14 ticks over the target and 12 over the user, both
			// longer than the 10-tick windup.
			Tags.show(d.target, K_HEART, "HEARTBREAK!", 0xFFFF5A5A, ULT_WINDUP + 4);
			BatchCUtil.showOthers(rt.p, K_TELL, "WALKING HEART", 0xFFFF8AC8, ULT_WINDUP + 2);
			rt.anim(3);
			rt.windup(ULT_WINDUP);
			rt.sound(class_3417.field_21866.comp_349(), 1.0f, 0.8f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			class_1309 e = d.target;
			// Telegraph on ticks 0 to 9, with a gold ring on every other tick.
			if (t < ULT_WINDUP) {
				if (t % 2 == 0) {
					class_243 f = rt.p.method_19538();
					rt.level().method_14199(GOLD, f.field_1352, f.field_1351 + 0.1, f.field_1350, 3, 0.25, 0.02, 0.25, 0.0);
				}
				return true;
			}
			if (t == ULT_WINDUP) {
				// At tick 10 the target must still be live, within 6 and in line of sight.
				// Otherwise the move ends with a 100-tick cooldown and 12 recovery, and no Stride
				// is taken.
				if (!BatchCUtil.live(e) || e.method_5739(rt.p) > 6 || !Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) {
					BatchCUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
					rt.recover(12);
					return false;
				}
				if (!rt.spendResource(ULT_COST)) {
					return false;
				}
				rt.anim(23);
			}
			// k counts ticks after the windup. Thrusts land at k = 1, 4, 7, 10 and 13 (t = 11 to
			// 23), five in all. Spike height is 1.2 for odd k and 0.6 for even k, giving 1.2, 0.6,
			// 1.2, 0.6, 1.2.
			int k = t - ULT_WINDUP;
			if (k >= 1 && k <= 13 && (k - 1) % 3 == 0) {
				// a thrust every 3 ticks, the spike height alternating
				if (BatchCUtil.live(e) && e.method_5739(rt.p) <= 6) {
					// Flags 2113 = 2048 + 64 + 1 and, at the final impale, 65 = 64 + 1 both
					// include the 64 that onDealtHit tests.
					Hit h = Hit.of(rt.p, e, 1.2f).stun(6).flags(2113);
					h.origin = rt.p.method_19538();
					Combat.hit(h);
					spike(rt, e.method_19538().method_1031(0, 0.6 + (k % 2) * 0.6, 0));
					rt.soundAt(e.method_19538(), class_3417.field_15213, 0.8f, 1.4f + k * 0.03f);
				}
			}
			// The final impale comes at k = 17, four ticks after the last thrust; 5 × 1.2 + 3.5
			// gives the 9.5 maximum.
			if (k == 17) {
				rt.anim(12); // both heels through the chest
				if (BatchCUtil.live(e) && e.method_5739(rt.p) <= 6) {
					Hit h = Hit.of(rt.p, e, 3.5f).stun(16).push(0.3, 0.6).flags(65);
					h.origin = rt.p.method_19538();
					Combat.hit(BatchCUtil.safe(h));
					spike(rt, e.method_19538().method_1031(0, 1.0, 0));
					rt.soundAt(e.method_19538(), class_3417.field_15213, 1.4f, 0.6f);
					rt.level().method_14199(HEART, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 16, 0.3, 0.5, 0.3, 0.05);
				}
			}
			// The action stays active through k = 21, which is t = 31.
			return k < 22;
		}

		@Override
		public void end(StandRuntime rt, boolean interrupted) {
			// Clears both telegraph labels however the move ends, including the early returns; the
			// target label only when a target was stored.
			ActionData d = ActionData.of(rt);
			if (d.target != null) {
				Tags.clear(d.target, K_HEART);
			}
			if (!rt.p.method_14239()) {
				BatchCUtil.clearOthers(rt.p, K_TELL);
			}
		}
	}
}
