/*
 * Runs a kit-versus-kit battle tournament driven entirely by tick(). The first tick calls start(),
 * which prepares the results folder (resuming or archiving an earlier run), builds the roster,
 * installs the error hooks and, for launched runs, the watchdog and quieter logging. After that,
 * each tick advances running fights, records finished ones to fights.jsonl and the Report, refills
 * idle arenas through nextMatch(), checks stop conditions every 20 ticks and adjusts how many
 * fights run at once. Once stop() sets a reason, no new fights start; when the last one ends,
 * finish() restores the hooks, cleans the arenas and, for launched runs, halts the JVM. The static
 * current field is how fight code and the error hooks reach the running instance.
 */
package com.beltania.battle;

import com.beltania.BeltaNia;
import com.beltania.entity.Owned;
import com.beltania.npc.NpcManager;
import com.beltania.npc.NpcPlayer;
import com.beltania.npc.NpcSpec;
import com.beltania.stand.Kits;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;
import com.beltania.test.LeakTrace;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_8046;
import net.minecraft.server.MinecraftServer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * The tournament: which kits fight next, keeping arenas busy, deadlines, and the results
 * file.
 */
public final class Tournament {

    /** System property naming the results folder of a launched run. */
    public static final String PROP = "beltania.battle";
    /** System property naming the folder watched for battles.stop. */
    public static final String REQUESTS_PROP = "beltania.requests";

    /**
     * TIME is readable text used in logs, fight start stamps and startedText; STAMP has no spaces
     * or colons, so archivePrevious can use it in a folder name.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /**
     * Passed to arenaCentre as the distance between neighbouring arena centres; sweepStrays also
     * treats half of it as an arena's reach and eight times it as the extent of the grid.
     */
    public static final int SPACING = 320;   // arena grid spacing for launched runs

    /** The tournament the server is running, if any. Fight code reaches it through here. */
    public static Tournament current;

    public final BattleConfig cfg;
    /**
     * Holds fights.jsonl, summary.txt/json, memory.txt, trace.txt and run-state.txt, and is read
     * for resume.next and the quarantine registry.
     */
    public final Path dir;
    /** Folder watched for battles.stop. Null for self-tests. */
    private final Path requests;
    private final boolean selfTest;
    private final MinecraftServer server;
    private final class_3218 level;
    private final class_2338 origin;
    private final int spacing;
    /**
     * Unseeded, so round order, side swaps and team picks differ from run to run.
     */
    private final Random rng = new Random();

    /**
     * This class only ever appends to this list, in fillArenas, so it keeps its largest size even
     * after adapt lowers concurrency; arena ids are list index plus one.
     */
    public final List<Arena> arenas = new ArrayList<>();
    /**
     * Each entry is one {kitA, kitB} pair of the current shuffled round; newRound refills it when
     * nextMatch finds it empty.
     */
    private final Deque<String[]> queue = new ArrayDeque<>();
    /** The kits in play: all kits minus include/exclude and frozen ones. */
    private final List<String> roster = new ArrayList<>();
    /**
     * Non-null only for self-tests; nextMatch removes pairs from the front, and an empty list
     * together with fightsStarted > 0 makes checkStop end the self-test.
     */
    private final List<String[]> fixedPairs;     // self-test mode
    public final Report report = new Report();
    /**
     * Opened in append mode by start(); stays null if opening failed, in which case record still
     * updates the report but writes no line.
     */
    private BufferedWriter out;
    /**
     * Ids increase by one per fight, counting fights whose setup failed; resume() moves this past
     * the highest id already in fights.jsonl.
     */
    private int nextId = 1;
    /**
     * Counts setup failures as well, so maxFights limits attempts, not completed fights.
     */
    public int fightsStarted;
    public int fightsDone;
    public int crossTargets;
    /**
     * Records since the last summary; record() writes a summary and resets this once it reaches
     * cfg.summaryEvery.
     */
    private int sinceSummary;
    /**
     * Throwables escaping tick(): only the first 10 are logged with a stack trace, and the 501st
     * stops the tournament.
     */
    private int engineErrors;
    private int entityErrorsLogged;
    private int lastAdaptTick;
    /**
     * Consecutive 2000-tick heap reads above 92%, reset to zero by any lower read.
     */
    private int slowStreak;
    /**
     * The target number of simultaneous fights; adapt lowers it no further than 2 and raises it no
     * further than maxConcurrency.
     */
    private int concurrency;
    private final int maxConcurrency;
    private final long startNanos = System.nanoTime();
    /** Fixed at the first launch of this battle folder; carried across restarts by the resume marker. */
    private String startedText = LocalDateTime.now().format(TIME);
    /** Battle time clocked by earlier server processes, added to this one's. */
    private double priorHours;
    /** Times this battle folder already restarted itself; only to label the start log. */
    private int restarts;
    /** Ask for a self-restart once the current fights drain (set when memory runs low). */
    private boolean restartAfter;
    /**
     * Counts ticks of this server process only; it starts at zero again after a self-restart,
     * while hours() carries the earlier time.
     */
    private long ticks;
    /**
     * Set once by stop(); while null, fillArenas keeps starting fights, and once set, tick() waits
     * for running() to reach zero and then calls finish().
     */
    private String stopReason;
    private boolean finished;
    /**
     * start() runs lazily on the first tick rather than in the constructor.
     */
    private boolean started;

    /**
     * The hooks in place before start(), restored by finish(); during the tournament only this
     * class's handlers run.
     */
    private BiConsumer<StandRuntime, Throwable> prevMoveHook;
    private BiConsumer<NpcPlayer, Throwable> prevBrainHook;
    /** Round-robin cursor over the config.focus kits. */
    private int focusTurn;
    /** Round-robin cursor for config.pairs. */
    private int pairTurn;
    /** Lazily built union of the config.pairs kits, for the trace filter. */
    private List<String> pairKits;
    /** Per-fight tick traces, when focus or pairs are set and traceFights is positive (see Trace). */
    Trace trace;

    /**
     * Both concurrency fields start from cfg.concurrency, so the configured value is also the
     * ceiling adapt may climb back to.
     */
    private Tournament(class_3218 level, class_2338 origin, BattleConfig cfg, Path dir,
                       Path requests, boolean selfTest, List<String[]> fixedPairs, int spacing) {
        this.server = level.method_8503();
        this.level = level;
        this.origin = origin;
        this.cfg = cfg;
        this.dir = dir;
        this.requests = requests;
        this.selfTest = selfTest;
        this.fixedPairs = fixedPairs;
        this.spacing = spacing;
        this.concurrency = cfg.concurrency;
        this.maxConcurrency = cfg.concurrency;
    }

    /** The launched tournament: config and results folder come from system properties. */
    public static Tournament forRun(class_3218 level, class_2338 origin) {
        // Path.of throws NullPointerException if the beltania.battle property is unset, so
        // launched runs must set it.
        Path dir = Path.of(System.getProperty(PROP));
        String req = System.getProperty(REQUESTS_PROP);
        // Without the property, the stop-request folder is "requests" two levels above the results
        // folder, e.g. results in /a/b/c give /a/requests.
        Path requests = req != null ? Path.of(req)
                : dir.toAbsolutePath().getParent().getParent().resolve("requests");
        BattleConfig cfg = BattleConfig.load(dir.resolve("config.txt"));
        return new Tournament(level, origin, cfg, dir, requests, false, null, SPACING);
    }

    /**
     * A self-test: runs exactly the given matchups once, all at the same time, one-on-one,
     * with no stop-request folder. Results land in `dir` only.
     */
    public static Tournament forSelfTest(class_3218 level, class_2338 origin, Path dir,
                                         List<String[]> pairs, int fightSeconds, int spacing) {
        BattleConfig cfg = new BattleConfig();
        // Concurrency equals the number of pairs so every matchup can start on the first fill, and
        // maxFights equals it so each pair runs once.
        cfg.concurrency = pairs.size();
        cfg.fightSeconds = fightSeconds;
        // teamShare 0 rules out 4-against-4 fights, keeping every self-test fight one-on-one.
        cfg.teamShare = 0;
        cfg.maxFights = pairs.size();
        cfg.sprint = false;
        // With fewer than 1000 pairs the periodic summary never triggers, so summaries are written
        // only at start and finish.
        cfg.summaryEvery = 1000;
        // The list is copied because nextMatch removes from it, leaving the caller's list
        // untouched.
        return new Tournament(level, origin, cfg, dir, null, true, new ArrayList<>(pairs), spacing);
    }

    public boolean done() { return finished; }
    /**
     * Scans every arena on each call, so it always reflects arenas filled or emptied earlier in
     * the same tick.
     */
    public int running() { int n = 0; for (Arena a : arenas) if (a.fight != null) n++; return n; }

    // ---------- lifecycle ----------

    private void start() {
        // Set before anything can throw: tick() catches the error, and start() is not retried on
        // the next tick.
        started = true;
        current = this;
        try {
            // resume() runs before archivePrevious: a readable marker keeps the old files in
            // place, and only otherwise are they moved away, before fights.jsonl is reopened.
            Files.createDirectories(dir);
            // A real run resumes its folder after a server restart, or archives it away if
            // it belongs to an older run. Self-tests leave the folder as it is.
            if (!selfTest && !resume()) archivePrevious();
            // Append mode lets a resumed run continue the same fights.jsonl that resume() just
            // read back.
            out = Files.newBufferedWriter(dir.resolve("fights.jsonl"),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) { log("cannot write results to " + dir + ": " + e); }

        // Self-tests never read the quarantine registry.
        Set<String> frozen = selfTest ? Set.of() : BattleWatchdog.quarantined(dir);
        for (String k : frozen) report.hung.add(k);

        for (StandKit k : Kits.all()) {
            // An empty include list means every kit; exclude and frozen entries are removed even
            // when the kit is also included.
            if (!cfg.include.isEmpty() && !cfg.include.contains(k.id)) continue;
            if (cfg.exclude.contains(k.id)) continue;
            if (frozen.contains(k.id)) continue;
            roster.add(k.id);
        }
        // Sorted, so the roster lists kits alphabetically no matter what order Kits.all() returns
        // them in.
        Collections.sort(roster);

        // Clear any spawn points left set for the two sides.
        NpcManager.clearSpawn(Fight.SIDE_A);
        NpcManager.clearSpawn(Fight.SIDE_B);

        prevMoveHook = StandManager.errorHook;
        prevBrainHook = NpcPlayer.brainErrorHook;
        // Installed after the previous hooks are saved; finish() restores them in reverse.
        StandManager.errorHook = this::onMoveError;
        NpcPlayer.brainErrorHook = this::onBrainError;
        // Tracing needs both a focus or pairs setting and a positive traceFights; otherwise trace
        // stays null and every trace call is skipped.
        if ((!cfg.focus.isEmpty() || !cfg.pairs.isEmpty()) && cfg.traceFights > 0) {
            trace = new Trace(this, dir.resolve("trace.txt"), cfg.traceFights);
        }

        BattleGuard.active = !selfTest;
        if (!selfTest) {
            level.field_13957 = true;
            // tick() checks every 200 ticks and issues this call again when method_54670 reports
            // false.
            if (cfg.sprint) server.method_54833().method_54677(Integer.MAX_VALUE);
            BattleWatchdog.start(this, server.method_3777());
            // Quiet the log to WARN, keeping this mod's own logger at INFO.
            try {
                // The order matters: every logger is dropped to WARN first, then the mod's own
                // logger is raised back to INFO; the other way round would silence it too.
                Configurator.setAllLevels("", Level.WARN);
                Configurator.setLevel(BeltaNia.LOGGER.getName(), Level.INFO);
            } catch (Throwable ignored) { /* log4j internals; keep logging verbose rather than die */ }
        }

        // A resumed run shows its restart count, the fights read back from disk and any kits left
        // out after freezes.
        log("battle tournament " + (restarts > 0
                ? "resumed (restart " + restarts + ", " + fightsDone + " fights so far"
                        + (frozen.isEmpty() ? "" : ", left out after freezes: " + String.join(",", frozen)) + ")"
                : "started") + ": " + roster.size() + " kits, " + cfg.oneLine()
                + ", results in " + dir.toAbsolutePath());
        // Writes the first summary and, since the run is not finished, run-state.txt.
        writeSummary();
    }

    private void stop(String reason) {
        // The first reason wins; later calls change nothing. Running fights are not cancelled,
        // only no new ones start.
        if (stopReason != null) return;
        stopReason = reason;
        log("battle tournament stopping (" + reason + "), letting " + running() + " running fight(s) finish");
    }

    private void finish() {
        finished = true;
        // Each arena is despawned, swept and released so nothing is left in the world, even if a
        // fight is still assigned.
        for (Arena a : arenas) {
            if (a.fight != null) { a.fight.despawn(); a.fight = null; }
            a.sweep();
            a.release();
        }
        writeSummary();
        // Closed after the final summary; close errors are ignored because the results are already
        // flushed line by line.
        try { if (out != null) out.close(); } catch (IOException ignored) {}
        StandManager.errorHook = prevMoveHook;
        if (trace != null) trace.close();
        NpcPlayer.brainErrorHook = prevBrainHook;
        BattleGuard.active = false;
        if (!selfTest) BattleWatchdog.stop();
        // run-state.txt stays while a self-restart is pending
        // (writeResume below recreates it for the next server process).
        if (selfTest || restartAfter) {
            // keep (or, on a self-restart, rewrite) the resume marker
        } else {
            try { Files.deleteIfExists(dir.resolve("run-state.txt")); } catch (IOException ignored) {}
        }
        // After a memory-triggered stop, the resume state is rewritten after the deletion branch
        // above, so it survives for the next server process.
        if (restartAfter) writeResume();
        if (!selfTest && server.method_54833().method_54670()) server.method_54833().method_54678(); // leave clean for the next run
        if (current == this) current = null;
        log("battle tournament finished: " + fightsDone + " fights (" + stopReason + ")");
        if (!selfTest) {
            // The results are on disk; end the server process.
            log("ending the battle server now (results are written; the world is thrown away)");
            // Runtime.halt skips shutdown hooks, so the log system is shut down and the console
            // streams flushed first, to keep the last lines.
            try { LogManager.shutdown(); } catch (Throwable ignored) {}
            System.out.flush();
            System.err.flush();
            // Exit code 0 is returned to whatever launched the server process.
            Runtime.getRuntime().halt(0);
        }
    }

    /** Moves the previous run's result files into a run-&lt;timestamp&gt; folder, stamped with the
     *  newest file's modification time; nothing is discarded. Called only for real runs. */
    private void archivePrevious() throws IOException {
        // run-state.txt and resume.next are not in this list, so archiving never moves them.
        String[] parts = {"fights.jsonl", "summary.txt", "summary.json", "hangs.txt",
                "quarantine.txt", "memory.txt", "trace.txt"};
        Path latest = null;
        for (String n : parts) {
            Path p = dir.resolve(n);
            // Keeps the file with the newest modification time; its time names the archive folder.
            if (Files.exists(p) && (latest == null
                    || Files.getLastModifiedTime(p).compareTo(Files.getLastModifiedTime(latest)) > 0)) latest = p;
        }
        // No result files at all means a fresh folder, so no run folder is created.
        if (latest == null) return; // a fresh folder
        LocalDateTime when = LocalDateTime.ofInstant(
                Files.getLastModifiedTime(latest).toInstant(), ZoneId.systemDefault());
        Path to = dir.resolve("run-" + when.format(STAMP));
        Files.createDirectories(to);
        for (String n : parts) {
            Path p = dir.resolve(n);
            // REPLACE_EXISTING lets a move into a run folder that already has that name overwrite
            // the file there.
            if (Files.exists(p)) Files.move(p, to.resolve(n), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ---------- server tick ----------

    public void tick() {
        // Once finished, every later call returns at once.
        if (finished) return;
        try {
            if (!started) start();
            ticks++;
            int now = StandManager.now();

            // Stop conditions are checked once per 20 ticks, so a limit can take effect up to 19
            // ticks after it is crossed.
            if (ticks % 20 == 0) checkStop();

            for (Arena a : arenas) {
                // An arena without a fight is ticked itself, which is how cleaning advances until
                // it is idle again.
                if (a.fight != null) tickFight(a, now);
                else a.tick();
            }

            // finish() returns straight away so none of the later steps run after the tournament
            // is torn down.
            if (stopReason == null) fillArenas();
            else if (running() == 0) { finish(); return; }

            heartbeat();

            if (!selfTest) adapt();
            // Every 200 ticks in launched sprint mode, the sprint is requested again when
            // method_54670 reports it is no longer on.
            if (!selfTest && cfg.sprint && ticks % 200 == 0 && !server.method_54833().method_54670())
                server.method_54833().method_54677(Integer.MAX_VALUE); // restart the sprint if it ended
            if (!selfTest && ticks % 1200 == 0) sweepStrays();
            // Also fed in the catch block below, so the watchdog hears of the tick even when it
            // threw.
            BattleWatchdog.ticked();
        } catch (Throwable t) {
            BattleWatchdog.ticked();
            engineErrors++;
            if (engineErrors <= 10) BeltaNia.LOGGER.error("[battles] engine error", t);
            // A tick that keeps failing stops new fights after 500 errors, instead of looping
            // forever.
            if (engineErrors > 500) stop("engine errors");
        }
    }

    /**
     * Advances one arena's fight and, when it ends, logs it, despawns it, starts the arena
     * cleaning and records the result.
     */
    private void tickFight(Arena a, int now) {
        Fight f = a.fight;
        boolean over;
        try {
            over = f.tick(now);
        } catch (Throwable t) {
            // a fight the engine broke must not freeze the arena or stop the tournament
            f.result.winner = -2;
            f.result.end = "fight error: " + describe(t);
            f.result.ticks = f.ticks;
            over = true;
        }
        // A running fight only feeds the trace; nothing else happens until it ends.
        if (!over) {
            if (trace != null) trace.tick(f);
            return;
        }

        crossTargets += f.crossTargets;
        if (trace != null) trace.end(f);
        if (verboseFight(f.result.id))
            log("fight " + f.result.id + " ended: " + f.result.end + ", winner "
                    + (f.result.winner == 0 ? "A" : f.result.winner == 1 ? "B" : f.result.winner == -1 ? "draw" : "aborted")
                    + " after " + f.ticks + " ticks, HP A " + Math.round(f.result.sideHp(0) * 100)
                    + "% B " + Math.round(f.result.sideHp(1) * 100) + "%");
        // The arena goes into cleaning rather than idle, so fillArenas cannot place the next fight
        // there until cleaning finishes.
        f.despawn();
        a.startCleaning();
        record(f.result);
    }

    private void record(FightResult r) {
        fightsDone++;
        report.add(r);
        if (out != null) {
            try {
                // One JSON object per line; flushing each line keeps fights.jsonl complete up to
                // the last fight even if the process halts.
                out.write(r.json());
                out.newLine();
                out.flush();
            } catch (IOException e) {
                log("cannot append to fights.jsonl: " + e);
            }
        }
        // With summaryEvery 50, summaries are rewritten on every 50th recorded fight.
        if (++sinceSummary >= cfg.summaryEvery) {
            sinceSummary = 0;
            writeSummary();
        }
    }

    // ---------- scheduling ----------

    private void fillArenas() {
        // Arenas are only ever added here, with centres taken in spiral order, and BattleGuard is
        // told of the new list.
        if (arenas.size() < concurrency) {
            while (arenas.size() < concurrency)
                arenas.add(new Arena(arenas.size() + 1, level, arenaCentre(arenas.size())));
            BattleGuard.setArenas(arenas);
        }
        for (int i = 0; i < arenas.size(); i++) {
            Arena a = arenas.get(i);
            if (!a.idle() || a.fight != null) continue;
            // After adapt lowers concurrency, arenas beyond the target simply stay idle.
            if (running() >= concurrency) return;
            // maxFights of 0 or less means no limit.
            if (cfg.maxFights > 0 && fightsStarted >= cfg.maxFights) return;
            String[][] sides = nextMatch();
            // A null match means nothing to schedule, either because self-test pairs are used up
            // or because nextMatch has just called stop().
            if (sides == null) return;
            // Limits are in seconds, times 20 ticks; e.g. a 90-second one-on-one cap is 1800
            // ticks, and teams use teamFightSeconds instead.
            int cap = (sides[0].length > 1 ? cfg.teamFightSeconds : cfg.fightSeconds) * 20;
            int id = nextId++;
            if (verboseFight(id))
                log("fight " + id + " in arena " + a.id + ": " + String.join("+", sides[0])
                    + " vs " + String.join("+", sides[1]) + ", cap " + cap / 20 + " s");
            Fight f;
            try {
                f = new Fight(a, id, LocalDateTime.now().format(TIME), List.of(sides[0]), List.of(sides[1]), cap);
            } catch (Throwable t) {
                log("fight " + id + " could not start: " + describe(t));
                FightResult r = new FightResult();
                r.id = id; r.arena = a.id; r.winner = -2; r.end = "setup error: " + describe(t);
                fightsStarted++;
                record(r);
                a.startCleaning();
                continue;
            }
            a.fight = f;
            a.state = Arena.State.FIGHTING;
            fightsStarted++;
            // The trace filters on the focus kits or, without them, on every kit named in
            // config.pairs.
            if (trace != null) trace.begin(f, cfg.focus.isEmpty() ? pairKits() : cfg.focus);
        }
    }

    /** Arena i's centre: a square spiral around the origin. */
    private class_2338 arenaCentre(int i) {
        // Walks a square spiral one cell per index, turning left each time a leg ends and
        // lengthening legs every second turn: i=0 is (0,0), 1 is (1,0), 2 is (1,1), 3 is (0,1), 4
        // is (-1,1); cells never repeat.
        int x = 0, z = 0, dx = 1, dz = 0, len = 1, step = 0, turns = 0;
        for (int k = 0; k < i; k++) {
            x += dx; z += dz;
            if (++step == len) {
                step = 0;
                int t = dx; dx = -dz; dz = t;
                turns++;
                if (turns % 2 == 0) len++;
            }
        }
        // Grid cells are scaled by spacing, so with 320 arena 2 (i=1) sits 320 along x from the
        // origin.
        return origin.method_10069(x * spacing, 0, z * spacing);
    }

    /**
     * Picks two sides in priority order: self-test pairs, then config.pairs, then focus, then a
     * random 4-against-4 team fight, then the shuffled round queue. Except for self-tests, sides
     * are swapped at random.
     */
    private String[][] nextMatch() {
        if (fixedPairs != null) {
            if (fixedPairs.isEmpty()) return null;
            String[] p = fixedPairs.remove(0);
            return new String[][] {{p[0]}, {p[1]}};
        }
        // Stopping here makes checkStop's next run irrelevant; fillArenas sees null and starts
        // nothing.
        if (roster.size() < 2) { stop("fewer than 2 kits"); return null; }
        if (!cfg.pairs.isEmpty()) { // fixed round-robin over the config pairs list
            for (int tries = 0; tries < cfg.pairs.size(); tries++) {
                // pairTurn keeps rotating across calls; entries that do not split into two roster
                // kits are skipped, and a full pass with none valid stops the tournament.
                String[] p = cfg.pairs.get(pairTurn++ % cfg.pairs.size()).split(":");
                if (p.length != 2 || !roster.contains(p[0]) || !roster.contains(p[1])) continue;
                return rng.nextBoolean() ? new String[][] {{p[0]}, {p[1]}} : new String[][] {{p[1]}, {p[0]}};
            }
            stop("no valid pairs"); return null;
        }
        if (!cfg.focus.isEmpty()) { // a rotating focus kit against a random opponent
            List<String> mine = new ArrayList<>(cfg.focus);
            // Keeps config.focus order but drops kits not in the roster, so the rotation covers
            // only kits that can fight.
            mine.retainAll(roster);
            if (mine.isEmpty()) { stop("focus kits not in the roster"); return null; }
            String me = mine.get(focusTurn++ % mine.size());
            // focusVs, when set, limits opponents to those kits (still only roster kits), and a
            // focus kit never fights itself.
            List<String> them = new ArrayList<>(cfg.focusVs.isEmpty() ? roster : cfg.focusVs);
            them.retainAll(roster);
            them.remove(me);
            if (them.isEmpty()) { stop("no opponents for the focus kit"); return null; }
            String other = them.get(rng.nextInt(them.size()));
            return rng.nextBoolean() ? new String[][] {{me}, {other}} : new String[][] {{other}, {me}};
        }
        // Team fights need at least 8 kits; with teamShare 0.1 about one match in ten is 4 against
        // 4, taken from the first eight of a fresh shuffle.
        if (roster.size() >= 8 && rng.nextDouble() < cfg.teamShare) {
            List<String> pick = new ArrayList<>(roster);
            Collections.shuffle(pick, rng);
            return new String[][] { pick.subList(0, 4).toArray(new String[0]),
                                    pick.subList(4, 8).toArray(new String[0]) };
        }
        if (queue.isEmpty()) newRound();
        String[] p = queue.poll();
        return rng.nextBoolean() ? new String[][] {{p[0]}, {p[1]}} : new String[][] {{p[1]}, {p[0]}};
    }

    /** The kits named by config.pairs, for trace.txt's kit filter. */
    private List<String> pairKits() {
        if (pairKits == null) {
            pairKits = new ArrayList<>();
            for (String p : cfg.pairs) for (String k : p.split(":")) if (!pairKits.contains(k)) pairKits.add(k);
        }
        return pairKits;
    }

    /**
     * Builds opponentsPerRound passes, each pairing a fresh shuffle of the roster, then shuffles
     * all pairs together into the queue.
     */
    private void newRound() {
        List<String[]> pairs = new ArrayList<>();
        for (int k = 0; k < cfg.opponentsPerRound; k++) {
            List<String> r = new ArrayList<>(roster);
            Collections.shuffle(r, rng);
            for (int i = 0; i + 1 < r.size(); i += 2) pairs.add(new String[] { r.get(i), r.get(i + 1) });
            // With an odd roster the leftover kit meets a random other kit from that pass; e.g.
            // five kits give (r0,r1), (r2,r3) and (r4, one of r0..r3), so one kit fights twice.
            if (r.size() % 2 == 1) {
                String last = r.get(r.size() - 1);
                pairs.add(new String[] { last, r.get(rng.nextInt(r.size() - 1)) }); // doubles up
            }
        }
        Collections.shuffle(pairs, rng);
        queue.addAll(pairs);
    }

    // ---------- stop signals & deadlines ----------

    private void checkStop() {
        if (requests != null) {
            // The request file is deleted once seen, so it does not stop the next run as well.
            Path stopFile = requests.resolve("battles.stop");
            if (Files.exists(stopFile)) {
                try { Files.deleteIfExists(stopFile); } catch (IOException ignored) {}
                stop("stop requested");
            }
        }
        // hours() includes time from earlier processes, so maxHours spans self-restarts.
        if (hours() >= cfg.maxHours) stop("time limit " + cfg.maxHours + " h");
        // Self-tests are excluded here; they stop on the line below once their pairs are used up.
        if (cfg.maxFights > 0 && fightsStarted >= cfg.maxFights && stopReason == null && fixedPairs == null)
            stop("fight limit " + cfg.maxFights);
        if (fixedPairs != null && fixedPairs.isEmpty() && fightsStarted > 0) stop("self-test pairs done");
        leakCheck();
        // When the heap stays above 92% across three reads 2000 ticks apart, write a memory
        // report and stop, asking for a restart.
        if (ticks % 2000 == 0) {
            Runtime rt = Runtime.getRuntime();
            // Used heap as a share of the maximum heap; e.g. 7.5 GB used of 8 GB is about 0.94,
            // above the 0.92 line.
            double used = (double) (rt.totalMemory() - rt.freeMemory()) / rt.maxMemory();
            slowStreak = used > 0.92 ? slowStreak + 1 : 0;
            if (slowStreak >= 3 && stopReason == null) {
                // Set before stop() so finish() keeps and rewrites the resume state instead of
                // deleting it.
                restartAfter = true;
                memoryReport();
                stop("memory nearly full, restarting");
            }
        }
    }

    // ---------- leak check ----------
    // Removed NPCs are remembered through weak references; once, after 800 removals, the
    // ones removed at least 400 removals ago are checked for still being reachable.
    private static final ArrayDeque<Object[]> REMOVED = new ArrayDeque<>(); // [weakRef, removedAtSeq]
    private static int removedSeq;
    /**
     * Per instance, so each tournament runs at most one leak check.
     */
    private boolean leakChecked;
    /** Remembers an NPC that is leaving the world. */
    static void noteRemoved(Object npc) {
        // removedSeq gives each removal an order number used to tell old entries from recent ones.
        REMOVED.addLast(new Object[] { new WeakReference<>(npc), removedSeq++ });
        while (REMOVED.size() > 4000) REMOVED.removeFirst();
    }
    private void leakCheck() {
        // Needs 800 removals in this process; e.g. at removedSeq 800, entries numbered 400 or less
        // are checked and newer ones skipped.
        if (leakChecked || removedSeq < 800 || selfTest) return;
        leakChecked = true;
        // System.gc() is only a request; an NPC is found alive if its weak reference has not been
        // cleared.
        System.gc();
        int old = 0;
        int alive = 0;
        Object one = null;
        for (Object[] r : REMOVED) {
            if ((Integer) r[1] > removedSeq - 400) continue;
            old++;
            Object o = ((WeakReference<?>) r[0]).get();
            if (o != null) {
                alive++;
                if (one == null) one = o;
            }
        }
        StringBuilder b = new StringBuilder("== LEAK CHECK " + LocalDateTime.now().format(TIME) + " (" + fightsDone
                + " fights done): " + alive + " of " + old + " NPCs removed 400+ removals ago are still in memory\n");
        if (one != null) {
            // the reference search can take a while; keep the watchdog fed around it
            BattleWatchdog.ticked();
            Map<String, Object> roots = new LinkedHashMap<>();
            roots.put("server", server);
            // The search starts from the server as its only root, and is run for one surviving NPC
            // only.
            b.append("held by: ").append(LeakTrace.find(one, roots, 8000000, 12000L)).append('\n');
            BattleWatchdog.ticked();
        }
        b.append('\n');
        log(b.toString().trim());
        // memory.txt is appended to, so repeated checks and memory reports accumulate in one file.
        try { Files.writeString(dir.resolve("memory.txt"), b.toString(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND); }
        catch (IOException e) { log("cannot write memory.txt: " + e); }
    }

    /** Appends this JVM's loaded world (chunks, entities, players, NPC specs) and the top of
     *  the class histogram to memory.txt. */
    private void memoryReport() {
        StringBuilder b = new StringBuilder();
        int entities = 0;
        for (class_1297 ignored : level.method_27909()) entities++;
        b.append("== MEMORY NEARLY FULL ").append(LocalDateTime.now().format(TIME))
         .append(" (").append(fightsDone).append(" fights done, ").append(ticks).append(" ticks this server) ==\n");
        b.append("loaded chunks ").append(level.method_14178().method_14151())
         .append(", entities ").append(entities)
         .append(", players ").append(server.method_3760().method_14574())
         .append(", npc specs ").append(NpcManager.specs().size()).append('\n');
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            // Runs the HotSpot gcClassHistogram diagnostic command through the platform MBean
            // server; on a JVM without it the exception path writes a note instead.
            Object out = mbs.invoke(new ObjectName("com.sun.management:type=DiagnosticCommand"),
                    "gcClassHistogram", new Object[] { new String[0] }, new String[] { String[].class.getName() });
            String[] lines = String.valueOf(out).split("\n");
            // Only the first 60 lines of the histogram are kept.
            for (int i = 0; i < Math.min(60, lines.length); i++) b.append(lines[i]).append('\n');
        } catch (Exception e) {
            b.append("class histogram unavailable: ").append(e).append('\n');
        }
        b.append('\n');
        try { Files.writeString(dir.resolve("memory.txt"), b.toString(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND); }
        catch (IOException e) { log("cannot write memory.txt: " + e); }
    }

    private void adapt() {
        // lastAdaptTick moves only when concurrency changes, so after 600 quiet ticks this is
        // evaluated every tick until the next change.
        if (ticks - lastAdaptTick < 600) return;
        double ms = msPerTick();
        if (ms > cfg.slowMsPerTick && concurrency > 2) {
            // Drops by a fifth, at least one, never below 2: 20 becomes 16, then 13, 11, 9, 8, and
            // 3 becomes 2.
            concurrency = Math.max(2, concurrency - Math.max(1, concurrency / 5));
            lastAdaptTick = (int) ticks;
            log(String.format("ticks slow (%.1f ms): %d fights at once", ms, concurrency));
        } else if (ms < cfg.slowMsPerTick * 0.5 && concurrency < maxConcurrency) {
            concurrency += 1;
            lastAdaptTick = (int) ticks;
        }
    }

    /** Removes non-player entities near the arena grid but outside every arena. */
    private void sweepStrays() {
        // Entities are collected first so none are removed while iterating the level's entity
        // list.
        List<class_1297> all = new ArrayList<>();
        for (class_1297 e : level.method_27909())
            if (!(e instanceof class_1657)) all.add(e);
        for (class_1297 e : all) {
            boolean near = false;
            for (Arena a : arenas) {
                // An entity within half a spacing of any arena centre, on both x and z, counts as
                // inside an arena and is kept.
                if (Math.abs(e.method_23317() - a.centre.method_10263()) < spacing / 2.0
                        && Math.abs(e.method_23321() - a.centre.method_10260()) < spacing / 2.0) { near = true; break; }
            }
            // Only entities within 8 spacings of the origin are affected; anything farther out is
            // left alone.
            if (!near && Math.abs(e.method_23317() - origin.method_10263()) < spacing * 8
                    && Math.abs(e.method_23321() - origin.method_10260()) < spacing * 8) {
                e.method_31472();
            }
        }
    }

    /**
     * Nanoseconds divided by 3.6e12 per hour; e.g. 1.8e12 ns adds 0.5 h to the hours of earlier
     * processes.
     */
    private double hours() { return priorHours + (System.nanoTime() - startNanos) / 3.6e12; }
    /**
     * Writes three key=value lines (started, hours, restarts); synchronized so two callers cannot
     * write the file at the same time.
     */
    public synchronized void writeResume() {
        if (selfTest) return;
        String text = "started=" + startedText + "\nhours=" + hours() + "\nrestarts=" + restarts + "\n";
        try { Files.writeString(dir.resolve("run-state.txt"), text, StandardCharsets.UTF_8); }
        catch (IOException e) { log("cannot write run-state.txt: " + e); }
    }

    /** Picks up the clock of an interrupted run; false when there is no readable resume marker. */
    private boolean resume() {
        Path marker = dir.resolve("resume.next");
        // No resume.next means this is not a resumed run, and start() then archives the folder.
        if (!Files.exists(marker)) return false;
        try {
            for (String line : Files.readAllLines(marker, StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String k = line.substring(0, eq).trim(), v = line.substring(eq + 1).trim();
                // Unknown keys are ignored.
                switch (k) {
                    case "started" -> startedText = v;
                    // A malformed number throws here and is caught below, so the folder is
                    // archived and a new run begins.
                    case "hours" -> priorHours = Double.parseDouble(v);
                    case "restarts" -> restarts = Integer.parseInt(v);
                }
            }
            // Deleted only after a full read, so a later start of this folder does not resume it
            // again.
            Files.deleteIfExists(marker);
        } catch (IOException | RuntimeException e) {
            log("resume.next unreadable (" + e + "), starting a new run");
            return false;
        }
        // Counted here, after a successful read, so the start log shows this process's restart
        // number.
        restarts++;
        // Continue the fight counter from what is on disk.
        Path fights = dir.resolve("fights.jsonl");
        if (Files.exists(fights)) {
            try {
                // Every parsable line is counted as started and done and added to the report; e.g.
                // ids 1 to 57 leave nextId at 58.
                for (String line : Files.readAllLines(fights, StandardCharsets.UTF_8)) {
                    if (line.isBlank()) continue;
                    FightResult r = FightResult.parse(line);
                    if (r == null) continue;
                    report.add(r);
                    fightsDone++;
                    fightsStarted++;
                    nextId = Math.max(nextId, r.id + 1);
                }
            } catch (IOException e) {
                log("cannot read back fights.jsonl: " + e);
            }
        }
        return true;
    }
    /**
     * method_54834 is divided by 1e6 to give the ms figure that is logged and compared with
     * cfg.slowMsPerTick.
     */
    private double msPerTick() { return server.method_54834() / 1e6; }
    private double ticksPerSec() {
        // Averaged over this process's life; returns 0 when no time has passed yet, to avoid
        // dividing by zero.
        double secs = (System.nanoTime() - startNanos) / 1e9;
        return secs <= 0 ? 0 : ticks / secs;
    }

    // ---------- error attribution ----------

    private Fight.Fighter fighterOf(class_1297 e) {
        // Searches only running fights; null entities and entities not fighting give null.
        if (e == null) return null;
        for (Arena a : arenas) {
            if (a.fight == null) continue;
            Fight.Fighter f = a.fight.fighterOf(e);
            if (f != null) return f;
        }
        return null;
    }

    private void onMoveError(StandRuntime rt, Throwable e) {
        Fight.Fighter f = rt == null ? null : fighterOf(rt.p);
        // Errors from anything that is not a fighter in a running fight are ignored.
        if (f == null) return;
        f.rec.moveErrors++;
        // Only the first error text is kept per fighter, while the counter counts every one; each
        // error still aborts the fight.
        if (f.rec.error == null) {
            f.rec.error = "move " + (rt.action != null ? rt.action.name : rt.actionSlot)
                    + ": " + describe(e);
            log("kit error " + f.rec.kit + " " + f.rec.error);
        }
        f.fight().abort("kit error: " + f.rec.kit);
    }

    private void onBrainError(NpcPlayer p, Throwable e) {
        // Same pattern as onMoveError: count, keep the first message, abort the fight.
        Fight.Fighter f = fighterOf(p);
        if (f == null) return;
        f.rec.brainErrors++;
        if (f.rec.error == null) {
            f.rec.error = "brain: " + describe(e);
            log("brain error " + f.rec.kit + " " + f.rec.error);
        }
        f.fight().abort("brain error: " + f.rec.kit);
    }

    /** An entity tick threw: blame the owning fighter's kit, or abort the fight in whose arena it stands. */
    void onEntityError(class_1297 e, Throwable t) {
        class_1297 owner = e;
        // An Owned entity is traced to its owner by id, a class_8046 through method_24921;
        // otherwise the entity itself is blamed.
        if (e instanceof Owned o) owner = level.method_8469(o.ownerId());
        else if (e instanceof class_8046 te) owner = te.method_24921();
        Fight.Fighter f = fighterOf(owner);
        // Falls back to the entity itself when the owner lookup gives no fighter.
        if (f == null) f = fighterOf(e);
        String what = e.method_5864().method_35050() + ": " + describe(t);
        if (f != null) {
            f.rec.entityErrors++;
            if (f.rec.error == null) f.rec.error = "entity " + what;
            f.fight().abort("entity error: " + f.rec.kit);
        } else {
            // Not a fighter's: abort the fight in whose arena it stands.
            for (Arena a : arenas) {
                // Every running fight whose sweep box contains the entity's position is aborted.
                if (a.fight != null && a.sweepBox().method_1006(e.method_19538()))
                    a.fight.abort("entity error near arena: " + what);
            }
        }
        // Only the first 20 entity errors are logged with a stack trace; the counter keeps rising
        // past that.
        if (entityErrorsLogged++ < 20)
            BeltaNia.LOGGER.error("battle: entity {} threw while ticking", e, t);
    }

    /** One-line error text plus the top frame inside our package, for the log. */
    public static String describe(Throwable t) {
        // Prefers the first frame from a com.beltania class, else the top frame, and cuts the text
        // to 300 characters.
        StackTraceElement at = null;
        for (StackTraceElement s : t.getStackTrace())
            if (s.getClassName().startsWith("com.beltania")) { at = s; break; }
        if (at == null && t.getStackTrace().length > 0) at = t.getStackTrace()[0];
        String s = t + (at == null ? "" : " at " + at);
        return s.length() > 300 ? s.substring(0, 300) : s;
    }

    // ---------- logging & reporting ----------

    static void log(String msg) { BeltaNia.LOGGER.info("[battles] {}", msg); }

    /** Only the first 30 fights and every 100th get their own start and end log lines. */
    static boolean verboseFight(int id) { return id <= 30 || id % 100 == 0; }

    /** True while a tournament runs and at most 30 fights are done. */
    static boolean verbose() { Tournament t = current; return t != null && t.fightsDone <= 30; }

    public String status() {
        StringBuilder b = new StringBuilder();
        for (Arena a : arenas) b.append(' ').append(a.describe());
        // One line: tick count, running/started/done, any stop reason, then each arena's
        // describe().
        return String.format("tick %d: %d running, %d started, %d done%s, arenas%s",
                ticks, running(), fightsStarted, fightsDone, stopReason == null ? "" : ", stopping (" + stopReason + ")", b);
    }

    /**
     * The battle heartbeat: what is in flight, plus tick speed, loaded chunks, entities,
     * players and heap use.
     */
    private void heartbeat() {
        // Every 200 ticks in self-tests and early in a run, every 6000 ticks after that.
        boolean due = selfTest || ticks <= 4000 ? ticks % 200 == 0 : ticks % 6000 == 0;
        if (!due) return;
        Runtime rt = Runtime.getRuntime();
        int entities = 0;
        for (class_1297 ignored : level.method_27909()) entities++;
        log(String.format("heartbeat %s | concurrency %d, %.1f ms/tick, %.1f ticks/s | chunks %d, entities %d, players %d, heap %d%%",
                status(), concurrency, msPerTick(), ticksPerSec(),
                level.method_14178().method_14151(), entities, server.method_3760().method_14574(),
                Math.round(100.0 * (rt.totalMemory() - rt.freeMemory()) / rt.maxMemory())));
    }

    public Report.RunInfo runInfo() {
        // Finished, stopping and running are told apart by finished and stopReason.
        String status = finished ? "finished (" + stopReason + ")"
                : stopReason != null ? "stopping (" + stopReason + ")" : "running";
        return new Report.RunInfo(startedText, status, hours(), concurrency, maxConcurrency,
                ticksPerSec(), msPerTick(), cfg.oneLine(), roster.size());
    }

    /**
     * Writes the resume state first while the run is unfinished, so the summary and run-state.txt
     * agree.
     */
    public void writeSummary() {
        if (!finished) writeResume();
        Report.RunInfo info = runInfo();
        write(dir.resolve("summary.txt"), report.text(info));
        write(dir.resolve("summary.json"), report.json(info));
    }

    private static void write(Path file, String text) {
        try {
            // Text goes to a .tmp sibling first, and the move then replaces the target whole, so
            // readers never see a half-written summary.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, text, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                // Where the file system refuses an atomic move, a plain replacing move is used.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING); // fallback when an atomic move fails
            }
        } catch (IOException e) {
            log("cannot write " + file + ": " + e);
        }
    }

    /** Counts NPC specs and NPC players still assigned to an arena. */
    public static int leftoverNpcs(MinecraftServer server) {
        // Counts every NpcSpec whose arena is non-zero plus every NpcPlayer on the player list
        // whose spec has a non-zero arena.
        int n = 0;
        for (NpcSpec s : NpcManager.specs()) if (s.arena != 0) n++;
        for (class_3222 p : server.method_3760().method_14571())
            if (p instanceof NpcPlayer np && np.spec.arena != 0) n++;
        return n;
    }
}
