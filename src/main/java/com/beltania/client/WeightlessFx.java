/*
 * Tracks two timed effects, weightlessness and a vacuum, from cues, plays sounds when each begins
 * or ends, repeats a vacuum sound while it lasts, and draws their screen overlays. handle stores
 * end ticks measured against ClientState.ticks, and weightless() and vacuum() compare those with
 * the current tick for both tick and render. render draws nothing while a time stop, the dream
 * effect or the erase effect is active.
 */
package com.beltania.client;

import com.beltania.net.Payloads;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_9779;

/** Screen effects and sounds for being weightless and for the vacuum (no air). */
@Environment(EnvType.CLIENT)
public final class WeightlessFx {
    private WeightlessFx() {}

    /**
     * Last tick of weightlessness, or -1 for off.
     */
    private static int weightlessUntil = -1;
    /** Length of the current weightless spell; the veil thins as it runs out. */
    private static int weightlessLen = 1;
    /**
     * Vacuum end tick, and the tick its pulse phase counts from.
     */
    private static int vacuumUntil = -1;
    private static int vacuumStart = -1;
    /** Client tick counter that paces the vacuum sound. */
    private static int tick;

    /**
     * Each call adds more listeners, so it belongs in one-time client setup.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(WeightlessFx::tick);
        HudRenderCallback.EVENT.register(WeightlessFx::render);
    }

    /**
     * Returns false for kinds handled elsewhere.
     */
    static boolean handle(Payloads.Cue cue) {
        class_310 mc = class_310.method_1551();
        switch (cue.kind()) {
            case 66 -> {
                // x is truncated, not rounded, to whole ticks, and is at least 1.
                int len = Math.max(1, (int) cue.x());
                // Only a fresh start plays the sounds; a refresh just extends it.
                boolean fresh = weightlessUntil < ClientState.ticks;
                // Two extra ticks are added that render subtracts back; len 100 at tick 500 gives
                // 602, and the label starts at 5.0.
                weightlessUntil = ClientState.ticks + len + 2;
                weightlessLen = len;
                if (fresh && mc.field_1724 != null) {
                    mc.field_1724.method_5783(class_3417.field_26980, 0.8f, 0.5f);
                    mc.field_1724.method_5783(class_3417.field_14572, 0.25f, 1.6f);
                }
            }
            // Ends the spell early; the ending sound plays only if it was active.
            case 67 -> {
                if (weightlessUntil >= ClientState.ticks && mc.field_1724 != null) {
                    mc.field_1724.method_5783(class_3417.field_26980, 0.6f, 1.2f);
                }
                weightlessUntil = -1;
            }
            case 68 -> {
                // Only a fresh vacuum restarts the pulse and plays the sound.
                if (vacuumUntil < ClientState.ticks) {
                    vacuumStart = ClientState.ticks;
                    if (mc.field_1724 != null) {
                        mc.field_1724.method_5783(class_3417.field_14726, 0.9f, 0.6f);
                    }
                }
                // Each cue replaces the end tick with now plus x, so a later cue can also shorten
                // it.
                vacuumUntil = ClientState.ticks + Math.max(1, (int) cue.x());
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    static boolean weightless() {
        return weightlessUntil >= ClientState.ticks;
    }

    static boolean vacuum() {
        return vacuumUntil >= ClientState.ticks;
    }

    static void tick(class_310 mc) {
        if (mc.field_1687 == null || mc.field_1724 == null) {
            weightlessUntil = -1;
            vacuumUntil = -1;
            return;
        }
        // Counts only while both checked client fields are set.
        tick++;
        // The vacuum sound repeats every 16 counted ticks.
        if (vacuum() && tick % 16 == 0) {
            mc.field_1724.method_5783(class_3417.field_38068, 0.5f, 1.3f);
        }
    }

    static void render(class_332 g, class_9779 delta) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || ClientTime.cameraInStop() || DreamFx.active() || EraseFx.active()) {
            return;
        }
        int w = g.method_51421();
        int h = g.method_51443();
        float partial = delta.method_60637(false);
        // Client ticks plus the partial tick serve as the animation clock.
        float time = ClientState.ticks + partial;

        if (weightless()) {
            // Swaying pale bands at the top and bottom, fading as the spell runs out.
            float left = Math.max(0f, (weightlessUntil - 2 - time) / Math.max(1f, weightlessLen));
            float sway = (float) Math.sin(time * 0.09) * 6f;
            // The band alpha stays at 0x40 until 60% of the spell is gone, then falls to 25 (40%
            // of 0x40).
            int rim = (int) (0x40 * Math.min(1f, 0.4f + left));
            // Bands are one sixth of the height and sway up to 6 pixels.
            int ban = h / 6;
            g.method_25296(0, 0, w, ban + (int) sway, (rim << 24) | 0xBFF6FF, 0x00BFF6FF);
            g.method_25296(0, h - ban + (int) sway, w, h, 0x00BFF6FF, (rim << 24) | 0xBFF6FF);
            // Pale strips along both sides.
            for (int i = 0; i < 4; i++) {
                // Strips 3 pixels wide lose 14 alpha each step inward from the edge.
                int a = Math.max(0, rim - i * 14);
                g.method_25294(i * 3, 0, i * 3 + 3, h, (a << 24) | 0xBFF6FF);
                g.method_25294(w - i * 3 - 3, 0, w - i * 3, h, (a << 24) | 0xBFF6FF);
            }
            // Rising specks with fixed drift and staggered starts.
            for (int i = 0; i < 26; i++) {
                // Each speck climbs at 0.004 to 0.01 screen heights per tick from a staggered
                // start, wraps from top back to bottom, and fades in and out through the sine of
                // its progress.
                float speed = 0.004f + (i % 5) * 0.0015f;
                float fall = (i * 0.618f + time * speed) % 1f;
                int y = h - (int) (fall * (h + 10));
                int x = (int) ((i * 97 + 31) % 101 / 101f * w
                        + Math.sin(time * 0.05 + i) * 10);
                int s = 1 + (i % 2);
                int a = (int) (0x90 * Math.sin(Math.PI * fall));
                g.method_25294(x, y, x + s, y + s, (Math.max(0, a) << 24) | 0xE8FBFF);
            }
            // Seconds left.
            String label = String.format(Locale.ROOT, "WEIGHTLESS %.1f",
                    Math.max(0f, (weightlessUntil - 2 - time) / 20f));
            Prompts.add(label, 0xFFBFF6FF, 25);
        }

        if (vacuum()) {
            // A sharp pulse: the sine raised to the sixth power.
            float beat = (float) Math.pow(Math.max(0, Math.sin((time - vacuumStart) * Math.PI / 16)), 6);
            // Alpha swings from 0x50 to 0xA0 and the border from 6 to 14 pixels.
            int a = (int) (0x50 + 0x50 * beat);
            // The border thickens with the pulse.
            int t = 6 + (int) (8 * beat);
            // Four nested frames, each 22 alpha fainter and inset by a quarter of the thickness.
            for (int i = 0; i < 4; i++) {
                int c = (Math.max(0, a - i * 22) << 24) | 0x5A0610;
                int o = i * t / 4;
                g.method_25294(o, o, w - o, o + t / 4 + 1, c);
                g.method_25294(o, h - o - t / 4 - 1, w - o, h - o, c);
                g.method_25294(o, o, o + t / 4 + 1, h - o, c);
                g.method_25294(w - o - t / 4 - 1, o, w - o, h - o, c);
            }
            // A faint full-screen tint that also pulses.
            g.method_25294(0, 0, w, h, ((int) (0x14 + 0x10 * beat) << 24) | 0x200008);
            // The text stays red for two of every three 4-tick steps and flashes pale on the
            // third.
            Prompts.add("NO AIR", (ClientState.ticks / 4) % 3 != 0 ? 0xFFFF6A6A : 0xFFFFC8C8, 82);
        }
    }
}
