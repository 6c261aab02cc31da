package com.beltania.client;

import com.beltania.client.mixin.GuiAccessor;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_746;
import net.minecraft.class_9779;

/**
 * Client side of the prompt system: collects the prompts posted this frame and draws them together
 * in the centre HUD column, ranked and laid out by {@link PromptLayout} so nothing overlaps, and
 * kept above the hearts when the survival HUD is shown.
 */
@Environment(EnvType.CLIENT)
public final class Prompts {
    /** Priorities: a higher value ranks the prompt higher. */
    public static final int CRITICAL = 100;
    public static final int URGENT = 80;
    public static final int NOTICE = 70;
    public static final int NORMAL = 50;
    public static final int FOLLOW_UP = 40;
    public static final int STATUS = 20;
    public static final int MAX_LINES = 4;
    /** Default backing colour: translucent black. */
    public static final int BACK = 0x80000000;

    private static final List<PromptLayout.Entry> PENDING = new ArrayList<>();
    private static final List<int[]> CLEAR = new ArrayList<>();
    private static int seq;

    private Prompts() {}

    /** Post a prompt at normal priority with the default backing. */
    public static void add(String text, int color) {
        add(text, color, NORMAL, BACK);
    }

    /** Post with a priority, keeping the default backing. */
    public static void add(String text, int color, int priority) {
        add(text, color, priority, BACK);
    }

    /**
     * Post a prompt. {@code back} is the backing colour (or {@link #BACK}); a colour without alpha
     * is made opaque. Null or blank text is ignored.
     */
    public static void add(String text, int color, int priority, int back) {
        if (text == null || text.isBlank()) return;
        // A colour whose top byte is zero gets alpha 0xFF, so 0xFFAA00 draws as 0xFFFFAA00; seq
        // records posting order, presumably for PromptLayout to break priority ties.
        PENDING.add(new PromptLayout.Entry(text, color | (color >>> 24 == 0 ? 0xFF000000 : 0), priority, back, seq++));
    }

    /**
     * Declare a rectangle (corners in any order, screen space) the prompt list must avoid this frame.
     */
    public static void keepClear(int x0, int y0, int x1, int y1) {
        CLEAR.add(new int[]{Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1)});
    }

    /**
     * The X a centred caption hangs from: the view middle, pushed right so a caption of
     * {@code textWidth} never slides under the target panel.
     */
    public static int topCentreX(int w, int textWidth) {
        // Hangs the caption at least 4 px right of the panel edge, plus half its width and 2 px;
        // with the panel ending at 200 and a 60 px caption the centre is at least 236.
        return Math.max(w / 2, Hud.panelRight() + 4 + textWidth / 2 + 2);
    }

    /**
     * Lay out and draw this frame's prompts, then clear both lists (they are re-posted every frame).
     */
    public static void render(class_332 g, class_9779 delta) {
        class_310 mc = class_310.method_1551();
        try {
            // Nothing without a player, or while the HUD is hidden.
            if (mc.field_1724 == null || mc.field_1690.field_1842) return;
            int w = g.method_51421(), h = g.method_51443();
            class_327 font = mc.field_1772;

            // Runs before the empty check because it may itself post the one prompt of the frame.
            actionBar(mc);
            if (PENDING.isEmpty()) return;

            // Copied so the blocked rects Hud adds apply to this frame's layout only and never
            // pile up in CLEAR.
            List<int[]> clear = new ArrayList<>(CLEAR);
            Hud.addBlockedRects(clear);
            List<PromptLayout.Line> lines = PromptLayout.layout(PENDING, w, top(h), floor(mc, h),
                    MAX_LINES, clear, font::method_1727);
            for (PromptLayout.Line l : lines) {
                // Backings with zero alpha are skipped entirely; the box is 10 px tall, one above
                // the text top, with 3 px padding each side.
                if (l.back() >>> 24 != 0)
                    g.method_25294(l.x() - 3, l.y() - 1, l.x() + l.width() + 3, l.y() + 10 - 1, l.back());
                g.method_51433(font, l.text(), l.x(), l.y(), l.color(), true);
            }
        } finally {
            // Collected this frame, drawn this frame; the next frame starts empty.
            PENDING.clear();
            CLEAR.clear();
            // Restarting seq every frame keeps it from growing without limit; order only matters
            // within a frame.
            seq = 0;
        }
    }

    /** The topmost y the stack may use: a little below the view middle. */
    static int top(int h) {
        return h / 2 + 15;
    }

    /**
     * The bottom edge the stack may grow up to: just above the heart rows when the survival HUD is
     * shown, otherwise just above the hotbar.
     */
    static int floor(class_310 mc, int h) {
        class_746 player = mc.field_1724;
        // Without a game mode, with hearts hidden, or without a player, the floor is 24 px above
        // the bottom edge.
        if (mc.field_1761 == null || !mc.field_1761.method_2908() || player == null) return h - 24;
        // Same heart-row arithmetic as the vanilla health bar: more hearts mean more, tighter rows.
        float max = Math.max(player.method_6063(), player.method_6032());
        int absorb = class_3532.method_15386(player.method_6067());
        int rows = class_3532.method_15386((max + absorb) / 2.0F / 10.0F);
        // Row spacing shrinks by one per row past two, never below 3; 40 max health gives 2 rows
        // of 10 px, 60 gives 3 rows of 9 px.
        int rowH = Math.max(10 - (rows - 2), 3);
        // 39 px up from the bottom is the lowest heart row; each extra row lifts the top by rowH.
        int heartsTop = h - 39 - (rows - 1) * rowH;
        // Leaves one 10 px row plus a 2 px gap above the hearts.
        return heartsTop - 10 - 2;
    }

    /**
     * Forward vanilla's action-bar message as a {@link #NOTICE} prompt while it is still showing.
     */
    private static void actionBar(class_310 mc) {
        // Only while the player has a stand.
        if (!ClientState.hasStand()) return;
        GuiAccessor gui = (GuiAccessor) mc.field_1705;
        // Only posted while vanilla's fade timer is still running, so the prompt vanishes together
        // with the action bar.
        if (gui.beltania$overlayTime() <= 0 || gui.beltania$overlayText() == null) return;
        add(gui.beltania$overlayText().getString(), 0xFFFFFFFF, NOTICE);
    }
}
