/*
 * Kit for a stand whose resource, Skin, regenerates while the stand is out and the user is not
 * camouflaged, grows on landed hits, and cuts incoming damage by up to a quarter at full meter.
 * One State object per runtime holds the tick deadlines for camouflage, the ambush window, a pin,
 * the Disperse window, the illusion and the storm; moves write these deadlines and the kit's tick
 * and hooks read and expire them. Starting a damaging move breaks camouflage and opens an ambush
 * window, which onOutgoing uses up on the next qualifying hit. A grit projectile hit roots its
 * target, and tick later drags it toward the user. The ultimate passes its target to stormTick,
 * which runs the damage pulses after the cast ends. Putting the stand away, desummoning and
 * removal all tear down pin, illusion and storm.
 */
package com.beltania.kits.part9;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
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

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2388;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

public class BigMouthStrikesAgain extends StandKit {
	/**
	 * Coloured particle options with a sandy RGB vector and a 0.9 scale, used by every grit
	 * effect: the pin, the storm telegraph and the orbiting storm.
	 */
	static final class_2390 GRIT = new class_2390(new Vector3f(0.79f, 0.7f, 0.54f), 0.9f);
	/**
	 * Block-state particle used for the sand bursts of camouflage, Disperse, Sand Drift, the
	 * ambush and the storm finale.
	 */
	static final class_2388 SAND = new class_2388(class_2398.field_11206, class_2246.field_9979.method_9564());
	/**
	 * Tag keys for Tags.show and Tags.clear, so each clear removes only the label its own mechanic
	 * set on a target.
	 */
	static final String K_CAMO = "bm_camo";
	static final String K_PIN = "bm_pin";
	static final String K_STORM = "bm_storm";
	/**
	 * Each cost is checked in canStart and spent again in start or tick, so the check and the
	 * spend must use the same constant.
	 */
	static final float CAMO_COST = 20f;
	static final float PIN_COST = 20f;
	static final float ILLUSION_COST = 20f;
	static final float ULT_COST = 60f;
	/**
	 * Durations in ticks. CAMO_CD is applied only when the camouflage came from the Camouflage
	 * move, which is tracked by camoFromZ.
	 */
	static final int CAMO_CD = 80;
	static final int CAMO_TICKS = 80;
	static final int ILLUSION_CAMO = 40;
	/**
	 * Number of ticks after camouflage is broken by an attack during which the first qualifying
	 * outgoing hit gets AMBUSH_BONUS and AMBUSH_STUN.
	 */
	static final int AMBUSH_WINDOW = 20;
	static final int PIN_TICKS = 14;
	static final float AMBUSH_BONUS = 3.5f;
	static final int AMBUSH_STUN = 6;
	/**
	 * Share of damage removed at full Skin in damageTakenMult; stormTick also uses HARD_MAX * 24 =
	 * 6 as its total damage cap.
	 */
	static final float HARD_MAX = 0.25f;

	/**
	 * Per-runtime state made by newState. All times are absolute rt.now() ticks, and 0 means
	 * inactive; pinBurst holds the target's lastBurstAt at pin time, so a later Resolve Burst can
	 * be detected.
	 */
	static final class State {
		int camoUntil;
		boolean camoFromZ;
		int ambushUntil;
		SandFigureEntity illusion;
		class_1309 pinned;
		int pinUntil;
		int pinBurst;
		int disperseUntil;
		class_1309 storm;
		int stormStart;
		float stormDealt;
	}

	public BigMouthStrikesAgain() {
		super("big_mouth_strikes_again", "Big Mouth Strikes Again");
		rig = RigFamily.OBJECT;
		wrapsUser = true;
		palette = new int[]{0xC9B48A, 0x6B5E4A, 0xA87850, 0xE8DCC0, 0x8A9A7A, 0x6A7E9A};
		resourceName = "Skin";
		resourceColor = 0xFFC9B48A;
		// The "about 12% at half" matches damageTakenMult: 1 - 0.25 * 0.5 = 0.875, a 12.5% cut.
		resourceHow = "Skin hardens on its own while your stand is out and you're not hiding in it: +1.5 a second, and +4 "
				+ "for every blow that lands. Hard skin is armour: you take up to 25% less at full Skin (about 12% at "
				+ "half), so every spend softens you. Camouflage costs 20, Pin Down 20, Illusion 20, Skin Storm 60.";
		role = "Ambusher / camouflage and grit";
		canonStats = "??????";
		user = "Charming Man";
		part = 9;
		plan = "Let your skin harden, then vanish into the scenery and strike first - the first blow out of hiding hits "
				+ "harder; pin anyone who runs with a burst of grit and drag them back, and leave an illusion of yourself "
				+ "for them to swing at.";
		set(Slot.JAB, new GritKnife());
		set(Slot.HEAVY, new StoneFist());
		set(Slot.SIGNATURE, new Camouflage());
		set(Slot.SPECIAL_1, new PinDown());
		set(Slot.SPECIAL_2, new Illusion());
		set(Slot.DEFENSIVE, new Disperse());
		set(Slot.MOBILITY, new SandDrift());
		set(Slot.ULTIMATE, new SkinStorm());
	}

	@Override
	public Object newState() {
		return new State();
	}

	/**
	 * Strictly before camoUntil; uncamo zeroes the deadline, so this reads false as soon as
	 * camouflage is broken.
	 */
	public static boolean camouflaged(StandRuntime rt) {
		return ((State) rt.st()).camoUntil > rt.now();
	}

	/**
	 * Compares by identity and also checks the deadline, so it turns false when the root runs out,
	 * even before tick clears the pin.
	 */
	public static boolean pinned(StandRuntime rt, class_1309 e) {
		State s = (State) rt.st();
		return s.pinned == e && s.pinUntil > rt.now();
	}

	/**
	 * Overwrites both the end time and the origin flag rather than extending them, so a shorter
	 * camouflage started now replaces a longer one.
	 */
	static void camo(StandRuntime rt, int ticks, boolean fromZ) {
		State s = (State) rt.st();
		s.camoUntil = rt.now() + ticks;
		s.camoFromZ = fromZ;
		rt.p.method_6092(new class_1293(class_1294.field_5905, ticks, 0, false, false, false));
		Part9Util.prompt(rt.p, 12, ticks);
		class_243 c = rt.p.method_19538();
		rt.level().method_14199(SAND, c.field_1352, c.field_1351 + 1.0, c.field_1350, 20, 0.4, 0.7, 0.4, 0.02);
		rt.soundAt(c, class_3417.field_14677, 1f, 0.6f);
	}

	/**
	 * Returns early only when no camouflage was ever recorded. An expired but uncleared camouflage
	 * still passes through here, which is how tick cleans it up; that path applies the cooldown
	 * but skips the ambush, the particles and the sound. Math.max only ever raises the Signature
	 * cooldown, never shortens one that is already longer.
	 */
	static void uncamo(StandRuntime rt, boolean attacking) {
		State s = (State) rt.st();
		if (s.camoUntil <= 0) return;
		boolean was = s.camoUntil > rt.now();
		s.camoUntil = 0;
		rt.p.method_6016(class_1294.field_5905);
		if (s.camoFromZ) rt.setCooldown(Slot.SIGNATURE, Math.max(rt.cooldownLeft(Slot.SIGNATURE), CAMO_CD));
		s.camoFromZ = false;
		if (!was) return;
		if (attacking) s.ambushUntil = rt.now() + AMBUSH_WINDOW;
		class_243 c = rt.p.method_19538();
		rt.level().method_14199(SAND, c.field_1352, c.field_1351 + 1.0, c.field_1350, 24, 0.4, 0.7, 0.4, 0.04);
		rt.soundAt(c, class_3417.field_15074, 1f, 1.2f);
	}

	/**
	 * Shortens the root only if it ends no later than pinUntil, i.e. a root this pin could have
	 * set; a longer root from another source is left alone. Uses StandManager.now() because no
	 * runtime is passed in. The state is cleared even when the entity is already removed.
	 */
	static void endPin(State s) {
		class_1309 e = s.pinned;
		if (e != null && !e.method_31481()) {
			Tags.clear(e, K_PIN);
			Status st = Status.peek(e);
			if (st != null && st.rootUntil > 0 && st.rootUntil <= s.pinUntil)
				st.rootUntil = Math.min(st.rootUntil, StandManager.now());
		}
		s.pinned = null;
		s.pinUntil = 0;
	}

	/**
	 * Ends any earlier pin first, so only one target is ever pinned. lastBurstAt is read after
	 * root() is applied, giving the baseline that tick compares against. The tag outlives the root
	 * by 2 ticks.
	 */
	static void pin(StandRuntime rt, class_1309 e) {
		State s = (State) rt.st();
		endPin(s);
		int now = rt.now();
		Status st = Status.of(e);
		st.root(now, PIN_TICKS);
		s.pinned = e;
		s.pinUntil = now + PIN_TICKS;
		s.pinBurst = st.lastBurstAt;
		Tags.show(e, K_PIN, "PINNED", 0xFFFF5A5A, PIN_TICKS + 2);
		Part9Util.prompt(e, 13, PIN_TICKS);
		class_243 c = e.method_19538();
		rt.level().method_14199(GRIT, c.field_1352, c.field_1351 + 0.3, c.field_1350, 16, 0.4, 0.2, 0.4, 0.02);
	}

	static void endIllusion(State s) {
		if (s.illusion != null && !s.illusion.method_31481()) s.illusion.dissolve(false);
		s.illusion = null;
	}

	static void endStorm(State s) {
		if (s.storm != null && !s.storm.method_31481()) Tags.clear(s.storm, K_STORM);
		s.storm = null;
	}

	/**
	 * Camouflage expiry runs first, so the regeneration branch below already sees the cleared
	 * camoUntil.
	 */
	@Override
	public void tick(StandRuntime rt) {
		State s = (State) rt.st();
		int now = rt.now();
		if (s.camoUntil > 0 && now >= s.camoUntil) uncamo(rt, false);
		// While the stand is not out, pin, illusion and storm are ended on every tick and no Skin
		// regenerates, but camouflage keeps running until its deadline.
		if (!Part9Util.out(rt)) {
			endPin(s);
			endIllusion(s);
			endStorm(s);
			return;
		}
		class_3218 level = rt.level();
		// Hidden: one sand speck every 8 ticks and no regeneration. Otherwise +1.5 Skin on each
		// tick where now % 20 == 0, which follows the global clock rather than the moment
		// camouflage ended.
		if (s.camoUntil > now) {
			if (now % 8 == 0)
				level.method_14199(SAND, rt.p.method_23317(), rt.p.method_23318() + 0.1, rt.p.method_23321(), 1, 0.3, 0.05, 0.3, 0);
		} else if (now % 20 == 0) {
			rt.addResource(1.5f);
		}
		if (s.pinned != null) {
			class_1309 e = s.pinned;
			// a Resolve Burst since the pin was applied frees the target
			if (Part9Util.live(e) && Status.of(e).lastBurstAt == s.pinBurst && e.method_37908() == level) {
				// The pin also ends early if the target dies or changes level.
				if (now >= s.pinUntil) {
					// drag the target up to 2.5 blocks toward the user once the root runs out
					class_243 d = rt.p.method_19538().method_1020(e.method_19538());
					if (d.method_37267() > 1.5) {
						// Step = min(2.5, length - 1.2) along the flattened direction to the user.
						// A length of 3 moves the target 1.8, leaving 1.2; a length of 10 moves it
						// the full 2.5; a length at or below 1.5 gives no drag.
						class_243 want = e.method_19538().method_1019(new class_243(d.field_1352, 0, d.field_1350).method_1029().method_1021(Math.min(2.5, d.method_37267() - 1.2)));
						Part9Util.teleport(e, Part9Util.safeSlide(e, want));
					}
					// Reached only once the root has run out, so each pin drags at most once.
					endPin(s);
				} else if (now % 3 == 0) {
					level.method_14199(GRIT, e.method_23317(), e.method_23318() + 0.3, e.method_23321(), 3, 0.35, 0.3, 0.35, 0);
				}
			} else {
				endPin(s);
			}
		}
		// Drops a dead or removed illusion so that endIllusion later leaves it alone.
		if (s.illusion != null && (s.illusion.method_31481() || !s.illusion.method_5805())) s.illusion = null;
		stormTick(rt, s, now);
	}

	/**
	 * t counts ticks since the cast. Pulses at t = 8, 16, 24 and 32 deal 0.6 with 6 stun; t = 40
	 * deals 2.4 with 14 stun and ends the storm. The t > 44 bound ends the storm even if the t ==
	 * 40 step never ran.
	 */
	static void stormTick(StandRuntime rt, State s, int now) {
		if (s.storm == null) return;
		class_1309 e = s.storm;
		int t = now - s.stormStart;
		if (!Part9Util.live(e) || e.method_37908() != rt.level() || t > 8 * 5 + 4) {
			endStorm(s);
			return;
		}
		class_3218 level = rt.level();
		class_243 c = e.method_5829().method_1005();
		// Six particles 60° apart on a 1.1 radius ring, turning 18° per tick (a full turn every 20
		// ticks), each bobbing in height.
		for (int i = 0; i < 6; i++) {
			double a = Math.toRadians(i * 60 + t * 18);
			level.method_14199(GRIT, c.field_1352 + Math.cos(a) * 1.1, c.field_1351 + Math.sin(t * 0.3 + i) * 0.6, c.field_1350 + Math.sin(a) * 1.1,
					1, 0, 0, 0, 0);
		}
		if (t > 0 && t % 8 == 0 && t <= 8 * 5) {
			// Each pulse is trimmed to what is left of the 6 cap after stormDealt; a remainder of
			// 0.01 or less skips the hit, but the sound still plays.
			float d = Math.min(t == 8 * 5 ? 2.4f : 0.6f, HARD_MAX * 24f - s.stormDealt);
			if (d > 0.01f) {
				Hit h = Hit.of(rt.p, e, d).stun(t == 8 * 5 ? 14 : 6).flags(2112).slot(Slot.ULTIMATE);
				h.origin = c;
				if (Combat.hit(h)) {
					s.stormDealt += h.dealt;
					// The 14-tick status effect is applied only when the hit landed and was not
					// blocked.
					if (!h.blocked) e.method_6092(new class_1293(class_1294.field_5919, 14, 0, false, false, false));
				}
			}
			rt.soundAt(c, class_3417.field_15221, 1.2f, 0.7f);
			if (t == 8 * 5) {
				level.method_14199(SAND, c.field_1352, c.field_1351, c.field_1350, 40, 0.5, 0.7, 0.5, 0.1);
				endStorm(s);
			}
		}
	}

	/**
	 * Slots that count as attacks for breaking camouflage. Signature, Special 2, Defensive and
	 * Mobility do not, so Sand Drift and Disperse keep the user hidden.
	 */
	static boolean damaging(Slot slot) {
		return slot == Slot.JAB || slot == Slot.HEAVY || slot == Slot.SPECIAL_1 || slot == Slot.ULTIMATE;
	}

	@Override
	public void onMoveStart(StandRuntime rt, Slot slot) {
		// With attacking true, uncamo opens the ambush window, but only if camouflage was still
		// active.
		if (damaging(slot)) uncamo(rt, true);
	}

	@Override
	public void onVanillaAction(StandRuntime rt) {
		// Ends camouflage without opening an ambush window.
		uncamo(rt, false);
	}

	@Override
	public boolean onOutgoing(StandRuntime rt, Hit hit) {
		State s = (State) rt.st();
		// The window is used up by the first hit with a target that lacks flags 4096 and 256; hits
		// with those flags neither get the bonus nor close the window. The bonus is added to the
		// hit before it resolves.
		if (s.ambushUntil > rt.now() && hit.target != null && !hit.has(4096) && !hit.has(256)) {
			s.ambushUntil = 0;
			hit.damage += AMBUSH_BONUS;
			hit.stun += AMBUSH_STUN;
			Tags.show(hit.target, K_CAMO, "AMBUSHED", 0xFFFF5A5A, 16);
			Part9Util.credit(rt, Slot.SIGNATURE, hit.target);
			class_243 c = hit.target.method_5829().method_1005();
			rt.level().method_14199(SAND, c.field_1352, c.field_1351, c.field_1350, 14, 0.3, 0.4, 0.3, 0.06);
		}
		// Always false; the hook only changes the hit.
		return false;
	}

	@Override
	public void onDealtHit(StandRuntime rt, Hit hit) {
		// +4 Skin per dealt hit, except targetless hits and hits carrying flag 4096, 256 or 64.
		if (hit.has(4096) || hit.has(256) || hit.target == null || hit.has(64)) return;
		rt.addResource(4f);
		// Pins only through the "bmsa_grit" projectile that PinDown.tick fires, and only when the
		// hit was not blocked.
		if (hit.via instanceof StandProjectileEntity sp && "bmsa_grit".equals(sp.visual()) && !hit.blocked)
			pin(rt, hit.target);
	}

	@Override
	public boolean onIncoming(StandRuntime rt, Hit hit) {
		State s = (State) rt.st();
		// Works only while the current action is Disperse and its 10-tick window is open. The
		// window closes on the first qualifying hit, so at most one hit is halved. Setting the
		// flag tells Disperse.tick to skip the whiff recovery.
		if (rt.action instanceof Disperse && rt.now() < s.disperseUntil && !hit.has(32) && !hit.has(64)
				&& !hit.has(4096)) {
			s.disperseUntil = 0;
			ActionData.of(rt).flag = true;
			hit.damage *= 0.5f;
			class_243 c = rt.p.method_19538();
			rt.level().method_14199(SAND, c.field_1352, c.field_1351 + 1.0, c.field_1350, 30, 0.4, 0.7, 0.4, 0.08);
			rt.sound(class_3417.field_15074, 1.2f, 0.8f);
			// reform 2 blocks to a random side, perpendicular to the incoming blow
			class_243 from = hit.origin == null ? c.method_1019(rt.flatLook()) : hit.origin;
			class_243 away = c.method_1020(from);
			class_243 side = new class_243(-away.field_1350, 0, away.field_1352);
			if (side.method_1027() < 1e-4) side = new class_243(-rt.flatLook().field_1350, 0, rt.flatLook().field_1352);
			side = side.method_1029().method_1021(rt.level().field_9229.method_43056() ? 2.0 : -2.0);
			class_243 to = Part9Util.safeSlide(rt.p, c.method_1019(side));
			rt.schedule(1, () -> {
				if (rt.p.method_5805()) Part9Util.teleport(rt.p, to);
			});
		}
		return false;
	}

	@Override
	public float damageTakenMult(StandRuntime rt) {
		// The Skin ratio is clamped to 0..1, and the max(1, ...) keeps a zero resourceMax from
		// dividing by zero. Full Skin gives 0.75 and empty Skin gives 1.
		return 1f - HARD_MAX * Math.max(0f, Math.min(1f, rt.resource / Math.max(1f, rt.kit.resourceMax)));
	}

	@Override
	public int variant(StandRuntime rt) {
		return ((State) rt.st()).camoUntil > rt.now() ? 8 : 0;
	}

	@Override
	public int hudFlags(StandRuntime rt) {
		// Bit 1 marks active camouflage; Camouflage.label reads it.
		return ((State) rt.st()).camoUntil > rt.now() ? 1 : 0;
	}

	@Override
	public void onDesummon(StandRuntime rt) {
		State s = (State) rt.st();
		endPin(s);
		endIllusion(s);
		endStorm(s);
		// camoFromZ is kept, so a desummon during Camouflage still starts its cooldown.
		uncamo(rt, false);
	}

	@Override
	public void onRemove(StandRuntime rt) {
		State s = (State) rt.st();
		if (s == null) return;
		endPin(s);
		endIllusion(s);
		endStorm(s);
		// Cleared before uncamo, so removal does not set the Signature cooldown.
		s.camoFromZ = false;
		uncamo(rt, false);
	}

	@Override
	public Playbook playbook() {
		// Options for NPC control. Camouflage is picked only at 30+ Skin, above its 20 cost, and
		// only when not already hidden. The ambush jab (weight 7) applies only while hidden, next
		// to the plain jab (weight 3). The ultimate waits for 60 Skin and a stunned target or one
		// under 60% health.
		return new Playbook("Harden your skin, vanish into the scenery, walk up unseen and open with the knife for the "
				+ "ambush bonus; pin runners with grit and drag them in; leave an illusion when pressed")
				.range(2.8).mobility(0.6f)
				.opt(Opt.tap(Slot.SIGNATURE).range(3, 7).noLos().weight(6)
						.when(c -> c.meter() >= 30 && !camouflaged(c.rt)).note("camouflage"))
				.opt(Opt.tap(Slot.JAB).range(0, 3).weight(3))
				.opt(Opt.tap(Slot.JAB).range(0, 3).weight(7).when(c -> camouflaged(c.rt)).note("ambush"))
				.opt(Opt.hold(Slot.HEAVY, 10).range(0, 3.2).weight(2).after(Slot.JAB, 14))
				.opt(Opt.tap(Slot.SPECIAL_1).range(5, 18).weight(5)
						.when(c -> c.meter() >= PIN_COST && (c.targetFleeing() || c.dist > 6)).note("pin down"))
				.opt(Opt.tap(Slot.SPECIAL_2).range(0, 6).noLos().weight(3)
						.when(c -> c.meter() >= ILLUSION_COST && c.threatened()).note("illusion"))
				.opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
				.opt(Opt.tap(Slot.MOBILITY).range(5, 12).gapClose())
				.opt(Opt.tap(Slot.MOBILITY).escape())
				.opt(Opt.tap(Slot.ULTIMATE).range(0, 9).weight(10)
						.when(c -> c.meter() >= ULT_COST && (c.targetStunned() || c.targetHp() < 0.6f)).note("skin storm"));
	}

	static final class GritKnife extends ChainJab {
		GritKnife() {
			// Three-cut chain; the ambush numbers in the info text come from the constants that
			// onOutgoing applies.
			super("Grit Knife", 3, 5,
					Strike.of(1.8f).reach(3).stun(6).push(0.2).sound(class_3417.field_14706, 1.4f),
					Strike.of(1.8f).reach(3).stun(7).push(0.2).sound(class_3417.field_14706, 1.3f),
					Strike.of(2.4f).reach(3).stun(10).push(0.6).sound(class_3417.field_14840, 1.2f));
			info("3 knife cuts, 1.8 / 1.8 / 2.4 dmg, 3 reach (+4 Skin a hit). Out of hiding, the first blow is an "
					+ "ambush: +" + AMBUSH_BONUS + " dmg and +" + AMBUSH_STUN + " stun");
		}
	}

	static final class StoneFist extends ChargedStrike {
		StoneFist() {
			// The first strike is the uncharged result and the second the full 10-tick charge.
			super("Stone Fist", 70, 10, Strike.of(2.6f).reach(3).stun(9).push(0.6),
					Strike.of(4.2f).reach(3.2).stun(14).push(1.0).flags(8).sound(class_3417.field_15026, 0.7f));
			stamina = 10f;
			info = "Hold up to 10 ticks: a fist of hardened skin, 2.6 to 4.2 dmg, 3.0 to 3.2 reach; a full "
					+ "charge cracks guard. Out of hiding it's an ambush: +" + AMBUSH_BONUS + " dmg and +" + AMBUSH_STUN
					+ " stun";
		}
	}

	static final class Camouflage extends Move {
		Camouflage() {
			super("Camouflage", 0);
			selfOnly = true;
			stamina = 6f;
			resourceCost = CAMO_COST;
			info = "20 Skin. You blend into the scenery for 4 s (you and your stand vanish; a faint trickle of sand "
					+ "at your feet gives you away to a careful eye). Starting an attack ends it - and the first blow "
					+ "that lands in the next second is an AMBUSH: +" + AMBUSH_BONUS + " dmg and +" + AMBUSH_STUN
					+ " stun. Press again to step out. 4 s cooldown once it ends";
		}

		@Override
		public boolean followUp(StandRuntime rt) {
			if (!camouflaged(rt)) return false;
			uncamo(rt, false);
			return true;
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			// When Skin is short, the move is denied and the slot gets a 20-tick short cooldown.
			if (rt.resource < CAMO_COST) {
				rt.deny("Needs 20 Skin");
				Part9Util.shortCooldown(rt, Slot.SIGNATURE, 20);
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			// Returns false after applying camouflage, so no action ticks follow; the camouflage
			// lives in State and expires through the kit's tick.
			if (!rt.spendResource(CAMO_COST)) return false;
			camo(rt, CAMO_TICKS, true);
			return false;
		}

		@Override
		public String label(int hudFlags) {
			// Shows "Step Out" while bit 1 from hudFlags is set.
			return (hudFlags & 1) != 0 ? "Step Out" : name;
		}
	}

	static final class PinDown extends Move {
		PinDown() {
			super("Pin Down", 100);
			stamina = 6f;
			resourceCost = PIN_COST;
			info = "20 Skin. 4-tick wind-up, then a clump of grit flies along your aim (about 20 blocks): 1.2 dmg and, "
					+ "unguarded, PINNED - rooted for " + PIN_TICKS + " ticks, then dragged 2.5 blocks toward you (never "
					+ "off a ledge). Resolve Burst breaks it";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (rt.resource < PIN_COST) {
				rt.deny("Needs 20 Skin");
				Part9Util.shortCooldown(rt, Slot.SPECIAL_1, 20);
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			if (!rt.spendResource(PIN_COST)) return false;
			rt.windup(4);
			rt.anim(8);
			rt.sound(class_3417.field_14677, 1f, 0.8f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			// Fires at t == 4, matching windup(4). The shot starts 0.9 ahead of the eye and 0.2
			// lower, with speed 1.4 and life 15, covering about 21 blocks. The action keeps
			// running until t reaches 8.
			if (t == 4) {
				class_243 eye = rt.p.method_33571();
				class_243 look = rt.look();
				StandProjectileEntity p = Shots.projectile(rt, "bmsa_grit", 1.2f, 6);
				p.life = 15;
				p.method_5875(true);
				Shots.fire(rt, p, eye.method_1019(look.method_1021(0.9)).method_1031(0, -0.2, 0), look, 1.4);
				rt.sound(class_3417.field_15074, 1f, 1.4f);
			}
			return t < 8;
		}
	}

	static final class Illusion extends Move {
		Illusion() {
			super("Illusion", 160);
			stamina = 6f;
			resourceCost = ILLUSION_COST;
			info = "20 Skin. An illusion of you stays where you stand for 6 s while you blend in for 2 s. It breaks on "
					+ "contact: whoever strikes it gets a face full of grit (0.8 dmg, blinded for 1 s)";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (rt.resource < ILLUSION_COST) {
				rt.deny("Needs 20 Skin");
				Part9Util.shortCooldown(rt, Slot.SPECIAL_2, 20);
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			// Replaces any earlier illusion. The figure lives 120 ticks (6 s) with zero velocity.
			// The onStruck handler always returns true; the grit hit and the 20-tick effect apply
			// only to a living striker other than the user. The 40-tick camouflage that follows is
			// not marked as from the Camouflage move, so it sets no Signature cooldown.
			if (!rt.spendResource(ILLUSION_COST)) return false;
			State s = (State) rt.st();
			endIllusion(s);
			SandFigureEntity f = Shots.figure(rt, 0);
			f.life = 120;
			f.runVelocity = class_243.field_1353;
			f.onStruck = by -> {
				if (by instanceof class_1309 le && le != rt.p && le.method_5805()) {
					Hit h = Hit.of(rt.p, le, 0.8f).via(f).stun(8).flags(2048);
					h.origin = f.method_19538();
					Combat.hit(h);
					le.method_6092(new class_1293(class_1294.field_5919, 20, 0, false, false, false));
					Tags.show(le, K_CAMO, "AN ILLUSION", 0xFFF0F0F0, 16);
				}
				return true;
			};
			rt.level().method_8649(f);
			s.illusion = f;
			camo(rt, ILLUSION_CAMO, false);
			return false;
		}
	}

	static final class Disperse extends Move {
		Disperse() {
			super("Disperse", 110);
			info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved as your body "
					+ "scatters into grit, and you reform 2 blocks to the side. Whiff = 14 recovery";
		}

		@Override
		public boolean start(StandRuntime rt) {
			// ActionData is reset so that an old flag cannot cancel this use's whiff recovery.
			ActionData.reset(rt);
			((State) rt.st()).disperseUntil = rt.now() + 10;
			rt.anim(6);
			rt.sound(class_3417.field_14677, 1f, 1.4f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			// If no hit was caught by t == 11, the user gets 14 recovery; if one was caught, the
			// action runs on to t == 12.
			if (t == 11 && !d.flag) rt.recover(14);
			return t <= 10 || (d.flag && t < 13);
		}

		@Override
		public void end(StandRuntime rt, boolean interrupted) {
			((State) rt.st()).disperseUntil = 0;
		}
	}

	static final class SandDrift extends Move {
		SandDrift() {
			super("Sand Drift", 70);
			stamina = 10f;
			info = "A 5-block drift the way you're moving (forward if standing still); it doesn't break your camouflage";
		}

		@Override
		public boolean start(StandRuntime rt) {
			// Mobility is not a damaging slot, so starting this drift leaves camouflage intact.
			Part9Util.dash(rt, 1.05, 0.12, false);
			rt.anim(20);
			class_243 f = rt.p.method_19538();
			rt.level().method_14199(SAND, f.field_1352, f.field_1351 + 0.2, f.field_1350, 8, 0.3, 0.1, 0.3, 0.02);
			rt.sound(class_3417.field_14677, 0.8f, 1.2f);
			return false;
		}
	}

	static final class SkinStorm extends Move {
		SkinStorm() {
			super("Skin Storm", 850);
			stamina = 10f;
			resourceCost = ULT_COST;
			info = "60 Skin. 12-tick telegraph (BIG MOUTH STRIKES AGAIN over them) on the one you face within 10; then "
					+ "your skin swirls round them for 2 s and you blend in: 0.6 dmg every 8 ticks, each blinding them "
					+ "briefly, and a last 2.4 grind (ultimate; 6 at most). You can act once it's "
					+ "cast. Nobody there: nothing spent, 5 s cooldown";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (rt.resource < ULT_COST) {
				rt.deny("Needs 60 Skin");
				Part9Util.shortCooldown(rt, Slot.ULTIMATE, 20);
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			ActionData d = ActionData.reset(rt);
			// No target: nothing is spent, the user gets 12 recovery, and the slot gets a 100-tick
			// (5 s) cooldown.
			d.target = Part9Util.findTarget(rt, 10, 30);
			if (d.target == null) {
				rt.deny("Nobody in front");
				rt.recover(12);
				Part9Util.shortCooldown(rt, Slot.ULTIMATE, 100);
				return false;
			}
			rt.windup(12);
			rt.anim(7);
			Tags.show(d.target, K_STORM, "BIG MOUTH STRIKES AGAIN", 0xFFFF5A5A, 14);
			rt.sound(class_3417.field_15074, 1.2f, 0.5f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			class_1309 e = d.target;
			if (t < 12) {
				if (e != null && e.method_5805() && t % 2 == 0) {
					class_243 c = e.method_5829().method_1005();
					rt.level().method_14199(GRIT, c.field_1352, c.field_1351, c.field_1350, 6, 1.0, 0.8, 1.0, 0.02);
				}
				return true;
			}
			if (t == 12) {
				// Rechecks at cast time: a target that is gone, dead or more than 12 away cancels
				// the cast with the same penalty, and its telegraph tag is cleared.
				if (e == null || !e.method_5805() || e.method_5739(rt.p) > 12) {
					if (e != null) Tags.clear(e, K_STORM);
					rt.recover(12);
					Part9Util.shortCooldown(rt, Slot.ULTIMATE, 100);
					return false;
				}
				// Skin is spent only here, after the target check passes. The storm is then handed
				// to State, and the 44-tick tag matches stormTick's end bound.
				if (!rt.spendResource(ULT_COST)) return false;
				State s = (State) rt.st();
				endStorm(s);
				s.storm = e;
				s.stormStart = rt.now();
				s.stormDealt = 0;
				Tags.show(e, K_STORM, "SKIN STORM", 0xFFFF5A5A, 8 * 5 + 4);
				camo(rt, 8 * 5, false);
			}
			return t < 14;
		}

		@Override
		public void end(StandRuntime rt, boolean interrupted) {
			ActionData d = ActionData.of(rt);
			// On interruption, the telegraph tag is cleared only if the storm did not take this
			// target, so the tag on a running storm survives.
			if (interrupted && d.target != null && !d.target.method_31481() && ((State) rt.st()).storm != d.target)
				Tags.clear(d.target, K_STORM);
		}
	}
}
