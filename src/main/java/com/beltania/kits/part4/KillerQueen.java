package com.beltania.kits.part4;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
import com.beltania.entity.SandFigureEntity;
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
import com.beltania.registry.ModBlocks;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;
import com.beltania.time.TimeFields;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3922;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * Killer Queen: one bomb at a time (a touched person, a touched block, or a
 * flicked coin) that is clicked off on the user's timing, a heat-seeking tank
 * (Sheer Heart Attack), and Bites the Dust, which hides the stand in a target
 * and rewinds everyone nearby if that target hits the user.
 *
 * RESOURCE: Calm.
 */
public class KillerQueen extends StandKit {
	public KillerQueen() {
		super("killer_queen", "Killer Queen");
		rig = RigFamily.HUMANOID;
		palette = new int[] { 15312584, 5980014, 16051165, 16740272 };
		resourceName = "Calm";
		resourceColor = -1012544;
		resourceHow = "Calm refills 2/s once you have gone 2 s without being hit, +12 whenever "
				+ "a bomb catches someone (+6 for Sheer Heart Attack), +8 when "
				+ "Already Touched takes a blow. Every hit of 0.75+ you take costs "
				+ "3. Spend it on Sheer Heart Attack (35) and Bites the Dust (50).";
		role = "Bomb setplay / time-loop ambusher";
		canonStats = "ABDBBA";
		user = "Yoshikage Kira";
		part = 4;
		plan = "Touch one thing - a person, the floor, a coin - and blow it up on your own timing"
				+ "; send the tank after whoever runs hottest; and if they corner you, plant "
				+ "Bites the Dust so touching you undoes their whole attack.";

		set(Slot.JAB, new KqJab());
		set(Slot.HEAVY, new Straight());
		set(Slot.SIGNATURE, new BombTouch());
		set(Slot.SPECIAL_1, new SheerHeartAttack());
		set(Slot.SPECIAL_2, new CoinBomb());
		set(Slot.DEFENSIVE, new AlreadyTouched());
		set(Slot.MOBILITY, new BlastStep());
		set(Slot.ULTIMATE, new BitesTheDust());
	}

	// ==== Constants =========================================================
	static final class_2390 PINK = new class_2390(
			new Vector3f(0.96f, 0.55f, 0.80f), 1.0f);
	static final class_2390 PINK_SMALL = new class_2390(
			new Vector3f(0.96f, 0.55f, 0.80f), 0.6f);
	static final class_2390 SHA_HEAT = new class_2390(
			new Vector3f(1.0f, 0.42f, 0.18f), 0.8f);
	static final int SHA_LINE = -10854810;

	static final int NONE = 0, PERSON = 1, PLACED = 2, COIN = 3, STUCK = 4;

	static final int STUCK_TICKS = 60;  // 3 s a flicked coin stays stuck to someone
	static final int BRUSH_TICKS = 10;  // 0.5 s of holding guard shakes a stuck coin off
	static final int COIN_ARM_TICKS = 30; // a floor coin arms 1.5 s after it lands
	static final int BTD_TICKS = 100; // 5 s
	static final int REWIND_TICKS = 12; // rewind animation duration
	static final float STUCK_COIN = 0.2f;
	static final float MARK = 0.3f; // marker cube edge length

	static final class Snap {
		final class_1309 e;
		final float hp;
		final float yRot;
		final float xRot;
		final java.util.List<class_243> path = new java.util.ArrayList<>();

		Snap(class_1309 e) {
			this.e = e;
			hp = e.method_6032();
			yRot = e.method_36454();
			xRot = e.method_36455();
			path.add(e.method_19538());
		}
	}

	static final class State {
		// the one bomb
		int bomb = NONE;
		class_1309 bombed;
		class_243 bombPos;
		int bombArmedAt; // tick the bomb arms
		int bombUntil;
		final java.util.List<class_8113> bombMark = new java.util.ArrayList<>();

		StandProjectileEntity coin; // the in-flight flicked coin
		class_243 coinLast; // last known position of the flicked coin
		int clickAt = -1; // tick a pending click detonates, -1 if none
		boolean coinBomb; // the bomb is a Coin Bomb
		int stuckAt; // tick the flicked coin stuck - a Resolve Burst only shakes it
		// off if the burst came at or after this
		int brushTicks; // ticks actively brushing a stuck coin
		boolean coinArmed; // a floor coin is armed and goes off on touch

		// Sheer Heart Attack
		class_243 sha;
		class_243 shaDir = new class_243(0, 0, 1);
		final java.util.List<class_8113> shaParts = new java.util.ArrayList<>();
		LineEntity shaBox; // line target so shots can strike the tank
		BatchBUtil.Hurtbox shaBody;
		int shaUntil;
		int shaBlasts;
		int shaRearmAt;
		int shaStallUntil;
		int shaLastStruck = -1000;
		int shaRetargetAt;
		class_1309 shaTarget;
		class_243 shaHot;

		// Already Touched
		int lastHurt = -1000;
		int parryUntil;

		// Bites the Dust
		class_1309 host;
		int btdUntil;
		int plantedAt;
		int jabDeniedPress = -1;
		float otherDamage; // damage from others while planted - 5 withdraws
		int rewindStart = -1;
		final java.util.List<Snap> snap = new java.util.ArrayList<>();
		final java.util.List<class_3222> btdViewers = new java.util.ArrayList<>();
		class_8113 btdMark; // a small marker above the planted host
	}

	@Override
	public Object newState() {
		return new State();
	}

	@Override
	public float startResource() {
		return 50f;
	}

	// ==== Helpers ===========================================================
	static boolean inHost(StandRuntime rt) {
		return ((State) rt.st()).host != null;
	}

	static boolean denyInHost(StandRuntime rt) {
		if (inHost(rt)) {
			rt.deny("Killer Queen is inside the host");
			return true;
		}
		return false;
	}

	static boolean alive(StandRuntime rt, class_1309 e) {
		// Dimension and spectator checks make a bomb or host who left the level or went spectator
		// count as gone.
		return e != null && e.method_5805() && !e.method_31481() && e.method_37908() == rt.p.method_37908() // another
				// dimension counts as gone
				&& !(e instanceof class_3222 s && s.method_14239());
	}

	static boolean hazard(class_2680 s) {
		return s.method_26227().method_15767(class_3486.field_15518) || s.method_26164(class_3481.field_21952)
				|| s.method_27852(class_2246.field_10092)
				|| s.method_26164(class_3481.field_23799);
	}

	static class_8113 piece(class_3218 level, class_2680 state, class_243 corner,
			float sx, float sy, float sz) {
		// The teleport duration makes marker moves interpolate over 2 ticks on clients instead of
		// jumping. A failure to write the tag is ignored and the piece is still used.
		class_8113 d = SceneDressing.block(level, state, corner, sx, sy, sz, 0);
		if (d != null)
			try {
				class_2487 t = d.method_5647(new class_2487());
				t.method_10569("teleport_duration", 2);
				d.method_5651(t);
			} catch (RuntimeException ignored) {
			}
		return d;
	}

	// ==== Bomb machinery ====================================================
	static void clearBomb(StandRuntime rt) {
		State s = (State) rt.st();
		if (s.bombed != null)
			Tags.clear(s.bombed, "kq_bomb");
		for (class_8113 d : s.bombMark)
			Tags.clear(d, "kq_bomb");
		SceneDressing.remove(s.bombMark);
		// clearBomb removes its own coin unless it was deflected; a deflected coin is left in the
		// world.
		if (s.coin != null && !s.coin.method_31481()) {
			if (!BatchBUtil.deflected(rt, s.coin))
				s.coin.method_31472(); // a deflected coin is left flying
		}
		s.coin = null;
		s.coinLast = null;
		s.bomb = NONE;
		s.bombed = null;
		s.bombPos = null;
		s.clickAt = -1;
		s.coinBomb = false;
		s.brushTicks = 0;
		s.coinArmed = false;
	}

	static void chargePerson(StandRuntime rt, class_1309 e) {
		clearBomb(rt);
		State s = (State) rt.st();
		s.bomb = PERSON;
		s.bombed = e;
		// A charged person arms after 10 ticks and lasts 160 (8 s).
		s.bombArmedAt = rt.now() + 10;
		s.bombUntil = rt.now() + 160;
		rt.soundAt(e.method_19538(), class_3417.field_26980, 1.2f, 0.6f);
		rt.level().method_14199(PINK, e.method_23317(), e.method_23318() + 1, e.method_23321(), 10,
				0.3, 0.4, 0.3, 0.02);
		bombLabels(rt);
	}

	static void placeBomb(StandRuntime rt, class_243 at, class_8113 mark, int armTicks) {
		State s = (State) rt.st();
		s.bomb = PLACED;
		s.bombPos = at;
		s.bombArmedAt = rt.now() + armTicks;
		// A placed bomb lasts 300 ticks (15 s); the arming delay is passed in.
		s.bombUntil = rt.now() + 300;
		if (mark != null)
			s.bombMark.add(mark);
		rt.soundAt(at, class_3417.field_26980, 0.9f, 0.8f);
		bombLabels(rt);
	}

	/** Bomb info on the bombed target or on every marker. */
	static void bombLabels(StandRuntime rt) {
		State s = (State) rt.st();
		int now = rt.now();
		// Rounds the remaining ticks up to whole seconds. For example, 21 ticks shows 2s and 20
		// ticks shows 1s. The max keeps the label at 1s on the final tick.
		int secs = Math.max(1, (s.bombUntil - now + 19) / 20);
		String state = (now < s.bombArmedAt) ? "CHARGING" : secs + "s";
		if (s.bomb == PERSON && s.bombed != null) {
			Tags.showTo(rt.p, s.bombed, "kq_bomb", "BOMB " + state,
					-30008, 15);
			// the victim is told too
			if (s.bombed instanceof class_3222 v)
				Tags.showTo(v, s.bombed, "kq_bomb",
						"CHARGED BY KILLER QUEEN " + state, -30008, 15);
		}
		else if (s.bomb == STUCK && s.bombed != null) {
			Tags.showTo(rt.p, s.bombed, "kq_bomb",
					"COIN BOMB - G TO CLICK " + secs + "s", -30008, 15);
			// the victim knows there's a coin on them and how to get rid of it
			if (s.bombed instanceof class_3222 v)
				Tags.showTo(v, s.bombed, "kq_bomb",
						"A COIN IS STUCK TO YOU " + secs
								+ "s - HOLD GUARD TO SHAKE IT OFF", -42406, 15);
		}
		else if (s.bomb == PLACED && s.coinBomb) {
			String arm = s.coinArmed ? "ARMED" : "ARMING";
			for (class_8113 d : s.bombMark)
				Tags.showTo(rt.p, d, "kq_bomb",
						"COIN ON THE FLOOR - G TO CLICK (" + arm + ")",
						-30008, 15);
		}
		else if (s.bomb == PLACED)
			for (class_8113 d : s.bombMark)
				Tags.showTo(rt.p, d, "kq_bomb", "BOMB " + state, -30008, 15);
	}

	/** Where a stuck coin sits: just outside the body, to the side, at about
	 * half height. */
	static class_243 stuckSpot(class_1309 v) {
		double r = Math.toRadians(v.field_6283);
		// Turns body yaw into the sideways direction perpendicular to facing. The coin sits half
		// the body width plus 0.06 out and at 48% of body height.
		class_243 right = new class_243(-Math.cos(r), 0, -Math.sin(r));
		return v.method_19538().method_1019(right.method_1021(v.method_17681() * 0.5 + 0.06)) // just beyond
				// the body's width
				.method_1031(0, v.method_17682() * 0.48, 0);
	}

	/** A flicked coin hit someone: the bomb becomes a coin stuck to them for
	 * 3 s. Holding guard or a Resolve Burst shakes it off; clicking it blows
	 * it up beside them. */
	static void stickCoin(StandRuntime rt, class_1309 v) {
		State s = (State) rt.st();
		// A click pressed while the coin flew is carried over into the stuck state.
		int keepClick = s.clickAt; // a click pending while it flew survives
		for (class_8113 d : s.bombMark)
			Tags.clear(d, "kq_bomb");
		SceneDressing.remove(s.bombMark);
		s.bomb = STUCK;
		s.coinBomb = true;
		s.bombed = v;
		s.stuckAt = rt.now();
		s.brushTicks = 0;
		// Arming is set to now, so a stuck coin can be clicked immediately; it lasts STUCK_TICKS
		// (3 s).
		s.bombArmedAt = rt.now();
		s.bombUntil = rt.now() + STUCK_TICKS;
		s.clickAt = keepClick;
		class_243 at = stuckSpot(v);
		class_8113 coin = piece(rt.level(), class_2246.field_10205.method_9564(),
						at.method_1031(-0.1f, -0.1f, -0.1f), 0.2f, 0.2f, 0.2f);
		if (coin != null) {
			glow(coin, 16747208);
			s.bombMark.add(coin);
		}
		rt.soundAt(at, class_3417.field_24063, 1.0f, 2.0f);
		rt.soundAt(at, class_3417.field_26980, 1.2f, 1.4f);
		rt.level().method_14199(PINK, at.field_1352, at.field_1351, at.field_1350, 10, 0.15, 0.15, 0.15, 0.02);
		if (v instanceof class_3222 sp)
			sp.method_7353(
					class_2561.method_43470("A COIN IS STUCK TO YOU! Hold guard to shake it off"),
					true);
		bombLabels(rt);
	}

	static void glow(class_8113 d, int rgb) {
		try {
			class_2487 t = d.method_5647(new class_2487());
			t.method_10556("Glowing", true);
			t.method_10569("glow_color_override", rgb);
			d.method_5651(t);
		}
		catch (RuntimeException ignored) {
		}
	}

	static int blast(StandRuntime rt, class_243 at, double radius, float dmg, int stun, int flags,
			float calm) {
		return blast(rt, at, radius, dmg, stun, flags, calm, null);
	}

	/** @return how many the blast hit unblocked - Calm is only paid out when
	 * that is at least one. */
	static int blast(StandRuntime rt, class_243 at, double radius, float dmg, int stun, int flags,
			float calm, Slot src) {
		int n = 0;
		for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at, radius)) {
			// Every body in the sphere gets the same hit. n counts only hits that landed and were
			// not blocked, and Calm is paid once if n is at least 1, not per body.
			Hit h = Hit.of(rt.p, e, dmg).stun(stun).push(1.5, 0.45).flags(flags);
			if (src != null) h.slot(src); // per-move stats: which of his bombs landed
			h.origin = at; // the blast point
			if (Combat.hit(h) && !h.blocked)
				n++;
		}
		// Sweeps line targets across the blast width, so the tank and other line entities inside
		// it are struck too.
		LineEntity.strikeAlong(rt.level(), at.method_1031(-radius, 0.5, 0), at.method_1031(radius, 0.5, 0), radius, rt.p, 2);
		rt.level().method_14199(class_2398.field_11236, at.field_1352, at.field_1351 + 0.5, at.field_1350, 2, 0.4, 0.3, 0.4, 0);
		rt.level().method_14199(PINK, at.field_1352, at.field_1351 + 0.6, at.field_1350, 30, radius * 0.4, 0.5, radius * 0.4, 0.1);
		rt.level().method_14199(class_2398.field_11251, at.field_1352, at.field_1351 + 0.6, at.field_1350, 12, 0.5, 0.4, 0.5, 0.03);
		rt.soundAt(at, class_3417.field_15152.comp_349(), 1.0f, 1.25f);
		if (n > 0)
			rt.addResource(calm);
		return n;
	}

	/** The click lands: the bomb goes off. */
	static void detonate(StandRuntime rt) {
		State s = (State) rt.st();
		s.clickAt = -1;
		switch (s.bomb) {
		case PERSON: {
			class_1309 e = s.bombed;
			if (alive(rt, e)) {
				Hit h = Hit.of(rt.p, e, 4f).stun(14).push(1.5, 0.5).flags(16).slot(Slot.SIGNATURE);
				// The hit origin sits 1 block up so knockback and facing checks use the chest.
				h.origin = e.method_19538().method_1031(0, 1, 0); // at the chest, not the feet
				// A blocked hit still pays Calm and shows BOOM. Only a perfect guard suppresses
				// them.
				boolean landed = Combat.hit(h) && !h.perfectGuarded; // a perfect guard = no BOOM
				rt.level().method_14199(class_2398.field_11236, e.method_23317(), e.method_23318() + 1, e.method_23321(), 2, 0.3, 0.4, 0.3, 0);
				rt.level().method_14199(PINK, e.method_23317(), e.method_23318() + 1, e.method_23321(), 30, 0.4, 0.6, 0.4, 0.1);
				rt.soundAt(e.method_19538(), class_3417.field_15152.comp_349(), 1.1f, 1.2f);
				if (landed) {
					rt.addResource(12f);
					Tags.show(e, "kq_boom", "BOOM", -42406, 20);
				}
			}
			break;
		}
		case PLACED:
			if (s.bombPos != null)
				blast(rt, s.bombPos, 2.2, 3.5f, 12, 0, 12f,
						s.coinBomb ? Slot.SPECIAL_2 : Slot.SIGNATURE);
			break;
		case COIN: {
			// a deflected coin is not his anymore, and a coin removed by
			// anything but its own end is gone: the click does nothing
			StandProjectileEntity c = s.coin;
			// The click is void if the coin was deflected, or removed by something other than its
			// own end. A coin that ended on its own but has not been processed yet still blows up
			// at its last known position.
			boolean gone = c != null && (BatchBUtil.deflected(rt, c)
					|| (c.method_31481() && !BatchBUtil.endedNaturally(rt, c)));
			class_243 at = gone ? null : (c != null && !c.method_31481() ? c.method_19538() : s.coinLast);
			if (at != null)
				blast(rt, at, 2.0, 3.5f, 12, 2, 12f, Slot.SPECIAL_2);
			break;
		}
		case STUCK: {
			class_1309 v = s.bombed;
			if (alive(rt, v)) {
				// A stuck coin blows up beside the victim through an area blast, so it can also
				// catch bystanders. BOOM shows only if at least one body was hit unblocked.
				class_243 at = stuckSpot(v); // beside them, not inside
				if (blast(rt, at, 2.0, 3.5f, 12, 2, 12f, Slot.SPECIAL_2) > 0)
					Tags.show(v, "kq_boom", "BOOM", -42406, 20);
			}
			break;
		}
		default:
			break;
		}
		// Read before clearBomb resets bomb to NONE. Afterwards a PERSON bomb could no longer be
		// told apart, and it would get the short cooldown.
		boolean person = (s.bomb == PERSON); // before clearBomb zeroes it
		clearBomb(rt);
		bombSpent(rt, person);
	}

	/** Bomb Touch cooldown after a bomb is spent: never shortens a longer
	 * one already running. */
	static void bombSpent(StandRuntime rt, boolean person) {
		// Uses the max so a spent bomb never shortens a longer Signature cooldown. A person bomb
		// gives 90 ticks (4.5 s); anything else gives 40.
		rt.setCooldown(Slot.SIGNATURE,
				Math.max(rt.cooldownLeft(Slot.SIGNATURE), person ? 90 : 40));
	}

	/** Z / G with a bomb out: a click that goes off after a short delay.
	 * Only one click can be pending. He cannot click while stunned. */
	static void click(StandRuntime rt) {
		State s = (State) rt.st();
		int now = rt.now();
		// Returns without effect on a second press while a click is pending, so at most one
		// detonation is ever queued.
		if (s.bomb == NONE || s.clickAt >= 0)
			return;
		if (inHost(rt)) {
			rt.deny("Killer Queen is inside the host");
			return;
		}
		if (Status.of(rt.p).stunned(now))
			return;
		// Coin bombs skip the arming check entirely, so a flicked, stuck or floor coin can be
		// clicked at once. Only a touched person or a touched block must finish charging.
		if ((s.bomb == PERSON || (s.bomb == PLACED && !s.coinBomb)) && now < s.bombArmedAt) {
			rt.deny("Still charging");
			return;
		}
		// a charged person gets the longer delay; everything else 4 ticks
		s.clickAt = now + (s.bomb == PERSON ? 8 : 4);
		rt.anim(11);
		rt.sound(class_3417.field_14791, 2f, 1.6f);
		// the tell on the body that is about to go off
		if ((s.bomb == PERSON || s.bomb == STUCK) && s.bombed != null) {
			Tags.show(s.bombed, "kq_click", "CLICK!", -42406, 10);
			rt.soundAt(s.bombed.method_19538(), class_3417.field_14791, 1.5f, 1.6f);
			rt.level().method_14199(PINK, s.bombed.method_23317(), s.bombed.method_23318() + 1,
					s.bombed.method_23321(), 12, 0.3, 0.5, 0.3, 0.05);
		}
	}

	static void bombTick(StandRuntime rt, State s, int now) {
		if (s.bomb == NONE)
			return;
		class_3218 level = rt.level();
		// a pending click: a stun cancels it, otherwise it goes off on time
		if (s.clickAt >= 0) {
			if (Status.of(rt.p).stunned(now)) {
				s.clickAt = -1;
				rt.deny("Your hand was stopped - no click");
				if (s.bombed != null)
					Tags.clear(s.bombed, "kq_click");
			}
			else if (now >= s.clickAt) {
				detonate(rt);
				return;
			}
		}
		// a stuck coin's clock pauses while its victim is time-stopped
		if (s.bomb == STUCK && s.bombed != null && TimeFields.isFrozen(s.bombed))
			s.bombUntil++;
		// lifetime over: the bomb fizzles
		if (now >= s.bombUntil) {
			// A person or stuck bomb fizzles at the body's feet. A placed bomb fizzles at its
			// marker, and a coin in flight has neither, so it fizzles with no particles.
			class_243 at = (s.bomb == PERSON || s.bomb == STUCK) && s.bombed != null
					? s.bombed.method_19538() : s.bombPos;
			if (at != null)
				level.method_14199(class_2398.field_11251, at.field_1352, at.field_1351 + 0.3, at.field_1350, 4, 0.2, 0.1, 0.2, 0.01);
			if (s.bomb == STUCK && s.bombed != null) {
				Tags.show(s.bombed, "kq_boom", "THE COIN FIZZLED", -986896, 20);
				rt.soundAt(s.bombed.method_19538(), class_3417.field_24061, 0.8f, 1.8f);
			}
			clearBomb(rt);
			return;
		}
		switch (s.bomb) {
		case PERSON: {
			class_1309 e = s.bombed;
			// A charged person more than 48 blocks from the user, dead, in another dimension or a
			// spectator silently loses the bomb. No fizzle label is shown.
			if (!alive(rt, e) || e.method_5739(rt.p) > 48.0F) {
				clearBomb(rt); // dead, gone, or more than 48 blocks away
				return;
			}
			if (now % 10 == 0) {
				level.method_14199(PINK_SMALL, e.method_23317(), e.method_23318() + 0.1, e.method_23321(),
						2, 0.25, 0.05, 0.25, 0);
				bombLabels(rt);
			}
			break;
		}
		case PLACED: {
			class_243 p = s.bombPos;
			// The touch box is 2 wide, reaching 0.3 below and 1.3 above the bomb, so a body
			// standing on or just beside it sets it off.
			class_238 box = new class_238(p.field_1352 - 1, p.field_1351 - 0.3, p.field_1350 - 1, p.field_1352 + 1, p.field_1351 + 1.3, p.field_1350 + 1);
			if (s.coinBomb) {
				// a floor coin arms once its arm time has passed and nobody
				// is standing on it; armed, it goes off on the next touch
				if (now % 6 == 0)
					level.method_14199(PINK_SMALL, p.field_1352, p.field_1351 + 0.08, p.field_1350, 1, 0.15, 0.02, 0.15, 0);
				if (now % 20 == 0)
					level.method_14199(class_2398.field_29643, p.field_1352, p.field_1351 + 0.15, p.field_1350, 1, 0.1, 0.02, 0.1, 0);
				List<class_1309> touch = level.method_8390(class_1309.class, box,
						x -> Hitbox.valid(rt.p, x));
				if (!s.coinArmed) {
					// A floor coin arms only on a tick when nobody valid is inside the box.
					// Someone standing on it when it lands keeps it unarmed until they step off,
					// rather than blowing them up at once.
					if (now >= s.bombArmedAt && touch.isEmpty()) {
						s.coinArmed = true;
						rt.soundAt(p, class_3417.field_26980, 0.6f, 1.6f);
						bombLabels(rt);
					}
				}
				else if (!touch.isEmpty()) {
					Tags.show(touch.get(0), "kq_boom", "TOUCHED A BOMB", -42406, 20);
					// Stepping on a floor coin is credited to Special 2; the touched-block bomb
					// below is credited to the Signature.
					blast(rt, p, 2.2, 3.5f, 12, 0, 12f, Slot.SPECIAL_2);
					clearBomb(rt);
					return;
				}
				if (now % 10 == 0)
					bombLabels(rt);
				break;
			}
			if (now < s.bombArmedAt) {
				if (now % 2 == 0)
					level.method_14199(PINK_SMALL, p.field_1352, p.field_1351 + 0.1,
							p.field_1350, 3, 0.25, 0.1, 0.25, 0);
			}
			else {
				// armed: a faint marker, and anyone touching it sets it off
				if (now % 20 == 0) {
					level.method_14199(PINK_SMALL, p.field_1352, p.field_1351 + 0.05,
							p.field_1350, 1, 0.2, 0.02, 0.2, 0);
				}
				List<class_1309> touch = level.method_8390(class_1309.class, box,
						x -> Hitbox.valid(rt.p, x));
				if (!touch.isEmpty()) {
					Tags.show(touch.get(0), "kq_boom", "TOUCHED A BOMB", -42406, 20);
					blast(rt, p, 2.2, 3.5f, 12, 0, 12f, Slot.SIGNATURE);
					clearBomb(rt);
					return;
				}
			}
			if (now % 10 == 0)
				bombLabels(rt);
			break;
		}
		case COIN: {
			StandProjectileEntity c = s.coin;
			// Reached when the coin was removed or the reference was never set. Only a natural end
			// turns into a stuck coin or a floor coin; any other removal drops the bomb.
			if (c == null || c.method_31481()) {
				s.coin = null;
				// the coin ended on its own: it sticks to a body it struck
				// cleanly, or lands on the floor
				if (c != null && BatchBUtil.endedNaturally(rt, c)) {
					// The coin sticks only on a clean hit on a living, valid, non-sand-figure
					// body. A guarded front hit sets glanced, so the coin falls through to the
					// floor-landing branch instead.
					if (c instanceof CoinShot cs && cs.struck != null
							&& !cs.glanced && alive(rt, cs.struck) && Hitbox.valid(rt.p, cs.struck)
							&& !(cs.struck instanceof SandFigureEntity)) {
						stickCoin(rt, cs.struck);
						return;
					}
					class_243 last = BatchBUtil.endPos(c);
					// pull the resting spot back a little along its flight
					class_243 v = c.method_18798();
					// Backs the resting point 0.2 along the flight direction so a coin that ended
					// against a wall lands on the near side. The size check avoids normalizing a
					// near-zero velocity.
					if (v.method_1027() > 1.0e-4)
						last = last.method_1020(v.method_1029().method_1021(0.2));
					double y = SceneDressing.floorY(level, last.field_1352, last.field_1351, last.field_1350);
					// No floor found under the end point drops the bomb instead of leaving it
					// floating.
					if (Double.isNaN(y)) {
						clearBomb(rt); // no floor to land on
						return;
					}
					class_243 at = new class_243(last.field_1352, y, last.field_1350);
					class_8113 coin = piece(level, class_2246.field_10205.method_9564(),
							at.method_1031(-0.2, 0.001, -0.2), 0.4f, 0.06f, 0.4f); // a coin lying flat on the floor
					// placeBomb leaves clickAt alone, but it is kept and restored explicitly so a
					// click pressed while the coin flew still fires after it lands.
					int keepClick = s.clickAt;
					// Cleared without removal, since a flying coin has no marker entities yet.
					s.bombMark.clear();
					placeBomb(rt, at, coin, COIN_ARM_TICKS);
					s.coinArmed = false;
					s.clickAt = keepClick; // a click pending while it flew survives the landing
					level.method_14199(PINK, at.field_1352, at.field_1351 + 0.1, at.field_1350, 6, 0.15, 0.05, 0.15, 0);
					rt.soundAt(at, class_3417.field_24063, 0.8f, 1.8f);
					break;
				}
				// removed by anything else: the bomb is gone
				class_243 at = c != null ? c.method_19538() : s.coinLast;
				if (at != null)
					level.method_14199(class_2398.field_11251, at.field_1352, at.field_1351, at.field_1350, 4, 0.1, 0.1, 0.1, 0.01);
				clearBomb(rt);
				return;
			}
			// a deflected coin is no longer his bomb
			if (BatchBUtil.deflected(rt, c)) {
				s.coin = null;
				clearBomb(rt);
				return;
			}
			// in flight: track where the coin is
			s.coinLast = c.method_19538();
			if (now % 2 == 0)
				level.method_14199(PINK_SMALL, s.coinLast.field_1352, s.coinLast.field_1351, s.coinLast.field_1350, 1, 0, 0, 0, 0);
			return;
		}
		case STUCK: {
			class_1309 v = s.bombed;
			if (!alive(rt, v) || v.method_5739(rt.p) > 48.0F) {
				clearBomb(rt);
				return;
			}
			// shaking it off: a Resolve Burst since the coin stuck, or
			// holding guard for BRUSH_TICKS
			Status st = Status.peek(v);
			// Only a burst at or after the moment the coin stuck counts, so a burst used earlier
			// cannot shake off a later coin.
			if (st != null && st.lastBurstAt >= s.stuckAt) {
				shakeOff(rt, v, "RESOLVE BURST - COIN THROWN OFF");
				return;
			}
			StandRuntime ert = StandManager.get(v);
			// Guard held while time-stopped does not count, and any tick without guard resets the
			// count. The guard must be held 10 ticks in a row.
			if (ert != null && ert.guarding && !TimeFields.isFrozen(v)) {
				if (++s.brushTicks >= BRUSH_TICKS) {
					shakeOff(rt, v, "SHOOK THE COIN OFF");
					return;
				}
			}
			else
				s.brushTicks = 0; // the guard must be held the whole time
			// keep the coin cube on its spot beside the victim
			class_243 at = stuckSpot(v);
			for (class_8113 d : s.bombMark)
				if (!d.method_31481())
					d.method_5859(at.field_1352 - 0.1f, at.field_1351 - 0.1f, at.field_1350 - 0.1f);
			if (now % 3 == 0)
				level.method_14199(PINK_SMALL, at.field_1352, at.field_1351, at.field_1350, 1, 0.05, 0.05, 0.05, 0);
			if (now % 12 == 0)
				level.method_14199(class_2398.field_29643, at.field_1352, at.field_1351 + 0.1, at.field_1350, 1, 0.05, 0.05, 0.05, 0);
			if (now % 10 == 0)
				bombLabels(rt);
			break;
		}
		default:
			break;
		}
	}

	/** Guard or a Resolve Burst shakes the coin off a stuck victim. */
	static void shakeOff(StandRuntime rt, class_1309 v, String why) {
		class_243 at = stuckSpot(v);
		rt.level().method_14199(class_2398.field_11251, at.field_1352, at.field_1351, at.field_1350, 5, 0.1, 0.1, 0.1, 0.01);
		rt.soundAt(at, class_3417.field_24061, 0.9f, 1.6f);
		Tags.show(v, "kq_boom", why, -986896, 25);
		Tags.showTo(rt.p, rt.p, "kq_coin_off", "THEY SHOOK THE COIN OFF", -986896, 25);
		State s = (State) rt.st();
		if (s.bombed != null)
			Tags.clear(s.bombed, "kq_click");
		clearBomb(rt); // also cancels a pending click
	}

	/** Coin Bomb's flicked coin: remembers who it struck, and whether that
	 * was a guarded hit from the front. */
	static final class CoinShot extends BatchBUtil.ImpactShot {
		class_1309 struck; // the body it hit
		boolean glanced; // the hit was guarded from the front

		CoinShot(class_1937 level, int firedBy) {
			super(level, firedBy);
		}

		@Override
		protected void method_7454(class_3966 r) {
			if (!method_37908().field_9236) {
				if (ownerId() == firedBy && r.method_17782() instanceof class_1309 t) {
					struck = t;
					StandRuntime trt = StandManager.get(t);
					glanced = trt != null && trt.guarding
							&& Combat.isFront(t, method_19538().method_1020(method_18798()));
				}
			}
			super.method_7454(r);
		}
	}

	// ==== Sheer Heart Attack ================================================

	static boolean shaOut(State s) {
		return s.sha != null;
	}

	static void removeSha(StandRuntime rt, boolean puff) {
		State s = (State) rt.st();
		if (s.sha != null && puff) {
			rt.level().method_14199(class_2398.field_11251, s.sha.field_1352, s.sha.field_1351 + 0.3,
					s.sha.field_1350, 8, 0.2, 0.2, 0.2, 0.02);
			rt.soundAt(s.sha, class_3417.field_15131, 0.8f, 1.4f);
		}
		SceneDressing.remove(s.shaParts);
		if (s.shaBox != null)
			s.shaBox.method_31472();
		s.shaBox = null;
		BatchBUtil.removeHurtbox(s.shaBody);
		s.shaBody = null;
		s.sha = null;
		s.shaTarget = null;
		s.shaHot = null;
	}

	static void spawnSha(StandRuntime rt, class_243 at) {
		State s = (State) rt.st();
		removeSha(rt, false);
		class_3218 level = rt.level();
		s.sha = at;
		s.shaDir = rt.flatLook();
		// the tank: a flat base, a body on top, and a front piece that
		// turns toward where it is heading
		s.shaParts.add(piece(level, class_2246.field_10458.method_9564(),
				at.method_1031(-0.36, 0, -0.36), 0.72f, 0.14f, 0.72f));
		s.shaParts.add(piece(level, class_2246.field_10172.method_9564(),
				at.method_1031(-0.30, 0.14, -0.30), 0.60f, 0.30f, 0.60f));
		s.shaParts.add(piece(level, class_2246.field_10166.method_9564(),
				at.method_1031(-0.15, 0.16, -0.15), 0.30f, 0.26f, 0.30f));
		// A piece that failed to spawn is dropped so later loops never touch null entries.
		s.shaParts.removeIf(java.util.Objects::isNull);
		// a line target, so shots can strike the tank
		LineEntity box = Shots.line(rt, 3, SHA_LINE);
		box.startAt(at.method_1031(0, 0.1, 0)).endAt(at.method_1031(0, 1.1, 0));
		box.hp = 999;
		box.listener = (line, by, tags) -> shaStruck(rt, by, tags);
		Shots.addLine(rt, box);
		s.shaBox = box;
		// and a hurtbox, so melee can strike it too
		s.shaBody = BatchBUtil.hurtbox(rt, at, 0.8f,
				(by, tags) -> shaStruck(rt, by, tags));
		placeSha(rt);
	}

	static void placeSha(StandRuntime rt) {
		State s = (State) rt.st();
		class_243 at = s.sha;
		if (at == null)
			return;
		class_243 f = s.shaDir;
		class_243[] corners = { at.method_1031(-0.36, 0, -0.36), at.method_1031(-0.30, 0.14, -0.30),
				at.method_1031(f.field_1352 * 0.3 - 0.15, 0.16, f.field_1350 * 0.3 - 0.15) };
		for (int i = 0; i < s.shaParts.size() && i < corners.length; i++) {
			class_8113 d = s.shaParts.get(i);
			if (!d.method_31481())
				d.method_5859(corners[i].field_1352, corners[i].field_1351, corners[i].field_1350);
		}
		if (s.shaBox != null && !s.shaBox.method_31481()) {
			s.shaBox.startAt(at.method_1031(0, 0.1, 0)).endAt(at.method_1031(0, 1.1, 0));
		}
		if (s.shaBody != null && !s.shaBody.method_31481())
			BatchBUtil.moveHurtbox(s.shaBody, at);
		else // rebuilt if the hurtbox is gone
			s.shaBody = BatchBUtil.hurtbox(rt, at, 0.8f,
				(by, tags) -> shaStruck(rt, by, tags));
	}

	/** Something hit the tank: it stalls for a beat, is knocked away from
	 * the hit, and the user takes a little damage. */
	static void shaStruck(StandRuntime rt, class_1309 by, int tags) {
		State s = (State) rt.st();
		int now = rt.now();
		if (s.sha == null)
			return;
		// pinning blows stall it 40 ticks and don't knock it back; others stall 15
		boolean pin = (tags & 0x28) != 0;
		// hits within 8 ticks of the last one count once
		if (now - s.shaLastStruck < 8) {
			if (pin) // ...but a pin still takes hold
				s.shaStallUntil = Math.max(s.shaStallUntil, now + 40);
			return;
		}
		s.shaLastStruck = now;
		// Uses the max so a short stall never shortens a longer pin already running.
		s.shaStallUntil = Math.max(s.shaStallUntil, now + (pin ? 40 : 15));
		if (by != null && !pin) {
			class_243 away = s.sha.method_1020(by.method_19538());
			// The knockback direction is flattened so the tank is only shoved along the floor. A
			// hitter standing exactly on it gives no shove.
			away = new class_243(away.field_1352, 0, away.field_1350);
			if (away.method_1027() > 1e-4) {
				class_243 next = step(rt.level(), s.sha, away.method_1029().method_1021(1.5));
				if (next != null)
					s.sha = next;
			}
		}
		placeSha(rt);
		rt.soundAt(s.sha, class_3417.field_14833, 0.6f, 1.6f);
		rt.level().method_14199(class_2398.field_11205, s.sha.field_1352, s.sha.field_1351 + 0.4,
				s.sha.field_1350, 6, 0.2, 0.2, 0.2, 0.1);
		if (pin && s.shaParts.size() > 1)
			Tags.show(s.shaParts.get(1), "kq_sha_pin", "PINNED", -8599297, 40);
		// The attacker deals 0.5 to the user whenever a non-collapsed hit lands on the tank,
		// whether it was a pin or not.
		Hit back = Hit.of(by, rt.p, 0.5f).flags(4224); // the user feels the hit
		back.origin = s.sha;
		Combat.hit(back);
	}

	/** One step along the floor: returns the new position, or null if it
	 * would climb more than a block, drop more than 3, or enter a hazard. */
	static class_243 step(class_3218 level, class_243 from, class_243 delta) {
		// Tries the full move first, then each axis on its own, so the tank slides along walls. An
		// axis step is used only if that axis carried more than 0.02 of the move.
		class_243 r = tryStep(level, from, delta);
		if (r != null)
			return r;
		// sliding along an obstacle: try each axis alone
		r = tryStep(level, from, new class_243(delta.field_1352, 0, 0));
		if (r != null && Math.abs(delta.field_1352) > 0.02)
			return r;
		r = tryStep(level, from, new class_243(0, 0, delta.field_1350));
		if (r != null && Math.abs(delta.field_1350) > 0.02)
			return r;
		return null;
	}

	private static class_243 tryStep(class_3218 level, class_243 from, class_243 delta) {
		double nx = from.field_1352 + delta.field_1352, nz = from.field_1350 + delta.field_1350;
		// The floor is probed from one block above, so a step may climb up to 1.05 and drop up to
		// 3. Anything outside that range, or no floor at all, rejects the step.
		double y = SceneDressing.floorY(level, nx, from.field_1351 + 1.0, nz);
		if (Double.isNaN(y) || y > from.field_1351 + 1.05 || y < from.field_1351 - 3.0)
			return null;
		class_2338 at = class_2338.method_49637(nx, y + 0.05, nz);
		// Both the block at the feet and the block below must not be a hazard, so the tank never
		// walks into lava, fire or onto a campfire.
		if (hazard(level.method_8320(at)) || hazard(level.method_8320(at.method_10074())))
			return null;
		return new class_243(nx, y, nz);
	}

	/** How strongly a block draws the tank. */
	static int heatOf(class_2680 b) {
		// Lava, fire and stand fire draw strongest (45). A lit campfire gives 40, the block
		// checked next gives 30, and the listed blocks 12; everything else 0 and is ignored.
		if (b.method_26227().method_15767(class_3486.field_15518) || b.method_26164(class_3481.field_21952)
			|| b.method_27852(ModBlocks.STAND_FIRE))
			return 45;
		// lit campfires
		if (b.method_26164(class_3481.field_23799) && b.method_28498(class_3922.field_17352)
			&& b.method_11654(class_3922.field_17352))
			return 40;
		if (b.method_27852(class_2246.field_10092)) return 30;
		if (b.method_27852(class_2246.field_10336)
			|| b.method_27852(class_2246.field_10099)
			|| b.method_27852(class_2246.field_22092)
			|| b.method_27852(class_2246.field_22093)
			|| b.method_27852(class_2246.field_16541))
			return 12;
		return 0;
	}

	static int heatOf(class_1309 e) {
		// Every body starts at 10: +60 while burning, +20 while sprinting, +8 per heat level.
		// Example: a burning sprinter with heat 2 scores 106.
		int h = 10;
		if (e.method_5809())
			h += 60;
		if (e.method_5624())
			h += 20;
		Status st = Status.peek(e);
		if (st != null)
			h += st.heat * 8;
		return h;
	}

	/** Pick the hottest thing near the tank: a body within 20 blocks or a
	 * hot block nearby, minus 1.5 per block of distance. */
	static void retarget(StandRuntime rt, State s) {
		class_3218 level = rt.level();
		double best = -1e9;
		class_1309 bestE = null;
		class_243 bestHot = null;
		for (class_1309 e : Hitbox.sphere(level, rt.p, s.sha, 20)) {
			// Each block of distance costs 1.5. A plain body 4 away scores 10 - 6 = 4, and a lit
			// campfire 6 away scores 40 - 9 = 31, so the campfire wins.
			double score = heatOf(e) - e.method_19538().method_1022(s.sha) * 1.5;
			if (score > best) {
				best = score;
				bestE = e;
			}
		}
		// hot blocks are bait too
		class_2338 c = class_2338.method_49638(s.sha);
		// Scans a 13 x 5 x 13 block box around the tank every retarget, checked after the bodies
		// so a hotter block can replace the body target.
		for (class_2338 p : class_2338.method_10097(c.method_10069(-6, -2, -6), c.method_10069(6, 2, 6))) {
			int h = heatOf(level.method_8320(p));
			if (h <= 0)
				continue;
			class_243 at = class_243.method_24955(p);
			double score = h - at.method_1022(s.sha) * 1.5;
			if (score > best) {
				best = score;
				bestE = null;
				bestHot = at;
			}
		}
		s.shaTarget = bestE;
		// Only one goal is ever set: a body target clears the hot block and vice versa. Neither is
		// set when nothing scores above -1e9.
		s.shaHot = (bestE == null) ? bestHot : null;
	}

	static void shaTick(StandRuntime rt, State s, int now) {
		if (s.sha == null)
			return;
		class_3218 level = rt.level();
		// The tank also ends if its base piece is gone or was never created. The empty check keeps
		// get(0) from failing.
		if (now >= s.shaUntil || !rt.p.method_5805() || s.shaParts.isEmpty()
				|| s.shaParts.get(0).method_31481()) {
			removeSha(rt, true); // time is up, the user died, or the tank is gone
			return;
		}
		if (now >= s.shaRetargetAt) {
			// Retargets every 5 ticks rather than every tick, since each pass scans a block box
			// and nearby bodies.
			s.shaRetargetAt = now + 5; // re-pick the target 4 times a second
			retarget(rt, s);
		}
		// A target that died or left the dimension between retargets falls back to the hot block,
		// which is null whenever a body was chosen. The tank then idles until the next retarget.
		class_243 goal = (s.shaTarget != null && alive(rt, s.shaTarget))
				? s.shaTarget.method_19538() : s.shaHot;
		if (goal != null && now >= s.shaStallUntil) {
			class_243 to = new class_243(goal.field_1352 - s.sha.field_1352, 0, goal.field_1350 - s.sha.field_1350);
			double len = to.method_1033();
			if (len > 0.05) {
				s.shaDir = to.method_1029();
				// At most 0.2 per tick, i.e. 4 blocks per second, and never past the goal.
				class_243 next = step(level, s.sha, s.shaDir.method_1021(Math.min(0.2, len)));
				if (next != null)
					s.sha = next;
			}
			// Runs even when the step is rejected, so the front piece still turns toward the new
			// heading.
			placeSha(rt);
			// blows up when close enough to the goal, twice per launch
			double dy = goal.field_1351 - s.sha.field_1351;
			// The blast needs the rearm time passed, horizontal distance under 1.3, and the goal
			// between 1 below and 2 above. The first blast cannot come before 15 ticks after
			// launch.
			if (now >= s.shaRearmAt && len < 1.3 && dy > -1.0 && dy < 2.0) {
				class_243 at = s.sha.method_1031(0, 0.3, 0);
				blast(rt, at, 2.2, 4f, 12, 0, 6f, Slot.SPECIAL_1);
				// Picks piece 1 if it exists, otherwise piece 0, since pieces that failed to spawn
				// were dropped from the list.
				Tags.show(s.shaParts.get(Math.min(1, s.shaParts.size() - 1)), "kq_sha",
						"KOTCHI WO MIRO!", -42406, 20);
				s.shaBlasts++;
				// After a blast it waits 40 ticks to rearm and stalls 12. The second blast removes
				// the tank.
				s.shaRearmAt = now + 40;
				s.shaStallUntil = now + 12;
				if (s.shaBlasts >= 2) {
					removeSha(rt, true);
					return;
				}
			}
		}
		if (now % 3 == 0)
			level.method_14199(SHA_HEAT, s.sha.field_1352, s.sha.field_1351 + 0.5, s.sha.field_1350, 1, 0.1, 0.05, 0.1, 0);
		if (now % 8 == 0)
			rt.soundAt(s.sha, class_3417.field_14784, 0.25f, 1.8f);
		if (now % 10 == 0 && s.shaParts.size() > 1) {
			// the label shows what the tank is chasing
			String who = s.shaTarget != null ? s.shaTarget.method_5477().getString()
					: (s.shaHot != null ? "FIRE" : "...");
			Tags.show(s.shaParts.get(1), "kq_sha", "LOOK HERE! > " + who,
					-986896, 15);
		}
	}

	// ==== Bites the Dust / rewind ===========================================

	static void plant(StandRuntime rt, class_1309 host, int ticks) {
		State s = (State) rt.st();
		clearBomb(rt); // planting ends any live bomb
		s.host = host;
		s.plantedAt = rt.now();
		s.btdUntil = rt.now() + ticks;
		s.otherDamage = 0f;
		s.rewindStart = -1;
		s.snap.clear();
		// snapshot the user, the host, and every other non-spectator player
		// within 24 blocks
		s.snap.add(new Snap(rt.p));
		if (host != rt.p)
			s.snap.add(new Snap(host));
		// Other players are snapshotted only if alive, not spectating and within 24 blocks of the
		// user at the moment of the plant.
		for (class_3222 o : rt.level().method_18456())
			if (o != rt.p && o != host && !o.method_7325() && o.method_5805()
					&& o.method_5739(rt.p) <= 24.0F)
				s.snap.add(new Snap(o));
		rt.soundAt(host.method_19538(), class_3417.field_14703, 1.5f, 1.4f);
		rt.level().method_14199(PINK, host.method_23317(),
				host.method_23318() + host.method_17682() * 0.55, host.method_23321(), 20, 0.3, 0.3, 0.3, 0.05);
		// every snapshotted player gets the client cue, with their role
		// (0 user, 1 host, 2 other)
		s.btdViewers.clear();
		for (Snap sn : s.snap)
			if (sn.e instanceof class_3222 sp) {
				int role = sp == rt.p ? 0 : (sp == host ? 1 : 2);
				// Role 0 goes to the user, 1 to the host, 2 to every other snapshotted player;
				// non-player snapshots get no cue and are not viewers.
				Net.cue(sp, 42, ticks, role, 0.0,
						host.method_5628());
				s.btdViewers.add(sp);
			}
		s.btdMark = piece(rt.level(), class_2246.field_10375.method_9564(),
				markCorner(host, rt.now()), 0.3f, 0.3f, 0.3f); // a small marker above the host's head
		btdLabels(rt);
	}

	/** The marker bobs gently above the host's head. */
	static class_243 markCorner(class_1309 host, int now) {
		double bob = Math.sin(now * 0.25) * 0.06;
		return host.method_19538().method_1031(-0.15f, host.method_17682() + 0.28 + bob, -0.15f);
	}

	static void btdLabels(StandRuntime rt) {
		State s = (State) rt.st();
		if (s.host == null)
			return;
		// Rounds up to whole seconds in the same way as the bomb labels.
		int secs = Math.max(1, (s.btdUntil - rt.now() + 19) / 20);
		Tags.show(s.host, "kq_btd", "BITES THE DUST " + secs + "s: DON'T TOUCH "
				+ rt.p.method_5477().getString().toUpperCase(Locale.ROOT), -30008, 15);
		Tags.show(rt.p, "kq_btd_self", "KILLER QUEEN IS IN THE HOST " + secs + "s",
				-30008, 15);
	}

	static void endBtd(StandRuntime rt) {
		State s = (State) rt.st();
		int now = rt.now();
		if (s.host != null) {
			Tags.clear(s.host, "kq_btd");
			// tell every viewer's client it is over
			for (class_3222 v : s.btdViewers)
				if (!v.method_14239())
					Net.cue(v, 43, 0, 0, 0, s.host.method_5628());
		}
		s.btdViewers.clear();
		if (s.btdMark != null && !s.btdMark.method_31481())
			SceneDressing
				.remove(new java.util.ArrayList<class_8113>(java.util.List.of(s.btdMark)));
		s.btdMark = null;
		Tags.clear(rt.p, "kq_btd_self");
		// after a rewind, release the roots and stuns it put on everyone
		if (s.rewindStart >= 0)
			for (Snap sn : s.snap) {
				Status st = Status.peek(sn.e);
				if (st != null) {
					if (st.rootUntil > now)
						st.rootUntil = now;
					if (st.stunUntil > now)
						st.stunUntil = now;
				}
			}
		s.snap.clear();
		s.host = null;
		s.rewindStart = -1;
	}

	/** The host touched Kira: start the rewind. */
	static void trigger(StandRuntime rt) {
		State s = (State) rt.st();
		int now = rt.now();
		s.rewindStart = now;
		java.util.List<class_3222> caught = new java.util.ArrayList<>();
		for (Snap sn : s.snap) {
			if (!alive(rt, sn.e))
				continue;
			// everyone in the snapshot is rooted for the rewind; all but
			// the user are stunned as well
			Status st = Status.of(sn.e);
			// The root lasts REWIND_TICKS + 1 so it still holds on the final tick, when everyone
			// lands on the oldest point.
			st.root(now, REWIND_TICKS + 1);
			if (sn.e != rt.p)
				st.stun(now, REWIND_TICKS + 1);
			if (sn.e instanceof class_3222 sp) {
				Net.cue(sp, 44, REWIND_TICKS, 0, 0, s.host.method_5628());
				caught.add(sp);
			}
			rt.soundAt(sn.e.method_19538(), class_3417.field_19344, 1.2f, 0.5f);
		}
		// non-spectator players within 32 blocks who were not in the
		// snapshot get the cue as onlookers
		for (class_3222 o : rt.level().method_18456())
			if (!caught.contains(o) && !o.method_7325() && o.method_5739(rt.p) <= 32.0F)
				Net.cue(o, 44, REWIND_TICKS, 1, 0, s.host.method_5628());
		if (s.btdMark != null && !s.btdMark.method_31481())
			SceneDressing
				.remove(new java.util.ArrayList<class_8113>(java.util.List.of(s.btdMark)));
		s.btdMark = null;
		if (s.host != null)
			Tags.show(s.host, "kq_btd", "ANOTHER ONE BITES THE DUST", -42406, 30);
		Tags.show(rt.p, "kq_btd_self", "REWIND", -30008, 20);
	}

	static void moveTo(StandRuntime rt, class_1309 e, class_243 to, Snap sn, boolean last) {
		class_3218 level = rt.level();
		// nothing to do if it is already there
		class_243 d = to.method_1020(e.method_19538());
		// Points already reached, within 0.001 blocks, are skipped.
		if (d.method_1027() < 1.0e-6)
			return;
		// no moving into blocks or hazards
		if (!level.method_8587(e, e.method_5829().method_989(d.field_1352, d.field_1351, d.field_1350)))
			return;
		class_2338 feet = class_2338.method_49637(to.field_1352, to.field_1351 + 0.05, to.field_1350);
		if (hazard(level.method_8320(feet)) || hazard(level.method_8320(feet.method_10074())))
			return;
		// Velocity and fall distance are cleared so the rewind neither carries momentum nor causes
		// fall damage.
		e.method_18799(class_243.field_1353);
		e.field_6017 = 0;
		// players go through their connection so the client stays in sync;
		// the last step also restores their facing
		if (e instanceof class_3222 sp)
			sp.field_13987.method_14363(to.field_1352, to.field_1351, to.field_1350, last ? sn.yRot : sp.method_36454(),
					last ? sn.xRot : sp.method_36455());
		else
			e.method_5859(to.field_1352, to.field_1351, to.field_1350);
		level.method_14199(class_2398.field_23190, to.field_1352, to.field_1351 + 1.0, to.field_1350, 4, 0.3, 0.5, 0.3, 0.02);
	}

	static void btdTick(StandRuntime rt, State s, int now) {
		if (s.host == null)
			return;
		if (s.rewindStart >= 0) {
			// walk everyone back along their recorded path over
			// REWIND_TICKS, landing on the oldest point
			int k = now - s.rewindStart;
			boolean last = k >= REWIND_TICKS;
			for (Snap sn : s.snap) {
				if (!alive(rt, sn.e))
					continue;
				int n = sn.path.size() - 1;
				// Maps rewind progress onto the recorded path, newest point first. Example: 25
				// recorded points (n = 24) at k = 6 gives 24 - round(6 * 24 / 12) = 12, the middle
				// of the path. The last tick always lands on index 0, the position at the plant.
				int idx = last ? 0 : Math.max(0, n - (int) Math.round((double) k * n / REWIND_TICKS));
				moveTo(rt, sn.e, sn.path.get(idx), sn, last);
			}
			if (last)
				finishRewind(rt, s);
			return;
		}
		// Checked only outside a rewind: a host who dies before touching ends the plant with no
		// timeout blast.
		if (!alive(rt, s.host)) {
			endBtd(rt);
			return;
		}
		// record each snapshotted body's path
		for (Snap sn : s.snap)
			if (alive(rt, sn.e) && sn.path.size() < 104) // capped length
				sn.path.add(sn.e.method_19538());
		class_1309 h = s.host;
		if (s.btdMark != null && !s.btdMark.method_31481()) {
			class_243 m = markCorner(h, now);
			s.btdMark.method_5859(m.field_1352, m.field_1351, m.field_1350);
		}
		if (now % 4 == 0) {
			// a pink ring around the host, shown to every player within
			// 48 blocks except the host
			double y = h.method_23318() + h.method_17682() * 0.55;
			for (class_3222 v : rt.level().method_18456()) {
				if (v == h || v.method_5739(h) > 48.0F)
					continue;
				for (int i = 0; i < 6; i++) {
					double a = i * Math.PI / 3 + now * 0.15;
					rt.level().method_14166(v, PINK_SMALL, true, h.method_23317() + Math.cos(a) * 0.7, y, h.method_23321() + Math.sin(a) * 0.7, 1, 0, 0, 0, 0);
				}
			}
		}
		if (now % 10 == 0)
			btdLabels(rt);
		if (now >= s.btdUntil) {
			// time ran out: the host takes 3 if within 12 blocks and in sight
			if (h.method_5739(rt.p) <= 12.0F
					&& Hitbox.los(rt.level(), rt.p.method_33571(), h.method_33571(), rt.p)) {
				Hit hit = Hit.of(rt.p, h, 3f).stun(10).push(1.0, 0.4).flags(80).slot(Slot.ULTIMATE);
				hit.origin = h.method_33571();
				Combat.hit(hit);
				rt.level().method_14199(class_2398.field_11236, h.method_23317(), h.method_23320(), h.method_23321(), 1, 0, 0, 0, 0);
				rt.soundAt(h.method_19538(), class_3417.field_15152.comp_349(), 1f, 1.4f);
				Tags.show(h, "kq_boom", "BITES THE DUST", -42406, 20);
			}
			else
				Tags.show(rt.p, "kq_btd_end", "THE HOST GOT AWAY", -986896, 30);
			endBtd(rt);
		}
	}

	static void finishRewind(StandRuntime rt, State s) {
		class_1309 host = s.host;
		for (Snap sn : s.snap)
			if (sn.e != host && alive(rt, sn.e))
				// health goes back to the snapshot too (at least 0.5)
				sn.e.method_6033(Math.min(sn.e.method_6063(), Math.max(0.5f, sn.hp)));
		// endBtd comes before the host's hit. It trims every snapshotted body's stun back to now,
		// so running it after the hit would cut the host's 16-tick stun short. It also clears
		// host, so later incoming hits are no longer treated as Bites the Dust.
		endBtd(rt);
		if (alive(rt, host)) {
			Hit h = Hit.of(rt.p, host, 5f).stun(16).push(1.0, 0.6).flags(80).slot(Slot.ULTIMATE);
			h.origin = host.method_33571();
			Combat.hit(h);
			rt.level().method_14199(class_2398.field_11221, host.method_23317(), host.method_23318() + 1, host.method_23321(), 1, 0, 0, 0, 0);
			rt.level().method_14199(PINK, host.method_23317(), host.method_23318() + 1, host.method_23321(), 40, 0.5, 0.7, 0.5, 0.15);
			rt.soundAt(host.method_19538(), class_3417.field_15152.comp_349(), 1.6f, 0.9f);
			// Players within 40 of the host get the explosion cue whether or not they were
			// snapshotted.
			Tags.show(host, "kq_boom", "BITES THE DUST", -42406, 30);
			// players within 40 blocks of the host get the explosion cue
			for (class_3222 v : rt.level().method_18456())
				if (v.method_5739(host) <= 40.0F)
					Net.cue(v, 45, host.method_23317(), host.method_23318() + 1.0, host.method_23321(), host.method_5628());
		}
	}

	// ==== Wiring ============================================================
	@Override
	public int hudFlags(StandRuntime rt) {
		State s = (State) rt.st();
		int f = 0;
		if (s.bomb != NONE)
			f |= 1;
		if (shaOut(s))
			f |= 2;
		if (s.host != null)
			f |= 4;
		// a Coin Bomb in the air, stuck to someone, or on the floor
		if (s.coinBomb && (s.bomb == COIN || s.bomb == PLACED || s.bomb == STUCK))
			f |= 8;
		return f;
	}

	/** Exposed: the tank is out and more than 6 blocks away. */
	@Override
	public boolean exposed(StandRuntime rt) {
		State s = (State) rt.st();
		// Distance is measured from the user's feet to the tank's base, in straight-line blocks.
		return s.sha != null && s.sha.method_1022(rt.p.method_19538()) > 6;
	}

	@Override
	public void tick(StandRuntime rt) {
		State s = (State) rt.st();
		int now = rt.now();
		if (now - s.lastHurt > 40)
			rt.addResource(0.1f * (rt.summoned ? 1f : 1.5f)); // +2/s summoned, +3/s otherwise
		bombTick(rt, s, now);
		shaTick(rt, s, now);
		btdTick(rt, s, now);
	}

	@Override
	public void onDamaged(StandRuntime rt, float amount) {
		State s = (State) rt.st();
		s.lastHurt = rt.now();
		// Any damage resets the regen delay, but only hits of 0.75 or more cost Calm.
		if (amount >= 0.75f)
			rt.addResource(-3f);
	}

	@Override
	public boolean onIncoming(StandRuntime rt, Hit hit) {
		State s = (State) rt.st();
		int now = rt.now();
		// BITES THE DUST: a qualifying hit from the host is cancelled and
		// triggers the rewind; damage from anyone else adds up toward a
		// forced withdrawal
		if (s.host != null && s.rewindStart < 0 && hit.attacker != null
				&& hit.damage > 0) {
			// A hit from the host that does not count as a touch returns false and lands normally.
			// It does not count toward otherDamage either.
			if (hit.attacker == s.host) {
				if (handOnKira(rt, s, hit)) {
					trigger(rt);
					return true;
				}
				return false;
			}
			// Hits carrying this flag are ignored here and in handOnKira, so they neither trigger
			// nor withdraw the plant.
			if (!hit.has(4096)) {
				s.otherDamage += hit.damage;
				// Damage from everyone but the host accumulates across hits. For example, 2 + 1.5
				// + 1.5 reaches 5 and forces a withdrawal.
				if (s.otherDamage >= 5f) {
					Tags.show(rt.p, "kq_btd_end", "WITHDRAWN", -986896, 30);
					endBtd(rt);
				}
			}
			return false;
		}
		// nothing lands during the rewind
		if (s.host != null && s.rewindStart >= 0)
			return true;
		// ALREADY TOUCHED: the next melee hit in the window deals half and
		// its attacker gets charged
		if (rt.action instanceof AlreadyTouched && now < s.parryUntil
				&& hit.has(1) && hit.attacker != null
				&& !hit.has(64) && !hit.has(32)) {
			// The window is closed at once, so only one hit per use is halved.
			s.parryUntil = 0;
			ActionData.of(rt).flag = true;
			hit.damage *= 0.5f;
			class_1309 a = hit.attacker;
			// The charge waits one tick so chargePerson's clearBomb and new labels are not applied
			// while the blow is still being resolved. It is skipped if Bites the Dust was planted
			// in between.
			rt.schedule(1, () -> { // a tick later, after this hit has resolved
				if (alive(rt, a) && ((State) rt.st()).host == null) {
					chargePerson(rt, a);
					Tags.show(a, "kq_touched", "KILLER QUEEN TOUCHED YOU", -30008, 30);
				}
			});
			rt.addResource(8f);
			rt.sound(class_3417.field_26980, 1.4f, 0.5f);
			return false;
		}
		return false;
	}

	/** Whether the host's hit counts as touching Kira: a projectile fired
	 * since the plant, or a melee blow from close by. */
	static boolean handOnKira(StandRuntime rt, State s, Hit hit) {
		if (hit.has(4096))
			return false;
		if (hit.damage <= 0)
			return false;
		class_1309 host = s.host;
		int since = rt.now() - s.plantedAt;
		class_1297 via = hit.via;
		if (via != null && via != host) {
			// only a projectile that was fired after the plant
			if (via instanceof class_1676 pr) {
				// A stand projectile in any state other than 0 never counts as the host's touch.
				if (pr instanceof StandProjectileEntity sp && sp.state() != 0)
					return false;
				// Only a projectile whose lifetime in ticks is no more than the time since the
				// plant counts. A shot already in flight before the plant is excluded.
				return pr.field_6012 <= since;
			}
			return false;
		}
		if (!hit.has(1))
			return false;
		// A melee touch requires the host within 5.5 of the user and, when known, a hit origin
		// within 4.5 of the host.
		if (host.method_5739(rt.p) > 5.5)
			return false;
		if (hit.origin != null && hit.origin.method_1022(host.method_19538()) > 4.5)
			return false;
		StandRuntime hrt = StandManager.get(host);
		// A host with no stand runtime at all always counts once the range checks pass.
		if (hrt == null)
			return true;
		// A host running a stand action must have started it at or after the plant tick, so a
		// swing begun before planting does not count.
		if (hrt.action != null) // the action must have started after the plant
			return hrt.actionStart >= s.plantedAt;
		// A host without a stand runtime but with one counts only if it is a player whose attack
		// cooldown has just been reset by this swing. Other entities with no action never count.
		return host instanceof class_1657 pl && pl.method_7261(0.0F) < 0.05F;
	}

	@Override
	public void onDesummon(StandRuntime rt) {
		removeSha(rt, true);
		// bombs stay out
	}

	@Override
	public void onRemove(StandRuntime rt) {
		clearBomb(rt);
		removeSha(rt, false);
		endBtd(rt);
		((State) rt.st()).parryUntil = 0;
	}

	// ==== Moves =============================================================
	/** Three chops, the last one heavier. */
	static final class KqJab extends ChainJab {
		KqJab() {
			super("Killer Queen", 3, 5,
					Strike.of(1.5f).reach(3).stun(6).push(0.3).sound(class_3417.field_14840, 1.3f),
					Strike.of(1.6f).reach(3).stun(6).push(0.3).sound(class_3417.field_14840, 1.2f),
					Strike.of(1.8f).reach(3).stun(12).push(1.1).sound(class_3417.field_14999, 1.0f));
			info("3 chops, 1.5 / 1.6 / 1.8 dmg, 3 reach");
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (!inHost(rt))
				return true;
			// deny once per press, not every tick the key is held
			State s = (State) rt.st();
			// Holding Jab retries canStart every tick. Keying the denial on the press tick shows
			// it once per press.
			int press = rt.pressedAt[Slot.JAB.key.ordinal()];
			if (s.jabDeniedPress != press) {
				s.jabDeniedPress = press;
				rt.deny("Killer Queen is inside the host");
			}
			return false;
		}
	}

	/** Killer Queen's Straight: a heavy punch that detonates an armed charged
	 * person on contact. */
	static final class Straight extends Move {
		Straight() {
			super("Killer Queen Straight", 80);
			stamina = 8;
			info = "7-tick windup, 3.2 reach: 3.5 dmg, 16 stun, 2-block knockback. On the person you charged (once armed): contact detonation, 4 dmg and a launch. Whiff = 12 recovery";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			return !denyInHost(rt);
		}

		@Override
		public boolean start(StandRuntime rt) {
			rt.anim(3);
			rt.windup(7);
			rt.sound(class_3417.field_14706, 0.8f, 0.6f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			if (t == 7) {
				rt.anim(4);
				State s = (State) rt.st();
				class_243 from = rt.origin();
				LineEntity.strikeAlong(rt.level(), from, from.method_1019(rt.look().method_1021(3.2)), 0.7, rt.p, 1);
				List<class_1309> hit = Hitbox.capsule(rt.level(), rt.p, from, rt.look(), 3.2, 0.7);
				for (class_1309 e : hit) {
					// A contact detonation needs the PERSON bomb on this body and its arming time
					// passed. Other bodies in the swing take the normal 3.5.
					boolean contact = s.bomb == PERSON && e == s.bombed && rt.now() >= s.bombArmedAt;
					Hit h = Hit.of(rt.p, e, contact ? 4f : 3.5f).stun(16).push(2.0, contact ? 0.6 : 0.2).flags(1);
					// only an unblocked, unguarded connect detonates
					if (Combat.hit(h) && contact && !h.blocked && !h.perfectGuarded) {
						rt.level().method_14199(class_2398.field_11236, e.method_23317(), e.method_23318() + 1, e.method_23321(), 1, 0, 0, 0, 0);
						rt.level().method_14199(PINK, e.method_23317(), e.method_23318() + 1, e.method_23321(), 24, 0.4, 0.5, 0.4, 0.1);
						rt.soundAt(e.method_19538(), class_3417.field_15152.comp_349(), 1f, 1.3f);
						Tags.show(e, "kq_boom", "CONTACT DETONATION", -42406, 20);
						rt.addResource(12f);
						clearBomb(rt);
						bombSpent(rt, true);
					}
				}
				rt.sound(hit.isEmpty() ? class_3417.field_14914 : class_3417.field_15016, 1f, 0.8f);
				// Recovery applies only when the capsule found no one, even if every hit was
				// blocked.
				if (hit.isEmpty()) // whiff recovery
					rt.recover(12);
			}
			return t < 15;
		}
	}

	/** Touch = charge a person / plant on a block. Z again = Click! */
	static final class BombTouch extends Move {
		BombTouch() {
			super("Bomb Touch", 40);
			stamina = 6;
			info = "5-tick touch, 3.4 reach: 1 dmg and the person is charged (arms in 0.5 s, lasts 8 s; a guarded touch charges nothing). No one in reach: the block you look at (4.5) becomes a contact bomb (arms 0.6 s, 15 s): 3.5 dmg in 2.2 blocks to whoever touches it. One bomb at a time. Z again: Click! (person: goes off 8 ticks later for 4 unblockable dmg unless you are stunned first; objects: 4 ticks). After a person goes off, the touch needs 4.5 s";
		}

		@Override
		public boolean followUp(StandRuntime rt) {
			if (((State) rt.st()).bomb == NONE)
				return false;
			KillerQueen.click(rt);
			return true;
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			return !denyInHost(rt);
		}

		@Override
		public boolean start(StandRuntime rt) {
			rt.anim(9);
			rt.windup(5);
			rt.sound(class_3417.field_14581.comp_349(), 1.0f, 1.2f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			if (t == 5) {
				class_243 eye = rt.p.method_33571();
				// someone in reach: touch and charge them
				class_1309 e = Hitbox.first(rt.level(), rt.p, eye, rt.look(), 3.4, 0.7);
				// A body in reach always takes priority over the block. A guarded touch is spent
				// without placing anything.
				if (e != null) {
					Hit h = Hit.of(rt.p, e, 1f).stun(6).push(0.3).flags(1);
					if (Combat.hit(h) && !h.blocked && !h.perfectGuarded)
						chargePerson(rt, e);
					else
						rt.deny("Guarded - nothing charged");
					return t < 12;
				}
				// otherwise the block looked at becomes the bomb, unless an
				// enemy is already within 2.5 of it
				class_3965 r = Hitbox.blockRay(rt.level(), eye, rt.look(), 4.5, rt.p);
				// The ray hit nothing within 4.5, so the move ends with a short cooldown instead
				// of the full one.
				if (r.method_17783() == class_239.class_240.field_1333) {
					rt.recover(8);
					rt.setCooldown(Slot.SIGNATURE, 12);
					rt.deny("Nothing within reach to touch");
					return t < 12;
				}
				class_243 at = r.method_17784();
				// Refuses a block bomb with an enemy within 2.5 of the hit point, so it cannot be
				// placed directly under someone.
				if (!rt.level().method_8390(class_1309.class,
						new class_238(at, at).method_1014(2.5), x -> Hitbox.valid(rt.p, x)).isEmpty()) {
					rt.recover(6);
					rt.setCooldown(Slot.SIGNATURE, 12);
					rt.deny("Too close to an enemy - charge it ahead of them");
					return t < 12;
				}
				clearBomb(rt); // one live bomb at a time
				// An almost invisible marker entity carries the label for a block bomb.
				class_8113 mark = piece(rt.level(), class_2246.field_10124.method_9564(),
						at, 0.01f, 0.01f, 0.01f);
				placeBomb(rt, at, mark, 12);
				rt.level().method_14199(PINK, at.field_1352, at.field_1351 + 0.1, at.field_1350, 8, 0.2, 0.1, 0.2, 0);
			}
			return t < 12;
		}

		@Override
		public String label(int hudFlags) {
			return (hudFlags & 1) != 0 ? "Click!" : name;
		}
	}

	/** The tank: crawls after the hottest target nearby and blows up next
	 * to it. */
	static final class SheerHeartAttack extends Move {
		SheerHeartAttack() {
			super("Sheer Heart Attack", 300);
			resourceCost = 35;
			info = "35 Calm: a tank crawls out (4 blocks/s, 10 s) and hunts the hottest thing within 20 - burning foes, sprinters, heated targets, then any body; lava, fire and campfires lure it. Blows up within 1.3 of it: 4 dmg in 2.2 blocks (guardable), twice per launch. Hits knock it back 1.5 and cost you 0.5; freezing / guard-crushing blows pin it 2 s. You are Exposed while it is over 6 blocks away. R again: recall";
		}

		@Override
		public boolean followUp(StandRuntime rt) {
			State s = (State) rt.st();
			if (!shaOut(s))
				return false;
			removeSha(rt, true); // pressing again recalls it
			rt.anim(17);
			return true;
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (denyInHost(rt))
				return false;
			if (rt.resource < 35) {
				rt.deny("Needs 35 Calm");
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			rt.spendResource(35);
			State s = (State) rt.st();
			class_243 f = rt.flatLook();
			// Spawns 1.2 ahead only if that step is a legal floor move; otherwise the tank starts
			// at the user's feet.
			class_243 at = step(rt.level(), rt.p.method_19538(), f.method_1021(1.2)); // in front of him if the floor allows
			if (at == null)
				at = rt.p.method_19538();
			spawnSha(rt, at);
			s.shaUntil = rt.now() + 200; // 10 s
			s.shaBlasts = 0;
			s.shaRearmAt = rt.now() + 15;
			s.shaStallUntil = rt.now() + 6;

			s.shaRetargetAt = rt.now();
			rt.anim(8);
			rt.sound(class_3417.field_15082, 1.2f, 1.4f);
			rt.soundAt(at, class_3417.field_14832, 0.4f, 1.8f);
			// Returning false ends the action at once; the tank runs from shaTick.
			return false;
		}

		@Override
		public String label(int hudFlags) {
			return (hudFlags & 2) != 0 ? "Recall" : name;
		}

		@Override
		public boolean hudUsable(int hudFlags) {
			return true;
		}

	}

	/** Flick a charged coin. Pressing again clicks it. */
	static final class CoinBomb extends Move {
		CoinBomb() {
			super("Coin Bomb", 100);
			stamina = 6;
			info = "Flick a charged coin in an arc (about 10 blocks; it becomes your one bomb). It never goes off by itself: G again (or Z) clicks it - in the air, stuck to someone or on the floor - for 3.5 dmg in 2 blocks, 4 ticks later (stun you first and there's no click). Hits someone: 0.5 dmg and it sticks to them for 3 s (they're told; holding guard 0.5 s or a Resolve Burst shakes it off; a guarded coin drops at their feet). Lands: a glinting coin on the floor (15 s) that also blows up whoever steps on it once armed - 1.5 s after landing and only once no one is standing on it";
		}

		@Override
		public boolean followUp(StandRuntime rt) {
			// only clicks a Coin Bomb (in the air, stuck, or on the floor)
			State s = (State) rt.st();
			if (!s.coinBomb || (s.bomb != COIN && s.bomb != PLACED && s.bomb != STUCK))
				return false;
			KillerQueen.click(rt);
			return true;
		}

		@Override
		public String label(int hudFlags) {
			return (hudFlags & 8) != 0 ? "Click!" : name;
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (denyInHost(rt))
				return false;
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			// Any bomb already out, including a stuck or floor coin, is cleared before the new
			// coin flies.
			clearBomb(rt); // the coin replaces any other bomb
			State s = (State) rt.st();
			CoinShot c = new CoinShot(rt.level(), rt.p.method_5628());
			c.setup(rt.p, "kq_coin", 0.5f, 3);
			c.size(0.3f);
			c.gravity = 0.05; // an arc, not a straight line
			c.life = 30;
			class_243 dir = rt.look().method_1031(0, 0.15, 0);
			Shots.fire(rt, c, rt.p.method_33571().method_1019(rt.flatLook().method_1021(0.6)).method_1031(0, -0.3, 0),
					dir, 0.85);
			s.bomb = COIN;
			s.coinBomb = true;
			s.coin = c;
			s.coinLast = c.method_19538();
			s.bombArmedAt = rt.now();
			// The in-flight bomb expires after 340 ticks (17 s) if the coin never reports its end.
			s.bombUntil = rt.now() + 340;
			rt.anim(8);
			rt.sound(class_3417.field_24062, 0.8f, 2.0f);
			return false;
		}
	}

	/** Already Touched: halves the next melee hit and charges the attacker. */
	static final class AlreadyTouched extends Move {
		AlreadyTouched() {
			super("Already Touched", 110);
			info = "10-tick window: the next melee hit deals half, and Killer Queen charges the attacker (your one bomb; click it once armed). Whiff = 14 recovery";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			return !denyInHost(rt);
		}

		@Override
		public boolean start(StandRuntime rt) {
			ActionData.reset(rt);
			((State) rt.st()).parryUntil = rt.now() + 10;
			rt.anim(18);
			rt.sound(class_3417.field_15191.comp_349(), 1.2f, 1.4f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			// A window with no catch gets 14 recovery on tick 11.
			if (t == 11 && !d.flag)
				rt.recover(14); // whiff recovery
			// Runs ticks 0..10 for the window, and to 13 after a catch.
			return t <= 10 || (d.flag && t < 14); // a few extra ticks after a catch
		}

		@Override
		public void end(StandRuntime rt, boolean interrupted) {
			((State) rt.st()).parryUntil = 0;
		}
	}

	/** A small blast behind him that throws him forward. */
	static final class BlastStep extends Move {
		BlastStep() {
			super("Blast Step", 80);
			stamina = 10;
			info = "A small blast 1.5 blocks behind you throws you about 6 blocks the way you're moving (or facing). Anyone at the blast: 1 dmg, 6 stun";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			// not during the rewind
			if (inHost(rt) && ((State) rt.st()).rewindStart >= 0)
				return false;
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			// the way he is moving, or the way he faces if standing still
			class_243 v = rt.moveVec == null ? class_243.field_1353
					: new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
			// Movement input wins when it has horizontal length above about 0.03; standing still
			// falls back to facing.
			class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook();
			class_243 at = rt.p.method_19538().method_1020(dir.method_1021(1.5));
			for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at.method_1031(0, 0.5, 0), 1.8)) {
				Hit h = Hit.of(rt.p, e, 1f).stun(6).push(1.0, 0.2).flags(128);
				h.origin = at;
				Combat.hit(h);
			}
			rt.level().method_14199(class_2398.field_11236, at.field_1352, at.field_1351 + 0.3, at.field_1350, 1, 0, 0, 0, 0);
			rt.level().method_14199(PINK, at.field_1352, at.field_1351 + 0.2, at.field_1350, 14, 0.4, 0.2, 0.4, 0.05);
			rt.soundAt(at, class_3417.field_15152.comp_349(), 0.6f, 1.6f);
			// The blast sits 1.5 behind along dir, and the launch goes along dir with a fixed
			// upward kick.
			rt.velocity(new class_243(dir.field_1352 * 1.05, 0.45, dir.field_1350 * 1.05));
			rt.anim(20);
			return false;
		}
	}

	/** Bites the Dust: plant / rewind. */
	static final class BitesTheDust extends Move {
		BitesTheDust() {
			super("Bites the Dust", 800);
			resourceCost = 50;
			info = "50 Calm, 10-tick windup, target within 10: Killer Queen hides in them for 5 s (a seal: shorter if they were sealed recently; you can't use it meanwhile). If they hit you after the plant (melee or a shot - not traps or damage over time), the hit never lands: they explode for 5, and everyone else nearby runs back to where they stood when it was planted, health and all. If the time runs out, they take 3 if still within 12 and in sight. 5+ damage from anyone else forces you to withdraw. H again: withdraw";
		}

		@Override
		public boolean followUp(StandRuntime rt) {
			State s = (State) rt.st();
			if (s.host == null)
				return false;
			// mid-rewind there is nothing to withdraw from
			if (s.rewindStart < 0) {
				Tags.show(rt.p, "kq_btd_end", "WITHDRAWN", -986896, 30);
				endBtd(rt);
			}
			return true;
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (rt.resource < 50) {
				rt.deny("Needs 50 Calm");
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			ActionData.reset(rt);
			rt.anim(7);
			rt.windup(10);
			rt.sound(class_3417.field_14891, 1.6f, 0.6f);
			rt.sound(class_3417.field_43154, 1.6f, 0.5f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			if (t < 10 && t % 2 == 0) { // pink particles rising in front of him during the windup
				class_243 at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(2.2));
				rt.level().method_14199(PINK, at.field_1352, at.field_1351 + 0.6 + t * 0.06, at.field_1350,
						4, 0.35, 0.2, 0.35, 0.01);
			}
			if (t == 10) {
				class_1309 target = findTarget(rt, 10);
				if (target == null) {
					rt.recover(15);
					rt.setCooldown(Slot.ULTIMATE, 40);
					rt.deny("No one to plant it in");
					return false;
				}
				// A zero-damage contact carries the plant. A miss or a perfect guard costs 15
				// recovery but neither Calm nor cooldown.
				Hit h = Hit.of(rt.p, target, 0f).stun(0).flags(224);
				h.origin = rt.p.method_19538();
				// the plant needs the contact to land and not be perfect-guarded
				if (!Combat.hit(h) || h.perfectGuarded) {
					rt.recover(15);
					return false;
				}
				// a recent seal shortens this one; under 10 ticks it fails
				int dur = Status.of(target).sealTicks(rt.now(), BTD_TICKS);
				// sealTicks returns the 100-tick duration shortened by recent seals. Under 10
				// ticks counts as a failure with a short cooldown.
				if (dur < 10) {
					rt.recover(15);
					rt.setCooldown(Slot.ULTIMATE, 40);
					rt.deny("They can't be sealed again yet");
					return false;
				}
				// Calm is taken only here, after every check passed; canStart only checks the
				// balance.
				rt.spendResource(50); // only paid once the plant goes through
				plant(rt, target, dur);
			}
			return t < 14;
		}

		@Override
		public String label(int hudFlags) {
			return (hudFlags & 4) != 0 ? "Withdraw" : name;
		}
	}

	/** The Bites the Dust target: whoever he looks at, otherwise the nearest
	 * one in a 30-degree cone in sight, preferring players. */
	static class_1309 findTarget(StandRuntime rt, double range) {
		class_1309 t = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(), rt.look(), range, 0.9);
		// A looked-at sand figure is ignored and the cone search runs instead.
		if (t != null && !(t instanceof SandFigureEntity))
			return t;
		class_1309 best = null;
		double bd = range * range;
		class_243 f = rt.flatLook();
		for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
			if (e instanceof SandFigureEntity)
				continue;
			class_243 to = e.method_19538().method_1020(rt.p.method_19538());
			class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
			// Keeps bodies within 30 degrees of flat facing, since the cosine of 30 degrees is
			// about 0.866. Bodies almost straight above or below skip the cone test but still need
			// line of sight.
			if ((flat.method_1027() > 0.01 && flat.method_1029().method_1026(f) < Math.cos(Math.toRadians(30)))
					|| !Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p))
				continue;
			// Non-players get +16 added to the squared distance, so a player at 5 blocks (25)
			// beats a mob at 3 (9 + 16 = 25 does not beat it).
			double d = e.method_5858(rt.p) + (e instanceof class_1657 ? 0 : 16);
			if (d < bd) {
				bd = d;
				best = e;
			}
		}
		return best;
	}

	@Override
	public Playbook playbook() {
		return new Playbook("Chop, touch them and click once it's armed (never while about to be hit), or Straight the charged body for contact; flick the coin at range - it sticks to whoever it hits and is clicked at once (sooner if they're beside a friend or guarding it off), and a coin on the floor is clicked when someone comes near; Already Touched turns a swing into a charge; Sheer Heart Attack after runners; Bites the Dust when cornered, then stand in their reach so touching Kira undoes them")
				.range(2.8).mobility(0.55f)
				.opt(Opt.tap(Slot.JAB).range(0, 3).weight(2).when(c -> ((State) c.st()).host == null))
				.opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(3).after(Slot.JAB, 12).when(c -> ((State) c.st()).host == null)) // jab
				// into Straight
				.opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(6).when(KillerQueen::chargedTarget)) // contact detonation
				.opt(Opt.tap(Slot.SIGNATURE).range(0, 3.3).weight(5)
						.when(c -> noBomb(c) && !c.targetGuarding())) // a guarded touch charges nothing
				.opt(Opt.tap(Slot.SIGNATURE).range(0, 3.3).weight(8)
						.only(Slot.JAB, 12).when(c -> noBomb(c) && c.landedSinceLast()))
				.opt(Opt.tap(Slot.SPECIAL_2).range(4.5, 10).lead(0.85).weight(3)
						.when(KillerQueen::noBomb)) // the coin at range
				.opt(Opt.tap(Slot.SPECIAL_1).range(6, 20).noLos().weight(3)
						.when(c -> { // the tank after runners
							State s = (State) c.st();
							return s.sha == null && s.host == null
									&& (c.meter() >= 85 || !c.ready(Slot.ULTIMATE))
									&& (c.targetFleeing() || c.dist > 9 || c.target.method_5624());
						}))
				.opt(Opt.tap(Slot.DEFENSIVE).counter()
						.when(c -> ((State) c.st()).host == null && !chargedTarget(c)))
				.opt(Opt.tap(Slot.MOBILITY).gapClose()
						.when(c -> ((State) c.st()).host == null))
				.opt(Opt.tap(Slot.MOBILITY).range(0, 3).away().weight(4)
						.when(c -> c.hp() < 0.35f && ((State) c.st()).host == null && !c.ready(Slot.ULTIMATE)))
				.opt(Opt.tap(Slot.ULTIMATE).range(0, 6).weight(10)
						.when(c -> !c.targetIsDummy() && (c.hp() < 0.6f || (c.sinceWeWereHit() < 30 && c.dist < 3.5)))) // when
				// low or just hit up close
				.custom(c -> {
					State s = (State) c.st();
					if (s.host != null) {
						// While planted, the bot stays inside the host's reach only when the host
						// is its current target; either way no other option runs.
						if (s.host == c.target)
							c.wantRange(1.2, 2.6, 10); // stay in the host's reach
						return true;
					}
					// With the user close to the target and the tank more than 6 away, pressing
					// Special 1 recalls the tank and ends the Exposed state.
					if (s.sha != null && c.dist < 3.5 && s.sha.method_1022(c.me.method_19538()) > 6) {
						c.tap(Slot.SPECIAL_1);
						return true;
					}
					if (s.bomb == NONE && c.ready(Slot.SIGNATURE) && c.closing() && c.distFeet() > 5.5
							&& c.distFeet() < 12 && c.los && c.me.method_24828()) { // plant a bomb in their path
						class_243 to = c.target.method_19538().method_1020(c.me.method_19538());
						to = new class_243(to.field_1352, 0, to.field_1350).method_1029();
						// Holds the Signature aimed 2.8 ahead toward the approaching target, so
						// the block bomb lands in their path.
						c.holdAt(Slot.SIGNATURE, 8, c.me.method_19538().method_1019(to.method_1021(2.8))
								.method_1031(0, 0.05, 0));
						return true;
					}
					return clickNow(c);
				})
				.during(KillerQueen::clickNow);
	}

	// ==== Bot helpers ====
	static boolean noBomb(Ctx c) {
		State s = (State) c.st();
		return s.bomb == NONE && s.host == null;
	}

	static boolean chargedTarget(Ctx c) {
		State s = (State) c.st();
		return s.bomb == PERSON && s.bombed == c.target && c.now >= s.bombArmedAt;
	}

	/** Click the bomb when it would catch someone and no melee is incoming. */
	static boolean clickNow(Ctx c) {
		State s = (State) c.st();
		// Never clicks while a melee hit is incoming, since a stun would cancel the click.
		if (s.bomb == NONE || s.clickAt >= 0 || c.incomingMelee())
			return false;
		switch (s.bomb) {
		case PERSON:
			if (c.now < s.bombArmedAt)
				return false;
			// hold off while the Straight can detonate it on contact
			if (s.bombed == c.target && c.dist <= 3.0 && c.ready(Slot.HEAVY))
				return false;
			c.followUp(Slot.SIGNATURE);
			return true;
		case PLACED:
		case COIN: {
			class_243 at = s.bomb == COIN
					? (s.coin != null && !s.coin.method_31481() ? s.coin.method_19538() : s.coinLast)
					: s.bombPos;
			if (at == null)
				return false;
			// Coin bombs count as armed for clicking at once, matching click().
			boolean armed = s.coinBomb || c.now >= s.bombArmedAt;
			double r = (s.bomb == COIN) ? 1.8 : 2.0;
			// Clicks only with the user more than 2.6 from the blast point and some body within
			// 1.8 of a flying coin or 2.0 of a floor bomb.
			if (armed && at.method_1022(c.me.method_19538()) > 2.6 && !Hitbox.sphere(c.me.method_51469(), c.me, at, r).isEmpty()) {
				c.followUp(s.coinBomb ? Slot.SPECIAL_2 : Slot.SIGNATURE);
				return true;
			}
			return false;
		}
		case STUCK: {
			class_1309 v = s.bombed;
			if (!alive(c.rt, v))
				return false;
			// Never clicks a stuck coin with its victim within 2.6 of the user, since the blast
			// would reach the user.
			if (v.method_5739(c.me) < 2.6)
				return false; // too close to blow it safely
			// Counts bodies within 2.4 of the victim, the victim included, so two or more means a
			// bystander would be caught.
			boolean crowd = Hitbox.sphere(c.me.method_51469(), c.me, v.method_19538(), 2.4).size() >= 2;
			// guarding shakes it off, so click before that finishes
			StandRuntime vrt = StandManager.get(v);
			boolean shaking = (vrt != null && vrt.guarding);

			// Waits only while the coin stuck under 3 ticks ago, has at least 10 ticks left, and
			// no crowd or guard is present; otherwise it clicks now.
			if (!crowd && !shaking && c.now - s.stuckAt < 3 && s.bombUntil - c.now >= 10)
				return false; // just stuck, with time left
			c.followUp(Slot.SPECIAL_2);
			return true;

		}
		default:
			return false;
		}
	}

	// ---- queries for other modules ----
	public static boolean coinStuckTo(StandRuntime rt, class_1309 e) {
		State s = (State) rt.st();
		return s.bomb == STUCK && s.bombed == e;
	}

	public static class_243 floorCoin(StandRuntime rt) {
		State s = (State) rt.st();
		return (s.bomb == PLACED && s.coinBomb) ? s.bombPos : null;
	}

	public static boolean floorCoinArmed(StandRuntime rt) {
		State s = (State) rt.st();
		return s.bomb == PLACED && s.coinBomb && s.coinArmed;
	}

	public static boolean bombOut(StandRuntime rt) {
		return ((State) rt.st()).bomb != NONE;
	}

}
