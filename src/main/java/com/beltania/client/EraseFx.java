package com.beltania.client;

import com.beltania.client.mixin.GameRendererAccessor;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_332;

import org.joml.Vector3f;

/**
 * Client-side effects for players being erased: post shader selection,
 * afterimage ghosts, screen overlays and sounds.
 */
@Environment(EnvType.CLIENT)
public final class EraseFx {

    private EraseFx() {}

    /* ---- effect ids + the keep list -------------------------------------- */

    private static final class_2960 ERASE = id("erase");
    private static final class_2960 ERASE_SELF = id("erase_self");
    private static final class_2960 ERASE_LIGHT = id("erase_light");
    private static final class_2960 ERASE_SNAP = id("erase_snap");
    /** Erase variants. */
    public static final int FULL = 0, SELF = 1, LIGHT = 2;

    private static class_2960 id(String name) {
        return class_2960.method_60655("beltania", "shaders/post/" + name + ".json");
    }

    /** Post effects owned by this class. */
    private static final Set<String> OURS = Set.of(
        ERASE.toString(), ERASE_SELF.toString(), ERASE_LIGHT.toString(),
        ERASE_SNAP.toString());

    /* ---- afterimage ghost colour ----------------------------------------- */

    /** Dust for the afterimage figure drawn by {@link FxTrail}. */
    private static final class_2390 GHOST = new class_2390(new Vector3f(0.86f, 0.10f, 0.22f), 0.9f);
    private static final class_2390 GHOST_FAINT = new class_2390(new Vector3f(0.60f, 0.06f, 0.16f), 0.7f);
    /** Number of position samples kept; the ghost appears at the oldest one. */
    private static final int TRAIL_LAG = 8;
    /** How long the snap effect runs after an erase ends. */
    private static final int SNAP_TICKS = 5;

    /* ---- the victims ------------------------------------------------------ */

    @Environment(EnvType.CLIENT)
    private static final class Erase {
        final int until; // last tick this state stays, including a 4-tick overhang
        final int length; // duration in ticks
        final int mode; // FULL / SELF / LIGHT
        final int started; // tick the state began
        final ArrayDeque<class_243> path = new ArrayDeque<>(); // recent positions, oldest first
        class_243 lastGhost;

        Erase(int until, int length, int mode, int started) {
            this.until = until; this.length = length; this.mode = mode; this.started = started;
        }
    }

    /** Eraser entity id → erase state. The strongest one rules. */
    private static final Map<Integer, Erase> ERASES = new HashMap<>();

    private static int tick;
    private static int snapUntil = -1; // snap shader runs until this tick

    /* ---- the overlay ------------------------------------------------------ */
    private static int snapFlashUntil = -1; // LIGHT's end flash runs until this tick
    private static final int[] BARS = new int[6]; // scan-bar tops, 0..999 of screen height
    private static final int[] SHIFT = new int[6]; // scan-bar horizontal offsets, -20..20
    /** Frame counter shown in the overlay. */
    private static int frameNo;

    /** Starts an erase state for the given eraser, lasting {@code ticks}
     *  plus a 4-tick overhang. */
    public static void start(int eraser, int ticks, int mode) {
        // Zero or negative durations become one tick, so the progress fraction in render never
        // divides by zero.
        int length = Math.max(1, ticks);
        // Unknown mode values fall back to FULL, so every stored state maps to one of the three
        // shaders.
        int m = mode == SELF || mode == LIGHT ? mode : FULL;
        // A second start for the same eraser replaces its state outright, resetting the trail and
        // start tick. The 4-tick overhang keeps the state live after its length runs out.
        ERASES.put(eraser, new Erase(ClientState.ticks + length + 4, length,
            m, ClientState.ticks));
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // The state is recorded before this check, so an erase started before the player exists
        // still shows once it does.
        if (mc.field_1724 == null) return;
        frameNo = 400 + mc.field_1724.method_59922().method_43048(400);
        // LIGHT plays the start sounds quieter and skips the low one
        float v = (m == LIGHT) ? 0.45f : 1.0f;
        mc.field_1724.method_5783(net.minecraft.class_3417.field_23117.comp_349(), 1.0f * v, 0.5f);
        mc.field_1724.method_5783(net.minecraft.class_3417.field_38831, 0.7f * v, 1.6f);
        mc.field_1724.method_5783(net.minecraft.class_3417.field_14941, 1.0f * v, 0.4f);
        if (m != LIGHT) {
            mc.field_1724.method_5783(net.minecraft.class_3417.field_19167, 0.6f, 0.5f);
        }
    }

    /** Ends the eraser's state. If it was still live, LIGHT gets a white
     *  flash and the other modes get the snap shader. */
    public static void end(int eraser) {
        // The state is removed even when it has expired, but the snap or flash only plays if it
        // was still live, including the overhang.
        var e = ERASES.remove(eraser);
        if (e != null && e.until >= ClientState.ticks) {
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            if (e.mode == LIGHT) snapFlashUntil = ClientState.ticks + 4;
            else snapUntil = ClientState.ticks + SNAP_TICKS;
            if (mc.field_1724 == null) return;
            float v = e.mode == LIGHT ? 0.5f : 1.0f;
            mc.field_1724.method_5783(net.minecraft.class_3417.field_15081, 1.0f * v, 0.55f);
            mc.field_1724.method_5783(net.minecraft.class_3417.field_26942, 0.9f * v, 0.6f);
            mc.field_1724.method_5783(net.minecraft.class_3417.field_38830, 0.35f * v, 1.8f);
        }
    }

    /** Whether any erase state is currently live. */
    public static boolean active() { return strongest() != null; }

    /** Does this post effect belong to us? */
    static boolean owns(String postName) {
        return postName != null && OURS.contains(postName);
    }

    private static Erase strongest() {
        Erase best = null;
        for (Erase e : ERASES.values()) {
            // Expired states are skipped here but not removed; tick() prunes them.
            if (e.until < ClientState.ticks) continue;
            if (best == null || rank(e.mode) > rank(best.mode)
                    || (rank(e.mode) == rank(best.mode) && e.until > best.until)) best = e;
        }
        return best;
    }

    /** FULL > SELF > LIGHT; ties go to the later-ending state. */
    private static int rank(int mode) {
        return mode == FULL ? 2 : mode == SELF ? 1 : 0;
    }

    /* ---- effect selection + per-tick updates ------------------------------ */

    static void tick(net.minecraft.class_310 mc) {
        net.minecraft.class_757 gr = mc.field_1773;
        net.minecraft.class_279 pc = ((GameRendererAccessor) gr).beltania$postEffect();
        String name = pc == null ? null : pc.method_1260();
        boolean ours = name != null && OURS.contains(name);

        if (mc.field_1687 == null || mc.field_1724 == null) {
            // not in a world: clear our state and drop our shader
            ERASES.clear();
            snapUntil = -1;
            snapFlashUntil = -1;
            if (ours) mc.field_1773.method_3207();
            return;
        }
        // Prune before choosing, so an expired state can never pick the shader.
        ERASES.values().removeIf(e -> e.until < ClientState.ticks);
        Erase cur = strongest();

        // time stop, dream and rewind effects take precedence over ours
        class_2960 want = null;
        if (!ClientTime.cameraInStop() && !DreamFx.active() && !BtdFx.rewinding()) {
            // The snap shader outranks any live erase until snapUntil passes.
            if (snapUntil >= ClientState.ticks) want = ERASE_SNAP;
            else if (cur != null) want = switch (cur.mode) {
                case SELF -> ERASE_SELF;
                case LIGHT -> ERASE_LIGHT;
                default -> ERASE;
            };
        }
        if (want != null) {
            // never replace a post effect that isn't ours
            if (pc == null || (ours && !want.toString().equals(name))) {
                ((GameRendererAccessor) gr).beltania$loadEffect(want);
            }
        } else if (ours) {
            // Drop our shader once nothing wants it; a foreign effect is left alone.
            mc.field_1773.method_3207();
        }

        trails(mc);

        if (cur == null) return;
        // Counts only ticks with a live erase, so bar movement, sounds and flicker pause between
        // erases.
        tick++;
        // every other tick the scan bars move and the frame counter advances,
        // jumping further every sixth tick
        if (tick % 2 == 0) {
            net.minecraft.class_5819 r = mc.field_1724.method_59922();
            for (int i = 0; i < BARS.length; i++) {
                BARS[i] = r.method_43048(1000);
                SHIFT[i] = r.method_43048(41) - 20;
            }
            // Example: on a tick divisible by 6, the counter jumps by 21 to 60 instead of 1.
            frameNo += 1 + (tick % 6 == 0 ? 20 + r.method_43048(40) : 0);
        }
        // static sound every fifth tick, skipping one beat in three
        if (tick % 5 == 0 && tick / 5 % 3 != 1)
            mc.field_1724.method_5783(net.minecraft.class_3417.field_15204.comp_349(),
                cur.mode == LIGHT ? 0.15f : 0.4f, 0.5f);
        if (cur.mode != LIGHT && tick % 20 == 1)
            mc.field_1724.method_5783(net.minecraft.class_3417.field_15047.comp_349(), 0.6f, 0.5f);
    }

    /** Leaves a dust figure where each erased entity stood TRAIL_LAG ticks ago. */
    private static void trails(net.minecraft.class_310 mc) {
        for (var en : ERASES.entrySet()) {
            Erase e = en.getValue();
            // until minus 4 is the nominal end, so trails stop once only the overhang remains.
            if (e.until - 4 < ClientState.ticks) continue; // no trail during the overhang
            net.minecraft.class_1297 who = mc.field_1687.method_8469(en.getKey());
            if (who == null) continue;
            e.path.addLast(who.method_19538());
            while (e.path.size() > TRAIL_LAG) e.path.pollFirst();
            int age = ClientState.ticks - e.started;
            // a ghost every third tick, skipping one beat in four
            if (e.path.size() < TRAIL_LAG || age % 3 != 0 || age / 3 % 4 == 3) continue;
            // skip if the entity has barely moved since the last ghost
            class_243 at = e.path.peekFirst();
            // This compares squared distance, so the threshold is 0.35 blocks.
            if (e.lastGhost != null && e.lastGhost.method_1025(at) < 0.35 * 0.35)
                continue;
            e.lastGhost = at;
            FxTrail.figure(mc, at, who.method_36454(), who.method_17682(),
                e.mode == LIGHT ? GHOST_FAINT : GHOST);
        }
    }

    /** Draws the HUD overlay for the strongest erase state. */
    static void render(class_332 g, net.minecraft.class_9779 delta) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return;
        int w = g.method_51421(), h = g.method_51443();
        // LIGHT's end flash, fading out
        if (snapFlashUntil >= ClientState.ticks) {
            // Alpha steps down 24 per tick, from 120 capped to 112, then 96, 72, 48, 24.
            int a = 24 * (snapFlashUntil - ClientState.ticks + 1);
            g.method_25294(0, 0, w, h, (Math.min(112, a) << 24) | 0xFFE6EA);
        }
        Erase cur = strongest();
        if (cur == null) return;
        float left = Math.max(0f, Math.min(1f,
            (cur.until - 4 - ClientState.ticks) / (float) cur.length));
        if (cur.mode == SELF) {
            border(g, w, h, 3, 0x60C0182E);
            sprockets(g, w, h, 1354766382, tick);
            if (left > 0f)
                g.method_25300(mc.field_1772, "ERASED TIME",
                    Prompts.topCentreX(w, mc.field_1772.method_1727("ERASED TIME")), 10, 0xB0FF4D6A);
        } else if (cur.mode == LIGHT) {
            if (tick / 2 % 3 != 2) border(g, w, h, 3, 1354766382); // flickering border
        } else {
            g.method_25294(0, 0, w, h, 0x2A5A0010);
            for (int i = 0; i < BARS.length; i++) {
                // BARS is stored in thousandths, so the bars scale to any screen height.
                int y = BARS[i] * h / 1000;
                int bh = 2 + (BARS[i] % 7);
                // SHIFT runs from -20 to 20, giving up to ±10% of the width. Edges are clamped to
                // the screen.
                int x = SHIFT[i] * w / 200;
                g.method_25294(Math.max(0, x), y, Math.min(w, w + x),
                    Math.min(h, y + bh), 0x66C0182E);
            }
            // Example: with h = 240, the bars are 30 px tall when tick/3 % 5 is 0, and 17 px
            // otherwise.
            int bar = tick / 3 % 5 == 0 ? h / 8 : h / 14; // letterbox bars, occasionally taller
            g.method_25294(0, 0, w, bar, 0x90000000);
            g.method_25294(0, h - bar, w, h, 0x90000000);
            g.method_51433(mc.field_1772,
                String.format("FRAME %04d", frameNo % 10000), 8, h - bar + 4, 0xA0FF4D6A, false);
            if (left > 0f)
                Prompts.add("TIME ERASED", tick / 3 % 4 != 0 ? 0xFFFF4D6A : 0xFFFFC0C8, 99);
        }
    }

    private static void border(class_332 g, int w, int h, int t, int c) {
        g.method_25294(0, 0, w, t, c);
        g.method_25294(0, h - t, w, h, c);
        g.method_25294(0, 0, t, h, c);
        g.method_25294(w - t, 0, w, h, c);
    }

    /**
     * Film sprocket holes down both screen edges, scrolled by {@code phase}.
     */
    static void sprockets(class_332 g, int w, int h, int c, int phase) {
        int pitch = 18, off = phase % pitch;
        // The start is pitch - off - pitch, which is at most 0, so the first hole begins on or
        // above the top edge. Increasing phase scrolls the holes downward.
        for (int y = -pitch + (pitch - off); y < h; y += pitch) {
            g.method_25294(6, y, 12, y + 9, c);
            g.method_25294(w - 12, y, w - 6, y + 9, c);
        }
    }

}
