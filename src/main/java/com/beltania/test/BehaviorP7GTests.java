/*
 * Drives a D4C stand user through key presses in game tests and reads D4C's state to check the
 * double, the next world, the ambush, Love Train and the moves inside it. Most tests lay a floor,
 * place a player and usually a dummy, give the player the "d4c" kit and clear StandManager.ERRORS.
 * Each test then builds one timed sequence: press a key, release it a few ticks later, wait a
 * fixed count or until a condition holds, then record numbers and assert. Values shared between
 * steps sit in one-element arrays, because the step lambdas can only capture effectively final
 * locals. Results are reported before the asserts, and most tests end with noErrors.
 */
package com.beltania.test;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.kits.part7.D4C;
import com.beltania.npc.NpcManager;
import com.beltania.npc.NpcPlayer;
import com.beltania.npc.NpcSpec;
import com.beltania.npc.Side;
import com.beltania.npc.Skill;
import com.beltania.stand.Key;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1309;
import net.minecraft.class_1576;
import net.minecraft.class_2246;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4512;
import net.minecraft.class_4516;
import net.minecraft.class_4693;
import net.minecraft.class_6302;

/** Behavior tests for D4C: the double, the next world and Love Train. */
public class BehaviorP7GTests implements FabricGameTest {

    /**
     * Holds k down through the shared key helper; each use here is paired with a later key(p, k,
     * false) step that lets the key go again, two ticks on in most tests.
     */
    private static void press(class_3222 p, Key k) { StandGameTests.key(p, k, true); }

    /**
     * Brings a double out with the signature key and waits for it to end, then expects the dummy
     * to have lost at least 3.6 health, the kit's extra count to be exactly 1 and the signature
     * slot to carry the damage dealt.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7g_d4c", method_35932 = 300)
    public void d4cDoubleCrumblesItsOriginal(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 15f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "d4c");
        // Holds the dummy's health taken just before the press, so the later drop only covers what
        // happened after it.
        float[] hp = new float[1];
        // Emptied first so ERRORS holds only what this test's run adds.
        StandManager.ERRORS.clear();

        // After ten idle ticks the stand is refilled and the dummy healed to full with its status
        // cleared, so its health is at a known value when the press happens.
        h.method_36041().method_36076(10)
            .method_36085(() -> { StandGameTests.refill(rt); d.method_6033(d.method_6063()); Status.reset(d);
                // The press is the last call in this step, after the health reading, so no damage
                // from the double can slip in before hp[0] is set.
                hp[0] = d.method_6032(); press(p, Key.SIGNATURE); })
            .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
            .method_36077(10, () -> h.method_46226(D4C.doubleOut(rt), "Another One did not bring a double out"))
            .method_36079(() -> { if (D4C.doubleOut(rt)) throw new class_4512("the double is still walking"); })
            .method_36085(() -> {
                // Health lost since the press; for example 20 before and 15.5 after gives 4.5, and
                // 3.6 is the lowest value the assert below accepts.
                float dmg = hp[0] - d.method_6032();
                // The report and the assert treat this count as the parts gained; exactly one is
                // expected after a single crumble.
                int parts = rt.kit.extra(rt);
                StandGameTests.report(String.format("BEHAV d4c doubleCrumble=%.2f parts=%d (expect ~4.5, 1)", dmg, parts));
                StandGameTests.noErrors(h, "d4c double");
                h.method_46226(dmg >= 3.6f, "the double crumbling its original dealt " + dmg + ", not about 4.5");
                h.method_46226(parts == 1, "a crumbled double should give one Corpse part, gave " + parts);
                // slotDealt is indexed by Slot ordinal, so this reads the damage credited to the
                // signature slot.
                h.method_46226(rt.slotDealt[Slot.SIGNATURE.ordinal()] >= 3.6f,
                    "the crumble was not credited to Another One (signature dealt "
                        + rt.slotDealt[Slot.SIGNATURE.ordinal()] + ")");
            })
            .method_36075();
    }

    // ── D4C through the NPC brain ──────────────────────────────────────────────────────────────
    // While banking meter for Love Train, the NPC must not spend it on a double or a flag.

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7g_d4c_npc_banks", method_35932 = 500)
    public void d4cNpcBanksForLoveTrain(class_4516 h) {
        // Open stone ground around the arena for the brain to walk on.
        for (int x = -6; x < 14; x++) for (int z = -6; z < 16; z++)
            h.method_35946(x, 0, z, class_2246.field_10340);

        // The dummy stands six blocks from the NPC's spawn point, giving the brain a target to
        // fight while its meter is pinned.
        class_1576 d = StandGameTests.dummy(h, 1.5, 7.5);
        // Spawns an expert enemy NPC with the d4c kit at block centre (1.5, 1, 1.5), turned into
        // an absolute position; spec.live is read fresh wherever it is used because it can be
        // null.
        NpcSpec spec = NpcManager.create(h.method_35943(),
            h.method_35978(new class_243(1.5, 1.0, 1.5)), 0f, "d4c", Side.ENEMY, Skill.EXPERT, false);
        // from holds the tick the current watch window started, spent counts trick starts seen
        // while banking, and pin turns the per-tick meter pin on and off.
        int[] from = {0};
        int[] spent = {0};
        boolean[] pin = {false};

        // Runs every tick: keeps the dummy at full health so the fight never ends, and while pin
        // is set forces the meter to 70 and the parts to 0, so anything the brain spends is put
        // back by the next tick.
        h.method_36040(() -> {
            NpcPlayer npc = spec.live;
            // Only heals while the dummy is alive; healing a dead mob would not bring it back.
            if (d.method_5805()) ((class_1309) d).method_6033(((class_1309) d).method_6063());
            // Before the NPC's player is live there is nothing to pin.
            if (npc == null) return;
            if (pin[0]) {
                StandRuntime rt = StandManager.get(npc);
                // The stand may not be attached yet on the first ticks after spawning.
                if (rt == null) return;
                rt.resource = 70f;
                D4C.setParts(rt, 0);
            }
        });

        // Gives the NPC 65 ticks to settle, starts pinning and records the tick, then lets it
        // fight for 120 more ticks before checking.
        h.method_36041().method_36076(65)
            .method_36085(() -> { pin[0] = true; from[0] = StandManager.now(); })
            .method_36076(120)
            .method_36085(() -> {
                // If the stand is missing, the assert throws before rt is used below.
                StandRuntime rt = StandManager.get(spec.live);
                h.method_46226(rt != null, "the D4C NPC has no stand");
                // The meter and the parts were pinned above; any D4C trick started since counts as spending.
                int[] slots = {Slot.SIGNATURE.ordinal(), Slot.SPECIAL_2.ordinal()};
                // startedAt keeps a slot's last start, so each of the two slots adds at most one
                // and spent ends between 0 and 2; a start counts only when more than two ticks
                // after from, so with from = 400 a start at 403 counts and one at 402 does not.
                for (int s : slots) if (rt.startedAt[s] > from[0] + 2) spent[0]++;
                // Pinning stops before the meter is raised, otherwise the next tick of the
                // per-tick hook would set it back to 70.
                pin[0] = false;
                rt.resource = 90f; // enough to pay for Love Train
                // A new window begins here, so the wait below only accepts an ultimate started at
                // or after this tick.
                from[0] = StandManager.now();
            })
            .method_36079(() -> {
                // A thrown exception makes this step try again on a later tick, so the message
                // below only shows if the wait runs out.
                StandRuntime rt = StandManager.get(spec.live);
                // The failure text gathers the meter, the zero-part price, the ultimate cooldown,
                // the last ultimate start and the brain's intent and state.
                if (rt == null || rt.startedAt[Slot.ULTIMATE.ordinal()] < from[0]) throw new class_4512(
                    "not ascended yet: " + (rt == null ? "no stand" : String.format(java.util.Locale.ROOT,
                        "meter %.0f, price %.0f, ult cooldown %d, last ult start %d (from %d), intent '%s', %s",
                        rt.resource, D4C.ltCostFor(0), rt.cooldownLeft(Slot.ULTIMATE),
                        rt.startedAt[Slot.ULTIMATE.ordinal()], from[0],
                        spec.live.brain.intent, spec.live.brain.debugState())));
            })
            .method_36085(() -> {
                // Reports the spend count before any assert, so it is written out even when the
                // check fails.
                StandGameTests.report("BEHAV d4c npcBanks spendsWhileBanking=" + spent[0] + " (expect 0), then ascended");
                // The NPC is removed before the assert, because a failing assert throws and would
                // skip the removal.
                NpcManager.remove(spec);
                h.method_46226(spent[0] == 0,
                    "the NPC spent Deeds on a double or a flag while banking for Love Train (" + spent[0] + ")");
            })
            .method_36075();
    }

    /**
     * Brings the double out, starts Half-Through on the dummy, moves the double 5.5 blocks along
     * +x from the dummy, and expects the dummy to be pushed at least one block that way and to
     * lose at least 7.6 health in all.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7g_d4c_into_double", method_35932 = 300)
    public void d4cHalfThroughKnocksIntoTheDouble(class_4516 h) {
        // Player and dummy share x = 1.8, so the dummy stands two blocks in front of the player,
        // both off the block centre.
        StandGameTests.floor(h);
        // Set slightly off the block centre.
        class_3222 p = StandGameTests.player(h, 1.8, 1.5, 0f, 15f);
        class_1576 d = StandGameTests.dummy(h, 1.8, 3.8);
        StandRuntime rt = StandGameTests.give(p, "d4c");
        float[] hp = new float[1];
        // before is the dummy's reference position, dblAt the double's offset from it when the
        // blow landed, blow the tick of the blow, most the farthest +x travel seen, and trace a
        // running log of the double.
        net.minecraft.class_243[] before = new net.minecraft.class_243[1];
        net.minecraft.class_243[] dblAt = new net.minecraft.class_243[1];
        int[] blow = new int[1];
        double[] most = new double[1];
        StringBuilder trace = new StringBuilder();
        StandManager.ERRORS.clear();

        // Instrument the whole life of the double, one line per five ticks.
        h.method_36040(() -> {
            net.minecraft.class_1309 dbl = D4C.doubleBody(rt);
            // Logs nothing while there is no double, on ticks that are not multiples of five, or
            // once the trace passes 1500 characters, which keeps the failure message bounded.
            if (dbl == null || StandManager.now() % 5 != 0 || trace.length() > 1500) return;
            // rel is the double's position minus the dummy's.
            net.minecraft.class_243 rel = dbl.method_19538().method_1020(d.method_19538());
            net.minecraft.class_243 v = dbl.method_18798();
            // Ticks are shown relative to blow[0], which stays 0 until the blow lands, so entries
            // before it show the absolute tick; the last mark is g when the double is on the
            // ground and a when it is not.
            trace.append(String.format(java.util.Locale.ROOT,
                " t%d:rel(%.1f,%.1f,%.1f)v(%.2f,%.2f,%.2f)%s", StandManager.now() - blow[0],
                rel.field_1352, rel.field_1351, rel.field_1350, v.field_1352, v.field_1351, v.field_1350,
                dbl.method_24828() ? "g" : "a"));
        });

        // Same opening as the crumble test: idle ten ticks, refill, heal, reset, press and release
        // the signature key, then wait for the double.
        h.method_36041().method_36076(10)
            .method_36085(() -> { StandGameTests.refill(rt); d.method_6033(d.method_6063());
                Status.reset(d); press(p, Key.SIGNATURE); })
            .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
            .method_36079(() -> h.method_46226(D4C.doubleOut(rt), "Another One did not bring a double out"))
            .method_36085(() -> {
                // Health and position are read again once the double is out, so the later totals
                // start from this moment.
                hp[0] = d.method_6032();
                before[0] = d.method_19538();
                // The player's status is cleared so nothing left from the signature move stops
                // Half-Through from starting.
                Status.reset(p);
                press(p, Key.HEAVY);
            })
            .method_36077(2, () -> StandGameTests.key(p, Key.HEAVY, false))
            .method_36079(() -> h.method_46226(rt.action != null && rt.actionSlot == Slot.HEAVY,
                "Half-Through did not start"))
            // Put the double 5.5 blocks to the dummy's side.
            .method_36085(() -> {
                // Runs once Half-Through has started, before its blow lands.
                net.minecraft.class_1309 dbl = D4C.doubleBody(rt);
                // The spot is the dummy's position plus 5.5 on x, at the same height.
                net.minecraft.class_243 side = d.method_19538().method_1031(5.5, 0.0, 0.0);
                dbl.method_5859(side.field_1352, side.field_1351, side.field_1350);
                // before is re-read after the double moves, so sideways travel is measured from
                // where the dummy stood at that point.
                before[0] = d.method_19538();
            })
            .method_36079(() -> h.method_46226(hp[0] - d.method_6032() >= 3f,
                "Half-Through never landed"))
            // Record when the blow landed and where the double stood then.
            .method_36085(() -> { blow[0] = StandManager.now();
                // Runs once the dummy has lost at least 3 health since hp[0] was set, taken as the
                // moment the blow landed.
                net.minecraft.class_1309 dbl = D4C.doubleBody(rt);
                // If the double is already gone, null goes into the failure message instead of an
                // offset.
                dblAt[0] = dbl == null ? null
                    : dbl.method_19538().method_1020(before[0]); })
            .method_36079(() -> {
                // Track the farthest the dummy moved sideways toward the double.
                most[0] = Math.max(most[0], d.method_23317() - before[0].field_1352);
                // most is updated on each try before this throw, so it keeps the farthest +x
                // travel over the whole time the double stays out.
                if (D4C.doubleOut(rt)) throw new class_4512("the double has not met them yet");
            })
            .method_36085(() -> {
                // Ticks from the blow until the double was gone.
                int took = StandManager.now() - blow[0];
                // The total covers both Half-Through and the crumble, since hp[0] was set before
                // the heavy press.
                float dmg = hp[0] - d.method_6032();
                StandGameTests.report(String.format("BEHAV d4c intoDouble sideways=%.2f ended after %d ticks (%s), total %.2f",
                    most[0], took, D4C.lastDoubleEnd(rt), dmg));
                StandGameTests.noErrors(h, "d4c into the double");
                // The dummy must have reached at least one block along +x toward the double; the
                // message carries the double's end reason, the blow's decision, the double's
                // offset and the trace.
                h.method_46226(most[0] >= 1.0,
                    "Half-Through did not knock the dummy into its double (moved " + most[0]
                        + " toward it, ended after " + took + " ticks: " + D4C.lastDoubleEnd(rt)
                        + "; the blow decided " + D4C.lastHalfThrough(rt)
                        + "; the double was at " + dblAt[0] + " from the dummy's start when the blow landed"
                        + "; trace:" + trace + ")");
                // The asserted floor of 7.6 is above the 3 that marked Half-Through landing, so
                // the crumble has to add its share on top.
                h.method_46226(dmg >= 7.6f,
                    "knocked into the double, but the crumble didn't land (total " + dmg
                        + ", the double ended: " + D4C.lastDoubleEnd(rt) + " after " + took
                        + " ticks; trace from the blow:" + trace + ")");
            })
            .method_36075();
    }

    /**
     * Brings the double out, moves it five blocks along +x from the dummy, and deals it 1-damage
     * blows attributed to a second player: two blows in a row leave it out, and one more after
     * twelve idle ticks ends it.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7g_d4c_double_two_blows", method_35932 = 300)
    public void d4cDoubleTakesTwoBlows(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 15f);
        // This second player is only the source of the blows on the double.
        class_3222 a = StandGameTests.player(h, 5.5, 1.5, 0f, 0f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "d4c");
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10)
            .method_36085(() -> { StandGameTests.refill(rt); press(p, Key.SIGNATURE); })
            .method_36077(2, () -> StandGameTests.key(p, Key.SIGNATURE, false))
            .method_36079(() -> h.method_46226(D4C.doubleOut(rt), "Another One did not bring a double out"))
            .method_36085(() -> {
                // Move the double five blocks to the dummy's side.
                net.minecraft.class_1309 dbl = D4C.doubleBody(rt);
                net.minecraft.class_243 off = d.method_19538().method_1031(5.0, 0.0, 0.0);
                dbl.method_5859(off.field_1352, off.field_1351, off.field_1350);
                // One point of damage with a source tied to player a.
                dbl.method_5643(a.method_48923().method_48802(a), 1f);
                // One blow alone must not send the double back.
                h.method_46226(D4C.doubleOut(rt), "one blow sent the double back (" + D4C.lastDoubleEnd(rt) + ")");
                // Dealt in the same tick as the first, so it falls inside the gap the message
                // refers to.
                dbl.method_5643(a.method_48923().method_48802(a), 1f);
                // A second blow right after the first must not count either.
                h.method_46226(D4C.doubleOut(rt), "a second blow inside the gap counted (" + D4C.lastDoubleEnd(rt) + ")");
            })
            .method_36076(12)
            .method_36085(() -> {
                // Once the gap has passed, the second blow sends the double back.
                net.minecraft.class_1309 dbl = D4C.doubleBody(rt);
                // If the double is gone this assert throws, so the damage call below never runs on
                // a null body.
                h.method_46226(dbl != null && D4C.doubleOut(rt),
                    "the double went before the second blow (" + D4C.lastDoubleEnd(rt) + ")");
                // After the twelve idle ticks this blow is expected to send the double back.
                dbl.method_5643(a.method_48923().method_48802(a), 1f);
                StandGameTests.report("BEHAV d4c doubleTwoBlows out=" + D4C.doubleOut(rt) + " end=" + D4C.lastDoubleEnd(rt));
                StandGameTests.noErrors(h, "d4c double two blows");
                h.method_46226(!D4C.doubleOut(rt), "two blows did not send the double back (" + D4C.lastDoubleEnd(rt) + ")");
            })
            .method_36075();
    }

    /**
     * Starts the ascension with a full meter and expects a 1.2 blow eight ticks in to leave it
     * running; after Love Train opens and is ended plainly, starts a second ascension and expects
     * a 4 blow four ticks in to leave Love Train off 30 ticks later.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7g_d4c_ascension_armor", method_35932 = 600)
    public void d4cAscensionShrugsOffLightBlows(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 0f);
        // Two blocks in front of the user and turned by 180 degrees, so the attacker faces back
        // toward the user.
        class_3222 a = StandGameTests.player(h, 1.5, 3.5, 180f, 0f);
        StandRuntime rt = StandGameTests.give(p, "d4c");
        StandManager.ERRORS.clear();

        // After 65 idle ticks the meter is set to the kit's maximum, so the price is met whatever
        // the part count.
        h.method_36041().method_36076(65)
            .method_36085(() -> { StandGameTests.refill(rt); rt.resource = rt.kit.resourceMax; press(p, Key.ULTIMATE); })
            .method_36077(2, () -> StandGameTests.key(p, Key.ULTIMATE, false))
            .method_36077(8, () -> {
                // Eight ticks after the release, the ultimate must be the running action before
                // the light blow is thrown.
                h.method_46226(rt.action != null && rt.actionSlot == Slot.ULTIMATE,
                    "the ascension did not start");
                // A light jab must not break the ascension.
                Combat.hit(Hit.of(a, p, 1.2f).stun(6).flags(1));
            })
            .method_36077(2, () -> h.method_46226(
                rt.action != null && rt.actionSlot == Slot.ULTIMATE,
                "a 1.2 jab broke the ascension (action " + rt.action + ")"))
            .method_36079(() -> { if (!D4C.ltOn(rt)) throw new class_4512("Love Train has not opened yet"); })
            .method_36079(() -> { if (rt.action != null) throw new class_4512("the ascension is still finishing"); })
            .method_36085(() -> {
                // Plain end, not the finisher (that one gives the art a lockout).
                D4C.testEndLoveTrain(rt);
                // Everything that could block a fresh start is cleared: meter, every cooldown,
                // recovery, any pending input and the user's status.
                StandGameTests.refill(rt);
                rt.resource = rt.kit.resourceMax;
                // Zeroing every cooldownUntil entry includes the ultimate's, which the plain end
                // may have set.
                java.util.Arrays.fill(rt.cooldownUntil, 0);
                rt.recoveryUntil = 0;
                rt.pending = null;
                Status.reset(p);
            })
            .method_36076(3)
            .method_36085(() -> press(p, Key.ULTIMATE))
            .method_36077(2, () -> StandGameTests.key(p, Key.ULTIMATE, false))
            .method_36079(() -> { if (rt.action == null || rt.actionSlot != Slot.ULTIMATE)
                throw new class_4512("the second ascension did not start (action " + rt.action + ", ult cd "
                    + rt.cooldownLeft(Slot.ULTIMATE) + ", recovery " + (rt.recoveryUntil - StandManager.now())
                    + ", meter " + rt.resource + " of " + D4C.ltCostFor(0)
                    + ", summoned " + rt.summoned
                    + ", love train " + D4C.ltOn(rt) + ")"); })
            .method_36077(4, () -> {
                // The second ascension must still be in its wind-up when the heavier blow lands.
                h.method_46226(rt.action != null && rt.actionSlot == Slot.ULTIMATE,
                    "the second ascension ended before the blow (action " + rt.action + ")");
                // A 4-damage blow with 10 ticks of stun, against the 1.2 and 6 of the first one.
                Combat.hit(Hit.of(a, p, 4f).stun(10).flags(1));
            })
            .method_36076(30)
            .method_36085(() -> {
                // After 30 ticks, Love Train being off is read as the blow having broken the
                // wind-up.
                StandGameTests.report("BEHAV d4c ascensionArmor ltAfterHeavyBlow=" + D4C.ltOn(rt));
                StandGameTests.noErrors(h, "d4c ascension armor");
                h.method_46226(!D4C.ltOn(rt), "a 4-damage blow in the wind-up did not break the ascension");
            })
            .method_36075();
    }

    /**
     * Enters the next world with SPECIAL_1, presses it again to leave, then jabs the dummy and
     * expects the first jab to deal at least 2.3 and use up the ambush window.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7g_d4c_ambush", method_35932 = 300)
    public void d4cOutOfTheNextWorldAmbush(class_4516 h) {
        StandGameTests.floor(h);
        // Pitched down 5 degrees, with the dummy 2.3 blocks ahead on the same x.
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 5f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 3.8);
        StandRuntime rt = StandGameTests.give(p, "d4c");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10)
            .method_36085(() -> { StandGameTests.refill(rt); press(p, Key.SPECIAL_1); })
            .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
            .method_36079(() -> h.method_46226(D4C.inNextWorld(rt), "Between Worlds did not take the user into the next world"))
            .method_36085(() -> press(p, Key.SPECIAL_1))
            .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
            .method_36079(() -> h.method_46226(!D4C.inNextWorld(rt), "R did not bring the user out"))
            .method_36085(() -> {
                // The ambush window must already be open right after leaving the next world.
                h.method_46226(D4C.ambushLeft(rt) > 0, "no ambush window after stepping out");
                // The dummy is healed and cleared before hp[0] is set, so only the jab counts.
                d.method_6033(d.method_6063()); Status.reset(d); hp[0] = d.method_6032();
                // Pressed through the helper directly rather than press, with the release two
                // ticks on.
                StandGameTests.key(p, Key.JAB, true);
            })
            .method_36077(2, () -> StandGameTests.key(p, Key.JAB, false))
            .method_36079(() -> h.method_46226(hp[0] - d.method_6032() > 0.5f, "the jab after stepping out never landed"))
            .method_36077(2, () -> {
                float dmg = hp[0] - d.method_6032();
                StandGameTests.report(String.format("BEHAV d4c ambushJab=%.2f (expect ~1.3 + 1.5)", dmg));
                StandGameTests.noErrors(h, "d4c ambush");
                // 2.3 sits below the reported expectation of 1.3 + 1.5 = 2.8.
                h.method_46226(dmg >= 2.3f, "the first blow out of the next world was not an ambush (" + dmg + ")");
                // A window still open after the hit means the jab did not consume it.
                h.method_46226(D4C.ambushLeft(rt) == 0, "the ambush was not spent by the blow");
            })
            .method_36075();
    }

    /**
     * Enters the next world, then 16 ticks later has the dummy deal a 4-damage blow to the user
     * and expects no health loss; pressing SPECIAL_1 again must bring the user out and visible
     * within ten ticks.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7g_d4c_next_world", method_35932 = 300)
    public void d4cNextWorldCantBeTouched(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 15f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "d4c");
        float[] hp = new float[1];
        StandManager.ERRORS.clear();

        h.method_36041().method_36076(10)
            .method_36085(() -> { StandGameTests.refill(rt); press(p, Key.SPECIAL_1); })
            .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
            .method_36077(16, () -> {
                h.method_46226(D4C.inNextWorld(rt), "Between Worlds did not take the user into the next world "
                    + "(12-tick entry on open ground)");
                // The user's health just before the blow, to compare two ticks later.
                hp[0] = p.method_6032();
                Hit hit = Hit.of(d, p, 4f).stun(10).flags(1);
                // The blow's origin is set to the dummy's position, so it comes from where the
                // dummy stands.
                hit.origin = d.method_19538();
                Combat.hit(hit);
            })
            .method_36077(2, () -> {
                // A loss of up to 0.01 is tolerated as float noise.
                h.method_46226(p.method_6032() >= hp[0] - 0.01f, "a blow landed on the user in the next world");
                press(p, Key.SPECIAL_1);
            })
            .method_36077(2, () -> StandGameTests.key(p, Key.SPECIAL_1, false))
            .method_36077(10, () -> {
                StandGameTests.noErrors(h, "d4c next world");
                h.method_46226(!D4C.inNextWorld(rt), "R in the next world did not bring the user out");
                // Also checks that visibility was restored on leaving.
                h.method_46226(!p.method_5767(), "the user is still invisible after coming out");
            })
            .method_36075();
    }

    /**
     * Opens Love Train, then checks that a Star Platinum jab on the closed light hurts the
     * attacker and not the user, that a jab after the Accident opens the gap does land, and that
     * The Gap Closes ends Love Train with a lockout.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7g_d4c_love_train", method_35932 = 400)
    public void d4cLoveTrainSendsMisfortuneBack(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 15f);
        class_3222 a = StandGameTests.player(h, 1.5, 3.5, 180f, 0f);
        StandRuntime rt = StandGameTests.give(p, "d4c");
        // The attacker has its own stand, so its jab goes through that stand's moves.
        StandRuntime art = StandGameTests.give(a, "star_platinum");
        // hp[0] tracks the user and hp[1] the attacker.
        float[] hp = new float[2];
        boolean[] gap = new boolean[1];
        StandManager.ERRORS.clear();

        // Waits 65 ticks before the ultimate; 36 ticks after its release Love Train must be on.
        h.method_36041().method_36076(65)
            .method_36085(() -> { StandGameTests.refill(rt); press(p, Key.ULTIMATE); })
            .method_36077(2, () -> StandGameTests.key(p, Key.ULTIMATE, false))
            .method_36077(36, () -> {
                h.method_46226(D4C.ltOn(rt), "the ascension did not open Love Train");
                StandGameTests.refill(art);
                hp[0] = p.method_6032(); hp[1] = a.method_6032();
                // The attacker throws a jab straight at the user; the gap is closed.
                press(a, Key.JAB);
            })
            .method_36077(2, () -> StandGameTests.key(a, Key.JAB, false))
            .method_36077(16, () -> {
                // took is what the user lost and sent is what the attacker lost since the jab was
                // pressed.
                float took = hp[0] - p.method_6032();
                float sent = hp[1] - a.method_6032();
                StandGameTests.report(String.format(
                    "BEHAV d4c loveTrain closed: userTook=%.2f attackerTook=%.2f (expect 0, ~60%% of their jab)", took, sent));
                h.method_46226(took <= 0.01f, "a blow got through Love Train's closed light (" + took + ")");
                // Both the attacker's loss of at least 0.4 and a positive misfortuneSent are
                // needed.
                h.method_46226(sent >= 0.4f && D4C.misfortuneSent(rt) > 0f,
                    "the blow's misfortune did not land on the one who threw it (" + sent + ")");

                // With the gap open, a blow goes through and lands on the user.
                Status.reset(p); Status.reset(a); rt.recoveryUntil = 0;
                // Pressed after the user's status, the attacker's status and the user's recovery
                // are cleared, so the Accident can start at once.
                press(p, Key.SPECIAL_1); // the Accident
            })
            .method_36077(2, () -> {
                StandGameTests.key(p, Key.SPECIAL_1, false);
                // The gap is read two ticks after the press and kept for the assert further on.
                gap[0] = D4C.gapOpen(rt);
                hp[0] = p.method_6032();
                // The attacker's recovery and every cooldown are cleared so its second jab can
                // start right after the first.
                art.recoveryUntil = 0;
                java.util.Arrays.fill(art.cooldownUntil, 0);
                press(a, Key.JAB); // the attacker gambles one through
            })
            .method_36077(2, () -> StandGameTests.key(a, Key.JAB, false))
            .method_36077(12, () -> {
                // hp[0] was re-read just before the second jab, so took covers that jab alone.
                float took = hp[0] - p.method_6032();
                StandGameTests.report(String.format(
                    "BEHAV d4c loveTrain gap: open=%s userTook=%.2f (expect > 0)", gap[0], took));
                h.method_46226(gap[0], "the Accident did not open the gap in the light");
                h.method_46226(took > 0.2f,
                    "a blow through the open gap did not land (" + took + ")");

                // The Gap Closes ends Love Train.
                if (rt.action != null) StandManager.endAction(rt, true);
                // Clears recovery and status so the ultimate press can start The Gap Closes at
                // once.
                rt.recoveryUntil = 0; Status.reset(p);
                press(p, Key.ULTIMATE);
            })
            .method_36077(2, () -> StandGameTests.key(p, Key.ULTIMATE, false))
            .method_36077(30, () -> {
                StandGameTests.noErrors(h, "d4c love train");
                h.method_46226(!D4C.ltOn(rt), "The Gap Closes did not end Love Train");
                // A remaining cooldown above 1000 ticks is taken as the lockout.
                h.method_46226(rt.cooldownLeft(Slot.ULTIMATE) > 1000, "no lockout after Love Train");
            })
            .method_36075();
    }

    // A bleed tick is stopped by Love Train's closed light, but it is not sent back as misfortune.
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7g_d4c_lt_bleed", method_35932 = 300)
    public void d4cLoveTrainStopsBleedsWithoutSendingThem(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 15f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "d4c");
        float[] hp = new float[2];
        StandManager.ERRORS.clear();

        // Same opening as the Love Train test: 65 idle ticks, ultimate, release, and 36 ticks for
        // Love Train to open.
        h.method_36041().method_36076(65)
            .method_36085(() -> { StandGameTests.refill(rt); press(p, Key.ULTIMATE); })
            .method_36077(2, () -> StandGameTests.key(p, Key.ULTIMATE, false))
            .method_36077(36, () -> {
                h.method_46226(D4C.ltOn(rt), "the ascension did not open Love Train");
                // The gap has to be shut for the blow to meet the closed light.
                h.method_46226(!D4C.gapOpen(rt), "test setup: the gap should be shut");
                Status.reset(d);
                // hp[0] tracks the user and hp[1] the dummy, which is also the blow's source.
                hp[0] = p.method_6032(); hp[1] = d.method_6032();
                // A 1-damage blow from the dummy with flags 4224, where the other blows in these
                // tests use 1.
                Hit bleed = Hit.of(d, p, 1f).flags(4224);
                bleed.origin = d.method_19538();
                Combat.hit(bleed);
            })
            .method_36077(4, () -> {
                // Read four ticks after the hit; all three values, user loss, dummy loss and
                // misfortuneSent, must stay within 0.01 of zero.
                float took = hp[0] - p.method_6032();
                float sent = hp[1] - d.method_6032();
                StandGameTests.report(String.format(
                    "BEHAV d4c loveTrain bleed: userTook=%.2f sentBack=%.2f misfortune=%.2f (expect 0, 0, 0)",
                    took, sent, D4C.misfortuneSent(rt)));
                StandGameTests.noErrors(h, "d4c love train bleed");
                h.method_46226(took <= 0.01f, "a bleed got through Love Train's closed light (" + took + ")");
                h.method_46226(sent <= 0.01f && D4C.misfortuneSent(rt) <= 0.01f,
                    "a bleed was sent back as misfortune (" + sent + ")");
            })
            .method_36075();
    }

    /** Every move of the kit, pressed inside Love Train: slot, key, and how many ticks the key is held. */
    private static final Object[][] PRESSES = {
        {Slot.JAB,         Key.JAB,        2},
        {Slot.HEAVY,       Key.HEAVY,      2},
        {Slot.SIGNATURE,   Key.SIGNATURE,  2},
        {Slot.SPECIAL_1,   Key.SPECIAL_1,  2},
        {Slot.SPECIAL_2,   Key.SPECIAL_2,  2},
        {Slot.DEFENSIVE,   Key.GUARD,      2},
        {Slot.MOBILITY,    Key.MOBILITY,   2},
    };

    /**
     * Checks Love Train's price at each part count and against the HUD, opens Love Train, then
     * runs each PRESSES row from a reset start and checks its bit in ltMovesStarted, ending with
     * The Gap Closes on the dummy.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "p7g_d4c_moves", method_35932 = 400)
    public void d4cLoveTrainMoves(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 p = StandGameTests.player(h, 1.5, 1.5, 0f, 15f);
        class_1576 d = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(p, "d4c");
        // home and dummyAt are absolute positions for the block centres, used to put both back
        // before each press.
        net.minecraft.class_243 home = h.method_35978(new net.minecraft.class_243(1.5, 1.0, 1.5));
        net.minecraft.class_243 dummyAt = h.method_35978(new net.minecraft.class_243(1.5, 1.0, 4.5));
        java.util.List<String> lines = new java.util.ArrayList<>();
        StandManager.ERRORS.clear();

        // The sequence is kept in a variable so the loop below can keep adding steps to it.
        class_4693 seq = h.method_36041().method_36076(10)
            .method_36085(() -> {
                // The price the HUD shows matches Love Train's price at every part count.
                h.method_46226(D4C.ltCostFor(0) == 65f && D4C.ltCostFor(2) == 55f
                    && D4C.ltCostFor(3) == 50f && D4C.ltCostFor(9) == 50f,
                    "Love Train's price is not 65 - 5/part (never under 50): "
                        + D4C.ltCostFor(0) + "/" + D4C.ltCostFor(3) + "/" + D4C.ltCostFor(9));
                // For each part count from 0 to 9, the HUD price must equal ltCostFor; for example
                // 2 parts gives 65 - 10 = 55, and 9 parts would give 20 but is held at 50.
                for (int n = 0; n <= 9; n++)
                    h.method_46226(rt.kit.move(Slot.ULTIMATE).hudCost(0, n) == D4C.ltCostFor(n),
                        "the HUD shows a different Love Train price at " + n + " parts");
                // With 1 as the first argument, the finale is expected to show no meter cost.
                h.method_46226(rt.kit.move(Slot.ULTIMATE).hudCost(1, 0) == 0f,
                    "the finale shows a meter cost inside Love Train");
                h.method_46226(rt.kit.move(Slot.SIGNATURE).hudCost(1, 0) == 0f,
                    "a Love Train move shows a D4C price");
                StandGameTests.refill(rt);
                press(p, Key.ULTIMATE);
            })
            .method_36077(2, () -> StandGameTests.key(p, Key.ULTIMATE, false))
            .method_36077(36, () -> {
                h.method_46226(D4C.ltOn(rt), "the ascension did not open Love Train");
                lines.add("D4C loveTrain=" + D4C.ltOn(rt));
            });

        // Each row adds three steps: reset and press, release after its hold ticks, then check 12
        // ticks later; the seven rows add 21 steps.
        for (Object[] row : PRESSES) {
            Slot slot = (Slot) row[0];
            Key k = (Key) row[1];
            int hold = (int) row[2];
            // slot and k are fresh locals for each row, so each lambda captures its own row's
            // values.
            seq.method_36085(() -> {
                    // Any running action is ended and recovery cleared so the next move is not
                    // blocked by the one before.
                    if (rt.action != null) StandManager.endAction(rt, true);
                    rt.recoveryUntil = 0;
                    rt.stamina = rt.maxStamina();
                    Status.reset(p);
                    // The player is put back at home, facing yaw 0 and pitch 15, so every move
                    // starts aimed the same way.
                    p.method_5859(home.field_1352, home.field_1351, home.field_1350);
                    p.method_36456(0f);
                    p.method_36457(15f);
                    d.method_6033(d.method_6063());
                    Status.reset(d);
                    // The dummy's velocity is zeroed before it is put back, so knockback from the
                    // last move does not carry on.
                    d.method_18799(net.minecraft.class_243.field_1353);
                    d.method_29495(dummyAt);
                    press(p, k);
                })
                .method_36077(hold, () -> StandGameTests.key(p, k, false))
                .method_36077(12, () -> {
                    // Each slot has one bit at its ordinal; a slot with ordinal 2 is tested with
                    // mask 1 << 2 = 4.
                    boolean on = (D4C.ltMovesStarted(rt) & (1 << slot.ordinal())) != 0;
                    lines.add("D4C loveTrain " + slot + " started=" + on
                        + " dummyDamage=" + String.format("%.2f", d.method_6063() - d.method_6032()));
                    h.method_46226(on, "Love Train's " + slot + " move never started");
                });
        }

        // Runs after every row, with the same reset and placement, so The Gap Closes is tried on
        // its own at the dummy.
        seq.method_36085(() -> {
                // The Gap Closes alone, at the dummy.
                if (rt.action != null) StandManager.endAction(rt, true);
                rt.recoveryUntil = 0;
                Status.reset(p);
                p.method_5859(home.field_1352, home.field_1351, home.field_1350);
                p.method_36456(0f);
                d.method_6033(d.method_6063());
                Status.reset(d);
                d.method_29495(dummyAt);
                press(p, Key.ULTIMATE);
            })
            .method_36077(2, () -> StandGameTests.key(p, Key.ULTIMATE, false))
            .method_36077(30, () -> {
                // Read 30 ticks after release, with the same bit test on the ultimate slot.
                boolean finale = (D4C.ltMovesStarted(rt) & (1 << Slot.ULTIMATE.ordinal())) != 0;
                lines.add("D4C finale started=" + finale
                    + " dummyDamage=" + String.format("%.2f", d.method_6063() - d.method_6032())
                    + " over=" + !D4C.ltOn(rt) + " lockout=" + rt.cooldownLeft(Slot.ULTIMATE));
                // All collected lines are reported before the asserts, so they are written even if
                // one fails.
                lines.forEach(StandGameTests::report);
                h.method_46226(finale, "The Gap Closes never started");
                // The dummy was healed to full before the press, so its missing health is the
                // finale's damage, which must be at least 5.
                h.method_46226(d.method_6063() - d.method_6032() >= 5f,
                    "The Gap Closes did not land on the dummy inside its ring");
                h.method_46226(!D4C.ltOn(rt), "The Gap Closes did not end Love Train");
                h.method_46226(rt.cooldownLeft(Slot.ULTIMATE) > 1000, "no lockout after Love Train");
                StandGameTests.noErrors(h, "d4c love train moves");
            })
            .method_36075();
    }
}
