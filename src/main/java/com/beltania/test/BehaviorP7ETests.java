/*
 * Game tests that drive four Stand kits through key presses and check what each ability does to a
 * target, reading state through the kit classes' query methods. Each test places a floor, a player
 * and a target, gives the player a kit, then runs a tick-timed sequence: press a key, release it a
 * few ticks later, wait, and assert. Damage is measured by subtracting the target's current health
 * from a baseline taken just before the hit can land. StandManager.ERRORS is static and shared, so
 * each test clears it before its sequence starts and checks it with noErrors at the end.
 */
package com.beltania.test;

import com.beltania.combat.Status;
import com.beltania.kits.part7.BokuNoRhythmWoKiitekure;
import com.beltania.kits.part7.ChocolateDisco;
import com.beltania.kits.part7.InASilentWay;
import com.beltania.kits.part7.TombOfTheBoom;
import com.beltania.stand.Key;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1576;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4516;
import net.minecraft.class_6302;

/**
 * Part 7e behavior tests.
 */
public class BehaviorP7ETests implements FabricGameTest {

	/**
	 * Sets the dummy's health to its maximum and resets its combat status, then returns that
	 * health. Callers store it as the baseline, and later readings are subtracted from it to get
	 * damage dealt.
	 */
	private static float freshHp(class_1576 dummy) {
		dummy.method_6033(dummy.method_6063());
		Status.reset(dummy);
		return dummy.method_6032();
	}

	/**
	 * Only presses the key down. Every caller sends the matching release with key(..., false) as a
	 * separate step two ticks later, which makes the press a short tap.
	 */
	private static void press(class_3222 player, Key k) {
		StandGameTests.key(player, k, true);
	}

	/**
	 * The sequence totals 10+2+10+50+2+40 = 114 ticks, which is under the 300 set here.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7e_tomb_of_the_boom", method_35932 = 300)
	public void tombOfTheBoomMagnetizesAndThrowsScrap(class_4516 ctx) {
		StandGameTests.floor(ctx);
		class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0, 8);
		class_1576 dummy = StandGameTests.dummy(ctx, 1.5, 4.5);
		StandRuntime rt = StandGameTests.give(player, "tomb_of_the_boom");
		// A one-element array because lambdas can only capture effectively final locals. The
		// baseline is written in one step and read in a later one.
		float[] base = new float[1];

		// Cleared before the sequence so that noErrors at the end sees a list started by this
		// test.
		StandManager.ERRORS.clear();
		ctx.method_36041().method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					press(player, Key.SIGNATURE);
				})
				.method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
				.method_36077(10, () -> ctx.method_46226(
						TombOfTheBoom.magnetized(rt, dummy),
						"the blood did not magnetize the dummy"))
				.method_36077(50, () -> {
					// 50 ticks is 2.5 s at 20 ticks per second, the window the failure message
					// names. The report expects 2, and the assert accepts 2 or more.
					int iron = TombOfTheBoom.iron(rt, dummy);
					StandGameTests.report("BEHAV tomb_of_the_boom ironAfter2.5s=" + iron
							+ " (expect 2)");
					ctx.method_46226(iron >= 2, "iron did not gather in the magnet (" + iron
							+ " after 2.5 s within 10 blocks)");
					// Scrap Storm with a full resource bar.
					rt.resource = rt.kit.resourceMax;
					// The baseline is taken right before the Scrap Storm press. Earlier magnet
					// effects are therefore not counted as Scrap Storm damage.
					base[0] = freshHp(dummy);
					press(player, Key.SPECIAL_2);
				})
				.method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_2, false))
				.method_36077(40, () -> {
					// The report expects about 4.3, but the pass line is 2.0, which leaves room
					// for variation.
					float dmg = base[0] - dummy.method_6032();
					StandGameTests.report(String.format(
							"BEHAV tomb_of_the_boom scrapStorm=%.2f (expect ~4.3+)", dmg));
					StandGameTests.noErrors(ctx, "tomb_of_the_boom behaviour");
					ctx.method_46226(dmg >= 2.0f, "Scrap Storm's iron did not fly into the magnet"
							+ " (dealt " + dmg + ")");
				})
				.method_36075();
	}

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7e_chocolate_disco", method_35932 = 300)
	public void chocolateDiscoDropsOnTheSquare(class_4516 ctx) {
		StandGameTests.floor(ctx);
		class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0, 12);
		class_1576 dummy = StandGameTests.dummy(ctx, 1.5, 4.5);
		StandRuntime rt = StandGameTests.give(player, "chocolate_disco");
		float[] base = new float[1];

		StandManager.ERRORS.clear();
		ctx.method_36041().method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					// The baseline comes before the press, so the early check and the final check
					// measure from the same point.
					base[0] = freshHp(dummy);
					press(player, Key.SIGNATURE);
				})
				.method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
				.method_36077(2, () -> {
					ctx.method_46226(ChocolateDisco.gridDown(rt), "no grid was laid");
					// Four ticks after the press the grid must exist but almost no damage may have
					// landed yet, under 0.1. This proves the drop is delayed rather than instant.
					ctx.method_46226(base[0] - dummy.method_6032() < 0.1f,
							"the drop hit before it fell");
				})
				.method_36077(16, () -> {
					// Sixteen more ticks give the nails time to land. The report expects 2.8, and
					// the assert needs 2.2 or more.
					float dmg = base[0] - dummy.method_6032();
					StandGameTests.report(String.format(
							"BEHAV chocolate_disco nailDrop=%.2f dropped=%d (expect ~2.8, 1)",
							dmg, ChocolateDisco.dropped(rt)));
					StandGameTests.noErrors(ctx, "chocolate_disco behaviour");
					ctx.method_46226(ChocolateDisco.dropped(rt) >= 1, "the nails never landed");
					ctx.method_46226(dmg >= 2.2f, "the nails landed but missed the dummy's square"
							+ " (dealt " + dmg + ")");
				})
				.method_36075();
	}

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7e_chocolate_disco_free", method_35932 = 300)
	public void chocolateDiscoNailDropIsFree(class_4516 ctx) {
		StandGameTests.floor(ctx);
		class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0, 12);
		class_1576 dummy = StandGameTests.dummy(ctx, 1.5, 4.5);
		StandRuntime rt = StandGameTests.give(player, "chocolate_disco");
		float[] base = new float[1];

		StandManager.ERRORS.clear();
		ctx.method_36041().method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					// Zeroing the resource after refill checks that Nail Drop starts with an empty
					// Payload bar.
					rt.resource = 0;
					base[0] = freshHp(dummy);
					press(player, Key.SIGNATURE);
				})
				.method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
				.method_36077(2, () -> ctx.method_46226(ChocolateDisco.gridDown(rt),
						"Nail Drop was refused with no Payload"))
				.method_36077(16, () -> {
					float dmg = base[0] - dummy.method_6032();
					StandGameTests.report(String.format(
							"BEHAV chocolate_disco freeNailDrop=%.2f payload=%.1f",
							dmg, rt.resource));
					StandGameTests.noErrors(ctx, "chocolate_disco free nail drop");
					ctx.method_46226(dmg >= 2.5f, "the free nails did not land on the dummy"
							+ " (dealt " + dmg + ")");
					// A landed drop earns Payload back.
					ctx.method_46226(rt.resource >= 6f, "a landed drop should earn Payload back"
							+ " (has " + rt.resource + ")");
				})
				.method_36075();
	}

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7e_chocolate_disco_return_off_grid", method_35932 = 300)
	public void chocolateDiscoReturnNailsThrowerOffGrid(class_4516 ctx) {
		// A C tap starts Return to Sender, which sends nails back at the thrower.
		StandGameTests.floor(ctx);
		// The player stands at z 4.5 and the second player at z 2.5, two blocks apart on the same
		// x, so the thrower is behind her.
		class_3222 player = StandGameTests.player(ctx, 3.5, 4.5, 0, 12);
		// The target is a second player rather than a dummy, so freshHp (which takes the dummy
		// type) is not used. Health is topped up directly, and no Status.reset is done.
		class_3222 dummy = StandGameTests.player(ctx, 3.5, 2.5, 0, 5);
		StandRuntime rt = StandGameTests.give(player, "chocolate_disco");
		StandRuntime dr = StandGameTests.give(dummy, "star_platinum");
		float[] base = new float[2];

		StandManager.ERRORS.clear();
		// The 65-tick idle precedes all key work. The full sequence is 65+1+1+2+20 = 89 ticks.
		ctx.method_36041().method_36076(65)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					StandGameTests.refill(dr);
					player.method_6033(player.method_6063());
					dummy.method_6033(dummy.method_6063());
					base[0] = player.method_6032();
					base[1] = dummy.method_6032();
					// GUARD is pressed and released one tick later, a one-tick tap. The action
					// name is then checked one tick after the release.
					StandGameTests.key(player, Key.GUARD, true);
				})
				.method_36077(1, () -> StandGameTests.key(player, Key.GUARD, false))
				.method_36077(1, () -> {
					ctx.method_46226(rt.action != null && rt.action.name.equals("Return to Sender"),
							"Return to Sender did not start on a C tap");
					// The thrower lands a jab on her back mid-charge.
					press(dummy, Key.JAB);
				})
				.method_36077(2, () -> StandGameTests.key(dummy, Key.JAB, false))
				.method_36077(20, () -> {
					// taken is the damage to the Chocolate Disco user from the jab, and returned
					// is the damage the nails dealt back to the thrower.
					float taken = base[0] - player.method_6032();
					float returned = base[1] - dummy.method_6032();
					StandGameTests.report(String.format("BEHAV chocolate_disco returnTaken=%.2f"
							+ " nailsOnThrower=%.2f dropped=%d (expect >0, ~2, 1)",
							taken, returned, ChocolateDisco.dropped(rt)));
					StandGameTests.noErrors(ctx, "chocolate_disco return behaviour");
					// This checks the test setup itself. If the jab never hits, Return to Sender
					// has nothing to answer, and the later checks would fail for an unrelated
					// reason.
					ctx.method_46226(taken > 0.05f, "the jab from behind never reached her"
							+ " (test setup)");
					ctx.method_46226(ChocolateDisco.dropped(rt) >= 1, "no nails dropped on the thrower");
					ctx.method_46226(returned >= 1.5f, "the nails missed the thrower standing behind"
							+ " her (dealt " + returned + ")");
				})
				.method_36075();
	}

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7e_in_a_silent_way", method_35932 = 300)
	public void inASilentWayStoredSoundCuts(class_4516 ctx) {
		StandGameTests.floor(ctx);
		class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0, 35);
		// The dummy starts at 6.5, 6.5, away from the stored spot, so it cannot set the sound off
		// before it is moved.
		class_1576 dummy = StandGameTests.dummy(ctx, 6.5, 6.5);
		StandRuntime rt = StandGameTests.give(player, "in_a_silent_way");
		float[] base = new float[1];
		class_243[] tile = new class_243[1];

		StandManager.ERRORS.clear();
		ctx.method_36041().method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					press(player, Key.SIGNATURE);
				})
				.method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
				.method_36077(2, () -> {
					// One signature tap must store exactly one sound. The check comes four ticks
					// after the press.
					ctx.method_46226(InASilentWay.storedCount(rt) == 1,
							"no sound was stored (" + InASilentWay.storedCount(rt) + ")");
					// The spot 2.3 blocks along +z from the player.
					tile[0] = player.method_19538().method_1031(0, 0, 2.3);
				})
				// Move the dummy onto the stored sound.
				.method_36077(16, () -> {
					// The baseline is taken in the same step as the move and before it, so only
					// the sprung sound's damage is measured.
					base[0] = freshHp(dummy);
					// Teleports the dummy to the x, y and z of the spot recorded 16 ticks earlier.
					dummy.method_24203(tile[0].field_1352, tile[0].field_1351, tile[0].field_1350);
				})
				.method_36077(6, () -> {
					// Six ticks after the move, the report expects 3.5 and the assert needs 3.0 or
					// more.
					float dmg = base[0] - dummy.method_6032();
					StandGameTests.report(String.format(
							"BEHAV in_a_silent_way storedChop=%.2f sprung=%d (expect ~3.5, 1)",
							dmg, InASilentWay.sprungCount(rt)));
					StandGameTests.noErrors(ctx, "in_a_silent_way behaviour");
					ctx.method_46226(InASilentWay.sprungCount(rt) == 1,
							"the stored sound did not go off when the dummy stepped on it");
					ctx.method_46226(dmg >= 3.0f, "the stored CHOP cut for " + dmg + ", not 3.5");
					ctx.method_46226(InASilentWay.storedCount(rt) == 0,
							"the sprung sound is still stored");
					// Sprung sounds count toward the signature slot's damage.
					ctx.method_46226(rt.slotDealt[Slot.SIGNATURE.ordinal()] >= 3.0f,
							"the sprung sound was not credited to Stored Sound (signature dealt "
									+ rt.slotDealt[Slot.SIGNATURE.ordinal()] + ")");
				})
				.method_36075();
	}

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7e_boku_no_rhythm_wo_kiitekure", method_35932 = 300)
	public void bokuPinsSpringAndBlow(class_4516 ctx) {
		StandGameTests.floor(ctx);
		class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0, 10);
		// z 3.8 puts the dummy 2.3 blocks in front of the player's z of 1.5.
		class_1576 dummy = StandGameTests.dummy(ctx, 1.5, 3.8);
		StandRuntime rt = StandGameTests.give(player, "boku_no_rhythm_wo_kiitekure");
		float[] base = new float[1];

		StandManager.ERRORS.clear();
		ctx.method_36041().method_36076(10)
				.method_36085(() -> {
					StandGameTests.refill(rt);
					press(player, Key.SIGNATURE);
				})
				.method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
				.method_36077(8, () -> {
					// Eight ticks after the release, exactly two pins must be on the dummy and
					// none may have gone off.
					int pins = BokuNoRhythmWoKiitekure.pinsOn(rt, dummy);
					ctx.method_46226(pins == 2, "Pin Touch left " + pins + " pins, not 2");
					// The baseline is taken after the pins are placed, so the check at the end
					// measures only the blasts.
					base[0] = freshHp(dummy);
					// No pin may have gone off yet.
					ctx.method_46226(BokuNoRhythmWoKiitekure.blasts(rt) == 0,
							"a pin went off before its clock ran out");
				})
				.method_36077(85, () -> {
					// 85 ticks (4.25 s) allow both pin clocks to run out. The expected total is 2
					// per pin, about 4, and the assert accepts 3.4 or more.
					float dmg = base[0] - dummy.method_6032();
					StandGameTests.report(String.format(
							"BEHAV boku_no_rhythm_wo_kiitekure pinBlasts=%d dmg=%.2f (expect 2, ~4.0)",
							BokuNoRhythmWoKiitekure.blasts(rt), dmg));
					StandGameTests.noErrors(ctx, "boku_no_rhythm_wo_kiitekure behaviour");
					ctx.method_46226(BokuNoRhythmWoKiitekure.blasts(rt) == 2,
							"the pins did not both spring and go off (" + BokuNoRhythmWoKiitekure.blasts(rt) + ")");
					// After both blasts, no pins should remain on the dummy.
					ctx.method_46226(BokuNoRhythmWoKiitekure.pinsOn(rt, dummy) == 0,
							"pins are still on the dummy");
					// A stationary dummy takes both pins in full.
					ctx.method_46226(dmg >= 3.4f,
							"two pins going off on a dummy that stood still dealt " + dmg
									+ ", not about 4 (2 each)");
				})
				.method_36075();
	}
}
