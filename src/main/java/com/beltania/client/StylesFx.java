/*
 * Keeps client-side state for several cue-driven HUD effects (a timed breath ring, a left-side
 * blindness curtain, a sky-gaze meter, a breath-training drill with an end banner, and a style
 * prompt) and draws them each frame. handle decodes each cue by kind into the static fields below,
 * and tick retires expired training beats and a stale gaze value. tick also wipes the shown state
 * when either checked client field is null. render compares the stored tick stamps with
 * ClientState.ticks to decide which overlays to draw, so a timed effect simply stops showing once
 * its stamp is passed. register has to run for any of this to be driven by the client tick and HUD
 * events.
 */
package com.beltania.client;

import com.beltania.kits.styles.StyleCues;
import com.beltania.net.Payloads;
import com.beltania.stand.Key;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_9779;

/**
 * Hamon visuals: the earned-breath ring, the left-side blindness overlay, the sky-gaze
 * meter, breath training and the style prompts.
 */
@Environment(EnvType.CLIENT)
final class StylesFx {
    private StylesFx() {}

    /**
     * Indexed by trainStage minus one, clamped to 0..2 in renderTraining, so a stage outside 1..3
     * shows the nearest of these names.
     */
    private static final String[] STAGE_NAMES = {
            "THE FORCED RHYTHM", "THE BREATHING MASK", "THE OVERDRIVE BREATH"};

    /**
     * Tick the current breath ring started on, or -1 for no ring; renderBreath sets it back to -1
     * itself once the release window plus 12 ticks has passed.
     */
    private static int breathStart = -1;
    /**
     * Ticks from the start until the ring meets its target.
     */
    private static int breathPeak;
    /**
     * Length of the release window after the peak; handle keeps it at least 1.
     */
    private static int breathWindow;

    /**
     * Last tick the blindness curtain is drawn on, or -1 for off; ataxiaLength is the full
     * duration and drives the fade-in.
     */
    private static int ataxiaUntil = -1;
    private static int ataxiaLength = 1;

    /**
     * Gaze progress reported by cue; tick zeroes it when no gaze cue has arrived for more than 12
     * ticks, judged from gazeSeen.
     */
    private static int gaze;
    /**
     * Progress needed for a full meter; kept at least 1, so renderGaze never divides by zero.
     */
    private static int gazeNeed = 60;
    /**
     * Mode 1 switches the gaze prompt to the keep-holding wording.
     */
    private static int gazeMode;
    private static int gazeSeen = -1;

    /**
     * Stage, total breaths and allowed misses come from the training start cue; trainNeed is
     * breaths minus allowed misses.
     */
    private static int trainStage;
    private static int trainBreaths;
    private static int trainMisses;
    private static int trainGood;
    private static int trainMissed;
    private static int trainNeed;
    private static boolean training;
    /**
     * -1 until a beat has expired, then the kind of the latest expired beat (0 hold, 1 release).
     */
    private static int trainPhase = -1;
    /**
     * Tick until which the GOOD or MISS verdict is shown.
     */
    private static int verdictUntil = -1;
    private static boolean verdictGood;
    private static int endUntil = -1;
    /**
     * 0 broken, 1 stage passed, 2 learned, 3 learned but still to be taken up, per renderEnd.
     */
    private static int endKind;
    private static int endStages;
    /**
     * Tick until which the style prompt shows; promptIndex is clamped into StyleCues.PROMPTS.
     */
    private static int promptUntil = -1;
    private static int promptIndex;

    /** Kit-change hook: drops the breath ring and the style prompt. */
    static void resetOwn() {
        // Training, gaze and blindness state deliberately survive a kit change.
        breathStart = -1;
        promptUntil = -1;
    }

    /**
     * Each call adds another set of listeners, so it belongs in one-time client setup.
     */
    public static void register() {
        ClientState.onKitChange(StylesFx::resetOwn);
        ClientTickEvents.END_CLIENT_TICK.register(StylesFx::tick);
        HudRenderCallback.EVENT.register(StylesFx::render);
    }

    /** Cue dispatch; the extra values arrive in x/y/z and are rounded to ints. */
    static boolean handle(Payloads.Cue cue) {
        // Returns true when the cue kind belongs here, so a caller can pass other kinds on to
        // other handlers.
        class_310 mc = class_310.method_1551();
        int now = ClientState.ticks;
        // Rounding, not truncation: 2.6 becomes 3 and -0.4 becomes 0.
        int ix = (int) Math.round(cue.x());
        int iy = (int) Math.round(cue.y());
        int iz = (int) Math.round(cue.z());
        switch (cue.kind()) {
            // x is the peak tick and y the window; for example x=30, y=6 shows gold from 29.5 to
            // 36 ticks after the start and removes the ring after 48.
            case 1100 -> {
                if (ix <= 0) {
                    breathStart = -1;
                } else {
                    breathStart = now;
                    breathPeak = ix;
                    breathWindow = Math.max(1, iy);
                }
            }
            case 1101 -> Cues.flash(10, 0xFFD23F, 130);
            // x is the duration in ticks, and x <= 0 ends the curtain at once; the sound plays
            // only on a start.
            case 1102 -> {
                if (ix <= 0) {
                    ataxiaUntil = -1;
                } else {
                    ataxiaLength = ix;
                    ataxiaUntil = now + ix;
                    if (mc.field_1724 != null) {
                        mc.field_1724.method_5783(class_3417.field_14905, 0.4f, 2.0f);
                    }
                }
            }
            // Starting training also clears queued beats, gaze, the verdict and any end banner, so
            // a retry begins fresh; for example y=8, z=2 needs 6 good breaths.
            case 1103 -> {
                training = true;
                trainStage = ix;
                trainBreaths = iy;
                trainMisses = iz;
                trainMissed = 0;
                trainGood = 0;
                trainNeed = iy - iz;
                trainPhase = -1;
                verdictUntil = -1;
                BEATS.clear();
                gaze = 0;
                endUntil = -1;
            }
            // Due tick is now plus y (never in the past), kind x, half-width z (at least 1); for
            // example y=40, x=1, z=3 queues a release beat whose window runs 37 to 43 ticks from
            // now.
            case 1104 -> BEATS.add(new int[]{now + Math.max(0, iy), ix,
                    Math.max(1, iz)});
            case 1105 -> {
                // GOOD only when the good count rose past the stored one: with trainGood 3, x=4
                // gives GOOD and x=3 gives MISS, shown for 20 ticks.
                verdictGood = ix > trainGood;
                verdictUntil = now + 20;
                trainGood = ix;
                trainMissed = iy;
            }
            case 1106 -> {
                // Ends the drill and shows the end banner for 70 ticks; only kinds 1 and above
                // flash.
                training = false;
                BEATS.clear();
                endKind = ix;
                endStages = iy;
                endUntil = now + 70;
                if (ix >= 1) {
                    Cues.flash(8, 0xFFD23F, 90);
                }
            }
            case 1107 -> {
                gaze = ix;
                gazeNeed = Math.max(1, iy);
                gazeMode = iz;
                // Stamped so tick can tell when gaze cues have stopped.
                gazeSeen = now;
            }
            case 1108 -> {
                // Clamped into the prompt table: x=99 picks the last prompt and a negative x the
                // first; it lasts at least 10 ticks.
                promptIndex = Math.max(0, Math.min(StyleCues.PROMPTS.length - 1, ix));
                promptUntil = now + Math.max(10, iy);
            }
            default -> {
                // Unknown kinds change no state.
                return false;
            }
        }
        return true;
    }

    /** Training beats: due tick, 0 = hold / 1 = release, half-width of the window. */
    private static final List<int[]> BEATS = new ArrayList<>();

    static void tick(class_310 mc) {
        // Clearing here means a world change leaves no overlay or queued beat behind.
        if (mc.field_1687 == null || mc.field_1724 == null) {
            breathStart = -1;
            promptUntil = -1;
            endUntil = -1;
            ataxiaUntil = -1;
            training = false;
            gaze = 0;
            BEATS.clear();
            return;
        }
        int now = ClientState.ticks;
        int latestDue = Integer.MIN_VALUE;
        Iterator<int[]> it = BEATS.iterator();
        while (it.hasNext()) {
            int[] beat = it.next();
            // A beat survives until its whole window has passed: due 100 with half-width 3 is
            // removed on tick 104.
            if (beat[0] + beat[2] >= now) {
                continue;
            }
            // Only the latest of the expired beats sets the phase shown.
            if (beat[0] > latestDue) {
                // Two beats expiring on the same tick leave the phase of whichever came first in
                // the list with that due tick.
                latestDue = beat[0];
                trainPhase = beat[1];
            }
            it.remove();
        }
        // For example, a last gaze cue at tick 200 is cleared on tick 213.
        if (gaze > 0 && now - gazeSeen > 12) {
            gaze = 0;
        }
    }

    static void render(class_332 g, class_9779 delta) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1690.field_1842) {
            return;
        }
        int w = g.method_51421();
        int h = g.method_51443();
        // The partial tick smooths ring motion between client ticks.
        float partial = delta.method_60637(false);
        int now = ClientState.ticks;
        // Call order is draw order, so the curtain lies under the ring and training overlays.
        if (ataxiaUntil >= now) {
            renderAtaxia(g, mc, w, h, now, partial);
        }
        if (breathStart >= 0) {
            renderBreath(g, mc, w, h, now, partial);
        }
        // The gaze meter yields to the training display.
        if (gaze > 0 && !training) {
            renderGaze(g, mc, w, h);
        }
        if (training) {
            renderTraining(g, mc, w, h, now, partial);
        }
        if (endUntil >= now) {
            renderEnd(g, mc, w, h, now);
        }
        if (promptUntil >= now) {
            // span is ticks left; the backing alpha is span*32 capped at 0xB0, so it stays full
            // until six ticks remain, is 64 at two and 0 at the last tick.
            int span = promptUntil - now;
            // The backing fades out over the last few ticks.
            int alpha = Math.min(0xB0, span * 32);
            Prompts.add(StyleCues.PROMPTS[promptIndex], 0xFFFFE6A0, 50, (alpha << 24) | 0x101010);
        }
    }

    /** Left-side blindness: a dark curtain over the left part of the screen that thins
     *  toward the midline, where a wobbling red seam is drawn. */
    private static void renderAtaxia(class_332 g, class_310 mc,
            int w, int h, int now, float partial) {
        // Fractional ticks left in the effect.
        float left = ataxiaUntil - now - partial;
        // Fades in over the first 4 ticks and out over the last 10: with length 60, fade is 0.5
        // both at 58 and at 5 ticks left, and 1 in between.
        float fade = class_3532.method_15363(Math.min(left / 10f, (ataxiaLength - left) / 4f), 0f, 1f);
        int midline = w / 2;
        // Solid curtain up to 36% of the width, then 2-pixel strips whose alpha falls as 1 - t²
        // toward the midline; with w=400 the strip at x=172 has t=0.5 and three quarters of the
        // shade.
        int verge = (int) (w * 0.36f);
        int shade = (int) (0xE6 * fade);
        g.method_25294(0, 0, verge, h, (shade << 24) | 0x07060A);
        for (int x = verge; x < midline; x += 2) {
            float t = (float) (x - verge) / (midline - verge);
            int a = (int) (shade * (1f - t * t));
            // Nearly transparent strips are skipped.
            if (a > 2) {
                g.method_25294(x, 0, x + 2, h, (a << 24) | 0x07060A);
            }
        }
        int seam = (int) (0x90 * fade);
        for (int y = 0; y < h; y += 4) {
            // The time-driven sine and the fixed per-row sine together offset the seam by up to 7
            // pixels either way.
            int wob = (int) (class_3532.method_15374(y * 0.37f + now * 0.6f) * 3f
                    + class_3532.method_15374(y * 0.11f) * 4f);
            g.method_25294(midline - 3 + wob, y, midline - 1 + wob, y + 4, (seam << 24) | 0xB0281A);
        }
        // The remaining ticks are divided by 20 for the seconds shown.
        Prompts.add(String.format(Locale.ROOT,
                "LEFT SIDE BLIND %.1fs - KEEP THEM ON YOUR RIGHT", Math.max(0f, left) / 20f),
                0xFFFF7A6A, 80);
    }

    /** The earned breath: an outer ring closes on the target ring, which turns gold during
     *  the release window, with a fill meter below. */
    private static void renderBreath(class_332 g, class_310 mc,
            int w, int h, int now, float partial) {
        float t = now - breathStart + partial;
        // The ring removes itself 12 ticks after the window closes, even if no cancelling cue
        // arrives.
        if (t > breathPeak + breathWindow + 12) {
            breathStart = -1;
            return;
        }
        int cx = w / 2 + 70;
        // The ring sits 70 pixels right of centre, pushed down below Hud.targetBottom() when that
        // is lower.
        int cy = Math.max(h / 2 - 10, Hud.targetBottom() + 16);
        // Keep prompts from drawing over the ring.
        Prompts.keepClear(cx - 20, cy - 18, cx + 20, cy + 24);
        // Gold runs from half a tick before the peak to the end of the window; after that, "over"
        // shows red OUT OF BREATH for up to 12 ticks.
        boolean gold = t >= breathPeak - 0.5f && t <= breathPeak + breathWindow;
        boolean over = t > breathPeak + breathWindow;
        int inner = 13;
        circle(g, cx, cy, inner, gold ? 0xFFFFD23F : over ? 0xC0FF5A5A : 0xC0F2E3BC, 2);
        // The outer ring shrinks 2.2 pixels per tick left before the peak: 10 ticks early its
        // radius is 35, and it meets the inner ring at the peak.
        float outer = inner + Math.max(0f, breathPeak - t) * 2.2f;
        if (!over) {
            circle(g, cx, cy, outer, 0xA0FFFFFF, 1);
        }
        // The meter is full exactly when the window closes.
        float fill = class_3532.method_15363(t / (breathPeak + breathWindow), 0f, 1f);
        int barW = 28;
        g.method_25294(cx - barW / 2, cy + inner + 6, cx + barW / 2, cy + inner + 9, 0x80202020);
        g.method_25294(cx - barW / 2, cy + inner + 6, cx - barW / 2 + (int) (barW * fill),
                cy + inner + 9, gold ? 0xFFFFD23F : 0xFFF2E3BC);
        String key = Keybinds.label(Key.SIGNATURE);
        g.method_25300(mc.field_1772,
                gold ? "LET GO!" : over ? "OUT OF BREATH" : "IN...", cx, cy - 4,
                gold ? 0xFFFFD23F : over ? 0xFFFF7A6A : 0xFFF2E3BC);
        if (!over) {
            Prompts.add("BREATHING IN - LET GO OF " + key + " ON GOLD", 0xFFFFE6A0, 53);
        }
    }

    /** Sky-gaze meter: the ring around the crosshair fills as the gaze builds. */
    private static void renderGaze(class_332 g, class_310 mc, int w, int h) {
        // For example, gaze 30 of 60 gives f = 0.5 and draws 20 of the 40 dots.
        float f = class_3532.method_15363((float) gaze / gazeNeed, 0f, 1f);
        int cx = w / 2;
        int cy = h / 2;
        circle(g, cx, cy, 16, 0x60FFD23F, 1);
        int segs = 40;
        for (int i = 0; i < segs * f; i++) {
            // Dots start at the top of the ring and run clockwise, since screen y grows downward.
            double a = -Math.PI / 2 + Math.PI * 2 * i / segs;
            int px = cx + (int) Math.round(Math.cos(a) * 16);
            int py = cy + (int) Math.round(Math.sin(a) * 16);
            g.method_25294(px - 1, py - 1, px + 2, py + 2, 0xFFFFD23F);
        }
        String key = Keybinds.breathLabel();
        Prompts.add(gazeMode == 1
                ? "KEEP HOLDING " + key + " TO TAKE UP HAMON"
                : "HOLD " + key + " AND KEEP LOOKING UP AT THE SKY", 0xFFFFE6A0, 80);
    }

    /** Breath training: title, instructions, score line, verdict, phase word and beat ring. */
    private static void renderTraining(class_332 g, class_310 mc,
            int w, int h, int now, float partial) {
        int cx = w / 2;
        // The drill sits above centre but is pushed down to clear the target display.
        int cy = Math.max(h / 2 - 40, Hud.targetBottom() + 48);
        Prompts.keepClear(cx - 140, cy - 46, cx + 140, cy + 58);
        String sneak = Keybinds.breathLabel();
        String title = "HAMON TRAINING - STAGE " + trainStage + "/3: "
                + STAGE_NAMES[class_3532.method_15340(trainStage - 1, 0, 2)];
        g.method_25300(mc.field_1772, title, cx, cy - 42, 0xFFFFD23F);
        g.method_25300(mc.field_1772,
                "HOLD " + sneak + " on a GOLD ring, LET GO on a BLUE ring",
                cx, cy - 30, 0xFFF2E3BC);
        String score = "Good breaths " + trainGood + "/" + trainBreaths
                + " (need " + trainNeed + ")   misses " + trainMissed + "/" + trainMisses
                + " allowed";
        g.method_25300(mc.field_1772, score, cx, cy + 46,
                trainMissed >= trainMisses ? 0xFFFF9A6A : 0xFFDDDDDD);
        if (verdictUntil >= now) {
            int col = verdictGood ? 0xFF7CFF7C : 0xFFFF5A5A;
            big(g, mc, verdictGood ? "GOOD" : "MISS", cx + 64, cy - 8, col, 2.0f);
        }

        // The earliest pending beat owns the ring.
        int[] next = null;
        for (int[] b : BEATS) {
            if (next == null || b[0] < next[0]) {
                next = b;
            }
        }
        int inner = 12;
        String word;
        int col;
        float wordScale = 2.0f;
        // Inside the next beat's window (half-width plus half a tick), its word shows large;
        // otherwise the word follows the last expired beat.
        if (next != null && Math.abs(next[0] - now - partial) <= next[2] + 0.5f) {
            boolean hold = next[1] == 0;
            word = hold ? "HOLD" : "RELEASE";
            col = hold ? 0xFFFFD23F : 0xFF8FD3FF;
            wordScale = 2.5f;
        } else if (trainPhase < 0) {
            word = "GET READY";
            col = 0xFFF2E3BC;
        } else if (trainPhase == 0) {
            word = "KEEP HOLDING";
            col = 0xFFFFE6A0;
            wordScale = 1.5f;
        } else {
            word = "REST";
            col = 0xFFDDDDDD;
            wordScale = 1.5f;
        }
        big(g, mc, word, cx, cy + 20, col, wordScale);
        if (next == null) {
            circle(g, cx, cy, inner, 0x80F2E3BC, 2);
            return;
        }
        // timeTo goes negative once the due tick passes.
        float timeTo = next[0] - now - partial;
        boolean inWindow = Math.abs(timeTo) <= next[2] + 0.5f;
        int ring = next[1] == 0 ? 0xFFFFD23F : 0xFF8FD3FF;
        // Outside the window the ring keeps its colour at a fixed, lower alpha.
        circle(g, cx, cy, inner, inWindow ? ring : (ring & 0x00FFFFFF) | 0xA0000000, 2);
        if (timeTo > -2f) {
            // The outer ring closes 2 pixels per tick, rests on the inner ring once due, and
            // vanishes 2 ticks after the due tick.
            circle(g, cx, cy, inner + Math.max(0f, timeTo) * 2f, 0xA0FFFFFF, 1);
        }
    }

    private static void big(class_332 g, class_310 mc,
            String s, int x, int y, int color, float scale) {
        g.method_51448().method_22903();
        g.method_51448().method_46416(x, y, 0);
        g.method_51448().method_22905(scale, scale, 1);
        g.method_25300(mc.field_1772, s, 0, 0, color);
        g.method_51448().method_22909();
    }

    private static void renderEnd(class_332 g, class_310 mc, int w, int h, int now) {
        // Kinds 2 and 3 both mean learned, kind 1 a passed stage, and any other value the broken
        // message.
        String s = switch (endKind) {
            case 2 -> "HAMON LEARNED!";
            case 3 -> "HAMON LEARNED - KEEP HOLDING " + Keybinds.breathLabel()
                    + " 3s TO TAKE IT UP";
            case 1 -> "STAGE PASSED (" + endStages + "/3) - GAZE AT THE SKY AGAIN FOR THE NEXT";
            default -> "TRAINING BROKEN - GAZE AT THE SKY TO RETRY";
        };
        Prompts.add(s, endKind == 0 ? 0xFFFF7A6A : 0xFFFFD23F, 81);
    }

    private static void circle(class_332 g, int cx, int cy, float r, int color, int size) {
        // More dots for larger radii, never fewer than 16: radius 13 gets 28 and radius 35 gets
        // 77; each dot is a size-by-size square, not a joined line.
        int segs = Math.max(16, (int) (r * 2.2));
        for (int i = 0; i < segs; i++) {
            double a = Math.PI * 2 * i / segs;
            int px = cx + (int) Math.round(Math.cos(a) * r);
            int py = cy + (int) Math.round(Math.sin(a) * r);
            g.method_25294(px, py, px + size, py + size, color);
        }
    }
}
