/*
 * Implements a burrowing stand kit that builds a Mud resource and spends it on diving under the
 * ground, melting a circle of it into a sinking pool, spitting gobs and a delayed quake. Each
 * player gets one State from newState, and every hook reads it through rt.st(). The move classes
 * only set state: Dive sets submerged, Liquefy creates a Swamp and later sets its hardenAt, and
 * ColosseumQuake schedules spikesAt. tick then drives the submerged upkeep, the pool's life and
 * the spike volley from those fields. The framework hooks call surface to end a dive, and the
 * playbook lets an NPC drive the same moves from the same state.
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_5134;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * Oasis (Part 5).
 *
 * Swim through the ground (surface strikes), melt it under them (mud pools
 * that sink, then harden into traps), spit gobs that harden in the air,
 * and a quake followed by a rain of stone spikes.
 */
public class Oasis extends StandKit {
	/**
	 * Fills in the kit's display data and binds one move per slot. The jab's "Surface Strike" is
	 * not done by ChainJab itself: it comes from the bonus window that surface opens and
	 * onDealtHit spends.
	 */
	public Oasis() {
		super("oasis", "Oasis");
		this.rig = RigFamily.HUMANOID;
		this.wrapsUser = true; this.suit = true;
		this.palette = new int[] {0xA8804F, 0x4E3622, 0xE0782E, 0x5FC0B0};
		this.resourceName = "Mud"; this.resourceColor = 0xFF9C7A4E;
		// The numbers in this text match the code: 15 and 4 in onDealtHit, 0.05 per tick in tick
		// (1 per second at 20 ticks), and DRAIN of 0.25 per tick (5 per second).
		this.resourceHow = "Mud builds from fighting out of the ground: +15 for a Surface Strike, +4 per landed jab, +1/s standing on earth or stone. "
				+ "Diving costs 10 then 5/s (free in your own mud), Mud Spit 15, Liquefy 25, the ultimate 50.";
		this.role = "Burrowing ambusher / ground control";
		this.canonStats = "AABAEC"; this.user = "Secco"; this.part = 5;
		this.plan = "Dive into the ground, swim under them unseen and come up hitting - then melt the floor under the ones who stay put.";

		set(Slot.JAB, new ChainJab("Rebound Jabs", 3, 5,
				Strike.of(2.1f).reach(3.0).stun(6).push(0.4).sound(class_3417.field_37331, 1.2f),
				Strike.of(2.6f).reach(3.0).stun(9).push(0.9).sound(class_3417.field_14999, 1)
		).anims(new int[] {1, 12}, 2).info("2 hits, 3 reach: 2.1 / 2.6 dmg, +4 Mud each. The first out of the ground is a Surface Strike"));
		set(Slot.HEAVY, new ReboundHook());
		set(Slot.SIGNATURE, new Dive());
		set(Slot.SPECIAL_1, new MudSpit());
		set(Slot.SPECIAL_2, new Liquefy());
		set(Slot.DEFENSIVE, new MudBody());
		set(Slot.MOBILITY, new MudSwim());
		set(Slot.ULTIMATE, new ColosseumQuake());
	}

	/**
	 * Per-player state shared by the hooks, tick and the moves. All times are rt.now() tick
	 * stamps; a mudBodyUntil at or below now means no absorb window.
	 */
	static final class State {
		boolean submerged;
		int offGround;        // ticks with nothing solid to swim in
		int bonusUntil;       // surface strike window after coming up
		/**
		 * Set true when the window is spent, once now reaches bonusUntil, and by Dive on going
		 * under, so an old window cannot carry into a new dive.
		 */
		boolean bonusUsed;
		/**
		 * mudBodyUntil ends Mud Body's absorb window; mudBodyHit makes sure only one hit per use
		 * is halved.
		 */
		int mudBodyUntil; boolean mudBodyHit;
		Swamp swamp;          // the active melted circle
		class_243 spikesAt; int spikesFireAt;   // Colosseum Quake scheduled spikes
		/**
		 * Jab seals put on attackers by Mud Body; pruned every tick and all released in onRemove.
		 */
		final List<BatchFUtil.Seal> seals = new ArrayList<>();
	}
	/**
	 * One melted circle: centre c, radius r, armedAt when it starts to sink people (12 ticks after
	 * Liquefy in practice), until when it lapses unhardened, and hardenAt, which stays 0 until the
	 * second press sets the tick it turns to stone.
	 */
	static final class Swamp {
		final class_243 c; final double r; final int armedAt; final int until; int hardenAt;
		/**
		 * look keeps the dressing blocks so clearSwamp can remove them; sinking keeps whoever
		 * currently carries the sink modifiers so they can be released.
		 */
		final List<class_8113> look = new ArrayList<>();
		final Set<class_1309> sinking = new HashSet<>();
		Swamp(class_243 c, double r, int armedAt, int until) { this.c = c; this.r = r; this.armedAt = armedAt; this.until = until; }
		/**
		 * Vertical cylinder test: squared horizontal distance against r squared, plus height
		 * within 1.6 of the centre. With r 3.5, an entity 3 blocks out and 1 up is inside (9 ≤
		 * 12.25, 1 < 1.6); 2 blocks up it is not.
		 */
		boolean inside(class_1297 e) {
			double dx = e.method_23317() - c.field_1352, dz = e.method_23321() - c.field_1350;
			return dx * dx + dz * dz <= r * r && Math.abs(e.method_23318() - c.field_1351) < 1.6;
		}
	}
	@Override public Object newState() { return new State(); }
	/**
	 * 50 at the start exactly meets the ultimate's check, which denies only below 50.
	 */
	@Override public float startResource() { return 50f; }

	/** The block under an entity's feet. */
	static class_2338 under(class_1309 e) { return class_2338.method_49637(e.method_23317(), e.method_23318() - 0.2, e.method_23321()); }
	/**
	 * Gates Dive, the passive Mud gain, the Rebound Hook launch and the submerged upkeep on the
	 * block just under the feet being one BatchFUtil counts as liquefiable.
	 */
	static boolean onEarth(StandRuntime rt) {
		return BatchFUtil.liquefiable(rt.level(), under(rt.p));
	}
	public static boolean submerged(StandRuntime rt) { return ((State) rt.st()).submerged; }
	/**
	 * Requires now ≥ armedAt, so a circle still rippling gives neither free swimming nor the
	 * higher speed.
	 */
	static boolean inOwnSwamp(StandRuntime rt) {
		State s = (State) rt.st();
		return s.swamp != null && rt.now() >= s.swamp.armedAt && s.swamp.inside(rt.p);
	}
	/**
	 * Dust made from the block under the feet; when that block is air (for example mid-jump) it
	 * falls back to MUD_BLOCK.
	 */
	static class_2388 groundDust(StandRuntime rt) {
		class_2680 st = rt.level().method_8320(under(rt.p));
		return st.method_26215() ? MUD_BLOCK
				: new class_2388(class_2398.field_11217, st);
	}

	/** Come out of the ground; with a bonus, the Surface Strike window opens. */
	static void surface(StandRuntime rt, String why, boolean bonus) {
		State s = (State) rt.st();
		// Returns at once when not submerged, so the many callers can call it unconditionally and
		// effects play only on the real exit.
		if (!s.submerged) return;
		s.submerged = false; s.offGround = 0;
		// Takes off the effect that Dive and submergedTick keep applying.
		rt.p.method_6016(class_1294.field_5905);
		// An empty text with zero duration clears the submerged HUD tag.
		Tags.showTo(rt.p, rt.p, "oas_sub", "", 0, 0);
		if (bonus) {
			// 40-tick window; bonusUsed goes false so onDealtHit can grant exactly one Surface
			// Strike in it.
			s.bonusUntil = rt.now() + 40; s.bonusUsed = false;
			Tags.showTo(rt.p, rt.p, "oasis_bonus", "SURFACE STRIKE READY: LMB / X", 0xFFFFC94A, 40);
		}
		class_243 c = rt.p.method_19538();
		rt.level().method_14199(groundDust(rt), c.field_1352, c.field_1351 + 0.3, c.field_1350, 30, 0.5, 0.4, 0.5, 0.15);
		rt.soundAt(c, class_3417.field_37329, 1.2f, 0.8f);
		rt.soundAt(c, class_3417.field_14810, 0.6f, 0.6f);
		if (why != null) Tags.show(rt.p, "oas_up", why, 0xFFFFC94A, 20);
	}

	/**
	 * Slots whose start pulls the user out of the ground in onMoveStart. Signature, Special 2,
	 * Defensive and Mobility leave a dive running, which is what lets Mud Slide tunnel while
	 * under.
	 */
	static boolean damaging(Slot s) {
		return s == Slot.JAB || s == Slot.HEAVY || s == Slot.SPECIAL_1 || s == Slot.ULTIMATE;
	}

	/**
	 * Removes the dressing, lifts the debuffs from everyone still sinking, then drops the pool;
	 * Liquefy.start calls it first, so at most one pool exists.
	 */
	static void clearSwamp(StandRuntime rt) {
		State s = (State) rt.st();
		Swamp w = s.swamp;
		if (w == null) return;
		SceneDressing.remove(w.look);
		for (var e : w.sinking) unsink(e);
		w.sinking.clear();
		s.swamp = null;
	}

	static final class_2390 MUD = new class_2390(new Vector3f(0.36f, 0.27f, 0.18f), 1.0f);
	static final class_2388 MUD_BLOCK = new class_2388(class_2398.field_11217, class_2246.field_37576.method_9564());
	static final class_2960 SINK_SLOW = BeltaNia.id("oasis_sink");
	static final class_2960 SINK_JUMP = BeltaNia.id("oasis_sink_jump");
	/** Sinking: movement and jump attribute debuffs. */
	static void sink(class_1309 e, boolean setting) {
		// setting is true while hardening and softens the debuffs: speed -0.20 and jump -0.30,
		// against -0.35 and -0.70 otherwise.
		BatchFUtil.mod(e, class_5134.field_23719, SINK_SLOW, setting ? -0.20 : -0.35);
		BatchFUtil.mod(e, class_5134.field_23728, SINK_JUMP, setting ? -0.30 : -0.70);
	}
	/**
	 * Undoes both modifiers by the ids sink used and clears the sinking tag.
	 */
	static void unsink(class_1309 e) {
		BatchFUtil.unmod(e, class_5134.field_23719, SINK_SLOW);
		BatchFUtil.unmod(e, class_5134.field_23728, SINK_JUMP);
		Tags.clear(e, "oas_sink");
	}
	static final float DRAIN = 0.25f;  // 5/s while submerged
	/**
	 * K_SUB and K_UP equal the literals "oas_sub" and "oas_up" that surface writes directly.
	 */
	static final String K_SUB = "oas_sub", K_SINK = "oas_sink", K_FIST = "oas_fist", K_UP = "oas_up", K_QUAKE = "oas_quake";

	@Override
	public int hudFlags(StandRuntime rt) {
		// Bit 1 means submerged; bit 2 means an armed pool that is not yet hardening. The label
		// methods read these: Dive shows "Surface", Mud Slide "Tunnel", Liquefy "Harden!".
		State s = (State) rt.st();
		int f = s.submerged ? 1 : 0;
		if (s.swamp != null && rt.now() >= s.swamp.armedAt && s.swamp.hardenAt == 0) f |= 2;
		return f;
	}

	/**
	 * Body variant 8 while submerged, 0 otherwise.
	 */
	@Override
	public int variant(StandRuntime rt) { return ((State) rt.st()).submerged ? 8 : 0; }

	@Override
	public float speedMult(StandRuntime rt) {
		State s = (State) rt.st();
		if (!s.submerged) return 1.0f;
		// 1.35 in your own armed pool, 1.25 in other ground, and no change above ground.
		return inOwnSwamp(rt) ? 1.35f : 1.25f;
	}

	/** Submerged: 40% less damage taken. */
	@Override
	public float damageTakenMult(StandRuntime rt) {
		return ((State) rt.st()).submerged ? 0.6f : 1.0f;
	}

	@Override
	public void onMoveStart(StandRuntime rt, Slot slot) {
		State s = (State) rt.st();
		// Only a jab or heavy out of the ground opens the bonus window; Mud Spit and the ultimate
		// bring you up without one. The window opens before the move's hit lands, which is what
		// onDealtHit checks.
		if (damaging(slot) && s.submerged) surface(rt, "FROM BELOW!", slot == Slot.JAB || slot == Slot.HEAVY);
	}

	/**
	 * Any vanilla action ends a dive, with no bonus.
	 */
	@Override
	public void onVanillaAction(StandRuntime rt) { surface(rt, null, false); }

	@Override
	public void onDamaged(StandRuntime rt, float amount) {
		State s = (State) rt.st();
		// The amount > 0 test keeps zero-damage hits from pulling you up.
		if (s.submerged && amount > 0) surface(rt, "KNOCKED OUT OF THE MUD", false);
	}

	/** Surface strike: +15 Mud and a lift. +4 per landed jab. */
	@Override
	public void onDealtHit(StandRuntime rt, Hit hit) {
		State s = (State) rt.st();
		// Hits flagged 4096, or with no target, give neither Mud nor the bonus.
		if (hit.has(4096) || hit.target == null) return;
		// +4 for each unblocked hit while the running action is a ChainJab.
		if (rt.action instanceof ChainJab && !hit.blocked) rt.addResource(4f);
		// The bonus needs an open, unused window, a clean hit that is neither blocked nor
		// perfect-guarded, no 64 flag, and the user as hit.via. The quake's shockwave (flags 64)
		// and the spikes (66, which includes the 64 bit) therefore never spend it.
		if (!s.bonusUsed && rt.now() < s.bonusUntil && !hit.blocked && !hit.perfectGuarded
				&& !hit.has(64) && hit.via == rt.p) {
			// Marked used before the delayed lift is scheduled, so a second hit in the same tick
			// finds the window closed.
			s.bonusUsed = true;
			class_1309 t = hit.target;
			// One tick later, if the target still lives, a 2-damage hit with stun 10 and an upward
			// push of 0.5. Its origin is one block below the target, so it strikes from
			// underneath.
			rt.schedule(1, () -> { if (t.method_5805()) {
				Hit b = Hit.of(rt.p, t, 2f).stun(10).push(0, 0.5).flags(128);
				b.origin = t.method_19538().method_1031(0, -1, 0);
				Combat.hit(b);
			}});
			rt.addResource(15f);
			Tags.show(t, K_UP, "SURFACE STRIKE", 0xFFFFC94A, 25);
			rt.level().method_14199(groundDust(rt), t.method_23317(), t.method_23318() + 0.2, t.method_23321(), 20, 0.4, 0.2, 0.4, 0.2);
		}
	}

	/** Mud Body: absorb a strike, grab the fist. */
	@Override
	public boolean onIncoming(StandRuntime rt, Hit hit) {
		// Acts only during MudBody, before mudBodyUntil, once per use, and never on 64- or
		// 4096-flagged hits such as the quake.
		State s = (State) rt.st();
		if (!(rt.action instanceof MudBody) || rt.now() >= s.mudBodyUntil || s.mudBodyHit
				|| hit.has(64) || hit.has(4096)) return false;
		s.mudBodyHit = true;
		// Marks the absorb so MudBody.tick skips its whiff recovery.
		ActionData.of(rt).flag = true;
		// Absorbing means halving this hit's damage in place; the method returns false on every
		// path.
		hit.damage *= 0.5f;
		class_243 c = rt.p.method_19538();
		rt.level().method_14199(MUD_BLOCK, c.field_1352, c.field_1351 + 0.6, c.field_1350, 20, 0.4, 0.4, 0.4, 0.05);
		rt.sound(class_3417.field_37331, 1.4f, 0.6f);
		class_1309 a = hit.attacker;
		// The counter needs an attacker other than the user, a hit carrying flag 1 (the melee flag
		// Rebound Hook also sets) and a distance of at most 4.5.
		if (a != null && a != rt.p && hit.has(1) && a.method_5739(rt.p) <= 4.5) {
			rt.schedule(1, () -> { if (a.method_5805()) {
				// Flags 129 are 128 plus the melee bit 1.
				Hit h = Hit.of(rt.p, a, 1f).stun(8).flags(129);
				h.origin = rt.p.method_19538();
				Combat.hit(h);
				// seal reports the ticks the attacker's jab is sealed, up to 30. The tag shows
				// that time when it is positive and stays up at least 20 ticks.
				int sealed = BatchFUtil.seal(a, 30, s.seals, Slot.JAB);
				Tags.show(a, K_FIST, sealed > 0 ? "FIST STUCK IN THE MUD " + BatchFUtil.secs(sealed)
						: "FIST STUCK IN THE MUD", 0xFFFFC94A, Math.max(20, sealed));
				rt.level().method_14199(MUD_BLOCK, a.method_23317(), a.method_23318() + 1, a.method_23321(), 12, 0.3, 0.2, 0.3, 0.05);
			}});
		}
		return false;
	}

	@Override
	public void tick(StandRuntime rt) {
		State s = (State) rt.st();
		int now = rt.now();
		class_3218 level = rt.level();
		// Passive Mud while standing on earth/stone: 1/s, 1.5x while the
		// stand is not summoned.
		if (!s.submerged && rt.p.method_24828() && onEarth(rt))
				rt.addResource(0.05f * (rt.summoned ? 1f : 1.5f));
		// Once the window has passed it is marked used, so bonusUsed alone tells whether a strike
		// is available.
		if (now >= s.bonusUntil) s.bonusUsed = true;
		BatchFUtil.prune(s.seals);

		if (s.submerged) submergedTick(rt, s);
		if (s.swamp != null) swampTick(rt, s);

		// Scheduled Colosseum Quake spikes.
		if (s.spikesAt != null && now >= s.spikesFireAt) spikes(rt, s);
		// Tell before the spikes: every other tick, six particles at random points in the radius-8
		// disc. Height is 6 - remaining × 0.2, so 16 ticks out they sit 2.8 above the centre and 2
		// ticks out 5.6.
		if (s.spikesAt != null && now < s.spikesFireAt && now % 2 == 0) {
			class_243 c = s.spikesAt;
			for (int i = 0; i < 6; i++) {
				double a = level.field_9229.method_43058() * Math.PI * 2;
				// sqrt of a uniform value spreads the points evenly by area rather than bunching
				// them at the centre.
				double d = 8 * Math.sqrt(level.field_9229.method_43058());
				level.method_14199(MUD, c.field_1352 + Math.cos(a) * d, c.field_1351 + 6 - (s.spikesFireAt - now) * 0.2, c.field_1350 + Math.sin(a) * d, 1, 0, 0, 0, 0);
			}
		}
	}

	/** Submerged upkeep. */
	private static void submergedTick(StandRuntime rt, State s) {
		int now = rt.now();
		class_3218 level = rt.level();
		// A dead user is surfaced and the upkeep stops.
		if (!rt.p.method_5805()) { surface(rt, null, false); return; }
		// Being in your own armed pool makes the dive free of drain.
		boolean free = inOwnSwamp(rt);
		// Drain 5/s; free in your own swamp.
		if (!free) rt.resource = Math.max(0, rt.resource - DRAIN);
		// Checked after the drain, so the tick that empties the meter also ends the dive.
		if (rt.resource <= 0) { surface(rt, "OUT OF MUD", false); return; }
		boolean ok = onEarth(rt);
		// Counts consecutive ticks without liquefiable ground; the 15th such tick ends the dive,
		// and one tick back on earth resets it.
		s.offGround = ok ? 0 : s.offGround + 1;
		if (s.offGround > 14) { surface(rt, "NO GROUND TO SWIM IN", false); return; }
		// Refresh invisibility every 10 ticks (short duration, cheap).
		if (now % 10 == 0) {
			// A 30-tick effect renewed every 10 ticks, so it never lapses while under and runs out
			// within 30 ticks after the refresh stops.
			rt.p.method_6092(new class_1293(class_1294.field_5905, 30, 0, false, false, false));
			Tags.showTo(rt.p, rt.p, K_SUB, free ? "SUBMERGED IN YOUR MUD" : "SUBMERGED: MUD -5/s", 0xFFFFC94A, 15);
			// Whoever moves or sprints within 16 (not sneaking) is revealed to you.
			List<class_1297> heard = new ArrayList<>();
			// Scans a radius-16 sphere, skipping entities the method_5722 check matches and those
			// that are sneaking.
			for (var e : Hitbox.sphere(level, rt.p, rt.p.method_19538(), 16))
				if (!e.method_5722(rt.p) && !e.method_5715()) {
					StandRuntime ert = StandManager.get(e);
					// For stand users the runtime's moveVec counts as their movement, otherwise
					// their velocity. The threshold 0.003 on squared horizontal speed is about
					// 0.055 blocks per tick, and sprinting counts on its own.
					class_243 v = ert != null && ert.moveVec != null ? ert.moveVec : e.method_18798();
					if (v.field_1352 * v.field_1352 + v.field_1350 * v.field_1350 > 0.003 || e.method_5624()) heard.add(e);
				}
			// The 14-tick reveal outlasts the 10-tick scan interval, so a mover stays outlined
			// without gaps.
			Net.reveal(rt.p, heard, 14);
		}
		// Trail: mud rises from the ground under you; more often when moving.
		class_243 mv = rt.moveVec;
		// 0.0025 squared is 0.05 blocks per tick.
		boolean moving = mv != null && mv.field_1352 * mv.field_1352 + mv.field_1350 * mv.field_1350 > 0.0025;
		// Every 3 ticks while moving, every 12 while still.
		if (now % (moving ? 3 : 12) == 0) {
			class_243 c = rt.p.method_19538();
			class_2388 dust = groundDust(rt);
			for (int i = 0; i < 6; i++) {
				// Six points 60° apart on a 0.9 ring, turning 0.3 radians per tick.
				double a = i * Math.PI / 3 + now * 0.3;
				level.method_14199(dust, c.field_1352 + Math.cos(a) * 0.9, c.field_1351 + 0.05, c.field_1350 + Math.sin(a) * 0.9, 1, 0, 0.02, 0, 0);
			}
		}
		if (moving && now % 15 == 0) rt.soundAt(rt.p.method_19538(), class_3417.field_37333, 0.7f, 0.7f);
	}

	/** Mud Swamp: fill gradually, then tell everyone inside to get out. */
	private static void swampTick(StandRuntime rt, State s) {
		Swamp w = s.swamp;
		int now = rt.now();
		class_3218 level = rt.level();
		// Lapses at until only if hardening hasn't started; once the second press sets hardenAt,
		// the pool lives until it sets regardless of until.
		if (now >= w.until && w.hardenAt == 0) { clearSwamp(rt); return; }
		if (now < w.armedAt) {
			if (now % 2 == 0) {  // growing ring of mud
				// The ring grows linearly over the 12 arming ticks: 0 at 12 ticks out, 1.75 at 6,
				// almost 3.5 just before armedAt.
				double r = w.r * (1 - (w.armedAt - now) / 12.0);
				for (int i = 0; i < 14; i++) {
					double a = i * Math.PI / 7;
					level.method_14199(MUD_BLOCK, w.c.field_1352 + Math.cos(a) * r, w.c.field_1351 + 0.05,
							w.c.field_1350 + Math.sin(a) * r, 1, 0, 0.05, 0, 0);
				}
			}
		} else {
			// Armed: dress the circle in mud blocks.
			if (w.look.isEmpty() && w.hardenAt == 0) {
				// Runs on the first armed tick; while look stays empty (nothing placed) it is
				// retried each tick. It covers block centres within r of the centre.
				int ri = (int) Math.ceil(w.r);
				for (int dx = -ri; dx <= ri; dx++) for (int dz = -ri; dz <= ri; dz++) {
					double x = Math.floor(w.c.field_1352) + dx + 0.5, z = Math.floor(w.c.field_1350) + dz + 0.5;
					if ((x - w.c.field_1352) * (x - w.c.field_1352) + (z - w.c.field_1350) * (z - w.c.field_1350) > w.r * w.r) continue;
					// Finds the floor from one block above the centre; columns with no floor, or a
					// floor more than 1.2 from the centre height, get no dressing.
					double y = SceneDressing.floorY(level, x, w.c.field_1351 + 1, z);
					if (Double.isNaN(y) || Math.abs(y - w.c.field_1351) > 1.2) continue;
					// A 0.12-high slab of mud laid just above the floor at the block's corner.
					class_8113 d = SceneDressing.block(level, class_2246.field_37576.method_9564(),
							new class_243(x - 0.5, y + 0.005, z - 0.5), 1, 0.12f, 1, 0);
					if (d != null) w.look.add(d);
				}
				rt.soundAt(w.c, class_3417.field_37332, 1.4f, 0.6f);
			}
			Set<class_1309> now_in = new HashSet<>();
			// Sinking is refreshed up to and including the harden tick, so on that tick the set
			// holds whoever is in the pool as it sets.
			if (w.hardenAt == 0 || now <= w.hardenAt) for (var e : Hitbox.sphere(level, rt.p, w.c, w.r + 2)) {
				// Applies the same exclusion as the other loops, plus the cylinder test.
				if (e.method_5722(rt.p) || !w.inside(e)) continue;
				now_in.add(e);
				// add is true only for a new entrant, so the warning comes once per entry.
				if (w.sinking.add(e)) BatchFUtil.tell(e, "The ground went soft - get out!");
				// Applied every tick the entity is inside, with the softer values once hardening
				// has started.
				sink(e, w.hardenAt > 0);  // while setting, the mud relents a touch
				// Tag and particles every 10 ticks.
				if (now % 10 == 0) {
					Tags.show(e, K_SINK, w.hardenAt > 0 ? "HARDENING!" : "SINKING", 0xFFFFC94A, 15);
					level.method_14199(MUD_BLOCK, e.method_23317(), e.method_23318() + 0.1, e.method_23321(), 6, 0.3, 0.05, 0.3, 0.02);
				}
			}
			// Remove anyone who stepped OUT of the swamp.
			Iterator<class_1309> it = w.sinking.iterator();
			// Whoever wasn't found inside this tick loses the debuffs. On the harden tick the scan
			// above still ran, so the set that reaches the harden step is exactly those in the
			// pool as it sets.
			while (it.hasNext()) { class_1309 e = it.next(); if (!now_in.contains(e)) { unsink(e); it.remove(); } }
			if (now % 8 == 0) {
				level.method_14199(MUD, w.c.field_1352, w.c.field_1351 + 0.1, w.c.field_1350, 6, w.r * 0.5, 0.02, w.r * 0.5, 0);
			}
			// The second press has started the countdown.
			if (w.hardenAt > 0) {
				if (now < w.hardenAt) {
					if (now % 2 == 0) {  // creaking while it sets
						// Creak and stone dust every other tick of the tell.
						rt.soundAt(w.c, class_3417.field_14574, 1.2f, 0.5f);
						level.method_14199(new class_2388(class_2398.field_11217, class_2246.field_10340.method_9564()),
								w.c.field_1352, w.c.field_1351 + 0.1, w.c.field_1350, 10, w.r * 0.5, 0.02, w.r * 0.5, 0);
					}
				} else {
					// Harden: whoever is still in it is set in stone.
					for (var e : new ArrayList<>(w.sinking)) {
						// Iterates over a copy of the set. 2 damage, stun 6, flags 32.
						Hit h = Hit.of(rt.p, e, 2f).stun(6).flags(32);
						h.origin = e.method_19538();
						// The 15-tick root and the tag only apply when the hit connects.
						if (Combat.hit(h)) {
							Status.of(e).root(now, 15);
							Tags.show(e, K_SINK, "SET IN STONE", 0xFFFFC94A, 20);
						}
					}
					rt.soundAt(w.c, class_3417.field_15026, 1.6f, 0.6f);
					// The pool ends after hardening, releasing any leftover debuffs.
					clearSwamp(rt);
				}
			}
		}
	}

	private static void spikes(StandRuntime rt, State s) {
		// Cleared first, so the volley fires once.
		class_243 c = s.spikesAt; s.spikesAt = null;
		class_3218 level = rt.level();
		var stone = new class_2388(class_2398.field_11217, class_2246.field_28048.method_9564());
		for (int i = 0; i < 24; i++) {
			// 24 columns on a golden-angle spiral; d = 8 × sqrt((i + 0.5) / 24) spreads them
			// evenly over the disc, from about 1.15 out for i = 0 to about 7.92 for i = 23.
			double a = i * 2.39996;  // golden-angle spread
			double d = 8 * Math.sqrt((i + 0.5) / 24.0);
			double y = c.field_1351 + 1.5;
			level.method_14199(stone, c.field_1352 + Math.cos(a) * d, y, c.field_1350 + Math.sin(a) * d, 4, 0.1, 0.8, 0.1, 0.1);
		}
		// Unlike the shockwave, there is no on-ground or height test: anyone in the radius-8
		// sphere is struck. The origin 3 above the target makes the hit come from overhead.
		for (var e : Hitbox.sphere(level, rt.p, c, 8)) {
			if (e.method_5722(rt.p)) continue;
			Hit h = Hit.of(rt.p, e, 3f).stun(8).flags(66);
			h.origin = e.method_19538().method_1031(0, 3, 0);
			Combat.hit(h);
		}
		rt.soundAt(c, class_3417.field_28033, 2f, 0.7f);
		// Ends the quake tag that ColosseumQuake.start set for TELL + 20 ticks.
		Tags.clear(rt.p, K_QUAKE);
	}

	@Override
	public void onDesummon(StandRuntime rt) { surface(rt, null, false); }

	@Override
	public void onRemove(StandRuntime rt) {
		// A missing state means nothing to undo.
		State s = (State) rt.st();
		if (s == null) return;
		surface(rt, null, false);
		// Removes the effect again even when surface returned early.
		rt.p.method_6016(class_1294.field_5905);
		clearSwamp(rt);
		BatchFUtil.unseal(s.seals);
		// Cancels a pending volley and any open Mud Body window.
		s.spikesAt = null; s.mudBodyUntil = 0;
		Tags.clear(rt.p, K_UP); Tags.clear(rt.p, K_QUAKE);
		Tags.showTo(rt.p, rt.p, K_SUB, "", 0, 0);
	}

	/** Rebound Hook: a hook that bounces off the mud. On earth = full launch. */
	static final class ReboundHook extends Move {
		ReboundHook() { super("Rebound Hook", 90);
			stamina = 8; info = "7-tick windup, 3.2 reach: 4.8 dmg + 16 stun, knocked back. Standing on earth or stone you rebound off the mud: 5.3 dmg and a launch. Whiff = 12 recovery. When: Swing it on earth or stone for the launch"; }
		@Override public boolean start(StandRuntime rt) {
			// Clears the shared action flag left over from an earlier move.
			ActionData.of(rt).flag = false;
			rt.anim(3); rt.windup(7);
			rt.sound(class_3417.field_37333, 1.2f, 0.6f);
			return true;
		}
		@Override public boolean tick(StandRuntime rt, int t) {
			// During the 7-tick windup, mud gathers every other tick at points 0.8 to either side.
			if (t < 7 && t % 2 == 0) {  // mud gathering at your sides
				class_243 f = rt.flatLook();
				// (-z, 0, x) is the flat look turned 90° sideways.
				class_243 side = new class_243(-f.field_1350, 0, f.field_1352);
				class_243 c = rt.p.method_19538();
				for (int sgn = -1; sgn <= 1; sgn += 2) {
					class_243 p = c.method_1019(side.method_1021(0.8 * sgn));
					rt.level().method_14199(MUD_BLOCK, p.field_1352, p.field_1351 + 0.1, p.field_1350, 3, 0.1, 0.05, 0.1, 0.05);
				}
			}
			// The hit resolves on tick 7, and whether it rebounds is judged by the ground
			// underfoot at that moment, not at the start.
			if (t == 7) {
				rt.anim(4);
				boolean rebound = onEarth(rt);
				var e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.2, 0.7);
				boolean landed = false;
				if (e != null) {
					class_243 dir = e.method_19538().method_1020(rt.p.method_19538());
					// On earth: 5.3 damage and a 0.5 upward push; otherwise 4.8 and none. flags(1)
					// is the melee bit Mud Body looks for.
					Hit h = Hit.of(rt.p, e, rebound ? 5.3f : 4.8f).stun(16)
							.push(BatchFUtil.safePush(e, dir, 1.5), rebound ? 0.5 : 0).dir(dir).flags(1);
					landed = Combat.hit(h);
					if (landed) rt.soundAt(e.method_19538(), class_3417.field_14999, 1.2f, 0.7f);
				}
				// A miss, or a hit that doesn't land, costs 12 ticks of recovery.
				if (!landed) rt.recover(12);
			}
			// The action ends after tick 12.
			return t < 13;
		}
	}

	/** Dive: sink into the ground. */
	static final class Dive extends Move {
		Dive() { super("Dive", 40);
			resourceCost = 10f;
			info = "10 Mud, then 5/s (free in your own mud): sink into earth or stone and swim - invisible "
					+ "(stand too), 25% faster, 40% less damage, and whoever moves within 16 is outlined for "
					+ "you. Tells: a ring of churned ground at your feet, squelches. Any hit, an attack, leaving "
					+ "the ground or running dry brings you up. Your first jab or hook out of the ground is a "
					+ "Surface Strike: +2 dmg, lift, +15 Mud. Z again: come up. "
					+ "When: Dive to swim under them, then come up with a jab (Surface Strike)";
			selfOnly = true; }
		@Override public boolean canStart(StandRuntime rt) {
			// Both checks must pass: 10 Mud, and liquefiable ground under the feet.
			if (rt.resource < 10) { rt.deny("Needs 10 Mud"); return false; }
			if (!onEarth(rt)) { rt.deny("Needs earth or stone underfoot"); return false; }
			return true;
		}
		@Override public boolean start(StandRuntime rt) {
			rt.spendResource(10f);
			rt.anim(16);
			rt.sound(class_3417.field_37332, 1.2f, 0.6f);
			return true;
		}
		/** Toggle: a second press while submerged surfaces. */
		@Override public boolean followUp(StandRuntime rt) {
			State s = (State) rt.st();
			// Returns false until the dive has finished sinking in, so a second press during the
			// first 6 ticks does nothing here.
			if (!s.submerged) return false;
			// Coming up by choice opens the Surface Strike window.
			surface(rt, "SURFACED", true);  // rising hands you the strike
			BatchFUtil.atLeast(rt, Slot.SIGNATURE, 20);
			return true;
		}
		@Override public boolean tick(StandRuntime rt, int t) {
			class_243 c = rt.p.method_19538();
			// The dust spiral tightens by 0.2 each tick: radius 1.8 at tick 0, 1.0 at tick 4, 0.6
			// at tick 6.
			if (t % 2 == 0) {  // mud spiraling down into the hole
				double r = 1.8 - t * 0.2;
				class_2388 dust = groundDust(rt);
				for (int i = 0; i < 8; i++) {
					double a = i * Math.PI / 4 + t * 0.4;
					rt.level().method_14199(dust, c.field_1352 + Math.cos(a) * r, c.field_1351 + 0.05, c.field_1350 + Math.sin(a) * r, 1, 0, 0.05, 0, 0);
				}
			}
			// On tick 6 the user is under. The effect is applied right away rather than waiting
			// for submergedTick's 10-tick refresh, and returning false ends the action.
			if (t >= 6) {
				State s = (State) rt.st();
				s.submerged = true; s.offGround = 0; s.bonusUsed = true;
				rt.p.method_6092(new class_1293(class_1294.field_5905, 30, 0, false, false, false));
				rt.sound(class_3417.field_14810, 0.6f, 0.5f);
				return false;
			}
			return true;
		}
		@Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Surface" : name; }
	}

	/** Mud Spit: gobs that harden into stone while flying. */
	static final class MudSpit extends Move {
		MudSpit() { super("Mud Spit", 70);
			resourceCost = 15f; stamina = 6;
			info = "15 Mud: spit 3 gobs of mud that harden into stone in flight, 0.15 s apart: 1.3 dmg + 6 stun each. Spitting brings you up out of the ground. "
					+ "When: Spit at a runner, or someone over your head"; }
		@Override public boolean canStart(StandRuntime rt) {
			if (rt.resource < 15) { rt.deny("Needs 15 Mud"); return false; }
			return true;
		}
		@Override public boolean start(StandRuntime rt) {
			rt.spendResource(15f);
			rt.anim(8);
			return true;
		}
		@Override public boolean tick(StandRuntime rt, int t) {
			// Three gobs on ticks 1, 4 and 7, three ticks (0.15 s) apart. Spitting surfaces the
			// user because Special 1 is in damaging.
			if (t == 1 || t == 4 || t == 7) {
				StandProjectileEntity p = Shots.projectile(rt, "oa_mud", 1.3f, 6);
				// Gobs live 12 ticks with slight gravity.
				p.size(0.45f); p.life = 12; p.gravity = 0.02;
				class_243 from = rt.origin().method_1019(rt.look().method_1021(0.9));
				// The spread offset (t - 4) × 1.5 gives -4.5, 0 and 4.5 for the three gobs, fired
				// at speed 1.7 from 0.9 ahead of the origin.
				Shots.fire(rt, p, from, Shots.spread(rt.look(), (t - 4) * 1.5, 0), 1.7);
				rt.sound(class_3417.field_37331, 1, 1.5f);
			}
			return t < 10;
		}
	}

	/** Liquefy: G puts a mud pool down; G again hardens it into a trap. */
	static final class Liquefy extends Move {
		Liquefy() { super("Liquefy", 220);
			resourceCost = 25f; stamina = 6;
			info = "25 Mud: the ground in a 3.5-block circle where you look (10 blocks) ripples for 0.6 s, then "
					+ "turns to mud for 5 s: enemies in it sink - 35% slower, can barely jump. You swim in it "
					+ "for free and faster. G again: 10 ticks of creaking (\"HARDENING!\" over everyone in it; "
					+ "the setting mud only slows 20%), then it sets hard - whoever is still in it takes 2 and "
					+ "is rooted 0.75 s. "
					+ "When: Melt the ground under someone standing still"; }
		@Override public boolean canStart(StandRuntime rt) {
			if (rt.resource < 25) { rt.deny("Needs 25 Mud"); return false; }
			return true;
		}
		@Override public boolean start(StandRuntime rt) {
			rt.spendResource(25f);
			// Any old pool is cleared first, so recasting moves the pool.
			clearSwamp(rt);
			State s = (State) rt.st();
			class_243 at = BatchFUtil.groundAim(rt, 10, 4);
			// Radius 3.5; it arms 12 ticks after the cast and lapses 112 after it, giving 100
			// armed ticks (5 s).
			s.swamp = new Swamp(at, 3.5, rt.now() + 12, rt.now() + 112);
			rt.anim(7);
			rt.soundAt(at, class_3417.field_37333, 1.6f, 0.5f);
			return true;
		}
		static final int HARDEN_TELL = 10;
		/**
		 * Returns false before the pool is armed. Once hardening has begun it returns true without
		 * doing anything more.
		 */
		@Override public boolean followUp(StandRuntime rt) {
			State s = (State) rt.st();
			if (s.swamp == null || rt.now() < s.swamp.armedAt) return false;
			if (s.swamp.hardenAt == 0) {
				// Hardening from below surfaces the user without a bonus.
				if (s.submerged) surface(rt, "FROM BELOW!", false);
				// swampTick creaks until this tick and then sets the pool; setting hardenAt also
				// stops the pool lapsing at until.
				s.swamp.hardenAt = rt.now() + 10;  // the tell starts now
				rt.anim(17);
				rt.soundAt(s.swamp.c, class_3417.field_14574, 1.6f, 0.4f);
				for (var e : s.swamp.sinking) Tags.show(e, K_SINK, "HARDENING!", 0xFFFFC94A, 15);
			}
			return true;  // consumed: can't cancel a setting trap
		}
		/**
		 * The cast itself lasts 8 ticks; the pool lives on in State.
		 */
		@Override public boolean tick(StandRuntime rt, int t) { return t < 8; }
		@Override public String label(int hudFlags) { return (hudFlags & 2) != 0 ? "Harden!" : name; }
	}

	/** Mud Body: absorb a strike, grab the fist. */
	static final class MudBody extends Move {
		MudBody() { super("Mud Body", 120);
			info = "10-tick window: the next non-ultimate hit deals half. If it was a melee hit from "
					+ "within 4.5, their fist sinks into you: 1 dmg and their jab is stuck up to 1.5 s. "
					+ "Whiff = 14 recovery. When: Press it as a blow comes in"; }
		@Override public boolean start(StandRuntime rt) {
			// Resets the shared flag so only onIncoming can set it during this use.
			ActionData.reset(rt);
			State s = (State) rt.st();
			// The 10-tick window that onIncoming checks.
			s.mudBodyUntil = rt.now() + 10; s.mudBodyHit = false;
			rt.anim(6);
			rt.sound(class_3417.field_37332, 1, 1.2f);
			return true;
		}
		@Override public boolean tick(StandRuntime rt, int t) {
			if (t % 3 == 0 && t <= 10) {
				class_243 c = rt.p.method_19538();
				for (int i = 0; i < 6; i++) {
					double a = i * Math.PI / 3 + t * 0.3;
					rt.level().method_14199(MUD, c.field_1352 + Math.cos(a) * 1, c.field_1351 + 0.5, c.field_1350 + Math.sin(a) * 1, 1, 0, 0, 0, 0);
				}
			}
			// Tick 11 still runs because tick 10 returned true; if no hit was absorbed by then, 14
			// ticks of recovery follow.
			if (t == 11 && !ActionData.of(rt).flag) rt.recover(14);
			return t <= 10;
		}
		/**
		 * Closes the window even when interrupted.
		 */
		@Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).mudBodyUntil = 0; }
	}

	/** Mud Slide: slide along the ground; submerged it TUNNELS through
	 *  earth and stone (look down: through the floor; look up: ceiling). */
	static final class MudSwim extends Move {
		MudSwim() { super("Mud Slide", 70);
			stamina = 10;
			info = "Slide 6 blocks along the ground. Submerged: Tunnel - swim up to 7 blocks through earth and "
					+ "stone walls (look down: through the floor, up to 5; look up: through the ceiling). Only "
					+ "earth, sand, gravel, stone and the like; never arena walls. "
					+ "When: Slide out of reach, or tunnel through a wall while submerged"; }
		@Override public boolean start(StandRuntime rt) {
			State s = (State) rt.st();
			// Above ground: a 6-tick slide.
			if (!s.submerged) {
				rt.anim(20);
				rt.motion(1, class_243.field_1353, 1.1, 6);
				rt.sound(class_3417.field_37333, 1.2f, 0.8f);
				return true;
			}
			class_243 to = tunnel(rt);
			class_243 from = rt.p.method_19538();
			// Failing to find a spot still returns true so the move runs; it just costs 6 recovery
			// and a 15-tick cooldown, and the flag is set.
			if (to == null) {
				// Nowhere to come out: short recovery and a brief cooldown.
				rt.deny("Nothing to swim through that way");
				rt.recover(6);
				rt.setCooldown(Slot.MOBILITY, 15);
				ActionData.reset(rt).flag = true;
				return true;
			}
			ActionData.reset(rt);
			// Moves the user to the found spot at once; the effects play at both ends.
			BatchFUtil.place(rt.p, to);
			var dust = groundDust(rt);
			rt.level().method_14199(dust, from.field_1352, from.field_1351 + 0.1, from.field_1350, 16, 0.4, 0.1, 0.4, 0.05);
			rt.level().method_14199(dust, to.field_1352, to.field_1351 + 0.1, to.field_1350, 16, 0.4, 0.1, 0.4, 0.05);
			rt.soundAt(from, class_3417.field_37329, 1, 0.7f);
			rt.soundAt(to, class_3417.field_37329, 1, 0.9f);
			// Clears fall distance and grants 20 ticks of no-fall, since a tunnel can drop the
			// user through a floor.
			rt.p.field_6017 = 0;
			Status.of(rt.p).noFallUntil = Math.max(Status.of(rt.p).noFallUntil, rt.now() + 20);
			return true;
		}
		@Override public boolean tick(StandRuntime rt, int t) {
			if (!((State) rt.st()).submerged && t <= 6 && t % 2 == 0) {
				class_243 c = rt.p.method_19538();
				rt.level().method_14199(MUD_BLOCK, c.field_1352, c.field_1351 + 0.05, c.field_1350, 4, 0.3, 0.02, 0.3, 0.05);
			}
			return t < 6;
		}
		/**
		 * Clears fall distance again when the move ends.
		 */
		@Override public void end(StandRuntime rt, boolean interrupted) { rt.p.field_6017 = 0; }
		@Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Tunnel" : name; }

		/** The tunnel landing: along the flat look for level looks, through
		 *  the floor or ceiling for steep ones; null if nowhere fits. */
		static class_243 tunnel(StandRuntime rt) {
			class_3218 level = rt.level();
			// A pitch above 55 looks down and below -55 looks up; anything in between tunnels
			// along the flat look.
			float pitch = rt.p.method_36455();
			class_2338 feet = rt.p.method_24515();
			int dir, start;
			if (pitch > 55) { dir = -1; start = -1; }       // under the floor
			else if (pitch < -55) { dir = 1; start = 2; }   // through the ceiling
			else { dir = 0; start = 0; }                    // through a wall
			// Vertical case: scans 6 blocks from the start offset (one below the feet, or two
			// above them). A solid block that isn't liquefiable returns null; liquefiable ones are
			// passed through, and the first open block after that decides the landing. Looking
			// down from feet at y 64, it checks y 63 down to 58.
			if (dir != 0) {
				boolean passed = false;
				for (int i = 0; i < 6; i++) {
					class_2338 b = feet.method_10086(start + dir * i);
					// "Solid" here means the block has a non-empty collision shape.
					boolean solid = !level.method_8320(b).method_26220(level, b).method_1110();
					if (solid) {
						if (!BatchFUtil.liquefiable(level, b)) return null;  // arena wall
						passed = true;
					} else if (passed) {
						// A cavity after the rock: going down, drop to the first
						// standable spot below it; going up, it must be standable.
						if (dir < 0) for (int k = 0; k < 4; k++) {
							class_2338 f = b.method_10087(k);
							if (BatchFUtil.standable(level, f)) return class_243.method_24955(f);
							if (!level.method_8320(f).method_26220(level, f).method_1110()) break;
						}
						if (dir > 0) return BatchFUtil.standable(level, b) ? class_243.method_24955(b) : null;
						return null;
					} else if (dir <= 0) return null;  // nothing solid under the feet
				}
				// Nothing within 6 blocks to come out into.
				return null;
			}
			class_243 f = rt.flatLook();
			class_243 o = rt.p.method_19538();
			class_243 best = null;
			// Horizontal case: steps of 0.25 from 0.5 out to 7, checking the blocks at feet and
			// head height. A solid block that isn't liquefiable stops the scan but keeps the best
			// spot found so far. Because best is overwritten at every standable step, the farthest
			// one wins: on open ground the landing is 7 out.
			for (double d = 0.5; d <= 7.000001; d += 0.25) {
				class_243 p = o.method_1019(f.method_1021(d));
				boolean blocked = false;
				for (int h = 0; h <= 1; h++) {
					class_2338 bp = class_2338.method_49637(p.field_1352, o.field_1351 + 0.1 + h, p.field_1350);
					class_2680 st = level.method_8320(bp);
					if (!st.method_26220(level, bp).method_1110() && !BatchFUtil.liquefiable(level, bp))
						blocked = true;
				}
				if (blocked) break;  // the arena wall stops the tunnel
				if (d < 1.5) continue;  // wall not crossed yet
				// The farthest standable spot along the path, at feet level
				// or one block up or down.
				class_2338 fp = class_2338.method_49637(p.field_1352, o.field_1351 + 0.1, p.field_1350);
				// Tries the same height first, then one up, then one down.
				for (int dy : new int[] { 0, 1, -1 }) {
					class_2338 c = fp.method_10086(dy);
					if (BatchFUtil.standable(level, c)) {
						best = new class_243(p.field_1352, c.method_10264(), p.field_1350);
						break;
					}
				}
			}
			return best;
		}
	}

	/** Colosseum Quake: a long tell, then a shockwave; spikes follow 16 ticks later. */
	static final class ColosseumQuake extends Move {
		ColosseumQuake() { super("Colosseum Quake", 800);
			resourceCost = 50f;
			info = "50 Mud: 14 ticks of the ground rippling outward from you, then a shockwave: everyone "
					+ "on the ground within 8 takes 4 (12 stun) and is thrown up (jump it to dodge). 0.8 s "
					+ "later spikes of hardened mud rain over the same 8 blocks: 3 dmg (guardable). "
					+ "When: Use it when they're sinking in your mud"; }
		/**
		 * The tell length in ticks; the shockwave fires on this tick.
		 */
		static final int TELL = 14;
		@Override public boolean canStart(StandRuntime rt) {
			if (rt.resource < 50) { rt.deny("Needs 50 Mud"); return false; }
			return true;
		}
		@Override public boolean start(StandRuntime rt) {
			rt.spendResource(50f);
			rt.anim(3); rt.windup(TELL);
			// The tag lasts TELL + 20 = 34 ticks, and spikes clears it when they fire.
			Tags.show(rt.p, K_QUAKE, "THE GROUND RIPPLES", 0xFFFFC94A, TELL + 20);
			rt.sound(class_3417.field_37332, 1.6f, 0.4f);
			return true;
		}
		@Override public boolean tick(StandRuntime rt, int t) {
			class_243 c = rt.p.method_19538();
			if (t < TELL) {
				if (t % 2 == 0) {
					// The ripple grows from 1.5 at tick 0 to 7.5 at tick 12.
					double r = 1.5 + t * 0.5;
					for (int i = 0; i < 20; i++) {
						double a = i * Math.PI / 10;
						rt.level().method_14199(MUD_BLOCK, c.field_1352 + Math.cos(a) * r, c.field_1351 + 0.05, c.field_1350 + Math.sin(a) * r, 1, 0, 0.1, 0, 0);
					}
				}
				// Every 4 ticks, with pitch rising 0.03 per tick.
				if (t % 4 == 0) rt.sound(class_3417.field_37333, 1.8f, 0.4f + t * 0.03f);
				return true;
			}
			if (t == TELL) {
				rt.anim(4);
				for (var e : Hitbox.sphere(rt.level(), rt.p, c, 8)) {
					// Only targets on the ground within 2.5 of the user's height are hit, so
					// jumping dodges it. Flags 64 keep it out of Mud Body and the Surface Strike.
					if (e.method_5722(rt.p) || !e.method_24828() || Math.abs(e.method_23318() - c.field_1351) > 2.5) continue;
					Hit h = Hit.of(rt.p, e, 4f).stun(12).push(0, 0.9).flags(64);
					h.origin = e.method_19538().method_1031(0, -1, 0);
					Combat.hit(h);
				}
				for (int i = 0; i < 30; i++) {
					double a = i * Math.PI / 15;
					rt.level().method_14199(MUD_BLOCK, c.field_1352 + Math.cos(a) * 4, c.field_1351 + 0.3, c.field_1350 + Math.sin(a) * 4, 4, 2, 0.3, 2, 0.3);
				}
				rt.sound(class_3417.field_15152.comp_349(), 0.8f, 0.5f);
				rt.sound(class_3417.field_37329, 2, 0.5f);
				State s = (State) rt.st();
				// The volley falls 16 ticks later on the user's position at the shockwave, not
				// where the user is then; tick fires it.
				s.spikesAt = c; s.spikesFireAt = rt.now() + 16;
			}
			// The action lasts until tick 19.
			return t < TELL + 6;
		}
	}

	/* NPC helpers */
	static boolean npcSub(Ctx c) { return ((State) c.st()).submerged; }
	/**
	 * True only for an armed pool that is not hardening and has the target inside it.
	 */
	static boolean npcInSwamp(Ctx c) {
		Swamp w = ((State) c.st()).swamp;
		return w != null && c.now >= w.armedAt && w.hardenAt == 0
				&& c.target != null && w.inside(c.target);
	}

	@Override
	public Playbook playbook() {
		// Most options require the NPC not to be submerged. Under the ground it only jabs (weight
		// 7) to take the Surface Strike, or acts through the custom rule. The ultimate (weight 10)
		// needs a grounded target that is in the pool, locked for 14 ticks, or stunned within 5.
		return new Playbook("Dive and swim under them unseen, come up with a jab-hook Surface Strike; melt the floor under them, harden it when they're deep in it, and quake them while they sink")
				.range(2.6).mobility(0.5f)
				// A dive in progress: surface onto the juggle.
				.opt(Opt.tap(Slot.JAB).range(0, 2.9).weight(7).when(Oasis::npcSub)
						.note("surface strike"))
				.opt(Opt.tap(Slot.JAB).range(0, 3.0).when(c -> !npcSub(c)))
				.opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(3).after(Slot.JAB, 14)
						.when(c -> !npcSub(c)))
				.opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(3)
						.when(c -> !npcSub(c) && (c.targetStunned() || c.targetLocked())))
				.opt(Opt.tap(Slot.SIGNATURE).setup().range(3.5, 18).weight(6)
						.when(c -> !npcSub(c) && onEarth(c.rt)
								&& !c.threatened() && (c.meter() >= 20 || inOwnSwamp(c.rt)))
						.note("dive"))
				.opt(Opt.tap(Slot.SPECIAL_2).range(3, 9).feet().weight(4)
						.when(c -> ((State) c.st()).swamp == null && !c.targetAirborne())
						.note("liquefy under them"))
				.opt(Opt.tap(Slot.SPECIAL_1).range(4, 14).lead(1.7).weight(2).keep(10)
						.when(c -> !npcSub(c)))
				.opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> !npcSub(c)))
				.opt(Opt.tap(Slot.MOBILITY).range(8, 14).gapClose().when(c -> !npcSub(c)))
				.opt(Opt.tap(Slot.MOBILITY).escape().when(c -> !npcSub(c)))
				// Hurt and just hit: slide back out of reach.
				.opt(Opt.tap(Slot.MOBILITY).range(0, 3.5).away().weight(2)
						.when(c -> !npcSub(c) && c.hp() < 0.5f && c.sinceWeWereHit() < 20)
						.note("slide back out"))
				.opt(Opt.tap(Slot.ULTIMATE).range(0, 7).noLos().weight(10)
						.when(c -> !c.targetAirborne()
								&& (npcInSwamp(c) || c.targetLockedFor(14)
								|| (c.targetStunned() && c.dist < 5))))
				.custom(c -> {
					State s = (State) c.st();
					// Deep in the swamp (or it's about to expire): harden it onto them.
					Swamp w = s.swamp;
					// Hardens when the target is deep, at least 1.6 inside the edge (within 1.9 of
					// the centre for r 3.5), or when fewer than 15 ticks remain before the pool
					// lapses.
					if (w != null && c.now >= w.armedAt && w.hardenAt == 0 && w.inside(c.target)) {
						double dx = c.target.method_23317() - w.c.field_1352, dz = c.target.method_23321() - w.c.field_1350;
						boolean deep = Math.sqrt(dx * dx + dz * dz) <= w.r - 1.6;
						if (deep || w.until - c.now < 15) { c.tap(Slot.SPECIAL_2); return true; }
					}
					// Submerged at mid range: tunnel toward them.
					if (s.submerged && c.ready(Slot.MOBILITY) && c.dist > 4 && c.dist < 10 && !c.busy()) {
						c.tapAt(Slot.MOBILITY, c.target.method_19538());
						return true;
					}
					// Under 8 Mud outside its own pool and more than 5 away: press Signature
					// again, which surfaces through followUp before the drain reaches zero.
					if (s.submerged && c.meter() < 8 && !inOwnSwamp(c.rt) && c.dist > 5) {
						c.tap(Slot.SIGNATURE); return true;  // surface to refuel
					}
					// Nothing custom applies, so the weighted options decide.
					return false;
				});
	}
}
