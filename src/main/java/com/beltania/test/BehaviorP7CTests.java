/*
 * Game tests that press real keys on a spawned player holding a Part 7 kit, then read back health,
 * position or kit state to check that kit's main effect. Each test lays a floor, spawns the
 * player, often a dummy target, and gives the kit by id. It then runs a timed sequence that
 * presses and releases keys and waits in retried steps until a kit query reports the expected
 * state, then asserts. Values shared between steps live in one-element arrays so the lambdas can
 * write them in one step and read them in a later one. StandManager.ERRORS is cleared before each
 * sequence, so the final noErrors check sees only what that test raised.
 */
package com.beltania.test;

import com.beltania.combat.Status;
import com.beltania.kits.part7.CatchTheRainbow;
import com.beltania.kits.part7.HeyYa;
import com.beltania.kits.part7.Mandom;
import com.beltania.kits.part7.TubularBells;
import com.beltania.stand.Key;
import com.beltania.stand.Move;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1297;
import net.minecraft.class_1576;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4512;
import net.minecraft.class_4516;
import net.minecraft.class_6302;

/**
 * Part 7C behaviour checks: each kit does its headline thing.
 *
 * <p>Every comparison here is made against a baseline taken in the same test,
 * or against a control that did nothing.
 */
public class BehaviorP7CTests implements FabricGameTest {

	/** Heal a dummy and clear its status so two measurements are comparable. */
	private static float freshHp(class_1576 dummy) {
		// Sets health to the amount method_6063 reports, so damage from an earlier step does not
		// lower the starting point of the next measurement.
		dummy.method_6033(dummy.method_6063());
		// Status is cleared after the heal so effects from earlier steps do not carry into the
		// next measured hit.
		Status.reset(dummy);
		// The return value is the baseline that callers subtract later health from: a baseline of
		// 20 and a later 17.4 gives 2.6 dealt.
		return dummy.method_6032();
	}

	// --- 1. Mandom: Wind the Watch rewinds the dummy home --------------------

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7c_mandom", method_35932 = 300)
	public void mandomRewindsPositions(class_4516 ctx) {
		StandGameTests.floor(ctx);
		class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0f, 15f);
		class_1576 dummy = StandGameTests.dummy(ctx, 1.5, 4.5);
		// give returns the kit's runtime, whose resource field and kit queries the sequence reads
		// throughout.
		StandRuntime rt = StandGameTests.give(player, "mandom");
		// Test-relative coordinates are converted to absolute ones because entity positions are
		// compared in absolute space; away lies 4 blocks along x from home.
		class_243 home = ctx.method_35978(new class_243(1.5, 1.0, 4.5));
		class_243 away = ctx.method_35978(new class_243(5.5, 1.0, 4.5));
		StandManager.ERRORS.clear();
		// Each delay counts from the step before it, so the dummy moves 30 ticks after the refill,
		// the key goes down 20 ticks later, and it is held for 15 ticks.
		ctx.method_36041()
				.method_36076(10)
				.method_36085(() -> StandGameTests.refill(rt))
				.method_36077(30, () -> { // then walk the dummy away
					// Teleporting puts the dummy exactly 4 blocks from home, clear of the 3-block
					// sanity check below.
					dummy.method_5859(away.field_1352, away.field_1351, away.field_1350);
					dummy.method_18799(class_243.field_1353);
				})
				.method_36077(20, () -> { // sanity: it moved
					// Confirming the dummy left before the press means a later return within 1
					// block can only come from the rewind.
					ctx.method_46226(dummy.method_19538().method_1022(home) > 3.0, "the dummy did not move away before the rewind");
					StandGameTests.key(player, Key.SIGNATURE, true);
				})
				.method_36077(15, () -> StandGameTests.key(player, Key.SIGNATURE, false))
				.method_36079(() -> {
					// This step is retried until it stops throwing, so it passes only when the
					// dummy is within 1 block of home and the rewind has also finished.
					if (dummy.method_19538().method_1022(home) > 1.0 || Mandom.rewinding(rt)) {
						throw new class_4512("not back home yet");
					}
				})
				.method_36085(() -> {
					// The round count is only reported, never asserted.
					StandGameTests.report(String.format("BEHAV mandom backHome=%.2f rounds=%d",
							dummy.method_19538().method_1022(home), Mandom.rounds(rt)));
					StandGameTests.noErrors(ctx, "mandom behaviour");
					// A resource below resourceMax after the press is taken as proof that the move
					// charged Mainspring.
					ctx.method_46226(rt.resource < rt.kit.resourceMax, "Wind the Watch did not spend Mainspring");
				})
				.method_36075();
	}

	// --- 2. Hey Ya!: the call rewards following it --------------------------

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7c_hey_ya", method_35932 = 300)
	public void heyYaCallsAndRewardsTheOpening(class_4516 ctx) {
		StandGameTests.floor(ctx);
		class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0f, 10f);
		class_1576 dummy = StandGameTests.dummy(ctx, 1.5, 4.0);
		StandRuntime rt = StandGameTests.give(player, "hey_ya");
		// hp and conf each hold one value so the jab step can record a baseline that the check 12
		// ticks later reads.
		float[] hp = new float[1];
		float[] conf = new float[1];
		StandManager.ERRORS.clear();
		ctx.method_36041()
				.method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					// A fixed starting Confidence of 40 gives every run the same starting point
					// before the call.
					rt.resource = 40f;
					// freshHp is called here only for its heal and reset; the baseline is taken
					// later, just before the jab.
					freshHp(dummy);
					// Keep the dummy stunned while we wait for the call and jab.
					Status.of(dummy).stun(StandManager.now(), 40);
				})
				// Wait for the call to actually appear rather than guessing how long it takes.
				.method_36079(() -> {
					// Call value 2 is the HIT call this test waits for; polling avoids guessing
					// how many ticks the call takes.
					if (HeyYa.call(rt) != 2) {
						throw new class_4512("no HIT call yet");
					}
				})
				.method_36085(() -> { // follow the call with a jab
					// Health and Confidence are captured immediately before the jab so neither
					// delta includes anything from the waiting period.
					hp[0] = dummy.method_6032();
					conf[0] = rt.resource;
					StandGameTests.key(player, Key.JAB, true);
				})
				.method_36077(2, () -> StandGameTests.key(player, Key.JAB, false))
				.method_36077(10, () -> {
					// A baseline of 20 and 17.0 afterwards gives a jab of 3.0, the expected value;
					// the check accepts anything from 2.5.
					float jab = hp[0] - dummy.method_6032();
					float banked = rt.resource - conf[0];
					StandGameTests.report(String.format("BEHAV hey_ya luckyJab=%.2f confidence+%.1f (expect ~3.0, +15)", jab, banked));
					StandGameTests.noErrors(ctx, "hey_ya behaviour");
					ctx.method_46226(jab >= 2.5f, "the lucky jab dealt " + jab + ", not the jab plus the +1.5 luck");
					// The 13 floor allows a shortfall of 2 below the expected +15.
					ctx.method_46226(banked >= 13f, "following the call gave " + banked + " Confidence, not 15");
					// A call of 0 after following shows the call was consumed rather than left
					// open for a second reward.
					ctx.method_46226(HeyYa.call(rt) == 0, "the call did not clear once it was followed");
				})
				.method_36075();
	}

	// --- 3. Catch the Rainbow: the rain punishes moving ---------------------

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7c_catch_the_rainbow", method_35932 = 400)
	public void catchTheRainbowCutsWhoeverMoves(class_4516 ctx) {
		StandGameTests.floor(ctx);
		class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0f, 35f);
		class_1576 dummy = StandGameTests.dummy(ctx, 1.5, 4.5);
		StandRuntime rt = StandGameTests.give(player, "catch_the_rainbow");
		class_243 spotA = ctx.method_35978(new class_243(1.5, 1.0, 4.5));
		// The dummy later alternates between spotA, its spawn point, and spotB, 1.5 blocks further
		// along x.
		class_243 spotB = ctx.method_35978(new class_243(3.0, 1.0, 4.5));
		// hp[0] ends up as the damage taken while still and hp[1] as the baseline before dancing.
		float[] hp = new float[2];
		int[] tick = new int[1];
		StandManager.ERRORS.clear();
		ctx.method_36041()
				.method_36076(10)
				.method_36085(() -> { // rain down
					StandGameTests.refill(rt);
					StandGameTests.key(player, Key.SIGNATURE, true);
				})
				.method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
				.method_36079(() -> {
					// Retried until the rain is reported, so the still measurement starts only
					// once the rain is down.
					if (!CatchTheRainbow.raining(rt)) {
						throw new class_4512("no rain yet");
					}
				})
				.method_36085(() -> hp[0] = freshHp(dummy)) // measure standing still first
				.method_36076(40)
				.method_36085(() -> {
					// Subtracting turns the baseline into damage over the 40 still ticks: 20
					// before and 20 after gives 0.
					hp[0] -= dummy.method_6032();
					// Healing again gives the dance its own baseline, so damage taken while still
					// is not counted twice.
					hp[1] = freshHp(dummy);
				})
				.method_36084(60, () -> { // now it dances: a fresh position every 4 ticks
					// The counter increments after the test, so moves happen on calls 0, 4, 8 and
					// so on; the incremented values 1, 5, 9 divide by 4 to 0, 1, 2, which picks
					// spotA, spotB, spotA in turn, 15 moves over 60 ticks.
					if (tick[0]++ % 4 == 0) {
						var spot = (tick[0] / 4) % 2 == 0 ? spotA : spotB;
						dummy.method_5859(spot.field_1352, spot.field_1351, spot.field_1350);
					}
				})
				.method_36085(() -> {
					float stationary = hp[0];
					float dancing = hp[1] - dummy.method_6032();
					StandGameTests.report(String.format("BEHAV catch_the_rainbow still=%.2f moving=%.2f", stationary, dancing));
					StandGameTests.noErrors(ctx, "catch_the_rainbow behaviour");
					// Below 0.1 allows for rounding while still requiring that standing still is
					// essentially uncut.
					ctx.method_46226(stationary < 0.1f, "standing still in the rain was cut for " + stationary);
					// The 0.4 floor requires a clear cut from moving, compared against the same
					// dummy's still result.
					ctx.method_46226(dancing >= 0.4f, "moving through the rain was cut for only " + dancing);
				})
				.method_36075();
	}

	// --- 4. Tubular Bells: the dog burrows in --------------------------------

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7c_tubular_bells", method_35932 = 300)
	public void tubularBellsDogBurrowsIn(class_4516 ctx) {
		StandGameTests.floor(ctx);
		class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0f, 10f);
		class_1576 dummy = StandGameTests.dummy(ctx, 1.5, 5.0);
		StandRuntime rt = StandGameTests.give(player, "tubular_bells");
		float[] hp = new float[1];
		StandManager.ERRORS.clear();
		ctx.method_36041()
				.method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					hp[0] = freshHp(dummy);
					StandGameTests.key(player, Key.SIGNATURE, true);
				})
				.method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
				.method_36077(11, () -> // a dog should be out by now
						ctx.method_46226(TubularBells.dogs(rt) == 1, "no balloon dog went out (" + TubularBells.dogs(rt) + ")"))
				.method_36079(() -> {
					// Polled until the kit reports a nail inside the dummy, however long the dog
					// takes to arrive.
					if (!TubularBells.nailIn(rt, dummy)) {
						throw new class_4512("not burrowed in yet");
					}
				})
				.method_36085(() -> {
					// hp[0] was taken before the key press, so this counts all damage since the
					// dog went out, and it must reach 1.6.
					float hit = hp[0] - dummy.method_6032();
					StandGameTests.report(String.format("BEHAV tubular_bells dogBurrow=%.2f", hit));
					StandGameTests.noErrors(ctx, "tubular_bells behaviour");
					ctx.method_46226(hit >= 1.6f, "the balloon dog burrowed in for only " + hit);
					// The dog count must fall back to 0, so a burrowed dog is not also counted as
					// out.
					ctx.method_46226(TubularBells.dogs(rt) == 0, "the dog that burrowed in is still counted as out");
				})
				.method_36075();
	}

	// --- 5. Tubular Bells: the nail comes out on its own ----------------------

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7c_tubular_bells_revert", method_35932 = 400)
	public void tubularBellsNailReverts(class_4516 ctx) {
		StandGameTests.floor(ctx);
		class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0f, 10f);
		class_1576 dummy = StandGameTests.dummy(ctx, 1.5, 5.0);
		StandRuntime rt = StandGameTests.give(player, "tubular_bells");
		// last holds the dummy's health as last seen while the nail was still inside.
		float[] last = new float[1];
		StandManager.ERRORS.clear();
		ctx.method_36041()
				.method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					freshHp(dummy);
					StandGameTests.key(player, Key.SIGNATURE, true);
				})
				.method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
				.method_36079(() -> {
					if (!TubularBells.nailIn(rt, dummy)) {
						throw new class_4512("not burrowed in yet");
					}
				})
				.method_36079(() -> { // and gone again
					// Retried every tick while the nail is in, recording health each time, so when
					// the step passes last[0] is the health from the final tick before the nail
					// came out.
					if (TubularBells.nailIn(rt, dummy)) {
						last[0] = dummy.method_6032(); // health just before it comes out
						throw new class_4512("the nail is still inside");
					}
				})
				.method_36077(4, () -> {
					// The 4-tick wait lets the revert damage land: 18.0 before and 15.4 after
					// gives 2.6, the expected value, against a floor of 1.5.
					float reverted = last[0] - dummy.method_6032();
					StandGameTests.report(String.format("BEHAV tubular_bells revert=%.2f (expect ~2.6)", reverted));
					StandGameTests.noErrors(ctx, "tubular_bells revert");
					ctx.method_46226(reverted >= 1.5f, "the nail did not revert inside the dummy (" + reverted + ")");
				})
				.method_36075();
	}

	// --- 6. Tubular Bells: a jab tears the nail out ---------------------------

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7c_tubular_bells_strike", method_35932 = 400)
	public void tubularBellsStrikeRevertsTheNail(class_4516 ctx) {
		StandGameTests.floor(ctx);
		class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0f, 10f);
		class_1576 dummy = StandGameTests.dummy(ctx, 1.5, 3.8);
		StandRuntime rt = StandGameTests.give(player, "tubular_bells");
		float[] hit = new float[1];
		StandManager.ERRORS.clear();
		ctx.method_36041()
				.method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					freshHp(dummy);
					StandGameTests.key(player, Key.SIGNATURE, true);
				})
				.method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
				.method_36079(() -> {
					if (!TubularBells.nailIn(rt, dummy)) {
						throw new class_4512("not burrowed in yet");
					}
				})
				.method_36077(12, () -> { // whack it while the nail is still in
					// Twelve ticks after burrowing, the nail must still be in; otherwise the jab
					// would measure only plain jab damage.
					ctx.method_46226(TubularBells.nailIn(rt, dummy), "the nail came out before the jab");
					// Re-healing here moves the baseline past the burrow damage, so only the jab
					// and the revert are measured.
					hit[0] = freshHp(dummy);
					StandGameTests.key(player, Key.JAB, true);
				})
				.method_36077(2, () -> StandGameTests.key(player, Key.JAB, false))
				.method_36079(() -> { // the jab tears it out
					// Retried until the nail is reported out, so the final measurement waits for
					// the jab's effect.
					if (TubularBells.nailIn(rt, dummy)) {
						throw new class_4512("the jab has not reverted the nail yet");
					}
				})
				.method_36077(4, () -> { // measured after the reversion has landed
					// The expected total is about 1.6 plus 2.6, or 4.2; the 2.6 floor is above the
					// 1.6 expected from the jab alone.
					float dealt = hit[0] - dummy.method_6032();
					StandGameTests.report(String.format("BEHAV tubular_bells strikeRevert=%.2f (expect ~1.6 + 2.6)", dealt));
					StandGameTests.noErrors(ctx, "tubular_bells strike revert");
					ctx.method_46226(dealt >= 2.6f, "the jab and the reverting nail dealt only " + dealt);
				})
				.method_36075();
	}

	// --- 7. Tubular Bells: the dog burrows into whoever strikes it -------------

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7c_tubular_bells_touch", method_35932 = 400)
	public void tubularBellsDogBurrowsIntoWhoeverStrikesIt(class_4516 ctx) {
		StandGameTests.floor(ctx);
		class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0f, 10f);
		// A second player, turned to yaw 90, serves as the one who strikes the dog.
		class_3222 striker = StandGameTests.player(ctx, 3.0, 2.5, 90f, 0f);
		class_1576 dummy = StandGameTests.dummy(ctx, 1.5, 7.0);
		StandRuntime rt = StandGameTests.give(player, "tubular_bells");
		float[] hp = new float[1];
		StandManager.ERRORS.clear();
		ctx.method_36041()
				.method_36076(65)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					freshHp(dummy);
					StandGameTests.key(player, Key.SIGNATURE, true);
				})
				.method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
				.method_36079(() -> {
					// Polled until exactly one dog is out, so there is a body to strike.
					if (TubularBells.dogs(rt) != 1) {
						throw new class_4512("no balloon dog out yet");
					}
				})
				.method_36085(() -> { // the striker hits the dog's hurtbox directly
					// The striker's own health is the baseline, because the nail is expected to
					// land in the striker, not the dummy.
					hp[0] = striker.method_6032();
					Status.reset(striker);
					// dogBody exposes the dog's hurtbox so damage can be applied directly, with a
					// damage source built from the striker.
					class_1297 body = TubularBells.dogBody(rt);
					ctx.method_46226(body != null, "the dog has no hurtbox");
					// The striker is named as the source of this 1.0 damage, which is what lets
					// the dog pick the striker as its target.
					body.method_5643(striker.method_48923().method_48802(striker), 1.0F);
				})
				.method_36079(() -> {
					if (!TubularBells.nailIn(rt, striker)) {
						throw new class_4512("the dog has not burrowed into the striker yet");
					}
				})
				.method_36085(() -> {
					// The expected loss is about 1.0 plus the nail's damage; the check needs at
					// least 0.6.
					float lost = hp[0] - striker.method_6032();
					StandGameTests.report(String.format("BEHAV tubular_bells touch=%.2f (expect ~1.0 + nail)", lost));
					StandGameTests.noErrors(ctx, "tubular_bells touch");
					ctx.method_46226(TubularBells.dogs(rt) == 0, "the struck dog is still out");
					ctx.method_46226(lost >= 0.6f, "touching the dog cost the striker only " + lost);
					// No nail in the dummy shows that the struck dog turned on the striker instead
					// of going on to its original target.
					ctx.method_46226(!TubularBells.nailIn(rt, dummy), "the dog went on into its scent instead of the striker");
				})
				.method_36075();
	}

	// --- 8. Mandom: Back to Mark returns the player to the mark -------------

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7c_mandom_back_to_mark", method_35932 = 300)
	public void mandomBackToMarkIsFreeAndWorks(class_4516 ctx) {
		StandGameTests.floor(ctx);
		class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0f, 10f);
		StandRuntime rt = StandGameTests.give(player, "mandom");
		// home is the player's spawn column, where the mark is set.
		class_243 home = ctx.method_35978(new class_243(1.5, 1.0, 1.5));
		// step counts the ticks of the walk below.
		int[] step = new int[1];
		StandManager.ERRORS.clear();
		ctx.method_36041()
				.method_36076(10)
				.method_36085(() -> { // set the mark
					StandGameTests.refill(rt);
					rt.resource = 15f; // low Mainspring: the return must not need it
					StandGameTests.key(player, Key.SPECIAL_1, true);
				})
				.method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_1, false))
				.method_36085(() -> { // the mark is down, and R says so
					ctx.method_46226(Mandom.marked(rt), "Mark the Minute put no mark down");
					// Once the mark is down, the same SPECIAL_1 slot is read through the current
					// hudFlags, which must change its label to Back to Mark and its HUD cost to 0.
					Move back = rt.kit.move(Slot.SPECIAL_1);
					int flags = rt.kit.hudFlags(rt);
					ctx.method_46226("Back to Mark".equals(back.label(flags)),
							"R does not read Back to Mark: " + hud(rt, Slot.SPECIAL_1));
					ctx.method_46226(back.hudCost(flags, rt.kit.extra(rt)) == 0f,
							"Back to Mark shows a price it doesn't charge: " + hud(rt, Slot.SPECIAL_1));
				})
				.method_36084(16, () -> { // walk away from the mark, a block every 4 ticks
					// step increments after the test, so moves happen on calls 0, 4, 8, 12; the
					// incremented values 1, 5, 9, 13 give step/4 of 0 to 3, placing the player at
					// z 2.5, 3.5, 4.5 and 5.5, which ends 4 blocks from home.
					if (step[0]++ % 4 == 0 && step[0] / 4 < 4) {
						var spot = ctx.method_35978(new class_243(
								1.5, 1.0, 1.5 + (step[0] / 4) + 1.0));
						player.method_5859(spot.field_1352, spot.field_1351, spot.field_1350);
					}
				})
				.method_36085(() -> {
					ctx.method_46226(player.method_19538().method_1022(home) > 3.0, "the player did not walk away from the mark");
					// The same SPECIAL_1 key that set the mark now triggers the return to it.
					StandGameTests.key(player, Key.SPECIAL_1, true);
				})
				.method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_1, false))
				.method_36079(() -> {
					// Passes only when the player is within 1 block of the mark and no rewind is
					// still in progress.
					if (player.method_19538().method_1022(home) > 1.0 || Mandom.rewinding(rt)) {
						throw new class_4512("not back on the mark yet");
					}
				})
				.method_36085(() -> {
					StandGameTests.report(String.format("BEHAV mandom backToMark=%.2f", player.method_19538().method_1022(home)));
					StandGameTests.noErrors(ctx, "mandom back to mark");
					// The mark must be used up by the return, not left down for another trip.
					ctx.method_46226(!Mandom.marked(rt), "the mark is still down after running back to it");
				})
				.method_36075();
	}

	// --- 9. Hey Ya: dodging on a GUARD call misses entirely -----------------

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7c_hey_ya_dodge_on_call", method_35932 = 400)
	public void heyYaDodgeOnGuardCallMissesEntirely(class_4516 ctx) {
		StandGameTests.floor(ctx);
		class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0f, 5f);
		// The attacker stands 2 blocks ahead, turned to yaw 180, holding star_platinum, so that
		// its jab is a real incoming attack.
		class_3222 attacker = StandGameTests.player(ctx, 1.5, 3.5, 180f, 5f);
		StandRuntime rt = StandGameTests.give(player, "hey_ya");
		StandRuntime rtA = StandGameTests.give(attacker, "star_platinum");
		float[] hp = new float[3];
		StandManager.ERRORS.clear();
		ctx.method_36041()
				.method_36076(65)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					StandGameTests.refill(rtA);
					rt.resource = 40f;
					// A GUARD call: the attack dodged on it must miss entirely.
					HeyYa.forceCall(rt, 1, attacker);
					// hp[2] holds Confidence rather than health; it is the baseline for the gain
					// from following the forced call.
					hp[2] = rt.resource;
					StandGameTests.key(player, Key.GUARD, true);
				})
				.method_36077(2, () -> { // then the attacker jabs into the dodge
					StandGameTests.key(player, Key.GUARD, false);
					// Health is read after the guard key is released and before the attacker's
					// jab, so lost counts only that jab.
					hp[0] = player.method_6032();
					StandGameTests.key(attacker, Key.JAB, true);
				})
				.method_36077(2, () -> StandGameTests.key(attacker, Key.JAB, false))
				.method_36076(12)
				.method_36085(() -> {
					// Loss is compared against a near-zero floor of 0.05 because a dodge on a
					// GUARD call must let nothing through.
					float lost = hp[0] - player.method_6032();
					float gained = rt.resource - hp[2];
					StandGameTests.report(String.format("BEHAV hey_ya dodgeOnCall lost=%.2f confidence+%.1f", lost, gained));
					ctx.method_46226(lost < 0.05f, "the dodge on a GUARD call let " + lost + " through (it must miss entirely)");
					ctx.method_46226(gained >= 13f, "following the GUARD call gave " + gained + " Confidence, not 15");
				})
				.method_36076(30)
				.method_36085(() -> { // control: the same jab with no dodge
					// After 30 more ticks the player's status is cleared, so no dodge state is
					// left and the same jab should land normally.
					hp[1] = player.method_6032();
					Status.reset(player);
					StandGameTests.key(attacker, Key.JAB, true);
				})
				.method_36077(2, () -> StandGameTests.key(attacker, Key.JAB, false))
				.method_36079(() -> {
					// Retried until the control jab has cost at least 0.3, which shows the
					// attacker can actually hit from this spot; without it, the zero loss above
					// would prove nothing.
					float control = hp[1] - player.method_6032();
					ctx.method_46226(control >= 0.3f,
							"control: the jab without a dodge did not land either (" + control
							+ "), so the dodge check proved nothing");
				})
				.method_36085(() -> StandGameTests.noErrors(ctx, "hey_ya dodge on call"))
				.method_36075();
	}

	// --- 10. Hey Ya: Lucky Break is honest (no relabel, 30 up front, cooldown) -

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7c_hey_ya_lucky_break", method_35932 = 300)
	public void heyYaLuckyBreakKeepsItsKeyHonest(class_4516 ctx) {
		StandGameTests.floor(ctx);
		class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0f, 10f);
		class_1576 dummy = StandGameTests.dummy(ctx, 1.5, 4.0);
		StandRuntime rt = StandGameTests.give(player, "hey_ya");
		float[] hp = new float[1];
		StandManager.ERRORS.clear();
		ctx.method_36041()
				.method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					rt.resource = 40f; // enough to spend
					// The same SIGNATURE key is later checked for cost, label and cooldown.
					StandGameTests.key(player, Key.SIGNATURE, true); // Lucky Break
				})
				.method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
				.method_36085(() -> {
					Move z = rt.kit.move(Slot.SIGNATURE);
					// It spent the 30, relabelled nothing, and is now cooling down.
					ctx.method_46226(rt.resource <= 12f, "Lucky Break did not spend its 30 Confidence (" + rt.resource + ")");
					// The label equals the move's name only when the current hudFlags have not
					// relabelled Z.
					ctx.method_46226(z.name.equals(z.label(rt.kit.hudFlags(rt))), "Z was relabelled while it does nothing: " + hud(rt, Slot.SIGNATURE));
					ctx.method_46226(rt.cooldownLeft(Slot.SIGNATURE) > 0, "Lucky Break is not cooling down");
					// And the next jab is a lucky one.
					hp[0] = freshHp(dummy);
					StandGameTests.key(player, Key.JAB, true);
				})
				.method_36077(2, () -> StandGameTests.key(player, Key.JAB, false))
				.method_36079(() -> {
					float dealt = hp[0] - dummy.method_6032();
					// Retried until the jab registers; 1.3 base plus 2.5 luck gives 3.8, and the
					// check accepts anything from 3.0.
					ctx.method_46226(dealt >= 3.0f, "the lucky jab dealt " + dealt + ", not 1.3 + 2.5");
				})
				.method_36085(() -> {
					// Reports the final damage from the same baseline used in the retried check.
					StandGameTests.report(String.format("BEHAV hey_ya luckyBreakJab=%.2f", hp[0] - dummy.method_6032()));
					StandGameTests.noErrors(ctx, "hey_ya lucky break");
				})
				.method_36075();
	}

	// --- 11. Catch the Rainbow: the rain key shows its cooldown -------------

	/** The {@code Move} actually behind a HUD slot, rendered the way the HUD does. */
	private static String hud(StandRuntime rt, Slot slot) {
		// Reads the move in the slot under the current hudFlags, so the string shows the label,
		// cost and usability the HUD would show at that moment; assertion messages use it.
		var m = rt.kit.move(slot);
		int f = rt.kit.hudFlags(rt);
		// hudCost also takes the kit's extra value for this runtime, so the cost shown depends on
		// that runtime's current state.
		return m.label(f) + " cost=" + m.hudCost(f, rt.kit.extra(rt)) + " usable=" + m.hudUsable(f);
	}

	/**
	 * With the rain falling, the signature move must keep its own name and report a cooldown above
	 * zero.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7c_catch_the_rainbow_rain_key", method_35932 = 200)
	public void catchTheRainbowRainKeyShowsItsCooldown(class_4516 ctx) {
		StandGameTests.floor(ctx);
		class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0f, 35f);
		StandRuntime rt = StandGameTests.give(player, "catch_the_rainbow");
		StandManager.ERRORS.clear();
		ctx.method_36041()
				.method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					StandGameTests.key(player, Key.SIGNATURE, true);
				})
				.method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
				.method_36079(() -> {
					// Polled until the rain is reported, so the HUD is inspected only while the
					// rain is down.
					if (!CatchTheRainbow.raining(rt)) {
						throw new class_4512("no rain yet");
					}
				})
				.method_36085(() -> {
					// While it is raining, Z keeps its name and shows its cooldown.
					var z = rt.kit.move(Slot.SIGNATURE);
					StandGameTests.report("BEHAV catch_the_rainbow rainKey " + hud(rt, Slot.SIGNATURE)
							+ " cd=" + rt.cooldownLeft(Slot.SIGNATURE));
					StandGameTests.noErrors(ctx, "catch_the_rainbow rain key");
					// Name equal to label shows the rain state did not relabel Z under the current
					// hudFlags.
					ctx.method_46226(z.name.equals(z.label(rt.kit.hudFlags(rt))),
							"Z was relabelled while the rain is down: " + hud(rt, Slot.SIGNATURE));
					// A cooldown above zero while it rains shows the move started its cooldown
					// when the rain went down.
					ctx.method_46226(rt.cooldownLeft(Slot.SIGNATURE) > 0,
							"Catch the Rainbow is not cooling down while it rains");
				})
				.method_36075();
	}
}
