/*
 * Draws the client HUD each frame through render, which is the entry point for the rest of this
 * class. Each frame it clears the recorded extents and draws the screen overlays. It then shows
 * one of three layouts: a one-line "off" notice, target card, labels and stop timer for players
 * without a stand, or the full or compact stand panel with labels below it, centre prompts and the
 * timer. The rectangles it draws are kept in static fields, so panelRight, panelBottom,
 * targetBottom and addBlockedRects report the previous render call. Per-slot label history
 * persists across frames to time the centre prompts.
 */
package com.beltania.client;

import com.beltania.net.Payloads;
import com.beltania.stand.Key;
import com.beltania.stand.Kits;
import com.beltania.stand.Move;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_9779;

/** The on-screen HUD: stand panel, target card, centre prompts and screen overlays. */
@Environment(EnvType.CLIENT)
public final class Hud {
    private Hud() {}

    /**
     * Row order shared by the panel, the cost ticks and the centre prompts; GUARD is listed even
     * though a kit may have no move for it, and the full panel still shows a Guard row for it
     * while the compact panel drops it.
     */
    private static final Slot[] ORDER = {Slot.JAB, Slot.HEAVY, Slot.SIGNATURE, Slot.GUARD, Slot.DEFENSIVE,
            Slot.SPECIAL_1, Slot.SPECIAL_2, Slot.MOBILITY, Slot.ULTIMATE, Slot.REMOTE};

    /** Bottom edge of the on-screen panel from the last frame. */
    public static int panelBottom = 6;

    /** Right edge of the panel from the last frame; 0 when none was drawn. */
    private static int panelRight;

    /** Extent of the last-frame label stack. */
    private static int labelsRight;
    private static int labelsTop;
    /**
     * render resets top and bottom to 0, so addBlockedRects only reports a label rect on frames
     * where labels actually ran and produced a bottom below the top.
     */
    private static int labelsBottom;

    /** Target card's last-frame rect. */
    private static int[] targetRect;

    public static int panelRight() { return panelRight; }
    /**
     * The panelBottom field keeps its last value even on frames with no panel, so this gates on
     * panelRight, which render resets to 0 each frame.
     */
    public static int panelBottom() { return panelRight > 0 ? panelBottom : 0; }
    /** Bottom of the last-drawn target card, or 0 when none was drawn. */
    public static int targetBottom() { return targetRect == null ? 0 : targetRect[3]; }

    /** The rects the HUD occupied in the last frame. */
    static void addBlockedRects(List<int[]> out) {
        // Rects are {left, top, right, bottom}; the panel and the label stack both start at the
        // left screen edge.
        if (panelRight > 0) out.add(new int[] {0, 0, panelRight, panelBottom});
        if (labelsBottom > labelsTop) out.add(new int[] {0, labelsTop, labelsRight, labelsBottom});
        // The stored array itself is added, so it stays the same object until the next frame
        // assigns a new one.
        if (targetRect != null) out.add(targetRect);
    }

    public static void render(class_332 g, class_9779 delta) {
        class_310 mc = class_310.method_1551();
        // Returning here happens before the extents are reset, so on these frames the accessors
        // keep reporting the last drawn frame.
        if (mc.field_1724 == null || mc.field_1690.field_1842) return;
        int w = g.method_51421(), h = g.method_51443();
        // Fraction of the current tick, used only to smooth the screen flash fade between ticks.
        float partial = delta.method_60637(false);

        // Everything is cleared first so any section skipped this frame reports no area.
        panelRight = 0;
        labelsBottom = 0;
        labelsTop = 0;
        labelsRight = 0;
        targetRect = null;
        // Overlays come first so every later HUD element is drawn on top of the wash and flash.
        drawOverlays(g, w, h, partial);
        if (ClientState.hasStand() && !ClientState.own.has(1)) {
            // Stand is off: say so plainly, with the key that brings it out.
            String off = ClientState.kit().name + " is off - press " + Keybinds.label(Key.SUMMON) + " to bring it out";
            int ow = mc.field_1772.method_1727(off);
            g.method_25294(3, 3, 9 + ow, 15, 0x66000000);
            g.method_51433(mc.field_1772, off, 6, 5, 0xFFCCCCCC, false);
            // The notice stands in for the panel: with a text width of 200 the box spans 3 to 209,
            // so panelRight is 209 and panelBottom 18. The early return skips the target card,
            // labels, prompts and timer.
            panelBottom = 18;
            panelRight = 9 + ow;
            return;
        }
        drawTarget(g, mc, w);
        // Players without a stand get labels from the top and the stop timer, but no panel or
        // centre prompts.
        if (!ClientState.hasStand()) {
            labels(g, w, h, 6);
            drawStopTimer(g, mc, w);
            return;
        }

        // Chat or the debug overlay hide the panel; the labels then move up to the top.
        boolean busyScreen = mc.field_1755 instanceof class_408 || mc.method_53526().method_53536();
        // When chat or debug is showing, drawPanel is skipped and panelRight stays 0, so
        // panelBottom() reports 0 too.
        if (!busyScreen) drawPanel(g, mc, h);
        // panelBottom already includes the hint strip when one was drawn, so the labels start 6
        // pixels below whatever the panel occupied.
        labels(g, w, h, busyScreen ? 6 : panelBottom + 6);
        drawCentre(mc);
        drawStopTimer(g, mc, w);
    }

    private static void labels(class_332 g, int w, int h, int top) {
        // renderHud returns {right, bottom} of what it drew; the recorded top sits two pixels
        // above the requested top.
        int[] ext = Labels.renderHud(g, w, h, top);
        labelsTop = top - 2;
        labelsRight = ext[0];
        labelsBottom = ext[1];
    }

    /** The minimal panel: stamina bar, resource bar with cost ticks, and move keys with cooldown overlays. */
    private static void drawCompact(class_332 g, class_310 mc) {
        var font = mc.field_1772;
        var kit = ClientState.kit();
        var s = ClientState.own;
        int x = 5, y = 6;
        List<Slot> slots = new ArrayList<>();
        for (Slot sl : ORDER) {
            // The compact layout leaves out GUARD and any slot without a move, so every move read
            // in the cell loop is non-null.
            if (sl == Slot.GUARD || kit.move(sl) == null) continue;
            slots.add(sl);
        }
        int cw = 20, gap = 2;
        // Cells are 20 wide with 2-pixel gaps, and the width is at least 96; for example 6 slots
        // give 6 * 22 - 2 = 130, while 3 slots give 64, which is raised to 96.
        int width = Math.max(96, slots.size() * (cw + gap) - gap);
        boolean hasRes = !kit.resourceName.isEmpty();
        // 6 for the stamina bar and its gap, 5 more for the resource bar when there is one, a
        // 4-pixel gap and 16 for the key cells: 26 or 31 in all.
        int h = 6 + (hasRes ? 5 : 0) + 4 + 16;
        g.method_25294(x - 3, y - 3, x + width + 3, y + h, 0x66000000);
        panelBottom = y + h;
        panelRight = x + width + 3;

        boolean out = s.has(1);
        // maxStamina is floored at 1 to avoid dividing by zero, and the fraction is clamped to
        // 0..1 so the fill never runs past the bar.
        float st = Math.max(0, Math.min(1, s.stamina() / Math.max(1, s.maxStamina())));
        g.method_25294(x, y, x + width, y + 3, 0xFF000000);
        g.method_25294(x, y, x + (int) (width * st), y + 3, out ? 0xFF4FC3F7 : 0xFF6E8A96);
        int by = y + 5;
        if (hasRes) {
            // A non-positive maximum gives an empty bar instead of a division by zero.
            float frac = s.resourceMax() <= 0 ? 0 : Math.max(0, Math.min(1, s.resource() / s.resourceMax()));
            g.method_25294(x, by, x + width, by + 3, 0xFF000000);
            g.method_25294(x, by, x + (int) (width * frac), by + 3, kit.resourceColor);
            reserveLine(g, kit, s, frac, x, width, by, by + 3, by - 1, by + 4);
            for (Slot sl : slots) {
                Move m = kit.move(sl);
                float cost = m == null ? 0 : m.hudCost(s.hudFlags(), s.extra());
                if (cost <= 0 || s.resourceMax() <= 0) continue;
                // Each tick sits at the cost's share of the bar, capped at the right end; with
                // width 130, cost 25 and maximum 100 it lands at x + 32.
                int tx = x + (int) (width * Math.min(1f, cost / s.resourceMax()));
                g.method_25294(tx, by - 1, tx + 1, by + 4, 0xFFFFFFFF);
            }
            by += 5;
        }

        int cy = by + 4, cx = x;
        for (Slot sl : slots) {
            Move m = kit.move(sl);
            // REMOTE and DEFENSIVE use fixed letters rather than their binding, and any label
            // longer than 3 characters is cut to fit the 20-pixel cell.
            String key = (sl == Slot.REMOTE) ? "V" : Keybinds.label(sl.key);
            if (sl == Slot.DEFENSIVE) key = "C";
            if (key.length() > 3) key = key.substring(0, 3);
            int left = ClientState.cooldownLeft[sl.ordinal()];
            // A ready follow-up is not shown as a cooldown.
            boolean relabelled = followUpShown(m, s.hudFlags());
            boolean active = s.action() == sl.ordinal();
            // The 0.01 margin keeps float rounding from marking a move unusable when the resource
            // exactly equals its cost.
            boolean usable = m.hudUsable(s.hudFlags())
                    && s.resource() + 0.01f >= m.hudCost(s.hudFlags(), s.extra());
            // Colour priority: active first, then a shown follow-up, then usable, else the red
            // unaffordable shade.
            int bg = active ? 0xFF2E7D32 : relabelled ? 0xFF3A3A6A
                    : usable ? 0xFF2A2A2A : 0xFF4A2424;
            g.method_25294(cx, cy, cx + cw, cy + 16, bg);
            if (left > 0 && !relabelled) {
                int total = Math.max(1, ClientState.cooldownTotal[sl.ordinal()]);
                // The dark band grows from the bottom in proportion to left / total, with total
                // floored at 1; 30 of 60 ticks left covers 8 of the 16 pixels.
                int dh = (int) (16 * Math.min(1f, left / (float) total));
                g.method_25294(cx, cy + 16 - dh, cx + cw, cy + 16, 0xAA000000);
                // Ticks are shown as seconds at 20 per second: 200 or more shows whole seconds by
                // integer division (250 gives "12"), less shows one decimal (50 gives "2.5").
                String cd = left >= 200 ? String.valueOf(left / 20) : String.format("%.1f", left / 20f);
                // Push, translate and scale let the text be drawn centred at a smaller size; the
                // pop restores the transform for the next cell.
                var ps = g.method_51448();
                ps.method_22903();
                ps.method_46416(cx + cw / 2f, cy + 9, 0);
                ps.method_22905(0.6f, 0.6f, 1f);
                g.method_25300(font, cd, 0, 0, 0xFFFFCC80);
                ps.method_22909();
            }
            var ps = g.method_51448();
            ps.method_22903();
            ps.method_46416(cx + cw / 2f, cy + 2, 0);
            ps.method_22905(0.75f, 0.75f, 1f);
            g.method_25300(font, key, 0, 0, left > 0 && !relabelled ? 0xFF9A9A9A : 0xFFFFFFFF);
            ps.method_22909();
            cx += cw + gap;
        }
    }

    private static void drawPanel(class_332 g, class_310 mc, int h) {
        // The compact layout replaces the full panel entirely, including its hint strip.
        if (ClientPrefs.compactHud) { drawCompact(g, mc); return; }
        var font = mc.field_1772;
        var kit = ClientState.kit();
        var s = ClientState.own;
        int x = 5, y = 6, lines = 0;
        // Counts exactly the rows the row loop below draws: GUARD always, other slots only with a
        // move.
        for (Slot sl : ORDER) if (kit.move(sl) != null || sl == Slot.GUARD) lines++;
        boolean showExtra = !kit.resourceName.isEmpty() && !kit.extraName.isEmpty();
        // 44 for the header and bars, 11 for the extra-value line, 11 per row and 2 padding; 8
        // rows with no extra line give 134.
        int panelH = 44 + (showExtra ? 11 : 0) + lines * 11 + 2;
        g.method_25294(x - 3, y - 3, x + 150, y + panelH, 0x88000000);
        panelBottom = y + panelH;
        panelRight = x + 150;

        // Until the switch is used, a hint strip is added under the panel and panelBottom grows by
        // 12 so the labels move below it.
        if (!ClientPrefs.switchUsed) {
            String hint = "Too big? " + (Keybinds.card == null ? "J" : Keybinds.card.method_16007().getString())
                    + " > Move list: Short";
            g.method_25294(x - 3, panelBottom, x + 150, panelBottom + 12, 0x88000000);
            g.method_51433(font, hint, x, panelBottom + 2, 0xFFFFD86B, false);
            panelBottom += 12;
        }

        boolean out = s.has(1);
        g.method_51433(font, kit.name, x, y, out ? 0xFFFFFFFF : 0xFFAAAAAA, true);
        String sum = out ? "ON" : "OFF [" + Keybinds.label(Key.SUMMON) + "]";
        // Right-aligned against x + 144.
        g.method_51433(font, sum, x + 147 - font.method_1727(sum) - 3, y,
                out ? 0xFF7CFF8A : 0xFFFFCC66, true);
        int barY = y + 12;
        bar(g, font, x, barY, "Stamina", s.stamina() / Math.max(1, s.maxStamina()), 0xFF4FC3F7,
                String.valueOf(Math.round(s.stamina())));
        if (!kit.resourceName.isEmpty()) {
            // The raw fraction is passed to bar, which clamps it; reserveLine is given a clamped
            // copy.
            float frac = s.resourceMax() <= 0 ? 0 : s.resource() / s.resourceMax();
            String val = String.valueOf(Math.round(s.resource()));
            bar(g, font, x, barY + 11, shortRes(kit.resourceName), frac, kit.resourceColor, val);
            // The geometry x + 44 and width 70 matches bar's label width and bar width, so the
            // reserve mark lines up with the drawn fill.
            reserveLine(g, kit, s, Math.max(0, Math.min(1, frac)), x + 44, 70, barY + 11, barY + 18, barY + 10,
                    barY + 19);
            // Cost ticks on the bar: where each move's cost sits on the resource.
            for (Slot sl : ORDER) {
                Move m = kit.move(sl);
                float cost = m == null ? 0 : m.hudCost(s.hudFlags(), s.extra());
                if (cost <= 0 || s.resourceMax() <= 0) continue;
                // Same placement as the compact ticks, on the 70-pixel bar starting at x + 44.
                int tx = x + 44 + (int) (70 * Math.min(1f, cost / s.resourceMax()));
                g.method_25294(tx, barY + 10, tx + 1, barY + 19, 0xFFFFFFFF);
            }
        }
        if (showExtra) {
            g.method_51433(font, kit.extraName, x, barY + 22, 0xFFDDDDDD, true);
            String v = String.valueOf(s.extra());
            // The value sits at the bar column, or 4 pixels after the name when the name is wider
            // than that column.
            g.method_51433(font, v, Math.max(x + 44, x + font.method_1727(kit.extraName) + 4), barY + 22,
                    0xFFFFFFFF, true);
        }

        // Rows start below the header and bars: at 38, or 49 when the extra line is shown.
        int ry = y + 38 + (showExtra ? 11 : 0);
        for (Slot sl : ORDER) {
            Move m = kit.move(sl);
            if (m == null && sl != Slot.GUARD) continue;
            // The move's input hint is appended only when the slot has no suffix of its own, and
            // "hold still" is shortened to "hold".
            String key = Keybinds.label(sl.key) + (sl.keySuffix.isEmpty() ? "" : " " + sl.keySuffix);
            if (m != null && sl.keySuffix.isEmpty() && !m.input.isEmpty())
                key += " " + (m.input.equals("hold still") ? "hold" : m.input);
            String name = m == null ? "Guard" : m.label(s.hudFlags());
            // REMOTE ignores its binding and suffix and always reads "V hold".
            if (sl == Slot.REMOTE && m != null) key = "V hold";

            int left = ClientState.cooldownLeft[sl.ordinal()];
            // GUARD has no move to match the current action, so it lights from flag 4, the same
            // bit the target card labels GUARD.
            boolean active = s.action() == sl.ordinal() || (sl == Slot.GUARD && s.has(4));
            float cost = m == null ? 0 : m.hudCost(s.hudFlags(), s.extra());
            // The Guard row has no cost and is always treated as usable.
            boolean usable = m == null || (m.hudUsable(s.hudFlags())
                    && s.resource() + 0.01f >= cost);
            // A ready follow-up is not shown as a cooldown.
            boolean relabelled = m != null && followUpShown(m, s.hudFlags());
            int kw = Math.max(18, font.method_1727(key) + 4);
            g.method_25294(x, ry, x + kw, ry + 10, active ? 0xFF2E7D32 : 0xFF2A2A2A);
            g.method_25300(font, key, x + kw / 2, ry + 1, 0xFFFFFFFF);

            int color = active ? 0xFF9CFF9C
                    : (left > 0 && !relabelled) ? 0xFF8A8A8A
                    : usable ? 0xFFE8E8E8 : 0xFF8A6A6A;
            // The cost is appended only when the move is unaffordable and not cooling down, so the
            // dimmed row shows what it needs.
            if (m != null && cost > 0 && !usable && left == 0)
                name += " (" + Math.round(cost) + ")";
            // Room for the name: the 150 panel width minus the key box, minus 34 for the gap and
            // the cooldown readout on the right.
            String shown = trim(font, name, 150 - kw - 34);
            g.method_51433(font, shown, x + kw + 4, ry + 1, color, false);
            if (left > 0 && !relabelled) {
                String cd = String.format("%.1f", left / 20f);
                g.method_51433(font, cd, x + 144 - font.method_1727(cd), ry + 1, 0xFFFFCC80, false);
                int total = Math.max(1, ClientState.cooldownTotal[sl.ordinal()]);
                // A thin line under the row shrinks from 144 pixels as the cooldown runs out.
                int bw = (int) (144 * Math.min(1f, left / (float) total));
                g.method_25294(x, ry + 10, x + bw, ry + 11, 0x66FFCC80);
            }
            ry += 11;
        }
    }

    private static void bar(class_332 g, class_327 font,
            int x, int y, String label, float frac, int color, String value) {
        // Clamping here lets callers pass raw ratios, including ones above 1 or below 0.
        frac = Math.max(0, Math.min(1, frac));
        int lw = 44, bw = 70;
        g.method_51433(font, label, x, y, 0xFFCCCCCC, false);
        // The black frame is one pixel larger on each side than the fill area.
        g.method_25294(x + lw - 1, y - 1, x + lw + bw + 1, y + 8, 0xFF000000);
        g.method_25294(x + lw, y, x + lw + (int) (bw * frac), y + 7, color);
        g.method_51433(font, value, x + lw + bw + 4, y, 0xFFFFFFFF, false);
    }

    /** Marks the kit's reserve line on a resource bar; while reserving, the band up to the line pulses. */
    private static void reserveLine(class_332 g, StandKit kit, Payloads.StandState s,
            float frac, int x, int width, int y0, int y1, int tickY0, int tickY1) {
        // Nothing is drawn unless the kit uses a reserve, has a resource and the maximum is
        // positive.
        if (!kit.reserve || kit.resourceName.isEmpty() || s.resourceMax() <= 0)
            return;
        // The reserve line is a fraction of the bar width; 0.3 on a 70-pixel bar puts it 21 pixels
        // in.
        int lx = x + (int) (width * kit.reserveLine);
        // Flag 128 is the reserving state; the pulsing band only appears while the fill is still
        // short of the line.
        if (s.has(128)) {
            int fx = x + (int) (width * frac);
            if (fx < lx) {
                double t = class_156.method_658() / 1000.0;
                // The millisecond clock reading divided by 1000 gives seconds, so the sine
                // completes one cycle per second and alpha swings between 0x30 and 0x90.
                int alpha = 0x30 + (int) (0x60 * (0.5 + 0.5 * Math.sin(t * Math.PI * 2)));
                // The resource colour's RGB is kept and its alpha replaced by the pulsing value.
                g.method_25294(fx, y0, lx, y1, (alpha << 24) | (kit.resourceColor & 0xFFFFFF));
            }
        }
        g.method_25294(lx, tickY0, lx + 1, tickY1, 0xFFFFD54F);
    }

    /** Per move class: whether it overrides followUp. */
    private static final Map<Class<?>, Boolean> HAS_FOLLOW_UP = new HashMap<>();
    /** How long a changed label is prompted at the top centre. */
    private static final int PROMPT_TICKS = 40;

    private static boolean followUpShown(Move m, int f) {
        // A label equal to the move's name is never treated as a follow-up, whatever the class
        // does.
        if (m.label(f).equals(m.name)) return false;
        // getMethod resolves the public followUp; a declaring class other than Move means some
        // subclass overrides it. A failed lookup counts as having one.
        return HAS_FOLLOW_UP.computeIfAbsent(m.getClass(), c -> {
            try { return c.getMethod("followUp", StandRuntime.class)
                    .getDeclaringClass() != Move.class; }
            catch (ReflectiveOperationException | RuntimeException e) { return true; } // unknown: assume it has one
        });
    }

    /** Shortens a resource name longer than 9 chars to its first word. */
    private static String shortRes(String name) {
        int p = name.indexOf(' ');
        // p > 0 ignores a leading space; "Blood Pressure Meter" becomes "Blood", while a name of 9
        // characters or fewer is kept whole.
        return p > 0 && name.length() > 9 ? name.substring(0, p) : name;
    }

    private static String trim(class_327 font, String s, int max) {
        if (font.method_1727(s) <= max) return s;
        while (s.length() > 1 && font.method_1727(s + "..") > max) s = s.substring(0, s.length() - 1);
        return s + "..";
    }

    private static void drawCentre(class_310 mc) {
        Payloads.StandState s = ClientState.own;
        if (s.has(32)) {
            // Alternates colour every 3 ticks.
            boolean flash = (ClientState.ticks / 3) % 2 == 0;
            Prompts.add("CLASH!  MASH!", flash ? 0xFFFFE066 : 0xFFFF6B6B, 101);
        }
        if (s.has(2)) {
            // The burst key is only mentioned when flag 8 is set as well.
            String burst = s.has(8) ? "   Burst: " + Keybinds.label(Key.MOBILITY) : "";
            Prompts.add("STUNNED" + burst, 0xFFFF5252, 100);
        }
        if (s.has(16)) {
            Prompts.add("EXPOSED: +25% damage (stand far)", 0xFFFFA726, 80);
        }
        // Prompt a move's key for a short while after its label changes away from the move's name.
        StandKit kit = ClientState.kit();
        boolean pulse = (ClientState.ticks / 4) % 2 == 0;
        List<String> prompts = new ArrayList<>();
        for (Slot sl : ORDER) {
            Move m = kit.move(sl);
            if (m == null) continue;
            String label = m.label(s.hudFlags());
            int i = sl.ordinal();
            // LAST_LABEL starts null, so the first label seen for a slot also counts as a change
            // and stamps the current tick.
            if (!label.equals(LAST_LABEL[i])) { LAST_LABEL[i] = label; LABEL_CHANGED[i] = ClientState.ticks; }
            // A slot is prompted only while its label differs from the move's name and at most
            // PROMPT_TICKS (40) ticks after the change.
            if (label.equals(m.name) || ClientState.ticks - LABEL_CHANGED[i] > PROMPT_TICKS) continue;
            prompts.add("[" + Keybinds.label(sl.key) + "] " + label);
        }
        // More than two prompts collapse into a single pointer to the panel.
        if (prompts.size() > 2) prompts = List.of("New moves - see your panel");
        // Every remaining prompt pulses between two yellows every 4 ticks.
        for (String p : prompts) Prompts.add(p, pulse ? 0xFFFFE066 : 0xFFFFB300, 40);
    }

    /** Last label seen per slot. */
    private static final String[] LAST_LABEL = new String[Slot.VALUES.length];
    /** When each slot's label last changed, for {@link #PROMPT_TICKS}. */
    private static final int[] LABEL_CHANGED = new int[Slot.VALUES.length];

    /** Target card (name, health, replicated stand state) and read intel, at the top centre. */
    private static void drawTarget(class_332 g, class_310 mc, int w) {
        class_1297 target = TargetTracker.target();
        var font = mc.field_1772;
        int y = 34;
        int top = y - 2;
        // The card is drawn only for living entities other than the local player; the intel block
        // below is independent of it.
        if (target instanceof class_1309 le && target != mc.field_1724) {
            Payloads.PublicState ps = ClientState.publicOf(target.method_5628());
            StandKit kit = ps == null ? null
                    : Kits.get(ps.standId());
            int heat = ps == null ? 0 : ps.heat();
            int pw = 140;
            // Centred on the screen, but never left of x = 160.
            int x = Math.max(w / 2 - pw / 2, 160);
            // Card height: 40 with a known stand, 25 with heat only, otherwise 15 for name and
            // health.
            int ph = kit != null ? 40 : heat > 0 ? 25 : 15;
            g.method_25294(x - 2, y - 2, x + pw + 2, y + ph, 0x88000000);
            String name = le.method_5476().getString();
            g.method_51433(font, trim(font, name, 90), x, y, 0xFFFFFFFF, false);
            String hp = String.format("%.1f/%.0f", le.method_6032(), le.method_6063());
            g.method_51433(font, hp, x + pw - font.method_1727(hp), y, 0xFFFF8A80, false);
            g.method_25294(x, y + 10, x + pw, y + 13, 0xFF000000);
            // The health fill is clamped so overheal or negative health cannot overrun the bar.
            g.method_25294(x, y + 10, x + (int) (pw * Math.max(0, Math.min(1, le.method_6032() / le.method_6063()))), y + 13, 0xFFE53935);
            if (kit != null) {
                String res = kit.name + (kit.resourceName.isEmpty() ? "" : " - " + shortRes(kit.resourceName));
                g.method_51433(font, trim(font, res, pw - 40), x, y + 15, 0xFFDDDDDD, false);
                g.method_25294(x, y + 25, x + pw, y + 28, 0xFF000000);
                g.method_25294(x, y + 25, x + (int) (pw * Math.max(0, Math.min(1, ps.resourceFrac()))), y + 28, kit.resourceColor);
                String flags = "";
                // Each set bit adds a word; the extra value is appended after them when the kit
                // names one.
                if ((ps.flags() & 0x02) != 0) flags += "STUN ";
                if ((ps.flags() & 0x04) != 0) flags += "GUARD ";
                if ((ps.flags() & 0x10) != 0) flags += "EXPOSED ";
                if (!kit.extraName.isEmpty()) flags += kit.extraName + " " + ps.extra();
                g.method_51433(font, flags, x, y + 30, 0xFFFFCC80, false);
            } else if (heat > 0) {
                g.method_51433(font, "Heat", x, y + 15, 0xFFFF7043, false);
            }
            // Heat as five pips.
            if (heat > 0) {
                // Five pips, lit up to the heat value; heat of 5 or more lights all of them.
                for (int i = 0; i < 5; i++) {
                    int c = i < heat ? 0xFFFF7043 : 0x44FFFFFF;
                    int px = x + pw - 40 + i * 8;
                    g.method_25294(px, y + 16, px + 6, y + 22, c);
                }
            }
            // y moves past the card so the intel block stacks beneath it.
            y += ph + 4;
        }

        // Intel on another stand: each of its moves with the cooldown left.
        Payloads.Intel intel = ClientState.intel;
        if (intel != null) {
            StandKit kit = Kits.get(intel.standId());
            if (kit != null) {
                int pw = 140;
                int x = Math.max(w / 2 - pw / 2, 160);
                int rows = 0;
                // rows counts every slot with a move, matching the loop that draws them.
                for (Slot sl : Slot.VALUES) if (kit.move(sl) != null) rows++;
                g.method_25294(x - 2, y - 2, x + pw + 2, y + 11 + rows * 9, 0x88301A10);
                StandKit mine = ClientState.kit();
                g.method_51433(font, (mine != null ? mine.name + " reads: " : "Reading: ") + kit.name, x, y, 0xFFE0C090, false);
                int ry = y + 10;
                for (Slot sl : Slot.VALUES) {
                    Move m = kit.move(sl);
                    if (m == null) continue;
                    // A cooldown array shorter than the slot list reports the missing slots as
                    // ready.
                    int left = sl.ordinal() < intel.cooldownLeft().length ? intel.cooldownLeft()[sl.ordinal()] : 0;
                    g.method_51433(font, trim(font, m.name, 100), x, ry, left > 0 ? 0xFF999999 : 0xFFE8E8E8, false);
                    String cd = left > 0 ? String.format("%.1f", left / 20f) : "ready";
                    g.method_51433(font, cd, x + pw - font.method_1727(cd), ry, left > 0 ? 0xFFFFCC80 : 0xFF9CFF9C, false);
                    ry += 9;
                }
                y = ry + 2;
            }
        }
        // Only set when something was drawn; uses the same x as the card and intel, widened by
        // their 2-pixel margins, from 32 down to the final y.
        if (y > top + 2) targetRect = new int[] {Math.max(w / 2 - 70, 160) - 2, top, Math.max(w / 2 - 70, 160) + 142, y};
    }

    /** TIME STOPPED with the seconds left, while a time stop holds the camera. */
    private static void drawStopTimer(class_332 g, class_310 mc, int w) {
        // Needs a loaded world and the camera inside a time stop.
        if (mc.field_1687 == null || !ClientTime.cameraInStop()) return;
        int left = ClientTime.stopTicksLeft();
        if (left <= 0) return;
        String txt = String.format("TIME STOPPED  %.1f", left / 20f);
        // Placed at the shared top-centre position at y 22, using the text width.
        g.method_25300(mc.field_1772, txt, Prompts.topCentreX(w, mc.field_1772.method_1727(txt)), 22,
                0xFFE8E3FF);
    }

    private static void drawOverlays(class_332 g, int w, int h, float partial) {
        if (ClientTime.cameraInStop()) {
            // The tinted wash only covers the screen when the local player is the one frozen.
            boolean frozen = ClientTime.localIsFrozen();
            // A tinted wash over the screen while the local player is frozen in a stop.
            if (frozen) g.method_25294(0, 0, w, h, 0x401A1630);
        }
        // Screen flash from Cues, fading out over its length.
        if (Cues.flashTicks > 0) {
            // t falls toward 0 as the flash ticks run down, with partial smoothing between ticks;
            // flashTicks 5, length 10 and partial 0.5 give 0.45 of flashAlpha.
            float t = (Cues.flashTicks - partial) / Cues.flashLength;
            int alpha = (int) (Math.max(0, Math.min(1, t)) * Cues.flashAlpha);
            g.method_25294(0, 0, w, h, (alpha << 24) | (Cues.flashColor & 0x00FFFFFF));
        }
    }
}
