/*
 * Game test for the c_moon kit's Made in Heaven. It first checks the ascension price and the HUD
 * cost, then holds the ultimate key to ascend. Next it adds one press, release and check group to
 * a single step sequence for each PRESSES row, and ends with Heaven's Finale. Before each press,
 * any running action is ended, recovery is cleared, the player is put back at home and the dummy
 * at dummyAt with full health, so every move starts from the same state. The result lines are
 * collected in a list and reported together in the last step.
 */
package com.beltania.test;

import com.beltania.combat.Status;
import com.beltania.kits.part6.CMoon;
import com.beltania.stand.Key;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1576;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4516;
import net.minecraft.class_4693;
import net.minecraft.class_6302;

public class CMoonTests implements FabricGameTest {

    /** Each Heaven move to try: its slot, the key that presses it, and how many ticks it is held. */
    private static final Object[][] PRESSES = {
            {Slot.JAB, Key.JAB, 2}, {Slot.HEAVY, Key.HEAVY, 2},
            {Slot.SIGNATURE, Key.SIGNATURE, 2}, {Slot.SPECIAL_1, Key.SPECIAL_1, 2},
            {Slot.SPECIAL_2, Key.SPECIAL_2, 2}, {Slot.DEFENSIVE, Key.GUARD, 2},
            {Slot.MOBILITY, Key.MOBILITY, 2},
    };

    /** Made in Heaven: its price slides with the words learned, every slot starts its Heaven move once
     *  ascended, and the finale ends Heaven and locks the ultimate out. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "c_moon_heaven", method_35932 = 400)
    public void cMoonHeavenMoves(class_4516 ctx) {
        StandGameTests.floor(ctx);
        class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0, 15);
        class_1576 dummy = StandGameTests.dummy(ctx, 1.5, 4.5);
        StandRuntime runtime = StandGameTests.give(player, "c_moon");
        class_243 home = ctx.method_35978(new class_243(1.5, 1, 1.5));
        class_243 dummyAt = ctx.method_35978(new class_243(1.5, 1, 4.5));
        List<String> lines = new ArrayList<>();

        StandManager.ERRORS.clear();
        class_4693 seq = ctx.method_36041()
            .method_36076(10)
            .method_36085(() -> {
                // The price drops 3 per word, down to 58 from 10 words
                ctx.method_46226(CMoon.ascCostFor(0) == 88 && CMoon.ascCostFor(10) == 58
                                && CMoon.ascCostFor(14) == 58,
                        "Made in Heaven's price is not 88 - 3/word (58 from 10 words)");
                // The HUD shows the same price at every word count
                for (int w = 0; w <= 14; w++) {
                    // For every word count w from 0 to 14, hudCost(0, w) must equal ascCostFor(w).
                    // By the stated 3-per-word rule, four words cost 88 − 12 = 76.
                    ctx.method_46226(runtime.kit.move(Slot.ULTIMATE).hudCost(0, w) == CMoon.ascCostFor(w),
                            "the HUD shows a different Made in Heaven price at " + w + " words");
                }
                // Inside Heaven the finale shows no meter cost
                ctx.method_46226(runtime.kit.move(Slot.ULTIMATE).hudCost(1, 0) == 0,
                        "the finale shows a meter cost inside Heaven");
                // The refill makes sure the meter can pay the full price at zero words learned.
                StandGameTests.refill(runtime);
                StandGameTests.key(player, Key.ULTIMATE, true);
            })
            // The ascension animation plays out, then Heaven is open
            .method_36077(2, () -> StandGameTests.key(player, Key.ULTIMATE, false))
            .method_36077(36, () -> {
                // This runs 36 ticks after release, which gives the ascension animation time to
                // finish.
                ctx.method_46226(CMoon.heavenOn(runtime), "the ascension did not open Made in Heaven");
                lines.add("CMOON ascended=" + CMoon.heavenOn(runtime));
            });

        // Each row's values are copied into locals, so every step lambda captures its own slot,
        // key and hold time.
        for (Object[] row : PRESSES) {
            Slot slot = (Slot) row[0];
            Key k = (Key) row[1];
            int hold = (int) row[2];
            seq.method_36085(() -> {
                    // Ending any running action and zeroing recovery lets the next move start even
                    // if the previous one is still going. Stamina is refilled to its maximum so no
                    // press fails for lack of it.
                    if (runtime.action != null) StandManager.endAction(runtime, true);
                    runtime.recoveryUntil = 0;
                    runtime.stamina = runtime.maxStamina();
                    Status.reset(player);
                    player.method_5859(home.field_1352, home.field_1351, home.field_1350);
                    player.method_36456(0);
                    player.method_36457(15);
                    dummy.method_6033(dummy.method_6063());
                    Status.reset(dummy);
                    dummy.method_18799(class_243.field_1353);
                    dummy.method_29495(dummyAt);
                    StandGameTests.key(player, k, true);
                })
                .method_36077(hold, () -> StandGameTests.key(player, k, false))
                .method_36077(12, () -> {
                    // Bit slot.ordinal() of heavenMovesStarted marks that slot's Heaven move as
                    // started. For example, ordinal 3 tests the mask 1 << 3 = 8.
                    boolean on = (CMoon.heavenMovesStarted(runtime) & (1 << slot.ordinal())) != 0;
                    lines.add("CMOON heaven " + slot + " started=" + on
                            + " dummyDamage=" + String.format("%.2f", dummy.method_6063() - dummy.method_6032()));
                    ctx.method_46226(on, "Made in Heaven's " + slot + " move never started");
                });
        }

        // Heaven's Finale: it ends Heaven and locks the ultimate out
        seq.method_36085(() -> {
                // The same reset as the per-move steps but without the stamina refill, so the
                // finale starts from the shared home position.
                if (runtime.action != null) StandManager.endAction(runtime, true);
                runtime.recoveryUntil = 0;
                Status.reset(player);
                player.method_5859(home.field_1352, home.field_1351, home.field_1350);
                player.method_36456(0);
                dummy.method_6033(dummy.method_6063());
                Status.reset(dummy);
                dummy.method_29495(dummyAt);
                StandGameTests.key(player, Key.ULTIMATE, true);
            })
            .method_36077(2, () -> StandGameTests.key(player, Key.ULTIMATE, false))
            .method_36077(30, () -> {
                // The finale is recorded in the same bit mask, at the ULTIMATE slot's ordinal.
                boolean finale = (CMoon.heavenMovesStarted(runtime) & (1 << Slot.ULTIMATE.ordinal())) != 0;
                lines.add("CMOON finale started=" + finale
                        + " dummyDamage=" + String.format("%.2f", dummy.method_6063() - dummy.method_6032())
                        + " heavenOver=" + !CMoon.heavenOn(runtime)
                        + " lockout=" + runtime.cooldownLeft(Slot.ULTIMATE));
                // All collected lines are reported before the assertions, so the full trace is
                // logged even if a check fails.
                lines.forEach(StandGameTests::report);
                ctx.method_46226(finale, "Heaven's Finale never started");
                ctx.method_46226(!CMoon.heavenOn(runtime), "the finale did not end Made in Heaven");
                // After the finale, the ultimate's remaining cooldown must be above 1000.
                ctx.method_46226(runtime.cooldownLeft(Slot.ULTIMATE) > 1000,
                        "no lockout after Made in Heaven");
                StandGameTests.noErrors(ctx, "c_moon heaven");
            })
            .method_36075();
    }
}
