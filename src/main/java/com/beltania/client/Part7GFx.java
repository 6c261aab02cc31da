/*
 * Turns server cues 820 to 827 into HUD effects. handle records each cue as tick stamps in static
 * fields and per-entity maps, and render, registered as a HUD callback, reads that state every
 * frame to draw overlays and collect text lines. Every expiry is a tick number compared against
 * ClientState.ticks, never a countdown. Windows and charges are tagged as the player's own (SELF)
 * or another's, and only the strongest live one is drawn. A kit change clears own-side state, and
 * losing the player or world clears most of the rest.
 */
package com.beltania.client;

import com.beltania.net.Payloads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_9779;

/** Client presentation for cues 820-827: love train windows and charges, gaps,
 *  the next-world overlay, the approaching double and the prompts. */
@Environment(EnvType.CLIENT)
final class Part7GFx {
    private static final int SELF = 0;
    private Part7GFx() {}
    /**
     * Span for one entity's window or charge: start and until are tick numbers, length is the
     * requested duration and mode is SELF (0) or 1 for another's.
     */
    @Environment(EnvType.CLIENT) private record Win(int start, int until, int length, int mode) {}

    /**
     * Keyed by the cue's entity id, so a second cue for the same entity replaces its entry;
     * expired entries are pruned at the start of each render.
     */
    private static final Map<Integer, Win> WINDOWS = new HashMap<>();
    private static final Map<Integer, Win> CHARGES = new HashMap<>();
    /**
     * Maps entity id to the last tick its gap stays open; entries go only on cue 822 or when the
     * world is lost, and readers compare the tick, so stale ones are ignored.
     */
    private static final Map<Integer, Integer> GAPS = new HashMap<>();
    /**
     * -1 means the overlay is off; worldStart survives refreshes so the fade-in does not restart.
     */
    private static int worldMode = -1, worldUntil = -1, worldStart;
    private static int dblUntil = -1, dblStart;
    /**
     * With the tick count at 0 the age is 100, past the 14-tick crumble effect, so nothing shows
     * before the first cue.
     */
    private static int crumbledAt = -100;
    private static int promptId = -1, promptUntil = -1;
    /**
     * Same start value for the 12-tick misfortune flash.
     */
    private static int misfortuneAt = -100;

    /**
     * Indexed by the rounded y of cue 826; render checks the bounds, so an out-of-range id shows
     * no prompt.
     */
    static final String[] PROMPTS = {
            "FLAG UP - R BESIDE IT SLIPS YOU THROUGH IN 4 TICKS",
            "DOUBLE SENT - X KNOCKS THEM INTO IT; IF IT REACHES THEM, BOTH CRUMBLE",
            "HALF-THROUGH - THEY CAN'T MOVE: PUNISH NOW",
            "LOVE TRAIN - BLOWS ON YOU LAND ON THEM; YOUR ATTACKS OPEN A GAP",
            "CORPSE COMPLETE - LOVE TRAIN (H) COSTS 50",
            "CORPSE SPENT - NEXT LOVE TRAIN 90, -5 PER PART",
            "PRESSED INTO THE FLOOR - BESIDE A WALL OR FLAG IT'S FASTER",
            "OUT OF NOWHERE - STRIKE NOW: YOUR NEXT BLOW HITS HARDER"
    };

    /**
     * Clears only the next-world overlay, the prompt and SELF-mode windows and charges; mode-1
     * entries, gaps and the double and crumble timers stay.
     */
    static void resetOwn() {
        worldMode = -1; worldUntil = -1; promptUntil = -1;
        WINDOWS.values().removeIf(x -> x.mode() == SELF);
        CHARGES.values().removeIf(x -> x.mode() == SELF);
    }

    public static void register() {
        ClientState.onKitChange(Part7GFx::resetOwn);
        HudRenderCallback.EVENT.register(Part7GFx::render);
    }

    /**
     * Returns false for kinds it does not own; each case only updates state and plays a flash or
     * sound, leaving all drawing to render. Durations come from c.x() in ticks, modes and ids from
     * c.y() rounded.
     */
    static boolean handle(Payloads.Cue c) {
        var mc = class_310.method_1551();
        int now = ClientState.ticks;
        switch (c.kind()) {
            case 820 -> {
                // At least 1 keeps the later division by length nonzero; until adds 2 spare ticks,
                // so length 40 at tick 100 gives until 142 while the shown time reaches zero at
                // 140.
                int len = Math.max(1, (int) c.x());
                // Any rounded y other than 0 counts as another's.
                int mode = (int) Math.round(c.y()) == 0 ? SELF : 1;
                CHARGES.put(c.entityId(), new Win(now, now + len + 2, len, mode));
                Cues.flash(6, 0xFFE9A8, mode == SELF ? 70 : 100);
                if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_17265, 0.8f, 0.6f);
            }
            case 821 -> {
                // The window replaces that entity's charge, so the charge border stops for it.
                CHARGES.remove(c.entityId());
                int len = Math.max(1, (int) c.x());
                int mode = (int) Math.round(c.y()) == 0 ? SELF : 1;
                WINDOWS.put(c.entityId(), new Win(now, now + len + 2, len, mode));
                Cues.flash(10, 0xFFE9A8, mode == SELF ? 140 : 170);
                if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_14703, 0.8f, 1.3f);
            }
            case 822 -> {
                CHARGES.remove(c.entityId());
                GAPS.remove(c.entityId());
                var w = WINDOWS.remove(c.entityId());
                if (w != null && w.until >= now && mc.field_1724 != null)   // a catch, not a wear-off
                    mc.field_1724.method_5783(class_3417.field_19344, 0.6f, 1.2f);
            }
            // A gap lasts at least 2 ticks: x of 0 at tick 50 keeps it open through tick 52.
            case 823 -> GAPS.put(c.entityId(), now + Math.max(2, (int) c.x()));
            case 824 -> {
                int mode = (int) Math.round(c.x());
                // Mode 2 ends the overlay at once; any other mode starts or refreshes it.
                if (mode == 2) { worldMode = -1; }
                else {
                    // Only a fresh start resets worldStart, so refreshing an active overlay keeps
                    // its fade level.
                    if (worldMode < 0) worldStart = now;
                    worldMode = mode;
                    worldUntil = now + Math.max(1, (int) c.y()) + 2;
                    if (mode == 0) Cues.flash(5, 0xCFE6F5, 90);
                }
            }
            case 825 -> {
                int mode = (int) Math.round(c.x());
                // Mode 0 starts the approaching double; any other mode ends it, and mode 1 also
                // starts the crumble.
                if (mode == 0) {
                    dblStart = now;
                    dblUntil = now + Math.max(1, (int) c.y());
                    if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_14738, 0.8f, 0.8f);
                } else {
                    dblUntil = -1;
                    if (mode == 1) { crumbledAt = now; Cues.flash(7, 0x9A9AA2, 170); }
                }
            }
            case 826 -> { promptId = (int) Math.round(c.y());
                // A prompt stays at least 10 ticks whatever x says.
                promptUntil = now + Math.max(10, (int) c.x()); }
            case 827 -> { misfortuneAt = now; Cues.flash(5, 0x3A2A08, 150); }
            default -> { return false; }
        }
        return true;
    }

    /**
     * Skips expired entries, lets SELF beat mode 1, and within one mode keeps the one ending
     * later; returns null when none is live.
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

    /**
     * True if any unexpired window of this mode belongs to an entity whose gap has not run out.
     */
    private static boolean gapOpenFor(Map<Integer, Win> windows, int mode) {
        for (var e : windows.entrySet()) {
            if (e.getValue().mode != mode || e.getValue().until < ClientState.ticks) continue;
            Integer g = GAPS.get(e.getKey());
            if (g != null && g >= ClientState.ticks) return true;
        }
        return false;
    }

    /**
     * Draws sections in a fixed order while collecting text into lines and colors, handing them to
     * Prompts.add at the end.
     */
    static void render(class_332 g, class_9779 delta) {
        var mc = class_310.method_1551();
        // Without a player or world, shown state is dropped so nothing carries into the next
        // world.
        if (mc.field_1724 == null || mc.field_1687 == null) { WINDOWS.clear(); CHARGES.clear(); GAPS.clear();
            worldMode = -1; dblUntil = -1; promptUntil = -1; return; }
        // With this options flag set the method returns before drawing and before pruning.
        if (mc.field_1690.field_1842) return;
        int w = g.method_51421(), h = g.method_51443();
        // Adding delta's fractional tick gives float time so motion and fades move between ticks,
        // while expiry checks use the whole tick.
        float now = ClientState.ticks + delta.method_60637(false);
        WINDOWS.values().removeIf(x -> x.until < ClientState.ticks);
        CHARGES.values().removeIf(x -> x.until < ClientState.ticks);

        List<String> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();

        // --- love train window, yours or theirs ----------------------------
        var win = strongest(WINDOWS);
        if (win != null) {
            float age = now - win.start;
            float left = (win.until - 2) - now;
            // Fades in over 8 ticks and out over the last 10; age 4 gives 0.5, and 3 ticks left
            // gives 0.3.
            float fade = Math.max(0, Math.min(1, Math.min(age / 8f, left / 10f)));
            boolean self = win.mode == SELF;
            boolean gap = gapOpenFor(WINDOWS, win.mode);
            if (self) {
                // flickering gradient stripes near each side of the screen
                for (int i = 0; i < 9; i++) {
                    // Keeps the nine stripes within 46 pixels of an edge, even ones on the left,
                    // odd ones mirrored right; i=1 gives 12, drawn at w-13.
                    float x0 = ((i * 9) + 3) % 46;
                    int bx = (i % 2 == 0) ? (int) x0 : w - 1 - (int) x0;
                    // Flicker runs from 0.2 to 1.0 with a phase offset per stripe.
                    float flick = 0.6f + 0.4f * (float) Math.sin(now * 0.3 + i * 1.7);
                    // While a gap is open every third stripe drops to 30%.
                    int a = (int) (80 * fade * flick * (gap && i % 3 == 0 ? 0.3f : 1f));
                    g.method_25296(bx, 0, bx + 2, h, (a << 24) | 0xFFE48A, ((a / 3) << 24) | 0xFFF4C8);
                }
                // 20 ticks per second, so 30 ticks left shows 1.5s.
                lines.add(String.format(Locale.ROOT, "LOVE TRAIN %.1fs", Math.max(0, left) / 20f));
                colors.add(0xFFFFE08A);
                lines.add(gap ? "GAP OPEN - YOU CAN BE HIT" : "BLOWS ON YOU LAND ON THEM");
                colors.add(gap ? 0xFFFF8A8A : 0xFFFFF1C8);
            } else {
                // their love train: warning border, brighter while a gap is open
                border(g, w, h, 2, ((int) (64 * fade) << 24) | 0xFFD45A);
                if (gap) {
                    border(g, w, h, 4, ((int) (96 * fade) << 24) | 0xFFFFFF);
                    // Shows in two of every three 3-tick slots, making it blink.
                    if ((((int) now) / 3) % 3 != 0) { lines.add("GAP OPEN - STRIKE NOW"); colors.add(0xFFFFFFFF); }
                } else {
                    lines.add("LOVE TRAIN - HITS ON IT COME BACK AT YOU. WAIT FOR THE GAP");
                    colors.add(0xFFFFE08A);
                }
            }
        } else {
            var ch = strongest(CHARGES);
            if (ch != null) {
                // Progress k runs 0 to 1; border thickness grows 1 to 4, so k 0.5 gives 2.
                float k = Math.min(1f, (now - ch.start) / (float) ch.length);
                float pulse = 0.5f + 0.5f * (float) Math.sin(now * 0.5);
                border(g, w, h, 1 + (int) (k * 3), ((int) ((40 + 64 * k) * (0.6f + 0.4f * pulse)) << 24) | 0xFFD45A);
                // Only another's charge gets a text line.
                if (ch.mode != SELF && (((int) now) / 3) % 3 != 0) {
                    lines.add("LOVE TRAIN IS COMING - A HIT BREAKS IT"); colors.add(0xFFFFE08A); }
            }
        }

        // --- misfortune flash ----------------------------------------------
        float mis = now - misfortuneAt;
        if (mis >= 0f && mis < 12f) {
            // Alpha falls linearly from 112; at 6 ticks it is 56.
            int a = (int) (112 * (1f - mis / 12f));
            border(g, w, h, 6, (a << 24) | 0x2A1E06);
            border(g, w, h, 2, (a << 24) | 0xFFD45A);
        }

        // --- next-world overlay --------------------------------------------
        if (worldMode >= 0 && worldUntil >= ClientState.ticks) {
            float age = now - worldStart;
            float fade = Math.min(1f, age / 6f);
            g.method_25294(0, 0, w, h, ((int) (34 * fade) << 24) | 0xBFD9F0);
            // alternating striped bands at the top and bottom
            int band = Math.max(2, h / 60);
            for (int i = 0; i < 4; i++) {
                int col = (i % 2 == 0) ? 0xC8262E : 0xF2F2F2;
                int a = (int) (96 * fade);
                g.method_25294(0, i * band, w, (i + 1) * band, (a << 24) | col);
                g.method_25294(0, h - (i + 1) * band, w, h - i * band, (a << 24) | col);
            }
            g.method_25294(0, 0, w / 5, band * 4, ((int) (112 * fade) << 24) | 0x26408F);
            if (worldMode == SELF) {
                lines.add(String.format(Locale.ROOT, "NEXT WORLD %.1fs - R: OUT HERE   G: OUT AT A FLAG",
                        Math.max(0, worldUntil - 2 - now) / 20f));
                colors.add(0xFFF8C8E0);
            } else { lines.add("COMING THROUGH..."); colors.add(0xFFF8C8E0); }
        }

        // --- approaching double ---------------------------------------------
        if (dblUntil >= ClientState.ticks) {
            float age = now - dblStart;
            for (int i = 0; i < 18; i++) {
                // The 0.618 step spreads the 18 motes' phases; each moves down a full screen every
                // 100 ticks and wraps to the top.
                float f = ((i * 0.618f + age * 0.01f) % 1f);
                int x = (int) (((i * 97 + 31) % 101) / 101f * w);
                boolean left = i % 2 == 0;
                int y = (int) (f * h);
                // Scaling by 0.08 keeps each mote within the outer 8% of the width, left or right
                // by index.
                int bx = left ? (int) (x * 0.08f) : w - 1 - (int) (x * 0.08f);
                int s = 2 + (i % 3);
                // Alpha follows a sine over the descent: 0 at top and bottom, 144 mid-screen.
                g.method_25294(bx, y, bx + s, y + s, ((int) (144 * Math.sin(Math.PI * f)) << 24) | 0x9A9AA2);
            }
            // Shown three of every four 4-tick slots.
            if (((int) now / 4) % 4 != 0) { lines.add("YOUR DOUBLE IS COMING - OUTRUN IT OR HIT IT");
                colors.add(0xFFD8B8FF); }
        }
        float cr = now - crumbledAt;
        if (cr >= 0f && cr < 14f) {
            for (int i = 0; i < 30; i++) {
                int x = (int) (((i * 53 + 7) % 89) / 89f * w);
                // Each of the 30 pieces falls 2 to 4 pixels per tick of age from a fixed scattered
                // start.
                int y = (int) (((i * 31 + 11) % 97) / 97f * h + cr * (2 + i % 3));
                int s = 3 + (i % 4);
                g.method_25294(x, y, x + s, y + s, ((int) (160 * (1f - cr / 14f)) << 24)
                        | (i % 2 == 0 ? 0x8E8E96 : 0x4A4A52));
            }
        }

        if (promptUntil >= ClientState.ticks && promptId >= 0 && promptId < PROMPTS.length) {
            lines.add(PROMPTS[promptId]);
            colors.add(0xFFFFD86B);
        }
        // The first line added gets priority 80 and each later one one less.
        for (int i = 0; i < lines.size(); i++) Prompts.add(lines.get(i), colors.get(i), 80 - i);
    }

    /**
     * Fills four strips of thickness t along the edges; the corners are covered by two strips.
     */
    private static void border(class_332 g, int w, int h, int t, int c) {
        g.method_25294(0, 0, w, t, c); g.method_25294(0, h - t, w, h, c);
        g.method_25294(0, 0, t, h, c); g.method_25294(w - t, 0, w, h, c);
    }
}
