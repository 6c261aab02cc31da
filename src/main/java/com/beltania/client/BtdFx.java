package com.beltania.client;

import com.beltania.client.mixin.GameRendererAccessor;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_279;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_9779;

import org.joml.Vector3f;

/**
 * Client effects for the mark/loop/rewind chain: sounds, the rewind post effect,
 * movement trails during a rewind and the HUD loop clock and frame.
 */
@Environment(EnvType.CLIENT)
public final class BtdFx {

    /** Post effect loaded through GameRendererAccessor while a rewind plays. */
    private static final class_2960 REWIND = class_2960.method_60655(
        "beltania", "shaders/post/rewind.json");

    private static final class_2390 TRAIL = new class_2390(new Vector3f(0.95f, 0.78f, 0.52f), 0.9f);
    private static final class_2390 TRAIL_BLUE = new class_2390(new Vector3f(0.42f, 0.56f, 0.95f), 0.8f);

    /** Role of this client in a loop; a lower value takes precedence in the HUD. */
    public static final int KIRA = 0, HOST = 1, CAUGHT = 2;

    @Environment(EnvType.CLIENT)
    private record Loop(int until, int length, int role) {}

    private static final Map<Integer, Loop> LOOPS = new HashMap<>();
    private static int rewindStart = -1;
    private static int rewindUntil = -1;
    private static int rewindLength = 1;
    private static boolean rewindOnlooker;
    /** Last seen position of nearby entities, for the rewind trails. */
    private static final Map<Integer, class_243> LAST = new HashMap<>();

    private BtdFx() {}

    public static void plant(int host, int ticks, int role) {
        // Holding at least one tick keeps the loop length positive, so the HUD clock never divides
        // by or counts toward zero.
        int len = Math.max(1, ticks);
        // The loop stays in the map four ticks past its length, so the clock can show the full
        // circle; render subtracts the same 4. Any role other than KIRA or HOST is stored as
        // CAUGHT. A second plant for the same host replaces the first.
        LOOPS.put(host, new Loop(ClientState.ticks + len + 4,
            len, (role == KIRA || role == HOST) ? role : CAUGHT));
        class_310 mc = class_310.method_1551();
        // The loop is recorded even without a player; only the sounds and flash need one.
        if (mc.field_1724 == null) return;
        mc.field_1724.method_5783(class_3417.field_15203, 0.55f, 0.6f);
        mc.field_1724.method_5783(class_3417.field_19167, 1.0f, 0.55f);
        mc.field_1724.method_5783(net.minecraft.class_3417.field_14793.comp_349(), 0.8f, 0.5f);
        Cues.flash(6, 0xF08CC0, role == HOST ? 110 : 70);
    }

    public static void endLoop(int host) {
        LOOPS.remove(host);
    }

    /** Mode 0 = this client sees the rewind in full, anything else = onlooker (half volume, no post effect). */
    public static void rewind(int host, int ticks, int mode) {
        // The host's loop ends with the rewind.
        LOOPS.remove(host);
        rewindLength = Math.max(1, ticks);
        rewindStart = ClientState.ticks;
        // The six extra ticks keep rewinding() true briefly after the pitch sweep and prompt end,
        // for example ticks 100 with length 40 gives rewindUntil 146.
        rewindUntil = ClientState.ticks + rewindLength + 6;
        // The mode is kept for the whole rewind because tick() and render() read it on every
        // frame.
        rewindOnlooker = mode != 0;
        LAST.clear(); // start the trails fresh, without lines from stale positions
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        float v = rewindOnlooker ? 0.5f : 1f;
        mc.field_1724.method_5783(class_3417.field_23117.comp_349(), 0.9f * v, 1.5f);
        mc.field_1724.method_5783(class_3417.field_14879, 0.8f * v, 0.5f);
        mc.field_1724.method_5783(class_3417.field_17265, 0.9f * v, 0.5f);
    }

    /** Flash and two positional sounds at the given point. */
    public static void blast(double x, double y, double z) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        Cues.flash(9, 0xFFD0E6, 170);
        mc.field_1687.method_8486(x, y, z, class_3417.field_15152.comp_349(),
            class_3419.field_15248, 2.0f, 0.6f, false);
        mc.field_1687.method_8486(x, y, z, class_3417.field_19167,
            class_3419.field_15248, 1.2f, 0.5f, false);
    }

    public static boolean rewinding() {
        // Still true on the tick equal to rewindUntil; -1 means no rewind is running.
        return rewindUntil >= ClientState.ticks;
    }

    static void tick(class_310 mc) {
        // Whether our post effect is loaded is decided by the shader's name. It is only loaded
        // while wanted, and only over an empty slot or one EraseFx owns; another effect keeps the slot.
        GameRendererAccessor acc = (GameRendererAccessor) mc.field_1773;
        // The current effect is read before the world check so that leaving a world can still
        // unload our shader.
        class_279 pc = acc.beltania$postEffect();
        String name = pc == null ? null : pc.method_1260();
        boolean ours = REWIND.toString().equals(name);
        // Without a world or player all state is dropped, so nothing carries over into the next
        // world.
        if (mc.field_1687 == null || mc.field_1724 == null) {
            LOOPS.clear();
            rewindUntil = -1;
            LAST.clear();
            if (ours) mc.field_1773.method_3207();
            return;
        }
        int now = ClientState.ticks;
        // A loop is dropped once its until tick is behind now, which covers hosts whose end was
        // never received.
        LOOPS.values().removeIf(l -> l.until < now);

        boolean want = rewinding() && !rewindOnlooker
            && !ClientTime.cameraInStop() && !DreamFx.active();
        // Another mod's or system's effect keeps the slot unless EraseFx owns it; this effect is
        // only swapped in over its own.
        if (want && !ours && (pc == null || EraseFx.owns(name))) {
            acc.beltania$loadEffect(REWIND);
        } else if (!want && ours) {
            mc.field_1773.method_3207();
        }

        if (rewinding()) {
            // Ticks since the rewind began; the sound and trails run only up to rewindLength, not
            // through the six extra ticks.
            int k = now - rewindStart;
            // A falling-pitch tick through the rewind; onlookers hear it at half volume.
            if (k <= rewindLength) {
                float frac = k / (float) rewindLength;
                // Pitch falls from 2.0 to 0.6 across the rewind, for example half way gives 1.3;
                // the floor of 0.5 is never reached in this range.
                float pitch = 2.0f - 1.4f * frac;
                mc.field_1724.method_5783(class_3417.field_15204.comp_349(),
                    rewindOnlooker ? 0.25f : 0.5f, Math.max(0.5f, pitch));
                trails(mc);
            }
        } else {
            // While any loop is active: two ticks per second.
            if (!LOOPS.isEmpty()) {
                // With 20 ticks a second, ticks 0 and 10 of each second give one louder and one
                // quieter tick.
                int age = now % 20;
                if (age == 0) mc.field_1724.method_5783(class_3417.field_15204.comp_349(), 0.22f, 1.5f);
                else if (age == 10) mc.field_1724.method_5783(
                    class_3417.field_15204.comp_349(), 0.16f, 1.1f);
            }
        }
    }

    /** Trails behind every nearby living entity that moved since the last tick: a figure at the
     *  old position plus a few particles in between. The local player in first person is skipped. */
    private static void trails(class_310 mc) {
        net.minecraft.class_243 cam = mc.field_1773.method_19418().method_19326();
        for (class_1309 e : mc.field_1687.method_18467(class_1309.class,
                mc.field_1724.method_5829().method_1014(40.0))) {
            if (e.method_7325() || e.method_5767()) continue;
            net.minecraft.class_243 pos = e.method_19538();
            // Stores the new position first, so an entity seen for the first time only gets a
            // baseline and no trail.
            class_243 before = LAST.put(e.method_5628(), pos);
            if (before == null) continue;
            // Checked after the position update so the local player's baseline stays current while
            // in first person.
            if (e == mc.field_1724 && mc.field_1690.method_31044().method_31034()) continue;
            double moved = before.method_1022(pos);
            if (moved < 0.15) continue; // only movement leaves a trail
            FxTrail.figure(mc, before, e.method_36454(), e.method_17682(),
                (e.method_5628() + ClientState.ticks) % 2 == 0 ? TRAIL : TRAIL_BLUE);
            // A few lerped dots, none too close to the camera.
            int n = (int) Math.min(8, moved / 0.4);
            for (int i = 1; i < n; i++) {
                class_243 p = before.method_35590(pos, i / (double) n).method_1031(0, e.method_17682() * 0.55, 0);
                // 3.24 is 1.8 squared, so dots within 1.8 blocks of the camera are skipped.
                if (p.method_1025(cam) < 3.24) continue;
                mc.field_1687.method_8406(TRAIL_BLUE, p.field_1352, p.field_1351, p.field_1350, 0, 0, 0);
            }
        }
    }

    /** HUD: during a rewind an onlooker frame with a backwards clock and the REWIND prompt;
     *  otherwise the clock of the highest-precedence active loop and, for KIRA and HOST, a pulsing frame. */
    static void render(class_332 g, class_9779 delta) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        int w = g.method_51421(), h = g.method_51443();
        int now = ClientState.ticks;

        if (rewinding()) {
            int k = now - rewindStart;
            if (rewindOnlooker) {
                // The frame is stronger during the rewind itself and fades for the trailing ticks.
                int a = k <= rewindLength ? 0x60 : 0x30;
                int c = (a << 24) | 0xD9B27A;
                g.method_25294(0, 0, w, 4, c);
                g.method_25294(0, h - 4, w, h, c);
                g.method_25294(0, 0, 4, h, c);
                g.method_25294(w - 4, 0, w, h, c);
                // The clock hand turns backwards.
                clock(g, w - 40, 48, 20, -k * 0.9, 0xB0FFF0D8);
            }
            if (k <= rewindLength) {
                // The colour swaps every two ticks so the prompt blinks.
                Prompts.add("<< REWIND", (k / 2) % 2 == 0 ? 0xFFFFF0D8 : 0xFFD9B27A, 99);
            }
        } else {
            Loop shown = null;
            for (Loop l : LOOPS.values()) {
                // Ties keep the first loop found, which depends on map order.
                if (shown == null || l.role < shown.role) shown = l; // lowest role wins
            }
            if (shown == null) return;
            // until minus 4 is the end tick, so elapsed is length minus the ticks left, clamped at
            // 0 before start.
            int elapsed = Math.max(0, shown.length - (shown.until - 4 - now));
            int cx = w - 40, cy = 44, r = 11;
            // The hand advances 30 degrees per elapsed second.
            double angle = (elapsed / 20) * (Math.PI / 6);
            clock(g, cx, cy, r, angle, 0x90F4D8E6);
            if (shown.role == HOST || shown.role == KIRA) {
                // Frame pulse once per second, with a weaker echo half a second later.
                int beat = now % 20;
                // Alpha drops 80, 64, 48 on beats 0 to 2, is 48 on beats 8 and 9, and 12
                // otherwise.
                int a = beat < 3 ? 80 - beat * 16 : (beat >= 8 && beat < 10) ? 48 : 12;
                if (shown.role == KIRA) a /= 2;
                int c = (a << 24) | 0xF08CC0;
                g.method_25294(0, 0, w, 3, c);
                g.method_25294(0, h - 3, w, h, c);
                g.method_25294(0, 0, 3, h, c);
                g.method_25294(w - 3, 0, w, h, c);
            }
        }
    }

    /** Draws a clock face of 24 marks with a single hand at the given angle. */
    private static void clock(class_332 g, int cx, int cy, int r, double angle, int color) {
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI / 12;
            int x = cx + (int) Math.round(Math.sin(a) * r);
            int y = cy - (int) Math.round(Math.cos(a) * r);
            int s = (i % 2 == 0) ? 2 : 1; // every other mark is 2px
            // Marks are centred on the point; 1px marks give s/2 of 0 and draw at the point
            // itself.
            g.method_25294(x - s / 2, y - s / 2, x - s / 2 + s, y - s / 2 + s, color);
        }
        // The hand stops two pixels short of the marks so it does not cover them.
        for (int i = 0; i <= r - 2; i++) {
            int x = cx + (int) Math.round(Math.sin(angle) * i);
            int y = cy - (int) Math.round(Math.cos(angle) * i);
            g.method_25294(x, y, x + 1, y + 1, color);
        }
        g.method_25294(cx - 1, cy - 1, cx + 1, cy + 1, color); // pin
    }
}
