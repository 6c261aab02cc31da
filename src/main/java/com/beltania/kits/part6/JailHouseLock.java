/*
 * A combat kit that jails foes so each can hold only a few "memories", and makes a held move
 * locked for a while once it is pushed out. Each stand runtime gets one State from newState: a
 * per-target Jail map, the pending cell doors and the display bars. Moves and hit hooks call
 * jail() to open or extend a jail and intrude() to push text entries in, and trim() seals the
 * oldest move over capacity. The kit's tick expires jails and turns the foe's own move use, read
 * from its runtime, into entries through remember(). It also arms and triggers cell doors, and the
 * NPC playbook steers all of this for computer-run users.
 */
package com.beltania.kits.part6;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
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
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * Control / memory denial. Lock people up so they can hold only THREE moves in their head, then cram memories in from outside; every new one pushes their oldest move out and it is forgotten for a moment.
 */
public class JailHouseLock extends StandKit {
	// Tag keys shown above affected entities.
	static final String K_MEM = "jhl_mem", K_FORGOT = "jhl_forgot", K_CALL = "jhl_call", K_RES = "jhl_res";
	/** slots whose use by a jailed foe takes up a memory */
	static final Slot[] REMEMBERED = { Slot.HEAVY, Slot.SIGNATURE, Slot.SPECIAL_1, Slot.SPECIAL_2, Slot.DEFENSIVE, Slot.MOBILITY, Slot.ULTIMATE };
	/**
	 * FORGET_TICKS is the seal length asked of BatchEUtil.seal when a move is pushed out;
	 * JAIL_TICKS is the jail length that Jail House Lock and Maximum Security pass to jail().
	 */
	static final int FORGET_TICKS = 70, JAIL_TICKS = 200;
	static final float LOCK_COST = 20, LIGHTS_OUT_DMG = 3;
	static final float JAILED_HARDER = 0.45f, JAILED_SOFTER = 0.30f;

	/** per-target jail: held memories, capacity and the seals on forgotten moves */
	static final class Jail {
		/**
		 * until is the tick the jail ends; keep is the capacity, which trim() enforces on mem.
		 */
		int until, keep = 3;
		/**
		 * -1 until jail() copies the foe's actionStart, so any real action start reads as a
		 * change.
		 */
		int lastActionStart = -1;
		final Deque<String> mem = new ArrayDeque<>(); // "S:SLOT" foe move / "!TEXT" intrusion, oldest first
		/**
		 * Snapshot of the foe's cooldownUntil per slot ordinal; tick compares against it to tell a
		 * freshly pushed cooldown from one already running.
		 */
		final int[] lastCd = new int[Slot.VALUES.length];
		/**
		 * Seals placed by trim(), handed back to BatchEUtil.unseal only in onRemove.
		 */
		final List<BatchEUtil.Seal> seals = new ArrayList<>();
		String forgot = "";
		int forgotUntil;
	}

	/**
	 * A cell door: c is its floor position, armAt the tick it starts catching foes, until the tick
	 * it is dropped.
	 */
	static final class Cell { class_243 c; int armAt, until; }
	static final class State {
		/**
		 * Keyed by the entity itself; entries stay after expiry until tick() or onRemove prunes
		 * them, so callers check until rather than mere presence.
		 */
		final Map<class_1309, Jail> jails = new HashMap<>();
		final List<Cell> cells = new ArrayList<>();
		final List<class_8113> bars = new ArrayList<>();
		/**
		 * barsUntil is when tick removes the display bars; touchUntil closes the Lost and Found
		 * window and is zeroed once a hit uses it.
		 */
		int barsUntil, touchUntil;
	}

	public JailHouseLock() {
		super("jail_house_lock", "Jail House Lock");
		rig = RigFamily.HUMANOID; modelScale = 0.95f; palette = new int[]{0x5C6470, 0x1E2228, 0xE8B23A, 0xBFE4FF};
		resourceName = "Custody"; resourceColor = 0xFFE8B23A;
		// The Jail House Lock price is built from LOCK_COST so the text follows the constant; the
		// other prices are literals that must be kept in step with the moves by hand.
		resourceHow = "Custody fills when the jailed forget a move (+5), when you force a memory into them (+4) and from your jabs (+3). Jail House Lock costs " + (int) LOCK_COST + ", Cell Door 15, Roll Call 15, Maximum Security 60.";
		role = "Control / memory denial"; canonStats = "------"; user = "Miu Miu"; part = 6; extraName = "jailed";
		plan = "Lock people up so they can hold only three moves in their head, then cram memories in from outside - every new one pushes their oldest move out and it's forgotten for a moment.";

		set(Slot.JAB, new ChainJab("Night Stick", 3, 5,
			Strike.of(1.5f).reach(3).stun(6).push(0.30).sound(class_3417.field_14999, 1.3f),
			Strike.of(1.7f).reach(3).stun(7).push(0.30).sound(class_3417.field_14999, 1.1f),
			Strike.of(2.2f).reach(3).stun(10).push(0.8).sound(class_3417.field_14840, 0.9f))
			.info("3 baton blows, 3 blocks: 1.5 + 1.7 + 2.2 dmg, +3 Custody each. On someone jailed, the third blow is THE BLOW: it takes up one of their memories"));
		set(Slot.HEAVY, new BookingBlow());
		set(Slot.SIGNATURE, new LockUp());
		set(Slot.SPECIAL_1, new CellDoor());
		set(Slot.SPECIAL_2, new RollCall());
		set(Slot.DEFENSIVE, new LostAndFound());
		set(Slot.MOBILITY, new Patrol());
		set(Slot.ULTIMATE, new MaximumSecurity());
	}

	/**
	 * Every static helper below casts rt.st() to this State, so it must stay the only state type
	 * this kit returns.
	 */
	@Override public Object newState() { return new State(); }

	// ---------------------------------------------------------------- model
	public static boolean remembers(StandRuntime rt, class_1309 e, String text) {
		// True only for an active jail holding the given text as an intrusion, stored with a "!"
		// prefix.
		Jail j = ((State) rt.st()).jails.get(e);
		return j != null && rt.now() < j.until && j.mem.contains("!" + text);
	}

	static boolean jailed(StandRuntime rt, class_1309 e) {
		Jail j = ((State) rt.st()).jails.get(e); return j != null && rt.now() < j.until; }
	static String moveName(class_1309 e, Slot s) {
		// The name comes from the foe's own kit when it has a stand runtime; otherwise the enum
		// name is used, and names over 14 characters are cut and trimmed.
		StandRuntime ort = BatchEUtil.runtime(e);
		com.beltania.stand.Move m = ort == null ? null : ort.kit.move(s);
		String n = m == null ? s.name() : m.name.toUpperCase(Locale.ROOT);
		return n.length() > 14 ? n.substring(0, 14).trim() : n;
	}
	static String entryText(class_1309 e, String k) {
		// "S:" entries map back to a Slot by name, and an unknown name shows "?"; any other entry
		// is an intrusion whose text follows its one-character prefix.
		if (k.startsWith("S:")) {
			try { return moveName(e, Slot.valueOf(k.substring(2))); } catch (IllegalArgumentException ex) { return "?"; }
		}
		return k.substring(1);
	}

	static void jail(StandRuntime rt, class_1309 e, int ticks, int keep) {
		State s = (State) rt.st();
		Jail j = s.jails.get(e);
		// A jail is fresh when none exists or the old one has run out, so re-jailing an expired
		// target resets capacity and snapshots.
		boolean fresh = j == null || rt.now() >= j.until;
		if (j == null) { j = new Jail(); s.jails.put(e, j); }
		// Taking the max means a shorter re-jail never cuts an active one short.
		j.until = Math.max(j.until, rt.now() + ticks);
		// An active jail only ever tightens its capacity
		if (fresh || keep < j.keep) j.keep = keep;
		// Snapshot the target's action and cooldowns so later move uses are detected from changes
		StandRuntime ort = BatchEUtil.runtime(e);
		// The snapshot is taken only on a fresh jail, so extending an active jail keeps the old
		// comparison points and does not replay past uses as new ones.
		if (fresh && ort != null) { j.lastActionStart = ort.actionStart;
			System.arraycopy(ort.cooldownUntil, 0, j.lastCd, 0, j.lastCd.length); }
		// Trimming here matters when the capacity just tightened: 3 held entries with keep 2 push
		// the oldest out at once.
		trim(rt, e, j);
		BatchEUtil.cueTo(e, 642, j.until - rt.now(), j.keep, 0, rt.p.method_5628());
		label(rt, e, j);
		rt.soundAt(e.method_19538(), class_3417.field_14819, 1, 0.8f);
		rt.level().method_14199(class_2398.field_11205, e.method_23317(), e.method_23318() + 1, e.method_23321(), 12, 0.4, 0.6, 0.4, 0.05);
	}

	/** a move used by a jailed foe takes up a memory slot */
	static void remember(StandRuntime rt, class_1309 e, Jail j, Slot slot) {
		// Removing the key first moves a repeated move to the newest end instead of storing it
		// twice, so using the same move again never forces anything out.
		String key = "S:" + slot.name();
		j.mem.remove(key); j.mem.addLast(key); trim(rt, e, j); label(rt, e, j);
	}

	/** forces a foreign memory into a jailed target (+4 Custody) */
	static void intrude(StandRuntime rt, class_1309 e, String text) {
		Jail j = ((State) rt.st()).jails.get(e);
		// Intrusions need an active jail; on a free or expired target this call does nothing and
		// grants no Custody.
		if (j == null || rt.now() >= j.until) return;
		j.mem.addLast("!" + text); rt.addResource(4);
		trim(rt, e, j); label(rt, e, j);
	}

	/** over capacity -> oldest move forgotten (sealed), oldest intrusion fades */
	static void trim(StandRuntime rt, class_1309 e, Jail j) {
		// Entries leave oldest first until the size fits; intrusions just fade, while a move is
		// sealed through the foe's runtime. Example: keep 3 with [S:HEAVY, S:SPECIAL_1, !THE BLOW]
		// plus an intrusion pushes S:HEAVY out, sealing it for FORGET_TICKS and giving +5 Custody.
		while (j.mem.size() > j.keep) {
			String out = j.mem.removeFirst();
			if (!out.startsWith("S:")) continue;
			Slot slot;
			try { slot = Slot.valueOf(out.substring(2)); } catch (IllegalArgumentException ex) { continue; }
			StandRuntime ort = BatchEUtil.runtime(e);
			// The tag, sound and Custody follow only when seal reports a positive duration.
			int t = BatchEUtil.seal(ort, slot, FORGET_TICKS, j.seals);
			if (t > 0) {
				// Copying the cooldown the seal just set keeps tick from reading that push as the
				// foe using the move.
				j.lastCd[slot.ordinal()] = ort.cooldownUntil[slot.ordinal()];
				j.forgot = moveName(e, slot);
				j.forgotUntil = rt.now() + t;
				rt.addResource(5);
				Tags.show(e, K_FORGOT, "FORGOT: " + j.forgot + " " + BatchEUtil.secs(t), 0xFFFF5A5A, Math.min(t, 15));
				rt.soundAt(e.method_19538(), class_3417.field_24065, 0.8f, 0.6f);
			}
		}
	}

	static void label(StandRuntime rt, class_1309 e, Jail j) {
		StringBuilder b = new StringBuilder();
		b.append(j.keep).append(" MEMORIES: ");
		int n = 0;
		// Held entries are listed oldest first, then each free place shows "-"; keep 3 with one
		// entry gives "3 MEMORIES: NAME / - / -" followed by the time left.
		for (String m : j.mem) b.append(n++ > 0 ? " / " : "").append(entryText(e, m));
		for (int i = n; i < j.keep; i++) b.append(i > 0 ? " / " : "").append("-");
		b.append(" ").append(BatchEUtil.secs(j.until - rt.now()));
		Tags.show(e, K_MEM, b.toString(), 0xFF7CC8FF, 15);
	}

	static void release(StandRuntime rt, class_1309 e, Jail j, boolean cue) {
		// Removes the memory and roll-call tags; the forgotten and result tags are left to time
		// out on their own.
		Tags.clear(e, K_MEM); Tags.clear(e, K_CALL);
		if (cue) BatchEUtil.cueTo(e, 643, 0, 0, 0, rt.p.method_5628());
	}

	@Override public int extra(StandRuntime rt) {
		int n = 0, now = rt.now();
		// Counts only jails still running, since expired entries may stay in the map until the
		// next tick prunes them.
		for (Jail j : ((State) rt.st()).jails.values()) if (now < j.until) n++;
		return n;
	}

	// --------------------------------------------------------- universal wire
	@Override public void onDealtHit(StandRuntime rt, Hit hit) {
		// Hits carrying either of these flags are ignored, so only the kit's own ordinary strikes
		// add Custody.
		if (hit.has(4096) || hit.has(64)) return;
		if (rt.actionSlot == Slot.JAB && rt.action instanceof ChainJab) {
			rt.addResource(3);
			// A count of 2 is taken as the third blow of the chain, as the jab's info describes,
			// and only a blow that was not blocked on a jailed target takes a memory.
			if (ActionData.of(rt).count == 2 && hit.target != null
				&& jailed(rt, hit.target) && !hit.blocked) intrude(rt, hit.target, "THE BLOW");
		}
	}

	@Override public boolean onOutgoing(StandRuntime rt, Hit hit) {
		// Damage dealt to a jailed target is raised by 45 percent.
		if (hit.target != null && !hit.has(4096) && jailed(rt, hit.target)) hit.damage *= 1.45f;
		return false;
	}

	@Override public boolean onIncoming(StandRuntime rt, Hit hit) {
		State s = (State) rt.st();
		// Hits from a jailed attacker are cut by 30 percent; a hit whose attacker is this user is
		// left out.
		if (hit.attacker != null && hit.attacker != rt.p && !hit.has(4096)
			&& jailed(rt, hit.attacker)) hit.damage *= 0.7f;
		// Lost and Found: the first qualifying hit inside the window
		if (rt.action instanceof LostAndFound && rt.now() < s.touchUntil
			&& !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
			// Zeroing touchUntil spends the window on this one hit, and setting the flag lets
			// LostAndFound.tick end the move early without recovery.
			s.touchUntil = 0; ActionData.of(rt).flag = true;
			hit.damage *= 0.5f; hit.stun = Math.min(hit.stun, 6);
			class_1309 a = hit.attacker;
			// Only a hostile attacker within 4.5 blocks is jailed for 80 ticks or, if already
			// jailed, given an intrusion; the halved damage and capped stun apply even without
			// one.
			if (a != null && a != rt.p && a.method_5739(rt.p) < 4.5
				&& BatchEUtil.foe(rt.p, a)) {
				if (jailed(rt, a)) intrude(rt, a, "WHAT HIT ME?");
				else jail(rt, a, 80, 3);
				Tags.show(a, K_RES, "WHAT WAS I DOING?", 0xFF7CC8FF, 20);
			}
			rt.sound(class_3417.field_15131, 1.2f, 0.7f);
		}
		return false;
	}

	// ---------------------------------------------------------------- tick
	static final class_2390 BARS = new class_2390(new Vector3f(0.55f, 0.57f, 0.60f), 0.7f);

	/** particle bars around a jailed target, plus a marker while a move is forgotten */
	static void cageLook(class_3218 level, class_1309 e, boolean forgot) {
		// Bars sit at 0.75 of the entity's width plus 0.15, turned 45 degrees from its yaw, four
		// around at right angles with three particles each at 0.2, 0.2 + 0.35h and 0.2 + 0.7h.
		double r = e.method_17681() * 0.75 + 0.15, h = e.method_17682();
		float yaw = e.method_36454() * 0.017453292f + 0.7853982f;
		for (int b = 0; b < 4; b++) {
			double a = yaw + b * Math.PI / 2, x = e.method_23317() + Math.cos(a) * r, z = e.method_23321() + Math.sin(a) * r;
			for (int k = 0; k < 3; k++) level.method_14199(BARS, x, e.method_23318() + 0.2 + k * h * 0.35, z, 1, 0, 0, 0, 0);
		}
		if (forgot) level.method_14199(class_2398.field_11203, e.method_23317(), e.method_23318() + h + 0.35, e.method_23321(), 2, 0.15, 0.05, 0.15, 0.005);
	}

	@Override public void tick(StandRuntime rt) {
		State s = (State) rt.st(); int now = rt.now();
		class_3218 level = rt.level();
		// Jails: expire, and turn the target's move uses into memories
		for (Map.Entry<class_1309, Jail> en : new ArrayList<>(s.jails.entrySet())) {
			// Skips any entry no longer mapped to this same Jail object.
			if (s.jails.get(en.getKey()) != en.getValue()) continue;
			class_1309 e = en.getKey(); Jail j = en.getValue();
			// Dead, removed or other-dimension targets are dropped silently, with no release cue
			// or "MEMORY BACK" tag.
			if (!e.method_5805() || e.method_31481() || e.method_37908() != rt.p.method_37908()) { release(rt, e, j, false); s.jails.remove(en.getKey()); continue; }
			if (now >= j.until) { release(rt, e, j, true); Tags.show(e, K_RES, "MEMORY BACK", 0xFF7CFF7C, 20); s.jails.remove(en.getKey()); continue; }
			StandRuntime ort = BatchEUtil.runtime(e);
			if (ort != null) {
				// A changed action start marks a newly started move
				Slot started = null;
				// Only a change in actionStart counts as a new move, so an action that runs for
				// many ticks is recorded once.
				if (ort.action != null && ort.actionStart != j.lastActionStart) { j.lastActionStart = ort.actionStart; started = ort.actionSlot; }
				for (Slot sl : REMEMBERED) {
					int i = sl.ordinal(); Move m = ort.kit.move(sl);
					// A move counts as used when it just started or its cooldown was freshly pushed
					boolean used = sl == started;
					// A cooldown counts as used only when it rose and is almost whole. With
					// cooldown 80 at tick 1000, a jump to 1080 leaves 80 ≥ 79 and counts, while a
					// short 20-tick cooldown does not.
					if (m != null && m.cooldown > 0 && ort.cooldownUntil[i] > j.lastCd[i]
						&& ort.cooldownUntil[i] - now >= m.cooldown - 1) used = true;
					// The snapshot is updated every tick whether or not a use was found, so each
					// push is seen once.
					j.lastCd[i] = ort.cooldownUntil[i];
					// Both tests feed one boolean, so a move that starts and sets its cooldown in
					// the same tick is remembered once.
					if (used && m != null) remember(rt, e, j, sl);
				}
			}
			// Labels, the forgot tag and the cage are refreshed every 10 ticks rather than every
			// tick.
			if (now % 10 == 0) {
				label(rt, e, j);
				if (now < j.forgotUntil) Tags.show(e, K_FORGOT, "FORGOT: " + j.forgot + " " + BatchEUtil.secs(j.forgotUntil - now), 0xFFFF5A5A, 15);
				cageLook(level, e, now < j.forgotUntil);
			}
		}
		// CELL DOORS: arm, then whoever walks in pays
		for (Cell c : new ArrayList<>(s.cells)) {
			if (!s.cells.contains(c)) continue;
			if (now >= c.until) { s.cells.remove(c); continue; }
			if (now < c.armAt) {
				if (now % 3 == 0) cellFx(level, c.c, 6);
				// The arming sound plays on the tick just before the door goes live.
				if (now == c.armAt - 1) rt.soundAt(c.c, class_3417.field_15082, 0.8f, 0.8f);
				continue;
			}
			if (now % 15 == 0) cellFx(level, c.c, 1);
			// Catch sphere of radius 1.3 centred 0.6 above the door position; the first foe inside
			// triggers it.
			for (class_1309 e : Hitbox.sphere(level, rt.p, c.c.method_1031(0, 0.6, 0), 1.3)) {
				if (!BatchEUtil.foe(rt.p, e)) continue;
				Hit h = Hit.of(rt.p, e, 1.5f).slot(Slot.SPECIAL_1).stun(8).flags(32);
				h.origin = c.c;
				Combat.hit(h);
				if (jailed(rt, e)) intrude(rt, e, "THE CELL");
				else jail(rt, e, 120, 3);
				Tags.show(e, K_RES, "CELL DOOR", 0xFFFFC94A, 20);
				showBars(rt, s, e.method_19538(), 1.2, 8, 30);
				rt.soundAt(c.c, class_3417.field_14819, 1.4f, 0.6f);
				// Each door catches only one foe; the break also stops the loop over a door that
				// was just removed.
				s.cells.remove(c); break;
			}
		}
		// Display bars from showBars are cleared once their time has passed.
		if (!s.bars.isEmpty() && now >= s.barsUntil) SceneDressing.remove(s.bars);
	}

	static void cellFx(class_3218 level, class_243 c, int n) {
		for (int i = 0; i < n; i++) {
			// Particles are spread around a circle of radius 1 at random angles, at heights 0.2 to
			// 1.6 above the point.
			double a = level.field_9229.method_43058() * Math.PI * 2;
			level.method_14199(class_2398.field_11205, c.field_1352 + Math.cos(a) * 1, c.field_1351 + 0.2 + level.field_9229.method_43058() * 1.4, c.field_1350 + Math.sin(a) * 1, 1, 0, 0, 0, 0);
		}
	}

	/** a ring of display blocks around a position (display entities, no real blocks) */
	static void showBars(StandRuntime rt, State s, class_243 c, double r, int n, int ticks) {
		// A new ring replaces any ring already standing, so one set of bars exists at a time.
		SceneDressing.remove(s.bars);
		class_3218 level = rt.level();
		for (int i = 0; i < n; i++) {
			// n blocks at equal angles, each dropped to the floor and turned to face along the
			// ring. Maximum Security uses 28 at radius 12 for WINDUP + 30 = 44 ticks.
			double a = i * Math.PI * 2 / n;
			class_243 at = BatchEUtil.floor(level, c.method_1031(Math.cos(a) * r, 0.5, Math.sin(a) * r));
			class_8113 d = SceneDressing.block(level, class_2246.field_10576.method_9564(),
				at.method_1031(-0.5, 0, -0.5), 1, 2, 1, (float) -Math.toDegrees(a) + 90);
			if (d != null) s.bars.add(d);
		}
		s.barsUntil = rt.now() + ticks;
	}

	// ----------------------------------------------------------------- end
	@Override public void onRemove(StandRuntime rt) {
		State s = (State) rt.st();
		for (Map.Entry<class_1309, Jail> en : s.jails.entrySet()) {
			release(rt, en.getKey(), en.getValue(), true);
			// Seals are released here, so forgotten moves return when the kit is removed instead
			// of waiting out FORGET_TICKS.
			BatchEUtil.unseal(en.getValue().seals); Tags.clear(en.getKey(), K_FORGOT); Tags.clear(en.getKey(), K_RES); }
		s.jails.clear(); s.cells.clear();
		SceneDressing.remove(s.bars);
	}

	// ============================================================ moves
	/** heavy blow; on a jailed target it takes a memory */
	static final class BookingBlow extends Move {
		BookingBlow() {
			super("Booking Blow", 80);
			stamina = 10;
			info = "7-tick windup, 3 reach: 4.6 dmg, 12 stun. On someone jailed, the blow takes up one of their memories. Whiff = 12 recovery";
		}
		/**
		 * The strike happens on tick 7 of the move, and the action lasts until tick 14.
		 */
		@Override public boolean start(StandRuntime rt) { rt.anim(3); rt.windup(7); return true; }
		@Override public boolean tick(StandRuntime rt, int t) {
			if (t == 7) {
				rt.anim(4);
				List<class_1309> hit = Strike.of(4.6f).reach(3).radius(0.7).stun(12).push(0.8).single()
					.sound(class_3417.field_14833, 1.6f).hit(rt);
				// Only jailed targets struck by the blow get the intrusion; free targets just take
				// the damage.
				for (class_1309 e : hit) if (jailed(rt, e)) intrude(rt, e, "THE BLOW");
				// Recovery applies only when nothing was struck.
				if (hit.isEmpty()) rt.recover(12);
			}
			return t < 14;
		}
	}

	/** aimed line: the first foe along it is jailed */
	static final class LockUp extends Move {
		static final int WINDUP = 6;
		LockUp() {
			super("Jail House Lock", 180);
			resourceCost = LOCK_COST; stamina = 8;
			// The text's numbers assume 20 ticks per second: 200 ticks gives 10 s and 70 ticks
			// gives 3.5 s.
			info = "20 Custody, 6-tick windup (a key-line shows where it goes): the first body along your aim within 12 blocks takes 1 dmg and is JAILED 10 s - they keep only 3 memories, your blows on them land 45% harder and theirs on you 30% softer. Every move they use is one; a 4th pushes the oldest out and that move is forgotten (locked) for 3.5 s. Miss: cooldown 4 s, half refunded";
		}
		@Override public boolean canStart(StandRuntime rt) {
			// The refusal has to happen here, because start spends the Custody and a failed spend
			// would only return false.
			if (rt.resource < LOCK_COST) { BatchEUtil.refuse(rt, Slot.SIGNATURE, "Needs " + (int) LOCK_COST + " Custody", 10); return false; }
			return true;
		}
		@Override public boolean start(StandRuntime rt) {
			if (!rt.spendResource(LOCK_COST)) return false;
			rt.anim(11); rt.windup(WINDUP);
			rt.sound(class_3417.field_15082, 1, 1.3f);
			return true;
		}
		@Override public boolean tick(StandRuntime rt, int t) {
			class_243 from = rt.p.method_33571(), dir = rt.look();
			if (t < WINDUP) {
				// Every other windup tick draws the aim line as particles at 2, 4 to 12 blocks
				// along the look, 0.2 below eye height.
				if (t % 2 == 0) for (int i = 2; i <= 12; i += 2) {
					class_243 p = from.method_1019(dir.method_1021(i)).method_1031(0, -0.2, 0);
					rt.level().method_14199(class_2398.field_29644, p.field_1352, p.field_1351, p.field_1350, 1, 0.02, 0.02, 0.02, 0);
				}
				return true;
			}
			if (t == WINDUP) {
				class_1309 e = null;
				// Capsule of length 12 and radius 0.8 from the eyes; the first foe returned is
				// taken, and non-foes do not block it.
				for (class_1309 c : Hitbox.capsule(rt.level(), rt.p, from, dir, 12, 0.8))
					if (BatchEUtil.foe(rt.p, c)) { e = c; break; }
				if (e == null) {
					// A miss refunds half of LOCK_COST (10 Custody) and sets an 80-tick short
					// cooldown.
					rt.addResource(LOCK_COST / 2); BatchEUtil.shortCooldown(rt, Slot.SIGNATURE, 80); rt.recover(8);
					rt.sound(class_3417.field_15131, 0.8f, 1.6f);
					return false;
				}
				Hit h = Hit.of(rt.p, e, 1).stun(4).flags(2);
				h.origin = rt.p.method_19538();
				Combat.hit(h);
				// The intrusion goes in before re-jailing because intrude() needs an active jail;
				// jail() then extends the time, while keep 3 cannot loosen a tighter capacity.
				if (jailed(rt, e)) intrude(rt, e, "THE KEY");
				JailHouseLock.jail(rt, e, JAIL_TICKS, 3);
				Tags.show(e, K_RES, "JAILED: ONLY 3 MEMORIES", 0xFF7CC8FF, 30);
			}
			return t < 10;
		}
	}

	/** ground trap; entry jails (or feeds an intrusion) */
	static final class CellDoor extends Move {
		CellDoor() {
			super("Cell Door", 140);
			resourceCost = 15; stamina = 6;
			info = "15 Custody: set a cell door on the floor you aim at (8 blocks, not under anyone). Its bars glint as it arms (0.6 s); it lasts 15 s. Whoever walks in: 1.5 dmg, 8 stun, JAILED 6 s (or the cell takes a memory if they already are). Up to 2 doors";
		}
		@Override public boolean canStart(StandRuntime rt) {
			if (rt.resource < 15) { BatchEUtil.refuse(rt, Slot.SPECIAL_1, "Needs 15 Custody", 10); return false; }
			return true;
		}
		@Override public boolean start(StandRuntime rt) {
			class_243 at = BatchEUtil.aimFloor(rt, 8, 4);
			rt.anim(7);
			// The door is refused when a foe is within 1.5 blocks of the aimed spot, and the short
			// cooldown is set before any Custody is spent.
			if (BatchEUtil.foeOn(rt, at, 1.5)) { rt.deny("Can't set it under someone"); BatchEUtil.shortCooldown(rt, Slot.SPECIAL_1, 10); return false; }
			if (!rt.spendResource(15)) return false;
			State s = (State) rt.st();
			// A third door removes the oldest, keeping at most two.
			if (s.cells.size() >= 2) s.cells.remove(0);
			// The door arms 12 ticks after it is set and lasts 300 ticks after arming.
			Cell c = new Cell(); c.c = at; c.armAt = rt.now() + 12; c.until = rt.now() + 12 + 300;
			s.cells.add(c);
			rt.soundAt(at, class_3417.field_14567, 0.9f, 0.9f);
			return false;
		}
	}

	/** everyone jailed within 16 takes two memories and a blow in the dark */
	static final class RollCall extends Move {
		static final int WINDUP = 8;
		RollCall() {
			super("Roll Call", 140);
			resourceCost = 15; stamina = 6;
			info = "15 Custody. Everyone jailed within 16 gets an 8-tick warning, then ROLL CALL and LIGHTS OUT take two of their memories (their two oldest moves are forgotten), a blow in the dark lands (3 dmg, 8 stun) and you see their cooldowns for 4 s. Nobody jailed: short cooldown";
		}
		@Override public boolean canStart(StandRuntime rt) {
			if (rt.resource < 15) { BatchEUtil.refuse(rt, Slot.SPECIAL_2, "Needs 15 Custody", 10); return false; }
			return true;
		}
		@Override public boolean start(StandRuntime rt) {
			State s = (State) rt.st();
			List<class_1309> marks = new ArrayList<>();
			// Targets are fixed at start to the foes jailed within 16 blocks; nobody is added or
			// dropped during the windup.
			for (class_1309 e : s.jails.keySet())
				if (jailed(rt, e) && e.method_5739(rt.p) <= 16) marks.add(e);
			rt.anim(11);
			if (marks.isEmpty()) { rt.deny("Nobody is jailed"); BatchEUtil.shortCooldown(rt, Slot.SPECIAL_2, 20); rt.recover(6); return false; }
			ActionData.reset(rt).obj = marks;
			rt.windup(WINDUP);
			rt.sound(class_3417.field_17265, 1, 1.2f);
			return true;
		}
		@SuppressWarnings("unchecked") @Override public boolean tick(StandRuntime rt, int t) {
			List<class_1309> marks = (List<class_1309>) ActionData.of(rt).obj;
			if (marks == null) return false;
			if (t < WINDUP) {
				if (t % 3 == 1) for (class_1309 e : marks) Tags.show(e, K_CALL, "ROLL CALL " + BatchEUtil.secs(WINDUP - t), 0xFFFFC94A, 6);
				return true;
			}
			if (t == WINDUP) {
				// The Custody is spent only when the windup finishes, so an interrupted Roll Call
				// costs nothing.
				if (!rt.spendResource(15)) return false;
				for (class_1309 e : marks) {
					Tags.clear(e, K_CALL);
					if (!e.method_5805()) continue;
					// Two intrusions push the two oldest entries out: moves among them are sealed,
					// and an older intrusion only fades.
					intrude(rt, e, "ROLL CALL"); intrude(rt, e, "LIGHTS OUT");
					BatchEUtil.intel(rt, e, 80);
					Hit h = Hit.of(rt.p, e, LIGHTS_OUT_DMG).stun(8).flags(128);
					h.origin = e.method_19538();
					Combat.hit(h);
				}
				rt.sound(class_3417.field_17265, 1.4f, 0.8f);
			}
			return t < WINDUP + 4;
		}
		@Override public void end(StandRuntime rt, boolean interrupted) {
			Object o = ActionData.of(rt).obj;
			// Clears the warning tags on every end, so an interrupted windup does not leave them
			// showing.
			if (o instanceof List<?> l) for (Object e : l) if (e instanceof class_1309 le) Tags.clear(le, K_CALL);
		}
	}

	/** 10-tick window: the next hit is halved and its attacker jailed (or loses a memory if already jailed) */
	static final class LostAndFound extends Move {
		LostAndFound() {
			super("Lost and Found", 120);
			info = "10-tick window: the next hit (not binds/ultimates) deals half and little stun; an attacker within 4.5 is JAILED 4 s (if already jailed, the hit takes a memory). Whiff = 14 recovery";
		}
		@Override public boolean start(StandRuntime rt) {
			// The hit window lasts 10 ticks from start, and onIncoming uses touchUntil to spend
			// it.
			ActionData.reset(rt); ((State) rt.st()).touchUntil = rt.now() + 10;
			rt.anim(6);
			rt.sound(class_3417.field_15082, 0.8f, 1.2f);
			return true;
		}
		@Override public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			// Recovery of 14 only when the window passed with no qualifying hit.
			if (t == 11 && !d.flag) rt.recover(14);
			return t <= 10 && !d.flag;
		}
		/**
		 * Zeroing touchUntil makes sure the window cannot outlive the move.
		 */
		@Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).touchUntil = 0; }
	}

	/** short dash along the look direction */
	static final class Patrol extends Move {
		Patrol() {
			super("Patrol Step", 60);
			stamina = 10;
			info = "Dash 5 blocks the way you look";
		}
		@Override public boolean start(StandRuntime rt) {
			rt.motion(1, class_243.field_1353, 0.85, 6);
			rt.anim(20);
			rt.sound(class_3417.field_24064, 1, 1);
			return true;
		}
		@Override public boolean tick(StandRuntime rt, int t) { return t < 6; }
	}

	/** rooted windup, then every visible foe within 12 is jailed with only 2 memories (this move already one of them) */
	static final class MaximumSecurity extends Move {
		static final int WINDUP = 14;
		MaximumSecurity() {
			super("Maximum Security", 800);
			resourceCost = 60;
			info = "60 Custody, 14-tick windup (you stand still; everyone within 12 is warned and bars rise around you): everyone within 12 you can see takes 2 dmg and is JAILED 10 s with only 2 memories - and MAXIMUM SECURITY is already one of them";
		}
		@Override public boolean canStart(StandRuntime rt) {
			if (rt.resource < 60) { BatchEUtil.refuse(rt, Slot.ULTIMATE, "Needs 60 Custody", 20); return false; }
			return true;
		}
		@Override public boolean start(StandRuntime rt) {
			rt.anim(7); rt.windup(WINDUP);
			// The root is set again every tick and cleared in end.
			rt.status().kitRoot = true;
			rt.sound(class_3417.field_17265, 1.5f, 0.5f);
			showBars(rt, (State) rt.st(), rt.p.method_19538(), 12, 28, WINDUP + 30);
			return true;
		}
		@Override public boolean tick(StandRuntime rt, int t) {
			rt.status().kitRoot = true;
			class_243 c = rt.p.method_19538();
			if (t < WINDUP) {
				// Every 4 ticks, foes within 12 are warned, and each warning sound rises in pitch
				// by 0.03 per tick.
				if (t % 4 == 0) {
					for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, 12))
						if (BatchEUtil.foe(rt.p, e)) Tags.show(e, K_CALL, "LOCKDOWN " + BatchEUtil.secs(WINDUP - t) + " - GET OUT OR BREAK SIGHT", 0xFF7CC8FF, 6);
					rt.sound(class_3417.field_17265, 1.2f, 0.6f + t * 0.03f);
				}
				return true;
			}
			if (t == WINDUP) {
				// As with Roll Call, the 60 Custody is taken only when the windup ends.
				if (!rt.spendResource(60)) return false;
				for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, 12)) {
					if (!BatchEUtil.foe(rt.p, e)) continue;
					// The warning tag is cleared before the sight check, so foes out of sight lose
					// it as well.
					Tags.clear(e, K_CALL);
					if (!Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) continue;
					Hit h = Hit.of(rt.p, e, 2).stun(8).flags(80);
					h.origin = c;
					Combat.hit(h);
					// jail() drops capacity to 2 even on an active jail, trimming at once; the
					// intrusion then takes one of the two places, so a foe holding three entries
					// loses its two oldest.
					JailHouseLock.jail(rt, e, JAIL_TICKS, 2);
					intrude(rt, e, "MAXIMUM SECURITY");
				}
				rt.sound(class_3417.field_14819, 2.0f, 0.5f);
				rt.sound(class_3417.field_14833, 1.0f, 0.5f);
			}
			return t < WINDUP + 4;
		}
		@Override public void end(StandRuntime rt, boolean interrupted) { rt.status().kitRoot = false; }
	}

	// ----------------------------------------------------------------- NPC
	static boolean npcJailed(Ctx c) { return c.target != null && jailed(c.rt, c.target); }
	static int npcMemories(Ctx c) {
		if (c.target == null) return 0;
		// Counts held entries even for an expired jail, so callers pair it with npcJailed.
		Jail j = ((State) c.st()).jails.get(c.target);
		return j == null ? 0 : j.mem.size();
	}

	@Override public Playbook playbook() {
		return new Playbook("Lock the target up from range, then keep cramming memories in - booking blows, cell doors, roll call - so their moves keep getting forgotten while you beat on them")
			.range(2.8).mobility(0.5f)
			.opt(Opt.tap(Slot.JAB).range(0, 3))
			.opt(Opt.tap(Slot.HEAVY).range(0, 3).weight(3).after(Slot.JAB, 14))
			// Jailed target: the blow takes a memory
			.opt(Opt.tap(Slot.HEAVY).range(0, 3).weight(4).when(JailHouseLock::npcJailed).note("blow takes a memory"))
			// Target not jailed yet: lock them up
			.opt(Opt.tap(Slot.SIGNATURE).range(2, 11).weight(7).when(c -> !npcJailed(c) && c.meter() >= LOCK_COST).note("lock them up"))
			// Jailed target holding memories: roll call
			.opt(Opt.tap(Slot.SPECIAL_2).range(0, 16).noLos().weight(6).when(c -> npcJailed(c) && npcMemories(c) >= 2).note("roll call"))
			.opt(Opt.tap(Slot.DEFENSIVE).counter())
			.opt(Opt.tap(Slot.MOBILITY).range(6, 12).gapClose())
			.opt(Opt.tap(Slot.MOBILITY).escape())
			// Ultimate on a group or a hurt target
			.opt(Opt.tap(Slot.ULTIMATE).range(0, 10).weight(9).when(c -> c.enemiesWithin(10) >= 2 || c.targetHp() < 0.6f))
			// Cell door just on our side of where the target is predicted to be
			.custom(c -> {
				// The door is tried only at 3.5 to 9 blocks with the slot ready and the runtime
				// not busy.
				if (c.target == null || c.busy() || !c.ready(Slot.SPECIAL_1)
					|| c.dist < 3.5 || c.dist > 9) return false;
				// Needs 15 Custody when the target is jailed, 45 otherwise.
				if (c.meter() < (npcJailed(c) ? 15 : 45)) return false;
				// memInt stores the last placement tick, so doors are tried at most once per 80
				// ticks.
				if (c.now - c.memInt("jhl_cell") < 80 || c.saving()) return false;
				class_243 t = c.predict(10), to = c.me.method_19538().method_1020(t);
				// The door goes 2.2 blocks from the predicted spot, level toward this user. With
				// the target predicted at x = 10 and the user at x = 0, the direction is -x,
				// giving x = 7.8.
				class_243 at = t.method_1019(new class_243(to.field_1352, 0, to.field_1350).method_1029().method_1021(2.2));
				c.memInt("jhl_cell", c.now);
				c.tapAt(Slot.SPECIAL_1, at);
				return true;
			});
	}
}
