package com.beltania.test;

import com.beltania.combat.Status;
import com.beltania.kits.part7.Wired;
import com.beltania.moves.Hitbox;
import com.beltania.stand.Key;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1576;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4516;
import net.minecraft.class_6302;

/** Checks that strikes set up by a G move are credited to the G slot. */
public class BehaviorDN2Tests implements FabricGameTest {

    /** Heals the dummy fully and resets its status; returns the health the next strike must dent. */
    private static float fresh(class_1576 d) {
        // Heal to the dummy's full health before resetting status, so the value returned is the
        // top that a later strike has to bring down.
        d.method_6033(d.method_6063());
        Status.reset(d);
        // Read back rather than assumed, so the caller compares against whatever health the dummy
        // really holds now.
        return d.method_6032();
    }

    /** A feather floated by G catches the dummy when Z is pressed, and the catch must be
     *  credited to the G slot. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "dn2_wired_feather_bait_credit", method_35932 = 300)
    public void wiredFeatherBaitCatchIsCredited(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 35);
        class_1576 d = StandGameTests.dummy(h, 5.5, 5.5);
        StandRuntime rt = StandGameTests.give(p, "wired");

        // One-element arrays let the lambdas below write values that later steps read; a plain
        // local would have to be effectively final.
        final class_243[] spot = new class_243[1];
        final int[] at = new int[1];
        // Cleared before the sequence starts, so noErrors at the end sees only errors raised
        // during this round.
        StandManager.ERRORS.clear();
        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            fresh(d);
            // The floor spot the player aims at, where the feather should float.
            class_3965 r = Hitbox.blockRay(h.method_35943(), p.method_33571(),
                    p.method_5720(), 16.0, p);
            // A miss here is a setup failure, not a kit failure, so the message points at the aim
            // rather than at G.
            h.method_46226(r.method_17783() != class_239.class_240.field_1333,
                    "test setup: the aim ray from " + p.method_33571() + " finds no floor");
            // Kept so the dummy can later be placed exactly where the feather floats.
            spot[0] = r.method_17784();
            StandGameTests.key(p, Key.SPECIAL_2, true);   // G
        }).method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false))
          .method_36077(1, () -> h.method_46226(Wired.baits(rt) == 1,
                  "G floated no feather (baits " + Wired.baits(rt) + ", aimed at " + spot[0]
                  + ", dummy at " + d.method_19538() + ", Line " + rt.resource + ")"))
          .method_36077(12, () -> {
            // Put the dummy right on the feather: this test is about the catch being
            // credited, not about the hook landing from a distance.
            d.method_5859(spot[0].field_1352, spot[0].field_1351, spot[0].field_1350);
            // Zero velocity keeps the dummy from drifting off the feather between the teleport and
            // the Z press.
            d.method_18799(class_243.field_1353);
            // Taken just before Z is pressed; any G credit stamped at or after this tick can only
            // come from the catch.
            at[0] = StandManager.now();
            StandGameTests.key(p, Key.SIGNATURE, true);   // Z
        }).method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
          .method_36079(() -> h.method_46226(Wired.hookedBy(rt) == d,
                  "the hook out of the feather never caught the dummy (feather over "
                  + spot[0] + ", dummy at " + d.method_19538() + ", baits " + Wired.baits(rt) + ")"))
          .method_36085(() -> {
            // slotEffectAt holds the tick the slot was last credited; it must be at least the Z
            // tick, so G's own earlier float does not count.
            int g = rt.slotEffectAt[Slot.SPECIAL_2.ordinal()];
            h.method_46226(g >= at[0],
                    "the catch out of a G feather was not credited to Feather Bait"
                    + " (G last credited at " + g + ", Z pressed at " + at[0] + ")");
            // Runs last, so it covers every error raised across the whole round.
            StandGameTests.noErrors(h, "wired feather bait credit");
          })
          .method_36075();
    }

    /** A slap out of Yellow Temperance's disguise must drop the disguise and be credited to
     *  the G slot. The dummy stands close in front, so the slap cannot miss. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "dn2_yellow_temperance_ambush_credit", method_35932 = 200)
    public void yellowTemperanceAmbushIsCredited(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 15);
        class_1576 d = StandGameTests.dummy(h, 1.5, 3.6);
        StandRuntime rt = StandGameTests.give(p, "yellow_temperance");

        final int[] at = new int[1];
        final float[] hp = new float[1];
        StandManager.ERRORS.clear();
        h.method_36041().method_36076(10).method_36085(() -> {
            StandGameTests.refill(rt);
            // The health captured here is the baseline the slap must dent by more than 0.5.
            hp[0] = fresh(d);
            StandGameTests.key(p, Key.SPECIAL_2, true);   // G
        }).method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_2, false))
          .method_36077(4, () -> {
            // Bit 1 of the HUD flags is the disguise; it must be set before the slap, or the later
            // drop check would pass without proving anything.
            h.method_46226((rt.kit.hudFlags(rt) & 1) != 0, "G did not put the disguise on");
            // Stamped before the jab goes down, so a G credit from the slap is at or after this
            // tick, while the credit from putting the disguise on is earlier.
            at[0] = StandManager.now();                // the slap
            StandGameTests.key(p, Key.JAB, true);
        }).method_36077(2, () -> StandGameTests.key(p, Key.JAB, false))
          .method_36079(() -> h.method_46226(hp[0] - d.method_6032() > 0.5F,
                  "the slap out of the disguise never landed (dummy at "
                  + d.method_19538() + ", player at " + p.method_19538() + ")"))
          .method_36085(() -> {
            // Checked only after damage landed, so a cleared bit means the attack dropped the
            // disguise, not that it never went on.
            h.method_46226((rt.kit.hudFlags(rt) & 1) == 0,
                    "attacking did not drop the disguise");
            int g = rt.slotEffectAt[Slot.SPECIAL_2.ordinal()];
            h.method_46226(g >= at[0],
                    "the ambush out of the disguise was not credited to Disguise (G last"
                    + " credited at " + g + ", slap pressed at " + at[0] + ")");
            StandGameTests.noErrors(h, "yellow temperance ambush credit");
          })
          .method_36075();
    }
}
