/*
 * Runs battle game tests for four Part 7 kits. Each test sets a floor, places players and dummies,
 * gives kits through StandGameTests, then chains steps that press and release Keys and read kit
 * state through static queries on TwentiethCenturyBoy, Wired, TatooYou and CivilWar. Every test
 * empties StandManager.ERRORS before its chain, so the noErrors call at the end starts from an
 * empty list. Damage is a baseline stored in a one-slot final array before an attack, minus a
 * later method_6032 reading; arrays are used because the step lambdas can only capture effectively
 * final locals.
 */
package com.beltania.test;

import com.beltania.BeltaNia;
import com.beltania.combat.Status;
import com.beltania.kits.part7.CivilWar;
import com.beltania.kits.part7.TatooYou;
import com.beltania.kits.part7.TwentiethCenturyBoy;
import com.beltania.kits.part7.Wired;
import com.beltania.stand.Key;
import com.beltania.stand.Move;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1324;
import net.minecraft.class_1576;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.minecraft.class_4516;
import net.minecraft.class_5134;
import net.minecraft.class_6302;

/**
 * Battle tests for the four Part 7 kits: Twentieth Century Boy, Wired,
 * Tatoo You and Civil War.
 */
public class BehaviorP7DTests implements FabricGameTest {

    /**
     * Calls method_6033 with the value of method_6063, resets the dummy's Status, and returns
     * method_6032 afterwards; every test stores that return value as the baseline its later
     * "dealt" figures are subtracted from.
     */
    private static float fresh(class_1576 dummy) {
        dummy.method_6033(dummy.method_6063());
        // Runs between the two calls so the returned reading comes from a dummy whose Status has
        // already been reset, not one still carrying an effect from an earlier step.
        Status.reset(dummy);
        return dummy.method_6032();
    }

    // --- Twentieth Century Boy ---

    /**
     * Holding Z kneels. A jab on the kneeling player does no damage and is
     * stored; letting go of Z returns it into the attacker.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7d_twentieth_century_boy", method_35932 = 400)
    public void twentiethCenturyBoyGroundsAndReturns(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0, 5);
        class_3222 attacker = StandGameTests.player(helper, 1.5, 3.5, 180, 5);
        StandRuntime runtime = StandGameTests.give(player, "twentieth_century_boy");
        StandRuntime attackerRuntime = StandGameTests.give(attacker, "star_platinum");
        // hp[0] is the kneeling player's reading just before the jab; hp[1] is the attacker's
        // reading just before Z is let go.
        final float[] hp = new float[2];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(65)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.refill(attackerRuntime);
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36079(() ->
                        helper.method_46226(TwentiethCenturyBoy.kneeling(runtime), "the defence never came up"))
                .method_36085(() -> {
                    // The baseline is taken only after the kneel is confirmed, so nothing that
                    // lands before the defence is up counts against it.
                    hp[0] = player.method_6032();
                    // The jab key is pressed here and released in the next step.
                    StandGameTests.key(attacker, Key.JAB, true);
                })
                .method_36077(2, () -> StandGameTests.key(attacker, Key.JAB, false))
                .method_36079(() ->
                        helper.method_46226(TwentiethCenturyBoy.stored(runtime) >= 1, "the punch was not grounded"))
                .method_36085(() -> {
                    // The 0.01f slack absorbs float rounding. For example, a baseline of 20.0 with
                    // a reading of 19.995 still passes, while a true hit of 1.0 does not.
                    helper.method_46226((player.method_6032() >= hp[0] - 0.01f),
                            "damage got through the kneel: " + (hp[0] - player.method_6032()));
                    hp[1] = attacker.method_6032();
                    Status.reset(attacker);
                    StandGameTests.key(player, Key.SIGNATURE, false);
                })
                .method_36079(() -> {
                    // The amount returned is the attacker's pre-release reading minus its current
                    // one. It must reach 1.5 for the step to pass.
                    float back = hp[1] - attacker.method_6032();
                    helper.method_46226(back >= 1.5f, "the return did not come up into the attacker (dealt " + back + ")");
                })
                .method_36085(() -> {
                    // Reports the returned amount and the stored count after the kneel has ended.
                    StandGameTests.report(String.format("BEHAV twentieth_century_boy returned=%.2f stored=%d",
                            hp[1] - attacker.method_6032(), TwentiethCenturyBoy.stored(runtime)));
                    StandGameTests.noErrors(helper, "twentieth_century_boy behaviour");
                    helper.method_46226(!TwentiethCenturyBoy.kneeling(runtime), "still kneeling after letting go");
                })
                .method_36075();
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7d_twentieth_century_boy_shotgun", method_35932 = 300)
    public void twentiethCenturyBoyDoubleBarrel(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0, 5);
        // The dummy stands 4 blocks along z from the player at 1.5, well inside the range both
        // barrels have to cover.
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 5.5);
        StandRuntime runtime = StandGameTests.give(player, "twentieth_century_boy");
        final float[] hp0 = new float[1];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    // Baseline for the two-barrel total, taken in the same step as the press.
                    hp0[0] = fresh(dummy);
                    StandGameTests.key(player, Key.SPECIAL_1, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_1, false))
                .method_36077(24, () -> {
                    // The reading waits 24 on the key release so both barrels have had time to
                    // land.
                    float dealt = hp0[0] - dummy.method_6032();
                    StandGameTests.report(String.format("BEHAV twentieth_century_boy doubleBarrel=%.2f (expect ~3.2)", dealt));
                    StandGameTests.noErrors(helper, "twentieth_century_boy shotgun");
                    // 2.4 is three quarters of the expected 3.2. One barrel alone, about 1.6,
                    // fails, so the check proves the second shot landed.
                    helper.method_46226(dealt >= 2.4f, "both barrels should land for about 3.2, dealt " + dealt);
                })
                .method_36075();
    }

    // --- Wired ---

    /**
     * Z drops the hook into the dummy and hurts it. X reels the hooked dummy
     * in for damage and lets go of it.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7d_wired", method_35932 = 400)
    public void wiredHookDropsAndReels(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0, 15);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 5.5);
        StandRuntime runtime = StandGameTests.give(player, "wired");
        // hp[0] is the baseline before the hook drops; hp[1] is a second baseline taken after the
        // drop, so the reel is measured alone.
        final float[] hp = new float[2];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    hp[0] = fresh(dummy);
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36079(() ->
                        helper.method_46226(Wired.hookedBy(runtime) == dummy, "the hook never dropped into the dummy"))
                .method_36085(() -> {
                    float dropped = hp[0] - dummy.method_6032();
                    // The drop alone must deal at least 1.2, read before any reel.
                    helper.method_46226(dropped >= 1.2f, "the dropping hook did no damage (" + dropped + ")");
                    hp[1] = fresh(dummy);
                    StandGameTests.key(player, Key.HEAVY, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.HEAVY, false))
                .method_36079(() -> {
                    float reeled = hp[1] - dummy.method_6032();
                    // X must deal at least 1.5 on its own while the dummy is still hooked from Z.
                    helper.method_46226(reeled >= 1.5f, "X did not reel the hooked dummy in (dealt " + reeled + ")");
                })
                .method_36085(() -> {
                    StandGameTests.report(String.format("BEHAV wired reel=%.2f", hp[1] - dummy.method_6032()));
                    StandGameTests.noErrors(helper, "wired behaviour");
                    // After the reel the hook must be released, so hookedBy returns null.
                    helper.method_46226(Wired.hookedBy(runtime) == null, "still hooked after the reel");
                })
                .method_36075();
    }

    // --- Tatoo You ---

    /**
     * Another Man puts out a single brother, who closes in on the dummy and
     * ends up about 1.8 blocks off it.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7d_tatoo_you_close_in", method_35932 = 300)
    public void tatooYouBrotherClosesIn(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0, 25);
        // The dummy is offset 3 in x and 4 in z from the player at (1.5, 1.5), which is 5 blocks
        // straight-line. The brother has to travel to get within 2.6.
        class_1576 dummy = StandGameTests.dummy(helper, 4.5, 5.5);
        StandRuntime runtime = StandGameTests.give(player, "tatoo_you");

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.SPECIAL_2, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_2, false))
                .method_36077(4, () ->
                        helper.method_46226(TatooYou.brothers(runtime) == 1,
                                "Another Man put out " + TatooYou.brothers(runtime) + " brothers"))
                .method_36079(() -> {
                    double where = TatooYou.nearestBrotherTo(runtime, dummy);
                    helper.method_46226(where <= 2.6, "the brother has not closed in on the dummy (" + where + " blocks)");
                })
                // let the brother settle before the final reading
                .method_36077(20, () -> {
                    double where = TatooYou.nearestBrotherTo(runtime, dummy);
                    StandGameTests.report(String.format("BEHAV tatoo_you closeIn=%.2f", where));
                    StandGameTests.noErrors(helper, "tatoo_you close in");
                    // The accepted band 1.2 to 2.8 sits around the 1.8 target unevenly, 0.6 short
                    // or 1.0 long. A brother that overruns into the dummy fails as well as one
                    // that stops short.
                    helper.method_46226(where >= 1.2 && where <= 2.8, "the brother should stand about 1.8 off the dummy, is " + where);
                })
                .method_36075();
    }

    /**
     * A brother steps out, then Z (Body Slide) takes you out of the brother
     * ahead, and coming out of his back hits the dummy beside him.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7d_tatoo_you", method_35932 = 400)
    public void tatooYouSlidesOutOfABrother(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0, 15);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 5.5);
        StandRuntime runtime = StandGameTests.give(player, "tatoo_you");
        final float[] hp = new float[1];
        // startZ holds the player's method_23321 reading at the moment Z is pressed, for the
        // movement check.
        final double[] startZ = new double[1];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.key(player, Key.SPECIAL_2, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_2, false))
                .method_36085(() ->
                        helper.method_46226(TatooYou.brothers(runtime) == 1, "no brother stepped out (" + TatooYou.brothers(runtime) + ")"))
                .method_36076(30)
                .method_36085(() -> {
                    // Baseline taken after the brother is out, so only the emerge hit counts.
                    hp[0] = fresh(dummy);
                    startZ[0] = player.method_23321();
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36079(() ->
                        helper.method_46226(player.method_23321() - startZ[0] >= 4.0,
                                "Body Slide did not take you out of the brother ahead (moved " + (player.method_23321() - startZ[0]) + ")"))
                .method_36076(3)
                .method_36085(() -> {
                    float hit = hp[0] - dummy.method_6032();
                    StandGameTests.report(String.format("BEHAV tatoo_you emerge=%.2f", hit));
                    StandGameTests.noErrors(helper, "tatoo_you behaviour");
                    // The emerge hit must deal at least 1.8, read 3 after the movement check.
                    helper.method_46226(hit >= 1.8f, "coming out of the brother's back did not hit the dummy beside him (" + hit + ")");
                })
                .method_36075();
    }

    // --- Civil War ---

    /**
     * Z (Guilt Made Flesh) raises relics that reach the dummy and cling, and
     * the membrane slows it. Water washes the membrane off.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7d_civil_war", method_35932 = 400)
    public void civilWarRelicsClingAndWaterWashes(class_4516 helper) {
        StandGameTests.floor(helper);
        // Both Civil War tests make this same method_27910 call with 6000 on method_35943 before
        // placing anyone.
        helper.method_35943().method_27910(6000, 0, false, false);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0, 10);
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 5.5);
        StandRuntime runtime = StandGameTests.give(player, "civil_war");
        // highest counts seen so far: [0] membrane layers on the dummy, [1] relics out
        final int[] stuck = new int[2];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    // The return value is not kept. This test checks layers and relics, not
                    // damage.
                    fresh(dummy);
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36079(() -> {
                    // Math.max keeps the highest count seen across polls, so relics that appear
                    // and vanish between two polls still count.
                    stuck[1] = Math.max(stuck[1], CivilWar.relicsOut(runtime));
                    stuck[0] = Math.max(stuck[0], CivilWar.layersOn(runtime, dummy));
                    // Either relics out or layers on the dummy is enough. The message adds Sin and
                    // the signature cooldown so a failure shows whether cost or cooldown blocked
                    // the move.
                    helper.method_46226(stuck[1] > 0 || stuck[0] > 0,
                            "Guilt Made Flesh raised no relics (Sin " + runtime.resource
                                    + ", cooldown " + runtime.cooldownLeft(Slot.SIGNATURE) + ")");
                })
                .method_36079(() -> {
                    // Keeps the peak layer count, so a layer that clings briefly still passes even
                    // if it drops off before the next poll.
                    stuck[0] = Math.max(stuck[0], CivilWar.layersOn(runtime, dummy));
                    helper.method_46226(stuck[0] >= 1, "the relics did not reach the dummy and cling"
                            + " (most layers " + stuck[0] + ", relics out " + CivilWar.relicsOut(runtime) + ")");
                })
                .method_36085(() -> {
                    // while the membrane is on the dummy it has to slow it
                    class_1324 speed = dummy.method_5996(class_5134.field_23719);
                    // Passes when no layer is on at this moment, or when the speed attribute
                    // carries a modifier with id civil_war_membrane. The null check stops an
                    // absent attribute from throwing.
                    helper.method_46226(CivilWar.layersOn(runtime, dummy) == 0 ||
                                    (speed != null && speed.method_6199(BeltaNia.id("civil_war_membrane")) != null),
                            "the membrane does not slow them");
                    // water where the dummy stands
                    helper.method_35984(new class_2338(1, 1, 5), class_2246.field_10382);
                })
                .method_36079(() ->
                        helper.method_46226(CivilWar.layersOn(runtime, dummy) == 0, "water did not wash the membrane off"))
                .method_36085(() -> {
                    // Reports the peak layer count from stuck[0], not the current count, which the
                    // water has just brought to zero.
                    StandGameTests.report("BEHAV civil_war relics clung (" + stuck[0] + " layers) and washed off");
                    StandGameTests.noErrors(helper, "civil_war behaviour");
                })
                .method_36075();
    }

    /**
     * The Grand Return kneels, and Z keeps its own label while it runs. The
     * return lands on a dummy 2.5 blocks away, and the kneel ends afterwards.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7d_twentieth_century_boy_grand_return", method_35932 = 300)
    public void twentiethCenturyBoyGrandReturnLands(class_4516 helper) {
        StandGameTests.floor(helper);
        // The dummy at z 4.0 is 2.5 blocks from this player at 1.5, the distance the return has to
        // reach.
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0, 10);
        // the dummy stands 2.5 blocks off the player
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 4.0);
        StandRuntime runtime = StandGameTests.give(player, "twentieth_century_boy");
        final float[] hp = new float[1];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    hp[0] = fresh(dummy);
                    // The ultimate is pressed and released after 2. Unlike the Z kneel, nothing is
                    // held.
                    StandGameTests.key(player, Key.ULTIMATE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.ULTIMATE, false))
                .method_36085(() -> {
                    // The kneel must be up right after the release, while the Grand Return is
                    // still running.
                    helper.method_46226(TwentiethCenturyBoy.kneeling(runtime), "Grand Return's kneel did not come up");
                    // Z does nothing during Grand Return, so it must keep its own name
                    Move put_up = runtime.kit.move(Slot.SIGNATURE);
                    // Z's label under the current hudFlags must equal its plain name. The hud
                    // helper is used only to show what it read instead.
                    helper.method_46226(put_up.name.equals(put_up.label(runtime.kit.hudFlags(runtime))),
                            "Z is relabelled during Grand Return, where it does nothing: " + hud(runtime, Slot.SIGNATURE));
                })
                .method_36079(() -> {
                    float dealt = hp[0] - dummy.method_6032();
                    // At least 3.0 must land on the dummy 2.5 blocks off.
                    helper.method_46226(dealt >= 3.0f, "the Grand Return did not land on the dummy 2.5 blocks away (dealt " + dealt + ")");
                })
                .method_36076(16)
                .method_36085(() -> {
                    StandGameTests.report(String.format("BEHAV twentieth_century_boy grandReturn=%.2f",
                            hp[0] - dummy.method_6032()));
                    StandGameTests.noErrors(helper, "twentieth_century_boy grand return");
                    // Read after a further 16, by which time the kneel must have ended by itself.
                    helper.method_46226(!TwentiethCenturyBoy.kneeling(runtime), "still kneeling after the Grand Return");
                })
                .method_36075();
    }

    /**
     * Guarding against a jab counters it: the attacker carries two Guilt
     * afterwards, and a relic clings to them.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7d_civil_war_sin_guilt", method_35932 = 300)
    public void civilWarCounterGivesTwoGuilt(class_4516 helper) {
        StandGameTests.floor(helper);
        helper.method_35943().method_27910(6000, 0, false, false);
        class_3222 user = StandGameTests.player(helper, 1.5, 1.5, 0, 5);
        class_3222 attacker = StandGameTests.player(helper, 1.5, 3.5, 180, 5);
        StandRuntime runtime = StandGameTests.give(user, "civil_war");
        // A second player with star_platinum supplies a real jab for the counter.
        StandRuntime attacker_runtime = StandGameTests.give(attacker, "star_platinum");

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(65)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    StandGameTests.refill(attacker_runtime);
                    StandGameTests.key(user, Key.GUARD, true);
                })
                .method_36077(2, () -> {
                    // The guard key is already released when the jab is pressed in this same step,
                    // so the counter comes from the earlier guard press, not a held guard.
                    StandGameTests.key(user, Key.GUARD, false);
                    StandGameTests.key(attacker, Key.JAB, true);
                })
                .method_36077(2, () -> StandGameTests.key(attacker, Key.JAB, false))
                .method_36079(() ->
                        helper.method_46226(CivilWar.guiltOf(runtime, attacker) >= 1, "the countered jab put no Guilt on the attacker"))
                .method_36076(4)
                .method_36085(() -> {
                    int guilt = CivilWar.guiltOf(runtime, attacker);
                    StandGameTests.report("BEHAV civil_war sinYouTookOn guilt=" + guilt);
                    StandGameTests.noErrors(helper, "civil_war sin you took on");
                    // Exactly 2. Both 1 and 3 fail, matching the move's stated +2.
                    helper.method_46226(guilt == 2, "the countered attacker carries " + guilt + " Guilt, the move says +2");
                    // The attacker was placed 2 blocks away, inside the 6-block reach the message
                    // names.
                    helper.method_46226(CivilWar.layersOn(runtime, attacker) >= 1,
                            "no relic clung to the attacker within 6 blocks");
                })
                .method_36075();
    }

    /**
     * Builds a failure-message string like "label cost=N usable=B" for one slot. It is used only
     * inside assertion messages, never in the checks themselves.
     */
    private static String hud(StandRuntime runtime, Slot slot) {
        Move move = runtime.kit.move(slot);
        // Flags are read once so the label, cost and usable parts all describe the same HUD state.
        int flags = runtime.kit.hudFlags(runtime);
        return move.label(flags) + " cost=" + move.hudCost(flags, runtime.kit.extra(runtime))
                + " usable=" + move.hudUsable(flags);
    }

    /**
     * R hides you inside a brother. While hiding, R reads Burst Out! at no
     * cost, and pressing it bursts out into the dummy in front.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7d_tatoo_you_burst_out", method_35932 = 300)
    public void tatooYouBurstOutIsFreeAndLands(class_4516 helper) {
        StandGameTests.floor(helper);
        class_3222 player = StandGameTests.player(helper, 1.5, 1.5, 0, 10);
        // The dummy stands 2 blocks ahead on z, the one Burst Out must hit.
        class_1576 dummy = StandGameTests.dummy(helper, 1.5, 3.5);
        StandRuntime runtime = StandGameTests.give(player, "tatoo_you");
        final float[] hp = new float[1];

        StandManager.ERRORS.clear();
        helper.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(runtime);
                    // The Ink resource is pinned to 20.0 after the refill, so the cost check and
                    // its message compare against a known amount.
                    runtime.resource = 20.0f;
                    hp[0] = fresh(dummy);
                    StandGameTests.key(player, Key.SPECIAL_1, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_1, false))
                .method_36085(() -> {
                    // Hide Inside must have taken effect before R is read again.
                    helper.method_46226(TatooYou.hiding(runtime), "Hide Inside did not put you inside a brother");
                    Move press = runtime.kit.move(Slot.SPECIAL_1);
                    int flags = runtime.kit.hudFlags(runtime);
                    // The literal comes first, so a null label fails the assertion instead of
                    // throwing.
                    helper.method_46226("Burst Out!".equals(press.label(flags)),
                            "R does not read Burst Out!: " + hud(runtime, Slot.SPECIAL_1));
                    // While hiding, the HUD cost for R must be 0 under the same flags used for the
                    // label.
                    helper.method_46226(press.hudCost(flags, runtime.kit.extra(runtime)) == 0,
                            "Burst Out shows a price it doesn't charge (Ink "
                                    + runtime.resource + "): " + hud(runtime, Slot.SPECIAL_1));
                    // The same R key is pressed a second time. While hiding, this press is the
                    // burst rather than Hide Inside.
                    StandGameTests.key(player, Key.SPECIAL_1, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_1, false))
                .method_36079(() -> {
                    float dealt = hp[0] - dummy.method_6032();
                    // Bursting out must deal at least 2.0, measured from the baseline taken before
                    // hiding.
                    helper.method_46226(dealt >= 2.0f, "bursting out did not hit the dummy in front (dealt " + dealt + ")");
                })
                .method_36085(() -> {
                    StandGameTests.report(String.format("BEHAV tatoo_you burstOut=%.2f", hp[0] - dummy.method_6032()));
                    StandGameTests.noErrors(helper, "tatoo_you burst out");
                    // The burst must also end the hiding state.
                    helper.method_46226(!TatooYou.hiding(runtime), "still hiding after bursting out");
                })
                .method_36075();
    }
}
