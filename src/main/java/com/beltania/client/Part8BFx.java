/*
 * Turns one family of server cues into client-side visual effects and sounds. handle() records
 * each cue as static timer fields, which are tick deadlines compared against ClientState.ticks,
 * and as the HAZARDS list. tick() eases the displayed pursuit value toward its target and expires
 * every timer once the world or player is gone. render() draws each HUD overlay whose deadline has
 * not passed, in a fixed order so that later layers paint over earlier ones. renderWorld() draws
 * the SandFigureEntity models in the world. All state is static and shared by these callbacks, and
 * register() must run once to hook them in.
 */
package com.beltania.client;

import com.beltania.client.geo.GeoModel;
import com.beltania.client.geo.GeoModels;
import com.beltania.client.geo.GeoRenderer;
import com.beltania.entity.SandFigureEntity;
import com.beltania.kits.part8.Part8BCues;
import com.beltania.net.Payloads;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_761;
import net.minecraft.class_7833;
import net.minecraft.class_9779;

/**
 * Client effects for the Part 8 cues: HUD overlays driven by cue timers (pursuit storm, calamity
 * frame, wonder wash, scent brackets, part-off markers, unravel threads, banners, hazard arcs) and
 * the 3D {@link SandFigureEntity} models.
 */
@Environment(EnvType.CLIENT)
final class Part8BFx {
    /**
     * Static-only holder; never instantiated.
     */
    private Part8BFx() {}

    // Pursuit / calamity / peak / wonder.
    private static int pursuit; private static int pursuitUntil = -1; private static int pursuitTrend; private static float pursuitShown; private static int calamityUntil = -1; private static int calamityLength = 1; private static int calamityTier = 1; private static int peakStart; private static int peakUntil = -1; private static int wonderStart; private static int wonderUntil = -1; private static int wonderWind = 1; private static int wonderRole;
    // Hazards: {x, y, z, start, until}.
    private static final List<double[]> HAZARDS = new ArrayList<>();
    // Unravel / part-off markers.
    private static boolean unravelled; private static int partOffUntil = -1; private static int partOffLength = 1; private static int partOffWhich;
    /**
     * Each *Until field is an absolute tick deadline; -1 means off, because it is always below
     * ClientState.ticks.
     */
    private static int scentUntil = -1; private static int scentPieces;
    // On-screen prompt.
    private static int promptUntil = -1; private static int promptIndex;

    /**
     * Hooks the kit-change reset, end-of-tick update, HUD pass and post-entity world pass; calling
     * it twice would register every callback twice.
     */
    public static void register() {
        ClientState.onKitChange(Part8BFx::resetOwn);
        ClientTickEvents.END_CLIENT_TICK.register(Part8BFx::tick);
        HudRenderCallback.EVENT.register(Part8BFx::render);
        WorldRenderEvents.AFTER_ENTITIES.register(ctx -> {
            // The world pass is skipped on frames where the context supplies no matrix stack or
            // buffer source, since draw() needs both.
            if (ctx.matrixStack() != null && ctx.consumers() != null)
                renderWorld(ctx.matrixStack(), ctx.consumers(), ctx.camera(), ctx.tickCounter().method_60637(false));
        });
    }

    /** Store one kit-8 cue's state; returns whether handled. */
    static boolean handle(Payloads.Cue cue) {
        // Every cue packs its main value in x, rounded to int, with y, z and entityId as extra
        // per-kind arguments.
        class_310 mc = class_310.method_1551();
        int now = ClientState.ticks;
        int x = (int) Math.round(cue.x());
        switch (cue.kind()) {
            case 860 -> {
                // A non-positive value switches the effect off; positive values set or refresh it.
                if (x <= 0) pursuitUntil = -1;
                else {
                    // If the gauge had expired, the eased value jumps straight to the new reading
                    // instead of climbing from a stale one.
                    if (pursuitUntil < now) pursuitShown = x;
                    pursuit = x;
                    // Only the sign of z is kept: -1, 0 or 1 selects the falling, steady or rising
                    // label.
                    pursuitTrend = (int) Math.signum(cue.z());
                    // Lasts at least 5 ticks; e.g. y=2 still keeps the gauge up until now+5.
                    pursuitUntil = now + Math.max(5, (int) Math.round(cue.y()));
                }
            }
            case 861 -> {
                // Length and tier are floored at 1; length is later a divisor in render(), and
                // tier scales the frame's depth and pulse.
                calamityLength = Math.max(1, x); calamityUntil = now + calamityLength; calamityTier = Math.max(1, (int) Math.round(cue.y()));
                if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_14624.comp_349(), 0.8f, 0.6f);
            }
            case 862 -> {
                if (x <= 0) wonderUntil = -1;
                else {
                    // Only a start after expiry resets wonderStart and wind and plays the sounds;
                    // a refresh while active just extends the deadline, so the fade-in and banner
                    // do not restart.
                    boolean fresh = wonderUntil < now;
                    if (fresh) { wonderStart = now; wonderWind = Math.max(1, (int) Math.round(cue.z())); if (mc.field_1724 != null) { mc.field_1724.method_5783(class_3417.field_14891, 0.9f, 0.5f); mc.field_1724.method_5783(class_3417.field_43154, 1f, 0.4f); } }
                    wonderUntil = now + x; wonderRole = (int) Math.round(cue.y());
                }
            }
            // Unlike the other effects this is a flag with no timer, cleared only by resetOwn() or
            // tick().
            case 863 -> unravelled = x > 0;
            case 864 -> {
                if (x <= 0) partOffUntil = -1;
                else { partOffLength = x; partOffUntil = now + x; partOffWhich = (int) Math.round(cue.y()); }
            }
            case 865 -> {
                if (x <= 0) scentUntil = -1;
                else { scentUntil = now + x + 2; scentPieces = (int) Math.round(cue.y()); }
            }
            // Duration comes from entityId, floored at 1. Expired hazards are purged first; if 12
            // are still live, the new one is silently dropped.
            case 866 -> { int ticks = Math.max(1, cue.entityId()); HAZARDS.removeIf(hz -> hz[4] < now); if (HAZARDS.size() < 12) HAZARDS.add(new double[] { cue.x(), cue.y(), cue.z(), now, now + ticks }); }
            // The peak banner lasts at least 10 ticks.
            case 867 -> { peakStart = now; peakUntil = now + Math.max(10, x); if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_43154, 1f, 0.5f); }
            // Index is clamped into PROMPTS, so any out-of-range x shows the first or last prompt
            // rather than throwing.
            case 869 -> { promptIndex = Math.max(0, Math.min(Part8BCues.PROMPTS.length - 1, x)); promptUntil = now + Math.max(10, (int) Math.round(cue.y())); }
            // Other cue kinds are left unhandled and reported as false.
            default -> { return false; }
        }
        return true;
    }

    /**
     * Runs once per client tick, after the tick has been processed.
     */
    static void tick(class_310 mc) {
        // With no world or no player, every timer and the hazard list are cleared, so nothing left
        // over from before shows up on return.
        if (mc.field_1687 == null || mc.field_1724 == null) {
            promptUntil = -1; scentUntil = -1; partOffUntil = -1; peakUntil = -1; wonderUntil = -1; calamityUntil = -1; pursuitUntil = -1;
            HAZARDS.clear(); unravelled = false;
            return;
        }
        // Moves 35% of the remaining gap each tick: pursuit 50 from shown 0 gives 17.5, then about
        // 28.9, then about 36.3.
        pursuitShown += (pursuit - pursuitShown) * 0.35f;
    }

    /** Kit change: clear the per-kit indicators. */
    static void resetOwn() { unravelled = false; promptUntil = -1; if (wonderRole == 2) wonderUntil = -1; }

    // ===== HUD effects =====

    static void render(class_332 graphics, class_9779 delta) {
        class_310 mc = class_310.method_1551();
        // Nothing is drawn without a player or when field_1842 of the options object is set.
        if (mc.field_1724 == null || mc.field_1690.field_1842) return;
        int w = graphics.method_51421(), h = graphics.method_51443();
        float tickDelta = delta.method_60637(false);
        int now = ClientState.ticks;
        // time is passed as ticks plus the partial tick so the waves and fades move smoothly
        // between ticks.
        if (wonderUntil >= now) wonder(graphics, w, h, now + tickDelta);
        if (pursuitUntil >= now) storm(graphics, w, h, now + tickDelta);
        if (scentUntil >= now) scent(graphics, w, h, now);
        // Remaining fraction, e.g. 10 ticks left of 40 with delta 0 gives 0.25.
        if (partOffUntil >= now) partOff(graphics, w, h, (partOffUntil - now - tickDelta) / partOffLength);
        if (unravelled) wireFrame(graphics, w, h, now);
        if (calamityUntil >= now) calamity(graphics, w, h, (calamityUntil - now - tickDelta) / calamityLength, now);
        // Always called, since it checks and prunes HAZARDS itself.
        hazardArcs(graphics, mc, w, h, now + tickDelta);
        if (pursuitUntil >= now) {
            pursuitGauge(graphics, mc, w, h);
            // A falling trend takes precedence over the pursuit-level prompt; from 55 up that
            // prompt uses priority 80 instead of 50.
            if (pursuitTrend < 0) Prompts.add("STEPPING BACK - THE CALAMITY EASES", 0xFF9FE3A8, 20);
            else if (pursuit >= 15) Prompts.add(Part8BCues.PROMPTS[0], 0xFFFF8A80, pursuit >= 55 ? 80 : 50);
        }
        // The peak banner wins over the wonder banner; the wonder banner shows only during the
        // first wonderWind+40 ticks of a fresh wonder.
        if (peakUntil >= now) banner(graphics, mc, w, "THE FLOW OF CALAMITY", 0xFF5A5A, now - peakStart + tickDelta, peakUntil - peakStart, 0);
        else if (wonderUntil >= now && now - wonderStart < wonderWind + 40) banner(graphics, mc, w, "THE WONDER OF YOU", 0xE6C2FF, now - wonderStart + tickDelta, wonderWind + 40, 0);
        if (promptUntil >= now) {
            // Background alpha fades over the last ticks: 3 ticks left gives 96, and 6 or more is
            // capped at 176.
            int alpha = Math.min(176, (promptUntil - now) * 32);
            // These four indices are shown with the warm colour and the higher priority.
            boolean urgent = promptIndex == 1 || promptIndex == 9 || promptIndex == 18 || promptIndex == 4;
            int color = urgent ? 0xFFFF8A80 : 0xFFE6D6FF;
            int prio = urgent ? 80 : 50;
            Prompts.add(Part8BCues.PROMPTS[promptIndex], color, prio, (alpha << 24) | 0x101010);
        }
    }

    /** The Pursuit gauge — a right-edge meter that rises with the pursuit value. */
    private static void pursuitGauge(class_332 graphics, class_310 mc, int w, int h) {
        // Gauge is 70 px tall, ending 40 px below mid-screen at 22 px from the right edge.
        int x = w - 22, y1 = h / 2 + 40, y0 = y1 - 70;
        // Keep prompts clear of this gauge's area.
        String name = pursuit >= 100 ? "PEAK" : pursuit >= 65 ? "STORM" : pursuit >= 35 ? "CALAMITY" : pursuit >= 15 ? "MISFORTUNE" : "WATCHED";
        // The reserved width is at least 50 px, or wider if the label is longer, so labels of
        // different length all clear prompts.
        Prompts.keepClear(x - 4 - Math.max(mc.field_1772.method_1727(name), 50), y0 - 24, x + 10, y1 + 14);
        graphics.method_25294(x - 1, y0 - 1, x + 7, y1 + 1, 0xA0101018); // frame
        // Uses the eased value, so the bar animates; pursuitShown 50 fills 35 px, and 100 or above
        // fills all 70.
        int fill = (int) (70 * class_3532.method_15363(pursuitShown / 100f, 0f, 1f));
        int col = pursuit >= 65 ? 0xFFFF5A5A : pursuit >= 35 ? 0xFFFFC94A : 0xFFC79CFF;
        graphics.method_25294(x, y1 - fill, x + 6, y1, col);
        for (int m : new int[] { 15, 35, 55, 75 }) {
            // Threshold ticks at 15/35/55/75 percent of the height, e.g. 35 lands 24 px above the
            // bottom.
            int my = y1 - (int) (70 * m / 100f);
            graphics.method_25294(x - 2, my, x + 8, my + 1, 0xC0FFFFFF);
        }
        String s = "PURSUIT " + pursuit;
        // Text is right-aligned to x+6 by subtracting its measured width.
        graphics.method_25303(mc.field_1772, s, x + 6 - mc.field_1772.method_1727(s), y0 - 22, col);
        graphics.method_25303(mc.field_1772, name, x + 6 - mc.field_1772.method_1727(name), y0 - 11, col);
        String t = pursuitTrend < 0 ? "v FALLING" : pursuitTrend > 0 ? "^ RISING" : "";
        if (!t.isEmpty()) graphics.method_25303(mc.field_1772, t, x + 6 - mc.field_1772.method_1727(t), y1 + 4, pursuitTrend < 0 ? 0xFF9FE3A8 : 0xFFFF8A80);
    }

    /** Fill a rect but skip any area covered by a blocked (no-smear) rect — so corruption effects never blur out a speech bubble. */
    private static void fillClear(class_332 graphics, int x0, int y0, int x1, int y1, int argb, List<int[]> blocked, int from) {
        // Empty or inverted rects draw nothing; this also ends the recursion for zero-height
        // pieces.
        if (x1 <= x0 || y1 <= y0) return;
        for (int i = from; i < blocked.size(); i++) {
            int[] r = blocked.get(i);
            // Blocked entries are {x0, y0, x1, y1}; this is a strict overlap test, so rects that
            // only touch do not split.
            if (r[0] < x1 && r[2] > x0 && r[1] < y1 && r[3] > y0) {
                // Split around rect i, then recurse on the pieces with the NEXT rects (so the
                // cascade still clips every rect, but the rest of each piece still draws).
                fillClear(graphics, x0, y0, x1, Math.max(y0, r[1]), argb, blocked, i + 1);
                // Example: filling x 0..100, y 0..10 against a block at x 40..60, y 0..20 gives
                // empty top and bottom pieces plus left 0..40 and right 60..100.
                fillClear(graphics, x0, Math.min(y1, r[3]), x1, y1, argb, blocked, i + 1);
                int yy0 = Math.max(y0, r[1]), yy1 = Math.min(y1, r[3]);
                fillClear(graphics, x0, yy0, Math.max(x0, r[0]), yy1, argb, blocked, i + 1);
                fillClear(graphics, Math.min(x1, r[2]), yy0, x1, yy1, argb, blocked, i + 1);
                // The pieces already cover everything outside rect i, so the unsplit rect must not
                // also be drawn.
                return;
            }
        }
        // Reached only when no remaining blocked rect overlaps.
        graphics.method_25294(x0, y0, x1, y1, argb);
    }

    /** Graded screen corruption with pursuit: a vignette, wavering edge bands from intensity 0.3, drifting flecks from 0.5. Blocked rects are skipped. */
    private static void storm(class_332 graphics, int w, int h, float time) {
        // Maps pursuitShown 15..100 to 0..1, e.g. 57.5 gives 0.5.
        float intensity = class_3532.method_15363((pursuitShown - 15f) / 85f, 0f, 1f);
        // Below 5 nothing is drawn; from 5 to 15 only the faint base vignette appears, at
        // intensity 0.
        if (pursuitShown < 5f) return;
        // No smear over speech bubbles — everything below clips around these rects.
        List<int[]> blocked = new java.util.ArrayList<>();
        // Fresh list each frame, so the clipping follows the current speech-bubble positions.
        Hud.addBlockedRects(blocked);
        // Always-on vignette, deepening with pressure.
        int depth = 14 + (int) (52 * intensity), base = 38 + (int) (128 * intensity);
        for (int i = 0; i < depth; i += 2) {
            // Linear falloff inward: at intensity 0, row 0 has alpha 38 and row 12 has 38-32=6.
            int alpha = Math.max(0, base - i * base / depth);
            int argb = (alpha << 24) | 0x2A0814;
            fillClear(graphics, 0, i, w, i + 2, argb, blocked, 0);
            fillClear(graphics, 0, h - i - 2, w, h - i, argb, blocked, 0);
            // The side strips start and end 2 px in from the current top and bottom rows, so the
            // corners are not filled twice at the same step.
            fillClear(graphics, i, i + 2, i + 2, h - i - 2, argb, blocked, 0);
            fillClear(graphics, w - i - 2, i + 2, w - i, h - i - 2, argb, blocked, 0);
        }
        // A wavering band eats inward from every edge.
        if (intensity >= 0.3f) {
            // Amplitude grows from 3 to 12 px across intensities 0.3..1.
            float amp = 3f + 9f * (intensity - 0.3f) / 0.7f;
            int edge = 8 + (int) (16 * intensity);
            int argb = ((int) (112 * intensity) << 24) | 0x14040C;
            for (int y = 0; y < h; y += 3) {
                // Two sines of different frequency and direction make the edge wobble irregularly;
                // off can be negative, thinning the band.
                int off = (int) (Math.sin(y * 0.07 + time * 0.25) * amp + Math.sin(y * 0.019 - time * 0.11) * amp * 0.6);
                // Width is clamped to 0, so a strong negative offset draws nothing for that row.
                fillClear(graphics, 0, y, Math.max(0, edge + off), y + 3, argb, blocked, 0);
                int off2 = (int) (Math.sin(y * 0.06 - time * 0.22 + 2.0) * amp + Math.sin(y * 0.023 + time * 0.13) * amp * 0.6);
                fillClear(graphics, w - Math.max(0, edge + off2), y, w, y + 3, argb, blocked, 0);
            }
            for (int x = 0; x < w; x += 3) {
                int off = (int) (Math.sin(x * 0.05 + time * 0.2) * amp * 0.7);
                fillClear(graphics, x, 0, x + 3, Math.max(0, edge / 2 + off), argb, blocked, 0);
                int off2 = (int) (Math.sin(x * 0.045 - time * 0.18 + 1.0) * amp * 0.7);
                fillClear(graphics, x, h - Math.max(0, edge / 2 + off2), x + 3, h, argb, blocked, 0);
            }
        }
        // Drifting flecks, drawn only near the screen edges.
        if (intensity >= 0.5f) {
            float k = (intensity - 0.5f) / 0.5f;
            int n = 8 + (int) (26 * k);
            int[] cols = { 0xB0807870, 0xB06A4A30, 0xC0D8F0FF, 0x90504848 };
            for (int i = 0; i < n; i++) {
                int seed = i * 7919 + 13;
                // The seed gives each fleck a fixed drift speed, so the pattern is stable from
                // frame to frame.
                float sx = 0.6f + (seed % 7) * 0.25f, sy = 0.25f + (seed % 5) * 0.2f;
                // Even flecks drift right and odd ones left.
                int x = (int) ((seed * 37 % w + time * sx * (i % 2 == 0 ? 1 : -1)) % w);
                // Java's % keeps the sign, so leftward drift can go negative and is wrapped back
                // on screen.
                if (x < 0) x += w;
                int y = (int) ((seed * 91 % h + time * sy) % h);
                float dx = (float) Math.min(x, w - x) / w, dy = (float) Math.min(y, h - y) / h;
                // Skipped unless within 20% of the width of a side edge or 20% of the height of
                // the top or bottom edge.
                if (Math.min(dx, dy) > 0.2f) continue;
                int size = 2 + seed % 3;
                int argb = cols[seed % cols.length];
                // This one colour blinks: it is dimmed on 3 of every 6 ticks, phase-shifted per
                // fleck.
                if (argb == 0xC0D8F0FF && ((int) time + i) % 6 > 2) argb = 0x60D8F0FF;
                boolean hidden = false;
                // A fleck overlapping any blocked rect is dropped whole rather than clipped.
                for (int[] r : blocked) if (x + size > r[0] && x < r[2] && y + size > r[1] && y < r[3]) { hidden = true; break; }
                if (!hidden) graphics.method_25294(x, y, x + size, y + (seed % 4 == 0 ? 1 : size), argb);
            }
        }
    }

    /** Hazard arcs — a pulsing fan of dots around the crosshair at each live hazard's bearing,
     *  turning red late in its life. The ring's area is reserved with {@link Prompts#keepClear}. */
    private static void hazardArcs(class_332 graphics, class_310 mc, int w, int h, float now) {
        if (HAZARDS.isEmpty() || mc.field_1724 == null) return;
        // Prunes hazards that expired more than one tick ago, using the fractional time.
        HAZARDS.removeIf(hz -> hz[4] < now - 1f);
        if (HAZARDS.isEmpty()) return;
        int cx = w / 2, cy = h / 2, r = 26;
        // Reserves the ring plus the 3 px bearing ticks.
        Prompts.keepClear(cx - r - 3, cy - r - 3, cx + r + 3, cy + r + 3);
        class_243 eye = mc.field_1724.method_33571();
        float yaw = mc.field_1773.method_19418().method_19330();
        for (double[] hz : HAZARDS) {
            double dx = hz[0] - eye.field_1352, dz = hz[2] - eye.field_1350;
            // Bearing relative to the camera yaw, in degrees, wrapped by the next call; 0 means
            // straight ahead, drawn at the top of the ring.
            double ang = Math.toDegrees(Math.atan2(-dx, dz)) - yaw;
            ang = class_3532.method_15338(ang);
            // Life fraction from start to until; the max(1) guards a zero-length span.
            float k = (float) class_3532.method_15350((now - hz[3]) / Math.max(1, hz[4] - hz[3]), 0, 1);
            // Pulse speeds up and brightens with age: at k=0 alpha stays 112, while at k=1 it
            // swings from about 137 to 240.
            int a = (int) (112 + 128 * k * (0.6 + 0.4 * Math.sin(now * (0.5 + 1.5 * k))));
            // Switches to red for the last 30% of the hazard's life.
            int argb = (class_3532.method_15340(a, 0, 255) << 24) | (k > 0.7f ? 0xFF3030 : 0xFFB040);
            // The arc: a ±20° fan of dots on the ring, plus a tick marking the bearing.
            for (int d = -20; d <= 20; d += 3) {
                // Steps -20, -17 … 19 give 14 dots.
                double rad = Math.toRadians(ang + d);
                // sin for x and -cos for y put angle 0 at the top and increase clockwise.
                int px = cx + (int) Math.round(Math.sin(rad) * r), py = cy - (int) Math.round(Math.cos(rad) * r);
                graphics.method_25294(px - 1, py - 1, px + 1, py + 1, argb);
            }
            double rad = Math.toRadians(ang);
            int tx = cx + (int) Math.round(Math.sin(rad) * (r + 3)), ty = cy - (int) Math.round(Math.cos(rad) * (r + 3));
            graphics.method_25294(tx - 1, ty - 1, tx + 2, ty + 2, argb);
        }
    }

    /** A centred fade-in/hold/fade-out banner. */
    private static void banner(class_332 graphics, class_310 mc, int w, String text, int rgb, float age, int length, int y) {
        // Fades in over 4 ticks and out over the last 8; e.g. age 2 gives 0.5, and length 40 at
        // age 36 gives 0.5.
        float fade = class_3532.method_15363(Math.min(age / 4f, (length - age) / 8f), 0f, 1f);
        if (fade <= 0) return;
        float scale = 1.5f;
        // Width is the measured text width scaled by 1.5; the x centre comes from
        // Prompts.topCentreX.
        int tw = (int) (mc.field_1772.method_1727(text) * scale), cx = Prompts.topCentreX(w, tw), top = 6 + y;
        graphics.method_25294(cx - tw / 2 - 6, top - 3, cx + tw / 2 + 6, top + (int) (9 * scale) + 3, ((int) (144 * fade) << 24) | 0x100408);
        // Push and pop wrap the translate and scale so they do not leak into later HUD drawing.
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(cx - tw / 2f, top, 0);
        graphics.method_51448().method_22905(scale, scale, 1);
        // Text alpha is floored at 4 even when fade is tiny.
        graphics.method_51433(mc.field_1772, text, 0, 0, (Math.max(4, (int) (255 * fade)) << 24) | rgb, true);
        graphics.method_51448().method_22909();
    }

    /** Wonder of You — a tinted wash with a top gradient and a warm horizon band; role 1 adds rain. */
    private static void wonder(class_332 graphics, int w, int h, float time) {
        float age = time - wonderStart, left = wonderUntil - time;
        // Fades in over wonderWind ticks, which is at least 1 so never a zero divisor, and out
        // over the final 10.
        float fade = class_3532.method_15363(Math.min(age / wonderWind, left / 10f), 0f, 1f);
        if (fade <= 0) return;
        graphics.method_25294(0, 0, w, h, ((int) (34 * fade) << 24) | 0xA0612);
        // Top gradient fading downward, then a warm band around 45% height.
        int band = (int) (h * 0.55f);
        for (int y = 0; y < band; y += 3) {
            float fk = 1f - (float) y / band;
            int a = (int) (160 * fk * fk * fade);
            graphics.method_25294(0, y, w, y + 3, (a << 24) | 0x2A1050);
        }
        for (int y = (int) (h * 0.38f); y < (int) (h * 0.52f); y += 2) {
            // Peaks at 45% of the height and reaches zero 7% above and below; negative values are
            // clamped just after.
            float fk = 1f - Math.abs(y - h * 0.45f) / (h * 0.07f);
            graphics.method_25294(0, y, w, y + 2, ((int) (52 * Math.max(0, fk) * fade) << 24) | 0xC86A28);
        }
        if (wonderRole == 1) rain(graphics, w, h, time);
    }

    /** Calamity wraparound — a breathing red frame that thickens as it collapses shut. */
    private static void calamity(class_332 graphics, int w, int h, float left, int now) {
        left = class_3532.method_15363(left, 0f, 1f);
        // k grows from 0.3 to 1.0 as the remaining fraction goes from 1 to 0.
        float k = 0.3f + (1 - left) * 0.7f;
        int pulse = (int) ((80 + 48 * calamityTier) * k * (0.75 + 0.25 * Math.sin(now * 1.3)));
        // Tier 1 gives a 16 px frame with base pulse 128; each tier adds 6 px and 48.
        int depth = 10 + calamityTier * 6;
        for (int i = 0; i < depth; i += 2) {
            int alpha = Math.max(0, pulse - i * pulse / depth);
            int argb = (alpha << 24) | 0xC02020;
            graphics.method_25294(0, i, w, i + 2, argb);
            graphics.method_25294(0, h - i - 2, w, h - i, argb);
            graphics.method_25294(i, 0, i + 2, h, argb);
            graphics.method_25294(w - i - 2, 0, w - i, h, argb);
        }
    }

    /** Falling streaks plus a pale wash. */
    private static void rain(class_332 graphics, int w, int h, float time) {
        for (int i = 0; i < 60; i++) {
            int seed = i * 7919;
            // Max(1) guards the modulo against a zero-size screen.
            int x = (seed * 31 + (int) (time * 3)) % Math.max(1, w), len = 8 + seed % 9;
            // y wraps over h+20 and is shifted up 20, so streaks enter from above the screen.
            int y = (int) (seed % Math.max(1, h) + time * (14 + seed % 7)) % (h + 20) - 20;
            graphics.method_25294(x, y, x + 1, y + len, 0x60B8D0F0);
        }
        graphics.method_25294(0, 0, w, h, 0x18405060);
    }

    /** Scent — corner brackets sized by the piece count, with one marker per piece. */
    private static void scent(class_332 graphics, int w, int h, int now) {
        int c = 0x70C8A2E0, m = 0x80D0459A;
        // E.g. 3 pieces give 32 px brackets.
        int len = 14 + scentPieces * 6;
        // Four corner brackets, longer with more pieces.
        graphics.method_25294(0, 0, len, 3, c); graphics.method_25294(0, 0, 3, len, c);
        graphics.method_25294(w - len, 0, w, 3, c); graphics.method_25294(w - 3, 0, w, len, c);
        graphics.method_25294(0, h - 3, len, h, c); graphics.method_25294(0, h - len, 3, h, c);
        graphics.method_25294(w - len, h - 3, w, h, c); graphics.method_25294(w - 3, h - len, w, h, c);
        // One marker per piece along the top-left and bottom-right edges.
        for (int i = 0; i < scentPieces; i++) {
            // Markers are 4 px squares 6 px apart, mirrored between the two corners.
            int px = 6 + i * 6;
            graphics.method_25294(px, 4, px + 4, 8, m);
            graphics.method_25294(w - px - 4, h - 8, w - px, h - 4, m);
        }
    }

    /** Removed parts: a grey tint with bolt marks on the upper right (arm) and/or the bottom half (leg). */
    private static void partOff(class_332 graphics, int w, int h, float fade) {
        fade = class_3532.method_15363(fade, 0f, 1f);
        // Full alpha 96 while fade is at least 0.5, then linear down to 0.
        int alpha = (int) (96 * Math.min(1f, fade * 2));
        // Value 1 selects arm, 2 selects leg and 3 selects both; anything else draws nothing.
        boolean arm = partOffWhich == 1 || partOffWhich == 3, leg = partOffWhich == 2 || partOffWhich == 3;
        if (arm) {
            graphics.method_25294(w - 60, 0, w, h / 2, (alpha << 24) | 0x5A6A8A);
            bolt(graphics, w - 30, h / 4, alpha);
        }
        if (leg) {
            // The leg tint uses half the alpha of the arm tint.
            graphics.method_25294(0, h / 2, w, h, ((alpha / 2) << 24) | 0x5A6A8A);
            bolt(graphics, w / 2 - 80, h - 40, alpha);
            bolt(graphics, w / 2 + 80, h - 40, alpha);
        }
    }

    private static void bolt(class_332 graphics, int cx, int cy, int alpha) {
        // Bolt alpha is double the tint's, capped at 255.
        int argb = (Math.min(255, alpha * 2) << 24) | 0x9FB4D8;
        graphics.method_25294(cx - 6, cy - 6, cx + 6, cy + 6, argb);
        graphics.method_25294(cx - 2, cy - 2, cx + 2, cy + 2, 0xC0101018);
        graphics.method_25294(cx - 8, cy - 1, cx + 8, cy + 1, argb);
    }

    /** Unravel — scrolling dashed lines along all four screen margins. */
    private static void wireFrame(class_332 graphics, int w, int h, int now) {
        int c = 0x50C8D0DA;
        // Offsetting the start by now%8 moves the dashes one pixel per tick; the opposite margin
        // is shifted half a period.
        for (int x = now % 8; x < w; x += 8) { graphics.method_25294(x, 2, x + 4, 3, c); graphics.method_25294(x + 4, h - 3, x + 8, h - 2, c); }
        for (int y = now % 8; y < h; y += 8) { graphics.method_25294(2, y, 3, y + 4, c); graphics.method_25294(w - 3, y + 4, w - 2, y + 8, c); }
    }

    // ===== 3D sand figures =====

    static void renderWorld(class_4587 pose, class_4597 buffers, class_4184 camera, float partial) {
        // World pass: called from the post-entity hook with the frame's pose stack, buffers,
        // camera and partial tick.
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        class_243 cam = camera.method_19326();
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (!(e instanceof SandFigureEntity f)) continue;
            int kind = f.kind();
            // Only these three kinds have a model; any other SandFigureEntity is skipped.
            String visual = kind == 870 ? "wou_vision" : kind == 871 ? "kn_swarm" : kind == 872 ? "kn_copy" : null;
            if (visual == null) continue;
            GeoModel model = GeoModels.INSTANCE.projectileModel(visual);
            if (model == null) continue;
            // One kind uses a fixed 1.2 scale and tumbles; the others use the entity's own scale
            // value.
            float scale = kind == 871 ? 1.2f : f.method_55693();
            draw(model, visual, f, pose, buffers, cam, partial, scale, kind == 871);
        }
    }

    private static void draw(GeoModel model, String visual, class_1297 e, class_4587 pose, class_4597 buffers, class_243 cam, float partial, float scale, boolean tumble) {
        class_243 at = e.method_30950(partial);
        // Skips figures beyond 64 blocks, comparing squared distances (4096).
        if (at.method_1025(cam) > 64 * 64) return; // distance cull
        // Models come from a shared registry, so each draw starts from a reset pose before setting
        // the spin bone.
        model.resetPose();
        float age = e.field_6012 + partial;
        GeoModel.Bone spin = model.bone("spin"); // tumbling figures spin this bone with age
        if (spin != null && tumble) spin.rotY = age * 0.5f;
        // Living entities interpolate between the previous and current body yaw; others use the
        // plain yaw.
        float yaw = e instanceof class_1309 le ? class_3532.method_17821(partial, le.field_6220, le.field_6283) : e.method_36454();
        class_2960 tex = GeoModels.INSTANCE.projectileTexture(visual);
        // Light is sampled at the block half a unit above the figure's position.
        int light = class_761.method_23794(e.method_37908(), class_2338.method_49637(at.field_1352, at.field_1351 + 0.5, at.field_1350));
        pose.method_22903();
        // Translates relative to the camera, since the pose is camera-relative.
        pose.method_22904(at.field_1352 - cam.field_1352, at.field_1351 - cam.field_1351, at.field_1350 - cam.field_1350);
        pose.method_22907(class_7833.field_40716.rotationDegrees(180 - yaw));
        if (scale != 1f) pose.method_22905(scale, scale, scale);
        GeoRenderer.render(model, pose, buffers.getBuffer(class_1921.method_23578(tex)), light, class_4608.field_21444, 0xFFFFFFFF);
        // Balances the push so the next figure starts from the same pose.
        pose.method_22909();
    }
}
