/*
 * A stand kit whose moves lay ginkgo-leaf paths, pull fighters along them and bill enemies who
 * slipped on them. Each runtime gets one State, which holds the live paths, a map from entity id
 * to the tick a bill closes, and the end tick of the guard window. tick runs pathTick every tick:
 * it expires paths, settles new ones and carries anyone on a pad, or an enemy on the line. The
 * helpers blocker, carry and slipped are shared. Leaf Path, Snatch, Step on the Path and Leaf Ride
 * move fighters through carry. Slips and Snatch open bills in State.rode, and Pay Up closes them.
 */
package com.beltania.kits.part8;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Strike;
import com.beltania.net.Tags;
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
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_3218;

import org.joml.Vector3f;

public class LesFeuilles extends StandKit {

	/**
	 * Colour int given to resourceColor for the Leaves meter; not decoded here.
	 */
	static final int GINKGO = 0xFFF2C230;

	/**
	 * Particle option passed to method_14199 for the larger bursts: a carry's landing, the guard
	 * and Pay Up.
	 */
	static final class_2390 LEAF = new class_2390(new Vector3f(0.95f, 0.76f, 0.19f), 1.0f);

	/**
	 * Lighter option for per-leaf trails, path pads and the guard start.
	 */
	static final class_2390 LEAF_SMALL = new class_2390(new Vector3f(0.98f, 0.85f, 0.35f), 0.6f);

	/** Rode the leaves: slipped and owes you a bill. */
	static final String K_RODE = "lf_rode";

	/** Leaves gathering under a target (Snatch, Shakedown Road). */
	static final String K_UNDER = "lf_under";

	/** A rider stopped at someone's feet, or a projectile stopped at yours. */
	static final String K_STOP = "lf_stop";

	/** Shakedown Road warning shown to everyone else. */
	static final String K_ROAD = "lf_road";

	/**
	 * Checked in canStart and spent in start only after every placement check passes. The playbook
	 * also demands 10 more than this before it lays a path.
	 */
	static final float PATH_COST = 15f;

	static final float SNATCH_COST = 20f;

	static final float ULT_COST = 60f;

	static final float TOLL = 15f;

	/**
	 * Ticks between laying a path and it settling. flutter progress is computed against it.
	 */
	static final int PATH_ARM = 10;

	/**
	 * Ticks a settled path lives. A path laid at tick N expires at N + 10 + 240 = N + 250.
	 */
	static final int PATH_LIFE = 240;

	/**
	 * Length of a bill. rode() is true only while the stored tick is still ahead of now.
	 */
	static final int RODE_TICKS = 120;

	/**
	 * Snatch tick on which the patch settles and the target is judged on or off it.
	 */
	static final int SNATCH_TELL = 10;

	/**
	 * Shakedown Road tick on which the carpet settles and the roster is taken.
	 */
	static final int ROAD_TELL = 16;

	/**
	 * Spacing between leaf props in lay. It is also how many blocks short of a blocker carry stops
	 * a rider.
	 */
	static final double PAD = 0.9;

	/**
	 * Longest path measured on dx/dz; a longer aim is pulled back to this length.
	 */
	static final double PATH_MAX = 10;

	/**
	 * Shortest allowed path; start refuses anything below it.
	 */
	static final double PATH_MIN = 3;

	/**
	 * Carpet radius for onCarpet and the ring of leaves in ShakedownRoad.start.
	 */
	static final double ROAD_RADIUS = 5;

	/**
	 * Horizontal radius around the target's starting spot that still counts as standing on the
	 * Snatch patch.
	 */
	static final double SNATCH_PATCH = 1.8;

	/**
	 * Largest sideways offset from a path's line that onLine and blocker still count as on it.
	 */
	static final double LINE_REACH = 0.7;

	static final float SLIP_DMG = 1.5f;

	static final int SLIP_STUN = 10;

	// ------------------------------------------------------------------
	// State
	// ------------------------------------------------------------------
	static final class Path {
		/**
		 * Pad positions as returned by standAt; `from` is the end nearest the caster when laid.
		 */
		final class_243 from, to;

		/**
		 * Props in the same order as `rest`: flutter moves leaves[i] toward rest[i], so both lists
		 * must grow together.
		 */
		final List<StandProjectileEntity> leaves;

		final List<class_243> rest;

		/**
		 * Absolute ticks: before armedAt the path only flutters; at or after until it is removed.
		 */
		final int armedAt, until;

		/** Entities already carried, or on the path when it settled; not carried again until they step off. */
		final Set<Integer> parked = new HashSet<>();

		/**
		 * Becomes true on the first settled tick, so the parking pass runs exactly once per path.
		 */
		boolean armed;

		Path(class_243 from, class_243 to, List<StandProjectileEntity> leaves,
				List<class_243> rest, int armedAt, int until) {
			this.from = from;
			this.to = to;
			this.leaves = leaves;
			this.rest = rest;
			this.armedAt = armedAt;
			this.until = until;
		}
	}

	/**
	 * One instance per runtime, made by newState; every helper reaches it by casting rt.st().
	 */
	static final class State {
		/**
		 * Oldest first. Leaf Path removes index 0 when a third path is laid, and pad() reads the
		 * last element.
		 */
		final List<Path> paths = new ArrayList<>();

		/** entity id -> tick the latest ride expires (the bill is open until then). */
		final Map<Integer, Integer> rode = new HashMap<>();

		/** Step on the Path readiness window. */
		int guardUntil;
	}

	public LesFeuilles() {
		super("les_feuilles", "Les Feuilles");

		rig = RigFamily.SWARM;
		grounded = true;
		swarmUnits = 5;
		palette = new int[] { 0xA8D84A, 0xF2C230, 0x3A3A2A, 0xFFE27A };

		resourceName = "Leaves";
		resourceColor = GINKGO;
		resourceHow =
				"Leaves fill as you fight: +4 for every flick or sweep that lands, +8 whenever an enemy rides your leaves, +15 when you make them pay. A path costs 15, Snatch 20, Shakedown Road 60.";

		role = "Trickster / path setplay";
		canonStats = "------";
		user = "No user (the leaves of Shakedown Road)";
		part = 8;
		plan =
				"Lay ginkgo-leaf paths that carry anyone touching an end to the other end, and any enemy who steps onto them to you - ride them yourself, bring enemies down them turned round and slipping, then make them pay for the ride.";

		set(Slot.JAB, new GinkgoFlick());
		set(Slot.HEAVY, new SlipSweep());
		set(Slot.SIGNATURE, new LeafPath());
		set(Slot.SPECIAL_1, new Snatch());
		set(Slot.SPECIAL_2, new PayUp());
		set(Slot.DEFENSIVE, new StepOnThePath());
		set(Slot.MOBILITY, new LeafRide());
		set(Slot.ULTIMATE, new ShakedownRoad());
	}

	/**
	 * The helpers cast rt.st() to State without checking, so they assume the runtime was built
	 * with this kit.
	 */
	@Override
	public Object newState() {
		return new State();
	}

	// ------------------------------------------------------------------
	// Shared engine
	// ------------------------------------------------------------------
	public static int paths(StandRuntime rt) {
		return ((State) rt.st()).paths.size();
	}

	/** A pad of the newest path, or null without paths. */
	public static class_243 pad(StandRuntime rt, boolean far) {
		// With no paths this returns null; callers must handle that.
		State s = (State) rt.st();
		if (s.paths.isEmpty()) return null;
		// Newest is the last element because paths are appended.
		Path p = s.paths.get(s.paths.size() - 1);
		return far ? p.to : p.from;
	}

	public static boolean rode(StandRuntime rt, class_1309 e) {
		// Looked up by method_5628. A stale entry still answers false here even before tick prunes
		// it.
		Integer until = ((State) rt.st()).rode.get(e.method_5628());
		return until != null && until > rt.now();
	}

	/**
	 * 0.81 is 0.9 squared, so a pad is a disc of radius 0.9 in dx/dz. dy may run from -0.6 to 1.5,
	 * allowing for a fighter slightly below or up to 1.5 above the pad.
	 */
	static boolean onPad(class_1309 e, class_243 pad) {
		double dx = e.method_23317() - pad.field_1352, dz = e.method_23321() - pad.field_1350;
		double dy = e.method_23318() - pad.field_1351;
		return dx * dx + dz * dz <= 0.81 && dy > -0.6 && dy < 1.5;
	}

	/** Standing along a path's line (between 12% and 88% of the leaves). */
	static boolean onLine(class_1309 e, Path p) {
		// Projects the fighter onto the segment to get t. Example: with from at 0 and to at 10 on
		// one axis, len2 is 100. A fighter at 5 gives t 0.5 and counts; at 1 it gives t 0.1 and is
		// rejected, leaving the ends to onPad.
		class_243 dir = p.to.method_1020(p.from);
		double len2 = dir.field_1352 * dir.field_1352 + dir.field_1350 * dir.field_1350;
		// Segments shorter than 0.5 in dx/dz have no line at all, which also keeps the division
		// away from zero.
		if (len2 < 0.25) return false;
		double t = ((e.method_23317() - p.from.field_1352) * dir.field_1352
				+ (e.method_23321() - p.from.field_1350) * dir.field_1350) / len2;
		if (t < 0.12 || t > 0.88) return false;
		double px = p.from.field_1352 + dir.field_1352 * t;
		double pz = p.from.field_1350 + dir.field_1350 * t;
		double off = Math.sqrt((e.method_23317() - px) * (e.method_23317() - px)
				+ (e.method_23321() - pz) * (e.method_23321() - pz));
		// The height check follows the segment's slope at t, so a path laid down a step still
		// finds fighters standing on it.
		return off <= LINE_REACH && Math.abs(e.method_23318()
				- (p.from.field_1351 + dir.field_1351 * t)) < 1.5;
	}

	/**
	 * The nearest fighter along the carry line before `to`. Returns the
	 * fraction along the line, or -1 for a clear carry.
	 */
	static double blocker(class_3218 level, class_1309 thrower, class_243 from,
			class_243 to, class_1309 rider, class_1309 skip, class_1309[] who) {
		// Uses the same projection and bounds as onLine, but over every nearby fighter, and keeps
		// the one nearest `from`.
		class_243 dir = to.method_1020(from);
		double len = Math.sqrt(dir.field_1352 * dir.field_1352 + dir.field_1350 * dir.field_1350);
		// Carries shorter than 0.5 are never blocked.
		if (len < 0.5) return -1;
		class_243 mid = from.method_35590(to, 0.5);
		double best = -1;
		// The sphere is centred on the midpoint, with half the length plus 1.5 as radius. This
		// covers the whole segment plus the allowed side and height margins.
		List<class_1309> near = new ArrayList<>(Hitbox.sphere(level, thrower,
				mid, len / 2 + 1.5));
		// The thrower is appended by hand unless method_7325 is true, so they can stop someone
		// else's carry too. Any duplicate entry is harmless because only the minimum t is kept.
		if (!thrower.method_7325()) near.add(thrower);
		for (class_1309 e : near) {
			// The rider never blocks itself. Snatch and the guard counter pass rt.p as `skip`, so
			// the caster does not stop a carry that ends in front of them.
			if (e == rider || e == skip) continue;
			if (!BatchGUtil.fighter(e)) continue;
			double t = ((e.method_23317() - from.field_1352) * dir.field_1352
					+ (e.method_23321() - from.field_1350) * dir.field_1350) / (len * len);
			if (t < 0.12 || t > 0.88) continue;
			double px = from.field_1352 + dir.field_1352 * t;
			double pz = from.field_1350 + dir.field_1350 * t;
			double off = Math.sqrt((e.method_23317() - px) * (e.method_23317() - px)
					+ (e.method_23321() - pz) * (e.method_23321() - pz));
			if (off > LINE_REACH || Math.abs(e.method_23318()
					- (from.field_1351 + dir.field_1351 * t)) > 1.5) continue;
			// Smallest t wins. who[0] is written only when best improves, so it names that nearest
			// fighter.
			if (best < 0 || t < best) {
				best = t;
				if (who != null) who[0] = e;
			}
		}
		return best;
	}

	/**
	 * Carry `e` from `from` to `to` along the path with a leaf trail; a fighter
	 * on the line stops the rider at their feet and both are told. Returns the
	 * landing feet, or null if the rider couldn't be placed.
	 */
	static class_243 carry(StandRuntime rt, class_1309 e, class_243 from,
			class_243 to, class_1309 still) {
		class_3218 level = rt.level();
		class_1309[] who = new class_1309[1];
		// carry always passes rt.p as the thrower, even when rt.p is the rider, as in Leaf Ride.
		double frac = blocker(level, rt.p, from, to, e, still, who);
		class_243 dest = to;
		if (frac >= 0) {
			double len = Math.sqrt((to.field_1352 - from.field_1352) * (to.field_1352 - from.field_1352)
					+ (to.field_1350 - from.field_1350) * (to.field_1350 - from.field_1350));
			// The pull-back is PAD blocks turned into a fraction, with the length floored at 1 and
			// the result clamped at 0. Example: length 10 and a blocker at 0.5 gives 0.5 - 0.09 =
			// 0.41, so the rider lands 4.1 blocks along, 0.9 short of the blocker.
			dest = from.method_35590(to, Math.max(0, frac - PAD / Math.max(1, len)));
		}
		class_243 feet = BatchGUtil.standAt(level, dest.method_1031(0, 0.3, 0));
		// If no standing spot is found, nothing moves and no trail, sound or tag is shown. Callers
		// treat null as a failed carry.
		if (feet == null) return null;
		// Remember the start before the teleport so the trail traces the carry.
		class_243 start = e.method_19538();
		BatchGUtil.teleport(e, feet);
		// About 2.5 particles per block with a minimum of 3 intervals. Example: a 6-block carry
		// gives 15 intervals and 16 puffs, because the loop includes both ends.
		int forms = Math.max(3, (int) (start.method_1022(feet) * 2.5));
		for (int i = 0; i <= forms; i++) {
			class_243 p = start.method_35590(feet, i / (double) forms);
			level.method_14199(LEAF_SMALL, p.field_1352, p.field_1351 + 0.3,
					p.field_1350, 1, 0.1, 0.05, 0.1, 0.02);
		}
		level.method_14199(LEAF, feet.field_1352, feet.field_1351 + 0.3,
				feet.field_1350, 10, 0.3, 0.2, 0.3, 0.03);
		rt.soundAt(start, net.minecraft.class_3417.field_28565, 1f, 1.6f);
		rt.soundAt(feet, net.minecraft.class_3417.field_28558, 1f, 1.3f);
		BatchGUtil.cue(e, 961, 8, 0, 0, -1);
		// Both tags appear only when blocker found someone, even if the pull-back clamped the
		// landing to the start.
		if (who[0] != null) {
			Tags.show(who[0], K_STOP, "STOPPED IT AT YOUR FEET", 0xFF7CFF7C, 20);
			Tags.show(e, K_STOP, "STOPPED ON THE PATH", 0xFFF0F0F0, 20);
		}
		return feet;
	}

	/** Slip a fighter on the leaves: turned round, mild hit, the resource feed,
	 *  the open bill. */
	static void slipped(StandRuntime rt, class_1309 e, float dmg, int stun) {
		State s = (State) rt.st();
		// Turns the fighter half a circle, so they arrive facing away.
		BatchGUtil.wrench(e, 180); // back turned
		Hit h = Hit.of(rt.p, e, dmg).stun(stun).flags(2048);
		h.origin = e.method_19538();
		Combat.hit(h);
		rt.addResource(8f);
		// put overwrites, so a second slip restarts the 120-tick window rather than stacking
		// bills.
		s.rode.put(e.method_5628(), rt.now() + RODE_TICKS);
		Tags.show(e, K_RODE, "RODE THE LEAVES - SLIPPED", 0xFFFFC94A, 30);
		// The prompt appears only when Pay Up is off cooldown, so it is not shown for a bill that
		// cannot be called yet.
		if (rt.cooldownLeft(Slot.SPECIAL_2) == 0) BatchGUtil.prompt(rt.p, 16, 40);
	}

	/** Lay a leaf path between two world points: fills `rest` with the resting
	 *  spots and returns the spawned leaf props. */
	static List<StandProjectileEntity> lay(StandRuntime rt, class_243 from,
			class_243 to, List<class_243> rest, int padForms) {
		List<StandProjectileEntity> leaves = new ArrayList<>();
		class_3218 level = rt.level();
		class_243 dir = to.method_1020(from);
		double len = Math.sqrt(dir.field_1352 * dir.field_1352 + dir.field_1350 * dir.field_1350);
		// n intervals give n + 1 props along the line. Example: length 10 gives ceil(10 / 0.9) =
		// 12, so 13 line props. With padForms 3 that is 19 props in all. Very short segments still
		// get at least 3 line props.
		int n = Math.max(2, (int) Math.ceil(len / PAD));
		// Seeded from the tick and the entity id, so the scatter is fixed for a given tick and
		// caster.
		Random r = new Random(rt.now() * 31L + rt.p.method_5628());
		for (int i = 0; i <= n; i++) {
			class_243 p = from.method_35590(to, i / (double) n);
			// Each line leaf is jittered by a Gaussian of spread 0.12 before snapping to the
			// floor.
			class_243 f = BatchGUtil.floor(level, p.method_1031(
					r.nextGaussian() * 0.12, 0.3, r.nextGaussian() * 0.12));
			rest.add(f.method_1031(0, 0.02, 0));
			// Spawned 1.2 above its rest spot, the same height flutter gives at progress 0, so the
			// first flutter call does not make the leaf jump.
			leaves.add(BatchGUtil.prop(rt, "lf_leaf", f.method_1031(0, 1.2, 0),
					r.nextFloat() * 360f, 1f));
		}
		for (class_243 pad : new class_243[] { from, to }) {
			for (int i = 0; i < padForms; i++) {
				// Evenly spaced round each pad, with the whole pattern turned by a random amount
				// below one radian.
				double ang = i * 2 * Math.PI / padForms + r.nextDouble();
				class_243 f = BatchGUtil.floor(level, pad.method_1031(
						Math.cos(ang) * 0.45, 0.3, Math.sin(ang) * 0.45));
				rest.add(f.method_1031(0, 0.04, 0));
				leaves.add(BatchGUtil.prop(rt, "lf_leaf", f.method_1031(0, 1.2, 0),
						r.nextFloat() * 360f, 1.1f));
			}
		}
		return leaves;
	}

	static void removePath(Path p) {
		for (StandProjectileEntity l : p.leaves) BatchGUtil.removeProp(l);
	}

	/** Settle / scatter the forms to a progress t in [0,1] (1 = fallen-flat). */
	static void flutter(List<StandProjectileEntity> leaves, List<class_243> rest,
			float t) {
		// Pairs leaves and rest by index and stops at the shorter list.
		for (int i = 0; i < leaves.size() && i < rest.size(); i++) {
			class_243 f = rest.get(i);
			// Lift and sway both shrink linearly to zero. Example: at t 0.5 the lift is 0.6 and
			// the sway is at most 0.125; at t 1 the leaf sits exactly on its rest spot. Sway moves
			// only the first coordinate.
			double lift = (1 - t) * 1.2;
			double sway = Math.sin(t * 9 + i) * 0.25 * (1 - t);
			BatchGUtil.moveProp(leaves.get(i), new class_243(
					f.field_1352 + sway, f.field_1351 + lift, f.field_1350));
		}
	}

	/** Per-tick path assessment: expire, then ride/carry/slip anyone on them. */
	static void pathTick(StandRuntime rt, State s, int now) {
		class_3218 level = rt.level();
		// Walks backwards so removing an expired path does not shift the ones still to visit.
		for (int i = s.paths.size() - 1; i >= 0; i--) {
			Path p = s.paths.get(i);
			if (now >= p.until) {
				removePath(p);
				s.paths.remove(i);
				continue;
			}
			if (now < p.armedAt) {
				// Progress runs from 0 at laying toward 0.9 on the last arming tick. Example: 4
				// ticks before armedAt gives 1 - 4/10 = 0.6.
				flutter(p.leaves, p.rest, 1 - (p.armedAt - now) / (float) PATH_ARM);
				continue;
			}
			// Settled: riders carried; anyone already on it = parked.
			class_243 mid = p.from.method_35590(p.to, 0.5);
			// Scan radius is half the path plus 2, enough to reach both pad discs and the line
			// margin.
			double scan = p.from.method_1022(p.to) / 2 + 2.0;
			List<class_1309> near = new ArrayList<>();
			for (class_1309 e : Hitbox.sphere(level, rt.p, mid, scan))
				if (BatchGUtil.fighter(e)) near.add(e);
			// rt.p is added by distance check, so the caster can ride their own pads. It is added
			// only when method_7325 is false.
			if (!rt.p.method_7325() && rt.p.method_5707(mid) < scan * scan) near.add(rt.p);
			// On the settling tick nobody is carried. Anyone already on a pad, or any enemy on the
			// line, is parked so the path does not fire under them.
			if (!p.armed) {
				// Anyone already on the path when it settles is parked, not carried.
				p.armed = true;
				flutter(p.leaves, p.rest, 1);
				for (class_1309 e : near) {
					if (onPad(e, p.from) || onPad(e, p.to)
							|| (BatchGUtil.enemy(rt.p, e) && onLine(e, p))) p.parked.add(e.method_5628());
				}
				continue;
			}
			// While rt.summoned is false, everyone touching the path keeps being parked, so
			// calling the stand back does not send them flying.
			if (!rt.summoned) {
				// Stand away: the leaves carry nobody, anyone on them is parked.
				for (class_1309 e : near)
					if (onPad(e, p.from) || onPad(e, p.to)
							|| (BatchGUtil.enemy(rt.p, e) && onLine(e, p))) p.parked.add(e.method_5628());
				continue;
			}
			for (class_1309 e : near) {
				boolean foe = BatchGUtil.enemy(rt.p, e);
				boolean onA = onPad(e, p.from), onB = onPad(e, p.to);
				// Only enemies are carried from between the ends.
				boolean line = foe && !onA && !onB && onLine(e, p);
				// A parked fighter stays parked until off both pads and the line. This stops a
				// rider who lands on the far pad from being carried straight back.
				if (p.parked.contains(e.method_5628())) {
					if (!(onA || onB || line)) p.parked.remove(e.method_5628());
					continue;
				}
				if (!(onA || onB || line)) continue;
				// From the line: to the end nearer you. From a pad: to the other end.
				class_243 dropAt = line ? (p.from.method_1025(rt.p.method_19538())
						<= p.to.method_1025(rt.p.method_19538()) ? p.from : p.to) : onA ? p.to : p.from;
				class_243 feet = carry(rt, e, e.method_19538(), dropAt, null);
				// Parks the fighter even when carry returned null, so a failed carry is not
				// retried every tick while they stand there.
				p.parked.add(e.method_5628());
				// Allies and rt.p are carried but never slipped.
				if (feet == null || !BatchGUtil.enemy(rt.p, e)) continue;
				// The slip is dealt as Leaf Path.
				Slot prev = rt.curSlot;
				StandRuntime prevRun = StandRuntime.running;
				rt.curSlot = Slot.SIGNATURE;
				StandRuntime.running = rt;
				try {
					slipped(rt, e, SLIP_DMG, 10);
				} finally {
					rt.curSlot = prev;
					StandRuntime.running = prevRun;
				}
			}
			// Every 20 ticks the pads shed a few small leaves so they stay visible.
			if (now % 20 == 0) {
				for (class_243 pad : new class_243[] { p.from, p.to })
					level.method_14199(LEAF_SMALL, pad.field_1352, pad.field_1351
						+ 0.15, pad.field_1350, 2, 0.3, 0.02, 0.3, 0.0);
			}
		}
	}

	static void clearPaths(State s) {
		for (Path p : s.paths) removePath(p);
		s.paths.clear();
	}

	// ------------------------------------------------------------------
	// Housekeeping
	// ------------------------------------------------------------------
	@Override
	public void tick(StandRuntime rt) {
		State s = (State) rt.st();
		int now = rt.now();

		pathTick(rt, s, now);

		// rode() already ignores stale entries, so this pruning every 20 ticks only keeps the map
		// from growing.
		if (now % 20 == 0) s.rode.values().removeIf(until -> until <= now);
	}

	@Override
	public void onDealtHit(StandRuntime rt, Hit hit) {
		// Leaves fill from landed melee hits.
		if (!hit.has(1) || hit.has(256) || hit.has(64)) return;
		rt.addResource(4f);
	}

	// ------------------------------------------------------------------
	// Step on the Path - the Leaves answer to melee
	// ------------------------------------------------------------------
	@Override
	public boolean onIncoming(StandRuntime rt, Hit hit) {
		State s = (State) rt.st();
		int now = rt.now();
		// The guard applies only while the running action is StepOnThePath and the window tick has
		// not passed. Hits with flags 32, 64 or 4096 go through untouched.
		if (!(rt.action instanceof StepOnThePath) || now >= s.guardUntil
				|| hit.has(32) || hit.has(64) || hit.has(4096))
			return false;
		// Clearing guardUntil means a second hit in the same window is not caught.
		s.guardUntil = 0; // one hit per window
		ActionData ad = ActionData.of(rt);
		// The flag tells StepOnThePath.tick the guard was used, which skips the whiff recovery and
		// extends the action.
		ad.flag = true;
		class_243 pp = rt.p.method_19538();
		rt.level().method_14199(LEAF, pp.field_1352, pp.field_1351 + 0.2,
				pp.field_1350, 14, 0.4, 0.05, 0.4, 0.02);
		// A hit with flag 2 and without flag 1 is treated as a projectile. Returning true cancels
		// it entirely.
		if (hit.has(2) && !hit.has(1)) {
			// Projectiles stop dead at your feet: the hit is cancelled.
			rt.sound(net.minecraft.class_3417.field_28567, 1.2f, 0.8f);
			Tags.show(rt.p, K_STOP, "STOPPED AT YOUR FEET", 0xFF7CFF7C, 20);
			return true;
		}
		// Every other caught hit is halved, whether or not a counter follows.
		hit.damage *= 0.5f;
		class_1309 atk = hit.attacker;
		// The counter fires only for a living attacker other than rt.p, on a flag-1 hit, from
		// within 5 blocks.
		if (atk != null && atk != rt.p && atk.method_5805() && hit.has(1)
				&& atk.method_5739(rt.p) < 5.0f) {
			// Runs one tick later, so the attacker is checked again for being alive before it is
			// moved.
			rt.schedule(1, () -> {
				if (!atk.method_5805()) return;
				class_243 dir = atk.method_19538().method_1020(rt.p.method_19538());
				class_243 flat = new class_243(dir.field_1352, 0, dir.field_1350);
				// If the attacker stands almost exactly above rt.p there is no usable offset, so
				// rt.p's flat look is used instead.
				if (flat.method_1027() < 1.0E-4) flat = rt.flatLook();
				// Aims 4 blocks further from rt.p along that flat direction, then lets
				// safeSlideTarget shorten it.
				class_243 dest = BatchGUtil.safeSlideTarget(atk, atk.method_19538()
						.method_1019(flat.method_1029().method_1021(4.0)));
				// Less than half a block of room means no carry and no slip.
				if (dest.method_1022(atk.method_19538()) < 0.5) return;
				// rt.p is the skip, so the guard user does not block the push. The slip deals 0
				// damage and 6 stun but still adds 8 Leaves and opens a bill.
				if (carry(rt, atk, atk.method_19538(), dest, rt.p) != null)
					slipped(rt, atk, 0f, 6);
			});
		}
		return false;
	}

	// ------------------------------------------------------------------
	// Removal
	// ------------------------------------------------------------------
	@Override
	public void onRemove(StandRuntime rt) {
		State s = (State) rt.st();
		// Tolerates a runtime whose state was never created.
		if (s == null) return;
		clearPaths(s);
		s.rode.clear();
		s.guardUntil = 0;
	}

	// ------------------------------------------------------------------
	// Playbook - the path setplayer
	// ------------------------------------------------------------------
	@Override
	public Playbook playbook() {
		// NPC weights: Pay Up is offered only when the target currently owes a bill. The ultimate
		// needs 60 Leaves and a stunned target or one below 0.6 health.
		return new Playbook(
				"Lay a leaf path where they're walking so they ride it turned round, snatch them off their feet into your flicks, bill every ride, and step on paths to stop what they send")
			.range(3.2).mobility(0.7f)
			.opt(Opt.tap(Slot.JAB).range(0, 3.4).weight(2f))
			.opt(Opt.hold(Slot.HEAVY, 12).range(0, 3.6).weight(3f).after(Slot.JAB, 14))
			.opt(Opt.tap(Slot.SPECIAL_1).range(4, 12).weight(4f)
				.when(ctx -> ctx.meter() >= SNATCH_COST).note("snatch"))
			.opt(Opt.tap(Slot.SPECIAL_2).range(0, 10).weight(6f)
				.when(ctx -> ctx.target != null && LesFeuilles.rode(ctx.rt, ctx.target)).note("pay up"))
			.opt(Opt.tap(Slot.DEFENSIVE).counter()
				.when(ctx -> ctx.incomingMelee() || ctx.incomingProjectile()))
			.opt(Opt.tap(Slot.MOBILITY).range(7, 14).gapClose())
			.opt(Opt.tap(Slot.MOBILITY).escape())
			.opt(Opt.tap(Slot.ULTIMATE).range(0, 4.5).weight(10f)
				.when(ctx -> ctx.meter() >= ULT_COST
					&& (ctx.targetStunned() || ctx.targetHp() < 0.6f)).note("shakedown road"))
			// At mid range with Leaves to spare, lay a path end between a
			// closing target and the bot.
			.custom(ctx -> {
				// Never lets the bot lay a third path, so it never replaces one of its own. It
				// keeps 10 Leaves spare and needs a target between 7 and 11 away and closing.
				State s = (State) ctx.st();
				if (s.paths.size() < 2 && ctx.ready(Slot.SIGNATURE)
						&& ctx.meter() >= PATH_COST + 10f && ctx.dist > 7.0
						&& ctx.dist < 11.0 && ctx.closing()) {
					ctx.tapAt(Slot.SIGNATURE, npcPathEnd(ctx.me.method_19538(),
							ctx.target.method_19538(), ctx.targetVel()));
					return true;
				}
				return false;
			});
	}

	/** NPC path end: a point from the target toward the bot, further ahead the
	 *  faster the target moves. */
	public static class_243 npcPathEnd(class_243 me, class_243 foe, class_243 tv) {
		// Points from the foe toward the bot, ignoring the middle coordinate.
		class_243 awayFromMe = new class_243(me.field_1352 - foe.field_1352, 0,
				me.field_1350 - foe.field_1350);
		double dist = awayFromMe.method_1033();
		// If the two stand on the same spot there is no direction, so the foe's own position is
		// returned.
		if (dist < 1.0E-4) return foe;
		double speed = Math.sqrt(tv.field_1352 * tv.field_1352 + tv.field_1350 * tv.field_1350);
		// About twelve ticks of their speed, at least 2.2, stopping 4.5 short of the bot.
		double run = Math.max(2.2, Math.min(speed * 12, dist - 4.5));
		return foe.method_1019(awayFromMe.method_1029().method_1021(run));
	}

	// ==================================================================
	// Moves
	// ==================================================================
	static final class GinkgoFlick extends ChainJab {
		GinkgoFlick() {
			// Three strikes of rising damage and stun; only the last uses a different sound and a
			// stronger push.
			super("Ginkgo Flick", 3, 5,
				Strike.of(1.6f).reach(3.5).radius(0.6).stun(6).push(0.3).sound(net.minecraft.class_3417.field_28567, 1.3f),
				Strike.of(1.7f).reach(3.5).radius(0.6).stun(7).push(0.3).sound(net.minecraft.class_3417.field_28567, 1.1f),
				Strike.of(2.1f).reach(3.5).radius(0.6).stun(10).push(0.7).sound(net.minecraft.class_3417.field_14706, 1.3f));
			info("3 flicks of edged leaves, 1.6 / 1.7 / 2.1 dmg, 3.5 reach (+4 Leaves a hit)");
		}
	}

	/** Slip Sweep: a charged low sweep; a full charge cracks guard. */
	static final class SlipSweep extends ChargedStrike {
		SlipSweep() {
			// The first strike is the partial charge. The second, for a full charge, adds more
			// stun, a push with a second component, and flag 8.
			super("Slip Sweep", 70, 14,
				Strike.of(3.0f).reach(3.6).radius(0.8).stun(10).push(0.4),
				Strike.of(4.4f).reach(3.6).radius(0.8).stun(16).push(0.6, 0.1).flags(8));
			stamina = 10;
			info = "Hold up to 14 ticks: a low sweep on slick leaves, 3 to 4.4 dmg, 3.6 reach (+4 Leaves); a full charge slips them for 16 stun and cracks guard";
		}
	}

	/** Leaf Path: a short-lived line of ginkgo leaves whose ends carry riders
	 *  to each other. */
	static final class LeafPath extends Move {
		LeafPath() {
			super("Leaf Path", 50);
			stamina = 5;
			resourceCost = PATH_COST;
			info =
					"15 Leaves. Leaves fall in a line from 1.5 blocks ahead of you to the floor you aim at (3 to 10 blocks; never with an end under someone) and settle in 10 ticks. For 12 s anyone stepping on either end is carried to the other end instantly, and an enemy who steps onto the leaves between the ends is carried to the end nearer you; an enemy carried slips (1.5 dmg, 10 stun), arrives turned round and owes you for the ride (+8 Leaves). Anyone standing on the path stops a rider at their feet. You ride it too. 2 paths at most (a third replaces the oldest). While your stand is away the leaves lie still and carry nobody";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			// The canStart check only denies the start. Leaves are actually spent in start after
			// the placement checks.
			if (rt.resource < PATH_COST) {
				rt.deny("Needs " + (int) PATH_COST + " Leaves");
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			State s = (State) rt.st();
			class_3218 level = rt.level();
			// The near end is 1.5 blocks ahead along the flat look, snapped to standing height.
			class_243 from = BatchGUtil.standAt(level, rt.p.method_19538()
					.method_1019(rt.flatLook().method_1021(1.5))
					.method_1031(0, 0.3, 0));
			// The aim range is PATH_MAX plus 1.5 because the path begins 1.5 ahead.
			class_243 aim = BatchGUtil.aimFloor(rt, PATH_MAX + 1.5, 8);
			class_243 to = aim == null ? null : BatchGUtil.standAt(level,
					aim.method_1031(0, 0.3, 0));
			if (to != null && from != null) {
				class_243 d = to.method_1020(from);
				double len = Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350);
				// The aim is off the caster's line, so from and to can still be over 10 apart.
				// `to` is rebuilt exactly 10 along the flat direction from `from`. That standAt
				// can return null, which is then reported as no floor.
				if (len > PATH_MAX) // too far: cap by sliding the END back along the line
					to = BatchGUtil.standAt(level, from.method_1019(new class_243(
							d.field_1352, 0, d.field_1350).method_1029().method_1021(PATH_MAX))
							.method_1031(0, 0.3, 0));
			}
			String why = null;
			// The checks run in order: floor, length, line of sight, then enemies near an end.
			// Only the first failure is reported.
			if (from == null || to == null) why = "No floor there for the leaves";
			else if (Math.hypot(to.field_1352 - from.field_1352, to.field_1350 - from.field_1350) < PATH_MIN)
				why = "Too short - aim further";
			else if (!Hitbox.los(level, from.method_1031(0, 0.6, 0), to.method_1031(0, 0.6, 0), rt.p))
				why = "Something's in the way";
			else {
				// Never lay an end under an enemy.
				for (class_1309 e : Hitbox.sphere(level, rt.p, from.method_35590(to, 0.5),
						from.method_1022(to) / 2 + 1.5)) {
					// An enemy within 1.3 of either end blocks laying. The loop does not stop
					// early, but any hit gives the same message.
					if (BatchGUtil.enemy(rt.p, e) && (e.method_19538().method_1022(from) < 1.3
							|| e.method_19538().method_1022(to) < 1.3)) why = "Can't lay an end under someone";
				}
			}
			if (why != null) {
				rt.deny(why);
				// Failed placement costs no Leaves, only a 10-tick cooldown.
				BatchGUtil.shortCooldown(rt, Slot.SIGNATURE, 10);
				return false;
			}
			if (!rt.spendResource(PATH_COST)) return false;
			// With two paths live, the oldest path's props are removed before adding the new one.
			if (s.paths.size() >= 2) removePath(s.paths.remove(0));
			List<class_243> rest = new ArrayList<>();
			List<StandProjectileEntity> leaves = lay(rt, from, to, rest, 3);
			s.paths.add(new Path(from, to, leaves, rest, rt.now() + PATH_ARM,
					rt.now() + PATH_ARM + PATH_LIFE));
			rt.anim(11);
			rt.soundAt(from.method_35590(to, 0.5), net.minecraft.class_3417.field_28566, 1.2f, 1);
			BatchGUtil.prompt(rt.p, 6, 40);
			// The move itself ends at once; the path lives on in State and is driven by pathTick.
			return false;
		}
	}

	/** Snatch: a leaf patch that gathers under ONE target and carries them to
	 *  1.5 ahead of you, back turned. */
	static final class Snatch extends Move {
		Snatch() {
			super("Snatch", 160);
			stamina = 8;
			resourceCost = SNATCH_COST;
			info =
					"20 Leaves. The fighter you face within 12: a patch of leaves (1.8 blocks round) gathers under their feet and runs back to you (10-tick tell, LEAVES UNDER YOU over them). Still on them when it settles: they're carried to 1.5 blocks in front of you, back turned, 2.5 dmg and 16 stun (+8 Leaves; the ride can be billed). Get out of the patch to dodge; anyone standing on the line stops them at their feet. Nobody in sight: no Leaves spent, 1.5 s cooldown";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (rt.resource < SNATCH_COST) {
				rt.deny("Needs " + (int) SNATCH_COST + " Leaves");
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			ActionData d = ActionData.reset(rt);
			// Target search within 12. The meaning of 30 is not stated here.
			class_1309 t = BatchGUtil.findTarget(rt, 12, 30);
			rt.anim(9);
			if (t == null) {
				// With nobody found, Leaves are not spent. The move recovers, sets a 30-tick
				// cooldown and stops.
				rt.recover(8);
				BatchGUtil.shortCooldown(rt, Slot.SPECIAL_1, 30);
				rt.deny("Nobody in sight to snatch");
				return false;
			}
			if (!rt.spendResource(SNATCH_COST)) return false;
			d.target = t;
			d.point = t.method_19538();
			class_243 dest = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.5));
			// d.dir holds the landing point here, not a direction.
			d.dir = dest; // carry destination
			// A leaf path from them to you, plus a ring of 8 leaves round their feet.
			List<class_243> rest = new ArrayList<>();
			// The leaf line runs from the target to the landing spot with 4 props per end. The
			// ring that follows appends to the same two lists, keeping them index-aligned.
			List<StandProjectileEntity> leaves = lay(rt, d.point, dest, rest, 4);
			for (int i = 0; i < 8; i++) {
				double ang = i * Math.PI / 4;
				class_243 f = BatchGUtil.floor(rt.level(), d.point.method_1031(
						Math.cos(ang) * 1.5, 0.3, Math.sin(ang) * 1.5));
				rest.add(f.method_1031(0, 0.04, 0));
				leaves.add(BatchGUtil.prop(rt, "lf_leaf", f.method_1031(0, 1.2, 0),
						(float) Math.toDegrees(ang), 1f));
			}
			d.obj = new Object[] { leaves, rest };
			Tags.show(t, K_UNDER, "LEAVES UNDER YOU - STEP OFF", 0xFFFF5A5A, 12);
			BatchGUtil.prompt(t, 7, 12);
			rt.soundAt(d.point, net.minecraft.class_3417.field_28566, 1.2f, 1.3f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			// Once cleanup has cleared d.obj, the next call returns false and the action ends. In
			// practice it stops after tick 10, not at the t < 14 limit.
			if (!(d.obj instanceof Object[] pair)) return false;
			List<StandProjectileEntity> leaves = (List<StandProjectileEntity>) pair[0];
			List<class_243> rest = (List<class_243>) pair[1];
			if (t <= SNATCH_TELL) flutter(leaves, rest, t / (float) SNATCH_TELL);
			if (t == SNATCH_TELL) {
				class_1309 ty = d.target;
				boolean off = true;
				// The target is judged against its starting spot d.point, not its current pad.
				// Stepping 1.8 away horizontally, or outside the -0.6 to 1.5 height band, dodges
				// the snatch.
				if (BatchGUtil.live(ty) && ty.method_37908() == rt.level()) {
					double dy = ty.method_23318() - d.point.field_1351;
					if (dy > -0.6 && dy < 1.5 && Math.hypot(ty.method_23317() - d.point.field_1352,
							ty.method_23321() - d.point.field_1350) <= SNATCH_PATCH) {
						off = false;
						// rt.p is skipped as a blocker because the landing spot sits in front of
						// rt.p.
						class_243 feet = carry(rt, ty, ty.method_19538(), d.dir, rt.p);
						if (feet != null) {
							// Back turned to you.
							class_243 look = feet.method_1020(rt.p.method_19538());
							// Points the target along the line from rt.p to the landing spot, so
							// its back is to rt.p. wrench gets the wrapped gap between that facing
							// and its current one.
							float want = (float) Math.toDegrees(Math.atan2(-look.field_1352, look.field_1350));
							BatchGUtil.wrench(ty, net.minecraft.class_3532.method_15393(
								want - ty.method_36454()));
							// This repeats slipped's bill with its own numbers: 2.5 damage, 16
							// stun, +8 Leaves and a fresh 120-tick bill.
							Hit h = Hit.of(rt.p, ty, 2.5f).stun(16).flags(2048);
							h.origin = rt.p.method_19538();
							Combat.hit(h);
							rt.addResource(8f);
							((State) rt.st()).rode.put(ty.method_5628(), rt.now() + RODE_TICKS);
							Tags.show(ty, K_RODE, "SNATCHED - RODE THE LEAVES", 0xFFFFC94A, 30);
							if (rt.cooldownLeft(Slot.SPECIAL_2) == 0) BatchGUtil.prompt(rt.p, 16, 40);
						}
					}
				}
				if (off) {
					if (ty != null && ty.method_5805()) Tags.show(ty, K_UNDER, "STEPPED OFF", 0xFF7CFF7C, 16);
				}
				// Props are removed as soon as the snatch resolves, hit or dodged.
				cleanup(d);
			}
			return t < SNATCH_TELL + 4;
		}

		/**
		 * Nulling d.obj makes a second call harmless. end calls this too, so an interrupted snatch
		 * still removes its props.
		 */
		static void cleanup(ActionData d) {
			if (d.obj instanceof Object[] pair) {
				for (StandProjectileEntity l : (List<StandProjectileEntity>) pair[0])
					BatchGUtil.removeProp(l);
				d.obj = null;
			}
		}

		@Override
		public void end(StandRuntime rt, boolean interrupted) {
			ActionData d = ActionData.of(rt);
			cleanup(d);
			if (interrupted && d.target != null && d.target.method_5805()) Tags.clear(d.target, K_UNDER);
		}
	}

	/** Pay Up: the bill for a ride, called in (free). */
	static final class PayUp extends Move {
		PayUp() {
			super("Pay Up", 200);
			stamina = 4;
			info =
					"Free. The nearest fighter in sight within 10 who rode your leaves in the last 6 s pays for it: 1.5 dmg, 15 of their stand's meter is taken (what they have, up to 15) and you gain 15 Leaves. One bill per ride. Nobody owes you: 1 s cooldown";
		}

		@Override
		public boolean start(StandRuntime rt) {
			State s = (State) rt.st();
			rt.anim(11);
			class_1309 best = null;
			// Candidates are enemies within 10 who owe a bill and can be seen from eye point to
			// eye point; the nearest is chosen.
			for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 10)) {
				if (!BatchGUtil.enemy(rt.p, e) || !rode(rt, e)) continue;
				if (!Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) continue;
				if (best == null || e.method_5739(rt.p) < best.method_5739(rt.p)) best = e;
			}
			if (best == null) {
				BatchGUtil.shortCooldown(rt, Slot.SPECIAL_2, 20);
				rt.deny("Nobody owes you for a ride");
				return false;
			}
			// The bill is removed before anything else, so each ride can be billed once.
			s.rode.remove(best.method_5628());
			Hit h = Hit.of(rt.p, best, 1.5f).stun(4).flags(2176);
			h.origin = rt.p.method_19538();
			Combat.hit(h);
			StandRuntime theirs = StandManager.get(best);
			int paid = 0;
			if (theirs != null) {
				// Takes the victim's meter clamped to 0 to 15, rounded. Example: 40 gives 15 and 6
				// gives 6. A victim with no runtime pays 0.
				paid = Math.round(Math.min(15f, Math.max(0, theirs.resource)));
				theirs.resource -= paid;
			}
			// The caster gains 15 whatever was taken.
			rt.addResource(15f);
			Tags.show(best, K_RODE, paid > 0 ? "PAID UP -" + paid : "PAID UP", 0xFFFFC94A, 30);
			BatchGUtil.prompt(best, 8, 30);
			rt.level().method_14199(LEAF, best.method_23317(),
				best.method_23318() + 1.2, best.method_23321(),
				12, 0.3, 0.3, 0.3, 0.05);
			rt.soundAt(best.method_19538(), net.minecraft.class_3417.field_15197, 1f, 0.7f);
			return false;
		}
	}

	/** Step on the Path: a short guard window that stops projectiles and sends
	 *  melee attackers back down a leaf path. */
	static final class StepOnThePath extends Move {
		StepOnThePath() {
			super("Step on the Path", 110);
			info =
					"10-tick window: the next projectile stops dead at your feet (no damage); the next melee hit is halved and the attacker (within 5) is carried 4 blocks back down a leaf path, slipping and turned round (the ride can be billed). Not binds, ultimates or damage over time. Whiff = 14 recovery";
		}

		@Override
		public boolean start(StandRuntime rt) {
			ActionData.reset(rt);
			((State) rt.st()).guardUntil = rt.now() + 10;
			rt.anim(6);
			class_243 pp = rt.p.method_19538();
			rt.level().method_14199(LEAF_SMALL, pp.field_1352, pp.field_1351 + 0.1,
				pp.field_1350, 10, 0.5, 0.02, 0.5, 0.0);
			rt.sound(net.minecraft.class_3417.field_28559, 1f, 1.2f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			// If no hit was caught by tick 11, the move adds 14 ticks of recovery.
			if (t == 11 && !d.flag) rt.recover(14);
			// It runs through tick 10, or to tick 12 when the guard fired.
			return t <= 10 || (d.flag && t < 13);
		}

		@Override
		public void end(StandRuntime rt, boolean interrupted) {
			((State) rt.st()).guardUntil = 0;
		}
	}

	/** Leaf Ride: an instant carry up to 6 blocks the way you're moving. */
	static final class LeafRide extends Move {
		LeafRide() {
			super("Leaf Ride", 80);
			stamina = 10;
			info =
					"A path flashes under you and carries you up to 6 blocks the way you're moving (forward if standing still) in an instant; walls, drops and anyone standing in the way stop you short";
		}

		@Override
		public boolean start(StandRuntime rt) {
			// The move direction is flattened. Anything of squared length 0.001 or less, including
			// the null fallback, uses the flat look instead.
			class_243 dir = rt.moveVec == null ? class_243.field_1353
					: new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
			if (dir.method_1027() > 0.001) dir = dir.method_1029();
			else dir = rt.flatLook();
			// safeSlideTarget shortens the 6-block slide; walls and drops are handled there, not
			// here.
			class_243 dest = BatchGUtil.safeSlideTarget(rt.p,
					rt.p.method_19538().method_1019(dir.method_1021(6)));
			rt.anim(20);
			if (dest.method_1022(rt.p.method_19538()) < 0.6) {
				rt.deny("No room to ride");
				BatchGUtil.shortCooldown(rt, Slot.MOBILITY, 10);
				return false;
			}
			// The caster is both thrower and rider, so they are excluded from blockers. If no
			// standing spot is found, nothing moves.
			carry(rt, rt.p, rt.p.method_19538(), dest, null);
			return false;
		}
	}

	/** Shakedown Road: the ultimate - a leaf carpet that carries everyone caught
	 *  on it back and forth, then drops them at your feet. */
	static final class ShakedownRoad extends Move {
		ShakedownRoad() {
			super("Shakedown Road", 800);
			stamina = 10;
			resourceCost = ULT_COST;
			info =
					"60 Leaves, paid only if someone is caught. Leaves carpet 5 blocks round you for 16 ticks (SHAKEDOWN ROAD over you). Every enemy still on them is then carried across the carpet and back 3 times (2 dmg, turned round each time) and dropped at your feet (3 dmg, 14 stun): 9 max. Get off the leaves to dodge. Nobody on them: no Leaves spent, 5 s cooldown";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			// Only checked here; the 60 Leaves are spent at tick 16, and only if someone is
			// caught.
			if (rt.resource < ULT_COST) {
				rt.deny("Needs " + (int) ULT_COST + " Leaves");
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			ActionData d = ActionData.reset(rt);
			d.point = rt.p.method_19538();
			class_3218 level = rt.level();
			List<StandProjectileEntity> leaves = new ArrayList<>();
			List<class_243> rest = new ArrayList<>();
			// Seeded from the tick and the entity id, like lay, so the layout is fixed for a given
			// tick and caster.
			Random r = new Random(rt.now() * 17L + rt.p.method_5628());
			// The road: an outer ring to mark its rim + scatter across the area.
			for (int i = 0; i < 28; i++) {
				double ang = r.nextDouble() * Math.PI * 2;
				// The first 16 leaves form the rim at radius 4.8. The other 12 scatter inside 4.5,
				// and the square root spreads them evenly by area.
				double rad = i < 16 ? ROAD_RADIUS - 0.2 : Math.sqrt(r.nextDouble()) * (ROAD_RADIUS - 0.5);
				// A random angle is drawn for every leaf to keep the random sequence the same, but
				// rim leaves replace it with an even spacing.
				if (i < 16) ang = i * 2 * Math.PI / 16;
				class_243 f = BatchGUtil.floor(level, d.point.method_1031(
						Math.cos(ang) * rad, 0.4, Math.sin(ang) * rad));
				rest.add(f.method_1031(0, 0.03, 0));
				leaves.add(BatchGUtil.prop(rt, "lf_leaf", f.method_1031(0, 1.4, 0),
						r.nextFloat() * 360f, 1.2f));
			}
			d.obj = new Object[] { leaves, rest };
			rt.anim(7);
			BatchGUtil.showOthers(rt.p, K_ROAD, "SHAKEDOWN ROAD - GET OFF THE LEAVES",
				0xFFFF5A5A, 18);
			rt.soundAt(d.point, net.minecraft.class_3417.field_28566, 1.6f, 0.8f);
			return true;
		}

		static List<class_1309> onCarpet(StandRuntime rt, class_243 c) {
			List<class_1309> out = new ArrayList<>();
			// Keeps enemies within 5 of the centre in dx/dz and within 2 in height; the sphere is
			// 1 wider only to gather candidates.
			for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, ROAD_RADIUS + 1.0)) {
				if (!BatchGUtil.enemy(rt.p, e)) continue;
				double dx = e.method_23317() - c.field_1352, dz = e.method_23321() - c.field_1350;
				if (dx * dx + dz * dz <= ROAD_RADIUS * ROAD_RADIUS
						&& Math.abs(e.method_23318() - c.field_1351) < 2) out.add(e);
			}
			return out;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			class_243 c = d.point;
			if (c == null || !(d.obj instanceof Object[] pair)) return false;
			List<StandProjectileEntity> leaves = (List<StandProjectileEntity>) pair[0];
			class_3218 level = rt.level();
			// While the carpet settles, enemies on it are re-warned on ticks 1, 5, 9 and 13.
			if (t <= ROAD_TELL) {
				flutter(leaves, (List<class_243>) pair[1], t / (float) ROAD_TELL);
				// Keep warning everyone on the carpet.
				if (t % 4 == 1)
					for (class_1309 e : onCarpet(rt, c)) {
						Tags.show(e, K_UNDER, "LEAVES UNDER YOU - GET OFF", 0xFFFF5A5A, 6);
						BatchGUtil.prompt(e, 7, 6);
					}
			}
			if (t == ROAD_TELL) {
				List<class_1309> on = onCarpet(rt, c);
				// With nobody on the carpet, or if spending fails, the ultimate costs no Leaves
				// and takes a 100-tick cooldown.
				if (on.isEmpty() || !rt.spendResource(ULT_COST)) {
					BatchGUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
					rt.deny("Nobody on the leaves");
					return false;
				}
				// The roster is fixed here, so only those on the carpet at tick 16 are shaken,
				// even if they later leave it.
				d.hitIds.clear();
				for (class_1309 e : on) d.hitIds.add(e.method_5628());
			}
			// Three slides across the carpet, then the drop in front of you.
			if (t > ROAD_TELL && (t - ROAD_TELL) % 5 == 0 && t <= ROAD_TELL + 20) {
				boolean drop = t == ROAD_TELL + 20;
				// Roster members who have moved beyond 9 from the centre are not found, so they
				// take no slide or hit.
				for (class_1309 e : Hitbox.sphere(level, rt.p, c, ROAD_RADIUS + 4)) {
					if (!d.hitIds.contains(e.method_5628()) || !BatchGUtil.live(e)) continue;
					class_243 dest;
					if (drop) dest = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.5));
					else {
						// mirror them across the centre of the carpet
						class_243 near = e.method_19538().method_1020(c);
						class_243 flat = new class_243(near.field_1352, 0, near.field_1350);
						if (flat.method_1027() < 0.25) flat = rt.flatLook();
						// The slide distance is clamped to 2 to 4.2, then the target is placed on
						// the opposite side. Example: 3 blocks out on one side lands 3 blocks out
						// on the other; 1 block out lands 2 across.
						double sag = Math.max(2, Math.min(ROAD_RADIUS - 0.8, flat.method_1033()));
						dest = c.method_1020(flat.method_1029().method_1021(sag));
					}
					class_243 feet = BatchGUtil.standAt(level, dest.method_1031(0, 0.3, 0));
					// Without line of sight from the current spot, the teleport is skipped but the
					// hit still lands.
					if (feet != null && !Hitbox.los(level, e.method_19538().method_1031(0, 0.6, 0),
							feet.method_1031(0, 0.6, 0), rt.p)) feet = null;
					class_243 prev = e.method_19538();
					if (feet != null) {
						BatchGUtil.teleport(e, feet);
						int forms = Math.max(3, (int) (prev.method_1022(feet) * 2.5));
						for (int i = 0; i <= forms; i++) {
							class_243 p = prev.method_35590(feet, i / (double) forms);
							level.method_14199(LEAF_SMALL, p.field_1352, p.field_1351 + 0.3,
								p.field_1350, 1, 0.1, 0.05, 0.1, 0.02);
						}
						BatchGUtil.cue(e, 961, 6, 0, 0, -1);
						if (!drop) BatchGUtil.wrench(e, 180); // back turned each slide
					}
					Hit h = Hit.of(rt.p, e, drop ? 3f : 2f).stun(drop ? 14 : 6)
							.flags(2112);
					h.origin = c;
					Combat.hit(h);
				}
				rt.soundAt(c, net.minecraft.class_3417.field_28565, 1.4f, 1.4f + (t % 3) * 0.1f);
			}
			// It keeps running two ticks past the drop at 36 and ends on tick 38.
			return t < ROAD_TELL + 22;
		}

		@Override
		public void end(StandRuntime rt, boolean interrupted) {
			ActionData d = ActionData.of(rt);
			if (d.obj instanceof Object[] pair) {
				for (StandProjectileEntity l : (List<StandProjectileEntity>) pair[0])
					BatchGUtil.removeProp(l);
				d.obj = null;
			}
			// An empty text with zero time clears the warning shown to others, whether the road
			// finished or was cut short.
			BatchGUtil.showOthers(rt.p, K_ROAD, "", 0, 0);
		}
	}
}
