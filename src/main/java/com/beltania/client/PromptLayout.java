package com.beltania.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Prompt-text placement as a pure function: given the band, a text-width measure and the
 * rectangles to keep clear of, produce word-wrapped line boxes centred on a common axis.
 */
@Environment(EnvType.CLIENT)
public final class PromptLayout {
    /** One prompt line: text, pixel box and colours (already resolved). */
    public record Line(String text, int x, int y, int width, int color, int back) {
    }

    /** A prompt to place; higher priority is placed first. */
    public record Entry(String text, int color, int priority, int back, int seq) {
    }

    public static final int LINE = 10;
    public static final int GAP = 4;
    /** Minimum width of a centred span; also caps its half-width. */
    public static final int MIN_CENTRED = 160;
    /** Minimum width of an off-centre span. */
    public static final int MIN_SPAN = 60;
    public static final int MAX_WIDTH = 320;
    /** Minimum shared width for all rows to use one common span. */
    public static final int MIN_COLUMN = 120;

    private PromptLayout() {
    }

    /**
     * Display order: entries with the same trimmed uppercase text are merged, keeping the highest
     * priority (tie: first seen) and the first entry's seq; survivors sort by priority desc, then
     * seq asc. Blank entries are dropped.
     */
    public static java.util.List<Entry> order(java.util.List<Entry> in) {
        java.util.Map<String, Entry> best = new java.util.LinkedHashMap<>();
        for (Entry e : in) {
            if (e.text() == null || e.text().isBlank()) {
                continue;
            }
            String k = e.text().trim().toUpperCase(java.util.Locale.ROOT);
            Entry had = best.get(k);
            // A later duplicate only replaces an earlier one with strictly higher priority, and
            // then it keeps the earlier seq so its place in ties does not move.
            if (had == null || e.priority() > had.priority()) {
                best.put(k, had == null ? e
                        : new Entry(e.text(), e.color(), e.priority(), e.back(), had.seq()));
            }
        }
        java.util.List<Entry> out = new java.util.ArrayList<>(best.values());
        out.sort((a, b) -> a.priority() != b.priority()
                ? Integer.compare(b.priority(), a.priority())
                : Integer.compare(a.seq(), b.seq()));
        return out;
    }

    /**
     * @param clear rectangles {@code {x0, y0, x1, y1}} the text must keep clear of
     * @return one box per painted line; a prompt that does not fit ends the plan
     */
    public static java.util.List<Line> layout(java.util.List<Entry> entries, int w, int top,
            int floor, int maxLines, java.util.List<int[]> clear,
            java.util.function.ToIntFunction<String> width) {
        java.util.List<int[]> rows = new java.util.ArrayList<>();
        // Rows are LINE pixels tall; a row is used only if its whole height fits above the floor,
        // and rows with no usable span are skipped.
        for (int y = top; y + LINE - 1 <= floor && rows.size() < maxLines; y += LINE) {
            int[] span = span(w, y - 1, y + LINE - 1, clear);
            if (span != null) {
                rows.add(new int[] {y, span[0], span[1]});
            }
        }
        // If all rows share a span at least MIN_COLUMN wide, every row uses it so the lines
        // centre on one axis; otherwise each row keeps its own span.
        int ix0 = Integer.MIN_VALUE;
        int ix1 = Integer.MAX_VALUE;
        for (int[] r : rows) {
            ix0 = Math.max(ix0, r[1]);
            ix1 = Math.min(ix1, r[2]);
        }
        // The literal 120 matches MIN_COLUMN.
        if (!rows.isEmpty() && ix1 - ix0 >= 120) {
            for (int[] r : rows) {
                r[1] = ix0;
                r[2] = ix1;
            }
        }
        java.util.List<Line> out = new java.util.ArrayList<>();
        int next = 0;
        for (Entry e : order(entries)) {
            if (next >= rows.size()) {
                break;
            }
            java.util.List<String> wrapped = wrap(e.text().trim(), rows.subList(next, rows.size()),
                    width);
            boolean fits = wrapped != null;
            if (!fits) {
                if (!out.isEmpty()) {
                    // Only the first prompt may be truncated; later ones that do not fit simply
                    // stop the plan.
                    break; // lower-priority overflow never clips a placed prompt
                }
                wrapped = wrapCut(e.text().trim(), rows.subList(next, rows.size()), width);
            }
            for (String s : wrapped) {
                int[] r = rows.get(next++);
                int tw = width.applyAsInt(s);
                // Lines are centred in their row's span, so with a shared span all lines centre on
                // one axis.
                int cx = (r[1] + r[2]) / 2;
                out.add(new Line(s, cx - tw / 2, r[0], tw, e.color(), e.back()));
            }
            if (!fits) {
                // A truncated prompt used up the remaining rows: it ends the plan.
                break;
            }
        }
        return out;
    }

    /** Free horizontal span for one row: centred on the screen if wide enough, else the widest free run. */
    static int[] span(int w, int y0, int y1, java.util.List<int[]> clear) {
        java.util.List<int[]> free = new java.util.ArrayList<>();
        free.add(new int[] {PromptLayout.GAP, w - PromptLayout.GAP});
        for (int[] c : clear) {
            // Boxes that do not overlap this row's vertical range leave the free runs unchanged.
            if (c[3] <= y0 || c[1] >= y1) {
                continue; // box not on this row
            }
            // Each clear box is widened by GAP on both sides before it is cut out.
            int a = c[0] - PromptLayout.GAP;
            int b = c[2] + PromptLayout.GAP;
            java.util.List<int[]> nf = new java.util.ArrayList<>();
            for (int[] f : free) {
                if (b <= f[0] || a >= f[1]) {
                    nf.add(f);
                    continue;
                }
                if (a > f[0]) {
                    nf.add(new int[] {f[0], a});
                }
                if (b < f[1]) {
                    nf.add(new int[] {b, f[1]});
                }
            }
            free = nf;
        }
        int cx = w / 2;
        // A) symmetric about the centre, as wide as the free run around it allows (≤ MAX_WIDTH).
        for (int[] f : free) {
            if (f[0] <= cx && cx <= f[1]) {
                // Half-width is limited to MIN_CENTRED, so a centred span is at most 320 wide; for
                // example free run 100..700 on a 640 screen gives half 160 and span 160..480.
                int half = Math.min(Math.min(cx - f[0], f[1] - cx), MIN_CENTRED);
                if (half * 2 >= MIN_CENTRED) {
                    return new int[] {cx - half, cx + half};
                }
            }
        }
        // B) the widest free run anywhere, placed as close to the centre as it allows.
        int[] best = null;
        for (int[] f : free) {
            if (best == null || f[1] - f[0] > best[1] - best[0]) {
                best = f;
            }
        }
        // No free run at least MIN_SPAN wide means the row is unusable.
        if (best == null || best[1] - best[0] < MIN_SPAN) {
            return null;
        }
        int bw = Math.min(best[1] - best[0], MAX_WIDTH);
        // The span is centred on the screen when it can be, otherwise pushed to the nearest end of
        // the run.
        int x0 = Math.max(best[0], Math.min(best[1] - bw, cx - bw / 2));
        return new int[] {x0, x0 + bw};
    }

    /** Greedy word wrap into the given line boxes; null when the text does not fit. */
    static java.util.List<String> wrap(String text, java.util.List<int[]> rows,
            java.util.function.ToIntFunction<String> width) {
        java.util.List<String> out = new java.util.ArrayList<>();
        String rest = text;
        for (int[] r : rows) {
            int max = r[2] - r[1];
            // Whatever text remains is placed whole once it fits in this row.
            if (width.applyAsInt(rest) <= max) {
                out.add(rest);
                return out;
            }
            int cut = breakAt(rest, max, width);
            out.add(rest.substring(0, cut).trim());
            rest = rest.substring(cut).trim();
            if (rest.isEmpty()) {
                return out;
            }
        }
        // Null means the text needs more rows than are available.
        return null;
    }

    /** Like wrap, but truncates the text on the last row and marks the cut with "..". */
    static java.util.List<String> wrapCut(String text, java.util.List<int[]> rows,
            java.util.function.ToIntFunction<String> width) {
        java.util.List<String> out = new java.util.ArrayList<>();
        String rest = text;
        for (int i = 0; i < rows.size(); i++) {
            int max = rows.get(i)[2] - rows.get(i)[1];
            boolean last = i == rows.size() - 1;
            if (last) {
                String s = rest;
                // Drops characters until the text plus ".." fits, keeping at least one character
                // even if it still overflows.
                while (s.length() > 1 && width.applyAsInt(s + "..") > max) {
                    s = s.substring(0, s.length() - 1);
                }
                out.add(s.trim() + "..");
                return out;
            }
            int cut = breakAt(rest, max, width);
            out.add(rest.substring(0, cut).trim());
            rest = rest.substring(cut).trim();
        }
        return out;
    }

    private static int breakAt(String s, int max, java.util.function.ToIntFunction<String> width) {
        // At least one character is always taken, so a row too narrow for one glyph still moves
        // the text forward.
        int fit = 1;
        while (fit < s.length() && width.applyAsInt(s.substring(0, fit + 1)) <= max) {
            fit++;
        }
        int sp = s.lastIndexOf(' ', fit);
        // Breaks at the space right after the fitted prefix, else the last space inside it; with
        // no space the word is cut at the fitted length.
        return fit < s.length() && s.charAt(fit) == ' ' ? fit : sp > 0 ? sp : fit;
    }
}
