/*
 * Counts one bot's button use per Slot, indexed by ordinal, and per label key. startedAs records
 * the key of each slot's latest start in lastLabel, so later worked, landed and dealtBy calls
 * credit that label. worked and landed take the use's start tick and count each start only once;
 * landed also counts as worked. The summary methods render the counters, and pathSummary reads the
 * brain's NpcPath tallies.
 */
package com.beltania.npc;

import com.beltania.stand.Slot;

/** Runtime behaviour counters for one bot. */
public final class NpcStats {
    public final int[] pressed = new int[Slot.VALUES.length];
    public final int[] started = new int[Slot.VALUES.length];
    public final int[] landed = new int[Slot.VALUES.length];
    public final int[] followups = new int[Slot.VALUES.length];
    public final float[] dealt = new float[Slot.VALUES.length];
    public final int[] worked = new int[Slot.VALUES.length];
    /**
     * Start tick last counted by worked; Integer.MIN_VALUE means none yet.
     */
    private final int[] lastWorkedStart = new int[Slot.VALUES.length];
    public int ticksWithTarget, ticksInRange, guards, threats, counters, dodges, bursts;
    public double distSum;
    private final int[] lastCountedStart = new int[Slot.VALUES.length];
    /**
     * Each key maps to an int[4] holding started, landed, worked and follow-up counts.
     */
    public final java.util.Map<String, int[]> byLabel = new java.util.LinkedHashMap<>();
    public final java.util.Map<String, float[]> dealtByLabel = new java.util.LinkedHashMap<>();
    private final String[] lastLabel = new String[Slot.VALUES.length];

    private int[] label(String l) { return byLabel.computeIfAbsent(l, k -> new int[4]); }
    void startedAs(Slot s, String label) { String k = key(s, label); lastLabel[s.ordinal()] = k; label(k)[0]++; }

    void followUpAs(Slot s, String label) { label(key(s, label))[3]++; }

    static String key(Slot s, String label) {
        // Example: "Barrage (fast) 12 hits" loses the bracketed part and its leading space, then
        // each run of digits becomes '#', giving the suffix "Barrage # hits". A label that empties
        // out becomes "?".
        String l = label.replaceAll("\\s*\\([^)]*\\)", "").replaceAll("[0-9]+", "#").trim();
        return s.name().toLowerCase(java.util.Locale.ROOT) + ":" + (l.isEmpty() ? "?" : l);
    }
    void dealtBy(Slot s, float dmg) {
        String k = lastLabel[s.ordinal()];
        // Damage is added only when positive and only once the slot has been started with a label.
        if (k != null && dmg > 0) dealtByLabel.computeIfAbsent(k, x -> new float[1])[0] += dmg;
    }

    { java.util.Arrays.fill(lastCountedStart, Integer.MIN_VALUE); java.util.Arrays.fill(lastWorkedStart, Integer.MIN_VALUE); }

    void pressed(Slot s) { pressed[s.ordinal()]++; }
    /** Reclassify a press as a follow-up: it leaves the pressed count and joins the follow-ups. */
    void followUp(Slot s) { if (pressed[s.ordinal()] > 0) pressed[s.ordinal()]--; followups[s.ordinal()]++; }
    void started(Slot s, int now) { started[s.ordinal()]++; }

    void worked(Slot s, int startTick) {
        // Repeated calls with the same start tick count once; a new start tick counts again.
        if (lastWorkedStart[s.ordinal()] == startTick) return;
        lastWorkedStart[s.ordinal()] = startTick;
        worked[s.ordinal()]++;
        if (lastLabel[s.ordinal()] != null) label(lastLabel[s.ordinal()])[2]++;
    }

    void landed(Slot s, int startTick) {
        // A landed use is also counted as worked, and each count is deduplicated by its own
        // last-start tick.
        worked(s, startTick);
        if (lastCountedStart[s.ordinal()] == startTick) return;
        lastCountedStart[s.ordinal()] = startTick;
        landed[s.ordinal()]++;
        if (lastLabel[s.ordinal()] != null) label(lastLabel[s.ordinal()])[1]++;
    }

    /** Number of distinct kit slots this bot ever started. */
    public int distinctStarted() {
        int n = 0;
        for (int v : started) if (v > 0) n++;
        return n;
    }

    public String pathSummary(NpcBrain b) {
        return "paths " + b.path.plans + " (failed " + b.path.failed + "), waypoints " + b.path.waypoints
                + ", target " + (b.target == null ? "none" : b.target.method_5477().getString());
    }

    public String fightSummary() {
        // Average distance is distSum over ticksWithTarget; for example, 250 over 100 ticks prints
        // 2.5, and with no target ticks it prints "-".
        return "target " + ticksWithTarget + "t, in range " + ticksInRange + "t, avg dist "
                + (ticksWithTarget == 0 ? "-" : String.format("%.1f", distSum / ticksWithTarget))
                + ", threats " + threats + ", guards " + guards + ", counters " + counters
                + ", dodges " + dodges + ", bursts " + bursts;
    }

    public String summary() {
        StringBuilder b = new StringBuilder();
        for (Slot s : Slot.VALUES) {
            int i = s.ordinal();
            // Slots never pressed and never followed up are left out. Each entry reads name,
            // started/pressed, hit count, and the fu count when it is non-zero.
            if (pressed[i] == 0 && followups[i] == 0) continue;
            if (b.length() > 0) b.append(", ");
            b.append(s.name().toLowerCase()).append(' ').append(started[i]).append('/').append(pressed[i]).append(" hit ").append(landed[i]);
            if (followups[i] > 0) b.append(" fu ").append(followups[i]);
        }
        return b.toString();
    }
}
