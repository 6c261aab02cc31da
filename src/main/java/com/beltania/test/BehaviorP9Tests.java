/*
 * Runs game-test scenarios for the part-nine stand kits, each one checking that a move produces
 * its effect on a dummy or on a second player. A scenario lays a floor, places the bodies through
 * StandGameTests, gives the user a kit and clears StandManager.ERRORS. It then chains timed steps
 * that press and release keys, read kit state through the kits' static queries, and assert health
 * lost, roots, stuns, cooldowns and slow modifiers. The shared helpers do the repeated work:
 * freshHp resets health and Status, tap and hold drive keys, and blow measures a single Combat.hit
 * without any key input. Each chain is started only after it is fully built, and its last step
 * runs StandGameTests.noErrors over whatever ERRORS collected since the clear.
 */
package com.beltania.test;

import com.beltania.BeltaNia;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.kits.part9.BagsGroove;
import com.beltania.kits.part9.BigMouthStrikesAgain;
import com.beltania.kits.part9.CatSize;
import com.beltania.kits.part9.GloryDays;
import com.beltania.kits.part9.LyinEyes;
import com.beltania.kits.part9.NovemberRain;
import com.beltania.kits.part9.PointBlankSeal;
import com.beltania.kits.part9.SmoothOperators;
import com.beltania.kits.part9.TheHustle;
import com.beltania.kits.part9.TheMattekudasai;
import com.beltania.kits.part9.TwoHundredBalloons;
import com.beltania.kits.part9.WestEndGirl;
import com.beltania.stand.Key;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.Arrays;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1576;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4516;
import net.minecraft.class_4693;
import net.minecraft.class_5134;
import net.minecraft.class_6302;

/**
 * Each public method is registered through class_6302 with the empty structure from
 * fabric-gametest-api-v1, a name prefixed p9_ and a third value of 200 to 500. The scenarios that
 * need more steps or delays use the larger values. Single-player scenarios wait 10 ticks before
 * their first step, while those with a second player wait 65.
 */
public class BehaviorP9Tests implements FabricGameTest {

	// ---- shared helpers --------------------------------------------------

	private static float freshHp(class_1309 e) { e.method_6033(e.method_6063()); Status.reset(e); return e.method_6032(); }

	/**
	 * Presses k for p `after` ticks after the previous step and releases it 2 ticks later. The
	 * extended sequence is returned, and callers reassign seq with it so that later steps queue
	 * behind the key release. Example: tap(seq, p, Key.SIGNATURE, 1) presses one tick on and
	 * releases three ticks after the previous step.
	 */
	private static class_4693 tap(class_4693 seq, class_3222 p, Key k, int after) {
		return seq.method_36077(after, () -> StandGameTests.key(p, k, true))
				.method_36077(2, () -> StandGameTests.key(p, k, false));
	}

	/**
	 * Works like tap, but the release comes `ticks` after the press instead of 2. The balloon pop
	 * uses it to hold the heavy for 18 ticks.
	 */
	private static class_4693 hold(class_4693 seq, class_3222 p, Key k, int after, int ticks) {
		return seq.method_36077(after, () -> StandGameTests.key(p, k, true))
				.method_36077(ticks, () -> StandGameTests.key(p, k, false));
	}

	/**
	 * Reads the HUD label of the move in slot s, computed with the kit's current hudFlags for this
	 * runtime. Checks can therefore see context-dependent names such as "Become: Scanner" against
	 * "Become: Gun" or "Slide".
	 */
	private static String label(StandRuntime rt, Slot s) { return rt.kit.move(s).label(rt.kit.hudFlags(rt)); }

	/**
	 * Places d at the coordinates of `to` as given. Positions written in test-space are first
	 * passed through h.method_35978 by the callers. Positions returned by trapAt and gapAt are
	 * passed in directly.
	 */
	private static void moveTo(class_1309 d, class_243 to) {
		d.method_5859(to.field_1352, to.field_1351, to.field_1350);
		d.method_18799(class_243.field_1353);
	}

	/**
	 * Returns false when the body has no attribute instance for class_5134.field_23719. Otherwise
	 * it reports whether a modifier with id BeltaNia.id(path) is present. The callers use it for
	 * the slows named november_rain_soak, the_hustle_convulse, cat_size_tied, west_end_girl_ankle
	 * and two_hundred_balloons_float.
	 */
	private static boolean hasMod(class_1309 e, String path) {
		class_1324 a = e.method_5996(class_5134.field_23719);
		return a != null && a.method_6199(BeltaNia.id(path)) != null;
	}

	/**
	 * November Rain: a first Z must build a soak of at least 2 with its slow. A second Z stops the
	 * rain but leaves the soak in place. R then has to spend the whole soak, deal at least 1 and
	 * root. After 20 ticks a third Z soaks again, and recalling the stand must clear both soak and
	 * slow within 3 ticks.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_november_rain_soak", method_35932 = 400)
	public void novemberRainSoakAndHeavyRain(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 15);
		var d = StandGameTests.dummy(h, 1.5, 3.5);
		StandRuntime rt = StandGameTests.give(p, "november_rain");
		// Values measured in one step are read in a later lambda, so they live in one-element
		// arrays. Lambdas may only capture effectively final locals, but the array's contents can
		// still change.
		final float[] hp = new float[1];
		// Clearing here means the final noErrors only sees errors raised while this scenario runs.
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(10)
				.method_36085(() -> { StandGameTests.refill(rt); freshHp(d); });
		seq = tap(seq, p, Key.SIGNATURE, 1);
		// The first check waits until soak reaches 2. Soak is read a second time only to put the
		// current value in the failure message.
		seq = seq.method_36079(() -> h.method_46226(NovemberRain.soak(rt, d) >= 2, "the downpour never soaked the dummy (" + NovemberRain.soak(rt, d) + ")"))
				.method_36085(() -> h.method_46226(hasMod(d, "november_rain_soak"), "a soaked dummy carries no slow"));
		// Z again stops the rain; the soak stays
		seq = tap(seq, p, Key.SIGNATURE, 1);
		seq = seq.method_36077(1, () -> {
				h.method_46226(!NovemberRain.raining(rt), "Z while raining did not stop the rain");
				h.method_46226(NovemberRain.soak(rt, d) >= 2, "stopping the rain dried the dummy at once");
				// The health baseline for Heavy Rain is taken one tick after the rain stops.
				// Resource is set to resourceMax so the R press is not refused for lack of
				// resource after the downpour.
				hp[0] = d.method_6032(); rt.resource = rt.kit.resourceMax; });
		// Heavy Rain on a soaked dummy: uses the soak up and roots
		seq = tap(seq, p, Key.SPECIAL_1, 1);
		seq = seq.method_36079(() -> h.method_46226(hp[0] - d.method_6032() >= 1f, "Heavy Rain never landed on the soaked dummy"))
				.method_36085(() -> {
				StandGameTests.report(String.format("BEHAV november_rain heavy rain dealt=%.2f", hp[0] - d.method_6032()));
				h.method_46226(NovemberRain.soak(rt, d) == 0, "Heavy Rain did not use the soak up");
				// The root check accepts a rootUntil up to 14 ticks in the past, so a root that
				// has already run out by the time this step runs still passes. Example: with now
				// at 200, rootUntil must be above 186.
				h.method_46226(Status.of(d).rootUntil > rt.now() - 14, "Heavy Rain did not root the dummy"); })
				// soak it again, then recall the stand
				.method_36077(20, () -> { StandGameTests.refill(rt); freshHp(d); });
		seq = tap(seq, p, Key.SIGNATURE, 1);
		// Only one point of soak is required here, not two, before the stand is recalled.
		seq = seq.method_36079(() -> h.method_46226(NovemberRain.soak(rt, d) >= 1, "the second downpour never soaked the dummy"))
				.method_36085(() -> StandManager.desummon(rt))
				.method_36077(3, () -> {
				// Three ticks after desummon, the soak value and the slow modifier are both
				// checked, so each must be cleared by the recall itself.
				h.method_46226(NovemberRain.soak(rt, d) == 0, "the soak outlived the recalled stand");
				h.method_46226(!hasMod(d, "november_rain_soak"), "the soak's slow outlived the recalled stand");
				StandGameTests.noErrors(h, "november_rain behaviour"); });
		seq.method_36075();
	}

	/**
	 * Smooth Operators: Send Operators must attach the operators to a dummy 2.3 ahead. R must then
	 * read "Slide", and Slide must carry the dummy at least a block in the aimed direction.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_smooth_operators_slide", method_35932 = 300)
	public void smoothOperatorsSlide(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 15);
		var d = StandGameTests.dummy(h, 1.5, 3.8);
		StandRuntime rt = StandGameTests.give(p, "smooth_operators");
		final class_243[] at = new class_243[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(10)
				.method_36085(() -> { StandGameTests.refill(rt); freshHp(d); });
		seq = tap(seq, p, Key.SIGNATURE, 1);
		seq = seq.method_36079(() -> h.method_46226(SmoothOperators.operatorsOn(rt, d), "Send Operators never put the operators on the dummy"))
				.method_36079(() -> h.method_46226(!rt.busy(), "still in Send Operators"))
				.method_36085(() -> {
				h.method_46226("Slide".equals(label(rt, Slot.SPECIAL_1)), "R reads '" + label(rt, Slot.SPECIAL_1) + "'");
				// The dummy's position is captured once the operators are on and the user is free.
				// The distance check after Slide measures only the slide's own movement.
				at[0] = d.method_19538(); });
		seq = tap(seq, p, Key.SPECIAL_1, 1);
		// method_1022 gives the straight-line distance between the current position and the
		// snapshot, so movement in any direction counts here. The direction itself is checked
		// separately.
		seq = seq.method_36079(() -> h.method_46226(d.method_19538().method_1022(at[0]) >= 1.0, "Slide never moved the dummy"))
				.method_36085(() -> {
				StandGameTests.report(String.format("BEHAV smooth_operators slid %.2f blocks", d.method_19538().method_1022(at[0])));
				// the aim is +Z: the dummy must end up further along it
				h.method_46226(d.method_23321() > at[0].field_1350, "the dummy was slid the wrong way (toward the aim is +Z)");
				StandGameTests.noErrors(h, "smooth_operators behaviour"); });
		seq.method_36075();
	}

	/**
	 * The Hustle: Muscle Grip must catch and root a dummy 2.1 ahead. Vibration on the held dummy
	 * must then set it convulsing, deal at least 1 and add the convulse slow.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_the_hustle_grip", method_35932 = 300)
	public void theHustleGripAndVibrate(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
		var d = StandGameTests.dummy(h, 1.5, 3.6);
		StandRuntime rt = StandGameTests.give(p, "the_hustle");
		final float[] hp = new float[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(10)
				.method_36085(() -> { StandGameTests.refill(rt); freshHp(d); });
		seq = tap(seq, p, Key.SIGNATURE, 1);
		seq = seq.method_36079(() -> h.method_46226(TheHustle.gripping(rt, d), "Muscle Grip never caught the dummy"))
				.method_36085(() -> {
				// rootUntil is compared with now rather than with a past tick, so the root must
				// still be running when the grip is first seen.
				h.method_46226(Status.of(d).rootUntil > rt.now(), "the gripped dummy is not rooted");
				// The baseline is taken after the grip lands, so any damage the grip itself deals
				// is excluded from the Vibration figure.
				hp[0] = d.method_6032(); })
				.method_36079(() -> h.method_46226(!rt.busy(), "still in Muscle Grip"));
		// Vibration shakes what is held
		seq = tap(seq, p, Key.SPECIAL_1, 1);
		seq = seq.method_36079(() -> h.method_46226(TheHustle.convulsing(rt, d), "Vibration never set the dummy convulsing"))
				.method_36085(() -> {
				StandGameTests.report(String.format("BEHAV the_hustle vibration dealt=%.2f", hp[0] - d.method_6032()));
				h.method_46226(hp[0] - d.method_6032() >= 1f, "Vibration dealt too little (" + (hp[0] - d.method_6032()) + ")");
				h.method_46226(hasMod(d, "the_hustle_convulse"), "a convulsing dummy carries no slow");
				StandGameTests.noErrors(h, "the_hustle behaviour"); });
		seq.method_36075();
	}

	/**
	 * The Mattekudasai: the R label follows the distance to the dummy. With the dummy 2.5 ahead it
	 * must read "Become: Scanner", and scanning must make the dummy carry the
	 * class_1294.field_5912 effect. After the dummy is moved to test-space (6.5, 1, 7.5), about
	 * 7.8 blocks off, the label must read "Become: Gun", and the gun must deal at least 1.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_the_mattekudasai_wish", method_35932 = 300)
	public void theMattekudasaiFormFollowsTheFight(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 5);
		var d = StandGameTests.dummy(h, 1.5, 4.0);
		StandRuntime rt = StandGameTests.give(p, "the_mattekudasai");
		final float[] hp = new float[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(10)
				.method_36085(() -> { StandGameTests.refill(rt); freshHp(d); })
				.method_36079(() -> h.method_46226("Become: Scanner".equals(label(rt, Slot.SPECIAL_1)),
						"R reads '" + label(rt, Slot.SPECIAL_1) + "' with the dummy close"));
		seq = tap(seq, p, Key.SPECIAL_1, 1);
		seq = seq.method_36079(() -> h.method_46226(TheMattekudasai.scanned(rt, d), "the scanner never scanned the dummy"))
				.method_36085(() -> h.method_46226(d.method_6059(class_1294.field_5912), "the scanned dummy doesn't glow"))
				.method_36079(() -> h.method_46226(!rt.busy(), "still scanning"))
				.method_36085(() -> {
				// Moving the dummy, refilling and resetting health are done in one step, so the
				// label check that follows sees the far dummy with a fresh baseline.
				moveTo(d, h.method_35978(new class_243(6.5, 1, 7.5))); StandGameTests.refill(rt); hp[0] = freshHp(d); })
				.method_36079(() -> h.method_46226("Become: Gun".equals(label(rt, Slot.SPECIAL_1)),
				"R reads '" + label(rt, Slot.SPECIAL_1) + "' with the dummy far"));
		seq = tap(seq, p, Key.SPECIAL_1, 1);
		seq = seq.method_36079(() -> h.method_46226(hp[0] - d.method_6032() >= 1f, "the gun's rounds never landed"))
				.method_36085(() -> {
				StandGameTests.report(String.format("BEHAV the_mattekudasai gun dealt=%.2f", hp[0] - d.method_6032()));
				StandGameTests.noErrors(h, "the_mattekudasai behaviour"); });
		seq.method_36075();
	}

	/**
	 * Big Mouth Strikes Again: Z must camouflage the user and give the player the
	 * class_1294.field_5905 effect. While camouflaged, Z must read "Step Out". The first jab must
	 * deal at least 2.2 and end the camouflage. After 30 ticks, R must pin and root the dummy in
	 * front.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_big_mouth_strikes_again_ambush", method_35932 = 300)
	public void bigMouthCamouflageAmbushAndPin(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
		var d = StandGameTests.dummy(h, 1.5, 3.8);
		StandRuntime rt = StandGameTests.give(p, "big_mouth_strikes_again");
		final float[] hp = new float[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(10)
				.method_36085(() -> { StandGameTests.refill(rt); hp[0] = freshHp(d); });
		seq = tap(seq, p, Key.SIGNATURE, 1);
		seq = seq.method_36079(() -> h.method_46226(BigMouthStrikesAgain.camouflaged(rt) && p.method_6059(class_1294.field_5905),
						"Camouflage did not hide the user"))
				.method_36085(() -> h.method_46226("Step Out".equals(label(rt, Slot.SIGNATURE)), "Z in camouflage reads '" + label(rt, Slot.SIGNATURE) + "'"));
		// the first jab out of hiding is an ambush
		seq = tap(seq, p, Key.JAB, 2);
		seq = seq.method_36079(() -> h.method_46226(hp[0] - d.method_6032() >= 2.2f, "the first blow out of hiding was no ambush (" + (hp[0] - d.method_6032()) + ")"))
				.method_36085(() -> {
				StandGameTests.report(String.format("BEHAV big_mouth ambush jab dealt=%.2f", hp[0] - d.method_6032()));
				h.method_46226(!BigMouthStrikesAgain.camouflaged(rt), "attacking did not end the camouflage"); })
				// Pin Down roots in front
				.method_36077(30, () -> { StandGameTests.refill(rt); freshHp(d); });
		seq = tap(seq, p, Key.SPECIAL_1, 1);
		seq = seq.method_36079(() -> h.method_46226(BigMouthStrikesAgain.pinned(rt, d), "Pin Down never pinned the dummy"))
				.method_36085(() -> {
				h.method_46226(Status.of(d).rootUntil > rt.now(), "the pinned dummy is not rooted");
				StandGameTests.noErrors(h, "big_mouth behaviour"); });
		seq.method_36075();
	}

	/**
	 * Cat Size: a wire sent at a dummy 4.5 ahead must tie it with a slow. Reel In must then bring
	 * it at least a block closer. After that, the dummy is lifted, and a second wire must finish
	 * its run without tying it.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_cat_size_wire", method_35932 = 400)
	public void catSizeWireTiesAndCanBeJumped(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 0);
		var d = StandGameTests.dummy(h, 1.5, 6.0);
		StandRuntime rt = StandGameTests.give(p, "cat_size");
		final double[] dist = new double[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(10)
				.method_36085(() -> { StandGameTests.refill(rt); freshHp(d); });
		seq = tap(seq, p, Key.SIGNATURE, 1);
		seq = seq.method_36079(() -> h.method_46226(CatSize.tied(rt, d), "the wire never tied the dummy"))
				.method_36085(() -> {
				h.method_46226(hasMod(d, "cat_size_tied"), "a tied dummy carries no slow");
				// method_5739 gives the distance from the dummy to the user. The reel check
				// compares against this value minus 1.0. Example: a tie at 4.5 must end at 3.5 or
				// nearer.
				dist[0] = d.method_5739(p); })
				.method_36079(() -> h.method_46226(!rt.busy(), "still sending the wire"));
		// Reel In pulls the tied toward the user
		seq = tap(seq, p, Key.SPECIAL_2, 1);
		seq = seq.method_36079(() -> h.method_46226(d.method_5739(p) <= dist[0] - 1.0, "Reel In never pulled the dummy in"))
				.method_36085(() -> {
				StandGameTests.report(String.format("BEHAV cat_size reeled %.2f -> %.2f", dist[0], d.method_5739(p)));
				// lift the dummy 1.2 blocks above the floor for the next wire
				StandGameTests.refill(rt); freshHp(d);
				// method_5875(true) is called on the dummy before it is moved to test-space height
				// 2.3, so it sits above the floor when the second wire runs.
				d.method_5875(true); moveTo(d, h.method_35978(new class_243(1.5, 2.3, 6))); });
		seq = tap(seq, p, Key.SIGNATURE, 1);
		// The check waits for no wires out and the runtime not busy together. The not-tied
		// assertion therefore runs only after the wire has finished, and cannot pass early while
		// the wire is still travelling.
		seq = seq.method_36079(() -> h.method_46226(CatSize.wiresOut(rt) == 0 && !rt.busy(), "the wire never finished its run"))
				.method_36085(() -> {
				h.method_46226(!CatSize.tied(rt, d), "a wire along the floor tied a dummy 1.2 blocks up");
				StandGameTests.noErrors(h, "cat_size behaviour"); });
		seq.method_36075();
	}

	/**
	 * Bags Groove: Z sets one trap, and a dummy standing off to the side must stay uninfected.
	 * Once the dummy is moved onto the trap, it must reach stage 1 and take at least 0.8. Worsen
	 * then takes it to stage 2 for at least 0.8 more. Recalling the stand must drop the stage to 0
	 * within 3 ticks.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_bags_groove_trap", method_35932 = 400)
	public void bagsGrooveTrapInfects(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 15);
		var d = StandGameTests.dummy(h, 5.5, 3.5);
		StandRuntime rt = StandGameTests.give(p, "bags_groove");
		final float[] hp = new float[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(10)
				.method_36085(() -> { StandGameTests.refill(rt); freshHp(d); });
		seq = tap(seq, p, Key.SIGNATURE, 1);
		// This waits until exactly one trap exists. A second trap from the same press would fail
		// the check.
		seq = seq.method_36079(() -> h.method_46226(BagsGroove.traps(rt) == 1, "no trap was set"))
				// not stepped on: the trap waits
				.method_36077(4, () -> h.method_46226(BagsGroove.stage(rt, d) == 0, "the dummy was infected before it touched anything"))
				.method_36077(16, () -> {
				// step where the trap was set
				class_243 t = BagsGroove.trapAt(rt); hp[0] = d.method_6032();
				// The dummy is put 0.4 to the side of the trap's point, not on it exactly. The
				// trap's trigger must therefore reach past its centre.
				moveTo(d, new class_243(t.field_1352 + 0.4, t.field_1351, t.field_1350)); })
				.method_36079(() -> h.method_46226(BagsGroove.stage(rt, d) == 1, "stepping on the trap did not infect the dummy"))
				.method_36085(() -> {
				StandGameTests.report(String.format("BEHAV bags_groove trap bite dealt=%.2f", hp[0] - d.method_6032()));
				h.method_46226(hp[0] - d.method_6032() >= 0.8f, "the stand didn't bite its way in off the trap (" + (hp[0] - d.method_6032()) + ")");
				// The trap bite is measured first. The baseline is then moved to the current
				// health, so the Worsen figure counts only Worsen's own damage.
				hp[0] = d.method_6032(); rt.resource = rt.kit.resourceMax; });
		// Worsen: stage 2 to the head
		seq = tap(seq, p, Key.SPECIAL_2, 1);
		seq = seq.method_36079(() -> h.method_46226(BagsGroove.stage(rt, d) == 2, "Worsen did not take it to the head"))
				.method_36085(() -> {
				StandGameTests.report(String.format("BEHAV bags_groove worsen dealt=%.2f", hp[0] - d.method_6032()));
				h.method_46226(hp[0] - d.method_6032() >= 0.8f, "Worsen dealt too little");
				StandManager.desummon(rt); })
				.method_36077(3, () -> {
				h.method_46226(BagsGroove.stage(rt, d) == 0, "the infection outlived the recalled stand");
				StandGameTests.noErrors(h, "bags_groove behaviour"); });
		seq.method_36075();
	}

	/**
	 * Glory Days: Z must leave one crawling bullet. Ten ticks later that bullet must still be
	 * waiting, and the dummy 4 ahead must be unhurt. R must then release it for at least 1 damage,
	 * leaving no bullet crawling.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_glory_days_release", method_35932 = 300)
	public void gloryDaysCrawlThenRelease(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
		var d = StandGameTests.dummy(h, 1.5, 5.5);
		StandRuntime rt = StandGameTests.give(p, "glory_days");
		final float[] hp = new float[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(10)
				.method_36085(() -> { StandGameTests.refill(rt); hp[0] = freshHp(d); });
		seq = tap(seq, p, Key.SIGNATURE, 1);
		seq = seq.method_36079(() -> h.method_46226(GloryDays.crawling(rt) == 1, "no bullet is crawling"))
				.method_36077(10, () -> {
				// the bullet waits on its line instead of reaching the dummy
				h.method_46226(GloryDays.crawling(rt) == 1, "the crawling bullet didn't wait on its line");
				// The 0.01 margin lets tiny float differences pass as no damage at all.
				h.method_46226(d.method_6032() >= hp[0] - 0.01f, "the crawling bullet reached the dummy on its own"); });
		seq = tap(seq, p, Key.SPECIAL_1, 1);
		seq = seq.method_36079(() -> h.method_46226(hp[0] - d.method_6032() >= 1f, "the released bullet never hit the dummy"))
				.method_36085(() -> {
				StandGameTests.report(String.format("BEHAV glory_days release dealt=%.2f", hp[0] - d.method_6032()));
				h.method_46226(GloryDays.crawling(rt) == 0, "a bullet is still crawling after Glory Days");
				StandGameTests.noErrors(h, "glory_days behaviour"); });
		seq.method_36075();
	}

	/**
	 * Lyin' Eyes read: the user is 2.5 from a second player facing back and given Star Platinum. Z
	 * must read that player. Holding their heavy must make the wind-up show as telling. A jab
	 * landed while it is held must deal at least 1.8 and add at least 15 stress.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_lyin_eyes_read", method_35932 = 400)
	public void lyinEyesCallsTheWindUp(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 5);
		var q = StandGameTests.player(h, 1.5, 4.0, 180, 0);
		StandRuntime rt = StandGameTests.give(p, "lyin_eyes");
		StandRuntime qt = StandGameTests.give(q, "star_platinum");
		final float[] hp = new float[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(65)
				.method_36085(() -> { StandGameTests.refill(rt); StandGameTests.refill(qt); freshHp(q); });
		seq = tap(seq, p, Key.SIGNATURE, 1);
		// The read must be in place before the heavy is pressed, since the next step starts the
		// wind-up only after this check passes.
		seq = seq.method_36079(() -> h.method_46226(LyinEyes.read(rt, q), "Yes or No never read the other player"))
				// the other winds up a heavy blow and holds it
				.method_36085(() -> StandGameTests.key(q, Key.HEAVY, true))
				.method_36079(() -> h.method_46226(LyinEyes.telling(rt, q), "the other player's wind-up was never called"))
				.method_36085(() -> {
				hp[0] = q.method_6032();
				StandGameTests.key(p, Key.JAB, true); })
				.method_36077(2, () -> StandGameTests.key(p, Key.JAB, false))
				.method_36079(() -> h.method_46226(hp[0] - q.method_6032() >= 1.8f, "the punish jab didn't carry the +1.5 (" + (hp[0] - q.method_6032()) + ")"))
				.method_36085(() -> {
				// The second player's heavy is released only after the jab's damage is checked, so
				// the wind-up is still held when the punish lands.
				StandGameTests.key(q, Key.HEAVY, false);
				StandGameTests.report(String.format("BEHAV lyin_eyes punish dealt=%.2f stress=%.0f", hp[0] - q.method_6032(), LyinEyes.stress(rt, q)));
				h.method_46226(LyinEyes.stress(rt, q) >= 15f, "the punish added no stress");
				StandGameTests.noErrors(h, "lyin_eyes behaviour"); });
		seq.method_36075();
	}

	/**
	 * Two Hundred Balloons pop: Balloon Hand must give a dummy 1.9 ahead at least two swells.
	 * Holding the heavy for 18 ticks must pop all of them, and the hit must deal at least 3.6.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_two_hundred_balloons_pop", method_35932 = 300)
	public void balloonsInflateThenPop(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
		var d = StandGameTests.dummy(h, 1.5, 3.4);
		StandRuntime rt = StandGameTests.give(p, "two_hundred_balloons");
		final float[] hp = new float[1];
		final int[] swells = new int[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(10)
				.method_36085(() -> { StandGameTests.refill(rt); freshHp(d); });
		seq = tap(seq, p, Key.SIGNATURE, 1);
		seq = seq.method_36079(() -> h.method_46226(TwoHundredBalloons.swell(rt, d) >= 2, "Balloon Hand never inflated the dummy"))
				.method_36079(() -> h.method_46226(!rt.busy(), "still in Balloon Hand"))
				.method_36085(() -> { swells[0] = TwoHundredBalloons.swell(rt, d); hp[0] = freshHp(d); });
		// hold the heavy to pop the swells
		seq = hold(seq, p, Key.HEAVY, 1, 18);
		seq = seq.method_36079(() -> h.method_46226(TwoHundredBalloons.swell(rt, d) == 0, "Pop never popped the swells"))
				.method_36077(2, () -> {
				// Damage is read 2 ticks after the swells reach 0, so it includes any damage
				// applied in the ticks right after the pop.
				float dealt = hp[0] - d.method_6032();
				StandGameTests.report(String.format("BEHAV two_hundred_balloons pop on %d swells dealt=%.2f", swells[0], dealt));
				h.method_46226(dealt >= 3.6f, "the pop added nothing over a plain palm (" + dealt + ")");
				StandGameTests.noErrors(h, "two_hundred_balloons behaviour"); });
		seq.method_36075();
	}

	/**
	 * West End Girl: Z must open one gap. Twelve ticks later, an armed gap must sit within 0.5 of
	 * gapAt, and the dummy, placed away from it, must be unhurt. Once the dummy is moved a block
	 * from the gap, it must take at least 1, the gap must be used up, and the ankle slow must be
	 * applied.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_west_end_girl_gap", method_35932 = 400)
	public void westEndGirlGapGrabs(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 15);
		var d = StandGameTests.dummy(h, 6.0, 2.0);
		StandRuntime rt = StandGameTests.give(p, "west_end_girl");
		final float[] hp = new float[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(10)
				.method_36085(() -> { StandGameTests.refill(rt); hp[0] = freshHp(d); });
		seq = tap(seq, p, Key.SIGNATURE, 1);
		seq = seq.method_36079(() -> h.method_46226(WestEndGirl.gaps(rt) == 1, "the stand never reached a gap"))
				.method_36077(12, () -> {
				class_243 g = WestEndGirl.gapAt(rt);
				h.method_46226(WestEndGirl.armedGapNear(rt, g, 0.5), "the gap never armed");
				// a dummy off the gap is safe
				h.method_46226(d.method_6032() >= hp[0] - 0.01f, "the gap grabbed a dummy far away");
				// The dummy is moved one block along the first coordinate from the gap's returned
				// position. That tests a reach of about a block around the gap.
				moveTo(d, new class_243(g.field_1352 + 1.0, g.field_1351, g.field_1350)); })
				.method_36079(() -> h.method_46226(hp[0] - d.method_6032() >= 1f, "the hands never came out of the gap"))
				.method_36085(() -> {
				StandGameTests.report(String.format("BEHAV west_end_girl gap grab dealt=%.2f", hp[0] - d.method_6032()));
				h.method_46226(WestEndGirl.gaps(rt) == 0, "the gap wasn't used up");
				h.method_46226(hasMod(d, "west_end_girl_ankle"), "the crushed ankle isn't slowed");
				StandGameTests.noErrors(h, "west_end_girl behaviour"); });
		seq.method_36075();
	}

	/**
	 * Point Blank Seal voice: the sticker must seal a dummy 3 ahead. With the dummy turned to 180,
	 * the voice must appear and, for 20 ticks, cause no damage. Turning the dummy back to 0 must
	 * then bring a cut of at least 2 and remove the voice.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_point_blank_seal_voice", method_35932 = 400)
	public void pointBlankSealVoiceCutsWhoLooksBack(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 8);
		var d = StandGameTests.dummy(h, 1.5, 4.5);
		// method_5977(true) is set on the dummy before the stand is given, and stays set for the
		// whole scenario.
		d.method_5977(true);
		StandRuntime rt = StandGameTests.give(p, "point_blank_seal");
		final float[] hp = new float[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(10)
				.method_36085(() -> { StandGameTests.refill(rt); freshHp(d); });
		seq = tap(seq, p, Key.SIGNATURE, 1);
		seq = seq.method_36079(() -> h.method_46226(PointBlankSeal.sealed(rt, d), "the sticker never sealed the dummy"))
				.method_36079(() -> h.method_46226(!rt.busy(), "still throwing"))
				// turn the dummy away before the voice calls from behind
				.method_36085(() -> {
				hp[0] = freshHp(d); rt.resource = rt.kit.resourceMax;
				// All three of the dummy's angle setters get the same 180. The look-back step sets
				// the same three to 0.
				d.method_36456(180); d.method_5847(180); d.method_5636(180); });
		seq = tap(seq, p, Key.SPECIAL_1, 1);
		seq = seq.method_36079(() -> h.method_46226(PointBlankSeal.voiceOn(rt, d) != null, "no voice called from behind the dummy"))
				.method_36077(20, () -> {
				h.method_46226(d.method_6032() >= hp[0] - 0.01f, "the voice cut a dummy that never looked back");
				// now it looks back
				d.method_36456(0); d.method_5847(0); d.method_5636(0); })
				.method_36079(() -> h.method_46226(hp[0] - d.method_6032() >= 2f, "looking back never got the dummy cut"))
				.method_36085(() -> {
				StandGameTests.report(String.format("BEHAV point_blank_seal look-back cut dealt=%.2f", hp[0] - d.method_6032()));
				h.method_46226(PointBlankSeal.voiceOn(rt, d) == null, "the voice stayed after it cut");
				StandGameTests.noErrors(h, "point_blank_seal behaviour"); });
		seq.method_36075();
	}

	/**
	 * Bags Groove drowning: Contact Spread must infect a second player at stage 1, and over 30
	 * ticks it must take at least 1.5 stamina from full. Worsen must take it to stage 2. A second
	 * Worsen, with cooldowns cleared, must deal at least 1.7 as a burst.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_bags_groove_drown", method_35932 = 500)
	public void bagsGrooveDrownsAndBursts(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 5);
		var q = StandGameTests.player(h, 1.5, 3.8, 180, 0);
		StandRuntime rt = StandGameTests.give(p, "bags_groove");
		StandRuntime qt = StandGameTests.give(q, "star_platinum");
		// Slot 0 starts as the health before Worsen and is turned into Worsen's damage by
		// subtraction. Example: 20 before and 18.5 after leaves 1.5. Slot 1 is the baseline for
		// the burst.
		final float[] hp = new float[2];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(65)
				.method_36085(() -> { StandGameTests.refill(rt); StandGameTests.refill(qt); freshHp(q); });
		seq = tap(seq, p, Key.SPECIAL_1, 1);
		seq = seq.method_36079(() -> h.method_46226(BagsGroove.stage(rt, q) == 1, "Contact Spread never infected the other player"))
				.method_36085(() -> qt.stamina = qt.maxStamina())
				.method_36077(30, () -> {
				StandGameTests.report(String.format("BEHAV bags_groove drowning stamina %.1f / %.1f", qt.stamina, qt.maxStamina()));
				h.method_46226(qt.stamina <= qt.maxStamina() - 1.5f, "a drowning lung took no stamina (" + qt.stamina + ")");
				// Clearing every slot's cooldown, the recovery tick and the resource lets the next
				// Worsen start straight away. The health baseline is then taken in the same step.
				Arrays.fill(rt.cooldownUntil, 0); rt.recoveryUntil = 0; rt.resource = rt.kit.resourceMax;
				hp[0] = q.method_6032(); });
		seq = tap(seq, p, Key.SPECIAL_2, 1);
		seq = seq.method_36079(() -> h.method_46226(BagsGroove.stage(rt, q) == 2, "Worsen did not take it to the head"))
				.method_36079(() -> h.method_46226(!rt.busy(), "still in Worsen"))
				.method_36085(() -> {
				hp[0] -= q.method_6032();
				Arrays.fill(rt.cooldownUntil, 0); rt.resource = rt.kit.resourceMax;
				hp[1] = q.method_6032(); });
		seq = tap(seq, p, Key.SPECIAL_2, 1);
		seq = seq.method_36079(() -> h.method_46226(hp[1] - q.method_6032() >= 1.7f, "a second Worsen didn't burst a vessel (" + (hp[1] - q.method_6032()) + ")"))
				.method_36085(() -> {
				StandGameTests.report(String.format("BEHAV bags_groove worsen=%.2f burst=%.2f", hp[0], hp[1] - q.method_6032()));
				StandGameTests.noErrors(h, "bags_groove drown"); });
		seq.method_36075();
	}

	/**
	 * The Hustle Blade Catch: the user guards, and the second player jabs into it. The catch must
	 * grip and convulse them, and must leave their JAB slot on cooldown. Later, Muscle Grip must
	 * still catch them while they guard, and Vibration through that guard must deal at least 1.5.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_the_hustle_catch", method_35932 = 500)
	public void theHustleCatchesTheArm(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 5);
		var q = StandGameTests.player(h, 1.5, 3.8, 180, 5);
		StandRuntime rt = StandGameTests.give(p, "the_hustle");
		StandRuntime qt = StandGameTests.give(q, "star_platinum");
		final float[] hp = new float[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(65)
				.method_36085(() -> { StandGameTests.refill(rt); StandGameTests.refill(qt); freshHp(q); freshHp(p); });
		// the catch
		seq = tap(seq, p, Key.GUARD, 1);
		// tap releases the user's guard 2 ticks after the press, and the jab is pressed 1 tick
		// later. The jab therefore starts 3 ticks after the guard does.
		seq = tap(seq, q, Key.JAB, 1);
		seq = seq.method_36079(() -> h.method_46226(TheHustle.gripping(rt, q), "Blade Catch never caught the striking arm"))
				.method_36085(() -> {
				h.method_46226(TheHustle.convulsing(rt, q), "the caught arm isn't convulsing");
				h.method_46226(qt.cooldownLeft(Slot.JAB) > 0, "the caught arm's punches aren't sealed");
				StandGameTests.report(String.format("BEHAV the_hustle blade catch: p took %.2f, q took %.2f",
						p.method_6063() - p.method_6032(), q.method_6063() - q.method_6032())); })
				.method_36079(() -> h.method_46226(!rt.busy(), "still in Blade Catch"))
				// Muscle Grip on a guarding player
				.method_36077(20, () -> { StandGameTests.refill(rt); StandGameTests.key(q, Key.GUARD, true); })
				.method_36076(16);
		seq = tap(seq, p, Key.SIGNATURE, 1);
		seq = seq.method_36079(() -> h.method_46226(TheHustle.gripping(rt, q), "Muscle Grip didn't catch a guarding player"))
				.method_36079(() -> h.method_46226(!rt.busy(), "still in Muscle Grip"))
				.method_36085(() -> hp[0] = q.method_6032());
		// Vibration must hurt through the guard
		seq = tap(seq, p, Key.SPECIAL_1, 1);
		seq = seq.method_36079(() -> h.method_46226(TheHustle.convulsing(rt, q) && hp[0] - q.method_6032() >= 1.5f,
						"Vibration through the grip was stopped by the guard (" + (hp[0] - q.method_6032()) + ")"))
				.method_36085(() -> {
				StandGameTests.key(q, Key.GUARD, false);
				StandGameTests.report(String.format("BEHAV the_hustle vibration through guard dealt=%.2f", hp[0] - q.method_6032()));
				StandGameTests.noErrors(h, "the_hustle catch"); });
		seq.method_36075();
	}

	/**
	 * Balloon Skin: the user raises Balloon Skin, and the fist of the second player that jabs it 2
	 * ticks later must gain at least two swells. A jab from the user 15 ticks later must add a
	 * third swell and bring the float slow.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_two_hundred_balloons_skin", method_35932 = 400)
	public void balloonSkinSwellsTheFist(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 5);
		var q = StandGameTests.player(h, 1.5, 3.8, 180, 5);
		StandRuntime rt = StandGameTests.give(p, "two_hundred_balloons");
		StandRuntime qt = StandGameTests.give(q, "star_platinum");
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(65)
				.method_36085(() -> { StandGameTests.refill(rt); StandGameTests.refill(qt); freshHp(q); });
		seq = tap(seq, p, Key.SPECIAL_1, 1);
		seq = tap(seq, q, Key.JAB, 2);
		seq = seq.method_36079(() -> h.method_46226(TwoHundredBalloons.swell(rt, q) >= 2, "the fist that struck Balloon Skin didn't swell"))
				.method_36085(() -> StandGameTests.report("BEHAV two_hundred_balloons skin swells=" + TwoHundredBalloons.swell(rt, q)))
				.method_36079(() -> h.method_46226(!rt.busy(), "still in Balloon Skin"));
		// The touch comes 15 ticks after Balloon Skin has ended. The swell it adds comes from a
		// plain jab, not from the skin.
		seq = tap(seq, p, Key.JAB, 15);
		seq = seq.method_36079(() -> h.method_46226(TwoHundredBalloons.swell(rt, q) >= 3, "a touch didn't add a swell"))
				.method_36085(() -> {
				h.method_46226(hasMod(q, "two_hundred_balloons_float"), "floating (3 swells) carries no slow");
				StandGameTests.noErrors(h, "two_hundred_balloons skin"); });
		seq.method_36075();
	}

	/**
	 * The Mattekudasai rope: a second player 5.5 ahead with Emperor shoots the user. Six ticks
	 * later, R must read "Become: Wire Rope". Once the user is no longer locked, the rope must
	 * catch and root the shooter and haul them at least 1.2 closer.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_the_mattekudasai_rope", method_35932 = 400)
	public void mattekudasaiRopeHaulsIn(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 0);
		var q = StandGameTests.player(h, 1.5, 7.0, 180, 0); // the one who shoots
		StandRuntime rt = StandGameTests.give(p, "the_mattekudasai");
		StandRuntime qt = StandGameTests.give(q, "emperor");
		final double[] dist = new double[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(65)
				.method_36085(() -> { StandGameTests.refill(rt); StandGameTests.refill(qt); freshHp(p); });
		seq = tap(seq, q, Key.JAB, 1);
		seq = seq.method_36079(() -> h.method_46226(p.method_6032() < p.method_6063(), "the other player's shot never landed"))
				.method_36077(6, () -> {
				h.method_46226("Become: Wire Rope".equals(label(rt, Slot.SPECIAL_1)),
						"R reads '" + label(rt, Slot.SPECIAL_1) + "' just after being shot (" + TheMattekudasai.wishWhy(rt) + ")");
				// The distance is captured once the label shows, before the user acts. The haul
				// check compares against this minus 1.2.
				dist[0] = q.method_5739(p); })
				.method_36079(() -> h.method_46226(!Status.of(p).locked(rt.now()), "the user is still stunned"));
		seq = tap(seq, p, Key.SPECIAL_1, 1);
		seq = seq.method_36079(() -> h.method_46226(TheMattekudasai.roped(rt, q), "the wire rope never roped the other player"))
				.method_36085(() -> h.method_46226(Status.of(q).rootUntil > rt.now(), "the rope didn't snap tight (no root)"))
				.method_36079(() -> h.method_46226(q.method_5739(p) <= dist[0] - 1.2, "the rope never hauled them in"))
				.method_36085(() -> {
				StandGameTests.report(String.format("BEHAV the_mattekudasai rope hauled %.2f -> %.2f", dist[0], q.method_5739(p)));
				StandGameTests.noErrors(h, "the_mattekudasai rope"); });
		seq.method_36075();
	}

	/**
	 * Lyin' Eyes Pile-Up: Pressure must bring stress to at least 25, and a jab to at least 35.
	 * Pile-Up must then deal at least 0.85 × (1 + stress/25) and leave stress at 30.5 or less.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_lyin_eyes_pileup", method_35932 = 400)
	public void lyinEyesPileUpCashesStress(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
		var d = StandGameTests.dummy(h, 1.5, 3.6);
		StandRuntime rt = StandGameTests.give(p, "lyin_eyes");
		final float[] hp = new float[1], st = new float[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(10)
				.method_36085(() -> { StandGameTests.refill(rt); freshHp(d); });
		seq = tap(seq, p, Key.SPECIAL_2, 1);
		seq = seq.method_36079(() -> h.method_46226(LyinEyes.stress(rt, d) >= 25f, "Pressure added no stress"))
				.method_36079(() -> h.method_46226(!rt.busy(), "still in Pressure"));
		seq = tap(seq, p, Key.JAB, 1);
		seq = seq.method_36079(() -> h.method_46226(LyinEyes.stress(rt, d) >= 35f, "the jab added no stress"))
				.method_36079(() -> h.method_46226(!rt.busy(), "still jabbing"))
				.method_36085(() -> {
				Arrays.fill(rt.cooldownUntil, 0); rt.resource = rt.kit.resourceMax;
				// The stress at the moment before Pile-Up is stored together with the health
				// baseline. The damage threshold is computed from this stored value, not from the
				// stress left afterwards.
				hp[0] = d.method_6032(); st[0] = LyinEyes.stress(rt, d); });
		// Pile-Up spends the stress
		seq = tap(seq, p, Key.SPECIAL_1, 1);
		// Example: at 35 stress the threshold is 0.85 × (1 + 1.4) = 2.04.
		seq = seq.method_36079(() -> h.method_46226(hp[0] - d.method_6032() >= 0.85f * (1f + st[0] / 25f),
						"Pile-Up didn't grow with the stress (" + (hp[0] - d.method_6032()) + " at stress " + st[0] + ")"))
				.method_36085(() -> {
				StandGameTests.report(String.format("BEHAV lyin_eyes pile-up at stress %.0f dealt=%.2f, stress after %.0f", st[0], hp[0] - d.method_6032(), LyinEyes.stress(rt, d)));
				h.method_46226(LyinEyes.stress(rt, d) <= 30.5f, "Pile-Up didn't spend the stress");
				StandGameTests.noErrors(h, "lyin_eyes pile-up"); });
		seq.method_36075();
	}

	/**
	 * Glory Days Rear Guard: SPECIAL_2 must leave two guard bullets. For 10 ticks, with the dummy
	 * 8 blocks off, neither may fire nor hurt it. Once the dummy is placed 3 from the user, they
	 * must hit it for at least 1.2 and all be spent.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_glory_days_rear_guard", method_35932 = 300)
	public void gloryDaysRearGuardShootsWhoClosesIn(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 0);
		var d = StandGameTests.dummy(h, 1.5, 9.5);
		d.method_5977(true);
		StandRuntime rt = StandGameTests.give(p, "glory_days");
		final float[] hp = new float[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(10)
				.method_36085(() -> { StandGameTests.refill(rt); hp[0] = freshHp(d); });
		seq = tap(seq, p, Key.SPECIAL_2, 1);
		seq = seq.method_36079(() -> h.method_46226(GloryDays.rearGuard(rt) == 2, "Rear Guard left no bullets at the user's back"))
				// nobody near: the guard holds its fire
				.method_36077(10, () -> {
				h.method_46226(GloryDays.rearGuard(rt) == 2, "the guard bullets flew with nobody near");
				h.method_46226(d.method_6032() >= hp[0] - 0.01f, "the guard shot a dummy far away");
				// The dummy is moved in the same step as the hold-fire checks, so the no-fire
				// assertions cover exactly the span before it closes in.
				moveTo(d, h.method_35978(new class_243(1.5, 1, 4.5))); }) // close in
				.method_36079(() -> h.method_46226(hp[0] - d.method_6032() >= 1.2f, "the guard bullets never hit the one who closed in (" + (hp[0] - d.method_6032()) + ")"))
				.method_36085(() -> {
				StandGameTests.report(String.format("BEHAV glory_days rear guard dealt=%.2f", hp[0] - d.method_6032()));
				h.method_46226(GloryDays.rearGuard(rt) == 0, "guard bullets still waiting after they fired");
				StandGameTests.noErrors(h, "glory_days rear guard"); });
		seq.method_36075();
	}

	/**
	 * The Mattekudasai rope target: a bystander stands 2 ahead, and the shooter stands off to the
	 * side. The label must first read "Become: Scanner" with the bystander close. After the side
	 * shot, it must read "Become: Wire Rope". The rope must then catch the shooter and leave the
	 * bystander unroped.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_the_mattekudasai_rope_attacker", method_35932 = 400)
	public void mattekudasaiRopesTheOneWhoShot(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 0);
		var r = StandGameTests.player(h, 1.5, 3.5, 180, 0); // a bystander in front
		// The shooter is placed at (5.5, 6.5) with angle 141.3, not 180, so that it faces back
		// toward the user from the side.
		var q = StandGameTests.player(h, 5.5, 6.5, 141.3f, 0); // the one who shoots, off to the side
		StandRuntime rt = StandGameTests.give(p, "the_mattekudasai");
		StandRuntime qt = StandGameTests.give(q, "emperor");
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(65)
				.method_36085(() -> { StandGameTests.refill(rt); StandGameTests.refill(qt); freshHp(p); })
				.method_36079(() -> h.method_46226("Become: Scanner".equals(label(rt, Slot.SPECIAL_1)),
				"with a bystander close in front, R reads '" + label(rt, Slot.SPECIAL_1) + "'"));
		seq = tap(seq, q, Key.JAB, 1);
		seq = seq.method_36079(() -> h.method_46226(p.method_6032() < p.method_6063(), "the other player's shot never landed"))
				.method_36077(6, () -> h.method_46226("Become: Wire Rope".equals(label(rt, Slot.SPECIAL_1)),
				"R reads '" + label(rt, Slot.SPECIAL_1) + "' just after being shot from the side (" + TheMattekudasai.wishWhy(rt) + ")"))
				.method_36079(() -> h.method_46226(!Status.of(p).locked(rt.now()), "the user is still stunned"));
		seq = tap(seq, p, Key.SPECIAL_1, 1);
		seq = seq.method_36079(() -> h.method_46226(TheMattekudasai.roped(rt, q), "the wire rope didn't go to the one who shot"))
				.method_36085(() -> {
				// the rope goes to the shooter, not to the bystander in front
				h.method_46226(!TheMattekudasai.roped(rt, r), "the bystander was roped");
				StandGameTests.report("BEHAV the_mattekudasai roped the shooter past a bystander");
				StandGameTests.noErrors(h, "the_mattekudasai rope attacker"); });
		seq.method_36075();
	}

	// ---- ultimates landing on a held target ---------------------------------

	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_two_hundred_balloons_ult_held", method_35932 = 300)
	public void balloonsUltLandsOnAHeldTarget(class_4516 h) { ultOnHeld(h, "two_hundred_balloons", 4.5f); }

	/**
	 * Runs the shared held-target ultimate check for Smooth Operators, with a minimum of 4 damage.
	 * The balloon version above uses 4.5.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_smooth_operators_ult_held", method_35932 = 300)
	public void rearrangeLandsOnAHeldTarget(class_4516 h) { ultOnHeld(h, "smooth_operators", 4f); }

	/**
	 * Places a dummy 2.3 ahead of a user pitched at 10, gives the kit and presses the ultimate. It
	 * then requires at least atLeast damage to a dummy rooted for 40 ticks. The root is applied
	 * after freshHp because freshHp clears Status; in the other order, the root would be wiped.
	 */
	private static void ultOnHeld(class_4516 h, String kit, float atLeast) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
		var d = StandGameTests.dummy(h, 1.5, 3.8);
		d.method_5977(true);
		StandRuntime rt = StandGameTests.give(p, kit);
		final float[] hp = new float[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(10)
				.method_36085(() -> { StandGameTests.refill(rt); hp[0] = freshHp(d); Status.of(d).root(rt.now(), 40); });
		seq = tap(seq, p, Key.ULTIMATE, 1);
		seq = seq.method_36079(() -> h.method_46226(hp[0] - d.method_6032() >= atLeast,
						kit + "'s ultimate dealt only " + (hp[0] - d.method_6032()) + " to a held target"))
				.method_36085(() -> {
				StandGameTests.report(String.format("BEHAV %s ultimate on a held dummy dealt=%.2f", kit, hp[0] - d.method_6032()));
				StandGameTests.noErrors(h, kit + " ultimate on a held target"); });
		seq.method_36075();
	}

	// ---- direct blows between players under a state -------------------------

	private static float blow(class_1309 a, class_1309 t, float dmg, int flags) {
		// Records the target's health, applies one Combat.hit built from Hit.of(a, t,
		// dmg).flags(flags) with no key input, and returns the health lost. Across this file,
		// flags 1 is reported as a punch and flags 2 as a shot.
		float before = t.method_6032();
		Combat.hit(Hit.of(a, t, dmg).flags(flags));
		return before - t.method_6032();
	}

	/**
	 * Bags Groove breathless: a plain 4-damage blow from the second player must first do more than
	 * 3. That player is then infected while guarding. Thirty ticks later, their same blow must do
	 * at most 0.75 of the plain one and more than 0.5.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_bags_groove_breathless", method_35932 = 500)
	public void bagsGrooveBreathless(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 5);
		var q = StandGameTests.player(h, 1.5, 3.8, 180, 0);
		StandRuntime rt = StandGameTests.give(p, "bags_groove");
		StandRuntime qt = StandGameTests.give(q, "star_platinum");
		final float[] base = new float[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(65)
				.method_36085(() -> { StandGameTests.refill(rt); StandGameTests.refill(qt); freshHp(p);
				// The plain blow is taken before the stand acts, and compared with the later
				// infected blow. Example: a plain 4 means the infected blow must be 3 or less.
				base[0] = blow(q, p, 4f, 1); h.method_46226(base[0] > 3f, "the plain blow did only " + base[0]); })
				// infect a guarding player
				.method_36077(30, () -> { freshHp(p); StandGameTests.key(q, Key.GUARD, true); })
				.method_36076(8);
		seq = tap(seq, p, Key.SPECIAL_1, 1);
		seq = seq.method_36079(() -> h.method_46226(BagsGroove.stage(rt, q) == 1, "Contact Spread didn't infect a guarding player"))
				.method_36085(() -> {
				// This confirms guarding was still active when the infection was seen, so Contact
				// Spread is shown to land through a guard.
				h.method_46226(qt.guarding, "the other player wasn't guarding when it was infected");
				StandGameTests.key(q, Key.GUARD, false); })
				.method_36077(30, () -> {
				h.method_46226(BagsGroove.stage(rt, q) > 0, "the infection didn't last");
				freshHp(p);
				float soft = blow(q, p, 4f, 1);
				StandGameTests.report(String.format("BEHAV bags_groove breathless blow %.2f vs %.2f", soft, base[0]));
				h.method_46226(soft <= base[0] * 0.75f && soft > 0.5f,
						"an infected player's blow did " + soft + " (plain " + base[0] + "), not 30% less");
				StandGameTests.noErrors(h, "bags_groove breathless"); });
		seq.method_36075();
	}

	/**
	 * Two Hundred Balloons soft limbs: a plain blow from the second player is recorded. Balloon
	 * Hand then inflates them. Twenty ticks later, their blow must be at least 2.5% weaker for
	 * each swell, and still above 0.5.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_two_hundred_balloons_soft", method_35932 = 400)
	public void balloonLimbsHitSoft(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 5);
		var q = StandGameTests.player(h, 1.5, 3.8, 180, 0);
		StandRuntime rt = StandGameTests.give(p, "two_hundred_balloons");
		StandRuntime qt = StandGameTests.give(q, "star_platinum");
		final float[] base = new float[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(65)
				.method_36085(() -> { StandGameTests.refill(rt); StandGameTests.refill(qt); freshHp(p); freshHp(q);
				base[0] = blow(q, p, 4f, 1); })
				.method_36076(30);
		seq = tap(seq, p, Key.SIGNATURE, 1);
		seq = seq.method_36079(() -> h.method_46226(TwoHundredBalloons.swell(rt, q) >= 2, "Balloon Hand never inflated the other player"))
				.method_36077(20, () -> {
				int sw = TwoHundredBalloons.swell(rt, q);
				freshHp(p);
				float soft = blow(q, p, 4f, 1);
				StandGameTests.report(String.format("BEHAV two_hundred_balloons soft blow at %d swells %.2f vs %.2f", sw, soft, base[0]));
				// at least 2.5% softer per swell
				h.method_46226(sw >= 1 && soft <= base[0] * (1f - 0.025f * sw) && soft > 0.5f,
						"an inflated player's blow did " + soft + " at " + sw + " swells (plain " + base[0] + ")");
				StandGameTests.noErrors(h, "two_hundred_balloons soft"); });
		seq.method_36075();
	}

	/**
	 * The Hustle dense muscle: no stand is given to the second player here. The user's shot on
	 * that plain player sets the reference. The second player's shot on the user must land between
	 * 88% and 96% of it, and their punch must be at most 85% of it and above 2.5.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_the_hustle_dense", method_35932 = 300)
	public void theHustleDenseMuscle(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 5);
		var q = StandGameTests.player(h, 1.5, 3.8, 180, 0);
		StandRuntime rt = StandGameTests.give(p, "the_hustle");
		final float[] shot = new float[1];
		StandManager.ERRORS.clear();

		h.method_36041()
				.method_36076(65)
				.method_36085(() -> { StandGameTests.refill(rt); freshHp(p);
				// The reference comes from the user hitting the other player with flags 2. The
				// other player is then healed, so later blows start from full health.
				shot[0] = blow(p, q, 4f, 2);   // the same blow on a plain player
				freshHp(q); })
				.method_36077(30, () -> {
				// The user is healed once, before both blows, so the shot lands on health the
				// punch has already lowered.
				freshHp(p);
				float punch = blow(q, p, 4f, 1);
				float shotOn = blow(q, p, 4f, 2);
				StandGameTests.report(String.format("BEHAV the_hustle dense muscle: punch %.2f, shot %.2f, same blow on a plain player %.2f", punch, shotOn, shot[0]));
				h.method_46226(shot[0] > 3f, "the blow on a plain player did only " + shot[0]);
				// Example: with a 4 reference, the shot must be 3.52 to 3.84, and the punch 3.4 or
				// less.
				h.method_46226(shotOn >= shot[0] * 0.88f && shotOn <= shot[0] * 0.96f,
						"a shot on the user did " + shotOn + " against " + shot[0] + " on a plain player (8% off expected)");
				h.method_46226(punch <= shot[0] * 0.85f && punch > 2.5f,
						"a punch on the user did " + punch + " against " + shot[0] + " on a plain player: no dense muscle");
				StandGameTests.noErrors(h, "the_hustle dense"); })
				.method_36075();
	}

	/**
	 * Big Mouth hard skin: the same 4-damage blow is compared with the user's resource empty and
	 * then full. At empty it must do more than 3.5. At full it must do at most 85% of that, and
	 * above 2.5.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_big_mouth_strikes_again_skin", method_35932 = 300)
	public void bigMouthHardSkin(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 5);
		var q = StandGameTests.player(h, 1.5, 3.8, 180, 0);
		StandRuntime rt = StandGameTests.give(p, "big_mouth_strikes_again");
		final float[] soft = new float[1];
		StandManager.ERRORS.clear();

		h.method_36041()
				.method_36076(65)
				.method_36085(() -> {
				StandGameTests.refill(rt);
				// Resource is zeroed after refill, because refill would otherwise leave the skin
				// charged for the soft blow.
				rt.resource = 0f;                 // empty the skin first
				freshHp(p); soft[0] = blow(q, p, 4f, 1); })
				.method_36077(30, () -> {
				rt.resource = rt.kit.resourceMax; // full skin
				freshHp(p);
				float hard = blow(q, p, 4f, 1);
				StandGameTests.report(String.format("BEHAV big_mouth hard skin %.2f vs soft %.2f", hard, soft[0]));
				h.method_46226(soft[0] > 3.5f, "with no Skin the blow did only " + soft[0]);
				h.method_46226(hard <= soft[0] * 0.85f && hard > 2.5f,
						"at full Skin the blow did " + hard + " (no Skin: " + soft[0] + ")");
				StandGameTests.noErrors(h, "big_mouth skin"); })
				.method_36075();
	}

	/**
	 * Point Blank Seal through guard: the sticker must seal a second player who has held guard for
	 * 8 ticks. The player must still be guarding when the seal is seen.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_point_blank_seal_guarded", method_35932 = 300)
	public void pointBlankSealStickerThroughGuard(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 8);
		var q = StandGameTests.player(h, 1.5, 4.5, 180, 0);
		StandRuntime rt = StandGameTests.give(p, "point_blank_seal");
		StandRuntime qt = StandGameTests.give(q, "star_platinum");
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(65)
				.method_36085(() -> {
				StandGameTests.refill(rt); StandGameTests.refill(qt); freshHp(q);
				StandGameTests.key(q, Key.GUARD, true); })
				.method_36076(8);
		seq = tap(seq, p, Key.SIGNATURE, 1);
		seq = seq.method_36079(() -> h.method_46226(PointBlankSeal.sealed(rt, q), "a sticker on a guard didn't seal"))
				.method_36085(() -> {
				h.method_46226(qt.guarding, "the other player wasn't guarding");
				StandGameTests.key(q, Key.GUARD, false);
				StandGameTests.report("BEHAV point_blank_seal sticker sealed through a guard");
				StandGameTests.noErrors(h, "point_blank_seal guarded"); });
		seq.method_36075();
	}

	/**
	 * Point Blank Seal pool: SPECIAL_2 pours a pool where the user stands. The user is then moved
	 * away, and the dummy 4 off must stay unsealed for 12 ticks. Once placed 1.4 from the pool's
	 * middle, it must be sealed.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_point_blank_seal_pool", method_35932 = 300)
	public void pointBlankSealPoolUnderfoot(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 2.5, 2.5, 0, 90);
		var d = StandGameTests.dummy(h, 2.5, 6.5);
		d.method_5977(true);
		StandRuntime rt = StandGameTests.give(p, "point_blank_seal");
		final class_243[] pool = new class_243[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(10)
				.method_36085(() -> { StandGameTests.refill(rt); freshHp(d); });
		seq = tap(seq, p, Key.SPECIAL_2, 1);
		seq = seq.method_36079(() -> h.method_46226(!rt.busy(), "still pouring"))
				// the pool is at the user's feet; move the user away from it
				.method_36085(() -> { pool[0] = p.method_19538(); moveTo(p, h.method_35978(new class_243(2.5, 1, 0.5))); })
				.method_36077(12, () -> {
				h.method_46226(!PointBlankSeal.sealed(rt, d), "the dummy was sealed before it stepped in");
				moveTo(d, pool[0].method_1031(1.4, 0, 0)); })
				.method_36079(() -> h.method_46226(PointBlankSeal.sealed(rt, d),
						"stepping 1.4 from the pool's middle didn't seal (pool at " + pool[0] + ", dummy at " + d.method_19538() + ")"))
				.method_36085(() -> {
				StandGameTests.report("BEHAV point_blank_seal blood pool at the user's feet sealed the dummy");
				StandGameTests.noErrors(h, "point_blank_seal pool"); });
		seq.method_36075();
	}

	/**
	 * The Mattekudasai wait: Z must root a second player and put both their JAB and HEAVY slots on
	 * cooldown. Recalling the stand must bring the JAB cooldown back to 0 within 2 ticks.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_the_mattekudasai_wait_seal", method_35932 = 300)
	public void mattekudasaiWaitLocksPunches(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 5);
		var q = StandGameTests.player(h, 1.5, 3.8, 180, 0);
		StandRuntime rt = StandGameTests.give(p, "the_mattekudasai");
		StandRuntime qt = StandGameTests.give(q, "star_platinum");
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(65)
				.method_36085(() -> { StandGameTests.refill(rt); StandGameTests.refill(qt); freshHp(q); });
		seq = tap(seq, p, Key.SIGNATURE, 1);
		seq = seq.method_36079(() -> h.method_46226(Status.of(q).rootUntil > rt.now(), "the grab never held the other player"))
				.method_36085(() -> {
				h.method_46226(qt.cooldownLeft(Slot.JAB) > 0 && qt.cooldownLeft(Slot.HEAVY) > 0,
						"the held player can still punch (LMB cd " + qt.cooldownLeft(Slot.JAB) + ", X cd " + qt.cooldownLeft(Slot.HEAVY) + ")");
				StandGameTests.report("BEHAV the_mattekudasai wait: LMB locked " + qt.cooldownLeft(Slot.JAB) + " ticks");
				// recalling the stand must end the lock
				StandManager.desummon(rt); })
				.method_36077(2, () -> {
				h.method_46226(qt.cooldownLeft(Slot.JAB) == 0, "the lock outlived the recalled stand (" + qt.cooldownLeft(Slot.JAB) + ")");
				StandGameTests.noErrors(h, "the_mattekudasai wait seal"); });
		seq.method_36075();
	}

	/**
	 * Point Blank Seal read: the second player's plain 4-damage blow is recorded first. Once
	 * sealed, their blow must fall to at most 80% of it, and still do more than 2.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_point_blank_seal_read", method_35932 = 400)
	public void pointBlankSealReadsTheSealed(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 8);
		var q = StandGameTests.player(h, 1.5, 4.5, 180, 0);
		StandRuntime rt = StandGameTests.give(p, "point_blank_seal");
		final float[] base = new float[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(65)
				.method_36085(() -> { StandGameTests.refill(rt); freshHp(p); freshHp(q); base[0] = blow(q, p, 4f, 1); })
				.method_36076(20);
		seq = tap(seq, p, Key.SIGNATURE, 1);
		seq = seq.method_36079(() -> h.method_46226(PointBlankSeal.sealed(rt, q), "the sticker never sealed the other player"))
				.method_36077(20, () -> {
				freshHp(p);
				float read = blow(q, p, 4f, 1);
				StandGameTests.report(String.format("BEHAV point_blank_seal read: sealed blow %.2f vs %.2f before", read, base[0]));
				h.method_46226(base[0] > 3f, "the blow before the seal did only " + base[0]);
				h.method_46226(read <= base[0] * 0.8f && read > 2f,
						"a sealed player's blow did " + read + " (before the seal " + base[0] + ")");
				StandGameTests.noErrors(h, "point_blank_seal read"); });
		seq.method_36075();
	}

	/**
	 * The Hustle haul: Muscle Grip must catch a second player 4.2 off and bring them to 2.6 or
	 * closer. Vibration through the grip must then deal at least 2.4.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_the_hustle_haul", method_35932 = 400)
	public void theHustleHaulsIn(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 8);
		var q = StandGameTests.player(h, 1.5, 5.7, 180, 0);
		StandRuntime rt = StandGameTests.give(p, "the_hustle");
		final double[] dist = new double[1];
		final float[] hp = new float[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(65)
				.method_36085(() -> { StandGameTests.refill(rt); freshHp(q); dist[0] = q.method_5739(p); });
		seq = tap(seq, p, Key.SIGNATURE, 1);
		seq = seq.method_36079(() -> h.method_46226(TheHustle.gripping(rt, q), "Muscle Grip never caught a player " + String.format("%.1f", dist[0]) + " blocks off"))
				.method_36085(() -> {
				double now = q.method_5739(p);
				StandGameTests.report(String.format("BEHAV the_hustle haul %.2f -> %.2f", dist[0], now));
				h.method_46226(now <= 2.6, "the grip didn't haul them in (" + String.format("%.2f -> %.2f", dist[0], now) + ")");
				hp[0] = q.method_6032(); })
				.method_36079(() -> h.method_46226(!rt.busy(), "still in Muscle Grip"));
		seq = tap(seq, p, Key.SPECIAL_1, 1);
		seq = seq.method_36079(() -> h.method_46226(hp[0] - q.method_6032() >= 2.4f, "Vibration through the grip dealt " + (hp[0] - q.method_6032())))
				.method_36085(() -> {
				StandGameTests.report(String.format("BEHAV the_hustle vibration through grip dealt=%.2f", hp[0] - q.method_6032()));
				StandGameTests.noErrors(h, "the_hustle haul"); });
		seq.method_36075();
	}

	/**
	 * Smooth Operators Slide damage: after Send Operators, Slide must deal at least 1.7 and leave
	 * the dummy stunned for more than 4 further ticks.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_smooth_operators_slide_hit", method_35932 = 300)
	public void smoothOperatorsSlideHits(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 15);
		var d = StandGameTests.dummy(h, 1.5, 3.8);
		StandRuntime rt = StandGameTests.give(p, "smooth_operators");
		final float[] hp = new float[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(10)
				.method_36085(() -> { StandGameTests.refill(rt); freshHp(d); });
		seq = tap(seq, p, Key.SIGNATURE, 1);
		seq = seq.method_36079(() -> h.method_46226(SmoothOperators.operatorsOn(rt, d), "Send Operators never put the operators on"))
				.method_36079(() -> h.method_46226(!rt.busy(), "still in Send Operators"))
				.method_36077(15, () -> { Arrays.fill(rt.cooldownUntil, 0); rt.resource = rt.kit.resourceMax; hp[0] = freshHp(d); });
		seq = tap(seq, p, Key.SPECIAL_1, 1);
		// the slid dummy takes damage and is stunned
		seq = seq.method_36079(() -> h.method_46226(hp[0] - d.method_6032() >= 1.7f, "Slide dealt " + (hp[0] - d.method_6032())))
				.method_36085(() -> {
				h.method_46226(Status.of(d).stunUntil > rt.now() + 4, "the slid dummy isn't stunned (" + (Status.of(d).stunUntil - rt.now()) + " left)");
				StandGameTests.report(String.format("BEHAV smooth_operators slide dealt=%.2f", hp[0] - d.method_6032()));
				StandGameTests.noErrors(h, "smooth_operators slide hit"); });
		seq.method_36075();
	}

	/**
	 * November Rain Heavy Rain reach: with no soak, Heavy Rain must still deal at least 0.9 to a
	 * dummy 3.8 ahead. It must also leave a root that ended no more than 14 ticks ago.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_november_rain_heavy_reach", method_35932 = 200)
	public void novemberRainHeavyRainReach(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
		var d = StandGameTests.dummy(h, 1.5, 5.3);
		d.method_5977(true);
		StandRuntime rt = StandGameTests.give(p, "november_rain");
		final float[] hp = new float[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(10)
				.method_36085(() -> { StandGameTests.refill(rt); hp[0] = freshHp(d); });
		seq = tap(seq, p, Key.SPECIAL_1, 1);
		seq = seq.method_36079(() -> h.method_46226(hp[0] - d.method_6032() >= 0.9f, "Heavy Rain didn't reach a dummy "
						+ String.format("%.2f", d.method_5739(p)) + " off (dealt " + (hp[0] - d.method_6032()) + ")"))
				.method_36085(() -> {
				h.method_46226(Status.of(d).rootUntil > rt.now() - 14, "Heavy Rain didn't root the dummy");
				StandGameTests.report(String.format("BEHAV november_rain heavy rain at %.2f dealt=%.2f",
						d.method_5739(p), hp[0] - d.method_6032()));
				StandGameTests.noErrors(h, "november_rain heavy reach"); });
		seq.method_36075();
	}

	/**
	 * The Hustle ultimate haul: after a Muscle Grip, the ultimate must let go of the grip. It must
	 * deal at least 4 to a dummy that steps back to 4.2, and less than 0.5 to one that steps back
	 * to 5.5.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_the_hustle_ult_haul", method_35932 = 300)
	public void theHustleUltHauls(class_4516 h) {
		StandGameTests.floor(h);
		// The user is placed at second coordinate 1.0 instead of 1.5. The dummy positions 3.5, 5.2
		// and 6.5 are therefore 2.5, 4.2 and 5.5 away.
		var p = StandGameTests.player(h, 1.5, 1.0, 0, 10);
		var d = StandGameTests.dummy(h, 1.5, 3.5);
		d.method_5977(true);
		StandRuntime rt = StandGameTests.give(p, "the_hustle");
		final float[] hp = new float[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(10)
				.method_36085(() -> { StandGameTests.refill(rt); hp[0] = freshHp(d); });
		seq = tap(seq, p, Key.SIGNATURE, 1);
		seq = seq.method_36079(() -> h.method_46226(TheHustle.gripping(rt, d), "Muscle Grip never caught the dummy"))
				.method_36079(() -> h.method_46226(!rt.busy(), "still in Muscle Grip"))
				.method_36085(() -> { Arrays.fill(rt.cooldownUntil, 0); rt.resource = rt.kit.resourceMax;
				// The dummy is returned to 2.5 ahead with a fresh baseline after the grip, so the
				// ultimate starts from the same spot as the grip did.
				moveTo(d, h.method_35978(new class_243(1.5, 1.0, 3.5))); hp[0] = freshHp(d); });
		seq = tap(seq, p, Key.ULTIMATE, 1);
		seq = seq.method_36077(2, () -> {
				// This is checked 2 ticks after the ultimate press, while the telegraph is
				// running, and the dummy is moved back in the same step.
				h.method_46226(!TheHustle.gripping(rt, d), "Hustle's telegraph kept its grip on the dummy");
				// the dummy steps back to 4.2
				moveTo(d, h.method_35978(new class_243(1.5, 1.0, 5.2))); })
				.method_36079(() -> h.method_46226(hp[0] - d.method_6032() >= 4f,
						"Hustle on a dummy that stepped back to 4.2 dealt " + (hp[0] - d.method_6032())
						+ " (dummy at " + String.format("%.2f", d.method_5739(p)) + ")"))
				.method_36077(30, () -> {
				Arrays.fill(rt.cooldownUntil, 0); rt.resource = rt.kit.resourceMax; rt.recoveryUntil = 0;
				// The second attempt clears cooldowns, the resource and the recovery tick, and
				// returns the dummy to 2.5 ahead before the ultimate is pressed again.
				Status.reset(d); moveTo(d, h.method_35978(new class_243(1.5, 1.0, 3.5))); hp[0] = freshHp(d); });
		// the dummy gets 5.5 away: Hustle must miss
		seq = tap(seq, p, Key.ULTIMATE, 1);
		// The dummy is moved 5.5 away 2 ticks after the press. The miss check then runs 30 ticks
		// later, without waiting for any condition.
		seq = seq.method_36077(2, () -> moveTo(d, h.method_35978(new class_243(1.5, 1.0, 6.5))))
				.method_36077(30, () -> {
				h.method_46226(hp[0] - d.method_6032() < 0.5f,
						"Hustle still landed (" + (hp[0] - d.method_6032()) + ") on a dummy that got 5.5 away");
				StandGameTests.report("BEHAV the_hustle ult: lets go of the grip, hauls at 4.2, misses at 5.5");
				StandGameTests.noErrors(h, "the_hustle ult haul"); });
		seq.method_36075();
	}

	/**
	 * The Hustle ultimate armour: a 5-tick stun put on the user 3 ticks into the ultimate must
	 * leave rt.action set 2 ticks later. The ultimate must still deal at least 6 to the dummy 2.5
	 * ahead.
	 */
	@class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p9_the_hustle_ult_armour", method_35932 = 300)
	public void theHustleUltArmour(class_4516 h) {
		StandGameTests.floor(h);
		var p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
		var d = StandGameTests.dummy(h, 1.5, 4.0);
		d.method_5977(true);
		StandRuntime rt = StandGameTests.give(p, "the_hustle");
		final float[] hp = new float[1];
		StandManager.ERRORS.clear();

		class_4693 seq = h.method_36041()
				.method_36076(10)
				.method_36085(() -> { StandGameTests.refill(rt); hp[0] = freshHp(d); });
		// a stun during the telegraph must not cancel it
		seq = tap(seq, p, Key.ULTIMATE, 1);
		// The stun is applied 3 ticks after the tap's release, which is 5 ticks after the press.
		seq = seq.method_36077(3, () -> Status.of(p).stun(rt.now(), 5))
				.method_36077(2, () -> h.method_46226(rt.action != null, "a stun knocked Hustle out of its telegraph"))
				.method_36079(() -> h.method_46226(hp[0] - d.method_6032() >= 6f,
						"Hustle dealt " + (hp[0] - d.method_6032()) + " (7.8 stated)"))
				.method_36085(() -> { StandGameTests.report(String.format("BEHAV the_hustle ult through a stun dealt=%.2f", hp[0] - d.method_6032()));
				StandGameTests.noErrors(h, "the_hustle ult armour"); });
		seq.method_36075();
	}

}
