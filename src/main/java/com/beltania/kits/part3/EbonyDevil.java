/*
 * Runs a puppet-doll fighting kit: each user's StandRuntime holds a State whose doll position and
 * mode (home, hunting, hidden, returning, waiting) are advanced every tick by tick(). tick() walks
 * the doll, bites its prey, springs hidden ambushes and keeps two hit-lines on the doll's body, so
 * that striking the doll dazes it and damages the user. The eight Move classes change that shared
 * State through helpers such as leap, comeHome and cut. cut scales every doll hit by the Grudge
 * resource, which onDamaged fills from damage the user takes. The Playbook reads the same State
 * through dollOn and dollHidden to steer the AI, and desummon or removal clear the doll through
 * reset().
 */
package com.beltania.kits.part3;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.LineEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * EBONY DEVIL (JoJo Part 3) — Devo the Cursed's Stand.
 *
 * HUMANOID PUPPETEER. YOU fight with your own body; the doll is the bait. It goes out
 * on strings (you move at 75% while it is out), leaps, bites, and hides under beds
 * where it bites the unwary. Your HP is its throttle — every hit you take feeds Grudge,
 * and Grudge makes the doll faster, nastier, and scarier. Dazed when struck.
 */
public class EbonyDevil extends StandKit {

	/**
	 * Per-user mutable state, created by newState() and reached through rt.st(); every tick-valued
	 * field is compared against rt.now().
	 */
	static final class State {
		int mode = 0;             // 0 home, 1 hunting, 2 hiding, 3 returning, 4 waiting
		class_243 doll;
		/**
		 * Entity the doll walks toward and bites while mode is HUNT; cleared by comeHome and
		 * reset.
		 */
		class_1309 prey;
		/**
		 * huntUntil ends the chase when reached; nextBite is the earliest tick of the next HUNT
		 * bite.
		 */
		int huntUntil, nextBite;
		/**
		 * Spot a WAIT doll walks to, and the tick after which it gives up and comes home.
		 */
		class_243 waitAt; int waitUntil;
		/**
		 * A hidden doll only ambushes from hideArmAt on, and goes home at hideUntil.
		 */
		int hideArmAt, hideUntil;
		/**
		 * Leap endpoints and timing; leapEnd of 0 means no leap is pending, and tick() uses a
		 * nonzero past leapEnd to snap the doll onto leapTo once.
		 */
		class_243 leapFrom, leapTo; int leapStart, leapEnd;
		/**
		 * The two crossing hit-lines that make the doll strikable; both are discarded by
		 * dropHitbox.
		 */
		LineEntity hitbox, hitboxX;
		/**
		 * lastStruck debounces struck() to once per 10 ticks; dazedUntil freezes the doll and
		 * blocks doll-based moves.
		 */
		int dazedUntil, lastStruck;
		int tauntUntil;                       // Go On, Hit Me window
		class_1309 cursed;                    // Cursed attacker
		int cursedHits;                       // bonus hits left on them
		/**
		 * Starts far in the past so the unhurt Grudge decay in tick() is active from the first
		 * tick.
		 */
		int lastHurt = -1000;
	}

	/**
	 * GRUDGE marks cursed foes, the hidden doll's eyes, bites and Resentment's rings; SHADOW marks
	 * hiding, reveals and leap landings.
	 */
	static final class_2390 GRUDGE = new class_2390(new Vector3f(0.6f, 0.05f, 0.08f), 1.0f);
	static final class_2390 SHADOW = new class_2390(new Vector3f(0.12f, 0.08f, 0.08f), 0.7f);

	static final int HOME = 0, HUNT = 1, HIDDEN = 2, RETURN = 3, WAIT = 4;
	static final int DOLL_STUN = 3;
	static final float STRUCK_DMG = 2.0f;  // dmg to you when the doll is hit
	/**
	 * Returned by speedMult whenever the doll is out, so the user moves at 75% speed.
	 */
	static final float PUPPETEER_SPEED = 0.75f;

	/**
	 * Registers the kit's fixed data and binds one Move instance to each of the eight slots.
	 */
	public EbonyDevil() {
		super("ebony_devil", "Ebony Devil");
		rig = RigFamily.HUMANOID;
		grounded = true;
		modelScale = 0.55f;
		palette = new int[]{0x3B2A20, 0x8C1E1E, 0xD9C7A3, 0xFF3A2E};
		// Grudge keeps a reserve line at 20% of its maximum; the resourceHow text is player help
		// and does not drive the logic.
		resourceName = "Grudge"; reserveLine = 0.2f; resourceColor = 0xFFB0182A;
		resourceHow = "Grudge fills only when you are hurt: +5 per HP lost (x3 while taunting). It fades after 10 s unhurt, down to the reserve line (20). The doll's speed and damage scale with it (x0.6 with no grudge, up to x1.05); Resentment spends it all.";
		role = "Grudge puppeteer / pincer";
		canonStats = "DDABDB";
		user = "Devo the Cursed";
		part = 3;
		plan = "Get hurt on purpose, then let the cursed doll stalk them from another side while you hang back.";

		set(Slot.JAB, new Razor());
		set(Slot.HEAVY, new SpearLunge());
		set(Slot.SIGNATURE, new SicEm());
		set(Slot.SPECIAL_1, new UnderTheBed());
		set(Slot.SPECIAL_2, new Bite());
		set(Slot.DEFENSIVE, new GoOnHitMe());
		set(Slot.MOBILITY, new DollLeap());
		set(Slot.ULTIMATE, new Resentment());
	}

	/**
	 * The runtime stores this object and each method below casts rt.st() or c.st() back to State.
	 */
	@Override public Object newState() { return new State(); }

	/**
	 * AI test: true only when the doll is out, not hidden, not dazed, has a position, a target
	 * exists, and the target is within r of the doll point offset by (0, 0.5, 0). Example: r 2.3
	 * lets the Razor option fire only when a foe is at most 2.3 from that point.
	 */
	static boolean dollOn(Ctx c, double r) {
		State s = (State) c.st();
		if (!out(c.rt) || s.mode == HIDDEN || c.now < s.dazedUntil || s.doll == null || c.target == null) return false;
		return c.distFrom(s.doll.method_1031(0, 0.5, 0)) <= r;
	}
	static boolean dollHidden(Ctx c) { return ((State) c.st()).mode == HIDDEN; }

	/**
	 * AI plan: the custom step runs first and returns true when it has already issued an action,
	 * otherwise the weighted options below are chosen from.
	 */
	@Override public Playbook playbook() {
		return new Playbook("Hang back and let the doll do the work: Sic 'Em on them or hide it Under the Bed on their path, cut and lunge from the doll, taunt hits to stack Grudge and curse them, then Resentment when they're pinned")
			.range(7.0).keepAway(4.0).mobility(0.7f)
			.custom((c) -> {
				State s = (State) c.st();
				// While the doll hides, the user keeps 8 to 11 blocks away and leaves the ambush
				// to tick().
				if (s.mode == HIDDEN) { c.wantRange(8.0, 11.0, 10); return false; }
				class_243 tp = c.target.method_19538();
				class_243 toThem = tp.method_1020(c.me.method_19538()).method_18805(1, 0, 1);
				// Falls back to a fixed direction when the target stands almost on top of the
				// user, so normalising never divides by zero.
				class_243 fwd = toThem.method_1027() < 1e-4 ? new class_243(1, 0, 0) : toThem.method_1029();
				if (out(c.rt) && s.doll != null && c.now >= s.dazedUntil) {
					// Leaps the doll to 1.4 past the target along the user's line to them, only
					// when the doll is not already within 2.5 of the target and is under 11 blocks
					// from them.
					if (c.ready(Slot.MOBILITY) && !dollOn(c, 2.5) && s.doll.method_1022(tp) < 11) { c.tapAt(Slot.MOBILITY, tp.method_1019(fwd.method_1021(1.4))); return true; }
					// Below 30% HP, with the doll over 6 blocks from the user and a foe closer
					// than 6, triggers the Signature follow-up, which recalls the doll.
					if (c.hp() < 0.30f && s.doll.method_1022(c.me.method_19538()) > 6 && !dollOn(c, 4.2) && c.dist < 6) { c.followUp(Slot.SIGNATURE); return true; }
				}
				// doll home: hide it Under the Bed on a flank of their path
				if (!out(c.rt)) {
					// Hides the doll only while the Signature is on cooldown and the target is 6
					// to 13 away.
					if (c.ready(Slot.SPECIAL_1) && !c.ready(Slot.SIGNATURE) && c.dist > 6 && c.dist < 13) {
						class_243 side = new class_243(-fwd.field_1350, 0, fwd.field_1352);
						// The spot is min(distFeet - 3.5, 6) toward the target plus 1.2 sideways;
						// example, distFeet 9 gives 5.5 forward, so the doll lies about 3.5 short
						// of the target on a flank.
						c.tapAt(Slot.SPECIAL_1, c.me.method_19538().method_1019(fwd.method_1021(Math.min(c.distFeet() - 3.5, 6.0))).method_1019(side.method_1021(1.2)));
						return true;
					}
					// With the doll home and no hide chosen, the user fights at 2 to 3.5 blocks.
					c.wantRange(2.0, 3.5, 8);
				}
				return false;
			})
			.opt(Opt.tap(Slot.SIGNATURE).range(2, 17).weight(6).when(c -> !out(c.rt)))
			.opt(Opt.tap(Slot.JAB).range(0, 30).noLos().weight(3).when(c -> dollOn(c, 2.3)))
			.opt(Opt.tap(Slot.HEAVY).range(0, 30).noLos().weight(4).when(c -> dollOn(c, 4.2)))
			.opt(Opt.tap(Slot.HEAVY).range(0, 30).noLos().weight(5).only(Slot.JAB, 12).when(c -> dollOn(c, 4.2)))
			.opt(Opt.tap(Slot.JAB).range(0, 3).when(c -> !out(c.rt)))
			.opt(Opt.tap(Slot.HEAVY).range(0, 4).weight(2).after(Slot.JAB, 12).when(c -> !out(c.rt)))
			.opt(Opt.tap(Slot.MOBILITY).range(0, 4).weight(4).when(c -> !out(c.rt) && c.hp() < 0.4f))
			.opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> !c.enemyUlting()))
			.opt(Opt.tap(Slot.SPECIAL_2).range(0, 30).noLos().weight(4).when(c -> dollOn(c, 1.8) && (c.targetGuarding() || c.targetLockedFor(8) || !c.targetFleeing())))
			.opt(Opt.tap(Slot.SPECIAL_2).range(0, 2.3).weight(3).when(c -> !out(c.rt) && c.targetGuarding()))
			.opt(Opt.tap(Slot.ULTIMATE).range(1, 15).weight(10).when(c -> !dollHidden(c) && (c.targetStunned() || c.targetLockedFor(10) || c.targetBusy() || c.meterFrac() > 0.85f)));
	}

	// ---- helpers ----

	/** Target in a cone in the direction you face. */
	static class_1309 aim(StandRuntime rt, double range, double coneDeg) {
		// Picks the best visible entity inside coneDeg of the look direction within range; lower
		// score wins.
		class_243 eye = rt.p.method_33571();
		class_243 look = rt.look();
		class_1309 best = null; double bestScore = Double.MAX_VALUE;
		for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
			class_243 to = e.method_5829().method_1005().method_1020(eye);
			// The dot product is clamped to [-1, 1] so rounding cannot push acos out of its domain
			// and yield NaN.
			double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look)))));
			if (ang > coneDeg || !Hitbox.los(rt.level(), eye, e.method_33571(), rt.p)) continue;
			// Score adds half the angle, the distance, and a 6-point penalty for entities that are
			// not class_1657. Example: a class_1657 at 10 degrees and 8 blocks scores 13 and beats
			// any other kind at 0 degrees and 8 blocks (14).
			double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
			// Strict less-than keeps the first entity found on equal scores; null is returned if
			// none qualify.
			if (score < bestScore) { bestScore = score; best = e; }
		}
		return best;
	}

	/** Grudge fill, 0 (empty) .. 1 (full). */
	static float grudge(StandRuntime rt) {
		// Relies on resourceMax being nonzero; with a full bar this is 1.
		return rt.resource / rt.kit.resourceMax;
	}
	static float scale(StandRuntime rt) {
		// Linear damage multiplier from 0.6 at empty Grudge to 1.05 at full; example, half Grudge
		// gives 0.6 + 0.225 = 0.825.
		return 0.6f + 0.45f * grudge(rt);
	}

	/**
	 * True only while the stand entity is summoned, present and not removed.
	 */
	static boolean standOut(StandRuntime rt) { return rt.summoned && rt.stand != null && !rt.stand.method_31481(); }
	/**
	 * The doll counts as out only when it has a position and mode is not HOME, so a RETURN doll
	 * still counts.
	 */
	static boolean out(StandRuntime rt) { State s = (State) rt.st(); return s.doll != null && s.mode != HOME; }

	/**
	 * Resolves where the doll is: its stored position, else the stand entity when within 3 of the
	 * user, else 0.8 ahead of the user.
	 */
	static class_243 dollPos(StandRuntime rt) {
		State s = (State) rt.st();
		if (s.doll != null) return s.doll;
		if (standOut(rt) && rt.stand.method_19538().method_1022(rt.p.method_19538()) < 3) return rt.stand.method_19538();
		return rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.8));
	}

	/** Snap a point to the block below it. */
	static class_243 onGround(StandRuntime rt, class_243 v) {
		// Probes straight down for up to 6 blocks from 1.2 above v; when nothing is hit, v is
		// returned unchanged.
		class_243 g = Hitbox.blockHit(rt.level(), v.method_1031(0, 1.2, 0), new class_243(0, -1, 0), 6.0, rt.p);
		return g != null ? g : v;
	}

	/**
	 * Cursed bonus: each hit on the cursed entity spends one of its bonus hits and multiplies by
	 * 1.5, so a curse from Go On, Hit Me boosts exactly 3 cuts.
	 */
	static float bonus(StandRuntime rt, class_1309 t) {
		State s = (State) rt.st();
		// Calling this has a side effect, so it must run once per hit; cut calls it before
		// Combat.hit, so a charge is spent even when the hit then fails.
		if (t == s.cursed && s.cursedHits > 0) { s.cursedHits--; return 1.5f; }
		return 1f;
	}

	/** Cut the target: base dmg x Grudge scale. */
	static boolean cut(StandRuntime rt, class_1309 t, class_243 from, float base, int stun, double push, int flags) {
		return cut(rt, t, from, base, stun, push, flags, null);
	}
	/**
	 * Single path for doll and bladed-hand damage; slot tags the hit for Combat when given, and
	 * the stand, when out, is marked as the source.
	 */
	static boolean cut(StandRuntime rt, class_1309 t, class_243 from, float base, int stun, double push, int flags, Slot slot) {
		// Example: base 2.5 at half Grudge on a cursed foe deals 2.5 x 0.825 x 1.5, about 3.09.
		float dmg = base * scale(rt) * bonus(rt, t);
		// Bit 1 is always set on every cut; callers add their own bits, such as 2048 for HUNT
		// bites and 16 for the Razor Teeth bite.
		Hit h = Hit.of(rt.p, t, dmg).stun(stun).push(push).flags(1 | flags);
		if (slot != null) h.slot(slot);
		if (standOut(rt)) h.via(rt.stand);
		h.origin = from;
		boolean ok = Combat.hit(h);
		// Effects play only when Combat.hit reports the hit went through, so blocked or missed
		// cuts stay silent here.
		if (ok) {
			rt.level().method_14199(class_2398.field_11227, t.method_23317(), t.method_23318() + t.method_17682() * 0.5, t.method_23321(), 1, 0, 0, 0, 0);
			rt.soundAt(t.method_19538(), class_3417.field_14975, 1f, 0.8f);
		}
		return ok;
	}

	/**
	 * Keeps an existing doll position; only a doll with no position is placed at dollPos.
	 */
	static void sendOut(StandRuntime rt, int mode) {
		State s = (State) rt.st();
		if (s.doll == null) s.doll = dollPos(rt);
		s.mode = mode;
	}
	static void comeHome(StandRuntime rt) {
		State s = (State) rt.st();
		// A doll with a position walks back in RETURN; one with none goes straight to HOME.
		s.mode = s.doll != null ? RETURN : HOME;
		s.prey = null; s.waitAt = null;
	}
	static void dropHitbox(State s) {
		// Each line entity is discarded and the field nulled so tick() recreates fresh lines on
		// the next outing.
		if (s.hitbox != null) s.hitbox.method_31472(); s.hitbox = null;
		if (s.hitboxX != null) s.hitboxX.method_31472(); s.hitboxX = null;
	}
	/**
	 * Full recall used on desummon, removal and arrival home: clears mode, position, targets and
	 * pending leap, drops both hit-lines and, when the stand is detached, clears its remote
	 * position.
	 */
	static void reset(StandRuntime rt) {
		State s = (State) rt.st();
		s.mode = HOME; s.doll = null; s.prey = null; s.waitAt = null; s.leapEnd = 0;
		dropHitbox(s);
		if (rt.stand != null && !rt.stand.method_31481() && rt.stand.isDetached()) rt.stand.setRemote(null);
	}

	/**
	 * Starts an arc from the current doll position to `to` over `ticks` ticks; tick() does the
	 * motion.
	 */
	static void leap(StandRuntime rt, class_243 to, int ticks) {
		State s = (State) rt.st();
		s.leapFrom = dollPos(rt); s.leapTo = to;
		s.leapStart = rt.now(); s.leapEnd = rt.now() + ticks;
		if (s.doll == null) s.doll = s.leapFrom;
		// A leap from HOME or RETURN turns into WAIT at the landing spot, lasting the leap plus 60
		// ticks; callers such as SicEm may overwrite this mode right after.
		if (s.mode == HOME || s.mode == RETURN) { s.mode = WAIT; s.waitAt = to; s.waitUntil = rt.now() + ticks + 60; }
		rt.soundAt(s.leapFrom, class_3417.field_14760, 1f, 1.6f);
	}

	/**
	 * Position exposed to other code only while the doll is out; null otherwise.
	 */
	public static class_243 dollAt(StandRuntime rt) { State s = (State) rt.st(); return out(rt) ? s.doll : null; }
	/**
	 * While true, tick() moves the doll along the arc and skips every mode branch.
	 */
	static boolean leaping(StandRuntime rt) { return rt.now() < ((State) rt.st()).leapEnd; }

	/** When the doll is struck: daze it, snap it out of hiding, and the hit carries through to you. */
	static void struck(StandRuntime rt, class_1309 by) {
		State s = (State) rt.st();
		int now = rt.now();
		// Hits within 10 ticks of the last one are ignored, so both hit-lines being struck
		// together counts once.
		if (now - s.lastStruck < 10) return;
		if (s.doll == null) return;
		// Daze lasts 30 ticks; during it tick() holds the doll still and the doll-based moves fall
		// back to the user.
		s.lastStruck = now; s.dazedUntil = now + 30;
		boolean wasHidden = s.mode == HIDDEN;
		// A strike reveals a hidden doll: it waits on its spot for 60 ticks instead of ambushing.
		if (wasHidden) { s.mode = WAIT; s.waitAt = s.doll; s.waitUntil = now + 60; }
		if (by != null) {  // shove the doll away from the hitter
			class_243 away = s.doll.method_1020(by.method_19538());
			// Horizontal part of the offset from the hitter; the shove is skipped if the hitter is
			// directly above or below.
			away = new class_243(away.field_1352, 0, away.field_1350);
			if (away.method_1027() > 1e-4) s.doll = onGround(rt, s.doll.method_1019(away.method_1029().method_1021(2.0)));
		}
		rt.level().method_14199(class_2398.field_11205, s.doll.field_1352, s.doll.field_1351 + 0.5, s.doll.field_1350, 10, 0.2, 0.2, 0.2, 0.1);
		rt.soundAt(s.doll, class_3417.field_14897, 1f, 1.3f);
		// The user takes STRUCK_DMG (2.0) with 6 stun, credited to the hitter with origin at the
		// doll.
		Hit h = Hit.of(by, rt.p, STRUCK_DMG).stun(6).flags(144); h.origin = s.doll;
		Combat.hit(h);
		rt.deny("The doll was hit!");
	}

	/**
	 * The user counts as exposed whenever the doll sits over 3 blocks away.
	 */
	@Override public boolean exposed(StandRuntime rt) { State s = (State) rt.st(); return s.doll != null && s.doll.method_1022(rt.p.method_19538()) > 3; }
	@Override public float speedMult(StandRuntime rt) { return out(rt) ? PUPPETEER_SPEED : 1f; }
	/**
	 * Hidden mode reports variant 8; every other mode reports 0.
	 */
	@Override public int variant(StandRuntime rt) { State s = (State) rt.st(); return s.mode == HIDDEN ? 8 : 0; }
	/**
	 * Bit 1 set while the doll is out; SicEm.label reads it to show "Recall".
	 */
	@Override public int hudFlags(StandRuntime rt) { return out(rt) ? 1 : 0; }

	@Override
	public void onMoveStart(StandRuntime rt, Slot slot) {
		State s = (State) rt.st();
		// Using the jab, heavy, ultimate or mobility move while hidden breaks cover: the doll
		// switches to WAIT on its spot for 60 ticks, so those moves can act from it.
		if (s.mode == HIDDEN && (slot == Slot.JAB || slot == Slot.HEAVY || slot == Slot.ULTIMATE || slot == Slot.MOBILITY)) {
			s.mode = WAIT; s.waitAt = s.doll; s.waitUntil = rt.now() + 60;
			if (s.doll != null) rt.level().method_14199(SHADOW, s.doll.field_1352, s.doll.field_1351 + 0.4, s.doll.field_1350, 12, 0.3, 0.3, 0.3, 0.02);
		}
	}

	@Override public void onDesummon(StandRuntime rt) { reset(rt); }
	/**
	 * Removal also drops the curse, which desummon keeps.
	 */
	@Override public void onRemove(StandRuntime rt) { reset(rt); State s = (State) rt.st(); s.cursed = null; }

	@Override
	public void onDamaged(StandRuntime rt, float amount) {
		State s = (State) rt.st();
		// Grudge per HP lost is 15 inside the taunt window and 5 otherwise; example, a 2-damage
		// hit adds 30 while taunting and 10 otherwise.
		float mult = rt.now() < s.tauntUntil ? 15f : 5f;
		rt.addResource(amount * mult);
		// Restarts the 200-tick delay before Grudge starts to decay.
		s.lastHurt = rt.now();
	}

	/**
	 * Taunt: halve the hit, curse the attacker and send the doll hunting them.
	 */
	@Override
	public boolean onIncoming(StandRuntime rt, Hit hit) {
		State s = (State) rt.st();
		// Acts only while Go On, Hit Me is the current action and its window is still open.
		if (!(rt.action instanceof GoOnHitMe) || rt.now() >= s.tauntUntil) return false;
		// Hits carrying flag bit 64, such as this kit's own Resentment hits (flags 65), pass at
		// full damage.
		if (hit.has(64)) return false;
		hit.damage *= 0.5f;
		// Tells GoOnHitMe.tick that the taunt connected, so its 14-tick whiff recovery is skipped.
		ActionData.of(rt).flag = true;            // a hit came in: no whiff recovery
		if (hit.attacker != null && hit.attacker != rt.p) {
			// A new attacker replaces any earlier curse and gets a fresh 3 bonus hits.
			s.cursed = hit.attacker; s.cursedHits = 3;
			// An out, visible doll retargets the attacker for 200 ticks; a hidden doll stays
			// hidden.
			if (out(rt) && s.mode != HIDDEN) { s.mode = HUNT; s.prey = hit.attacker; s.huntUntil = rt.now() + 200; }
			rt.level().method_14199(GRUDGE, hit.attacker.method_23317(), hit.attacker.method_23318() + 1, hit.attacker.method_23321(), 20, 0.3, 0.5, 0.3, 0.02);
			if (hit.attacker instanceof class_3222 sp) sp.method_7353(class_2561.method_43470("You've been cursed..."), true);
		}
		return false;
	}

	@Override
	public void tick(StandRuntime rt) {
		State s = (State) rt.st();
		int now = rt.now();
		// slow Grudge bleed when unhurt
		if (now - s.lastHurt > 200) rt.decay(0.05f);
		// The curse ends when its holder dies or its bonus hits run out.
		if (s.cursed != null && (!s.cursed.method_5805() || s.cursedHits <= 0)) s.cursed = null;
		if (s.cursed != null && now % 10 == 0)
			rt.level().method_14199(GRUDGE, s.cursed.method_23317(), s.cursed.method_23318() + 2.1, s.cursed.method_23321(), 2, 0.1, 0.05, 0.1, 0);

		// With the stand gone, a remaining doll is reset and nothing else runs.
		if (!standOut(rt)) { if (s.doll != null) reset(rt); return; }

		// At home the doll has no position and no hit-lines; the stand's remote position is
		// cleared each tick.
		if (s.mode == HOME) {
			dropHitbox(s);
			if (rt.stand.isDetached()) rt.stand.setRemote(null);
			s.doll = null;
			return;
		}

		class_243 pos = s.doll != null ? s.doll : dollPos(rt);
		float g = grudge(rt);
		// Doll walk speed per tick: 0.28 at empty Grudge up to 0.48 at full.
		double speed = 0.28 + 0.2 * g;
		boolean dazed = now < s.dazedUntil;

		if (leaping(rt) && s.leapFrom != null) {
			// k runs from 0 to 1 over the leap; the max(1, ...) guards a zero-length leap.
			double k = (double) (now - s.leapStart) / Math.max(1, s.leapEnd - s.leapStart);
			// Arc height follows sin(k x pi) x 1.6, so it peaks at 1.6 at the midpoint and is 0 at
			// both ends.
			class_243 d = s.leapFrom.method_35590(s.leapTo, k).method_1031(0, Math.sin(k * Math.PI) * 1.6, 0);
			// Leap ends: the doll snaps to leapTo and leapEnd returns to 0; on that tick no mode
			// branch runs.
			pos = d;
		} else if (s.leapEnd != 0) { pos = s.leapTo; s.leapEnd = 0; }
		else if (s.mode == HIDDEN) {
			// After 400 ticks of hiding the doll walks home; before hideArmAt (12 ticks) it only
			// smokes.
			if (now >= s.hideUntil) { comeHome(rt); }
			else if (now >= s.hideArmAt) {
				// hidden lurker: bites anyone near that ISN'T watching it
				class_243 eyes = pos.method_1031(0, 0.55, 0);
				// Every 30 ticks, plays a sound if anything valid is within 7.
				if (now % 30 == 0 && !Hitbox.sphere(rt.level(), rt.p, pos, 7).isEmpty())
					rt.soundAt(pos, class_3417.field_14736, 0.35f, 1.9f);
				if (now % 8 == 0) rt.level().method_14199(GRUDGE, eyes.field_1352, eyes.field_1351, eyes.field_1350, 2, 0.08, 0, 0.08, 0);
				// Scans a box 4 out, 1.5 up and down, and 4 out again around the doll.
				class_238 box = new class_238(pos, pos).method_1009(4, 1.5, 4);
				List<class_1309> near = rt.level().method_8390(class_1309.class, box, e -> Hitbox.valid(rt.p, e));
				for (class_1309 e : near) {
					class_243 to = eyes.method_1020(e.method_33571());
					// An entity watches the doll when the doll's eyes lie within 35 degrees of its
					// look direction and it has line of sight to them.
					boolean watched = to.method_1027() > 1e-4
						&& to.method_1029().method_1026(e.method_5720()) > Math.cos(Math.toRadians(35))
						&& Hitbox.los(rt.level(), e.method_33571(), eyes, rt.p);
					// Watchers are spared unless within 1.3 of the doll; the first unwatched or
					// too-close entity is cut.
					if (watched && e.method_19538().method_1022(pos) > 1.3) continue;
					// Base 2.5 (x Grudge scale), 16 stun.
					cut(rt, e, pos, 2.5f, 16, 0.6, 0, Slot.SPECIAL_1);
					rt.soundAt(pos, class_3417.field_19153, 1.2f, 1.6f);
					rt.level().method_14199(SHADOW, pos.field_1352, pos.field_1351 + 0.5, pos.field_1350, 25, 0.4, 0.4, 0.4, 0.05);
					// The ambush turns into a 160-tick hunt with the next bite 16 ticks later; the
					// loop stops after one victim.
					s.mode = HUNT; s.prey = e; s.huntUntil = now + 160; s.nextBite = now + 16;
					// Places the doll 1 block from the victim on the side it came from.
					pos = onGround(rt, e.method_19538().method_1019(pos.method_1020(e.method_19538()).method_1029().method_1021(1.0)));
					break;
				}
			} else if (now % 2 == 0) rt.level().method_14199(SHADOW, pos.field_1352, pos.field_1351 + 0.2, pos.field_1350, 3, 0.3, 0.1, 0.3, 0);
		}
		else if (dazed) {
			// Dazed doll stays put, with only effects every 4 ticks.
			if (now % 4 == 0) rt.level().method_14199(class_2398.field_11251, pos.field_1352, pos.field_1351 + 0.7, pos.field_1350, 1, 0.1, 0.1, 0.1, 0);
		}
		else if (s.mode == HUNT) {
			class_1309 t = s.prey;
			// Hunt ends when prey is gone, dead, in another level, past huntUntil or more than 24
			// from the user.
			if (t == null || !t.method_5805() || t.method_37908() != rt.p.method_37908() || now >= s.huntUntil
				|| t.method_5739(rt.p) > 24.0f) {
				// prey lost, out of time or over 24 blocks from you: come home
				comeHome(rt);
			} else {
				class_243 to = t.method_19538().method_1020(pos);
				class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
				// Walks while horizontally over 1.4 away, stepping at most speed and never closer
				// than 1.2; example, at 1.5 away the step is 0.3.
				if (flat.method_1033() > 1.4) {
					class_243 step = flat.method_1029().method_1021(Math.min(speed, flat.method_1033() - 1.2));
					pos = onGround(rt, pos.method_1019(step));
					if (now % 5 == 0) rt.soundAt(pos, class_3417.field_14760, 0.4f, 1.8f);
				} else if (now >= s.nextBite) {
					// Bite interval 55 ticks at empty Grudge down to 40 at full; example, half
					// Grudge gives round(47.5) = 48.
					s.nextBite = now + Math.round(55 - 15 * g); // more grudge, faster bites
					// HUNT bites are base 1.0 with 2 stun, tagged with flag bit 2048 and the
					// Signature slot.
					cut(rt, t, pos, 1.0f, 2, 0.3, 2048, Slot.SIGNATURE);
				}
			}
		}
		else if (s.mode == WAIT) {
			if (s.waitAt != null && now < s.waitUntil) {
				class_243 to = s.waitAt.method_1020(pos);
				// Walks toward waitAt at speed plus 0.15 per tick until within 0.5.
				if (to.method_1033() > 0.5) pos = onGround(rt, pos.method_1019(to.method_1029().method_1021(Math.min(to.method_1033(), speed + 0.15))));
				// aggro on whoever steps close to where it waits
				for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, pos, 5)) {
					// The first entity found within 5 is hunted for 160 ticks; the loop body
					// always breaks after one.
					s.mode = HUNT; s.prey = e; s.huntUntil = now + 160; break;
				}
			} else comeHome(rt);
		}
		else if (s.mode == RETURN) {
			class_243 to = rt.p.method_19538().method_1020(pos);
			// Within 1.4 of the user the doll is fully reset to HOME and the tick ends early.
			if (to.method_1033() < 1.4) { reset(rt); return; }
			// Return speed is a fixed 0.60 per tick, regardless of Grudge.
			pos = onGround(rt, pos.method_1019(to.method_1029().method_1021(Math.min(to.method_1033(), 0.60))));
		}

		// Every non-home path ends by storing the new position and pushing it to the stand.
		s.doll = pos;
		rt.stand.setRemote(pos);

		// ambient grudge fume at very high grudge
		if (rt.resource > 50 && now % 6 == 0 && s.mode != HIDDEN)
			rt.level().method_14199(GRUDGE, pos.field_1352, pos.field_1351 + 0.6, pos.field_1350, 1, 0.15, 0.2, 0.15, 0);

		// the doll's body is a cross of hit-lines: striking it dazes the doll and hurts you.
		if (s.hitbox == null || s.hitbox.method_31481()) {
			// The vertical line is anchored to the stand entity between 0.15 and 0.85 of its
			// height, so it follows without per-tick updates.
			LineEntity l = Shots.line(rt, 5, 0xFFFFFF);
			l.startAt(rt.stand, 0.15f).endAt(rt.stand, 0.85f);
			// Any strike on either line goes through struck(), whose 10-tick debounce keeps a
			// double hit to one effect.
			l.listener = (sh, by, tags) -> struck(rt, by);
			Shots.addLine(rt, l); s.hitbox = l;
		}
		// The cross line is 1.2 long, centred 0.45 above the doll, and lies across the user's flat
		// look direction.
		class_243 across = new class_243(-rt.flatLook().field_1350, 0, rt.flatLook().field_1352).method_1021(0.6);
		class_243 mid = pos.method_1031(0, 0.45, 0);
		if (s.hitboxX == null || s.hitboxX.method_31481()) {
			LineEntity x = Shots.line(rt, 5, 0xFFFFFF); x.listener = (sh, by, tags) -> struck(rt, by);
			x.startAt(mid.method_1020(across)).endAt(mid.method_1019(across));
			Shots.addLine(rt, x); s.hitboxX = x;
		} else s.hitboxX.startAt(mid.method_1020(across)).endAt(mid.method_1019(across));
	}

	// ---------------- MOVES ----------------

	/** Jab — Razor: 2-cut chain with the doll (when out), or bladed hands if you're home. */
	static final class Razor extends Move {
		Razor() { super("Razor", 0); info = "2-cut chain. Doll out: it cuts whoever is within 2.4 of it for 0.9 x Grudge scale, 3 stun (you move at 75% while it is out); home: 1.4 x Grudge scale, 5 stun, 3 blocks ahead"; }
		@Override public boolean start(StandRuntime rt) {
			int sl = Slot.JAB.ordinal();
			// The chain resets when more than 14 ticks pass since the last cut, so a late press
			// restarts at cut one.
			if (rt.now() - rt.chainAt[sl] > 14) rt.chain[sl] = 0;
			ActionData d = ActionData.reset(rt);
			// count alternates 0 and 1, choosing the first or second cut and its animation.
			d.count = rt.chain[sl] % 2;
			rt.anim(d.count == 0 ? 14 : 13);
			rt.windup(3);
			return true;
		}
		@Override public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			if (t == 3) {
				State s = (State) rt.st();
				int sl = Slot.JAB.ordinal();
				boolean landed = false;
				// The doll cuts only when out, not hidden and not dazed; otherwise the user's
				// hands cut, even if the doll is out.
				if (out(rt) && s.mode != HIDDEN && rt.now() >= s.dazedUntil) {
					// doll cuts anyone within reach of it
					class_243 c = dollPos(rt).method_1031(0, 0.5, 0);
					class_1309 best = null;
					for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, 2.4))
						if (best == null || (e == s.prey && best != s.prey)) best = e;
					if (best != null) landed = cut(rt, best, c, 0.9f, 3, 0.3, 0);
					rt.level().method_14199(class_2398.field_11227, c.field_1352, c.field_1351, c.field_1350, 1, 0, 0, 0, 0);
				} else {
					class_243 eye = rt.p.method_33571();
					class_1309 e = Hitbox.first(rt.level(), rt.p, eye, rt.look(), 3.0, 0.6);
					if (e != null) landed = cut(rt, e, rt.p.method_19538(), 1.4f, 5, 0.4, 0);
					else rt.soundAt(eye.method_1019(rt.look().method_1021(2)), class_3417.field_14706, 0.4f, 1.6f);
				}
				if (!landed) rt.soundAt(dollPos(rt), class_3417.field_14914, 0.5f, 1.5f);
				// Records the next chain step and when it happened, for the 14-tick window above.
				rt.chain[sl] = d.count + 1;
				rt.chainAt[sl] = rt.now();
				// The second cut closes the chain and puts the jab on a 30-tick cooldown.
				if (d.count == 1) { rt.chain[sl] = 0; rt.setCooldown(Slot.JAB, 30); }
			}
			// The first cut runs 9 ticks and the second 11.
			return t < (d.count == 1 ? 11 : 9);
		}
	}

	/** Heavy — Spear Lunge: the doll lunges 4 blocks at the nearest foe or along your aim, or you lunge yourself if it's home. 7-tick windup. */
	static final class SpearLunge extends Move {
		SpearLunge() { super("Spear Lunge", 80); stamina = 10; info = "7-tick windup: the doll lunges 4 blocks with a spear (at the nearest foe within 6 of it, or along your aim): 2.0 dmg x Grudge scale (max 2.1), 8 stun from the doll (14 when you lunge yourself). Whiff = 10 ticks recovery"; }
		@Override public boolean start(StandRuntime rt) {
			rt.anim(3);
			rt.windup(7);
			rt.soundAt(dollPos(rt), class_3417.field_14736, 0.8f, 1.6f);
			return true;
		}
		@Override public boolean tick(StandRuntime rt, int t) {
			if (t == 7) {
				rt.anim(13);
				State s = (State) rt.st();
				// The doll lunges only when out, not hidden and not dazed; otherwise the user
				// lunges from eye level.
				boolean fromDoll = out(rt) && s.mode != HIDDEN && rt.now() >= s.dazedUntil;
				class_243 from, dir;
				if (fromDoll) {
					from = dollPos(rt).method_1031(0, 0.5, 0);
					class_1309 near = null;
					for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, from, 6.0))
						if (near == null || e.method_5649(from.field_1352, from.field_1351, from.field_1350) < near.method_5649(from.field_1352, from.field_1351, from.field_1350)) near = e;
					// Aims at the nearest entity within 6 of the doll, else along the user's look.
					dir = near != null ? near.method_5829().method_1005().method_1020(from) : rt.look();
				} else { from = rt.p.method_33571(); dir = rt.look(); }
				// A zero-length aim falls back to the look direction before normalising.
				if (dir.method_1027() < 1e-4) dir = rt.look();
				dir = dir.method_1029();
				class_243 wall = Hitbox.blockHit(rt.level(), from, dir, 4.0, rt.p);
				// The lunge reaches 4 blocks or stops at the first block hit.
				class_243 end = wall != null ? wall : from.method_1019(dir.method_1021(4.0));
				LineEntity l = Shots.line(rt, 3, 0xFFD9C7A3); l.startAt(from).endAt(end); l.life = 5;
				Shots.addLine(rt, l);
				class_1309 e = Hitbox.first(rt.level(), rt.p, from, dir, from.method_1022(end), 0.6);
				// Stun is 8 from the doll and 14 from the user; example, at full Grudge damage is
				// 2.0 x 1.05 = 2.1.
				boolean ok = e != null && cut(rt, e, from, 2.0f, fromDoll ? 8 : 14, 1.0, 0);
				// An out doll ends 0.8 short of the lunge end, dropped onto the ground.
				if (out(rt)) s.doll = onGround(rt, end.method_1020(dir.method_1021(0.8)));
				// A miss or a failed hit costs 10 ticks of recovery.
				if (!ok) rt.recover(10);
			}
			return t < 14;
		}
	}

	/** Signature — Sic 'Em: the doll leaps to the target and stalks them for 10 s, cutting every few seconds. */
	static final class SicEm extends Move {
		SicEm() { super("Sic 'Em!", 260); stamina = 6; info = "The doll leaps out and stalks the target (18 blocks) for 10 s, cutting 1.0 x Grudge scale every 2.75 s (2 s at full Grudge). No target: it waits at the spot and jumps the first foe within 5. Z again: recall"; }
		/**
		 * Pressing again while the doll is out recalls it instead of casting.
		 */
		@Override public boolean followUp(StandRuntime rt) {
			if (!out(rt)) return false;
			comeHome(rt);
			rt.soundAt(dollPos(rt), class_3417.field_14760, 0.8f, 1.2f);
			return true;
		}
		@Override public boolean start(StandRuntime rt) {
			State s = (State) rt.st();
			// Looks for a target within 18 inside a 22-degree cone.
			class_1309 t = aim(rt, 18, 22);
			if (t != null) {
				// Lands 1.4 from the target on the user's side, over an 8-tick leap; the first
				// bite comes 10 ticks after the cast.
				class_243 land = onGround(rt, t.method_19538().method_1019(rt.p.method_19538().method_1020(t.method_19538()).method_1029().method_1021(1.4)));
				leap(rt, land, 8);
				s.mode = HUNT; s.prey = t; s.huntUntil = rt.now() + 200; s.nextBite = rt.now() + 10;
			} else {
				// no target: it waits at the spot for someone to walk past
				var r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 14, rt.p);
				// When the ray misses, the doll goes 8 ahead along the flat look.
				class_243 at = r.method_17783() == class_239.class_240.field_1333
					? rt.p.method_19538().method_1019(rt.flatLook().method_1021(8)) : r.method_17784();
				class_243 land = onGround(rt, at);
				leap(rt, land, 10);
				// Overrides the WAIT set by leap() with a 160-tick wait at the landing spot.
				s.mode = WAIT; s.waitAt = land; s.waitUntil = rt.now() + 160;
			}
			rt.anim(11);
			rt.sound(class_3417.field_19153, 0.8f, 1.5f);
			// Returning false makes this a one-shot cast with no per-tick phase.
			return false;
		}
		/**
		 * Shows "Recall" while hudFlags bit 1 (doll out) is set.
		 */
		@Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Recall" : name; }
	}

	/** Special 1 — Under the Bed: hide the doll (12 blocks) to ambush the unwary. */
	static final class UnderTheBed extends Move {
		UnderTheBed() { super("Under the Bed", 160); stamina = 8; info = "Hide the doll where you aim (12 blocks, 20 s, not within 2.5 of a foe). It giggles when foes are within 7 and its red eyes glint. Like any cursed doll it only moves when unwatched: a foe within 4 who looks away (or steps on it) eats a 2.5 x Grudge cut (16 stun) and is stalked. Hits on the spot reveal it"; }
		@Override public boolean start(StandRuntime rt) {
			State s = (State) rt.st();
			var r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 12, rt.p);
			// A missed 12-block ray places the doll 6 ahead along the flat look.
			class_243 at = r.method_17783() == class_239.class_240.field_1333
				? rt.p.method_19538().method_1019(rt.flatLook().method_1021(6)) : r.method_17784();
			at = onGround(rt, at);
			// not within 2.5 of a foe: pull the spot back toward you
			class_243 back = rt.p.method_19538().method_1020(at);
			// Pulls the spot toward the user in 0.75 steps, at most 8 times (6 blocks), while it
			// is too close to a foe and still at least 1 from the user.
			for (int i = 0; i < 8 && tooClose(rt, at) && back.method_1033() >= 1; i++) {
				at = onGround(rt, at.method_1019(back.method_1029().method_1021(0.75)));
				back = rt.p.method_19538().method_1020(at);
			}
			// A spot still too close fails the cast with a short 10-tick cooldown.
			if (tooClose(rt, at)) { rt.deny("Too close to an enemy"); rt.setCooldown(Slot.SPECIAL_1, 10); return false; }
			class_243 from = dollPos(rt);
			rt.level().method_14199(SHADOW, from.field_1352, from.field_1351 + 0.4, from.field_1350, 12, 0.3, 0.3, 0.3, 0.02);
			// Hiding replaces any hunt and cancels a pending leap.
			s.doll = at; s.mode = HIDDEN; s.prey = null; s.leapEnd = 0;
			// The ambush arms after 12 ticks and ends after 400 (20 s).
			s.hideArmAt = rt.now() + 12; s.hideUntil = rt.now() + 400;
			rt.anim(7);
			rt.soundAt(at, class_3417.field_15226, 0.8f, 0.7f);
			return false;
		}
		static boolean tooClose(StandRuntime rt, class_243 at) {
			// True when any valid entity's box meets a 2.5 expansion around the spot.
			return !rt.level().method_8390(class_1309.class,
				new class_238(at, at).method_1014(2.5), e -> Hitbox.valid(rt.p, e)).isEmpty();
		}
	}

	/** Special 2 — Razor Teeth: a bite that goes through Stands. */
	static final class Bite extends Move {
		static final int TELL = 8;
		Bite() { super("Razor Teeth", 160); stamina = 6; info = "8-tick tell (the doll's head spins round, chattering), then it bites the nearest foe within 2.5 of it (doll home: 2.5 blocks ahead of you): 1.8 x Grudge scale, unblockable (its teeth go through Stands), 8 stun. Whiff = 12 recovery"; }
		/**
		 * Bite origin is the doll when it is out and not hidden, else 1 ahead and 0.9 up from the
		 * user.
		 */
		static class_243 mouth(StandRuntime rt) {
			State s = (State) rt.st();
			return out(rt) && s.mode != HIDDEN
				? dollPos(rt).method_1031(0, 0.5, 0)
				: rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.0)).method_1031(0, 0.9, 0);
		}
		@Override public boolean start(StandRuntime rt) {
			rt.anim(7);
			rt.windup(TELL);
			rt.soundAt(mouth(rt), class_3417.field_14736, 1f, 1.9f);
			return true;
		}
		@Override public boolean tick(StandRuntime rt, int t) {
			State s = (State) rt.st();
			class_243 m = mouth(rt);
			// During the 8-tick tell, effects and a chatter sound play on even ticks.
			if (t < TELL && t % 2 == 0) {
				rt.level().method_14199(GRUDGE, m.field_1352, m.field_1351 + 0.2, m.field_1350, 3, 0.15, 0.1, 0.15, 0);
				rt.soundAt(m, class_3417.field_14548, 0.5f, 1.8f);
			}
			if (t == TELL) {
				rt.anim(13);
				class_1309 best = null;
				// A hidden doll leaves best null, so the bite whiffs; a dazed, out doll also
				// whiffs.
				if (out(rt) && s.mode != HIDDEN && rt.now() >= s.dazedUntil) {
					for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, m, 2.5))
						if (best == null || (e == s.prey && best != s.prey) || (e.method_5707(m) < best.method_5707(m) && best != s.prey)) best = e;
				} else if (!out(rt)) {
					best = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(), rt.look(), 2.5, 0.7);
				}
				// Flag bit 16 is what sets this bite apart from plain cuts.
				boolean ok = best != null && cut(rt, best, m, 1.8f, 8, 0.2, 16);
				if (ok) {
					rt.soundAt(best.method_19538(), class_3417.field_18058, 1.2f, 0.7f);
					rt.level().method_14199(GRUDGE, best.method_23317(), best.method_23318() + best.method_17682() * 0.8, best.method_23321(), 10, 0.2, 0.2, 0.2, 0.02);
				} else {
					rt.soundAt(m, class_3417.field_18058, 0.6f, 1.5f);
					// A whiff costs 12 ticks of recovery.
					rt.recover(12);
				}
			}
			// The move lasts 4 ticks past the tell.
			return t < TELL + 4;
		}
	}

	/** Defensive — Go On, Hit Me: taunt. */
	static final class GoOnHitMe extends Move {
		GoOnHitMe() { super("Go On, Hit Me", 120); info = "12-tick taunt: hits deal half but give triple Grudge; the attacker is Cursed (the doll's next 3 cuts on them x1.5) and, if the doll is out, hunted. Whiff = 14 ticks recovery"; }
		@Override public boolean start(StandRuntime rt) {
			// Resets ActionData so its flag starts false; onIncoming sets it when a hit lands.
			ActionData.reset(rt);
			State s = (State) rt.st();
			// Opens the 12-tick window in which onIncoming halves hits and onDamaged triples
			// Grudge gain.
			s.tauntUntil = rt.now() + 12;
			rt.anim(6);
			rt.sound(class_3417.field_19151, 0.8f, 0.8f);
			return true;
		}
		@Override public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			// Tick 13 applies the whiff recovery if no hit came in; the move then ends, as it runs
			// only while t <= 12.
			if (t == 13 && !d.flag) rt.recover(14);
			return t <= 12;
		}
		@Override public void end(StandRuntime rt, boolean interrupted) {
			State s = (State) rt.st();
			// A normal end closes the window at once; an interruption leaves at most one more tick
			// of it.
			if (!interrupted) s.tauntUntil = 0;
			else s.tauntUntil = Math.min(s.tauntUntil, rt.now() + 1);
		}
	}

	/** Mobility — Doll Leap: the doll hops to your aim; with the doll home, you hop back. */
	static final class DollLeap extends Move {
		DollLeap() { super("Doll Leap", 60); stamina = 8; info = "Doll out: it leaps up to 10 blocks to where you aim; landing cuts 1.5 x Grudge (2-block radius, 4 stun). Doll home: you hop 4 blocks back"; }
		@Override public boolean start(StandRuntime rt) {
			State s = (State) rt.st();
			// The doll leaps only when out and not hidden; otherwise the user hops back.
			if (out(rt) && s.mode != HIDDEN) {
				var r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 20, rt.p);
				class_243 at = r.method_17783() == class_239.class_240.field_1333
					? rt.p.method_33571().method_1019(rt.look().method_1021(14)) : r.method_17784();
				// cap the hop
				class_243 from = dollPos(rt);
				class_243 d = at.method_1020(from);
				// Caps the hop at 10 from the doll; example, a spot 14 away is pulled in to 10
				// along the same line.
				if (d.method_1033() > 10) at = from.method_1019(d.method_1029().method_1021(10));
				class_243 land = onGround(rt, at);
				leap(rt, land, 8);
				// The landing cut fires 8 ticks later, matching the leap, and is skipped if the
				// doll was recalled by then.
				rt.schedule(8, () -> {
					if (!out(rt)) return;
					for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, land.method_1031(0, 0.5, 0), 2.0))
						cut(rt, e, land, 1.5f, 4, 0.6, 0);
					rt.level().method_14199(SHADOW, land.field_1352, land.field_1351 + 0.2, land.field_1350, 15, 0.6, 0.1, 0.6, 0.02);
				});
				rt.anim(11);
			} else {
				class_243 b = rt.flatLook().method_1021(-1);
				// Backward push of 0.95 horizontally with 0.35 lift.
				rt.velocity(new class_243(b.field_1352 * 0.95, 0.35, b.field_1350 * 0.95));
				rt.sound(class_3417.field_15181, 1f, 0.8f);
			}
			return false;
		}
	}

	/** Ultimate — Resentment: spend all Grudge for a killing pounce. */
	static final class Resentment extends Move {
		/**
		 * resourceCost is 50 and canStart below also requires at least 50; start empties the whole
		 * bar only when a target is found.
		 */
		Resentment() { super("Resentment", 700); resourceCost = 50; info = "50+ Grudge (spends all): 10-tick telegraph marks the target's spot; the doll pounces (2-block radius) and mauls 5 times for 3 + 6 x Grudge total (max 9)"; }
		@Override public boolean canStart(StandRuntime rt) {
			if (rt.resource < 50) { rt.deny("Needs 50 Grudge"); return false; }
			return true;
		}
		@Override public boolean start(StandRuntime rt) {
			ActionData d = ActionData.reset(rt);
			State s = (State) rt.st();
			// Aims within 16 in a 22-degree cone, falling back to the living hunted prey.
			class_1309 t = aim(rt, 16, 22);
			if (t == null && s.prey != null && s.prey.method_5805()) t = s.prey;
			d.target = t;
			// Total maul damage is 3 + 6 x Grudge taken before the bar empties; example, half
			// Grudge gives 6, split as 1.2 per hit.
			if (t != null) { d.point = t.method_19538(); d.distance = 3.0f + 6.0f * grudge(rt); rt.resource = 0; }
			rt.anim(7);
			rt.windup(10);
			rt.sound(class_3417.field_19153, 1.5f, 0.6f);
			return true;
		}
		@Override public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			// With no target the move costs 15 recovery on its first tick and ends.
			if (d.point == null) { if (t == 1) rt.recover(15); return false; }
			class_243 p = d.point;
			if (t < 10) {  // telegraph rings
				for (int i = 0; i < 8; i++) {
					// Eight points 45 degrees apart, rotating 0.3 radians a tick, draw a radius-2
					// ring on the marked spot.
					double a = i * Math.PI / 4 + t * 0.3;
					rt.level().method_14199(GRUDGE, p.field_1352 + Math.cos(a) * 2, p.field_1351 + 0.1, p.field_1350 + Math.sin(a) * 2, 1, 0, 0, 0, 0);
				}
				// The doll leaps at tick 2 for 8 ticks, so it lands exactly at tick 10.
				if (t == 2) leap(rt, p, 8);
				return true;
			}
			if (t == 10) {
				// pick the actual target near the spot
				class_1309 victim = null;
				for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, p.method_1031(0, 0.5, 0), 2.0))
					if (victim == null || e == d.target) victim = e;
				// If the spot is empty at tick 10, the ultimate whiffs with 15 recovery and the
				// Grudge stays spent.
				if (victim == null) { rt.recover(15); return false; }
				d.target = victim;
				// the doll stays on the victim after the maul
				State s = (State) rt.st();
				// After the maul the doll keeps hunting the victim for 100 ticks, biting again 30
				// ticks later.
				s.mode = HUNT; s.prey = victim; s.huntUntil = rt.now() + 100; s.nextBite = rt.now() + 30;
			}
			// Five maul hits land at ticks 10, 15, 20, 25 and 30.
			if (t >= 10 && (t - 10) % 5 == 0 && d.count < 5) {
				class_1309 v = d.target;
				// The maul stops early if the victim dies or gets more than 4 from the doll.
				if (v == null || !v.method_5805() || v.method_19538().method_1022(dollPos(rt)) > 4) return false;
				float per = (float) (d.distance / 5.0);
				// The fifth hit (count 4) stuns 16 and knocks back 1.5 with 0.4 lift; the first
				// four stun 7 with a 0.1 push.
				Hit h = Hit.of(rt.p, v, per).stun(d.count == 4 ? 16 : 7).push(d.count == 4 ? 1.5 : 0.1, d.count == 4 ? 0.4 : 0)
					.flags(65);
				if (standOut(rt)) h.via(rt.stand); h.origin = dollPos(rt);
				Combat.hit(h);
				rt.soundAt(v.method_19538(), class_3417.field_14975, 1.2f, 0.6f + d.count * 0.1f);
				rt.level().method_14199(GRUDGE, v.method_23317(), v.method_23318() + 1, v.method_23321(), 8, 0.3, 0.3, 0.3, 0.05);
				d.count++;
			}
			// Runs until tick 32, two ticks past the last hit.
			return t < 32;
		}
	}
}
