/*
 * Appends a plain-text trace of a capped number of two-fighter fights that include a focused kit.
 * The constructor opens the file and puts itself in front of the combat hit hook and the stand
 * move-start hook. It keeps the previous hooks, and close puts them back, so close must be called
 * or both hooks stay installed. The tournament calls begin, tick and end for each fight. Begin
 * marks a fight live, tick feeds chase tallies and periodic status lines, and end writes move
 * stats and adds the chase tallies to per-kit totals that close prints.
 */
package com.beltania.battle;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.npc.NpcBrain;
import com.beltania.npc.NpcStats;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import net.minecraft.class_1324;
import net.minecraft.class_5134;

/** Diagnostic step-through for selected fights. Writes a plain text log (one line per interesting
 *  event) for two-fighter fights where a focused kit appears, up to a set number of fights: every hit
 *  (blocks, ults), every move start, and a status line every 20 ticks. Read it top to bottom to
 *  watch a fight unfold. */
final class Trace {

    private final Tournament tournament;
    private final int max;
    /**
     * Stays null if the file could not be opened; every writer checks for null, and begin then
     * admits no fight, so tracing does nothing.
     */
    private BufferedWriter out;
    /**
     * Never decremented, so max caps the total number of fights traced over this object's life,
     * not the number traced at once.
     */
    private int traced;
    /**
     * Used as an identity set (values are always TRUE); the hooks scan it to find which traced
     * fight an entity belongs to.
     */
    private final Map<Fight, Boolean> live = new IdentityHashMap<>();

    /**
     * The hooks found at construction; each of our hooks calls its predecessor first, so earlier
     * listeners still run.
     */
    private final BiConsumer<Hit, Integer> prevHit;
    private final BiConsumer<StandRuntime, Slot> prevStart;

    /** Running tallies per fighter over the ticks it spent out of reach of its opponent. Flushed
     *  into {@link #chaseVs} when the fight ends, so the log says per kit how long it actually spent
     *  closing in and what kept it from doing so. */
    private final Map<Fight.Fighter, double[]> chase = new IdentityHashMap<>();
    /** Chase tallies summed per kit (keyed by who was being chased) across all traced fights.
     *  Printed at the end of the log. */
    private final Map<String, double[]> chaseVs = new TreeMap<>();

    Trace(Tournament tournament, Path file, int max) {
        this.tournament = tournament;
        this.max = max;
        try {
            // APPEND means later runs add to the same file instead of replacing it.
            this.out = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // The hooks below are still installed even when opening fails; they just write
            // nothing.
            Tournament.log("cannot write " + file + ": " + e);
        }
        // Must be read before the assignments below, or close would restore our own hooks.
        this.prevHit = Combat.hitHook;
        this.prevStart = StandManager.startHook;
        Combat.hitHook = this::onHit;
        StandManager.startHook = this::onStart;
    }

    void close() {
        // The per-kit summary is skipped when no traced fight ever had a fighter out of reach.
        if (!chaseVs.isEmpty()) {
            line("=== closing in on each kit (all traced fights) ===");
            for (Map.Entry<String, double[]> e : chaseVs.entrySet())
                line("  vs " + e.getKey() + ": " + chaseText(e.getValue()));
            flush();
        }
        Combat.hitHook = prevHit;
        StandManager.startHook = prevStart;
        // Nulling out makes any later line or flush call a no-op instead of writing to a closed
        // stream.
        try { if (out != null) out.close(); } catch (IOException ignored) {}
        out = null;
    }

    /** Called when a fight starts. Decides whether to trace it. */
    void begin(Fight f, List<String> focus) {
        if (out == null || traced >= max || f.fighters.size() != 2) return;
        boolean mine = false;
        // The loop does not stop early; the fight qualifies if either fighter's kit is in the
        // focus list.
        for (Fight.Fighter x : f.fighters) if (focus.contains(x.rec.kit)) mine = true;
        if (!mine) return;
        // Incremented before the header is written, so the first traced fight with max 5 prints
        // (1/5).
        traced++;
        live.put(f, Boolean.TRUE);
        Fight.Fighter first = f.fighters.get(0);
        Fight.Fighter second = f.fighters.get(1);
        line("=== fight " + f.result.id + ": " + first.rec.kit + " vs " + second.rec.kit
                + " (" + traced + "/" + max + ") ===");
    }

    /** Called every fight tick. For traced fights, updates the chase tallies and writes a status
     *  line every 20 ticks. */
    void tick(Fight f) {
        if (!live.containsKey(f)) return;
        Fight.Fighter first = f.fighters.get(0);
        Fight.Fighter second = f.fighters.get(1);
        // Either fighter lacking an npc skips both the tallies and the status line for this tick.
        if (first.npc == null || second.npc == null) return;
        // Called in both directions so each fighter is tallied against its own opponent.
        chaseTick(first, second);
        chaseTick(second, first);
        // Status lines are only written on ticks divisible by 20; chase tallies above still run
        // every tick.
        if (f.ticks % 20 != 0) return;
        line(String.format(Locale.ROOT, "f%d t=%d d=%.1f | %s | %s",
                f.result.id, f.ticks, first.npc.method_5739(second.npc), state(first), state(second)));
    }

    // ---- telemetry ----

    /** Called as a fight ends. Writes the end line and per-fighter move counts (how often a move
     *  started, landed, or did anything) only for fights being watched. */
    void end(Fight f) {
        // Remove returns null for fights never traced, and a second end on the same fight also
        // returns here.
        if (live.remove(f) == null) return;
        // Winner 0 maps to A, 1 to B, -1 to draw, and any other value to aborted.
        String w = f.result.winner == 0 ? "A" : f.result.winner == 1 ? "B"
                : f.result.winner == -1 ? "draw" : "aborted";
        line("f" + f.result.id + " end: " + f.result.end + ", winner " + w + " after " + f.ticks + " ticks");
        for (Fight.Fighter x : f.fighters) {
            if (x.npc == null) continue;
            NpcStats s = x.npc.brain.stats;
            StringBuilder sb = new StringBuilder("  " + x.rec.kit + " moves (started/landed/did something, dmg):");
            for (Slot sl : Slot.VALUES) {
                int i = sl.ordinal();
                // A slot is listed if it was started or pressed; the pressed count itself is not
                // printed.
                if (s.started[i] == 0 && s.pressed[i] == 0) continue;
                sb.append(' ').append(sl.name().toLowerCase(Locale.ROOT)).append(' ')
                        .append(s.started[i]).append('/').append(s.landed[i]).append('/').append(s.worked[i]);
                if (s.dealt[i] > 0) sb.append(String.format(Locale.ROOT, " %.1f", s.dealt[i]));
                sb.append(';');
            }
            sb.append(String.format(Locale.ROOT, " guards %d counters %d dodges %d bursts %d, dealt %.1f taken %.1f",
                    s.guards, s.counters, s.dodges, s.bursts, x.rec.dealt, x.rec.taken));
            line(sb.toString());

            // Removed so the identity map does not keep tallies for fighters of finished fights.
            double[] closing = chase.remove(x);
            if (closing != null) {
                line("  " + x.rec.kit + " closing in: " + chaseText(closing));
                // The tally is credited to the opponent's kit, so chaseVs reads as time spent
                // closing in on that kit.
                for (Fight.Fighter o : f.fighters) if (o != x) {
                    double[] sum = chaseVs.computeIfAbsent(o.rec.kit, k -> new double[C_N]);
                    for (int i = 0; i < C_N; i++) sum[i] += closing[i];
                }
            }
        }
        line("");
        // Flushed after every fight so the log can be read while a run is still going.
        flush();
    }

    /** One tick of the chase tally: while a living fighter is out of reach, bin the tick by what
     *  it was doing, in state priority order. */
    private void chaseTick(Fight.Fighter x, Fight.Fighter o) {
        NpcBrain brain = x.npc.brain;
        // Only ticks where the distance to the opponent exceeds reachTop + 0.5 and the fighter is
        // still alive are counted.
        if (x.npc.method_5739(o.npc) <= brain.reachTop + 0.5 || !x.npc.method_5805()) return;
        double[] counts = chase.computeIfAbsent(x, k -> new double[C_N]);
        int now = StandManager.now();
        StandRuntime rt = StandManager.get(x.npc);
        Status st = Status.peek(x.npc);
        // The per-tick movement vector length times 20 gives blocks per second, matching the b/s
        // labels.
        double speed = rt == null ? 0 : rt.moveVec.method_37267() * 20.0;
        // Every counted tick goes into C_OUT and into exactly one of lock, root, busy, guard,
        // chase or other, so those six sum to C_OUT.
        counts[C_OUT]++;
        // Both an active lock and a hold that has not yet expired count as stunned.
        if (st != null && (st.locked(now) || now < st.heldUntil)) {
            counts[C_LOCK]++;
        } else if (st != null && st.rooted(now)) {
            counts[C_ROOT]++;
        } else if (rt != null && rt.action != null) {
            counts[C_BUSY]++;
        } else if (rt != null && rt.guarding) {
            counts[C_GUARD]++;
        } else if (now - brain.chaseTick <= 1) {
            // the brain chased this tick: measure the actual closing speed and the cause of any shortfall
            counts[C_CHASE]++;
            counts[C_SPD] += speed;
            if (x.npc.method_5624()) counts[C_SPRINT]++;
            if (x.npc.field_5976) counts[C_BUMP]++;
            if (!x.npc.method_24828()) counts[C_AIR]++;
            if (brain.aimedAway()) counts[C_AWAY]++;
            class_1324 attr = x.npc.method_5996(class_5134.field_23719);
            // Example: with a second value of 0.1, a sprinting fighter counts as slowed below
            // 0.125 and a walking one below 0.095.
            if (attr != null && attr.method_6194() < attr.method_6201() * (x.npc.method_5624() ? 1.25 : 0.95)) counts[C_SLOW]++;
        } else {
            counts[C_OTHER]++;
            // Speed is summed only for these ticks so chaseText can average it over the other
            // count alone.
            counts[C_OSPD] += speed;
        }
    }

    // counter slots for chaseTick
    private static final int C_OUT = 0, C_LOCK = 1, C_ROOT = 2, C_BUSY = 3, C_GUARD = 4, C_CHASE = 5,
            C_SPD = 6, C_SPRINT = 7, C_BUMP = 8, C_AIR = 9, C_AWAY = 10, C_SLOW = 11, C_OTHER = 12,
            C_OSPD = 13, C_N = 14;

    /** Human-readable line for one chase tally. */
    private static String chaseText(double[] counts) {
        // Both divisors are at least 1, so a tally with no out-of-reach ticks prints zeros instead
        // of dividing by zero. Example: 40 out ticks, 10 of them chasing with speeds summing to
        // 45, gives chasing 25% and 4.5b/s.
        double n = Math.max(1, counts[C_OUT]);
        double ch = Math.max(1, counts[C_CHASE]);
        return String.format(Locale.ROOT,
                "out of reach %.0f ticks: stunned %.0f%% rooted %.0f%% in a move %.0f%% guarding %.0f%%"
                        + " chasing %.0f%% other %.0f%% (%.1fb/s); chasing at %.1fb/s, sprinting %.0f%%,"
                        + " bumping %.0f%%, airborne %.0f%%, facing away %.0f%%, slowed %.0f%%",
                counts[C_OUT],
                100 * counts[C_LOCK] / n, 100 * counts[C_ROOT] / n, 100 * counts[C_BUSY] / n,
                100 * counts[C_GUARD] / n, 100 * counts[C_CHASE] / n, 100 * counts[C_OTHER] / n,
                counts[C_OSPD] / Math.max(1, counts[C_OTHER]),
                counts[C_SPD] / ch, 100 * counts[C_SPRINT] / ch, 100 * counts[C_BUMP] / ch,
                100 * counts[C_AIR] / ch, 100 * counts[C_AWAY] / ch, 100 * counts[C_SLOW] / ch);
    }

    /**
     * Joins the active tags with + and prints free when there are none; the meter is shown only
     * when a stand runtime exists.
     */
    private String state(Fight.Fighter x) {
        int now = StandManager.now();
        StandRuntime rt = StandManager.get(x.npc);
        Status st = Status.peek(x.npc);
        List<String> what = new ArrayList<>();
        if (rt != null && rt.action != null) what.add(rt.actionSlot.name().toLowerCase(Locale.ROOT));
        if (rt != null && rt.guarding) what.add("guard");
        // This tag checks stunned, while chaseTick bins ticks by locked or held, so the two can
        // differ.
        if (st != null && st.stunned(now)) what.add("STUN");
        if (st != null && st.rooted(now)) what.add("ROOT");
        if (rt != null && !rt.summoned) what.add("stand off");
        if (x.npc.method_5767()) what.add("invisible");
        double speed = rt == null ? 0 : rt.moveVec.method_37267() * 20.0;
        String meter = rt == null ? "" : String.format(Locale.ROOT, " m%.0f", rt.resource);
        return String.format(Locale.ROOT, "%s %.1fhp%s %s %.1fb/s -> %s",
                short_(x.rec.kit), x.npc.method_6032(), meter, what.isEmpty() ? "free" : String.join("+", what),
                speed, x.npc.brain.intent);
    }

    /**
     * Logs the hit once, under the first live fight in which either the attacker or the target is
     * a fighter.
     */
    private void onHit(Hit h, Integer stun) {
        if (prevHit != null) prevHit.accept(h, stun);
        if (live.isEmpty() || h.target == null) return;
        for (Fight f : live.keySet()) {
            Fight.Fighter by = h.attacker == null ? null : f.fighterOf(h.attacker);
            Fight.Fighter on = f.fighterOf(h.target);
            if (by == null && on == null) continue;
            String flags = (h.blocked ? " BLOCKED" : "") + (h.perfectGuarded ? " PERFECT" : "")
                    + (!h.landed ? " no-land" : "") + (h.has(64) ? " ult" : "")
                    + (h.has(4096) ? " dot" : "")
                    + (h.via != null && h.via != h.attacker ? " via " + h.via.method_5864().method_35050() : "");
            // A distance of -1 marks a hit with no attacker.
            double d = h.attacker == null ? -1 : h.attacker.method_5739(h.target);
            line(String.format(Locale.ROOT, "  f%d t=%d %s > %s: %s %.2f dmg, stun %d, d=%.1f%s",
                    f.result.id, f.ticks, by == null ? "?" : short_(by.rec.kit),
                    on == null ? h.target.method_5864().method_35050() : short_(on.rec.kit),
                    h.slot == null ? "kit" : h.slot.name().toLowerCase(Locale.ROOT),
                    h.dealt, stun, d, flags));
            // Returning here keeps a hit from being logged twice if the entity somehow appeared in
            // two traced fights.
            return;
        }
    }

    private void onStart(StandRuntime rt, Slot slot) {
        if (prevStart != null) prevStart.accept(rt, slot);
        if (live.isEmpty()) return;
        for (Fight f : live.keySet()) {
            Fight.Fighter x = f.fighterOf(rt.p);
            if (x == null) continue;
            // Taking the other of two fighters is valid because begin only admits fights with
            // exactly two.
            Fight.Fighter o = f.fighters.get(0) == x ? f.fighters.get(1) : f.fighters.get(0);
            // Prints -1 when the opponent has no npc.
            double d = o.npc == null ? -1 : rt.p.method_5739(o.npc);
            line(String.format(Locale.ROOT, "  f%d t=%d %s starts %s \"%s\" d=%.1f",
                    f.result.id, f.ticks, short_(x.rec.kit), slot.name().toLowerCase(Locale.ROOT),
                    rt.kit.move(slot) == null ? "?" : rt.kit.move(slot).label(rt.kit.hudFlags(rt)), d));
            return;
        }
    }

    /**
     * Truncates kit names to 14 characters to keep log columns short; a 20-character name keeps
     * its first 14.
     */
    private static String short_(String kit) { return kit.length() <= 14 ? kit : kit.substring(0, 14); }

    private void line(String s) {
        if (out == null) return;
        // Write errors are swallowed so tracing can never interrupt a fight.
        try { out.write(s); out.newLine(); } catch (IOException ignored) {}
    }

    private void flush() {
        try { if (out != null) out.flush(); } catch (IOException ignored) {}
    }
}
