/*
 * Tracks seven timed overlays (possession, infestation, pressure, bends, gravel coat, inside frame
 * and gravel in your bones) plus the prompt list in Part8FCues, all fed by cue kinds 940 to 947.
 * handle turns each cue into an expiry tick on ClientState.ticks and stores any extra values in
 * static fields. tick wipes every expiry when field_1687 or field_1724 is null, and a kit change
 * clears the gravel coat, inside frame and prompts. render draws each live overlay in a fixed
 * order, later ones over earlier ones, and pushes the matching warning text to Prompts on every
 * frame.
 */
package com.beltania.client;

import com.beltania.kits.part8.Part8FCues;
import com.beltania.net.Payloads;
import com.beltania.stand.Key;

import java.util.Arrays;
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
 * Part VIII kit F client half: possession, infestation, pressure gauge, bends and gravel
 * overlays, plus the kit's timed prompts from {@link Part8FCues}.
 */
@Environment(EnvType.CLIENT)
final class Part8FFx {
    private Part8FFx() {}

    // --- possession ---
    private static int possessedUntil = -1, possessedLength = 1;

    // --- infestation ---
    private static int infestedUntil = -1;
    /**
     * Counts from the infestation cue: surface gives ten specks per storm and inside gives one pit
     * per storm. surface > 0 also decides which warning shows.
     */
    private static int surface, inside;     // storms on the skin / burrowed in

    // --- pressure ---
    private static int pressureUntil = -1;
    /**
     * When both bits are set, critical wins over sealed for both the band colour and the message.
     */
    private static int pressureFlags;       // 1 = sealed, 2 = critical
    /**
     * Raw value from the cue; the gauge treats 100 as full and truncates the value for its label.
     */
    private static float pressure;

    // --- bends ---
    private static int bendsUntil = -1, bendsLength = 1;
    /**
     * Only chooses the text of the bends message.
     */
    private static boolean crushed;

    // --- gravel ---
    private static int gravelUntil = -1;
    /**
     * Shows the plain, grain-free frame.
     */
    private static int insideUntil = -1;
    /**
     * Shows the darker grainy frame together with its own prompt.
     */
    private static int hostUntil = -1;

    // --- prompts ---
    private static final int[] promptUntil = new int[Part8FCues.PROMPTS.length];
    /**
     * The prompt's %d value, rounded once when the cue arrives.
     */
    private static final int[] promptNum = new int[Part8FCues.PROMPTS.length];

    /**
     * Possession, infestation, pressure, bends and hostUntil survive a kit change.
     */
    static void resetOwn() {
        gravelUntil = -1; insideUntil = -1;
        Arrays.fill(promptUntil, -1);
    }

    public static void register() {
        ClientState.onKitChange(Part8FFx::resetOwn);
        ClientTickEvents.END_CLIENT_TICK.register(Part8FFx::tick);
        HudRenderCallback.EVENT.register(Part8FFx::render);
    }

    // --- cue corner ---

    static boolean handle(Payloads.Cue cue) {
        class_310 mc = class_310.method_1551();
        int now = ClientState.ticks;
        // x is rounded once and shared by every case; for most kinds, a value of 0 or below clears
        // the effect.
        int x = (int) Math.round(cue.x());
        switch (cue.kind()) {
            case 940 -> { // possession: x = ticks (0 = clear)
                if (x <= 0) { possessedUntil = -1; break; }
                // A cue that arrives while possession is still live only refreshes the timer.
                if (possessedUntil < now) { // flash and sound only when it starts
                    Cues.flash(6, 0x2F6FD0, 110);
                    if (mc.field_1724 != null)
                        mc.field_1724.method_5783(class_3417.field_15168, 0.6f, 1.4f);
                }
                // x is positive here, so only the 200-tick cap is needed; the result is also the
                // fade denominator.
                possessedLength = Math.min(200, x);
                possessedUntil = now + possessedLength;
            }
            case 941 -> { // infestation: x = ticks, y = on skin, z = burrowed in
                if (x <= 0) { infestedUntil = -1; break; }
                // Infestation has no fade, so no length is kept; repeat cues refresh the timer and
                // the counts.
                infestedUntil = now + Math.min(60, x);
                surface = (int) Math.round(cue.y());
                inside = (int) Math.round(cue.z());
            }
            case 942 -> { // pressure: x = ticks (0 = gone), y = pressure, z = flags
                if (x <= 0) { pressureUntil = -1; break; }
                pressureUntil = now + Math.min(60, x);
                pressure = (float) cue.y();
                pressureFlags = (int) Math.round(cue.z());
            }
            case 943 -> { // bends: x = ticks, y = crushed
                // Bends cannot be cleared: x <= 0 still starts a 1-tick effect, and every cue
                // repeats the flash and sound.
                bendsLength = Math.max(1, Math.min(60, x));
                bendsUntil = now + bendsLength;
                crushed = cue.y() > 0.5;
                Cues.flash(5, 0xC01818, 130);
                if (mc.field_1724 != null)
                    mc.field_1724.method_5783(class_3417.field_15205, 0.8f, 0.6f);
            }
            case 944 -> { // gravel coat: x = ticks
                gravelUntil = x <= 0 ? -1 : now + Math.min(200, x);
            }
            case 945 -> { // inside frame: x = ticks
                insideUntil = x <= 0 ? -1 : now + Math.min(200, x);
            }
            case 946 -> { // gravel in your bones: x = ticks
                if (x <= 0) { hostUntil = -1; break; }
                // Flashes only when the effect was not already running.
                if (hostUntil < now) Cues.flash(5, 0xC8B27A, 110);
                hostUntil = now + Math.min(200, x);
            }
            case 947 -> { // prompt: x = ticks (0 = clear), y = id, z = %d value
                int id = (int) Math.round(cue.y());
                // An out-of-range id counts as handled without touching either table.
                if (id < 0 || id >= Part8FCues.PROMPTS.length) return true;
                promptUntil[id] = x <= 0 ? -1 : now + Math.min(400, x);
                // The number is stored even on a clear; it is read only while the prompt is live.
                promptNum[id] = (int) Math.round(cue.z());
            }
            default -> { return false; }
        }
        return true;
    }

    // --- HUD ---

    static void tick(class_310 mc) {
        // Lengths, counts and flags are kept; every overlay is reached only through its expiry, so
        // stale values are never drawn.
        if (mc.field_1687 == null || mc.field_1724 == null) { // no world or player: clear everything
            hostUntil = -1; insideUntil = -1; gravelUntil = -1;
            bendsUntil = -1; pressureUntil = -1; infestedUntil = -1; possessedUntil = -1;
            Arrays.fill(promptUntil, -1);
        }
    }

    static void render(class_332 g, class_9779 delta) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1690.field_1842) return;
        int w = g.method_51421(), h = g.method_51443();
        // partial is subtracted from the remaining ticks so possession and bends fade between
        // whole ticks. With possessedLength 100, 30 ticks left and partial 0.5, the fade is 0.295.
        float partial = delta.method_60637(false);
        int now = ClientState.ticks;
        // The key label is read every frame, so the possession and gravel messages follow the
        // current binding.
        String burst = "[" + Keybinds.label(Key.MOBILITY) + "]";

        if (possessedUntil >= now)
            possessed(g, w, h, (possessedUntil - now - partial) / possessedLength, now, burst);
        if (infestedUntil >= now)
            infested(g, w, h, now);
        if (pressureUntil >= now)
            pressureGauge(g, mc, w, h, now);
        if (bendsUntil >= now)
            bends(g, w, h, (bendsUntil - now - partial) / bendsLength, now);
        if (gravelUntil >= now)
            frame(g, w, h, 0xC8B27A, now, true);
        if (insideUntil >= now) frame(g, w, h, 0xE8DCB0, now, false);
        // The gravel-in-bones message is queued every frame at priority 80 while the effect lasts.
        if (hostUntil >= now) { frame(g, w, h, 0x8A7A58, now, true);
            Prompts.add("GRAVEL IN YOUR BONES - " + burst + " BURST TO COUGH IT OUT",
                    0xFFE8D99A, 80);
        }
        // Kit prompts in index order; prompt 9 gets a higher priority.
        for (int i = 0; i < promptUntil.length; i++) {
            if (promptUntil[i] < now) continue;
            // Only templates containing %d go through String.format; the integer stored from the
            // cue fills the slot.
            String msg = Part8FCues.PROMPTS[i].contains("%d")
                    ? String.format(Locale.ROOT, Part8FCues.PROMPTS[i], promptNum[i]) : Part8FCues.PROMPTS[i];
            Prompts.add(msg, Part8FCues.PROMPT_COLORS[i], i == 9 ? 70 : 50);
        }
    }

    // --- Possession: blue edge wash and bone rails on both sides. ---
    private static void possessed(class_332 g, int w, int h, float fade, int now, String burst) {
        fade = class_3532.method_15363(fade, 0f, 1f);
        int depth = 30;
        float k = Math.min(1f, 0.4f + fade); // never fades below 40%
        for (int i = 0; i < depth; i += 3) {
            // Alpha drops 3 per pixel from 144, so the innermost band (i = 27) still has 117
            // before k.
            int a = (int) ((144 - i * 3) * k);
            if (a <= 0) continue;
            int c = (a << 24) | 0x1E4FA8;
            g.method_25294(0, i, w, i + 3, c);
            g.method_25294(0, h - i - 3, w, h - i, c);
            g.method_25294(i, 0, i + 3, h, c);
            g.method_25294(w - i - 3, 0, w - i, h, c);
        }
        int bone = ((int) (160 * k) << 24) | 0xE6D7AE; // rails at both edges
        for (int r = 0; r < 6; r++) {
            // Six rungs, 20 px apart, run from h/2 - 60 to h/2 + 43. Each is 36 px wide and set 4
            // px in from its edge.
            int y = h / 2 - 60 + r * 20;
            g.method_25294(4, y, 40, y + 3, bone);
            g.method_25294(w - 40, y, w - 4, y + 3, bone);
        }
        // A 4 px spine on each side crosses the rungs, from h/2 - 64 to h/2 + 50.
        g.method_25294(20, h / 2 - 64, 24, h / 2 + 50, bone);
        g.method_25294(w - 24, h / 2 - 64, w - 20, h / 2 + 50, bone);
        Prompts.add("POSSESSED - YOUR BODY MARCHES BY ITSELF - " + burst + " BURST TO BREAK FREE",
                0xFF8FC8FF, 80);
    }

    // --- Infestation: crawling specks around the edges plus a pit per burrowed storm. ---
    private static void infested(class_332 g, int w, int h, int now) {
        // Ten specks per storm on the skin; with surface 0, no specks draw and only the pits show.
        int specks = surface * 10;
        for (int i = 0; i < specks; i++) {
            // seed changes only when now / 2 does. Overflow in the products is harmless, because
            // floorMod keeps along and depth non-negative.
            int seed = i * 7919 + (now / 2) * 31; // moves every 2 ticks
            // i % 4 picks the edge (0 top, 1 bottom, 2 left, 3 right), and depth of 0..25 sets how
            // far in the speck sits.
            int edge = i % 4;
            int along = Math.floorMod(seed * 13, Math.max(1, edge < 2 ? w : h));
            int depth = Math.floorMod(seed, 26);
            int x = edge == 0 ? along : edge == 1 ? along : edge == 2 ? depth : w - depth - 3;
            int y = edge == 0 ? depth : edge == 1 ? h - depth - 3 : along;
            g.method_25294(x, y, x + 3, y + 3, 0xD09A_4FD0);
            // A 1 by 5 px bar through the middle of the 3 by 3 square sticks out above and below
            // it.
            g.method_25294(x + 1, y - 1, x + 2, y + 4, 0xB0F0_7AC0);
        }
        for (int i = 0; i < inside; i++) { // one pit per storm burrowed in
            // Pits sit at five fixed angles 72 degrees apart, starting at 0.4 rad, on an ellipse
            // reaching 0.42 w and 0.40 h from the centre; a sixth storm lands on the first spot
            // again.
            double a = (i * Math.PI * 2 / 5) + 0.4;
            int cx = w / 2 + (int) (Math.cos(a) * w * 0.42);
            int cy = h / 2 + (int) (Math.sin(a) * h * 0.40);
            pit(g, cx, cy, 9);
        }
        String msg = surface > 0
                ? "BRAIN STORM ON YOUR SKIN x" + surface + " - HOLD GUARD OR GET IN WATER BEFORE IT BURROWS IN"
                : "BRAIN STORM BURROWED IN x" + inside + " - IT DIGS UNTIL YOUR BODY PUSHES IT OUT";
        // Skin storms decide the message and get priority 80; burrowed-only storms get 25.
        Prompts.add(msg, surface > 0 ? 0xFFE89CFF : 0xFFFF8A8A, surface > 0 ? 80 : 25);
    }

    /**
     * Fills a disc one row at a time, each row with half-width sqrt(r*r - dy*dy), then a denser
     * core on top.
     */
    private static void pit(class_332 g, int cx, int cy, int r) {
        for (int dy = -r; dy <= r; dy++) {
            int half = (int) Math.sqrt(Math.max(0, r * r - dy * dy));
            g.method_25294(cx - half, cy + dy, cx + half, cy + dy + 1, 0xC02A_0A12); // outer disc
        }
        for (int dy = -r / 2; dy <= r / 2; dy++) { // inner core at half radius
            // r * r / 4 is integer division: for r = 9 it is 20, so the core spans dy = -4..4 and
            // its widest row reaches 4 px each side.
            int half = (int) Math.sqrt(Math.max(0, (r * r / 4) - dy * dy));
            g.method_25294(cx - half, cy + dy, cx + half, cy + dy + 1, 0xE060_0A10);
        }
    }

    // --- Pressure: an edge band that thickens with pressure, and a PSI gauge on the right. ---
    private static void pressureGauge(class_332 g, class_310 mc, int w, int h, int now) {
        // Pressure of 100 or more fills the gauge; negative values clamp to empty.
        float f = class_3532.method_15363(pressure / 100f, 0f, 1f);
        // Depth runs from 8 px at zero to 38 px at full; at f = 0 every band's alpha is 0, so none
        // draw.
        int depth = (int) (8 + 30 * f); // edges grow inward with pressure
        for (int i = 0; i < depth; i += 3) {
            // Alpha peaks at 112 on the outer band and falls linearly inward; bands at 2 or less
            // are skipped.
            int a = (int) (112 * f * (1f - (float) i / depth));
            if (a <= 2) continue;
            int c = (a << 24) | ((pressureFlags & 2) != 0 ? 0x800808 : 0x2A1838);
            g.method_25294(0, i, w, i + 3, c);
            g.method_25294(0, h - i - 3, w, h - i, c);
            g.method_25294(i, 0, i + 3, h, c);
            g.method_25294(w - i - 3, 0, w - i, h, c);
        }
        int gx = w - 46; // below the target HUD
        // The gauge sits 40 px above the vertical centre unless that would put it less than 14 px
        // below Hud.targetBottom().
        int gy = Math.max(h / 2 - 40, Hud.targetBottom() + 14);
        int gw = 10, gh = 70;
        // The area passed to Prompts.keepClear is the gauge widened by 26 px on each side and 12
        // px above and below, which covers the PSI label and the number.
        Prompts.keepClear(gx - 26, gy - 12, gx + gw + 26, gy + gh + 12);
        g.method_25294(gx - 1, gy - 1, gx + gw + 1, gy + gh + 1, 0xC0101010);
        // Fill rises from the bottom: pressure 45 fills 31 of 70 px in blue. From 60 the fill
        // turns orange, and at 100 red.
        int fillH = (int) (gh * f);
        int col = f >= 1f ? 0xFFFF3030 : f >= 0.6f ? 0xFFFF8A3A : 0xFF8FD8F0;
        g.method_25294(gx, gy + gh - fillH, gx + gw, gy + gh, col);
        // The marker sits 42 px up, where the fill colour first changes.
        g.method_25294(gx - 3, gy + gh - (int) (gh * 0.6f), gx + gw + 3,
                gy + gh - (int) (gh * 0.6f) + 1, 0xFFFFFFFF); // line at 60%
        g.method_25300(mc.field_1772, String.valueOf((int) pressure), gx + gw / 2, gy + gh + 3, col);
        g.method_25300(mc.field_1772, "PSI", gx + gw / 2, gy - 11, 0xFFE0E0E0);
        String msg;
        int pri;
        // Critical is checked first, so it overrides sealed; the unsealed message rises to
        // priority 70 only from pressure 40.
        if ((pressureFlags & 2) != 0) {
            msg = "PRESSURE CRITICAL - GET OUT OF THE RING NOW"; pri = 100;
        } else if ((pressureFlags & 1) != 0) {
            msg = String.format(Locale.ROOT,
                    "ROOM SEALED - PRESSURE %d CLIMBING FAST - SMASH THE HOUSE", (int) pressure);
            pri = 80;
        } else {
            msg = String.format(Locale.ROOT, "PRESSURE %d - LEAVING THE ZONE GIVES YOU THE BENDS"
                    + " - SMASH THE HOUSE (3 HITS)", (int) pressure);
            pri = pressure >= 40 ? 70 : 25;
        }
        Prompts.add(msg, (pressureFlags & 2) != 0 ? 0xFFFF6A5A : 0xFFFFD9A0, pri);
    }

    // --- Bends: red edges fading out while veins grow down from the top. ---
    private static void bends(class_332 g, int w, int h, float fade, int now) {
        fade = class_3532.method_15363(fade, 0f, 1f);
        // Alpha is 160 at the edge and falls by 15 per 3 px band, down to 55 at i = 21.
        for (int i = 0; i < 24; i += 3) { // heavy at the edges, clearing toward center
            int a = (int) ((160 - i * 5) * fade);
            if (a <= 0) continue;
            int c = (a << 24) | 0x900A0A;
            g.method_25294(0, i, w, i + 3, c);
            g.method_25294(0, h - i - 3, w, h - i, c);
            g.method_25294(i, 0, i + 3, h, c);
            g.method_25294(w - i - 3, 0, w - i, h, c);
        }
        // run rises from 0 to 1 as fade falls, so the veins lengthen while their alpha drops with
        // fade.
        float run = 1f - fade;
        for (int i = 0; i < 9; i++) { // veins grow down from the top as the effect fades
            // Nine veins spread from 8% to 92% of the width.
            int x = (int) (w * (0.08 + i * 0.105));
            // Base lengths of 30..79 px are scaled by up to 2.5; vein 1 has base 67 and reaches
            // 167 px as run nears 1.
            int len = (int) ((30 + (i * 37) % 50) * run * 2.5f);
            g.method_25294(x, 0, x + 2, len, ((int) (192 * fade) << 24) | 0x9E1010);
        }
        Prompts.add(crushed ? "CRUSHED BY THE PRESSURE" : "THE BENDS", 0xFFFF6A5A, 70);
    }

    // --- A thin frame; with grains, seeded grit along the edges, otherwise a band fading inward. ---
    private static void frame(class_332 g, int w, int h, int rgb, int now, boolean grains) {
        // The 3 px border uses alpha 0x70 for both frame styles.
        int c = 0x70000000 | rgb;
        g.method_25294(0, 0, w, 3, c);
        g.method_25294(0, h - 3, w, h, c);
        g.method_25294(0, 0, 3, h, c);
        g.method_25294(w - 3, 0, w, h, c);
        if (!grains) {
            // band fading inward at top and bottom
            for (int i = 0; i < 18; i += 3) {
                // Alpha runs 80, 68, 56, 44, 32, 20 over the six bands.
                int a = 80 - i * 4;
                int cc = (a << 24) | rgb;
                g.method_25294(0, i, w, i + 3, cc);
                g.method_25294(0, h - i - 3, w, h - i, cc);
            }
            return;
        }
        for (int i = 0; i < 90; i++) {
            // The grit pattern shifts every 3 ticks, and seed alone sets each grain's position.
            int seed = i * 104729 + (now / 3) * 17; // slow crawl
            int edge = i % 4;
            int along = Math.floorMod(seed * 7, Math.max(1, edge < 2 ? w : h));
            // Depth of 0..17 px comes from the higher bits of seed, so it varies separately from
            // along.
            int depth = Math.floorMod(seed >> 3, 18);
            int x = edge == 0 ? along : edge == 1 ? along : edge == 2 ? depth : w - depth - 4;
            int y = edge == 0 ? depth : edge == 1 ? h - depth - 4 : along;
            // Grains are 2..4 px square at alpha 0xB0; every third one uses a fixed colour instead
            // of the frame's own.
            int s = 2 + Math.floorMod(seed, 3);
            g.method_25294(x, y, x + s, y + s, 0xB0000000 | (i % 3 == 0 ? 0x6E6250 : rgb));
        }
    }
}
