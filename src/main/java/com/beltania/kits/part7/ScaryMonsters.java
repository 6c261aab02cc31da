/*
 * Runs a stand kit whose State tracks, for each runtime, an infection entry per target, the
 * summoned raptor bodies, at most one laid fossil, and end ticks for vision, form and the reflex
 * guard. Landed claws, bites and fossil springs call infect, and reaching MAX_STACKS calls turn,
 * which seals the target's slots for a time. Each tick updates infections first, then raptors,
 * then the fossil, then the form countdown and the vision reveal. Raptors and fossils choose
 * targets only among enemy fighters whose speed is above MOVING. A damage event of PURGE_HIT or
 * more on the user, or removal of the kit, tears all this state down.
 */
package com.beltania.kits.part7;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
import com.beltania.net.Tags;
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
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2388;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Scary Monsters (Diego Brando): stack claw doses and they turn into a raptor themselves (sealed),
 * raptors hunt whoever MOVES, fossils spring on anyone who moves near them, dinosaur eyes show the
 * movers through walls, Full Dinosaur turns Diego into the animal. The whole fantasy answers to one
 * rule: stillness defeats movement. A hit of 4 or more on Diego purges every infection, the raptors
 * and the form.
 */
public class ScaryMonsters extends StandKit {
	static final class_2390 GREEN = new class_2390(new Vector3f(0.48f, 0.83f, 0.54f), 1f);
	static final class_2390 BONE = new class_2390(new Vector3f(0.92f, 0.89f, 0.78f), 0.9f);
	/**
	 * Separate tag keys, so the infection, fossil, form and still-warning banners replace only
	 * their own text when shown or cleared.
	 */
	static final String K_INF = "sm_infected", K_FOSSIL = "sm_fossil", K_FORM = "sm_form", K_SEEN = "sm_seen";
	/**
	 * Tick counts: TURN_TICKS is the seal length asked of BatchBUtil.seal; FOSSIL_ARM is the delay
	 * before a fossil can spring; FOSSIL_LIFE runs from arming, not from laying.
	 */
	static final int MAX_STACKS = 5, TURN_TICKS = 60, RAPTOR_LIFE = 160, FOSSIL_ARM = 15, FOSSIL_LIFE = 400;
	/**
	 * BITE_GAP is the minimum ticks between two bites of one raptor; LOSE_AFTER is how many still
	 * ticks in a row make a raptor drop its prey.
	 */
	static final int VISION_TICKS = 120, FORM_TICKS = 160, FORM_WINDUP = 12, BITE_GAP = 20, LOSE_AFTER = 10;
	static final int RAPTOR_HP = 2;
	static final float PACK_COST = 30, FOSSIL_COST = 20, VISION_COST = 15, ULT_COST = 60;
	/**
	 * PURGE_HIT is compared with a single damage amount in onDamaged, not with a running total.
	 */
	static final float BITE_DMG = 1f, SPRING_DMG = 3f, PURGE_HIT = 4f;
	/**
	 * Strict threshold for moving: speedOf must be greater than this value.
	 */
	static final double MOVING = 0.07;

	/** One infected player: stacks while claws land, sealed-and-counting once they hit the cap. */
	static final class Inf {
		/**
		 * Stays within 0..MAX_STACKS; turn sets it back to 0.
		 */
		int stacks;
		/**
		 * Tick of the last dose; infTick's decay is timed from it.
		 */
		int lastAdd;
		/**
		 * Tick when the turn ends; 0 means not turned, which endTurn restores.
		 */
		int turnedUntil;
		/**
		 * Filled by BatchBUtil.seal and emptied through unseal in endTurn.
		 */
		final List<BatchBUtil.Seal> seals = new ArrayList<>();
	}

	/** A summoned raptor body: locomotion on BatchBUtil.Body, a 2-hit body, hunts a spotted mover. */
	static final class Raptor {
		final BatchBUtil.Body body;
		final int until;
		/**
		 * Null means the raptor is idle and walks back toward the user.
		 */
		class_1309 prey;
		/**
		 * lastBite and lastStruck start at -100, so neither the first bite nor the first blow is
		 * held back by its gap check.
		 */
		int stillFor, lastBite = -100, hits, lastStruck = -100;

		Raptor(BatchBUtil.Body body, int until) {
			this.body = body;
			this.until = until;
		}
	}

	/** A laid fossil: waits on the floor, springs on a mover within 2.5, can become a raptor. */
	static final class Fossil {
		final BatchBUtil.Body body;
		/**
		 * Where the fossil rests; it is the centre of the spring sphere and the origin of the
		 * spring hit.
		 */
		final class_243 at;
		/**
		 * Absolute ticks: springs are possible from armedAt, and the fossil is cleared at until.
		 */
		final int armedAt, until;

		Fossil(BatchBUtil.Body body, class_243 at, int armedAt, int until) {
			this.body = body;
			this.at = at;
			this.armedAt = armedAt;
			this.until = until;
		}
	}

	/**
	 * One instance per runtime from newState; every accessor casts rt.st() to it.
	 */
	static final class State {
		final Map<class_1309, Inf> inf = new HashMap<>();
		final List<Raptor> raptors = new ArrayList<>();
		/**
		 * At most one fossil; laying a new one clears the old first.
		 */
		Fossil fossil;
		/**
		 * guardUntil is the end of the reflex window that onIncoming checks.
		 */
		int visionUntil, formUntil, guardUntil;
	}

	/**
	 * The slot bindings matter beyond the HUD: onDealtHit gives doses only while the acting slot
	 * is JAB or HEAVY, and the playbook refers to these slots.
	 */
	public ScaryMonsters() {
		super("scary_monsters", "Scary Monsters");
		rig = RigFamily.HUMANOID;
		wrapsUser = true;
		suit = true;
		palette = new int[] { 0x8FC8E8, 0x2C4A8C, 0xF2E58A, 0x2FD0B8 };
		formModel = "scary_monsters_raptor";
		resourceName = "Primal";
		resourceColor = 0xFF7BD389;
		resourceHow = "Primal fills as the infection spreads: +4 for every claw or bite that lands, "
				+ "+8 when a fossil springs, +10 when someone turns. Raptors cost 30, a fossil 20, "
				+ "dinosaur eyes 15, Full Dinosaur 60.";
		extraName = "Raptors";
		role = "Brawler / infection and pack setplay";
		canonStats = "BBDACB";
		user = "Diego Brando";
		part = 7;
		plan = "Claw them five times and they turn into a dinosaur with their stand sealed; let "
				+ "raptors and a fossil hunt anyone who moves - but a heavy hit on you purges it all.";
		set(Slot.JAB, new RaptorClaws());
		set(Slot.HEAVY, new JawSnap());
		set(Slot.SIGNATURE, new RaptorPack());
		set(Slot.SPECIAL_1, new FossilTrap());
		set(Slot.SPECIAL_2, new DinosaurEyes());
		set(Slot.DEFENSIVE, new DinoReflex());
		set(Slot.MOBILITY, new RaptorLeap());
		set(Slot.ULTIMATE, new FullDinosaur());
	}

	@Override
	public Object newState() {
		return new State();
	}

	/** Current infection stacks on a target (a turned dinosaur reads 0). */
	public static int stacks(StandRuntime rt, class_1309 e) {
		// Reads 0 for untracked targets and for turned ones, because turn resets stacks.
		Inf i = ((State) rt.st()).inf.get(e);
		return i == null ? 0 : i.stacks;
	}

	/** Whether a fossil is currently laid. */
	public static boolean fossilOut(StandRuntime rt) {
		return ((State) rt.st()).fossil != null;
	}

	/** Whether a target is currently a sealed dinosaur. */
	public static boolean turned(StandRuntime rt, class_1309 e) {
		Inf i = ((State) rt.st()).inf.get(e);
		return i != null && i.turnedUntil > rt.now();
	}

	static boolean inForm(StandRuntime rt) {
		return ((State) rt.st()).formUntil > rt.now();
	}

	static boolean moving(class_1309 e) {
		return BatchBUtil.speedOf(e) > MOVING;
	}

	/** Add infection doses; at the cap the target turns. Turned targets ignore new doses. */
	static void infect(StandRuntime rt, class_1309 e, int doses) {
		// Teammates and non-fighters return before an entry is created, so they never show in the
		// map.
		if (!BatchBUtil.fighter(e) || BatchBUtil.teammate(rt.p, e))
			return;
		State s = (State) rt.st();
		int now = rt.now();
		Inf i = s.inf.computeIfAbsent(e, k -> new Inf());
		// Doses that land during a turn are dropped, not stored for later.
		if (i.turnedUntil > now)
			return;
		// Read before adding, so the prompt only appears when infection starts from zero.
		boolean first = i.stacks == 0;
		// Clamped at the cap: 4 stacks plus 2 doses in form gives 5 and turns the target, with no
		// overflow.
		i.stacks = Math.min(MAX_STACKS, i.stacks + doses);
		i.lastAdd = now;
		class_243 c = e.method_5829().method_1005();
		// Particle count scales with the dose, 6 per dose.
		rt.level().method_14199(GREEN, c.field_1352, c.field_1351, c.field_1350, 6 * doses, 0.3, 0.4, 0.3, 0.02);
		// At the cap the INFECTED banner is skipped, because turn shows its own DINOSAUR banner.
		if (i.stacks >= MAX_STACKS) {
			turn(rt, e, i);
			return;
		}
		Tags.show(e, K_INF, "INFECTED " + i.stacks + "/" + MAX_STACKS, 0xFF7CFF7C, 40);
		if (first)
			BatchBUtil.prompt(e, 8, 40);
	}

	/** The dinosaur transformation: seal their loadout, hand Diego the meter and the animal banner. */
	static void turn(StandRuntime rt, class_1309 e, Inf i) {
		int now = rt.now();
		// Zeroed so the entry can be dropped when the turn ends.
		i.stacks = 0;
		int sealed = BatchBUtil.seal(e, TURN_TICKS, i.seals,
				Slot.JAB, Slot.HEAVY, Slot.SIGNATURE, Slot.SPECIAL_1, Slot.SPECIAL_2, Slot.ULTIMATE,
				Slot.DEFENSIVE);
		// The turn lasts at least 30 ticks even if seal returns fewer.
		int ticks = Math.max(30, sealed);
		i.turnedUntil = now + ticks;
		rt.addResource(10);
		Tags.show(e, K_INF, "DINOSAUR " + BatchBUtil.wholeSecs(ticks) + "s", 0xFF7CFF7C, 15);
		BatchBUtil.cue(e, 724, ticks, 0, 0, -1);
		// The prompt lasts no longer than 50 ticks, even for a long turn.
		BatchBUtil.prompt(e, 6, Math.min(ticks, 50));
		BatchBUtil.cueNear(rt.level(), e.method_19538(), 64, 725, ticks, 0, 0, e.method_5628());
		rt.soundAt(e.method_19538(), class_3417.field_14733, 0.7f, 1.7f);
		class_243 c = e.method_5829().method_1005();
		rt.level().method_14199(GREEN, c.field_1352, c.field_1351, c.field_1350, 40, 0.4, 0.7, 0.4, 0.05);
	}

	/** A turn ended (or was voided): lift the seals and clear the animal's cues. */
	static void endTurn(StandRuntime rt, class_1309 e, Inf i) {
		// Seals are lifted before the null check, so they are released even when the entity is
		// missing.
		BatchBUtil.unseal(i.seals);
		i.turnedUntil = 0;
		if (e == null)
			return;
		// Skipped when method_31481 is true, the same check that makes killRaptor ignore a body.
		if (!e.method_31481())
			Tags.clear(e, K_INF);
		BatchBUtil.cue(e, 724, 0, 0, 0, -1);
		// The nearby cue is only cleared when the target shares the user's level.
		if (rt.p.method_37908() == e.method_37908())
			BatchBUtil.cueNear(rt.level(), e.method_19538(), 64, 725, 0, 0, 0, e.method_5628());
	}

	/** Decay unfed stacks, expire turns, keep infected targets glowing. */
	static void infTick(StandRuntime rt, State s, int now) {
		// An explicit iterator lets entries be removed during the loop without a
		// concurrent-modification error.
		Iterator<Map.Entry<class_1309, Inf>> it = s.inf.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<class_1309, Inf> en = it.next();
			class_1309 e = en.getKey();
			Inf i = en.getValue();
			// Dead targets, and targets in another level, have their turn ended and their entry
			// dropped.
			if (!BatchBUtil.live(e) || e.method_37908() != rt.level()) {
				endTurn(rt, e, i);
				it.remove();
				continue;
			}
			if (i.turnedUntil > 0) {
				// After expiry the entry is removed only when stacks is 0; a dose landing on the
				// expiry tick keeps it, and it then decays like any other.
				if (now >= i.turnedUntil) {
					endTurn(rt, e, i);
					if (i.stacks == 0)
						it.remove();
				} else if (now % 10 == 0) {
					Tags.show(e, K_INF, "DINOSAUR " + BatchBUtil.wholeSecs(i.turnedUntil - now) + "s",
							0xFF7CFF7C, 15);
					BatchBUtil.cueNear(rt.level(), e.method_19538(), 64, 725,
							i.turnedUntil - now, 0, 0, e.method_5628());
				}
				// Turned entries skip decay and glow.
				continue;
			}
			// Unfed stacks lose one 40 ticks after the last dose, then one every 40 ticks; with
			// lastAdd 100, a 3-stack target drops at 140, 180 and 220, and is removed at 220.
			if (now - i.lastAdd >= 40 && (now - i.lastAdd) % 40 == 0) {
				i.stacks--;
				if (i.stacks <= 0) {
					Tags.clear(e, K_INF);
					it.remove();
					continue;
				}
				Tags.show(e, K_INF, "INFECTED " + i.stacks + "/" + MAX_STACKS, 0xFF7CFF7C, 40);
			}
			// Every 8 ticks the glow is drawn with one particle per stack.
			if (i.stacks > 0 && now % 8 == 0)
				rt.level().method_14199(GREEN, e.method_23317(), e.method_23318() + e.method_17682() * 0.5,
						e.method_23321(), i.stacks, 0.3, e.method_17682() * 0.3, 0.3, 0);
		}
	}

	/** A heavy hit landed on Diego: infections, raptors and the form all end. */
	static void purge(StandRuntime rt, State s) {
		// Every turn is ended first, so sealed loadouts are released before the map is emptied.
		for (Map.Entry<class_1309, Inf> en : s.inf.entrySet()) {
			endTurn(rt, en.getKey(), en.getValue());
			if (!en.getKey().method_31481())
				Tags.clear(en.getKey(), K_INF);
		}
		// Cleared after the loop, not during it.
		s.inf.clear();
		// Raptors are killed quietly, without the loud death sound.
		for (Raptor r : s.raptors)
			killRaptor(rt, r, false);
		s.raptors.clear();
		// endForm is only called when the form is running, so its sound does not play otherwise.
		if (s.formUntil > rt.now())
			endForm(rt, s);
		class_243 f = rt.p.method_19538();
		rt.level().method_14199(BONE, f.field_1352, f.field_1351 + 1, f.field_1350, 20, 0.6, 0.6, 0.6, 0.05);
		rt.sound(class_3417.field_15069, 1f, 0.6f);
		BatchBUtil.showOthers(rt.p, K_FORM, "INFECTION PURGED", 0xFFF0F0F0, 30);
	}

	/** Materialize a raptor at a position; it hunts whoever moves within 14 (24 under eyes). */
	static void spawnRaptor(StandRuntime rt, class_243 at, int life, class_1309 prey) {
		State s = (State) rt.st();
		class_3218 level = rt.level();
		// Falls back to a standing spot at the user, then to the user's raw position, so a raptor
		// always spawns.
		class_243 feet = BatchBUtil.standAt(level, at);
		if (feet == null)
			feet = BatchBUtil.standAt(level, rt.p.method_19538());
		if (feet == null)
			feet = rt.p.method_19538();
		// The hit callback needs the Raptor, which does not exist yet when the body is built; a
		// blow landing before holder[0] is set passes null, and raptorStruck ignores it.
		Raptor[] holder = new Raptor[1];
		BatchBUtil.Body b = BatchBUtil.body(rt, feet, 730, 0.7f, true,
				(by, tags) -> raptorStruck(rt, holder[0], by));
		// until is absolute: spawn tick plus life.
		Raptor r = new Raptor(b, rt.now() + life);
		r.prey = prey;
		holder[0] = r;
		s.raptors.add(r);
		level.method_14199(GREEN, feet.field_1352, feet.field_1351 + 0.5, feet.field_1350, 14, 0.3, 0.4, 0.3, 0.03);
		rt.soundAt(feet, class_3417.field_18816, 1f, 1.3f);
	}

	/** A body hit: teammates' fists pass through; two solid blows kill a raptor. */
	static void raptorStruck(StandRuntime rt, Raptor r, class_1309 by) {
		if (r == null || BatchBUtil.teammate(rt.p, by))
			return;
		int now = rt.now();
		// Blows within 6 ticks of the last counted one are ignored, so killing a raptor takes two
		// blows at least 6 ticks apart.
		if (now - r.lastStruck < 6)
			return;
		r.lastStruck = now;
		r.hits++;
		rt.level().method_14199(class_2398.field_11205, r.body.method_23317(),
				r.body.method_23318() + 0.6, r.body.method_23321(), 6, 0.2, 0.3, 0.2, 0.1);
		rt.soundAt(r.body.method_19538(), class_3417.field_15077, 1f, 0.6f);
		// The raptor is taken out of the list before the body is removed, so raptorTick's contains
		// check skips it.
		if (r.hits >= RAPTOR_HP) {
			((State) rt.st()).raptors.remove(r);
			killRaptor(rt, r, true);
		}
	}

	/** Kill a raptor: dust, sound, the body goes. */
	static void killRaptor(StandRuntime rt, Raptor r, boolean loud) {
		// Bodies that are already gone are left alone, so a double kill adds no extra effects.
		if (r.body == null || r.body.method_31481())
			return;
		class_243 p = r.body.method_19538();
		rt.level().method_14199(
				new class_2388(class_2398.field_11217, class_2246.field_10166.method_9564()),
				p.field_1352, p.field_1351 + 0.5, p.field_1350, loud ? 24 : 10,
				0.3, 0.3, 0.3, 0.1);
		if (loud)
			rt.soundAt(p, class_3417.field_14877, 0.8f, 1.5f);
		BatchBUtil.remove(r.body);
	}

	/** Nearest fighter that could actually be seen moving from that point. */
	static class_1309 seenPrey(StandRuntime rt, class_243 from, double range) {
		class_1309 best = null;
		// Compares squared distances against range squared; a target exactly at range is not
		// picked, and null comes back when no enemy is moving.
		double bd = range * range;
		for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, from, range)) {
			if (!BatchBUtil.fighter(e) || BatchBUtil.teammate(rt.p, e) || !moving(e))
				continue;
			double d = e.method_19538().method_1025(from);
			if (d < bd) {
				bd = d;
				best = e;
			}
		}
		return best;
	}

	/** Every raptor hunts, bites, and loses interest on stillness. */
	static void raptorTick(StandRuntime rt, State s, int now) {
		class_3218 level = rt.level();
		// Dinosaur eyes widen sight from 14 to 24.
		double sight = s.visionUntil > now ? 24 : 14;
		// Loops over a copy because raptors can be removed during the pass; the contains check
		// skips any raptor removed earlier in it.
		for (Raptor r : new ArrayList<>(s.raptors)) {
			if (!s.raptors.contains(r))
				continue;
			BatchBUtil.Body b = r.body;
			// A raptor despawns when its body is gone, its time is up, it is in another level, or
			// it is more than 40 from the user.
			if (b == null || b.method_31481() || now >= r.until || b.method_37908() != rt.level()
					|| b.method_19538().method_1022(rt.p.method_19538()) > 40) {
				killRaptor(rt, r, false);
				s.raptors.remove(r);
				continue;
			}
			boolean active = rt.standActive();
			// While the stand is inactive, raptors forget their prey and do not pick new prey, so
			// they walk home.
			if (!active)
				r.prey = null;
			if (r.prey != null) {
				// Prey is kept out to sight + 4, further than the pick-up range: with eyes a
				// target is picked within 24 and lost beyond 28.
				if (!BatchBUtil.live(r.prey) || r.prey.method_37908() != b.method_37908()
						|| r.prey.method_5739(b) > sight + 4) {
					r.prey = null;
				} else if (moving(r.prey)) {
					r.stillFor = 0;
				} else if (++r.stillFor >= LOSE_AFTER) {
					// they can't see you being still - but tell them it happened
					if (r.prey instanceof class_3222 sp)
						Tags.showTo(sp, r.prey, K_SEEN, "STILL - THEY CAN'T SEE YOU", 0xFF7CFF7C, 14);
					r.prey = null;
					r.stillFor = 0;
				}
			}
			// Looks for new prey only every 4 ticks.
			if (r.prey == null && active && now % 4 == 0)
				r.prey = seenPrey(rt, b.method_19538(), sight);
			class_1309 p = r.prey;
			if (p == null) {
				// stand down around Diego
				class_243 home = rt.p.method_19538().method_1020(b.method_19538());
				double hd = Math.sqrt(home.field_1352 * home.field_1352 + home.field_1350 * home.field_1350);
				b.walk = hd > 3
						? new class_243(home.field_1352, 0, home.field_1350).method_1029().method_1021(0.22)
						: class_243.field_1353;
				if (now % 10 == 0)
					level.method_14199(class_2398.field_11251, b.method_23317(),
							b.method_23318() + 0.9, b.method_23321(), 1, 0.05, 0.05, 0.05, 0);
				continue;
			}
			class_243 to = p.method_19538().method_1020(b.method_19538());
			double flat = Math.sqrt(to.field_1352 * to.field_1352 + to.field_1350 * to.field_1350);
			// Chases at 0.3 until within 1.4 horizontally, then stops and turns to face the prey,
			// with yaw taken from atan2(-dx, dz).
			if (flat > 1.4) {
				b.walk = new class_243(to.field_1352, 0, to.field_1350).method_1029().method_1021(0.3);
			} else {
				b.walk = class_243.field_1353;
				float yaw = (float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350));
				b.method_36456(yaw);
				b.method_5847(yaw);
				b.method_5636(yaw);
			}
			// Bites reach 1.8 horizontally, less than 1.6 vertically, and BITE_GAP ticks apart;
			// the chase stops at 1.4, so a raptor that stops is close enough to bite.
			if (flat <= 1.8 && Math.abs(to.field_1351) < 1.6 && now - r.lastBite >= BITE_GAP) {
				r.lastBite = now;
				Hit h = Hit.of(rt.p, p, BITE_DMG).via(b).stun(6).push(0.3)
						.flags(2049);
				// The hit comes from the raptor's body, raised 0.6, not from the user.
				h.origin = b.method_19538().method_1031(0, 0.6, 0);
				// Primal and doses need a hit that lands unblocked; in form each bite gives 2
				// doses.
				if (Combat.hit(BatchBUtil.safe(h)) && !h.blocked) {
					rt.addResource(4);
					infect(rt, p, inForm(rt) ? 2 : 1);
				}
				// The sound plays even when the bite misses or is blocked.
				rt.soundAt(b.method_19538(), class_3417.field_18058, 1f, 0.7f);
			}
		}
	}

	/** Remove the laid fossil. */
	static void clearFossil(StandRuntime rt, boolean loud) {
		State s = (State) rt.st();
		Fossil f = s.fossil;
		if (f == null)
			return;
		// The fossil is nulled before its body is removed, so when the body's hit callback calls
		// clearFossil again it returns at the null check.
		s.fossil = null;
		if (f.body != null && !f.body.method_31481()) {
			if (loud) {
				class_243 p = f.body.method_19538();
				rt.level().method_14199(
						new class_2388(class_2398.field_11217, class_2246.field_10166.method_9564()),
						p.field_1352, p.field_1351 + 0.2, p.field_1350, 20, 0.4, 0.1, 0.4, 0.1);
				rt.soundAt(p, class_3417.field_21872, 1f, 1f);
			}
			BatchBUtil.remove(f.body);
		}
	}

	/** A laid fossil waits, then springs on a MOVER inside 2.5 of it. */
	static void fossilTick(StandRuntime rt, State s, int now) {
		Fossil f = s.fossil;
		if (f == null)
			return;
		// A fossil whose body is gone, whose time is up, or that is in another level is cleared
		// quietly.
		if (f.body == null || f.body.method_31481() || now >= f.until || f.body.method_37908() != rt.level()) {
			clearFossil(rt, false);
			return;
		}
		class_3218 level = rt.level();
		// Before arming, the fossil only gives off particles and cannot spring.
		if (now < f.armedAt) {
			if (now % 3 == 0)
				level.method_14199(BONE, f.at.field_1352, f.at.field_1351 + 0.1, f.at.field_1350, 2,
						0.3, 0.02, 0.3, 0);
			return;
		}
		if (now % 12 == 0)
			level.method_14199(BONE, f.at.field_1352, f.at.field_1351 + 0.15, f.at.field_1350, 1,
					0.4, 0.02, 0.4, 0);
		// The first moving enemy fighter found springs it, then the method returns, so a fossil
		// springs on one target at most.
		for (class_1309 e : Hitbox.sphere(level, rt.p, f.at.method_1031(0, 0.5, 0), 2.5)) {
			if (!BatchBUtil.fighter(e) || BatchBUtil.teammate(rt.p, e) || !moving(e))
				continue;
			spring(rt, f, e);
			return;
		}
	}

	/** Spring a laid fossil on a target: lunge damage, doses, and a raptor if the pack has room. */
	static void spring(StandRuntime rt, Fossil f, class_1309 e) {
		// While the spring runs, StandRuntime.running and curSlot are set to this runtime and
		// SPECIAL_1; finally restores both, even if springNow throws.
		StandRuntime wasRt = StandRuntime.running;
		Slot wasSlot = rt.curSlot;
		StandRuntime.running = rt;
		rt.curSlot = Slot.SPECIAL_1;
		try {
			springNow(rt, f, e);
		} finally {
			StandRuntime.running = wasRt;
			rt.curSlot = wasSlot;
		}
	}

	/** The spring itself, run with the fossil's slot as the current one. */
	private static void springNow(StandRuntime rt, Fossil f, class_1309 e) {
		State s = (State) rt.st();
		class_243 at = f.at;
		// Cleared before the hit, so the fossil cannot spring twice.
		clearFossil(rt, false);
		Tags.show(e, K_FOSSIL, "FOSSIL WOKE!", 0xFF7CFF7C, 16);
		// The flags contain the 2048 bit that onDealtHit returns on, so the spring's dose is given
		// only here and not through the claw path.
		Hit h = Hit.of(rt.p, e, SPRING_DMG).stun(10).push(0.5, 0.15)
				.flags(2049);
		h.origin = at;
		if (Combat.hit(BatchBUtil.safe(h)) && !h.blocked) {
			rt.addResource(8);
			infect(rt, e, inForm(rt) ? 2 : 1);
		}
		rt.level().method_14199(
				new class_2388(class_2398.field_11217, class_2246.field_10166.method_9564()),
				at.field_1352, at.field_1351 + 0.4, at.field_1350, 24, 0.4, 0.3, 0.4, 0.15);
		rt.soundAt(at, class_3417.field_14733, 0.8f, 1.6f);
		// A sprung fossil adds a raptor for 80 ticks, aimed at the target, only while fewer than 3
		// raptors are out.
		if (s.raptors.size() < 3)
			spawnRaptor(rt, at, 80, e);
	}

	/** Full Dinosaur ended: back to human, banner down. */
	static void endForm(StandRuntime rt, State s) {
		s.formUntil = 0;
		BatchBUtil.clearOthers(rt.p, K_FORM);
		rt.sound(class_3417.field_15200, 0.8f, 0.8f);
	}

	@Override
	public void tick(StandRuntime rt) {
		State s = (State) rt.st();
		int now = rt.now();
		// Infection runs before raptors and the fossil, so decay and expiry happen before any bite
		// or spring this tick adds new doses.
		infTick(rt, s, now);
		raptorTick(rt, s, now);
		fossilTick(rt, s, now);
		// formUntil above 0 means a form was started; it ends when now reaches it, and the banner
		// is refreshed every 10 ticks.
		if (s.formUntil > 0) {
			if (now >= s.formUntil) {
				endForm(rt, s);
			} else if (now % 10 == 0) {
				BatchBUtil.showOthers(rt.p, K_FORM, "FULL DINOSAUR " + BatchBUtil.wholeSecs(s.formUntil - now) + "s",
						0xFF7CFF7C, 15);
			}
		}
		// eyes: movers are painted every 5 ticks
		if (s.visionUntil > now && now % 5 == 0) {
			List<class_1309> seen = new ArrayList<>();
			// Reveals moving enemy fighters within 32 of the user; still ones are left out of the
			// list.
			for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 32)) {
				if (BatchBUtil.fighter(e) && !BatchBUtil.teammate(rt.p, e) && moving(e))
					seen.add(e);
			}
			if (!seen.isEmpty())
				Net.reveal(rt.p, seen, 8);
		}
	}

	@Override
	public float speedMult(StandRuntime rt) {
		return inForm(rt) ? 1.3f : 1f;
	}

	@Override
	public boolean onOutgoing(StandRuntime rt, Hit hit) {
		State s = (State) rt.st();
		int now = rt.now();
		// Bonuses apply only to hits with bit 1 set and bits 4096 and 64 clear, and they multiply:
		// 3 damage in form against a mover under eyes becomes 3 × 1.2 × 1.15 = 4.14.
		if (hit.has(1) && !hit.has(4096) && !hit.has(64)) {
			if (s.formUntil > now)
				hit.damage *= 1.2f;
			if (s.visionUntil > now && hit.target != null && moving(hit.target))
				hit.damage *= 1.15f;
		}
		// Always returns false; this hook only changes the damage.
		return false;
	}

	@Override
	public void onDealtHit(StandRuntime rt, Hit hit) {
		// Blocked hits, flagged hits and hits delivered through another body, such as raptors, are
		// skipped here; bites and springs dose their targets in their own code.
		if (hit.blocked || hit.has(256) || hit.has(4096) || hit.has(2048)
				|| (hit.via != null && hit.via != rt.p))
			return;
		if (rt.action == null)
			return;
		// Only hits landed while the acting slot is JAB or HEAVY give Primal and doses.
		if (rt.actionSlot == Slot.JAB || rt.actionSlot == Slot.HEAVY) {
			rt.addResource(4);
			infect(rt, hit.target, inForm(rt) ? 2 : 1);
		}
	}

	@Override
	public void onDamaged(StandRuntime rt, float amount) {
		if (amount < PURGE_HIT)
			return;
		State s = (State) rt.st();
		// With nothing to purge, the purge and its effects are skipped.
		if (s.inf.isEmpty() && s.raptors.isEmpty() && s.formUntil <= rt.now())
			return;
		purge(rt, s);
	}

	@Override
	public boolean onIncoming(StandRuntime rt, Hit hit) {
		State s = (State) rt.st();
		int now = rt.now();
		Move act = rt.action;
		// Reflex
		if (act instanceof DinoReflex && now < s.guardUntil
				&& !hit.has(32)
				&& !hit.has(64) && !hit.has(4096)) {
			// Closes the window, so only the first hit in it is answered; the flag tells
			// DinoReflex.tick that the reflex fired.
			s.guardUntil = 0;
			ActionData.of(rt).flag = true;
			// Points from the hit origin toward the user; with no origin, user minus (user + look)
			// gives the reverse of the look.
			class_243 back = rt.p.method_19538().method_1020(
					hit.origin != null ? hit.origin : rt.p.method_19538().method_1019(rt.flatLook()));
			back = new class_243(back.field_1352, 0, back.field_1350);
			// A hit from straight above or below flattens to zero length, so the hop falls back to
			// the reverse of the look.
			if (back.method_1027() < 0.0001)
				back = rt.flatLook().method_1021(-1);
			// The hop is scaled to the clear distance, up to 2; below 0.4 there is no hop, and 2
			// clear blocks give speed 1.0 plus 0.25 upward.
			double d = BatchBUtil.safeDistance(rt.level(), rt.p.method_19538(), back, 2);
			if (d > 0.4)
				rt.velocity(back.method_1029().method_1021(0.5 * d).method_1031(0, 0.25, 0));
			rt.sound(class_3417.field_18816, 0.8f, 1.8f);
			// A hit with bit 2 and without bit 1 returns true and counts as dodged; any other hit
			// in the window is halved.
			if (hit.has(2) && !hit.has(1)) {
				BatchBUtil.showOthers(rt.p, K_FORM, "DODGED", 0xFF7CFF7C, 12);
				return true;
			}
			hit.damage *= 0.5f;
			return false;
		}
		return false;
	}

	@Override
	public int extra(StandRuntime rt) {
		// The extra counter shows how many raptors are alive.
		return ((State) rt.st()).raptors.size();
	}

	@Override
	public int hudFlags(StandRuntime rt) {
		// Bit 1 is form, 2 a laid fossil, 4 vision; FossilTrap.label and FullDinosaur's label and
		// hudUsable read these bits.
		State s = (State) rt.st();
		int f = 0;
		if (s.formUntil > rt.now())
			f |= 1;
		if (s.fossil != null)
			f |= 2; // laid
		if (s.visionUntil > rt.now())
			f |= 4;
		return f;
	}

	@Override
	public int variant(StandRuntime rt) {
		return inForm(rt) ? 0x10 : 0;
	}

	@Override
	public void onRemove(StandRuntime rt) {
		State s = (State) rt.st();
		// Guards against a runtime whose state was never made.
		if (s == null)
			return;
		for (Map.Entry<class_1309, Inf> en : s.inf.entrySet()) {
			endTurn(rt, en.getKey(), en.getValue());
			if (!en.getKey().method_31481())
				Tags.clear(en.getKey(), K_INF);
		}
		s.inf.clear();
		for (Raptor r : s.raptors)
			killRaptor(rt, r, false);
		s.raptors.clear();
		clearFossil(rt, false);
		s.formUntil = 0;
		s.visionUntil = 0;
		s.guardUntil = 0;
		// The banner and vision cue are cleared unless method_14239 is true.
		if (!rt.p.method_14239()) {
			BatchBUtil.clearOthers(rt.p, K_FORM);
			BatchBUtil.cue(rt.p, 726, 0, 0, 0, -1);
		}
	}

	// ——— NPC playbook ———

	@Override
	public Playbook playbook() {
		// NPC options and their conditions: the pack needs no raptors out and full cost; eyes need
		// raptors out, 25 meter and a moving target; Full Dinosaur needs 60 meter, no form, and a
		// target under 65% health or with 3 or more stacks.
		return new Playbook(
				"Claw in close to stack the infection, send raptors after anyone who runs, "
						+ "leave a fossil where they'll step, and go Full Dinosaur when they're hurt")
				.range(2.4)
				.mobility(0.7f)
				.opt(Opt.tap(Slot.JAB).range(0, 2.9).weight(3))
				.opt(Opt.hold(Slot.HEAVY, 14).range(0, 3).weight(3).after(Slot.JAB, 14))
				.opt(Opt.tap(Slot.SIGNATURE).range(0, 14).weight(4).noLos()
						.when(c -> ((State) c.st()).raptors.isEmpty() && c.meter() >= PACK_COST)
						.note("raptor pack"))
				// eyes need raptors already out and someone to find
				.opt(Opt.tap(Slot.SPECIAL_2).setup().noLos().range(0, 16).weight(2)
						.when(c -> !((State) c.st()).raptors.isEmpty() && c.meter() >= 25f
								&& c.targetVel().method_37267() > 0.08)
						.note("dinosaur eyes"))
				.opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee() || c.incomingProjectile()))
				.opt(Opt.tap(Slot.MOBILITY).range(5, 12).gapClose())
				.opt(Opt.tap(Slot.MOBILITY).escape())
				// animal form: when the target is hurt or carries 3+ stacks
				.opt(Opt.tap(Slot.ULTIMATE).range(0, 6).weight(10)
						.when(c -> c.meter() >= ULT_COST && !inForm(c.rt)
								&& (c.targetHp() < 0.65f || stacks(c.rt, c.target) >= 3))
						.note("full dinosaur"))
				// fossil: when they're closing from 6.5 to 12 blocks out
				.custom(c -> {
					State s = (State) c.st();
					// The fossil is laid only when none is out, the slot is ready, the meter is at
					// least 30 and the target is closing from 6.5 to 12 away.
					if (s.fossil == null && c.ready(Slot.SPECIAL_1) && c.meter() >= 30f
							&& c.dist > 6.5 && c.dist < 12 && c.closing()) {
						c.tapAt(Slot.SPECIAL_1, fossilSpot(c.me, c.target, c.now));
						return true;
					}
					return false;
				});
	}

	/** A point a block from the user toward the target, shifted 1.2 to a side that flips every 140 ticks. */
	public static class_243 fossilSpot(class_1309 me, class_1309 target, int now) {
		class_243 to = target.method_19538().method_1020(me.method_19538());
		to = new class_243(to.field_1352, 0, to.field_1350);
		// When the target is straight above or below, the direction falls back to the user's
		// facing.
		to = to.method_1027() < 0.0001
				? class_243.method_1030(0, me.method_36454())
				: to.method_1029();
		// The side is perpendicular to the flat direction; now 0..139 gives +1.2, and 140..279
		// gives -1.2.
		class_243 side = new class_243(-to.field_1350, 0, to.field_1352)
				.method_1021(((now / 140) % 2 == 0) ? 1.2 : -1.2);
		return me.method_19538().method_1019(to.method_1021(1)).method_1019(side);
	}

	// ——— Claws ———

	static final class RaptorClaws extends ChainJab {
		RaptorClaws() {
			// Doses for these strikes come from onDealtHit, because this move sits in the JAB
			// slot.
			super("Raptor Claws", 3, 5,
					Strike.of(1.6f).reach(2.8).stun(6).push(0.3).sound(class_3417.field_14706, 1.4f),
					Strike.of(1.7f).reach(2.8).stun(7).push(0.3).sound(class_3417.field_14706, 1.3f),
					Strike.of(2.1f).reach(2.9).stun(10).push(0.9).sound(class_3417.field_14999, 1.1f));
			info("3 claws, 1.6 / 1.7 / 2.1 dmg, 2.8 reach. Each one that lands infects "
					+ "(+1 dose, 5 doses turn them; +4 Primal)");
		}
	}

	// ——— Jaw Snap ———

	static final class JawSnap extends ChargedStrike {
		JawSnap() {
			// The bite's dose comes from onDealtHit, through the HEAVY slot.
			super("Jaw Snap", 70, 14,
					Strike.of(3f).reach(2.9).stun(10).push(0.6).sound(class_3417.field_18058, 0.8f),
					Strike.of(4.6f).reach(3.2).stun(16).push(1.1, 0.2).flags(8)
							.sound(class_3417.field_18058, 0.6f));
			stamina = 10f;
			info = "Hold up to 14 ticks: a bite for 3 to 4.6 dmg, 3.2 reach, +1 dose; "
					+ "a full charge cracks guard";
		}
	}

	// ——— Raptor Pack ———

	static final class RaptorPack extends Move {
		RaptorPack() {
			super("Raptor Pack", 240);
			stamina = 8f;
			resourceCost = PACK_COST;
			info = "30 Primal: two raptors (8 s) run at the nearest enemy who is MOVING and bite "
					+ "(1.0 dmg, +1 dose, once a second each). Dinosaurs see only movement: stand "
					+ "still for half a second and they lose you. Two blows kill a raptor";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			// A refusal also puts the slot on a short 20 cooldown, so the deny does not repeat
			// every tick.
			if (rt.resource < PACK_COST) {
				rt.deny("Needs 30 Primal");
				BatchBUtil.shortCooldown(rt, Slot.SIGNATURE, 20);
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			// The cost is checked again when spending; if that fails nothing is spawned.
			if (!rt.spendResource(PACK_COST))
				return false;
			State s = (State) rt.st();
			// The old pack is replaced, so this move leaves exactly two raptors.
			for (Raptor r : s.raptors)
				killRaptor(rt, r, false);
			s.raptors.clear();
			class_243 f = rt.flatLook();
			// Both raptors spawn 1.2 ahead and 1.2 to each side; with null prey they pick prey on
			// their own.
			class_243 right = new class_243(-f.field_1350, 0, f.field_1352);
			class_243 base = rt.p.method_19538().method_1019(f.method_1021(1.2));
			spawnRaptor(rt, base.method_1019(right.method_1021(1.2)), RAPTOR_LIFE, null);
			spawnRaptor(rt, base.method_1019(right.method_1021(-1.2)), RAPTOR_LIFE, null);
			rt.anim(7);
			rt.sound(class_3417.field_14733, 0.9f, 1.5f);
			BatchBUtil.prompt(rt.p, 4, 40);
			return false;
		}
	}

	// ——— Fossil trap ———

	static final class FossilTrap extends Move {
		FossilTrap() {
			super("Fossil", 140);
			stamina = 5f;
			resourceCost = FOSSIL_COST;
			info = "20 Primal: a fossil where you aim on the floor (10 blocks, never under someone). "
					+ "It sets in 15 ticks and lies 20 s. Someone MOVING within 2.5 wakes it: a lunge "
					+ "for 3 dmg, 10 stun, +1 dose, then it hunts them as a raptor for 4 s. Standing "
					+ "still beside it is safe; one blow smashes it. Nowhere to put it: 1 s cooldown";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (rt.resource < FOSSIL_COST) {
				rt.deny("Needs 20 Primal");
				BatchBUtil.shortCooldown(rt, Slot.SPECIAL_1, 20);
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			class_3218 level = rt.level();
			// Every refusal happens before spending, so a failed placement costs no Primal.
			class_243 at = BatchBUtil.aimFloor(rt, 10, 4);
			class_243 feet = BatchBUtil.standAt(level, at);
			if (feet == null) {
				rt.deny("Nowhere to lay a fossil");
				BatchBUtil.shortCooldown(rt, Slot.SPECIAL_1, 20);
				return false;
			}
			// The fossil is refused when any enemy fighter is within 1.5 of the spot.
			for (class_1309 e : Hitbox.sphere(level, rt.p, feet.method_1031(0, 0.5, 0), 1.5))
				if (BatchBUtil.fighter(e) && !BatchBUtil.teammate(rt.p, e)) {
					rt.deny("Can't lay it under someone");
					BatchBUtil.shortCooldown(rt, Slot.SPECIAL_1, 20);
					return false;
				}
			if (!rt.spendResource(FOSSIL_COST))
				return false;
			// An existing fossil is removed quietly first.
			clearFossil(rt, false);
			State s = (State) rt.st();
			BatchBUtil.Body body = BatchBUtil.body(rt, feet, 731, 0.5f, false,
					(by, tags) -> {
						if (BatchBUtil.teammate(rt.p, by))
							return;
						Tags.show(by, K_FOSSIL, "FOSSIL SMASHED", 0xFFF0F0F0, 16);
						clearFossil(rt, true);
					});
			BatchBUtil.place(body, feet, rt.p.method_36454());
			int now = rt.now();
			// Laid at tick 100, it arms at 115 and expires at 515.
			s.fossil = new Fossil(body, feet, now + FOSSIL_ARM, now + FOSSIL_ARM + FOSSIL_LIFE);
			rt.anim(11);
			rt.soundAt(feet, class_3417.field_21875, 1f, 0.8f);
			BatchBUtil.prompt(rt.p, 3, 40);
			return false;
		}

		@Override
		public String label(int hudFlags) {
			// Shows "New Fossil" while HUD bit 2 reports one laid.
			return (hudFlags & 2) != 0 ? "New Fossil" : name;
		}
	}

	// ——— Dinosaur eyes ———

	static final class DinosaurEyes extends Move {
		DinosaurEyes() {
			super("Dinosaur Eyes", 300);
			selfOnly = true;
			stamina = 4f;
			resourceCost = VISION_COST;
			info = "15 Primal, 6 s: every enemy within 32 who is moving is outlined through walls "
					+ "(still ones vanish from it); your claws and bites deal +15% to someone moving, "
					+ "and your raptors see 24 blocks instead of 14";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (rt.resource < VISION_COST) {
				rt.deny("Needs 15 Primal");
				BatchBUtil.shortCooldown(rt, Slot.SPECIAL_2, 20);
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			if (!rt.spendResource(VISION_COST))
				return false;
			State s = (State) rt.st();
			// This sets the window used by tick's reveal, onOutgoing's bonus and raptor sight.
			s.visionUntil = rt.now() + VISION_TICKS;
			BatchBUtil.cue(rt.p, 726, VISION_TICKS, 0, 0, -1);
			rt.sound(class_3417.field_15210, 0.8f, 0.6f);
			rt.anim(16);
			return false;
		}
	}

	// ——— Dino Reflex ———

	static final class DinoReflex extends Move {
		DinoReflex() {
			super("Dino Reflex", 110);
			info = "10-tick window: the next projectile (not ultimates) is dodged outright; the "
					+ "next blow (not binds, ultimates or damage over time) is halved. Either way "
					+ "you hop 2 blocks back. Whiff = 14 recovery";
		}

		@Override
		public boolean start(StandRuntime rt) {
			// Reset clears the flag, so only a reflex in this use extends the action.
			ActionData.reset(rt);
			((State) rt.st()).guardUntil = rt.now() + 10;
			rt.anim(6);
			rt.sound(class_3417.field_18816, 0.6f, 2f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			// If no hit came by tick 11, 14 recovery ticks are added.
			if (t == 11 && !d.flag)
				rt.recover(14);
			// Runs through tick 10, or to tick 12 when the reflex fired.
			return t <= 10 || (d.flag && t < 13);
		}

		@Override
		public void end(StandRuntime rt, boolean interrupted) {
			((State) rt.st()).guardUntil = 0;
		}
	}

	// ——— Raptor Leap ———

	static final class RaptorLeap extends Move {
		RaptorLeap() {
			super("Raptor Leap", 80);
			stamina = 10f;
			info = "A 6-block bound the way you're facing";
		}

		@Override
		public boolean start(StandRuntime rt) {
			class_243 dir = rt.flatLook();
			// Horizontal speed is 1.1 along the flat look, with 0.42 upward.
			rt.velocity(new class_243(dir.field_1352 * 1.1, 0.42, dir.field_1350 * 1.1));
			rt.anim(20);
			class_243 f = rt.p.method_19538();
			rt.level().method_14199(class_2398.field_11204, f.field_1352, f.field_1351 + 0.05, f.field_1350,
					6, 0.3, 0.02, 0.3, 0.02);
			rt.sound(class_3417.field_33438, 1f, 1.2f);
			return false;
		}
	}

	// ——— Full Dinosaur ———

	static final class FullDinosaur extends Move {
		FullDinosaur() {
			super("Full Dinosaur", 900);
			selfOnly = true;
			stamina = 10f;
			resourceCost = ULT_COST;
			info = "60 Primal. 12-tick roar (TRANSFORMING over you; a hit stops it and nothing is "
					+ "spent), then 8 s as a full raptor: 30% faster; your claws, bites and "
					+ "raptors' bites deal +20% and give 2 doses each. A single hit of 4+ on you "
					+ "reverts it early (and purges every infection)";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (rt.resource < ULT_COST) {
				rt.deny("Needs 60 Primal");
				BatchBUtil.shortCooldown(rt, Slot.ULTIMATE, 20);
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			ActionData.reset(rt);
			// The Primal is not spent yet; tick spends it only when the windup ends.
			rt.windup(FORM_WINDUP);
			rt.anim(16);
			BatchBUtil.showOthers(rt.p, K_FORM, "TRANSFORMING", 0xFF7CFF7C, 16);
			rt.sound(class_3417.field_14733, 1.2f, 0.9f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			class_243 f = rt.p.method_19538();
			if (t < FORM_WINDUP) {
				// Every 3 windup ticks, 8 particles form a ring of radius 2 that turns by 0.2
				// radians per tick.
				if (t % 3 == 0)
					for (int i = 0; i < 8; i++) {
						double a = Math.PI * i / 4 + t * 0.2;
						rt.level().method_14199(GREEN, f.field_1352 + Math.cos(a) * 2,
								f.field_1351 + 0.1, f.field_1350 + Math.sin(a) * 2, 1, 0, 0, 0, 0);
					}
				return true;
			}
			// Primal is spent only here, so an interrupted windup costs nothing; if spending
			// fails, no form starts.
			if (t == FORM_WINDUP) {
				if (!rt.spendResource(ULT_COST))
					return false;
				State s = (State) rt.st();
				s.formUntil = rt.now() + FORM_TICKS;
				rt.sound(class_3417.field_14733, 1.5f, 0.7f);
				rt.level().method_14199(GREEN, f.field_1352, f.field_1351 + 1, f.field_1350, 40,
						0.8, 0.8, 0.8, 0.05);
				BatchBUtil.prompt(rt.p, 5, 50);
				BatchBUtil.showOthers(rt.p, K_FORM, "FULL DINOSAUR 8s", 0xFF7CFF7C, 15);
			}
			// Ends the action once the form is set; the form then runs on formUntil in the kit's
			// tick.
			return false;
		}

		@Override
		public String label(int hudFlags) {
			return (hudFlags & 1) != 0 ? "Dinosaur!" : name;
		}

		@Override
		public boolean hudUsable(int hudFlags) {
			// The ultimate cannot be used while HUD bit 1 shows the form running.
			return (hudFlags & 1) == 0;
		}
	}
}
