/*
 * Turns server cues 840 to 846 into HUD effects. handle stores tick stamps and per-entity windows
 * and charges in static state, and render, registered as a HUD callback, reads it each frame to
 * draw overlays and add text through Prompts.add. Expiries are tick numbers compared with
 * ClientState.ticks. render draws the strongest live window, and the strongest charge only when no
 * window is live. A kit change clears own-side state, and losing the player or world clears the
 * maps and expiry timers.
 */
package com.beltania.client;

import com.beltania.net.Payloads;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_9779;

/** Client presentation for cues 840-846: prompts and warnings, Go Beyond
 *  windows and charges, the map marking and plundered sight. */
@Environment(EnvType.CLIENT)
final class Part8AFx {
    private static final int SELF = 0;
    private Part8AFx() {}
    /**
     * Span for one entity's window or charge, with mode SELF (0) or 1 for another's.
     */
    @Environment(EnvType.CLIENT) private record Win(int start, int until, int length, int mode) {}

    private static final Map<Integer, Win> WINDOWS = new HashMap<>();
    private static final Map<Integer, Win> CHARGES = new HashMap<>();
    /**
     * -1 means nothing shown; ids index PROMPTS and WARNS and are bounds-checked in render.
     */
    private static int promptId = -1, promptUntil = -1;
    private static int warnId = -1, warnUntil = -1;
    private static int sightStart, sightUntil = -1;
    /**
     * mapCount is the number in the map label, taken from the cue's y.
     */
    private static int mapStart, mapUntil = -1, mapCount;

    /**
     * Indexed by the rounded y of cue 840.
     */
    static final String[] PROMPTS = {
            "FRICTION PLUNDERED - YOUR NEXT CLEAN BLOW SLIPS THEM",
            "SIGHT PLUNDERED - THEY CAN'T SEE: CLOSE IN",
            "WATER PLUNDERED - THEY DRY OUT FOR 4s",
            "SOUND BUBBLE OUT - G AGAIN OR THEIR STEP POPS IT",
            "4 STARS - GO BEYOND (H) COSTS 60",
            "GO BEYOND - Z: A SPINNING LINE THROUGH WALLS AND GUARD",
            "STARS SPENT - NEXT GO BEYOND 100, -10 PER STAR",
            "PINNED - YOUR BLOWS x1.35, R SENDS THE SIGNAL AT THEM",
            "ON THE MAP - EVERY FOE WITHIN 32 IS MARKED",
            "ROUTING THEM - KEEP THEM IN SIGHT",
            "BUBBLE SWELLING IN THEM - IT BURSTS IN 1.2s",
            "TANKS OUT - LOOK WHERE THEY SHOULD DRIVE; R: SET THEM OFF",
            "BUBBLE BOMB AFLOAT - DRIFT IT INTO THEM"
    };
    /**
     * Indexed by the rounded y of cue 841 and shown in a reddish color.
     */
    static final String[] WARNS = {
            "FRICTION PLUNDERED - THEIR NEXT BLOW SLIPS YOU: KEEP AWAY OR GUARD",
            "SIGHT PLUNDERED",
            "GO BEYOND - STEP OFF ITS LINE, GUARD WON'T STOP IT",
            "PINNED - YOUR POSITION IS ON THEIR MAP",
            "COLLISION COURSE - GUARD OR BREAK LINE OF SIGHT",
            "BUBBLE SWELLING INSIDE - GUARD WHEN IT BURSTS",
            "WATER PLUNDERED - DRYING OUT",
            "SHEER HEART ATTACK - STEP OFF THE RED LINE"
    };

    /**
     * Clears the prompt, the map marking and SELF-mode entries; warnings, sight and mode-1 entries
     * stay.
     */
    static void resetOwn() {
        promptUntil = -1; mapUntil = -1;
        WINDOWS.values().removeIf(x -> x.mode() == SELF);
        CHARGES.values().removeIf(x -> x.mode() == SELF);
    }

    public static void register() {
        ClientState.onKitChange(Part8AFx::resetOwn);
        HudRenderCallback.EVENT.register(Part8AFx::render);
    }

    /**
     * Returns false for kinds it does not own; durations come from c.x() in ticks, ids and counts
     * from c.y() rounded.
     */
    static boolean handle(Payloads.Cue c) {
        var mc = class_310.method_1551();
        int now = ClientState.ticks;
        switch (c.kind()) {
            case 840 -> { promptId = (int) Math.round(c.y());
                // Prompts and warnings last at least 10 ticks.
                promptUntil = now + Math.max(10, (int) c.x()); }
            case 841 -> { warnId = (int) Math.round(c.y());
                warnUntil = now + Math.max(10, (int) c.x()); }
            case 842 -> {
                // At least 1 keeps the charge progress division nonzero; until adds 2 spare ticks
                // beyond the countdown.
                int len = Math.max(1, (int) c.x());
                int mode = (int) Math.round(c.y()) == 0 ? SELF : 1;
                CHARGES.put(c.entityId(), new Win(now, now + len + 2, len, mode));
                Cues.flash(6, 0xFFE08A, mode == SELF ? 60 : 90);
                if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_43154, 0.8f, 0.7f);
            }
            case 843 -> {
                // A started window replaces that entity's charge.
                CHARGES.remove(c.entityId());
                int len = Math.max(1, (int) c.x());
                int mode = (int) Math.round(c.y()) == 0 ? SELF : 1;
                WINDOWS.put(c.entityId(), new Win(now, now + len + 2, len, mode));
                Cues.flash(10, 0xFFE08A, mode == SELF ? 120 : 150);
            }
            // Ends both charge and window for that entity, without a sound or flash.
            case 844 -> {
                CHARGES.remove(c.entityId());
                WINDOWS.remove(c.entityId());
            }
            // Map and sight get no spare ticks, so their countdown and expiry coincide.
            case 845 -> { mapStart = now; mapUntil = now + Math.max(1, (int) c.x());
                mapCount = (int) Math.round(c.y()); }
            case 846 -> { sightStart = now; sightUntil = now + Math.max(1, (int) c.x()); }
            default -> { return false; }
        }
        return true;
    }

    /**
     * Skips expired entries, lets SELF beat mode 1, and within one mode keeps the one ending
     * later; null when none is live.
     */
    private static Win strongest(Map<Integer, Win> map) {
        Win best = null;
        for (Win w : map.values()) {
            if (w.until < ClientState.ticks) continue;
            if (best == null || (w.mode == SELF && best.mode != SELF)
                    || (w.mode == best.mode && w.until > best.until)) best = w;
        }
        return best;
    }

    static void render(class_332 g, class_9779 delta) {
        var mc = class_310.method_1551();
        // Without a player or world the entries and timers are dropped so nothing carries into the
        // next world.
        if (mc.field_1724 == null || mc.field_1687 == null) { WINDOWS.clear(); CHARGES.clear();
            mapUntil = -1; sightUntil = -1; warnUntil = -1; promptUntil = -1; return; }
        if (mc.field_1690.field_1842) return;
        int w = g.method_51421(), h = g.method_51443();
        // Fractional tick added for smooth motion; expiry checks still use the whole tick.
        float now = ClientState.ticks + delta.method_60637(false);
        WINDOWS.values().removeIf(x -> x.until < ClientState.ticks);
        CHARGES.values().removeIf(x -> x.until < ClientState.ticks);

        // Competing lines take this value and lower it, so the first gets 80 and the next 79.
        int prio = 80;
        // plundered sight: darkened screen with a pale rim fading inwards
        if (sightUntil >= ClientState.ticks) {
            float age = now - sightStart;
            float left = sightUntil - now;
            // Fades in over 4 ticks and out over the last 6; 3 ticks left gives 0.5.
            float fade = Math.max(0, Math.min(1, Math.min(age / 4f, left / 6f)));
            // RGB 0 with alpha only darkens the screen.
            g.method_25294(0, 0, w, h, ((int) (112 * fade) << 24));
            // At least 3 rings; a smaller side of 480 gives 12.
            int rim = Math.max(3, Math.min(w, h) / 40);
            for (int i = 0; i < rim; i++) {
                // Each ring inward is fainter: with 12 rings, ring 0 gets 80 and ring 6 gets 40,
                // before fade.
                int a = (int) ((80 - i * 80 / rim) * fade);
                int c = (a << 24) | 0xCFEFFF;
                g.method_25294(i, i, w - i, i + 1, c);
                g.method_25294(i, h - i - 1, w - i, h - i, c);
                g.method_25294(i, i, i + 1, h - i, c);
                g.method_25294(w - i - 1, i, w - i, h - i, c);
            }
        }

        // Go Beyond window: spinning spokes on each side for your own, a border for theirs
        var gb = strongest(WINDOWS);
        if (gb != null) {
            float age = now - gb.start;
            float left = (gb.until - 2) - now;
            float fade = Math.max(0, Math.min(1, Math.min(age / 8f, left / 10f)));
            if (gb.mode == SELF) {
                // Spoke length is a tenth of the smaller side; centers sit near the left and right
                // edges at mid height.
                int r = Math.min(w, h) / 10;
                int[][] corners = {{r + 4, h / 2}, {w - r - 4, h / 2}};
                for (int[] c : corners) {
                    for (int k = 0; k < 3; k++) {
                        // Three spokes 120 degrees apart turn 0.25 radians per tick.
                        double a = now * 0.25 + k * Math.PI * 2 / 3;
                        // Dots every 2 pixels, fading to zero at the spoke's end.
                        for (int i = 0; i < r; i += 2) {
                            int x = c[0] + (int) (Math.cos(a) * i);
                            int y = c[1] + (int) (Math.sin(a) * i);
                            g.method_25294(x, y, x + 1, y + 1, ((int) (144 * fade * (1 - i / (float) r)) << 24) | 0xFFD66B);
                        }
                    }
                }
                // The own timer uses fixed priority 20 rather than the counter.
                Prompts.add(String.format(Locale.ROOT, "GO BEYOND %.1fs", Math.max(0, left) / 20f), 0xFFFFE08A, 20);
            } else {
                border(g, w, h, 2, ((int) (64 * fade) << 24) | 0xFFD66B);
                Prompts.add("GO BEYOND - STEP OFF ITS LINES, GUARD WON'T STOP THEM", 0xFFFFE08A, prio--);
            }
        } else {
            var ch = strongest(CHARGES);
            if (ch != null) {
                float k = Math.min(1f, (now - ch.start) / (float) ch.length);
                // Thickness grows 1 to 4 and alpha 48 to 112 as the charge fills.
                border(g, w, h, 1 + (int) (k * 3), ((int) (48 + 64 * k) << 24) | 0xFFD66B);
                // Only another's charge gets text, blinking in two of every three 3-tick slots.
                if (ch.mode != SELF && (((int) now) / 3) % 3 != 0)
                    Prompts.add("GO BEYOND IS COMING - A HIT BREAKS IT", 0xFFFFE08A, prio--);
            }
        }

        // map marking: grid bands at the top and bottom
        if (mapUntil >= ClientState.ticks) {
            float age = now - mapStart;
            float left = mapUntil - now;
            float fade = Math.max(0, Math.min(1, Math.min(age / 5f, left / 8f)));
            // At least 10 pixels; width 840 gives 60.
            int band = Math.max(10, w / 14);
            int col = ((int) (69 * fade) << 24) | 0xF29AC0;
            // Vertical lines every 12 pixels through both bands, then horizontal lines every 12
            // within them.
            for (int x = 0; x < w; x += 12) {
                g.method_25294(x, 0, x + 1, band, col);
                g.method_25294(x, h - band, x + 1, h, col);
            }
            for (int y = 0; y < band; y += 12) {
                g.method_25294(0, y, w, y + 1, col);
                g.method_25294(0, h - band + y, w, h - band + y + 1, col);
            }
            Prompts.add("ON THE MAP: " + mapCount + (mapCount == 1 ? " FOE" : " FOES"), 0xFFF29AC0, 20);
        }

        // The warning takes the counter, so it ranks after any Go Beyond line added above.
        if (warnUntil >= ClientState.ticks && warnId >= 0 && warnId < WARNS.length)
            Prompts.add(WARNS[warnId], 0xFFFF9A9A, prio--);
        // Prompts use fixed priority 50.
        if (promptUntil >= ClientState.ticks && promptId >= 0 && promptId < PROMPTS.length)
            Prompts.add(PROMPTS[promptId], 0xFFFFD86B, 50);
    }

    /**
     * Fills four strips of thickness t along the edges; the corners are covered by two strips.
     */
    private static void border(class_332 g, int w, int h, int t, int c) {
        g.method_25294(0, 0, w, t, c); g.method_25294(0, h - t, w, h, c);
        g.method_25294(0, 0, t, h, c); g.method_25294(w - t, 0, w, h, c);
    }
}
