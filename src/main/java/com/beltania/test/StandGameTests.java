/*
 * Game tests for the stand combat system, run on the server with mock players, dummies and NPCs.
 * For each kit in Kits.all(), everyStandMoves builds five tests: every move starts, the jab lands,
 * cooldowns are not cut, an NPC plays the kit, and jab-only time to kill. Fixed tests cover combo
 * scaling, the healing budget, guarding, the reserve meter, single kit moves and NPC behaviour.
 * Shared helpers lay the floor, spawn players and dummies, give and summon stands, and press keys
 * through StandManager.handleInput. Tests share static state: MOCKS, StandManager.ERRORS (drained
 * by noErrors) and the results file that report appends to.
 */
package com.beltania.test;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.command.StandCommand;
import com.beltania.entity.LineEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.Shots;
import com.beltania.npc.NpcManager;
import com.beltania.npc.NpcPlayer;
import com.beltania.npc.NpcSpec;
import com.beltania.npc.NpcStats;
import com.beltania.npc.Side;
import com.beltania.npc.Sides;
import com.beltania.npc.Skill;
import com.beltania.registry.ModEntities;
import com.beltania.stand.Key;
import com.beltania.stand.Kits;
import com.beltania.stand.Move;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;
import com.beltania.time.TimeEngine;
import com.beltania.time.TimeFields;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1576;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4512;
import net.minecraft.class_4516;
import net.minecraft.class_4517;
import net.minecraft.class_4529;
import net.minecraft.class_5134;
import net.minecraft.class_6302;
import net.minecraft.class_6303;

/**
 * Each test schedules its work as steps of a sequence; values one step sets and a later step reads
 * live in one-element arrays, because lambdas can only capture effectively final locals.
 */
public class StandGameTests implements FabricGameTest {

    /**
     * Timeout in ticks for the heavier generated tests (moves_ and cd_); at the 20 ticks per
     * second implied by NPC_TICKS it is 60 s.
     */
    private static final int T = 1200;

    // ----- helpers -----

    static void floor(class_4516 h) {
        // Places block field_10340 (stone, as the wall comment in hierophantStringsTrigger calls
        // it) over the 8 by 8 square at y 0. Each helper below then spawns things at y 1, standing
        // on it.
        for (int x = 0; x < 8; x++)
            for (int z = 0; z < 8; z++)
                h.method_35946(x, 0, z, class_2246.field_10340);
    }

    // Mock players per test. The server persists for every test in the run, so
    // players of tests that have finished are logged out and dropped.
    private static final java.util.Map<class_4516, java.util.List<class_3222>> MOCKS =
            new java.util.IdentityHashMap<>();
    /**
     * Reflected field of the test context, found once by finished() and then reused by every later
     * call.
     */
    private static java.lang.reflect.Field testInfoField;

    /** Simple gravity and drag for a mock player, run every tick on the server:
        game-test players have no client to move them. */
    static void clientPhysics(class_4516 h, class_3222 u) {
        // The lambda is registered on the test context and runs every tick; there is no way to
        // remove it, so it runs as long as the test does.
        h.method_36040(() -> {
            class_243 v = u.method_18798();
            // Skips the player when it is on the ground and nearly still: a squared speed under
            // 1.0e-4 means a speed under 0.01 blocks per tick.
            if (v.method_1027() < 1.0e-4 && u.method_24828()) return;
            u.method_5784(class_1313.field_6308, v);
            // Horizontal speed keeps 54.6% per tick on the ground and 91% in the air, so a 1.0
            // push on the ground falls to about 0.30 after two ticks.
            double drag = u.method_24828() ? 0.546 : 0.91;
            // Airborne, gravity of 0.08 is taken off before the 0.98 drag: from rest the next
            // vertical speed is (0 - 0.08) * 0.98 = -0.0784. On the ground vertical speed is set
            // to 0.
            double y = u.method_24828() ? 0.0 : (v.field_1351 - 0.08) * 0.98;
            u.method_18800(v.field_1352 * drag, y, v.field_1350 * drag);
        });
    }

    /** Spawns a survival mock player with feet at (x, 1, z) relative to the test,
        facing yaw/pitch, after logging out the players of finished tests. */
    static class_3222 player(class_4516 h, double x, double z, float yaw, float pitch) {
        // Before spawning, walks every test's player list and logs out the players of tests that
        // have finished, so players do not pile up on the shared server.
        var it = MOCKS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // The calling test's own players are kept, as are the players of any test still
            // running.
            if (e.getKey() == h || !finished(e.getKey())) continue;
            for (class_3222 old : e.getValue()) {
                // StandManager.onLogout runs before the player is dropped, so the stand manager
                // forgets the runtime first; any exception on one player is swallowed so the
                // others are still removed.
                try { StandManager.onLogout(old);
                    old.method_5682().method_3760().method_14611(old); }
                catch (Exception ignored) {}
            }
            // The whole entry goes once its players are handled, so a finished test is only
            // cleaned up once.
            it.remove();
        }
        // Each call makes a new player and appends it to this test's list; a test that calls
        // player() twice, as the guard tests do, gets two entries that are all logged out together
        // later.
        class_3222 u = h.method_51891();
        u.method_5682().method_3815(true);
        MOCKS.computeIfAbsent(h, k -> new java.util.ArrayList<>()).add(u);
        u.method_7336(class_1934.field_9215);
        // method_35978 turns the test-relative position into world coordinates; the same
        // conversion is used everywhere a relative spot is given.
        class_243 s = h.method_35978(new class_243(x, 1, z));
        u.method_5808(s.field_1352, s.field_1351, s.field_1350, yaw, pitch);
        // Yaw is also passed to the two calls below, so body, head and look direction agree before
        // the first tick.
        u.method_5847(yaw);
        u.method_5636(yaw);
        return u;
    }

    /**
     * Reports whether the test owning a context has finished. It first reads the test's own state
     * by reflection and only falls back to an age check if that fails.
     */
    private static boolean finished(class_4516 h) {
        try {
            if (testInfoField == null) {
                // Scans the context's declared fields for the one of type class_4517; if more than
                // one matched, the last one wins.
                for (var f : class_4516.class.getDeclaredFields()) {
                    if (f.getType() == class_4517.class) { f.setAccessible(true); testInfoField = f; }
                }
            }
            if (testInfoField != null) {
                // Reflection can throw on access or on a null field value; both are caught so the
                // fallback below is used.
                return ((class_4517) testInfoField.get(h)).method_22180();
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
        var ps = MOCKS.get(h);
        // Fallback: a test with no recorded players counts as finished, otherwise it counts as
        // finished once its first player's field_6012 passes 2400, which the trailing comment
        // reads as two minutes.
        return ps == null || ps.isEmpty() || ps.get(0).field_6012 > 2400; // fallback: 2 min
    }

    /**
     * Spawns a dummy at (x, 1, z) relative to the test, on the floor, through the same
     * StandCommand.spawnDummy path that the strings test uses directly.
     */
    static class_1576 dummy(class_4516 h, double x, double z) {
        class_243 s = h.method_35978(new class_243(x, 1, z));
        // The returned dummy is what most tests measure: damage is read as max health minus
        // current health, so it must start at full health.
        return StandCommand.spawnDummy(h.method_35943(), s);
    }

    /**
     * Assigns the kit with the given id, then summons it, and returns the runtime that
     * StandManager keeps for the player. Tests hold on to that runtime and read or write its
     * fields directly later.
     */
    static StandRuntime give(class_3222 u, String id) {
        StandManager.setStand(u, Kits.get(id));
        StandRuntime r = StandManager.get(u);
        // Summoning happens here, so tests that press keys right after give() still wait a number
        // of ticks first.
        StandManager.summon(r);
        return r;
    }

    /** Top up meters, drop cooldowns, restore fresh kit state in-place. */
    static void refill(StandRuntime r) {
        // Resets this runtime for the next move in everyMove; the order matters because kit hooks
        // and state are rebuilt in the middle.
        r.stamina = r.maxStamina();
        r.resource = r.kit.resourceMax;
        java.util.Arrays.fill(r.cooldownUntil, 0);
        r.recoveryUntil = 0;
        // The old kit state is removed with onRemove before newState replaces it, and onAssign
        // runs on the fresh state, mirroring a new assignment without changing the kit.
        r.kit.onRemove(r);
        r.state = r.kit.newState();
        r.kit.onAssign(r);
        r.resource = r.kit.resourceMax; // onAssign may carry something in
        // Clears statuses on the player, such as the stun a previous move's recovery could leave,
        // so each move starts from the same conditions.
        com.beltania.combat.Status.reset(r.p);
        // A move may have desummoned the stand; it is summoned again only if needed.
        if (!r.summoned) StandManager.summon(r);
        // Zeroing summonReadyAt keeps a fresh summon from holding back the next press.
        r.summonReadyAt = 0;
    }

    static void key(class_3222 u, Key k, boolean down) {
        // Key presses are sent as the key's ordinal plus the down flag; callers pair each press
        // with a release a fixed number of ticks later.
        StandManager.handleInput(u, k.ordinal(), down);
    }

    /** Appends a line to the results file. */
    static synchronized void report(String line) {
        // The path comes from the beltania.results system property, with test-results.txt in the
        // working directory as the default. The method is synchronized so lines from tests ticking
        // together don't interleave.
        String path = System.getProperty("beltania.results", "test-results.txt");
        // Each call opens, appends and closes the file, so lines from the whole run build up in
        // one file; a write failure is dropped and the test goes on.
        try {
            java.nio.file.Files.writeString(Path.of(path), line + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {}
    }

    /** Fail on any internal error the manager recorded. */
    static void noErrors(class_4516 h, String where) {
        // ERRORS is a static list shared by every test, so whichever test checks first sees all
        // errors recorded up to then.
        if (!StandManager.ERRORS.isEmpty()) {
            String all = String.join(" | ", StandManager.ERRORS);
            // The list is cleared before failing so the same errors are not reported again by a
            // later test.
            StandManager.ERRORS.clear();
            report("ERROR " + where + " " + all);
            h.method_35995(where + " threw: " + all);
        }
    }

    /**
     * Maps each slot to {key ordinal, ticks to hold the key}. LinkedHashMap keeps the insertion
     * order below, which is the order everyMove and cooldownsHold press the moves.
     */
    private static final java.util.Map<Slot, int[]> PRESS = new java.util.LinkedHashMap<>();
    /**
     * Also sets the NPC tests' timeouts: npc_ tests get NPC_TICKS + 40 and npc_hunt waits
     * NPC_TICKS + 400.
     */
    static final int NPC_TICKS = 400; // 20 s

    static {
        // A jab is a 2-tick tap, while the heavy and signature are held 12 and 14 ticks so charged
        // or held moves get time to start.
        PRESS.put(Slot.JAB, new int[]{Key.JAB.ordinal(), 2});
        PRESS.put(Slot.HEAVY, new int[]{Key.HEAVY.ordinal(), 12});
        PRESS.put(Slot.SIGNATURE, new int[]{Key.SIGNATURE.ordinal(), 14});
        PRESS.put(Slot.SPECIAL_1, new int[]{Key.SPECIAL_1.ordinal(), 3});
        PRESS.put(Slot.SPECIAL_2, new int[]{Key.SPECIAL_2.ordinal(), 3});
        // DEFENSIVE and GUARD both use the GUARD key: a 2-tick tap for the defensive move and a
        // 12-tick hold for a custom guard.
        PRESS.put(Slot.DEFENSIVE, new int[]{Key.GUARD.ordinal(), 2});
        PRESS.put(Slot.GUARD, new int[]{Key.GUARD.ordinal(), 12});
        PRESS.put(Slot.MOBILITY, new int[]{Key.MOBILITY.ordinal(), 6});
        PRESS.put(Slot.ULTIMATE, new int[]{Key.ULTIMATE.ordinal(), 2});
        // Load these classes up front.
        Shots.class.getName();
        class_2338.field_10980.method_10263();
    }

    // ----- every stand, every move -----

    private void everyMove(class_4516 h, String kit) {
        // Presses every move of one kit in PRESS order against a dummy 3 blocks ahead, records the
        // dummy damage each move did, and fails if any move the kit has never started or if the
        // manager recorded errors.
        floor(h);
        class_3222 p = player(h, 1.5, 1.5, 0, 15);
        var d = dummy(h, 1.5, 4.5);
        StandRuntime r = give(p, kit);
        StandKit k = r.kit;

        // Collects the slots whose start hook fired; the final step compares it with the kit's
        // moves.
        java.util.Set<Slot> started = java.util.EnumSet.noneOf(Slot.class);
        // Records every slot that actually starts for this runtime; presses go
        // through StandManager.handleInput.
        StandManager.moveStartHook = (rr, s) -> { if (rr == r) started.add(s); };
        // Errors left over from other tests are dropped so noErrors at the end only reports what
        // this kit raised.
        StandManager.ERRORS.clear();

        // The sequence opens with a 10-tick wait, and each move then adds its own steps to it.
        var seq = h.method_36041().method_36076(10);
        var lines = new java.util.ArrayList<String>();
        for (var e : PRESS.entrySet()) {
            Slot slot = e.getKey();
            Move m = k.move(slot);
            // A kit with no move in a slot is skipped both here and in the final check.
            if (m == null) continue;
            // GUARD is pressed only for kits with a custom guard; others share the key with
            // DEFENSIVE and would just start it again.
            if (slot == Slot.GUARD && !k.customGuard()) continue;
            Key key = Key.VALUES[e.getValue()[0]];
            int holdTicks = e.getValue()[1];

            float[] hpBefore = new float[1];
            // Per move: reset runtime and dummy, press, release after holdTicks, then wait 40
            // ticks for the move to play out before measuring. Nine moves at most add 56 hold
            // ticks plus 9 × 40, well under T.
            seq.method_36085(() -> {
                refill(r);
                // The dummy is healed to max health, statuses cleared and its velocity zeroed, so
                // knockback or burns from the last move do not change this move's numbers.
                d.method_6033(d.method_6063());
                com.beltania.combat.Status.reset(d);
                d.method_18799(class_243.field_1353);
                // Put the dummy back where it started.
                d.method_29495(h.method_35978(new class_243(1.5, 1, 4.5)));
                // Health is read after the reset, so the recorded damage covers only this move.
                // Example: 30.0 before and 24.5 after gives dummyDamage=5.50.
                hpBefore[0] = d.method_6032();
                key(p, key, true);
            }).method_36077(holdTicks, () -> key(p, key, false)).method_36077(40, () -> {
                // End any time field or action this move left running.
                TimeEngine.endFieldsOwnedBy(h.method_35943(), p.method_5628());
                // An action still running after 40 ticks is ended so it cannot spill into the next
                // move's measurement.
                if (r.action != null) StandManager.endAction(r, true);
                // Only the damage is recorded, not checked; a move that deals nothing still passes
                // as long as it started.
                float dmg = hpBefore[0] - d.method_6032();
                lines.add(String.format("MOVE %s %s \"%s\" started=%s dummyDamage=%.2f",
                        kit, slot, m.name, started.contains(slot), dmg));
            });
        }
        // Final step: unhooks the start hook, writes the collected MOVE lines, then checks for
        // errors and unstarted moves.
        seq.method_36085(() -> {
            StandManager.moveStartHook = null;
            lines.forEach(StandGameTests::report);
            noErrors(h, kit);
            // Every move the kit has must have fired its start hook.
            java.util.List<String> notStarted = new java.util.ArrayList<>();
            // The skip rules here match the scheduling loop, so a move is only required to start
            // if it was actually pressed.
            for (Slot s : PRESS.keySet()) {
                if (k.move(s) == null || (s == Slot.GUARD && !k.customGuard())) continue;
                if (!started.contains(s)) notStarted.add(s.name());
            }
            if (!notStarted.isEmpty())
                h.method_35995(kit + " moves never started: " + notStarted);
        }).method_36075();
    }

    @class_6303
    public java.util.Collection<class_4529> everyStandMoves() {
        // Builds five test functions for each kit; the kit id is copied into a local so each
        // lambda keeps its own id.
        var list = new java.util.ArrayList<class_4529>();
        // Counts kits as they are listed: kits 0 to 9 get batch npc_0, kits 10 to 19 get npc_1,
        // and so on.
        int npcGroup = 0;
        for (var kit : Kits.all()) {
            String id = kit.id;
            // Every test uses the empty structure and draws its own floor. The other four per-kit
            // tests each get a name of their own as the first argument, while npc_ shares it
            // across ten kits.
            list.add(new class_4529("moves_" + id, "standgametests.moves_" + id,
                    "fabric-gametest-api-v1:empty", T, 0, true, h -> everyMove(h, id)));
            list.add(new class_4529("jab_" + id, "standgametests.jab_" + id,
                    "fabric-gametest-api-v1:empty", 200, 0, true, h -> jabHits(h, id)));
            list.add(new class_4529("cd_" + id, "standgametests.cd_" + id,
                    "fabric-gametest-api-v1:empty", T, 0, true, h -> cooldownsHold(h, id)));
            list.add(new class_4529("ttk_" + id, "standgametests.ttk_" + id,
                    "fabric-gametest-api-v1:empty", 400, 0, true, h -> jabTimeToKill(h, id)));
            // NPC tests run in batches of ten.
            list.add(new class_4529("npc_" + (npcGroup++ / 10), "standgametests.npc_" + id,
                    "fabric-gametest-api-v1:empty", NPC_TICKS + 40, 0, true, h -> npcPlays(h, id)));
        }
        return list;
    }

    // ----- cooldowns: fixed timer per move, nothing else may shorten it -----
    private void cooldownsHold(class_4516 h, String kit) {
        floor(h);
        class_3222 p = player(h, 1.5, 1.5, 0, 15);
        var d = dummy(h, 1.5, 4.5);
        StandRuntime r = give(p, kit);
        StandKit k = r.kit;
        int n = Slot.VALUES.length;
        int[] prev = new int[n];
        // Single slot for the move in use; watch reads it so a move may change its own cooldown
        // without it counting as a cut.
        Slot[] using = new Slot[1];
        var cuts = new java.util.ArrayList<String>();
        StandManager.ERRORS.clear();
        // A cut needs prev[i] > now, cd < prev[i] and a different slot in use. Example: HEAVY at
        // 500 with now 450 drops to 470 while JAB is held, which gives "cut by 30 ticks while
        // using JAB". A cooldown that had already run out is never flagged.
        Runnable watch = () -> {
            int now = StandManager.now();
            for (int i = 0; i < n; i++) {
                int cd = r.cooldownUntil[i];
                if (prev[i] > now && cd < prev[i] && (using[0] == null || using[0].ordinal() != i))
                    cuts.add(String.format("CDCUT %s %s cut by %d ticks while using %s",
                        kit, Slot.VALUES[i], prev[i] - cd, using[0]));
                // prev is updated every run, so each cut is reported once when it happens, not on
                // every later tick.
                prev[i] = cd;
            }
        };
        var seq = h.method_36041().method_36076(10);
        for (var e : PRESS.entrySet()) {
            Slot s = e.getKey();
            if (k.move(s) == null) continue;
            if (s == Slot.GUARD && !k.customGuard()) continue;
            Key key = Key.VALUES[e.getValue()[0]];
            int hold = e.getValue()[1];
            // Each move's cycle: watch, restore meters and the dummy, press; watch through the
            // hold; release; watch for 30 more ticks; then end leftovers and watch once more.
            seq.method_36085(() -> {
                // The first watch runs before the meters are touched, so a change made by the
                // previous move's last tick is still compared.
                watch.run();
                // Unlike refill, cooldowns are not reset here: zeroing them would itself register
                // as a cut on the next watch run.
                r.stamina = r.maxStamina();
                r.resource = r.kit.resourceMax;
                r.recoveryUntil = 0;
                com.beltania.combat.Status.reset(p);
                d.method_6033(d.method_6063());
                com.beltania.combat.Status.reset(d);
                d.method_29495(h.method_35978(new class_243(1.5, 1, 4.5)));
                using[0] = s;
                key(p, key, true);
            }).method_36084(hold, watch).method_36085(() -> key(p, key, false)).method_36084(30, watch)
              .method_36085(() -> {
                // End any time field or action the move left running.
                TimeEngine.endFieldsOwnedBy(h.method_35943(), p.method_5628());
                if (r.action != null) StandManager.endAction(r, true);
                // The last watch runs after endAction, since ending a move can also rewrite
                // cooldowns, while using[0] still names this slot.
                watch.run();
                using[0] = null;
            });
        }
        // Writes every cut, checks the manager's errors, then fails with the count and the first
        // cut.
        seq.method_36085(() -> {
            cuts.forEach(StandGameTests::report);
            noErrors(h, "cd " + kit);
            if (!cuts.isEmpty())
                h.method_35995(kit + ": " + cuts.size() + " cooldown(s) shortened by another move, first: " + cuts.get(0));
        }).method_36075();
    }

    // ----- does the basic attack land -----

    private void jabHits(class_4516 h, String kit) {
        // Checks that one jab lands on a dummy placed 2.5 blocks ahead of the player (z 1.5 to z
        // 4.0), with a slightly lowered pitch of 10.
        floor(h);
        class_3222 p = player(h, 1.5, 1.5, 0, 10);
        var d = new class_1576[1];
        // The dummy and the stand are made in the first step rather than in the setup. Then the
        // jab is pressed 8 ticks later, held 3, and the damage is read 12 ticks after the release.
        h.method_36041().method_36085(() -> { d[0] = dummy(h, 1.5, 4.0); give(p, kit); })
         .method_36077(8, () -> key(p, Key.JAB, true))
         .method_36077(3, () -> key(p, Key.JAB, false))
         .method_36077(12, () -> {
            // Damage is max health minus current health, so this also catches a hit that has since
            // been partly healed, as long as some damage is left.
            float dmg = d[0].method_6063() - d[0].method_6032();
            report(String.format("JAB %s firstHitDamage=%.2f", kit, dmg));
            noErrors(h, "jab " + kit);

            h.method_46226(dmg > 0, "Jab did not hit a dummy 2.5 blocks ahead for " + kit);
        }).method_36075();
    }

    // ----- combo scaling + healing budget -----

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "combo", method_35932 = 200)
    public void comboScalingReducesLateHits(class_4516 h) {
        // Six 1.0 hits land on the same dummy within one step, with no time passing, so combo
        // scaling applies across all six.
        floor(h);
        var d = dummy(h, 4.5, 4.5);
        class_3222 p = player(h, 1.5, 1.5, 0, 0);
        h.method_36041().method_36076(2).method_36085(() -> {
            float before = d.method_6032();
            for (int i = 0; i < 6; i++)
                Combat.hit(Hit.of(p, d, 1.0F).flags(1));
            float dealt = before - d.method_6032();
            // Without scaling the six hits would deal 6.0; the test accepts anything strictly
            // between 4.6 and 5.6, around the expected 5.18.
            report(String.format("COMBO six 1.0 hits dealt %.2f (expected about 5.18)", dealt));

            h.method_46226(dealt < 5.6f && dealt > 4.6f, "combo scaling dealt " + dealt);
        }).method_36075();
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "heal", method_35932 = 100)
    public void healingIsBudgeted(class_4516 h) {
        // Asks Status.heal for 1.5 twenty times in one tick, 30 in total, and checks that the sum
        // actually given is the 6.0 budget, within 0.01 either way.
        floor(h);
        var d = dummy(h, 2.5, 2.5);
        h.method_36041().method_36076(2).method_36085(() -> {
            // The dummy is set low first so that missing health is not what limits the heals.
            d.method_6033(4);
            float got = 0;
            for (int i = 0; i < 20; i++) got += Status.heal(d, 1.5F);
            report(String.format("HEAL budget gave %.2f of 30 asked (cap %.1f)", got, 6.0f));
            h.method_46226(got <= 6.01f, "healing exceeded the budget: " + got);
            h.method_46226(got >= 5.99f, "healing gave less than the budget: " + got);
        }).method_36075();
    }

    // ----- guard wiring -----

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "guard", method_35932 = 300)
    public void guardReducesAndDrainsStamina(class_4516 h) {
        // Two Star Platinum players face each other 2.5 blocks apart; the defender faces 180 so
        // the attacker is in front of it.
        floor(h);
        class_3222 attacker = player(h, 1.5, 1.5, 0, 5);
        class_3222 defender = player(h, 1.5, 4.0, 180, 0);
        give(attacker, "star_platinum");
        StandRuntime dr = give(defender, "star_platinum");

        float[] hpBefore = new float[1];
        // Waits 65 ticks, raises the guard, then jabs 10 ticks later; that gap keeps the jab out
        // of the perfect-guard timing that perfectGuardStaggers tests.
        h.method_36041().method_36076(65).method_36085(() -> {
            key(defender, Key.GUARD, true);
        }).method_36077(10, () -> {
            hpBefore[0] = defender.method_6032();
            key(attacker, Key.JAB, true);
        }).method_36077(2, () -> key(attacker, Key.JAB, false)).method_36077(8, () -> {
            // Passes if the guarded jab took under 1.0 health and the defender's stamina fell
            // below its max, which shows the block was paid for.
            float dealt = hpBefore[0] - defender.method_6032();
            report(String.format("GUARD blocked jab dealt %.2f, defender stamina %.1f", dealt, dr.stamina));
            h.method_46226(dealt < 1.0f, "guarded jab dealt " + dealt);
            h.method_46226(dr.stamina < dr.maxStamina(), "guard did not drain stamina");
            key(defender, Key.GUARD, false);
            noErrors(h, "guard");
        }).method_36075();
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "perfect", method_35932 = 300)
    public void perfectGuardStaggers(class_4516 h) {
        // The attacker uses The World's jab and the defender guards 1 tick after the jab press,
        // the timing this test expects to count as a perfect guard.
        floor(h);
        class_3222 attacker = player(h, 1.5, 1.5, 0, 5);
        class_3222 defender = player(h, 1.5, 4.0, 180, 0);
        give(attacker, "the_world");
        give(defender, "star_platinum");

        float[] hpBefore = new float[1];
        h.method_36041().method_36076(65).method_36085(() -> {
            hpBefore[0] = defender.method_6032();
            key(attacker, Key.JAB, true);
        }).method_36077(1, () -> key(defender, Key.GUARD, true))
         .method_36077(1, () -> key(attacker, Key.JAB, false)).method_36077(4, () -> {
            // A perfect guard must take no damage at all, stun the attacker at the current tick,
            // and leave Star Platinum at least 20 resource as Focus.
            float dealt = hpBefore[0] - defender.method_6032();
            boolean staggered = Status.of(attacker).stunned(StandManager.now());
            StandRuntime dr = StandManager.get(defender);
            report(String.format("PERFECT_GUARD dealt %.2f attackerStaggered=%s focus=%.0f",
                dealt, staggered, dr.resource));
            h.method_46226(dealt == 0, "perfect guard still took " + dealt);
            h.method_46226(staggered, "attacker was not staggered");
            h.method_46226(dr.resource >= 20, "Star Platinum gained no Focus from a perfect guard");
            key(defender, Key.GUARD, false);
        }).method_36075();
    }

    /** Outside (vanilla) damage is perfect-guarded only after the same 12-tick rest as stand hits. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "perfect_vanilla", method_35932 = 300)
    public void perfectGuardOnOutsideDamageNeedsRest(class_4516 h) {
        // Hits a guarding defender twice with outside damage from method_48802 and compares health
        // before and after each hit.
        floor(h);
        class_3222 attacker = player(h, 1.5, 1.5, 0, 5);
        class_3222 defender = player(h, 1.5, 4.0, 180, 0);
        StandRuntime dr = give(defender, "star_platinum");

        h.method_36041().method_36076(65).method_36085(() -> {
            // hp holds three readings: before the first hit, between the hits, and after the
            // second; index i + 1 of one pass is overwritten with the same value by the next.
            float[] hp = new float[3];
            // A guard raised this tick, first after 12 ticks of rest, then 3 ticks after the last.
            for (int i = 0; i < 2; i++) {
                dr.guarding = true;
                dr.guardStart = StandManager.now();
                // Pass 0 sets the last guard end 12 ticks before this guard's start, pass 1 only 3
                // ticks before; only the first should be perfect-guarded.
                dr.lastGuardEnd = dr.guardStart - (i == 0 ? 12 : 3);
                // field_6008 is zeroed before each hit so both hits reach method_5643 under the
                // same conditions.
                defender.field_6008 = 0;
                hp[i] = defender.method_6032();
                defender.method_5643(defender.method_48923().method_48802(attacker), 4f);
                hp[i + 1] = defender.method_6032();
            }
            // The guard flag is cleared by hand because it was set by hand; no key release exists
            // to end it.
            dr.guarding = false;
            h.method_46226(hp[1] == hp[0], "a rested perfect guard took outside damage");
            h.method_46226(hp[2] < hp[1], "a guard raised again without rest perfect-guarded outside damage");
        }).method_36075();
    }

    /** The reserve refills an empty meter up to its line once 80 ticks pass out of
        combat: about 4%/s while summoned, about 6%/s while recalled. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "reserve_refill", method_35932 = 600)
    public void reserveRefills(class_4516 h) {
        // Follows an empty Gold Experience meter through the 80-tick out-of-combat delay, a
        // summoned refill, the stop at the reserve line, and a recalled refill.
        floor(h);
        class_3222 p = player(h, 1.5, 1.5, 0, 0);
        StandRuntime r = give(p, "gold_experience");
        float max = r.kit.resourceMax;
        // The line is the fraction reserveLine of the maximum; refilling must stop there, not at
        // the maximum.
        float line = max * r.kit.reserveLine;
        float[] mark = new float[2];

        h.method_36041().method_36076(10).method_36085(() -> {
            h.method_46226(r.kit.reserve, "gold_experience should use the reserve");
            // Setting lastHitDealt to now starts the 80-tick delay at this step.
            r.resource = 0;
            r.lastHitDealt = StandManager.now();
        }).method_36077(76, () -> {
            report(String.format("RESERVE before delay: %.3f", r.resource));
            // 76 ticks after the hit, still 4 short of 80, the meter must still read exactly 0.
            h.method_46226(r.resource == 0, "meter refilled before 80 ticks out of combat: " + r.resource);
        }).method_36077(44, () -> {
            // 120 ticks after the hit, about 40 ticks (2 s) of refill have passed; at 4%/s that is
            // about 8%, and the test accepts 6% to 10%.
            float pct = r.resource / max * 100;
            report(String.format("RESERVE summoned after ~2 s refilling: %.2f%% (expected ~8%%)", pct));
            h.method_46226(pct > 6 && pct < 10, "summoned refill rate off: " + pct + "% after ~2 s");
        }).method_36077(260, () -> {
            report(String.format("RESERVE settled at %.3f of line %.3f", r.resource, line));
            // After 260 more ticks the meter must sit within 0.001 of the line, which shows the
            // refill stops there instead of going past.
            h.method_46226(Math.abs(r.resource - line) < 0.001f,
                "refill did not stop at the line: " + r.resource + " vs " + line);
            // Recall and measure the recalled rate from empty.
            StandManager.desummon(r);
            r.resource = 0;
            // Setting lastHitDealt 81 ticks back means the delay has already passed, so the
            // recalled refill starts at once.
            r.lastHitDealt = StandManager.now() - 80 - 1;
            mark[0] = StandManager.now();
        }).method_36077(40, () -> {
            int ticks = StandManager.now() - (int) mark[0];
            // Rate in % per second is percent gained divided by seconds elapsed. Example: 12% of
            // the max after 40 ticks is 12 / (40 / 20) = 6 %/s, inside the 5 to 7 band.
            float perS = r.resource / max * 100 / (ticks / 20f);
            report(String.format("RESERVE recalled: %.2f%%/s over %d ticks (expected ~6)", perS, ticks));
            h.method_46226(perS > 5 && perS < 7, "recalled refill rate off: " + perS + "%/s");
        }).method_36075();
    }

    /** Taking a hit restarts the out-of-combat delay. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "reserve_combat", method_35932 = 400)
    public void reserveBlockedByCombat(class_4516 h) {
        // Lets the meter start refilling, takes a hit, and checks that refilling pauses for 80
        // ticks and then resumes.
        floor(h);
        class_3222 p = player(h, 1.5, 1.5, 0, 0);
        var d = dummy(h, 6.5, 6.5);
        StandRuntime r = give(p, "gold_experience");
        float[] before = new float[1];

        h.method_36041().method_36076(65).method_36085(() -> {
            r.resource = 0;
            r.lastHitDealt = StandManager.now() - 80 - 1;
            // lastDamaged far in the past keeps older damage from blocking the first refill.
            r.lastDamaged = -1000;
        }).method_36077(20, () -> {
            h.method_46226(r.resource > 0, "meter did not refill out of combat");
            // The dummy is the attacker here and the player the target, so the hit sets the
            // player's lastDamaged.
            Combat.hit(Hit.of(d, p, 1f));
            h.method_46226(r.lastDamaged == StandManager.now(), "the hit did not count as combat");
            before[0] = r.resource;
        }).method_36077(76, () -> {
            report(String.format("RESERVE after a hit: %.3f -> %.3f over 76 ticks", before[0], r.resource));
            // A tolerance of 1e-4 allows rounding while still catching any real refill inside the
            // 76 ticks.
            h.method_46226(r.resource <= before[0] + 1e-4f, "meter refilled within 80 ticks of taking a hit");
        }).method_36077(30, () -> {
            // 106 ticks after the hit, past the 80-tick delay, the meter must have grown again.
            h.method_46226(r.resource > before[0], "meter did not resume refilling after the delay");
        }).method_36075();
    }

    /** A kit with reserve off never refills on its own and never reports recharging. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "reserve_optout", method_35932 = 400)
    public void reserveOptOut(class_4516 h) {
        // With reserve switched off and the delay already passed, 120 ticks (6 s) of waiting must
        // leave the meter at 0 with recharging false.
        floor(h);
        class_3222 p = player(h, 1.5, 1.5, 0, 0);
        StandRuntime r = give(p, "gold_experience"); // the kit's reserve flag is changed here and restored below
        boolean was = r.kit.reserve;
        float[] got = new float[1];
        h.method_36041().method_36076(10).method_36085(() -> {
            r.kit.reserve = false;
            r.resource = 0;
            r.lastHitDealt = StandManager.now() - 80 - 1;
        }).method_36077(120, () -> {
            got[0] = r.resource;
            boolean flagged = r.recharging;
            // The flag is put back before the assertions, so a failed assertion does not leave the
            // kit with reserve switched off.
            r.kit.reserve = was;
            report(String.format("RESERVE opt-out after 6 s: %.3f recharging=%s", got[0], flagged));
            h.method_46226(got[0] == 0, "opted-out kit refilled: " + got[0]);
            h.method_46226(!flagged, "opted-out kit reported RECHARGING");
        }).method_36075();
    }

    /** Decay stops at the reserve line; with the reserve off it drains to 0. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "reserve_decay", method_35932 = 100)
    public void decayStopsAtLine(class_4516 h) {
        // Calls decay directly, with no ticks between calls, first with reserve on and then with
        // it off.
        floor(h);
        class_3222 p = player(h, 1.5, 1.5, 0, 0);
        StandRuntime r = give(p, "gold_experience");
        h.method_36041().method_36076(2).method_36085(() -> {
            float line = r.kit.resourceMax * r.kit.reserveLine;
            r.resource = r.kit.resourceMax;
            // 400 decays of 1% of the max add up to four full bars, so any line below the max is
            // reached long before the loop ends.
            for (int i = 0; i < 400; i++) r.decay(r.kit.resourceMax * 0.01f);
            float settled = r.resource;
            boolean was = r.kit.reserve;
            r.kit.reserve = false;
            // Reserve is switched off just for this call; one decay of the whole max must take the
            // meter to exactly 0.
            r.decay(r.kit.resourceMax); // opt-outs drain the whole bar
            float optOut = r.resource;
            r.kit.reserve = was;
            report(String.format("RESERVE decay from full settled at %.3f (line %.3f); opted out -> %.3f",
                settled, line, optOut));
            h.method_46226(Math.abs(settled - line) < 0.001f, "decay did not stop at the line: " + settled);
            h.method_46226(optOut == 0, "decay on an opted-out kit should reach 0: " + optOut);
        }).method_36075();
    }

    /** A respawn starts at least at the reserve line, and meter refusals get a recharge hint. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "reserve_respawn", method_35932 = 100)
    public void respawnReserve(class_4516 h) {
        // Checks the respawn value for Gold Experience and for every kit with a reserve and a
        // named resource, then checks the wording of withReserveHint.
        floor(h);
        class_3222 p = player(h, 1.5, 1.5, 0, 0);
        StandRuntime r = give(p, "gold_experience");
        h.method_36041().method_36076(2).method_36085(() -> {
            StandKit k = r.kit;
            float start = StandManager.respawnResource(k);
            report(String.format("RESERVE respawn %s starts at %.1f of %.1f", k.id, start, k.resourceMax));
            // For Gold Experience the floor is checked as 40% of the max, with 0.001 slack for
            // float rounding.
            h.method_46226(start >= k.resourceMax * 0.4f - 0.001f, "respawn below the reserve: " + start);
            int lowLine = 0;
            // The floor holds for every reserve kit, not just Gold Experience.
            for (StandKit other : Kits.all()) {
                if (!other.reserve || other.resourceName.isEmpty()) continue;
                float s = StandManager.respawnResource(other);
                // Each reserve kit is checked against its own line; lowLine only counts kits whose
                // line is below 40% and does not affect the result.
                h.method_46226(s >= other.resourceMax * other.reserveLine - 0.001f,
                    other.id + " respawns below its line: " + s);
                if (other.reserveLine < 0.4f) lowLine++;
            }
            report("RESERVE respawn checked every reserve kit (" + lowLine + " with a lower line)");
            // The refusal hint, directly: only meter costs, only within the reserve.
            r.resource = 0;
            String needs = "Needs 10 " + k.resourceName;
            h.method_46226(r.withReserveHint(needs).endsWith(" - back off to recharge"),
                "no hint on a meter refusal: " + r.withReserveHint(needs));
            String big = "Needs " + Math.round(k.resourceMax) + " " + k.resourceName;
            h.method_46226(r.withReserveHint(big).equals(big),
                "hint on a cost the reserve can't pay: " + r.withReserveHint(big));
            // A refusal that is not about the meter must come back unchanged.
            h.method_46226(r.withReserveHint("Too close to an enemy").equals("Too close to an enemy"),
                "hint on a non-meter refusal");
        }).method_36075();
    }

    // ----- projectiles -----

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "catch", method_35932 = 200)
    public void starPlatinumCatchesProjectiles(class_4516 h) {
        // A knife owned by the dummy flies toward the player while Star Platinum guards; the test
        // passes if the projectile's method_24921 then returns the player.
        floor(h);
        class_3222 p = player(h, 1.5, 1.5, 0, 0);
        var d = dummy(h, 1.5, 6.5);
        StandRuntime r = give(p, "star_platinum");
        StandProjectileEntity[] proj = new StandProjectileEntity[1];

        h.method_36041().method_36076(8).method_36085(() -> {
            var pr = ModEntities.STAND_PROJECTILE.method_5883(h.method_35943());
            // The knife is set up as the dummy's with setup, then launched from z 5.0 straight
            // toward -Z at 0.5, back along the line to the player at z 1.5.
            pr.setup(d, "knife", 1.4f, 4);
            pr.launch(h.method_35978(new class_243(1.5, 2.2, 5.0)), new class_243(0, 0, -1), 0.5);
            h.method_35943().method_8649(pr);
            proj[0] = pr;
            // The guard is pressed on the same tick the knife spawns and released one tick later,
            // a short tap.
            key(p, Key.GUARD, true);
        }).method_36077(1, () -> key(p, Key.GUARD, false)).method_36077(9, () -> {
            boolean caught = proj[0].method_24921() == p;
            report("CATCH returned=" + caught + " focus=" + r.resource);
            h.method_46226(caught, "Star Platinum's Catch did not take over the knife");
        }).method_36075();
    }

    // ----- time stop -----

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "stop", method_35932 = 400)
    public void theWorldStopsTime(class_4516 h) {
        // Starts The World's ultimate with 100 resource, checks 32 ticks later that the dummy is
        // frozen and the user is not, then presses the ultimate again.
        floor(h);
        class_3222 p = player(h, 1.5, 1.5, 0, 0);
        var d = dummy(h, 1.5, 5.5);
        StandRuntime r = give(p, "the_world");
        h.method_36041().method_36076(8).method_36085(() -> {
            r.resource = 100;
            key(p, Key.ULTIMATE, true);
        }).method_36077(2, () -> key(p, Key.ULTIMATE, false)).method_36077(32, () -> {
            boolean frozen = TimeFields.isFrozen(d);
            boolean ownerFree = !TimeFields.isFrozen(p);
            report("TIME_STOP dummyFrozen=" + frozen + " ownerFree=" + ownerFree);
            h.method_46226(frozen, "ZA WARUDO did not freeze the dummy");
            h.method_46226(ownerFree, "The World's user was frozen by their own stop");
            key(p, Key.ULTIMATE, true);
        }).method_36077(1, () -> key(p, Key.ULTIMATE, false)).method_36077(40, () -> {
            // Whether the second press ended the field is only reported; the cleanup call after it
            // ends any field still owned by the player either way.
            boolean ended = com.beltania.time.TimeEngine.fieldOwnedBy(h.method_35943(), p.method_5628()) == null;
            report("ROAD_ROLLER endedStop=" + ended + " dummyHealth=" + d.method_6032());
            // Clean up any field still running.
            com.beltania.time.TimeEngine.endFieldsOwnedBy(h.method_35943(), p.method_5628());
            noErrors(h, "stop");
        }).method_36075();
    }

    // ----- magician's red: flame jabs add heat -----

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "heat", method_35932 = 200)
    public void magiciansRedStacksHeat(class_4516 h) {
        // Holds the jab for 16 ticks against a dummy 2.5 blocks ahead so several flame jabs can
        // land before Heat is read.
        floor(h);
        class_3222 p = player(h, 1.5, 1.5, 0, 10);
        var d = dummy(h, 1.5, 4.0);
        give(p, "magicians_red");
        h.method_36041().method_36076(8).method_36085(() -> key(p, Key.JAB, true))
         .method_36077(16, () -> key(p, Key.JAB, false)).method_36077(4, () -> {
            var s = Status.peek(d);
            // Status.peek may return null when the dummy has no status yet; that counts as 0 Heat.
            int heat = s == null ? 0 : s.heat;
            report("HEAT after flame jabs=" + heat);

            // An active burn on the dummy also passes, as the other sign that flame jabs landed.
            h.method_46226(heat >= 1 || (s != null && s.burnUntil > StandManager.now()), "flame jabs added no Heat");
        }).method_36075();
    }

    // ----- hermit purple: the vine tethers its target -----

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "tether", method_35932 = 200)
    public void hermitPurpleTethers(class_4516 h) {
        // Presses Special 1 toward a dummy 4.5 blocks ahead and passes if the dummy's status holds
        // a tether 8 ticks after the release.
        floor(h);
        class_3222 p = player(h, 1.5, 1.5, 0, 8);
        var d = dummy(h, 1.5, 6.0);
        give(p, "hermit_purple");
        h.method_36041().method_36076(8).method_36085(() -> key(p, Key.SPECIAL_1, true))
         .method_36077(2, () -> key(p, Key.SPECIAL_1, false)).method_36077(8, () -> {
            var s = Status.peek(d);
            boolean tethered = s != null && s.tether != null;
            report("TETHER attached=" + tethered);
            h.method_46226(tethered, "Hermit Purple's vine did not tether the dummy");
        }).method_36075();
    }

    // ----- hermit purple: the snare roots whatever walks onto it -----

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "snare", method_35932 = 200)
    public void hermitPurpleSnareRoots(class_4516 h) {
        floor(h);
        class_3222 p = player(h, 1.5, 1.5, 0, 8);
        // The trap is placed first and the dummy is spawned on it 4 ticks after the release, so a
        // root shows the trap firing on an entity that arrives later.
        StandRuntime r = give(p, "hermit_purple");
        var d = new class_1576[1];
        h.method_36041().method_36076(8).method_36085(() -> key(p, Key.SIGNATURE, true))
         .method_36077(2, () -> key(p, Key.SIGNATURE, false)).method_36077(4, () -> {
            d[0] = dummy(h, 1.5, 3.5); // walks onto the trap
        }).method_36077(20, () -> {
            var s = Status.peek(d[0]);
            boolean rooted = s != null && s.rootUntil > StandManager.now();
            report("SNARE rooted=" + rooted + " grip=" + r.resource);

            h.method_46226(rooted, "Thorn Snare did not root the dummy that walked onto it");
        }).method_36075();
    }

    // ----- hierophant: the strings trigger on contact -----

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "strings", method_35932 = 300)
    public void hierophantStringsTrigger(class_4516 h) {
        // Lays the floor and a 3-block-high wall at z 7 in front of the player, then places two
        // strings and walks a dummy into one of them.
        floor(h);
        // A stone wall at z = 7.
        for (int y = 1; y < 4; y++)
            for (int x = 0; x < 8; x++) h.method_35946(x, y, 7, class_2246.field_10340);
        class_3222 p = player(h, 3.5, 1.5, 0, 0);
        StandRuntime r = give(p, "hierophant_green");
        class_1576[] d = new class_1576[1];
        int[] strings = new int[1];
        h.method_36041().method_36076(8).method_36085(() -> key(p, Key.SIGNATURE, true))
         .method_36077(2, () -> key(p, Key.SIGNATURE, false)).method_36077(12, () -> {
            // Turn a little so the second cast lands elsewhere.
            p.method_36456(20f);
            p.method_5847(20f);
            // Allow an immediate second cast.
            java.util.Arrays.fill(r.cooldownUntil, 0);
            r.recoveryUntil = 0;
            key(p, Key.SIGNATURE, true);
        }).method_36077(2, () -> key(p, Key.SIGNATURE, false)).method_36077(12, () -> {
            // Only lines owned by this player with kind 0 are counted; LineEntity.all covers the
            // whole level.
            var lines = LineEntity.all(h.method_35943()).stream()
                .filter(e -> e.ownerId() == p.method_5628() && e.kind() == 0).toList();
            strings[0] = lines.size();
            report("STRINGS placed=" + strings[0]);
            h.method_46226(strings[0] >= 2, "Place String made " + strings[0] + " strings");
            // Walk an intruder onto one of them.
            var s0 = lines.get(0);
            // The dummy is spawned at the midpoint of the first string, horizontally, and at the
            // test's y 1 for height so it stands on the floor.
            var mid = s0.start().method_35590(s0.end(), 0.5);
            d[0] = StandCommand.spawnDummy(h.method_35943(),
                new class_243(mid.field_1352, h.method_35978(new class_243(0, 1, 0)).field_1351, mid.field_1350));
        }).method_36077(12, () -> {
            int now = (int) LineEntity.all(h.method_35943()).stream()
                .filter(e -> e.ownerId() == p.method_5628() && e.kind() == 0).count();
            float dmg = d[0].method_6063() - d[0].method_6032();
            report(String.format("STRINGS triggered: left=%d dummyDamage=%.2f", now, dmg));

            // Both a lower string count and damage on the dummy are required: the string must rip
            // and the web must shoot.
            h.method_46226(now < strings[0], "walking into a string did not rip it");
            h.method_46226(dmg > 0, "the web did not shoot the intruder");
        }).method_36075();
    }

    // ----- silver chariot: armor off -----

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "armor", method_35932 = 200)
    public void silverChariotShedsArmor(class_4516 h) {
        // Uses Silver Chariot's signature and reads the kit's HUD flags 12 ticks after the
        // release; bit 1 set is what the test takes as armor off.
        floor(h);
        class_3222 p = player(h, 1.5, 1.5, 0, 0);
        StandRuntime r = give(p, "silver_chariot");
        h.method_36041().method_36076(8).method_36085(() -> key(p, Key.SIGNATURE, true))
         .method_36077(2, () -> key(p, Key.SIGNATURE, false)).method_36077(12, () -> {
            boolean off = (r.kit.hudFlags(r) & 1) != 0;
            report("ARMOR_OFF " + off + " speedMult=" + r.kit.speedMult(r) + " dmgTaken=" + r.kit.damageTakenMult(r));
            h.method_46226(off, "Armor Off did not shed the armor");
        }).method_36075();
    }

    // ----- the fool: the sand dome guards from behind -----

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "dome", method_35932 = 300)
    public void foolDomeBlocksFromBehind(class_4516 h) {
        floor(h);
        // The Fool's user is 2.5 blocks ahead of the attacker and both face +Z, so the jab comes
        // from behind.
        class_3222 fool = player(h, 1.5, 4.0, 0, 0); // faces +Z, away from the attacker
        class_3222 attacker = player(h, 1.5, 1.5, 0, 5); // stands behind it
        give(fool, "the_fool");
        give(attacker, "star_platinum");
        float[] hpBefore = new float[1];
        h.method_36041().method_36076(65).method_36085(() -> key(fool, Key.GUARD, true))
         .method_36077(4, () -> {
            hpBefore[0] = fool.method_6032();
            key(attacker, Key.JAB, true);
        }).method_36077(2, () -> key(attacker, Key.JAB, false)).method_36077(8, () -> {
            float dealt = hpBefore[0] - fool.method_6032();
            report(String.format("DOME blocked rear jab, dealt %.2f, fool scale %.2f, max hp %.0f",
                dealt, fool.method_55693(), fool.method_6063()));

            // The rear jab must take under 1.0 health, and the user's max health must be 18.
            h.method_46226(dealt < 1.0f, "Sand Dome let " + dealt + " of a rear jab through (40%, about 0.7, at most)");
            h.method_46226(fool.method_6063() == 18, "The Fool should have 18 max HP");
            key(fool, Key.GUARD, false);
        }).method_36075();
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "clash", method_35932 = 300)
    public void barragesClash(class_4516 h) {
        // Two Star Platinum players face each other 2.5 blocks apart and press the signature on
        // the same tick.
        floor(h);
        class_3222 a = player(h, 1.5, 1.5, 0, 0);
        class_3222 b = player(h, 1.5, 4.0, 180, 0);
        StandRuntime ra = give(a, "star_platinum");
        give(b, "star_platinum");
        h.method_36041().method_36076(10).method_36085(() -> {
            key(a, Key.SIGNATURE, true);
            key(b, Key.SIGNATURE, true);
        }).method_36077(8, () -> {
            report("CLASH started=" + (ra.clashWith != null));

            // Only one side's clashWith is checked; the extra 40 ticks after the release let the
            // clash play out before errors are checked.
            h.method_46226(ra.clashWith != null, "two barrages face to face did not clash");

            key(a, Key.SIGNATURE, false);
            key(b, Key.SIGNATURE, false);
        }).method_36077(40, () -> noErrors(h, "clash")).method_36075();
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "burst", method_35932 = 200)
    public void resolveBurstBreaksStun(class_4516 h) {
        // Stuns the player for 60 ticks and presses Mobility right away; 2 ticks later the stun
        // must be gone.
        floor(h);
        class_3222 p = player(h, 1.5, 1.5, 0, 0);
        StandRuntime r = give(p, "magicians_red");
        h.method_36041().method_36076(5).method_36085(() -> {
            Status.of(p).stun(StandManager.now(), 60);
            key(p, Key.MOBILITY, true);
        }).method_36077(2, () -> {
            key(p, Key.MOBILITY, false);
            boolean stunned = Status.of(p).stunned(StandManager.now());
            report("BURST stunnedAfter=" + stunned + " stamina=" + r.stamina);

            h.method_46226(!stunned, "Resolve Burst did not break the stun");
        }).method_36075();
    }

    // ----- NPCs -----

    /** An NPC with this kit uses at least two different moves against a dummy,
        without its brain or its moves throwing. */
    private void npcPlays(class_4516 h, String kit) {
        // A wider stone floor, from -4 to 11 on both axes, gives the NPC room to move around the
        // dummy.
        floor(h);
        for (int x = -4; x < 12; x++)
            for (int z = -4; z < 12; z++)
                h.method_35946(x, 0, z, class_2246.field_10340);
        var d = dummy(h, 1.5, 6.5);
        class_243 spot = h.method_35978(new class_243(1.5, 1, 1.5));
        // ERRORS and BRAIN_ERRORS are shared lists that keep growing through the run; their sizes
        // now mark where this test's own errors begin.
        int errorsBefore = StandManager.ERRORS.size(),
            brainBefore = NpcPlayer.BRAIN_ERRORS.size();
        NpcSpec s = NpcManager.create(h.method_35943(), spot, 0, kit,
            Side.ENEMY, Skill.EXPERT, false);
        h.method_46226(s != null && s.live != null, "NPC did not spawn");
        // dummyHp holds the dummy's last seen health and dummyKills counts deaths; both are
        // updated by the per-tick hook below.
        float[] dummyHp = { d.method_6032() };
        int[] dummyKills = { 0 };
        h.method_36040(() -> {
            // Count dummy deaths and keep its last seen health.
            if (!d.method_5805() && dummyHp[0] > 0) { dummyKills[0]++; dummyHp[0] = 0; }
            else if (d.method_5805()) dummyHp[0] = d.method_6032();
        });
        // After NPC_TICKS (20 s) the NPC's stats and errors are read, the NPC is removed, and then
        // the assertions run, so a failure does not leave the NPC behind.
        h.method_36041().method_36076(NPC_TICKS).method_36085(() -> {
            NpcPlayer n = s.live;
            NpcStats st = n == null ? null : n.brain.stats;
            // Damage is counted from a full bar of 40; a dead dummy counts as the whole 40.
            float dealt = d.method_5805() ? 40 - d.method_6032() : 40;
            report("NPC " + kit + " dummyDamage=" + String.format("%.1f", dealt)
                + " moves=" + (st == null ? "?" : st.distinctStarted())
                + " [" + (st == null ? "" : st.summary()) + "]");
            // The new errors are copied out of each sublist before anything else can add to the
            // shared list.
            java.util.List<String> errs = new java.util.ArrayList<>(
                StandManager.ERRORS.subList(errorsBefore, StandManager.ERRORS.size()));
            java.util.List<String> brain = new java.util.ArrayList<>(
                NpcPlayer.BRAIN_ERRORS.subList(brainBefore, NpcPlayer.BRAIN_ERRORS.size()));
            NpcManager.remove(s);
            // This stand's brain must not have thrown (others don't count).
            brain.removeIf(x -> !x.startsWith(kit + ":"));
            if (!brain.isEmpty())
                h.method_35995(kit + " NPC brain threw: " + brain.get(0));
            // Nor may this kit's moves have thrown while the NPC pressed them.
            errs.removeIf(x -> !x.contains(kit));
            if (!errs.isEmpty())
                h.method_35995(kit + " moves threw while an NPC played: " + errs.get(0));
            // Passes only if the stats show at least two different moves started.
            h.method_46226(st != null && st.distinctStarted() >= 2,
                kit + " NPC only used " + (st == null ? 0 : st.distinctStarted()) + " move(s)");
        }).method_36075();
    }

    /** Sides decide who is on whose team, who goes for whom, and whether a hit lands. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "npc_sides", method_35932 = 200)
    public void npcSides(class_4516 h) {
        // One player, one allied NPC and one enemy NPC, all with Star Platinum, check team
        // membership, targeting and whether hits land.
        floor(h);
        class_3222 u = player(h, 1.5, 1.5, 0, 0);
        u.method_7336(class_1934.field_9215);
        NpcSpec ally = NpcManager.create(h.method_35943(), h.method_35978(new class_243(3.5, 1, 1.5)),
            0, "star_platinum", Side.ALLY, Skill.EXPERT, false);
        NpcSpec foe = NpcManager.create(h.method_35943(), h.method_35978(new class_243(5.5, 1, 5.5)),
            0, "star_platinum", Side.ENEMY, Skill.EXPERT, false);
        // Waits 66 ticks so both NPCs are live before their live fields are read.
        h.method_36041().method_36076(66).method_36085(() -> {
            h.method_46226(ally.live.method_5722(u) && u.method_5722(ally.live),
                "ally NPC should be on the player's side");
            h.method_46226(!foe.live.method_5722(u),
                "enemy NPC should not be on the player's side");
            h.method_46226(!ally.live.method_5722(foe.live),
                "ally and enemy NPCs are on different sides");
            // Targeting: each goes for the other side and leaves its own alone.
            h.method_46226(Sides.wantsToFight(foe.live, ally.live),
                "enemy should go for the players' ally");
            h.method_46226(Sides.wantsToFight(ally.live, foe.live),
                "ally should go for the enemy");
            h.method_46226(!Sides.wantsToFight(ally.live, u),
                "ally should leave the player alone");
            // Damage: a same-side hit does nothing, and says so.
            float before = u.method_6032();
            // A same-side hit must return false and leave health unchanged; an enemy's hit must
            // return true.
            h.method_46226(!Combat.hit(Hit.of(ally.live, u, 2f)) && u.method_6032() == before,
                "an ally's hit should do nothing to its player");
            h.method_46226(Combat.hit(Hit.of(foe.live, u, 2f)),
                "an enemy's hit should land");
        }).method_36085(() -> { NpcManager.remove(ally); NpcManager.remove(foe); }).method_36075();
    }

    /** Red NPCs spawn around the Red spawn point, come back there after dying,
        and keep the stand they rolled. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "npc_spawnpoint", method_35932 = 400)
    public void npcSpawnPoint(class_4516 h) {
        // A 20 by 20 floor around the spawn point at (4.5, 1, 4.5); the NPCs are created at (0.5,
        // 1, 0.5) but must appear within 4.5 blocks of the spawn point.
        for (int x = -6; x < 14; x++)
            for (int z = -6; z < 14; z++)
                h.method_35946(x, 0, z, class_2246.field_10340);
        class_243 home = h.method_35978(new class_243(4.5, 1, 4.5));
        NpcManager.setSpawn(Side.RED, h.method_35943(), home, 0);
        var npcs = new java.util.ArrayList<NpcSpec>();
        for (int i = 0; i < 3; i++)
            npcs.add(NpcManager.create(h.method_35943(), h.method_35978(new class_243(0.5, 1, 0.5)),
                0, "random", Side.RED, Skill.EXPERT, false));
        String[] rolled = { null };
        h.method_36041().method_36076(2).method_36085(() -> {
            for (NpcSpec s : npcs)
                h.method_46226(s.live != null && s.live.method_19538().method_1022(home) < 4.5,
                    "a Red NPC appeared away from the Red spawn point");
            // Only pairs 0-1 and 1-2 are checked for standing more than 1 block apart; pair 0-2 is
            // not checked.
            h.method_46226(npcs.get(0).live.method_19538().method_1022(npcs.get(1).live.method_19538()) > 1
                && npcs.get(1).live.method_19538().method_1022(npcs.get(2).live.method_19538()) > 1,
                "Red NPCs stacked on one spot");
            // One dies: it must come back at the point as the same stand.
            rolled[0] = npcs.get(0).stand;
            npcs.get(0).live.method_5768();
        }).method_36076(110).method_36085(() -> {
            NpcSpec s = npcs.get(0);
            h.method_46226(s.live != null && s.live.method_5805(), "the NPC did not come back");
            h.method_46226(s.live.method_19538().method_1022(home) < 4.5,
                "the NPC did not come back at its spawn point");
            h.method_46226(s.stand.equals(rolled[0]),
                "a random NPC changed stand on respawn (" + rolled[0] + " -> " + s.stand + ")");
        }).method_36085(() -> { NpcManager.clearSpawn(Side.RED); npcs.forEach(NpcManager::remove); }).method_36075();
    }

    /** Two NPCs 60 blocks apart, with a wall across the corridor between them,
        must find each other. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "npc_hunt", method_35932 = 900)
    public void npcHunt(class_4516 h) {
        // Builds a corridor 11 blocks wide (stone from x -3 to 7) and 67 long, cleared to y 7; the
        // border columns at x -4 and 9 get field_10124 instead.
        for (int x = -4; x < 10; x++)
            for (int z = -1; z < 66; z++) {
                h.method_35946(x, 0, z, x >= -3 && x < 8 ? class_2246.field_10340 : class_2246.field_10124);
                for (int y = 1; y < 8; y++) h.method_35946(x, y, z, class_2246.field_10124);
            }
        // The wall spans x -3 to 6 at z 32, so the only way through is at x 7.
        for (int x = -3; x < 7; x++) // a wall across the corridor, open at one side
            for (int y = 1; y < 4; y++) h.method_35946(x, y, 32, class_2246.field_10340);
        // The NPCs start at z 2.5 and z 61.5, 59 blocks apart, on opposite sides, facing each
        // other, with respawn off so a death does not reset their positions.
        NpcSpec s1 = NpcManager.create(h.method_35943(), h.method_35978(new class_243(1.5, 1, 2.5)),
            0, "star_platinum", Side.RED, Skill.EXPERT, false);
        NpcSpec s2 = NpcManager.create(h.method_35943(), h.method_35978(new class_243(1.5, 1, 61.5)),
            180, "the_world", Side.BLUE, Skill.EXPERT, false);
        s2.respawn = false; s1.respawn = false;
        int[] met = { -1 };
        // Records the first tick at which the two NPCs are within 6 blocks; once set, met is never
        // changed.
        h.method_36040(() -> {
            if (met[0] < 0 && s1.live != null && s2.live != null
                    && s1.live.method_5739(s2.live) < 6) met[0] = (int) h.method_36045();
            // Log both NPCs' positions and path state now and then.
            if ((h.method_36045() % 100 == 0 || h.method_36045() == 30 || h.method_36045() == 60)
                    && s1.live != null && s2.live != null) {
                class_243 rp = s1.live.method_19538().method_1020(h.method_35978(class_243.field_1353));
                class_243 bp = s2.live.method_19538().method_1020(h.method_35978(class_243.field_1353));
                report(String.format("NPC hunt t=%d red (%.1f,%.1f,%.1f) %s | blue (%.1f,%.1f,%.1f) %s",
                    h.method_36045(), rp.field_1352, rp.field_1351, rp.field_1350,
                    s1.live.brain.stats.pathSummary(s1.live.brain),
                    bp.field_1352, bp.field_1351, bp.field_1350,
                    s2.live.brain.stats.pathSummary(s2.live.brain)));
                report("NPC hunt   red  " + s1.live.brain.debugState());
                report("NPC hunt   blue " + s2.live.brain.debugState());
            }
        });
        // Waits NPC_TICKS + 400 = 800 ticks, inside the 900-tick timeout, then passes if they ever
        // met.
        h.method_36041().method_36076(NPC_TICKS + 400).method_36085(() -> {
            report("NPC hunt: met after " + met[0] + " ticks (-1 = never)");
            NpcManager.remove(s1); NpcManager.remove(s2);
            h.method_46226(met[0] >= 0, "NPCs 60 blocks apart never found each other");
        }).method_36075();
    }

    /** Two NPCs duel for 30 seconds: both must land hits and no brain may throw. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "npc_duel", method_35932 = 700)
    public void npcDuel(class_4516 h) {
        for (int x = -6; x < 14; x++)
            for (int z = -6; z < 14; z++)
                h.method_35946(x, 0, z, class_2246.field_10340);
        // The duel counts every brain error after this point, from any NPC, not just the two
        // below.
        int brainBefore = NpcPlayer.BRAIN_ERRORS.size();
        NpcSpec s1 = NpcManager.create(h.method_35943(), h.method_35978(new class_243(1.5, 1, 1.5)),
            0, "star_platinum", Side.RED, Skill.EXPERT, false);
        NpcSpec s2 = NpcManager.create(h.method_35943(), h.method_35978(new class_243(1.5, 1, 8.5)),
            180, "king_crimson", Side.BLUE, Skill.EXPERT, false);
        s1.respawn = s2.respawn = true; // a death is a result, not the end of the test
        int[] dealt1 = { 0 }, dealt2 = { 0 };
        // Counts ticks, not hits: several hits on the same tick count once, because the check is
        // lastHitDealt equal to now.
        h.method_36040(() -> {
            // Count the ticks on which each NPC landed a hit.
            if (s1.live != null && StandManager.get(s1.live) != null
                    && StandManager.get(s1.live).lastHitDealt == StandManager.now()) dealt1[0]++;
            if (s2.live != null && StandManager.get(s2.live) != null
                    && StandManager.get(s2.live).lastHitDealt == StandManager.now()) dealt2[0]++;
        });
        // After 600 ticks (30 s) both NPCs must have landed on at least one tick and no brain
        // error may have been added.
        h.method_36041().method_36076(600).method_36085(() -> {
            report("NPC duel star_platinum(red) hits=" + dealt1[0]
                + " king_crimson(blue) hits=" + dealt2[0]
                + " red=" + (s1.live == null ? "down" : s1.live.method_6032())
                + " blue=" + (s2.live == null ? "down" : s2.live.method_6032()));
            if (s1.live != null)
                report("NPC duel red  " + s1.live.brain.stats.fightSummary()
                    + " | " + s1.live.brain.stats.summary());
            if (s2.live != null)
                report("NPC duel blue " + s2.live.brain.stats.fightSummary()
                    + " | " + s2.live.brain.stats.summary());
            int brainErrs = NpcPlayer.BRAIN_ERRORS.size() - brainBefore;
            NpcManager.remove(s1); NpcManager.remove(s2);
            h.method_46226(brainErrs == 0, "NPC brain threw during the duel");
            h.method_46226(dealt1[0] > 0 && dealt2[0] > 0,
                "both NPCs should land hits in 30 s (red " + dealt1[0] + ", blue " + dealt2[0] + ")");
        }).method_36075();
    }

    /** A STEER motion carries an NPC forward and ends after its ticks; the same
        call does not move a real player's server position. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "npc_motion", method_35932 = 300)
    public void npcMotionSteers(class_4516 h) {
        // Puts an NPC with no target and a mock player both on Silver Chariot, runs the same steer
        // motion on each, and compares how far they moved.
        for (int x = -4; x < 12; x++)
            for (int z = -4; z < 30; z++)
                h.method_35946(x, 0, z, class_2246.field_10340);
        class_3222 u = player(h, 6.5, 1.5, 0, 0);
        StandRuntime ru = give(u, "silver_chariot");
        NpcSpec s = NpcManager.create(h.method_35943(), h.method_35978(new class_243(1.5, 1, 1.5)),
            0, "silver_chariot", Side.NONE, Skill.EXPERT, false);
        class_243[] start = new class_243[2];
        h.method_36041().method_36076(65).method_36085(() -> {
            NpcPlayer n = s.live;
            h.method_46226(n != null && n.brain.target() == null,
                "the NPC should have nobody to fight here");
            // The NPC is turned to yaw 0 and pitch 0 so the steer carries it along +Z.
            n.method_36456(0); n.method_5847(0); n.method_36457(0); // face +Z
            start[0] = n.method_19538(); start[1] = u.method_19538();
            // Mode 1 (steer) for 8 ticks, on the NPC and on the real player.
            StandManager.get(n).motion(1, class_243.field_1353, 0.8, 8);
            ru.motion(1, class_243.field_1353, 0.8, 8);
        }).method_36076(12).method_36085(() -> {
            NpcPlayer n = s.live;
            var d = n.method_19538().method_1020(start[0]);
            double moved = Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350);
            report(String.format("NPC motion: steered %.2f blocks (dz %.2f), player %.2f",
                moved, d.field_1350, u.method_19538().method_1022(start[1])));
            NpcManager.remove(s);
            // After 12 ticks the NPC must have moved over 3.5 blocks horizontally with more than 3
            // of it along +Z, and its motion mode must be back to 0.
            h.method_46226(moved > 3.5 && d.field_1350 > 3,
                "a STEER motion should carry the NPC forward (moved " + String.format("%.2f", moved) + ")");
            h.method_46226(n.motionMode() == 0, "the steer should have ended after its ticks");
            // The mock player's server position must move less than 0.01.
            h.method_46226(u.method_19538().method_1022(start[1]) < 0.01,
                "a real player's server position should not be steered by the server");
        }).method_36075();
    }

    /** The NPC must close on a target walking away from it and sprint while
        just out of reach. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "npc_chase", method_35932 = 400)
    public void npcChaseCloses(class_4516 h) {
        // A 12-wide lane, 62 long, cleared up to y 4 so the runner can be pushed along +Z.
        for (int x = -4; x < 8; x++)
            for (int z = -2; z < 60; z++) {
                h.method_35946(x, 0, z, class_2246.field_10340);
                for (int y = 1; y < 5; y++) h.method_35946(x, y, z, class_2246.field_10124);
            }
        var runner = dummy(h, 1.5, 9.5);
        NpcSpec s = NpcManager.create(h.method_35943(), h.method_35978(new class_243(1.5, 1, 1.5)),
            0, "star_platinum", Side.ENEMY, Skill.EXPERT, false);
        // Reach is the kit playbook's range plus 1.0. Example: a range of 3 gives reach 4, a
        // sprint band from 4.5 to 7 blocks, and a pass line of 4.6 for the closest distance.
        double reach = Kits.get("star_platinum").playbook().range + 1.0;
        double[] minDist = { 99 };
        int[] sprintingInBand = { 0 }, ticksInBand = { 0 };
        boolean[] walking = { false };
        h.method_36040(() -> {
            NpcPlayer n = s.live;
            // Nothing is measured until walking is set, 20 ticks into the sequence.
            if (n == null || !runner.method_5805() || !walking[0]) return;
            // Walk away at 4 blocks/sec.
            var pos = runner.method_19538();
            // 0.2 blocks per tick is the 4 blocks/sec of the comment above; the runner stops being
            // pushed at z 56.
            if (pos.field_1350 < h.method_35978(new class_243(0, 0, 56)).field_1350)
                runner.method_5859(pos.field_1352, pos.field_1351, pos.field_1350 + 0.2);
            // Distance runs from the NPC's eye point (method_33571) to the centre of the runner's
            // bounding box.
            double d = n.method_33571().method_1022(runner.method_5829().method_1005());
            minDist[0] = Math.min(minDist[0], d);
            if (d > reach + 0.5 && d < reach + 3.0) {
                ticksInBand[0]++;
                if (n.method_5624()) sprintingInBand[0]++;
            }
        });
        h.method_36041().method_36076(20).method_36085(() -> walking[0] = true)
         .method_36076(200).method_36085(() -> {
            report(String.format("NPC chase: closest %.2f (reach %.1f), sprinting %d of %d ticks between reach+0.5 and reach+3",
                minDist[0], reach, sprintingInBand[0], ticksInBand[0]));
            NpcManager.remove(s);
            h.method_46226(minDist[0] < reach + 0.6,
                String.format("the chaser never closed on a walking target (closest %.2f, reach %.1f)",
                    minDist[0], reach));
            // Sprinting must cover at least 60% of the ticks spent in the band; a chase that never
            // enters the band passes this check.
            h.method_46226(ticksInBand[0] == 0 || sprintingInBand[0] >= ticksInBand[0] * 0.6,
                "the chaser should sprint while just out of reach (" + sprintingInBand[0] + " of " + ticksInBand[0] + " ticks)");
        }).method_36075();
    }

    /** With the ultimate ready and the meter just short, the NPC saves up and starts
        no other meter move; it does not save with an empty meter or when badly hurt. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "npc_saving", method_35932 = 400)
    public void npcBanksForUltimate(class_4516 h) {
        // Geb's NPC fights a dummy while a per-tick hook holds its meter 10 below the ultimate's
        // cost with the ultimate off cooldown.
        for (int x = -6; x < 14; x++)
            for (int z = -6; z < 16; z++)
                h.method_35946(x, 0, z, class_2246.field_10340);
        var dummy = dummy(h, 1.5, 7.5);
        NpcSpec s = NpcManager.create(h.method_35943(), h.method_35978(new class_243(1.5, 1, 1.5)),
            0, "geb", Side.ENEMY, Skill.EXPERT, false);
        StandKit kit = Kits.get("geb");
        float ultCost = kit.move(Slot.ULTIMATE).resourceCost;
        // Every other move that costs meter.
        java.util.List<Slot> spends = new java.util.ArrayList<>();
        // Collects every slot except the ultimate whose move costs meter; starting any of them
        // while pinned fails the test.
        for (Slot sl : Slot.VALUES)
            if (sl != Slot.ULTIMATE && kit.move(sl) != null && kit.move(sl).resourceCost > 0)
                spends.add(sl);
        int[] from = { 0 }, spent = { 0 }, savingTicks = { 0 }, sampled = { 0 };
        boolean[] pin = { false };
        h.method_36040(() -> {
            NpcPlayer n = s.live;
            if (n == null || !pin[0]) return;
            // Hold the meter 10 short of the ultimate, with the ultimate off cooldown.
            StandRuntime ru = StandManager.get(n);
            if (ru == null) return;
            ru.resource = ultCost - 10f;
            ru.cooldownUntil[Slot.ULTIMATE.ordinal()] = 0;
            // The dummy is healed to 40 each tick so the fight goes on for the whole window.
            if (dummy.method_5805()) dummy.method_6033(40f);
            sampled[0]++;
            // Saving is sampled only while pinned, so sampled counts the pinned ticks.
            if (n.brain.ctx().saving()) savingTicks[0]++;
        });
        h.method_36041().method_36076(65).method_36085(() -> {
            pin[0] = true; from[0] = StandManager.now();
        }).method_36076(120).method_36085(() -> {
            NpcPlayer n = s.live;
            StandRuntime ru = StandManager.get(n);
            // A spend counts if its startedAt is at or after the tick pinning began.
            for (Slot sl : spends) if (ru.startedAt[sl.ordinal()] >= from[0]) spent[0]++;
            boolean savingNow = n.brain.ctx().saving();
            // Pinning stops before the two controls so the hook does not overwrite the values set
            // next.
            pin[0] = false;
            // Controls: an empty meter and a badly hurt NPC must not save.
            ru.resource = 0f;
            boolean savingDry = n.brain.ctx().saving();
            // The meter is put back 10 short and health set to 20% of max, so only the low health
            // can stop saving.
            ru.resource = ultCost - 10f; n.method_6033(n.method_6063() * 0.2f);
            boolean savingHurt = n.brain.ctx().saving();
            report("NPC saving: geb ult " + ultCost + ", saving " + savingTicks[0] + "/" + sampled[0]
                + " ticks, other spends started " + spent[0] + " (" + spends + ") | " + n.brain.stats.summary());
            NpcManager.remove(s);
            h.method_46226(savingNow,
                "with the ultimate ready and the meter 10 short, the NPC should be saving");
            // Saving must hold on at least 80% of pinned ticks, and no other meter move may start.
            h.method_46226(savingTicks[0] >= sampled[0] * 0.8,
                "saving should hold while the meter sits 10 short (" + savingTicks[0] + "/" + sampled[0] + ")");
            h.method_46226(spent[0] == 0,
                "no other meter spend should start while banking (" + spent[0] + ")");
            h.method_46226(!savingHurt, "a badly hurt NPC should not bank");
            h.method_46226(!savingDry, "an empty meter is not within reach of the ultimate");
        }).method_36075();
    }

    /** Hits are credited to the slot that fired them, a buffered press counts once,
        and a follow-up counts as a follow-up rather than a press. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "npc_stats", method_35932 = 300)
    public void npcStatsAttribution(class_4516 h) {
        // Presses by hand through the NPC's runtime and brain context to check how NpcStats
        // credits hits, presses, starts and follow-ups.
        floor(h);
        class_3222 u = player(h, 5.5, 5.5, 0, 0);
        u.method_7336(class_1934.field_9215);
        // Side NONE: the NPC has nobody to fight, this test presses by hand.
        NpcSpec s = NpcManager.create(h.method_35943(), h.method_35978(new class_243(1.5, 1, 1.5)),
            0, "star_platinum", Side.NONE, Skill.EXPERT, false);
        // Counts read before each action, so each check compares with the count before the action
        // rather than with zero.
        int[] base = new int[4]; // jab landed, S1 started, S1 pressed, S2 pressed
        h.method_36041().method_36076(65).method_36085(() -> {
            NpcPlayer n = s.live;
            h.method_46226(n != null && n.brain.target() == null,
                "the NPC should not be fighting the test player");
            StandRuntime ru = StandManager.get(n);
            // Fire one Special 1 shot by hand; its hit belongs to Special 1.
            ru.curSlot = Slot.SPECIAL_1;
            var shot = com.beltania.moves.Shots.projectile(ru, "emperor_round", 1.5f, 4);
            ru.curSlot = null;
            // A jab started after the shot must not take its credit.
            ru.startedAt[Slot.JAB.ordinal()] = StandManager.now();
            base[0] = n.brain.stats.landed[Slot.JAB.ordinal()];
            // The hit goes through the shot (via), which is how the stats tie it to Special 1.
            boolean hit = Combat.hit(Hit.of(n, u, 1.5f).via(shot));
            h.method_46226(hit, "the test hit should land");
        }).method_36076(2).method_36085(() -> {
            NpcStats st = s.live.brain.stats;
            h.method_46226(st.landed[Slot.SPECIAL_1.ordinal()] == 1,
                "the shot's hit should be credited to Special 1 ("
                + st.landed[Slot.SPECIAL_1.ordinal()] + ")");
            h.method_46226(st.landed[Slot.JAB.ordinal()] == base[0],
                "the shot's hit should not be credited to the jab that started later");
            // 1.5 damage was asked; anything within 0.6 of it passes, since the hit may be scaled.
            h.method_46226(Math.abs(st.dealt[Slot.SPECIAL_1.ordinal()] - 1.5f) < 0.6f,
                "Special 1 should be credited about 1.5 damage (" + st.dealt[Slot.SPECIAL_1.ordinal()] + ")");
            // A hit scheduled during the heavy is credited to the heavy even after the move ends.
            StandRuntime ru = StandManager.get(s.live);
            ru.curSlot = Slot.HEAVY;
            // The callback is scheduled while curSlot is HEAVY and runs 3 ticks later, after
            // curSlot has gone back to null.
            ru.schedule(3, () -> Combat.hit(Hit.of(s.live, u, 1f)));
            ru.curSlot = null;
        }).method_36076(15).method_36085(() -> {
            NpcStats st = s.live.brain.stats;
            h.method_46226(st.landed[Slot.HEAVY.ordinal()] == 1,
                "the scheduled hit should be credited to the heavy ("
                + st.landed[Slot.HEAVY.ordinal()] + ")");
            // A press during a recovery is buffered and starts once it ends.
            StandRuntime ru = StandManager.get(s.live);
            java.util.Arrays.fill(ru.cooldownUntil, 0);
            ru.stamina = ru.maxStamina();
            // A 5-tick recovery makes the tap wait in the buffer; after the 14-tick wait it must
            // count as one press and one start.
            ru.recoveryUntil = StandManager.now() + 5;
            base[1] = st.started[Slot.SPECIAL_1.ordinal()];
            base[2] = st.pressed[Slot.SPECIAL_1.ordinal()];
            s.live.brain.ctx().tap(Slot.SPECIAL_1);
        }).method_36076(14).method_36085(() -> {
            NpcStats st = s.live.brain.stats;
            h.method_46226(st.pressed[Slot.SPECIAL_1.ordinal()] == base[2] + 1,
                "the buffered press should count once as a press");
            h.method_46226(st.started[Slot.SPECIAL_1.ordinal()] == base[1] + 1,
                "a press buffered behind a recovery should count as started");
            // A follow-up on Special 2, with Special 2 itself on cooldown.
            StandRuntime ru = StandManager.get(s.live);
            // Special 2's own cooldown is pushed 1000 ticks out, so the follow-up can only go
            // through the follow-up window opened one tick later.
            ru.cooldownUntil[Slot.SPECIAL_2.ordinal()] = StandManager.now() + 1000;
            base[3] = st.pressed[Slot.SPECIAL_2.ordinal()];
            s.live.brain.ctx().followUp(Slot.SPECIAL_2);
        }).method_36076(1).method_36085(() -> {
            // Open Special 2's follow-up window.
            StandRuntime ru = StandManager.get(s.live);
            ru.followUpAt[Slot.SPECIAL_2.ordinal()] = StandManager.now();
        }).method_36076(3).method_36085(() -> {
            NpcStats st = s.live.brain.stats;
            report("NPC stats: " + st.summary());
            NpcManager.remove(s);
            // The follow-up counter must read 1 and Special 2's press count must be unchanged.
            h.method_46226(st.followups[Slot.SPECIAL_2.ordinal()] == 1,
                "the follow-up press should be counted as a follow-up");
            h.method_46226(st.pressed[Slot.SPECIAL_2.ordinal()] == base[3],
                "a follow-up press should not count as a press");
        }).method_36075();
    }

    // ----- jab-only time to kill a 20 HP dummy -----

    private void jabTimeToKill(class_4516 h, String kit) {
        // Times how many ticks a held jab needs to kill a 20 HP dummy 2.5 blocks ahead, giving up
        // after 280 ticks.
        floor(h);
        class_3222 p = player(h, 1.5, 1.5, 0, 10);
        class_243 spot = h.method_35978(new class_243(1.5, 1, 4.0));
        class_1309[] d = new class_1309[1];
        long[] start = new long[1];
        h.method_36041().method_36085(() -> {
            class_1576 husk = dummy(h, 1.5, 4.0);
            // The dummy's max health is set to 20 and then its health to 20, so every kit is timed
            // against the same 20 HP.
            husk.method_5996(class_5134.field_23716).method_6192(20.0);
            husk.method_6033(20);
            d[0] = husk;
            give(p, kit);
        }).method_36077(8, () -> {
            // Time is counted from the jab press, not from the start of the test.
            start[0] = h.method_36045();
            key(p, Key.JAB, true);
        }).method_36079(() -> {
            // Keep jabbing with full stamina and hold the dummy in place until it dies or time runs out.
            StandRuntime r = StandManager.get(p);
            // Stamina is topped up each tick so the time measures jab damage, not stamina.
            if (r != null) r.stamina = r.maxStamina();
            // The dummy is moved back to its spot each tick so knockback can't carry it out of jab
            // range.
            if (d[0].method_5805()) d[0].method_24203(spot.field_1352, spot.field_1351, spot.field_1350);
            // Throwing makes the sequence check this again; it stops throwing once the dummy dies
            // or 280 ticks have passed since the press.
            if (d[0].method_5805() && h.method_36045() - start[0] < 280) throw new class_4512("still alive");
        }).method_36085(() -> {
            key(p, Key.JAB, false);
            long ticks = h.method_36045() - start[0];
            // A dummy still alive is reported as ">280"; nothing is asserted, so this test only
            // records a time.
            report(String.format("TTK %s jabOnly20hp=%s ticks", kit, d[0].method_5805() ? ">280" : String.valueOf(ticks)));
        }).method_36075();
    }
}
