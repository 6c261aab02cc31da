/*
 * Defines a Stand kit that builds up per-target cold on three body parts (legs, arms, core) and
 * turns it into slowing, softer enemy hits, stamina drain and a timed faint. Every cold source
 * goes through chill, which records stacks in the shared State map, grants the user Warmth and
 * starts a faint countdown once the core reaches 3. Each server tick, tick() walks that map to
 * resolve faints, thaw stacks, apply slow and stamina drain and drop empty entries, then runs the
 * placed Rod School nests. The move classes mostly only aim and land hits before handing results
 * to chill. Hypothermia and Rod School spend the Warmth that chill produces, and the bot playbook
 * aims by height to pick the part.
 */
package com.beltania.kits.part6;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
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
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_5134;

import org.joml.Vector3f;

/**
 * SKY HIGH
 *
 * The Rods go through precisely the part of the body you aim for: cold LEGS slow, cold ARMS weaken,
 * and 3 cold on the CORE makes them faint unless they warm up. Cold piles up to 3 stacks a part.
 */
public class SkyHigh extends StandKit {
	public SkyHigh() {
		super("sky_high", "Sky High");
		// Seven swarm units drawn at 0.8 scale; these fields only configure the rig the base kit
		// renders.
		rig = RigFamily.SWARM; swarmUnits = 7; modelScale = 0.8f;
		palette = new int[]{0xD8E4EE, 0x6A7C8C, 0x7FD4FF, 0xF4FBFF};
		resourceName = "Warmth"; resourceColor = 0xFFFF9A4A;
		// The Warmth amounts in this text are matched by rt.addResource(3 * added) in chill, the
		// +8 on a faint in tick, the +10 in Heat Siphon and the 15 and 60 spend checks.
		resourceHow = "Warmth is the heat your Rods steal: +3 for every stack of cold they put on someone, +8 when someone faints, +10 from Heat Siphon. Rod School costs 15, Hypothermia 60."; role = "Attrition / precision debuffer"; canonStats = "------"; user = "Rikiel"; part = 6;
		plan = "Send Rods through the part of the body you aim at - legs slow, arms weaken, core faints - and keep them cold until they collapse, while warmth is their only cure.";

		set(Slot.JAB, new ChainJab("Rod Dart", 3, 5,
			Strike.of(1.2f).reach(4).radius(0.45).stun(5).push(0.2).flags(2).sound(class_3417.field_14869, 1.8f),
			Strike.of(1.5f).reach(4).radius(0.45).stun(8).push(0.4).flags(2).sound(class_3417.field_14869, 1.4f))
			.info("2 rod darts, 4 blocks: 1.2 + 1.5 dmg; the second, if it isn't guarded, chills the part you aimed at by 1"));
		set(Slot.HEAVY, new HeatSiphon());
		set(Slot.SIGNATURE, new RodStream());
		set(Slot.SPECIAL_1, new RodSchool());
		set(Slot.SPECIAL_2, new BodyHeat());
		set(Slot.DEFENSIVE, new ColdShoulder());
		set(Slot.MOBILITY, new Updraft());
		set(Slot.ULTIMATE, new Hypothermia());
	}

	/**
	 * Attribute-modifier id for the legs slow, so tick can overwrite it in place and clearCold can
	 * remove exactly this modifier.
	 */
	static final class_2960 LEGS_SLOW = BatchEUtil.id("sky_high_legs");
	/**
	 * Tag keys for the cold readout, the faint or incoming-ultimate call-outs, and the one-off
	 * result banners.
	 */
	static final String K_COLD = "sky_cold", K_CALL = "sky_call", K_RES = "sky_res";
	static final class_2390 SHIMMER = new class_2390(new Vector3f(0.82f, 0.92f, 1.0f), 0.7f);
	/**
	 * Indexes into Cold.stacks and PART; partAimed returns these same values.
	 */
	static final int LEGS = 0, ARMS = 1, CORE = 2;
	/**
	 * At 3 legs stacks the slow is -0.21, and each arms stack cuts an attacker's damage on you by
	 * 5%, so 3 stacks give ×0.85.
	 */
	static final double LEGS_SLOW_PER = 0.07; static final float ARMS_SOFT_PER = 0.05f; static final int LEGS_THAW = 50; // every 2.5 s one point warms out
	static final String[] PART = {"LEGS","ARMS","CORE"};
	/**
	 * All three values are in ticks (20 per second): a 10-tick warning, a 12-tick stun, then 120
	 * ticks during which the core caps at 2.
	 */
	static final int FAINT_WARN = 10, FAINT_STUN = 12, FAINT_IMMUNE = 120; // 0.5 s warning; 0.6 s lying there; then can't faint again for 6 s

	static final class Cold {
		final int[] stacks = new int[3]; // per part
		/**
		 * decayAt is shared by ARMS and CORE, while legsAt times LEGS alone. faintAt of -1 means
		 * no faint is pending, and immuneUntil is the tick after which the core may reach 3 again.
		 */
		int decayAt, legsAt, faintAt = -1, immuneUntil;
	}
	/**
	 * c is the nest centre on the floor. armAt ends the gathering phase, until is its expiry, and
	 * nextBite holds off repeat bites.
	 */
	static final class Nest { class_243 c; int armAt, until, nextBite; } // one Rod School on the ground
	static final class State {
		/**
		 * Keyed by the chilled entity; entries are added by chill and removed only by tick or
		 * onRemove.
		 */
		final Map<class_1309, Cold> cold = new HashMap<>();
		final List<Nest> nests = new ArrayList<>();
		/**
		 * A tick number rather than a flag; onIncoming zeroes it on the first absorbed hit, so
		 * only one hit is ever softened.
		 */
		int touchUntil; // Cold Shoulder open
	}
	@Override public Object newState() { return new State(); }

	/**
	 * Public read-only views of the stack counts, each returning 0 for anyone never chilled.
	 */
	public static int legsCold(StandRuntime rt, class_1309 e) { return stacks(rt, e, LEGS); }
	public static int armsCold(StandRuntime rt, class_1309 e) { return stacks(rt, e, ARMS); }
	public static int coreCold(StandRuntime rt, class_1309 e) { return stacks(rt, e, CORE); }

	/** Which part the aim ray points at: 0 = legs, 1 = arms, 2 = core, by the height where it passes closest to their center. */
	static int partAimed(class_1309 e, class_243 from, class_243 dir) {
		// Projects the box centre onto the aim ray to find the ray point closest to the target,
		// then maps that point's height to a part.
		class_238 b = e.method_5829();
		class_243 c = b.method_1005(), d = dir.method_1029();
		// Clamping t at 0 keeps the point at the ray origin when the target sits behind it, rather
		// than extrapolating backwards.
		double t = Math.max(0, c.method_1020(from).method_1026(d)); // the closest the ray passes to their center
		class_243 p = from.method_1019(d.method_1021(t));
		// The result is a fraction of the box height, and the 0.1 floor avoids dividing by a zero
		// height. For a 1.8-high box, a point 0.5 up gives f ≈ 0.28 (LEGS), 1.0 up gives 0.56
		// (ARMS) and 1.6 up gives 0.89 (CORE).
		double f = (p.field_1351 - b.field_1322) / Math.max(0.1, b.method_17940());
		return f < 0.42 ? LEGS : (f > 0.8 ? CORE : ARMS);
	}
	/**
	 * Aims from the user's eye position along the current look.
	 */
	static int partAimed(StandRuntime rt, class_1309 e) { return partAimed(e, rt.p.method_33571(), rt.look()); }

	static Cold coldOf(StandRuntime rt, class_1309 e) { return ((State) rt.st()).cold.get(e); }
	static int stacks(StandRuntime rt, class_1309 e, int part) { Cold c = coldOf(rt, e); return c == null ? 0 : c.stacks[part]; }

	/** Put {@code n} cold points on one part. Respects the immunity window and the pile cap (CORE caps 2 after a faint). */
	static void chill(StandRuntime rt, class_1309 e, int part, int n) {
		// Non-foes are ignored entirely, so no entry is created for allies or for the user.
		if (!BatchEUtil.foe(rt.p, e) || n <= 0) return;
		State s = (State) rt.st(); int now = rt.now();
		Cold c = s.cold.computeIfAbsent(e, k -> new Cold());
		// A warm target turns a 1-point chill into 0. Processing still continues, so the timers
		// below are refreshed and the label is redrawn even though nothing is added.
		if (BatchEUtil.warm(e, now)) n = Math.max(0, n - 1); // warmth takes one point off
		// While immune after a faint the core caps at 2, which keeps the faint condition below (3
		// or more) from being met again. Example: 2 core stacks plus n=3 during immunity gives
		// added=0.
		int cap = (part == CORE && now < c.immuneUntil) ? 2 : 3;
		// Only the stacks actually added count for Warmth and particles. For example, 2 stacks
		// plus n=3 with cap 3 gives added=1 and +3 Warmth.
		int before = c.stacks[part]; c.stacks[part] = Math.min(cap, c.stacks[part] + n); int added = c.stacks[part] - before;
		// legs thaw first out and quickly; the others only thaw once nothing new lands on them for 4 s
		if (part == LEGS) { if (before == 0) c.legsAt = now + LEGS_THAW; } else c.decayAt = now + 80;
		// The legs timer starts only when legs go from 0, so repeated leg chills don't delay the
		// 50-tick thaw. Any arms or core chill pushes the shared decayAt 80 ticks out, even when
		// nothing was added.
		if (added > 0) {
			rt.addResource(3 * added); // warmth for you: cold you made is heat stolen
			// Height fractions 0.2, 0.6 and 0.9 put the frost particles at the struck part,
			// matching the ranges partAimed uses.
			double y = e.method_23318() + e.method_17682() * (part == LEGS ? 0.2 : part == ARMS ? 0.6 : 0.9);
			rt.level().method_14199(class_2398.field_28013, e.method_23317(), y, e.method_23321(), 6 * added, 0.25, 0.15, 0.25, 0.01);
			rt.soundAt(e.method_19538(), class_3417.field_27853, 0.5f, 1.4f);
		}
		// collapse: only CORE faints you (the head is where 3 cold puts them down for a moment)
		if (part == CORE && c.stacks[CORE] >= 3 && c.faintAt < 0) {
			// The faintAt < 0 guard means further core chills during the warning never restart the
			// countdown; tick resolves it.
			c.faintAt = now + FAINT_WARN;
			Tags.show(e, K_CALL, "FAINTING " + BatchEUtil.secs(FAINT_WARN) + " - WARM UP", 0xFF7CC8FF, 10);
			BatchEUtil.cueTo(e, 644, 22, 3, 0, rt.p.method_5628());
		} else if (added > 0 && part == CORE) BatchEUtil.cueTo(e, 644, 30, c.stacks[CORE], 0, rt.p.method_5628());
		// Redrawn on every chill, including zero-point ones, so the readout stays current.
		label(e, c, now);
	}
	static void label(class_1309 e, Cold c, int now) {
		// Builds text such as "COLD LEGS 2 CORE 1 - WARMING", listing only the parts with stacks.
		StringBuilder b = new StringBuilder("COLD");
		for (int i = 0; i < 3; i++) if (c.stacks[i] > 0) b.append(' ').append(PART[i]).append(' ').append(c.stacks[i]);
		if (BatchEUtil.warm(e, now)) b.append(" - WARMING");
		Tags.show(e, K_COLD, b.toString(), 0xFF7CC8FF, 15);
	}
	/**
	 * Undoes everything chill and tick put on the target: the legs modifier and the cold and call
	 * tags, but not the result tag.
	 */
	static void clearCold(class_1309 e) { BatchEUtil.unmodify(e, class_5134.field_23719, LEGS_SLOW); Tags.clear(e, K_COLD); Tags.clear(e, K_CALL); }

	/** A white streak from a random spot around the user to a point — the visible Rod line every dart draws. */
	static void streak(StandRuntime rt, class_243 to) {
		// The start point is a random spot on a 2.2-block circle around the user, between 1.6 and
		// 2.6 blocks up, so successive darts fan out.
		class_3218 level = rt.level(); double a = level.field_9229.method_43058() * Math.PI * 2; class_243 from = rt.p.method_19538().method_1031(Math.cos(a) * 2.2, 1.6 + level.field_9229.method_43058(), Math.sin(a) * 2.2);
		// About two particles per block, capped at 20. A 6-block line gets 12; under half a block
		// n is 0 and nothing is drawn.
		class_243 d = to.method_1020(from); int n = (int) Math.min(20, d.method_1033() * 2);
		for (int i = 1; i <= n; i++) { class_243 p = from.method_1019(d.method_1021(i / (double) n)); level.method_14199(SHIMMER, p.field_1352, p.field_1351, p.field_1350, 1, 0, 0, 0, 0); }
	}

	/**
	 * The total of every part's stacks over all tracked targets.
	 */
	@Override public int extra(StandRuntime rt) { int n = 0; for (Cold c : ((State) rt.st()).cold.values()) n += c.stacks[0] + c.stacks[1] + c.stacks[2]; return n; }

	@Override public void onDealtHit(StandRuntime rt, Hit hit) {
		// Guarded hits and hits carrying either of those flags never chill.
		if (hit.has(4096) || hit.has(64) || hit.blocked) return; // an unguarded second jab dart chills the part you aimed at by 1
		// Only while the jab chain is running and its count is 1, which the jab's info text ties
		// to the second dart.
		if (rt.actionSlot == Slot.JAB && rt.action instanceof ChainJab && ActionData.of(rt).count == 1) {
			// The part is read from the user's aim at the moment the hit lands, not where the dart
			// was thrown.
			chill(rt, hit.target, partAimed(rt, hit.target), 1);
		}
	}

	/**
	 * Always returns false. The hit is only scaled and answered, never cancelled.
	 */
	@Override public boolean onIncoming(StandRuntime rt, Hit hit) {
		// The arms reduction covers every incoming hit, whether or not Cold Shoulder is active,
		// and it reads the attacker's stacks that this user applied.
		State s = (State) rt.st();
		// cold ARMS: whoever hits you with cold arms hits softer
		if (hit.attacker != null) { int arms = stacks(rt, hit.attacker, ARMS); if (arms > 0) hit.damage *= (1f - ARMS_SOFT_PER * arms); }
		// The counter needs Cold Shoulder as the current action, an open window, and a hit
		// carrying none of those three flags.
		if (!(rt.action instanceof ColdShoulder) || rt.now() >= s.touchUntil || hit.has(32) || hit.has(64) || hit.has(4096)) return false;
		// Closing the window here limits the effect to one hit. The flag lets ColdShoulder.tick
		// end the move early and skip its whiff recovery.
		s.touchUntil = 0; ActionData.of(rt).flag = true;
		hit.damage *= .5f; hit.stun = Math.min(hit.stun, 6); // the first hit loses half its damage and most of its stun...
		class_1309 a = hit.attacker;
		// Attackers beyond 4.5 blocks, or the user itself, still have the hit halved but are not
		// chilled.
		if (a != null && a != rt.p && a.method_5739(rt.p) < 4.5) { // ...and your Rods bill THEM for touching you: arms and legs cold, and warmth stolen
			chill(rt, a, ARMS, 1); chill(rt, a, LEGS, 1); streak(rt, a.method_5829().method_1005());
		}
		rt.sound(class_3417.field_27852, 1.2f, 0.7f);
		return false;
	}

	/**
	 * Each tick resolves faints, thaws, applies effects for every chilled target, then runs the
	 * nests.
	 */
	@Override public void tick(StandRuntime rt) {
		State s = (State) rt.st(); int now = rt.now(); class_3218 level = rt.level();
		// Iterates over a copy so entries can be removed, or added through chill, during the loop.
		for (Map.Entry<class_1309, Cold> en : new ArrayList<>(s.cold.entrySet())) {
			// re-read the live entry every step instead of trusting this tick's snapshot
			if (s.cold.get(en.getKey()) != en.getValue()) continue;
			class_1309 e = en.getKey(); Cold c = en.getValue();
			// Any target failing these checks loses its tags and slow and is forgotten.
			if (!e.method_5805() || e.method_31481() || e.method_37908() != rt.p.method_37908()) { clearCold(e); s.cold.remove(en.getKey()); continue; }
			boolean warm = BatchEUtil.warm(e, now);
			// the collapse
			if (c.faintAt >= 0) {
				// Warming up during the warning cancels the faint and drops the core to 1 rather
				// than 0, leaving the target 2 chills from another warning.
				if (warm) { c.faintAt = -1; c.stacks[CORE] = 1; Tags.show(e, K_RES, "WARMED UP - DIDN'T FAINT", 0xFFFFC94A, 20); }
				else if (now >= c.faintAt) {
					// On fainting the core resets to 0 and the 120-tick immunity starts, which is
					// what chill's cap of 2 reads.
					c.faintAt = -1; c.stacks[CORE] = 0; c.immuneUntil = now + FAINT_IMMUNE;
					// Built as a regular hit, so it goes through the combat pipeline like any
					// other damage; the user is paid 8 Warmth whether or not it connects.
					Hit h = Hit.of(rt.p, e, 1.5f).stun(FAINT_STUN).flags(16);
					h.origin = e.method_19538(); Combat.hit(h); rt.addResource(8);
					Tags.show(e, K_RES, "FAINTED FROM THE COLD", 0xFF7CC8FF, 25);
					level.method_14199(class_2398.field_28013, e.method_23317(), e.method_23318() + 1.6, e.method_23321(), 30, 0.3, 0.3, 0.3, 0.02);
					rt.soundAt(e.method_19538(), class_3417.field_15081, 0.6f, 0.6f);
				} else if ((c.faintAt - now) % 3 == 0) Tags.show(e, K_CALL, "FAINTING " + BatchEUtil.secs(c.faintAt - now) + " - WARM UP", 0xFF7CC8FF, 6);
			}
			// thaw: ARMS and CORE one notch 4 s after the last chill, LEGS every 2.5 s; every second while warm
			if (now >= c.decayAt || (warm && now % 20 == 0)) { for (int i = 1; i < 3; i++) if (c.stacks[i] > 0) c.stacks[i]--; c.decayAt = now + 80; }
			// ARMS and CORE were just thawed by one notch together on the shared decayAt, which is
			// pushed 80 ticks forward again on each thaw, so they keep dropping every 4 s without
			// new chills. LEGS run on their own 50-tick timer. A warm target also loses a notch on
			// each tick that is a multiple of 20, so 3 legs stacks melt in about 3 s.
			if (c.stacks[LEGS] > 0 && (now >= c.legsAt || (warm && now % 20 == 0))) { c.stacks[LEGS]--; c.legsAt = now + LEGS_THAW; }
			// An entry whose faint is still pending is kept even at zero stacks, so the countdown
			// can finish.
			if (c.stacks[0] + c.stacks[1] + c.stacks[2] == 0 && c.faintAt < 0) { clearCold(e); s.cold.remove(en.getKey()); continue; }
			// cold LEGS slow them
			BatchEUtil.slow(e, LEGS_SLOW, -LEGS_SLOW_PER * c.stacks[LEGS]);
			// cold ARMS drain their stamina
			StandRuntime ort = BatchEUtil.runtime(e); if (ort != null && c.stacks[ARMS] > 0) ort.stamina = Math.max(0, ort.stamina - 0.03f * c.stacks[ARMS]);
			// Every 10 ticks: refresh the label before its 15-tick lifetime runs out, and puff one
			// particle per total stack.
			if (now % 10 == 0) {
				label(e, c, now);
				level.method_14199(class_2398.field_28013, e.method_23317(), e.method_23318() + e.method_17682() * .6, e.method_23321(), c.stacks[0] + c.stacks[1] + c.stacks[2], 0.3, 0.4, 0.3, 0.01);
			}
		}
		// Rod School nests: shimmer, then bite anyone who walks through for a steady trickle of cold and warmth
		for (Nest n : new ArrayList<>(s.nests)) {
			// Skips nests removed since the copy was taken, for example by a new Rod School
			// replacing the oldest one.
			if (!s.nests.contains(n)) continue; // removed since the snapshot
			if (now >= n.until) { s.nests.remove(n); continue; }
			// Nests still gathering only shimmer and never bite.
			if (now < n.armAt) { if (now % 2 == 0) level.method_14199(SHIMMER, n.c.field_1352, n.c.field_1351 + 0.8, n.c.field_1350, 4, 0.8, 0.5, 0.8, 0.02); continue; }
			if (now % 6 == 0) level.method_14199(SHIMMER, n.c.field_1352, n.c.field_1351 + 0.8, n.c.field_1350, 2, 1.2, 0.5, 1.2, 0.02);
			// nextBite only advances after a bite that hit someone, so an empty nest checks every
			// tick and bites the first foe to enter at once.
			if (now < n.nextBite) continue;
			boolean bit = false;
			// The sphere is 2 blocks in radius around a point 0.8 above the nest floor. Every foe
			// inside is hit and chilled in the same pass.
			for (class_1309 e : Hitbox.sphere(level, rt.p, n.c.method_1031(0, 0.8, 0), 2.0)) if (BatchEUtil.foe(rt.p, e)) {
				Hit h = Hit.of(rt.p, e, 0.5f).slot(Slot.SPECIAL_1).flags(4240);
				h.origin = n.c; Combat.hit(h);
				chill(rt, e, LEGS, 1); streak(rt, e.method_19538().method_1031(0, 0.3, 0)); bit = true;
			}
			// Once anyone is bitten, everyone in the nest waits 20 ticks, which gives the
			// one-bite-a-second rate in the info text.
			if (bit) n.nextBite = now + 20;
		}
	}

	@Override public void onRemove(StandRuntime rt) {
		State s = (State) rt.st();
		// Clears the result tag as well, since tick only clears the cold and call tags.
		for (class_1309 e : s.cold.keySet()) { clearCold(e); Tags.clear(e, K_RES); }
		s.cold.clear(); s.nests.clear();
	}

	// ================================================================================================
	// HEAVY - HEAT SIPHON: charge and drain, with a thirst for warmth
	// ================================================================================================
	static final class HeatSiphon extends Move {
		HeatSiphon() { super("Heat Siphon", 90); stamina = 10; info = "7-tick windup, 4.5-block cone: 2.5 dmg, 10 stun; unguarded, it chills their core by 1 and you steal 10 Warmth. Whiff = 12 recovery"; }
		/**
		 * Returns true to keep the move running; the hit is resolved on tick 7.
		 */
		@Override public boolean start(StandRuntime rt) {
			rt.anim(3);
			rt.windup(7); rt.sound(class_3417.field_15238, 0.8f, 1.6f); return true;
		}
		@Override public boolean tick(StandRuntime rt, int t) {
			// Even ticks before 7 draw the gathering Rods 2.5 blocks ahead, along the flat look.
			if (t < 7 && t % 2 == 0) { // charging: the Rods gather in front
				class_243 c = rt.p.method_19538().method_1019(rt.flatLook().method_1021(2.5)).method_1031(0, 1, 0);
				rt.level().method_14199(SHIMMER, c.field_1352, c.field_1351, c.field_1350, 5, 0.6, 0.4, 0.6, 0.05);
			}
			if (t == 7) {
				rt.anim(23);
				boolean landed = false;
				// One sweep from chest height along the full look, 4.5 blocks long, with 35 as the
				// arc's other parameter.
				for (class_1309 e : Hitbox.arc(rt.level(), rt.p, rt.p.method_19538().method_1031(0, 1, 0), rt.look(), 4.5, 35)) {
					Hit h = Hit.of(rt.p, e, 2.5f).stun(10).push(0.4).flags(2);
					h.origin = rt.p.method_19538();
					// Every unguarded victim gives 10 Warmth, plus 3 more through chill when the
					// core stack is actually added, so a non-immune target yields 13.
					if (Combat.hit(h)) { landed = true; streak(rt, e.method_5829().method_1005()); if (!h.blocked) { chill(rt, e, CORE, 1); rt.addResource(10); } }
				}
				// The whiff penalty applies only when no target in the arc was hit.
				if (!landed) rt.recover(12); // a whiff eats the follow-up
				rt.sound(class_3417.field_14869, 1.2f, 1.6f);
			}
			// Ticks past the strike run on as follow-through until t reaches 14.
			return t < 14;
		}
	}

	// ================================================================================================
	// SIGNATURE - ROD STREAM: a held fan of Rods chosen by your aim
	// ================================================================================================
	static final class RodStream extends Move {
		RodStream() { super("Rod Stream", 140); stamina = 8; input = "hold";
			info = "Hold up to 1.2 s: every 4 ticks a Rod strikes the first foe in a narrow line (16 blocks), too fast to flinch from: 0.4 dmg and, unless guarded, 1 cold on the part you aim at - feet: LEGS (-7% speed each), chest: ARMS (their hits on you -5% each, stamina drains), head: CORE (at 3 they faint after a 0.5 s warning: 1.5 dmg, 0.6 s stunned). Up to 3 a part; LEGS thaw one every 2.5 s, the others one 4 s after the last chill"; }
		@Override public boolean start(StandRuntime rt) { rt.anim(11); rt.sound(class_3417.field_15238, 0.6f, 2f); return true; }
		@Override public boolean tick(StandRuntime rt, int t) {
			// Release is ignored for the first three ticks so a quick tap still fires. Past 24 the
			// stream stops even while held.
			if (t > 2 && !rt.isHeld(rt.actionSlot.key)) return false; if (t > 24) return false;
			// Every 4 ticks, up to t = 24, gives the 7 Rods at most that the 1.2 s hold allows.
			if (t % 4 == 0) {
				class_1309 e = null;
				// The capsule is 16 blocks long and 0.6 wide from the eye. The first foe returned
				// is taken, and non-foes in the way are passed over.
				for (class_1309 c : Hitbox.capsule(rt.level(), rt.p, rt.p.method_33571(), rt.look(), 16, 0.6))
					if (BatchEUtil.foe(rt.p, c)) { e = c; break; }
				// A miss still draws a Rod 10 blocks out and keeps the stream going.
				if (e == null) { class_243 end = rt.p.method_33571().method_1019(rt.look().method_1021(10)); streak(rt, end); return true; }
				// The part is chosen per Rod from the live aim, so sweeping the aim mid-stream
				// switches parts.
				int part = partAimed(rt, e);
				Hit h = Hit.of(rt.p, e, 0.4f).stun(0).flags(2050);
				h.origin = rt.p.method_19538();
				double y = e.method_23318() + e.method_17682() * (part == LEGS ? 0.2 : part == ARMS ? 0.6 : 0.9);
				streak(rt, new class_243(e.method_23317(), y, e.method_23321()));
				// Chill only on a landed, unguarded Rod; the visual and sound play regardless.
				if (Combat.hit(h) && !h.blocked) chill(rt, e, part, 1);
				rt.soundAt(e.method_19538(), class_3417.field_14869, 0.5f, 2f);
			}
			return true;
		}
	}

	// ================================================================================================
	// SPECIAL 1 - ROD SCHOOL: a nest that bites whoever walks through
	// ================================================================================================
	static final class RodSchool extends Move {
		RodSchool() { super("Rod School", 120); resourceCost = 15; stamina = 6;
			info = "15 Warmth: a school of Rods hangs over the spot you aim at (10 blocks, not on anyone), shimmering as it gathers (0.6 s). For 12 s anyone in it (2 blocks) loses heat: 0.5 dmg and 1 LEGS cold every second. Up to 2 schools"; }
		/**
		 * The Warmth check here gives a refusal message before start; start spends the Warmth
		 * separately.
		 */
		@Override public boolean canStart(StandRuntime rt) { if (rt.resource < 15) { BatchEUtil.refuse(rt, Slot.SPECIAL_1, "Needs 15 Warmth", 10); return false; } return true; }
		@Override public boolean start(StandRuntime rt) {
			class_243 at = BatchEUtil.aimFloor(rt, 10, 5); rt.anim(7);
			// A spot within 1.5 of a foe is refused with only a short cooldown and no Warmth
			// spent.
			if (BatchEUtil.foeOn(rt, at, 1.5)) { rt.deny("Can't gather them on someone"); BatchEUtil.shortCooldown(rt, Slot.SPECIAL_1, 10); return false; }
			if (!rt.spendResource(15f)) return false;
			// Two nests at most: a third evicts the oldest, which is at index 0 because nests are
			// appended.
			State s = (State) rt.st(); if (s.nests.size() >= 2) s.nests.remove(0);
			// 12 ticks of gathering, then 240 live ticks, which gives the 12 s in the info text.
			Nest n = new Nest(); n.c = at; n.armAt = rt.now() + 12; n.until = n.armAt + 240; s.nests.add(n);
			rt.soundAt(at, class_3417.field_14813, 0.7f, 1.8f);
			// Returning false ends the action at once; the nest lives on in State and is run by
			// tick.
			return false;
		}
	}

	// ================================================================================================
	// SPECIAL 2 - BODY HEAT: the Rods sense warmth
	// ================================================================================================
	static final class BodyHeat extends Move {
		BodyHeat() { super("Body Heat", 160); selfOnly = true;
			info = "The Rods sense warmth: everyone within 24 is outlined for you for 3 s (through walls), and you see the cooldowns of the one you look at for 4 s"; }
		@Override public boolean start(StandRuntime rt) {
			List<class_1309> found = new ArrayList<>();
			// Only foes within 24 blocks are collected; the sphere query is not limited by line of
			// sight.
			for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 24)) if (BatchEUtil.foe(rt.p, e)) found.add(e);
			// 60 ticks of outline, the 3 s in the info text.
			Net.reveal(rt.p, found, 60);
			if (!found.isEmpty()) rt.slotEffectAt[Slot.SPECIAL_2.ordinal()] = rt.now(); // marks the slot as having found someone
			// Independent of the reveal: whoever the look selects within 24 gets 80 ticks (4 s) of
			// intel, even if no foe was found in the sphere.
			class_1309 look = BatchEUtil.findTarget(rt, rt.p.method_33571(), rt.look(), 24, 25);
			if (look != null) BatchEUtil.intel(rt, look, 80);
			rt.anim(7); rt.sound(class_3417.field_14813, 0.8f, 1.5f); return false;
		}
	}

	// ================================================================================================
	// DEFENSIVE - COLD SHOULDER
	// ================================================================================================
	static final class ColdShoulder extends Move {
		ColdShoulder() { super("Cold Shoulder", 110); info = "10-tick window: the next hit (not binds/ultimates) deals half and little stun; an attacker within 4.5 gets 1 ARMS and 1 LEGS cold. Whiff = 14 recovery"; }
		/**
		 * ActionData is reset so a flag left over from an earlier use can't end this one early.
		 */
		@Override public boolean start(StandRuntime rt) { ActionData.reset(rt); ((State) rt.st()).touchUntil = rt.now() + 10; rt.anim(6);
			rt.sound(class_3417.field_27852, 0.8f, 1.2f); return true; }
		/**
		 * Runs while t ≤ 10 unless a hit was absorbed. Reaching tick 11 means the window passed
		 * unused, so the 14-tick recovery applies only to a whiff.
		 */
		@Override public boolean tick(StandRuntime rt, int t) { ActionData d = ActionData.of(rt); if (t == 11 && !d.flag) rt.recover(14); return t <= 10 && !d.flag; }
		/**
		 * Closing the window on any end, interrupted or not, stops a later hit from being softened
		 * after the move is gone.
		 */
		@Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).touchUntil = 0; }
	}

	// ================================================================================================
	// MOBILITY - UPDRAFT: the Rods carry you
	// ================================================================================================
	static final class Updraft extends Move {
		Updraft() { super("Updraft", 70); stamina = 10; info = "The Rods carry you up and forward (about 5 blocks along, 2 up); no fall damage"; }
		@Override public boolean start(StandRuntime rt) {
			class_243 f = rt.flatLook();
			// Horizontal speed is 0.9 times the flat look and vertical is 0.75. The about-5-along,
			// 2-up arc depends on the runtime's physics.
			rt.velocity(new class_243(f.field_1352 * 0.9, 0.75, f.field_1350 * 0.9)); rt.anim(20); // 5-block arc: up ~2 blocks, forward along the flat look
			rt.sound(class_3417.field_14869, 1f, 1.2f); return true;
		}
		@Override public boolean tick(StandRuntime rt, int t) {
			if (t % 2 == 0) { class_243 c = rt.p.method_19538(); rt.level().method_14199(SHIMMER, c.field_1352, c.field_1351 - 0.2, c.field_1350, 4, 0.6, 0.2, 0.6, 0.02); }
			// Six ticks of trailing particles; the flight itself comes from the single velocity
			// set in start.
			return t < 6;
		}
	}

	// ================================================================================================
	// ULTIMATE - HYPOTHERMIA: every Rod you have, at once
	// ================================================================================================
	static final class Hypothermia extends Move {
		static final int WINDUP = 12;
		Hypothermia() { super("Hypothermia", 800); resourceCost = 60;
			info = "60 Warmth. Pick the foe in front (18 blocks, in sight); they get a 12-tick warning. If you still see them and they aren't warm: 3 dmg, and LEGS, ARMS and CORE all go to 3 - they faint 0.5 s later unless they warm up. Guarded: each part goes up by 2 instead. Out of sight at the end: nothing spent; already warm: the Rods scatter (Warmth spent). Nobody in front: short cooldown, nothing spent"; }
		@Override public boolean canStart(StandRuntime rt) { if (rt.resource < 60) { BatchEUtil.refuse(rt, Slot.ULTIMATE, "Needs 60 Warmth", 20); return false; } return true; }
		@Override public boolean start(StandRuntime rt) {
			// The target is fixed here; tick uses it even if another foe later comes closer.
			class_1309 e = BatchEUtil.findTarget(rt, 18, 25); rt.anim(7);
			// No target means a 40-tick short cooldown, 6 recovery and no Warmth spent.
			if (e == null) { rt.deny("No one in sight for the Rods"); BatchEUtil.shortCooldown(rt, Slot.ULTIMATE, 40); rt.recover(6); return false; }
			ActionData.reset(rt).target = e;
			rt.windup(WINDUP); rt.sound(class_3417.field_14813, 1.5f, 0.8f); return true;
		}
		@Override public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt); class_1309 e = d.target;
			if (e == null || !e.method_5805()) return false;
			if (t < WINDUP) {
				// Refreshed every third tick with a 6-tick lifetime, so the countdown call stays
				// up through the windup.
				if (t % 3 == 1) Tags.show(e, K_CALL, "THE RODS ARE COMING " + BatchEUtil.secs(WINDUP - t) + " - BREAK SIGHT OR WARM UP", 0xFF7CC8FF, 6);
				if (t % 2 == 0) { // the swarm gathering around them
					class_243 c = e.method_19538();
					// Eight particles per even tick on a ring that shrinks from 3.5 by 0.2 a tick
					// as it rotates, closing in as the strike nears.
					for (int i = 0; i < 8; i++) { double a = i * Math.PI / 4 + t * 0.4, r = 3.5 - t * 0.2; rt.level().method_14199(SHIMMER, c.field_1352 + Math.cos(a) * r, c.field_1351 + 1 + Math.sin(t * .5 + i) * .5, c.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0); }
				}
				return true;
			}
			if (t == WINDUP) {
				Tags.clear(e, K_CALL);
				// they must still be in this level, within 22 blocks and in sight
				if (e.method_37908() != rt.level() || e.method_5739(rt.p) > 22 || !Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) {
					Tags.show(e, K_RES, "OUT OF SIGHT - THE RODS LOST YOU", 0xFF7CFF7C, 20); return false; // nothing spent
				}
				// canStart checked 60 Warmth, but it can have dropped during the windup; then the
				// strike fizzles with nothing spent.
				if (!rt.spendResource(60f)) return false; // broke = fizzle
				// The warmth check comes after spending, so a warmed-up target costs the user the
				// full 60.
				if (BatchEUtil.warm(e, rt.now())) { Tags.show(e, K_RES, "TOO WARM - THE RODS SCATTER", 0xFFFFC94A, 20); rt.sound(class_3417.field_14974, 0.8f, 1.6f); return false; } // the Warmth stays spent
				Hit h = Hit.of(rt.p, e, 3).stun(8).flags(66);
				h.origin = rt.p.method_19538();
				boolean landed = Combat.hit(h);
				// Ten Rods converge on spread points around the box centre: horizontal offsets of
				// -0.3, 0 and +0.3, heights from -0.5 to +0.4.
				for (int i = 0; i < 10; i++) streak(rt, e.method_5829().method_1005().method_1031((i % 3 - 1) * .3, i % 4 * .3 - .5, 0));
				// With n=3 on a target with no stacks, all three parts fill to 3 and the core
				// triggers the faint warning. A target still immune after a faint stops at 2 on
				// the core and does not faint.
				if (landed) { int n = h.blocked ? 2 : 3; chill(rt, e, LEGS, n); chill(rt, e, ARMS, n); chill(rt, e, CORE, n); } // two stacks each when guarded
				rt.sound(class_3417.field_15238, 1.5f, 1.4f); rt.sound(class_3417.field_27848, 1.2f, 0.6f);
			}
			// Four ticks of follow-through after the strike.
			return t < WINDUP + 4;
		}
		/**
		 * Clears the countdown call even if the move is interrupted during the windup.
		 */
		@Override public void end(StandRuntime rt, boolean interrupted) { class_1309 e = ActionData.of(rt).target; if (e != null) Tags.clear(e, K_CALL); }
	}

	// ================================================================================================
	// BOT
	// ================================================================================================
	static int npcCold(Ctx c, int part) { return c.target == null ? 0 : stacks(c.rt, c.target, part); }
	/**
	 * Whether the current bot target is warm, as chill and tick also check it.
	 */
	static boolean npcWarm(Ctx c) { return c.target != null && BatchEUtil.warm(c.target, c.now); }
	static class_243 npcAim(Ctx c) { // aim at the CORE once they have 2 legs stacks or are stunned; legs otherwise slow them first
		// Aims at 0.92 of the height once legs hold 2 stacks or the target is stunned, else at
		// 0.18. These land inside partAimed's CORE (above 0.8) and LEGS (below 0.42) bands for a
		// level shot.
		class_238 b = c.target.method_5829(); boolean core = npcCold(c, LEGS) >= 2 || c.targetStunned();
		double f = core ? 0.92 : 0.18;
		return new class_243(b.method_1005().field_1352, b.field_1322 + b.method_17940() * f, b.method_1005().field_1350);
	}
	/**
	 * Range 4.5 and keep-away 2.5 set where the bot holds; the options below are weighted picks,
	 * and the custom rule handles the placed and held moves.
	 */
	@Override public Playbook playbook() {
		// Keep Rods in their legs, then their head: the part you aim at decides the fight.
		return new Playbook("Stream Rods into their legs to slow them, then into their head until they faint; dart at range, siphon up close, leave a school on their path, and finish with Hypothermia when they're cold and nowhere near fire").range(4.5).keepAway(2.5).mobility(.6f)
			.opt(Opt.tap(Slot.JAB).range(0, 4))
			.opt(Opt.tap(Slot.HEAVY).range(0, 4.3).weight(3).after(Slot.JAB, 14))
			.opt(Opt.tap(Slot.SPECIAL_2).range(6, 24).noLos().weight(2).spacing(200).note("sense their heat"))
			.opt(Opt.tap(Slot.DEFENSIVE).counter())
			.opt(Opt.tap(Slot.MOBILITY).range(0, 3).away().weight(2).when(c -> c.sinceWeWereHit() < 20).note("updraft away"))
			.opt(Opt.tap(Slot.MOBILITY).escape())
			.opt(Opt.tap(Slot.ULTIMATE).range(3, 17).weight(9).when(c -> !npcWarm(c) && (c.targetHp() < .6f || npcCold(c, CORE) >= 2)))
			// school on what they walk toward, then a fan for cold
			.custom(c -> {
				// The school is gated by a 30-meter reserve above its 15 cost, a 4–10 block
				// distance and 100 ticks since the last placement.
				if (c.target != null && !c.busy() && c.ready(Slot.SPECIAL_1) && c.meter() >= 30 && c.dist > 4 && c.dist < 10 && c.now - c.memInt("sky_school") > 100) {
					// The spot is the target's predicted position 12 ticks ahead, moved 2.2 blocks
					// horizontally toward the bot, so it sits in their likely path.
					class_243 t = c.predict(12); class_243 to = c.me.method_19538().method_1020(t); c.memInt("sky_school", c.now);
					c.tapAt(Slot.SPECIAL_1, t.method_1019(new class_243(to.field_1352, 0, to.field_1350).method_1029().method_1021(2.2))); return true; }
				// The stream is held only with line of sight and between 2.5 and 15 blocks, just
				// inside its 16-block reach.
				if (c.target != null && c.los && !c.busy() && c.ready(Slot.SIGNATURE) && !(c.dist > 15) && !(c.dist < 2.5)) {
					if (npcWarm(c)) return false; // warm targets shed the cold
					// Holds for 24 ticks, the stream's own limit, aimed by height to pick the
					// part.
					c.holdAt(Slot.SIGNATURE, 24, npcAim(c)); return true; }
				// Re-aims every tick of the stream, so the part follows the switch from legs to
				// core as stacks build.
				return false; })
			.during(c -> { if (c.target != null && c.acting() == Slot.SIGNATURE) c.lookAt(npcAim(c), 4); return false; });
	}

}
