/*
 * Runs in-world game tests for four stand kits (i_am_a_rock, doobie_wah, schott_key and vitamin_c)
 * and for the bots of two of them. Most tests lay a floor, place a player and a target through
 * StandGameTests, give the player a kit, clear StandManager.ERRORS and then run a timed chain of
 * steps. Those steps press and release keys, sample the target's health or the static probes each
 * kit class exposes, print a BEHAV report line and assert. The two bot tests instead spawn an
 * NpcSpec through P8Npc, let it fight a dummy for 300 ticks, and read its stats before removing
 * it.
 */
package com.beltania.test;

import com.beltania.combat.Status;
import com.beltania.kits.part8.DoobieWah;
import com.beltania.kits.part8.IAmARock;
import com.beltania.kits.part8.SchottKey;
import com.beltania.kits.part8.VitaminC;
import com.beltania.npc.NpcSpec;
import com.beltania.npc.NpcStats;
import com.beltania.stand.Key;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.Arrays;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1576;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_4516;
import net.minecraft.class_5134;
import net.minecraft.class_6302;

/**
 * Behaviour tests for the Part 8E kits: I Am A Rock, Doobie Wah, Schott Key and Vitamin C,
 * and their bots.
 */
public class BehaviorP8ETests implements FabricGameTest {

	/**
	 * Tops the target up to full health and resets its Status before reading health back, so later
	 * drops are measured from a known full baseline. Several tests ignore the return value and
	 * call this only for the reset.
	 */
	private static float freshHp(class_1576 d) {
		d.method_6033(d.method_6063());
		Status.reset(d);
		return d.method_6032();
	}

	/**
	 * Only presses the key. Each caller schedules the release as its own step two ticks later, so
	 * a tap is a press held for two ticks.
	 */
	private static void tap(class_4516 h, class_3222 p, Key k) {
		StandGameTests.key(p, k, true);
	}

	/**
	 * Puts the runtime back into a ready state when a test fires a second move soon after the
	 * first. Zeroing every cooldown deadline and the recovery deadline lets the next press act at
	 * once, and refilling resource and stamina to their maxima keeps a cost from blocking it.
	 */
	private static void clearCooldowns(StandRuntime rt) {
		Arrays.fill(rt.cooldownUntil, 0);
		rt.recoveryUntil = 0;
		rt.resource = rt.kit.resourceMax;
		rt.stamina = rt.maxStamina();
	}

	/**
	 * Checks for a beltania-namespaced modifier on the attribute. Gives false rather than
	 * throwing when the entity lacks the attribute.
	 */
	private static boolean hasModifier(class_1309 e, String id) {
		// Only this one attribute, field_23719, is looked up, so a modifier with the same id on
		// any other attribute reads as absent.
		class_1324 a = e.method_5996(class_5134.field_23719);
		// The id is built in the "beltania" namespace, so callers pass only the path, such as
		// "iar_slow".
		return a != null && a.method_6199(class_2960.method_60655("beltania", id)) != null;
	}

	// ---- I Am A Rock: chestnuts ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8e_i_am_a_rock_attracts", method_35932 = 300)
	public void iAmARockAttracts(class_4516 h) {
		// The player stands at 1.5, 1.5 and the dummy at 1.5, 4.5, three blocks ahead along the
		// second coordinate.
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 8f);
		class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
		StandRuntime rt = StandGameTests.give(p, "i_am_a_rock");
		// One-element array, because the step lambdas may only capture effectively final locals
		// but must pass a health baseline from one step to the next.
		final float[] hp = new float[1];

		// ERRORS is static and shared across tests, so it is emptied before the chain to leave
		// noErrors judging only what happens during this run.
		StandManager.ERRORS.clear();
		// The chain starts after a 10-tick idle. Each later number is a delay in ticks after the
		// previous step, and the code's own comments count 20 ticks to a second (60 is 3 s, 45 is
		// 2.25 s).
		h.method_36041().method_36076(10)
				.method_36085(() -> {
					// The refill and the full-health reset happen in the same step as the press,
					// so the touch starts from full resource against an unhurt dummy.
					StandGameTests.refill(rt);
					hp[0] = freshHp(d);
					tap(h, p, Key.SIGNATURE); // the touch
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
				.method_36077(10, () -> {
					// This check runs 12 ticks after the press. Re-reading health here makes the
					// later damage count only what arrives after attraction has begun, not any hit
					// from the touch itself.
					h.method_46226(IAmARock.attracting(rt, d), "the touch did not make the dummy attract anything");
					hp[0] = d.method_6032();
				})
				.method_36077(70, () -> {
					// This runs 70 ticks (3.5 s) after the re-read baseline. The report names the
					// hoped-for values (4 or more landed, about 3.2 damage), while the asserts
					// below accept roughly half: 2 landed and 0.9 damage.
					float dmg = hp[0] - d.method_6032();
					int landed = IAmARock.landed(rt);
					StandGameTests.report(String.format("BEHAV i_am_a_rock attracted landed=%d dmg=%.2f slowed=%s (expect 4+, ~3.2, true)",
							landed, dmg, hasModifier(d, "iar_slow")));
					StandGameTests.noErrors(h, "i_am_a_rock attract behaviour");
					h.method_46226(landed >= 2, "only " + landed + " chestnuts reached the dummy in 3.5 s");
					h.method_46226(dmg >= 0.9f, "the chestnuts dug in for only " + dmg);
					h.method_46226(hasModifier(d, "iar_slow"), "the chestnuts stuck in the dummy don't slow it");
				})
				.method_36075();
	}

	/**
	 * Walks the SPECIAL_1 toggle through hide, leave and hide again, then checks that a SIGNATURE
	 * touch from cover ends the hiding and still reaches a dummy 3.7 blocks away.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8e_i_am_a_rock_rock_hide", method_35932 = 300)
	public void iAmARockHidesAndTouchesFromCover(class_4516 h) {
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 8f);
		class_1576 d = StandGameTests.dummy(h, 1.5, 5.2); // 3.7 away
		StandRuntime rt = StandGameTests.give(p, "i_am_a_rock");

		StandManager.ERRORS.clear();
		// Each press below is released after 2 ticks and checked 4 ticks after that, so the kit
		// has six ticks to change state before each assertion.
		h.method_36041().method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					tap(h, p, Key.SPECIAL_1);
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
				.method_36077(4, () -> {
					h.method_46226(IAmARock.hidden(rt), "R did not hide you as a rock");
					// The label is taken from the SPECIAL_1 move using the kit's current HUD
					// flags, so this check also proves that the hidden state reaches the HUD and
					// not only IAmARock.hidden.
					h.method_46226(rt.kit.move(Slot.SPECIAL_1).label(rt.kit.hudFlags(rt)).equals("Leave the Rock"),
							"R is not relabelled while hidden");
					// leave the rock
					tap(h, p, Key.SPECIAL_1);
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
				.method_36077(4, () -> {
					h.method_46226(!IAmARock.hidden(rt), "R again (Leave the Rock) did not bring you out");
					// Leaving the rock can put the move on cooldown, so cooldowns are cleared
					// here; otherwise the third R press could be refused and the second-hide check
					// would fail.
					clearCooldowns(rt);
					tap(h, p, Key.SPECIAL_1);
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
				.method_36077(4, () -> {
					h.method_46226(IAmARock.hidden(rt), "R did not hide you the second time");
					tap(h, p, Key.SIGNATURE); // touch from cover
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
				.method_36077(8, () -> {
					// The report expects attracting to be true and hidden to be false. Both are
					// then asserted, because one touch must do both jobs.
					StandGameTests.report("BEHAV i_am_a_rock coverTouch attracting=" + IAmARock.attracting(rt, d)
							+ " hidden=" + IAmARock.hidden(rt) + " (expect true, false)");
					StandGameTests.noErrors(h, "i_am_a_rock rock hide behaviour");
					h.method_46226(!IAmARock.hidden(rt), "touching did not bring you out of the rock");
					h.method_46226(IAmARock.attracting(rt, d), "the touch from cover (4.2 reach) missed a dummy 3.7 blocks away");
				})
				.method_36075();
	}

	// ---- Doobie Wah: the vortex hunts ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8e_doobie_wah_hunts", method_35932 = 300)
	public void doobieWahHunts(class_4516 h) {
		// Same layout as the chestnut test: the dummy stands three blocks ahead and is touched
		// with SIGNATURE.
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 8f);
		class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
		StandRuntime rt = StandGameTests.give(p, "doobie_wah");
		final float[] hp = new float[1];

		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					tap(h, p, Key.SIGNATURE); // the touch
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
				.method_36077(8, () -> {
					// Checked 10 ticks after the press. The health baseline is taken only once
					// hunting is confirmed, so the later drop counts only the vortex's cuts.
					h.method_46226(DoobieWah.hunting(rt, d), "the touch did not set the vortex on the dummy");
					hp[0] = d.method_6032();
				})
				.method_36077(60, () -> { // 3 s: the vortex hunts, the dummy stands still
					// Measured 60 ticks after the baseline. The report hopes for 2 or more cuts
					// and about 1.6 damage, while the asserts require only one cut and 0.7.
					float dmg = hp[0] - d.method_6032();
					StandGameTests.report(String.format("BEHAV doobie_wah hunt formed=%s cuts=%d dmg=%.2f (expect true, 2+, ~1.6+)",
							DoobieWah.formed(rt), DoobieWah.cuts(rt), dmg));
					StandGameTests.noErrors(h, "doobie_wah hunt behaviour");
					h.method_46226(DoobieWah.cuts(rt) >= 1, "the vortex never cut the dummy that stood still");
					h.method_46226(dmg >= 0.7f, "the vortex's cuts dealt only " + dmg);
				})
				.method_36075();
	}

	/**
	 * Uses a 200-tick limit instead of 300, since the chain ends within about 20 ticks of the
	 * start.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8e_doobie_wah_wind_cuts", method_35932 = 200)
	public void doobieWahWindCuts(class_4516 h) {
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 8f);
		class_1576 d = StandGameTests.dummy(h, 1.5, 3.5); // 2 away: inside the ring
		StandRuntime rt = StandGameTests.give(p, "doobie_wah");
		final float[] hp = new float[1];

		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					hp[0] = freshHp(d);
					tap(h, p, Key.SPECIAL_2); // Shredding Wind
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false))
				.method_36077(6, () -> { // the first cut is in, the second not yet
					// Measured 6 ticks after the release, 8 after the press. Damage must lie
					// between 0.5 and 1.0, so at least one cut has landed but not a second, which
					// bounds how soon the second cut may come.
					float first = hp[0] - d.method_6032();
					StandGameTests.report(String.format("BEHAV doobie_wah wind first cut=%.2f dist=%.2f", first, d.method_5739(p)));
					h.method_46226(first >= 0.5f, "Shredding Wind did not cut a dummy " + d.method_5739(p) + " blocks off inside its ring (" + first + ")");
					h.method_46226(first <= 1.0f, "Shredding Wind cut more than once in its first 6 ticks (" + first + ")");
					StandGameTests.noErrors(h, "doobie_wah wind cuts");
				})
				.method_36075();
	}

	/**
	 * The dummy is placed but not kept in a variable. Only the lunge counter is checked, and it
	 * counts lunges that reach the dummy.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8e_doobie_wah_lunge", method_35932 = 300)
	public void doobieWahLunges(class_4516 h) {
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 8f);
		StandGameTests.dummy(h, 1.5, 4.5);
		StandRuntime rt = StandGameTests.give(p, "doobie_wah");

		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					// form the vortex first
					tap(h, p, Key.SIGNATURE);
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
				.method_36077(12, () -> {
					// Twelve ticks after the release, the vortex must exist and Z must read
					// Lunge!, because the second press relies on that relabelled move.
					h.method_46226(DoobieWah.formed(rt), "the vortex did not form out of the dummy's breath");
					h.method_46226(rt.kit.move(Slot.SIGNATURE).label(rt.kit.hudFlags(rt)).equals("Lunge!"),
							"Z is not relabelled Lunge! with the vortex close");
					// Resource is refilled to the maximum so the second Z press is not refused for
					// lack of resource after the touch.
					rt.resource = rt.kit.resourceMax;
					tap(h, p, Key.SIGNATURE); // the lunge
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
				.method_36077(20, () -> {
					StandGameTests.report("BEHAV doobie_wah lunges=" + DoobieWah.lunges(rt) + " (expect 1)");
					StandGameTests.noErrors(h, "doobie_wah lunge behaviour");
					// Requires exactly one lunge. Zero means it never reached the dummy, and more
					// than one would mean the single press counted twice.
					h.method_46226(DoobieWah.lunges(rt) == 1, "the lunge did not reach the dummy (" + DoobieWah.lunges(rt) + ")");
				})
				.method_36075();
	}

	// ---- Doobie Wah: a held breath ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8e_doobie_wah_hold_breath", method_35932 = 400)
	public void doobieWahLosesAHeldBreath(class_4516 h) {
		// Here the target is a second player, b, placed three blocks ahead with its own last two
		// arguments. Its health is topped up in the first step instead of through freshHp.
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 8f);
		class_3222 b = StandGameTests.player(h, 1.5, 4.5, 180f, 0f);
		StandRuntime rt = StandGameTests.give(p, "doobie_wah");
		final float[] hp = new float[1];

		StandManager.ERRORS.clear();
		h.method_36041().method_36076(65)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					b.method_6033(b.method_6063());
					tap(h, p, Key.SIGNATURE); // the touch
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
				.method_36077(4, () -> {
					// Checked 4 ticks after the release. Holding only starts once hunting is
					// confirmed, so the vortex is already aimed at b when the hold begins.
					h.method_46226(DoobieWah.hunting(rt, b), "the touch did not set the vortex on the player");
					b.method_5660(true); // drop and hold
					hp[0] = b.method_6032();
				})
				.method_36077(45, () -> { // 2.25 s in, still holding: no vortex, no cuts
					StandGameTests.report("BEHAV doobie_wah heldBreath formed=" + DoobieWah.formed(rt)
							+ " cuts=" + DoobieWah.cuts(rt) + " (expect false, 0)");
					// Checked 45 ticks into the hold. Neither a formed vortex nor any cut is
					// allowed, and b stops holding in this same step.
					h.method_46226(!DoobieWah.formed(rt), "the vortex formed out of a held breath");
					h.method_46226(DoobieWah.cuts(rt) == 0, "the vortex cut someone holding their breath");
					b.method_5660(false); // breathe again
				})
				.method_36077(60, () -> { // 3 s later the vortex has caught up
					StandGameTests.report("BEHAV doobie_wah breathedAgain formed=" + DoobieWah.formed(rt)
							+ " cuts=" + DoobieWah.cuts(rt) + " (expect true, 1+)");
					StandGameTests.noErrors(h, "doobie_wah hold breath behaviour");
					// Checked 60 ticks after the hold ends. Only a cut is required here; formed is
					// reported but not asserted.
					h.method_46226(DoobieWah.cuts(rt) >= 1, "once they breathed again the vortex never found them");
				})
				.method_36075();
	}

	// ---- Schott Key: the gas ball ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8e_schott_key_gas_ball", method_35932 = 300)
	public void schottKeyGasBall(class_4516 h) {
		// The player's last argument is 15 here, not the 8 used by most other tests.
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 15f);
		class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
		StandRuntime rt = StandGameTests.give(p, "schott_key");
		final float[] hp = new float[1];

		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					hp[0] = freshHp(d);
					tap(h, p, Key.SIGNATURE); // Gas Ball
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
				.method_36077(20, () -> { // 1 s: the kick + the doll's burst as it unzipped
					// Measured 20 ticks after the release. The drop since the full-health baseline
					// covers the kick and the burst together, which the message counts as 1.6 + 1
					// = 2.6; the assert accepts 2.1. By now the ball must be in phase 3.
					float kick = hp[0] - d.method_6032();
					StandGameTests.report(String.format("BEHAV schott_key kick+burst=%.2f phase=%d (expect ~2.6, 3 gassing)", kick, SchottKey.ballPhase(rt)));
					h.method_46226(kick >= 2.1f, "the kicked ball and the doll's burst as it unzipped dealt only " + kick + " (1.6 + 1)");
					h.method_46226(SchottKey.ballPhase(rt) == 3, "the ball did not unzip where it stopped (phase " + SchottKey.ballPhase(rt) + ")");
					// The baseline is re-read here so the next step measures gas damage alone.
					hp[0] = d.method_6032();
				})
				.method_36077(40, () -> { // 2 s of gas
					// Measured after 40 ticks (2 s) of gas. The report expects 4 pulses and about
					// 0.6 damage, while the asserts accept 2 pulses and 0.25.
					float gas = hp[0] - d.method_6032();
					StandGameTests.report(String.format("BEHAV schott_key gasHits=%d gas=%.2f (expect 4, ~0.6)", SchottKey.gasHits(rt), gas));
					h.method_46226(SchottKey.gasHits(rt) >= 2, "the gas barely touched the dummy (" + SchottKey.gasHits(rt) + " pulses)");
					h.method_46226(gas >= 0.25f, "the gas dealt only " + gas);
					// While the ball is out, Z must read Call Ball, and that same key is pressed
					// next to recall it.
					h.method_46226(rt.kit.move(Slot.SIGNATURE).label(rt.kit.hudFlags(rt)).equals("Call Ball"),
							"Z is not relabelled Call Ball while the ball is out");
					tap(h, p, Key.SIGNATURE); // Call Ball
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
				.method_36077(2, () -> {
					// Two ticks after the release, either phase 4 or phase 0 counts as zipped up,
					// so the check passes whether the zip is still running or already done.
					int ph = SchottKey.ballPhase(rt);
					StandGameTests.noErrors(h, "schott_key gas ball behaviour");
					h.method_46226(ph == 4 || ph == 0, "Call Ball did not zip the ball up (phase " + ph + ")");
				})
				.method_36075();
	}

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8e_schott_key_gas_slows", method_35932 = 300)
	public void schottKeyGasSlows(class_4516 h) {
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 15f);
		class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
		StandRuntime rt = StandGameTests.give(p, "schott_key");
		// Holds the outside position between steps, because the later steps must both keep the
		// dummy there and work out the way back in.
		final class_243[] at = new class_243[1];

		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					// Called only for the health and Status reset; the return value is not needed
					// because this test checks modifiers, not damage.
					freshHp(d);
					tap(h, p, Key.SIGNATURE);
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
				.method_36079(() -> h.method_46226(SchottKey.ballPhase(rt) == 3,
						"the ball never unzipped (phase " + SchottKey.ballPhase(rt) + ")"))
				.method_36079(() -> h.method_46226(hasModifier(d, "schott_key_gas"),
						"a dummy standing in the gas was not slowed"))
				.method_36085(() -> { // carry the dummy out of the spot
					StandGameTests.report("BEHAV schott_key gas slows the dummy in it");
					// The outside point is five blocks along x from wherever the dummy stood in
					// the gas. It is saved in at[0] before the dummy is moved there.
					at[0] = d.method_19538().method_1031(5.0, 0.0, 0.0);
					d.method_24203(at[0].field_1352, at[0].field_1351, at[0].field_1350);
				})
				.method_36079(() -> {
					// The dummy is moved back to the saved point inside the check as well, so it
					// stays outside the gas for as long as the check keeps being evaluated.
					d.method_24203(at[0].field_1352, at[0].field_1351, at[0].field_1350);
					h.method_46226(!hasModifier(d, "schott_key_gas"), "stepping out of the gas did not free the dummy");
				})
				.method_36085(() -> { // carry it back in
					// Going -5 on x from the saved outside point returns the dummy to its spot
					// inside the gas.
					class_243 ball = at[0].method_1031(-5.0, 0.0, 0.0);
					d.method_24203(ball.field_1352, ball.field_1351, ball.field_1350);
				})
				.method_36079(() -> h.method_46226(hasModifier(d, "schott_key_gas") || SchottKey.ballPhase(rt) != 3,
						"back in the gas, the dummy was not slowed"))
				.method_36085(() -> tap(h, p, Key.SIGNATURE)) // Call Ball
				.method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
				.method_36077(2, () -> {
					StandGameTests.noErrors(h, "schott_key gas slow");
					// Two ticks after the Call Ball release, the gas modifier must be gone even
					// though the dummy is still standing where the gas was.
					h.method_46226(!hasModifier(d, "schott_key_gas"), "the ball zipped shut but the dummy is still slowed");
				})
				.method_36075();
	}

	// ---- Schott Key: dousing and the lighter ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8e_schott_key_light_it", method_35932 = 300)
	public void schottKeyDousesAndLights(class_4516 h) {
		// The dummy stands three blocks ahead. Dousing must not hurt it, and lighting must burn
		// it.
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 8f);
		class_1576 d = StandGameTests.dummy(h, 1.5, 4.5); // 3 away
		StandRuntime rt = StandGameTests.give(p, "schott_key");
		final float[] hp = new float[1];

		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					hp[0] = freshHp(d);
					tap(h, p, Key.SPECIAL_2); // douse: transfers the gasoline, does not hurt
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false))
				.method_36077(10, () -> {
					// Checked 10 ticks after the release. The dummy must be doused, G must be
					// relabelled Light It!, and health must have dropped by less than 0.05.
					h.method_46226(SchottKey.doused(rt, d), "the gasoline was not transferred onto the dummy in front");
					h.method_46226(rt.kit.move(Slot.SPECIAL_2).label(rt.kit.hudFlags(rt)).equals("Light It!"),
							"G is not relabelled Light It! with someone doused");
					h.method_46226(hp[0] - d.method_6032() < 0.05f, "dousing hurt the dummy");
					tap(h, p, Key.SPECIAL_2); // Light It!
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false))
				.method_36077(4, () -> h.method_46226(SchottKey.ignited(rt) == 0, "it caught fire before the lighter's click finished"))
				.method_36077(12, () -> { // after the click: the flames
					// This runs 16 ticks after the Light It! release, while the check 4 ticks
					// after the release demanded no ignition yet. Exactly one ignition and at
					// least 2.4 damage are required (the report expects about 2.8), and burning
					// must have used up the douse.
					float dmg = hp[0] - d.method_6032();
					StandGameTests.report(String.format("BEHAV schott_key lit=%d dmg=%.2f (expect 1, ~2.8)", SchottKey.ignited(rt), dmg));
					StandGameTests.noErrors(h, "schott_key light behaviour");
					h.method_46226(SchottKey.ignited(rt) == 1, "Light It! never set the doused dummy alight");
					h.method_46226(dmg >= 2.4f, "the flames dealt only " + dmg);
					h.method_46226(!SchottKey.doused(rt, d), "the dummy is still doused after burning");
				})
				.method_36075();
	}

	/**
	 * The dummy stands four blocks ahead. The grip's damage is measured from the full-health
	 * baseline taken just before ULTIMATE is pressed.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8e_schott_key_poison_grip", method_35932 = 300)
	public void schottKeyPoisonGrip(class_4516 h) {
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 10f);
		class_1576 d = StandGameTests.dummy(h, 1.5, 5.5);
		StandRuntime rt = StandGameTests.give(p, "schott_key");
		final float[] hp = new float[1];

		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					hp[0] = freshHp(d);
					tap(h, p, Key.ULTIMATE); // Poison Grip
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.ULTIMATE, false))
				.method_36079(() -> h.method_46226(hp[0] - d.method_6032() >= 6.0f,
						"the grip's gas dealt only " + (hp[0] - d.method_6032())))
				.method_36085(() -> {
					// Runs after the condition step that requires at least 6 damage. The report
					// shows the final drop, with about 9 expected.
					StandGameTests.report(String.format("BEHAV schott_key poison grip=%.2f (expect ~9)", hp[0] - d.method_6032()));
					StandGameTests.noErrors(h, "schott_key poison grip");
				})
				.method_36075();
	}

	// ---- Vitamin C: the fingerprint ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8e_vitamin_c_fingerprint", method_35932 = 300)
	public void vitaminCFingerprintSoftens(class_4516 h) {
		// The dummy starts far from the player, so the print can be laid before anything can step
		// on it. The player's last argument here is 35.
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 35f);
		class_1576 d = StandGameTests.dummy(h, 6.5, 6.5); // far from (1.5, 1.5)
		StandRuntime rt = StandGameTests.give(p, "vitamin_c");
		final class_243[] spot = new class_243[1];

		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					tap(h, p, Key.SIGNATURE); // the fingerprint, straight ahead
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
				.method_36077(6, () -> { // the print is down; the dummy is still at home
					// Six ticks after the release, exactly one print must lie on the floor before
					// the dummy is brought to it.
					h.method_46226(VitaminC.printCount(rt) == 1, "no fingerprint was left on the floor (" + VitaminC.printCount(rt) + ")");
					spot[0] = p.method_19538().method_1031(0.0, 0.0, 2.3); // 2.3 ahead of the player
					// The dummy's health and Status are reset before the move, so no state from
					// its spawn is carried onto the print.
					freshHp(d);
				})
				.method_36077(14, () -> d.method_24203(spot[0].field_1352, spot[0].field_1351, spot[0].field_1350))
				.method_36077(6, () -> {
					// This runs 6 ticks after the dummy was moved onto the spot. The print must
					// have sprung once and been used up, and softness must be at least 30 (the
					// report expects about 35), along with the vc_soft slow modifier.
					float soft = VitaminC.softness(rt, d);
					StandGameTests.report(String.format("BEHAV vitamin_c printSprung=%d soft=%.1f slowed=%s (expect 1, ~35, true)",
							VitaminC.printsSprung(rt), soft, hasModifier(d, "vc_soft")));
					StandGameTests.noErrors(h, "vitamin_c fingerprint behaviour");
					h.method_46226(VitaminC.printsSprung(rt) == 1, "the dummy stepped on the fingerprint and nothing happened");
					h.method_46226(soft >= 30f, "the fingerprint softened the dummy only " + soft);
					h.method_46226(VitaminC.printCount(rt) == 0, "the touched fingerprint is still there");
					h.method_46226(hasModifier(d, "vc_soft"), "softening doesn't slow the dummy");
				})
				.method_36075();
	}

	// ---- Vitamin C: Melt Down ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8e_vitamin_c_melts", method_35932 = 300)
	public void vitaminCMelts(class_4516 h) {
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 8f);
		class_1576 d = StandGameTests.dummy(h, 1.5, 4.5); // 3 ahead
		StandRuntime rt = StandGameTests.give(p, "vitamin_c");

		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					freshHp(d);
					tap(h, p, Key.ULTIMATE); // Melt Down
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.ULTIMATE, false))
				.method_36077(36, () -> {
					// Checked 36 ticks after the Melt Down release. The assert also passes if a
					// melt has already been counted, in which case softness alone is not required.
					float soft = VitaminC.softness(rt, d);
					StandGameTests.report(String.format("BEHAV vitamin_c meltDownSoft=%.1f (expect 60+)", soft));
					h.method_46226(soft >= 60f || VitaminC.melts(rt) > 0, "Melt Down softened the dummy only " + soft);
					// Cooldowns are cleared so the fingerprint can fire straight after Melt Down.
					clearCooldowns(rt);
					// bring the dummy 2.5 ahead of the player
					d.method_24203(p.method_23317(), p.method_23318(), p.method_23321() + 2.5);
					tap(h, p, Key.SIGNATURE); // the fingerprint
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
				.method_36077(16, () -> {
					// If no melt has been counted 16 ticks after the first print, cooldowns are
					// cleared again and one more print is pressed. The release two ticks later is
					// scheduled either way.
					if (VitaminC.melts(rt) == 0) {
						clearCooldowns(rt);
						tap(h, p, Key.SIGNATURE); // try another fingerprint
					}
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
				.method_36077(8, () -> {
					// The rooted state is only reported. The assert needs one or more melts, and
					// its message shows the softness reached if none occurred.
					StandGameTests.report("BEHAV vitamin_c melts=" + VitaminC.melts(rt)
							+ " rooted=" + Status.of(d).rooted(StandManager.now()) + " (expect 1, true)");
					StandGameTests.noErrors(h, "vitamin_c melt behaviour");
					h.method_46226(VitaminC.melts(rt) >= 1,
							"the dummy reached 100 soft and did not melt (" + VitaminC.softness(rt, d) + ")");
				})
				.method_36075();
	}

	// ---- Vitamin C: the field the room makes ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8e_vitamin_c_room_softens", method_35932 = 300)
	public void vitaminCRoomSoftensNewcomers(class_4516 h) {
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 8f);
		class_1576 d = StandGameTests.dummy(h, 1.5, 5.5); // 4 ahead
		StandRuntime rt = StandGameTests.give(p, "vitamin_c");

		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					freshHp(d);
					// Asserted before R is pressed, so any softness found later can only come from
					// the covered room.
					h.method_46226(VitaminC.softness(rt, d) == 0, "the dummy was soft before the room was covered");
					tap(h, p, Key.SPECIAL_1); // cover the room
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
				.method_36079(() -> h.method_46226(VitaminC.softness(rt, d) > 0,
						"standing in the covered room never softened the dummy"))
				.method_36077(25, () -> { // ~1.2 s inside
					// Measured 25 ticks (1.25 s) after softness first showed. At the expected 4 a
					// second that comes to about 5, and the assert requires 4.
					float soft = VitaminC.softness(rt, d);
					StandGameTests.report(String.format("BEHAV vitamin_c roomSoft=%.1f (expect ~4 a second)", soft));
					StandGameTests.noErrors(h, "vitamin_c room behaviour");
					h.method_46226(soft >= 4f, "the room softened the dummy only " + soft + " in over a second");
				})
				.method_36075();
	}

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8e_vitamin_c_stand_off_quiet", method_35932 = 300)
	public void vitaminCQuietWhenPutAway(class_4516 h) {
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 8f);
		class_1576 d = StandGameTests.dummy(h, 1.5, 5.5);
		StandRuntime rt = StandGameTests.give(p, "vitamin_c");

		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					freshHp(d);
					// The room check and the desummon happen in the same step as the press, so R
					// must cover the room at once and the stand is put away before any later tick.
					tap(h, p, Key.SPECIAL_1);
					h.method_46226(VitaminC.roomCovered(rt), "R did not cover the room");
					StandManager.desummon(rt);
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
				.method_36077(50, () -> {
					// Measured 50 ticks (2.5 s) after the release. Softness must be exactly 0, so
					// not even one softening tick may land while the stand is away.
					float soft = VitaminC.softness(rt, d);
					StandGameTests.report(String.format("BEHAV vitamin_c standOffRoomSoft=%.1f (expect 0)", soft));
					StandGameTests.noErrors(h, "vitamin_c stand off");
					h.method_46226(soft == 0f, "with the stand put away the covered room still softened the dummy (" + soft + ")");
				})
				.method_36075();
	}

	// ---- with the stand put away ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8e_i_am_a_rock_stand_off_quiet", method_35932 = 300)
	public void iAmARockQuietWhenPutAway(class_4516 h) {
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 8f);
		class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
		StandRuntime rt = StandGameTests.give(p, "i_am_a_rock");

		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					freshHp(d);
					tap(h, p, Key.SIGNATURE); // the touch: chestnut waves at the dummy
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
				.method_36079(() -> h.method_46226(IAmARock.attracting(rt, d),
						"the touch did not make the dummy attract anything"))
				.method_36085(() -> StandManager.desummon(rt))
				.method_36077(90, () -> { // 4.5 s with the stand put away
					// Counted over 90 ticks with the stand put away. Up to 2 landed chestnuts are
					// tolerated, since the report allows for one wave already in flight.
					int landed = IAmARock.landed(rt);
					StandGameTests.report("BEHAV i_am_a_rock standOffLanded=" + landed + " (expect 0, at most the one wave already loose)");
					StandGameTests.noErrors(h, "i_am_a_rock stand off");
					h.method_46226(landed <= 2, "with the stand put away, " + landed + " chestnuts still flew at the dummy");
				})
				.method_36075();
	}

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8e_doobie_wah_stand_off_quiet", method_35932 = 300)
	public void doobieWahQuietWhenPutAway(class_4516 h) {
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 8f);
		class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
		StandRuntime rt = StandGameTests.give(p, "doobie_wah");
		final float[] hp = new float[1];

		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					freshHp(d);
					tap(h, p, Key.SIGNATURE); // the touch
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
				.method_36079(() -> h.method_46226(DoobieWah.hunting(rt, d),
						"the touch did not set the vortex on the dummy"))
				.method_36085(() -> {
					// The baseline is read right after the desummon, so only damage taken while
					// the stand is away is counted.
					StandManager.desummon(rt); // the vortex dissolves
					hp[0] = d.method_6032();
				})
				.method_36077(2, () -> h.method_46226(!DoobieWah.hunting(rt, d),
						"putting the stand away left the vortex hunting the dummy"))
				.method_36077(60, () -> { // 3 s with the stand put away: nothing cuts
					// Measured 60 ticks after the check that hunting stopped. A drop under 0.05
					// counts as no damage.
					float dmg = hp[0] - d.method_6032();
					StandGameTests.report(String.format("BEHAV doobie_wah standOff cutsAfter=%.2f (expect 0)", dmg));
					StandGameTests.noErrors(h, "doobie_wah stand off");
					h.method_46226(dmg < 0.05f, "with the stand put away the dummy still took " + dmg);
				})
				.method_36075();
	}

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8e_schott_key_stand_off_quiet", method_35932 = 300)
	public void schottKeyQuietWhenPutAway(class_4516 h) {
		StandGameTests.floor(h);
		class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 15f);
		class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
		StandRuntime rt = StandGameTests.give(p, "schott_key");
		final int[] hits = new int[1];

		StandManager.ERRORS.clear();
		h.method_36041().method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					freshHp(d);
					tap(h, p, Key.SIGNATURE); // the gas ball
				})
				.method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
				.method_36079(() -> h.method_46226(SchottKey.ballPhase(rt) == 3,
						"the ball never unzipped (phase " + SchottKey.ballPhase(rt) + ")"))
				.method_36085(() -> {
					// The gas hit count is captured as the stand is put away, so the last step
					// counts only hits that come after it.
					StandManager.desummon(rt); // the ball falls
					hits[0] = SchottKey.gasHits(rt);
				})
				.method_36077(2, () -> {
					// As in the gas ball test, phase 4 or phase 0 both count as the ball no longer
					// gassing.
					int ph = SchottKey.ballPhase(rt);
					h.method_46226(ph == 4 || ph == 0, "putting the stand away left the ball gassing (phase " + ph + ")");
				})
				.method_36077(40, () -> { // 2 s with the stand put away: the gas is gone too
					int more = SchottKey.gasHits(rt) - hits[0];
					StandGameTests.report("BEHAV schott_key standOff gasHitsAfter=" + more + " (expect 0)");
					StandGameTests.noErrors(h, "schott_key stand off");
					h.method_46226(more == 0, "with the stand put away the gas still hit the dummy " + more + " times");
				})
				.method_36075();
	}

	// ---- part-8 bots: do they close to fighting range and land their jabs? ----

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8e_schott_key_npc_in_reach", method_35932 = 400)
	public void schottKeyNpcFightsInReach(class_4516 h) {
		// P8Npc spawns the schott_key bot at the usual player spot and returns its spec. The dummy
		// stands five blocks ahead.
		NpcSpec spec = P8Npc.spawn(h, "schott_key", 1.5, 1.5);
		class_1576 d = StandGameTests.dummy(h, 1.5, 6.5);
		// The callback registered on the helper refills the dummy's health while it is alive, so
		// the bot keeps fighting a target that does not die.
		h.method_36040(() -> {
			if (d.method_5805()) d.method_6033(d.method_6063()); // keep the dummy alive
		});

		StandManager.ERRORS.clear();
		// The single step comes after 300 idle ticks (15 s), inside the 400-tick limit.
		h.method_36041().method_36076(300)
				.method_36085(() -> {
					NpcStats st = P8Npc.stats(spec);
					double mean = P8Npc.meanDist(spec);
					// Landed JAB and HEAVY hits are added from the per-slot array indexed by Slot
					// ordinal. Missing stats count as zero.
					int jabs = st == null ? 0 : st.landed[Slot.JAB.ordinal()] + st.landed[Slot.HEAVY.ordinal()];
					StandGameTests.report(String.format("BEHAV schott_key npc meanDist=%.2f meleeLanded=%d", mean, jabs));
					// Read before the bot is removed and used only in the failure messages.
					String why = P8Npc.why(spec, d);
					P8Npc.remove(spec);
					StandGameTests.noErrors(h, "schott_key npc");
					// The 4.6 limit lies between the jab reach of 3 and the kick band of 3 to 7
					// quoted in the message.
					h.method_46226(mean <= 4.6, "the Schott Key NPC kept " + mean + " blocks off on average "
							+ "(its jab reaches 3, the kick 3-7; " + why + ")");
					h.method_46226(jabs >= 3, "the Schott Key NPC landed only " + jabs + " jab strings and heavies (" + why + ")");
				})
				.method_36075();
	}

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8e_vitamin_c_npc_heavy", method_35932 = 400)
	public void vitaminCNpcUsesHeavy(class_4516 h) {
		NpcSpec spec = P8Npc.spawn(h, "vitamin_c", 1.5, 1.5);
		class_1576 d = StandGameTests.dummy(h, 1.5, 4.5); // 3 ahead
		// Index 0 holds the last HEAVY start count seen. Index 1 counts heavies that began while
		// the dummy's softness was under 50.
		final int[] seen = {0, 0}; // heavies started, and how many with the dummy under 50 soft
		h.method_36040(() -> {
			if (d.method_5805()) d.method_6033(d.method_6063());
			NpcStats st = P8Npc.stats(spec);
			StandRuntime rt = P8Npc.rt(spec);
			// Skipped while the bot's stats or runtime are not yet available.
			if (st == null || rt == null) return;
			// When the HEAVY start count has grown since the last run, the new value is saved and
			// at most one heavy is tallied. So if two heavies start between runs, only one can add
			// to index 1.
			int n = st.started[Slot.HEAVY.ordinal()];
			if (n > seen[0]) {
				seen[0] = n;
				if (VitaminC.softness(rt, d) < 50f) seen[1]++;
			}
		});

		StandManager.ERRORS.clear();
		h.method_36041().method_36076(300)
				.method_36085(() -> {
					StandGameTests.report("BEHAV vitamin_c npc heavies=" + seen[0] + " belowHalfSoft=" + seen[1]);
					P8Npc.remove(spec);
					StandGameTests.noErrors(h, "vitamin_c npc");
					// At least one heavy must have begun while the dummy was under 50 soft. The
					// message also gives the total number of heavies started.
					h.method_46226(seen[1] >= 1, "the Vitamin C NPC never used Into the Wall on a target under 50% soft (" + seen[0] + " heavies)");
				})
				.method_36075();
	}
}
