/*
 * Holds the tournament settings and reads them from a key=value file, falling back to defaults for
 * missing keys or bad numbers and clamping most values to a safe range. load builds a fresh
 * instance, reads the file into a map, sets each field from it, and writes text() to disk if the
 * file was missing. text() writes the same keys back in a form that load reads, with '#' lines as
 * notes. oneLine gives a short summary for logs.
 */
package com.beltania.battle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/// Tournament settings, read from the settings file at the start of every
/// run so a long unattended run can be reconfigured by editing the file. The
/// file is written with the defaults when it does not exist yet.
public final class BattleConfig {
    /**
     * No clamp is applied, so a zero or negative value is kept as written.
     */
    public double maxHours = 3.0;
    public int maxFights = 20000;      // 0 = no limit
    public int concurrency = 12;
    /// fight length limit in seconds
    public int fightSeconds = 90;
    public int teamFightSeconds = 120;
    public double teamShare = 0.2;     // share of 4v4 fights
    public int opponentsPerRound = 3;
    public int summaryEvery = 50;
    public double slowMsPerTick = 50.0; // average tick time above this = slow
    public boolean sprint = true;
    /// kit ids fought; empty = all
    public final List<String> include = new ArrayList<>();
    public final List<String> exclude = new ArrayList<>();
    /// focus run: every fight is one of these kits vs one of focusVs (empty =
    /// anyone).
    public final List<String> focus = new ArrayList<>();
    public final List<String> focusVs = new ArrayList<>();
    /// matchup run: "a:b" pairs fought in turn
    public final List<String> pairs = new ArrayList<>();
    /// trace the first N fights. Defaults to 30 for focus runs, off otherwise.
    public int traceFights = 0;

    /**
     * The doubled backslashes in the text block print as single ones, so the written file shows
     * paths such as requests\battles.next.
     */
    static final String HEADER = """
            # Stand Arena NPC battle tournament settings (read at the start of every run).
            # Start a run: requests\\battles.next then requests\\balance.run. Stop early: requests\\battles.stop.
            """;

    /**
     * A read error is swallowed and leaves the map empty, so every field keeps its default. Blank
     * lines, '#' lines and lines with no '=' or a leading '=' are skipped. The value is everything
     * after the first '=', so a value may itself contain '='. A key written twice keeps its last
     * value.
     */
    public static BattleConfig load(Path file) {
        BattleConfig c = new BattleConfig();
        Map<String, String> kv = new LinkedHashMap<>();
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    String l = line.trim();
                    if (l.isEmpty() || l.startsWith("#")) continue;
                    int eq = l.indexOf('=');
                    if (eq > 0) kv.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
                }
            }
        } catch (IOException ignored) {}
        c.maxHours = dbl(kv, "maxHours", c.maxHours);
        c.maxFights = num(kv, "maxFights", c.maxFights);
        // Clamped to 1..48: concurrency=100 gives 48, and concurrency=0 gives 1.
        c.concurrency = Math.max(1, Math.min(48, num(kv, "concurrency", c.concurrency)));
        c.fightSeconds = Math.max(5, num(kv, "fightSeconds", c.fightSeconds));
        c.teamFightSeconds = Math.max(5, num(kv, "teamFightSeconds", c.teamFightSeconds));
        // Clamped to 0..1, so teamShare=1.5 becomes 1 and every fight would be a 4v4.
        c.teamShare = Math.max(0, Math.min(1, dbl(kv, "teamShare", c.teamShare)));
        c.opponentsPerRound = Math.max(1, num(kv, "opponentsPerRound", c.opponentsPerRound));
        c.summaryEvery = Math.max(1, num(kv, "summaryEvery", c.summaryEvery));
        c.slowMsPerTick = Math.max(5, dbl(kv, "slowMsPerTick", c.slowMsPerTick));
        // Only the word "false", in any case, turns sprint off; "no", "0" or an empty value all
        // leave it on.
        c.sprint = !"false".equalsIgnoreCase(kv.getOrDefault("sprint", "true"));
        // Lists are added to the new instance's empty lists, so they hold only the file's entries,
        // duplicates included.
        list(kv.get("include"), c.include);
        list(kv.get("exclude"), c.exclude);
        list(kv.get("focus"), c.focus);
        list(kv.get("focusVs"), c.focusVs);
        list(kv.get("pairs"), c.pairs);
        // focus is read before this line because the default depends on it: focus=x with no
        // traceFights key gives 30, and no focus gives 0.
        c.traceFights = Math.max(0, num(kv, "traceFights", c.focus.isEmpty() ? 0 : 30));
        // The defaults are written only when the file is missing; an existing file is never
        // rewritten, so new keys do not appear in an old file.
        if (!Files.exists(file)) {
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, c.text(), StandardCharsets.UTF_8);
            } catch (IOException ignored) {}
        }
        return c;
    }

    /**
     * Each key is written on its own line as key=value in the form load reads, so loading this
     * text gives back the same values.
     */
    public String text() {
        return HEADER
                + "maxHours=" + trim(maxHours) + "\n"
                + "# 0 = no limit\n"
                + "maxFights=" + maxFights + "\n"
                + "# fights at once (it lowers itself while the server is slow)\n"
                + "concurrency=" + concurrency + "\n"
                + "fightSeconds=" + fightSeconds + "\n"
                + "teamFightSeconds=" + teamFightSeconds + "\n"
                + "# share of 4v4 fights (0.2 = one in five)\n"
                + "teamShare=" + trim(teamShare) + "\n"
                + "opponentsPerRound=" + opponentsPerRound + "\n"
                + "summaryEvery=" + summaryEvery + "\n"
                + "slowMsPerTick=" + trim(slowMsPerTick) + "\n"
                + "sprint=" + sprint + "\n"
                + "# comma-separated kit ids; empty = all\n"
                + "include=" + String.join(",", include) + "\n"
                + "exclude=" + String.join(",", exclude) + "\n"
                + "# focus run: every fight is one of these kits vs one of focusVs (empty = anyone); traceFights get a blow-by-blow trace.txt\n"
                + "focus=" + String.join(",", focus) + "\n"
                + "focusVs=" + String.join(",", focusVs) + "\n"
                + "traceFights=" + traceFights + "\n"
                + "# matchup run: comma-separated a:b pairs fought in turn (empty = off)\n"
                + "pairs=" + String.join(",", pairs) + "\n";
    }

    /**
     * include and pairs show only counts, while exclude and focus list their ids; traceFights
     * appears only in a focus run.
     */
    public String oneLine() {
        return "maxHours=" + trim(maxHours) + " maxFights=" + maxFights
                + " concurrency=" + concurrency + " fightSeconds=" + fightSeconds
                + " teamFightSeconds=" + teamFightSeconds + " teamShare=" + trim(teamShare)
                + " opponentsPerRound=" + opponentsPerRound
                + (include.isEmpty() ? "" : " include=" + include.size())
                + (exclude.isEmpty() ? "" : " exclude=" + String.join(",", exclude))
                + (focus.isEmpty() ? "" : " focus=" + String.join(",", focus)
                + (focusVs.isEmpty() ? "" : " vs " + String.join(",", focusVs))
                + " traceFights=" + traceFights)
                + (pairs.isEmpty() ? "" : " pairs=" + pairs.size());
    }

    /**
     * Whole numbers drop the ".0" through a long cast: 3.0 prints as "3", and 0.2 stays "0.2".
     */
    private static String trim(double d) { return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d); }

    /**
     * A missing key or an unparsable value, including an empty one, returns the default;
     * concurrency=abc gives 12, which the caller then clamps.
     */
    private static int num(Map<String, String> kv, String k, int def) {
        try { return kv.containsKey(k) ? Integer.parseInt(kv.get(k)) : def; } catch (NumberFormatException e) { return def; }
    }

    private static double dbl(Map<String, String> kv, String k, double def) {
        try { return kv.containsKey(k) ? Double.parseDouble(kv.get(k)) : def; } catch (NumberFormatException e) { return def; }
    }

    /**
     * Splits on commas, drops blank entries and trims the rest, so "a, ,b " adds "a" and "b"; a
     * missing key adds nothing.
     */
    private static void list(String v, List<String> out) {
        if (v == null) return;
        for (String s : v.split(",")) if (!s.isBlank()) out.add(s.trim());
    }
}
