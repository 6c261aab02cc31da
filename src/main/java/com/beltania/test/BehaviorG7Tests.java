/*
 * Game tests that each drive one stand power through simulated key presses on a test player, then
 * check one measured effect: health lost, entity scale, an attribute modifier, a HUD flag bit or a
 * cooldown. Each test lays a floor, places a player and a dummy through StandGameTests, gives the
 * player a stand kit and clears StandManager.ERRORS. It then schedules timed steps on one
 * sequence, and its last step asserts no errors were logged before closing the sequence. The
 * helpers press keys, reset the runtime between moves, aim the player and read health loss or
 * modifiers, while one-element arrays carry values sampled in one step into later steps.
 */
package com.beltania.test;

import com.beltania.stand.Key;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_6302;

/**
 * Behaviour gates: each one presses a real move or triggers a real hit and
 * asserts one measured behaviour.
 */
public class BehaviorG7Tests implements FabricGameTest {

    /**
     * Appends one key press to the sequence. The before hook runs and the key goes down in the
     * same step, the key is released hold ticks later, and then the sequence idles for after more
     * ticks. The steps go onto seq itself and that object is returned, so checks chained on the
     * result, and any later press on seq, follow in order. With hold 2 and after 14, checks
     * chained on the result run 16 ticks after the press step.
     */
    private static net.minecraft.class_4693 press(net.minecraft.class_4693 seq, net.minecraft.class_3222 p, Key k,
                                                  int hold, int after, Runnable before) {
        // The hook runs just before the key goes down, so refills or health samples it takes match
        // the state at the moment of the press.
        return seq.method_36085(() -> { if (before != null) before.run(); StandGameTests.key(p, k, true); })
                .method_36077(hold, () -> StandGameTests.key(p, k, false))
                .method_36076(after);
    }

    /**
     * Returns the runtime to a ready state between moves: it ends any running action, clears
     * recovery, refills stamina and resource to their maxima and zeroes every cooldown slot.
     */
    private static void free(StandRuntime rt) {
        // The action is ended before the resets, so the resets below are the last writes to these
        // fields.
        if (rt.action != null) StandManager.endAction(rt, true);
        rt.recoveryUntil = 0;
        rt.stamina = rt.maxStamina();
        rt.resource = rt.kit.resourceMax;
        // A zero deadline puts every slot off cooldown; the jail test writes deadlines as
        // StandManager.now() plus a cooldown.
        java.util.Arrays.fill(rt.cooldownUntil, 0);
    }

    /**
     * Turns the player from its eye toward a point on the entity, heightFrac of the entity's
     * height above its feet. Yaw is atan2(-dx, dz) in degrees, so a target straight ahead along +z
     * gives yaw 0 and one along +x gives -90. Pitch is minus the elevation angle, so a point below
     * the eye gives a positive pitch.
     */
    private static void lookAt(net.minecraft.class_3222 p, net.minecraft.class_1309 e, double heightFrac) {
        net.minecraft.class_243 eye = p.method_33571();
        net.minecraft.class_243 to = e.method_19538().method_1031(0, e.method_17682() * heightFrac, 0).method_1020(eye);
        float yaw = (float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350));
        float pitch = (float) -Math.toDegrees(Math.atan2(to.field_1351, Math.sqrt(to.field_1352 * to.field_1352 + to.field_1350 * to.field_1350)));
        p.method_36456(yaw);
        p.method_5847(yaw);
        p.method_36457(pitch);
    }

    /**
     * Finds the modifier with the id built by BeltaNia.id on the given attribute; null means
     * either the entity lacks the attribute or no such modifier is on it, so one null check covers
     * both.
     */
    private static net.minecraft.class_1322 mod(net.minecraft.class_1309 e, net.minecraft.class_6880<net.minecraft.class_1320> attr, String id) {
        net.minecraft.class_1324 inst = e.method_5996(attr);
        return inst == null ? null : inst.method_6199(com.beltania.BeltaNia.id(id));
    }

    /**
     * Health lost since the baseline in before[0]; a heal gives a negative value, which fails
     * every threshold check below. Only index 0 is read, so tests keeping two samples store the
     * dummy's baseline first.
     */
    private static float lost(net.minecraft.class_1309 e, float[] before) {
        return before[0] - e.method_6032();
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g7_highway_to_hell_chain", method_35932 = 300)
    public void highwayToHellChain(net.minecraft.class_4516 h) {
        StandGameTests.floor(h);
        net.minecraft.class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
        net.minecraft.class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "highway_to_hell");
        StandManager.ERRORS.clear();
        // hp[0] will hold the dummy's health and hp[1] the user's, both sampled after the hook has
        // landed; arrays are used because lambdas may only capture effectively final locals.
        float[] hp = new float[2];
        // Holds the chain found in one step so a later step can strike it a second time.
        com.beltania.entity.LineEntity[] chain = new com.beltania.entity.LineEntity[1];
        net.minecraft.class_4693 seq = h.method_36041().method_36076(10);
        press(seq, p, Key.SIGNATURE, 2, 14, () -> StandGameTests.refill(rt))
                .method_36085(() -> {
                    // Bit 1 of hudFlags is read as "the chain holds" throughout this test.
                    h.method_46226((rt.kit.hudFlags(rt) & 1) != 0,
                            "Highway to Hell's hook did not chain the dummy");
                    // The chain is the user's line of kind 5 that has a listener attached; lines
                    // without a listener are skipped.
                    java.util.List<com.beltania.entity.LineEntity> lines = com.beltania.entity.LineEntity
                            .all(h.method_35943()).stream()
                            .filter(l -> l.ownerId() == p.method_5628() && l.kind() == 5 && l.listener != null)
                            .toList();
                    h.method_46226(!lines.isEmpty(), "no chain line between the user and the dummy");
                    // The assertion above stops the step before get(0) could run on an empty list.
                    chain[0] = lines.get(0);
                    // the hook is a body riding the chain
                    java.util.List<com.beltania.entity.SandFigureEntity> hooks = h.method_35943().method_8390(
                            com.beltania.entity.SandFigureEntity.class,
                            p.method_5829().method_1014(12),
                            f -> f.ownerId() == p.method_5628());
                    h.method_46226(!hooks.isEmpty(), "no hook body riding the chain");
                    // the first blow on the chain and a hit on the hook: the chain must still hold
                    chain[0].strike(d, 0);
                    hooks.get(0).method_5643(d.method_48923().method_48812(d), 1.0f);
                })
                .method_36077(2, () -> {
                    h.method_46226((rt.kit.hudFlags(rt) & 1) != 0,
                            "one blow on the hook broke a chain that takes two");
                    // Recovery is cleared so Shared Pain can start at once, and both health
                    // baselines are taken after the hook damage, so that damage is not counted.
                    rt.recoveryUntil = 0;
                    hp[0] = d.method_6032();
                    hp[1] = p.method_6032();
                });
        // the chain now holds both: the shared pain must reach the dummy through it
        press(seq, p, Key.SPECIAL_2, 2, 14, null)
                .method_36085(() -> {
                    // The user's loss must be 1.2 within 0.15, so 1.05 to 1.35 passes; the dummy
                    // must lose more than 2.0 of the roughly 2.4 it should take.
                    float self = hp[1] - p.method_6032();
                    float them = lost(d, hp);
                    StandGameTests.report(String.format("HTH chained=true selfPain=%.2f dummyPain=%.2f", self, them));
                    h.method_46226(Math.abs(self - 1.2f) < 0.15f,
                            "Shared Pain took " + self + " from the user, not 1.2 (round 6)");
                    h.method_46226(them > 2.0f, "the chained dummy only took " + them
                            + " from Shared Pain (about 2.4 expected: 2x 1.2)");
                    // the SECOND blow on the chain finally breaks it
                    chain[0].strike(d, 0);
                })
                .method_36077(3, () -> {
                    h.method_46226((rt.kit.hudFlags(rt) & 1) == 0,
                            "a second blow on the hook did not break the chain");
                    StandGameTests.noErrors(h, "highway_to_hell behaviour");
                })
                .method_36075();
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g7_goo_goo_dolls_leash", method_35932 = 300)
    public void gooGooDollsLeash(net.minecraft.class_4516 h) {
        StandGameTests.floor(h);
        net.minecraft.class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 12);
        net.minecraft.class_1576 d = StandGameTests.dummy(h, 1.5, 3.8);
        StandRuntime rt = StandGameTests.give(p, "goo_goo_dolls");
        StandManager.ERRORS.clear();
        // scale[0] is the dummy's scale before the move, scale[1] its scale right after the
        // shrink, and scale[2] its scale when it is moved out of reach.
        double[] scale = new double[3];
        net.minecraft.class_4693 seq = h.method_36041().method_36076(10)
                .method_36085(() -> scale[0] = d.method_55693());
        press(seq, p, Key.SIGNATURE, 2, 14, () -> StandGameTests.refill(rt))
                .method_36085(() -> {
                    double s = d.method_55693();
                    // The shrink must exceed 10%, e.g. from 1.0 to below 0.9; extra(rt) == 1 is
                    // read as one dummy counted as shrunk.
                    h.method_46226(s < scale[0] * 0.9,
                            "Shrinking Touch did not shrink the dummy (scale " + s + ")");
                    h.method_46226(rt.kit.extra(rt) == 1, "the dummy is not counted as shrunk");
                    scale[1] = s;
                })
                .method_36077(30, () -> {
                    double s = d.method_55693();
                    // While the dummy stays in reach for 30 ticks, its scale may rise by no more
                    // than 0.01.
                    h.method_46226(s <= scale[1] + 0.01,
                            "the shrink wore off inside the reach (" + scale[1] + " -> " + s + ")");
                    // step outside the reach: the leash snaps
                    net.minecraft.class_243 far = h.method_35978(new net.minecraft.class_243(7.5, 1, 7.5));
                    d.method_5859(far.field_1352, far.field_1351, far.field_1350);
                    scale[2] = s;
                })
                .method_36077(45, () -> {
                    double s = d.method_55693();
                    StandGameTests.report(String.format(
                            "GGD shrunk %.3f -> held %.3f -> beyond the reach %.3f", scale[1], scale[2], s));
                    // After 45 more ticks out of reach, the scale must exceed its value at the
                    // move by more than 0.02.
                    h.method_46226(s > scale[2] + 0.02,
                            "a shrunk dummy beyond the reach did not grow back (" + scale[2] + " -> " + s + ")");
                    StandGameTests.noErrors(h, "goo_goo_dolls behaviour");
                })
                .method_36075();
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g7_foo_fighters_swarm", method_35932 = 300)
    public void fooFightersSwarm(net.minecraft.class_4516 h) {
        StandGameTests.floor(h);
        net.minecraft.class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
        net.minecraft.class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "foo_fighters");
        StandManager.ERRORS.clear();
        float[] hp = new float[1];
        float[] water = new float[1];
        net.minecraft.class_4693 seq = h.method_36041().method_36076(10);
        // With after 0 the chained checks start right after release; the hook refills first and
        // then samples dummy health and Water, so the cost is measured from a full meter.
        press(seq, p, Key.SPECIAL_2, 2, 0, () -> {
            StandGameTests.refill(rt);
            hp[0] = d.method_6032();
            water[0] = rt.resource;
        })
                .method_36077(4, () -> h.method_46226(water[0] - rt.resource >= 19f,
                        "Plankton Swarm did not cost 20 Water"))
                .method_36077(70, () -> {
                    float dmg = lost(d, hp);
                    StandGameTests.report(String.format("FF swarm dummyDamage=%.2f", dmg));
                    h.method_46226(dmg >= 0.9f, "the plankton inside the dummy did only " + dmg
                            + " over 3.5 s (0.5/s expected)");
                    StandGameTests.noErrors(h, "foo_fighters behaviour");
                })
                .method_36075();
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g7_diver_down_stored_blow", method_35932 = 300)
    public void diverDownStoredBlow(net.minecraft.class_4516 h) {
        StandGameTests.floor(h);
        // looking down at the floor ahead, where the blow is stored
        net.minecraft.class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 45);
        net.minecraft.class_1576 d = StandGameTests.dummy(h, 1.5, 7.5);
        StandRuntime rt = StandGameTests.give(p, "diver_down");
        StandManager.ERRORS.clear();
        float[] hp = new float[1];
        net.minecraft.class_4693 seq = h.method_36041().method_36076(10);
        press(seq, p, Key.SIGNATURE, 2, 16, () -> StandGameTests.refill(rt))
                .method_36085(() -> {
                    // extra(rt) is read as the count of stored blows: 1 after Store Blow, 0 once
                    // it has fired.
                    h.method_46226(rt.kit.extra(rt) == 1, "Store Blow stored nothing in the floor");
                    hp[0] = d.method_6032();
                    // the dummy is put onto the stored blow
                    net.minecraft.class_243 on = h.method_35978(new net.minecraft.class_243(1.5, 1, 3.4));
                    d.method_5859(on.field_1352, on.field_1351, on.field_1350);
                })
                .method_36077(6, () -> {
                    // Six ticks after the dummy is moved to z 3.4 it must have lost at least 3.0
                    // of the 4.2 expected.
                    float dmg = lost(d, hp);
                    StandGameTests.report(String.format("DIVER stored blow dummyDamage=%.2f left=%d",
                            dmg, rt.kit.extra(rt)));
                    h.method_46226(dmg >= 3.0f, "the stored blow did " + dmg
                            + " to the dummy that stepped on it (4.2 expected)");
                    h.method_46226(rt.kit.extra(rt) == 0, "the stored blow is still there after striking");
                    // move the dummy off the spent spot, then dive into it
                    StandGameTests.refill(rt);
                    // z 3.8 is off the spent spot, and Status.reset(d) runs before the dive so the
                    // dive starts from a reset dummy.
                    net.minecraft.class_243 at = h.method_35978(new net.minecraft.class_243(1.5, 1, 3.8));
                    d.method_5859(at.field_1352, at.field_1351, at.field_1350);
                    com.beltania.combat.Status.reset(d);
                })
                .method_36076(2);
        // The player is aimed at 55% of the dummy's height just before Dive In; bit 2 of hudFlags
        // is read as the stand being inside.
        press(seq, p, Key.SPECIAL_1, 2, 10, () -> lookAt(p, d, 0.55))
                .method_36085(() -> {
                    h.method_46226((rt.kit.hudFlags(rt) & 2) != 0, "Dive In did not put the stand inside the dummy");
                    // a hit delivered by the one it is inside shakes the stand out
                    com.beltania.combat.Combat.hit(com.beltania.combat.Hit.of(d, p, 1.0f).flags(1));
                })
                .method_36077(2, () -> {
                    // Two ticks after the dummy's hit, bit 2 must be clear.
                    h.method_46226((rt.kit.hudFlags(rt) & 2) == 0,
                            "a hit from the one it is inside did not shake the stand out");
                    StandGameTests.noErrors(h, "diver_down behaviour");
                })
                .method_36075();
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g7_dragons_dream_throw_makes_next_blow_fatal", method_35932 = 300)
    public void dragonsDreamThrowMakesNextBlowFatal(net.minecraft.class_4516 h) {
        StandGameTests.floor(h);
        net.minecraft.class_3222 p = StandGameTests.player(h, 3.5, 3.5, 0, 20);
        net.minecraft.class_1576 d = StandGameTests.dummy(h, 3.5, 5.5);
        StandRuntime rt = StandGameTests.give(p, "dragons_dream");
        StandManager.ERRORS.clear();
        // hp[1] is the dummy's health before the throw and hp[0] its health before the jab; lost
        // reads only hp[0].
        float[] hp = new float[2];
        net.minecraft.class_4693 seq = h.method_36041().method_36076(10);
        press(seq, p, Key.SPECIAL_1, 2, 12, () -> {
                    StandGameTests.refill(rt);
                    hp[1] = d.method_6032();
                })
                .method_36085(() -> {
                    h.method_46226(d.method_6032() < hp[1], "Feng Shui Throw did not land on the dummy");
                    // the first jab after the throw should deal the +60%
                    free(rt);
                    com.beltania.combat.Status.reset(d);
                    hp[0] = d.method_6032();
                });
        press(seq, p, Key.JAB, 2, 8, () -> lookAt(p, d, 0.55))
                .method_36085(() -> {
                    float dmg = lost(d, hp);
                    StandGameTests.report(String.format("DRAGON fatal jab after throw=%.2f (1.3 base)", dmg));
                    h.method_46226(dmg >= 1.8f, "the first jab after the throw dealt " + dmg
                            + ", not the fatal +60% (about 2.1)");
                    StandGameTests.noErrors(h, "dragons_dream behaviour");
                })
                .method_36075();
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g7_green_grass_zeno_steps", method_35932 = 300)
    public void greenGrassZenoSteps(net.minecraft.class_4516 h) {
        StandGameTests.floor(h);
        // Pitch 90 looks straight down, so the lawn is laid at the user's feet.
        net.minecraft.class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 90);
        net.minecraft.class_1576 d = StandGameTests.dummy(h, 1.5, 6.5);  // 5 blocks out
        StandRuntime rt = StandGameTests.give(p, "green_green_grass_of_home");
        StandManager.ERRORS.clear();
        double[] scale = new double[1];
        net.minecraft.class_4693 seq = h.method_36041().method_36076(10)
                .method_36085(() -> scale[0] = d.method_55693());
        press(seq, p, Key.SIGNATURE, 2, 18, () -> StandGameTests.refill(rt))
                .method_36085(() -> {
                    h.method_46226((rt.kit.hudFlags(rt) & 1) != 0, "the lawn was not laid");
                    // halve the distance to the middle
                    net.minecraft.class_243 half = h.method_35978(new net.minecraft.class_243(1.5, 1, 3.5));
                    d.method_5859(half.field_1352, half.field_1351, half.field_1350);
                })
                .method_36077(5, () -> {
                    double s = d.method_55693();
                    // The dummy must shrink by more than 10% within 5 ticks, and extra(rt) must
                    // count at least one shrunk target.
                    h.method_46226(s < scale[0] * 0.9, "halving the distance to the lawn's middle "
                            + "did not shrink the dummy (scale " + s + ")");
                    h.method_46226(rt.kit.extra(rt) >= 1, "the dummy is not counted as shrunk");
                    // back off to the starting distance
                    net.minecraft.class_243 back = h.method_35978(new net.minecraft.class_243(1.5, 1, 6.5));
                    d.method_5859(back.field_1352, back.field_1351, back.field_1350);
                })
                .method_36077(30, () -> {
                    double s = d.method_55693();
                    StandGameTests.report(String.format("GGGOH shrunk then backed off: scale %.3f (start %.3f)",
                            s, scale[0]));
                    // After 30 ticks back at the start distance, the scale must be above 95% of
                    // the starting scale.
                    h.method_46226(s > scale[0] * 0.95, "backing off to twice the distance did not "
                            + "grow the dummy back (scale " + s + ")");
                    StandGameTests.noErrors(h, "green_green_grass_of_home behaviour");
                })
                .method_36075();
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g7_jail_house_lock_forgets", method_35932 = 300)
    public void jailHouseLockForgets(net.minecraft.class_4516 h) {
        StandGameTests.floor(h);
        net.minecraft.class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 5);       // the jailer
        // Yaw 180 turns the victim to face the jailer.
        net.minecraft.class_3222 v = StandGameTests.player(h, 1.5, 5.5, 180, 0);     // the jailed, 4 blocks ahead
        StandRuntime rt = StandGameTests.give(p, "jail_house_lock");
        StandRuntime vrt = StandGameTests.give(v, "star_platinum");
        StandManager.ERRORS.clear();
        net.minecraft.class_4693 seq = h.method_36041().method_36076(10);
        press(seq, p, Key.SIGNATURE, 2, 12, () -> StandGameTests.refill(rt))
                .method_36085(() -> {
                    h.method_46226(rt.kit.extra(rt) == 1, "Jail House Lock did not jail the player in front");
                    // the victim uses its heavy move first
                    vrt.cooldownUntil[com.beltania.stand.Slot.HEAVY.ordinal()] =
                            StandManager.now() + vrt.kit.move(com.beltania.stand.Slot.HEAVY).cooldown + 1;
                })
                // then its mobility move; afterwards every lock is cleared again
                .method_36077(2, () -> vrt.cooldownUntil[com.beltania.stand.Slot.MOBILITY.ordinal()] =
                        StandManager.now() + vrt.kit.move(com.beltania.stand.Slot.MOBILITY).cooldown + 1)
                .method_36077(2, () -> java.util.Arrays.fill(vrt.cooldownUntil, 0))
                .method_36076(2);
        // Roll Call: remember both moves, forget the oldest - and lock it again
        press(seq, p, Key.SPECIAL_2, 2, 12, () -> {
            // Only recovery and resource are reset here; the jailer's cooldowns are left as they
            // are.
            rt.recoveryUntil = 0;
            rt.resource = rt.kit.resourceMax;
        }).method_36085(() -> {
            // cooldownLeft is read in ticks; the heavy slot must have more than 10 left while
            // mobility must have none.
            int heavy = vrt.cooldownLeft(com.beltania.stand.Slot.HEAVY);
            int mob = vrt.cooldownLeft(com.beltania.stand.Slot.MOBILITY);
            StandGameTests.report("JHL after roll call: forgot heavy lock=" + heavy
                    + " mobility lock=" + mob);
            // a forgotten move must really be on cooldown, not only look locked
            h.method_46226(heavy > 10,
                    "Roll Call pushed the oldest memory out but the move was not forgotten (locked)");
            h.method_46226(mob == 0, "the newer memory was forgotten too");
            StandGameTests.noErrors(h, "jail_house_lock behaviour");
        }).method_36075();
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g7_bohemian_rhapsody_cast_and_hunt", method_35932 = 300)
    public void bohemianRhapsodyCastAndHunt(net.minecraft.class_4516 h) {
        StandGameTests.floor(h);
        net.minecraft.class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 10);
        net.minecraft.class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "bohemian_rhapsody");
        StandManager.ERRORS.clear();
        float[] hp = new float[1];
        // The 20-tick idle lets the dummy stand still before the page is cast.
        net.minecraft.class_4693 seq = h.method_36041().method_36076(20);
        // stand still a second: a dummy standing still is cast as THE TORTOISE
        press(seq, p, Key.SIGNATURE, 2, 12, () -> StandGameTests.refill(rt))
                .method_36085(() -> {
                    h.method_46226(rt.kit.extra(rt) == 1, "Casting Call's page did not cast the dummy");
                    net.minecraft.class_1322 m = mod(d, net.minecraft.class_5134.field_23719, "br_role_speed");
                    // The role modifier's amount must be -0.3 within 0.01, so for example -0.295
                    // passes.
                    h.method_46226(m != null && Math.abs(m.comp_2449() + 0.3) < 0.01,
                            "a dummy standing still was not cast as THE TORTOISE (-30% speed)");
                    // next: the Hare out of the page
                    free(rt);
                    com.beltania.combat.Status.reset(d);
                    hp[0] = d.method_6032();
                });
        // Forty-five ticks after release the Hare must have dealt at least 1.5 of the 2 expected.
        press(seq, p, Key.SPECIAL_1, 2, 45, null)
                .method_36085(() -> {
                    float dmg = lost(d, hp);
                    StandGameTests.report(String.format("BR hare kick dummyDamage=%.2f", dmg));
                    h.method_46226(dmg >= 1.5f, "the Hare out of the page did " + dmg
                            + " to the dummy (2 expected)");
                    StandGameTests.noErrors(h, "bohemian_rhapsody behaviour");
                })
                .method_36075();
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g7_burning_down_the_house_room", method_35932 = 400)
    public void burningDownTheHouseRoom(net.minecraft.class_4516 h) {
        StandGameTests.floor(h);
        net.minecraft.class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 30);
        net.minecraft.class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "burning_down_the_house");
        StandManager.ERRORS.clear();
        float[] hp = new float[1];
        float[] ghosts = new float[1];
        net.minecraft.class_4693 seq = h.method_36041().method_36076(10);
        // The signature is pressed first with only 2 ticks after release, then Step Inside follows
        // with free resetting the runtime just before it.
        press(seq, p, Key.SIGNATURE, 2, 2, () -> StandGameTests.refill(rt));
        press(seq, p, Key.SPECIAL_1, 2, 10, () -> free(rt))
                .method_36085(() -> {
                    h.method_46226((rt.kit.hudFlags(rt) & 1) != 0,
                            "Step Inside did not take the user into the ghost room");
                    hp[0] = p.method_6032();
                    ghosts[0] = rt.resource;
                    // inside the room the user CANNOT be hurt by anyone's blow...
                    boolean landed = com.beltania.combat.Combat.hit(
                            com.beltania.combat.Hit.of(d, p, 3.0f).stun(10).flags(1));
                    h.method_46226(!landed && p.method_6032() >= hp[0],
                            "a blow reached the user inside the ghost room");
                })
                // ...but the room burns Ghosts while it is open
                .method_36077(20, () -> {
                    // resource holds Ghosts here; 20 ticks is one second, and at least 15 must be
                    // gone.
                    float drained = ghosts[0] - rt.resource;
                    h.method_46226(drained >= 15.0f, "the room drained only " + drained
                            + " Ghosts in a second (20 expected)");
                });
        // Z brings the user out, and Step Inside goes on cooldown
        press(seq, p, Key.SIGNATURE, 2, 8, null)
                .method_36085(() -> {
                    h.method_46226((rt.kit.hudFlags(rt) & 1) == 0,
                            "Z did not bring the user out of the ghost room");
                    // After the exit, Step Inside must have more than 20 ticks of cooldown left.
                    h.method_46226(rt.cooldownLeft(com.beltania.stand.Slot.SPECIAL_1) > 20,
                            "Step Inside is not resting after an exit");
                    // Pure Oxygen on the dummy
                    StandGameTests.refill(rt);
                    com.beltania.combat.Status.reset(d);
                    net.minecraft.class_243 at = h.method_35978(new net.minecraft.class_243(1.5, 1, 4.5));
                    d.method_5859(at.field_1352, at.field_1351, at.field_1350);
                    // aim down toward it
                    p.method_36457(30);
                    hp[0] = d.method_6032();
                });
        // 62 ticks after release the dummy must have lost at least 1.0.
        press(seq, p, Key.ULTIMATE, 2, 62, null)
                .method_36085(() -> {
                    float dmg = lost(d, hp);
                    StandGameTests.report(String.format("BDTH oxygen dummyDamage=%.2f", dmg));
                    h.method_46226(dmg >= 1.0f, "Pure Oxygen did " + dmg
                            + " to the dummy sealed in the room (0.4 + 0.8 by now)");
                    StandGameTests.noErrors(h, "burning_down_the_house behaviour");
                })
                .method_36075();
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g7_jumpin_jack_flash_weightless", method_35932 = 300)
    public void jumpinJackFlashWeightless(net.minecraft.class_4516 h) {
        StandGameTests.floor(h);
        net.minecraft.class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 8);
        net.minecraft.class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "jumpin_jack_flash");
        StandManager.ERRORS.clear();
        float[] hp = new float[1];
        double[] grav = new double[1];
        net.minecraft.class_4693 seq = h.method_36041().method_36076(10)
                .method_36085(() -> grav[0] = d.method_45325(net.minecraft.class_5134.field_49078));
        press(seq, p, Key.SIGNATURE, 2, 10, () -> StandGameTests.refill(rt))
                .method_36085(() -> {
                    double g = d.method_45325(net.minecraft.class_5134.field_49078);
                    // Gravity must fall below 30% of its baseline within 10 ticks of release.
                    h.method_46226(g < grav[0] * 0.3, "Spit did not make the dummy weightless "
                            + "(gravity " + grav[0] + " -> " + g + ")");
                    rt.recoveryUntil = 0;
                    rt.resource = rt.kit.resourceMax;
                    hp[0] = d.method_6032();
                });
        // the vacuum: 2 s around the floating dummy
        press(seq, p, Key.SPECIAL_1, 2, 40, () -> lookAt(p, d, 0.5))
                .method_36085(() -> {
                    float dmg = lost(d, hp);
                    StandGameTests.report(String.format("JJF vacuum dummyDamage=%.2f", dmg));
                    h.method_46226(dmg >= 0.5f, "the vacuum around the floating dummy did only "
                            + dmg + " in 2 s");
                    StandGameTests.noErrors(h, "jumpin_jack_flash behaviour");
                })
                .method_36075();
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "behav_g7_c_moon_inside_out_and_broken_ascension", method_35932 = 300)
    public void cMoonInsideOutAndBrokenAscension(net.minecraft.class_4516 h) {
        StandGameTests.floor(h);
        net.minecraft.class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0, 12);
        net.minecraft.class_1576 d = StandGameTests.dummy(h, 1.5, 4.0);
        StandRuntime rt = StandGameTests.give(p, "c_moon");
        StandManager.ERRORS.clear();
        float[] hp = new float[1];
        float[] meter = new float[1];
        net.minecraft.class_4693 seq = h.method_36041().method_36076(10);
        // Inside Out turns it; the SECOND touch turns it back: +8 meter, a word
        press(seq, p, Key.SIGNATURE, 2, 10, () -> StandGameTests.refill(rt))
                .method_36085(() -> {
                    // The c_moon_inverted modifier on the speed attribute marks the dummy as
                    // turned inside out.
                    h.method_46226(mod(d, net.minecraft.class_5134.field_23719, "c_moon_inverted") != null,
                            "Inside Out did not turn the dummy inside out");
                    free(rt);
                    // The meter is set to 40 so the +8 from turning back is measured from a fixed
                    // value.
                    rt.resource = 40f;
                    meter[0] = rt.resource;
                    hp[0] = d.method_6032();
                });
        press(seq, p, Key.SIGNATURE, 2, 12, null)
                .method_36085(() -> {
                    float dmg = lost(d, hp);
                    StandGameTests.report(String.format(
                            "CMOON turn back: dmg=%.2f words=%d meter+%.1f",
                            dmg, rt.kit.extra(rt), rt.resource - meter[0]));
                    h.method_46226(mod(d, net.minecraft.class_5134.field_23719, "c_moon_inverted") == null,
                            "the second touch did not turn the dummy back");
                    // The touch and the turn-back should deal 2.5 + 4.2 = 6.7, and 5.0 or more
                    // passes.
                    h.method_46226(dmg >= 5.0f, "the touch and the turn-back did " + dmg
                            + " (2.5 + 4.2 expected since round 18)");
                    h.method_46226(rt.kit.extra(rt) == 1, "turning back did not speak a word");
                    h.method_46226(rt.resource - meter[0] >= 8f, "turning back did not give its +8 meter");
                    // free refills the meter before the ultimate, and meter[0] keeps that value,
                    // which a broken ascension must keep within 1.
                    free(rt);
                    meter[0] = rt.resource;
                });
        // then the moon ascends, and a heavy blow (14 stun) BREAKS it
        press(seq, p, Key.ULTIMATE, 2, 8, null)
                .method_36085(() -> {
                    // Stun 14 makes this the heavy blow; 30 ticks later CMoon.heavenOn(rt) must be
                    // false, the meter kept and an ULTIMATE cooldown running.
                    com.beltania.combat.Combat.hit(
                            com.beltania.combat.Hit.of(d, p, 1.0f).stun(14).flags(1));
                })
                .method_36077(30, () -> {
                    h.method_46226(!com.beltania.kits.part6.CMoon.heavenOn(rt),
                            "a heavy blow (14 stun) did not break the ascension");
                    // a broken ascension does not spend the meter, but still leaves a cooldown
                    h.method_46226(rt.resource >= meter[0] - 1f, "a broken ascension spent the meter ("
                            + meter[0] + " -> " + rt.resource + ")");
                    h.method_46226(rt.cooldownLeft(com.beltania.stand.Slot.ULTIMATE) > 0,
                            "a broken ascension left no cooldown");
                    StandGameTests.noErrors(h, "c_moon behaviour");
                })
                .method_36075();
    }
}
