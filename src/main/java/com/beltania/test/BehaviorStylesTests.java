/*
 * Game tests that drive the fighting styles on a live server. Most tests lay a floor and place a
 * player through StandGameTests helpers, then chain steps spaced by tick delays. The steps press
 * and release keys, use items, or call a kit's onOutgoing hook directly, then assert on resource,
 * health change, live kit and saved attachment. Values that one step records and a later step
 * reads sit in one-element arrays, because the step lambdas can only capture effectively final
 * locals. Several tests clear StandManager.ERRORS first, so the closing noErrors check only sees
 * errors raised during that test.
 */
package com.beltania.test;

import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.item.StandArrowItem;
import com.beltania.kits.styles.Hamon;
import com.beltania.kits.styles.HamonTraining;
import com.beltania.kits.styles.WreckingBall;
import com.beltania.npc.NpcManager;
import com.beltania.registry.ModItems;
import com.beltania.stand.Key;
import com.beltania.stand.Kits;
import com.beltania.stand.StandData;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.List;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1576;
import net.minecraft.class_1642;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4516;
import net.minecraft.class_6302;

/** Fighting styles - gained by deliberate play (no arrow roll), and the behaviours only a live
 *  server can show: Ball Breaker's second-use confirmation, the Hamon breath on live players,
 *  Hamon training, and the Wrecking Ball's left-side blindness. */
public class BehaviorStylesTests implements FabricGameTest {

    /**
     * Refills the target's health to its maximum and clears its combat statuses through
     * Status.reset. It returns the health reading that callers keep as a baseline and later
     * subtract from to get the damage dealt.
     */
    private static float freshHp(class_1309 target) {
        target.method_6033(target.method_6063());
        Status.reset(target);
        return target.method_6032();
    }

    /** Steel Ball: with no stand the first use gives Ball Breaker; over a stand the first use asks and
     *  the second confirms, and a Stand Arrow in the hand never replaces a style without asking. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "styles_steel_ball_confirm", method_35932 = 100)
    public void steelBallNeedsConfirm(class_4516 ctx) {
        StandGameTests.floor(ctx);
        class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0, 0);
        ctx.method_36041()
            .method_36076(2)
            .method_36085(() -> {
                // Clearing the slot first makes the first use take the no-stand branch, which
                // grants Ball Breaker at once.
                StandManager.setStand(player, null);
                // Three balls in the main hand let each spending use show as a drop of one. The
                // grant leaves 2, the asking use over a stand must still leave 2, and the
                // confirming use leaves 1.
                player.method_6122(class_1268.field_5808, new class_1799(ModItems.STEEL_BALL, 3));
                ModItems.STEEL_BALL.method_7836(ctx.method_35943(), player, class_1268.field_5808);
                ctx.method_46226(StandManager.kit(player) != null && StandManager.kit(player).id.equals("ball_breaker"),
                        "a Steel Ball with no stand did not give Ball Breaker");
                ctx.method_46226(player.method_6047().method_7947() == 2, "the Steel Ball was not used up");
                // With a stand out, the first use only asks and keeps the ball
                StandManager.setStand(player, Kits.get("star_platinum"));
                ModItems.STEEL_BALL.method_7836(ctx.method_35943(), player, class_1268.field_5808);
                ctx.method_46226(StandManager.kit(player).id.equals("star_platinum"),
                        "the first use replaced the stand without asking");
                ctx.method_46226(player.method_6047().method_7947() == 2, "the asking use consumed the Steel Ball");
            })
            .method_36077(10, () -> {
                // This use comes ten ticks after the asking use, in a later step, and is the one
                // that must confirm. It swaps Star Platinum for Ball Breaker and spends one ball,
                // taking the count from 2 to 1.
                ModItems.STEEL_BALL.method_7836(ctx.method_35943(), player, class_1268.field_5808);
                StandKit k = StandManager.kit(player);
                // The result is logged before the assertions, so it is recorded even when one of
                // the checks below fails.
                StandGameTests.report("BEHAV styles steel ball -> " + (k == null ? "none" : k.id)
                        + " left " + player.method_6047().method_7947());
                ctx.method_46226(k != null && k.id.equals("ball_breaker"),
                        "the confirming second use did not give Ball Breaker (" + (k == null ? "none" : k.id) + ")");
                ctx.method_46226(player.method_6047().method_7947() == 1, "the confirmed Steel Ball was not used up");
                // And a Stand Arrow in hand never replaces a style without asking either
                player.method_6122(class_1268.field_5808, new class_1799(ModItems.STAND_ARROW, 2));
                ModItems.STAND_ARROW.method_7836(ctx.method_35943(), player, class_1268.field_5808);
                ctx.method_46226(StandManager.kit(player).id.equals("ball_breaker"),
                        "a Stand Arrow replaced a style without asking");
            })
            .method_36075();
    }

    /** The Arrow never rolls a style, no NPC rolls a style, and every style is registered as a style
     *  and listed in the Codex / Arena list. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "styles_arrow_pool", method_35932 = 60)
    public void arrowPoolHasNoStyles(class_4516 ctx) {
        // Builds the Stand Arrow's roll pool. Every entry must be a kit without the style flag.
        List<StandKit> pool = StandArrowItem.pool(null);
        for (StandKit k : pool) ctx.method_46226(!k.style, "the Arrow pool holds the style " + k.id);
        // Each of the three style ids must exist, carry the style flag, stay out of the Arrow pool
        // and still appear in Kits.all().
        for (String id : new String[] {"ball_breaker", "hamon", "wrecking_ball"}) {
            StandKit k = Kits.get(id);
            ctx.method_46226(k != null && k.style, id + " is not registered as a style");
            ctx.method_46226(!pool.contains(k), "the Arrow can roll " + id);
            ctx.method_46226(Kits.all().contains(k), id + " is missing from the Codex / Arena list");
        }
        // The pool must match the stand list and be exactly three short of every kit, one for each
        // style checked above. For example, 30 kits in all would need a pool of 27.
        ctx.method_46226(pool.size() == Kits.stands().size() && pool.size() == Kits.all().size() - 3,
                "the Arrow pool is " + pool.size() + " of " + Kits.all().size());
        // The 300 rolls go through NpcManager.rollStand, and each rolled id is looked up with
        // Kits.get. Any roll that lands on a style kit fails the test.
        for (int i = 0; i < 300; i++) {
            ctx.method_46226(!Kits.get(NpcManager.rollStand()).style, "a random NPC rolled a style");
        }
        StandGameTests.report("BEHAV styles arrow pool " + pool.size() + " stands, no styles");
        // All the checks here run at once, with no tick sequence, so the test is marked passed
        // straight away.
        ctx.method_36036();
    }

    /** Hamon on live players: a perfect deep breath charges 20 Ripple; Ripple lands +50 % on undead
     *  enemies (zombies) and never on dummies; Bubble Launcher blows five bubbles, gone when Hamon is
     *  put away. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "styles_hamon", method_35932 = 300)
    public void hamonBreathAndUndead(class_4516 ctx) {
        StandGameTests.floor(ctx);
        class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0, 15);
        class_1576 dummy = StandGameTests.dummy(ctx, 1.5, 4.0);
        StandRuntime runtime = StandGameTests.give(player, "hamon");
        // Holds the Ripple baseline, and later the zombie's health, between steps.
        float[] before = new float[1];
        // Keeps the spawned zombie, so the later step can read its health after the jab and remove
        // it.
        class_1642[] zombies = new class_1642[1];
        StandManager.ERRORS.clear();
        ctx.method_36041()
            .method_36076(10)
            .method_36085(() -> {
                // Refilling and then pinning Ripple to 30 gives a known baseline. The gain three
                // ticks after release is the resource minus this value.
                StandGameTests.refill(runtime);
                runtime.resource = 30;
                before[0] = runtime.resource;
                // The signature key is held for 16 ticks before release. This test treats that
                // hold as a perfect deep breath worth about 20 Ripple.
                StandGameTests.key(player, Key.SIGNATURE, true);   // the deep breath
            })
            .method_36077(16, () -> StandGameTests.key(player, Key.SIGNATURE, false))
            .method_36077(3, () -> {
                float gained = runtime.resource - before[0];
                StandGameTests.report(String.format("BEHAV hamon deep breath gained %.1f Ripple", gained));
                // The window from 19 to 23 accepts about 20 Ripple. A reading of 50.5 against the
                // baseline of 30 gives 20.5 and passes.
                ctx.method_46226(gained >= 19.0F && gained <= 23.0F,
                        "a perfect deep breath gave " + gained + " Ripple, not 20");
                // Undead bonus: none on the dummy, +50 % on an actual zombie
                Hit onDummy = Hit.of(player, dummy, 2.0F);
                runtime.kit.onOutgoing(runtime, onDummy);
                ctx.method_46226(Math.abs(onDummy.damage - 2.0F) < 1e-3f,
                        "the training dummy took the undead bonus");
                dummy.method_31472();
                // A zombie is created at the dummy's spot, (1.5, 1, 4.0) relative to the test,
                // with yaw 180. It is then added to the world so onOutgoing sees a live undead
                // target.
                class_1642 zombie = class_1299.field_6051.method_5883(ctx.method_35943());
                class_243 spot = ctx.method_35978(new class_243(1.5, 1, 4.0));
                zombie.method_5808(spot.field_1352, spot.field_1351, spot.field_1350, 180, 0);
                zombie.method_5977(true);
                zombie.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8267));
                ctx.method_35943().method_8649(zombie);
                zombies[0] = zombie;
                Hit onZombie = Hit.of(player, zombie, 2.0F);
                runtime.kit.onOutgoing(runtime, onZombie);
                // The undead bonus gives 2.0 × 1.5 = 3.0, checked to within 0.001.
                ctx.method_46226(Math.abs(onZombie.damage - 3.0F) < 1e-3f,
                        "a zombie took " + onZombie.damage + " from a 2-damage Ripple blow, not 3");
                // Ripple Jab on the zombie, from full health
                StandGameTests.refill(runtime);
                // The zombie's health is refilled just before the jab. This makes the drop read
                // eight ticks after release the jab's damage alone, not the earlier direct hook
                // call.
                before[0] = freshHp(zombie);
                StandGameTests.key(player, Key.JAB, true);
            })
            .method_36077(2, () -> StandGameTests.key(player, Key.JAB, false))
            .method_36077(8, () -> {
                float dealt = before[0] - zombies[0].method_6032();
                StandGameTests.report(String.format("BEHAV hamon jab on a zombie dealt %.2f (1.4 base)", dealt));
                // Only a lower bound of 1.6 is asserted. For example, a 1.4 base with the +50 %
                // undead bonus would deal 2.1 and pass.
                ctx.method_46226(dealt >= 1.6F,
                        "the first Ripple Jab dealt " + dealt + " to a zombie (1.6 x 1.5 expected)");
                zombies[0].method_31472();
                // Bubble Launcher: five bubbles
                StandGameTests.refill(runtime);
                // A fresh refill makes sure the meter and stamina cannot block Bubble Launcher
                // after the jab.
                StandGameTests.key(player, Key.SPECIAL_2, true);
            })
            .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_2, false))
            .method_36077(10, () -> {
                // Ten ticks after release, exactly five bubbles must be out. Desummoning must then
                // bring the count to zero within the same step.
                ctx.method_46226(Hamon.bubblesOut(runtime) == 5,
                        "Bubble Launcher blew " + Hamon.bubblesOut(runtime) + " bubbles, not 5");
                StandManager.desummon(runtime);
                ctx.method_46226(Hamon.bubblesOut(runtime) == 0, "the bubbles outlived putting Hamon away");
                StandGameTests.noErrors(ctx, "hamon behaviour");
            })
            .method_36075();
    }

    /** A perfect deep breath heals the player by 3 health. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "styles_hamon_heal", method_35932 = 200)
    public void hamonBreathHeals(class_4516 ctx) {
        StandGameTests.floor(ctx);
        class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0, 15);
        StandRuntime runtime = StandGameTests.give(player, "hamon");
        float[] before = new float[1];
        StandManager.ERRORS.clear();
        ctx.method_36041()
            .method_36076(10)
            .method_36085(() -> {
                StandGameTests.refill(runtime);
                runtime.resource = 30;
                // The player's status is cleared and the other player values are pinned. Health is
                // set to 12, which leaves room to heal, so the later change can be read as the
                // breath's alone.
                Status.reset(player);
                player.method_7344().method_7580(17);
                player.method_7344().method_7581(0);
                player.method_6033(12);
                before[0] = player.method_6032();
                // The same 16-tick signature hold as the Ripple test, with Ripple pinned at 30
                // after the refill.
                StandGameTests.key(player, Key.SIGNATURE, true);
            })
            .method_36077(16, () -> StandGameTests.key(player, Key.SIGNATURE, false))
            .method_36077(4, () -> {
                float healed = player.method_6032() - before[0];
                StandGameTests.report(String.format("BEHAV hamon perfect breath healed %.2f", healed));
                // The band from 2.8 to 3.2 brackets the expected 3. Going from 12 to 15 gives a
                // heal of 3.0 and passes.
                ctx.method_46226(healed >= 2.8F && healed <= 3.2F,
                        "a perfect deep breath healed " + healed + ", not 3");
                StandGameTests.noErrors(ctx, "hamon heal");
            })
            .method_36075();
    }

    /** Wrecking Ball: a direct hit leaves the victim blind on the left for about 2 s, blows from the
     *  blind side do 10 % more, and the blindness ends when the ball is put away. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "styles_wrecking_ball", method_35932 = 300)
    public void wreckingBallLeftBlind(class_4516 ctx) {
        StandGameTests.floor(ctx);
        class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0, 0);
        // The victim stands four blocks down +z from the attacker and is turned with yaw 180 to
        // face back toward it.
        class_3222 victim = StandGameTests.player(ctx, 1.5, 5.5, 180, 0);   // the victim faces the attacker
        StandRuntime runtime = StandGameTests.give(player, "wrecking_ball");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();
        ctx.method_36041()
            .method_36076(65)
            .method_36085(() -> {
                StandGameTests.refill(runtime);
                // The victim's facing is set to 180 again through three separate rotation setters
                // just before the hit. The left/right checks below depend on the victim facing -z.
                victim.method_36456(180);
                victim.method_5847(180);
                victim.method_5636(180);
                // The victim is brought to full health and cleared, so the later drop is the
                // Wrecking Ball's direct hit.
                hp[0] = freshHp(victim);
                StandGameTests.key(player, Key.SIGNATURE, true);
            })
            .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
            .method_36079(() -> ctx.method_46226(WreckingBall.ataxic(victim),
                    "the Wrecking Ball did not make the victim left-blind"))
            .method_36085(() -> {
                // The step before this waits until the victim is left-blind. So this damage and
                // the remaining ataxia ticks are read soon after the hit took effect.
                float dealt = hp[0] - victim.method_6032();
                int left = WreckingBall.ataxiaLeft(victim);
                StandGameTests.report(String.format("BEHAV wrecking_ball dealt %.2f ataxia %d ticks", dealt, left));
                ctx.method_46226(dealt >= 1.3F, "the Wrecking Ball dealt " + dealt + ", not 1.5");
                // Two seconds is 40 ticks at 20 ticks per second. The lower bound of 25 leaves
                // room for ticks that pass between the hit and this reading.
                ctx.method_46226(left > 25 && left <= 40,
                        "the direct hit's ataxia is " + left + " ticks, not 2 s");
                // The victim faces -z, so -x is its blind left and +x its seeing right
                class_243 center = victim.method_19538();
                // An origin offset of (-2, +1, 0) from the victim's position puts the blow on its
                // blind left. It must give 2 × 1.1 = 2.2.
                Hit fromLeft = Hit.of(player, victim, 2.0F);
                fromLeft.origin = center.method_1031(-2, 1, 0);
                runtime.kit.onOutgoing(runtime, fromLeft);
                Hit fromRight = Hit.of(player, victim, 2.0F);
                // An offset of (+2, +1, 0) puts the blow on the seeing right, where the 2.0 must
                // pass through unchanged.
                fromRight.origin = center.method_1031(2, 1, 0);
                // move the attacker to the right side as well for the right-side blow
                player.method_5859(center.field_1352 + 2, center.field_1351, center.field_1350);
                runtime.kit.onOutgoing(runtime, fromRight);
                ctx.method_46226(Math.abs(fromLeft.damage - 2.2F) < 1e-3f,
                        "a blow from the blind left did " + fromLeft.damage + ", not 2.2 (2 x 1.1)");
                ctx.method_46226(Math.abs(fromRight.damage - 2.0F) < 1e-3f,
                        "a blow from the seeing right did " + fromRight.damage + ", not 2");
                // The blindness ends when the ball leaves
                StandManager.desummon(runtime);
                // The check runs right after desummoning, in the same step, so the ataxia has to
                // clear at once.
                ctx.method_46226(!WreckingBall.ataxic(victim), "the blindness outlived putting the Wrecking Ball away");
                StandGameTests.noErrors(ctx, "wrecking_ball behaviour");
            })
            .method_36075();
    }

    /** Hamon training: looking up with an ideal breath in clear daylight starts sessions, and three
     *  passed stages teach Hamon and save it on the player. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "styles_hamon_training", method_35932 = 2000, method_57098 = true)
    public void hamonTrainingTeachesHamon(class_4516 ctx) {
        StandGameTests.floor(ctx);
        // Pitch -85 has the player looking almost straight up, the pose the training looks for.
        class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0, -85);
        StandManager.setStand(player, null);
        // Removing the saved stage count makes the training start from zero stages.
        player.removeAttached(HamonTraining.STAGES);
        // Noon and clear weather
        ctx.method_35943().method_29199(6000L);
        ctx.method_35943().method_27910(6000, 0, false, false);

        // Records whether a session was ever seen, because a session may no longer be running when
        // the final checks read it.
        boolean[] started = new boolean[1];
        // On every tick, the upward pitch and an ideal breath are applied again, and the started
        // flag is latched once the player is found in a session.
        ctx.method_36040(() -> {
            // Keep looking up and breathing ideally every tick
            player.method_36457(-85);
            HamonTraining.setBreath(player, HamonTraining.idealBreath(player));
            if (HamonTraining.inSession(player)) started[0] = true;
        });
        // The final checks need every sign of learning to agree: a session was seen, at least
        // three stages passed, the live kit is Hamon, and the saved stand id is "hamon".
        ctx.method_36018(() -> {
            StandKit k = StandManager.kit(player);
            ctx.method_46226(started[0], "sneaking still and looking up in daylight never started a session");
            ctx.method_46226(HamonTraining.stages(player) >= 3,
                    "training stages passed: " + HamonTraining.stages(player));
            ctx.method_46226(k != null && k.id.equals("hamon"), "three passed sessions did not teach Hamon");
            ctx.method_46226("hamon".equals(player.getAttached(StandData.STAND)),
                    "Hamon was not saved on the player");
            StandGameTests.report("BEHAV hamon training learned after 3 stages");
        });
    }

    /** There is one stand slot: a style replaces what was there, a stand replaces a style, and each
     *  save holds exactly the thing that is out. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "styles_replace", method_35932 = 100)
    public void styleReplacesStand(class_4516 ctx) {
        StandGameTests.floor(ctx);
        class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0, 0);
        StandManager.ERRORS.clear();
        ctx.method_36041()
            .method_36076(2)
            .method_36085(() -> {
                // Star Platinum is given first, so the old runtime is kept and can be checked
                // after it is replaced.
                StandRuntime starPlatinum = StandGameTests.give(player, "star_platinum");
                StandManager.setStand(player, Kits.get("hamon"));
                StandRuntime hamon = StandManager.get(player);
                // Setting a style must build a new runtime, a different object from the Star
                // Platinum one, that carries the Hamon kit.
                ctx.method_46226(hamon != null && hamon != starPlatinum && hamon.kit.id.equals("hamon"),
                        "Hamon did not replace Star Platinum");
                // The replaced runtime must end up both not summoned and without a stand.
                ctx.method_46226(!starPlatinum.summoned && starPlatinum.stand == null,
                        "the replaced stand is still out");
                ctx.method_46226("hamon".equals(player.getAttached(StandData.STAND)),
                        "the saved slot doesn't hold Hamon");

                // Replacing one style with another style goes through the same setStand path.
                StandManager.setStand(player, Kits.get("wrecking_ball"));
                ctx.method_46226(StandManager.kit(player).id.equals("wrecking_ball"),
                        "a style did not replace a style");

                // A regular stand must replace a style in the same slot, and the saved attachment
                // must follow it.
                StandManager.setStand(player, Kits.get("magicians_red"));
                ctx.method_46226(StandManager.kit(player).id.equals("magicians_red"),
                        "a stand did not replace the style");
                ctx.method_46226("magicians_red".equals(player.getAttached(StandData.STAND)),
                        "the saved slot doesn't hold the new stand");

                StandGameTests.report("BEHAV styles one slot: star_platinum -> hamon -> wrecking_ball -> magicians_red");
                StandGameTests.noErrors(ctx, "styles replace");
            })
            .method_36075();
    }

    /** A full Zoom Punch (Heavy Attack held through) lands on a dummy 5 blocks out. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "styles_r9_hamon_zoom_punch_reaches", method_35932 = 200)
    public void hamonZoomPunchReaches(class_4516 ctx) {
        StandGameTests.floor(ctx);
        // Pitch 8 tilts the player's view slightly downward, toward the dummy's height.
        class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0, 8);
        // The dummy's centre is 5 blocks out
        class_1576 dummy = StandGameTests.dummy(ctx, 1.5, 6.5);
        StandGameTests.give(player, "hamon");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();
        ctx.method_36041()
            .method_36076(10)
            .method_36085(() -> {
                hp[0] = dummy.method_6032();
                // The heavy key is held for nine ticks, and the result is read six ticks after
                // release.
                StandGameTests.key(player, Key.HEAVY, true);      // hold through the punch
            })
            .method_36077(9, () -> StandGameTests.key(player, Key.HEAVY, false))
            .method_36077(6, () -> {
                float dealt = hp[0] - dummy.method_6032();
                StandGameTests.report(String.format("BEHAV hamon r9 zoom punch at 5 blocks dealt %.2f", dealt));
                // Only a lower bound of 3.5 is asserted, against the 4.4 named in the message. A
                // punch that falls short of the dummy deals 0 and fails.
                ctx.method_46226(dealt >= 3.5F,
                        "a full Zoom Punch did not land on the dummy 5 blocks out (dealt " + dealt + ", 4.4 expected)");
                StandGameTests.noErrors(ctx, "styles hamon r9 zoom");
            })
            .method_36075();
    }
}
