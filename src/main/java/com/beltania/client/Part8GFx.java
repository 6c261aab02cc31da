package com.beltania.client;

import com.beltania.kits.part8.Part8GCues;
import com.beltania.net.Payloads;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_9779;

/**
 * Kit 8G HUD effects: the prompt card, whisk sweeps, bill stacks on both walls and hair strands
 * around the screen edges.
 */
@Environment(EnvType.CLIENT)
final class Part8GFx {
    private Part8GFx() {
    }

    private static int promptIndex;
    private static int promptUntil = -1;

    private static int whiskUntil = -1;
    private static int whiskLength = 1;

    private static int bills;
    private static int billsMax = 12;
    private static int billsSeenAt = -1000;

    private static int hairUntil = -1;
    private static int hairLength = 1;

    /** Clears this kit's prompt card. */
    static void resetOwn() {
        promptUntil = -1;
    }

    public static void register() {
        // Drop the prompt card when the kit changes.
        ClientState.onKitChange(Part8GFx::resetOwn);
        ClientTickEvents.END_CLIENT_TICK.register(Part8GFx::tick);
        HudRenderCallback.EVENT.register(Part8GFx::render);
    }

    static boolean handle(Payloads.Cue cue) {
        int now = ClientState.ticks;
        int kind = (int) Math.round(cue.x());
        switch (cue.kind()) {
            case 960 -> {
                // The cue's x picks the prompt; it is clamped into the PROMPTS table so a bad
                // index cannot throw when rendering.
                promptIndex = Math.max(0, Math.min(Part8GCues.PROMPTS.length - 1, kind));
                // The card shows for at least 8 ticks whatever y asks for, so the fade below
                // always has room to run.
                promptUntil = now + Math.max(8, (int) Math.round(cue.y()));
            }
            case 961 -> {
                // Length is at least 1 because render divides by it to get the fade fraction.
                whiskLength = Math.max(1, kind);
                whiskUntil = now + whiskLength;
                // Every whisk cue also fires a short flash in the whisk's gold colour.
                Cues.flash(4, 0xF2C230, 70);
            }
            case 962 -> {
                bills = Math.max(0, kind);
                // Cap is at least 1: pile divides the available height by it.
                billsMax = Math.max(1, (int) Math.round(cue.y()));
                // Stamps the update so tick can age the stack out after 40 quiet ticks.
                billsSeenAt = now;
            }
            case 963 -> {
                // A zero or negative count stops the strands at once.
                if (kind <= 0) {
                    hairUntil = -1;
                } else {
                    // Extending a running effect keeps the longer length; a fresh one starts over.
                    hairLength = Math.max(hairLength, kind);
                    // Only when the previous run has ended is the length reset, so the fade
                    // restarts from full.
                    if (hairUntil < now) {
                        hairLength = kind;
                    }
                    // The end time never moves earlier; a shorter cue during a longer run changes
                    // nothing.
                    hairUntil = Math.max(hairUntil, now + kind);
                }
            }
            default -> {
                // Unknown kinds are left for other handlers to claim.
                return false;
            }
        }
        return true;
    }

    static void tick(class_310 mc) {
        // With no world or player every effect is cleared, so nothing carries over into the next
        // session.
        if (mc.field_1687 == null || mc.field_1724 == null) {
            whiskUntil = -1;
            hairUntil = -1;
            promptUntil = -1;
            bills = 0;
            return;
        }
        // Bills age out when no update arrives for 40 ticks.
        if (bills > 0 && ClientState.ticks - billsSeenAt > 40) {
            bills = 0;
        }
    }

    static void render(class_332 g, class_9779 t) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1690.field_1842) {
            return;
        }
        int w = g.method_51421();
        int h = g.method_51443();
        float tt = t.method_60637(false);
        int now = ClientState.ticks;
        // Hair first, so the sweeps and bills draw over it.
        if (hairUntil >= now) {
            // Fade is remaining ticks over the run length, 1 at the start and 0 at the end;
            // partial tick tt keeps it smooth between ticks.
            hair(g, w, h, (hairUntil - now - tt) / hairLength, now + tt);
        }
        if (whiskUntil >= now) {
            whisk(g, w, h, (whiskUntil - now - tt) / whiskLength, now + tt);
        }
        if (bills > 0) {
            pile(g, w, h, now + tt);
        }
        // Prompt card, fading out over its last ticks.
        if (promptUntil >= now) {
            // Alpha is capped at 0xB0 and drops 32 per tick over the last few ticks; for example 3
            // ticks left gives 0x60.
            int a = Math.min(0xB0, (promptUntil - now) * 32);
            Prompts.add(Part8GCues.PROMPTS[promptIndex], 0xFFFFE6A0, 50,
                    (a << 24) | 0x101010);
        }
    }

    /**
     * Hair strands hanging from the top edge and growing in from both side walls. Fades as the
     * effect runs out.
     */
    private static void hair(class_332 g, int w, int h, float fade, float t) {
        fade = class_3532.method_15363(fade, 0.0F, 1.0F);
        // Strands grow longer as the effect runs out.
        float grow = 1.0F - fade * 0.6F;
        // Alpha stays full until the last third of the effect, then falls linearly to zero.
        int a = (int) (0xB0 * Math.min(1.0F, fade * 3.0F));
        // Strands hanging from the top edge.
        for (int i = 0; i < 40; i++) {
            // Multiplying by 37 mod 100 spreads the 40 strands across the width without a random
            // source, so they stay in place every frame.
            int x = (int) ((i * 37 % 100) / 100f * w);
            int len = (int) ((18 + (i * 13) % 23) * grow);
            double sway = Math.sin(t * 0.15 + i) * 2;
            for (int y = 0; y < len; y++) {
                int px = x + (int) (sway * y / Math.max(1, len));
                // Every third strand is lighter.
                int col = (a * (len - y) / Math.max(1, len)) << 24
                        | (i % 3 == 0 ? 0xF5A84A : 0xE8862A);
                g.method_25294(px, y, px + 1, y + 1, col);
            }
        }
        // Strands growing in from both side walls.
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 14; i++) {
                int y = (int) ((i * 29 % 100) / 100f * h);
                int len = (int) ((10 + (i * 7) % 13) * grow);
                for (int k = 0; k < len; k++) {
                    int px = side == 0 ? k : w - 1 - k;
                    int py = y + (int) (Math.sin(t * 0.2 + i + k * 0.3) * 1.5);
                    g.method_25294(px, py, px + 1, py + 1, (a * (len - k) / Math.max(1, len)) << 24 | 0xE8862A);
                }
            }
        }
    }

    /** Whisk sweeps: thin coloured streaks moving across the screen. */
    private static void whisk(class_332 g, int w, int h, float timeLeft, float t) {
        float fade = class_3532.method_15363(timeLeft, 0.0F, 1.0F);
        int a = (int) (0x90 * fade);
        // Nearly invisible sweeps are skipped rather than drawn.
        if (a <= 4) {
            return;
        }
        for (int i = 0; i < 18; i++) {
            int y = (int) ((i * 53 % 100) / 100f * h);
            // The +1 keeps the modulus non-zero on very narrow screens.
            int len = w / 4 + (i * 41) % (w / 3 + 1);
            // Position wraps over width plus length so a streak enters fully off the left edge and
            // leaves fully off the right.
            int x = (int) ((t * 40 + i * 97) % (w + len) - len);
            int c = i % 2 == 0 ? 0xF2C230 : 0xFFE27A;
            g.method_25294(x, y, x + len, y + 1, (a << 24) | c);
        }
    }

    /** Stacked bills along the bottom of both side walls. */
    private static void pile(class_332 g, int w, int h, float t) {
        int rows = Math.min(billsMax, bills);
        int noteW = 22;
        int noteH = 9;
        // Stacks grow upward from the bottom, within 40% of the height, at least 4px per row.
        int maxH = (int) (h * 0.4f);
        // For example a 400px high screen with a cap of 12 gives 160/12 = 13, trimmed to the note
        // height of 9.
        int step = Math.max(4, Math.min(noteH, maxH / Math.max(1, billsMax)));
        // Warning colour starts two bills short of the cap.
        boolean danger = bills >= billsMax - 2;
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < rows; i++) {
                int wobble = (int) (Math.sin(t * 0.1 + i * 1.7 + side) * 2);
                // Odd rows shift outward by 2px to give the stacks a staggered look.
                int x = side == 0 ? 2 + wobble + (i % 2) * 2 : w - noteW - 2 + wobble - (i % 2) * 2;
                int y = h - 6 - (i + 1) * step;
                // Green border on a cream note; the border turns red near the cap.
                int body = danger ? 0xE0C04040 : 0xE04F7A32;
                g.method_25294(x, y, x + noteW, y + noteH, body);
                g.method_25294(x + 1, y + 1, x + noteW - 1, y + noteH - 1, 0xE0D9C9A0);
                g.method_25294(x + 3, y + 3, x + 7, y + noteH - 3, 0xE07CC45A);
                g.method_25294(x + noteW - 7, y + 3, x + noteW - 3, y + 5, 0xE0E8862A);
            }
        }
    }
}
