/*
 * Drives the Tusk HUD from server cues. handle maps kinds 700 to 703 to end ticks measured against
 * ClientState.ticks, and tick clears them all when mc.field_1687 or mc.field_1724 is null. render
 * draws the rotation overlay whenever its timer is live. It draws the act 4 corners and the
 * readout only when the own stand id is "tusk" and own.has(1) holds. resetOwn is registered
 * through ClientState.onKitChange and clears only the act-up and act 4 timers, so a running
 * rotation overlay survives a kit change.
 */
package com.beltania.client;

import com.beltania.net.Payloads;
import com.beltania.stand.Key;
import com.beltania.stand.Slot;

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
 * Client HUD effects for Tusk: the act readout, the act-up notice, the act 4
 * corner spirals and the infinite rotation overlay.
 */
@Environment(EnvType.CLIENT)
final class Part7AFx {
    private Part7AFx() {}

    private static int actUpUntil = -1;
    private static int actUpAct = 2;
    private static int a4Until = -1;
    private static int rotUntil = -1;

    static void resetOwn() {
        actUpUntil = -1;
        a4Until = -1;
    }

    public static void register() {
        ClientState.onKitChange(Part7AFx::resetOwn);
        ClientTickEvents.END_CLIENT_TICK.register(Part7AFx::tick);
        HudRenderCallback.EVENT.register(Part7AFx::render);
    }

    static boolean handle(Payloads.Cue cue) {
        class_310 mc = class_310.method_1551();
        switch (cue.kind()) {
            case 700 -> {
                // A y below 0.5 marks the cue as about the viewer. That gives a longer, stronger
                // flash, a louder sound and the act 4 corner timer; otherwise only the flash and
                // the sound play.
                boolean self = cue.y() < 0.5;
                Cues.flash(self ? 8 : 5, 0xFFE08A, self ? 120 : 70);
                // The corners last x ticks (at least 1) plus 2 spare ticks.
                if (self) a4Until = ClientState.ticks + Math.max(1, (int) cue.x()) + 2;
                if (mc.field_1724 != null)
                    mc.field_1724.method_5783(class_3417.field_19167,
                            self ? 0.9f : 0.6f, 1.6f);
            }
            case 701 -> a4Until = -1;
            case 702 -> {
                // An x of zero or less cancels the overlay, and longer times are capped at 200
                // ticks.
                int t = (int) cue.x();
                if (t <= 0) {
                    rotUntil = -1;
                    return true;
                }
                rotUntil = ClientState.ticks + Math.min(200, t);
            }
            case 703 -> {
                // The act number is rounded and clamped to 2 or 3, and the notice shows for 40
                // ticks.
                actUpAct = Math.max(2, Math.min(3, (int) Math.round(cue.x())));
                actUpUntil = ClientState.ticks + 40;
                Cues.flash(6, 0xF6B8D6, 90);
            }
            default -> { return false; }
        }
        return true;
    }

    static void tick(class_310 mc) {
        if (mc.field_1687 == null || mc.field_1724 == null) {
            rotUntil = -1;
            a4Until = -1;
            actUpUntil = -1;
        }
    }

    static void render(class_332 g, class_9779 delta) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1690.field_1842 || ClientTime.cameraInStop()
                || DreamFx.active()) return;
        int w = g.method_51421();
        int h = g.method_51443();
        int now = ClientState.ticks;
        float partial = delta.method_60637(false);

        if (rotUntil >= now) rotation(g, mc, w, h, now, partial);

        // The readout and corners need the viewer's own stand data, unlike the rotation overlay
        // above.
        if (ClientState.hasStand() && "tusk".equals(ClientState.own.standId())
                && ClientState.own.has(1)) {
            if (a4Until >= now) corners(g, w, h, now + partial);
            readout(g, mc, w, h, now);
        }
    }

    private static void readout(class_332 g, class_310 mc, int w, int h, int now) {
        Payloads.StandState s = ClientState.own;
        // hudFlags packs several values. Bits 0-1 hold the act minus one, bits 2-5 the progress,
        // bit 6 holes, bit 7 worm and bits 8-12 the act 4 seconds. For example, 0x0529 gives act
        // 2, progress 10, no holes, no worm and 5 seconds.
        int f = s.hudFlags();
        int act = (f & 3) + 1;
        int prog = (f >> 2) & 0xF;
        boolean holes = (f & 0x40) != 0;
        boolean worm = (f & 0x80) != 0;
        int a4s = (f >> 8) & 0x1F;
        int nails = s.extra();

        if (actUpUntil >= now) {
            int pulse = (now / 3) % 2 == 0 ? 0xFFFFE08A : 0xFFF6B8D6;
            Prompts.add("TUSK ACT " + actUpAct + "!", pulse, 55);
        }
        // In the wormhole, the act lines are skipped by the early return, although the act-up
        // notice above still shows.
        if (worm) {
            Prompts.add("IN THE WORMHOLE - ["
                    + Keybinds.label(Key.SPECIAL_1) + "] BURST OUT", 0xFFC79CFF, 50);
            return;
        }
        if (act == 4) {
            Prompts.add("TUSK ACT 4  " + a4s + "s", 0xFFFFD866, 21);
            Prompts.add("[" + Keybinds.label(Key.HEAVY) + "] INFINITE ROTATION   ["
                    + Keybinds.label(Key.ULTIMATE) + "] ORA FINALE",
                    0xFFE8E0D0, 20);
            return;
        }
        // The 0.01 margin lets a resource of 49.995 count as 50; the ultimate slot's cooldown must
        // also have run out.
        boolean gold = s.resource() + 0.01f >= 50f
                && ClientState.cooldownLeft[Slot.ULTIMATE.ordinal()] <= 0;
        if (gold) Prompts.add("[" + Keybinds.label(Key.ULTIMATE) + "] GOLDEN SPIN READY", 0xFFFFD866, 48);
        if (act == 2 && holes)
            Prompts.add("[" + Keybinds.label(Key.SIGNATURE) + "] SEND THE HOLES", 0xFFE8E0D0, 49);
        Prompts.add(String.format(Locale.ROOT, "TUSK ACT %d   NAILS %d/%d", act, nails, 8),
                0xFFF6B8D6, 21);
        // Act 4 has already returned, so the default branch covers act 3.
        String next = switch (act) {
            case 1 -> "ACT 2: " + prog + "/8 NAIL HITS";
            case 2 -> "ACT 3: " + prog + "/4 HOLE HITS (or drop below "
                    + Math.round(0.35f * 100) + "% HP)";
            default -> gold ? "ACT 4: LAND THE GOLDEN SPIN"
                    : "ACT 4: LAND THE GOLDEN SPIN (50 Spin)";
        };
        Prompts.add(next, 0xFFE8E0D0, 20);
    }

    private static void corners(class_332 g, int w, int h, float t) {
        // The four spirals sit 14 pixels in from each corner and turn at a quarter of the tick
        // rate.
        int[][] cs = {{14, 14}, {w - 14, 14}, {14, h - 14}, {w - 14, h - 14}};
        for (int[] c : cs) spiral(g, c[0], c[1], 10, t * 0.25f, 0x90FFD866);
    }

    private static void spiral(class_332 g, int cx, int cy, int r, float phase,
                               int argb) {
        // Three arms spaced 120 degrees apart each place seven 2x2 dots. Each dot advances 0.5
        // radians, and the radius grows from 1.5 toward 1.5 + 6r/7.
        for (int arm = 0; arm < 3; arm++)
            for (int i = 0; i < 7; i++) {
                double a = phase + arm * Math.PI * 2 / 3 + i * 0.5;
                double rr = 1.5 + i * r / 7.0;
                int x = cx + (int) Math.round(Math.cos(a) * rr);
                int y = cy + (int) Math.round(Math.sin(a) * rr);
                g.method_25294(x - 1, y - 1, x + 1, y + 1, argb);
            }
    }

    private static void rotation(class_332 g, class_310 mc, int w, int h,
                                 int now, float partial) {
        // There is no slack to remove here, because handle sets rotUntil without one.
        float left = Math.max(0, (rotUntil - now - partial) / 20f);
        float t = now + partial;
        int n = 10;
        for (int i = 0; i < n; i++) {
            // Ten spirals are spaced evenly on an ellipse inset 18 pixels from the screen edge,
            // and the ring turns by 0.12 radians per tick.
            double a = i * Math.PI * 2 / n + t * 0.12;
            int x = w / 2 + (int) (Math.cos(a) * (w / 2.0 - 18));
            int y = h / 2 + (int) (Math.sin(a) * (h / 2.0 - 18));
            spiral(g, x, y, 9, t * 0.4f + i, 0xB0FFC94A);
        }
        Prompts.add(String.format(Locale.ROOT, "INFINITE ROTATION %.1fs", left),
                0xFFFFD866, 81, 0x80402A00);
        Prompts.add("Burst ["
                + Keybinds.label(Key.MOBILITY) + "], guard, or run 7 blocks from the gold spiral",
                0xFFF2E6C8, 80, 0x80402A00);
    }
}
