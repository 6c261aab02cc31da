/*
 * Game tests that drive four stand kits (Speed King, Paper Moon King, California King Bed and
 * Walking Heart) through scripted key presses on a test floor, then assert on kit state, health,
 * status and cooldowns. Each test spawns a player and a dummy mob or a second player through
 * StandGameTests, gives the player a kit and clears StandManager.ERRORS. It then chains a timed
 * sequence: a key press is followed two ticks later by its release, wait steps are retried until
 * their condition holds, and check steps report a BEHAV line before asserting. Values carried from
 * one step to a later one live in one-element arrays, because the step lambdas can capture only
 * effectively final locals. Between moves the tests write resource, stamina, cooldown and recovery
 * fields directly, so that a later press is not blocked by an earlier move. Most tests end by
 * asserting that StandManager logged no errors.
 */
package com.beltania.test;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.kits.part6.SpeedKing;
import com.beltania.kits.part8.CaliforniaKingBed;
import com.beltania.kits.part8.PaperMoonKing;
import com.beltania.kits.part8.WalkingHeart;
import com.beltania.npc.NpcSpec;
import com.beltania.npc.NpcStats;
import com.beltania.stand.Key;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.Arrays;
import java.util.function.Function;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1576;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4516;
import net.minecraft.class_4693;
import net.minecraft.class_6302;

/**
 * Gameplay checks for the P8.C kit moves: Speed King's Store Heat / Boil the Blood, Paper Moon King's
 * frogs, doubles and Swap, California King Bed's House Rule, Read and shadow, Walking Heart's pin,
 * spear and dive, what each kit does with the stand put away, and a California King Bed NPC fight.
 */
public class BehaviorP8CTests implements FabricGameTest {

    // ---- Speed King: Store Heat, then Boil the Blood ------------------------------------------

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8c_speed_king_heat", method_35932 = 300)
    public void speedKingStoredHeatThenBoil(class_4516 ctx) {
        // The floor is laid before the player and dummy are spawned onto it.
        StandGameTests.floor(ctx);
        // The player stands at local (1.5, 1.5) with yaw 0 and is pitched 30 degrees down, toward
        // the floor in front of it.
        class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0.0F, 30.0F);
        // The dummy starts at (6.5, 6.5), away from the user; a later step teleports it straight
        // onto the stored point.
        class_1576 dummy = StandGameTests.dummy(ctx, 6.5, 6.5);
        StandRuntime rt = StandGameTests.give(player, "speed_king");
        // Health and Heat baselines are written in one step and read in a later one, so they are
        // held in one-element arrays.
        float[] hp = new float[1];
        float[] heat = new float[1];
        // Errors left by an earlier test are dropped, so the closing noErrors check only sees
        // errors raised in this run.
        StandManager.ERRORS.clear();

        // Phase one: after 10 idle ticks, Store Heat is pressed for two ticks, and the wait step
        // is retried until exactly one point is on the floor.
        class_4693 seq = ctx.method_36041()
                .method_36076(10)
                .method_36085(() -> { StandGameTests.refill(rt); StandGameTests.key(player, Key.SIGNATURE, true); })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36079(() -> ctx.method_46226(SpeedKing.points(rt) == 1, "Store Heat did not leave a point on the floor"))
                .method_36077(16, () -> {
                    // Step in: the point goes off on arrival and leaves a hot spot for Boil the Blood.
                    class_243 p = SpeedKing.pointAt(rt, 0);
                    // The baseline is taken just before the teleport, so the later difference
                    // counts only what the point dealt.
                    hp[0] = freshHp(dummy);
                    // Velocity is zeroed before the teleport so the dummy stays on the point
                    // instead of sliding off it.
                    dummy.method_18799(class_243.field_1353);
                    dummy.method_24203(p.field_1352, p.field_1351, p.field_1350);
                })
                .method_36079(() ->
                        ctx.method_46226(SpeedKing.points(rt) == 0, "stepping on the armed point did not set it off"))
                .method_36085(() -> {
                    // The check accepts 1.5 or more against the expected 3, which leaves half the
                    // damage as slack.
                    float trap = hp[0] - dummy.method_6032();
                    StandGameTests.report(String.format("BEHAV speed_king trap=%.2f hotSpot=%s",
                            trap, SpeedKing.hasHotSpot(rt, dummy)));
                    ctx.method_46226(trap >= 1.5F, "the stored heat dealt " + trap + ", not about 3");
                    ctx.method_46226(SpeedKing.hasHotSpot(rt, dummy), "the scalded dummy has no HOT SPOT");
                });

        // Phase two follows four ticks after the trap check, on the same sequence.
        seq.method_36077(4, () -> {
            // Stamina, Heat, every cooldown and recovery are reset, so Store Heat's cooldown and
            // recovery cannot block Boil the Blood.
            rt.stamina = rt.maxStamina();
            rt.resource = rt.kit.resourceMax;
            Arrays.fill(rt.cooldownUntil, 0);
            rt.recoveryUntil = 0;
            // The Heat baseline is taken after the refill, so the cost check measures only what
            // Boil the Blood spends.
            heat[0] = rt.resource;
            // A shallower pitch of 15 aims at the dummy, which stands two blocks ahead along z
            // rather than on the floor near the user.
            player.method_36457(15.0F);
            // Only the heal and the status reset are wanted here; the returned health is not used.
            freshHp(dummy);
            // In front of the player, close enough to boil.
            placeInChamber(ctx, dummy, 1.5, 3.5);
            // Boil the Blood is cast with the dummy already standing on its hot spot from phase
            // one.
            StandGameTests.key(player, Key.SPECIAL_1, true);
        })
        .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_1, false))
        .method_36079(() -> ctx.method_46226(SpeedKing.boiling(rt, dummy),
                "Boil the Blood on a hot spot did not set the blood boiling"))
        .method_36085(() -> {
            // The report shows Heat before and after the cast, to read off what Boil the Blood
            // spent.
            StandGameTests.report(String.format("BEHAV speed_king boil heat %.0f->%.0f", heat[0], rt.resource));
            // The bound is heat minus 16, so starting from 100 Heat the resource must end at 84 or
            // below; this gives 4 Heat of slack against the stated cost of 20.
            ctx.method_46226(rt.resource <= heat[0] - 19.5F + 3.5F,
                    "boiling did not cost 20 Heat (" + heat[0] + " -> " + rt.resource + ")");
            // The hot spot has to be used up by the boil, not left on the dummy.
            ctx.method_46226(!SpeedKing.hasHotSpot(rt, dummy), "the hot spot was not pushed into the blood");
            // Both phases share one error check at the end.
            StandGameTests.noErrors(ctx, "speed_king behaviour");
        })
        .method_36075();
    }

    /** Tops the dummy up to full health and clears its status; returns the health it now has. */
    private static float freshHp(class_1576 dummy) {
        // Health is set to the maximum before the status reset, so the dummy is whole no matter
        // what hit it before.
        dummy.method_6033(dummy.method_6063());
        // The reset clears statuses left on the dummy by earlier steps, so the next check starts
        // clean.
        Status.reset(dummy);
        // The health is read back after the reset rather than assumed, and callers keep it as
        // their damage baseline.
        return dummy.method_6032();
    }

    // ---- Paper Moon King: the frogs confuse, a double takes the blow, Swap spends a double -------

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8c_paper_moon_king", method_35932 = 400)
    public void paperMoonKingConfusesAndDoublesTakeTheHit(class_4516 ctx) {
        // Phase one, the frogs: the player stands at (3.5, 1.5) pitched 20 down, and the dummy
        // stands 3.5 blocks ahead along z.
        StandGameTests.floor(ctx);
        class_3222 player = StandGameTests.player(ctx, 3.5, 1.5, 0.0F, 20.0F);
        class_1576 dummy = StandGameTests.dummy(ctx, 3.5, 5.0);
        // The dummy is never given a kit; only the user's runtime is changed.
        StandRuntime rt = StandGameTests.give(player, "paper_moon_king");
        float[] hp = new float[1];
        class_243[] startPos = new class_243[1];
        // The label reads the HUD text of a slot with the kit's current flags, so one slot can
        // read Paper Doubles or Swap depending on whether doubles are out.
        Function<Slot, String> label = slot -> rt.kit.move(slot).label(rt.kit.hudFlags(rt));
        StandManager.ERRORS.clear();

        // Signature sends the frogs out; the wait step then polls until the dummy is CONFUSED.
        class_4693 seq = ctx.method_36041()
                .method_36076(10)
                .method_36085(() -> { StandGameTests.refill(rt); StandGameTests.key(player, Key.SIGNATURE, true); })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36079(() -> {
                    // The wait step runs again on every retry, so the dummy is moved back to its
                    // spot each tick and stays where the frogs can reach it.
                    placeInChamber(ctx, dummy, 3.5, 5.0);
                    ctx.method_46226(PaperMoonKing.confused(rt, dummy),
                            "no paper frog reached and CONFUSED the dummy");
                })
                .method_36085(() -> StandGameTests.report("BEHAV paper_moon_king frogs -> confused"));

        // Phase two, the doubles: Paper Memories, cooldowns and recovery are reset after the frog
        // cast so R can fire at once.
        seq = seq.method_36085(() -> {
            rt.resource = rt.kit.resourceMax;
            Arrays.fill(rt.cooldownUntil, 0);
            rt.recoveryUntil = 0;
            // Before any double exists, R must read Paper Doubles; the same label is checked again
            // once the doubles are out and after the swap.
            ctx.method_46226("Paper Doubles".equals(label.apply(Slot.SPECIAL_1)),
                    "R reads '" + label.apply(Slot.SPECIAL_1) + "' before any double");
            // Pressing R here folds the doubles; the wait step needs exactly two before going on.
            StandGameTests.key(player, Key.SPECIAL_1, true);
        })
        .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_1, false))
        .method_36079(() -> ctx.method_46226(PaperMoonKing.doubles(rt) == 2,
                "Paper Doubles did not fold two doubles (" + PaperMoonKing.doubles(rt) + ")"))
        // With doubles out, R reads Swap.
        .method_36085(() -> ctx.method_46226("Swap".equals(label.apply(Slot.SPECIAL_1)),
                "with doubles out, R reads '" + label.apply(Slot.SPECIAL_1) + "', not Swap"));

        // After 65 idle ticks the doubles must still be out; the setup message puts their lifetime
        // at 10 seconds.
        seq = seq.method_36076(65).method_36085(() -> {
            // The user's status and health are reset, and this health becomes the baseline for the
            // redirected blow.
            Status.reset(player);
            player.method_6033(player.method_6063());
            // Any later drop below this value means the blow reached the user instead of a double.
            hp[0] = player.method_6032();
            ctx.method_46226(PaperMoonKing.doubles(rt) == 2, "test setup: the doubles were gone before their 10 s");
        });

        // Phase three, the redirect: the blow below only counts if its attacker is CONFUSED.
        seq = seq.method_36085(() -> {
            // Confuse the dummy again if the first confusion has worn off.
            if (!PaperMoonKing.confused(rt, dummy)) {
                // Only the signature cooldown is cleared, so the doubles and R are left as they
                // stand.
                rt.resource = rt.kit.resourceMax;
                rt.cooldownUntil[Slot.SIGNATURE.ordinal()] = 0;
                rt.recoveryUntil = 0;
                // The press happens only when confusion has worn off; the release two ticks later
                // runs either way.
                StandGameTests.key(player, Key.SIGNATURE, true);
            }
        })
        .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
        .method_36079(() -> {
            // As in phase one, each retry puts the dummy back in the frogs' path.
            placeInChamber(ctx, dummy, 3.5, 5.0);
            ctx.method_46226(PaperMoonKing.confused(rt, dummy), "the dummy could not be CONFUSED again");
        })
        .method_36085(() -> {
            // The double count is read before the blow so the check needs exactly one fewer
            // afterwards.
            int before = PaperMoonKing.doubles(rt);
            // The blow comes from the dummy against the user, with 2.0 damage and 4 stun ticks,
            // and goes straight through Combat rather than through a key press.
            Combat.hit(Hit.of(dummy, player, 2.0F).stun(4).flags(1));
            StandGameTests.report(String.format("BEHAV paper_moon_king redirect doubles %d->%d hp %.1f->%.1f",
                    before, PaperMoonKing.doubles(rt), hp[0], player.method_6032()));
            // With two doubles out, the count must drop from 2 to 1.
            ctx.method_46226(PaperMoonKing.doubles(rt) == before - 1,
                    "a CONFUSED attacker's blow did not land on a paper double");
            // A 0.01 margin lets float rounding through but not any real damage to the user.
            ctx.method_46226(player.method_6032() >= hp[0] - 0.01F,
                    "the user was hurt by a blow a double should have taken");
            // The attacker's confusion must end once a double has taken its blow.
            ctx.method_46226(!PaperMoonKing.confused(rt, dummy),
                    "the attacker was still CONFUSED after a double took its blow (it should see through it)");
            // The user's position before the swap; the swap counts as done once the user has moved
            // more than one block from here.
            startPos[0] = player.method_19538();
        });

        // Swap: face a double and press R to trade places with it.
        seq.method_36085(() -> {
            // The first remaining double; a failed assertion throws, so a null value never reaches
            // the next line.
            class_243 p = PaperMoonKing.doubleAt(rt, 0);
            ctx.method_46226(p != null, "no double left to swap with");
            // The offset from the user to the double gives the direction to face.
            class_243 to = p.method_1020(player.method_19538());
            // Yaw is atan2(-dx, dz) in degrees: a double one block toward +x (dx 1, dz 0) gives
            // -90, which faces +x, and one straight ahead along +z gives 0.
            player.method_36456((float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350)));
            // The head yaw is set to match the body yaw, so where the user looks agrees with the
            // new facing.
            player.method_5847(player.method_36454());
            // A pitch of 10 looks slightly down, toward the double standing on the floor.
            player.method_36457(10.0F);
            StandGameTests.key(player, Key.SPECIAL_1, true);
        })
        .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_1, false))
        .method_36079(() -> ctx.method_46226(player.method_19538().method_1022(startPos[0]) > 1.0,
                "Swap did not move the user to the double"))
        .method_36085(() -> {
            // Swapping must spend the last double, leaving none.
            ctx.method_46226(PaperMoonKing.doubles(rt) == 0, "the double used for the swap was not spent");
            // With no doubles left, R goes back to its first label.
            ctx.method_46226("Paper Doubles".equals(label.apply(Slot.SPECIAL_1)), "R did not go back to Paper Doubles");
            // The error check runs last, after all three phases.
            StandGameTests.noErrors(ctx, "paper_moon_king behaviour");
        })
        .method_36075();
    }

    // ---- California King Bed: House Rule, Read, the blank and the shadow ------------------------

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8c_california_king_bed_read_felt", method_35932 = 500)
    public void californiaKingBedReadIsFelt(class_4516 ctx) {
        // House Rule then Read: the two players stand four blocks apart along z, facing each
        // other.
        StandGameTests.floor(ctx);
        class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0.0F, 0.0F);
        // The victim is a second player, so it has a stand and keys of its own.
        class_3222 victim = StandGameTests.player(ctx, 1.5, 5.5, 180.0F, 0.0F);
        StandRuntime rt = StandGameTests.give(player, "california_king_bed");
        // The victim gets star_platinum so it has a heavy move of its own to use and then repeat.
        StandRuntime victimRt = StandGameTests.give(victim, "star_platinum");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        // The victim uses its heavy once before House Rule; 50 idle ticks follow before the rule
        // is cast.
        class_4693 seq = ctx.method_36041()
                .method_36076(65)
                .method_36085(() -> { StandGameTests.refill(rt); StandGameTests.refill(victimRt); StandGameTests.key(victim, Key.HEAVY, true); })
                .method_36077(4, () -> StandGameTests.key(victim, Key.HEAVY, false))
                .method_36076(50);

        // Memories is set to the maximum before House Rule is cast.
        seq = seq.method_36085(() -> {
            rt.resource = rt.kit.resourceMax;
            StandGameTests.key(player, Key.SIGNATURE, true);
        })
        .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
        .method_36079(() -> ctx.method_46226(CaliforniaKingBed.ruleOn(rt, victim), "House Rule did not set a rule on the victim"))
        .method_36085(() -> {
            // The victim's stamina and recovery are reset so its heavy can fire again and break
            // the rule.
            victimRt.stamina = victimRt.maxStamina();
            victimRt.recoveryUntil = 0;
            StandGameTests.key(victim, Key.HEAVY, true);
        })
        .method_36077(4, () -> StandGameTests.key(victim, Key.HEAVY, false))
        .method_36079(() -> ctx.method_46226(CaliforniaKingBed.piecesOf(rt, victim) == 1, "breaking the rule did not give the thief a piece"))
        .method_36076(10)
        .method_36085(() -> {
            // The victim is healed after the rule breaks, so the baseline leaves out anything the
            // breaking itself cost.
            victim.method_6033(victim.method_6063());
            hp[0] = victim.method_6032();
            // Recovery is cleared so the Read press is not held back.
            rt.recoveryUntil = 0;
        });

        // Read the piece: it hurts its owner.
        seq = tap(seq, player, Key.SPECIAL_2, 1);
        seq = seq.method_36076(12).method_36085(() -> {
            // This is the damage the Read dealt to the piece's owner.
            float felt = hp[0] - victim.method_6032();
            StandGameTests.report(String.format("BEHAV california_king_bed read felt=%.2f (expect ~1.5)", felt));
            // A drop of 1.2 or more passes against the expected 1.5.
            ctx.method_46226(felt >= 1.2F, "reading the piece did not hurt its owner (" + felt + ")");
            // A Read leaves the piece in place, so the count stays at 1.
            ctx.method_46226(CaliforniaKingBed.piecesOf(rt, victim) == 1, "reading the piece used it up");
            // Cooldowns and recovery are reset so the second Read can fire, and the baseline is
            // taken again.
            Arrays.fill(rt.cooldownUntil, 0);
            rt.recoveryUntil = 0;
            hp[0] = victim.method_6032();
        });
        // A second read of the same piece must not hurt again.
        seq = tap(seq, player, Key.SPECIAL_2, 1);
        seq.method_36076(12).method_36085(() -> {
            // The drop after the second Read must stay below 0.3.
            float again = hp[0] - victim.method_6032();
            // Errors are checked before the last assertion, so a logged error is reported even
            // when the second read passes.
            StandGameTests.noErrors(ctx, "california_king_bed read felt");
            ctx.method_46226(again < 0.3F, "a second read of the same piece hurt again (" + again + ")");
        })
        .method_36075();
    }

    /**
     * The blank: the setup matches the Read test, but what is checked is the stun left on the
     * victim when it breaks the rule.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8c_california_king_bed_rule_blank", method_35932 = 500)
    public void californiaKingBedBrokenRuleBlanks(class_4516 ctx) {
        StandGameTests.floor(ctx);
        class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0.0F, 0.0F);
        class_3222 victim = StandGameTests.player(ctx, 1.5, 5.5, 180.0F, 0.0F);
        StandRuntime rt = StandGameTests.give(player, "california_king_bed");
        StandRuntime victimRt = StandGameTests.give(victim, "star_platinum");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        // The victim uses its heavy first, then 50 ticks pass, as in the Read test.
        class_4693 seq = ctx.method_36041()
                .method_36076(65)
                .method_36085(() -> { StandGameTests.refill(rt); StandGameTests.refill(victimRt); StandGameTests.key(victim, Key.HEAVY, true); })
                .method_36077(4, () -> StandGameTests.key(victim, Key.HEAVY, false))
                .method_36076(50);

        seq = seq.method_36085(() -> {
            rt.resource = rt.kit.resourceMax;
            StandGameTests.key(player, Key.SIGNATURE, true);
        })
        .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
        .method_36079(() -> ctx.method_46226(CaliforniaKingBed.ruleOn(rt, victim), "House Rule did not set a rule on the victim"))
        // The health baseline is taken once the rule is down.
        .method_36085(() -> {
            // Status is reset before the baseline, so the stun checked later can only come from
            // breaking the rule.
            Status.reset(victim);
            victim.method_6033(victim.method_6063());
            hp[0] = victim.method_6032();
            // Stamina and recovery are reset so the heavy fires at once and breaks the rule.
            victimRt.stamina = victimRt.maxStamina();
            victimRt.recoveryUntil = 0;
            StandGameTests.key(victim, Key.HEAVY, true);
        })
        .method_36077(4, () -> StandGameTests.key(victim, Key.HEAVY, false))
        .method_36079(() -> ctx.method_46226(CaliforniaKingBed.piecesOf(rt, victim) == 1, "breaking the rule did not give the thief a piece"))
        .method_36085(() -> {
            // The tick is read once, so the stunned check and the ticks-left sum use the same
            // moment.
            int now = StandManager.now();
            StandGameTests.report(String.format("BEHAV california_king_bed blank stunLeft=%d dmg=%.2f",
                    Status.of(victim).stunUntil - now, hp[0] - victim.method_6032()));
            // The victim must still be stunned right after breaking the rule.
            ctx.method_46226(Status.of(victim).stunned(now),
                    "breaking the rule did not leave them blank (stunned)");
            // At least 5 stun ticks must remain when this check runs.
            ctx.method_46226(Status.of(victim).stunUntil - now >= 5,
                    "the blank was too short (" + (Status.of(victim).stunUntil - now) + " ticks)");
            // The same 0.01 margin as elsewhere: the blank must do no real damage.
            ctx.method_46226(victim.method_6032() >= hp[0] - 0.01F,
                    "the blank did damage (" + (hp[0] - victim.method_6032()) + ")");
            StandGameTests.noErrors(ctx, "california_king_bed rule blank");
        });
        // The sequence succeeds once the blank checks pass.
        seq.method_36075();
    }

    /**
     * The stolen memory: the rule has to name the move the victim used, and the thief gains
     * Memories and seals that move.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8c_california_king_bed", method_35932 = 400)
    public void californiaKingBedRuleStealsAMemory(class_4516 ctx) {
        StandGameTests.floor(ctx);
        class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0.0F, 0.0F);
        class_3222 victim = StandGameTests.player(ctx, 1.5, 5.5, 180.0F, 0.0F);
        StandRuntime rt = StandGameTests.give(player, "california_king_bed");
        StandRuntime victimRt = StandGameTests.give(victim, "star_platinum");
        float[] mem = new float[1];
        StandManager.ERRORS.clear();

        // Only 10 idle ticks pass before the victim's heavy here, where the two tests above wait
        // 65.
        class_4693 seq = ctx.method_36041()
                .method_36076(10)
                .method_36085(() -> { StandGameTests.refill(rt); StandGameTests.refill(victimRt); StandGameTests.key(victim, Key.HEAVY, true); })
                .method_36077(4, () -> StandGameTests.key(victim, Key.HEAVY, false))
                .method_36076(50);

        seq = seq.method_36085(() -> {
            // The heavy must be off cooldown before the rule, so any cooldown seen later comes
            // from the seal alone.
            ctx.method_46226(victimRt.cooldownLeft(Slot.HEAVY) == 0, "test setup: the victim's heavy is still cooling down");
            rt.resource = rt.kit.resourceMax;
            StandGameTests.key(player, Key.SIGNATURE, true);
        })
        .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
        .method_36079(() -> ctx.method_46226(CaliforniaKingBed.ruleOn(rt, victim), "House Rule did not set a rule on the victim"))
        // The rule named the move they actually used.
        .method_36085(() -> {
            // The named slot is reported before it is asserted, so a failing run still shows which
            // slot the rule named.
            StandGameTests.report("BEHAV california_king_bed rule slot=" + CaliforniaKingBed.ruleSlot(rt, victim));
            // The rule must name HEAVY, the move the victim used before it was cast.
            ctx.method_46226(CaliforniaKingBed.ruleSlot(rt, victim) == Slot.HEAVY,
                    "the rule named " + CaliforniaKingBed.ruleSlot(rt, victim) + ", not the heavy they just used");
            // Memories is recorded after the rule is cast and before it is broken, so the gain
            // check sees only the steal.
            mem[0] = rt.resource;
            victimRt.stamina = victimRt.maxStamina();
            victimRt.recoveryUntil = 0;
            StandGameTests.key(victim, Key.HEAVY, true); // breaks the rule
        })
        .method_36077(4, () -> StandGameTests.key(victim, Key.HEAVY, false))
        .method_36079(() -> ctx.method_46226(CaliforniaKingBed.piecesOf(rt, victim) == 1, "breaking the rule did not give the thief a piece"))
        .method_36085(() -> {
            // Both the victim's heavy cooldown and the thief's Memories before and after are
            // reported.
            StandGameTests.report(String.format("BEHAV california_king_bed stolen heavyCd=%d memories %.0f->%.0f",
                    victimRt.cooldownLeft(Slot.HEAVY), mem[0], rt.resource));
            // A broken rule is taken off the victim.
            ctx.method_46226(!CaliforniaKingBed.ruleOn(rt, victim), "the broken rule is still up");
            // A seal of at least 40 ticks must remain on the stolen heavy.
            ctx.method_46226(victimRt.cooldownLeft(Slot.HEAVY) >= 40, "the stolen move is not sealed (" + victimRt.cooldownLeft(Slot.HEAVY) + " ticks)");
            // The second clause covers a resource already at its cap: with a maximum of 100, a
            // baseline of 90 can only climb to 100, not to 105.
            ctx.method_46226(rt.resource >= mem[0] + 14.5F || rt.resource >= rt.kit.resourceMax - 0.01F,
                    "stealing a memory did not give +15 Memories");
        });

        // The Read key is tapped again two ticks after the steal checks, before the victim is
        // moved beside the user.
        seq = tap(seq, player, Key.SPECIAL_2, 2);
        seq.method_36077(4, () -> {
            // Step on it: a shadow stepped on gives the memory back.
            class_243 p = player.method_19538().method_1031(0.4, 0.0, 0.3);
            // The victim is teleported onto that spot, and the wait step below polls until its
            // piece is returned.
            victim.method_5859(p.field_1352, p.field_1351, p.field_1350);
        })
        .method_36079(() -> ctx.method_46226(CaliforniaKingBed.piecesOf(rt, victim) == 0, "stepping on the thief's shadow did not give the memory back"))
        .method_36085(() -> {
            StandGameTests.report("BEHAV california_king_bed shadow -> memory back");
            StandGameTests.noErrors(ctx, "california_king_bed behaviour");
        })
        .method_36075();
    }

    // ---- Walking Heart: the pin, the spear and the dive ------------------------------------------

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8c_walking_heart_floor_dive", method_35932 = 200)
    public void walkingHeartFloorDive(class_4516 ctx) {
        // The floor dive: with no wall in front, the signature move goes through a dummy four
        // blocks ahead.
        StandGameTests.floor(ctx);
        // The player is pitched 8 down, facing the dummy four blocks away along z.
        class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0.0F, 8.0F);
        class_1576 dummy = StandGameTests.dummy(ctx, 1.5, 5.5);
        StandRuntime rt = StandGameTests.give(player, "walking_heart");
        // This extra StandGameTests setup runs for the player before any key is pressed.
        StandGameTests.clientPhysics(ctx, player);
        // Baseline for the dive damage, filled in the first step.
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        ctx.method_36041()
                .method_36076(10)
                .method_36085(() -> {
                    // The kit is refilled and the dummy healed in the same step as the press, so
                    // nothing happens between the baseline and the dive.
                    StandGameTests.refill(rt);
                    hp[0] = freshHp(dummy);
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36085(() -> {
                    // Without a wall, Signature must not start the walk used by Heels Dug In.
                    ctx.method_46226(!WalkingHeart.walking(rt), "with no wall in front, Heels Dug In started a climb");
                    // 5 s is 100 ticks at 20 ticks a second; the window from 60 to 100 accepts up
                    // to 40 ticks already passed when this runs.
                    ctx.method_46226(rt.cooldownLeft(Slot.SIGNATURE) <= 100 && rt.cooldownLeft(Slot.SIGNATURE) > 60,
                            "the floor dive's cooldown is " + rt.cooldownLeft(Slot.SIGNATURE) + ", the move says 5 s");
                })
                .method_36079(() -> ctx.method_46226(hp[0] - dummy.method_6032() >= 2.5F,
                        "the floor dive did not go through the dummy 4 blocks away"))
                .method_36085(() -> {
                    // The dive damage is reported once the wait step has seen at least 2.5.
                    StandGameTests.report(String.format("BEHAV walking_heart floor dive=%.2f", hp[0] - dummy.method_6032()));
                    StandGameTests.noErrors(ctx, "walking_heart floor dive");
                })
                .method_36075();
    }

    /**
     * Pin, spear and dive on one dummy four blocks ahead, with a wall added later for Heels Dug
     * In.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8c_walking_heart", method_35932 = 300)
    public void walkingHeartPinSpearAndDive(class_4516 ctx) {
        StandGameTests.floor(ctx);
        class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0.0F, 10.0F);
        class_1576 dummy = StandGameTests.dummy(ctx, 1.5, 5.5);
        StandRuntime rt = StandGameTests.give(player, "walking_heart");
        float[] hp = new float[1];
        // The same HUD-label lookup as in the Paper Moon King test, used here to follow Z's label.
        Function<Slot, String> label = slot -> rt.kit.move(slot).label(rt.kit.hudFlags(rt));
        StandManager.ERRORS.clear();

        // Heel Pin is on SPECIAL_1; the wait step polls until the dummy is rooted past the current
        // tick.
        class_4693 seq = ctx.method_36041()
                .method_36076(10)
                .method_36085(() -> {
                    // The kit is refilled and the baseline taken in the same step as the press.
                    StandGameTests.refill(rt);
                    hp[0] = freshHp(dummy);
                    StandGameTests.key(player, Key.SPECIAL_1, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_1, false))
                .method_36079(() -> ctx.method_46226(Status.of(dummy).rootUntil > StandManager.now(),
                        "Heel Pin did not pin the dummy 4 blocks away"))
                .method_36085(() -> {
                    // The pin's damage is measured only after the root is seen.
                    float dealt = hp[0] - dummy.method_6032();
                    StandGameTests.report(String.format("BEHAV walking_heart pin=%.2f", dealt));
                    // At least 1.0 damage must come with the root.
                    ctx.method_46226(dealt >= 1.0F, "Heel Pin dealt " + dealt);
                });

        // The spear reaches 4 blocks.
        seq = seq.method_36076(25).method_36085(() -> {
            // 25 idle ticks after the pin, the kit is refilled and the dummy healed and put back
            // at (1.5, 5.5).
            StandGameTests.refill(rt);
            hp[0] = freshHp(dummy);
            placeInChamber(ctx, dummy, 1.5, 5.5);
            // The heavy key is held for 16 ticks before it is released.
            StandGameTests.key(player, Key.HEAVY, true);
        })
        .method_36077(16, () -> StandGameTests.key(player, Key.HEAVY, false))
        .method_36079(() -> ctx.method_46226(hp[0] - dummy.method_6032() >= 2.5F,
                "the Heel Spear did not land from 4 blocks"))
        .method_36085(() -> StandGameTests.report(String.format("BEHAV walking_heart spear=%.2f", hp[0] - dummy.method_6032())));

        // Wait for the spear to end, then put a wall in front for Heels Dug In.
        seq.method_36079(() -> ctx.method_46226(rt.action == null && !rt.busy(),
                "the Heel Spear never finished"))
        .method_36085(() -> {
            // A refill before Z, since the spear may have used stamina or set recovery.
            StandGameTests.refill(rt);
            // Two stacked stone blocks one block ahead of the user make the wall that Heels Dug In
            // needs.
            ctx.method_35984(new class_2338(1, 1, 2), class_2246.field_10340);
            ctx.method_35984(new class_2338(1, 2, 2), class_2246.field_10340);
            // With a wall in front and no walk yet, Z must read Heels Dug In.
            ctx.method_46226("Heels Dug In".equals(label.apply(Slot.SIGNATURE)),
                    "Z reads '" + label.apply(Slot.SIGNATURE) + "'");
            // Pressing Z starts the walk; the wait step polls until WalkingHeart reports walking.
            StandGameTests.key(player, Key.SIGNATURE, true);
        })
        .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
        .method_36079(() -> ctx.method_46226(WalkingHeart.walking(rt), "Heels Dug In did not start"))
        // While walking, Z turns into the dive.
        .method_36085(() -> {
            // During the walk the same slot must be labeled Heel Dive.
            ctx.method_46226("Heel Dive".equals(label.apply(Slot.SIGNATURE)),
                    "with heels dug in, Z reads '" + label.apply(Slot.SIGNATURE) + "', not Heel Dive");
            // Z's own cooldown must be running now, so the next press proves the dive fires even
            // while that cooldown runs.
            ctx.method_46226(rt.cooldownLeft(Slot.SIGNATURE) > 0, "test setup: Z's own cooldown should be running");
        })
        .method_36077(4, () -> StandGameTests.key(player, Key.SIGNATURE, true))
        .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
        .method_36079(() -> ctx.method_46226(!WalkingHeart.walking(rt), "Z again (Heel Dive) did nothing while Z was cooling down"))
        .method_36085(() -> {
            // Once the dive ends, the label must return to Heels Dug In.
            ctx.method_46226("Heels Dug In".equals(label.apply(Slot.SIGNATURE)),
                    "Z did not go back to Heels Dug In after the dive");
            StandGameTests.noErrors(ctx, "walking_heart behaviour");
        })
        .method_36075();
    }

    // ---- stand-off: with the stand put away the kits stay quiet -----------------------------------

    /**
     * A stored point stays on the floor while the stand is put away and does nothing; once the stand
     * is summoned again, the point under the dummy goes off.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8c_speed_king_stand_off", method_35932 = 300)
    public void speedKingStandOffDormant(class_4516 ctx) {
        // The same layout as the first Speed King test, so the point lands where it did there.
        StandGameTests.floor(ctx);
        class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0.0F, 30.0F);
        class_1576 dummy = StandGameTests.dummy(ctx, 6.5, 6.5);
        StandRuntime rt = StandGameTests.give(player, "speed_king");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        ctx.method_36041()
                .method_36076(10)
                .method_36085(() -> {
                    StandGameTests.refill(rt);
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36079(() -> ctx.method_46226(SpeedKing.points(rt) == 1, "Store Heat did not leave a point on the floor"))
                .method_36077(8, () -> {
                    // A running action is ended first, then the stand is put away; both happen
                    // eight ticks after the point is seen.
                    if (rt.action != null) StandManager.endAction(rt, true);
                    StandManager.desummon(rt);
                })
                .method_36077(16, () -> {
                    // The point's position is still readable while the stand is away, and the
                    // dummy is healed and placed on it.
                    class_243 p = SpeedKing.pointAt(rt, 0);
                    hp[0] = freshHp(dummy);
                    dummy.method_18799(class_243.field_1353);
                    dummy.method_24203(p.field_1352, p.field_1351, p.field_1350);
                })
                .method_36077(30, () -> {
                    // Thirty ticks after the teleport, nothing may have been dealt, no hot spot
                    // may be set and the point must still be there.
                    float dealt = hp[0] - dummy.method_6032();
                    StandGameTests.report(String.format("BEHAV speed_king stand off: dealt=%.2f points=%d hotSpot=%s",
                            dealt, SpeedKing.points(rt), SpeedKing.hasHotSpot(rt, dummy)));
                    ctx.method_46226(dealt < 0.1F, "with the stand put away the stored heat still dealt " + dealt);
                    ctx.method_46226(!SpeedKing.hasHotSpot(rt, dummy),
                            "with the stand put away the dummy still got a HOT SPOT");
                    ctx.method_46226(SpeedKing.points(rt) == 1, "the dormant point was used up or lost");
                    // Summoned again, the point has to arm.
                    class_243 p = SpeedKing.pointAt(rt, 0);
                    dummy.method_18799(class_243.field_1353);
                    dummy.method_24203(p.field_1352, p.field_1351, p.field_1350);
                    // The stand comes back here, and the wait step then polls until the point has
                    // gone off.
                    StandManager.summon(rt);
                })
                .method_36079(() -> ctx.method_46226(SpeedKing.points(rt) == 0,
                        "with the stand back, the point under the dummy did not go off"))
                .method_36085(() -> {
                    // A point that goes off after summoning must leave a hot spot, as in the first
                    // test.
                    ctx.method_46226(SpeedKing.hasHotSpot(rt, dummy), "the point that went off left no HOT SPOT");
                    StandGameTests.noErrors(ctx, "speed_king stand off");
                })
                .method_36075();
    }

    /**
     * Putting the stand away takes the frogs back in: the dummy takes no damage and is not CONFUSED.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8c_paper_moon_king_stand_off", method_35932 = 200)
    public void paperMoonKingStandOffQuiet(class_4516 ctx) {
        // The same placement as the first Paper Moon King test.
        StandGameTests.floor(ctx);
        class_3222 player = StandGameTests.player(ctx, 3.5, 1.5, 0.0F, 20.0F);
        class_1576 dummy = StandGameTests.dummy(ctx, 3.5, 5.0);
        StandRuntime rt = StandGameTests.give(player, "paper_moon_king");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        ctx.method_36041()
                .method_36076(10)
                .method_36085(() -> {
                    // The baseline is taken in the same step as the frog cast.
                    StandGameTests.refill(rt);
                    hp[0] = freshHp(dummy);
                    StandGameTests.key(player, Key.SIGNATURE, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SIGNATURE, false))
                .method_36079(() -> ctx.method_46226(PaperMoonKing.frogs(rt) == 3, "test setup: the frogs did not hop out"))
                .method_36085(() -> {
                    // The frog count is read right after desummoning, so the frogs must be gone at
                    // once, not after a delay.
                    StandManager.desummon(rt);
                    ctx.method_46226(PaperMoonKing.frogs(rt) == 0, "the frogs kept hopping with the stand put away");
                })
                .method_36077(60, () -> {
                    // After 60 ticks the dummy is moved back to its spot before reading its
                    // health.
                    placeInChamber(ctx, dummy, 3.5, 5.0);
                    float dealt = hp[0] - dummy.method_6032();
                    StandGameTests.report(String.format("BEHAV paper_moon_king stand off: dealt=%.2f confused=%s",
                            dealt, PaperMoonKing.confused(rt, dummy)));
                    // A drop under 0.1 counts as no damage.
                    ctx.method_46226(dealt < 0.1F, "with the stand put away the dummy still took " + dealt);
                    ctx.method_46226(!PaperMoonKing.confused(rt, dummy), "with the stand put away the dummy was still CONFUSED");
                    // Every check in this test runs in this one step.
                    StandGameTests.noErrors(ctx, "paper_moon_king stand off");
                })
                .method_36075();
    }

    /**
     * Putting the stand away lifts the chessboard: a dummy walking onto it afterwards loses no memory.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8c_california_king_bed_stand_off", method_35932 = 200)
    public void californiaKingBedStandOffQuiet(class_4516 ctx) {
        // The chessboard test: no victim player is needed, only a dummy walking onto the board.
        StandGameTests.floor(ctx);
        // Pitched 25 down, toward the floor where the board goes.
        class_3222 player = StandGameTests.player(ctx, 1.5, 1.5, 0.0F, 25.0F);
        // The dummy starts at (7.5, 8.5), off to the side and far from the user.
        class_1576 dummy = StandGameTests.dummy(ctx, 7.5, 8.5);
        StandRuntime rt = StandGameTests.give(player, "california_king_bed");
        StandManager.ERRORS.clear();

        ctx.method_36041()
                .method_36076(10)
                .method_36085(() -> {
                    // The dummy is healed and its status reset so no earlier effect carries into
                    // the piece check.
                    StandGameTests.refill(rt);
                    freshHp(dummy);
                    // SPECIAL_1 puts the chessboard down; the wait step polls until it is down.
                    StandGameTests.key(player, Key.SPECIAL_1, true);
                })
                .method_36077(2, () -> StandGameTests.key(player, Key.SPECIAL_1, false))
                .method_36079(() -> ctx.method_46226(CaliforniaKingBed.boardDown(rt), "test setup: the chessboard did not go down"))
                .method_36077(20, () -> {
                    // Twenty ticks after the board is down, the stand is put away and the board
                    // must be gone at once.
                    StandManager.desummon(rt);
                    ctx.method_46226(!CaliforniaKingBed.boardDown(rt), "the chessboard stayed down with the stand put away");
                    // Only then is the dummy moved to (1.5, 5.0), in front of the user.
                    placeInChamber(ctx, dummy, 1.5, 5.0);
                })
                .method_36077(20, () -> {
                    // Twenty ticks later the dummy must hold no pieces.
                    StandGameTests.report("BEHAV california_king_bed stand off: pieces=" + CaliforniaKingBed.piecesOf(rt, dummy));
                    ctx.method_46226(CaliforniaKingBed.piecesOf(rt, dummy) == 0, "with the stand put away the dummy still lost a memory");
                    StandGameTests.noErrors(ctx, "california_king_bed stand off");
                })
                .method_36075();
    }

    // ---- a computer player can play this kit ------------------------------------------------------

    /**
     * A California King Bed NPC against a dummy: after 300 ticks it must have stayed close on average
     * and landed at least three jab strings.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p8c_california_king_bed_npc_in_reach", method_35932 = 400)
    public void californiaKingBedNpcFightsInReach(class_4516 ctx) {
        // P8Npc spawns a California King Bed NPC at (1.5, 1.5) and returns the spec used later for
        // stats and removal.
        NpcSpec spec = P8Npc.spawn(ctx, "california_king_bed", 1.5, 1.5);
        // The dummy stands five blocks ahead, out of jab reach, so the NPC must close in to land
        // jabs.
        class_1576 dummy = StandGameTests.dummy(ctx, 1.5, 6.5);
        // Immortal target: its health is topped back up while it lives.
        ctx.method_36040(() -> {
            // Health is refilled only while the dummy is alive.
            if (dummy.method_5805()) {
                dummy.method_6033(dummy.method_6063());
            }
        });
        // Errors are cleared after the NPC and dummy are set up, so the check counts only what the
        // 300-tick fight logs.
        StandManager.ERRORS.clear();

        ctx.method_36041()
                .method_36076(300)
                .method_36085(() -> {
                    // Stats can be null; jabs then counts as 0, so the assertion fails with a
                    // count instead of throwing.
                    NpcStats st = P8Npc.stats(spec);
                    double mean = P8Npc.meanDist(spec);
                    // Landed hits are indexed by slot ordinal, so the JAB entry counts jab
                    // strings.
                    int jabs = st == null ? 0 : st.landed[Slot.JAB.ordinal()];
                    StandGameTests.report(String.format("BEHAV california_king_bed npc meanDist=%.2f jabsLanded=%d", mean, jabs));
                    // The NPC is removed before any assertion, because a failed assertion throws
                    // and would skip this step.
                    P8Npc.remove(spec);
                    StandGameTests.noErrors(ctx, "california_king_bed npc");
                    // The limit of 4.0 leaves 0.8 blocks beyond the 3.2 jab reach.
                    ctx.method_46226(mean <= 4.0, "the California King Bed NPC kept " + mean
                            + " blocks off on average (its jab reaches 3.2)");
                    ctx.method_46226(jabs >= 3, "the California King Bed NPC landed only " + jabs + " Chain Swing strings");
                })
                .method_36075();
    }

    /** Presses the key after the given delay and releases it two ticks later. */
    private static class_4693 tap(class_4693 seq, class_3222 player, Key key, int after) {
        // The press fires after the given number of ticks and the release two ticks after that,
        // the same two-tick hold used everywhere else in the file.
        return seq.method_36077(after, () -> StandGameTests.key(player, key, true))
                .method_36077(2, () -> StandGameTests.key(player, key, false));
    }

    /** Moves the mob to a spot given in test-local coordinates, one block up, and stops it. */
    private static void placeInChamber(class_4516 ctx, class_1576 puck, double localX, double localZ) {
        // The spot is converted from test-local to world coordinates, with y fixed at 1.0, one
        // block above the structure's base.
        class_243 at = ctx.method_35978(new class_243(localX, 1.0, localZ));
        // Velocity is zeroed first so the mob does not carry old momentum past the new spot.
        puck.method_18799(class_243.field_1353);
        puck.method_24203(at.field_1352, at.field_1351, at.field_1350);
    }
}
