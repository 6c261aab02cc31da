/*
 * Keeps a table of twenty timed text prompts and three screen-edge overlays (gas, melt, dust), all
 * driven by cue kinds 920 to 924. handle turns each cue into an expiry tick measured on
 * ClientState.ticks. tick wipes every expiry when field_1687 or field_1724 is null. Each frame,
 * render compares the expiries against the same tick count to draw the overlays and push live
 * prompts to Prompts. register hooks the kit-change reset, the tick and the HUD callback, and all
 * three share the same static state.
 */
package com.beltania.client;

import com.beltania.net.Payloads;

import java.util.Arrays;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_9779;

/**
 * Part VIII kit E client half: timed prompts plus the gas, melt and dust screen-edge overlays.
 */
@Environment(EnvType.CLIENT)
final class Part8EFx {
    private Part8EFx() {}

    // --- prompt table ---

    private static final String[] PROMPTS = new String[20];
    /**
     * Full ARGB words, alpha in the top byte, handed to Prompts.add unchanged.
     */
    private static final int[] COLORS = new int[20];
    /**
     * Urgent prompts get priority 80 instead of 50 and a blinking background in render.
     */
    private static final boolean[] URGENT = new boolean[20];

    static {
        set(0, "%d THINGS FLYING AT YOU - SIDESTEP, DUCK BEHIND A WALL OR GET 9 BLOCKS FROM ITS USER", 0xFFFFC060, false);
        set(1, "EVERYTHING IS COMING - GET OUT OF THE RING NOW!", 0xFFFF5040, true);
        set(2, "A VORTEX HUNTS YOUR BREATH - KEEP MOVING, SNEAK TO HOLD IT, BREAK SIGHT OR HIT ITS USER", 0xFF9CC9F0,
                false);
        set(3, "HOLDING YOUR BREATH - %ds LEFT", 0xFFB8E0FF, false);
        set(4, "OUT OF BREATH - IT CAN FIND YOU AGAIN, MOVE!", 0xFFFF7060, true);
        set(5, "BREATH STORM - SNEAK TO HOLD YOUR BREATH, BREAK SIGHT OR OUTRUN IT!", 0xFFFF5040, true);
        set(6, "POISON GAS - GET OUT OF THE CLOUD", 0xFFB0F060, true);
        set(7, "DOUSED IN GASOLINE %ds - WATER WASHES IT OFF, KEEP OUT OF SIGHT", 0xFFFFC040, false);
        set(8, "POISON GRIP - BURST (ALT) TO BREAK FREE!", 0xFFFF5040, true);
        set(9, "SOFTENING %d%% - DODGE THE HANDS, GET 10 BLOCKS FROM ITS USER", 0xFFB8F070, false);
        set(10, "MELTED - BURST (ALT) TO PULL YOURSELF TOGETHER", 0xFFFF5040, true);
        set(11, "PRINTS EVERYWHERE - GET 6 BLOCKS AWAY NOW!", 0xFFFF5040, true);
        set(12, "%d ATTRACTING - STAY WITHIN 9 BLOCKS OF THEM; H BRINGS IT ALL AT ONCE", 0xFFFFD080, false);
        set(13, "HIDDEN AS A ROCK %ds - Z TOUCHES FROM COVER, R TO LEAVE", 0xFFD8C8A0, false);
        set(14, "VORTEX SIZE %d HUNTING - Z WHEN IT'S CLOSE: LUNGE; KEEP THEM OFF YOU", 0xFF9CC9F0, false);
        set(15, "BY YOUR OPEN BALL - R POURS ITS GAS OUT OF YOUR STUMP", 0xFFB0F060, false);
        set(16, "%d DOUSED - G AGAIN TO LIGHT THEM (BEST IN YOUR GAS)", 0xFFFFC040, false);
        set(17, "YOU'RE IN YOUR OWN GAS - STEP OUT", 0xFFFF7060, true);
        set(18, "TARGET %d%% SOFT - AT 50 THEY REEL LONGER, AT 100 THEY MELT", 0xFFB8F070, false);
        set(19, "WIRED TO THE SPOT - BURST (ALT) OR WAIT IT OUT", 0xFFE0E0E0, false);
    }

    /**
     * Last tick on which each prompt still shows; render skips an entry once until[id] < now, so
     * -1 hides it.
     */
    private static final int[] until = new int[20];
    /**
     * Value for the %d in the template, kept as a double and rounded only when the text is
     * formatted.
     */
    private static final double[] param = new double[20];

    /**
     * Fills one row of the three parallel tables; called only from the static initializer.
     */
    private static void set(int id, String text, int color, boolean urgent) {
        PROMPTS[id] = text;
        COLORS[id] = color;
        URGENT[id] = urgent;
    }

    // prompts 12-18 are cleared when the kit changes
    static void resetOwn() {
        // Prompts 0 to 11 and 19 keep running across a kit change.
        for (int i = 12; i <= 18; i++) until[i] = -1;
    }

    // --- cue corner ---

    private static int meltUntil = -1, meltLength = 1;
    /**
     * Lengths start at 1 and are clamped to at least 1 on every cue, because render divides the
     * remaining ticks by them to get a fade from 1 down to 0.
     */
    private static int gasUntil = -1, gasLength = 1;
    private static int dustUntil = -1, dustLength = 1;

    public static void register() {
        ClientState.onKitChange(Part8EFx::resetOwn);
        ClientTickEvents.END_CLIENT_TICK.register(Part8EFx::tick);
        HudRenderCallback.EVENT.register(Part8EFx::render);
    }

    /**
     * Returns true for any kind this class owns, even when its id is rejected, and false for every
     * other kind. Durations use (int) cue.x(), which truncates toward zero before clamping.
     */
    static boolean handle(Payloads.Cue cue) {
        class_310 mc = class_310.method_1551();
        int now = ClientState.ticks;
        switch (cue.kind()) {
            case 920 -> { // show prompt: x = ticks, y = id, z = %d value
                int id = (int) Math.round(cue.y());
                if (id < 0 || id >= PROMPTS.length || PROMPTS[id] == null) return true;
                // Clamped to 1..400 ticks: x = 1000 shows for 400, x = 0 for 1. A repeat cue
                // restarts the timer and replaces the value.
                until[id] = now + Math.max(1, Math.min(400, (int) cue.x()));
                param[id] = cue.z();
            }
            case 921 -> { // clear prompt: y = id
                int id = (int) Math.round(cue.y());
                // An out-of-range id is ignored, but the cue still counts as handled.
                if (id >= 0 && id < until.length) until[id] = -1;
            }
            case 922 -> { // melt: x = ticks
                // Melt restarts on every cue with a length of 1..80 ticks, and the flash and sound
                // play each time.
                meltLength = Math.max(1, Math.min(80, (int) cue.x()));
                meltUntil = now + meltLength;
                Cues.flash(4, 0x7AD040, 90);
                if (mc.field_1724 != null)
                    mc.field_1724.method_5783(class_3417.field_21074, 1f, 0.6f);
            }
            case 923 -> { // gas: x = ticks, extends a running effect
                int len = Math.max(1, Math.min(60, (int) cue.x()));
                // Example: now = 100, gasUntil = 130, gasLength = 60. A cue with len 50 keeps
                // length 60 and moves the expiry to 150, so the fade resumes at 50/60.
                if (gasUntil < now) gasLength = len; // fresh effect
                // Keeping the later expiry means a short cue never cuts a longer running effect
                // short.
                gasUntil = Math.max(gasUntil, now + len);
            }
            case 924 -> { // dust: x = ticks
                dustLength = Math.max(1, Math.min(40, (int) cue.x()));
                dustUntil = now + dustLength;
            }
            default -> { return false; }
        }
        return true;
    }

    // --- HUD ---

    static void tick(class_310 mc) {
        // everything resets when there is no world or player
        if (mc.field_1687 == null || mc.field_1724 == null) {
            // Lengths stay as they were; each is rewritten by the next cue before its overlay can
            // show again.
            Arrays.fill(until, -1);
            meltUntil = -1;
            gasUntil = -1; dustUntil = -1;
        }
    }

    static void render(class_332 g, class_9779 delta) {
        class_310 mc = class_310.method_1551();
        // While the camera is stopped or DreamFx is active, the timers keep running, so effects
        // that expire in the meantime never appear.
        if (mc.field_1724 == null || ClientTime.cameraInStop() || DreamFx.active()) return;
        int w = g.method_51421(), h = g.method_51443();
        int now = ClientState.ticks;

        // Fade is remaining ticks over length; with gasLength 60 and 15 ticks left, the edges draw
        // at a quarter alpha. Gas, melt and dust draw in that order, each over the last.
        if (gasUntil >= now)
            edges(g, w, h, (float) (gasUntil - now) / gasLength, 0x6EA830, 96, 26);
        if (meltUntil >= now)
            melt(g, w, h, (float) (meltUntil - now) / meltLength, now);

        if (dustUntil >= now) dust(g, w, h, (float) (dustUntil - now) / dustLength, now);

        // Prompts; urgent ones blink their background.
        for (int id = 0; id < PROMPTS.length; id++) {
            if (PROMPTS[id] == null || until[id] < now) continue;
            // Only templates containing %d are formatted, which also turns %% into %. Locale.ROOT
            // keeps the output the same in every user locale.
            String msg = PROMPTS[id].contains("%d")
                    ? String.format(Locale.ROOT, PROMPTS[id], (int) Math.round(param[id])) : PROMPTS[id];
            // now / 3 % 2 flips every 3 ticks, so urgent prompts alternate between the red and the
            // plain dark background.
            int bg = URGENT[id] && (now / 3 % 2 == 0) ? 0xA040_0808 : 0x8010_1010;
            // Live prompts are re-added on every frame.
            Prompts.add(msg, COLORS[id], URGENT[id] ? 80 : 50, bg);
        }
    }

    /** Colored fade inward from all four edges. */
    private static void edges(class_332 g, int w, int h, float fade, int rgb, int alpha, int depth) {
        // The clamp matters for gas: an effect started with length 10 and extended by 50 ticks
        // would otherwise give a fade of 5.
        fade = Math.max(0f, Math.min(1f, fade));
        for (int i = 0; i < depth; i += 2) {
            // Alpha falls linearly from alpha at the outer edge toward zero at depth, in 2 px
            // steps. With alpha 96 and depth 26, the innermost band (i = 24) gets 96 - 88 = 8
            // before fade.
            int a = (int) ((alpha - i * alpha / depth) * fade);
            if (a <= 0) continue;
            int c = (a << 24) | rgb;
            // Each step draws top, bottom, left and right strips, so the corners are covered twice
            // and come out denser.
            g.method_25294(0, i, w, i + 2, c);
            g.method_25294(0, h - i - 2, w, h - i, c);
            g.method_25294(i, 0, i + 2, h, c);
            g.method_25294(w - i - 2, 0, w - i, h, c);
        }
    }

    /** Green edge fade plus drips from the top. Drip positions are fixed; their lengths cycle with time. */
    private static void melt(class_332 g, int w, int h, float fade, int now) {
        edges(g, w, h, fade, 0x5A9A2A, 128, 34);
        // All drips share one colour, with alpha up to 160 following the same clamped fade.
        int drip = ((int) (160 * Math.max(0f, Math.min(1f, fade))) << 24) | 0x8ED04A;
        for (int k = 0; k < 12; k++) {
            // Drip x depends only on k and the width; for example, k = 1 sits at 148 px on a
            // screen wider than that.
            int x = (k * 131 + 17) % Math.max(1, w);
            // Each length cycles through 12..41 px, one pixel per tick, and each drip is offset by
            // 37 ticks so they do not pulse together.
            int len = 12 + (k * 37 + now) % 30;
            g.method_25294(x, 0, x + 3, len, drip);
            g.method_25294(x + 1, len, x + 2, len + 3, drip); // the droplet
        }
    }

    /** Dust streaks sliding down both sides of the screen, fading out. */
    private static void dust(class_332 g, int w, int h, float fade, int now) {
        fade = Math.max(0f, Math.min(1f, fade));
        int c = ((int) (144 * fade) << 24) | 0xB8A888;
        for (int k = 0; k < 16; k++) {
            // Each streak slides down 9 px per tick and wraps to the top through % h; Math.max
            // guards a zero height.
            int y = (k * 53 + now * 9) % Math.max(1, h);
            int len = 18 + (k % 4) * 10;
            // Even streaks hug the left edge and odd ones the right, with lengths of 18, 28, 38 or
            // 48 px.
            int x = k % 2 == 0 ? 0 : w - len;
            g.method_25294(x, y, x + len, y + 1, c);
        }
    }
}
