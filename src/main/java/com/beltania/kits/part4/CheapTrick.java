package com.beltania.kits.part4;

import com.beltania.BeltaNia;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.Owned;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
import com.beltania.net.Payloads;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2709;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_5134;

import org.joml.Vector3f;

/**
 * Cheap Trick: a back curse that rides one body at a time (the user or an enemy).
 * While anyone stares at the carrier's back its back meter fills; a full meter peels
 * the carrier and the stand jumps onto the witness.
 */
public class CheapTrick extends StandKit {

	public CheapTrick() {
		super("cheap_trick", "Cheap Trick");
		this.rig = RigFamily.HUMANOID;
		this.wrapsUser = true;
		this.modelScale = 0.9f;
		this.palette = new int[] {0xC9A08A, 0x4A3B4F, 0xE3C23A, 0xFFF0A8};
		this.resourceName = "Back Talk";
		this.resourceColor = 0xFFE3C23A;
		this.resourceHow = "Back Talk builds while Cheap Trick rides an enemy (+3/s), much faster while anyone stares at that host's back (+10/s), +25 on a peel, +10 for a Hand-Off, +2/s during Back to the Wall with an enemy within 8, and +3 per hit you land. "
				+ "Spend 20 on Hey, Everybody!, 25 on Psst! Turn Around!, 60 on Peel Off.";
		this.role = "Back curse / hot potato";
		this.canonStats = "EEEAEE";
		this.user = "Masazo Kinoto";
		this.part = 4;
		this.plan = "Never show your back: pass Cheap Trick onto them, get behind them, and let it peel them the moment you see their back.";

		// JAB — Nervous Shove x2
		set(Slot.JAB, new ChainJab("Nervous Shove", 3, 5,
				Strike.of(1.6f).reach(2.8).stun(6).push(0.3).sound(class_3417.field_14625, 1.2f),
				Strike.of(2.1f).reach(2.8).stun(10).push(0.9).sound(class_3417.field_14999, 1.2f))
				.info("2 shoves (1.6 / 2.1, 2.8 reach)"));
		// HEAVY — Spin Around
		set(Slot.HEAVY, new SpinAround());
		// SIGNATURE — Hand-Off
		set(Slot.SIGNATURE, new HandOff());
		// SPECIAL_1 — Psst! Turn Around!
		set(Slot.SPECIAL_1, new Psst());
		// SPECIAL_2 — Back to the Wall
		set(Slot.SPECIAL_2, new BackToTheWall());
		// DEFENSIVE — Don't Look At My Back!
		set(Slot.DEFENSIVE, new DontLook());
		// MOBILITY — Backpedal
		set(Slot.MOBILITY, new Backpedal());
		// ULT — Peel Off
		set(Slot.ULTIMATE, new PeelOff());
	}

	@Override
	public void onDealtHit(StandRuntime rt, Hit hit) {
		// +3 Back Talk per hit that actually dealt damage.
		if (!hit.has(4096) && hit.dealt > 0f)
			rt.addResource(3f);
	}

	@Override
	public float startResource() {
		return 30f;
	}

	/** Dust colours for the stand's skin and eye particles. */
	static final class_2390 SKIN = new class_2390(new Vector3f(0.78f, 0.62f, 0.52f), 0.8f);
	static final class_2390 EYE = new class_2390(new Vector3f(0.95f, 0.85f, 0.2f), 0.9f);
	/** Id of Peel Off's husk scale modifier. */
	static final class_2960 HUSK = BeltaNia.id("cheap_trick_husk");

	static final String K_ON = "ct_on";
	static final String K_SEEN = "ct_seen";
	static final String K_TALK = "ct_talk";
	static final String K_POP = "ct_pop";

	/** Sight range to the host's back (blocks). */
	static final double SIGHT = 16;
	/** Back meter gained per tick while someone stares. */
	static final float STARE = 3.5f;
	/** Multiplier for your own stare on an enemy host. */
	static final float OWN_STARE = 3.0f;
	/** Damage of a peel on your own back. */
	static final float SELF_PEEL = 2.0f;
	/** Meter fade per tick on an enemy host when nobody is looking. */
	static final float HOST_FADE = 0.75f;
	/** Peel damage on an enemy host. */
	static final float PEEL = 5.3f;
	/** Hand-off windup (ticks). */
	static final int HANDOFF_WINDUP = 5;
	/** Ticks a Hand-Off leaves the new host facing away. */
	static final int HANDOFF_TURN = 4;
	/** Ticks before Cheap Trick gets bored of an enemy host and comes back. */
	static final int MAX_RIDE = 200;

	static final String[] TALK_ENEMY = { "HEY! LOOK AT HIS BACK!", "HE'S RIGHT HERE!", "DON'T TURN AROUND~",
			"SHOW ME YOUR BACK...", "HEHEHE, I'M NOT LEAVING" };
	static final String[] TALK_MASAZO = { "SOMEONE LOOK AT @'S BACK!", "@'S OVER HERE!", "TURN AROUND, @~" };

	static final class State {
		/** The enemy Cheap Trick rides. Null = riding the user. */
		class_1309 host;
		/** The back-meter, 0..100, reset per host. */
		float exposure;
		/** Tick it hopped onto the current host (host boredom clock). */
		int hostSince;
		/** No stare counts before this tick. */
		int graceUntil;
		/** Next taunt line tick. */
		int nextTalk;
		int talkIdx;
		/** Consecutive ticks an enemy host had a wall at its back. */
		int scrape;
		/** Back to the Wall coverage end tick. */
		int wallUntil;
		/** Don't Look At My Back! flinch window. */
		int flinchUntil;
		boolean flinchHit;
		/** The glowing enemy and when the glow/loud-meter ends. */
		class_1309 glowing;
		int glowUntil;
		/** End of Peel Off's boosted window. */
		int ultUntil;
		/** A shrunken host's husk modifier + timer. */
		class_1309 husk;
		int huskUntil;
		/** The Psst target and when the whisper lands. */
		class_1309 whisper;
		int whisperAt;
		/** A body held facing away from the user, and until when. */
		class_1309 turned;
		int turnedUntil;
	}

	@Override
	public Object newState() {
		return new State();
	}

	@Override
	public int variant(StandRuntime rt) {
		// Bit 3 of the variant marks that the stand is riding an enemy. The HUD flag uses bit 0
		// for the same state.
		return onEnemy(rt) ? 0b1000 : 0;
	}

	@Override
	public int hudFlags(StandRuntime rt) {
		return onEnemy(rt) ? 1 : 0;
	}

	// --- shared helpers ---------------------------------------------------------

	static boolean onEnemy(StandRuntime rt) {
		// A dead host does not count as riding an enemy, even before tick() sends the stand home.
		State s = (State) rt.st();
		return s.host != null && s.host.method_5805();
	}

	/** The body the stand is currently riding (the user when not on an enemy). */
	static class_1309 host(StandRuntime rt) {
		State s = (State) rt.st();
		return s.host != null ? s.host : rt.p;
	}

	static class_243 flat(class_243 v) {
		class_243 f = new class_243(v.field_1352, 0, v.field_1350);
		// Squared length below 1.0E-6 means the vector is near-vertical; it returns the shared
		// zero constant so callers can test for it by identity (==) rather than by value.
		return f.method_1027() < 1.0E-6 ? class_243.field_1353 : f.method_1029();
	}

	/** Is a wall within reach at the host's back (horizontal) — scrape/Wall check. */
	static boolean backToWall(class_1309 host) {
		class_243 back = flat(host.method_5720()).method_1021(-1);
		if (back == class_243.field_1353)
			return false;
		// Two sample heights roughly cover hip and shoulder. Any non-empty collision shape 0.75
		// blocks behind counts as a wall.
		for (double y : new double[] { 0.9, 1.4 }) {
			class_243 p = host.method_19538().method_1031(0, y, 0).method_1019(back.method_1021(0.75));
			class_2338 bp = class_2338.method_49638(p);
			if (!host.method_37908().method_8320(bp).method_26220(host.method_37908(), bp).method_1110())
				return true;
		}
		return false;
	}

	/** Is this watcher behind the host, looking at its back within 35°, unblocked. */
	static boolean seesBack(StandRuntime rt, class_1309 host, class_1309 w) {
		class_243 chest = host.method_19538().method_1031(0, host.method_17682() * 0.6, 0);
		class_243 eye = w.method_33571();
		class_243 toW = eye.method_1020(chest);
		if (toW.method_1027() > SIGHT * SIGHT)
			return false;
		class_243 facing = flat(host.method_5720());
		class_243 dir = flat(toW);
		// Behind-ness: the watcher must be on the NOT-facing side.
		if (facing == class_243.field_1353 || dir == class_243.field_1353 || facing.method_1026(dir) > -0.5)
			return false; // that's the front (or the side-on edge)
		// And they must be looking AT the back: within 35°.
		class_243 look = w.method_5720().method_1029();
		// The look vector is tested against the exact eye-to-chest direction (not flattened), so
		// looking up or down past the chest breaks the stare even when the watcher is behind.
		if (look.method_1026(chest.method_1020(eye).method_1029()) < Math.cos(Math.toRadians(35)))
			return false;
		return Hitbox.los(rt.level(), eye, chest, w);
	}

	static List<class_1309> watchers(StandRuntime rt, class_1309 host) {
		class_238 box = host.method_5829().method_1014(SIGHT);
		// Only players and mobs are watchers. Spectators and Owned entities (summons) never count.
		return rt.level().method_8390(class_1309.class, box, e -> e != host && e.method_5805()
				&& (!(e instanceof class_1657 p) || !p.method_7325())
				&& (!(e instanceof Owned) && (e instanceof class_1657 || e instanceof class_1308)));
	}

	/** Yaw a body's FACE away from a point — the turn-around trick. */
	static void turnAway(class_1309 e, class_243 from) {
		class_243 d = e.method_19538().method_1020(from);
		if (d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350 < 1.0E-4)
			return;
		float yaw = (float) Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350));
		if (e instanceof class_3222 sp)
			sp.field_13987.method_14360(sp.method_23317(), sp.method_23318(), sp.method_23321(), yaw,
					sp.method_36455(),
					EnumSet.of(class_2709.field_12400, class_2709.field_12398,
							class_2709.field_12403, class_2709.field_12397));
		else {
			// For non-player mobs, body, head and yaw are all set so that AI turning does not
			// immediately undo the facing.
			e.method_36456(yaw);
			e.method_5847(yaw);
			e.method_5636(yaw);
		}
	}

	/** Turn a body away from the user and hold it there for as long as its seal allows. */
	static void turnFor(StandRuntime rt, class_1309 e, int ticks) {
		turnAway(e, rt.p.method_19538());
		// The turn happens at once, but holding it only lasts as long as the target's seal allows.
		// A result ≤ 0 leaves a single snap with no hold.
		int t = Status.of(e).sealTicks(rt.now(), ticks);
		if (t <= 0)
			return;
		State s = (State) rt.st();
		s.turned = e;
		s.turnedUntil = rt.now() + t;
	}

	/** Move the stand to `to` (null = back to the user), clearing all per-host meters. */
	static void move(StandRuntime rt, class_1309 to, String why) {
		State s = (State) rt.st();
		class_1309 old = s.host;
		// Tags live on whichever body was riding, so the old body's tags are cleared before the
		// host reference changes.
		if (old != null) {
			Tags.clear(old, K_ON);
			Tags.clear(old, K_SEEN);
			Tags.clear(old, K_TALK);
		} else {
			Tags.clear(rt.p, K_SEEN);
			Tags.clear(rt.p, K_TALK);
		}
		// Passing the user maps to null, so s.host is never rt.p. This happens when a peel's
		// witness is the user's own eyes.
		if (to == rt.p)
			to = null;
		s.host = to;
		s.exposure = 0;
		s.scrape = 0;
		s.hostSince = rt.now();
		s.graceUntil = rt.now() + 30;
		s.nextTalk = rt.now() + 30;
		class_1309 h = host(rt);
		rt.level().method_14199(SKIN, h.method_23317(), h.method_23318() + 1.2, h.method_23321(), 16, 0.3, 0.4,
				0.3, 0.02);
		rt.soundAt(h.method_19538(), class_3417.field_19153, 1f, 1.6f);
		if (to != null) {
			Tags.show(to, K_ON, "CHEAP TRICK ON YOUR BACK", 0xFFFFC94A, 40);
			BatchFTools.tell(to,
					"Cheap Trick is on your back! Don't let anyone see it - face them, or scrape it off on a wall (1 s)");
			if (why != null)
				rt.deny(why);
		} else if (why != null)
			rt.deny(why);
	}

	/** The peel: damage and stun an enemy host (or pop the user's own back), then jump
	 *  to `witness`, who saw the back. */
	static void peel(StandRuntime rt, class_1309 witness) {
		State s = (State) rt.st();
		class_1309 h = host(rt);
		// The ult flag is only honoured on an enemy host; a self-peel during ultUntil still does
		// SELF_PEEL damage.
		boolean ult = s.host != null && rt.now() < s.ultUntil;
		class_243 c = h.method_19538().method_1031(0, h.method_17682() * 0.6, 0);
		rt.level().method_14199(SKIN, c.field_1352, c.field_1351, c.field_1350, 30, 0.3, 0.4, 0.3, 0.05);
		rt.soundAt(h.method_19538(), class_3417.field_17614, 1.6f, 0.6f);
		rt.soundAt(h.method_19538(), class_3417.field_19153, 1.2f, 1.3f);
		if (s.host == null) {
			// Self-peel: nobody to stun — just the pop.
			Hit hit = Hit.of(null, rt.p, SELF_PEEL).flags(144);
			Combat.hit(hit);
			Tags.show(rt.p, K_POP, "BACK SEEN: PEELED!", 0xFFFF5A5A, 30);
		} else {
			// Unblockable; during Peel Off it hits harder and counts as the ultimate.
			float dmg = ult ? 8f : PEEL;
			Hit hit = Hit.of(rt.p, h, dmg).stun(20).flags(0x10 | (ult ? 64 : 0))
					.slot(ult ? Slot.ULTIMATE : Slot.SIGNATURE);
			// The origin sits one block in front of the chest along the host's facing. This reads
			// as the host getting hit from the front even though it was the back that was seen.
			hit.origin = c.method_1020(flat(h.method_5720()).method_1021(1.0));
			Combat.hit(hit);
			rt.addResource(25);
			if (ult) {
				husk(rt, h);
				Tags.show(h, K_POP, "PEELED: DRIED HUSK!", 0xFFFF5A5A, 40);
				// A boosted peel consumes the window, so the next host (or a peel back) is not
				// boosted as well.
				s.ultUntil = 0;
			} else
				Tags.show(h, K_POP, "BACK SEEN: PEELED!", 0xFFFF5A5A, 30);
		}
		// The message is only for a self-peel. s.host is still the pre-move value here, so the
		// condition reads the host being peeled.
		move(rt, witness, s.host == null ? "Your back was seen - Cheap Trick jumped to them" : null);
	}

	/** Peel Off's husk: shrink the host for 3 s. */
	static void husk(StandRuntime rt, class_1309 e) {
		State s = (State) rt.st();
		unhusk(rt);
		class_1324 attr = e.method_5996(class_5134.field_47760);
		// Bodies without the scale attribute are skipped, and s.husk stays null.
		if (attr == null)
			return;
		// Removing the id first keeps a re-husk from stacking the -35% multiplier.
		attr.method_6200(HUSK);
		attr.method_26835(new class_1322(HUSK, -0.35, class_1322.class_1323.field_6330));
		s.husk = e;
		s.huskUntil = rt.now() + 60;
	}

	static void unhusk(StandRuntime rt) {
		State s = (State) rt.st();
		if (s.husk != null) {
			class_1324 attr = s.husk.method_5996(class_5134.field_47760);
			if (attr != null)
				attr.method_6200(HUSK);
		}
		s.husk = null;
	}

	static void clearGlow(StandRuntime rt) {
		State s = (State) rt.st();
		// The glow is only stripped early if the tracked window is still running. An expired glow
		// has already timed out.
		if (s.glowing != null && rt.now() < s.glowUntil)
			s.glowing.method_6016(class_1294.field_5912);
		s.glowing = null;
		s.glowUntil = 0;
	}

	@Override
	public void onAssign(StandRuntime rt) {
		State s = (State) rt.st();
		// This can run before state exists. A stale enemy host is sent home so its tags are
		// cleared.
		if (s == null)
			return;
		// A leftover enemy host comes back to the user.
		if (s.host != null)
			move(rt, null, null); // clears the old host's tags
	}

	@Override
	public void onRemove(StandRuntime rt) {
		State s = (State) rt.st();
		if (s == null)
			return;
		if (s.host != null) {
			Tags.clear(s.host, K_ON);
			Tags.clear(s.host, K_SEEN);
			Tags.clear(s.host, K_TALK);
		}
		Tags.clear(rt.p, K_SEEN);
		Tags.clear(rt.p, K_TALK);
		if (s.whisper != null)
			Tags.clear(s.whisper, K_TALK);
		// The old host's tags are cleared before the references are nulled, so nothing stays
		// displayed on it.
		s.host = null;
		s.whisper = null;
		s.turned = null;
		s.turnedUntil = 0;
		s.ultUntil = 0;
		clearGlow(rt);
		unhusk(rt);
	}

	@Override
	public boolean onIncoming(StandRuntime rt, Hit hit) {
		State s = (State) rt.st();
		// Don't Look At My Back!: the next non-ultimate hit is halved and loses stun and knockback.
		if (rt.action instanceof DontLook && rt.now() < s.flinchUntil && !s.flinchHit
				&& !hit.has(64)) {
			s.flinchHit = true;
			hit.damage *= 0.5f;
			hit.stun = 0;
			hit.push = 0;
			hit.lift = 0;
			final class_1309 attacker = hit.attacker;
			// The flail is deferred one tick so it runs after the incoming hit resolves. The
			// attacker is captured because the hit object may be reused.
			rt.schedule(1, () -> flail(rt, attacker));
		}
		return false;
	}

	/** The flinch's swing — a panicked slap back, and a fresh back meter if the stand is on the user. */
	static void flail(StandRuntime rt, class_1309 attacker) {
		State s = (State) rt.st();
		if (s.host == null)
			s.exposure = 0;
		rt.sound(class_3417.field_15008, 1.2f, 1.3f);
		Tags.show(rt.p, K_POP, "DON'T LOOK AT MY BACK!", 0xFFFFC94A, 25);
		// Reach is ≤ 4 blocks. The inverted comparison lets a NaN distance through.
		if (attacker != null && attacker.method_5805() && !(attacker.method_5739(rt.p) > 4f)) {
			class_243 away = attacker.method_19538().method_1020(rt.p.method_19538());
			Hit h = Hit.of(rt.p, attacker, 1f)
					.stun(8).push(BatchFTools.safePush(attacker, away, 2.0), 0.2)
					.dir(away).flags(1);
			h.origin = rt.p.method_19538();
			Combat.hit(h);
		}
	}

	@Override
	public void tick(StandRuntime rt) {
		State s = (State) rt.st();
		int now = rt.now();

		// Expiries.
		if (s.husk != null && (now >= s.huskUntil || !s.husk.method_5805()))
			unhusk(rt);
		// This only stops tracking the glow. The effect itself still runs out after its 80 ticks.
		if (s.glowing != null && (now >= s.glowUntil || !s.glowing.method_5805())) {
			// (the glow itself expires by duration; just forget it here)
			s.glowing = null;
			s.glowUntil = 0;
		}
		if (s.turned != null) {
			if (now >= s.turnedUntil || !s.turned.method_5805() || s.turned.method_31481()
					|| s.turned.method_37908() != rt.level() || !rt.p.method_5805()) {
				s.turned = null;
				s.turnedUntil = 0;
			} else {
				// Keep the turned body facing away until its seal runs out.
				turnAway(s.turned, rt.p.method_19538());
			}
		}

		if (s.host != null) {
			class_1309 h = s.host;
			// Snap home on death, removal, a change of dimension, or more than 40 blocks from the
			// user.
			if (!h.method_5805() || h.method_31481() || h.method_37908() != rt.level()
					|| h.method_5739(rt.p) > 40f) {
				move(rt, null, "Cheap Trick came home"); // distance/death snaps it home
			} else if (now - s.hostSince > MAX_RIDE && now >= s.ultUntil) {
				// It got bored: back to the user's back.
				Tags.show(h, K_POP, "CHEAP TRICK GOT BORED", 0xFFF0F0F0, 30);
				move(rt, null, "Cheap Trick got bored and came back");
			}
		}

		class_1309 h = host(rt);
		boolean masazo = s.host == null;
		// Nothing is ticked past here for a dead host, including the whisper and the peel.
		if (!h.method_5805())
			return;

		// --- Back to the Wall: live for 3s after use ---
		boolean covered = masazo && now < s.wallUntil;
		boolean wall = covered || backToWall(h);
		// Credit runs every 10 ticks, at most one watcher per check, and only outside grace.
		if (covered && now % 10 == 0 && now >= s.graceUntil) {
			// A non-ally reading the covered back credits Back to the Wall.
			for (class_1309 w : watchers(rt, h)) {
				if (w != rt.p && !w.method_5722(rt.p) && seesBack(rt, h, w)) {
					BatchAUtil.credit(rt, Slot.SPECIAL_2, w);
					break;
				}
			}
		}

		// --- the back stare ---
		class_1309 witness = null;
		int staring = 0;
		boolean ownEyes = false;
		if (!wall && now >= s.graceUntil)
			for (class_1309 w : watchers(rt, h)) {
				// While riding the user, neither the user nor allies of the user count as staring
				// at the user's back.
				if (masazo && (w == rt.p || w.method_5722(rt.p)))
					continue;
				if (!seesBack(rt, h, w))
					continue;
				staring++;
				// The user's own eyes take precedence as the witness.
				if (w == rt.p) {
					ownEyes = true;
					witness = w;
				} else if (witness == null)
					witness = w;
			}
		// Peel Off's ×3 only applies on an enemy host. While riding the user, mult is always 1.
		float mult = masazo || now >= s.ultUntil ? 1f : 3f;
		if (staring > 0) {
			// Peel Off triples the fill on an enemy host; the user's own stare triples it again.
			s.exposure = Math.min(100f, s.exposure + STARE * mult * (ownEyes && !masazo ? OWN_STARE : 1f));
			if (!masazo)
				rt.addResource(0.5f);
			if (now % 6 == 0)
				rt.soundAt(h.method_19538(), class_3417.field_19153, 0.5f, 1.9f);
		} else {
			// A yelled enemy host's meter doesn't fade while the glow lasts.
			boolean yelled = !masazo && s.glowing == h && now < s.glowUntil;
			if (!yelled)
				s.exposure = Math.max(0f, s.exposure - (masazo ? 1f : HOST_FADE));
		}
		if (!masazo)
			rt.addResource(0.15f); // riding an enemy charges the resource a bit
		if (covered && !Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 8).isEmpty())
			rt.addResource(0.10f); // Back to the Wall with an enemy within 8
		// An enemy host with its back to a wall for 1 s tears the stand off (-2).
		if (!masazo) {
			// The scrape counter resets on any tick without a wall. Twenty consecutive wall ticks
			// (1 s) tear the stand off.
			s.scrape = wall ? s.scrape + 1 : 0;
			if (s.scrape >= 20) {
				Hit tear = Hit.of(rt.p, h, 2f).flags(144);
				tear.origin = h.method_19538();
				Combat.hit(tear);
				Tags.show(h, K_POP, "TORE IT OFF (-2)", 0xFF7CFF7C, 30);
				move(rt, null, "They scraped Cheap Trick off on a wall");
				// The stand is back on the user after the scrape, so this tick's meter, tags and
				// peel logic for the old host are skipped.
				return;
			}
		}

		// --- HUD tags (every 5t; cleared when unseen) ---
		if (now % 5 == 0) {
			if (s.exposure > 0.5f)
				Tags.show(h, K_SEEN, "BACK SEEN " + Math.round(s.exposure) + "%",
						s.exposure > 60f ? 0xFFFF5A5A : 0xFFFFC94A, 8);
			else
				Tags.clear(h, K_SEEN);
		}
		if (!masazo && now % 20 == 0)
			Tags.show(h, K_ON, now < s.ultUntil ? "CHEAP TRICK: EVERYONE LOOK!" : "CHEAP TRICK", 0xFFFFC94A, 25);

		// --- taunts + back particles + reveal ---
		if (now >= s.nextTalk) {
			s.nextTalk = now + 70;
			String[] lines = masazo ? TALK_MASAZO : TALK_ENEMY;
			// talkIdx keeps counting across hosts and line sets. Modulo keeps the index in range
			// until the int wraps negative.
			String line = lines[s.talkIdx++ % lines.length].replace("@",
					rt.p.method_5477().getString().toUpperCase(Locale.ROOT));
			Tags.show(h, K_TALK, "\"" + line + "\"", 0xFFF0F0F0, 30);
			rt.soundAt(h.method_19538(), class_3417.field_15175, 0.9f, 1.9f);
		}
		if (now % 8 == 0) {
			class_243 back = h.method_19538().method_1031(0, h.method_17682() * 0.65, 0)
					.method_1020(flat(h.method_5720()).method_1021(0.45));
			rt.level().method_14199(SKIN, back.field_1352, back.field_1351, back.field_1350, 1, 0.08, 0.12, 0.08, 0);
			if (!masazo)
				rt.level().method_14199(EYE, back.field_1352, back.field_1351 + 0.25, back.field_1350, 1, 0.05, 0.02,
						0.05, 0);
		}
		if (!masazo && now % 20 == 0)
			Net.reveal(rt.p, List.of(h), 24); // where the host is

		// --- the peel ---
		if (s.exposure >= 100f && witness != null)
			peel(rt, witness); // peel() moves the stand to the witness

		// --- Psst: the whisper lands ---
		if (s.whisper != null && now >= s.whisperAt) {
			class_1309 w = s.whisper;
			s.whisper = null;
			Tags.clear(w, K_TALK);
			// The whisper only lands if the same body is still the host. A guard blocks it, except
			// during Peel Off's window.
			if (w.method_5805() && s.host == w) {
				if (BatchFTools.guarding(w) && now >= s.ultUntil) {
					Tags.show(w, K_POP, "IGNORED THE WHISPER", 0xFF7CFF7C, 25);
				} else {
					turnFor(rt, w, 20);
					Tags.show(w, K_POP, "TURNED AROUND!", 0xFFFF5A5A, 25);
					rt.soundAt(w.method_19538(), class_3417.field_19153, 1.2f, 1.5f);
				}
			}
		}
	}

	// =====================================================================
	// MOVES
	// =====================================================================

	/** HEAVY — Spin Around: a shoulder check that turns their back to you. */
	static final class SpinAround extends Move {
		static final int SPIN_TURN = 20;
		static final int WINDUP = 5;

		SpinAround() {
			super("Spin Around", 60);
			this.stamina = 8;
			this.info = "5-tick windup shoulder check, 3 blocks: 3 dmg, 12 stun, and it spins them so their back faces you for 1 s (shared seal limit) - long enough for your own stare to peel them while Cheap Trick rides them. Whiff = 12 recovery";
		}

		@Override
		public boolean start(StandRuntime rt) {
			rt.anim(3);
			rt.windup(WINDUP);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			if (t == WINDUP) {
				rt.anim(4);
				class_243 from = rt.origin(), d = rt.look().method_1029();
				List<class_1309> in = Hitbox.capsule(rt.level(), rt.p, from, d, 3, 0.7);
				class_1309 e = in.isEmpty() ? null : in.get(0);
				boolean landed = false;
				if (e != null) {
					Hit h = Hit.of(rt.p, e, 3f).stun(12).push(0.6).flags(1);
					h.origin = rt.p.method_19538();
					h.pushDir = d;
					landed = Combat.hit(h);
					if (landed) {
						rt.soundAt(e.method_19538(), class_3417.field_14999, 0.9f, 0.9f);
						if (!h.blocked && !h.perfectGuarded)
							turnFor(rt, e, SPIN_TURN);
					}
				}
				if (!landed) {
					// Whiff: a swish and a puff at the end of the reach, then recovery.
					class_243 end = from.method_1019(d.method_1021(3));
					rt.soundAt(end, class_3417.field_14706, 0.4f, 1.6f);
					rt.level().method_14199(class_2398.field_11227, end.field_1352, end.field_1351,
							end.field_1350, 1, 0, 0, 0, 0);
					rt.recover(12);
				}
			}
			return t < WINDUP + 7;
		}
	}

	/** SIGNATURE — Hand-Off: pass it along, or yell when already on an enemy. */
	static final class HandOff extends Move {
		HandOff() {
			super("Hand-Off", 80);
			this.stamina = 6;
			this.uninterruptible();
			this.info = "Cheap Trick on you: 5-tick back-to-back bump (3.2 blocks) - it crawls onto them (guard or a blow can't stop it) and leaves them facing away from you for 4 ticks (shared seal limit). Whiff = 10 recovery. On them, their back peels after 1.4 s of anyone's stare, or 0.5 s of yours (the meter fades slowly when nobody looks): 5.3 dmg, unblockable, 20 stun, and it comes back to you. Riding someone: Hey, Everybody! (20 Back Talk) - it yells: their back meter +15 and it doesn't fade for 4 s, they glow through walls for everyone and you see their cooldowns. Press it when their meter is half full and you can't get behind them";
		}

		@Override
		public boolean start(StandRuntime rt) {
			ActionData d = ActionData.reset(rt);
			// On an ENEMY: Hey, Everybody! — the glow + loud meter yell.
			if (onEnemy(rt)) {
				State s = (State) rt.st();
				if (rt.resource < 20) {
					rt.deny("Needs 20 Back Talk");
					rt.recover(6);
					return false;
				}
				rt.spendResource(20);
				class_1309 h = s.host;
				// The cap is 99 rather than 100, so a yell alone can never complete the meter.
				s.exposure = Math.min(99, s.exposure + 15);
				BatchAUtil.credit(rt, Slot.SIGNATURE, h);
				// An earlier glow on a different body is removed before the new one is applied.
				clearGlow(rt);
				// Glow for 80 ticks + reveal their cooldowns; the meter stays loud 80 ticks.
				h.method_6092(new class_1293(class_1294.field_5912, 80, 0, false, false));
				s.glowing = h;
				s.glowUntil = rt.now() + 80;
				Tags.show(h, K_TALK, "\"HEY, EVERYBODY! HE'S RIGHT HERE!\"", 0xFFF0F0F0, 40);
				rt.soundAt(h.method_19538(), class_3417.field_15175, 2f, 1.8f);
				rt.soundAt(h.method_19538(), class_3417.field_19153, 1.6f, 1.4f);
				StandRuntime ort = BatchFTools.runtime(h);
				if (ort != null) {
					int n = Slot.VALUES.length;
					int[] left = new int[n];
					for (int i = 0; i < n; i++)
						left[i] = ort.cooldownLeft(Slot.VALUES[i]);
					ServerPlayNetworking.send(rt.p,
							new Payloads.Intel(h.method_5628(), ort.kit.id, left, 80));
				}
				rt.anim(11);
				return false;
			}
			// On you: the Hand-Off bump.
			d.flag = true;
			rt.anim(22);
			rt.windup(HANDOFF_WINDUP);
			rt.sound(class_3417.field_14581.comp_349(), 1f, 0.8f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			if (!d.flag)
				return false;
			if (t == HANDOFF_WINDUP) {
				// First body in front; guard doesn't stop the transfer.
				class_1309 e = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(), rt.look(), 3.2, 0.7);
				// Re-checks onEnemy, since the stand may have moved onto an enemy during the
				// windup.
				if (e == null || onEnemy(rt)) {
					rt.recover(10);
					return false;
				}
				// Transfer: a zero-damage touch.
				Hit h = Hit.of(rt.p, e, 0f).flags(160);
				h.origin = rt.p.method_19538();
				if (Combat.hit(h)) {
					move(rt, e, "Cheap Trick is on their back - get behind them!");
					((State) rt.st()).graceUntil = rt.now(); // stares count at once
					turnFor(rt, e, HANDOFF_TURN);
					rt.addResource(10);
				} else
					rt.recover(10);
			}
			return t < HANDOFF_WINDUP + 4;
		}

		@Override
		public String label(int hudFlags) {
			return (hudFlags & 1) != 0 ? "Hey, Everybody!" : name;
		}
	}

	/** SPECIAL_1 — Psst! Turn Around!: whisper the host into turning away from you. */
	static final class Psst extends Move {
		Psst() {
			super("Psst! Turn Around!", 140);
			this.resourceCost = 25;
			this.info = "25 Back Talk, Cheap Trick riding someone within 24: it whispers for 8 ticks (PSST... over them), then they're turned to face away from you for 1 s (shared seal limit) - unless they're guarding";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (rt.resource < 25) {
				rt.deny("Needs 25 Back Talk");
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			State s = (State) rt.st();
			// The deny path also starts a 100-tick cooldown, so repeated failed presses cost time.
			if (!onEnemy(rt) || s.host.method_5739(rt.p) > 24f) {
				rt.deny("Cheap Trick isn't on anyone near - hand it off first");
				rt.recover(8);
				rt.setCooldown(rt.actionSlot, 100);
				return false;
			}
			rt.spendResource(25);
			s.whisper = s.host;
			s.whisperAt = rt.now() + 8;
			Tags.show(s.host, K_TALK, "\"PSST... TURN AROUND...\"", 0xFFF0F0F0, 12);
			rt.soundAt(s.host.method_19538(), class_3417.field_15175, 0.6f, 2f);
			rt.anim(11);
			return false;
		}
	}

	/** SPECIAL_2 — Back to the Wall: hop back and keep your back covered. */
	static final class BackToTheWall extends Move {
		BackToTheWall() {
			super("Back to the Wall", 140);
			this.selfOnly = true;
			this.stamina = 8;
			this.info = "Hop 4 blocks backward and keep your back covered for 3 s wherever you stand: nobody can read it and your back meter drains (Back Talk +2/s while an enemy is within 8). Press it when someone is circling behind you and the Backpedal is down. Anyone's back to a real wall is safe from staring";
		}

		@Override
		public boolean start(StandRuntime rt) {
			class_243 b = rt.flatLook().method_1021(-1);
			rt.velocity(new class_243(b.field_1352 * 0.85, 0.25, b.field_1350 * 0.85));
			((State) rt.st()).wallUntil = rt.now() + 60;
			rt.anim(6);
			rt.sound(class_3417.field_14581.comp_349(), 1f, 1.2f);
			return false;
		}
	}

	/** DEFENSIVE — Don't Look At My Back!: let hits come, and flail. */
	static final class DontLook extends Move {
		DontLook() {
			super("Don't Look At My Back!", 110);
			this.info = "10 ticks: a hit (not an ultimate) deals half damage with no stun or knockback; you flail at the attacker (1 dmg, 8 stun, shoved 2) and, with Cheap Trick on you, your back meter resets. Whiff = 14 recovery";
		}

		@Override
		public boolean start(StandRuntime rt) {
			State s = (State) rt.st();
			s.flinchUntil = rt.now() + 10;
			s.flinchHit = false;
			rt.anim(6);
			rt.sound(class_3417.field_15008, 0.8f, 1.6f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			State s = (State) rt.st();
			// Tick 11 is the tick after the 10-tick window. Returning false after tick 10 ends the
			// move.
			if (t == 11 && !s.flinchHit) { // the window passed without a hit
				rt.recover(14);
			}
			return t <= 10;
		}

		@Override
		public void end(StandRuntime rt, boolean interrupted) {
			((State) rt.st()).flinchUntil = 0;
		}
	}

	/** MOBILITY — Backpedal. */
	static final class Backpedal extends Move {
		Backpedal() {
			super("Backpedal", 60);
			this.stamina = 10;
			this.info = "Dash 5 blocks backward (or sideways in your move direction), still facing front. Cheap Trick on you: back meter -30";
		}

		@Override
		public boolean start(StandRuntime rt) {
			class_243 f = rt.flatLook();
			// Sidestep when strafing, else straight back.
			class_243 mv = new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
			// A sidestep is used only when the movement input is more than 60° off facing (dot <
			// 0.5). Forward or diagonal-forward input dashes straight back.
			class_243 dir = mv.method_1027() > 1.0E-3 && mv.method_1029().method_1026(f) < 0.5 ? mv.method_1029()
					: f.method_1021(-1);
			rt.velocity(new class_243(dir.field_1352 * 0.95, 0.2, dir.field_1350 * 0.95));
			State s = (State) rt.st();
			if (s.host == null)
				s.exposure = Math.max(0, s.exposure - 30);
			rt.anim(20);
			class_243 c = rt.p.method_19538();
			rt.level().method_14199(class_2398.field_11203, c.field_1352, c.field_1351 + 0.1,
					c.field_1350, 5, 0.3, 0.05, 0.3, 0.01);
			rt.sound(class_3417.field_14581.comp_349(), 1f, 1.5f);
			return false;
		}
	}

	/** ULT — Peel Off: spin the host round and let everyone's stare fill 3x faster. */
	static final class PeelOff extends Move {
		static final int TELEGRAPH = 14;
		static final double LEAP = 5.0;

		PeelOff() {
			super("Peel Off", 800);
			this.resourceCost = 60;
			this.info = "60 Back Talk, Cheap Trick riding someone within 24 - or, if it is on your own back, it first leaps onto the foe you face within 5 (through guard): 14-tick howl (CHEAP TRICK: EVERYONE LOOK!), then it spins them round (held 1 s, shared seal limit) and for 4 s their back fills 3x faster. A peel in that time is 8 dmg and leaves them a shrunken husk for 3 s. To stop it: face the Cheap Trick user, put your back to a wall or break their line of sight";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (rt.resource < 60) {
				rt.deny("Needs 60 Back Talk");
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			State s = (State) rt.st();
			// On the user's own back: it first leaps onto the foe in front.
			if (!onEnemy(rt)) {
				class_1309 e = BatchFTools.findTarget(rt, LEAP, 40);
				if (e != null) {
					Hit h = Hit.of(rt.p, e, 0f).flags(160);
					h.origin = rt.p.method_19538();
					if (Combat.hit(h)) {
						move(rt, e, null);
						// Same as the Hand-Off: clear move()'s grace so the telegraph and boosted
						// window are not wasted.
						s.graceUntil = rt.now(); // stares count at once
					}
				}
			}
			// This runs after the leap attempt, so a failed leap falls through to the deny.
			if (!onEnemy(rt) || s.host.method_5739(rt.p) > 24f) {
				rt.deny("Cheap Trick isn't on anyone near - hand it off first");
				rt.recover(15);
				rt.setCooldown(rt.actionSlot, 100);
				return false;
			}
			rt.spendResource(60);
			ActionData.reset(rt).target = s.host;
			rt.anim(7);
			rt.windup(TELEGRAPH);
			Tags.show(s.host, K_TALK, "\"EVERYONE, LOOK AT HIS BACK!\"", 0xFFFF5A5A, 20);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			State s = (State) rt.st();
			class_1309 tg = ActionData.of(rt).target;
			// If the host changed during the telegraph (peel, scrape, boredom, death), the
			// ultimate ends silently. The resource is already spent.
			if (tg == null || s.host != tg)
				return false;
			if (t < TELEGRAPH) {
				if (t % 3 == 0)
					rt.soundAt(tg.method_19538(), class_3417.field_19153, 1.6f, 0.9f + t * 0.05f);
				if (t % 2 == 0) {
					class_243 back = tg.method_19538().method_1031(0, tg.method_17682() * 0.65, 0)
							.method_1020(flat(tg.method_5720()).method_1021(0.5));
					rt.level().method_14199(EYE, back.field_1352, back.field_1351, back.field_1350, 3, 0.15, 0.2,
							0.15, 0.01);
				}
				return true;
			}
			if (t == TELEGRAPH) {
				// Spin them round, then 4 s of boosted staring.
				turnFor(rt, tg, 20);
				s.ultUntil = rt.now() + 80;
				// Boredom can't end the ride before the boosted window does.
				s.hostSince = Math.max(s.hostSince, rt.now() - MAX_RIDE + 80);
				rt.soundAt(tg.method_19538(), class_3417.field_19153, 2f, 0.7f);
			}
			return t < 18;
		}
	}

	// =====================================================================
	// PLAYBOOK
	// =====================================================================

	/** Is Cheap Trick riding the current target? */
	static boolean ridingTarget(Ctx c) {
		State s = (State) c.st();
		return s.host != null && s.host.method_5805() && s.host == c.target;
	}

	@Override
	public Playbook playbook() {
		return new Playbook(
				"Keep facing them and shed your own back meter; bump back-to-back to hand Cheap Trick over, then spin them round (Spin Around, Psst) and stand behind them staring - Peel Off when the meter allows; Don't Look on real swings")
				.range(2.6).mobility(0.5f)
				.opt(Opt.tap(Slot.JAB).range(0, 2.8).weight(2f))
				.opt(Opt.tap(Slot.HEAVY).range(0, 3).weight(3f).after(Slot.JAB, 12))
				// spin a ridden target whose guard is down
				.opt(Opt.tap(Slot.HEAVY).range(0, 3).weight(7f).when(c -> ridingTarget(c) && !c.targetGuarding()))
				// hand it off while it is on us
				.opt(Opt.tap(Slot.SIGNATURE).range(0, 3.1).weight(9f)
						.when(c -> ((State) c.st()).host == null))
				// yell when the ridden target is out of sight
				.opt(Opt.tap(Slot.SIGNATURE).range(0, 24).noLos().weight(2f)
						.when(c -> ridingTarget(c) && !c.los && c.meter() >= 40f))
				// yell when their meter is half full and we can't see their back
				.opt(Opt.tap(Slot.SIGNATURE).range(0, 24).weight(4f)
						.when(c -> ridingTarget(c) && c.meter() >= 45f && ((State) c.st()).exposure >= 45f
								&& ((State) c.st()).exposure < 85f && !seesBack(c.rt, c.target, c.me)))
				// psst: turn the host so we see their back
				.opt(Opt.tap(Slot.SPECIAL_1).range(0, 15).weight(6f)
						.when(c -> ridingTarget(c) && !c.targetGuarding() && !seesBack(c.rt, c.target, c.me)
								&& (c.meter() >= 85 || !c.ready(Slot.ULTIMATE) || c.meter() < 60)))
				// cover our back while our own meter fills
				.opt(Opt.tap(Slot.SPECIAL_2).range(0, 30).setup().weight(4f)
						.when(c -> { State s = (State) c.st(); return s.host == null && s.exposure > 30; }))
				.opt(Opt.tap(Slot.DEFENSIVE).counter())
				.opt(Opt.tap(Slot.ULTIMATE).range(0, 12).weight(10f)
						.when(c -> ridingTarget(c) && c.los))
				.opt(Opt.tap(Slot.ULTIMATE).range(0, 4.5).weight(10f)
						.when(c -> ((State) c.st()).host == null && c.los))
				.custom(c -> {
					State s = (State) c.st();
					if (s.host == null) {
						// Our own back meter is high: backpedal away.
						if (s.exposure > 45 && c.ready(Slot.MOBILITY)) {
							c.tap(Slot.MOBILITY);
							return true;
						}
						return false;
					}
					if (!ridingTarget(c))
						return false;
					// We see their back: hold roughly this range and keep staring.
					if (seesBack(c.rt, c.target, c.me)) {
						c.wantRange(Math.max(1.5, c.dist - 1.5), Math.min(14, c.dist + 1.5), 8);
						return true;
					}
					// They are turned or busy: walk to a spot 3 blocks behind them.
					if (c.now < s.turnedUntil && s.turned == c.target || c.targetBusy()) {
						class_243 face = c.target.method_5720();
						face = new class_243(face.field_1352, 0, face.field_1350);
						if (face.method_1027() > 1.0E-4 && c.dist < 12) {
							class_243 behind = c.target.method_19538().method_1020(face.method_1029().method_1021(3));
							// A spot behind a wall-backed target is pointless because walls block
							// stares, so the bot does not walk there.
							if (!backToWall(c.target))
								c.goTo(behind, 10);
						}
						return false;
					}
					return false;
				});
	}

	public static float backMeter(StandRuntime rt) {
		return ((State) rt.st()).exposure;
	}
}
