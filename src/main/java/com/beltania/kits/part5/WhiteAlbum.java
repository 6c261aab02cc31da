/*
 * Builds a wearable suit stand whose moves, incoming-hit handling and per-tick upkeep all share
 * one State object, fetched from the runtime with rt.st(). The constructor binds eight moves to
 * slots. Most moves only set timers or flags in State (skateUntil, plateUntil, weepsUntil, axel),
 * and the kit's tick reads them each tick to glide, lay and expire trail pieces, freeze foes
 * standing on the trail, land the axel and run or shatter the Gently Weeps shell. The static ice
 * helper records every slowed entity in State.iced, so tick can melt each one when it expires and
 * onRemove can melt them all. onIncoming scales damage by the side the hit comes from, and
 * onDesummon and onRemove reset the shared timers.
 */
package com.beltania.kits.part5;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_2246;
import net.minecraft.class_2388;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * Part 5: WHITE ALBUM. A suit stand worn over the user. Blows from the front
 * and sides are reduced; the neck hole behind takes +25%. Skating lays a
 * trail of frozen ground; skating, landed hits and frozen projectiles build
 * Cold, and Cold buys Cold Snap and Gently Weeps.
 */
public class WhiteAlbum extends StandKit {
	/**
	 * Particle options reused across the kit: FROST and RIME are each built from a colour vector
	 * and a scale (1.1 and 0.7), and ICE from a particle type and a block state.
	 */
	static final class_2390 FROST = new class_2390(new Vector3f(0.78f, 0.93f, 1.0f), 1.1f);
	static final class_2390 RIME = new class_2390(new Vector3f(0.95f, 0.98f, 1.0f), 0.7f);
	static final class_2388 ICE = new class_2388(class_2398.field_11217, class_2246.field_10225.method_9564());

	// --- tuning ---
	static final float ARMOUR = 0.7f;          // head-on / sides: the suit soaks most of it
	/**
	 * Replaces ARMOUR while Gently Weeps runs: a 10-damage frontal blow lands as 4 instead of 7.
	 */
	static final float WEEPS_ARMOUR = 0.4f;
	static final double SHATTER_R = 6d;        // Gently Weeps: shards this far
	/**
	 * Only rear hits are multiplied by this, and they skip the armour branch entirely, so a
	 * 10-damage blow from behind lands as 12.5.
	 */
	static final float NECK = 1.25f;           // the neck hole always takes a bit more
	/**
	 * A hit counts as behind when the flattened direction to its origin, dotted with the look
	 * vector, is below -NECK_COS (about -0.574). That is a rear cone reaching 55 degrees either
	 * side of straight back.
	 */
	static final double NECK_COS = Math.cos(Math.toRadians(55));
	/**
	 * Passed to BatchEUtil.setSlow as the amount for every iced entity.
	 */
	static final double ICE_SLOW = -0.3;       // movement slow applied to anyone on ice
	/**
	 * At 20 ticks per second, 70 ticks gives the 3.5 s skate stated in the move info.
	 */
	static final int SKATE_TICKS = 70;
	static final double SKATE_SPEED = 0.6;
	/**
	 * Each trail piece expires 100 ticks (5 s) after it is laid.
	 */
	static final int TRAIL_LIFE = 100;
	/**
	 * Once the trail holds this many pieces, the oldest pieces are removed before a new one is
	 * added.
	 */
	static final int MAX_TRAIL = 18;

	/**
	 * One patch of frozen ground. pos is the floor-snapped point and until is the tick it expires.
	 * look is the scene-dressing object drawn for it, and it is set to null once that object is
	 * removed.
	 */
	static final class TrailPiece {
		final class_243 pos;
		final int until;
		class_8113 look;

		TrailPiece(class_243 pos, int until) {
			this.pos = pos;
			this.until = until;
		}
	}

	/**
	 * Freeze record for one entity. until is the tick the freeze ends, and applied holds what
	 * BatchEUtil.setSlow returned, fed back on each refresh.
	 */
	static final class Iced {
		int until;
		double applied;
	}

	/**
	 * State for one user. skateUntil and weepsUntil are tick deadlines, and 0 means inactive.
	 * reflected holds the ids of projectiles already sent back during the current shell.
	 * neckShownAt starts at -100, so the first rear hit at any tick from 0 on always shows its
	 * tag.
	 */
	static final class State {
		int skateUntil;
		class_243 lastTrail;
		final List<TrailPiece> trail = new ArrayList<>();
		final Map<class_1309, Iced> iced = new HashMap<>();
		int plateUntil;
		int weepsUntil;
		boolean weepsCracked;
		final Set<Integer> reflected = new HashSet<>();
		boolean axel;
		int axelAt;
		int neckShownAt = -100;
	}

	/**
	 * Sets the display and resource fields and binds the moves. The jab chain is two 1.8 strikes
	 * and a 2.4 finisher, each with 3.0 reach.
	 */
	public WhiteAlbum() {
		super("white_album", "White Album");
		rig = RigFamily.HUMANOID;
		wrapsUser = true;
		suit = true;
		modelScale = 1.05f;
		palette = new int[]{0xE8F4FF, 0x3C5A8C, 0x7FD8FF, 0xCFF6FF};
		resourceName = "Cold";
		resourceColor = 0xFF9FE4FF;
		resourceHow = "Cold builds while you skate (+1.5/s), +3 per hit you land and +6 per projectile you freeze. Spend it on Cold Snap (20) and Gently Weeps (60). "
				+ "The suit: blows from the front and sides deal 70% (40% during Gently Weeps); the neck hole behind takes +25%.";
		role = "Armoured skater / projectile denial";
		canonStats = "ACCAEE";
		user = "Ghiaccio";
		part = 5;
		plan = "Skate in fast with the armour facing them, freeze the ground and anything they throw, and never let them behind you: the neck hole is your one weak spot.";

		set(Slot.JAB, new ChainJab("Suit Fists", 3, 5,
				Strike.of(1.8f).reach(3.0).stun(5).push(0.4).sound(class_3417.field_14583, 1.2f),
				Strike.of(1.8f).reach(3.0).stun(5).push(0.4).sound(class_3417.field_14583, 1f),
				Strike.of(2.4f).reach(3.0).stun(10).push(1.0).sound(class_3417.field_14840, 0.8f))
			.info("3 armoured punches: 1.8, 1.8, 2.4 dmg, 3 blocks"));
		set(Slot.HEAVY, new BladeKick());
		set(Slot.SIGNATURE, new Skate());
		set(Slot.SPECIAL_1, new FreezingTouch());
		set(Slot.SPECIAL_2, new ColdSnap());
		set(Slot.DEFENSIVE, new IcePlating());
		set(Slot.MOBILITY, new AxelJump());
		set(Slot.ULTIMATE, new GentlyWeeps());
	}

	/**
	 * Every (State) rt.st() cast in this kit relies on the runtime holding the object returned
	 * here.
	 */
	@Override
	public Object newState() {
		return new State();
	}

	/**
	 * 30 Cold at the start covers one Cold Snap (20) but not Gently Weeps (60).
	 */
	@Override
	public float startResource() {
		return 30f;
	}

	/**
	 * Builds the slow id from the user's method_5667 value, so two users of this kit never share a
	 * slow id. The same id is used to set the slow and to clear it.
	 */
	static class_2960 slowId(StandRuntime rt) {
		return BeltaNia.id("white_album_ice_" + rt.p.method_5667());
	}

	/**
	 * True only while the current tick is before skateUntil, so a cleared value of 0 always reads
	 * as not skating.
	 */
	static boolean skating(StandRuntime rt) {
		return rt.now() < ((State) rt.st()).skateUntil;
	}

	static boolean weeping(StandRuntime rt) {
		State s = (State) rt.st();
		return rt.now() < s.weepsUntil;
	}

	/** Freeze an entity for `ticks`: refresh the on-ice slow, show the tag,
	 *  track it so removal can melt them all. */
	static void ice(StandRuntime rt, class_1309 e, int ticks) {
		// Skips null entities, the user and any entity failing method_5805, so none of these gets
		// a record.
		if (e == null || e == rt.p || !e.method_5805()) return;
		State s = (State) rt.st();
		Iced i = s.iced.get(e);
		// fresh is true when there is no record or the old one has expired, so the ON ICE tag is
		// shown only for a new freeze, not on every refresh.
		boolean fresh = i == null || i.until <= rt.now();
		if (i == null) s.iced.put(e, i = new Iced());
		// Taking the max means a short refresh never cuts a longer freeze. For example, with until
		// at 100, now at 90 and ticks at 12, until becomes 102; with ticks at 5 it stays 100.
		i.until = Math.max(i.until, rt.now() + ticks);
		i.applied = BatchEUtil.setSlow(e, slowId(rt), ICE_SLOW, i.applied);
		if (fresh) Tags.show(e, "wa_ice", "ON ICE", 0xFF7CC8FF, 15);
	}

	/** End a skate cleanly. */
	static void stopSkating(StandRuntime rt) {
		State s = (State) rt.st();
		// stopMotion is called only while the skate's time has not yet run out. Clearing lastTrail
		// makes the next skate lay its first tick piece without waiting for distance.
		if (s.skateUntil > rt.now()) rt.stopMotion();
		s.skateUntil = 0;
		s.lastTrail = null;
	}

	/** Lay part of the ground trail under the skater. */
	static void layTrail(StandRuntime rt, class_243 at) {
		State s = (State) rt.st();
		class_3218 level = rt.level();
		// The floor is searched from 0.3 above the given point. A NaN result means no floor was
		// found, and no piece is laid.
		double y = SceneDressing.floorY(level, at.field_1352, at.field_1351 + 0.3, at.field_1350);
		if (Double.isNaN(y)) return;
		class_243 p = new class_243(at.field_1352, y, at.field_1350);
		while (s.trail.size() >= MAX_TRAIL) removePiece(s.trail.remove(0));
		// The visual slab is 1.2 by 1.2 and very thin. Offsetting it by -0.6 centres it on p, and
		// the 0.005 lift sits it just above the floor.
		TrailPiece t = new TrailPiece(p, rt.now() + TRAIL_LIFE);
		t.look = SceneDressing.block(level, class_2246.field_10295.method_9564(),
			p.method_1031(-0.6, 0.005, -0.6), 1.2f, 0.04f, 1.2f, 0f);
		s.trail.add(t);
		level.method_14199(class_2398.field_28013, p.field_1352, p.field_1351 + 0.1, p.field_1350, 3, 0.3, 0.02, 0.3, 0.01);
	}

	static void removePiece(TrailPiece t) {
		// Removes the visual only if it is not already removed. Setting look to null makes a
		// second call do nothing.
		if (t.look != null && !t.look.method_31481()) t.look.method_31472();
		t.look = null;
	}

	/** Freeze an enemy projectile: ice burst, the projectile is removed and
	 *  +6 Cold. Stand projectiles flagged 0x40 can't be frozen; returns
	 *  whether it really froze. */
	static boolean freezeProjectile(StandRuntime rt, class_1676 p) {
		// Flagged stand projectiles are left untouched and give no Cold. Every other projectile is
		// removed after the burst and sound and pays 6 Cold. Callers in this file ignore the
		// return value.
		if (p instanceof StandProjectileEntity sp && (sp.flags & 0x40) != 0) return false;
		class_243 at = p.method_19538();
		rt.level().method_14199(ICE, at.field_1352, at.field_1351, at.field_1350, 10, 0.15, 0.15, 0.15, 0.05);
		rt.level().method_14199(RIME, at.field_1352, at.field_1351, at.field_1350, 6, 0.2, 0.2, 0.2, 0f);
		rt.soundAt(at, class_3417.field_15081, 0.6f, 1.6f);
		p.method_31472();
		rt.addResource(6f);
		return true;
	}

	@Override
	public int hudFlags(StandRuntime rt) {
		// Bit 1 means skating and bit 2 means weeping. The BladeKick and Skate labels test bit 1
		// to show their skating names.
		return (skating(rt) ? 1 : 0) | (weeping(rt) ? 2 : 0);
	}

	@Override
	public void onDealtHit(StandRuntime rt, Hit hit) {
		// Only hits that deal damage and carry neither flag 64 nor 4096 charge Cold.
		if (!hit.has(64) && !hit.has(4096) && hit.dealt > 0) rt.addResource(3f);
	}

	@Override
	public boolean onIncoming(StandRuntime rt, Hit hit) {
		// Every path returns false; the method only changes the hit's damage and stun. Unsummoned
		// users and hits carrying flag 4096 are left unchanged.
		State s = (State) rt.st();
		int now = rt.now();
		if (!rt.summoned || hit.has(4096)) return false;

		// Plating is checked before the facing test, so it covers the neck hole too. It needs
		// IcePlating to be the current action, its window still open, and a hit without flags 32
		// and 64.
		boolean plated = (rt.action instanceof IcePlating) && now < s.plateUntil
			&& !hit.has(32) && !hit.has(64);
		if (plated) {
			// Consuming the plate closes the window and sets the action flag, which ends
			// IcePlating.tick early and skips its whiff recovery. An 8-damage, 10-stun hit becomes
			// 4 damage and 4 stun.
			s.plateUntil = 0;
			ActionData.of(rt).flag = true;
			hit.damage *= 0.5f;
			hit.stun = Math.min(hit.stun, 4);
			rt.sound(class_3417.field_14583, 1.4f, 0.7f);
			rt.level().method_14199(ICE, rt.p.method_23317(), rt.p.method_23318() + 0.2, rt.p.method_23321(), 20, 0.6, 0.1, 0.6, 0.05);
			// The attacker is frozen only when the hit carries flag 1 and the attacker is within 4
			// of the user.
			if (hit.attacker != null && hit.has(1) && hit.attacker.method_5739(rt.p) <= 4f) ice(rt, hit.attacker, 40);
			// A hit delivered by a projectile that is not itself a living entity freezes that
			// projectile, adding +6 Cold unless it is flagged.
			if (hit.via instanceof class_1676 p && !(hit.via instanceof class_1309)) freezeProjectile(rt, p);
			return false;
		}

		// Armour. The rear angle is the neck hole: unprotected, and it takes
		// MORE, but only when there is an attacker to have flanked.
		class_243 from = hit.origin.method_1020(rt.p.method_19538());
		class_243 look = rt.flatLook();
		// The vertical part is dropped. Requiring a squared length above 0.04 (more than 0.2 away
		// horizontally) keeps hits from almost straight above out of the rear cone.
		class_243 flat = new class_243(from.field_1352, 0, from.field_1350);
		boolean behind = flat.method_1027() > 0.04 && flat.method_1029().method_1026(look) < -NECK_COS;
		// A rear-angle hit with no attacker falls through to the armour branch, so it is reduced
		// like a frontal one.
		if (behind && hit.attacker != null) {
			hit.damage *= NECK;
			// The tag and sound fire at most once per 21 ticks, however many rear hits land.
			if (now - s.neckShownAt > 20) {
				s.neckShownAt = now;
				Tags.show(rt.p, "wa_neck", "NECK HOLE HIT!", 0xFFFF5A5A, 20);
				rt.soundAt(rt.p.method_19538(), class_3417.field_15081, 0.8f, 1.8f);
			}
		} else if (!hit.has(64)) {
			hit.damage *= weeping(rt) ? WEEPS_ARMOUR : ARMOUR;
			// Chips appear on every third tick only. The length check avoids normalising a zero
			// direction when the origin is directly above or below.
			if (now % 3 == 0 && flat.method_1027() > 1e-4) {
				// frosted chips flying off where it landed
				class_243 at = rt.p.method_19538().method_1019(flat.method_1029().method_1021(1.3));
				rt.level().method_14199(RIME, at.field_1352, at.field_1351 + 0.6, at.field_1350, 4, 0.2, 0.3, 0.2, 0.02);
			}
		}
		return false;
	}

	@Override
	public void onDesummon(StandRuntime rt) {
		// A skate never outlives the stand.
		stopSkating(rt);
		State s = (State) rt.st();
		if (s.weepsUntil != 0) {
			s.weepsUntil = 0;
			s.weepsCracked = false;
			s.reflected.clear();
			Tags.clear(rt.p, "wa_weeps");
		}
	}

	@Override
	public void onRemove(StandRuntime rt) {
		State s = (State) rt.st();
		if (s.skateUntil > rt.now()) rt.stopMotion();
		s.skateUntil = 0;
		for (TrailPiece t : s.trail) removePiece(t);
		s.trail.clear();
		class_2960 id = slowId(rt);
		// melt the ice under every frozen target
		for (class_1309 e : s.iced.keySet()) {
			BatchEUtil.clearSlow(e, id);
			Tags.clear(e, "wa_ice");
		}
		s.iced.clear();
		s.weepsUntil = 0;
		s.reflected.clear();
		Tags.clear(rt.p, "wa_weeps");
		Tags.clear(rt.p, "wa_neck");
	}

	@Override
	public void tick(StandRuntime rt) {
		State s = (State) rt.st();
		int now = rt.now();
		class_3218 level = rt.level();
		Status st = Status.of(rt.p);

		// ---- skating: glide + lay ice + cold ----
		if (skating(rt)) {
			// Stun, root, guarding, losing the stand or method_5799 ends the skate at once, before
			// any Cold or trail is added that tick.
			if (!rt.summoned || st.stunned(now) || st.rooted(now) || rt.guarding || rt.p.method_5799()) {
				stopSkating(rt);
			} else {
				// 0.075 per tick times 20 ticks is 1.5 Cold per second.
				rt.addResource(0.075f); // 1.5/s
				class_243 at = rt.p.method_19538();
				// A new piece is laid each time the user gets 1.2 from where the last piece was
				// laid. With the 18-piece cap, the trail spans roughly 21.6 blocks.
				if (s.lastTrail == null || s.lastTrail.method_1022(at) >= 1.2) {
					layTrail(rt, at);
					s.lastTrail = at;
				}
				if (now % 2 == 0) level.method_14199(RIME, at.field_1352, at.field_1351 + 0.05, at.field_1350, 2, 0.2, 0, 0.2, 0.01);
				if (now % 6 == 0) rt.sound(class_3417.field_27852, 0.6f, 1.6f);
			}
		}

		// ---- ground trail: freeze feet standing on it; melts near fire ----
		for (Iterator<TrailPiece> it = s.trail.iterator(); it.hasNext();) {
			TrailPiece t = it.next();
			// Fire is checked only on ticks divisible by 10, so a piece near fire lasts up to 9
			// extra ticks.
			boolean melted = now % 10 == 0 && BatchEUtil.fireNear(level, t.pos, 1.2);
			if (now >= t.until || melted) {
				if (melted) level.method_14199(class_2398.field_11204, t.pos.field_1352, t.pos.field_1351 + 0.2, t.pos.field_1350, 4, 0.3, 0.1, 0.3, 0.01);
				removePiece(t);
				it.remove();
				continue;
			}
			// Every 4 ticks, entities in a 0.9 sphere around each piece are frozen for 12 ticks if
			// method_24828 holds or they are less than 0.3 above the piece. Since 12 exceeds 4,
			// anyone who stays on the trail never thaws.
			if (now % 4 == 0) for (class_1309 e : Hitbox.sphere(level, rt.p, t.pos.method_1031(0, 0.4, 0), 0.9)) {
				if (e.method_24828() || e.method_23318() - t.pos.field_1351 < 0.3) ice(rt, e, 12);
			}
		}
		// ---- on-ice freezes: melt under foes ----
		class_2960 id = slowId(rt);
		for (Iterator<java.util.Map.Entry<class_1309, Iced>> it = s.iced.entrySet().iterator(); it.hasNext();) {
			java.util.Map.Entry<class_1309, Iced> en = it.next();
			class_1309 e = en.getKey();
			Iced i = en.getValue();
			// Dead, removed, expired or in another level: melt and forget.
			if (!e.method_5805() || e.method_31481() || now >= i.until || e.method_37908() != rt.p.method_37908()) {
				BatchEUtil.clearSlow(e, id);
				Tags.clear(e, "wa_ice");
				it.remove();
				continue;
			}
			// Re-showing the 15-tick tag every 10 ticks keeps it visible for the whole freeze.
			if (now % 10 == 0) Tags.show(e, "wa_ice", "ON ICE", 0xFF7CC8FF, 15);
			if (now % 5 == 0) level.method_14199(class_2398.field_28013, e.method_23317(), e.method_23318() + 0.1, e.method_23321(), 2, 0.3, 0.05, 0.3, 0f);
		}

		// ---- axel landing ----
		if (s.axel && now - s.axelAt > 4 && (rt.p.method_24828() || rt.p.method_5799())) {
			s.axel = false;
			class_243 c = rt.p.method_19538();
			for (int k = 0; k < 16; k++) {
				double a = k * Math.PI / 8;
				level.method_14199(FROST, c.field_1352 + Math.cos(a) * 2.2, c.field_1351 + 0.1, c.field_1350 + Math.sin(a) * 2.2, 2, 0.1, 0.05, 0.1, 0);
			}
			for (class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0, 0.5, 0), 2.6)) ice(rt, e, 40);
			rt.sound(class_3417.field_14843, 1f, 0.6f);
			rt.p.field_6017 = 0; // no fall damage from the landing
		}
		// If no landing is seen within 60 ticks, the flag is dropped and no landing effects
		// happen.
		if (s.axel && now - s.axelAt > 60) s.axel = false;

		if (s.weepsUntil != 0) weepsTick(rt, s);
	}

	/**
	 * Reaching weepsUntil shatters once. Setting weepsUntil to 0 stops tick from calling this
	 * method again.
	 */
	private void weepsTick(StandRuntime rt, State s) {
		int now = rt.now();
		class_3218 level = rt.level();
		if (now >= s.weepsUntil) {
			// SHATTER: the ice shell bursts outward
			s.weepsUntil = 0;
			s.weepsCracked = false;
			s.reflected.clear();
			Tags.clear(rt.p, "wa_weeps");
			class_243 c = rt.p.method_19538();
			// 24 steps of pi/12 make two full rings, of radius 4.5 and 2.6, at heights cycling
			// through 0.4, 0.9 and 1.4.
			for (int k = 0; k < 24; k++) {
				double a = k * Math.PI / 12;
				level.method_14199(ICE, c.field_1352 + Math.cos(a) * 4.5, c.field_1351 + 0.4 + (k % 3) * 0.5,
					c.field_1350 + Math.sin(a) * 4.5, 4, 0.4, 0.3, 0.4, 0.3);
				level.method_14199(ICE, c.field_1352 + Math.cos(a) * 2.6, c.field_1351 + 0.4 + (k % 3) * 0.5,
					c.field_1350 + Math.sin(a) * 2.6, 8, 0.3, 0.3, 0.3, 0.25);
			}
			rt.sound(class_3417.field_15081, 2f, 0.5f);
			for (class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0, 1.0, 0), SHATTER_R)) {
				// Flags 66 include the 64 bit that onDealtHit tests, so the shatter's own hits
				// never add Cold.
				Hit h = Hit.of(rt.p, e, 4.5f).stun(12).push(1.5, 0.3).flags(66).slot(Slot.ULTIMATE);
				h.origin = c;
				Combat.hit(h);
			}
			return;
		}
		// With a 120-tick shell, left is 20 on tick 100 exactly. The crack sound plays there, and
		// FROST replaces RIME for the last second.
		int left = s.weepsUntil - now;
		if (now % 10 == 0) Tags.show(rt.p, "wa_weeps", (left <= 20 ? "CRACKING! " : "GENTLY WEEPS ") + BatchEUtil.secs(left) + "s", left <= 20 ? 0xFFFF5A5A : 0xFF7CC8FF, 15);
		if (left == 20) {
			s.weepsCracked = true;
			rt.sound(class_3417.field_14583, 2f, 0.5f); // the warning crack
		}
		class_243 c = rt.p.method_19538();
		if (now % 2 == 0) for (int k = 0; k < 6; k++) {
			// Six points, pi/3 apart, rotate with now. Their height steps through 0.3, 0.8, 1.3
			// and 1.8 as (now/2 + k) cycles mod 4.
			double a = now * 0.05 + k * Math.PI / 3;
			double h = 0.3 + ((now / 2 + k) % 4) * 0.5; // weep upward
			level.method_14199(s.weepsCracked ? FROST : RIME, c.field_1352 + Math.cos(a) * 2.5, c.field_1351 + h, c.field_1350 + Math.sin(a) * 2.5, 1, 0.05, 0.05, 0.05, 0f);
		}
		// reflect enemy projectiles inside the bubble back at their shooters
		for (class_1676 p : Shots.enemyProjectiles(level, rt.p, c.method_1031(0, 1.0, 0), 6d)) {
			// Set.add returns false for an id already seen, so each projectile is handled once per
			// shell. A flagged one is still recorded, so it is skipped at once afterwards.
			if (!s.reflected.add(p.method_5628())) continue;
			// stand projectiles flagged 0x40 are not reflected
			if (p instanceof StandProjectileEntity sp && (sp.flags & 0x40) != 0) continue;
			class_1297 owner = p.method_24921();
			// The projectile is aimed back at its owner's method_33571 point. Without an owner its
			// velocity is reversed, and a near-zero result falls back to the user's flat look.
			class_243 dir = owner != null ? owner.method_33571().method_1020(p.method_19538()) : p.method_18798().method_1021(-1);
			if (dir.method_1027() < 1e-4) dir = rt.flatLook();
			Shots.redirect(p, rt.p, dir, 1.2);
			level.method_14199(ICE, p.method_23317(), p.method_23318(), p.method_23321(), 8, 0.1, 0.1, 0.1, 0.05);
			rt.soundAt(p.method_19538(), class_3417.field_14583, 1f, 1.8f);
			rt.addResource(3f); // deflections charge Cold
		}
		// Every 10 ticks, foes within 3 are frozen for 20 ticks, so anyone staying close stays
		// iced.
		if (now % 10 == 0) for (class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0, 1.0, 0), 3.0)) ice(rt, e, 20);
	}

	// ---- moves ----

	static final class BladeKick extends Move {
		BladeKick() {
			super("Blade Kick", 90);
			stamina = 8f;
			info = "7-tick windup skate-blade kick (3.4 blocks, wide): 4 dmg, 14 stun. Skating: 5 dmg, guard crush, freezes them on the ground."
					+ " Whiff = 10 recovery. When: Kick while skating for the freeze";
		}

		@Override
		public boolean start(StandRuntime rt) {
			// The skating state is captured at the press, so the stronger kick is still used if
			// the skate ends during the windup.
			ActionData.reset(rt).flag = skating(rt);
			rt.anim(3);
			rt.windup(7);
			rt.sound(class_3417.field_27852, 1f, 0.8f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			if (t == 7) {
				rt.anim(12);
				Strike k = Strike.of(d.flag ? 5f : 4f).arc(50).reach(3.4).stun(14).push(1.5, 0.15)
					.sound(class_3417.field_15081, 1.4f);
				// Skating kicks add flag 8 and deal 5 instead of 4, and each target they return is
				// frozen for 40 ticks.
				if (d.flag) k.flags(8);
				List<class_1309> hit = k.hit(rt);
				// kick visual: a wall of rime ahead
				class_243 c = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.8));
				rt.level().method_14199(RIME, c.field_1352, c.field_1351 + 0.4, c.field_1350, 12, 0.8, 0.2, 0.8, 0.02);
				if (d.flag) for (class_1309 e : hit) ice(rt, e, 40);
				if (hit.isEmpty()) rt.recover(10);
			}
			return t < 14;
		}

		@Override
		public String label(int hudFlags) {
			return (hudFlags & 1) != 0 ? "Skate Slash" : name;
		}
	}

	static final class Skate extends Move {
		Skate() {
			super("Ice Skates", 100);
			stamina = 8f;
			info = "Skate at speed for 3.5 s, steering with your view; you lay frozen ground (5 s) that slows anyone on it by 30%. Moves still work on the go. "
					+ "Any stun, root, guard or water knocks you off. Z again: Hockey Stop - a frost spray ahead (3 blocks): 1 dmg, 6 stun, puts them on ice. "
					+ "When: Skate to close the gap, or lay ice behind you";
		}

		@Override
		public boolean followUp(StandRuntime rt) {
			if (!skating(rt) || rt.busy()) return false;
			stopSkating(rt);
			// HOCKEY STOP: spray over whoever you were bearing down on
			class_243 f = rt.flatLook();
			class_243 c = rt.p.method_19538().method_1019(f.method_1021(1.5));
			rt.level().method_14199(ICE, c.field_1352, c.field_1351 + 0.3, c.field_1350, 30, 0.9, 0.3, 0.9, 0.15);
			rt.level().method_14199(RIME, c.field_1352, c.field_1351 + 0.5, c.field_1350, 20, 1.0, 0.4, 1.0, 0.05);
			rt.sound(class_3417.field_27848, 1.4f, 0.8f);
			for (class_1309 e : Hitbox.arc(rt.level(), rt.p, rt.p.method_19538().method_1031(0, 1.0, 0), f, 3.2, 60)) {
				Hit h = Hit.of(rt.p, e, 1f).stun(6).push(0.8).flags(2);
				h.origin = rt.p.method_19538();
				// Only targets the hit reports as landed are frozen.
				if (Combat.hit(h)) ice(rt, e, 40);
			}
			// Horizontal velocity is zeroed and vertical kept, so a stop in midair still falls.
			rt.velocity(new class_243(0, rt.p.method_18798().field_1351, 0)); // stand still
			rt.anim(12);
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			State s = (State) rt.st();
			if (rt.p.method_5799()) {
				// A refusal in water costs only a 10-tick cooldown instead of the normal one.
				rt.deny("No skating in water");
				rt.setCooldown(Slot.SIGNATURE, 10);
				return false;
			}
			s.skateUntil = rt.now() + SKATE_TICKS;
			s.lastTrail = null;
			// The motion and skateUntil use the same 70 ticks, so the glide and the skating state
			// end together.
			rt.motion(1, class_243.field_1353, SKATE_SPEED, SKATE_TICKS);
			rt.anim(20);
			rt.sound(class_3417.field_14843, 1f, 1.6f);
			layTrail(rt, rt.p.method_19538());
			return false;
		}

		@Override
		public String label(int hudFlags) {
			return (hudFlags & 1) != 0 ? "Hockey Stop" : name;
		}
	}

	static final class FreezingTouch extends Move {
		FreezingTouch() {
			super("Freezing Touch", 120);
			stamina = 8f;
			info = "6-tick windup grab (2.8 blocks): 2 dmg, 8 stun, their feet freeze to the ground (rooted 16 ticks), then they're on ice 2.8 s."
					+ " Whiff = 10 recovery. When: Grab someone who's slipping on ice";
		}

		@Override
		public boolean start(StandRuntime rt) {
			rt.anim(9);
			rt.windup(6);
			rt.sound(class_3417.field_27853, 0.6f, 1.5f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			if (t == 6) {
				// Looks for the first entity along the look line within 2.8, with width 0.7. A
				// miss costs 10 recovery ticks.
				class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 2.8, 0.7);
				if (e == null) {
					rt.recover(10);
					rt.particles(RIME, rt.p.method_33571().method_1019(rt.look().method_1021(2.4)), 6, 0.2, 0.01);
				} else {
					Hit h = Hit.of(rt.p, e, 2f).stun(8).flags(1);
					// Root and freeze apply only to a hit that landed and was neither blocked nor
					// perfectly guarded. 56 ticks gives the 2.8 s on ice.
					if (Combat.hit(h) && !h.blocked && !h.perfectGuarded) {
						Status.of(e).root(rt.now(), 16); // feet frozen to the ground
						ice(rt, e, 56);
						rt.level().method_14199(ICE, e.method_23317(), e.method_23318() + 0.3, e.method_23321(), 30, 0.35, 0.3, 0.35, 0.05);
						rt.soundAt(e.method_19538(), class_3417.field_14843, 1.2f, 0.6f);
						Tags.show(e, "wa_feet", "FEET FROZEN", 0xFF7CC8FF, 16);
					}
				}
			}
			return t < 12;
		}
	}

	static final class ColdSnap extends Move {
		ColdSnap() {
			super("Cold Snap", 160);
			resourceCost = 20f;
			stamina = 6f;
			info = "20 Cold, 4-tick windup: every enemy projectile within 6 freezes and drops (+6 Cold each); foes within 4.5 take 1.5, 6 stun and are on ice 2 s. "
					+ "When: Use it against a shooter";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			// canStart only checks the cost; start spends it, right at the press.
			if (rt.resource < 20) {
				rt.deny("Cold Snap needs 20 Cold");
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			rt.spendResource(20);
			rt.anim(7);
			rt.windup(4);
			rt.sound(class_3417.field_27853, 1f, 0.6f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			if (t == 4) {
				class_3218 level = rt.level();
				class_243 c = rt.p.method_19538();
				for (class_1676 p : Shots.enemyProjectiles(level, rt.p, c.method_1031(0, 1.0, 0), 6d)) {
					// Each unflagged projectile within 6 pays 6 Cold, so freezing three of them
					// refunds 18 of the 20 spent.
					freezeProjectile(rt, p);
				}
				for (int k = 0; k < 24; k++) {
					double a = k * Math.PI / 12;
					// Radii cycle through 2.2, 3.0 and 3.8, making three staggered rings.
					double r = 2.2 + (k % 3) * 0.8;
					level.method_14199(FROST, c.field_1352 + Math.cos(a) * r, c.field_1351 + 0.2 + (k % 4) * 0.3,
						c.field_1350 + Math.sin(a) * r, 2, 0.1, 0.1, 0.1, 0f);
				}
				level.method_14199(class_2398.field_28013, c.field_1352, c.field_1351 + 0.3, c.field_1350, 40, 3.0, 0.4, 3.0, 0.02);
				rt.sound(class_3417.field_15081, 1.2f, 1.3f);
				for (class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0, 1.0, 0), 4.5)) {
					// Only foes whose hit lands are frozen, for 40 ticks (2 s).
					Hit h = Hit.of(rt.p, e, 1.5f).stun(6).flags(128);
					h.origin = c;
					if (Combat.hit(h)) ice(rt, e, 40);
				}
			}
			return t < 8;
		}
	}

	static final class IcePlating extends Move {
		IcePlating() {
			super("Ice Plating", 110);
			info = "10-tick window, all sides (the neck too): the next hit (not binds or ultimates) deals half with at most 4 stun; a projectile is frozen, a melee attacker "
					+ "within 4 is put on ice 2 s. Whiff = 14 recovery. When: Press it as a blow comes in";
		}

		@Override
		public boolean start(StandRuntime rt) {
			// ActionData.reset clears the flag that onIncoming sets when the plate is used.
			ActionData.reset(rt);
			((State) rt.st()).plateUntil = rt.now() + 10;
			rt.anim(6);
			rt.sound(class_3417.field_14843, 1f, 1.2f);
			class_243 c = rt.p.method_19538();
			rt.level().method_14199(RIME, c.field_1352, c.field_1351 + 0.1, c.field_1350, 12, 0.7, 0.05, 0.7, 0f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			// Without a plated hit, the action runs through t equal to 10 and returns false at t
			// 11. The 14-tick whiff recovery is applied on that tick.
			if (t == 11 && !d.flag) rt.recover(14);
			return t <= 10 && !d.flag;
		}

		@Override
		public void end(StandRuntime rt, boolean interrupted) {
			((State) rt.st()).plateUntil = 0;
		}
	}

	static final class AxelJump extends Move {
		AxelJump() {
			super("Axel Jump", 70);
			stamina = 10f;
			info = "Spinning leap ~5 blocks forward and 2 up (ends a skate); landing puts foes within 2.6 on ice 2 s. When: Jump out of a skate, onto foes on the ice";
		}

		@Override
		public boolean start(StandRuntime rt) {
			State s = (State) rt.st();
			stopSkating(rt);
			// Leaps the way the user is moving horizontally, or along the look when moveVec is
			// near zero. Stopping the skate first keeps the skate motion from carrying on after
			// the leap.
			class_243 mv = new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
			class_243 f = mv.method_1027() > 1e-3 ? mv.method_1029() : rt.flatLook();
			rt.velocity(new class_243(f.field_1352 * 0.85, 0.62, f.field_1350 * 0.85));
			s.axel = true;
			s.axelAt = rt.now();
			rt.anim(15);
			rt.sound(class_3417.field_14706, 0.8f, 1.6f);
			class_243 c = rt.p.method_19538();
			rt.level().method_14199(RIME, c.field_1352, c.field_1351 + 0.1, c.field_1350, 10, 0.4, 0.05, 0.4, 0.02);
			return false;
		}
	}

	static final class GentlyWeeps extends Move {
		GentlyWeeps() {
			super("Gently Weeps", 800);
			resourceCost = 60f;
			info = "60 Cold (spent when the shell forms, so a stuffed windup costs nothing), 10-tick telegraph: for 6 s the air freezes around you. Every enemy projectile within 6 flies back at its shooter; "
					+ "front and side hits deal 40%; foes within 3 are on ice. The neck hole stays open (+25% from behind). At the end the shell shatters outward: "
					+ "4.5 dmg + 12 stun within 6 (a guard blocks it; cracking warns 1 s before). When: Use it against a shooter";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			// This only gates the press. The 60 Cold is taken at tick 10, so any Cold lost during
			// the windup is rechecked then.
			if (rt.resource < 60) {
				rt.deny("Gently Weeps needs 60 Cold");
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			rt.anim(7);
			rt.windup(10);
			rt.sound(class_3417.field_43154, 2f, 0.5f);
			Tags.show(rt.p, "wa_weeps", "THE AIR FREEZES...", 0xFF7CC8FF, 14);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			class_243 c = rt.p.method_19538();
			// telegraph: a spiral of cold rises
			if (t < 10 && t % 2 == 0) for (int k = 0; k < 8; k++) {
				double a = k * Math.PI / 4 + t * 0.2;
				// The spiral's radius shrinks from 4.5 at t 0 to 2.9 at t 8, drawing the cold
				// inward.
				double r = 4.5 - t * 0.2;
				rt.level().method_14199(RIME, c.field_1352 + Math.cos(a) * r, c.field_1351 + 1.0,
					c.field_1350 + Math.sin(a) * r, 1, 0, 0.3, 0, 0f);
			}
			if (t == 10) {
				State s = (State) rt.st();
				// SPEND ON ACTIVATION, not on the press: re-check the cost,
				// since Cold may have been lost during the windup.
				if (!rt.spendResource(60)) {
					rt.deny("Gently Weeps needs 60 Cold");
					rt.recover(10);
					return false;
				}
				// 120 ticks is the 6 s shell, and clearing reflected lets projectiles from an
				// earlier shell be reflected again.
				s.weepsUntil = rt.now() + 120;
				s.weepsCracked = false;
				s.reflected.clear();
				rt.sound(class_3417.field_14843, 2f, 0.5f);
				rt.sound(class_3417.field_27853, 1.5f, 0.5f);
				return false;
			}
			return true;
		}
	}

	@Override
	public Playbook playbook() {
		// The AI plan. The ultimate option reads the wa_shot memory that the custom step writes:
		// it fires within 80 ticks of an incoming shot, or when the target is within 4 and below
		// 0.8 health.
		return new Playbook("Skate in armour-first and blade-kick through their guard on the way, hockey-stop on top of them, freeze their feet and punch, "
				+ "snap their shots out of the air, and Gently Weeps against shooters or to shatter on top of them")
			.range(2.6).mobility(0.5f)
			.opt(Opt.tap(Slot.JAB).range(0, 3.0))
			.opt(Opt.tap(Slot.HEAVY).range(3.0, 6.5).weight(6f).when(c -> skating(c.rt)).note("skating blade kick"))
			.opt(Opt.tap(Slot.HEAVY).range(0, 3.4).weight(3f).after(Slot.JAB, 14))
			.opt(Opt.tap(Slot.HEAVY).range(0, 3.4).weight(4f).after(Slot.SPECIAL_1, 20))
			.opt(Opt.tap(Slot.SIGNATURE).range(6, 22).weight(4f).when(c -> !skating(c.rt) && !c.me.method_5799()).note("skate in"))
			.opt(Opt.tap(Slot.SPECIAL_1).range(0, 2.8).weight(3f).when(c -> !skating(c.rt)).note("freeze their feet"))
			.opt(Opt.tap(Slot.SPECIAL_2).counter().when(c -> c.incomingProjectile()).note("freeze their shot"))
			.opt(Opt.tap(Slot.SPECIAL_2).range(0, 4.5).noLos().weight(1.5f).keep(40f).when(c -> c.enemiesWithin(4.5) >= 2))
			.opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> !c.incomingProjectile() || !c.ready(Slot.SPECIAL_2)))
			.opt(Opt.tap(Slot.MOBILITY).range(7, 11).gapClose().when(c -> !skating(c.rt)))
			.opt(Opt.tap(Slot.MOBILITY).escape())
			.opt(Opt.tap(Slot.ULTIMATE).range(0, 10).noLos().weight(9f).when(c -> c.now - c.memInt("wa_shot") < 80 || c.dist <= 4 && c.targetHp() < 0.8f))
			.custom(c -> {
				if (c.incomingProjectile()) c.memInt("wa_shot", c.now);
				if (weeping(c.rt)) c.wantRange(1.5, 3.2, 10); // keep them inside the shatter
				// While skating close (under 2.8) and with Blade Kick not ready, the AI taps the
				// signature again, which runs Skate.followUp as the hockey stop.
				if (skating(c.rt) && !c.busy() && c.dist < 2.8 && !c.ready(Slot.HEAVY)) {
					c.tap(Slot.SIGNATURE); // hockey stop
					return true;
				}
				return false;
			});
	}
}
