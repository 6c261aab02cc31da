/*
 * Folds per-fight results into per-kit and per-pair counters, then renders them as a text report
 * and a JSON summary. add() is called once per FightResult: it charges errors first, drops aborted
 * fights from every statistic, then sums slot, move and win/draw/loss counts into one KitAgg per
 * kit and, for non-mirror 1v1 fights of exactly two fighters, into a Matchup keyed by the sorted
 * kit ids. text() and json() only read that accumulated state plus the hung set. Both call
 * fishing(), which recomputes its list from the kits map on each call.
 */
package com.beltania.battle;

import com.beltania.stand.Kits;
import com.beltania.stand.Move;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Aggregates FightResults into the power report (text and JSON). A kit is overpowered/underpowered
 *  by the Wilson 95% interval on its 1v1 win rate, never a point estimate. Fishing compares, per
 *  slot, how often presses start and how often starts land, cross-checked with the kit's time in
 *  its fighting band. */
public final class Report {
    public static final double FISH_LAND = 0.15;     // land share below which a much-pressed slot is fishing
    /**
     * Also reused by fishing() as the minimum number of presses before a slot can be called
     * fishing.
     */
    public static final int MIN_FIGHTS_POWER = 20;   // fights before OP/UP may be called at all
    /**
     * Compared against different counts: n1 for the draw flag, fights for usage and fishing,
     * slotDataFights in noDamagePath.
     */
    public static final int MIN_FIGHTS_USAGE = 10;   // fights before usage flags are judged
    public static final double OP_LOWER = 0.62;      // Wilson lower bound above this → OP
    public static final double UP_UPPER = 0.38;      // Wilson upper bound below this → UP
    public static final double STALL_DRAWS = 0.40;   // draw share of 1v1 at or above this → stalling
    /**
     * Only limits the lopsided list in text(); json() writes every matchup whatever its count.
     */
    public static final int MIN_MATCHUP = 4;
    /** Kits that froze the server this run; listed first among the flags. */
    public final Set<String> hung = new LinkedHashSet<>();

    /** Everything about a run that isn't derivable from its fights. */
    public record RunInfo(String started, String status, double hours,
                          int concurrency, int maxConcurrency, double ticksPerSec, double msPerTick,
                          String config, int kits) {}

    /**
     * Per-kit totals. n1/w1/d1/l1 cover 1v1 fights, n4/w4/d4 team fights (team losses are n4 - w4
     * - d4), and the slot arrays are indexed by Slot ordinal.
     */
    public static final class KitAgg {
        public final String id;
        /**
         * ttkN counts 1v1 wins and ttkTicks sums their fight lengths; noContact counts 1v1 draws
         * whose total damage stayed under 0.5.
         */
        public int n1, w1, d1, l1, ttkN, noContact;            // 1v1
        public long ttkTicks;
        public double dealt1, taken1;                          // summed per-fight damage, 1v1 fights
        /** Damage dealt in all fights, team and solo. */
        public double dealtAll;
        /**
         * fights is incremented together with exactly one of n1 or n4 for each non-aborted fight,
         * so it equals n1 + n4.
         */
        public int n4, w4, d4, fights;
        /**
         * Every per-slot array is sized by Slot.VALUES, so index i always means Slot.VALUES[i].
         */
        public final long[] pressed = new long[Slot.VALUES.length];
        public final long[] started = new long[Slot.VALUES.length];
        public final long[] landed = new long[Slot.VALUES.length];
        public final long[] followups = new long[Slot.VALUES.length];
        public final long[] worked = new long[Slot.VALUES.length];
        public final double[] slotDealt = new double[Slot.VALUES.length];
        /** Per-move totals by HUD name ("slot:name"), five values each; the last is damage dealt. */
        public final Map<String, double[]> byLabel = new TreeMap<>();
        /** Fights that carried per-slot data. */
        public int slotDataFights;
        /**
         * ticksInRange / ticksWithTarget is the "band" share used by fishing() and the table.
         */
        public long ults, ticksWithTarget, ticksInRange;
        public long guards, counters, dodges;
        /**
         * Unlike every other counter, the error counts also include aborted fights.
         */
        public int brainErrors, moveErrors, entityErrors, aborted;
        /**
         * Message from the first erroring fighter that carried one; never replaced once set.
         */
        public String firstError;

        KitAgg(String id) { this.id = id; }
        /**
         * Draws count half: 6 wins, 2 draws in 10 fights give (6 + 1) / 10 = 0.70. With no 1v1
         * fights the score is 0.
         */
        public double score() { return n1 == 0 ? 0 : (w1 + 0.5 * d1) / (double) n1; }
        /** Wilson 95% interval: [lower, upper]. */
        public double[] ci() { return wilson(score(), n1); }
        /**
         * Sum of the three error kinds; aborted fights are kept apart.
         */
        public int errors() { return brainErrors + moveErrors + entityErrors; }
    }

    /**
     * Head-to-head record for one unordered pair. add() always puts the lexicographically smaller
     * id in a, and aw/bw are wins for a and b.
     */
    public static final class Matchup {
        public final String a, b;                              // a < b
        public int n, aw, bw, d;
        Matchup(String a, String b) { this.a = a; this.b = b; }
        /**
         * Defaults to an even 0.5 when the pair has no fights.
         */
        double aScore() { return n == 0 ? 0.5 : (aw + 0.5 * d) / (double) n; }
    }

    /**
     * TreeMap, so kits are visited in id order, which fixes the order of flag lines and of JSON
     * keys.
     */
    public final Map<String, KitAgg> kits = new TreeMap<>();
    /**
     * Keyed "a|b" with a < b, so both fighter orders land on one entry.
     */
    public final Map<String, Matchup> matchups = new HashMap<>();
    /**
     * fights excludes aborted ones and equals fights1 + fights4; draws spans both kinds.
     */
    public int fights, fights1, fights4, aborted, draws;
    public int brainErrors, moveErrors, entityErrors;

    /**
     * Creates the aggregate on first use, so a kit seen only through errors still gets an entry.
     */
    public KitAgg kit(String id) { return kits.computeIfAbsent(id, KitAgg::new); }

    public void add(FightResult r) {
        // Errors are counted for every fight; an aborted fight is charged to the kits that
        // errored in it, or to every kit in it when none did.
        boolean anyErr = false;
        for (FightResult.Fighter f : r.fighters) {
            if (f.errors() == 0) continue;
            anyErr = true;
            KitAgg k = kit(f.kit);
            k.brainErrors += f.brainErrors;
            k.moveErrors += f.moveErrors;
            k.entityErrors += f.entityErrors;
            brainErrors += f.brainErrors;
            moveErrors += f.moveErrors;
            entityErrors += f.entityErrors;
            if (k.firstError == null && f.error != null) k.firstError = f.error;
            if (r.aborted()) k.aborted++;
        }
        // An aborted fight stops here and adds nothing to any statistic. When no fighter reported
        // an error, the abort is charged to every kit in the fight instead.
        if (r.aborted()) { aborted++; if (!anyErr) for (FightResult.Fighter f : r.fighters) kit(f.kit).aborted++; return; } // excluded from stats
        fights++;
        // A winner of -1 marks a draw.
        if (r.winner == -1) draws++;
        boolean team = r.teamFight();
        if (team) fights4++; else fights1++;

        // Total damage in the fight; a draw with almost none counts as a no-contact draw.
        float totalDealt = 0;
        // Sums dealt plus taken over all fighters; only its comparison with 0.5 for no-contact
        // draws uses it.
        for (FightResult.Fighter f : r.fighters) totalDealt += f.dealt + f.taken;

        for (FightResult.Fighter f : r.fighters) {
            KitAgg k = kit(f.kit);
            k.fights++;
            // Slot counts are summed for team and solo fights alike.
            for (int i = 0; i < Slot.VALUES.length; i++) {
                k.pressed[i] += f.pressed[i];
                k.started[i] += f.started[i];
                k.landed[i] += f.landed[i];
                k.followups[i] += f.followups[i];
                k.worked[i] += f.worked[i];
                k.slotDealt[i] += f.slotDealt[i];
            }
            if (f.slotData) k.slotDataFights++;
            for (var e : f.byLabel.entrySet()) {
                // Each incoming value array is read at indexes 0 through 4, so it must hold at
                // least five values.
                double[] a = k.byLabel.computeIfAbsent(e.getKey(), x -> new double[5]);
                for (int q = 0; q < 5; q++) a[q] += e.getValue()[q];
            }
            k.ults += f.ults();
            k.ticksWithTarget += f.ticksWithTarget;
            k.ticksInRange += f.ticksInRange;
            k.guards += f.guards;
            k.counters += f.counters;
            k.dodges += f.dodges;
            k.dealtAll += f.dealt;
            // drew is only consulted when won is false, so a fighter counts as a win, a draw or
            // (solo only) a loss.
            boolean won = r.winner == f.side;
            boolean drew = r.winner == -1;
            if (team) {
                k.n4++;
                if (won) k.w4++; else if (drew) k.d4++;
            } else {
                k.n1++;
                k.dealt1 += f.dealt;
                k.taken1 += f.taken;
                // Time to kill is taken only from wins, using the fight's full tick count.
                if (won) { k.w1++; k.ttkN++; k.ttkTicks += r.ticks; }
                else if (drew) { k.d1++; if (totalDealt < 0.5f) k.noContact++; }
                else k.l1++;
            }
        }

        // Matchups are taken only from non-team fights with exactly two fighters.
        if (!team && r.fighters.size() == 2) {
            var x = r.fighters.get(0); var y = r.fighters.get(1);
            // Returning is harmless here because this is the last step of add().
            if (x.kit.equals(y.kit)) return; // mirror: no kit-level information
            // Orders the pair by id: "beta" against "alpha" gives a = alpha, key "alpha|beta".
            var a = x.kit.compareTo(y.kit) < 0 ? x : y;
            var b = x == a ? y : x;
            Matchup m = matchups.computeIfAbsent(a.kit + "|" + b.kit, k -> new Matchup(a.kit, b.kit));
            m.n++;
            // Any winner that is neither side, including -1, is recorded as a draw.
            if (r.winner == a.side) m.aw++;
            else if (r.winner == b.side) m.bw++;
            else m.d++;
        }
    }

    /** Wilson interval at 95%. Returns {lo, hi} in [0,1]. */
    public static double[] wilson(double p, int n) {
        // No fights gives the widest interval [0, 1], so neither OP nor UP can be reached.
        if (n <= 0) return new double[]{0, 1};
        // Worked example: p = 0.70, n = 20 gives den ≈ 1.192, c ≈ 0.668, h ≈ 0.187, so [0.48,
        // 0.85]. That is not OP, because the lower bound must exceed 0.62.
        double z = 1.96, z2 = z * z;
        double den = 1 + z2 / n;
        double c = (p + z2 / (2 * n)) / den;
        double h = z * Math.sqrt(p * (1 - p) / n + z2 / (4.0 * n * n)) / den;
        // Clamped to [0, 1]. c - h never exceeds c + h, so lo <= hi always holds.
        return new double[]{Math.max(0, c - h), Math.min(1, c + h)};
    }

    private static String f2(double v) { return String.format(Locale.ROOT, "%.2f", v); }
    /**
     * Drops the leading zero so the CI column stays narrow: 0.64 becomes ".64", while 1.00 stays
     * "1.00".
     */
    private static String f2s(double v) { String s = f2(v); return s.startsWith("0.") ? s.substring(1) : s; } // .64
    private static String f1(double v) { return String.format(Locale.ROOT, "%.1f", v); }
    /**
     * Rounds to a whole percent: 0.4 becomes "40%".
     */
    private static String pct(double v) { return String.format(Locale.ROOT, "%d%%", Math.round(v * 100)); }
    /**
     * Lower-case enum name, used both as the text label and as the JSON key.
     */
    private static String slot(int i) { return Slot.VALUES[i].name().toLowerCase(Locale.ROOT); }

    // ---- fishing -----------------------------------------------------------------------

    /** Slots whose job is not landing on the foe (guard, defensive, mobility); their land rate
     *  says nothing about the kit. */
    static boolean landIrrelevant(int slot) {
        var s = Slot.VALUES[slot];
        return s == Slot.GUARD || s == Slot.DEFENSIVE || s == Slot.MOBILITY;
    }

    /** With enough per-slot data, a slot that never landed and dealt no damage has no damage
     *  path to judge. */
    static boolean noDamagePath(KitAgg k, int slot) {
        // Only applies once at least MIN_FIGHTS_USAGE fights carried slot data; before that every
        // slot is still judged.
        return k.slotDataFights >= MIN_FIGHTS_USAGE && k.landed[slot] == 0 && k.slotDealt[slot] <= 0.0f;
    }

    /**
     * One fishing finding; slot is the Slot ordinal.
     */
    record Fish(String kit, int slot, long pressed, long started, long landed, String verdict) {}

    /** A kit is fishing a slot when it presses it often (at least once per fight) yet it almost
     *  never lands. The land share is taken over starts when there are 5+ starts, otherwise over
     *  presses; the start share and the time in band decide whether the NPC or the kit is to blame. */
    List<Fish> fishing() {
        List<Fish> out = new ArrayList<>();
        for (KitAgg k : kits.values()) {
            // Kits with fewer than MIN_FIGHTS_USAGE fights are never judged.
            if (k.fights < MIN_FIGHTS_USAGE) continue;
            // Share of ticks with a target that were spent in the fighting band.
            double inRange = k.ticksWithTarget == 0 ? 0 : k.ticksInRange / (double) k.ticksWithTarget;
            for (int i = 0; i < Slot.VALUES.length; i++) {
                if (landIrrelevant(i) || noDamagePath(k, i)) continue;
                long p = k.pressed[i], s = k.started[i], l = k.landed[i];
                // Needs at least 20 presses and on average at least one per fight: 25 presses over
                // 30 fights is skipped.
                if (p < MIN_FIGHTS_POWER || p / (double) k.fights < 1.0) continue;
                if (i == Slot.ULTIMATE.ordinal() && s == 0) continue; // kept-in ultimate, not fishing
                // Example: 100 presses, 3 starts, 1 land uses presses, giving 0.01. With 10 starts
                // and 1 land it uses starts, giving 0.10. Both are below FISH_LAND.
                double land = s >= 5 ? l / (double) s : l / (double) p;
                if (land >= FISH_LAND) continue;
                // p is at least 20 here, so this never divides by zero.
                double startRate = s / (double) p;
                String verdict;
                // The blame order is fixed: a low start share first, then too little time in band,
                // otherwise the kit itself.
                if (startRate < 0.40) {
                    verdict = "LIKELY NPC: only " + pct(startRate) + " of presses start (pressing into cooldowns/refusals)";
                } else if (inRange < 0.25) {
                    verdict = "LIKELY NPC: in its fighting band only " + pct(inRange) + " of the time";
                } else {
                    verdict = "LIKELY KIT: starts " + pct(startRate) + " of presses, lands "
                        + pct(land) + " of starts";
                }
                out.add(new Fish(k.id, i, p, s, l, verdict));
            }
        }
        // Most presses first. List.sort is stable, so ties keep kit-id then slot order.
        out.sort(Comparator.comparingLong(f -> -f.pressed));
        return out;
    }

    // ---- text --------------------------------------------------------------------------

    public String text(RunInfo run) {
        // One entry per output line, joined with newlines at the end.
        List<String> L = new ArrayList<>();

        L.add("STAND ARENA NPC BATTLES   run started " + run.started() + "   status: " + run.status());
        L.add("fights " + fights + " (1v1 " + fights1 + ", 4v4 " + fights4
            + ", draws " + draws + ", aborted " + aborted + ")   " + f2(run.hours()) + " h   concurrency "
            + run.concurrency() + "/" + run.maxConcurrency() + "   "
            + f1(run.ticksPerSec()) + " ticks/s (" + f1(run.ticksPerSec() / 20.0) + "x real time, "
            + f1(run.msPerTick()) + " ms/tick)");
        L.add("kits " + run.kits() + "   errors: move " + moveErrors + ", brain " + brainErrors
            + ", entity " + entityErrors + "   config: " + run.config());
        L.add("win% = (wins + draws/2) / 1v1 fights, [95% Wilson]. OP/UP need " + MIN_FIGHTS_POWER + "+ fights: OP if low > " + f2(OP_LOWER) + ", UP if high < " + f2(UP_UPPER) + ".");
        L.add("");

        // ---- flags ----
        List<KitAgg> rows = new ArrayList<>(kits.values());
        // Drops kits with no counted fights and no errors or aborts; error-only kits stay so the
        // error section can list them.
        rows.removeIf(k -> k.n1 == 0 && k.n4 == 0 && k.errors() == 0 && k.aborted == 0);
        // Tags per kit in the order they are added; tag() keeps each one once.
        Map<String, List<String>> tags = new HashMap<>();
        List<String> op = new ArrayList<>(), up = new ArrayList<>(), stall = new ArrayList<>(), noUlt = new ArrayList<>(), never = new ArrayList<>(), errs = new ArrayList<>();

        for (KitAgg k : rows) {
            double sc = k.score();
            double[] ci = k.ci();
            // Example: "kitA 0.70 [0.48-0.85] n=20".
            String wr = k.id + " " + f2(sc) + " [" + f2(ci[0]) + "-" + f2(ci[1]) + "] n=" + k.n1;
            // OP and UP can't both hold: lo <= hi and OP_LOWER is above UP_UPPER.
            if (k.n1 >= MIN_FIGHTS_POWER && ci[0] > OP_LOWER) { op.add(wr); tag(tags, k.id, "OP"); }
            if (k.n1 >= MIN_FIGHTS_POWER && ci[1] < UP_UPPER) { up.add(wr); tag(tags, k.id, "UP"); }
            // Counts only 1v1 draws, over at least MIN_FIGHTS_USAGE 1v1 fights.
            if (k.n1 >= MIN_FIGHTS_USAGE && (double) k.d1 / k.n1 >= STALL_DRAWS) {
                stall.add(k.id + " draws " + pct((double) k.d1 / k.n1) + " of " + k.n1
                    + (k.noContact > 0 ? " (" + k.noContact + " with no damage at all)" : ""));
                tag(tags, k.id, "DRAWS");
            }
            // Usage checks need the kit definition; when Kits.get returns null they are skipped.
            StandKit sk = Kits.get(k.id);
            if (sk != null && k.fights >= MIN_FIGHTS_USAGE) {
                int u = Slot.ULTIMATE.ordinal();
                // Flags a defined ultimate that never started, even when it was pressed.
                if (sk.move(Slot.ULTIMATE) != null && k.started[u] == 0) {
                    noUlt.add(k.id + " (" + k.fights + " fights, pressed " + k.pressed[u] + ")");
                    tag(tags, k.id, "NOULT");
                }
                // Slots with a move that was never pressed, started or followed up.
                List<String> unused = new ArrayList<>();
                for (Slot s : Slot.VALUES) {
                    if (s == Slot.ULTIMATE || sk.move(s) == null) continue;
                    // The guard slot only counts when the kit has its own guard.
                    if (s == Slot.GUARD && !sk.customGuard()) continue;
                    // A slot counts as unused only when pressed, started and followups are all
                    // zero.
                    if (k.pressed[s.ordinal()] == 0 && k.started[s.ordinal()] == 0 && k.followups[s.ordinal()] == 0)
                        unused.add(s.name().toLowerCase(Locale.ROOT));
                }
                if (!unused.isEmpty()) { never.add(k.id + ": " + String.join(", ", unused)); tag(tags, k.id, "UNUSED"); }
            }
            if (k.errors() > 0 || k.aborted > 0) {
                errs.add(k.id + ": move " + k.moveErrors + ", brain " + k.brainErrors + ", entity "
                    + k.entityErrors + ", aborted fights " + k.aborted
                    + (k.firstError == null ? "" : " | " + k.firstError));
                tag(tags, k.id, "ERR");
            }
        }
        // Computed once and reused both for tags and for the section lines.
        List<Fish> fish = fishing();
        for (Fish f : fish) tag(tags, f.kit(), "FISH");

        L.add("== FLAGS ==");
        // Frozen kits are listed first.
        List<String> froze = new ArrayList<>();
        // hung keeps insertion order. A hung kit with no counted fights gets the FROZE tag but
        // never appears in the table.
        for (String k : hung) {
            froze.add(k + " (left out of the rest of the run; stack in hangs.txt)");
            tag(tags, k, "FROZE");
        }
        section(L, "SERVER FROZE IN THIS KIT", froze, 20);
        section(L, "OVERPOWERED", op, 20);
        section(L, "UNDERPOWERED", up, 20);
        section(L, "ERRORS (first error shown)", errs, 20);
        List<String> fishLines = new ArrayList<>();
        for (Fish f : fish) fishLines.add(f.kit() + " " + slot(f.slot()) + ": pressed " + f.pressed()
            + ", started " + f.started() + ", landed " + f.landed() + " -> " + f.verdict());
        section(L, "FISHING (pressed a lot, lands < " + pct(FISH_LAND) + ")", fishLines, 30);
        List<String> idle = new ArrayList<>();
        // Only judged when some kit reported any worked count at all.
        boolean anyWorked = false;
        // Without any worked counts, every attack slot would look idle, so the section is left
        // empty instead.
        for (KitAgg k : rows) for (long w : k.worked) if (w > 0) { anyWorked = true; break; }
        if (anyWorked) for (KitAgg k : rows) for (int i = 0; i < Slot.VALUES.length; i++) {
            Slot sl = Slot.VALUES[i];
            if (sl == Slot.MOBILITY || sl == Slot.DEFENSIVE || sl == Slot.GUARD) continue; // not attack slots
            // Needs at least 40 starts before judging.
            if (k.started[i] < 40) continue;
            // Self-only moves never touch a foe by design.
            StandKit sk = Kits.get(k.id);
            Move mv = sk == null ? null : sk.move(sl);
            if (mv != null && mv.selfOnly) continue;
            // Under 3% of starts: 100 starts with 2 worked is listed, since 2 < 3.
            if (k.worked[i] < k.started[i] * 0.03)
                idle.add(k.id + " " + slot(i) + ": started " + k.started[i]
                    + ", did something to a foe " + k.worked[i] + " times");
        }
        section(L, "DOES NOTHING (started 40+, touched a foe in < 3% of starts;"
            + " self-buffs belong here by design)", idle, 60);
        section(L, "ULTIMATE NEVER FIRED", noUlt, 20);
        section(L, "NEVER USED (slots with a move, never pressed)", never, 25);
        // Per-move accounting by HUD name: forms sharing a slot are judged as separate moves.
        List<String> formIdle = new ArrayList<>(), twoMoves = new ArrayList<>(), uncredited = new ArrayList<>();
        // Every byLabel key must contain ':', or the substring calls below throw.
        for (KitAgg k : rows) {
            if (k.byLabel.isEmpty()) continue;
            // Use per slot and how many moves share each slot; total is the damage credited to moves.
            Map<String, double[]> slotUse = new HashMap<>();
            Map<String, Integer> slotNames = new HashMap<>();
            double total = 0;
            for (var e : k.byLabel.entrySet()) {
                String sl = e.getKey().substring(0, e.getKey().indexOf(':'));
                double[] v = e.getValue();
                // A move's uses are values 0 and 3 added together; the slot total sums this over
                // every name sharing the slot prefix.
                slotUse.computeIfAbsent(sl, x -> new double[1])[0] += v[0] + v[3];
                slotNames.merge(sl, 1, Integer::sum);
                // total is the damage credited to named moves, the sum of value 4.
                total += v[4];
            }
            for (var e : k.byLabel.entrySet()) {
                String key = e.getKey(), sl = key.substring(0, key.indexOf(':'));
                double[] v = e.getValue();
                double use = v[0] + v[3];
                double slotTotal = slotUse.get(sl)[0];
                // A slot counts as having forms when more than one name shares its prefix.
                boolean form = slotNames.get(sl) > 1;
                // A form move taking under 5% of its slot's uses.
                if (form && slotTotal >= 40 && use < slotTotal * 0.05)
                    formIdle.add(k.id + " " + key + ": " + (int) use + " of " + (int) slotTotal
                        + " uses of that slot (" + pct(use / slotTotal) + ")");
                // Looked up on each name, not once per kit; it is null for kits Kits doesn't know.
                StandKit sk = Kits.get(k.id);
                // The slot a name belongs to, by enum name.
                Slot slot = null;
                // Matches the prefix to an enum name ignoring case; no match leaves slot null, so
                // mv is null and only the slot checks apply.
                for (Slot q : Slot.VALUES) if (q.name().equalsIgnoreCase(sl)) { slot = q; break; }
                Move mv = sk != null && slot != null ? sk.move(slot) : null;
                // Self-only moves and guard, defensive and mobility slots aren't expected to touch a foe.
                boolean self = (mv != null && mv.selfOnly) || slot == Slot.MOBILITY || slot == Slot.DEFENSIVE || slot == Slot.GUARD;
                // Second test for forms: 20+ starts, yet value 2 stays under 3% of them. A name
                // can be listed by both tests.
                if (form && !self
                        && v[0] >= 20
                        && v[2] < v[0] * 0.03)
                    formIdle.add(k.id + " " + key + ": started " + (int) v[0] + ", did something "
                        + (int) v[2]);
            }
            // Gated on 30+ 1v1 fights, though dealtAll includes team fights. Example: dealtAll
            // 1000 and total 800 leave 200 above 150, so 20% is reported.
            if (k.n1 >= 30 && k.dealtAll > 0 && k.dealtAll - total > k.dealtAll * 0.15)
                uncredited.add(String.format(Locale.ROOT, "%s (%s win): %s of its damage isn't credited to any move (kit-tick hits: traps, riders, gas, damage over time)",
                    k.id, pct(k.score()), pct((k.dealtAll - total) / k.dealtAll)));
            if (total > 0 && k.n1 >= 30) {
                List<double[]> d = new ArrayList<>();
                for (double[] v : k.byLabel.values()) d.add(v);
                // Moves by damage dealt, highest first; compared against the damage credited to moves.
                d.sort((p, q2) -> Double.compare(q2[4], p[4]));
                // With a single move, top2 is just its damage, which always reaches 75% of total.
                double top2 = d.get(0)[4] + (d.size() > 1 ? d.get(1)[4] : 0);
                if (top2 >= total * 0.75) {
                    List<String> names = new ArrayList<>();
                    // Finds the top two names by reference identity, so they are listed in key
                    // order, not damage order.
                    for (var e : k.byLabel.entrySet()) if (e.getValue() == d.get(0) || (d.size() > 1 && e.getValue() == d.get(1))) names.add(e.getKey());
                    // Example: total 1000 with the top two at 500 + 300 = 800 >= 750 reports 80%.
                    twoMoves.add(String.format(Locale.ROOT, "%s (%s win): %s deal %s of its damage, %d moves used",
                        k.id, pct(k.score()), String.join(" + ", names), pct(top2 / total), k.byLabel.size()));
                }
            }
        }
        section(L, "FORM MOVES BARELY USED OR DOING NOTHING (by HUD name; a form's moves counted on their own)", formIdle, 60);
        section(L, "DAMAGE NOT CREDITED TO A MOVE (15%+ of dealt; check the kit's tick code before trimming its moves)", uncredited, 60);
        section(L, "WINS ON TWO MOVES (the top two moves by name deal 75%+ of its damage)", twoMoves, 60);
        section(L, "HIGH DRAW RATE (stalling, >= " + pct(STALL_DRAWS) + ")", stall, 15);

        // ---- table ----
        L.add("");
        List<KitAgg> table = new ArrayList<>(rows);
        // Error-only kits are dropped from the table but kept in the flag sections above.
        table.removeIf(k -> k.n1 == 0 && k.n4 == 0);
        // Kits with 1v1 fights come first, then by score descending, then by id.
        table.sort(Comparator.comparingInt((KitAgg k) -> k.n1 == 0 ? 1 : 0)
            .thenComparingDouble(k -> -k.score()).thenComparing(k -> k.id));
        L.add("== KITS BY 1V1 WIN% ==  (ttk = avg s to win, dmg = dealt per fight, ult = ultimates per fight, band = time in fighting range, 4v4 = team win%/fights)");
        L.add(String.format(Locale.ROOT, "%-3s %-24s %4s %5s %-9s %5s %5s %5s %4s %5s %-8s %s",
            "#", "kit", "n", "win%", "95% CI", "draw", "ttk", "dmg", "ult", "band", "4v4", "flags"));
        int rank = 1;
        for (KitAgg k : table) {
            double[] ci = k.ci();
            // Kits with only team fights show "-" in the 1v1 columns.
            boolean any = k.n1 > 0;
            L.add(String.format(Locale.ROOT, "%-3d %-24s %4d %5s %-9s %5s %5s %5s %4s %5s %-8s %s",
                rank++, cut(k.id, 24), k.n1,
                any ? f2(k.score()) : "-",
                any ? f2s(ci[0]) + "-" + f2s(ci[1]) : "-",
                any ? f2((double) k.d1 / k.n1) : "-",
                k.ttkN == 0 ? "-" : f1(k.ttkTicks / 20.0 / k.ttkN),
                any ? f1(k.dealt1 / k.n1) : "-",
                k.fights == 0 ? "-" : f1((double) k.ults / k.fights),
                k.ticksWithTarget == 0 ? "-" : pct((double) k.ticksInRange / k.ticksWithTarget),
                k.n4 == 0 ? "-" : f2((k.w4 + 0.5 * k.d4) / k.n4) + "/" + k.n4,
                String.join(" ", tags.getOrDefault(k.id, List.of()))));
        }

        // ---- lopsided matchups ----
        L.add("");
        List<Matchup> ms = new ArrayList<>();
        // Pairs with fewer than MIN_MATCHUP fights are left out of the ranking.
        for (Matchup m : matchups.values()) if (m.n >= MIN_MATCHUP) ms.add(m);
        // Most lopsided first; the key can be negative for small samples.
        ms.sort(Comparator.comparingDouble(m -> -lopsided(m)));
        L.add("== MOST LOPSIDED 1V1 MATCHUPS (" + MIN_MATCHUP + "+ fights; W-L-D of the stronger side) ==");
        if (ms.isEmpty()) L.add("  (none with enough fights yet)");
        for (int i = 0; i < Math.min(10, ms.size()); i++) {
            Matchup m = ms.get(i);
            // An exact 0.5 score names a as the stronger side.
            boolean aStrong = m.aScore() >= 0.5;
            String s = aStrong ? m.a : m.b, w = aStrong ? m.b : m.a;
            int sw = aStrong ? m.aw : m.bw, ww = aStrong ? m.bw : m.aw;
            // The printed "low" adds 0.5 back, giving the stronger side's Wilson lower bound.
            L.add("  " + s + " > " + w + "  " + sw + "-" + ww + "-" + m.d
                + "  (" + pct(aStrong ? m.aScore() : 1 - m.aScore()) + ", low " + f2(lopsided(m) + 0.5) + ")");
        }
        return String.join("\n", L) + "\n";
    }

    /** Lower Wilson bound of the stronger side's score — the sort key and the printed number. */
    static double lopsided(Matchup m) {
        // Example: 4-1-0 over 5 fights gives p = 0.8 but a lower bound of about 0.38, so the key
        // is about -0.12 and the pair ranks below larger, milder records.
        double p = Math.max(m.aScore(), 1 - m.aScore());
        return wilson(p, m.n)[0] - 0.5;
    }

    private static void tag(Map<String, List<String>> tags, String id, String t) {
        List<String> l = tags.computeIfAbsent(id, k -> new ArrayList<>());
        // Duplicate tags are ignored, so a kit flagged by several fishing slots shows FISH once.
        if (!l.contains(t)) l.add(t);
    }

    /**
     * Prints "title: none" when empty. Otherwise it prints a header with the full count, at most
     * cap items, and the number left out.
     */
    private static void section(List<String> out, String title, List<String> items, int cap) {
        if (items.isEmpty()) { out.add(title + ": none"); return; }
        out.add(title + " (" + items.size() + "):");
        for (int i = 0; i < Math.min(cap, items.size()); i++) out.add("  " + items.get(i));
        if (items.size() > cap) out.add("  ... and " + (items.size() - cap) + " more (summary.json has all)");
    }

    /**
     * Truncates long ids to the column width so the table stays aligned.
     */
    private static String cut(String s, int n) { return s.length() <= n ? s : s.substring(0, n); }

    // ---- json --------------------------------------------------------------------------

    public String json(RunInfo run) {
        // Builder calls nest: every obj() or arr() must be closed by a matching end() in the same
        // order, or later keys land in the wrong object.
        var j = new FightResult.Json().obj();
        j.key("run").obj()
            .key("started").str(run.started()).key("status").str(run.status())
            .key("hours").num(FightResult.round2(run.hours()))
            .key("fights").num(fights).key("fights1v1").num(fights1).key("fights4v4").num(fights4)
            .key("draws").num(draws).key("aborted").num(aborted)
            .key("concurrency").num(run.concurrency()).key("maxConcurrency").num(run.maxConcurrency())
            .key("ticksPerSec").num(FightResult.round1(run.ticksPerSec()))
            .key("msPerTick").num(FightResult.round1(run.msPerTick()))
            .key("config").str(run.config())
            .key("errors").obj().key("move").num(moveErrors).key("brain").num(brainErrors)
            .key("entity").num(entityErrors).end().end();

        j.key("kits").obj();
        // Covers every kit in the map, including error-only ones the text table drops.
        for (KitAgg k : kits.values()) {
            double[] ci = k.ci();
            j.key(k.id).obj()
                .key("n1").num(k.n1).key("w1").num(k.w1).key("d1").num(k.d1).key("l1").num(k.l1)
                .key("winRate").num(FightResult.round2(k.score()))
                .key("lo").num(FightResult.round2(ci[0])).key("hi").num(FightResult.round2(ci[1]))
                .key("ttkSecs").num(k.ttkN == 0 ? Double.NaN : FightResult.round1(k.ttkTicks / 20.0 / k.ttkN))
                .key("dealtPerFight").num(k.n1 == 0 ? Double.NaN : FightResult.round1(k.dealt1 / k.n1))
                .key("takenPerFight").num(k.n1 == 0 ? Double.NaN : FightResult.round1(k.taken1 / k.n1))
                .key("noContactDraws").num(k.noContact)
                .key("n4").num(k.n4).key("w4").num(k.w4).key("d4").num(k.d4)
                .key("fights").num(k.fights).key("ults").num(k.ults)
                .key("targetTicks").num(k.ticksWithTarget).key("inRangeTicks").num(k.ticksInRange)
                .key("guards").num(k.guards).key("counters").num(k.counters).key("dodges").num(k.dodges);
            j.key("moves").obj();
            // Only slots that were pressed or started appear, each as [pressed, started, landed].
            for (int i = 0; i < Slot.VALUES.length; i++)
                if (k.pressed[i] != 0 || k.started[i] != 0)
                    j.key(slot(i)).arr().num(k.pressed[i]).num(k.started[i]).num(k.landed[i]).end();
            j.end();
            j.key("followups").obj();
            for (int i = 0; i < Slot.VALUES.length; i++)
                if (k.followups[i] > 0) j.key(slot(i)).num(k.followups[i]);
            j.end();
            j.key("worked").obj();
            for (int i = 0; i < Slot.VALUES.length; i++)
                if (k.worked[i] > 0) j.key(slot(i)).num(k.worked[i]);
            j.end();
            j.key("slotDealt").obj();
            for (int i = 0; i < Slot.VALUES.length; i++)
                if (k.slotDealt[i] > 0) j.key(slot(i)).num(FightResult.round1(k.slotDealt[i]));
            j.end();
            j.key("movesByName").obj();
            for (var e : k.byLabel.entrySet()) {
                double[] v = e.getValue();
                // The first four values are truncated to whole numbers; damage keeps one decimal.
                j.key(e.getKey()).arr().num((long) v[0]).num((long) v[1]).num((long) v[2]).num((long) v[3])
                    .num(FightResult.round1(v[4])).end();
            }
            j.end();
            j.key("errors").obj().key("move").num(k.moveErrors).key("brain").num(k.brainErrors)
                .key("entity").num(k.entityErrors).key("abortedFights").num(k.aborted);
            // The key is omitted when no error message was ever seen.
            if (k.firstError != null) j.key("first").str(k.firstError);
            // The first end() closes the errors object, the second the kit's object.
            j.end().end();
        }
        // Closes the kits object opened before the loop.
        j.end();

        j.key("fishing").arr();
        // Recomputed here, so the JSON fishing list matches the text report only if nothing was
        // added in between.
        for (Fish f : fishing()) j.obj().key("kit").str(f.kit()).key("slot").str(slot(f.slot()))
            .key("pressed").num(f.pressed()).key("started").num(f.started())
            .key("landed").num(f.landed()).key("verdict").str(f.verdict()).end();
        j.end();

        j.key("matchups").arr();
        List<Matchup> ms = new ArrayList<>(matchups.values());
        // Sorted by a then b because the HashMap iteration order is unspecified.
        ms.sort(Comparator.comparing((Matchup m) -> m.a).thenComparing(m -> m.b));
        // Each matchup is written as [a, b, n, aw, bw, d].
        for (Matchup m : ms) j.arr().str(m.a).str(m.b).num(m.n).num(m.aw).num(m.bw).num(m.d).end();
        j.end();

        // This end() closes the root object opened at the start.
        return j.end().toString() + "\n";
    }
}
