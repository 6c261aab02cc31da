/*
 * Builds a scrollable reference card for a stand kit. On each layout pass it turns the kit's
 * header lines, every bound move, the guard and a fixed basics section into pre-wrapped coloured
 * rows. Each frame then draws the rows that fit inside a dark panel, starting at a scroll index.
 * Wheel input only nudges that index, and drawing clamps it to the row count. One button flips the
 * shared move-list preference and relabels itself, and the card key closes the screen.
 */
package com.beltania.client;

import com.beltania.stand.Key;
import com.beltania.stand.Move;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

@Environment(EnvType.CLIENT)
public class StandCardScreen extends class_437 {
    private final StandKit kit;
    /**
     * Index of the first drawn row; it may go out of range after wheel input and is corrected in
     * the draw method.
     */
    private int scroll;
    /**
     * One entry per drawn text row, each 10 pixels tall on screen.
     */
    private final List<Line> lines = new ArrayList<>();
    private class_4185 hudBtn;

    public StandCardScreen(StandKit kit) {
        super(class_2561.method_43470(kit.name));
        this.kit = kit;
    }

    @Override
    protected void method_25426() {
        // Layout can run more than once, so old rows are dropped before rebuilding to avoid
        // duplicates.
        lines.clear();
        // Wrap width is always 20 under the panel width used when drawing, capped at 420: a
        // 300-pixel-wide window gives 260.
        int wrap = Math.min(420, field_22789 - 40);
        add(kit.name + "  -  " + kit.role, 0xFFFFD86B, 0, wrap);
        add(kit.plan, 0xFFDDDDDD, 0, wrap);
        if (!kit.resourceHow.isEmpty()) {
            // Forcing the top alpha byte makes the kit colour opaque even when it is given as
            // plain RGB.
            add(kit.resourceName + ": " + kit.resourceHow, kit.resourceColor | 0xFF000000, 0, wrap);
        }
        add("", 0, 0, wrap);
        for (Slot s : Slot.VALUES) {
            Move m = kit.move(s);
            // Empty slots are skipped, except the guard slot, which always gets a row with fixed
            // guard text.
            if (m == null && s != Slot.GUARD) continue;
            // The remote slot always shows V instead of a keybind label; a slot suffix follows
            // after a space.
            String key = (s == Slot.REMOTE ? "V" : Keybinds.label(s.key))
                    + (s.keySuffix.isEmpty() ? "" : " " + s.keySuffix);
            // The move's input hint is added only when the slot has no suffix, so suffixed keys
            // carry one label.
            if (m != null && !m.input.isEmpty() && s.keySuffix.isEmpty()) key += " (" + m.input + ")";
            if (m == null) {
                add("[" + key + "]  Guard", 0xFFFFFFFF, 0, wrap);
                add("Blocks 70% from the front, costs stamina; raise it right before a hit for a Perfect Guard.", 0xFFAAAAAA, 12, wrap);
            } else {
                String head = "[" + key + "]  " + m.name;
                if (m.resourceCost > 0) {
                    // Uses the move's own cost text when it has any, else the rounded cost: 12.5
                    // shows as 13.
                    head += "   (" + (m.costText().isEmpty() ? String.valueOf(Math.round(m.resourceCost)) : m.costText()) + " " + kit.resourceName + ")";
                }
                // Cooldown ticks are divided by 20 and floored: 50 shows "cd 2s", and anything
                // under 20 shows nothing.
                if (m.cooldown >= 20) head += "   cd " + (m.cooldown / 20) + "s";
                add(head, 0xFFFFFFFF, 0, wrap);
                if (!m.info.isEmpty()) add(m.info, 0xFFAAAAAA, 12, wrap);
            }
        }
        add("", 0, 0, wrap);
        add("Basics", 0xFFFFD86B, 0, wrap);
        add("V: stand on/off. Off = 10% faster and quicker regen, but only your fists.", 0xFFAAAAAA, 12, wrap);
        if (!reserveText(kit).isEmpty()) add(reserveText(kit), 0xFFAAAAAA, 12, wrap);
        add("C tap = your stand's defensive move. C hold = guard (tap C just before a hit: Perfect Guard, staggers them).", 0xFFAAAAAA, 12, wrap);
        add("Stunned? " + Keybinds.label(Key.MOBILITY)
                + " = Resolve Burst: break free and push everyone back (35 stamina, every 20 s).", 0xFFAAAAAA, 12, wrap);
        add("Long combos do less and less damage. Stand far from you = Exposed: you take +25%.", 0xFFAAAAAA, 12, wrap);
        add("Two barrages meeting face to face = CLASH: mash your barrage key.", 0xFFAAAAAA, 12, wrap);
        add("", 0, 0, wrap);
        add("Press J any time to see this again. The button below sets what your on-screen panel shows: Full names every move, Short shows just your bars and a row of keys with their cooldowns. Esc to close.", 0xFF888888, 0, wrap);
        // The button sits 8 pixels from the right edge and 6 from the bottom, at 120 by 20. Its
        // handler flips the preference, then reads it back so the label matches the new state.
        hudBtn = class_4185.method_46430(
                class_2561.method_43470(ClientPrefs.compactHud ? "Move list: Short" : "Move list: Full"), b -> {
                    ClientPrefs.toggleMoveList();
                    b.method_25355(class_2561.method_43470(ClientPrefs.compactHud ? "Move list: Short" : "Move list: Full"));
                }).method_46434(this.field_22789 - 128, this.field_22790 - 26, 120, 20).method_46431();
        hudBtn.method_47400(class_7919.method_47407(class_2561.method_43470("What the panel in the top-left shows while your stand is out. Full: every move named. Short: your bars and a row of keys with their cooldowns.")));
        this.method_37063(hudBtn);
    }

    /** Explains the meter's self-refilling reserve; empty when the kit has none. */
    public static String reserveText(StandKit kit) {
        // Empty for a null kit, a kit without a reserve, or an unnamed resource, so callers can
        // test isEmpty before adding a row.
        if (kit == null || !kit.reserve || kit.resourceName.isEmpty()) return "";
        return "Below the line on your meter, it refills by itself when you're out of combat for 4 s (faster with your stand off). Big moves still come from fighting. Perfect guards also give meter.";
    }

    private void add(String text, int color, int indent, int wrap) {
        // Empty text adds exactly one blank spacer row.
        if (text.isEmpty()) {
            lines.add(new Line(class_5481.field_26385, 0, 0));
            return;
        }
        // The indent is taken off the wrap width, so indented rows end at the same right edge.
        var wrapped = field_22793.method_1728(class_2561.method_43470(text), wrap - indent);
        for (var seq : wrapped) lines.add(new Line(seq, color, indent));
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partial) {
        super.method_25394(g, mouseX, mouseY, partial);
        class_327 f = this.field_22793;
        int w = Math.min(440, field_22789 - 20);
        int x = (field_22789 - w) / 2;
        int top = 14;
        int h = field_22790 - 28;
        g.method_25294(x - 4, top - 4, x + w + 4, top + h + 4, 0xDD101014);
        // Rows are 10 pixels and one is held back for the bottom hint: a 200-pixel panel shows 19
        // rows.
        int visible = h / 10 - 1;
        // Keeps the index between 0 and rows minus visible, or at 0 when everything fits.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, lines.size() - visible)));
        if (scroll + visible < lines.size()) {
            String more = "▼ scroll for more";
            g.method_51433(f, more, x + 4, top + h - 9, 0xFFFFD86B, false);
        }
        if (scroll > 0) {
            String up = "▲";
            g.method_51433(f, up, x + w - f.method_1727(up) - 4, top, 0xFFFFD86B, false);
        }
        int y = top;
        for (int i = scroll; i < lines.size() && i < scroll + visible; i++) {
            Line l = lines.get(i);
            g.method_51430(f, l.text, x + 6 + l.indent, y, l.color, false);
            y += 10;
        }
        // The button is drawn again after the panel fill so it stays on top of it.
        hudBtn.method_25394(g, mouseX, mouseY, partial);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        // Each wheel step moves three rows, toward the top for positive dy.
        scroll -= (int) Math.signum(dy) * 3;
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // The card key closes the screen again.
        if (Keybinds.card != null && Keybinds.card.method_1417(key, scan)) {
            this.method_25419();
            return true;
        }
        return super.method_25404(key, scan, mods);
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running while the card is open.
        return false;
    }

    @Environment(EnvType.CLIENT)
    private record Line(class_5481 text, int color, int indent) {
    }
}
