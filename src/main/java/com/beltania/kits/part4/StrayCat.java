/*
 * Runs a stand kit whose moves spawn air bubbles and delayed embolisms, and pays for them with a
 * Sunlight resource that the per-tick loop refills from sampled light. Moves only append Bubble or
 * Embolism records to the per-user State. tick then expires, steers, moves and collides those
 * records: it calls burst for contact damage and cuff for the ring shot. Mines also get line
 * hitbox entities whose listener drops them from the list when struck. onIncoming reads the shield
 * window that BubbleShield writes into State, and onRemove discards bubbles, hitboxes and tags.
 * The playbook and the public helpers read the same bubble list to steer the NPC.
 */
package com.beltania.kits.part4;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * <h2>Stray Cat</h2>
 * <i>Photosynthetic air-bubble zoner</i><br>
 * Resource - <b>Sunlight</b> (start 40), refilled from light: open sky by day, slowly in shade<br>
 * or a lit room, nothing in the dark; every landed air hit pays. Plan: fill the air with<br>
 * nearly-invisible bubbles, pop them on whoever walks in, fight in the sun<br>
 */
public class StrayCat extends StandKit {

	/** Per-user state: live bubbles, pending embolisms, light level, shield and cushion flags. */
	static final class State {
		/**
		 * Kept in spawn order, because add appends, so the first MINE found is the oldest;
		 * AirBubble's eviction and firstMine rely on this.
		 */
		final List<Bubble> bubbles = new ArrayList<>();
		/**
		 * Each entry is removed by tick once its target is no longer alive or its due tick
		 * arrives.
		 */
		final List<Embolism> embolisms = new ArrayList<>();
		/**
		 * Starts at shaded, so until the first 10-tick sample the user regenerates at the shaded
		 * rate.
		 */
		int light = 1;                //0 bright 1 shaded 2 dark
		/**
		 * Tick before which onIncoming may absorb a hit; BubbleShield.start sets it to now + 12
		 * and end zeroes it.
		 */
		int shieldUntil;
		/**
		 * Limits the shield to absorbing one hit per activation.
		 */
		boolean shieldTriggered;
		/**
		 * Set only when Air Cushion is used off the ground; tick clears it on any grounded tick.
		 */
		boolean airJumped;
	}

	/**
	 * e takes the delayed detonation at tick at, unless it stops being alive first.
	 */
	record Embolism(class_1309 e, int at) {
	}

	/**
	 * An air shot or a hanging mine. Moving bubbles integrate their velocity each tick; mines
	 * carry a line hitbox so that any hit pops them
	 */
	static final class Bubble {
		/**
		 * pos advances by vel once per tick; the dummy bubbles built for wall pops and Pop's puff
		 * have zero velocity and are never added to the list.
		 */
		class_243 pos, vel;
		final int kind;               //0 mine 1 bullet 2 cuff 3 barrage
		/**
		 * armedAt gates contact only for mines; every other kind is created with armedAt equal to
		 * its spawn tick. until is the expiry tick.
		 */
		final int armedAt, until;
		final float dmg;
		final int stun;
		/**
		 * Used in tick only while non-null and alive; otherwise the bubble keeps flying straight.
		 */
		class_1309 homing;            //barrage: curves onto this target after firing
		/**
		 * Only mines get one; tick creates it lazily and dropBubble discards it.
		 */
		LineEntity hitbox;

		Bubble(class_243 pos, class_243 vel, int kind, int armedAt, int until, float dmg, int stun) {
			this.pos = pos;
			this.vel = vel;
			this.kind = kind;
			this.armedAt = armedAt;
			this.until = until;
			this.dmg = dmg;
			this.stun = stun;
		}
	}

	static final class_2390 SHIMMER = new class_2390(new Vector3f(0.86f, 0.95f, 1.0f), 0.45f);
	static final class_2390 RING = new class_2390(new Vector3f(0.8f, 0.92f, 1.0f), 0.7f);
	static final class_2390 PAW = new class_2390(new Vector3f(1.0f, 0.55f, 0.72f), 0.9f);

	static final int MAX_MINES = 3;
	/**
	 * Values of Bubble.kind; VOLLEY is the kind the field comment calls barrage.
	 */
	static final int MINE = 0, BULLET = 1, CUFF = 2, VOLLEY = 3;
	static final double BURST_PUSH = 0.5;           //small burst knockback
	static final int CUFF_TICKS = 14;               //0.7s root
	static final float AIMING_SPEED = 0.6f;
	static final float BULLET_1 = 0.9f, BULLET_2 = 1.2f, MINE_DMG = 3.0f;
	/**
	 * 9 ticks at BULLET_SPEED 1.1 carry a bullet about 9.9 blocks before it expires.
	 */
	static final int BULLET_LIFE = 9;               //~1.1b/t about 10 blocks
	static final double BULLET_SPEED = 1.1;
	static final int BULLET_REST = 30;              //1.5s rest after the pair

	/**
	 * Sets display and resource data, then binds one Move to each of the eight slots.
	 */
	public StrayCat() {
		super("stray_cat", "Stray Cat");
		rig = RigFamily.SWARM;
		grounded = true;
		swarmUnits = 1;
		modelScale = 0.8f;
		palette = new int[]{0x6BAF4A, 0xB0714A, 0xFFD34E, 0xE8F6FF};
		resourceName = "Sunlight";
		resourceColor = 0xFFFFE066;
		resourceHow = "Sunlight refills from light: 2.5/s under open sky by day, slowly in shade or a lit room, not at all in the dark. Every air hit that lands adds +6 (+8 for a shield burst). Spend it on Air Bubbles (15), Bubble Cuffs (25) and the Bubble Barrage (60).";
		role = "Photosynthetic air-bubble zoner";
		canonStats = "BE-AEC";
		user = "Tama (the cat), carried by Kira";
		part = 4;
		plan = "Fill the air with bubbles they can barely see, pop them on whoever walks in, and fight in the sun.";
		set(Slot.JAB, new AirBullet());
		set(Slot.HEAVY, new EmbolismShot());
		set(Slot.SIGNATURE, new AirBubble());
		set(Slot.SPECIAL_1, new BubbleCuffs());
		set(Slot.SPECIAL_2, new Pop());
		set(Slot.DEFENSIVE, new BubbleShield());
		set(Slot.MOBILITY, new AirCushion());
		set(Slot.ULTIMATE, new BubbleBarrage());
	}

	@Override
	public Object newState() {
		return new State();
	}

	@Override
	public float speedMult(StandRuntime r) {
		// The user moves at 60% while any of the four aimed moves is the current action; the
		// barrage, shield, cushion and Pop leave full speed.
		Object a = r.action;
		return (a instanceof AirBullet || a instanceof BubbleCuffs || a instanceof EmbolismShot
				|| a instanceof AirBubble) ? AIMING_SPEED : 1.0f;
	}

	@Override
	public float startResource() {
		return 40f;
	}

	/** x0.75 in the dark */
	static float lightMult(StandRuntime r) {
		// Only the dark level scales damage; bright and shaded both give 1.0.
		return r.<State>st().light == 2 ? 0.75f : 1.0f;
	}

	/** 0 bright 1 shaded 2 dark */
	static int measureLight(StandRuntime r) {
		// A raw light value below 6 counts as dark whatever the sky. Bright needs all three level
		// checks at the eye block to pass, and every remaining case counts as shaded.
		class_3218 sl = r.level();
		class_2338 at = class_2338.method_49638(r.p.method_33571());
		int light = sl.method_22339(at);
		if (light < 6) return 2;
		if (sl.method_8311(at) && sl.method_8530() && !sl.method_8520(at)) return 0;
		return 1;
	}

	/** Best enemy inside the look cone in line of sight: 0.5*angle + distance, non-players +6 */
	static class_1309 aim(StandRuntime r, double range, double cone) {
		// Candidates come from a sphere of the given range around the user's feet. Each must lie
		// within cone degrees of the look and be in line of sight from the eye, and the lowest
		// score wins. Example: a player 10 blocks away and 8° off scores 4 + 10 = 14, while a mob
		// 6 blocks away and 4° off scores 2 + 6 + 6 = 14. On that tie the earlier candidate stays,
		// because the comparison is strict.
		class_243 eye = r.p.method_33571(), look = r.look();
		class_1309 best = null;
		double bestScore = Double.MAX_VALUE;
		for (class_1309 e : Hitbox.sphere(r.level(), r.p, r.p.method_19538(), range)) {
			if (e.method_5722(r.p)) continue;
			class_243 to = e.method_5829().method_1005().method_1020(eye);
			// The dot product is clamped to [-1, 1] so that rounding just past 1 cannot make acos
			// return NaN.
			double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look)))));
			if (ang > cone || !Hitbox.los(r.level(), eye, e.method_33571(), r.p)) continue;
			double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
			if (score < bestScore) {
				bestScore = score;
				best = e;
			}
		}
		return best;
	}

	/**
	 * One central puff, then four particles on an arc whose angles run from 0.15π to about 0.85π
	 * (0.15 + 0.233 × 3), drawn 0.18 higher like toe marks.
	 */
	static void paw(class_3218 sl, class_243 at) {
		sl.method_14199(PAW, at.field_1352, at.field_1351, at.field_1350, 3, 0.08, 0.06, 0.08, 0.0);
		for (int i = 0; i < 4; i++) {
			double a = Math.PI * (0.15 + 0.233 * i);
			sl.method_14199(PAW, at.field_1352 + Math.cos(a) * 0.22, at.field_1351 + 0.18 + Math.sin(a) * 0.08,
					at.field_1350 + Math.sin(a) * 0.05, 1, 0, 0, 0, 0.0);
		}
	}

	static class_243 muzzle(StandRuntime r) {
		// 1.4 blocks along the look from the eye and 0.25 lower; every bullet, mine and cuff
		// spawns here.
		return r.p.method_33571().method_1019(r.look().method_1021(1.4)).method_1031(0, -0.25, 0);
	}

	static Bubble add(StandRuntime r, Bubble b) {
		r.<State>st().bubbles.add(b);
		return b;
	}

	static long mines(State s) {
		// Counts only mines; MAX_MINES caps these and not bullets, cuffs or barrage bubbles.
		return s.bubbles.stream().filter(b -> b.kind == MINE).count();
	}

	static void dropBubble(Bubble b) {
		// After the hitbox entity is discarded the field is nulled, so a second call does nothing
		// more and tick would build a fresh one for a still-tracked mine.
		if (b.hitbox != null) b.hitbox.method_31472();
		b.hitbox = null;
	}

	/** Shared burst: one direct target plus bystanders within the radius (=0 for no splash).
	 *  Flag 0x40 (barrage) earns no Sunlight. Only a bullet's direct hit ignores the dark
	 *  multiplier; everything else is scaled by the light. */
	static void burst(StandRuntime r, Bubble b, class_1309 direct, double radius, float dmg, int stun,
	                  int extra, Map<Integer, Integer> perTarget) {
		// The direct target goes in first, and splash targets are added only if not already
		// listed, so no entity is hit twice by one burst.
		class_3218 sl = r.level();
		List<class_1309> hit = new ArrayList<>();
		if (direct != null) hit.add(direct);
		if (radius > 0) for (class_1309 e : Hitbox.sphere(sl, r.p, b.pos, radius))
			if (!hit.contains(e) && !e.method_5722(r.p)) hit.add(e);
		// Example in the dark: a bullet's direct hit still deals 1.2, a mine's direct hit deals
		// 3.0 × 0.75 = 2.25, and Pop's 1.4-radius puff, though built as a BULLET, is scaled
		// because its radius is non-zero.
		float mult = (b.kind == BULLET && (extra & 0x40) == 0 && radius == 0) ? 1.0f : lightMult(r);
		for (class_1309 e : hit) {
			float d = dmg * mult;
			if (perTarget != null) {
				// Keyed by entity id and shared across one Pop, so the first bubble on a target
				// deals full damage and every later one half. Example: two bubbles on one target
				// in the dark deal 1.5, then 0.75.
				int n = perTarget.merge(e.method_5628(), 1, Integer::sum);
				if (n > 1) d *= 0.5f;               //a second bubble on the same target deals half
			}
			class_243 dir = e.method_5829().method_1005().method_1020(b.pos);
			// When the target's centre sits on the bubble, the push direction falls back to the
			// look vector instead of a near-zero vector.
			Hit h = Hit.of(r.p, e, d).stun(stun).push(BURST_PUSH)
					.dir(dir.method_1027() < 1.0e-4 ? r.look() : dir).flags(2 | extra);
			if (b.kind == MINE && radius == 0) h.slot(Slot.SIGNATURE);   //a mine touched directly counts as the signature
			h.origin = b.pos;
			if (Combat.hit(h)) {
				// +6 for each target that takes an unblocked hit, so one splash over three enemies
				// can add 18.
				if ((extra & 0x40) == 0 && !h.blocked) r.addResource(6);
				// The paw mark is drawn 0.3 blocks from the target's centre, back toward the
				// bubble.
				paw(sl, e.method_5829().method_1005().method_1020(dir.method_1029().method_1021(0.3)));
			}
		}
		// Particles and sound play even when no one was hit, which is all a wall pop (no direct
		// target, radius 0, zero damage) produces.
		sl.method_14199(class_2398.field_11241, b.pos.field_1352, b.pos.field_1351, b.pos.field_1350, 12, 0.3, 0.3, 0.3, 0.05);
		sl.method_14199(class_2398.field_11204, b.pos.field_1352, b.pos.field_1351, b.pos.field_1350, 3, 0.15, 0.15, 0.15, 0.02);
		r.soundAt(b.pos, class_3417.field_15065, 1.4f, 0.7f);
	}

	//Bubble Shield lifecycle

	@Override
	public boolean onIncoming(StandRuntime r, Hit hit) {
		State s = r.st();
		// Absorbs only while the shield is the current action, its window is open, the hit lacks
		// flag 64 and no earlier hit has triggered it.
		if (r.action instanceof BubbleShield && r.now() < s.shieldUntil && !hit.has(64) && !s.shieldTriggered) {
			s.shieldTriggered = true;
			// Marks the action consumed, so BubbleShield.tick skips its whiff recovery.
			ActionData.of(r).flag = true;              //consumed: no whiff recovery
			hit.damage *= 0.5f;
			r.addResource(8);
			class_1309 a = hit.attacker;
			//the bubble bursts between the hit's origin and the user; the payback needs an attacker within 6
			class_243 at = hit.origin.method_1019(r.p.method_19538().method_1020(hit.origin).method_1021(0.6)).method_1031(0, 1.0, 0);
			r.level().method_14199(class_2398.field_11241, at.field_1352, at.field_1351, at.field_1350, 20, 0.4, 0.4, 0.4, 0.08);
			r.sound(class_3417.field_19195, 1.5f, 1.4f);
			if (a != null && a != r.p && a.method_5739(r.p) < 6) {
				// Runs on the next tick rather than inside the incoming hit's handling, and only
				// if the attacker is still alive by then.
				r.schedule(1, () -> {
					if (!a.method_5805()) return;      //nothing to burst back at
					Hit h = Hit.of(r.p, a, 1.0f).stun(8).push(1.2, 0.2)
							.dir(a.method_19538().method_1020(r.p.method_19538())).flags(128);
					Combat.hit(h);
					paw(r.level(), a.method_5829().method_1005());
				});
			}
		}
		// Returns false on every path; the shield's effect is applied by changing the hit's damage
		// in place.
		return false;
	}

	/** Per tick: light sampling and Sunlight regen, embolism timers, bubble flight, hits and hitboxes */
	@Override
	public void tick(StandRuntime r) {
		State s = r.st();
		int now = r.now();
		class_3218 sl = r.level();
		if (r.p.method_24828()) s.airJumped = false;   //landing resets the cushion

		//1. light: sampled every 10 ticks
		if (now % 10 == 0) {
			int prev = s.light;
			s.light = measureLight(r);
			// The shaded state clears the tag only when the previous sample was bright or dark, so
			// the tag is not cleared again on every sample.
			if (s.light == 0) Tags.show(r.p, "sc_light", "SUNBATHING", 0xFFFFC94A, 15);
			else if (s.light == 2) Tags.show(r.p, "sc_light", "DORMANT: IN THE DARK", 0xFF7CC8FF, 15);
			else if (prev != 1) Tags.clear(r.p, "sc_light");
		}
		//2.5/s bright 0.75/s shaded 0/s dark; 1.5x while the stand is not summoned
		float regen = (s.light == 0 ? 2.5f : s.light == 1 ? 0.75f : 0.0f) / 20.0f;
		if (!r.summoned) regen *= 1.5f;
		r.addResource(regen);

		//2. embolism clocks
		for (Embolism em0 : new ArrayList<>(s.embolisms)) {
			if (!s.embolisms.contains(em0)) continue;   //already removed
			class_1309 e = em0.e();
			if (!e.method_5805()) {
				s.embolisms.remove(em0);
				continue;
			}
			if (now >= em0.at()) {
				s.embolisms.remove(em0);
				// The light multiplier is read at detonation, not when the embolism was planted.
				Hit h = Hit.of(r.p, e, 1.5f * lightMult(r)).stun(8).flags(144);   //detonation, not a body-hit
				h.origin = e.method_19538();
				Combat.hit(h);
				paw(sl, e.method_5829().method_1005());
				r.soundAt(e.method_19538(), class_3417.field_15065, 1.5f, 0.5f);
				Tags.show(e, "sc_emb", "EMBOLISM!", 0xFFFF5A5A, 20);
			} else if ((em0.at() - now) % 5 == 0) {
				Tags.show(e, "sc_emb", "EMBOLISM " + String.format(Locale.ROOT, "%.1fs", (em0.at() - now) / 20f), 0xFFFF5A5A, 8);
			}
		}

		//3. bubbles: expiry, travel, contact, particles, the line hitboxes
		for (Bubble b : new ArrayList<>(s.bubbles)) {
			// A copy again, because bursts and mine hitbox listeners can remove bubbles while this
			// loop runs.
			if (!s.bubbles.contains(b)) continue;     //already popped this tick
			if (now >= b.until) {                     //expired: mines fizzle quietly
				if (b.kind == MINE) sl.method_14199(class_2398.field_11241, b.pos.field_1352, b.pos.field_1351, b.pos.field_1350, 3, 0.1, 0.1, 0.1, 0);
				dropBubble(b);
				s.bubbles.remove(b);
				continue;
			}
			//homing: barrage bubbles curve onto their target at constant speed (turn 0.07/t)
			if (b.homing != null && b.homing.method_5805()) {
				class_243 want = b.homing.method_5829().method_1005().method_1020(b.pos).method_1029();
				double sp = b.vel.method_1033();
				// The direction moves 7% of the way toward the target direction, is renormalised,
				// then rescaled to the old speed, so barrage bubbles keep 0.8 b/t while turning.
				b.vel = b.vel.method_1029().method_1019(want.method_1020(b.vel.method_1029()).method_1021(0.07)).method_1029().method_1021(sp);
			}
			class_243 prev = b.pos, next = prev.method_1019(b.vel);
			if (b.kind == MINE) {
				// Example: starting at 0.25 and multiplied by 0.93 each tick, the total travel
				// approaches 0.25 / 0.07 ≈ 3.57 blocks.
				b.vel = b.vel.method_1021(0.93);            //they settle ~3.5 blocks out and drift
				// Below 0.02 b/t (squared 0.0004), the drift is replaced by a vertical bob of at
				// most 0.01 per tick.
				if (b.vel.method_1027() < 0.0004) b.vel = new class_243(0, Math.sin(now * 0.15) * 0.01, 0);   //slow bob
			}

			//walls pop moving shots; mines stop against them
			class_243 wall = Hitbox.blockHit(sl, prev, b.vel.method_1027() < 1e-6 ? new class_243(0, 1, 0) : b.vel,
					Math.max(0.05, b.vel.method_1033()), r.p);
			// The wall probe follows vel over at least 0.05 blocks; a still bubble probes straight
			// up instead.
			if (wall != null) {
				if (b.kind != MINE) {
					// A zero-damage dummy with no direct target and no radius, so burst only shows
					// the pop effects at the wall point.
					burst(r, new Bubble(wall, class_243.field_1353, b.kind, 0, 0, 0, 0), null, 0, 0, 0, 0, null);
					dropBubble(b);
					s.bubbles.remove(b);
					continue;
				}
				b.vel = class_243.field_1353;                    //a mine on a wall holds
				next = prev;
			}
			boolean armed = now >= b.armedAt;
			// Sweeps from prev to next with radius 0.45 for mines and 0.3 otherwise. A bubble that
			// did not move sweeps a tiny upward segment 0.1 long, so a resting mine still detects
			// whoever walks into it.
			class_1309 touched = Hitbox.first(sl, r.p, prev, next.method_1020(prev).method_1027() < 1e-6 ? new class_243(0, 0.01, 0) : next.method_1020(prev),
					Math.max(0.1, next.method_1022(prev)), b.kind == MINE ? 0.45 : 0.3);
			// Entities for which method_5722 is true against the user are ignored, the same test
			// burst and aim apply.
			if (touched != null && touched.method_5722(r.p)) touched = null;
			// The position is committed before contact is resolved, so the burst centres on the
			// new point.
			b.pos = next;
			// Unarmed mines let targets pass through; every other kind can hit from its spawn
			// tick.
			if (touched != null && (armed || b.kind != MINE)) {
				switch (b.kind) {
					case MINE -> {
						burst(r, b, touched, 0, b.dmg, b.stun, 0, null);
						Tags.show(touched, "sc_emb", "AIR BUBBLE!", 0xFF7CC8FF, 20);
					}
					case CUFF -> cuff(r, b, touched);
					// Barrage bubbles pass 0x40: light-scaled damage and no Sunlight gain.
					case VOLLEY -> burst(r, b, touched, 0, b.dmg, b.stun, 0x40, null);
					default -> burst(r, b, touched, 0, b.dmg, b.stun, 0, null);
				}
				dropBubble(b);
				s.bubbles.remove(b);
				continue;
			}

			//shimmer (mines shimmer more often while still arming)
			switch (b.kind) {
				case MINE -> {
					// For the first 10 ticks a mine shimmers every other tick in a tight spread;
					// once armed, only every 10th tick in a wider one.
					if (!armed && now % 2 == 0) sl.method_14199(SHIMMER, b.pos.field_1352, b.pos.field_1351, b.pos.field_1350, 1, 0.05, 0.05, 0.05, 0.0);
					else if (now % 10 == 0) sl.method_14199(SHIMMER, b.pos.field_1352, b.pos.field_1351, b.pos.field_1350, 1, 0.12, 0.12, 0.12, 0.0);
				}
				case CUFF -> {
					for (int i = 0; i < 6; i++) {
						double a = i * Math.PI / 3 + now * 0.4;
						sl.method_14199(RING, b.pos.field_1352 + Math.cos(a) * 0.3, b.pos.field_1351 + Math.sin(a) * 0.3, b.pos.field_1350,
								1, 0, 0, 0, 0.0);
					}
				}
				default -> sl.method_14199(SHIMMER, b.pos.field_1352, b.pos.field_1351, b.pos.field_1350, 1, 0.02, 0.02, 0.02, 0.0);
			}
			//mines carry a line hitbox so any hit pops them
			if (b.kind == MINE) {
				// Rebuilt when absent or when method_31481 reports true; otherwise the existing
				// line is moved to keep a 0.5-block vertical segment centred on the mine.
				if (b.hitbox == null || b.hitbox.method_31481()) {
					LineEntity l = Shots.line(r, 5, 0xFFFFFF);
					l.startAt(b.pos.method_1031(0, -0.25, 0)).endAt(b.pos.method_1031(0, 0.25, 0));
					Bubble bb = b;
					// The listener removes and pops the mine without dealing damage, so striking a
					// mine only disarms it.
					l.listener = (line, by, tags) -> {
						State st = r.st();
						if (!st.bubbles.remove(bb)) return;    //pop once even if hit repeatedly
						dropBubble(bb);
						r.level().method_14199(class_2398.field_11241, bb.pos.field_1352, bb.pos.field_1351, bb.pos.field_1350, 8, 0.2, 0.2, 0.2, 0.02);
						r.soundAt(bb.pos, class_3417.field_15065, 1.0f, 1.6f);
					};
					Shots.addLine(r, l);
					b.hitbox = l;
				} else {
					b.hitbox.startAt(b.pos.method_1031(0, -0.25, 0));
					b.hitbox.endAt(b.pos.method_1031(0, 0.25, 0));
				}
			}
		}
	}

	/**
	 * Makes the hit first; if Combat.hit rejects it, no hold, tag or Sunlight follows. Unlike
	 * burst, the +6 is granted even when the hit is blocked.
	 */
	static void cuff(StandRuntime r, Bubble b, class_1309 e) {
		class_3218 sl = r.level();
		int now = r.now();
		//ground targets rooted (0.7s); airborne targets held where they are
		Hit h = Hit.of(r.p, e, 1.0f * lightMult(r)).stun(6).flags(34);
		h.origin = b.pos;
		if (!Combat.hit(h)) return;
		Status st = Status.of(e);
		// Airborne targets are suspended and grounded ones rooted, both for CUFF_TICKS = 14 ticks.
		if (!e.method_24828()) st.suspendNow(now, CUFF_TICKS);
		else st.root(now, CUFF_TICKS);
		Tags.show(e, "sc_emb", "CUFFED 0.7s", 0xFF7CC8FF, CUFF_TICKS);
		r.addResource(6);
		for (int i = 0; i < 12; i++) {
			double a = i * Math.PI / 6;               //the rings around the wrists
			sl.method_14199(RING, e.method_23317() + Math.cos(a) * 0.45, e.method_23318() + 1.2,
					e.method_23321() + Math.sin(a) * 0.45, 1, 0, 0, 0, 0.0);
			sl.method_14199(RING, e.method_23317() + Math.cos(a) * 0.45, e.method_23318() + 0.3,
					e.method_23321() + Math.sin(a) * 0.45, 1, 0, 0, 0, 0.0);
		}
		r.soundAt(e.method_19538(), class_3417.field_24063, 1.0f, 1.6f);
		if (e instanceof class_3222 sp)
			sp.method_7353(class_2561.method_43470("Something invisible clamps round your wrists!"), true);
	}

	@Override
	public void onRemove(StandRuntime r) {
		// Every mine's line entity is discarded before the list is cleared; pending embolisms are
		// dropped with their tags and never detonate.
		State s = r.st();
		for (Bubble b : s.bubbles) dropBubble(b);
		s.bubbles.clear();
		for (Embolism em : s.embolisms) Tags.clear(em.e(), "sc_emb");
		s.embolisms.clear();
		Tags.clear(r.p, "sc_light");
	}

	/** Slot: JAB - 2-shot chain of near-invisible air bullets */
	static final class AirBullet extends Move {
		AirBullet() {
			super("Air Bullet", 0);
			info = "2-shot chain: near-invisible air bullets (1.1 b/t, about 10 blocks; a 1.5 s rest after the pair): "
					+ BULLET_1 + " / " + BULLET_2 + " dmg, 2 / 4 stun. Every other air attack is x0.75 in the dark. "
					+ "You move at 60% while aiming the cat (bullets, bubbles, cuffs, embolism)";
		}

		@Override
		public boolean start(StandRuntime r) {
			// Chain state lives in the runtime's per-slot arrays. A gap of more than 14 ticks
			// since the last shot restarts at the first bullet, and count = chain mod 2 picks
			// which bullet this is.
			int sl = Slot.JAB.ordinal();
			if (r.now() - r.chainAt[sl] > 14) r.chain[sl] = 0;
			ActionData d = ActionData.reset(r);
			d.count = r.chain[sl] % 2;
			r.anim(d.count == 0 ? 1 : 2);
			r.windup(3);
			return true;
		}

		@Override
		public boolean tick(StandRuntime r, int t) {
			ActionData d = ActionData.of(r);
			// The shot leaves on the windup's last tick.
			if (t == 3) {
				int sl = Slot.JAB.ordinal();
				boolean second = d.count == 1;
				add(r, new Bubble(muzzle(r), r.look().method_1021(BULLET_SPEED), BULLET, r.now(), r.now() + BULLET_LIFE,
						second ? BULLET_2 : BULLET_1, second ? 4 : 2));
				r.soundAt(muzzle(r), class_3417.field_14938, 0.4f, 1.8f);
				// The first shot stores chain 1; the second resets it to 0 and puts the jab on a
				// 30-tick cooldown.
				r.chain[sl] = d.count + 1;
				r.chainAt[sl] = r.now();
				if (second) {
					r.chain[sl] = 0;
					r.setCooldown(Slot.JAB, BULLET_REST);
				}
			}
			// The action runs through t = 8 after the first shot and through t = 10 after the
			// second.
			return t < 3 + (d.count == 1 ? 8 : 6);
		}
	}

	/** Slot: HEAVY - gut punch (2.8, 12 stun) + the unblockable embolism payload on an unblocked hit */
	static final class EmbolismShot extends Move {
		EmbolismShot() {
			super("Embolism", 120);
			stamina = 10;
			info = "10-tick windup, 2.8 reach: 3 dmg, 12 stun. If it isn't blocked, the bubble reaches the heart "
					+ "1.5 s later: 1.5 more, unblockable. Whiff = 14 recovery";
		}

		@Override
		public boolean start(StandRuntime r) {
			r.anim(3);
			r.windup(10);
			r.sound(class_3417.field_14938, 1, 0.8f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime r, int t) {
			if (t < 10 && t % 2 == 0) {                  //charge ring, every other tick
				class_243 m = r.p.method_19538().method_1019(r.flatLook().method_1021(1.3)).method_1031(0, 1.1, 0);
				r.level().method_14199(RING, m.field_1352, m.field_1351, m.field_1350, 1, 0.1, 0.1, 0.1, 0.0);
			}
			if (t == 10) {
				r.anim(13);
				// A 2.8-block probe, 0.6 wide, from the runtime origin along the look.
				class_1309 e = Hitbox.first(r.level(), r.p, r.origin(), r.look(), 2.8, 0.6);
				boolean ok = false;
				if (e != null) {
					Hit h = Hit.of(r.p, e, 3.0f * lightMult(r)).stun(12).push(0.5).flags(1);
					if (Combat.hit(h)) {
						ok = true;
						paw(r.level(), e.method_5829().method_1005());
						if (!h.blocked) {                 //a blocked punch plants no embolism
							r.<State>st().embolisms.add(new Embolism(e, r.now() + 30));   //+1.5s
							r.addResource(6);
						}
					}
				}
				// Covers both a miss and a hit that Combat.hit rejected.
				if (!ok) r.recover(14);
			}
			return t < 16;
		}
	}

	/** Slot: SIGNATURE - a barely visible bubble that hangs in the air and pops on contact */
	static final class AirBubble extends Move {
		AirBubble() {
			super("Air Bubble", 30);
			stamina = 5;
			resourceCost = 15;
			info = "15 Sunlight: blow a bubble that drifts ~3.5 blocks along your aim and hangs there 12 s "
					+ "(up to " + MAX_MINES + "). It's armed after 0.5 s; an enemy touching it pops it: "
					+ "3 dmg, 8 stun, a small push. Barely visible "
					+ "(a faint shimmer); any hit pops it harmlessly";
		}

		@Override
		public boolean canStart(StandRuntime r) {
			if (r.resource >= 15) return true;
			r.deny("Needs 15 Sunlight");
			return false;
		}

		@Override
		public boolean start(StandRuntime r) {
			State s = r.st();
			r.anim(16);
			r.spendResource(15);
			// Runs after the 15 Sunlight is spent, removing the first MINE in list order (the
			// oldest) until fewer than 3 remain, so the new mine makes at most 3.
			while (mines(s) >= MAX_MINES) {              //the oldest pops to make room
				Iterator<Bubble> it = s.bubbles.iterator();
				while (it.hasNext()) {
					Bubble b = it.next();
					if (b.kind == MINE) {
						dropBubble(b);
						it.remove();
						break;
					}
				}
			}
			// Leaves at 0.25 b/t, arms 10 ticks later and expires after 240 ticks (12 s).
			add(r, new Bubble(muzzle(r), r.look().method_1021(0.25), MINE, r.now() + 10, r.now() + 240,
					MINE_DMG, 8));
			r.soundAt(muzzle(r), class_3417.field_15161, 1.0f, 1.6f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime r, int t) {
			// The action itself lasts six ticks; the mine lives on in State.
			return t < 6;
		}
	}

	/** Slot: SPECIAL_1 - a ring-shaped bubble that cuffs on contact */
	static final class BubbleCuffs extends Move {
		BubbleCuffs() {
			super("Bubble Cuffs", 160);
			stamina = 8;
			resourceCost = 25;
			info = "25 Sunlight, 8-tick windup: a ring-shaped bubble (0.7 b/t, 14 blocks). It cuffs whoever "
					+ "it hits: 1 dmg, rooted 0.7 s (held in mid-air if airborne). "
					+ "Goes through guard";
		}

		@Override
		public boolean canStart(StandRuntime r) {
			if (r.resource >= 25) return true;
			r.deny("Needs 25 Sunlight");
			return false;
		}

		@Override
		public boolean start(StandRuntime r) {
			ActionData.reset(r);
			r.anim(7);
			r.windup(8);
			r.sound(class_3417.field_14589, 1, 1.2f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime r, int t) {
			ActionData d = ActionData.of(r);
			// Stops as soon as the action's shared flag is set.
			if (d.flag) return false;
			if (t == 8) {
				// The cost is checked in canStart but paid only at release, so an action cut off
				// before t = 8 spends nothing.
				r.spendResource(25);
				// 0.7 b/t over a 20-tick life gives the 14-block range.
				add(r, new Bubble(muzzle(r), r.look().method_1021(0.7), CUFF, r.now(), r.now() + 20,
						1.0f, 6));
				r.anim(11);
				r.soundAt(muzzle(r), class_3417.field_19196, 1, 1.6f);
			}
			return t < 12;
		}
	}

	/** Slot: SPECIAL_2 - every armed bubble bursts (2 dmg / 8 stun, +0.5 push) */
	static final class Pop extends Move {
		Pop() {
			super("Pop!", 80);
			stamina = 4;
			info = "4-tick windup: every armed bubble bursts (2.2-block radius): 2 dmg, "
					+ "8 stun, a small push (a second bubble on the same target deals half). "
					+ "No bubbles: a puff of air 3 blocks ahead (0.8 dmg, push)";
		}

		@Override
		public boolean start(StandRuntime r) {
			r.anim(11);
			r.windup(4);
			r.sound(class_3417.field_15051, 0.8f, 1.6f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime r, int t) {
			if (t == 4) {
				State s = r.st();
				// A fresh map per Pop, so halving applies only between bubbles of this one cast.
				Map<Integer, Integer> per = new HashMap<>();
				boolean any = false;
				for (Bubble b : new ArrayList<>(s.bubbles)) {
					if (!s.bubbles.contains(b)) continue;   //may already be gone
					// Unarmed mines stay in place and untouched.
					if (b.kind == MINE && r.now() >= b.armedAt) {
						any = true;
						burst(r, b, null, 2.2, 2.0f, 8, 0, per);
						dropBubble(b);
						s.bubbles.remove(b);
					}
				}
				if (!any) {                               //no bubbles: a puff of air ahead
					class_243 at = r.p.method_33571().method_1019(r.look().method_1021(3));
					// Zero velocity and a BULLET kind; only its position and the damage passed to
					// burst matter here.
					Bubble puff = new Bubble(at, class_243.field_1353, BULLET, 0, 0, 0.8f, 4);
					burst(r, puff, null, 1.4, 0.8f, 4, 0, per);
				}
			}
			return t < 8;
		}
	}

	/** Slot: DEFENSIVE - a 12t window: the first hit is halved and the bubble bursts back */
	static final class BubbleShield extends Move {
		BubbleShield() {
			super("Bubble Shield", 160);
			info = "12-tick window: the next hit of any kind deals half, and the bubble bursts back at the "
					+ "attacker (within 6): 1 dmg, 8 stun, pushed 1.2 "
					+ "blocks. +8 Sunlight. Whiff = 14 recovery";
		}

		@Override
		public boolean start(StandRuntime r) {
			ActionData.reset(r);
			State s = r.st();
			// A 12-tick window; onIncoming checks now < shieldUntil.
			s.shieldUntil = r.now() + 12;
			s.shieldTriggered = false;
			r.anim(6);
			r.sound(class_3417.field_15161, 1.2f, 1.2f);
			class_243 c = r.p.method_19538().method_1019(r.flatLook().method_1021(1.4));
			for (int i = 0; i < 10; i++) {               //the ring hung in front
				double a = i * Math.PI / 5;
				// The ring is laid in the plane of the up axis and the horizontal perpendicular
				// (-z, x) of the flat look, so it faces the aim.
				r.level().method_14199(RING, c.field_1352 + Math.cos(a) * 0.7 * -r.flatLook().field_1350, c.field_1351 + 1.0 + Math.sin(a) * 0.7,
						c.field_1350 + Math.cos(a) * 0.7 * r.flatLook().field_1352, 1, 0, 0, 0, 0.0);
			}
			return true;
		}

		@Override
		public boolean tick(StandRuntime r, int t) {
			// t = 13 is the first tick after the window, because tick returns t <= 12.
			if (t == 13 && !ActionData.of(r).flag) r.recover(14);   //whiffed, not consumed
			return t <= 12;
		}

		@Override
		public void end(StandRuntime r, boolean interrupted) {
			// Also closes the window when the shield is interrupted.
			r.<State>st().shieldUntil = 0;
		}
	}

	/** Slot: MOBILITY - the air cushion (bounce, air-usable once) */
	static final class AirCushion extends Move {
		AirCushion() {
			super("Air Cushion", 50);
			stamina = 10;
			info = "Bounce off a cushion of air: up about 4 blocks and 3 forward. Works once in mid-air too "
					+ "(resets on landing)";
		}

		@Override
		public boolean canStart(StandRuntime r) {
			if (!r.p.method_24828() && r.<State>st().airJumped) {
				r.deny("The cushion is spent until you land");
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime r) {
			State s = r.st();
			// Only a use while not grounded spends the mid-air charge.
			if (!r.p.method_24828()) s.airJumped = true;
			class_243 f = r.flatLook();
			// 0.55 horizontally along the flat look, 0.75 upward.
			r.velocity(new class_243(f.field_1352 * 0.55, 0.75, f.field_1350 * 0.55));
			class_243 at = r.p.method_19538();
			r.level().method_14199(class_2398.field_11241, at.field_1352, at.field_1351 + 0.05, at.field_1350, 14, 0.5, 0.05, 0.5, 0.05);
			r.level().method_14199(class_2398.field_11204, at.field_1352, at.field_1351 + 0.05, at.field_1350, 4, 0.4, 0.02, 0.4, 0.02);
			r.sound(class_3417.field_19195, 1.0f, 1.8f);
			return false;
		}
	}

	/** Slot: ULTIMATE - condensing barrage: 9 bubbles, one per 3 ticks, all curving onto the target */
	static final class BubbleBarrage extends Move {
		BubbleBarrage() {
			super("Bubble Barrage", 700);
			resourceCost = 60;
			info = "60 Sunlight: 12-tick telegraph as 9 bubbles condense in front of you, then they fire one "
					+ "every 3 ticks at your target (or your aim), curving after them: 1.1 dmg, 5 stun each "
					+ "(9.9 total). A guard facing them blocks";
		}

		@Override
		public boolean canStart(StandRuntime r) {
			if (r.resource >= 60) return true;
			r.deny("Needs 60 Sunlight");
			return false;
		}

		@Override
		public boolean start(StandRuntime r) {
			// The target is chosen once, within 20 blocks and 20°, and may be null.
			ActionData d = ActionData.reset(r);
			// Paid at start, so cutting off the telegraph still costs the 60.
			r.spendResource(60);
			d.target = aim(r, 20, 20);
			r.anim(16);
			r.windup(12);
			r.sound(class_3417.field_14938, 1.8f, 0.6f);
			if (d.target instanceof class_3222 sp)
				sp.method_7353(class_2561.method_43470("The air in front of the cat is thickening..."), true);
			return true;
		}

		@Override
		public boolean tick(StandRuntime r, int t) {
			ActionData d = ActionData.of(r);
			if (d.flag) return false;
			class_243 c = r.p.method_33571().method_1019(r.look().method_1021(2));   //the condensation origin
			// Horizontal perpendicular of the flat look; the nine points form a 1.1-radius circle,
			// 2 blocks ahead of the eye.
			class_243 side = new class_243(-r.flatLook().field_1350, 0, r.flatLook().field_1352);
			if (t < 12) {
				for (int i = 0; i < 9; i++) {
					double a = i * Math.PI * 2 / 9;
					class_243 p = c.method_1019(side.method_1021(Math.cos(a) * 1.1)).method_1031(0, Math.sin(a) * 1.1, 0);
					// Particles per point grow from 1 to 3 as t rises (1 + t / 4).
					r.level().method_14199(RING, p.field_1352, p.field_1351, p.field_1350, 1 + t / 4, 0.04, 0.04, 0.04, 0.0);   //fills in
				}
				if (d.target != null) Tags.show(d.target, "sc_emb", "BUBBLE BARRAGE "
						+ String.format(Locale.ROOT, "%.1fs", (12 - t) / 20f), 0xFFFF5A5A, 8);
				return true;
			}
			int k = t - 12;
			// Fires at k = 0, 3, …, 24, the ninth at t = 36; the action then runs on until k = 28
			// (t = 40).
			if (k % 3 == 0 && d.count < 9) {
				double a = d.count * Math.PI * 2 / 9;
				class_243 from = c.method_1019(side.method_1021(Math.cos(a) * 1.1)).method_1031(0, Math.sin(a) * 1.1, 0);
				// Aims at the target's centre while it is alive, otherwise along the current look.
				class_243 dir = (d.target != null && d.target.method_5805())
						? d.target.method_5829().method_1005().method_1020(from) : r.look();
				Bubble b = add(r, new Bubble(from, dir.method_1029().method_1021(0.8), VOLLEY, r.now(), r.now() + 30,
						1.1f, 5));
				// Set even when target is null; tick then flies the bubble straight.
				b.homing = d.target;
				r.soundAt(from, class_3417.field_15065, 0.8f, 1.8f);
				d.count++;
			}
			return d.count < 9 || k < 28;
		}
	}

	@Override
	public Playbook playbook() {
		return new Playbook("Air zoner: hang bubbles in the lane between you and them, pop them all the moment "
				+ "they walk near one, needle with air bullets, cuff an approach and stab the embolism into the "
				+ "cuffed, shield anything coming, barrage a stuck or unguarded target")
				.range(7.0)
				.keepAway(4.0)
				.mobility(0.75f)
				//pop as soon as an armed mine sits next to the target
				.custom(c -> {
					// Ahead of the weighted options: taps Pop whenever it is ready and an armed
					// mine is within 2 blocks of the target's centre.
					if (c.ready(Slot.SPECIAL_2) && npcMineNear(c, 2.0)) {
						c.tap(Slot.SPECIAL_2);
						return true;
					}
					return false;
				})
				.opt(Opt.tap(Slot.SIGNATURE).range(4.5, 9.5).weight(3).when(c -> mines(c.<State>st()) < MAX_MINES).keep(10))
				.opt(Opt.tap(Slot.JAB).range(0, 9.5).lead(BULLET_SPEED).weight(1.5f))
				.opt(Opt.tap(Slot.JAB).range(0, 9.5).lead(BULLET_SPEED).weight(2).only(Slot.JAB, 12))   //the second shot of the pair
				.opt(Opt.tap(Slot.SPECIAL_1).range(2.5, 11.0).lead(0.7).weight(3).when(c -> c.targetGuarding()
						|| !c.targetFleeing() || c.targetAirborne()))
				.opt(Opt.tap(Slot.HEAVY).range(0, 2.8).weight(5).when(c -> c.targetLockedFor(10) || c.targetStunned()))
				.opt(Opt.tap(Slot.HEAVY).range(0, 2.8).weight(2).when(c -> c.targetBusy() && !c.targetGuarding()))
				.opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.threatened() && !c.enemyUlting()))
				.opt(Opt.tap(Slot.MOBILITY).escape())
				.opt(Opt.tap(Slot.ULTIMATE).range(2.0, 16.0).weight(10).when(c -> !c.targetGuarding())
						.when(c -> c.targetLockedFor(12) || c.targetStunned() || c.targetHp() < 0.45f || c.targetBusy()));   //never into a guard
	}

	/** Position of the first live mine, or null */
	public static class_243 firstMine(StandRuntime r) {
		// Returns the oldest mine, since the list is in spawn order.
		for (Bubble b : r.<State>st().bubbles) if (b.kind == MINE) return b.pos;
		return null;
	}

	public static int minesOut(StandRuntime r) {
		return (int) mines(r.st());
	}

	private static boolean npcMineNear(Ctx c, double r) {
		if (c.target == null) return false;
		class_243 t = c.target.method_5829().method_1005();
		for (Bubble b : ((State) c.st()).bubbles)
			if (b.kind == MINE && c.now >= b.armedAt && b.pos.method_1022(t) <= r) return true;
		return false;
	}
}
