/*
 * Runs timed game tests that set up a floor, a player holding a given stand, and a dummy or a
 * second player, then press keys and check health, resource, cooldown and kit state. Each test
 * clears the shared StandManager.ERRORS list, refills the runtime, takes a baseline just before
 * the action under test, presses a key and releases it in a later step, and compares readings in
 * the final step. One-element arrays carry values from one step to the next, because the step
 * lambdas can only capture effectively final locals.
 */
package com.beltania.test;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.kits.part7.SugarMountain;
import com.beltania.kits.part7.TheWorldParallel;
import com.beltania.kits.part7.TicketToRide;
import com.beltania.stand.Key;
import com.beltania.stand.Move;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1576;
import net.minecraft.class_2246;
import net.minecraft.class_238;
import net.minecraft.class_3222;
import net.minecraft.class_4516;
import net.minecraft.class_6302;

/** Part 7F behavioural checks: the World Parallel's hidden Gas and Match,
 *  the stop that cannot touch, the hung knives, the free match, the cart
 *  that is called not chased, Divine Protection, the face-to-face trades of
 *  Sugar Mountain, and the trial that absorbs the dummy. */
public class BehaviorP7FTests implements FabricGameTest {

    /** A fresh live dummy at full health, no leftover douse or reactions. */
    private static float freshHp(class_1576 dummy) {
        // The dummy is restored and its Status reset before the reading is taken. Callers subtract
        // a later reading from this returned value, so the drop counts only what happens after the
        // baseline.
        dummy.method_6033(dummy.method_6063());
        Status.reset(dummy);
        return dummy.method_6032();
    }

    private static void press(class_4516 h, class_3222 p, Key k) {
        // Sends only the key-down state. Every test therefore follows a press with a separate
        // StandGameTests.key(..., false) step that releases the key.
        StandGameTests.key(p, k, true);
    }

    // -------- The World Parallel: hidden resources --------

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7f_the_world_parallel_gas_and_match", method_35932 = 300)
    public void theWorldParallelGasAndMatch(class_4516 h) {
        // Dummy at 4.5 against the player's 1.5 puts it 3 blocks ahead, as the inline comment
        // says.
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 15);
        class_1576 dummy = StandGameTests.dummy(h, 1.5, 4.5); // 3 blocks ahead
        StandRuntime rt = StandGameTests.give(p, "the_world_parallel");

        float[] hp = new float[1];
        // ERRORS is a static list shared by every test. Clearing it here removes entries left by
        // earlier tests before this sequence starts, so noErrors in the last step judges only this
        // run.
        StandManager.ERRORS.clear();
        h.method_36041()
                .method_36076(10).method_36085(() -> {
                    StandGameTests.refill(rt);
                    // The first SPECIAL_2 press is the Douse. The second press below uses the same
                    // key on the now doused dummy and is expected to act as the match.
                    press(h, p, Key.SPECIAL_2); // Douse
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false))
                .method_36077(16, () -> {
                    // Douse is checked before the baseline. If this fails, the fault lies with the
                    // gas can, not with the match.
                    h.method_46226(TheWorldParallel.doused(rt, dummy),
                            "the gas can did not douse the dummy");
                    // The baseline is taken after the douse and right before the match, so the
                    // final drop is the match alone. With 3 expected, the 2.4 floor allows a 20%
                    // shortfall.
                    hp[0] = freshHp(dummy);
                    press(h, p, Key.SPECIAL_2); // The match
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false))
                .method_36077(14, () -> {
                    // The match lands 3 on top of the doused dummy.
                    float dealt = hp[0] - dummy.method_6032();
                    StandGameTests.report(String.format(
                            "BEHAV the_world_parallel ignite=%.2f (expect ~3)", dealt));
                    StandGameTests.noErrors(h, "the_world_parallel behaviour");
                    h.method_46226(dealt >= 2.4f, "the match lit the doused dummy for "
                            + dealt + ", not 3");
                    // The dummy must no longer be doused once it has burned, so lighting it is
                    // expected to use up the douse.
                    h.method_46226(!TheWorldParallel.doused(rt, dummy),
                            "the dummy is still doused after it caught fire");
                })
                .method_36075();
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7f_the_world_parallel_stop_cannot_touch", method_35932 = 300)
    public void theWorldParallelStopCannotTouch(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 15);
        // Dummy at 3.5 against the player's 1.5 is 2 blocks off, inside jab reach. A zero drop can
        // then come only from the stop rule, not from range.
        class_1576 dummy = StandGameTests.dummy(h, 1.5, 3.5); // 2 blocks ahead: jab range
        StandRuntime rt = StandGameTests.give(p, "the_world_parallel");

        float[] hp = new float[1];
        float[] meter = new float[1];
        StandManager.ERRORS.clear();
        h.method_36041()
                .method_36076(10).method_36085(() -> {
                    StandGameTests.refill(rt);
                    // The meter is read after the refill, so the later comparison measures only
                    // what the stop spends. The 0.01 slack covers float rounding.
                    meter[0] = rt.resource;
                    hp[0] = freshHp(dummy);
                    press(h, p, Key.SPECIAL_1); // Stop Time
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
                .method_36077(30, () -> {
                    // The stop must already be active when the jab is pressed; otherwise a zero
                    // drop would prove nothing.
                    h.method_46226(TheWorldParallel.inOwnStop(rt),
                            "THE WORLD (Parallel) did not stop time after its startup");
                    press(h, p, Key.JAB); // Stopped Jab at a frozen dummy 2 away
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.JAB, false))
                .method_36077(50, () -> {
                    float dealt = hp[0] - dummy.method_6032();
                    StandGameTests.report(String.format(
                            "BEHAV the_world_parallel stopJab=%.2f (expect 0) cooldown=%d",
                            dealt, rt.cooldownLeft(Slot.SPECIAL_1)));
                    StandGameTests.noErrors(h, "the_world_parallel behaviour");
                    // By this step the 2 s stop is expected to be over. The cooldown check of at
                    // least 300 is made here, after the stop has ended.
                    h.method_46226(!TheWorldParallel.inOwnStop(rt),
                            "the 2 s stop did not end");
                    // Under 0.3 is accepted as no touch at all.
                    h.method_46226(dealt < 0.3f, "a jab in its own stop touched the "
                            + "frozen dummy for " + dealt);
                    h.method_46226(rt.resource >= meter[0] - 0.01f,
                            "the stop spent meter (it needs no charging)");
                    h.method_46226(rt.cooldownLeft(Slot.SPECIAL_1) >= 300,
                            "the stop is not on its cooldown after it ended");
                })
                .method_36075();
    }

    /** The live knives a player owns within 8 blocks of them. */
    private static int liveKnives(class_4516 h, class_3222 p) {
        int n = 0;
        // Gathers the projectiles in the area built around the player's position with 8 as the
        // margin. Anything outside that area is never counted.
        for (StandProjectileEntity t : h.method_35943().method_18467(
                StandProjectileEntity.class,
                new class_238(p.method_24515()).method_1014(8.0))) {
            // A projectile counts only if it is live, carries the "twp_knife" visual and belongs
            // to this player. Projectiles from other owners or with other visuals never raise the
            // count.
            if (!t.method_31481() && "twp_knife".equals(t.visual())
                    && t.ownerId() == p.method_5628()) {
                n++;
            }
        }
        return n;
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7f_the_world_parallel_knife_hangs", method_35932 = 300)
    public void theWorldParallelKnifeHangsUntilResume(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 15);
        class_1576 dummy = StandGameTests.dummy(h, 1.5, 4.0); // 2.5 blocks ahead
        StandRuntime rt = StandGameTests.give(p, "the_world_parallel");

        float[] hp = new float[1];
        StandManager.ERRORS.clear();
        h.method_36041()
                .method_36076(10).method_36085(() -> {
                    StandGameTests.refill(rt);
                    press(h, p, Key.SPECIAL_1); // Stop Time
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
                .method_36077(30, () -> {
                    // The knives are thrown only once the stop is confirmed, so their hanging
                    // behaviour is tested inside the stop.
                    h.method_46226(TheWorldParallel.inOwnStop(rt),
                            "THE WORLD (Parallel) did not stop time after its startup");
                    // The baseline is taken inside the stop and before the throw. The final drop
                    // is then the hung knife landing, expected about 0.9 against a floor of 0.75.
                    hp[0] = freshHp(dummy);
                    press(h, p, Key.SIGNATURE); // knives at a dummy frozen in time
                })
                .method_36077(1, () -> StandGameTests.key(p, Key.SIGNATURE, false))
                .method_36077(8, () -> {
                    // Still inside the stop: the knife must hang rather than be
                    // spent on the motionless target.
                    int hung = liveKnives(h, p);
                    StandGameTests.report("BEHAV the_world_parallel knivesHungInStop="
                            + hung + " (expect 1)");
                    // Confirms the stop is still running while the knives are counted. After the
                    // stop, a zero count could just mean the knife had landed normally.
                    h.method_46226(TheWorldParallel.inOwnStop(rt),
                            "the stop ended too early for this check");
                    h.method_46226(hung >= 1, "the knife was spent on the frozen "
                            + "dummy inside the stop instead of hanging");
                })
                .method_36077(45, () -> {
                    // The stop has ended: by now the hung knife has landed.
                    float dealt = hp[0] - dummy.method_6032();
                    StandGameTests.report(String.format(
                            "BEHAV the_world_parallel knifeOnResume=%.2f (expect ~0.9)", dealt));
                    StandGameTests.noErrors(h, "the_world_parallel knife behaviour");
                    // The landing is only checked once the stop has ended, because the knife is
                    // expected to land on the resume.
                    h.method_46226(!TheWorldParallel.inOwnStop(rt),
                            "the 2 s stop did not end");
                    h.method_46226(dealt >= 0.75f, "the hung knife did not land in "
                            + "full on the resume (dealt " + dealt + ")");
                })
                .method_36075();
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7f_the_world_parallel_match_is_free", method_35932 = 300)
    public void theWorldParallelMatchIsFree(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 15);
        class_1576 dummy = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "the_world_parallel");

        float[] hp = new float[1];
        StandManager.ERRORS.clear();
        h.method_36041()
                .method_36076(10).method_36085(() -> {
                    StandGameTests.refill(rt);
                    press(h, p, Key.SPECIAL_2); // Douse
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false))
                .method_36077(16, () -> {
                    // Douse must hold first, since the key reads Light Match only while the dummy
                    // is doused.
                    h.method_46226(TheWorldParallel.doused(rt, dummy),
                            "the gas can did not douse the dummy");
                    // The meter is emptied before the match is pressed.
                    rt.resource = 0;
                    // The flags from hudFlags drive both the label and hudCost. The HUD is
                    // therefore read in the same doused state the press will see.
                    int flags = rt.kit.hudFlags(rt);
                    Move g = rt.kit.move(Slot.SPECIAL_2);
                    h.method_46226("Light Match".equals(g.label(flags)),
                            "G does not read Light Match while the dummy is doused");
                    // The HUD must show the match as free, to within 0.01, not just let it fire.
                    h.method_46226(g.hudCost(flags, rt.kit.extra(rt)) <= 0.01f,
                            "the HUD prices the free match at "
                                    + g.hudCost(flags, rt.kit.extra(rt)) + " Setup");
                    // The baseline is taken after the douse, so the final drop is the match alone,
                    // held to the same 2.4 floor as the paid match.
                    hp[0] = freshHp(dummy);
                    press(h, p, Key.SPECIAL_2); // The match, with nothing in the meter
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false))
                .method_36077(14, () -> {
                    float dealt = hp[0] - dummy.method_6032();
                    StandGameTests.report(String.format(
                            "BEHAV the_world_parallel freeMatch=%.2f (expect ~3)", dealt));
                    StandGameTests.noErrors(h, "the_world_parallel match behaviour");
                    h.method_46226(dealt >= 2.4f, "with no Setup the match lit the "
                            + "doused dummy for " + dealt + ", not 3");
                })
                .method_36075();
    }

    // -------- Ticket to Ride: called, not chased --------

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7f_ticket_to_ride_cart_in_corridor", method_35932 = 300)
    public void ticketToRideCartInCorridor(class_4516 h) {
        StandGameTests.floor(h);
        // Sides of a 2-wide, 2-tall corridor.
        for (int z = 3; z < 8; z++) {
            for (int y = 1; y <= 2; y++) {
                h.method_35946(1, y, z, class_2246.field_10340);
                h.method_35946(2, y, z, class_2246.field_10340);
                h.method_35946(5, y, z, class_2246.field_10340);
                h.method_35946(6, y, z, class_2246.field_10340);
            }
        }
        class_3222 p = StandGameTests.player(h, 4.0, 0.5, 0, 10);
        // Dummy at z 5.5 against the player's 0.5 is 5 blocks ahead, inside the corridor.
        class_1576 dummy = StandGameTests.dummy(h, 4.0, 5.5); // 5 ahead
        StandRuntime rt = StandGameTests.give(p, "ticket_to_ride");

        float[] hp = new float[1];
        StandManager.ERRORS.clear();
        h.method_36041()
                .method_36076(10).method_36085(() -> {
                    StandGameTests.refill(rt);
                    // The baseline is taken right before the ultimate, so the final drop is only
                    // the cart's.
                    hp[0] = freshHp(dummy);
                    press(h, p, Key.ULTIMATE);
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.ULTIMATE, false))
                // The runaway cart has 5 blocks of corridor to cross.
                .method_36077(34, () -> {
                    float dealt = hp[0] - dummy.method_6032();
                    StandGameTests.report(String.format(
                            "BEHAV ticket_to_ride cartInCorridor=%.2f (expect ~7)", dealt));
                    StandGameTests.noErrors(h, "ticket_to_ride cart behaviour");
                    // Passes only when the resource sits more than 59 below resourceMax. After the
                    // refill, that shows the ultimate was paid for and the cart was called.
                    h.method_46226(rt.resource < rt.kit.resourceMax - 59f,
                            "the cart was not called (no Providence spent)");
                    // About 7 is expected; a floor of 5 still shows that the cart got through the
                    // corridor to the target.
                    h.method_46226(dealt >= 5.0f, "the runaway cart never reached "
                            + "the target in a corridor (dealt " + dealt + ")");
                })
                .method_36075();
    }

    // -------- Ticket to Ride: Divine Protection --------

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7f_ticket_to_ride_divine_protection", method_35932 = 300)
    public void ticketToRideDivineProtection(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 5);
        // A second player stands opposite with star_platinum. This player is first cut by the tear
        // blades and then jabs back.
        class_3222 attacker = StandGameTests.player(h, 1.5, 4.0, 180, 5);
        StandRuntime rt = StandGameTests.give(p, "ticket_to_ride");
        StandGameTests.give(attacker, "star_platinum");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();
        h.method_36041()
                .method_36076(65).method_36085(() -> {
                    // A player cut by the tear blades has their next blow
                    // turned aside while the mark holds.
                    StandGameTests.refill(rt);
                    press(h, p, Key.SIGNATURE); // tear blades facing the attacker
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
                .method_36077(10, () -> {
                    // The mark is checked before the baseline, so a failure here points at the
                    // blades rather than the protection.
                    h.method_46226(TicketToRide.marked(rt, attacker),
                            "the tear blades did not cut the other player");
                    // The protected player is restored and the baseline is taken after the cut, so
                    // taken below reflects only the attacker's jab.
                    p.method_6033(p.method_6063());
                    hp[0] = p.method_6032();
                    press(h, attacker, Key.JAB);
                })
                .method_36077(2, () -> StandGameTests.key(attacker, Key.JAB, false))
                .method_36077(14, () -> {
                    float taken = hp[0] - p.method_6032();
                    StandGameTests.report(String.format(
                            "BEHAV ticket_to_ride protectedTaken=%.2f (expect 0)", taken));
                    StandGameTests.noErrors(h, "ticket_to_ride behaviour");
                    // The mark vanishing is the evidence that the jab arrived. Had the jab missed,
                    // the damage check alone could pass without proving any protection.
                    h.method_46226(!TicketToRide.marked(rt, attacker),
                            "the cut was not used up by the turned blow "
                                    + "(did the jab land at all?)");
                    h.method_46226(taken < 0.3f, "the cut attacker's jab still hurt "
                            + "her for " + taken);
                })
                .method_36075();
    }

    // -------- Sugar Mountain: face-to-face --------

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7f_sugar_mountain_face_to_face", method_35932 = 300)
    public void sugarMountainTradesAreFaceToFace(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 0.5, 0.5, 0, 0);
        class_3222 attacker = StandGameTests.player(h, 1.0, 3.5, 0, 0);
        class_1576 near = StandGameTests.dummy(h, 1.0, 5.0); // beside the attacker
        class_1576 far = StandGameTests.dummy(h, 7.0, 7.0); // not beside anyone
        StandRuntime rt = StandGameTests.give(p, "sugar_mountain");
        StandGameTests.give(attacker, "star_platinum");

        // riches[0] keeps the count after the hit on near, and riches[1] after the hit on far.
        int[] riches = new int[2];
        StandManager.ERRORS.clear();
        h.method_36041()
                .method_36076(10).method_36085(() -> {
                    StandGameTests.refill(rt);
                    // A trial already holding 3 riches, the dummy beside the
                    // attacker.
                    SugarMountain.testTrial(rt, attacker, 3);
                    // The attacker's blow on the dummy beside them is expected to take riches from
                    // 3 to 2.
                    Combat.hit(Hit.of(attacker, near, 1.0f).flags(1));
                })
                .method_36076(3).method_36085(() -> riches[0] = SugarMountain.richesOf(rt, attacker))
                .method_36076(20).method_36085(() -> Combat.hit(Hit.of(attacker, far, 1.0f).flags(2)))
                .method_36076(3).method_36085(() -> {
                    riches[1] = SugarMountain.richesOf(rt, attacker);
                    // The report includes the attacker's distance reading to far, so a failure
                    // shows how far off the blow was.
                    StandGameTests.report("BEHAV sugar_mountain faceToFace riches near=" + riches[0]
                            + " far=" + riches[1] + " (expect 2, 2) dist far="
                            + attacker.method_5739(far));
                    StandGameTests.noErrors(h, "sugar_mountain face to face");
                    // Beside the attacker: the blow spends one riche.
                    h.method_46226(riches[0] == 2, "a blow on a dummy beside them did "
                            + "not spend a riche (riches " + riches[0] + ")");
                    // Far from the attacker: no further riche is spent.
                    h.method_46226(riches[1] == 2, "a blow on a dummy "
                            + attacker.method_5739(far) + " blocks off spent a riche "
                            + "(riches " + riches[1] + ")");
                })
                .method_36075();
    }

    // -------- Sugar Mountain: absorption --------

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7f_sugar_mountain_trial_absorbs", method_35932 = 360)
    public void sugarMountainTrialAbsorbs(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 15);
        class_1576 dummy = StandGameTests.dummy(h, 1.5, 4.5); // 3 ahead
        StandRuntime rt = StandGameTests.give(p, "sugar_mountain");

        float[] hp = new float[1];
        StandManager.ERRORS.clear();
        h.method_36041()
                .method_36076(10).method_36085(() -> {
                    StandGameTests.refill(rt);
                    // The Golden Gift is aimed at the dummy 3 blocks ahead and must put it on
                    // trial before the baseline is taken.
                    press(h, p, Key.SIGNATURE); // The Golden Gift, on the dummy ahead
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
                .method_36077(8, () -> {
                    // The trial is checked first. The baseline taken right after means the final
                    // drop counts only the absorption, expected about 3 against a floor of 2.4.
                    h.method_46226(SugarMountain.onTrial(rt, dummy),
                            "the golden gift did not put the dummy on trial");
                    // The dummy enters the trial at full health.
                    hp[0] = freshHp(dummy);
                })
                .method_36077(170, () -> {
                    // The final step comes after the longest wait of any test, by which time the
                    // trial must have ended.
                    float dealt = hp[0] - dummy.method_6032();
                    // The Status is read once here; its rootUntil is checked below.
                    Status st = Status.of(dummy);
                    StandGameTests.report(String.format(
                            "BEHAV sugar_mountain absorbed=%.2f (expect ~3)", dealt));
                    StandGameTests.noErrors(h, "sugar_mountain behaviour");
                    h.method_46226(!SugarMountain.onTrial(rt, dummy),
                            "the trial did not end at sunset");
                    h.method_46226(dealt >= 2.4f, "the tree took the dummy for "
                            + dealt + ", not 3");
                    // Passes if rootUntil is later than 30 before StandManager.now(). That covers
                    // a hold that is still running or one that ended within that margin, so a hold
                    // set during the trial still counts.
                    h.method_46226(st.rootUntil > StandManager.now() - 30,
                            "the dummy was not held in the bark");
                })
                .method_36075();
    }
}
