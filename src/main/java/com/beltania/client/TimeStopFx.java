package com.beltania.client;

import com.beltania.client.mixin.GameRendererAccessor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3417;

/** Screen shaders for time stop (an inverted flash, then grey) and for the dream effect. */
@Environment(EnvType.CLIENT)
public final class TimeStopFx {
    private static final class_2960 GREY =
            class_2960.method_60655("beltania", "shaders/post/timestop_grey.json");
    private static final class_2960 INVERT =
            class_2960.method_60655("beltania", "shaders/post/timestop_invert.json");
    private static final class_2960 DREAM =
            class_2960.method_60655("beltania", "shaders/post/dream.json");
    /** The post effect this class loaded, or null. */
    private static class_2960 current;
    private static boolean wasInStop;

    private TimeStopFx() {
    }

    /** Ticks left of the inverted flash shown when entering or leaving a time stop. */
    private static int flashTicks;

    public static void tick(class_310 mc) {
        if (mc.field_1687 == null || mc.field_1724 == null) {
            if (current != null) {
                set(mc, null);
            }
            wasInStop = false;
            return;
        }
        boolean in = ClientTime.cameraInStop();
        if (in != wasInStop) {
            // Entering a stop flashes for 6 ticks, leaving for 4; the beat sound restarts at once.
            flashTicks = in ? 6 : 4;
            set(mc, INVERT);
            beat = 0;
        }
        wasInStop = in;
        // When the flash ends the screen goes grey inside a stop, or is cleared outside one.
        if (flashTicks > 0 && --flashTicks == 0) {
            set(mc, in ? GREY : null);   // flash done: hold grey, or release the screen
        }
        // Something else cleared the effect; forget ours.
        if (current != null && ((GameRendererAccessor) mc.field_1773).beltania$postEffect() == null) {
            current = null;
        }
        // The dream shader takes the screen only outside a stop, after the flash, and when no
        // other effect is loaded.
        DreamFx.tick(mc);
        if (!in && flashTicks == 0) {
            if (DreamFx.active()) {
                // Never replaces a post effect loaded elsewhere.
                if (current == null && ((GameRendererAccessor) mc.field_1773).beltania$postEffect() == null) {
                    set(mc, DREAM);
                }
            } else if (current == DREAM) {
                set(mc, null);
            }
        }
        // A beat sound every 20 ticks while inside a stop.
        if (in && beat-- <= 0) {
            beat = 20;
            mc.field_1724.method_5783(class_3417.field_38068, 0.6F, 0.8F);
        }
    }

    /** Loads the given post effect, or clears it when null; does nothing if it is already current. */
    private static void set(class_310 mc, class_2960 effect) {
        // Skips reloading the same shader every tick.
        if (effect == current) {
            return;
        }
        current = effect;
        if (effect == null) {
            mc.field_1773.method_3207();
        } else {
            ((GameRendererAccessor) mc.field_1773).beltania$loadEffect(effect);
        }
    }

    /** Countdown to the next beat sound during a stop. */
    private static int beat;
}
