package com.beltania.battle;

import com.beltania.stand.Slot;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The record of one finished (or voided) fight: who fought on which side, how it ended and
 * what each fighter did. One result is one line of fights.jsonl ({@link #json()}), and
 * {@link #parse} reads such a line back, so a resumed run rebuilds the same report.
 */
public final class FightResult {
    /**
     * Written first in every line, and parse() rejects a line that lacks it.
     */
    public int id;
    /** Start time, "yyyy-MM-dd HH:mm:ss"; null when the fight never started. */
    public String time;
    public int arena;
    /** "1v1", or the side sizes such as "2v1"; null when unknown. */
    public String mode;
    /** 0 or 1 = that side won, -1 = draw, -2 = aborted (voided, kept out of the stats). */
    public int winner = -1;
    /** How it ended: "ko", "time", or the abort reason. */
    public String end;
    public int ticks;
    public final List<Fighter> fighters = new ArrayList<>();

    /** One fighter's side of the fight. */
    public static final class Fighter {
        public final String kit;
        /** 0 = side A, 1 = side B. */
        public final int side;
        /**
         * Defaults match what parse() assumes for a missing key: alive, at full health.
         */
        public boolean alive = true;
        /** Health left as a fraction of max health; 0 once out. */
        public float hp = 1f;
        public float dealt, taken;
        public int brainErrors, moveErrors, entityErrors;
        /** The first error seen for this fighter, with its first stack line; null if none. */
        public String error;
        /** Per slot (Slot ordinal): presses, starts, landed, follow-ups, starts that did something. */
        public final int[] pressed = new int[Slot.VALUES.length];
        public final int[] started = new int[Slot.VALUES.length];
        public final int[] landed = new int[Slot.VALUES.length];
        public final int[] followups = new int[Slot.VALUES.length];
        public final int[] worked = new int[Slot.VALUES.length];
        /**
         * Indexed like the int arrays above. NaN here comes back as NaN, since json() writes it as
         * null and readFloats reads null as NaN.
         */
        public final float[] slotDealt = new float[Slot.VALUES.length];
        /** Whether the per-slot arrays were filled (a fight that never ran has none). */
        public boolean slotData;
        /** Per move by HUD name: pressed, started, landed, worked, damage dealt. */
        public final Map<String, float[]> byLabel = new LinkedHashMap<>();
        public int guards, counters, dodges, bursts, threats;
        public int ticksWithTarget, ticksInRange;

        public Fighter(String kit, int side) {
            this.kit = kit;
            this.side = side;
        }

        public int errors() { return brainErrors + moveErrors + entityErrors; }

        /** Ultimates that actually went off. */
        public int ults() { return started[Slot.ULTIMATE.ordinal()]; }
    }

    /**
     * Callers use this to keep voided fights out of totals; a draw is -1, not -2.
     */
    public boolean aborted() { return winner == -2; }

    /** More than one fighter on a side. */
    public boolean teamFight() { return fighters.size() > 2; }

    /** Average health fraction left on a side (0 or 1); 0 for a side with nobody. */
    public double sideHp(int side) {
        double sum = 0;
        int n = 0;
        for (Fighter f : fighters) {
            if (f.side != side) continue;
            sum += f.hp;
            n++;
        }
        // A side with nobody gets 0 rather than a division by zero.
        return n == 0 ? 0 : sum / n;
    }

    // ---- line form ----------------------------------------------------------------------

    /** The fight as one JSON object on one line, starting with its id. */
    public String json() {
        // The root object stays open until the last line. The fighters array is also closed there.
        Json j = new Json().obj();
        j.key("id").num(id);
        if (time != null) j.key("time").str(time);
        j.key("arena").num(arena);
        if (mode != null) j.key("mode").str(mode);
        j.key("winner").num(winner);
        if (end != null) j.key("end").str(end);
        j.key("ticks").num(ticks);
        j.key("fighters").arr();
        for (Fighter f : fighters) {
            // Each fighter is its own object, closed by the final end() of the chain at the bottom
            // of this loop.
            j.obj().key("kit").str(f.kit).key("side").num(f.side)
                .key("alive").bool(f.alive).key("hp").num(f.hp)
                .key("dealt").num(f.dealt).key("taken").num(f.taken)
                .key("brainErrors").num(f.brainErrors).key("moveErrors").num(f.moveErrors)
                .key("entityErrors").num(f.entityErrors);
            // Left out when null; parse() reads a missing key back as null.
            if (f.error != null) j.key("error").str(f.error);
            ints(j.key("pressed"), f.pressed);
            ints(j.key("started"), f.started);
            ints(j.key("landed"), f.landed);
            ints(j.key("followups"), f.followups);
            ints(j.key("worked"), f.worked);
            floats(j.key("slotDealt"), f.slotDealt);
            j.key("slotData").bool(f.slotData);
            // Nested object: one key per move label, each holding its float array. The end() just
            // below closes it, not the fighter.
            j.key("byLabel").obj();
            for (Map.Entry<String, float[]> e : f.byLabel.entrySet()) floats(j.key(e.getKey()), e.getValue());
            j.end();
            j.key("guards").num(f.guards).key("counters").num(f.counters).key("dodges").num(f.dodges)
                .key("bursts").num(f.bursts).key("threats").num(f.threats)
                .key("ticksWithTarget").num(f.ticksWithTarget).key("ticksInRange").num(f.ticksInRange)
                .end();
        }
        // The first end() closes the fighters array and the second closes the root object, so
        // every obj()/arr() above has its end().
        return j.end().end().toString();
    }

    /**
     * Writes the whole array, so the length on the line is Slot.VALUES.length at write time.
     */
    private static void ints(Json j, int[] a) {
        j.arr();
        for (int v : a) j.num(v);
        j.end();
    }

    private static void floats(Json j, float[] a) {
        j.arr();
        for (float v : a) j.num(v);
        j.end();
    }

    /** Reads a line written by {@link #json()}; null when the line is not a fight. */
    public static FightResult parse(String line) {
        try {
            JsonElement root = JsonParser.parseString(line);
            if (!root.isJsonObject()) return null;
            JsonObject o = root.getAsJsonObject();
            // A line without an id or fighters is not a fight line.
            if (!o.has("id") || !o.has("fighters")) return null;
            FightResult r = new FightResult();
            // A non-numeric id throws, and the catch below turns the line into null.
            r.id = o.get("id").getAsInt();
            r.time = str(o, "time");
            r.arena = num(o, "arena", 0);
            r.mode = str(o, "mode");
            // A missing winner reads as a draw, the same as the field default.
            r.winner = num(o, "winner", -1);
            r.end = str(o, "end");
            r.ticks = num(o, "ticks", 0);
            for (JsonElement fe : o.getAsJsonArray("fighters")) {
                JsonObject fo = fe.getAsJsonObject();
                // Side falls back to 0 (side A) when absent. Kit has no fallback, so a fighter
                // without one voids the whole line.
                Fighter f = new Fighter(fo.get("kit").getAsString(), num(fo, "side", 0));
                f.alive = !fo.has("alive") || fo.get("alive").getAsBoolean();
                f.hp = flt(fo, "hp", 1f);
                f.dealt = flt(fo, "dealt", 0f);
                f.taken = flt(fo, "taken", 0f);
                f.brainErrors = num(fo, "brainErrors", 0);
                f.moveErrors = num(fo, "moveErrors", 0);
                f.entityErrors = num(fo, "entityErrors", 0);
                f.error = str(fo, "error");
                readInts(fo, "pressed", f.pressed);
                readInts(fo, "started", f.started);
                readInts(fo, "landed", f.landed);
                readInts(fo, "followups", f.followups);
                readInts(fo, "worked", f.worked);
                // Absence leaves zeros because getAsJsonArray returns null for a missing key and
                // readFloats ignores null.
                readFloats(fo.getAsJsonArray("slotDealt"), f.slotDealt);
                // An absent flag reads as false, so the slot arrays count as never filled.
                f.slotData = fo.has("slotData") && fo.get("slotData").getAsBoolean();
                if (fo.has("byLabel")) {
                    for (Map.Entry<String, JsonElement> e : fo.getAsJsonObject("byLabel").entrySet()) {
                        JsonArray a = e.getValue().getAsJsonArray();
                        // Sized from the line, so label arrays keep whatever length was written.
                        float[] v = new float[a.size()];
                        readFloats(a, v);
                        f.byLabel.put(e.getKey(), v);
                    }
                }
                f.guards = num(fo, "guards", 0);
                f.counters = num(fo, "counters", 0);
                f.dodges = num(fo, "dodges", 0);
                f.bursts = num(fo, "bursts", 0);
                f.threats = num(fo, "threats", 0);
                f.ticksWithTarget = num(fo, "ticksWithTarget", 0);
                f.ticksInRange = num(fo, "ticksInRange", 0);
                r.fighters.add(f);
            }
            return r;
        } catch (RuntimeException e) {
            // Malformed JSON, a wrong type or a missing kit: the line is skipped by the caller.
            return null;
        }
    }

    private static String str(JsonObject o, String k) {
        // An explicit JSON null is treated the same as a missing key.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private static int num(JsonObject o, String k, int def) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : def;
    }

    private static float flt(JsonObject o, String k, float def) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsFloat() : def;
    }

    private static void readInts(JsonObject o, String k, int[] out) {
        // Only absence is tolerated. A null value here fails the cast and drops the whole line
        // through the catch in parse().
        if (!o.has(k)) return;
        JsonArray a = o.getAsJsonArray(k);
        // A line from a build with a different slot count fills what fits.
        for (int i = 0; i < Math.min(a.size(), out.length); i++) out[i] = a.get(i).getAsInt();
    }

    private static void readFloats(JsonArray a, float[] out) {
        if (a == null) return;
        for (int i = 0; i < Math.min(a.size(), out.length); i++)
            out[i] = a.get(i).isJsonNull() ? Float.NaN : a.get(i).getAsFloat();
    }

    // ---- numbers ------------------------------------------------------------------------

    /** Rounded to one decimal; NaN and infinities pass through. */
    public static double round1(double v) {
        // Example: 1.25 → 12.5 → Math.round gives 13 → 1.3. Halves round up, so -0.05 gives 0.0.
        return Double.isFinite(v) ? Math.round(v * 10.0) / 10.0 : v;
    }

    /** Rounded to two decimals; NaN and infinities pass through. */
    public static double round2(double v) {
        // Example: 0.125 → 12.5 → 13 → 0.13.
        return Double.isFinite(v) ? Math.round(v * 100.0) / 100.0 : v;
    }

    /**
     * A small streaming JSON writer: obj()/arr() open a container, end() closes the innermost
     * one, key() names the next value. Commas are placed automatically. Numbers that are not
     * finite are written as null, and whole numbers without a decimal point.
     */
    public static final class Json {
        private final StringBuilder sb = new StringBuilder();
        /** One entry per open container: its closing character and whether it has a value yet. */
        private final Deque<char[]> open = new ArrayDeque<>();
        private boolean afterKey;

        /**
         * value() runs before push, so the comma decision is made against the parent container and
         * not against this new, empty one.
         */
        public Json obj() { value("{"); open.push(new char[]{'}', 0}); return this; }
        public Json arr() { value("["); open.push(new char[]{']', 0}); return this; }

        public Json end() {
            // An end() with nothing open throws NoSuchElementException, so obj()/arr() and end()
            // must pair up.
            char[] c = open.pop();
            sb.append(c[0]);
            return this;
        }

        /**
         * The comma goes before the key. afterKey then stops value() from adding a second one
         * before the value.
         */
        public Json key(String k) {
            comma();
            quote(k);
            sb.append(':');
            afterKey = true;
            return this;
        }

        public Json str(String s) {
            if (s == null) return value("null");
            // Empty text only places the comma and clears afterKey; quote() then writes the string
            // itself.
            value("");
            quote(s);
            return this;
        }

        public Json bool(boolean b) { return value(b ? "true" : "false"); }

        public Json num(long v) { return value(Long.toString(v)); }

        public Json num(double v) {
            if (!Double.isFinite(v)) return value("null");
            // Whole values print without ".0": 3.0 → "3". The 1e15 bound keeps the long cast
            // exact. Above it, and for fractions, Double.toString applies. -0.0 prints as "0".
            if (v == Math.rint(v) && Math.abs(v) < 1e15) return value(Long.toString((long) v));
            return value(Double.toString(v));
        }

        /** Floats are written in their own shortest form, so they read back to the same float. */
        public Json num(float v) {
            if (!Float.isFinite(v)) return value("null");
            // Float.toString gives 0.1f as "0.1". Widening to double first would print
            // 0.10000000149011612.
            if (v == Math.rint(v) && Math.abs(v) < 1e15) return value(Long.toString((long) v));
            return value(Float.toString(v));
        }

        private Json value(String text) {
            // A value right after its key needs no comma; the key already placed it.
            if (!afterKey) comma();
            afterKey = false;
            sb.append(text);
            return this;
        }

        private void comma() {
            char[] top = open.peek();
            // Nothing is open: a top-level value gets no comma.
            if (top == null) return;
            if (top[1] != 0) sb.append(',');
            top[1] = 1;
        }

        private void quote(String s) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                switch (ch) {
                    case '"' -> sb.append("\\\"");
                    case '\\' -> sb.append("\\\\");
                    case '\n' -> sb.append("\\n");
                    case '\r' -> sb.append("\\r");
                    case '\t' -> sb.append("\\t");
                    default -> {
                        if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                        else sb.append(ch);
                    }
                }
            }
            sb.append('"');
        }

        @Override
        public String toString() { return sb.toString(); }
    }
}
