package com.beltania.battle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Notices a frozen server during a tournament, and gets out of it.
 *
 * <p>A daemon thread checks every two seconds when the server last ticked. If
 * it has been silent for {@link #STALL_MS} (or {@link #PREP_STALL_MS} while an
 * arena is being prepared), the server thread's stack is sampled three times.
 * If it still has not ticked, the watchdog blames the kit whose class shows up
 * on the stack, appends to {@code hangs.txt} and {@code quarantine.txt},
 * writes a resume file, and halts the process with {@link #EXIT_CODE}. A
 * frozen server cannot be asked to shut down, so the process is ended from
 * the outside.
 */
public final class BattleWatchdog {

    /** No tick in this long means the server is stuck. */
    public static final long STALL_MS = 20_000;
    /**
     * While the server thread is inside {@link Arena} (preparing an arena), a
     * stall gets this much time before it counts.
     */
    public static final long PREP_STALL_MS = 180_000;
    /** Exit code used when the watchdog halts the process. */
    public static final int EXIT_CODE = 70;

    private BattleWatchdog() {}

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** When the tick loop last finished a tick, in nanoseconds. */
    private static volatile long lastTickNanos = System.nanoTime();
    private static Thread thread;

    /** Called by the tick loop once per tick. */
    public static void ticked() {
        lastTickNanos = System.nanoTime();
    }

    public static synchronized void start(Tournament t, Thread server) {
        // Only one watchdog runs at a time; a second start is ignored until stop is called.
        if (thread != null) return;
        // Resetting the tick time here keeps a stale value from counting as a stall as soon as
        // watching begins.
        lastTickNanos = System.nanoTime();
        thread = new Thread(() -> watch(t, server), "Stand Arena battle watchdog");
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized void stop() {
        // Interrupting ends the sleep in watch, and the catch there lets the thread exit.
        if (thread != null) thread.interrupt();
        thread = null;
    }

    private static void watch(Tournament t, Thread server) {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(2_000);
                if (t.done()) return;
                // nanoTime is used because it is immune to wall-clock changes; dividing by
                // 1_000_000 gives milliseconds.
                long silent = (System.nanoTime() - lastTickNanos) / 1_000_000;
                if (silent < STALL_MS) continue;
                // Arena preparation gets the longer patience.
                if (silent < PREP_STALL_MS && preparing(server.getStackTrace())) continue;
                // Sample the server thread's stack three times, a second apart.
                List<StackTraceElement[]> samples = new ArrayList<>();
                // Three samples a second apart give several chances to catch a kit class on a
                // stack that keeps moving.
                for (int i = 0; i < 3; i++) {
                    samples.add(server.getStackTrace());
                    Thread.sleep(1_000);
                }
                // Ticked again while sampling: not a freeze after all.
                if ((System.nanoTime() - lastTickNanos) / 1_000_000 < STALL_MS) continue;
                // silent is the value measured before sampling, so the reported stall is about
                // three seconds short.
                freeze(t, samples, silent);
                return;
            }
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * The server is stuck. Record what was running and who is suspected, then
     * halt the process.
     */
    private static void freeze(Tournament t, List<StackTraceElement[]> samples, long silentMs) {
        List<String> victims = new ArrayList<>();
        Set<String> involved = new LinkedHashSet<>();
        // Write down what was running, since a hung fight's result is never recorded.
        try {
            // Copying the list and catching runtime errors keep this read of another thread's
            // state from stopping the halt.
            for (Arena ar : new ArrayList<>(t.arenas)) {
                Fight fi = ar.fight;
                if (fi == null) continue;
                List<String> who = new ArrayList<>();
                for (FightResult.Fighter f : fi.result.fighters) {
                    who.add(f.kit);
                    involved.add(f.kit);
                }
                victims.add("fight " + fi.result.id + " (arena " + ar.id + ", tick "
                        + fi.ticks + "): " + String.join(", ", who));
            }
        } catch (RuntimeException ignored) {
        }
        String blamed = null;
        // The first sample that names a kit decides; later samples are only written to the report.
        for (StackTraceElement[] s : samples) {
            blamed = blame(s, involved);
            if (blamed != null) break;
        }
        StringBuilder hangs = new StringBuilder();
        hangs.append("== SERVER FROZE ").append(LocalDateTime.now().format(TIME))
                .append(" (no tick for ").append(silentMs / 1000).append(" s, ")
                .append(t.fightsDone).append(" fights done) ==\n");
        hangs.append("suspect: ").append(blamed == null ? "unknown" : blamed).append('\n');
        hangs.append("running:\n");
        for (String v : victims) hangs.append("  ").append(v).append('\n');
        for (int i = 0; i < samples.size(); i++) {
            hangs.append("server thread, sample ").append(i + 1).append(":\n");
            StackTraceElement[] s = samples.get(i);
            // Each stack is cut to its top 60 frames to keep hangs.txt readable.
            for (int k = 0; k < Math.min(60, s.length); k++) {
                hangs.append("    at ").append(s[k]).append('\n');
            }
        }
        hangs.append('\n');
        try {
            Files.writeString(t.dir.resolve("hangs.txt"), hangs.toString(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // A blamed kit is written by name; without one, every running kit
            // is written as a "seen" line (see quarantined()).
            StringBuilder q = new StringBuilder();
            // Only a blamed kit or seen lines are written, never both, so quarantined reads each
            // freeze in exactly one way.
            if (blamed != null) q.append(blamed).append('\n');
            else for (String k : involved) q.append("seen ").append(k).append('\n');
            Files.writeString(t.dir.resolve("quarantine.txt"), q.toString(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // Lets the next run carry on instead of starting over.
            t.writeResume();
        } catch (IOException ignored) {
            // Halting anyway.
        }
        Tournament.log("server froze; blamed " + (blamed == null ? "nobody clear" : blamed)
                + ", restarting to carry on (hangs.txt)");
        // halt skips shutdown hooks, which on a frozen server could block forever behind the stuck
        // thread.
        Runtime.getRuntime().halt(EXIT_CODE);
    }

    /** Is the server thread inside {@link Arena}, i.e. preparing an arena? */
    static boolean preparing(StackTraceElement[] stack) {
        // Matches the Arena class exactly, not a package prefix.
        for (StackTraceElement e : stack) {
            if (e.getClassName().equals(com.beltania.battle.Arena.class.getName())) return true;
        }
        return false;
    }

    /**
     * The id of the kit whose class appears first on the stack, or null if no
     * kit class is there. When several kits share that class, one in
     * {@code involved} is preferred.
     */
    public static String blame(StackTraceElement[] stack, java.util.Set<String> involved) {
        List<com.beltania.stand.StandKit> all = new ArrayList<>(com.beltania.stand.Kits.all());
        for (StackTraceElement e : stack) {
            String cls = e.getClassName();
            if (!cls.startsWith("com.beltania.kits.")) continue;
            // Inner and synthetic classes are attributed to their outer class.
            String owner = cls.contains("$") ? cls.substring(0, cls.indexOf('$')) : cls;
            String found = null;
            for (com.beltania.stand.StandKit k : all) {
                if (!k.getClass().getName().equals(owner)) continue;
                found = k.id;
                // With no running kit, the last matching kit in Kits.all() order is the one kept.
                if (involved.contains(k.id)) break; // a running kit, stop looking
            }
            if (found != null) return found;
        }
        return null; // no kit on the stack
    }

    /**
     * The kits listed in {@code quarantine.txt}. A plain line names a blamed
     * kit; a "seen" kit only counts once it has been seen in at least two
     * freezes.
     */
    public static Set<String> quarantined(Path dir) {
        Set<String> out = new LinkedHashSet<>();
        Path q = dir.resolve("quarantine.txt");
        if (!Files.exists(q)) return out;
        Map<String, Integer> inferred = new HashMap<>();
        try {
            for (String raw : Files.readAllLines(q, StandardCharsets.UTF_8)) {
                String k = raw.trim();
                if (k.isEmpty()) continue;
                if (k.startsWith("seen ")) {
                    String s = k.substring(5).trim();
                    // merge returns the new count, so a kit seen in two freezes is quarantined on
                    // its second line; a plain line quarantines at once.
                    if (inferred.merge(s, 1, Integer::sum) >= 2) out.add(s);
                } else {
                    out.add(k); // blamed by name
                }
            }
        } catch (IOException ignored) {
        }
        return out;
    }
}
