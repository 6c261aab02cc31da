/*
 * Game tests that press real keys for the part-8 kits Love Love Deluxe, Les Feuilles and
 * Milagroman, then check what the effect did to a dummy or a second player. Most tests lay a
 * floor, place the user and a target through StandGameTests, give the kit, and clear
 * StandManager.ERRORS. They then run a chain of steps started from h.method_36041(). Damage is a
 * baseline from freshHp minus the later method_6032 value. Every test reports a BEHAV line and
 * calls noErrors, so any error the stand code logs during the run fails it.
 */
package com.beltania.test;

import com.beltania.combat.Status;
import com.beltania.kits.part8.LesFeuilles;
import com.beltania.kits.part8.LoveLoveDeluxe;
import com.beltania.kits.part8.Milagroman;
import com.beltania.npc.NpcSpec;
import com.beltania.npc.NpcStats;
import com.beltania.stand.Key;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.Arrays;
import java.util.Locale;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1576;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4516;
import net.minecraft.class_6302;

/** Every part-8 gimmick must actually do what it reads on the tin —
    carry the dummy, snatch it, tangle it, bill it — not just announce
    that it happened. */
public class BehaviorP8GTests implements FabricGameTest {

	/**
	 * Refills d to its method_6063 value, clears its Status, and returns the refilled value as the
	 * baseline for later "dealt" differences. Resetting Status keeps a root or burn from an
	 * earlier step from passing a later check.
	 */
	private static float freshHp(class_1576 d) {
		d.method_6033(d.method_6063());
		Status.reset(d);
		return d.method_6032();
	}

	/**
	 * Presses k now and releases it through the callback given to h.method_36003 with 2, so the
	 * kit sees a press and a release rather than a held key. The guard test uses
	 * StandGameTests.key directly when it needs a hold.
	 */
	private static void tap(class_3222 p, Key k, class_4516 h) {
		StandGameTests.key(p, k, true);
		h.method_36003(2, () -> StandGameTests.key(p, k, false));
	}

	// ---- Love Love Deluxe: starting a move while read grows hair ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8g_love_love_deluxe_read_grows", method_35932 = 300)
	public void loveLoveDeluxeReadGrowsHair(class_4516 h) {
		// p at z 1.5 and q at z 6.5 stand 5 blocks apart on the same x. q gets star_platinum only
		// so it has a move to start while being read.
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 0f);
		class_3222 q = StandGameTests.player(h, 1.5, 6.5, 0f, 0f);
		StandRuntime rt = StandGameTests.give(p, "love_love_deluxe");
		StandRuntime qrt = StandGameTests.give(q, "star_platinum");
		float[] hp = new float[1];
		// Cleared before the chain so the final noErrors sees only errors from this test.
		StandManager.ERRORS.clear();
		h.method_36041().method_36076(65)
			.method_36085(() -> {
				// Both runtimes are refilled so neither p's Special 2 nor q's Heavy is held back
				// by meter or cooldown.
				StandGameTests.refill(rt);
				StandGameTests.refill(qrt);
				// q starts full, so the hair it takes later comes off a known maximum.
				q.method_6033(q.method_6063());
				tap(p, Key.SPECIAL_2, h);
			})
			.method_36076(6).method_36085(() -> {
				// The baseline is taken after p's read is set and before q acts, so only damage
				// from q's own move counts.
				hp[0] = q.method_6032();
				tap(q, Key.HEAVY, h); // the read player starts a move
			})
			.method_36076(10).method_36085(() -> {
				// With the expected ~0.6 loss, grown is about 0.6, which clears the 0.4 floor.
				float grown = hp[0] - q.method_6032();
				StandGameTests.report(String.format("BEHAV love_love_deluxe read grows=%.2f (expect ~0.6)", grown));
				StandGameTests.noErrors(h, "love_love_deluxe read grows");
				h.method_46226(grown >= 0.4f, "starting a move while read grew no hair (took " + grown + ")");
			})
			.method_36075();
	}

	// ---- the signature's footprints tangle whoever stands on them ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8g_love_love_deluxe_steps", method_35932 = 200)
	public void loveLoveDeluxeFootprintsTangle(class_4516 h) {
		StandGameTests.floor(h);
		// The dummy at z 6.5 is 5 blocks straight ahead of p.
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
		class_1576 d = StandGameTests.dummy(h, 1.5, 6.5);
		StandRuntime rt = StandGameTests.give(p, "love_love_deluxe");
		float[] hp = new float[1];
		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
			.method_36085(() -> {
				StandGameTests.refill(rt);
				// The baseline is taken in the same step as the Signature press, so the tangle's 2
				// damage shows as dealt about 2, tested against 1.5.
				hp[0] = freshHp(d);
				tap(p, Key.SIGNATURE, h);
			})
			.method_36079(() -> h.method_46226(Status.of(d).rooted(StandManager.now()),
				"the dummy standing on its own footprints was not tangled"))
			.method_36085(() -> {
				// Read only after the rooted check has passed, so the tangle has already hit.
				float dealt = hp[0] - d.method_6032();
				StandGameTests.report(String.format("BEHAV love_love_deluxe steps dealt=%.2f", dealt));
				h.method_46226(dealt >= 1.5f, "the tangle dealt " + dealt + ", not 2");
				StandGameTests.noErrors(h, "love_love_deluxe steps");
			})
			.method_36075();
	}

	// ---- Light It: the fuse on the dummy burns ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8g_love_love_deluxe_fuse", method_35932 = 240)
	public void loveLoveDeluxeFuseBurns(class_4516 h) {
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
		class_1576 d = StandGameTests.dummy(h, 1.5, 6.5);
		StandRuntime rt = StandGameTests.give(p, "love_love_deluxe");
		float[] hp = new float[1];
		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
			.method_36085(() -> {
				StandGameTests.refill(rt);
				// Baseline before the fuse grows; the later checks need at least 2.5 off it once
				// the fuse is lit.
				hp[0] = freshHp(d);
				tap(p, Key.SPECIAL_1, h); // grow a fuse to the dummy
			})
			.method_36079(() -> h.method_46226(LoveLoveDeluxe.fuseOn(rt, d), "no fuse grew to the dummy"))
			// a set fuse renames the move to Light It, ignores its cooldown and shows no price
			.method_36077(4, () -> {
				// The label and price are read through hudFlags, the same inputs the HUD would
				// use, so this checks what the player is shown.
				String label = rt.kit.move(Slot.SPECIAL_1).label(rt.kit.hudFlags(rt));
				h.method_46226("Light It".equals(label), "R reads '" + label + "' with a fuse set, not Light It");
				h.method_46226(rt.cooldownLeft(Slot.SPECIAL_1) > 0,
					"R's cooldown is not running (the test would not prove Light It ignores it)");
				h.method_46226(rt.kit.move(Slot.SPECIAL_1).hudCost(rt.kit.hudFlags(rt), 0) == 0,
					"Light It shows a price");
				// The second Special 1 press comes while R's cooldown is still running. If it
				// lights the fuse, Light It is proven to ignore that cooldown.
				tap(p, Key.SPECIAL_1, h); // now light it
			})
			.method_36079(() -> h.method_46226(!LoveLoveDeluxe.fuseOn(rt, d) && hp[0] - d.method_6032() >= 2.5f,
				"the lit fuse never burned the dummy"))
			.method_36085(() -> {
				// Reports the full loss since the baseline, which covers both the lit fuse's hit
				// and any burn up to this point.
				StandGameTests.report(String.format("BEHAV love_love_deluxe fuse dealt=%.2f", hp[0] - d.method_6032()));
				// burnUntil is compared with StandManager.now(), so the burn must still have time
				// left, not merely have been set once.
				h.method_46226(Status.of(d).burnUntil > StandManager.now(), "the fuse did not set the dummy burning");
				StandGameTests.noErrors(h, "love_love_deluxe fuse");
			})
			.method_36075();
	}

	// ---- Les Feuilles: a dummy just off the patch's middle gets snatched ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8g_les_feuilles_snatch_patch", method_35932 = 240)
	public void lesFeuillesSnatchPatch(class_4516 h) {
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
		// 5.5 blocks out along the look
		class_1576 d = StandGameTests.dummy(h, 1.5, 7.0);
		StandRuntime rt = StandGameTests.give(p, "les_feuilles");
		// Holds the dummy's starting z in an array so the lambdas can write it.
		double[] z = new double[1];
		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
			.method_36085(() -> {
				StandGameTests.refill(rt);
				// Only the refill and Status reset matter here; the snatch is judged by distance,
				// not damage.
				freshHp(d);
				z[0] = d.method_23321();
				tap(p, Key.SPECIAL_1, h); // a fresh patch along the look
			})
			.method_36077(4, () -> {
				// shift the dummy 1.2 blocks sideways off the patch's middle and stop it
				d.method_5808(d.method_23317() + 1.2, d.method_23318(), d.method_23321(), d.method_36454(), 0f);
				// Passing class_243.field_1353 here keeps the dummy from drifting back onto or off
				// the patch before the snatch check.
				d.method_18799(class_243.field_1353);
			})
			.method_36079(() -> h.method_46226(LesFeuilles.rode(rt, d), "the dummy 1.2 blocks off the patch's middle was not snatched"))
			.method_36085(() -> {
				// carried toward the user
				double dist = d.method_19538().method_1020(p.method_19538()).method_37267();
				StandGameTests.report(String.format("BEHAV les_feuilles snatched to %.2f from the user", dist));
				h.method_46226(dist < 3.0, "the snatched dummy ended " + dist + " from the user");
				StandGameTests.noErrors(h, "les_feuilles snatch patch");
			})
			.method_36075();
	}

	// ---- Les Feuilles' path: step on the near end, ride to the far end, then Pay Up bills it ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8g_les_feuilles_path", method_35932 = 240)
	public void lesFeuillesPathCarriesAndBills(class_4516 h) {
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 15f);
		// At x 6.5 the dummy is 5 blocks to the side of p's x of 1.5.
		class_1576 d = StandGameTests.dummy(h, 6.5, 6.5); // off the patch's line
		StandRuntime rt = StandGameTests.give(p, "les_feuilles");
		float[] hp = new float[1];
		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
			.method_36085(() -> {
				StandGameTests.refill(rt);
				freshHp(d);
				tap(p, Key.SIGNATURE, h); // lay a leaf path
			})
			.method_36079(() -> h.method_46226(LesFeuilles.paths(rt) == 1, "no leaf path was laid"))
			.method_36077(14, () -> {
				// put the dummy on the NEAR end
				class_243 a = LesFeuilles.pad(rt, false);
				// The dummy is placed on the near pad with yaw 180, so the path has to notice it
				// on its own; no velocity is given.
				d.method_5808(a.field_1352, a.field_1351, a.field_1350, 180f, 0f);
			})
			.method_36079(() -> h.method_46226(LesFeuilles.rode(rt, d), "stepping on the near end did not carry the dummy"))
			.method_36085(() -> {
				// the dummy rode toward the FAR end
				class_243 b = LesFeuilles.pad(rt, true);
				// Only x and z are compared, so a height gap between pad and dummy does not count
				// against the ride.
				double off = Math.hypot(d.method_23317() - b.field_1352, d.method_23321() - b.field_1350);
				StandGameTests.report(String.format("BEHAV les_feuilles carried, %.2f from the far end", off));
				h.method_46226(off < 1.5, "the dummy ended " + off + " blocks from the far end");
				// turn to face the dummy, then bill it for the ride
				class_243 to = d.method_33571().method_1020(p.method_33571());
				p.method_36456((float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350)));
				// method_5847 is given the same angle, so both facing values agree before Pay Up
				// fires.
				p.method_5847(p.method_36454());
				// A fresh baseline here keeps any slip from the ride out of Pay Up's bill, which
				// must be at least 1.0.
				hp[0] = freshHp(d);
				tap(p, Key.SPECIAL_2, h);
			})
			.method_36079(() -> h.method_46226(!LesFeuilles.rode(rt, d) && hp[0] - d.method_6032() >= 1.0f,
				"Pay Up did not bill the ride"))
			.method_36085(() -> StandGameTests.noErrors(h, "les_feuilles path"))
			.method_36075();
	}

	// ---- stepping onto a path's MIDDLE carries to the near end and slips ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8g_les_feuilles_path_pulls", method_35932 = 240)
	public void lesFeuillesPathPullsFromTheMiddle(class_4516 h) {
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 15f);
		class_1576 d = StandGameTests.dummy(h, 6.5, 6.5);
		StandRuntime rt = StandGameTests.give(p, "les_feuilles");
		float[] hp = new float[1];
		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
			.method_36085(() -> {
				StandGameTests.refill(rt);
				freshHp(d);
				tap(p, Key.SIGNATURE, h); // lay a leaf path
			})
			.method_36079(() -> h.method_46226(LesFeuilles.paths(rt) == 1, "no leaf path was laid"))
			.method_36077(14, () -> {
				class_243 a = LesFeuilles.pad(rt, false);
				class_243 b = LesFeuilles.pad(rt, true);
				// Guards the test's own meaning. If pad(rt, false) were not the end nearer p, the
				// later near-end check would test the wrong end.
				h.method_46226(a.method_1022(p.method_19538()) < b.method_1022(p.method_19538()),
					"test setup: the near end is not the one nearer the user");
				// The path's middle, built from both pads with a 0.5 factor, so the dummy lands on
				// neither end.
				class_243 mid = a.method_35590(b, 0.5);
				// Baseline set just before the dummy lands mid-path, so the slip damage counted
				// below is only from this ride.
				hp[0] = freshHp(d);
				d.method_5808(mid.field_1352, mid.field_1351, mid.field_1350, 180f, 0f);
			})
			.method_36079(() -> h.method_46226(LesFeuilles.rode(rt, d), "stepping onto the middle of the path did not carry the dummy"))
			.method_36085(() -> {
				class_243 a = LesFeuilles.pad(rt, false);
				// Measured against the near pad, as read again here, in x and z only. Within 1.5
				// means the middle pulled the dummy toward the user, not away.
				double off = Math.hypot(d.method_23317() - a.field_1352, d.method_23321() - a.field_1350);
				float dealt = hp[0] - d.method_6032();
				StandGameTests.report(String.format("BEHAV les_feuilles pulled from the middle, %.2f from the near end, slip %.2f", off, dealt));
				h.method_46226(off < 1.5, "the dummy ended " + off + " blocks from the end nearer the user");
				h.method_46226(dealt >= 1.2f, "the slip dealt only " + dealt);
				StandGameTests.noErrors(h, "les_feuilles path pulls");
			})
			.method_36075();
	}

	// ---- a raised guard refuses the curse, a lowered one hands it back ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8g_milagroman_refuse", method_35932 = 400)
	public void milagromanRefusesBehindGuard(class_4516 h) {
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 5f);
		// q stands 2.5 blocks ahead of p (z 4.0 against 1.5) with yaw 180, so the two face each
		// other and q's jab can reach p.
		class_3222 q = StandGameTests.player(h, 1.5, 4.0, 180f, 5f);
		StandRuntime rt = StandGameTests.give(p, "milagroman");
		StandRuntime qrt = StandGameTests.give(q, "star_platinum");
		StandManager.ERRORS.clear();
		h.method_36041().method_36076(65)
			.method_36085(() -> {
				StandGameTests.refill(rt);
				tap(p, Key.SIGNATURE, h); // p's touch curses q
			})
			.method_36079(() -> h.method_46226(Milagroman.holder(rt) == q, "the touch did not curse the other player"))
			.method_36076(60).method_36085(() -> {
				// p raises the guard
				StandGameTests.key(p, Key.GUARD, true);
			})
			.method_36076(16).method_36085(() -> {
				// Checked before the jab, so a failure here means the guard never rose, not that
				// it failed to refuse.
				h.method_46226(rt.guarding, "the user is not guarding");
				tap(q, Key.JAB, h); // one jab into the raised guard
			})
			.method_36076(12).method_36085(() -> {
				h.method_46226(Milagroman.holder(rt) == q, "a jab into the raised guard handed the curse back");
				// Drops the guard, then clears q's cooldowns and recovery so the second jab is not
				// blocked by the first one's timers.
				StandGameTests.key(p, Key.GUARD, false);
				Arrays.fill(qrt.cooldownUntil, 0);
				qrt.recoveryUntil = 0;
			})
			.method_36076(30).method_36085(() -> tap(q, Key.JAB, h))
			.method_36079(() -> h.method_46226(Milagroman.holder(rt) == p,
				"with the guard down, the jab did not hand the curse back"))
			.method_36085(() -> {
				StandGameTests.report("BEHAV milagroman refused behind guard, then handed back");
				StandGameTests.noErrors(h, "milagroman refuse");
			})
			.method_36075();
	}

	// ---- a hit by the CURSED player hands the curse back once the money stops sticking ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8g_milagroman_hand_back", method_35932 = 300)
	public void milagromanCurseHandsBack(class_4516 h) {
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 5f);
		class_3222 q = StandGameTests.player(h, 1.5, 4.0, 180f, 5f);
		StandRuntime rt = StandGameTests.give(p, "milagroman");
		StandGameTests.give(q, "star_platinum");
		StandManager.ERRORS.clear();
		h.method_36041().method_36076(65)
			.method_36085(() -> {
				StandGameTests.refill(rt);
				tap(p, Key.SIGNATURE, h); // the touch: q carries the curse
			})
			.method_36079(() -> h.method_46226(Milagroman.holder(rt) == q, "the touch did not curse the other player"))
			.method_36079(() -> h.method_46226(Milagroman.bills(rt) >= 3, "no bill grew on the cursed player"))
			.method_36085(() -> tap(q, Key.JAB, h))
			.method_36076(10).method_36085(() -> {
				// The holder must still be q just after the jab, because the money sticks for 3 s
				// after the touch and a hit inside that window must not hand the curse back.
				h.method_46226(Milagroman.holder(rt) == q,
					"a jab inside the 3 s the money sticks handed it back (holder " + Milagroman.holder(rt) + ")");
				// Clears q's cooldowns and recovery so the later jab can land as soon as its step
				// runs.
				Arrays.fill(StandManager.get(q).cooldownUntil, 0);
				StandManager.get(q).recoveryUntil = 0;
			})
			.method_36076(40).method_36085(() -> tap(q, Key.JAB, h))
			.method_36079(() -> h.method_46226(Milagroman.holder(rt) == p,
				"after the money stopped sticking, the cursed player's hit did not hand the curse back"))
			.method_36085(() -> {
				StandGameTests.report("BEHAV milagroman cursed -> handed back, bills=" + Milagroman.bills(rt));
				// The pile of at least 3 may shrink on the way back but must keep at least 2
				// bills.
				h.method_46226(Milagroman.bills(rt) >= 2,
					"the curse came back with " + Milagroman.bills(rt) + " bills, not at least 2");
				StandGameTests.noErrors(h, "milagroman hand back");
			})
			.method_36075();
	}

	// ---- Milagroman Avalanche: the piled bills come down at once ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8g_milagroman_avalanche", method_35932 = 300)
	public void milagromanAvalanche(class_4516 h) {
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
		class_1576 d = StandGameTests.dummy(h, 1.5, 4.0);
		StandRuntime rt = StandGameTests.give(p, "milagroman");
		float[] hp = new float[1];
		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
			.method_36085(() -> {
				StandGameTests.refill(rt);
				freshHp(d);
				tap(p, Key.SIGNATURE, h); // curse the dummy and let the bills pile up
			})
			.method_36079(() -> h.method_46226(Milagroman.holder(rt) == d, "the touch did not curse the dummy"))
			.method_36079(() -> h.method_46226(Milagroman.bills(rt) >= 5, "bills did not pile up on the dummy"))
			.method_36085(() -> {
				// Sets the meter straight to resourceMax instead of refilling, so Avalanche cannot
				// fail for lack of meter.
				rt.resource = rt.kit.resourceMax; // a full meter for the avalanche
				// The baseline is taken after at least 5 bills have piled up, so damage from the
				// pile before the avalanche is not counted.
				hp[0] = freshHp(d);
				// Checks the HUD reports Avalanche usable before pressing, so a refused press
				// shows up as a HUD mismatch rather than a silent no-op.
				h.method_46226(rt.kit.move(Slot.SPECIAL_2).hudUsable(rt.kit.hudFlags(rt)),
					"Avalanche shows as unusable with 5 bills on the dummy");
				tap(p, Key.SPECIAL_2, h);
			})
			.method_36079(() -> h.method_46226(Milagroman.bills(rt) == 1, "the avalanche never came down"))
			.method_36085(() -> {
				// The later check waits for the pile to drop from at least 5 bills to exactly 1,
				// so this difference is the avalanche's own damage, tested against 2.0.
				float dealt = hp[0] - d.method_6032();
				StandGameTests.report(String.format("BEHAV milagroman avalanche dealt=%.2f", dealt));
				h.method_46226(dealt >= 2.0f, "the avalanche dealt " + dealt);
				StandGameTests.noErrors(h, "milagroman avalanche");
			})
			.method_36075();
	}

	// ---- with the stand put away, the fuse withers without hurting ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8g_love_love_deluxe_stand_off_withers", method_35932 = 240)
	public void loveLoveDeluxeStandOffWithers(class_4516 h) {
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
		class_1576 d = StandGameTests.dummy(h, 1.5, 6.5);
		StandRuntime rt = StandGameTests.give(p, "love_love_deluxe");
		float[] hp = new float[1];
		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
			.method_36085(() -> {
				StandGameTests.refill(rt);
				freshHp(d);
				tap(p, Key.SPECIAL_1, h);
			})
			.method_36079(() -> h.method_46226(LoveLoveDeluxe.fuseOn(rt, d), "no fuse grew to the dummy"))
			.method_36077(2, () -> {
				// Baseline taken once the fuse is on and just before the stand is put away, so any
				// later loss comes from the fuse acting without the stand.
				hp[0] = freshHp(d);
				StandManager.desummon(rt);
			})
			.method_36077(40, () -> {
				h.method_46226(!LoveLoveDeluxe.fuseOn(rt, d), "the fuse stayed on the dummy with the stand put away");
				// The 0.01 margin allows for float rounding; any real hurt drops the value by
				// more.
				h.method_46226(d.method_6032() >= hp[0] - 0.01f, "the dummy was hurt with the stand put away");
				StandGameTests.report("BEHAV love_love_deluxe stand off: fuse withered");
				StandGameTests.noErrors(h, "love_love_deluxe stand off");
			})
			.method_36075();
	}

	// ---- with the stand put away, the path lies still ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8g_les_feuilles_stand_off_still", method_35932 = 240)
	public void lesFeuillesStandOffStill(class_4516 h) {
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 15f);
		class_1576 d = StandGameTests.dummy(h, 6.5, 6.5); // off the patch's line
		StandRuntime rt = StandGameTests.give(p, "les_feuilles");
		float[] hp = new float[1];
		// The near pad is kept in an array so the later step compares against the exact point the
		// dummy was placed on.
		class_243[] a = new class_243[1];
		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
			.method_36085(() -> {
				StandGameTests.refill(rt);
				freshHp(d);
				tap(p, Key.SIGNATURE, h); // lay a leaf path
			})
			.method_36079(() -> h.method_46226(LesFeuilles.paths(rt) == 1, "no leaf path was laid"))
			// put the stand away, then set the dummy on the NEAR end: the path must not carry it
			.method_36077(14, () -> {
				// The stand is put away before the dummy is placed on the path, so the path never
				// sees it with the stand out.
				StandManager.desummon(rt);
				a[0] = LesFeuilles.pad(rt, false);
				d.method_5808(a[0].field_1352, a[0].field_1351, a[0].field_1350, 180f, 0f);
				hp[0] = freshHp(d);
			})
			.method_36077(20, () -> {
				// x and z distance from where the dummy was placed. Staying under 1.0, stricter
				// than the ride tests' 1.5, means it was not moved along the path.
				double off = Math.hypot(d.method_23317() - a[0].field_1352, d.method_23321() - a[0].field_1350);
				// The path must still exist, or a missing ride would prove nothing about a path
				// that lies still.
				h.method_46226(LesFeuilles.paths(rt) == 1, "the path vanished (test setup: it should lie still, not go)");
				h.method_46226(!LesFeuilles.rode(rt, d) && off < 1.0, "the path carried the dummy with the stand put away (" + off + " from the end)");
				h.method_46226(d.method_6032() >= hp[0] - 0.01f, "the dummy slipped with the stand put away");
				StandGameTests.report("BEHAV les_feuilles stand off: path lay still");
				StandGameTests.noErrors(h, "les_feuilles stand off");
			})
			.method_36075();
	}

	// ---- with the stand put away, the curse lies dormant ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8g_milagroman_stand_off_dormant", method_35932 = 300)
	public void milagromanStandOffDormant(class_4516 h) {
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
		class_1576 d = StandGameTests.dummy(h, 1.5, 4.0);
		StandRuntime rt = StandGameTests.give(p, "milagroman");
		float[] hp = new float[1];
		int[] bills = new int[1];
		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
			.method_36085(() -> {
				StandGameTests.refill(rt);
				freshHp(d);
				tap(p, Key.SIGNATURE, h);
			})
			.method_36079(() -> h.method_46226(Milagroman.holder(rt) == d, "the touch did not curse the dummy"))
			.method_36079(() -> h.method_46226(Milagroman.bills(rt) >= 3, "bills did not pile up on the dummy"))
			// put the stand away: the curse lies dormant, pile intact and still
			.method_36085(() -> {
				StandManager.desummon(rt);
				// Snapshots the bill count when the stand goes away; after 60 it must be exactly
				// equal, not merely no smaller.
				bills[0] = Milagroman.bills(rt);
				// Refills by hand without Status.reset, so the dummy's Status stays as the curse
				// left it.
				d.method_6033(d.method_6063());
				hp[0] = d.method_6032();
			})
			.method_36077(60, () -> {
				// The holder must still be the dummy, so a curse that simply dropped off fails
				// here instead of passing the bill and damage checks.
				h.method_46226(Milagroman.holder(rt) == d, "the curse left the dummy (it should only lie dormant)");
				h.method_46226(Milagroman.bills(rt) == bills[0], "bills kept growing with the stand put away (" + bills[0] + " -> " + Milagroman.bills(rt) + ")");
				h.method_46226(d.method_6032() >= hp[0] - 0.01f, "the pile kept crushing the dummy with the stand put away");
				StandGameTests.report("BEHAV milagroman stand off: curse dormant at " + bills[0] + " bills");
				StandGameTests.noErrors(h, "milagroman stand off");
			})
			.method_36075();
	}

	// ---- the gimmicks above in the hands of the NPC ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8g_milagroman_npc_keeps_fighting", method_35932 = 400)
	public void milagromanNpcKeepsFighting(class_4516 h) {
		// the NPC must keep jabbing while the dummy carries the curse
		NpcSpec spec = P8Npc.spawn(h, "milagroman", 1.5, 1.5);
		// The dummy stands 2.5 blocks from the NPC's spawn point, within jab range.
		class_1576 d = StandGameTests.dummy(h, 1.5, 4.0);
		int[] seen = {0, 0, 0}; // [0]=prev landed [1]=jabs while cursed [2]=cursed ticks
		h.method_36040(() -> {
			// Refilled every tick while method_5805 holds, so the NPC's hits never end the
			// 300-long run early.
			if (d.method_5805()) d.method_6033(d.method_6063());
			NpcStats st = P8Npc.stats(spec);
			StandRuntime rt = P8Npc.rt(spec);
			// Skips the tick until the NPC's stats and runtime exist; seen[0] is not updated then.
			if (st == null || rt == null) return;
			// The running total of landed jabs for this NPC, read once per tick.
			int n = st.landed[Slot.JAB.ordinal()];
			if (Milagroman.holder(rt) == d) {
				seen[2]++;
				// Adds only the increase since the last tick, and only while the dummy holds the
				// curse. Going from 4 to 6 landed while cursed adds 2, and a count that falls adds
				// nothing.
				if (n > seen[0]) seen[1] += n - seen[0];
			}
			// Updated every tick, cursed or not, so jabs landed while uncursed are not counted
			// once the curse returns.
			seen[0] = n;
		});
		StandManager.ERRORS.clear();
		h.method_36041().method_36076(300).method_36085(() -> {
			StandGameTests.report("BEHAV milagroman npc cursedTicks=" + seen[2] + " jabsWhileCursed=" + seen[1]);
			// The NPC is removed before the checks so a failing assertion does not leave it
			// running.
			P8Npc.remove(spec);
			StandGameTests.noErrors(h, "milagroman npc");
			// Must be cursed for more than 40 ticks of the run, so a one-tick curse is not enough.
			h.method_46226(seen[2] > 40, "the Milagroman NPC never cursed the dummy");
			h.method_46226(seen[1] >= 2, "the Milagroman NPC stopped punching while the dummy carried the curse (" + seen[1] + " jab strings)");
		}).method_36075();
	}

	// ---- a path aimed where the NPC aims it carries the dummy walking in over its end ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8g_les_feuilles_npc_path_spot", method_35932 = 300)
	public void lesFeuillesNpcPathSpot(class_4516 h) {
		StandGameTests.floor(h);
		// The user at z 0.5 and the dummy at z 7.5 stand 7 blocks apart on the same x.
		class_3222 p = StandGameTests.player(h, 1.5, 0.5, 0f, 0f);
		class_1576 d = StandGameTests.dummy(h, 1.5, 7.5);
		// The number cleared is kept only for the failure message below.
		int strays = P8Npc.clearStrays(h, d);
		StandRuntime rt = StandGameTests.give(p, "les_feuilles");
		class_243[] pos = new class_243[1];
		class_243[] aimed = new class_243[1];
		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10).method_36085(() -> {
			StandGameTests.refill(rt);
			freshHp(d);
			// aim the path's end where the NPC would, then lay it
			class_243 end = LesFeuilles.npcPathEnd(p.method_19538(), d.method_19538(), class_243.field_1353);
			aimed[0] = end;
			// The aimed end must be at least 2 blocks from the dummy, so the dummy has to walk
			// onto the path rather than start on it.
			h.method_46226(end.method_1022(d.method_19538()) >= 2.0,
				"the aimed end is under the dummy (" + end.method_1022(d.method_19538()) + ")");
			class_243 to = end.method_1020(p.method_33571());
			// Yaw from the vector from p's method_33571 point to the end, as degrees of atan2(-dx,
			// dz).
			p.method_36456((float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350)));
			p.method_5847(p.method_36454());
			// Pitch as degrees of atan2(-dy, horizontal length). An end 1 block below at 1 block
			// out gives 45, an end at eye height gives 0.
			p.method_36457((float) Math.toDegrees(Math.atan2(-to.field_1351, Math.sqrt(to.field_1352 * to.field_1352 + to.field_1350 * to.field_1350))));
			tap(p, Key.SIGNATURE, h);
		}).method_36079(() -> h.method_46226(LesFeuilles.paths(rt) == 1,
			String.format(Locale.ROOT, "the path aimed where the NPC aims was refused (user %s, dummy %s, aimed %s, meter %.0f, Z cooldown %d, strays cleared %d)",
				p.method_19538(), d.method_19538(), aimed[0], rt.resource, rt.cooldownLeft(Slot.SIGNATURE), strays)))
		.method_36076(12).method_36085(() -> pos[0] = d.method_19538())
		.method_36079(() -> {
			// walk the dummy toward -Z in quarter-block steps until the path carries it
			if (!LesFeuilles.rode(rt, d)) {
				// Each check that finds no ride moves the dummy a quarter block toward -z, back
				// toward the user, and tries again. From z 7.5, eight steps cover 2 blocks.
				class_243 step = pos[0].method_1031(0.0, 0.0, -0.25);
				pos[0] = step;
				d.method_5808(step.field_1352, step.field_1351, step.field_1350, 180f, 0f);
			}
			h.method_46226(LesFeuilles.rode(rt, d), "walking in over the path's end did not carry the dummy"
				+ " (dummy at " + d.method_19538() + ", far end " + LesFeuilles.pad(rt, true)
				+ ", near end " + LesFeuilles.pad(rt, false) + ", paths " + LesFeuilles.paths(rt) + ")");
		}).method_36085(() -> {
			class_243 a = LesFeuilles.pad(rt, false);
			// x and z distance to the near pad, the end in front of the user. Under 1.5 means the
			// walk-in ride carried the dummy to that end.
			double off = Math.hypot(d.method_23317() - a.field_1352, d.method_23321() - a.field_1350);
			StandGameTests.report(String.format("BEHAV les_feuilles npc spot: rode, %.2f from the near end", off));
			h.method_46226(off < 1.5, "the dummy ended " + off + " from the end in front of the user");
			StandGameTests.noErrors(h, "les_feuilles npc path spot");
		}).method_36075();
	}
}
