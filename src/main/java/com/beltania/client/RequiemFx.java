/*
 * Drives the client feedback for Requiem cues. handle sends cue kinds 50, 51 and 52 to start, end
 * and returned. These record per-user entries in REQS, set the burst and rewind deadlines against
 * ClientState.ticks, set a flash through Cues and play sounds. tick runs at the end of each client
 * tick: it drops expired entries, loads or unloads the requiem post effect and plays looping
 * sounds. render draws the rewind overlay while a rewind is live, and otherwise the overlay for
 * the strongest live entry.
 */
package com.beltania.client;

import com.beltania.client.mixin.GameRendererAccessor;
import com.beltania.net.Payloads;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_279;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_9779;

/**
 * Client feedback for Requiem cues: screen flashes, the {@code shaders/post/requiem.json} post
 * effect, sounds and HUD overlays while a Requiem runs or a player is returned to zero.
 *
 * Each user owns its own entry, kept until its end tick; the overlay shows the strongest live one
 * (self mode over near mode, then the longest running).
 */
@Environment(EnvType.CLIENT)
public final class RequiemFx {
    private RequiemFx() {}

    /**
     * Mode codes carried in the cue; start treats any mode other than SELF as NEAR.
     */
    public static final int SELF = 0;
    public static final int NEAR = 1;

    private static final class_2960 SHADER =
            class_2960.method_60655("beltania", "shaders/post/requiem.json");

    /**
     * until is the last tick the entry counts as live, since entries are dropped only once until
     * is below ClientState.ticks.
     */
    private record Req(int until, int length, int mode) {}

    private static final Map<Integer, Req> REQS = new HashMap<>();
    /**
     * Deadline ticks compared against ClientState.ticks; both are set back to -1 when the world or
     * player is gone.
     */
    private static int burstUntil = -1;
    private static int rewindUntil = -1;
    private static final int REWIND = 16;
    /**
     * Own counter, advanced only on ticks with a world and player; it sets the cadence of the
     * looping self-mode sounds.
     */
    private static int tick;

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(RequiemFx::tick);
        HudRenderCallback.EVENT.register(RequiemFx::render);
    }

    /** Handles the Requiem cue kinds (start, end, return); false for any other kind. */
    static boolean handle(Payloads.Cue cue) {
        // For a start cue, x carries the duration in ticks and y the mode, rounded.
        switch (cue.kind()) {
            case 50 ->
                    start(cue.entityId(), (int) cue.x(), (int) Math.round(cue.y()));
            case 51 -> end(cue.entityId());
            case 52 -> returned(cue);
            default -> { return false; }
        }
        return true;
    }

    /**
     * Example: at ticks 100, a 60-tick SELF start gives until 162 and a burst to tick 114; render
     * subtracts the extra 2, so the countdown opens at 3.0 seconds.
     */
    static void start(int user, int ticks, int mode) {
        int length = Math.max(1, ticks);
        int variant = mode == SELF ? SELF : NEAR;
        REQS.put(user, new Req(ClientState.ticks + length + 2, length, variant));
        burstUntil = ClientState.ticks + (variant == SELF ? 14 : 10);
        flash(variant == SELF ? 12 : 8, 0xFFE7A0, variant == SELF ? 170 : 120);
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            mc.field_1724.method_5783(class_3417.field_19167, 1.0F, 1.2F);
            mc.field_1724.method_5783(class_3417.field_14703, 0.8F, 1.5F);
        }
    }

    static void end(int user) {
        Req r = REQS.remove(user);
        // The entry is removed even when it has expired, but the closing sound and flash play only
        // for a live one.
        if (r == null || r.until < ClientState.ticks) return; // already expired
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            mc.field_1724.method_5783(class_3417.field_19344, r.mode == SELF ? 0.8F : 0.4F, 1.6F);
        }
        if (r.mode == SELF) flash(5, 0xFFF3C8, 70);
    }

    static void returned(Payloads.Cue cue) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        if (cue.entityId() == mc.field_1724.method_5628()) {
            rewindUntil = ClientState.ticks + REWIND;
            // Math.max keeps a longer burst that start has already set.
            burstUntil = Math.max(burstUntil, ClientState.ticks + 6);
            flash(10, 0xFFF0B0, 200);
            mc.field_1724.method_5783(class_3417.field_43154, 1.0F, 0.5F);
            mc.field_1724.method_5783(class_3417.field_17265, 0.8F, 0.7F);
        } else {
            flash(4, 0xFFE7A0, 60);
            // For another player's return, the sound plays at the cue position in the world rather
            // than on the local player.
            mc.field_1687.method_8486(cue.x(), cue.y(), cue.z(), class_3417.field_43154,
                    class_3419.field_15248, 1.0F, 0.5F, false);
        }
    }

    /**
     * Each call overwrites the shared flash fields, so the latest flash replaces any still
     * running.
     */
    private static void flash(int ticks, int color, int alpha) {
        Cues.flashTicks = ticks;
        Cues.flashLength = ticks;
        Cues.flashColor = color;
        Cues.flashAlpha = alpha;
    }

    private static boolean rewinding() {
        return rewindUntil >= ClientState.ticks;
    }

    /**
     * A SELF entry always beats a NEAR one, and within the same mode the later until wins; on
     * equal until the first one seen is kept.
     */
    private static Req strongest() {
        Req best = null;
        for (Req r : REQS.values()) {
            if (r.until < ClientState.ticks) continue;
            if (best == null || (r.mode == SELF && best.mode != SELF)
                    || (r.mode == best.mode && r.until > best.until)) best = r;
        }
        return best;
    }

    static void tick(class_310 mc) {
        GameRendererAccessor acc = (GameRendererAccessor) mc.field_1773;
        class_279 pc = acc.beltania$postEffect();
        // The name check ensures the unload call below runs only on this class's own effect, never
        // on another post effect.
        boolean ours = pc != null && SHADER.toString().equals(pc.method_1260());

        // Leaving the world resets all state, so no entry or deadline carries over into the next
        // session.
        if (mc.field_1687 == null || mc.field_1724 == null) {
            REQS.clear();
            burstUntil = -1;
            rewindUntil = -1;
            if (ours) mc.field_1773.method_3207();
            return;
        }
        REQS.values().removeIf(r -> r.until < ClientState.ticks);

        // The post effect yields to the other screen-wide effects.
        boolean yield = ClientTime.cameraInStop() || DreamFx.active() || EraseFx.active();
        boolean want = (burstUntil >= ClientState.ticks || rewinding()) && !yield;
        // The effect is loaded only when no post effect is active at all, so it never replaces
        // another one.
        if (want && pc == null) acc.beltania$loadEffect(SHADER);
        else if (!want && ours) mc.field_1773.method_3207();

        tick++;
        if (rewinding()) {
            // left starts at REWIND and counts down. A sound plays on even values, and its pitch
            // alternates: left 16 gives 0.6, left 14 gives 0.9.
            int left = rewindUntil - ClientState.ticks;
            if (left % 2 == 0) {
                mc.field_1724.method_5783(class_3417.field_15204.comp_349(), 0.5F, left / 2 % 2 == 0 ? 0.6F : 0.9F);
            }
            if (left == REWIND - 1) mc.field_1724.method_5783(class_3417.field_14941, 0.7F, 1.6F);
            // Returning here mutes the self-mode loop sounds for the whole rewind.
            return;
        }
        Req cur = strongest();
        if (cur == null || cur.mode != SELF || ClientTime.cameraInStop()) return;
        // Every 10 ticks a pulse sound with alternating pitch, and every 40 ticks an extra sound.
        if (tick % 10 == 0) {
            mc.field_1724.method_5783(class_3417.field_15204.comp_349(), 0.25F, tick / 10 % 2 == 0 ? 0.55F : 0.75F);
        }
        if (tick % 40 == 0) {
            mc.field_1724.method_5783(class_3417.field_15045, 0.6F, 1.4F);
        }
    }

    static void render(class_332 g, class_9779 delta) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || ClientTime.cameraInStop()) return;
        int w = g.method_51421(), h = g.method_51443();
        float pt = delta.method_60637(false);

        if (rewinding()) {
            // life fades from 1 toward 0 across the rewind, smoothed by partial ticks. At left 16
            // it is clamped to 1, giving alpha 80.
            float life = (rewindUntil - ClientState.ticks + 1 - pt) / REWIND;
            int a = (int) (80 * Math.max(0F, Math.min(1F, life)));
            g.method_25294(0, 0, w, h, (a << 24) | 0xFFE9A8);
            // Scan lines scrolling up the screen.
            float scroll = (ClientState.ticks + pt) * 0.09F;
            for (int i = 0; i < 9; i++) {
                // f wraps in [0,1), so each line moves from the bottom edge up to the top and
                // starts again.
                float f = (i / 9F + scroll) % 1F;
                int y = h - (int) (f * h);
                // Line length runs from w/3 to about w/3 + w/2, and x keeps each line inside the
                // screen width.
                int len = w / 3 + (i * 53) % (w / 2 + 1);
                int x = (i * 97) % Math.max(1, w - len);
                g.method_25294(x, y, x + len, y + 1 + i % 2, 0x70FFF4D0);
            }
            // The dial sits above the middle but at least 26 pixels below the target panel.
            dialOverlay(g, w / 2, Math.max(h / 2 - 34, Hud.targetBottom() + 26), 20,
                    -(ClientState.ticks + pt) * 0.9F, 0xFFFFE08A, 0xFFFFFFFF);
            // The prompt is posted every frame because Prompts clears its list after each render;
            // priority 99 ranks it just under CRITICAL.
            Prompts.add("RETURNED TO ZERO", ClientState.ticks / 2 % 4 != 0 ? 0xFFFFE27A : 0xFFFFFFFF, 99);
            return;
        }
        Req cur = strongest();
        if (cur == null) return;
        // pulse swings between 0 and 1 about every 25 ticks.
        float pulse = 0.5F + 0.5F * (float) Math.sin((ClientState.ticks + pt) * 0.25);
        if (cur.mode == NEAR) {
            int alpha = (int) (48 + 48 * pulse);
            border(g, w, h, 2, (alpha << 24) | 0xFFD45A);
            return;
        }
        // Self mode: layered gold border, top and bottom glow, dial and countdown.
        for (int i = 0; i < 4; i++) {
            // Layer i is 2 + 3i pixels thick with alpha falling from 52 to 19, so the overlaps
            // build up most strongly at the edges.
            int a = (int) ((52 - i * 11) * (0.7F + 0.3F * pulse));
            border(g, w, h, 2 + i * 3, (Math.max(0, a) << 24) | 0xFFD45A);
        }
        // The end colour has zero alpha, so each glow fades out toward the middle of the screen.
        g.method_25296(0, 0, w, h / 7, (int) (56 * (0.6F + 0.4F * pulse)) << 24 | 0xFFE7A0, 0xFFE7A0);
        g.method_25296(0, h - h / 7, w, h, 0xFFE7A0, (int) (56 * (0.6F + 0.4F * pulse)) << 24 | 0xFFE7A0);
        // Seconds left, clamped at zero; the 2 added by start is taken off here.
        float left = Math.max(0F, (cur.until - 2 - ClientState.ticks - pt) / 20F);
        int cx = w - 40, cy = 40;
        dialOverlay(g, cx, cy, 14, -(ClientState.ticks + pt) * 0.12F, 0xC0FFE08A, 0xFFFFFFFF);
        g.method_25300(mc.field_1772, String.format(Locale.ROOT, "REQUIEM %.1f", left), cx, cy + 20, 0xFFFFE27A);
    }

    /** Clock dial: twelve marks and a rotating hand. */
    private static void dialOverlay(class_332 g, int cx, int cy, int r, float angle, int marks, int hand) {
        for (int i = 0; i < 12; i++) {
            // Marks every 30 degrees; the four at the quarter positions are drawn larger.
            double theta = i * Math.PI / 6;
            int x = cx + (int) Math.round(Math.cos(theta) * r);
            int y = cy + (int) Math.round(Math.sin(theta) * r);
            int s = i % 3 == 0 ? 2 : 1;
            g.method_25294(x - s, y - s, x + s, y + s, marks);
        }
        // Shifting by a quarter turn makes angle 0 point straight up, since screen y grows
        // downward.
        double a = angle - Math.PI / 2;
        // The hand is drawn one pixel per step out to r - 3, so it stays inside the ring of marks.
        for (int k = 0; k < r - 3; k++) {
            int x = cx + (int) Math.round(Math.cos(a) * k);
            int y = cy + (int) Math.round(Math.sin(a) * k);
            g.method_25294(x, y, x + 1, y + 1, hand);
        }
        g.method_25294(cx - 1, cy - 1, cx + 1, cy + 1, hand);
    }

    /**
     * Four strips of thickness t; the corners are covered twice, so they show darker.
     */
    private static void border(class_332 g, int w, int h, int t, int c) {
        g.method_25294(0, 0, w, t, c);
        g.method_25294(0, h - t, w, h, c);
        g.method_25294(0, 0, t, h, c);
        g.method_25294(w - t, 0, w, h, c);
    }
}
