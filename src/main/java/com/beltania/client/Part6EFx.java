/*
 * Turns server cues into timed HUD overlays. handle reads a cue's kind and its x, y and z values,
 * stores end ticks measured against ClientState.ticks, and plays sounds when mc.field_1724 is
 * present. render runs on the HUD callback and compares each end tick with the current tick to
 * draw the frost edge, the bars, the bordered page and the hunt prompt, queuing text through
 * Prompts. tick runs at the end of each client tick and clears every end tick when mc.field_1687
 * or mc.field_1724 is null. All state is static and shared by these three entry points.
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

/**
 * Client HUD effects for the role page, the jail bars, the frost edge and the
 * hunt prompt, driven by server cues.
 */
@Environment(EnvType.CLIENT)
public final class Part6EFx {
    private Part6EFx() {}

    /**
     * ROLES, SCRIPTS and WHY are all indexed by role, so they must keep the same order and length;
     * HUNTERS is indexed separately by hunter.
     */
    private static final String[] ROLES = {"THE TORTOISE", "ICARUS", "RED RIDING HOOD", "PINOCCHIO"};
    private static final String[] SCRIPTS = {
            "slow and steady...", "don't fly too high...", "the wolf is near...", "dance on the strings..."};
    private static final String[] HUNTERS = {"THE HARE", "THE WAX WINGS", "THE BIG BAD WOLF", "THE PUPPET"};

    /**
     * An end tick of -1 is off: it is below any current tick of zero or more, so the matching `>=
     * now` test in render fails.
     */
    private static int huntUntil = -1;
    private static int hunter;
    private static int roleUntil = -1;
    /**
     * Lengths start at 1 and are clamped to at least 1 in handle, because frost divides by
     * frostLength.
     */
    private static int roleLength = 1;
    private static int role;
    private static final String[] WHY = {
            "you were guarding or standing still", "you were in the air",
            "you were attacking", "you were on the move"};
    private static boolean roleByAction;
    private static int jailUntil = -1;
    private static int jailLength = 1;
    private static int jailKeep = 3;
    private static int frostUntil = -1;
    private static int frostLength = 1;
    private static int frostLevel = 1;

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(Part6EFx::tick);
        HudRenderCallback.EVENT.register(Part6EFx::render);
    }

    /**
     * Returns false for any kind other than 640 to 645, and true once a known kind has been
     * applied.
     */
    static boolean handle(Payloads.Cue cue) {
        class_310 mc = class_310.method_1551();
        switch (cue.kind()) {
            case 640 -> {
                roleLength = Math.max(1, (int) cue.x());
                // The extra 2 ticks are subtracted again in page, so the shown countdown reaches
                // 0.0 two ticks before the page goes. For example, x = 100 at tick 1000 gives
                // roleUntil = 1102: at tick 1100 the countdown is 0, and the page is still drawn
                // until tick 1102.
                roleUntil = ClientState.ticks + roleLength + 2;
                // y is rounded and clamped into 0..3, so y = 7.2 gives 3 and y = -1 gives 0.
                role = Math.max(0, Math.min(ROLES.length - 1, (int) Math.round(cue.y())));
                // A z above 0.5 adds the "(cast because ...)" line in page.
                roleByAction = cue.z() > 0.5;
                Cues.flash(6, 0xF2E3BC, 120);
                if (mc.field_1724 != null) {
                    mc.field_1724.method_5783(class_3417.field_17481, 1.0f, 0.8f);
                    mc.field_1724.method_5783(class_3417.field_15119, 0.6f, 1.4f);
                }
            }
            case 641 -> {
                // The sound plays only if the page was still showing, so an end cue for a page
                // that has already expired is silent.
                if (roleUntil >= ClientState.ticks && mc.field_1724 != null) {
                    mc.field_1724.method_5783(class_3417.field_17481, 0.8f, 1.4f);
                }
                roleUntil = -1;
            }
            case 642 -> {
                jailLength = Math.max(1, (int) cue.x());
                jailUntil = ClientState.ticks + jailLength + 2;
                jailKeep = Math.max(1, (int) Math.round(cue.y()));
                if (mc.field_1724 != null)
                    mc.field_1724.method_5783(class_3417.field_14819, 1.0f, 0.7f);
            }
            case 643 -> {
                if (jailUntil >= ClientState.ticks && mc.field_1724 != null)
                    mc.field_1724.method_5783(class_3417.field_14567, 0.8f, 1.2f);
                jailUntil = -1;
            }
            case 644 -> {
                frostLength = Math.max(1, (int) cue.x());
                // There is no 2-tick slack here, because frost uses the full length as the
                // denominator of its fade, which runs from 1 down to 0.
                frostUntil = ClientState.ticks + frostLength;
                // The level is clamped to 1..3, and only level 3 plays a sound.
                frostLevel = Math.max(1, Math.min(3, (int) Math.round(cue.y())));
                if (mc.field_1724 != null && frostLevel >= 3)
                    mc.field_1724.method_5783(class_3417.field_27853, 0.8f, 0.7f);
            }
            case 645 -> {
                // An x of zero or less cancels the prompt. A positive x is capped at 200 ticks, so
                // x = 500 lasts 200 ticks.
                int t = (int) cue.x();
                if (t <= 0) {
                    huntUntil = -1;
                    return true;
                }
                huntUntil = ClientState.ticks + Math.min(200, t);
                hunter = Math.max(0, Math.min(HUNTERS.length - 1, (int) Math.round(cue.y())));
                if (mc.field_1724 != null)
                    mc.field_1724.method_5783(class_3417.field_17481, 1.0f, 0.5f);
            }
            default -> { return false; }
        }
        return true;
    }

    static void tick(class_310 mc) {
        if (mc.field_1687 == null || mc.field_1724 == null) {
            huntUntil = -1;
            frostUntil = -1;
            jailUntil = -1;
            roleUntil = -1;
        }
    }

    static void render(class_332 g, class_9779 delta) {
        class_310 mc = class_310.method_1551();
        // Drawing is skipped, but the timers keep running, so an effect whose end tick has not
        // passed appears again once these conditions clear.
        if (mc.field_1724 == null || ClientTime.cameraInStop() || DreamFx.active()) return;
        int w = g.method_51421();
        int h = g.method_51443();
        float partial = delta.method_60637(false);
        int now = ClientState.ticks;

        // Frost is drawn first, so the bars and the page are painted over it.
        if (frostUntil >= now) frost(g, w, h, (frostUntil - now - partial) / frostLength);
        if (jailUntil >= now) bars(g, mc, w, h, partial);
        if (roleUntil >= now) page(g, mc, w, h, partial);
        if (huntUntil >= now) {
            // The prompt's background alpha switches between 0xC0 and 0x90 every 4 ticks and is
            // shifted into the top byte of the colour.
            int pulse = (now / 4) % 2 == 0 ? 0xC0 : 0x90;
            Prompts.add(HUNTERS[hunter] + " IS HUNTING YOU - HIT IT TO TEAR IT",
                    0xFFF2E3BC, 81, (pulse << 24) | 0x5A1A10);
        }
    }

    /** Paper border with inked corner strokes, plus the role and script prompts. */
    private static void page(class_332 g, class_310 mc, int w, int h, float partial) {
        // The 2 slack ticks added in handle are removed here, and the remaining ticks are divided
        // by 20 to give seconds, floored at 0.
        float left = Math.max(0, (roleUntil - 2 - ClientState.ticks - partial) / 20f);
        int paper = 0x48F2E3BC;
        int ink = 0xC0402A18;
        g.method_25294(0, 0, w, 10, paper);
        g.method_25294(0, h - 10, w, h, paper);
        g.method_25294(0, 10, 10, h - 10, paper);
        g.method_25294(w - 10, 10, w, h - 10, paper);
        g.method_25294(10, 10, w - 10, 11, ink);
        g.method_25294(10, h - 11, w - 10, h - 10, ink);
        g.method_25294(10, 10, 11, h - 10, ink);
        g.method_25294(w - 11, 10, w - 10, h - 10, ink);
        // Each corner gets six ink rows, each one pixel shorter and shifted 2 right and 1 down.
        // Row 0 spans x 12..18 and row 5 spans x 22..23, which forms a diagonal wedge mirrored
        // into all four corners.
        for (int i = 0; i < 6; i++) {
            int s = 6 - i;
            g.method_25294(12 + i * 2, 12 + i, 12 + i * 2 + s, 13 + i, ink);
            g.method_25294(w - 12 - i * 2 - s, 12 + i, w - 12 - i * 2, 13 + i, ink);
            g.method_25294(12 + i * 2, h - 13 - i, 12 + i * 2 + s, h - 12 - i, ink);
            g.method_25294(w - 12 - i * 2 - s, h - 13 - i, w - 12 - i * 2, h - 12 - i, ink);
        }
        int parchment = 0xC0F2E3BC;
        Prompts.add("ROLE: " + ROLES[role],
                0xFF5A2A10, 83, parchment);
        Prompts.add(String.format(Locale.ROOT, "%s  %.1f", SCRIPTS[role], left),
                0xFF7A4A2A, 82, parchment);
        Prompts.add("Break the script: hit the book, or Resolve Burst",
                0xFFF2E3BC, 82);
        if (roleByAction)
            Prompts.add("(cast because " + WHY[role] + ")", 0xFF7A4A2A, 20, parchment);
    }

    /** Jail bars along both screen edges, plus the kept-memories countdown. */
    private static void bars(class_332 g, class_310 mc, int w, int h, float partial) {
        int bar = 0x80505860;
        int shine = 0x509AA4B0;
        // Three 4-pixel bars stand 12 pixels apart at x = 4, 16 and 28, mirrored at w-8, w-20 and
        // w-32, each with a 1-pixel shine strip inside it.
        for (int i = 0; i < 3; i++) {
            int x = 4 + i * 12;
            g.method_25294(x, 0, x + 4, h, bar);
            g.method_25294(x + 1, 0, x + 2, h, shine);
            int xr = w - 8 - i * 12;
            g.method_25294(xr, 0, xr + 4, h, bar);
            g.method_25294(xr + 1, 0, xr + 2, h, shine);
        }
        // Crossbars 40 pixels wide join the three bars on each side, near the top and near the
        // bottom.
        g.method_25294(0, 24, 40, 28, bar);
        g.method_25294(w - 40, 24, w, 28, bar);
        g.method_25294(0, h - 32, 40, h - 28, bar);
        g.method_25294(w - 40, h - 32, w, h - 28, bar);
        float left = Math.max(0, (jailUntil - 2 - ClientState.ticks - partial) / 20f);
        Prompts.add(String.format(Locale.ROOT, "%d MEMORIES  %.1f", jailKeep, left),
                0xFFB8C4D0, 25);
    }

    private static void frost(class_332 g, int w, int h, float fade) {
        // The fade is clamped to 0..1, since handle or render could otherwise give a value
        // slightly past either end.
        fade = Math.max(0, Math.min(1, fade));
        // The band depth is 18, 28 or 38 pixels for levels 1 to 3.
        int depth = 8 + frostLevel * 10;
        for (int i = 0; i < depth; i += 2) {
            // Alpha falls linearly from 96 at the screen edge, using integer division. With depth
            // 18, band i = 16 gets 96 - 85 = 11 before scaling by fade, and bands that reach 0 are
            // skipped.
            int a = (int) ((96 - i * 96 / depth) * fade);
            if (a <= 0) continue;
            int c = (a << 24) | 0xC8E8FF;
            g.method_25294(0, i, w, i + 2, c);
            g.method_25294(0, h - i - 2, w, h - i, c);
            g.method_25294(i, 0, i + 2, h, c);
            g.method_25294(w - i - 2, 0, w - i, h, c);
        }
        for (int k = 0; k < 10; k++) {
            // Ten icicles sit at x = k*131 mod w, with matching ones mirrored from the
            // bottom-right. Each is depth plus 0, 8 or 16 pixels long, and both length and alpha
            // scale with fade.
            int x = (k * 131) % Math.max(1, w);
            int len = (int) ((depth + (k % 3) * 8) * fade);
            g.method_25294(x, 0, x + 1, len, ((int) (112 * fade) << 24) | 0xE8F6FF);
            g.method_25294(w - x - 1, h - len, w - x, h, ((int) (112 * fade) << 24) | 0xE8F6FF);
        }
    }

}
