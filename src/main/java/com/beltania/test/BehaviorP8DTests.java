/*
 * Runs scripted game tests against the Part 8 stand kits. Each test builds a floor, places a
 * player and usually a dummy through StandGameTests, gives the player a kit by its id, and then
 * chains steps that press and release keys, wait, and assert on the kit's static probes (arrow
 * counts, marks, pins, riders, open things) and on the dummy's position and readings. Key input
 * goes through press and release, which forward to StandGameTests.key, and every press is paired
 * with a release in a later chained step. Values shared between steps sit in small final arrays,
 * because the step lambdas can only capture effectively final locals. Each test clears
 * StandManager.ERRORS first and ends by reporting a BEHAV line and calling
 * StandGameTests.noErrors.
 */
package com.beltania.test;

import com.beltania.combat.Status;
import com.beltania.kits.part8.AwakingIIILeaves;
import com.beltania.kits.part8.BornThisWay;
import com.beltania.kits.part8.FunFunFun;
import com.beltania.kits.part8.SpaceTrucking;
import com.beltania.stand.Key;
import com.beltania.stand.Move;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.Arrays;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1576;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2741;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_4516;
import net.minecraft.class_5134;
import net.minecraft.class_6302;

/**
 * Behaviour tests for the Part 8 kits: Awaking III: Leaves' arrows, Space Trucking's card and
 * chairs, Fun Fun Fun's marks and puppet, Born This Way's open things and rider.
 */
public class BehaviorP8DTests implements FabricGameTest {
    /**
     * Feeds the value from method_6063 into method_6033, resets the dummy's Status, and returns
     * method_6032 read afterwards. Callers store that return as the baseline that later damage
     * checks subtract the current method_6032 reading from, so calling it after a hit would erase
     * that hit from the measurement.
     */
    private static float fresh(class_1576 dummy) {
        dummy.method_6033(dummy.method_6063());
        // The reset comes after the restore so effects left by earlier steps, which the tests
        // later read through Status.of, do not carry into the next measurement.
        Status.reset(dummy);
        return dummy.method_6032();
    }

    /**
     * Passes true to StandGameTests.key for this player; the tests always follow it with release
     * in a later chained step, so the kit sees a full press and release.
     */
    private static void press(class_3222 player, Key key) {
        StandGameTests.key(player, key, true);
    }

    /**
     * Same call as press with false, ending the key hold that press started.
     */
    private static void release(class_3222 player, Key key) {
        StandGameTests.key(player, key, false);
    }

    /**
     * Builds the text that failure messages append for a slot: the move's label, its HUD cost
     * given the kit's extra value, and its usable state. hudFlags is read once, so label, cost and
     * usable all describe the same kit state; a stuck arrow on Z, for instance, should give text
     * starting "Add Arrow cost=10 usable=".
     */
    private static String hud(StandRuntime rt, Slot slot) {
        Move move = rt.kit.move(slot);
        int flags = rt.kit.hudFlags(rt);
        return move.label(flags) + " cost=" + move.hudCost(flags, rt.kit.extra(rt))
            + " usable=" + move.hudUsable(flags);
    }

    /* awaking_iii_leaves */

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8d_awaking_iii_leaves_arrow_drives", method_35932 = 400)
    public void awakingArrowDrivesIntoWall(class_4516 context) {
        StandGameTests.floor(context);
        class_3222 player = StandGameTests.player(context, 1.5, 1.5, 0, 5);
        class_1576 dummy = StandGameTests.dummy(context, 1.5, 6.5);
        StandRuntime rt = StandGameTests.give(player, "awaking_iii_leaves");
        // hp[0] later holds the kit resource just before the second Z and hp[1] the dummy's
        // reading before the wall slam; z[0] is the dummy's z at the first throw and z[1] its z
        // once the second arrow is on.
        final float[] hp = new float[2];
        final double[] z = new double[2];
        // Starts with StandManager.ERRORS empty, so whatever it holds at the end was added during
        // this test.
        StandManager.ERRORS.clear();

        // The first step refills the kit, resets the dummy and records its z before Z throws; both
        // the push-back check and the later arrow counts start from this state.
        context.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            fresh(dummy);
            z[0] = dummy.method_23321();
            press(player, Key.SIGNATURE);
        }).method_36077(2, () -> release(player, Key.SIGNATURE))
            .method_36079(() -> context.method_46226(AwakingIIILeaves.arrowsOn(rt, dummy) == 1,
                "the thrown arrow never stuck on the dummy"))
            .method_36079(() -> context.method_46226(z[0] - dummy.method_23321() >= 0.6,
                "the arrow did not drive the dummy back toward its thrower (moved " + (z[0] - dummy.method_23321()) + ")"))
            .method_36085(() -> {
                // Label and HUD cost are read under one hudFlags value, so both reflect the state
                // with one arrow stuck: the label must have switched to Add Arrow and the shown
                // cost must equal exactly 10.
                Move zMove = rt.kit.move(Slot.SIGNATURE);
                int flags = rt.kit.hudFlags(rt);
                context.method_46226("Add Arrow".equals(zMove.label(flags)),
                    "Z does not read Add Arrow while an arrow is on them: " + hud(rt, Slot.SIGNATURE));
                context.method_46226(zMove.hudCost(flags, rt.kit.extra(rt)) == 10,
                    "Add Arrow shows a price it doesn't charge: " + hud(rt, Slot.SIGNATURE));
                // hp[0] is reused here as a plain float slot for rt.resource, taken just before
                // the second Z so the next step can compare the drop with the advertised 10.
                hp[0] = rt.resource;
                press(player, Key.SIGNATURE);
            }).method_36077(2, () -> release(player, Key.SIGNATURE)).method_36085(() -> {
                context.method_46226(AwakingIIILeaves.arrowsOn(rt, dummy) == 2,
                    "Z again did not add a second arrow (" + AwakingIIILeaves.arrowsOn(rt, dummy) + ")");
                // Allows 0.6 either side of 10: a resource of 100 before and 90 after gives |100 -
                // 90 - 10| = 0 and passes, while 100 to 88.5 gives 1.5 and fails.
                context.method_46226(Math.abs(hp[0] - rt.resource - 10) < 0.6f,
                    "adding an arrow cost " + (hp[0] - rt.resource) + ", the move says 10");
                // z[1] is captured right after the second arrow is confirmed, as the base for the
                // stay-in-place check that follows the wait.
                z[1] = dummy.method_23321();
            }).method_36076(8).method_36085(() -> {
                // After the wait the dummy must still be within 0.5 of z[1]; a dummy that drifted
                // 0.7 either way fails, which the message reads as the two arrows not cancelling.
                context.method_46226(Math.abs(dummy.method_23321() - z[1]) < 0.5,
                    "two opposite arrows did not cancel (moved " + (dummy.method_23321() - z[1]) + ")");
                // A third Z is pressed while the dummy sits between the two earlier arrows, so the
                // wall built next receives the result of three arrows.
                press(player, Key.SIGNATURE);
            }).method_36077(2, () -> release(player, Key.SIGNATURE)).method_36085(() -> {
                context.method_46226(AwakingIIILeaves.arrowsOn(rt, dummy) == 3, "Z a third time did not add an arrow");
                // put a two-high stone wall just past the dummy
                class_2338 at = class_2338.method_49637(dummy.method_23317(), dummy.method_23318(), dummy.method_23321() + 1.2);
                // Placement through the context takes relative coordinates, so the absolute x and
                // z of at are shifted by the absolute position the context returns for
                // field_10980, and y is fixed at 1; a reference x of 100 with at.x of 101 gives a
                // relative x of 1.
                class_2338 rel = new class_2338(
                    at.method_10263() - context.method_36052(class_2338.field_10980).method_10263(), 1,
                    at.method_10260() - context.method_36052(class_2338.field_10980).method_10260());
                // Both stone blocks are placed before Status.reset and the hp[1] snapshot, so
                // damage the dummy took before this step is kept out of the slam figure.
                context.method_35984(rel, class_2246.field_10340);
                context.method_35984(rel.method_10084(), class_2246.field_10340);
                Status.reset(dummy);
                // hp[1] is read only after the reset, so slam counts just the drop from here until
                // the arrow count returns to 0.
                hp[1] = dummy.method_6032();
            }).method_36079(() -> context.method_46226(AwakingIIILeaves.arrowsOn(rt, dummy) == 0,
                "the arrows never drove the dummy into the wall"))
            .method_36085(() -> {
                // slam is the drop since hp[1]: with hp[1] = 20 and a later reading of 18.5, slam
                // = 1.5, which clears the 1.2 floor below.
                float slam = hp[1] - dummy.method_6032();
                // The BEHAV line and the error check come before the damage assertion, so the slam
                // value is logged even when that assertion fails.
                StandGameTests.report(String.format("BEHAV awaking_iii_leaves slam=%.2f", slam));
                StandGameTests.noErrors(context, "awaking_iii_leaves behaviour");
                context.method_46226(slam >= 1.2f, "being driven into the wall did no damage (" + slam + ")");
            }).method_36075();
    }

    /** A stuck arrow drives the dummy all the way back to the user. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8d_awaking_iii_leaves_arrow_into_cuts", method_35932 = 300)
    public void awakingArrowIntoCuts(class_4516 context) {
        StandGameTests.floor(context);
        class_3222 player = StandGameTests.player(context, 1.5, 1.5, 0, 5);
        class_1576 dummy = StandGameTests.dummy(context, 1.5, 6.5);
        StandRuntime rt = StandGameTests.give(player, "awaking_iii_leaves");
        // hp[0] holds the dummy's reading from fresh before the throw, so dealt includes the
        // arrow's own hit as well as the slam; stuck latches once one arrow has been seen on the
        // dummy.
        final float[] hp = new float[1];
        final boolean[] stuck = new boolean[1];
        StandManager.ERRORS.clear();

        context.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            hp[0] = fresh(dummy);
            press(player, Key.SIGNATURE);
        }).method_36077(2, () -> release(player, Key.SIGNATURE)).method_36079(() -> {
            // Latching into stuck[0] keeps the result true once the count has been seen at 1, even
            // if this step runs again after the arrow has already pulled the dummy away and come
            // off.
            if (AwakingIIILeaves.arrowsOn(rt, dummy) == 1) stuck[0] = true;
            context.method_46226(stuck[0], "the thrown arrow never stuck on the dummy");
        }).method_36079(() -> context.method_46226(AwakingIIILeaves.arrowsOn(rt, dummy) == 0,
            "the arrow never drove the dummy into the user"))
            .method_36085(() -> {
                float dealt = hp[0] - dummy.method_6032();
                // dist is computed from the difference between the dummy's and the player's
                // positions as returned by method_19538.
                double dist = dummy.method_19538().method_1020(player.method_19538()).method_37267();
                StandGameTests.report(String.format("BEHAV awaking_iii_leaves intoCuts dealt=%.2f dist=%.2f", dealt, dist));
                StandGameTests.noErrors(context, "awaking_iii_leaves into cuts");
                // dist must be 3 or less: a dummy ending 2.5 from the player passes, one ending
                // 3.4 away fails.
                context.method_46226(dist <= 3, "the dummy did not arrive at the user (" + dist + " away)");
                // The floor of 2.2 is checked against the whole drop since hp[0], which covers
                // both the arrow and the slam.
                context.method_46226(dealt >= 2.2f, "arrow plus slam dealt only " + dealt + " (expected about 3.5)");
            }).method_36075();
    }

    /** R plants an arrow that shoves the dummy; pressed again it turns the arrow the way the user faces. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8d_awaking_iii_leaves_turning_arrow", method_35932 = 300)
    public void awakingTurningArrowShoves(class_4516 context) {
        StandGameTests.floor(context);
        class_3222 player = StandGameTests.player(context, 1.5, 1.5, 0, 0);
        class_1576 dummy = StandGameTests.dummy(context, 1.5, 3.5);
        StandRuntime rt = StandGameTests.give(player, "awaking_iii_leaves");
        // hp[0] and z[0] are taken just before R plants the arrow; the shove check measures growth
        // of z, so the dummy has to move toward larger z.
        final float[] hp = new float[1];
        final double[] z = new double[1];
        StandManager.ERRORS.clear();

        context.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            hp[0] = fresh(dummy);
            z[0] = dummy.method_23321();
            press(player, Key.SPECIAL_1);
        }).method_36077(2, () -> release(player, Key.SPECIAL_1)).method_36085(() -> {
            // There is no wait between the release and these checks, so fieldUp and the Turn Arrow
            // label must already reflect the planted arrow by then.
            context.method_46226(AwakingIIILeaves.fieldUp(rt), "no arrow was planted");
            context.method_46226("Turn Arrow".equals(rt.kit.move(Slot.SPECIAL_1).label(rt.kit.hudFlags(rt))),
                "R does not read Turn Arrow: " + hud(rt, Slot.SPECIAL_1));
        }).method_36079(() -> context.method_46226(dummy.method_23321() - z[0] >= 1.0,
            "the planted arrow never drove the dummy (moved " + (dummy.method_23321() - z[0]) + ")"))
            .method_36085(() -> {
                StandGameTests.report(String.format("BEHAV awaking_iii_leaves fieldShove=%.2f dealt=%.2f",
                    dummy.method_23321() - z[0], hp[0] - dummy.method_6032()));
                // The shove must take at least 1.0 off the dummy's hp[0] baseline, read before
                // anything was planted.
                context.method_46226(hp[0] - dummy.method_6032() >= 1.0f, "the shove did no damage");
                // face a new way and press R again
                player.method_36456(90);
                player.method_5847(90);
                press(player, Key.SPECIAL_1);
            }).method_36077(2, () -> release(player, Key.SPECIAL_1)).method_36085(() -> {
                // fieldDir may be null, which fails the check; otherwise its field_1352 component
                // must be below -0.9, the value the test expects for an arrow turned to face 90.
                class_243 dir = AwakingIIILeaves.fieldDir(rt);
                context.method_46226(dir != null && dir.field_1352 < -0.9,
                    "Turn Arrow did not turn the planted arrow the way you face (" + dir + ")");
                StandGameTests.noErrors(context, "awaking_iii_leaves turning arrow");
            }).method_36075();
    }

    /* space_trucking */

    /** Q's card catches and roots the dummy; folding it (F) deals damage. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8d_space_trucking_card_and_fold", method_35932 = 300)
    public void spaceTruckingCardThenFold(class_4516 context) {
        StandGameTests.floor(context);
        class_3222 player = StandGameTests.player(context, 1.5, 1.5, 0, 5);
        class_1576 dummy = StandGameTests.dummy(context, 1.5, 5.5);
        StandRuntime rt = StandGameTests.give(player, "space_trucking");
        // hp[0] is the dummy's reading taken just before F, so the fold damage excludes whatever
        // the card's catch did.
        final float[] hp = new float[1];
        StandManager.ERRORS.clear();

        context.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            // The return of fresh is ignored here because the fold baseline is taken in a later
            // step, after the card has caught the dummy.
            fresh(dummy);
            press(player, Key.SIGNATURE);
        }).method_36077(2, () -> release(player, Key.SIGNATURE))
            .method_36079(() -> context.method_46226(SpaceTrucking.pinned(rt, dummy), "the card never caught the dummy's leg"))
            .method_36085(() -> {
                // rooted is checked at StandManager.now(), so the root must be active at the
                // current time, not merely have been applied earlier.
                context.method_46226(Status.of(dummy).rooted(StandManager.now()), "a leg in the card did not root the dummy");
                hp[0] = dummy.method_6032();
                // F is pressed only after pinned and rooted both hold, so the fold acts on a
                // caught leg.
                press(player, Key.SPECIAL_2);
            }).method_36077(2, () -> release(player, Key.SPECIAL_2))
            .method_36079(() -> context.method_46226(!SpaceTrucking.pinned(rt, dummy), "Fold the Card never folded"))
            .method_36085(() -> {
                // fold is the drop since hp[0]: 20 before and 17 after gives 3.0, which passes the
                // 2.5 floor.
                float fold = hp[0] - dummy.method_6032();
                StandGameTests.report(String.format("BEHAV space_trucking fold=%.2f", fold));
                StandGameTests.noErrors(context, "space_trucking behaviour");
                // The floor of 2.5 leaves 1.0 of slack below the 3.5 that the message names.
                context.method_46226(fold >= 2.5f, "folding the card did " + fold + ", the move says 3.5");
            }).method_36075();
    }

    /** R stores a chair in the deck; pressed again it deals the chair out for free at the dummy. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8d_space_trucking_deal_out", method_35932 = 300)
    public void spaceTruckingChairDealtOut(class_4516 context) {
        StandGameTests.floor(context);
        class_3222 player = StandGameTests.player(context, 1.5, 1.5, 0, 8);
        class_1576 dummy = StandGameTests.dummy(context, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(player, "space_trucking");
        final float[] hp = new float[1];
        StandManager.ERRORS.clear();

        // The first R is pressed with no dummy reset, since it only has to put a chair into the
        // deck; stored(rt) must then read exactly 1.
        context.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            press(player, Key.SPECIAL_1);
        }).method_36077(2, () -> release(player, Key.SPECIAL_1))
            .method_36079(() -> context.method_46226(SpaceTrucking.stored(rt) == 1,
                "nothing went into the deck (" + SpaceTrucking.stored(rt) + ")"))
            .method_36076(2).method_36085(() -> {
                // Label and cost are read under one hudFlags value, and both must hold at once:
                // the label Deal Out and a shown cost of 0.
                Move move = rt.kit.move(Slot.SPECIAL_1);
                int flags = rt.kit.hudFlags(rt);
                context.method_46226("Deal Out".equals(move.label(flags)) && move.hudCost(flags, rt.kit.extra(rt)) == 0,
                    "R does not read a free Deal Out: " + hud(rt, Slot.SPECIAL_1));
                // The dummy's baseline is taken only now, just before the second R, so only the
                // dealt chair's hit counts toward dealt.
                hp[0] = fresh(dummy);
                press(player, Key.SPECIAL_1);
            }).method_36077(2, () -> release(player, Key.SPECIAL_1))
            .method_36085(() -> context.method_46226(SpaceTrucking.stored(rt) == 0, "R did not deal the chair out"))
            .method_36079(() -> {
                // dealt must reach 2.0; with hp[0] = 20, a reading of 18 or lower passes.
                float dealt = hp[0] - dummy.method_6032();
                context.method_46226(dealt >= 2.0f, "the dealt chair did not hit the dummy (dealt " + dealt + ")");
            }).method_36085(() -> {
                // The BEHAV line recomputes the drop from hp[0] at report time, so it can be
                // larger than the value the check above saw.
                StandGameTests.report(String.format("BEHAV space_trucking chair=%.2f", hp[0] - dummy.method_6032()));
                StandGameTests.noErrors(context, "space_trucking deal out");
            }).method_36075();
    }

    /* fun_fun_fun */

    /** Builds a two-block stone pillar and stands the player on top of it. */
    private static void onPillar(class_4516 context, class_3222 player, float pitch) {
        // Stone goes at relative heights 1 and 2 of column (1, 1), so its top is at relative
        // height 3, where the player is set down.
        context.method_35984(new class_2338(1, 1, 1), class_2246.field_10340);
        context.method_35984(new class_2338(1, 2, 1), class_2246.field_10340);
        // method_35978 turns the relative point into an absolute one, which method_5808 needs; the
        // pitch argument is passed through and the first angle is 0.
        class_243 at = context.method_35978(new class_243(1.5, 3.0, 1.5));
        player.method_5808(at.field_1352, at.field_1351, at.field_1350, 0, pitch);
        // The two further angle setters also get 0, matching the angle given with the position.
        player.method_5847(0);
        player.method_5636(0);
    }

    /** A tap and Q Touch mark a target from above; Pull the Strings then makes it a puppet. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8d_fun_fun_fun_marks_from_above", method_35932 = 300)
    public void funFunFunMarksFromAbove(class_4516 context) {
        StandGameTests.floor(context);
        class_3222 player = StandGameTests.player(context, 1.5, 1.5, 0, 60);
        class_1576 dummy = StandGameTests.dummy(context, 1.5, 3.0);
        StandRuntime rt = StandGameTests.give(player, "fun_fun_fun");
        StandManager.ERRORS.clear();

        // The pillar is built in the very first step, before the first wait, so the player already
        // stands above the dummy when the tap and Q Touch land.
        context.method_36041().method_36085(() -> onPillar(context, player, 60)).method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            fresh(dummy);
            // The tap on JAB comes first here; Q Touch follows, so the checks need at least one
            // mark after the tap and at least two after Q Touch.
            press(player, Key.JAB);
        }).method_36077(2, () -> release(player, Key.JAB))
            .method_36079(() -> context.method_46226(FunFunFun.marksOn(rt, dummy) >= 1,
                "a tap landed from above did not leave a Q mark (above: dy=" + (player.method_23318() - dummy.method_23318()) + ")"))
            .method_36076(10).method_36085(() -> press(player, Key.SIGNATURE))
            .method_36077(2, () -> release(player, Key.SIGNATURE))
            .method_36079(() -> context.method_46226(FunFunFun.marksOn(rt, dummy) >= 2,
                "Q Touch did not add a mark (" + FunFunFun.marksOn(rt, dummy) + ")"))
            .method_36076(4)
            .method_36085(() -> press(player, Key.SPECIAL_1)).method_36077(2, () -> release(player, Key.SPECIAL_1))
            .method_36079(() -> context.method_46226(FunFunFun.puppeting(rt, dummy),
                "Pull the Strings from above did not make the dummy a puppet"))
            .method_36085(() -> {
                // puppeted is read at StandManager.now(), so the puppet hold must be active at the
                // current time in the dummy's Status as well as in the kit's own puppeting check.
                context.method_46226(Status.of(dummy).puppeted(StandManager.now()), "the dummy is not held as a puppet");
                // The report reads marksOn again at this point, so it shows the count at the end,
                // which can differ from the two checked earlier.
                StandGameTests.report("BEHAV fun_fun_fun marks=" + FunFunFun.marksOn(rt, dummy) + " puppet=yes");
                StandGameTests.noErrors(context, "fun_fun_fun behaviour");
            }).method_36075();
    }

    /** Two marks from above, then the ultimate: the full puppet strikes itself with its own hands. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8d_fun_fun_fun_marionette", method_35932 = 400)
    public void funFunFunMarionetteStrikes(class_4516 context) {
        StandGameTests.floor(context);
        class_3222 player = StandGameTests.player(context, 1.5, 1.5, 0, 60);
        class_1576 dummy = StandGameTests.dummy(context, 1.5, 3.0);
        StandRuntime rt = StandGameTests.give(player, "fun_fun_fun");
        final float[] hp = new float[1];
        StandManager.ERRORS.clear();

        // The order is reversed from the marks test: Q Touch first, then the tap, and the checks
        // again need counts of at least 1 and then 2.
        context.method_36041().method_36085(() -> onPillar(context, player, 60)).method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            fresh(dummy);
            press(player, Key.SIGNATURE);
        }).method_36077(2, () -> release(player, Key.SIGNATURE))
            .method_36079(() -> context.method_46226(FunFunFun.marksOn(rt, dummy) >= 1, "Q Touch did not mark the dummy"))
            .method_36076(10).method_36085(() -> press(player, Key.JAB)).method_36077(2, () -> release(player, Key.JAB))
            .method_36079(() -> context.method_46226(FunFunFun.marksOn(rt, dummy) >= 2,
                "the tap from above did not add a second mark (" + FunFunFun.marksOn(rt, dummy) + ")"))
            .method_36076(20).method_36085(() -> {
                // The resource is set straight to resourceMax so the ultimate can fire, and hp[0]
                // is taken after that so only the ultimate's damage is measured.
                rt.resource = rt.kit.resourceMax;
                hp[0] = fresh(dummy);
                press(player, Key.ULTIMATE);
            }).method_36077(2, () -> release(player, Key.ULTIMATE))
            .method_36079(() -> context.method_46226(FunFunFun.puppeting(rt, dummy), "the full puppet never took hold"))
            .method_36079(() -> {
                // dealt must reach 2.0 from the hp[0] baseline; this check comes after puppeting
                // holds, so the strikes are measured on the puppet.
                float dealt = hp[0] - dummy.method_6032();
                context.method_46226(dealt >= 2.0f, "the puppet's own hands did not strike it (dealt " + dealt + ")");
            }).method_36085(() -> {
                StandGameTests.report(String.format("BEHAV fun_fun_fun marionette=%.2f", hp[0] - dummy.method_6032()));
                StandGameTests.noErrors(context, "fun_fun_fun marionette");
            }).method_36075();
    }

    /** On level ground the strings yank the dummy and make it strike itself, but make no puppet. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8d_fun_fun_fun_strings_jerk", method_35932 = 300)
    public void funFunFunStringsJerk(class_4516 context) {
        StandGameTests.floor(context);
        // No pillar is built, so this runs the strings with the player on the same ground as the
        // dummy.
        class_3222 player = StandGameTests.player(context, 1.5, 1.5, 0, 10);
        class_1576 dummy = StandGameTests.dummy(context, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(player, "fun_fun_fun");
        final float[] hp = new float[1];
        final double[] z = new double[1];
        StandManager.ERRORS.clear();

        context.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            fresh(dummy);
            press(player, Key.SIGNATURE);
        }).method_36077(2, () -> release(player, Key.SIGNATURE))
            .method_36079(() -> context.method_46226(FunFunFun.marksOn(rt, dummy) >= 1, "Q Touch did not mark the dummy"))
            .method_36076(12).method_36085(() -> {
                // Zeroing every cooldownUntil entry lets the second Q Touch fire even though the
                // first one started its cooldown a few steps earlier.
                Arrays.fill(rt.cooldownUntil, 0);
                press(player, Key.SIGNATURE);
            }).method_36077(2, () -> release(player, Key.SIGNATURE))
            .method_36079(() -> context.method_46226(FunFunFun.marksOn(rt, dummy) >= 2,
                "a second Q Touch did not add a mark (" + FunFunFun.marksOn(rt, dummy) + ")"))
            .method_36076(16).method_36085(() -> {
                // Resource, hp[0] and z[0] are all set just before R, so the damage and yank
                // checks measure only what the strings do.
                rt.resource = rt.kit.resourceMax;
                hp[0] = fresh(dummy);
                z[0] = dummy.method_23321();
                press(player, Key.SPECIAL_1);
            }).method_36077(2, () -> release(player, Key.SPECIAL_1)).method_36079(() -> {
                float dealt = hp[0] - dummy.method_6032();
                // The strike needs only 1.4 here, below the 2.0 that the ultimate's puppet must
                // deal in the other tests.
                context.method_46226(dealt >= 1.4f, "the strings did not make the dummy's own hand strike it (dealt " + dealt + ")");
            }).method_36079(() -> context.method_46226(z[0] - dummy.method_23321() >= 0.6,
                "the marks did not yank the dummy toward the user (moved " + (z[0] - dummy.method_23321()) + ")"))
            .method_36085(() -> {
                // On level ground the result must not count as puppeting, even though the yank and
                // self-strike checks above passed.
                context.method_46226(!FunFunFun.puppeting(rt, dummy), "on level ground the strings made a puppet");
                StandGameTests.report(String.format("BEHAV fun_fun_fun jerk=%.2f yank=%.2f",
                    hp[0] - dummy.method_6032(), z[0] - dummy.method_23321()));
                StandGameTests.noErrors(context, "fun_fun_fun strings jerk");
            }).method_36075();
    }

    /** The full puppet from the ultimate also takes hold with the user on level ground. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8d_fun_fun_fun_marionette_level", method_35932 = 400)
    public void funFunFunMarionetteLevel(class_4516 context) {
        StandGameTests.floor(context);
        class_3222 player = StandGameTests.player(context, 1.5, 1.5, 0, 10);
        // Placed like the strings test, so this test sees whether the ultimate takes hold without
        // any height advantage.
        class_1576 dummy = StandGameTests.dummy(context, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(player, "fun_fun_fun");
        final float[] hp = new float[1];
        StandManager.ERRORS.clear();

        context.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            fresh(dummy);
            press(player, Key.SIGNATURE);
        }).method_36077(2, () -> release(player, Key.SIGNATURE))
            .method_36079(() -> context.method_46226(FunFunFun.marksOn(rt, dummy) >= 1, "Q Touch did not mark the dummy"))
            .method_36076(12).method_36085(() -> {
                // Same cooldown reset as the strings test, letting the second Q Touch fire without
                // waiting.
                Arrays.fill(rt.cooldownUntil, 0);
                press(player, Key.SIGNATURE);
            }).method_36077(2, () -> release(player, Key.SIGNATURE))
            .method_36079(() -> context.method_46226(FunFunFun.marksOn(rt, dummy) >= 2, "a second Q Touch did not add a mark"))
            .method_36076(16).method_36085(() -> {
                // Resource is filled to resourceMax for the ultimate, and hp[0] is taken after it,
                // so the 2.0 floor counts only the puppet's strikes.
                rt.resource = rt.kit.resourceMax;
                hp[0] = fresh(dummy);
                press(player, Key.ULTIMATE);
            }).method_36077(2, () -> release(player, Key.ULTIMATE))
            .method_36079(() -> context.method_46226(FunFunFun.puppeting(rt, dummy),
                "the full puppet never took hold on level ground"))
            .method_36079(() -> {
                float dealt = hp[0] - dummy.method_6032();
                context.method_46226(dealt >= 2.0f, "the puppet's own hands did not strike it (dealt " + dealt + ")");
            }).method_36085(() -> {
                StandGameTests.report(String.format("BEHAV fun_fun_fun marionetteLevel=%.2f", hp[0] - dummy.method_6032()));
                StandGameTests.noErrors(context, "fun_fun_fun marionette level");
            }).method_36075();
    }

    /* born_this_way */

    /** Cold Touch touches the dummy; R throws the pen, which lands open and brings the rider to it. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8d_born_this_way_pen_brings_rider", method_35932 = 400)
    public void bornThisWayPenBringsTheRider(class_4516 context) {
        StandGameTests.floor(context);
        class_3222 player = StandGameTests.player(context, 1.5, 1.5, 0, 10);
        // The dummy stands at 4.0, closer than in the arrow tests, within reach of Cold Touch.
        class_1576 dummy = StandGameTests.dummy(context, 1.5, 4.0);
        StandRuntime rt = StandGameTests.give(player, "born_this_way");
        final float[] hp = new float[1];
        StandManager.ERRORS.clear();

        context.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            fresh(dummy);
            press(player, Key.SIGNATURE);
        }).method_36077(2, () -> release(player, Key.SIGNATURE))
            .method_36079(() -> context.method_46226(BornThisWay.touched(rt, dummy), "Cold Touch did not touch the dummy"))
            .method_36085(() -> {
                // Asserting that no rider is present before R rules out a rider that arrived from
                // the touch alone, so the later ridingAt pass is caused by the open pen.
                context.method_46226(!BornThisWay.ridingAt(rt, dummy), "the rider came before anything was opened");
                // The baseline is retaken after the touch, so Cold Touch's own damage is kept out
                // of the ram figure.
                hp[0] = fresh(dummy);
                press(player, Key.SPECIAL_1);
            }).method_36077(2, () -> release(player, Key.SPECIAL_1))
            .method_36079(() -> context.method_46226(BornThisWay.penOpen(rt), "the pen never landed open"))
            .method_36079(() -> context.method_46226(BornThisWay.ridingAt(rt, dummy),
                "the open pen did not bring the rider to the touched dummy"))
            .method_36079(() -> {
                float dealt = hp[0] - dummy.method_6032();
                // The ram must take at least 1.75 off the post-touch baseline.
                context.method_46226(dealt >= 1.75f, "the rider never rammed the dummy (dealt " + dealt + ")");
            }).method_36085(() -> {
                // frostOn is formatted with %d, so it has to be an integral type; a float or
                // double there would make String.format throw IllegalFormatConversionException.
                StandGameTests.report(String.format("BEHAV born_this_way ride=%.2f frost=%d",
                    hp[0] - dummy.method_6032(), BornThisWay.frostOn(rt, dummy)));
                StandGameTests.noErrors(context, "born_this_way behaviour");
            }).method_36075();
    }

    /** Opening a trapdoor by the touched dummy brings the rider; closing it sends the rider away. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8d_born_this_way_door_closes_it", method_35932 = 300)
    public void bornThisWayClosingSendsItAway(class_4516 context) {
        StandGameTests.floor(context);
        class_3222 player = StandGameTests.player(context, 1.5, 1.5, 0, 10);
        class_1576 dummy = StandGameTests.dummy(context, 1.5, 4.0);
        StandRuntime rt = StandGameTests.give(player, "born_this_way");
        // The trapdoor position is relative to the test structure, like every block placement
        // through the context here.
        class_2338 door = new class_2338(3, 1, 4);
        StandManager.ERRORS.clear();

        // The trapdoor is placed with its default state in the first step, before the touch, so
        // the later explicit change of field_12537 is a transition the kit can observe.
        context.method_36041().method_36085(() -> context.method_35986(door, class_2246.field_10137.method_9564()))
            .method_36076(10).method_36085(() -> {
                // The touch must register before the trapdoor changes, since the rider is only
                // expected at a dummy that is already touched.
                StandGameTests.refill(rt);
                fresh(dummy);
                press(player, Key.SIGNATURE);
            }).method_36077(2, () -> release(player, Key.SIGNATURE))
            .method_36079(() -> context.method_46226(BornThisWay.touched(rt, dummy), "Cold Touch did not touch the dummy"))
            .method_36076(4)
            .method_36085(() -> context.method_35986(door,
                class_2246.field_10137.method_9564().method_11657(class_2741.field_12537, true)))
            .method_36079(() -> context.method_46226(BornThisWay.ridingAt(rt, dummy),
                "opening the trapdoor by the touched dummy did not bring the rider"))
            .method_36085(() -> context.method_35986(door,
                class_2246.field_10137.method_9564().method_11657(class_2741.field_12537, false)))
            .method_36079(() -> context.method_46226(!BornThisWay.ridingAt(rt, dummy),
                "closing the trapdoor did not send the rider away"))
            .method_36085(() -> {
                // Reaching this step means the rider appeared with field_12537 set to true and was
                // gone with it set back to false.
                StandGameTests.report("BEHAV born_this_way door opened -> rider, closed -> gone");
                StandGameTests.noErrors(context, "born_this_way door");
            }).method_36075();
    }

    /* putting the stand away: its moves must stop acting on the dummy */

    /** Clears cooldowns and recovery and refills resource and stamina so the next move fires at once. */
    private static void clearCooldowns(StandRuntime rt) {
        // Every cooldown slot and the recovery value are zeroed so the next R is not held back by
        // the throw just made.
        Arrays.fill(rt.cooldownUntil, 0);
        rt.recoveryUntil = 0;
        rt.resource = rt.kit.resourceMax;
        // stamina uses rt.maxStamina() while resource uses the kit's resourceMax field, so each is
        // set to its own cap.
        rt.stamina = rt.maxStamina();
    }

    /**
     * Looks up the entity's attribute instance for class_5134.field_23719 and asks it for a
     * modifier with id beltania:<id>; a missing attribute gives false rather than a null
     * dereference. For example, "fun_fun_fun_pinned" looks for beltania:fun_fun_fun_pinned.
     */
    private static boolean hasModifier(class_1309 entity, String id) {
        class_1324 attribute = entity.method_5996(class_5134.field_23719);
        return attribute != null
            && attribute.method_6199(class_2960.method_60655("beltania", id)) != null;
    }

    /** A planted arrow has to come down when the stand is put away. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8d_awaking_iii_leaves_stand_off_quiet", method_35932 = 300)
    public void awakingQuietWhenPutAway(class_4516 context) {
        StandGameTests.floor(context);
        class_3222 player = StandGameTests.player(context, 1.5, 1.5, 0, 0);
        class_1576 dummy = StandGameTests.dummy(context, 1.5, 3.5);
        StandRuntime rt = StandGameTests.give(player, "awaking_iii_leaves");
        // hp[0] and z[0] are taken before R, so any shove or damage after the stand is put away
        // shows up against them.
        final float[] hp = new float[1];
        final double[] z = new double[1];
        StandManager.ERRORS.clear();

        context.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            hp[0] = fresh(dummy);
            z[0] = dummy.method_23321();
            // fieldUp is checked in the same step as the press, so the arrow must be planted by
            // the press call itself, with no tick in between.
            press(player, Key.SPECIAL_1);
            context.method_46226(AwakingIIILeaves.fieldUp(rt), "no arrow was planted");
            // desummon runs in that same step, so the arrow has to come down immediately, before
            // it has had a tick to shove the dummy.
            StandManager.desummon(rt);
            context.method_46226(!AwakingIIILeaves.fieldUp(rt),
                "putting the stand away left the planted arrow up");
        }).method_36077(2, () -> release(player, Key.SPECIAL_1)).method_36077(40, () -> {
            // After the long wait the dummy may have moved under 0.5 and lost under 0.05, small
            // margins around the 0 and 0 the report expects.
            double moved = dummy.method_23321() - z[0];
            float dealt = hp[0] - dummy.method_6032();
            StandGameTests.report(String.format("BEHAV awaking_iii_leaves standOff moved=%.2f dealt=%.2f (expect 0, 0)",
                moved, dealt));
            StandGameTests.noErrors(context, "awaking_iii_leaves stand off");
            // Both limits must hold together: a dummy that did not move but still lost 0.1 fails.
            context.method_46226(moved < 0.5 && dealt < 0.05f,
                "with the stand put away the dummy was still shoved (moved " + moved + ", dealt " + dealt + ")");
        }).method_36075();
    }

    /** Putting the stand away releases the marks' pin and lets the marks fade. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8d_fun_fun_fun_stand_off_quiet", method_35932 = 300)
    public void funFunFunQuietWhenPutAway(class_4516 context) {
        StandGameTests.floor(context);
        class_3222 player = StandGameTests.player(context, 1.5, 1.5, 0, 60);
        class_1576 dummy = StandGameTests.dummy(context, 1.5, 3.0);
        StandRuntime rt = StandGameTests.give(player, "fun_fun_fun");
        StandManager.ERRORS.clear();

        // The pillar is built first because the pin modifier is only expected while the player is
        // above the dummy.
        context.method_36041().method_36085(() -> onPillar(context, player, 60)).method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            fresh(dummy);
            press(player, Key.SIGNATURE);
        }).method_36077(2, () -> release(player, Key.SIGNATURE))
            .method_36079(() -> context.method_46226(FunFunFun.marksOn(rt, dummy) >= 1, "Q Touch did not mark the dummy"))
            .method_36079(() -> context.method_46226(hasModifier(dummy, "fun_fun_fun_pinned"),
                "the marks don't pin the dummy while you're above it"))
            .method_36085(() -> StandManager.desummon(rt))
            .method_36077(4, () -> context.method_46226(!hasModifier(dummy, "fun_fun_fun_pinned"),
                "with the stand put away the marks still pin the dummy"))
            .method_36079(() -> context.method_46226(FunFunFun.marksOn(rt, dummy) == 0,
                "with the stand put away the marks never faded"))
            .method_36085(() -> {
                // Reaching this step means the pin modifier was gone a short wait after desummon
                // and the mark count later fell to 0.
                StandGameTests.report("BEHAV fun_fun_fun standOff pin released, marks faded");
                StandGameTests.noErrors(context, "fun_fun_fun stand off");
            }).method_36075();
    }

    /**
     * With the stand put away, opening a trapdoor by the touched dummy brings no rider and does no
     * harm; with the stand out again the same trapdoor brings the rider.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8d_born_this_way_stand_off_quiet", method_35932 = 300)
    public void bornThisWayQuietWhenPutAway(class_4516 context) {
        StandGameTests.floor(context);
        class_3222 player = StandGameTests.player(context, 1.5, 1.5, 0, 10);
        class_1576 dummy = StandGameTests.dummy(context, 1.5, 4.0);
        StandRuntime rt = StandGameTests.give(player, "born_this_way");
        // The trapdoor sits at the same relative spot as in the door test, so the two tests differ
        // only in whether the stand is out.
        class_2338 door = new class_2338(3, 1, 4);
        final float[] hp = new float[1];
        StandManager.ERRORS.clear();

        context.method_36041().method_36085(() -> context.method_35986(door, class_2246.field_10137.method_9564()))
            .method_36076(10).method_36085(() -> {
                StandGameTests.refill(rt);
                fresh(dummy);
                press(player, Key.SIGNATURE);
            }).method_36077(2, () -> release(player, Key.SIGNATURE))
            .method_36079(() -> context.method_46226(BornThisWay.touched(rt, dummy), "Cold Touch did not touch the dummy"))
            .method_36076(4).method_36085(() -> {
                // The stand is put away before hp[0] is read and before the trapdoor opens, so any
                // rider or damage afterwards would come from a kit acting while put away.
                StandManager.desummon(rt);
                hp[0] = dummy.method_6032();
                context.method_35986(door,
                    class_2246.field_10137.method_9564().method_11657(class_2741.field_12537, true));
            }).method_36077(30, () -> {
                // Both absences, no rider and a drop under 0.05, are checked after the wait so a
                // delayed effect would still be caught.
                context.method_46226(!BornThisWay.ridingAt(rt, dummy),
                    "with the stand put away, opening a trapdoor still brought the rider");
                context.method_46226(hp[0] - dummy.method_6032() < 0.05f, "with the stand put away the dummy was still hurt");
                // bring the stand back out and close the trapdoor so it can be opened again
                StandManager.summon(rt);
                rt.summonReadyAt = 0;
                // Closing first means the next step's open is a fresh change of field_12537 from
                // false to true rather than setting a value that is already true.
                context.method_35986(door,
                    class_2246.field_10137.method_9564().method_11657(class_2741.field_12537, false));
            }).method_36077(4, () -> context.method_35986(door,
                class_2246.field_10137.method_9564().method_11657(class_2741.field_12537, true)))
            .method_36079(() -> context.method_46226(BornThisWay.ridingAt(rt, dummy),
                "with the stand out again, opening the trapdoor did not bring the rider"))
            .method_36085(() -> {
                // Passing here shows the touch from before the stand was put away still counts
                // once it is out again, since no new Cold Touch is made.
                StandGameTests.report("BEHAV born_this_way standOff: no rider; out again: rider");
                StandGameTests.noErrors(context, "born_this_way stand off");
            }).method_36075();
    }

    /** Successive R throws land as an open pen, then an open notebook, then an open phone. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8d_born_this_way_open_things", method_35932 = 400)
    public void bornThisWayTossesEachOpenThing(class_4516 context) {
        StandGameTests.floor(context);
        // No dummy is placed, because the checks read only the kit's openThing and not any hit.
        class_3222 player = StandGameTests.player(context, 1.5, 1.5, 0, 35);
        StandRuntime rt = StandGameTests.give(player, "born_this_way");
        StandManager.ERRORS.clear();

        context.method_36041().method_36076(10).method_36085(() -> {
            // The first throw uses refill; the later throws use clearCooldowns, which also zeroes
            // recoveryUntil and resets stamina so each R fires at once.
            StandGameTests.refill(rt);
            press(player, Key.SPECIAL_1);
        }).method_36077(2, () -> release(player, Key.SPECIAL_1))
            .method_36079(() -> context.method_46226("PEN".equals(BornThisWay.openThing(rt)),
                "the first throw did not land as an open pen (" + BornThisWay.openThing(rt) + ")"))
            .method_36085(() -> {
                // Without clearing, the second R would meet the cooldown left by the first throw,
                // and openThing would still read PEN.
                clearCooldowns(rt);
                press(player, Key.SPECIAL_1);
            }).method_36077(2, () -> release(player, Key.SPECIAL_1))
            .method_36079(() -> context.method_46226("NOTEBOOK".equals(BornThisWay.openThing(rt)),
                "the second throw did not land as an open notebook (" + BornThisWay.openThing(rt) + ")"))
            .method_36085(() -> {
                // Cleared again so the third throw fires, which must advance the sequence from
                // NOTEBOOK to PHONE.
                clearCooldowns(rt);
                press(player, Key.SPECIAL_1);
            }).method_36077(2, () -> release(player, Key.SPECIAL_1))
            .method_36079(() -> context.method_46226("PHONE".equals(BornThisWay.openThing(rt)),
                "the third throw did not land as an open phone (" + BornThisWay.openThing(rt) + ")"))
            .method_36085(() -> {
                // Reaching this step means three consecutive throws gave PEN, NOTEBOOK and PHONE
                // in that order.
                StandGameTests.report("BEHAV born_this_way open things: pen, notebook, phone");
                StandGameTests.noErrors(context, "born_this_way open things");
            }).method_36075();
    }
}
