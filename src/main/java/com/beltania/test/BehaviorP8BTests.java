/*
 * Runs behaviour checks for four Part 8 kits (Wonder of U, Doggy Style, King Nothing, Nut King
 * Call) as timed game tests. Each test builds a floor, places a player and its targets through
 * StandGameTests, gives the player a kit and clears StandManager.ERRORS. It then chains delayed
 * steps that press keys, refill health and resource, and assert on readers each kit exposes, such
 * as pursuit, bolts, pieces or live button labels. Each chain ends by reporting measured numbers
 * with a BEHAV prefix and checking that no stand errors were recorded during the run.
 */
package com.beltania.test;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.kits.part8.DoggyStyle;
import com.beltania.kits.part8.KingNothing;
import com.beltania.kits.part8.NutKingCall;
import com.beltania.kits.part8.WonderOfU;
import com.beltania.npc.NpcSpec;
import com.beltania.npc.NpcStats;
import com.beltania.stand.Key;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1576;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4516;
import net.minecraft.class_4693;
import net.minecraft.class_6302;

/**
 * Behaviour tests for four Part 8 kits: a player in a room against punching
 * dummies, a second player or an NPC.
 */
public class BehaviorP8BTests implements FabricGameTest {

    /**
     * Refills the entity from its own maximum and clears its combat status through Status.reset,
     * then returns the new reading. Callers keep that value so a later subtraction measures only
     * the damage done since the reset.
     */
    private static float freshHp(class_1576 d) {
        // Calling this right before a move keeps earlier hits out of that move's measured damage.
        d.method_6033(d.method_6063());
        Status.reset(d);
        return d.method_6032();
    }

    /**
     * Queues a key press `after` ticks down the chain and its release 2 ticks later, and returns
     * the chain so taps can be stacked. For example, tap(seq, p, Key.JAB, 8) presses at +8 and
     * releases at +10.
     */
    private static class_4693 tap(class_4693 seq, class_3222 p, Key k, int after) {
        return seq.method_36077(after, () -> StandGameTests.key(p, k, true))
            .method_36077(2, () -> StandGameTests.key(p, k, false));
    }

    /**
     * Like tap, but the release comes `ticks` ticks after the press, for moves that need the key
     * held out. For example, hold(seq, p, Key.HEAVY, 1, 16) presses at +1 and releases at +17.
     */
    private static class_4693 hold(class_4693 seq, class_3222 p, Key k, int after, int ticks) {
        return seq.method_36077(after, () -> StandGameTests.key(p, k, true))
            .method_36077(ticks, () -> StandGameTests.key(p, k, false));
    }

    /** What a button is labelled right now, read off the live move. */
    private static String label(StandRuntime rt, Slot s) {
        // Passes the kit's current hud flags to the slot's move, so the label follows runtime
        // state such as Doggy Style's unravel rather than a fixed name.
        return rt.kit.move(s).label(rt.kit.hudFlags(rt));
    }

    /**
     * Places the dummy at the exact point, then resets its motion in a second call, so per-tick
     * walks in the tests set its position directly rather than adding to leftover movement.
     */
    private static void moveDummy(class_1576 d, class_243 to) {
        d.method_5859(to.field_1352, to.field_1351, to.field_1350);
        d.method_18799(class_243.field_1353);
    }

    // --- Wonder of U: Calamity Touch, pursuit and the hazards it sends ------

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8b_wonder_of_u_calamity", method_35932 = 600)
    public void wonderOfUCalamityLandsAndCanBeDodged(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 15);
        class_1576 d = StandGameTests.dummy(h, 1.5, 3.5);
        StandRuntime rt = StandGameTests.give(p, "wonder_of_u");
        // Single-element arrays let the lambdas queued below share and update values between
        // steps, because captured locals must be effectively final.
        final float[] hp = new float[1];
        final float[] pur = new float[1];
        // Cleared before any step runs, so the final noErrors call sees only errors raised during
        // this test.
        StandManager.ERRORS.clear();

        // Waits 10 ticks before the first step, then starts from a full resource and an undamaged
        // dummy.
        class_4693 seq = h.method_36041().method_36076(10)
            .method_36085(() -> {
                StandGameTests.refill(rt);
                freshHp(d);
            });
        // A full Calamity Touch: it opens as a heavy attack, so hold it out.
        seq = hold(seq, p, Key.HEAVY, 1, 16);
        // Waits until Calamity Touch has left a pursuit of at least 25 on the dummy, then waits
        // for its recovery to end, so Flow of Calamity is not pressed while the user is still
        // busy.
        seq = seq.method_36079(() -> h.method_46226(WonderOfU.pursuit(rt, d) >= 25f,
                "Calamity Touch put no pursuit on the dummy ("
                    + WonderOfU.pursuit(rt, d) + ")"))
            .method_36079(() -> h.method_46226(!rt.busy(), "still in Calamity Touch's recovery"))
            .method_36085(() -> {
                // Records the pursuit as the baseline for the spend check, resets the dummy's
                // health and refills the resource so Flow of Calamity can be afforded.
                pur[0] = WonderOfU.pursuit(rt, d);
                hp[0] = freshHp(d);
                rt.resource = rt.kit.resourceMax;
            });
        // Flow of Calamity spends that pursuit once its volley lands.
        seq = tap(seq, p, Key.SPECIAL_1, 1);
        // A cooldown above 40 on SPECIAL_1 is taken as the sign that Flow of Calamity actually
        // fired and found a pursued target.
        seq = seq.method_36079(() -> h.method_46226(rt.cooldownLeft(Slot.SPECIAL_1) > 40,
                "Flow of Calamity did not start (or found nobody pursuing)"))
            .method_36079(() -> h.method_46226(hp[0] - d.method_6032() >= 0.8f,
                "Flow of Calamity's volley never landed on the dummy"))
            .method_36085(() -> {
                StandGameTests.report(String.format(
                    "BEHAV wonder_of_u flow dealt=%.2f pursuit %.0f->%.0f",
                    hp[0] - d.method_6032(), pur[0], WonderOfU.pursuit(rt, d)));
                // Pursuit must fall by at least 20 from the baseline. For example, with a baseline
                // of 30 it must now read 10 or less.
                h.method_46226(WonderOfU.pursuit(rt, d) <= pur[0] - 20f,
                    "Flow of Calamity did not use up their pursuit");
            });
        // A high pursuit sends hazards at the dummy; dropping it lets them
        // resolve.
        seq = seq.method_36077(10, () -> WonderOfU.setPursuit(rt, d, 60f))
            .method_36079(() -> h.method_46226(WonderOfU.calamitiesOn(rt, d) >= 1,
                "a pursuit of 60 sent nothing at the dummy"))
            .method_36085(() -> WonderOfU.setPursuit(rt, d, 0f))
            .method_36079(() -> h.method_46226(WonderOfU.calamitiesOn(rt, d) == 0,
                "the storm's hazards never resolved"))
            .method_36085(() -> {
                // Health is reset again so the dodge check below measures only the marked debris.
                hp[0] = freshHp(d);
                // Mark a piece of debris on them by hand: a dummy that steps
                // off the mark dodges it.
                WonderOfU.dropDebrisOn(rt, d);
                // Exactly one calamity must be on the dummy, so the later check for zero shows
                // that this debris resolved.
                h.method_46226(WonderOfU.calamitiesOn(rt, d) == 1,
                    "no debris was marked on the dummy");
            })
            .method_36077(4, () -> moveDummy(d, d.method_19538().method_1031(3, 0, 0)))
            .method_36077(26, () -> {
                // The check runs 30 ticks after the marking (4 ticks to the step aside, then 26
                // more). By then the debris must have fallen, and the dummy, 3 blocks off its
                // mark, must have lost no more than 0.01 health.
                h.method_46226(WonderOfU.calamitiesOn(rt, d) == 0,
                    "the marked debris never fell");
                h.method_46226(d.method_6032() >= hp[0] - 0.01f,
                    "the debris hit a dummy that had stepped off its mark ("
                        + (hp[0] - d.method_6032()) + ")");
                // Sets pursuit back to 60 and records it, then moves the dummy 18 blocks along z.
                // The next step waits for pursuit to drop at least 10, for example from 60 to 50
                // or lower.
                WonderOfU.setPursuit(rt, d, 60f);
                pur[0] = WonderOfU.pursuit(rt, d);
                moveDummy(d, d.method_19538().method_1031(0, 0, 18));
            })
            .method_36079(() -> h.method_46226(WonderOfU.pursuit(rt, d) <= pur[0] - 10f,
                "pursuit did not fall once they backed off"));
        // Last step of the chain: it reports the final pursuit and fails if any stand error was
        // logged during the test.
        seq.method_36085(() -> {
            StandGameTests.report("BEHAV wonder_of_u dodged the debris, pursuit fell to "
                + WonderOfU.pursuit(rt, d));
            StandGameTests.noErrors(h, "wonder_of_u behaviour");
        }).method_36075();
    }

    /**
     * The Wonder of You lands its calamities on a pursuing dummy, while a dummy
     * that backs off is sent fewer, takes less and loses its pursuit.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8b_wonder_of_u_ultimate", method_35932 = 500)
    public void wonderOfUUltimateLandsAndBackingOffReducesIt(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 15);
        // Two dummies start on the same line at 3 and 6 blocks from the player. Only the far one
        // is walked away, so it is the only variable between them.
        class_1576 stay = StandGameTests.dummy(h, 1.5, 4.5);
        class_1576 back = StandGameTests.dummy(h, 1.5, 7.5);
        back.method_5875(true);
        StandRuntime rt = StandGameTests.give(p, "wonder_of_u");
        final boolean[] opened = new boolean[1];
        final class_243[] away = new class_243[1];
        StandManager.ERRORS.clear();

        class_4693 seq = h.method_36041().method_36076(10)
            .method_36085(() -> {
                StandGameTests.refill(rt);
                freshHp(stay);
                freshHp(back);
                // Both start at 90 pursuit, so any gap in calamities sent, damage dealt or pursuit
                // left afterwards comes from backing off.
                WonderOfU.setPursuit(rt, stay, 90f);
                WonderOfU.setPursuit(rt, back, 90f);
                // The horizontal direction from the player to the far dummy, with y dropped and
                // then normalised, so the walk-away stays level.
                class_243 d = back.method_19538().method_1020(p.method_19538());
                away[0] = new class_243(d.field_1352, 0, d.field_1350).method_1029();
            });
        seq = tap(seq, p, Key.ULTIMATE, 1);
        seq = seq.method_36079(() -> h.method_46226(WonderOfU.wonderOn(rt),
                "The Wonder of You never opened"))
            .method_36085(() -> opened[0] = true);
        // While it is open, keep the pursuing dummy's pursuit up every 10
        // ticks, and walk the other one straight away until it is 30 blocks off.
        for (int i = 0; i < 150; i++) {
            seq = seq.method_36077(1, () -> {
                // Steps that run before the ultimate opens or after it closes do nothing.
                if (!WonderOfU.wonderOn(rt)) return;
                // Every 10 ticks of the runtime clock, the near dummy's pursuit is raised back to
                // at least 80 and never lowered, so it keeps counting as pursuing.
                if (rt.now() % 10 == 0) {
                    WonderOfU.setPursuit(rt, stay, Math.max(80f, WonderOfU.pursuit(rt, stay)));
                }
                class_243 at = back.method_19538();
                // Moves 0.25 blocks a tick until the dummy is 30 blocks from the player, then
                // holds it there. Starting 6 blocks away, that takes about 96 ticks.
                moveDummy(back, at.method_1022(p.method_19538()) < 30
                    ? at.method_1019(away[0].method_1021(0.25)) : at);
            });
        }
        // opened[0] makes this pass only after the ultimate has first opened and then closed, not
        // when it never opened.
        seq = seq.method_36079(() -> h.method_46226(opened[0] && !WonderOfU.wonderOn(rt),
                "The Wonder of You is still open"))
            .method_36077(20, () -> {
                float onStay = WonderOfU.ultDealt(rt, stay);
                float onBack = WonderOfU.ultDealt(rt, back);
                int sentStay = WonderOfU.ultSent(rt, stay);
                int sentBack = WonderOfU.ultSent(rt, back);
                StandGameTests.report(String.format(
                    "BEHAV wonder_of_u ultimate pursuing: %d sent, %.2f dealt; backing"
                        + " off: %d sent, %.2f dealt; pursuit now %.0f / %.0f",
                    sentStay, onStay, sentBack, onBack,
                    WonderOfU.pursuit(rt, stay), WonderOfU.pursuit(rt, back)));
                h.method_46226(onStay >= 3f,
                    "the ultimate's calamities did not land on the pursuing dummy ("
                        + onStay + ")");
                // Allows 0.05 above the cap of 10 for chip damage.
                h.method_46226(onStay <= 10.05f, // cap + chip slop
                    "the ultimate went over its 10 cap on one dummy (" + onStay + ")");
                h.method_46226(sentBack < sentStay,
                    "backing off did not thin out the waves ("
                        + sentBack + " vs " + sentStay + ")");
                // The backing-off dummy must take at least 2 less. For example, if the near dummy
                // took 6, the far one may take at most 4.
                h.method_46226(onBack + 2f <= onStay,
                    "backing off did not reduce the ultimate's damage ("
                        + onBack + " vs " + onStay + ")");
                h.method_46226(WonderOfU.pursuit(rt, back) < WonderOfU.pursuit(rt, stay),
                    "the dummy that stepped back kept its pursuit");
                StandGameTests.noErrors(h, "wonder_of_u ultimate");
            });
        seq.method_36075();
    }

    /**
     * With the stand put away no pursuit builds and no hazards are sent: not
     * from pursuit already on the dummy, not from walking up, and not from
     * touching or shooting the user. With the stand out, the same walk-up
     * builds pursuit.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8b_wonder_of_u_stand_off", method_35932 = 400)
    public void wonderOfUStandOffIsQuiet(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 15);
        // The dummy starts 11 blocks from the player, far enough that the walk-up below is
        // gradual.
        class_1576 d = StandGameTests.dummy(h, 1.5, 12.5);
        d.method_5875(true);
        StandRuntime rt = StandGameTests.give(p, "wonder_of_u");
        StandManager.ERRORS.clear();

        class_4693 seq = h.method_36041().method_36076(10)
            .method_36085(() -> {
                StandGameTests.refill(rt);
                freshHp(d);
                // Put away before the pursuit is seeded, so the 40 set below has to drain with the
                // stand out of play.
                StandManager.desummon(rt);
                h.method_46226(!rt.summoned, "the stand did not go away");
                WonderOfU.setPursuit(rt, d, 40f);
            });
        // For 50 ticks in a row, no hazard may be on the dummy, even while it still holds its
        // seeded pursuit.
        for (int i = 0; i < 50; i++) {
            seq = seq.method_36077(1, () -> h.method_46226(
                WonderOfU.calamitiesOn(rt, d) == 0,
                "a hazard was sent at the dummy with the stand put away (pursuit "
                    + WonderOfU.pursuit(rt, d) + ")"));
        }
        // By the end of those 50 ticks the seeded 40 must have drained to 0.01 or less.
        seq = seq.method_36085(() -> h.method_46226(WonderOfU.pursuit(rt, d) <= 0.01f,
            "pursuit did not drain with the stand put away ("
                + WonderOfU.pursuit(rt, d) + ")"));
        for (int i = 0; i < 45; i++) {
            // Each tick moves the dummy toward the player by at most 0.3 blocks, never closer than
            // 0.8. From 11 blocks that is about 34 ticks of walking within the 45 queued.
            seq = seq.method_36077(1, () -> {
                class_243 to = p.method_19538().method_1020(d.method_19538());
                class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
                if (flat.method_1033() > 0.8) {
                    moveDummy(d, d.method_19538()
                        .method_1019(flat.method_1029().method_1021(Math.min(0.3, flat.method_1033() - 0.8))));
                }
                // Pursuit must stay under 0.5 on every tick of the walk-up, not just at the end.
                h.method_46226(WonderOfU.pursuit(rt, d) < 0.5f,
                    "the dummy gained pursuit walking up to a user with the stand put away ("
                        + WonderOfU.pursuit(rt, d) + ")");
                h.method_46226(WonderOfU.calamitiesOn(rt, d) == 0,
                    "a hazard was sent at the dummy walking up with the stand put away");
            });
        }
        // Touch them, and shoot them.
        seq = seq.method_36085(() -> {
            // Confirms the walk-up really ended in touching range before the touch-and-shoot
            // checks mean anything.
            h.method_46226(d.method_5739(p) < 1.6,
                "the dummy never reached the user (" + d.method_5739(p) + ")");
            // A 0.5-damage hit from the dummy on the user, with stun 2 and flags value 2, sent
            // through Combat.hit. Its origin is taken from the dummy's own box.
            Hit shot = Hit.of(d, p, 0.5f).stun(2).flags(2);
            shot.origin = d.method_5829().method_1005();
            Combat.hit(shot);
        });
        // For 30 ticks after the hit, neither pursuit nor a hazard may appear.
        for (int i = 0; i < 30; i++) {
            seq = seq.method_36077(1, () -> {
                h.method_46226(WonderOfU.pursuit(rt, d) < 0.5f,
                    "touching or shooting the user gave pursuit with the stand put away ("
                        + WonderOfU.pursuit(rt, d) + ")");
                h.method_46226(WonderOfU.calamitiesOn(rt, d) == 0,
                    "a ricochet or hazard was sent with the stand put away");
            });
        }
        // Bring the stand out: now the SAME walk-up builds pursuit.
        seq = seq.method_36085(() -> {
            // Summons the stand and puts the dummy 8 blocks from the player along z, so the same
            // kind of walk-up can be compared with the stand out.
            StandManager.summon(rt);
            moveDummy(d, p.method_19538().method_1031(0, 0, 8));
        });
        for (int i = 0; i < 15; i++) {
            // The dummy steps 0.30 a tick and stops at 2 blocks. Over 15 ticks that covers 4.5
            // blocks, so it ends about 3.5 blocks from the player.
            seq = seq.method_36077(1, () -> {
                class_243 to = p.method_19538().method_1020(d.method_19538());
                class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
                if (flat.method_1033() > 2.0) {
                    moveDummy(d, d.method_19538().method_1019(flat.method_1029().method_1021(0.30)));
                }
            });
        }
        // A pursuit of at least 8 must build from that walk, the opposite of the stand-off result.
        seq.method_36079(() -> h.method_46226(WonderOfU.pursuit(rt, d) >= 8f,
            "walking up built no pursuit with the stand out ("
                + WonderOfU.pursuit(rt, d) + ")"))
            .method_36085(() -> {
                StandGameTests.report("BEHAV wonder_of_u stand off: no pursuit, no hazards; stand out: pursuit "
                    + WonderOfU.pursuit(rt, d));
                StandGameTests.noErrors(h, "wonder_of_u stand off");
            }).method_36075();
    }

    // --- Doggy Style: the punches reach, and the keys say what they do ------

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8b_doggy_style_unravel", method_35932 = 400)
    public void doggyStyleUnravelKeys(class_4516 h) {
        StandGameTests.floor(h);
        // 4 blocks out: beyond the wound-up punches' reach.
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 8);
        // The dummy is 4 blocks straight ahead of the player, between the wound-up reach of 3 and
        // the reach of the unravelled moves.
        class_1576 d = StandGameTests.dummy(h, 1.5, 5.5);
        StandRuntime rt = StandGameTests.give(p, "doggy_style");
        final float[] hp = new float[1];
        StandManager.ERRORS.clear();

        class_4693 seq = h.method_36041().method_36076(10)
            .method_36085(() -> {
                StandGameTests.refill(rt);
                hp[0] = freshHp(d);
                // Labels are checked before any press, so the wound-up names are confirmed as the
                // starting state.
                h.method_46226("Peel Punches".equals(label(rt, Slot.JAB)),
                    "LMB wound up reads '" + label(rt, Slot.JAB) + "'");
                h.method_46226("Unravel".equals(label(rt, Slot.SPECIAL_2)),
                    "G wound up reads '" + label(rt, Slot.SPECIAL_2) + "'");
            });
        // Wound up, the punches whip out 3 blocks: this one is 4 away and must
        // NOT reach.
        seq = tap(seq, p, Key.JAB, 1);
        // Ten ticks after the jab, any loss of 0.5 or more means a 3-reach punch hit at 4 blocks.
        seq = seq.method_36077(10, () -> h.method_46226(hp[0] - d.method_6032() < 0.5f,
            "a 3-reach punch hit a dummy 4 blocks away"));
        // Unravel, then the SAME keys must read as the unravelled moves, and
        // Rewind must show no price and no running cooldown.
        seq = tap(seq, p, Key.SPECIAL_2, 1);
        // Runs 2 ticks after the G release, once the unravel has taken effect.
        seq = seq.method_36077(2, () -> {
            h.method_46226(DoggyStyle.unravelled(rt), "G did not unravel");
            h.method_46226("Wire Lashes".equals(label(rt, Slot.JAB)),
                "LMB unravelled reads '" + label(rt, Slot.JAB) + "'");
            h.method_46226("Long Cutter".equals(label(rt, Slot.HEAVY)),
                "X unravelled reads '" + label(rt, Slot.HEAVY) + "'");
            h.method_46226("Rewind".equals(label(rt, Slot.SPECIAL_2)),
                "G unravelled reads '" + label(rt, Slot.SPECIAL_2) + "'");
            // The hud cost the Rewind move reports for the current flags must be exactly zero.
            h.method_46226(rt.kit.move(Slot.SPECIAL_2).hudCost(rt.kit.hudFlags(rt), 0) == 0f,
                "Rewind shows a price");
            h.method_46226(rt.cooldownLeft(Slot.SPECIAL_2) == 0,
                "G shows a running cooldown while Rewind is ready");
            // Resets health and refills the resource so Wire Lashes are measured on their own and
            // can be paid for.
            hp[0] = freshHp(d);
            rt.resource = rt.kit.resourceMax;
        });
        // Wire Lashes reach the dummy 4 blocks away.
        seq = tap(seq, p, Key.JAB, 1);
        // Wire Lashes must take at least 0.8 off the dummy. The dummy is then reset 20 ticks later
        // for the heavy.
        seq = seq.method_36079(() -> h.method_46226(hp[0] - d.method_6032() >= 0.8f,
                "Wire Lashes did not reach the dummy 4 blocks away"))
            .method_36077(20, () -> hp[0] = freshHp(d));
        // The Long Cutter reaches it too.
        seq = tap(seq, p, Key.HEAVY, 1);
        // The Long Cutter must deal at least 1.8. Four ticks later, with X on cooldown, the label
        // must read Wire Cutter, so the cooldown stays shown.
        seq = seq.method_36079(() -> h.method_46226(hp[0] - d.method_6032() >= 1.8f,
                "the Long Cutter did not reach the dummy"))
            .method_36077(4, () -> {
                StandGameTests.report(String.format("BEHAV doggy_style long cutter dealt=%.2f",
                    hp[0] - d.method_6032()));
                // And on cooldown it must keep showing its cooldown.
                h.method_46226(rt.cooldownLeft(Slot.HEAVY) > 0
                        && "Wire Cutter".equals(label(rt, Slot.HEAVY)),
                    "X on cooldown reads '" + label(rt, Slot.HEAVY)
                        + "' (a relabelled chip hides its cooldown)");
                // Refills the resource so the rewind press below can be afforded.
                rt.resource = rt.kit.resourceMax;
            });
        seq = tap(seq, p, Key.SPECIAL_2, 1);
        seq = seq.method_36077(2, () -> {
            h.method_46226(!DoggyStyle.unravelled(rt), "G did not rewind");
            h.method_46226("Unravel".equals(label(rt, Slot.SPECIAL_2)),
                "G after rewinding reads '" + label(rt, Slot.SPECIAL_2) + "'");
            // Rewinding must start Unravel's wait. A threshold above 60 leaves room for the ticks
            // between the rewind and this check.
            h.method_46226(rt.cooldownLeft(Slot.SPECIAL_2) > 60,
                "Unravel's 5 s wait did not start on the rewind");
            hp[0] = freshHp(d);
        });
        // Hold the signature: the fork must hit the dummy.
        seq = hold(seq, p, Key.SIGNATURE, 1, 12);
        // The held signature must take at least 1.5 off the dummy, measured from the reset made
        // after the rewind.
        seq.method_36079(() -> h.method_46226(hp[0] - d.method_6032() >= 1.5f,
                "the fork never hit the dummy"))
            .method_36085(() -> {
                StandGameTests.report(String.format("BEHAV doggy_style fork dealt=%.2f",
                    hp[0] - d.method_6032()));
                StandGameTests.noErrors(h, "doggy_style behaviour");
            }).method_36075();
    }

    // --- King Nothing: scent, pieces and Assemble ---------------------------

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8b_king_nothing_puzzle", method_35932 = 400)
    public void kingNothingScentPiecesAssemble(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 15);
        // The dummy is 2 blocks ahead, inside the tap reach used by the steps below.
        class_1576 d = StandGameTests.dummy(h, 1.5, 3.5);
        StandRuntime rt = StandGameTests.give(p, "king_nothing");
        final float[] hp = new float[1];
        StandManager.ERRORS.clear();

        class_4693 seq = h.method_36041().method_36076(10)
            .method_36085(() -> {
                StandGameTests.refill(rt);
                freshHp(d);
            });
        // A tap that LANDS scents their trail: no touch, no piece.
        seq = tap(seq, p, Key.JAB, 1);
        // Scent must come from a tap that lands. The check waits until it appears.
        seq = seq.method_36079(() -> h.method_46226(KingNothing.scented(rt, d),
            "a landed tap did not scent the dummy"));
        // A full Wrap Around leaves at least 2 pieces on them.
        seq = hold(seq, p, Key.HEAVY, 20, 16);
        // The Wrap Around is held 16 ticks, starting 20 ticks after the tap. It must leave at
        // least 2 pieces.
        seq = seq.method_36079(() -> h.method_46226(KingNothing.pieces(rt, d) >= 2,
                "a full Wrap Around left " + KingNothing.pieces(rt, d) + " pieces, not 2"))
            .method_36077(10, () -> {
                hp[0] = freshHp(d);
                rt.resource = rt.kit.resourceMax;
            });
        // The trail pack reaches them, hurts them and leaves at least 3 pieces.
        seq = tap(seq, p, Key.SIGNATURE, 1);
        // Waits until the swarm is no longer out and the dummy carries at least 3 pieces, so the
        // pack has both reached the dummy and come back.
        seq = seq.method_36079(() -> h.method_46226(!KingNothing.swarmOut(rt)
                    && KingNothing.pieces(rt, d) >= 3,
                "the trail pack never reached the dummy"))
            .method_36085(() -> {
                // The pack's damage, measured from the reset made after the Wrap Around, must be
                // at least 1.0.
                h.method_46226(hp[0] - d.method_6032() >= 1.0f,
                    "the trail pack dealt " + (hp[0] - d.method_6032()));
                hp[0] = freshHp(d);
                rt.resource = rt.kit.resourceMax;
            });
        // Assemble spends every piece, 1.3 damage a piece.
        seq = tap(seq, p, Key.SPECIAL_2, 1);
        // Zero pieces left means Assemble consumed them. Damage is then measured from the reset
        // made after the trail pack.
        seq.method_36079(() -> h.method_46226(KingNothing.pieces(rt, d) == 0,
                "Assemble's copy never reached the dummy"))
            .method_36085(() -> {
                float dealt = hp[0] - d.method_6032();
                StandGameTests.report(String.format(
                    "BEHAV king_nothing assemble dealt=%.2f", dealt));
                // 2.6 is two pieces at 1.3 each.
                h.method_46226(dealt >= 2.6f,
                    "the jigsaw copy dealt " + dealt + ", not 1.3 a piece for 3 pieces");
                StandGameTests.noErrors(h, "king_nothing behaviour");
            }).method_36075();
    }

    // --- Nut King Call: bolts, and Unscrew taking the parts off --------------

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8b_nut_king_call_parts", method_35932 = 400)
    public void nutKingCallBoltsAndUnscrews(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 15);
        class_1576 d = StandGameTests.dummy(h, 1.5, 3.5);
        StandRuntime rt = StandGameTests.give(p, "nut_king_call");
        StandManager.ERRORS.clear();

        class_4693 seq = h.method_36041().method_36076(10)
            .method_36085(() -> {
                StandGameTests.refill(rt);
                freshHp(d);
            });
        // Three jabs: the punch string's last blow plants a bolt in the arm.
        for (int i = 0; i < 3; i++) {
            // Three jabs, each pressed 8 ticks after the previous step, form one punch string.
            // Only its final blow is expected to plant the arm bolt.
            seq = tap(seq, p, Key.JAB, 8);
        }
        // The wait for the arm bolt runs after all three jabs, not after each one.
        seq = seq.method_36079(() -> h.method_46226(NutKingCall.armBolt(rt, d),
                "the punch string's last blow planted no bolt in the arm"));
        // Aim down for a LOW Plant Bolt into the leg.
        seq = seq.method_36077(20, () -> p.method_36457(30));
        seq = tap(seq, p, Key.SIGNATURE, 1);
        // The leg bolt comes from the signature pressed 20 ticks after the string, once the aim
        // has been turned down. Recovery must also end before Unscrew is pressed.
        seq = seq.method_36079(() -> h.method_46226(NutKingCall.legBolt(rt, d),
                "a low Plant Bolt planted no bolt in the leg"))
            .method_36079(() -> h.method_46226(!rt.busy(), "still in Plant Bolt"))
            .method_36085(() -> rt.resource = rt.kit.resourceMax);
        // Unscrew takes BOTH off and uses the bolts up.
        seq = tap(seq, p, Key.SPECIAL_1, 1);
        // Both parts must come off from one Unscrew, using the arm bolt from the jabs and the leg
        // bolt from Plant Bolt.
        seq = seq.method_36079(() -> h.method_46226(
                NutKingCall.legOff(rt, d) && NutKingCall.armOff(rt, d),
                "Unscrew did not take the arm and leg off"))
            .method_36085(() -> {
                StandGameTests.report("BEHAV nut_king_call leg off, slow modifier "
                    + NutKingCall.legSlowed(d));
                h.method_46226(NutKingCall.legSlowed(d),
                    "the leg coming off did not put the slow on the dummy");
                // Once Unscrew has fired, neither bolt may remain.
                h.method_46226(!NutKingCall.armBolt(rt, d) && !NutKingCall.legBolt(rt, d),
                    "Unscrew did not use the bolts up");
                // Moves the dummy 15 blocks away along z, so the next step can see the parts
                // reattach out of range.
                moveDummy(d, d.method_19538().method_1031(0, 0, 15));
            });
        // Out of range, the parts snap back on and the slow goes with them.
        seq.method_36079(() -> h.method_46226(
                !NutKingCall.legOff(rt, d) && !NutKingCall.armOff(rt, d),
                "parts did not snap back on out of range"))
            .method_36085(() -> {
                // The slow must go away together with the reattached leg.
                h.method_46226(!NutKingCall.legSlowed(d),
                    "the leg's slow outlived the reattach");
                StandGameTests.noErrors(h, "nut_king_call behaviour");
            }).method_36075();
    }

    /**
     * With the arm unscrewed, a punch into that player's raised guard still
     * deals its damage. Played against a second player who holds a real guard.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8b_nut_king_call_arm_off_guard", method_35932 = 400)
    public void nutKingCallArmOffBreaksGuard(class_4516 h) {
        StandGameTests.floor(h);
        // The attacker is placed with level aim (last argument 0), so Plant Bolt aims for the arm
        // rather than the leg.
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 0);
        // Facing the first player (yaw 180).
        class_3222 q = StandGameTests.player(h, 1.5, 4.0, 180, 0);
        StandRuntime rt = StandGameTests.give(p, "nut_king_call");
        // The target gets the same kit as well, so it can raise a guard through its own runtime.
        StandRuntime qrt = StandGameTests.give(q, "nut_king_call");
        final float[] hp = new float[1];
        StandManager.ERRORS.clear();

        // Starts after 65 ticks, then fills both resources and the target's health.
        class_4693 seq = h.method_36041().method_36076(65)
            .method_36085(() -> {
                StandGameTests.refill(rt);
                StandGameTests.refill(qrt);
                // The target's health is refilled directly here; it is read again only once the
                // guard is up.
                q.method_6033(q.method_6063());
            });
        // A level Plant Bolt onto the far player's arm...
        seq = tap(seq, p, Key.SIGNATURE, 1);
        // The arm bolt must land on the second player before Unscrew. Recovery must end first so
        // the Unscrew press is not lost.
        seq = seq.method_36079(() -> h.method_46226(NutKingCall.armBolt(rt, q),
                "a level Plant Bolt planted no bolt in the arm"))
            .method_36079(() -> h.method_46226(!rt.busy(), "still in Plant Bolt"))
            .method_36085(() -> rt.resource = rt.kit.resourceMax);
        // ...and Unscrew it off.
        seq = tap(seq, p, Key.SPECIAL_1, 1);
        seq = seq.method_36079(() -> h.method_46226(NutKingCall.armOff(rt, q),
                "Unscrew did not take the arm off"))
            // Now the far player raises a guard.
            .method_36085(() -> StandGameTests.key(q, Key.GUARD, true))
            .method_36076(16)
            .method_36085(() -> {
                // After 16 ticks the second player's runtime must report guarding. Health is
                // refilled and recorded right before the punch.
                h.method_46226(qrt.guarding, "the second player is not guarding");
                q.method_6033(q.method_6063());
                hp[0] = q.method_6032();
                // Clearing recoveryUntil lets the attacker jab straight away, without waiting out
                // Unscrew's recovery.
                rt.recoveryUntil = 0;
            });
        // A punch into that guard must still deal its damage.
        seq = tap(seq, p, Key.JAB, 1);
        // Damage is read 8 ticks after the jab's release step was queued.
        seq.method_36076(8)
            .method_36085(() -> {
                float dealt = hp[0] - q.method_6032();
                StandGameTests.key(q, Key.GUARD, false);
                StandGameTests.report(String.format(
                    "BEHAV nut_king_call arm off, punch into a raised guard dealt %.2f"
                        + " (expect ~1.9)", dealt));
                StandGameTests.noErrors(h, "nut_king_call arm off guard");
                // At least 1.5 must get through the raised guard. The report shows the measured
                // amount next to the expected value of about 1.9.
                h.method_46226(dealt >= 1.5f,
                    "a punch into the guard of someone whose arm is off dealt only " + dealt);
            }).method_36075();
    }

    /** King Nothing's fight, through its NPC controller. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8b_king_nothing_npc_in_reach", method_35932 = 400)
    public void kingNothingNpcFightsInReach(class_4516 h) {
        // The NPC fights on its own, and no player is placed. P8Npc returns the spec used later
        // for stats, mean distance and removal.
        NpcSpec spec = P8Npc.spawn(h, "king_nothing", 1.5, 1.5);
        class_1576 d = StandGameTests.dummy(h, 1.5, 6.5);
        // Refills the dummy whenever the registered callback runs, as long as it is alive, so it
        // stays a target for the whole fight.
        h.method_36040(() -> { if (d.method_5805()) d.method_6033(d.method_6063()); });
        StandManager.ERRORS.clear();
        // Waits 300 ticks, then judges the fight from the stats the NPC gathered.
        h.method_36041().method_36076(300).method_36085(() -> {
            NpcStats st = P8Npc.stats(spec);
            double mean = P8Npc.meanDist(spec);
            // Missing stats count as zero landed jabs, so that case fails the check below instead
            // of throwing.
            int jabs = st == null ? 0 : st.landed[Slot.JAB.ordinal()];
            StandGameTests.report(String.format(
                "BEHAV king_nothing npc meanDist=%.2f jabsLanded=%d", mean, jabs));
            // The NPC is removed before any assertion, so a failing check does not leave it in the
            // world.
            P8Npc.remove(spec);
            StandGameTests.noErrors(h, "king_nothing npc");
            // The dummy is 5 away; the taps reach 3. The NPC must close to tap
            // range and land its taps.
            h.method_46226(mean <= 3.8, "the King Nothing NPC kept " + mean
                + " blocks off on average (its taps reach 3)");
            // Counted from the landed tally for the JAB slot, indexed by its ordinal.
            h.method_46226(jabs >= 3, "the King Nothing NPC landed only "
                + jabs + " tap strings");
        }).method_36075();
    }

    // --- Nut King Call: a long Plant Bolt, and Unscrew's stagger ------------

    /**
     * Plant Bolt's flying forearm bolts a dummy 4.5 blocks away, and Unscrew
     * taking that part off staggers the dummy without hurting it.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8b_nut_king_call_long_plant", method_35932 = 300)
    public void nutKingCallLongPlantAndStagger(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
        // The dummy is 4.5 blocks ahead, past the 3-block reach used in the other tests.
        class_1576 d = StandGameTests.dummy(h, 1.5, 6.0); // 4.5 blocks out
        StandRuntime rt = StandGameTests.give(p, "nut_king_call");
        final float[] hp = new float[1];
        StandManager.ERRORS.clear();
        class_4693 seq = h.method_36041().method_36076(10)
            .method_36085(() -> { StandGameTests.refill(rt); freshHp(d); });
        seq = tap(seq, p, Key.SIGNATURE, 1);
        // The flying forearm may plant in either limb, so either bolt counts.
        seq = seq.method_36079(() -> h.method_46226(NutKingCall.armBolt(rt, d) || NutKingCall.legBolt(rt, d),
                "Plant Bolt's flying forearm did not bolt a dummy 4.5 blocks away"))
            .method_36079(() -> h.method_46226(!rt.busy(), "still in Plant Bolt"))
            .method_36085(() -> { rt.resource = rt.kit.resourceMax; hp[0] = freshHp(d); });
        // Unscrew the bolted limb off the long-planted dummy.
        seq = tap(seq, p, Key.SPECIAL_1, 1);
        // Either part coming off passes, matching whichever limb was bolted.
        seq.method_36079(() -> h.method_46226(NutKingCall.armOff(rt, d) || NutKingCall.legOff(rt, d),
                "Unscrew took nothing off"))
            .method_36085(() -> {
                // Stand time from StandManager is compared with the dummy's stunUntil. The report
                // shows how many ticks of stagger are left.
                int now = StandManager.now();
                StandGameTests.report(String.format(
                    "BEHAV nut_king_call long plant, unscrew stagger=%d dmg=%.2f",
                    Status.of(d).stunUntil - now, hp[0] - d.method_6032()));
                h.method_46226(Status.of(d).stunned(now),
                    "the part dropping away did not stagger the dummy");
                // Allows 0.01 of rounding. Any larger loss since the reset counts as Unscrew doing
                // damage.
                h.method_46226(d.method_6032() >= hp[0] - 0.01f, "Unscrew hurt (it is painless)");
                StandGameTests.noErrors(h, "nut_king_call long plant");
            }).method_36075();
    }
}
