package com.beltania.test;

import com.beltania.battle.Arena;
import com.beltania.battle.BattleConfig;
import com.beltania.battle.BattleWatchdog;
import com.beltania.battle.FightResult;
import com.beltania.battle.Report;
import com.beltania.battle.Tournament;
import com.beltania.combat.Combat;
import com.beltania.combat.Status;
import com.beltania.moves.ActionData;
import com.beltania.moves.Hitbox;
import com.beltania.net.Tags;
import com.beltania.npc.NpcManager;
import com.beltania.npc.NpcPlayer;
import com.beltania.npc.NpcSpec;
import com.beltania.npc.Side;
import com.beltania.npc.Skill;
import com.beltania.stand.Kits;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_1576;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4512;
import net.minecraft.class_4516;
import net.minecraft.class_5574;
import net.minecraft.class_6302;

public class BattleTests implements FabricGameTest {

    /**
     * One shared exception is thrown every tick while the tournament runs, so no new message
     * string is built each tick.
     */
    private static final class_4512 RUNNING = new class_4512("battle tournament still running");

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "battle_tournament", method_35932 = 2147483647)
    public void tournament(class_4516 h) {
        if (System.getProperty("beltania.battle") == null) {
            h.method_36036();
            return;
        }
        // The tournament arena sits 2000 blocks off the test origin on both axes, away from the
        // other tests and from the self-test arena at 1000.
        Tournament t = Tournament.forRun(h.method_35943(),
                h.method_36052(class_2338.field_10980).method_10069(2000, 0, 2000));
        // Throwing RUNNING makes the test framework call this again on the next tick, so each call
        // advances the tournament by one step until done() holds; the time limit is the largest
        // int, so only done() ends it.
        h.method_36041().method_36079(() -> {
            t.tick();
            if (!t.done()) throw RUNNING;
        }).method_36075();
    }

    /** Two fights at the same time: checks that they really run at once,
     *  that no NPC targets someone from the other fight, that the results
     *  are written and that nothing is left behind in the world. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "battle_selftest", method_35932 = 1700)
    public void selfTest(class_4516 h) {
        Path dir;
        try {
            dir = Files.createTempDirectory("beltania-battle");
        } catch (IOException e) {
            throw new class_4512("no temp folder: " + e);
        }
        List<String[]> matches = List.of(
                new String[]{"star_platinum", "magicians_red"},
                new String[]{"hierophant_green", "king_crimson"});
        // The self-test arena sits 1000 blocks off the test origin; the two matches and the limits
        // 20 and 200 are passed straight to the tournament, and results go to the temporary
        // folder.
        Tournament t = Tournament.forSelfTest(h.method_35943(),
                h.method_36052(class_2338.field_10980).method_10069(1000, 0, 1000), dir, matches, 20, 200);
        // Kept in an array so the lambda below can update it; it records the most fights seen
        // running on any single tick.
        int[] maxRunning = {0};
        h.method_36041().method_36079(() -> {
            t.tick();
            // running() is sampled after every tick, so a fight that starts and ends within one
            // tick still counts toward the maximum.
            maxRunning[0] = Math.max(maxRunning[0], t.running());
            if (!t.done()) throw new class_4512("battle tournament still running: " + t.status());
        }).method_36085(() -> {
            List<String> lines;
            String summary;
            try {
                lines = Files.readAllLines(dir.resolve("fights.jsonl"), StandardCharsets.UTF_8);
                summary = Files.readString(dir.resolve("summary.txt"), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new class_4512("results not written: " + e);
            }
            StandGameTests.report("BATTLE selftest fights=" + t.fightsDone + " mostAtOnce=" + maxRunning[0]
                    + " crossTargets=" + t.crossTargets);
            for (String l : lines) StandGameTests.report("BATTLE " + l);

            // Two fights started and both seen running on the same tick is what proves they ran
            // side by side rather than one after the other.
            h.method_46226(t.fightsStarted == 2 && maxRunning[0] == 2,
                    "both fights should run at once (started " + t.fightsStarted
                            + ", most at once " + maxRunning[0] + ")");
            // fights.jsonl holds one line per finished fight, so two matches must give exactly two
            // lines.
            h.method_46226(lines.size() == 2, "fights.jsonl should have 2 lines, has " + lines.size());
            for (String l : lines) {
                h.method_46226(!l.contains("\"winner\":\"aborted\""), "a self-test fight was aborted: " + l);
            }
            h.method_46226(t.crossTargets == 0,
                    "NPCs targeted someone from the other fight (" + t.crossTargets + " times)");
            // A kit that never had a target for a single tick would mean its NPC never engaged its
            // opponent.
            for (Report.KitAgg k : t.report.kits.values()) {
                h.method_46226(k.ticksWithTarget > 0,
                        k.id + " never had a target: it did not engage its opponent");
            }
            h.method_46226(summary.startsWith("STAND ARENA NPC BATTLES")
                            && summary.contains("== KITS BY 1V1 WIN% =="),
                    "summary.txt incomplete");
            // Checked after the tournament reports done, so any NPC or entity still present was
            // not cleaned up by the fights.
            h.method_46226(Tournament.leftoverNpcs(h.method_35943().method_8503()) == 0,
                    "battle NPCs left in the world");
            int left = 0;
            for (Arena a : t.arenas) left += a.leftovers();
            h.method_46226(left == 0, left + " entities left around the arenas");

            // Remove the temporary results folder.
            try (Stream<Path> files = Files.list(dir)) {
                // Files.list is not recursive, so this only works while the results folder has no
                // subfolders; a leftover subfolder makes the folder delete fail, and that failure
                // is ignored.
                for (Path p : files.toList()) Files.deleteIfExists(p);
                Files.deleteIfExists(dir);
            } catch (IOException ignored) {
            }
        }).method_36075();
    }

    /** Builds a summary from made-up fights with known problems and checks
     *  that each one is flagged and the text stays under 250 lines. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "battle_summary", method_35932 = 100)
    public void summaryFromFakeData(class_4516 h) {
        // Kits that have an ultimate, a heavy and a signature move.
        List<StandKit> withUlt = new ArrayList<>();
        // Only kits with an ultimate, a heavy and a signature move can take part, because fake()
        // fills exactly those slots.
        for (StandKit k : Kits.all()) {
            if (k.move(Slot.ULTIMATE) != null && k.move(Slot.HEAVY) != null
                    && k.move(Slot.SIGNATURE) != null) withUlt.add(k);
        }
        // Sorting by id makes the choice of strong, weak and staller the same on every run.
        withUlt.sort(Comparator.comparing(k -> k.id));
        h.method_46226(withUlt.size() >= 3, "need 3 kits for the fake data");
        String strong = withUlt.get(0).id;
        String weak = withUlt.get(1).id;
        String staller = withUlt.get(2).id;

        Report r = fakeReport(strong, weak, staller);
        // Both builds get the same RunInfo so the text and the JSON come from the same run data.
        String txt = r.text(new Report.RunInfo("2026-10-12 22:00:00", "running",
                1.5, 12, 12, 70.0, 14.0, "fake", 3));
        String json = r.json(new Report.RunInfo("2026-10-12 22:00:00", "running",
                1.5, 12, 12, 70.0, 14.0, "fake", 3));
        StandGameTests.report("BATTLE summary from fake data:\n" + txt);

        h.method_46226(lineWith(txt, "OVERPOWERED (1)") && txt.contains("  " + strong + " "),
                "the dominant kit is not flagged OVERPOWERED");
        h.method_46226(lineWith(txt, "UNDERPOWERED (") && txt.contains("  " + weak + " "),
                "the losing kit is not flagged UNDERPOWERED");
        h.method_46226(txt.contains(weak + " signature: pressed")
                        && txt.contains("LIKELY NPC"),
                "presses that never start are not flagged as NPC fishing");
        h.method_46226(txt.contains(strong + " heavy: pressed")
                        && txt.contains("LIKELY KIT"),
                "starts that never land are not flagged as kit fishing");
        h.method_46226(lineWith(txt, "ULTIMATE NEVER FIRED") && txt.contains("  " + weak + " ("),
                "an ultimate never fired is not flagged");
        h.method_46226(txt.contains("NEVER USED") && txt.contains(weak + ": "),
                "never-used slots are not listed");
        h.method_46226(txt.contains("HIGH DRAW RATE") && txt.contains(staller + " draws"),
                "the stalling kit is not flagged");
        h.method_46226(txt.contains("ERRORS") && txt.contains("boom at"),
                "the kit error is not shown with its first stack line");
        h.method_46226(txt.contains(strong + " > " + weak), "the lopsided matchup is not listed");
        // The summary must stay under 250 lines even with every kind of problem flagged.
        h.method_46226(txt.split("\n").length < 250, "summary longer than 250 lines");
        h.method_46226(json.contains("\"winRate\"") && json.contains("\"matchups\""),
                "summary.json incomplete");
        // The confidence interval is the textbook one for 50 out of 100.
        double[] ci = Report.wilson(0.5, 100);
        h.method_46226(Math.abs(ci[0] - 0.404) < 0.002 && Math.abs(ci[1] - 0.596) < 0.002,
                "Wilson interval wrong: " + ci[0] + "-" + ci[1]);

        // One fight result must be a single JSON object.
        FightResult one = fake(1, strong, weak, 0);
        // A fight line must start with its id field and be one JSON object, because fights.jsonl
        // keeps one fight per line.
        h.method_46226(one.json().startsWith("{\"id\":1,") && one.json().endsWith("}"),
                "fight line is not one JSON object: " + one.json());
        h.method_36036();
    }

    /** Fight lines read back from their text form must rebuild exactly the
     *  same summary as the fights themselves.
     *
     *  Also checks reading the quarantine file, finding which kit a freeze
     *  happened in, and refusing line-of-sight checks over huge distances. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "battle_resume", method_35932 = 100)
    public void resumeAfterFreeze(class_4516 h) {
        List<StandKit> withUlt = new ArrayList<>();
        for (StandKit k : Kits.all()) {
            if (k.move(Slot.ULTIMATE) != null && k.move(Slot.HEAVY) != null
                    && k.move(Slot.SIGNATURE) != null) withUlt.add(k);
        }
        withUlt.sort(Comparator.comparing(k -> k.id));
        String strong = withUlt.get(0).id;
        String weak = withUlt.get(1).id;
        String staller = withUlt.get(2).id;

        Report before = fakeReport(strong, weak, staller);
        Report after = new Report();
        Report again = fakeReport(strong, weak, staller);

        // Send the fights through the fight line format and back.
        int id = 1;
        List<FightResult> fights = new ArrayList<>();
        // These loops build the same fights fakeReport builds, so a report made from the parsed
        // lines can be compared with it.
        for (int i = 0; i < 30; i++) fights.add(fake(id++, strong, weak, i < 28 ? 0 : -1));
        for (int i = 0; i < 12; i++) fights.add(fake(id++, staller, strong, i < 7 ? -1 : 1));
        FightResult err = fake(id, weak, staller, -2);
        err.end = "kit error: " + weak;
        err.fighters.get(0).moveErrors = 1;
        err.fighters.get(0).error = "move x: java.lang.IllegalStateException: boom at "
                + "com.beltania.kits.Fake.start(Fake.java:12)";
        fights.add(err);
        for (FightResult f : fights) {
            // Each fight is written to its line form and parsed back; the round trip must give
            // back the same line.
            FightResult back = FightResult.parse(f.json());
            h.method_46226(back != null, "fight line could not be read back: " + f.json());
            h.method_46226(back.json().equals(f.json()),
                    "fight line changed on the way back:\n" + f.json() + "\n" + back.json());
            after.add(back);
        }

        // The read-back fights and a second build must give the same text.
        Report.RunInfo info = new Report.RunInfo("2026-10-12 22:00:00", "running",
                1.5, 12, 12, 70.0, 14.0, "fake", 3);
        // Both the parsed report and a second fresh build must equal the first, which shows
        // reading back loses nothing and building the report gives the same result every time.
        h.method_46226(after.text(info).equals(before.text(info))
                        && again.text(info).equals(before.text(info)),
                "summary differs after reading the fights back");
        // parse returns null for a line that is not JSON instead of throwing.
        h.method_46226(FightResult.parse("not json") == null, "a broken line should be skipped, not throw");

        // The freeze is blamed on the first kit found on the stack from the top.
        String kitClass = Kits.get(weak).getClass().getName();
        // The stack is read from the top: library and combat frames are passed over, and the first
        // frame of a known kit class decides; a nested class such as $State counts as its outer
        // kit.
        StackTraceElement[] stack = {
                new StackTraceElement("java.util.ArrayList", "add", "ArrayList.java", 1),
                new StackTraceElement("com.beltania.combat.Hitbox", "sphere", "Hitbox.java", 2),
                new StackTraceElement(kitClass + "$State", "tick", "X.java", 3),
                new StackTraceElement(Kits.get(strong).getClass().getName(), "tick", "Y.java", 4),
        };
        String blamed = BattleWatchdog.blame(stack, Set.of(weak, strong));
        h.method_46226(weak.equals(blamed), "froze in " + weak + " but blamed " + blamed);
        // With no kit class on the stack and no kits known, blame returns null.
        h.method_46226(BattleWatchdog.blame(new StackTraceElement[]{stack[0], stack[1]}, Set.of()) == null,
                "blamed a kit with no kit on the stack");

        // A line-of-sight check between two points far apart is refused at
        // once, within 0.05 seconds.
        class_243 here = h.method_35978(new class_243(1, 2, 1));
        long t0 = System.nanoTime();
        // The two points are about 7071 blocks apart; los must return false for a gap like that
        // and must take less than 50 ms.
        boolean seen = Hitbox.los(h.method_35943(), here, here.method_1031(5000, 0, 5000), null);
        h.method_46226(!seen && System.nanoTime() - t0 < 50_000_000,
                "a 7000-block sight check should be refused at once");

        // Reading the quarantine file back.
        try {
            Path dir = Files.createTempDirectory("sa-quarantine");
            // Only the first line names a kit directly; lines starting with "seen " name more
            // kits. The repeated strong line and the expected set {weak, strong} show staller's
            // line is not read in, and the duplicate does not matter.
            Files.writeString(dir.resolve("quarantine.txt"),
                    weak + "\nseen " + strong + "\nseen " + staller + "\nseen " + strong + "\n",
                    StandardCharsets.UTF_8);
            Set<String> q = BattleWatchdog.quarantined(dir);
            h.method_46226(q.equals(Set.of(weak, strong)), "quarantine read wrong: " + q);

            Report rq = new Report();
            rq.hung.add(weak);
            h.method_46226(rq.text(info).contains("SERVER FROZE IN THIS KIT (1)")
                            && rq.text(info).contains(weak + " (left out"),
                    "frozen kit not shown in the summary");
        } catch (IOException e) {
            throw new class_4512("temp files: " + e);
        }
        h.method_36036();
    }

    /** A removed NPC must be released and collected like any other entity. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "battle_npc_released", method_35932 = 400)
    public void npcsAreReleased(class_4516 h) {
        class_3218 sl = h.method_35943();
        class_243 at = h.method_35978(new class_243(1.5, 2, 1.5));
        String kitA = "star_platinum", kitB = "the_world";
        NpcSpec a = NpcManager.create(sl, at, 0, kitA, Side.YELLOW, Skill.EXPERT, false);
        NpcSpec b = NpcManager.create(sl, at.method_1031(3, 0, 0), 0, kitB, Side.PURPLE, Skill.EXPERT, false);
        h.method_46226(a != null && b != null && a.live != null && b.live != null, "NPCs did not spawn");
        // Point each one at the other, like a real fight does.
        ActionData.reset(StandManager.get(a.live)).target = b.live;
        ActionData.reset(StandManager.get(b.live)).target = a.live;
        // Weak references let the test see if the NPC objects get collected after they are
        // removed.
        WeakReference<Object> wa = new WeakReference<>(a.live);
        WeakReference<Object> wb = new WeakReference<>(b.live);

        h.method_36003(20, () -> {
            // The damage amount of 1000 is meant to kill b before both NPCs are removed at tick
            // 40.
            if (b.live != null) b.live.method_5643(sl.method_48963().method_51847(), 1000);
        });
        h.method_36003(40, () -> { NpcManager.remove(a); NpcManager.remove(b); });
        int[] tries = {0};
        h.method_36040(() -> {
            // Nothing is checked before tick 60, which leaves time after the removal at tick 40.
            if (h.method_36045() < 60) return;
            // Drop the tick list's leftover references before collecting.
            dropTickListScratch(sl);
            System.gc();
            if (wa.get() == null && wb.get() == null) { h.method_36036(); return; }
            // System.gc() gives no guarantee, so the collection check is retried up to 200 times
            // before the test fails.
            if (++tries[0] <= 200) return;
            Object held = wa.get() != null ? wa.get() : wb.get();
            Map<String, Object> roots = new LinkedHashMap<>();
            roots.put("server", sl.method_8503());
            // LeakTrace looks for a path from the server to the object still held, so the failure
            // message shows what kept it alive; 6,000,000 and 60,000 are passed as its limits.
            String path = LeakTrace.find(held, roots, 6_000_000, 60_000);
            System.out.println("LEAK npc held by: " + path);
            h.method_35995("removed NPCs are still held in memory (leak): " + path);
        });
    }

    /** Crowd control only counts for the running move when it lands on
     *  someone else, not on the user, and not when no move is running. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "battle_effect_credit", method_35932 = 40)
    public void effectsAreCreditedToTheMove(class_4516 h) {
        StandGameTests.floor(h);
        class_3222 player = StandGameTests.player(h, 1.5, 1.5, 0, 0);
        class_1576 dummy = StandGameTests.dummy(h, 1.5, 4.5);
        StandRuntime rt = StandGameTests.give(player, "star_platinum");
        h.method_36003(2, () -> {
            int now = StandManager.now();
            // A root on yourself is not a hit, a root on the dummy is.
            StandRuntime.running = rt;
            rt.curSlot = Slot.SPECIAL_1;
            try {
                Status.of(player).root(now, 5);
                // A root on the user itself must not update the slot's time.
                h.method_46226(rt.slotEffectAt[Slot.SPECIAL_1.ordinal()] < now,
                        "rooting yourself counted as doing something to a foe");
                Status.of(dummy).root(now, 5);
                h.method_46226(rt.slotEffectAt[Slot.SPECIAL_1.ordinal()] == now,
                        "a root on the dummy was not credited to the move");
                // A tag on a foe is a hit too.
                rt.curSlot = Slot.HEAVY;
                Tags.show(dummy, "test_tag", "TAGGED", 0xFFFFFF, 5);
                h.method_46226(rt.slotEffectAt[Slot.HEAVY.ordinal()] == now,
                        "a tag on the dummy was not credited to the move");
            } finally {
                rt.curSlot = null;
                StandRuntime.running = null;
            }
            // Outside of a move, stun should not be credited.
            Status.of(dummy).stun(now, 5);
            // With no move running, the stun must not stamp the JAB slot with the current tick.
            h.method_46226(rt.slotEffectAt[Slot.JAB.ordinal()] < 0
                            || rt.slotEffectAt[Slot.JAB.ordinal()] != now,
                    "a stun with no move running was credited");
            h.method_36036();
        });
    }

    /** The focus settings are read from the config file. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "battle_focus_config", method_35932 = 20)
    public void focusConfigReads(class_4516 h) {
        try {
            Path tmp = Files.createTempDirectory("focuscfg");
            Path f = tmp.resolve("config.txt");
            Files.writeString(f, "focus=sun\nfocusVs=star_platinum,the_world\n");
            BattleConfig c = BattleConfig.load(f);
            // traceFights is not in the file, so it must keep its default of 30.
            h.method_46226(c.focus.equals(List.of("sun"))
                            && c.focusVs.size() == 2 && c.traceFights == 30,
                    "focus settings not read: " + c.oneLine());
        } catch (IOException e) {
            throw new class_4512("temp files: " + e);
        }
        h.method_36036();
    }

    /** Clears the passive map of the level's entity tick list when it is
     *  separate from the active one and no iteration is in progress, so it
     *  no longer holds removed entities. Does nothing if the fields are not
     *  found. */
    static void dropTickListScratch(class_3218 sl) {
        try {
            for (Field f0 : class_3218.class.getDeclaredFields()) {
                if (f0.getType() != class_5574.class) continue;
                f0.setAccessible(true);
                Object list = f0.get(sl);
                Field active = null, passive = null, iterated = null;
                for (Field f1 : list.getClass().getDeclaredFields()) {
                    f1.setAccessible(true);
                    if (f1.getName().equals("active")) active = f1;
                    else if (f1.getName().equals("passive")) passive = f1;
                    else if (f1.getName().equals("iterated")) iterated = f1;
                }
                // return, not continue: if one tick list lacks either map, no other field is
                // tried.
                if (passive == null || active == null) return;
                Object p = passive.get(list);
                // Only when passive is its own map and nothing is iterating it.
                if (p != active.get(list) && (iterated == null || iterated.get(list) == null)
                        && p instanceof Map<?, ?> m) {
                    m.clear();
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /** Power falls off with range: full within 6 blocks, 0.65 from 20 on. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "combat_range_power", method_35932 = 20)
    public void rangeAgainstPower(class_4516 h) {
        float at3 = Combat.rangeFactor(3), at6 = Combat.rangeFactor(6);
        float at13 = Combat.rangeFactor(13), at20 = Combat.rangeFactor(20);
        float far = Combat.rangeFactor(60);
        h.method_46226(at3 == 1f && at6 == 1f, "no reduction within 6 blocks");
        // 13 lies halfway between 6 and 20, so a straight line from 1.0 to 0.65 gives 0.825.
        h.method_46226(Math.abs(at13 - 0.825f) < 0.01f, "13 blocks should give about 0.825, got " + at13);
        h.method_46226(Math.abs(at20 - 0.65f) < 0.001f && Math.abs(far - 0.65f) < 0.001f,
                "20+ blocks should give 0.65");
        h.method_36036();
    }

    // Helpers
    // -------

    /** True if any line of the text starts with the given prefix. */
    private static boolean lineWith(String txt, String start) {
        for (String l : txt.split("\n")) {
            if (l.startsWith(start)) return true;
        }
        return false;
    }

    /** The fake data the two checks above feed to Report. Every kit and
     *  matchup problem is built here once, so both checks use the same data. */
    static Report fakeReport(String strong, String weak, String staller) {
        Report r = new Report();
        int id = 1;
        // Strong beats weak in 28 of 30 fights, the other two are draws.
        for (int i = 0; i < 30; i++) r.add(fake(id++, strong, weak, i < 28 ? 0 : -1));
        // Staller draws 7 of 12 against strong, strong wins the rest.
        for (int i = 0; i < 12; i++) r.add(fake(id++, staller, strong, i < 7 ? -1 : 1));
        // One fight ends in a kit error.
        FightResult err = fake(id, weak, staller, -2);
        err.end = "kit error: " + weak;
        err.fighters.get(0).moveErrors = 1;
        err.fighters.get(0).error = "move x: java.lang.IllegalStateException: boom at "
                + "com.beltania.kits.Fake.start(Fake.java:12)";
        r.add(err);
        return r;
    }

    /** A finished fight full of the kinds of wasted input the summary should
     *  flag. */
    static FightResult fake(int id, String a, String b, int winner) {
        FightResult r = new FightResult();
        r.id = id;
        r.time = "2026-10-12 22:00:00";
        r.winner = winner;
        // A draw (-1) ends on time after 1800 ticks; a win ends by KO after 600 ticks. -2 also
        // gets "ko", and callers set end themselves.
        r.end = winner == -1 ? "time" : "ko";
        r.ticks = winner == -1 ? 1800 : 600;

        FightResult.Fighter fa = new FightResult.Fighter(a, 0);
        FightResult.Fighter fb = new FightResult.Fighter(b, 1);

        int jab = Slot.JAB.ordinal(), heavy = Slot.HEAVY.ordinal();
        int sig = Slot.SIGNATURE.ordinal(), ult = Slot.ULTIMATE.ordinal();
        fa.pressed[jab] = 20; fa.started[jab] = 18; fa.landed[jab] = 12;
        // Four starts with no landed hits make the heavy look like it misses by design.
        fa.pressed[heavy] = 4; fa.started[heavy] = 4;        // kit fishing: never lands
        fa.pressed[ult] = 1; fa.started[ult] = 1;            // ultimate went off once
        fb.pressed[jab] = 15; fb.started[jab] = 12; fb.landed[jab] = 3;
        // Six presses with only one start make it look like the NPC presses at the wrong time.
        fb.pressed[sig] = 6; fb.started[sig] = 1;            // NPC fishing: 5 of 6 never start
        fb.pressed[ult] = 2;                                 // never started
        for (FightResult.Fighter f : List.of(fa, fb)) {
            f.ticksWithTarget = 500; f.ticksInRange = 300;
        }
        if (winner == 0) {
            fb.alive = false; fb.hp = 0; fa.hp = 0.6f; fa.dealt = 20; fb.dealt = 8;
        } else if (winner == 1) {
            fa.alive = false; fa.hp = 0; fb.hp = 0.5f; fb.dealt = 20;
        }
        // Damage taken mirrors the other side's damage dealt, so the two always add up the same.
        fa.taken = fb.dealt; fb.taken = fa.dealt;
        r.fighters.add(fa);
        r.fighters.add(fb);
        return r;
    }

    /** No leave message while the NPC will come back; one when Respawn is
     *  off or the NPC is removed. */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "npc_leave_message", method_35932 = 100)
    public void npcLeaveIsQuietWhileItComesBack(class_4516 h) {
        NpcSpec s = NpcManager.create(h.method_35943(),
                h.method_35978(new class_243(3.5, 1, 3.5)), 0, "star_platinum", Side.ENEMY, Skill.NORMAL, false);
        h.method_46226(s != null && s.live != null, "no NPC was made");
        h.method_36003(5, () -> {
            NpcPlayer p = s.live;
            // The NPC comes back: no leave message.
            boolean quiet = !NpcManager.announceLeave(p);
            // Respawn off: a leave is a real leave.
            NpcManager.update(s, null, null, null, false);
            boolean loudWhenStaying = NpcManager.announceLeave(p);
            // Respawn is turned back on, so the last check covers removal alone.
            NpcManager.update(s, null, null, null, true);
            // Removed for good.
            NpcManager.remove(s);
            boolean removed = NpcManager.announceLeave(p);
            h.method_46226(quiet && loudWhenStaying && removed,
                    "leave announced: comes back " + !quiet + ", Respawn off " + loudWhenStaying
                            + ", removed " + removed + " (expected false, true, true)");
            h.method_36036();
        });
    }
}
