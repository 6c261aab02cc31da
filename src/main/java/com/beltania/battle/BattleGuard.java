package com.beltania.battle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.class_4529;

/**
 * Guards a tournament run: picks which game tests run this session, skips
 * block reads far away from every arena, and handles entities whose tick
 * threw.
 *
 * <p>The arena centres are a flat list published through
 * {@link #setArenas}, so the read check stays cheap however many arenas
 * there are.
 */
public final class BattleGuard {

    /** True only while a tournament owns the server. */
    public static volatile boolean active;

    private BattleGuard() {}

    /** The single tournament test. */
    public static final String TOURNAMENT_TEST = "battletests.tournament";

    /**
     * Chooses which registered tests actually run this session.
     *
     * Without {@code -Dstandarena.battle} the quick path decides (see
     * {@link #quickOnly}). With it, only the tournament test is kept; if it is
     * not registered, every test runs.
     */
    public static Collection<class_4529> filterTests(Collection<class_4529> tests) {
        if (System.getProperty("beltania.battle") == null) return quickOnly(tests);
        List<class_4529> keep = new ArrayList<class_4529>();
        for (class_4529 t : tests) {
            if (TOURNAMENT_TEST.equals(t.comp_2219())) keep.add(t);
        }
        // An empty keep list means the tournament test is not registered, so the full collection
        // is returned rather than running nothing.
        return keep.isEmpty() ? tests : keep;
    }

    /**
     * The quick path. Looks for a tests.only file from the working directory
     * upwards (stopping at the folder holding build.gradle) and returns only
     * the tests it names. If the file is absent, empty, unreadable, or nothing
     * matches, it returns EVERYTHING.
     *
     * A line matches a test whose batch name starts with it, or whose full
     * name equals it or ends with "." followed by it. Blank lines and lines
     * starting with '#' are ignored.
     */
    static Collection<class_4529> quickOnly(Collection<class_4529> tests) {
        try {
            java.nio.file.Path dir = java.nio.file.Path.of("").toAbsolutePath();
            java.nio.file.Path file = null;
            // The walk stops after checking the folder that holds build.gradle, so a tests.only
            // found there still counts, but nothing above it is searched.
            for (java.nio.file.Path d = dir; d != null && file == null; d = d.getParent()) {
                if (java.nio.file.Files.exists(d.resolve("tests.only"))) file = d.resolve("tests.only");
                if (java.nio.file.Files.exists(d.resolve("build.gradle"))) break;
            }
            if (file == null) return tests;
            List<String> want = new ArrayList<String>();
            for (String line : java.nio.file.Files.readAllLines(file)) {
                if (line.isBlank() || line.trim().startsWith("#")) continue;
                want.add(line.trim().toLowerCase(java.util.Locale.ROOT));
            }
            // One shot: the file is deleted once read, so it narrows only this run.
            java.nio.file.Files.deleteIfExists(file);
            if (want.isEmpty()) return tests;
            List<class_4529> keep = new ArrayList<class_4529>();
            for (class_4529 t : tests) {
                String base = t.comp_2218().toLowerCase(java.util.Locale.ROOT);
                String name = t.comp_2219().toLowerCase(java.util.Locale.ROOT);
                for (String w : want) {
                    // A line is lower-cased like the names, so matching ignores case; "foo"
                    // matches "pkg.foo" but not "pkg.xfoo".
                    if (base.startsWith(w) || name.endsWith("." + w) || name.equals(w)) {
                        keep.add(t);
                        break;
                    }
                }
            }
            System.out.println("[Stand Arena] quick test run: " + keep.size() + " of " + tests.size()
                    + " tests (tests.only)");
            // An empty match falls back to every test, so a mistyped line never yields an empty
            // run.
            return keep.isEmpty() ? tests : keep;
        } catch (java.io.IOException e) {
            return tests;
        } catch (RuntimeException e) {
            return tests;
        }
    }

    /** Flattened arena centres (x,z), for the read check. */
    private static volatile int[] centres = new int[0];
    public static final int REACH = 160; // 10 chunks

    /** Publish the current arenas (or clear them at the end). */
    static void setArenas(java.util.List<Arena> live) {
        // Two ints per arena, x then z: arenas centred at (0,0) and (320,0) give [0,0,320,0].
        int[] a = new int[live.size() * 2];
        for (int i = 0; i < live.size(); i++) {
            a[i * 2] = live.get(i).centre.method_10263();
            a[i * 2 + 1] = live.get(i).centre.method_10260();
        }
        // A fresh array is published in a single volatile write, so readers see either the old set
        // or the new one, never a half-filled array.
        centres = a;
    }

    /**
     * Should this block read be skipped? Only while a tournament is active, only
     * on a server level, only for a position more than {@link #REACH} blocks (on
     * x or z) from every arena centre, and only if its chunk is not loaded.
     */
    public static boolean skipRead(net.minecraft.class_1937 level, net.minecraft.class_2338 pos) {
        if (!active) return false;
        if (!(level instanceof net.minecraft.class_3218 world)) return false;
        int bx = pos.method_10263(), bz = pos.method_10260();
        // Read once into a local so one check uses a single consistent array even if setArenas
        // publishes meanwhile.
        int[] c = centres;
        // The i + 1 bound keeps a stray odd-length array from reading past its end.
        for (int i = 0; i + 1 < c.length; i += 2) {
            // A square box test, not a distance: a block 160 blocks off on both x and z still
            // counts as near.
            if (Math.abs(bx - c[i]) <= REACH && Math.abs(bz - c[i + 1]) <= REACH) return false;
        }
        // Far from every arena: skip unless its chunk is already loaded.
        int cx = bx >> 4, cz = bz >> 4;
        return world.method_14178().method_21730(cx, cz) == null;
    }

    /**
     * Called when an entity's tick threw. The running tournament, if any, gets
     * to record it; then the entity is discarded unless it is a player.
     */
    public static void entityError(net.minecraft.class_1297 e, Throwable t) {
        Tournament live = Tournament.current;
        if (live != null) live.onEntityError(e, t);
        // A player is never removed this way.
        if (!(e instanceof net.minecraft.class_1657)) {
            e.method_31472();
        }
    }
}
