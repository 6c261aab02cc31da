/*
 * Drives four stands (Blue Hawaii, Brain Storm, Ozon Baby and Doctor Wu) through simulated key
 * presses against a dummy, then checks the kits' state queries and the dummy's health. Most tests
 * build ground with floor or bigFloor, place a player and a dummy, give the stand through
 * StandGameTests.give, clear StandManager.ERRORS, and then chain timed steps: press, release, wait
 * for a condition, assert. The helpers tap, freshHp and freshHpKeepHeld keep that chaining short.
 * Every test ends with StandGameTests.noErrors, so an error that StandManager recorded during the
 * run fails it.
 */
package com.beltania.test;

import com.beltania.combat.Combat;
import com.beltania.combat.Status;
import com.beltania.kits.part8.BlueHawaii;
import com.beltania.kits.part8.BrainStorm;
import com.beltania.kits.part8.DoctorWu;
import com.beltania.kits.part8.OzonBaby;
import com.beltania.npc.NpcSpec;
import com.beltania.stand.Key;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1294;
import net.minecraft.class_1576;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4516;
import net.minecraft.class_4693;
import net.minecraft.class_6302;

/**
 * Behaviour checks for the Part 8 kits: Blue Hawaii, Brain Storm, Ozon Baby
 * and Doctor Wu.
 */
public class BehaviorP8FTests implements FabricGameTest {

    /**
     * Refills the dummy with method_6033 up to method_6063, clears its Status through
     * Status.reset, and returns method_6032 read afterwards, which callers keep as the baseline
     * for later damage checks. Because the reset runs here, tests call this before a move starts;
     * freshHpKeepHeld is the variant for a dummy whose Status must survive.
     */
    private static float freshHp(class_1576 d) {
        d.method_6033(d.method_6063());
        Status.reset(d);
        return d.method_6032();
    }

    /**
     * Schedules a press of k after `after` ticks and the release 2 ticks later, then returns the
     * extended chain so callers can keep appending. Example: tap(seq, p, Key.SIGNATURE, 6) presses
     * Z 6 ticks after the previous step and releases it at tick 8.
     */
    private static class_4693 tap(class_4693 seq, class_3222 p, Key k, int after) {
        return seq.method_36077(after, () -> StandGameTests.key(p, k, true))
                .method_36077(2, () -> StandGameTests.key(p, k, false));
    }

    /**
     * Lays one block type at y 0 and a second at y 1 to 4 over x -4..11 and z -4..21, which is 16
     * by 26 columns. That covers the far positions these tests use, such as z 19.5 for leaving the
     * Ozon Baby zone and x 7.5 for the envelope dummy.
     */
    private static void bigFloor(class_4516 h) {
        for (int x = -4; x < 12; x++) for (int z = -4; z < 22; z++) {
            h.method_35946(x, 0, z, class_2246.field_10340);
            for (int y = 1; y <= 4; y++) h.method_35946(x, y, z, class_2246.field_10124);
        }
    }

    // The tooth possesses the dummy, the host marches, New Order does not
    // spend Contagion, and G with a host stampedes it.
    @class_6302(
            method_35936 = "fabric-gametest-api-v1:empty",
            method_35933 = "p8f_blue_hawaii_tooth_possesses",
            method_35932 = 300
    )
    public void blueHawaiiToothPossessesAndMarches(class_4516 h) {
        // The tooth must fly 6 blocks to the dummy at z 7.5 and the host then marches back, so
        // this test uses the larger prepared ground.
        bigFloor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 5.0f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 7.5);
        StandRuntime rt = StandGameTests.give(p, "blue_hawaii");
        // A one-slot array, so the lambdas below can write it. It first holds the host's distance
        // from the user and is later overwritten with the Contagion pool before New Order.
        double[] start = new double[1];
        // Clearing ERRORS here means the noErrors check at the end only sees errors raised during
        // this run.
        StandManager.ERRORS.clear();

        // The chain starts with a 10-tick idle step, so the stand and the dummy are in place
        // before any key goes down.
        class_4693 seq = h.method_36041().method_36076(10)
                .method_36085(() -> {
                    // Refilling first keeps an empty pool from being the reason the tooth fails to
                    // fire.
                    StandGameTests.refill(rt);
                    freshHp(d);
                    StandGameTests.key(p, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
                .method_36079(() -> h.method_46226(BlueHawaii.possesses(rt, d),
                        "the tooth did not possess the dummy 6 blocks ahead"))
                .method_36085(() -> {
                    // The distance is sampled only after possession is confirmed. The later wait
                    // needs it to drop by more than 0.8: from 6.0 blocks, it passes once the host
                    // is under 5.2.
                    start[0] = d.method_5739(p);
                    // The host is held as a puppet, and Z now reads New Order.
                    Status st = Status.peek(d);
                    // puppeted takes StandManager.now(), so the hold is checked at the current
                    // moment rather than as a flag that might have lapsed.
                    h.method_46226(st != null && st.puppeted(StandManager.now()),
                            "the possessed dummy is not held (its moves would still work)");
                    // The Z label is computed from hudFlags(rt), so it reflects runtime state.
                    // Holding a host is what should switch it to New Order.
                    String label = rt.kit.move(Slot.SIGNATURE).label(rt.kit.hudFlags(rt));
                    h.method_46226("New Order".equals(label),
                            "Z while holding a host reads '" + label + "', not New Order");
                })
                .method_36079(() -> h.method_46226(d.method_5739(p) < start[0] - 0.8,
                        "the host did not march back toward the user ("
                                + d.method_5739(p) + " from " + start[0] + ")"))
                .method_36085(() -> start[0] = rt.resource);

        // Z is tapped again while the host is held. The checks run 2 ticks after the release, and
        // start[0] is by then the pool recorded just before the tap.
        seq = tap(seq, p, Key.SIGNATURE, 2).method_36077(2, () -> {
            // New Order keeps the host and sends it where the user aims, without
            // spending Contagion.
            class_243 order = BlueHawaii.orderPoint(rt);
            h.method_46226(BlueHawaii.possesses(rt, d), "New Order let the host go");
            // The order point must lie more than 3 blocks from the user, which shows the host is
            // sent where the user aims and not to the user's own spot.
            h.method_46226(order != null && order.method_1022(p.method_19538()) > 3.0,
                    "New Order did not send the host where the user aims (" + order + ")");
            // The 0.01 slack absorbs float rounding, so a pool that did not change still passes
            // while any real spend fails.
            h.method_46226(rt.resource + 0.01f >= start[0],
                    "New Order spent Contagion or threw another tooth");
            // If the tooth's cooldown had ended, this Z press could have thrown a fresh tooth, and
            // the test would no longer isolate New Order. That is why the failure is labelled as
            // setup.
            h.method_46226(rt.cooldownLeft(Slot.SIGNATURE) > 0,
                    "test setup: the tooth's cooldown should still be running");
        });

        // G is Key.SPECIAL_2. The wait passes as soon as BlueHawaii.stampeding reports true for
        // the held host.
        seq = tap(seq, p, Key.SPECIAL_2, 2).method_36079(() ->
                h.method_46226(BlueHawaii.stampeding(rt),
                        "G with a host did not make it stampede"));
        seq.method_36085(() -> {
            // The final distance is only reported; the march was already asserted earlier.
            StandGameTests.report("BEHAV blue_hawaii possessed, new order, stampede; dummy at "
                    + String.format("%.2f", d.method_5739(p)));
            StandGameTests.noErrors(h, "blue_hawaii behaviour");
        }).method_36075();
    }

    // The cluster puts units on the dummy's skin, they burrow in, and R
    // (Cryoconite Holes) spends the ones inside.
    @class_6302(
            method_35936 = "fabric-gametest-api-v1:empty",
            method_35933 = "p8f_brain_storm_burrow_and_holes",
            method_35932 = 300
    )
    public void brainStormBurrowsThenDigsHoles(class_4516 h) {
        // The dummy stands at z 5.5, close enough that the standard floor is used here.
        StandGameTests.floor(h);
        h.method_35943().method_27910(6000, 0, false, false);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 5.0f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 5.5);
        StandRuntime rt = StandGameTests.give(p, "brain_storm");
        // hp and in are one-slot arrays so the lambdas can record the health before Cryoconite
        // Holes and the unit count inside.
        float[] hp = new float[1];
        int[] in = new int[1];
        StandManager.ERRORS.clear();

        class_4693 seq = h.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(rt);
                    freshHp(d);
                    StandGameTests.key(p, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
                .method_36079(() -> h.method_46226(BrainStorm.surface(rt, d) >= 2,
                        "the cluster did not put units on the dummy's skin"))
                .method_36079(() -> h.method_46226(
                        BrainStorm.inside(rt, d) >= 2
                                && BrainStorm.surface(rt, d) == 0,
                        "the units on the skin did not burrow in (skin "
                                + BrainStorm.surface(rt, d) + ", in "
                                + BrainStorm.inside(rt, d) + ")"))
                .method_36085(() -> {
                    // By this step the previous wait has required at least two units inside and
                    // none left on the skin. The count taken here is the number the damage check
                    // scales by.
                    in[0] = BrainStorm.inside(rt, d);
                    hp[0] = d.method_6032();
                    // Full pool before Cryoconite Holes.
                    rt.resource = rt.kit.resourceMax;
                    // The damage check allows 0.4 per unit against the 0.5 each unit is described
                    // as dealing. With 4 units inside, the dummy must lose at least 1.6 of the
                    // nominal 2.0.
                    StandGameTests.key(p, Key.SPECIAL_1, true);
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
                .method_36079(() -> h.method_46226(hp[0] - d.method_6032() >= 0.4f * in[0],
                        "Cryoconite Holes (0.5 a unit) dealt " + (hp[0] - d.method_6032())
                                + " for " + in[0] + " units"));
        // Besides reporting, this step also asserts that no units remain inside after the holes
        // are spent.
        seq.method_36085(() -> {
            StandGameTests.report("BEHAV brain_storm in=" + in[0] + " holes="
                    + String.format("%.2f", hp[0] - d.method_6032())
                    + " left=" + BrainStorm.inside(rt, d));
            // A leftover count above zero means Cryoconite Holes fired without consuming the units
            // it damaged with.
            h.method_46226(BrainStorm.inside(rt, d) == 0, "Cryoconite Holes did not spend the units inside");
            StandGameTests.noErrors(h, "brain_storm behaviour");
        }).method_36075();
    }

    // Units do not stay on the skin of a dummy standing in water.
    @class_6302(
            method_35936 = "fabric-gametest-api-v1:empty",
            method_35933 = "p8f_brain_storm_water_washes",
            method_35932 = 200
    )
    public void brainStormWaterWashesItOff(class_4516 h) {
        StandGameTests.floor(h);
        h.method_35943().method_27910(6000, 0, false, false);
        // The block placed at (1, 1, 5) fills the cell where the dummy at (1.5, 5.5) stands. This
        // is the water the test refers to.
        h.method_35984(new class_2338(1, 1, 5), class_2246.field_10382);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 5.0f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 5.5);
        StandRuntime rt = StandGameTests.give(p, "brain_storm");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(rt);
                    // The baseline comes from freshHp, so the 1.0 drop the next wait needs must
                    // come from the cluster's hit.
                    hp[0] = freshHp(d);
                    StandGameTests.key(p, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
                .method_36079(() -> h.method_46226(hp[0] - d.method_6032() >= 1.0f,
                        "the cluster never hit the dummy in the water"))
                .method_36077(4, () -> {
                    // Checked 4 ticks after the hit is confirmed, giving the water time to wash
                    // off any units that landed on the skin.
                    h.method_46226(BrainStorm.surface(rt, d) == 0,
                            "units stayed on the skin of a dummy standing in water");
                    StandGameTests.noErrors(h, "brain_storm water");
                }).method_36075();
    }

    // Pressure builds on a dummy in the house's zone, and leaving the zone
    // deals the bends and clears it.
    @class_6302(
            method_35936 = "fabric-gametest-api-v1:empty",
            method_35933 = "p8f_ozon_baby_bends_on_leaving",
            method_35932 = 400
    )
    public void ozonBabyBendsOnLeaving(class_4516 h) {
        bigFloor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 15.0f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "ozon_baby");
        // Two slots: hp[0] holds the dummy's health and hp[1] the pressure just before the dummy
        // leaves the zone.
        float[] hp = new float[2];
        StandManager.ERRORS.clear();

        class_4693 seq = h.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(rt);
                    freshHp(d);
                    StandGameTests.key(p, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
                .method_36079(() -> h.method_46226(OzonBaby.houseUp(rt), "the toy house never armed"))
                .method_36085(() -> {
                    // The dummy must be within 6.5 blocks of the house. A failure here is a
                    // placement problem, not a kit fault, which the message marks as setup.
                    class_243 at = OzonBaby.houseAt(rt);
                    h.method_46226(at != null && at.method_1022(d.method_19538()) < 6.5,
                            "test setup: the dummy is not in the zone (house at " + at + ")");
                })
                .method_36079(() -> {
                    // The dummy is refilled every time this check is retried, so damage taken
                    // while pressure builds never reduces the health baseline taken later.
                    d.method_6033(d.method_6063());
                    h.method_46226(OzonBaby.pressureOn(rt, d) >= 50,
                            "the pressure on the dummy in the zone only reached "
                                    + OzonBaby.pressureOn(rt, d));
                })
                .method_36085(() -> {
                    // Pressure and health are captured in the same step as the move, so nothing
                    // can change them between sampling and leaving.
                    hp[1] = OzonBaby.pressureOn(rt, d);
                    hp[0] = d.method_6032();
                    // The point (1.5, 1.0, 19.5) is converted with method_35978 and passed to
                    // method_5859. It is 15 blocks past the dummy's start at z 4.5, on bigFloor
                    // ground, well outside the zone.
                    class_243 out = h.method_35978(new class_243(1.5, 1.0, 19.5));
                    d.method_5859(out.field_1352, out.field_1351, out.field_1350);
                })
                .method_36079(() -> {
                    // Expected bends are (pressure - 15) / 11, capped at 5, scaled by
                    // Combat.rangeFactor for the distance to the user. With pressure 50 that is 35
                    // / 11 ≈ 3.18; if rangeFactor returned 1, the dummy must lose at least 0.9 ×
                    // 3.18 ≈ 2.86.
                    float want = Math.min(5f, (hp[1] - 15f) / 11f)
                            * Combat.rangeFactor(d.method_5739(p));
                    h.method_46226(hp[0] - d.method_6032() >= want * 0.9f,
                            "leaving the zone at pressure " + hp[1] + " dealt " + (hp[0] - d.method_6032())
                                    + " (expected about " + want + " at " + d.method_5739(p) + " blocks)");
                });
        seq.method_36085(() -> {
            StandGameTests.report("BEHAV ozon_baby pressure=" + String.format("%.0f", hp[1])
                    + " bends=" + String.format("%.2f", hp[0] - d.method_6032())
                    + " after=" + String.format("%.0f", OzonBaby.pressureOn(rt, d)));
            // Under 1 rather than exactly 0, so any small residue from float arithmetic still
            // counts as cleared.
            h.method_46226(OzonBaby.pressureOn(rt, d) < 1, "the bends did not clear the pressure");
            StandGameTests.noErrors(h, "ozon_baby behaviour");
        }).method_36075();
    }

    // Decompress spends the pressure on the dummy and takes the house down
    // with it.
    @class_6302(
            method_35936 = "fabric-gametest-api-v1:empty",
            method_35933 = "p8f_ozon_baby_decompress",
            method_35932 = 400
    )
    public void ozonBabyDecompress(class_4516 h) {
        bigFloor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 15.0f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "ozon_baby");
        float[] hp = new float[2];
        StandManager.ERRORS.clear();

        class_4693 seq = h.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(rt);
                    freshHp(d);
                    StandGameTests.key(p, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
                .method_36079(() -> {
                    // The dummy is refilled on every retry while the pressure climbs toward 40,
                    // the same approach as in the bends test.
                    d.method_6033(d.method_6063());
                    h.method_46226(OzonBaby.pressureOn(rt, d) >= 40,
                            "the pressure on the dummy in the zone only reached "
                                    + OzonBaby.pressureOn(rt, d));
                })
                .method_36085(() -> {
                    // Z's label is read from hudFlags while the house is down and should read
                    // Decompress. It is checked before the press that spends the pressure.
                    String label = rt.kit.move(Slot.SIGNATURE).label(rt.kit.hudFlags(rt));
                    h.method_46226("Decompress".equals(label),
                            "Z with the house down reads '" + label + "', not Decompress");
                    hp[1] = OzonBaby.pressureOn(rt, d);
                    hp[0] = d.method_6032();
                });

        // Z is pressed one tick after the snapshot, so very little pressure can build between
        // sampling and Decompress.
        seq = tap(seq, p, Key.SIGNATURE, 1).method_36079(() -> {
            // The allowance here is 70% of the same capped formula. At pressure 40, (40 - 15) / 11
            // ≈ 2.27, so at least ≈ 1.59 must be dealt. Unlike the bends check, no range factor is
            // applied.
            h.method_46226(hp[0] - d.method_6032() >= Math.min(5f, (hp[1] - 15f) / 11f) * 0.7f,
                    "Decompress at pressure " + hp[1] + " dealt " + (hp[0] - d.method_6032()));
        });
        seq.method_36085(() -> {
            StandGameTests.report("BEHAV ozon_baby decompress pressure=" + String.format("%.0f", hp[1])
                    + " dealt=" + String.format("%.2f", hp[0] - d.method_6032()));
            // A null houseAt means Decompress also picked up the house.
            h.method_46226(OzonBaby.houseAt(rt) == null, "Decompress did not pick the house up");
            StandGameTests.noErrors(h, "ozon_baby decompress");
        }).method_36075();
    }

    // Z turns the user to hidden gravel, and Z again reassembles, hurting a
    // dummy nearby.
    @class_6302(
            method_35936 = "fabric-gametest-api-v1:empty",
            method_35933 = "p8f_doctor_wu_gravel_reassemble",
            method_35932 = 200
    )
    public void doctorWuGravelAndReassemble(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 5.0f);
        // The dummy stands 1.5 blocks from the user, close enough for the reassemble burst to
        // reach it.
        class_1576 d = StandGameTests.dummy(h, 1.5, 3.0);
        StandRuntime rt = StandGameTests.give(p, "doctor_wu");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        class_4693 seq = h.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(rt);
                    // The baseline is taken before the first Z, so whatever the switch to gravel
                    // itself dealt also counts toward the final total.
                    hp[0] = freshHp(d);
                    StandGameTests.key(p, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
                .method_36077(2, () -> {
                    // Checked 2 ticks after the release: gravel state, the effect tested with
                    // method_6059 that the test treats as being hidden, and Z's label switching to
                    // Reassemble.
                    h.method_46226(DoctorWu.gravel(rt), "Z did not turn the user to gravel");
                    h.method_46226(p.method_6059(class_1294.field_5905),
                            "the gravel form is not hidden");
                    String label = rt.kit.move(Slot.SIGNATURE).label(rt.kit.hudFlags(rt));
                    h.method_46226("Reassemble".equals(label),
                            "Z in gravel form reads '" + label + "', not Reassemble");
                });

        // Press Z again to reassemble.
        seq = tap(seq, p, Key.SIGNATURE, 6).method_36077(2, () -> {
            // Measured from the baseline taken before turning to gravel.
            float dealt = hp[0] - d.method_6032();
            StandGameTests.report("BEHAV doctor_wu reassemble " + String.format("%.2f", dealt));
            h.method_46226(!DoctorWu.gravel(rt), "Z again did not reassemble the user");
            h.method_46226(!p.method_6059(class_1294.field_5905),
                    "the user stayed hidden after reassembling");
            // 1.4 is 70% of the nominal 2, which leaves room for resistance or range falloff
            // without passing a burst that missed.
            h.method_46226(dealt >= 1.4f, "reassembling next to the dummy dealt "
                    + dealt + ", not 2");
            StandGameTests.noErrors(h, "doctor_wu gravel");
        });
        // The chain only starts running once every step has been appended.
        seq.method_36075();
    }

    // R lodges a beacon stone, Z turns to gravel, R pours into the holder,
    // LMB grinds it, and Z bursts back out.
    @class_6302(
            method_35936 = "fabric-gametest-api-v1:empty",
            method_35933 = "p8f_doctor_wu_pour_in_and_burst_out",
            method_35932 = 400
    )
    public void doctorWuPoursInGrindsAndBurstsOut(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 5.0f);
        // The dummy stands 4 blocks ahead, so the user must pour in through the beacon rather than
        // reach it directly.
        class_1576 d = StandGameTests.dummy(h, 1.5, 5.5);
        StandRuntime rt = StandGameTests.give(p, "doctor_wu");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        class_4693 seq = h.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(rt);
                    freshHp(d);
                    // R is Key.SPECIAL_1 and fires the beacon stone first. Pour In later needs
                    // that stone lodged as its target.
                    StandGameTests.key(p, Key.SPECIAL_1, true);
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
                .method_36079(() -> h.method_46226(DoctorWu.beaconIn(rt, d),
                        "the beacon stone did not lodge in the dummy"));

        // The 14-tick gap before Z leaves time for R's move to finish before the user turns to
        // gravel.
        seq = tap(seq, p, Key.SIGNATURE, 14).method_36085(() -> {
            h.method_46226(DoctorWu.gravel(rt), "Z did not turn the user to gravel");
        });

        seq = seq.method_36085(() -> {
            // In gravel form, R's label comes from the same hudFlags call and should switch to
            // Pour In.
            String label = rt.kit.move(Slot.SPECIAL_1).label(rt.kit.hudFlags(rt));
            h.method_46226("Pour In".equals(label),
                    "R in gravel form reads '" + label + "', not Pour In");
        });

        seq = tap(seq, p, Key.SPECIAL_1, 2).method_36079(() ->
                h.method_46226(DoctorWu.insideOf(rt, d),
                        "R in gravel form did not pour into the beacon holder"));
        seq = seq.method_36085(() -> {
            // While the gravel is inside, the dummy must be held and the user hidden. Both are
            // checked before health is touched.
            Status st = Status.peek(d);
            h.method_46226(st != null && st.puppeted(StandManager.now()),
                    "the dummy is not held while the gravel is inside it");
            h.method_46226(p.method_6059(class_1294.field_5905),
                    "the user is not hidden inside the dummy");
            // freshHpKeepHeld refills without Status.reset, so the hold checked just above stays
            // in force for the grind.
            hp[0] = freshHpKeepHeld(d);
        });
        // LMB is Key.JAB. A single grind must remove at least 0.6 from the refilled dummy.
        seq = tap(seq, p, Key.JAB, 2).method_36079(() ->
                h.method_46226(hp[0] - d.method_6032() >= 0.6f,
                        "LMB inside did not grind the dummy (" + (hp[0] - d.method_6032()) + ")"));
        // The baseline is moved to after the grind, so the burst-out check counts only the burst.
        seq = seq.method_36085(() -> hp[0] = d.method_6032());

        // The 12-tick delay before Z spaces the exit away from the grind.
        seq = tap(seq, p, Key.SIGNATURE, 12).method_36079(() ->
                h.method_46226(!DoctorWu.insideOf(rt, d), "Z inside did not burst out"));
        seq.method_36085(() -> {
            float dealt = hp[0] - d.method_6032();
            StandGameTests.report("BEHAV doctor_wu burst out " + String.format("%.2f", dealt));
            // At least 1.8 against a nominal 3.5, roughly half, leaving room for the dummy's own
            // reductions.
            h.method_46226(dealt >= 1.8f, "bursting out dealt " + dealt + ", not 3.5");
            h.method_46226(!p.method_6059(class_1294.field_5905),
                    "the user stayed invisible after bursting out");
            // A null Status also passes, since a dummy with no Status is not held.
            Status st = Status.peek(d);
            h.method_46226(st == null || !st.puppeted(StandManager.now()),
                    "the dummy is still held after the burst out");
            StandGameTests.noErrors(h, "doctor_wu behaviour");
        }).method_36075();
    }

    /**
     * Summons the stand, then zeroes summonReadyAt so the value summon left there does not carry
     * into the test. The stand-off test calls it right after desummon to bring the stand back for
     * its envelope half.
     */
    private static void resummon(StandRuntime rt) {
        StandManager.summon(rt);
        rt.summonReadyAt = 0;
    }

    // Once a host passes the possession to another dummy, it must not bounce
    // straight back to the host it just left.
    @class_6302(
            method_35936 = "fabric-gametest-api-v1:empty",
            method_35933 = "p8f_blue_hawaii_spread_no_bounce",
            method_35932 = 300
    )
    public void blueHawaiiSpreadDoesNotBounceBack(class_4516 h) {
        bigFloor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 5.0f);
        // One dummy straight ahead, one beside the path the host marches back along.
        class_1576 a = StandGameTests.dummy(h, 1.5, 7.5);
        // The second dummy is one block to the side at z 4.5, between the user and the far dummy
        // at z 7.5, along the host's march.
        class_1576 b = StandGameTests.dummy(h, 2.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "blue_hawaii");
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(rt);
                    // Both dummies are reset, so neither starts with a Status left over from
                    // placement.
                    freshHp(a);
                    freshHp(b);
                    StandGameTests.key(p, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
                .method_36079(() -> h.method_46226(BlueHawaii.possesses(rt, a),
                        "the tooth did not possess the far dummy"))
                .method_36079(() -> h.method_46226(BlueHawaii.possesses(rt, b),
                        "the marching host never passed the possession to the dummy beside its path"))
                .method_36077(8, () -> {
                    // Eight ticks after the handoff, possession must still sit on b and a must no
                    // longer be held. This catches the possession bouncing straight back to a.
                    h.method_46226(BlueHawaii.possesses(rt, b),
                            "the possession bounced straight back from the new host to the one it just left");
                    Status st = Status.peek(a);
                    h.method_46226(st == null || !st.puppeted(StandManager.now()),
                            "the first host did not wake up when it passed the possession on");
                    StandGameTests.report("BEHAV blue_hawaii spread to the second dummy and stayed there");
                    StandGameTests.noErrors(h, "blue_hawaii spread");
                }).method_36075();
    }

    // A dummy placed beside an armed envelope, not on it, still sets it off.
    @class_6302(
            method_35936 = "fabric-gametest-api-v1:empty",
            method_35933 = "p8f_blue_hawaii_envelope_reach",
            method_35932 = 300
    )
    public void blueHawaiiEnvelopeReach(class_4516 h) {
        bigFloor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 30.0f);
        // The dummy starts at x 7.5, away from the envelope, so it cannot touch the envelope
        // before it is deliberately moved.
        class_1576 d = StandGameTests.dummy(h, 7.5, 1.5);
        StandRuntime rt = StandGameTests.give(p, "blue_hawaii");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        class_4693 seq = h.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(rt);
                    freshHp(d);
                });
        // R is tapped one tick after the refill. The wait passes once envelopeAt reports a
        // position.
        seq = tap(seq, p, Key.SPECIAL_1, 1).method_36079(() ->
                h.method_46226(BlueHawaii.envelopeAt(rt) != null, "R did not leave an envelope"));
        // The 20 ticks after the envelope appears let it arm before the dummy arrives.
        seq = seq.method_36077(20, () -> {
            // Put a still dummy 1.4 blocks beside the envelope, never on its spot.
            class_243 env = BlueHawaii.envelopeAt(rt);
            // top is the height of the converted point (0, 1, 0). Taking the max with the
            // envelope's height keeps the dummy from being placed below the ground level.
            double top = h.method_35978(new class_243(0, 1, 0)).field_1351;
            // Offset 1.4 only along x, with a 0.05 lift, so the dummy sits beside the envelope and
            // not on its spot.
            d.method_5859(env.field_1352 + 1.4, Math.max(env.field_1351, top) + 0.05,
                    env.field_1350);
            d.method_18799(class_243.field_1353);
            d.method_38785();
            // The baseline is taken after the move, so only what the envelope deals is reported.
            hp[0] = freshHp(d);
        }).method_36079(() -> h.method_46226(BlueHawaii.possesses(rt, d),
                "a dummy 1.4 blocks from the armed envelope did not touch it"));
        seq.method_36085(() -> {
            StandGameTests.report("BEHAV blue_hawaii envelope reach: possessed, dealt "
                    + String.format("%.2f", hp[0] - d.method_6032()));
            StandGameTests.noErrors(h, "blue_hawaii envelope reach");
        }).method_36075();
    }

    // Putting the stand away lets the host go and leaves the envelope dormant.
    @class_6302(
            method_35936 = "fabric-gametest-api-v1:empty",
            method_35933 = "p8f_blue_hawaii_stand_off_quiet",
            method_35932 = 360
    )
    public void blueHawaiiStandOffIsQuiet(class_4516 h) {
        bigFloor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 5.0f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 7.5);
        StandRuntime rt = StandGameTests.give(p, "blue_hawaii");
        float[] hp = new float[1];
        // Holds the envelope position between the step that records it and the step that places
        // the dummy on it, since the stand is put away in between.
        class_243[] env = new class_243[1];
        StandManager.ERRORS.clear();

        class_4693 seq = h.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(rt);
                    freshHp(d);
                    StandGameTests.key(p, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
                .method_36079(() -> h.method_46226(BlueHawaii.possesses(rt, d),
                        "the tooth did not possess the dummy"))
                .method_36085(() -> StandManager.desummon(rt))
                .method_36077(2, () -> {
                    // Two ticks after desummon, the host must be released both by the kit's
                    // possesses query and by its Status.
                    h.method_46226(!BlueHawaii.possesses(rt, d),
                            "recalling the stand did not let the host go");
                    Status st = Status.peek(d);
                    h.method_46226(st == null || !st.puppeted(StandManager.now()),
                            "the dummy is still held with the stand put away");
                    // Move the dummy aside and bring the stand back for the envelope half.
                    class_243 side = h.method_35978(new class_243(6.5, 1, 1.5));
                    // The dummy is moved to (6.5, 1, 1.5), off the line R will throw along, before
                    // the stand comes back.
                    d.method_5859(side.field_1352, side.field_1351, side.field_1350);
                    d.method_38785();
                    // resummon plus a full pool, so R can lay a new envelope right away.
                    resummon(rt);
                    rt.resource = rt.kit.resourceMax;
                });

        tap(seq, p, Key.SPECIAL_1, 2).method_36079(() ->
                h.method_46226(BlueHawaii.envelopeAt(rt) != null, "R did not leave an envelope"))
                .method_36085(() -> {
                    // The position is saved before desummon, in case envelopeAt stops reporting it
                    // once the stand is away.
                    env[0] = BlueHawaii.envelopeAt(rt);
                    StandManager.desummon(rt);
                }).method_36077(20, () -> {
                    // The dummy is placed directly on the saved spot, using the same height rule
                    // as the reach test, so a live envelope would certainly fire.
                    double top = h.method_35978(new class_243(0, 1, 0)).field_1351;
                    d.method_5859(env[0].field_1352, Math.max(env[0].field_1351, top) + 0.05,
                            env[0].field_1350);
                    d.method_18799(class_243.field_1353);
                    d.method_38785();
                    hp[0] = freshHp(d);
                }).method_36077(20, () -> {
                    // After 20 ticks on the spot, the envelope must still exist, must not possess
                    // the dummy, and must not hurt it.
                    h.method_46226(BlueHawaii.envelopeAt(rt) != null,
                            "the envelope went off with the stand put away");
                    h.method_46226(!BlueHawaii.possesses(rt, d),
                            "the envelope possessed the dummy with the stand put away");
                    // The failure message names the source from method_6081 via method_5525 when
                    // one is recorded, and otherwise "nothing", to help trace unexpected damage.
                    h.method_46226(d.method_6032() >= hp[0] - 0.01f,
                            "the dummy lost " + (hp[0] - d.method_6032())
                                    + " HP with the stand put away (last hurt by "
                                    + (d.method_6081() == null ? "nothing" : d.method_6081().method_5525()) + ")");
                    StandGameTests.report("BEHAV blue_hawaii stand off: host let go, envelope dormant");
                    StandGameTests.noErrors(h, "blue_hawaii stand off");
                }).method_36075();
    }

    // Putting the stand away recalls every unit from the dummy.
    @class_6302(
            method_35936 = "fabric-gametest-api-v1:empty",
            method_35933 = "p8f_brain_storm_stand_off_recall",
            method_35932 = 300
    )
    public void brainStormStandOffRecallsUnits(class_4516 h) {
        StandGameTests.floor(h);
        h.method_35943().method_27910(6000, 0, false, false);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 5.0f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 5.5);
        StandRuntime rt = StandGameTests.give(p, "brain_storm");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(rt);
                    freshHp(d);
                    StandGameTests.key(p, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
                .method_36079(() -> h.method_46226(BrainStorm.surface(rt, d) >= 2,
                        "the cluster did not put units on the dummy's skin"))
                .method_36085(() -> StandManager.desummon(rt))
                .method_36077(2, () -> {
                    // Two ticks after desummon, units must be gone from both the skin and the
                    // inside.
                    h.method_46226(BrainStorm.surface(rt, d) == 0
                                    && BrainStorm.inside(rt, d) == 0,
                            "units stayed on the dummy with the stand put away");
                    // The baseline is taken after the recall, so the 60-tick watch below counts
                    // only later damage.
                    hp[0] = freshHp(d);
                }).method_36077(60, () -> {
                    // 60 ticks gives any unit that stayed behind time to burrow or deal damage.
                    h.method_46226(BrainStorm.inside(rt, d) == 0,
                            "units burrowed into the dummy with the stand put away");
                    h.method_46226(d.method_6032() >= hp[0] - 0.01f,
                            "the dummy took damage with the stand put away");
                    StandGameTests.report("BEHAV brain_storm stand off: every unit recalled");
                    StandGameTests.noErrors(h, "brain_storm stand off");
                }).method_36075();
    }

    // Putting the stand away takes the house down and clears the pressure
    // without giving the bends.
    @class_6302(
            method_35936 = "fabric-gametest-api-v1:empty",
            method_35933 = "p8f_ozon_baby_stand_off_vents",
            method_35932 = 400
    )
    public void ozonBabyStandOffVents(class_4516 h) {
        bigFloor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 15.0f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "ozon_baby");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(rt);
                    freshHp(d);
                    StandGameTests.key(p, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
                .method_36079(() -> {
                    d.method_6033(d.method_6063());
                    h.method_46226(OzonBaby.pressureOn(rt, d) >= 40,
                            "the pressure on the dummy in the zone only reached "
                                    + OzonBaby.pressureOn(rt, d));
                })
                .method_36085(() -> {
                    // Health is sampled just before desummon, so the check 2 ticks later measures
                    // the recall itself.
                    hp[0] = d.method_6032();
                    StandManager.desummon(rt);
                }).method_36077(2, () -> {
                    // After the recall, houseAt must be null.
                    h.method_46226(OzonBaby.houseAt(rt) == null,
                            "the house stayed down with the stand put away");
                    // Move the dummy well out of where the zone was.
                    class_243 out = h.method_35978(new class_243(1.5, 1, 19.5));
                    // Same far point as the bends test with a 0.05 lift. Leaving the zone here
                    // would have triggered the bends if pressure were still set.
                    d.method_5859(out.field_1352, out.field_1351 + 0.05, out.field_1350);
                    d.method_18799(class_243.field_1353);
                    d.method_38785();
                    // Skipping Status.reset means the later checks see whatever the recall left on
                    // the dummy, not a state the test cleared.
                    hp[0] = freshHpKeepHeld(d);
                }).method_36077(20, () -> {
                    h.method_46226(OzonBaby.pressureOn(rt, d) < 1,
                            "pressure stayed on the dummy with the stand put away");
                    h.method_46226(d.method_6032() >= hp[0] - 0.01f,
                            "the dummy got the bends with the stand put away ("
                                    + (hp[0] - d.method_6032()) + ")");
                    StandGameTests.report("BEHAV ozon_baby stand off: house gone, no bends");
                    StandGameTests.noErrors(h, "ozon_baby stand off");
                }).method_36075();
    }

    // Putting the stand away slips the gravel out of the holder without
    // hurting it, and the stand stays put away.
    @class_6302(
            method_35936 = "fabric-gametest-api-v1:empty",
            method_35933 = "p8f_doctor_wu_stand_off_lets_go",
            method_35932 = 400
    )
    public void doctorWuStandOffLetsGo(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 5.0f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 5.5);
        StandRuntime rt = StandGameTests.give(p, "doctor_wu");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        class_4693 seq = h.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(rt);
                    freshHp(d);
                    StandGameTests.key(p, Key.SPECIAL_1, true);
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
                .method_36079(() -> h.method_46226(DoctorWu.beaconIn(rt, d),
                        "the beacon stone did not lodge in the dummy"));
        // Same lodge, gravel and pour-in route as the full Doctor Wu test, stopping once the
        // gravel is inside.
        seq = tap(seq, p, Key.SIGNATURE, 14).method_36085(() ->
                h.method_46226(DoctorWu.gravel(rt), "Z did not turn the user to gravel"));
        seq = tap(seq, p, Key.SPECIAL_1, 2).method_36079(() ->
                h.method_46226(DoctorWu.insideOf(rt, d),
                        "R in gravel form did not pour into the beacon holder"));
        seq.method_36085(() -> {
            // freshHpKeepHeld refills without releasing the hold, so the recall itself must be
            // what lets the dummy go.
            hp[0] = freshHpKeepHeld(d);
            StandManager.desummon(rt);
        }).method_36077(5, () -> {
            // Five ticks after the recall: the gravel must be out, the dummy released and
            // undamaged, and rt.summoned must stay false.
            h.method_46226(!DoctorWu.insideOf(rt, d),
                    "recalling the stand left the gravel inside the dummy");
            Status st = Status.peek(d);
            h.method_46226(st == null || !st.puppeted(StandManager.now()),
                    "the dummy is still held with the stand put away");
            h.method_46226(d.method_6032() >= hp[0] - 0.01f,
                    "slipping out on a recall hurt the dummy");
            // The stand must stay put away.
            h.method_46226(!rt.summoned, "the stand came straight back out after it was put away");
            StandGameTests.report("BEHAV doctor_wu stand off: slipped out quietly");
            StandGameTests.noErrors(h, "doctor_wu stand off");
        }).method_36075();
    }

    // Bursting out of Bone Fusion with Z deals about 1.5.
    @class_6302(
            method_35936 = "fabric-gametest-api-v1:empty",
            method_35933 = "p8f_doctor_wu_bone_fusion_exit",
            method_35932 = 300
    )
    public void doctorWuBoneFusionExit(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0.0f, 5.0f);
        // The dummy stands 2.5 blocks ahead for Bone Fusion.
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.0);
        StandRuntime rt = StandGameTests.give(p, "doctor_wu");
        float[] hp = new float[2];
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(rt);
                    freshHp(d);
                    // Bone Fusion is on Key.ULTIMATE and pours straight into the dummy without a
                    // beacon.
                    StandGameTests.key(p, Key.ULTIMATE, true);
                })
                .method_36077(2, () -> StandGameTests.key(p, Key.ULTIMATE, false))
                .method_36079(() -> h.method_46226(DoctorWu.insideOf(rt, d),
                        "Bone Fusion did not pour into the dummy"))
                .method_36085(() -> hp[0] = freshHpKeepHeld(d))
                .method_36079(() -> h.method_46226(d.method_6032() < hp[0] - 0.3f,
                        "Bone Fusion never ground the dummy"))
                .method_36085(() -> {
                    // hp[1] is health after the first grind, so the exit damage is measured
                    // separately from Bone Fusion's grinding.
                    hp[1] = d.method_6032();
                    // Leave early with Z.
                    StandGameTests.key(p, Key.SIGNATURE, true);
                    // Press and release happen in the same step, with no gap as in tap.
                    StandGameTests.key(p, Key.SIGNATURE, false);
                }).method_36077(2, () -> {
                    // Measured 2 ticks after Z from the post-grind health.
                    float dealt = hp[1] - d.method_6032();
                    StandGameTests.report("BEHAV doctor_wu bone fusion exit "
                            + String.format("%.2f", dealt));
                    h.method_46226(!DoctorWu.insideOf(rt, d), "Z did not burst out of Bone Fusion");
                    // A closed window around 1.5: 0.8 to 2.0. A burst that dealt too much fails
                    // just like one that dealt too little.
                    h.method_46226(dealt >= 0.8f && dealt <= 2.0f,
                            "bursting out of Bone Fusion dealt " + dealt + ", not 1.5");
                    StandGameTests.noErrors(h, "doctor_wu bone fusion exit");
                }).method_36075();
    }

    /**
     * Refills to the method_6063 value without Status.reset, so a hold or other Status on the
     * dummy stays in force.
     */
    private static float freshHpKeepHeld(class_1576 d) {
        d.method_6033(d.method_6063());
        return d.method_6032();
    }

    // The Doctor Wu NPC grinds a dummy at least twice in one stay inside it.
    @class_6302(
            method_35936 = "fabric-gametest-api-v1:empty",
            method_35933 = "p8f_doctor_wu_npc_grinds",
            method_35932 = 800
    )
    public void doctorWuNpcGrindsTwice(class_4516 h) {
        // Here an NPC runs the stand rather than the player, so the test only observes.
        NpcSpec spec = P8Npc.spawn(h, "doctor_wu", 1.5, 1.5);
        class_1576 d = StandGameTests.dummy(h, 1.5, 6.5);
        // The number of strays cleared is kept only for the failure message.
        int strays = P8Npc.clearStrays(h, d, spec.live);
        // seen: [0] best grinds in a stay, [1] stays, [2] inside now,
        // [3] current stay ticks, [4] longest stay ticks, [5] grinds this stay.
        int[] seen = new int[6];
        // Runs every tick, tracking stays inside the dummy and the most grinds seen in any one
        // stay.
        h.method_36040(() -> {
            // Keep the dummy topped up so it survives the grinding.
            if (d.method_5805()) d.method_6033(d.method_6063());
            // Until P8Npc.rt returns a runtime for the spec, nothing is counted.
            StandRuntime rt = P8Npc.rt(spec);
            if (rt == null) return;
            if (DoctorWu.insideOf(rt, d)) {
                // A stay starts on the first inside tick after an outside one. Example: inside for
                // 3 ticks gives stays 1 and current 3; after leaving and re-entering, stays is 2
                // and current restarts at 1.
                if (seen[2] == 0) { seen[2] = 1; seen[1]++; seen[3] = 0; } // a fresh stay
                seen[3]++;
                if (seen[3] > seen[4]) seen[4] = seen[3];
                // The grind count is read straight from the kit each tick; the running maximum
                // keeps the best stay after the count drops.
                seen[5] = DoctorWu.grindsThisStay(rt);
                if (seen[5] > seen[0]) seen[0] = seen[5];
            } else {
                // Clearing the inside flag is what lets the next entry count as a new stay.
                seen[2] = 0;
            }
        });
        StandManager.ERRORS.clear();

        // The chain has no idle step. It waits for two grinds within one stay, bounded by the
        // 800-tick limit.
        h.method_36041()
                .method_36079(() -> h.method_46226(seen[0] >= 2,
                        "the Doctor Wu NPC never ground twice in one stay ("
                                + seen[1] + " stays, best " + seen[0]
                                + " grinds, longest stay " + seen[4] + " ticks, last stay "
                                + seen[5] + " grinds; strays cleared " + strays
                                + "; " + P8Npc.why(spec, d) + ")"))
                .method_36085(() -> {
                    StandGameTests.report("BEHAV doctor_wu npc stays=" + seen[1]
                            + " bestGrinds=" + seen[0] + " longestStay=" + seen[4]);
                    // The NPC is removed before noErrors, so it does not go on acting after the
                    // check.
                    P8Npc.remove(spec);
                    StandGameTests.noErrors(h, "doctor_wu npc");
                }).method_36075();
    }
}
