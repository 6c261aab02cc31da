package com.beltania.client;

import com.beltania.net.Payloads;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_9779;

/**
 * Client effects for a memory window opened by a {@link #START} cue and closed by {@link #END}
 * or by running out. Mode 0 plays the full dread effect (overlay, timer bar, heartbeat and a
 * looping drone); any other mode only draws a thin border.
 */
@Environment(EnvType.CLIENT)
public final class MemoryFx {
    private MemoryFx() {}

    /**
     * Cue kinds handled here. Any other kind makes handle return false.
     */
    public static final int START = 85, END = 86;

    private static int until = -1;
    private static int length = 1;
    /** 0 = full dread effect; anything else only draws a thin border. */
    private static int mode;
    /** Entity id from {@link #START}, so {@link #END} only closes the window it opened. */
    private static int digger = -1;

    private static Drone drone;

    /** Looping drone whose volume and pitch rise as the window runs down. */
    @Environment(EnvType.CLIENT)
    private static final class Drone extends class_1101 {
        Drone() {
            super(class_3417.field_15045, class_3419.field_15248,
                class_1113.method_43221());
            this.field_5446 = true;        // repeat
            this.field_5451 = 0;           // no delay between loops
            // Starts almost silent; method_16896 then raises the volume each tick.
            this.field_5442 = 0.05F;
            this.field_5441 = 0.5F;
            this.field_18936 = true;       // relative to the listener
            this.field_5440 = class_1113.class_1114.field_5478;
            this.field_5449 = 0; this.field_5450 = 0; this.field_5439 = 0;
        }

        @Override public void method_16896() {
            if (!active() || mode != 0 || class_310.method_1551().field_1724 == null) {
                method_24876();
                return;
            }
            // Subtracting 2 cancels the slack added in handle, so t reaches 0 at the nominal
            // length.
            float window = Math.max(0, until - 2 - ClientState.ticks);
            // For example, with length 100 and 25 ticks left, t is 0.25 and the pitch is 0.5 +
            // 0.75 * 0.6 = 0.95.
            float t = Math.min(1f, window / length);
            // Fades in by 0.08 per tick up to 0.55, which takes about seven ticks from 0.05.
            this.field_5442 = Math.min(0.55F, this.field_5442 + 0.08F);
            this.field_5441 = 0.5F + (1f - t) * 0.6F; // pitch climbs as the window runs out
        }

        void end() { method_24876(); }
    }

    /** Stops and removes the drone loop if one is playing. */
    private static void stopDrone() {
        if (drone != null) {
            drone.end();
            class_310.method_1551().method_1483().method_4870(drone);
            drone = null;
        }
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(MemoryFx::tick);
        HudRenderCallback.EVENT.register(MemoryFx::render);
    }

    static boolean handle(Payloads.Cue cue) {
        switch (cue.kind()) {
            case START -> {
                // Clamped to at least 1 so the divisions by length in the drone and render never
                // divide by zero.
                length = Math.max(1, (int) cue.x());
                // Two ticks of slack past the nominal length.
                until = ClientState.ticks + length + 2;
                mode = (int) Math.round(cue.y());
                digger = cue.entityId();
                class_310 mc = class_310.method_1551();
                if (mc.field_1724 != null) {
                    mc.field_1724.method_5783(class_3417.field_19167, 0.6F, 0.6F);
                    // Don't stack a second drone on one that is still playing.
                    if (mode == 0 && (drone == null || drone.method_4793())) {
                        drone = new Drone();
                        mc.method_1483().method_4873(drone);
                    }
                }
            }
            // Only the entity that opened the window may close it.
            case END -> { if (cue.entityId() == digger || digger < 0) { until = -1; stopDrone(); } }
            default -> { return false; }
        }
        return true;
    }

    /**
     * The window includes the until tick itself. until = -1 closes it.
     */
    public static boolean active() { return ClientState.ticks <= until; }

    static void tick(class_310 mc) {
        // Leaving the world resets the window and forgets the drone reference.
        if (mc.field_1687 == null || mc.field_1724 == null) { until = -1; drone = null; return; }
        if (active() && mode == 0) {
            int left = until - ClientState.ticks;
            // Heartbeat every second, faster ticking near the end.
            if (left % 20 == 0) mc.field_1724.method_5783(class_3417.field_14624.comp_349(), 0.5f, 0.5f);
            // In the last 21 ticks a second sound plays every 4 ticks.
            if (left < 22 && left % 4 == 0) mc.field_1724.method_5783(class_3417.field_18311.comp_349(), 0.5f, 1.4f);
        } else if (drone != null) {
            stopDrone();
        }
    }

    static void render(class_332 g, class_9779 tickCounter) {
        if (!active() || ClientTime.cameraInStop()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        int w = g.method_51421(), h = g.method_51443();
        float partial = tickCounter.method_60637(false);
        if (mode != 0) {
            border(g, w, h, 2, 0x509CC8E8);
            return;
        }
        // Partial tick is subtracted so the bar shrinks smoothly between ticks.
        float left = Math.max(0.0F, until - 2 - ClientState.ticks - partial);
        float frac = Math.min(1f, left / length);
        // Tinted overlay with dark bands at top and bottom, plus layered borders.
        g.method_25294(0, 0, w, h, 0x22C08A40);
        g.method_25296(0, 0, w, h / 6, 0x55603818, 0x00603818);
        g.method_25296(0, h - h / 6, w, h, 0x00603818, 0x55603818);
        for (int i = 0; i < 3; i++) {
            // Three nested borders of width 6, 10 and 14 with alpha 48, 36 and 24, so the outer
            // edge is darkest.
            border(g, w, h, 6 + i * 4, (48 - i * 12) << 24 | 0x3a2a1a);
        }
        // Remaining-time bar on the right edge, with quarter marks.
        int barH = h / 2;
        int x = w - 22;
        int y0 = h / 4;
        g.method_25294(x - 1, y0 - 1, x + 7, y0 + barH + 1, 0x80202020);
        int fill = (int) (barH * frac);
        // The fill turns red once less than about a third of the time remains.
        g.method_25294(x, y0 + barH - fill, x + 6, y0 + barH, frac < 0.34F ? 0xE0FF4A3A : 0xD0FFC04A);
        for (int i = 0; i <= 4; i++) {
            g.method_25294(x - 4, y0 + i * barH / 4, x - 1, y0 + i * barH / 4 + 1, 0xC0FFFFFF);
        }
        // Last second: the prompt strip flashes.
        boolean last = left < 20.0F;
        // The strip color toggles every 3 ticks during the last 20.
        int strip = last && ClientState.ticks / 3 % 2 == 0 ? 0xC0FF3A2A : 0x80402010;
        Prompts.add(last ? "BRACE - IMPACT" : "IN A MEMORY: FIND A GREEN SEAT", 0xFFFFE6C0, 82, strip);
    }

    private static void border(class_332 g, int w, int h, int px, int col) {
        g.method_25294(0, 0, w, px, col); g.method_25294(0, h - px, w, h, col);
        g.method_25294(0, px, px, h - px, col); g.method_25294(w - px, px, w, h - px, col);
    }
}
