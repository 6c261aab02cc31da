/*
 * Runs a stand kit in which landed hits from above stack up to four marks per target, and the
 * marks then feed slows, pulls, pins and a puppet hold. Each runtime owns one State: a map of mark
 * records per entity, the current puppet, and the Pin Down window end. onDealtHit and several
 * moves call mark() to add marks. tick() then runs marksTick before puppetTick to refresh, slow or
 * fade marks and to steer or end the puppet. Moves find victims through bestMarked and hand them
 * to startPuppet, which writes the shared Status fields. endPuppet undoes those fields, and
 * startPuppet calls it first, so only one puppet exists at a time.
 */
package com.beltania.kits.part8;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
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
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Part 8 - Fun Fun Fun. Hits landed from above clot into marks on a hand or
 * foot (up to four per target). The marks slow the target while you stay
 * above them, fade when you don't or lose sight of them, and feed the
 * strings: pull them, pin an attacker, or make the target a puppet.
 */
public class FunFunFun extends StandKit

{
	/**
	 * BLOOD is used for the bursts when a mark forms, a limb strikes, a pin lands or the telegraph
	 * pulses. BLOOD_SMALL is used for single motes in the limb dust, the string lines and the
	 * Listen Below ring.
	 */
	static final class_2390 BLOOD = new class_2390(new Vector3f(0.7F, 0.07F, 0.17F), 1.0F);
	static final class_2390 BLOOD_SMALL = new class_2390(new Vector3f(0.8F, 0.12F, 0.22F), 0.6F);
	/**
	 * The same id is passed to every slow and unslow call in this kit, so the slow set in
	 * marksTick is the one lifted in marksTick and clearMarks.
	 */
	static final class_2960 SLOW_ID = BatchDUtil.id("fun_fun_fun_pinned");

	/**
	 * Label keys on other entities. K_MARKS holds the mark count and fade text, K_PUPPET the
	 * puppet timer and pin notices, K_SWELL the ult telegraph, and K_HEARD the Listen Below
	 * direction labels.
	 */
	static final String K_MARKS = "fff_marks";
	static final String K_PUPPET = "fff_puppet";
	static final String K_SWELL = "fff_swell";
	static final String K_HEARD = "fff_heard";

	/**
	 * Pin prices, checked in canStart and spent later in start or tick. They must agree with each
	 * Move's resourceCost and with the prices quoted in resourceHow and the info strings.
	 */
	static final float TOUCH_COST = 15F;
	static final float PULL_COST = 20F;
	static final float LISTEN_COST = 10F;
	static final float ULT_COST = 60F;
	/**
	 * Pull damage per mark, with at most four marks counted: 3 marks give 4.2 and 4 marks give
	 * 5.6.
	 */
	static final float JERK_PER_MARK = 1.4F;
	static final int MAX_MARKS = 4;
	/**
	 * Fade limits in ticks. After 160 ticks without being above the target the marks fade, and
	 * after 40 ticks without line of sight they are lost.
	 */
	static final int FADE_NOT_ABOVE = 160;
	static final int FADE_UNSEEN = 40;
	/**
	 * Minimum ticks between two marks on one target. A fast chain of taps therefore adds at most
	 * one mark per 8 ticks.
	 */
	static final int FORM_GAP = 8;
	/**
	 * Thresholds for above(): at least 1.2 higher and at most 5 away sideways. The sideways check
	 * compares squared values, 25.
	 */
	static final double ABOVE_Y = 1.2D;
	static final double ABOVE_XZ = 5D;

	public FunFunFun()
	{
		super("fun_fun_fun", "Fun Fun Fun");
		rig = RigFamily.HUMANOID;
		grounded = true;
		palette = new int[] {
				0xF2F0EA, 0x6B3FA0, 0xF5E58A, 0xB3122B
		};
		resourceName = "Pins";
		resourceColor = 0xFFB3122B;
		resourceHow = "Pins fill as you fight: +4 for every hit that lands, +6 for every mark that forms. A touch costs "
				+ "15, Pull the Strings 20, Listen Below 10, the full puppet 60.";
		extraName = "Marks";
		role = "Setplay / vertical puppeteer";
		canonStats = "ECDAEE";
		user = "Ojiro Sasame";
		part = 8;
		plan = "Get above them - long legs, a ledge, a jump - and every hit you land from up there clots into a mark on a "
				+ "hand or foot; then work the marked limbs: pin their feet, drag them under you, and with marks enough "
				+ "make them hit themselves.";
		set(Slot.JAB, new StethoscopeTaps());
		set(Slot.HEAVY, new HeelDrop());
		set(Slot.SIGNATURE, new QTouch());
		set(Slot.SPECIAL_1, new PullTheStrings());
		set(Slot.SPECIAL_2, new ListenBelow());
		set(Slot.DEFENSIVE, new PinDown());
		set(Slot.MOBILITY, new LongLegs());
		set(Slot.ULTIMATE, new Marionette());
	}

	/**
	 * Mark record for one target, held in State.marks. lastFormed starts at -100, so for
	 * non-negative tick counts the first mark passes the FORM_GAP test.
	 */
	static final class Marks
	{
		int count;
		int lastFormed = -100;
		/** last tick we were above this target with the stand out */
		int lastAbove;
		/** last tick we had line of sight on them (or heard them with Listen Below) */
		int lastSeen;
		/**
		 * Records whether the slow is on, so unslow runs only on the tick the user stops being
		 * above, not on every tick.
		 */
		boolean slowed;

		/**
		 * Both fade clocks start at creation, so a new record gets the full 40 and 160 ticks
		 * before it can fade.
		 */
		Marks(int now)
		{
			lastAbove = now;
			lastSeen = now;
		}
	}

	/**
	 * One live set of strings. until is the absolute end tick. nextStrike begins 10 ticks after
	 * the start and moves on by 10 per ult strike, and strikes counts those strikes up to 6.
	 */
	static final class Puppet
	{
		final class_1309 victim;
		final int until;
		final boolean ult;
		int nextStrike;
		int strikes;

		Puppet(class_1309 victim, int until, boolean ult, int now)
		{
			this.victim = victim;
			this.until = until;
			this.ult = ult;
			nextStrike = now + 10;
		}
	}

	/**
	 * Per-runtime state made by newState and cast back from rt.st() throughout. The map is
	 * identity-keyed, so each entity object is its own key. guardUntil is the tick Pin Down's
	 * window closes, and 0 means it is closed.
	 */
	static final class State
	{
		final Map<class_1309, Marks> marks = new IdentityHashMap<>();
		Puppet puppet;
		int guardUntil;
	}

	@Override
	public Object newState()
	{
		return new State();
	}

	/** how many of this stand's marks `e` carries */
	public static int marksOn(StandRuntime rt, class_1309 e)
	{
		// Read-only lookups into this runtime's State. An entity with no record reads as 0 marks,
		// and a null puppet reads as not puppeting.
		Marks m = ((State) rt.st()).marks.get(e);
		return m == null ? 0 : m.count;
	}

	/** whether `e` is on this stand's strings */
	public static boolean puppeting(StandRuntime rt, class_1309 e)
	{
		State s = (State) rt.st();
		return s.puppet != null && s.puppet.victim == e;
	}

	// ---------- marks: forming, holding, showing ----------

	/** is `user` at least ABOVE_Y higher than `v` and within ABOVE_XZ of it sideways? */
	static boolean above(class_1309 user, class_1309 v)
	{
		// A target in a different world is never above. Example: the user is 1.5 higher and 3
		// blocks away sideways, so 1.5 >= 1.2 and 9 <= 25 give true. At 6 blocks away, 36 > 25
		// gives false.
		if (user == null || v == null || user.method_37908() != v.method_37908()) return false;
		double dx = user.method_23317() - v.method_23317();
		double dz = user.method_23321() - v.method_23321();
		return user.method_23318() - v.method_23318() >= ABOVE_Y && dx * dx + dz * dz <= ABOVE_XZ * ABOVE_XZ;
	}

	/**
	 * mark() indexes this with count-1, so marks one and two name hands and marks three and four
	 * name feet. MAX_MARKS must not exceed this length.
	 */
	static final String[] LIMBS = {
			"RIGHT HAND", "LEFT HAND", "RIGHT FOOT", "LEFT FOOT"
	};

	/** pile one more mark on `e`. Returns whether a mark actually formed. */
	static boolean mark(StandRuntime rt, class_1309 e)
	{
		State s = (State) rt.st();
		int now = rt.now();
		Marks m = s.marks.computeIfAbsent(e, k -> new Marks(now));
		// Refused when four marks are already on or the last mark formed under 8 ticks ago.
		// Example: a mark at tick 100 blocks one at tick 105 but allows one at tick 108.
		if (m.count >= MAX_MARKS || now - m.lastFormed < FORM_GAP) return false;
		m.count++;
		m.lastFormed = now;
		// A new mark restarts both fade clocks for that target.
		m.lastAbove = Math.max(m.lastAbove, now);
		m.lastSeen = now;
		// Each mark formed adds 6 Pins, as resourceHow states.
		rt.addResource(6F);
		class_3218 level = rt.level();
		// the wound clotting - higher up for the hands, lower for the feet
		level.method_14199(BLOOD, e.method_23317(), e.method_23318() + 0.4D + (m.count <= 2 ? 0.6D : 0D),
				e.method_23321(), 10, 0.25D, 0.2D, 0.25D, 0.01D);
		rt.soundAt(e.method_19538(), class_3417.field_21074, 1F, 0.7F);
		// The label names the limb just marked. The third mark shows "RIGHT FOOT (3/4)".
		Tags.show(e, K_MARKS, "Q MARK: " + LIMBS[m.count - 1] + " (" + m.count + "/" + MAX_MARKS + ")", 0xFFFF5A5A,
				20);
		// The cue carries the full fade time of 160, the count, 1 or 0 for whether the user is
		// above, and the user's id. marksTick sends cues of the same shape.
		BatchDUtil.cue(e, 904, 160D, m.count, above(rt.p, e) ? 1D : 0D,
				rt.p.method_5628());
		return true;
	}

	/** take every mark off `e` and lift their slow */
	static void clearMarks(StandRuntime rt, class_1309 e, String why)
	{
		State s = (State) rt.st();
		// The record is removed first, so a repeat call for the same entity returns at once. The
		// slow is lifted even when method_31481 holds, but then no label or cue is sent.
		Marks m = s.marks.remove(e);
		if (m == null) return;
		BatchDUtil.unslow(e, SLOW_ID);
		if (e.method_31481()) return;
		// A reason shows as a white notice for 20 ticks, and null clears the label outright.
		if (why != null) Tags.show(e, K_MARKS, why, 0xFFF0F0F0, 20);
		else Tags.clear(e, K_MARKS);
		BatchDUtil.cue(e, 904, 0D, 0, 0D, rt.p.method_5628());
	}

	/** per-tick upkeep: fade checks, slow sync, mark dust and tags */
	static void marksTick(StandRuntime rt, State s, int now)
	{
		if (s.marks.isEmpty()) return;
		class_3218 level = rt.level();
		// Loops over a copy of the keys because clearMarks removes entries from the map mid-loop.
		for (class_1309 e : new ArrayList<>(s.marks.keySet())) {
			Marks m = s.marks.get(e);
			// dead, in another world or out of range: the marks go quietly
			if (!BatchDUtil.live(e) || e.method_37908() != level || e.method_5739(rt.p) > 48F) {
				clearMarks(rt, e, null);
				continue;
			}
			// Being above counts only while the stand is summoned. With the stand away, lastAbove
			// stops refreshing and the marks fade 160 ticks later, which matches the Stethoscope
			// Taps info.
			boolean up = rt.summoned && above(rt.p, e);
			if (up) m.lastAbove = now;
			if (Hitbox.los(level, rt.p.method_33571(), e.method_33571(), rt.p)) m.lastSeen = now;
			// out of sight for too long, or not above them for too long: the marks fade
			if (now - m.lastSeen > FADE_UNSEEN) {
				clearMarks(rt, e, "LOST TRACK - MARKS GONE");
				continue;
			}
			if (now - m.lastAbove > FADE_NOT_ABOVE) {
				clearMarks(rt, e, "MARKS FADED");
				continue;
			}
			// The slow grows with the count at -0.1 per mark, so 4 marks give -0.4. It is
			// reapplied every tick while above, so a new mark changes it on the next tick.
			if (up) {
				BatchDUtil.slow(e, SLOW_ID, -0.1D * m.count);
				m.slowed = true;
			}
			else if (m.slowed) {
				BatchDUtil.unslow(e, SLOW_ID);
				m.slowed = false;
			}
			// Every 6 ticks there is one mote per mark. Indices 0 and 1 sit at 0.9 up and indices
			// 2 and 3 at 0.1 up, matching the hand and foot order of LIMBS. Even indices sit 0.3
			// to one side and odd ones 0.3 to the other, along an angle taken from method_36454.
			if (now % 6 == 0) {
				for (int i = 0; i < m.count; i++) {
					double y = i < 2 ? 0.9D : 0.1D;
					double side = i % 2 == 0 ? -0.3D : 0.3D;
					double yaw = Math.toRadians(e.method_36454());
					double x = e.method_23317() + Math.cos(yaw) * side;
					double z = e.method_23321() + Math.sin(yaw) * side;
					level.method_14199(BLOOD_SMALL, x, e.method_23318() + y, z, 1, 0.02D, 0.02D, 0.02D, 0D);
				}
			}
			// Every 10 ticks the label and cue are refreshed. While above, the full 160 is shown.
			// Otherwise the time left is shown: 60 ticks since last above leaves 100.
			if (now % 10 == 0) {
				int left = up ? FADE_NOT_ABOVE : FADE_NOT_ABOVE - (now - m.lastAbove);
				String text = "Q MARKS " + m.count + "/" + MAX_MARKS
						+ (up ? " - PINNED" : " - FADE " + BatchDUtil.wholeSecs(left) + "s");
				Tags.show(e, K_MARKS, text, 0xFFFF5A5A, 15);
				BatchDUtil.cue(e, 904, left, m.count, up ? 1D : 0D, rt.p.method_5628());
			}
		}
	}

	/**
	 * The mark-holder to act on, scored by marks, a bonus for being above them
	 * and nearness. Returns null when nobody near carries `minMarks`.
	 */
	static class_1309 bestMarked(StandRuntime rt, double range, int minMarks)
	{
		// Each candidate scores 10 per mark, plus 50 when the user is above it, minus its
		// distance. Example: 1 mark with the user above at 4 blocks scores 56, which beats 4 marks
		// not above at 2 blocks, scoring 38.
		State s = (State) rt.st();
		class_1309 best = null;
		double score = -1D;
		for (Map.Entry<class_1309, Marks> en : s.marks.entrySet()) {
			class_1309 e = en.getKey();
			int c = en.getValue().count;
			if (c < minMarks || !BatchDUtil.live(e) || e.method_5739(rt.p) > range) continue;
			double sc = c * 10 + (above(rt.p, e) ? 50 : 0) - e.method_5739(rt.p);
			if (sc > score) {
				score = sc;
				best = e;
			}
		}
		return best;
	}

	// ---------- the puppet: strings on a live body ----------

	/** make `v` a puppet for `ticks` ticks */
	static void startPuppet(StandRuntime rt, class_1309 v, int ticks, boolean ult)
	{
		// Any earlier victim is released first without a reason label, so the new strings replace
		// the old ones.
		State s = (State) rt.st();
		endPuppet(rt, null); // one set of strings at a time
		int now = rt.now();
		// These Status fields tell the victim's shared status who holds it, until which tick, and
		// which position to head for. puppetTarget starts at the victim's current spot until the
		// first puppetTick rewrites it.
		Status st = Status.of(v);
		st.puppetBy = rt.p;
		st.puppetUntil = now + ticks;
		st.puppetTarget = v.method_19538();
		s.puppet = new Puppet(v, now + ticks, ult, now);
		Tags.show(v, K_PUPPET, "PUPPETED " + BatchDUtil.wholeSecs(ticks) + "s", 0xFFFF5A5A, 15);
		BatchDUtil.cue(v, 905, (double) ticks, 0D, 0D, rt.p.method_5628());
		rt.soundAt(v.method_19538(), class_3417.field_21075, 1.2F, 0.6F);
	}

	/** cut the strings and release the victim's status if it is still ours */
	static void endPuppet(StandRuntime rt, String why)
	{
		State s = (State) rt.st();
		Puppet p = s.puppet;
		if (p == null) return;
		// The kit's own reference is dropped first, so even when the victim is gone or removed the
		// kit stops treating anyone as puppeted.
		s.puppet = null;
		class_1309 v = p.victim;
		if (v == null || v.method_31481()) return;
		Status st = Status.of(v);
		// Status is released only while this user still owns the hold, so a hold taken over
		// elsewhere is left alone. puppetUntil is only ever pulled down to now, never pushed out.
		if (st.puppetBy == rt.p) {
			st.puppetUntil = Math.min(st.puppetUntil, rt.now());
			st.puppetBy = null;
			st.puppetTarget = null;
		}
		if (why != null) Tags.show(v, K_PUPPET, why, 0xFFF0F0F0, 20);
		else Tags.clear(v, K_PUPPET);
		BatchDUtil.cue(v, 905, 0D, 0, 0D, rt.p.method_5628());
	}

	/**
	 * The order of steps is: validity checks, steering, ult strikes, the end tick, then visuals.
	 * Each early exit ends the puppet before a new heading is written.
	 */
	static void puppetTick(StandRuntime rt, State s, int now)
	{
		Puppet p = s.puppet;
		if (p == null) return;
		class_1309 v = p.victim;
		if (!BatchDUtil.live(v) || v.method_37908() != rt.level()) {
			endPuppet(rt, null);
			return;
		}
		Status st = Status.of(v);
		// Ends when the Status hold has lapsed before the end time or was taken over, e.g. by a
		// Resolve Burst.
		if ((!st.puppeted(now) && now < p.until) || st.puppetBy != rt.p) {
			endPuppet(rt, "STRINGS CUT");
			return;
		}
		boolean up = above(rt.p, v);
		// A plain puppet needs the user overhead on every tick. The ult version keeps going from
		// anywhere.
		if (!p.ult && !up) {
			endPuppet(rt, "OUT FROM UNDER"); // strings need you overhead
			return;
		}
		// heading: the spot under you; when not above them, stop 1.5 short on their side
		class_243 want = new class_243(rt.p.method_23317(), v.method_23318(), rt.p.method_23321());
		if (!up) {
			class_243 back = v.method_19538().method_1020(rt.p.method_19538()).method_18805(1D, 0D, 1D);
			if (back.method_1027() > 1.0E-4D)
				want = want.method_1019(back.method_1029().method_1021(1.5D));
		}
		class_243 to = want.method_1020(v.method_19538());
		// Moves shorter than 0.5 (squared 0.25) are allowed without a check. Longer ones need
		// safeDistance along the move to reach 0.5, or the victim is held where it stands.
		boolean safe = to.method_37268() < 0.25D
				|| BatchDUtil.safeDistance(rt.level(), v.method_19538(), to, 1D) >= 0.5D;
		st.puppetTarget = safe ? want : v.method_19538();
		// ult: their own limb strikes them every 10 ticks
		if (p.ult && now >= p.nextStrike && p.strikes < 6) {
			p.strikes++;
			p.nextStrike += 10;
			Hit h = Hit.of(rt.p, v, 1.3F).stun(6).flags(2240);
			h.origin = v.method_19538().method_1019(v.method_5720());
			Combat.hit(h);
			rt.level().method_14199(BLOOD, v.method_23317(), v.method_23318() + 1.1D, v.method_23321(), 8,
					0.3D, 0.3D, 0.3D, 0.05D);
			rt.soundAt(v.method_19538(), class_3417.field_14625, 1F, 0.8F);
		}
		// On the end tick the ult version adds a 2-damage drop from 2 blocks above. Together with
		// six strikes this gives the 9.8 maximum quoted in Marionette's info.
		if (now >= p.until) {
			if (p.ult) {
				// the strings drop them
				Hit h = Hit.of(rt.p, v, 2F).stun(14).flags(2112);
				h.origin = v.method_19538().method_1031(0D, 2D, 0D);
				Combat.hit(h);
				rt.level().method_14199(class_2398.field_11205, v.method_23317(), v.method_23318() + 0.5D,
						v.method_23321(), 16, 0.4D, 0.2D, 0.4D, 0.2D);
				rt.soundAt(v.method_19538(), class_3417.field_14999, 1.2F, 0.7F);
			}
			endPuppet(rt, null);
			return;
		}
		// the strings: you to them
		if (now % 3 == 0) {
			class_243 a = rt.p.method_19538();
			class_243 b = v.method_19538().method_1031(0D, 1D, 0D);
			for (int i = 1; i < 8; i++) {
				class_243 q = a.method_35590(b, i / 8D);
				rt.level().method_14199(BLOOD_SMALL, q.field_1352, q.field_1351, q.field_1350, 1, 0D, 0D, 0D, 0D);
			}
		}
		// The timer label and cue are refreshed every 10 ticks with the ticks left until the end.
		if (now % 10 == 0) {
			Tags.show(v, K_PUPPET, "PUPPETED " + BatchDUtil.wholeSecs(p.until - now) + "s", 0xFFFF5A5A, 15);
			BatchDUtil.cue(v, 905, (double) (p.until - now), 0D, 0D, rt.p.method_5628());
		}
	}

	// ---------- ticking ----------

	@Override
	public void tick(StandRuntime rt)
	{
		State s = (State) rt.st();
		int now = rt.now();
		// Marks update before the puppet, so clears and slow changes from this tick are done
		// before the strings are checked.
		marksTick(rt, s, now);
		puppetTick(rt, s, now);
	}

	// ---------- hooks ----------

	@Override
	public void onDealtHit(StandRuntime rt, Hit hit)
	{
		// Hits with flag 4096 do nothing here. Flags 64 or 256 earn no Pins. Flag 64 also never
		// marks. Blocked hits still earn 4 Pins but do not mark.
		if (hit.has(4096) || hit.target == null) return;
		if (!hit.has(64) && !hit.has(256)) rt.addResource(4F);
		// from above, a landed hit clots into a mark
		if (rt.summoned && !hit.blocked && !hit.has(64) && hit.target.method_5805()
				&& above(rt.p, hit.target))
			mark(rt, hit.target);
	}

	/**
	 * Reports the highest mark count on any one target, or 0 when no marks are held.
	 */
	@Override
	public int extra(StandRuntime rt)
	{
		State s = (State) rt.st();
		int best = 0; // the most marks on anyone
		for (Marks m : s.marks.values())
			best = Math.max(best, m.count);
		return best;
	}

	/** bit 0 = above someone marked, bit 1 = someone is on the strings */
	@Override
	public int hudFlags(StandRuntime rt)
	{
		// Bit 0 is set at the first marked entity the user is above, which ends the scan early.
		// With a puppet also active, the result is 3.
		State s = (State) rt.st();
		int f = 0;
		for (class_1309 e : s.marks.keySet())
			if (above(rt.p, e)) {
				f |= 1;
				break;
			}
		if (s.puppet != null) f |= 2;
		return f;
	}

	@Override
	public boolean onIncoming(StandRuntime rt, Hit hit)
	{
		State s = (State) rt.st();
		int now = rt.now();
		// The guard acts only while Pin Down is the current action and before guardUntil. Hits
		// with flags 32, 64 or 4096 pass through untouched.
		if (!(rt.action instanceof PinDown) || now >= s.guardUntil || hit.has(32) || hit.has(64) || hit.has(4096))
			return false;
		// Zeroing guardUntil means only the first hit in the window is halved. The flag tells
		// PinDown.tick the window caught a hit, which skips whiff recovery and extends the move to
		// tick 12. The method still returns false, and damage is halved in place on the hit.
		s.guardUntil = 0;
		ActionData.of(rt).flag = true;
		hit.damage *= 0.5F;
		class_1309 a = hit.attacker;
		Marks m = a == null ? null : s.marks.get(a);
		// Rooting needs an attacker other than the user who carries at least one mark and is
		// closer than 5 blocks. Every other case springs the user away instead.
		if (a != null && a != rt.p && m != null && m.count > 0 && a.method_5739(rt.p) < 5F) {
			// the marks' limbs pin him for you
			Status.of(a).root(now, 16);
			Tags.show(a, K_PUPPET, "PINNED BY THE MARKS", 0xFFFF5A5A, 16);
			rt.level().method_14199(BLOOD, a.method_23317(), a.method_23318() + 0.2D, a.method_23321(), 12,
					0.3D, 0.1D, 0.3D, 0.01D);
			rt.sound(class_3417.field_21073, 1.2F, 0.8F);
		}
		else {
			// legs spring you up out of reach
			rt.schedule(1, () -> {
				class_243 back = rt.flatLook().method_1021(-0.35D);
				rt.velocity(new class_243(back.field_1352, 0.85D, back.field_1350));
				Status.of(rt.p).noFallUntil = Math.max(Status.of(rt.p).noFallUntil, rt.now() + 40);
			});
			rt.sound(class_3417.field_14760, 1.2F, 0.8F);
		}
		return false;
	}

	@Override
	public void onDesummon(StandRuntime rt)
	{
		// Desummoning cuts only the strings. Marks stay on but stop counting as above, so they
		// fade through marksTick.
		if (rt.st() != null) endPuppet(rt, "STRINGS CUT");
	}

	@Override
	public void onRemove(StandRuntime rt)
	{
		// Full teardown: the puppet, every mark and its slow, and the guard window. It is skipped
		// when no State exists.
		State s = (State) rt.st();
		if (s == null) return;
		endPuppet(rt, null);
		for (class_1309 e : new ArrayList<>(s.marks.keySet()))
			clearMarks(rt, e, null);
		s.guardUntil = 0;
	}

	// ---------- NPC play ----------

	static int marksOf(Ctx c)
	{
		// NPC-side counterpart of marksOn, reading marks on the context's current target.
		Marks m = ((State) c.st()).marks.get(c.target);
		return m == null ? 0 : m.count;
	}

	@Override
	public Playbook playbook()
	{
		// Listed options are weighted picks with range and condition gates. The custom hook tries,
		// in order, ult, pull, then a vault over the target, and returns true once it has tapped a
		// slot.
		return new Playbook("Vault up over them on the long legs and tap them from above so the wounds clot into marks; touch to mark when grounded; jerk the strings so their own hands strike them, heel-drop, and the full puppet with 2+ marks")
				.range(2.8D).mobility(0.7F)
				.opt(Opt.tap(Slot.JAB).range(0D, 3.5D).weight(2F))
				.opt(Opt.tap(Slot.SIGNATURE).range(0D, 3.9D).weight(4F)
						.when(c -> c.meter() >= 15F && marksOf(c) < 4).note("q touch"))
				.opt(Opt.tap(Slot.HEAVY).range(0D, 4.5D).weight(4F)
						.when(c -> !c.me.method_24828() && above(c.me, c.target)).note("heel drop"))
				.opt(Opt.tap(Slot.HEAVY).range(0D, 3.2D).weight(3F).after(Slot.JAB, 14))
				.opt(Opt.tap(Slot.SPECIAL_2).range(0D, 24D).noLos().setup().spacing(200)
						.when(c -> c.meter() >= 30F && (marksOf(c) > 0 || !c.los)).note("listen"))
				.opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
				.opt(Opt.tap(Slot.MOBILITY).range(9D, 16D).gapClose())
				.opt(Opt.tap(Slot.MOBILITY).escape())
				.custom(c -> {
					boolean up = above(c.me, c.target);
					int marks = marksOf(c);
					// the full puppet when it's likely to stick
					if (marks >= 2 && c.dist <= 10D && c.meter() >= 60F && c.ready(Slot.ULTIMATE)
							&& (up || c.targetHp() < 0.7F || c.targetLockedFor(12))) {
						c.tap(Slot.ULTIMATE);
						return true;
					}
					// don't spend the Pins the ult is about to need
					boolean bank = c.cooldownLeft(Slot.ULTIMATE) == 0 && c.meter() >= 35F && c.meter() - 20F < 60F
							&& marks >= 2;
					if (marks >= 1 && !bank && c.meter() >= 20F && c.ready(Slot.SPECIAL_1)
							&& (marks >= 2 || up || c.dist > 4.5D)) {
						c.tap(Slot.SPECIAL_1);
						return true;
					}
					// vault up over a marked target when there's something to cash in
					boolean pays = marks >= 1 && (c.ready(Slot.SPECIAL_1) && c.meter() >= 20F || c.ready(Slot.HEAVY));
					// The vault is aimed at the midpoint between the NPC and the target. It is
					// used only from the ground at 2.5 to 4 blocks, when a mark and a follow-up
					// are ready.
					if (!up && pays && c.me.method_24828() && c.dist >= 2.5D && c.dist <= 4D
							&& c.ready(Slot.MOBILITY)) {
						c.tapAt(Slot.MOBILITY, c.me.method_19538().method_35590(c.target.method_19538(), 0.5D));
						return true;
					}
					return false;
				});
	}

	// ---------- moves ----------

	/** 3-tap chain, jab slot */
	static final class StethoscopeTaps extends ChainJab
	{
		StethoscopeTaps()
		{
			// Three taps of 2.1, 2.2 and 2.7 give 7.0 damage in total. Only the third has the
			// larger 10 stun and 0.6 push.
			super("Stethoscope Taps", 3, 5,
					Strike.of(2.1F).reach(3.5D).stun(6).push(0.2D).sound(class_3417.field_14625, 1.2F),
					Strike.of(2.2F).reach(3.5D).stun(7).push(0.2D).sound(class_3417.field_14625, 1.1F),
					Strike.of(2.7F).reach(3.5D).stun(10).push(0.6D).sound(class_3417.field_14840, 1.2F));
			info("3 taps of the long stethoscope legs, 2.1 / 2.2 / 2.7 dmg, 3.5 reach (+4 Pins a hit). From above, "
					+ "a tap that lands clots into a Q mark. While you're above them each mark slows them 10%; with "
					+ "your stand put away the marks fade (8 s) and pin nobody");
		}
	}

	/** the drop / the kick, heavy slot */
	static final class HeelDrop extends Move
	{
		HeelDrop()
		{
			super("Heel Drop", 55);
			stamina = 10F;
			info = "In the air above someone (within 4.5 to the side and lower than you): after 6 ticks you drop "
					+ "onto them - 4.2 dmg, 14 stun and a Q mark; landing next to them instead: 2.5 dmg, 8 stun "
					+ "within 1.6. On the ground: a kick, 4.2 dmg, 10 stun, 3.6 reach";
		}

		@Override
		public boolean start(StandRuntime rt)
		{
			// Resetting action data keeps target, flag and fired from an earlier action out of
			// this one.
			ActionData.reset(rt);
			rt.anim(3);
			rt.windup(6); // the foot goes up and over
			return true;
		}

		/** the one to drop on: nearest enemy in sight within 4.5 to the side and at least 0.8 below */
		static class_1309 below(StandRuntime rt)
		{
			// Candidates come from a 7-block sphere and are then limited to 4.5 sideways and at
			// least 0.8 lower, with line of sight. The smallest sideways distance wins.
			class_1309 best = null;
			double bd = Double.MAX_VALUE;
			for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 7D)) {
				if (!BatchDUtil.enemy(rt, e)) continue;
				double dx = e.method_23317() - rt.p.method_23317();
				double dz = e.method_23321() - rt.p.method_23321();
				double side = Math.sqrt(dx * dx + dz * dz);
				if (side > 4.5D || rt.p.method_23318() - e.method_23318() < 0.8D) continue;
				if (!Hitbox.los(rt.level(), rt.p.method_19538(), e.method_33571(), rt.p)) continue;
				if (side < bd) {
					bd = side;
					best = e;
				}
			}
			return best;
		}

		@Override
		public boolean tick(StandRuntime rt, int t)
		{
			ActionData d = ActionData.of(rt);
			class_3218 level = rt.level();
			// Ticks 0 to 5 are windup. Tick 6 chooses a drop or a kick. A kick runs through tick
			// 15. A drop checks for contact each tick until it hits or touches down (or reaches
			// tick 24), then plays 8 more ticks.
			if (t < 6) return true;
			if (t == 6) {
				// A grounded user never drops and always kicks.
				class_1309 e = rt.p.method_24828() ? null : below(rt);
				if (e == null) {
					// nobody to drop on: a kick
					rt.anim(12);
					Strike.of(4.2F).reach(3.6D).stun(10).push(0.8D)
							.sound(class_3417.field_14999, 1F).hit(rt);
					return true;
				}
				d.target = e;
				d.flag = true; // committed: the drop is dropping
				rt.anim(12);
				// dive the body onto them
				class_243 to = e.method_19538().method_1020(rt.p.method_19538());
				// Horizontal speed is 30% of the offset to the target, with -1.1 downward. A
				// target 4 ahead gives 1.2 sideways. Fall damage stays off for 30 ticks.
				rt.velocity(new class_243(to.field_1352 * 0.3D, -1.1D, to.field_1350 * 0.3D));
				Status.of(rt.p).noFallUntil = Math.max(Status.of(rt.p).noFallUntil, rt.now() + 30);
				rt.sound(class_3417.field_14760, 1.2F, 0.6F);
				return true;
			}
			if (!d.flag) return t < 16; // the kick plays out

			// Once the drop has hit or landed, the move ends 8 ticks later.
			if (d.fired) return t < d.firedAt + 8;
			class_1309 e = d.target;
			// Contact means the target's box, grown by 0.6, overlaps the user's box. A landed drop
			// also adds a mark through mark(), whether or not the user is above.
			if (e != null && e.method_5805() && e.method_5829().method_1014(0.6D).method_994(rt.p.method_5829())) {
				// the heels come down
				Hit h = Hit.of(rt.p, e, 4.2F).stun(14).push(0.5D)
						.flags(2049);
				h.origin = rt.p.method_19538().method_1031(0D, 2D, 0D);
				Combat.hit(h);
				mark(rt, e);
				level.method_14199(BLOOD, e.method_23317(), e.method_23318() + 0.2D, e.method_23321(), 14,
						0.3D, 0.1D, 0.3D, 0.05D);
				rt.soundAt(e.method_19538(), class_3417.field_15016, 1.2F, 0.7F);
				// A small 0.35 bounce up after the heels land.
				rt.velocity(new class_243(0D, 0.35D, 0D));
				d.fired = true;
				d.firedAt = t;
				return true;
			}
			// touchdown (or time out): near miss with what's under the foot
			if (rt.p.method_24828() || t >= 24) {
				for (class_1309 o : Hitbox.sphere(level, rt.p, rt.p.method_19538().method_1031(0D, 0.5D, 0D), 1.6D)) {
					if (!BatchDUtil.enemy(rt, o)) continue;
					Hit h = Hit.of(rt.p, o, 2.5F).stun(8).push(0.6D).flags(2048);
					h.origin = rt.p.method_19538();
					Combat.hit(BatchDUtil.safe(h));
				}
				level.method_14199(class_2398.field_11203, rt.p.method_23317(), rt.p.method_23318() + 0.1D,
						rt.p.method_23321(), 8, 0.5D, 0.05D, 0.5D, 0.02D);
				rt.sound(class_3417.field_49782, 0.8F, 1.2F);
				d.fired = true;
				d.firedAt = t;
			}
			return true;
		}
	}

	/** touch a mark onto them, signature slot */
	static final class QTouch extends Move
	{
		QTouch()
		{
			super("Q Touch", 60);
			stamina = 6F;
			resourceCost = 15F;
			info = "15 Pins. A 6-tick reach (4 blocks): 0.5 dmg and a Q mark on one of their limbs - no need to be "
					+ "above them. Miss: nothing spent, 1.5 s cooldown";
		}

		@Override
		public boolean canStart(StandRuntime rt)
		{
			// Only a check: the Pins are spent at tick 6, so a whiff costs none.
			if (rt.resource < TOUCH_COST) {
				rt.deny("Needs " + (int) TOUCH_COST + " Pins");
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt)
		{
			rt.anim(9); // the hand reaches
			rt.windup(6);
			rt.sound(class_3417.field_21075, 1F, 1.4F);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t)
		{
			if (t == 6) {
				class_1309 e = BatchDUtil.findTarget(rt, 4D, 30D);
				// When no target is found or the spend fails, recover 10 and call shortCooldown
				// with 30 ticks (1.5 s per the info), then finish the move.
				if (e == null || !rt.spendResource(TOUCH_COST)) {
					rt.recover(10);
					BatchDUtil.shortCooldown(rt, Slot.SIGNATURE, 30);
					return true;
				}
				// the touch itself: a poke and a mark
				Hit h = Hit.of(rt.p, e, 0.5F).stun(4).flags(2049);
				Combat.hit(h);
				mark(rt, e);
			}
			// The move runs through tick 11. The mark itself comes from mark(), so FORM_GAP and
			// the four-mark limit still apply.
			return t < 12;
		}
	}

	/** jerk the marked limbs: they strike themselves, then puppet or get yanked in */
	static final class PullTheStrings extends Move
	{
		PullTheStrings()
		{
			super("Pull the Strings", 90);
			stamina = 6F;
			resourceCost = 20F;
			info = "20 Pins, on a marked target within 12 (one you're above first, then the most marks). The strings "
					+ "jerk every marked limb and their own hand strikes them: 1.4 dmg a mark (5.6 at 4), 8 stun. "
					+ "Above them: then they're a puppet for 8 ticks a mark (32 at most, shared seal budget) - they "
					+ "can't act and walk to the spot under you (never over a drop); it ends if you're no longer "
					+ "above them or they Resolve Burst. Not above them: the marks also yank them toward you, "
					+ "1.5 blocks a mark (4.5 at most). Nobody marked: nothing spent, 1 s cooldown";
		}

		@Override
		public boolean canStart(StandRuntime rt)
		{
			if (rt.resource < PULL_COST) {
				rt.deny("Needs " + (int) PULL_COST + " Pins");
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt)
		{
			ActionData d = ActionData.reset(rt);
			// The target is chosen at start within 12. Tick 4 accepts up to 13, so a target that
			// steps back during the windup is still held.
			d.target = bestMarked(rt, 12D, 1);
			rt.anim(11);
			rt.windup(4);
			if (d.target == null) {
				rt.deny("Nobody carries your marks");
				rt.recover(8);
				BatchDUtil.shortCooldown(rt, Slot.SPECIAL_1, 20);
				return false;
			}
			rt.sound(class_3417.field_21075, 1.2F, 0.8F);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t)
		{
			ActionData d = ActionData.of(rt);
			State s = (State) rt.st();
			if (t == 4) {
				class_1309 e = d.target;
				Marks m = e == null ? null : s.marks.get(e);
				if (m == null || !BatchDUtil.live(e) || e.method_5739(rt.p) > 13F) {
					rt.recover(8);
					return false;
				}
				// Pins are spent only after the target is confirmed.
				if (!rt.spendResource(PULL_COST)) return false;
				// Example: 3 marks give 1.4 × 3 = 4.2 damage.
				float jerk = JERK_PER_MARK * Math.min(4, m.count);
				boolean up = above(rt.p, e);
				if (up) {
					// every mark's limb strikes as the strings go taut
					Hit h = Hit.of(rt.p, e, jerk).stun(8).flags(2048);
					h.origin = e.method_19538().method_1019(e.method_5720()); // from in front of them
					Combat.hit(h);
					rt.level().method_14199(BLOOD, e.method_23317(), e.method_23318() + 1.1D, e.method_23321(),
							10, 0.3D, 0.3D, 0.3D, 0.05D);
					rt.soundAt(e.method_19538(), class_3417.field_14625, 1F, 0.8F);
					// then the puppet, within the seal budget
					int ticks = Status.of(e).sealTicks(rt.now(), Math.min(32, 8 * m.count));
					if (ticks > 0 && e.method_5805()) startPuppet(rt, e, ticks, false);
				}
				else {
					// not above: the strings yank them to you instead
					class_243 to = rt.p.method_19538().method_1020(e.method_19538());
					// The pull is the smallest of 4.5, 1.5 per mark, and the distance minus 1.5.
					// Example: 2 marks at 6 away gives 3, and 2 marks at 2 away gives 0.5.
					double pull = Math.min(Math.min(4.5D, 1.5D * m.count),
							Math.max(0D, to.method_37267() - 1.5D)); // stop 1.5 short of you
					Hit h = Hit.of(rt.p, e, jerk).stun(8).push(pull, 0.1D).dir(to)
							.flags(2048);
					// The origin is one block from the victim on the side away from the user,
					// while the push direction points to the user.
					h.origin = e.method_19538().method_1020(to.method_1029());
					Combat.hit(BatchDUtil.safe(h));
					rt.level().method_14199(BLOOD, e.method_23317(), e.method_23318() + 1.1D, e.method_23321(),
							10, 0.3D, 0.3D, 0.3D, 0.05D);
					// the strings you tugged
					class_243 a = rt.p.method_19538().method_1031(0D, 1D, 0D);
					class_243 b = e.method_19538().method_1031(0D, 0.6D, 0D);
					for (int i = 1; i < 10; i++) {
						class_243 q = a.method_35590(b, i / 10D);
						rt.level().method_14199(BLOOD_SMALL, q.field_1352, q.field_1351, q.field_1350, 1, 0D, 0D, 0D, 0D);
					}
					rt.soundAt(e.method_19538(), class_3417.field_15093, 1.2F, 0.8F);
				}
			}
			return t < 10;
		}
	}

	/** hear every enemy around through the floor, special slot 2 */
	static final class ListenBelow extends Move
	{
		ListenBelow()
		{
			super("Listen Below", 200);
			// All the work happens in start, which returns false, so the move ends at once.
			selfOnly = true;
			stamina = 4F;
			resourceCost = 10F;
			info = "10 Pins: listen through the floor - for 3 s you see every enemy within 24 through walls, each labelled BELOW YOU, LEVEL or ABOVE YOU, and your marks stop fading for now (their 8 s and 2 s clocks start again). Use it when they break sight, or to keep marks alive for the strings";
		}

		@Override
		public boolean canStart(StandRuntime rt)
		{
			if (rt.resource < LISTEN_COST) {
				rt.deny("Needs " + (int) LISTEN_COST + " Pins");
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt)
		{
			if (!rt.spendResource(LISTEN_COST)) return false;
			State s = (State) rt.st();
			int now = rt.now();
			List<class_1309> heard = new ArrayList<>();
			for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 24D)) {
				if (!BatchDUtil.enemy(rt, e)) continue;
				heard.add(e);
				double dy = e.method_23318() - rt.p.method_23318();
				// A height gap beyond 1 up or down marks a target as above or below, and anything
				// within ±1 is level.
				String where = dy < -1D ? "BELOW YOU" : dy > 1D ? "ABOVE YOU" : "LEVEL";
				Tags.showTo(rt.p, e, K_HEARD, where, 0xFFFF5A5A, 60);
				// hearing them counts as seeing them: the fade clocks restart
				Marks m = s.marks.get(e);
				if (m != null) {
					// Both fade clocks restart for marked targets heard within 24.
					m.lastSeen = now;
					m.lastAbove = now;
				}
				// credit only the marked or the ones out of sight
				if (m != null || !rt.p.method_6057(e)) StandRuntime.creditEffect(e);
			}
			// The 60-tick reveal matches the 60-tick labels, the 3 s in the info text.
			Net.reveal(rt.p, heard, 60);
			rt.anim(7);
			rt.sound(class_3417.field_28081, 1.2F, 0.8F);
			class_243 f = rt.p.method_19538();
			// 16 motes at π/8 steps form a ring of radius 2.5 at the feet.
			for (int i = 0; i < 16; i++) {
				double a = i * Math.PI / 8D;
				rt.level().method_14199(BLOOD_SMALL, f.field_1352 + Math.cos(a) * 2.5D, f.field_1351 + 0.05D,
						f.field_1350 + Math.sin(a) * 2.5D, 1, 0D, 0D, 0D, 0D);
			}
			return false;
		}
	}

	/** halve the next hit: pin a marked attacker, or spring away from anyone else */
	static final class PinDown extends Move
	{
		PinDown()
		{
			super("Pin Down", 120);
			info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved. An attacker "
					+ "within 5 who carries your marks is pinned to the floor (rooted 16 ticks); anyone else - the "
					+ "long legs spring you straight up out of reach. Whiff = 14 recovery";
		}

		@Override
		public boolean start(StandRuntime rt)
		{
			ActionData.reset(rt);
			((State) rt.st()).guardUntil = rt.now() + 10;
			rt.anim(6);
			rt.sound(class_3417.field_14760, 1F, 1.4F);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t)
		{
			ActionData d = ActionData.of(rt);
			// A window that caught nothing costs 14 recovery at tick 11.
			if (t == 11 && !d.flag) rt.recover(14); // whiffed the window
			// The move lasts through tick 10, or through tick 12 when a hit was caught.
			return t <= 10 || (d.flag && t < 13);
		}

		/**
		 * Zeroing here closes the window even if the move is interrupted.
		 */
		@Override
		public void end(StandRuntime rt, boolean interrupted)
		{
			((State) rt.st()).guardUntil = 0;
		}
	}

	/** a vault and a slow fall, mobility slot */
	static final class LongLegs extends Move
	{
		LongLegs()
		{
			super("Long Legs", 70);
			stamina = 10F;
			info = "The long legs vault you high up and forward the way you face, then you drift down slowly for 1 s "
					+ "(no fall damage) - the way to get above someone";
		}

		@Override
		public boolean start(StandRuntime rt)
		{
			class_243 f = rt.flatLook();
			// The vault gives 0.45 forward along the flattened look and 0.95 up, plus a 20-tick
			// effect on the user, and fall damage stays off for 60 ticks.
			rt.velocity(new class_243(f.field_1352 * 0.45D, 0.95D, f.field_1350 * 0.45D));
			rt.p.method_6092(new class_1293(class_1294.field_5906, 20, 0, false, false, true));
			Status.of(rt.p).noFallUntil = Math.max(Status.of(rt.p).noFallUntil, rt.now() + 60);
			rt.anim(24);
			class_243 p = rt.p.method_19538();
			rt.level().method_14199(class_2398.field_11203, p.field_1352, p.field_1351 + 0.1D, p.field_1350, 6,
					0.4D, 0.05D, 0.4D, 0.02D);
			rt.sound(class_3417.field_14760, 1.2F, 0.9F);
			// Everything happens in start, so the move ends at once.
			return false;
		}
	}

	/** Fun Fun Fun - the puppet, ultimate slot */
	static final class Marionette extends Move
	{
		Marionette()
		{
			super("Fun Fun Fun", 800);
			stamina = 10F;
			resourceCost = 60F;
			info = "60 Pins, on a target within 12 carrying 2+ of your marks. 12-tick telegraph (MARKS SWELLING "
					+ "over them); then they're your puppet for 15 ticks a mark (60 at most, shared seal budget): "
					+ "they walk to you (under you, if you're above them), and every 10 ticks their own marked hand "
					+ "strikes them (1.3 dmg, 6 at most), and the strings drop them at the end "
					+ "(2 dmg, 14 stun). 9.8 max. Resolve Burst cuts the strings. Marks are used up. Nobody "
					+ "marked within 13 at the end of the telegraph: no Pins spent, 5 s cooldown";
		}

		@Override
		public boolean canStart(StandRuntime rt)
		{
			if (rt.resource < ULT_COST) {
				rt.deny("Needs " + (int) ULT_COST + " Pins");
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt)
		{
			ActionData d = ActionData.reset(rt);
			// Needs 2+ marks within 12. The tick-12 recheck allows 13 and re-counts the marks,
			// which may have faded during the telegraph.
			d.target = bestMarked(rt, 12D, 2);
			rt.anim(7);
			rt.windup(12);
			if (d.target == null) { // nobody marked enough: nothing spent
				rt.recover(12);
				BatchDUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
				rt.deny("Nobody carries two of your marks");
				return false;
			}
			Tags.show(d.target, K_SWELL, "MARKS SWELLING", 0xFFFF5A5A, 14);
			BatchDUtil.cue(d.target, 905, 12D, 1, 0D, rt.p.method_5628());
			rt.sound(class_3417.field_21074, 1.4F, 0.5F);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t)
		{
			ActionData d = ActionData.of(rt);
			State s = (State) rt.st();
			class_1309 e = d.target;
			// During the 12-tick telegraph the target pulses BLOOD every other tick.
			if (t < 12) {
				if (e != null && e.method_5805() && t % 2 == 0)
					rt.level().method_14199(BLOOD, e.method_23317(), e.method_23318() + 0.6D, e.method_23321(),
							4, 0.3D, 0.5D, 0.3D, 0.01D);
				return true;
			}
			if (t == 12) {
				if (e != null) Tags.clear(e, K_SWELL);
				Marks m = e == null ? null : s.marks.get(e);
				if (m == null || m.count < 2 || !BatchDUtil.live(e) || e.method_5739(rt.p) > 13F) {
					// the marks are gone before the puppet went in - no Pins spent
					if (e != null) BatchDUtil.cue(e, 905, 0D, 0, 0D, rt.p.method_5628());
					rt.deny("Their marks are gone");
					rt.recover(12);
					BatchDUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
					return false;
				}
				// Asks for 15 ticks per mark up to 60, so 2 marks give 30 and 4 give 60. The
				// shared seal budget may cut this down.
				int ticks = Status.of(e).sealTicks(rt.now(), Math.min(60, 15 * m.count));
				if (ticks <= 0) { // their seal budget is spent
					BatchDUtil.cue(e, 905, 0D, 0, 0D, rt.p.method_5628());
					rt.deny("They can't be held again yet");
					rt.recover(12);
					BatchDUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
					return false;
				}
				// Pins are spent only after every check passes. The marks are then cleared, which
				// lifts their slow, before the puppet starts.
				if (!rt.spendResource(ULT_COST)) return false;
				clearMarks(rt, e, null); // the marks are used up
				startPuppet(rt, e, ticks, true);
				rt.anim(11);
				rt.sound(class_3417.field_21070, 1.4F, 0.6F);
			}
			// The move ends after tick 15, while the puppet goes on through puppetTick.
			return t < 16;
		}

		@Override
		public void end(StandRuntime rt, boolean interrupted)
		{
			ActionData d = ActionData.of(rt);
			// Only interrupted runs clean up here. They drop the telegraph label and reset the cue
			// unless the puppet has already started.
			if (d.target != null && interrupted) {
				Tags.clear(d.target, K_SWELL);
				// if the puppet came in anyway, the strings own the cue now
				if (puppeting(rt, d.target))
					return;
				BatchDUtil.cue(d.target, 905, 0D, 0, 0D, rt.p.method_5628());
			}
		}
	}
}
