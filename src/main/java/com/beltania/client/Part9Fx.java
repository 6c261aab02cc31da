/*
 * Turns numbered cue payloads into timed client-side effects and draws them. handle maps cue kinds
 * 980 to 986 onto deadline ticks, lengths and small state fields, and returns false for any other
 * kind. tick wipes everything when the world or player is missing, and otherwise drops expired
 * body marks and a stale swell count. render draws each HUD effect whose deadline tick has not
 * passed, in a fixed order with the prompt card last, and renderWorld draws a model over each
 * marked body after entities render. All of it is static state shared by these callbacks, timed
 * against ClientState.ticks.
 */
package com.beltania.client;

import com.beltania.client.geo.GeoModel;
import com.beltania.client.geo.GeoModels;
import com.beltania.client.geo.GeoRenderer;
import com.beltania.entity.SandFigureEntity;
import com.beltania.kits.part9.Part9Cues;
import com.beltania.net.Payloads;

import java.util.HashMap;
import java.util.Map;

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
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_761;
import net.minecraft.class_7833;
import net.minecraft.class_9779;

/**
 * Kit 9 HUD and world effects: the prompt card, rain, infection, swellings, worms, sliding bands
 * and the model drawn over marked bodies.
 */
@Environment(EnvType.CLIENT)
final class Part9Fx {
    private Part9Fx() {
    }

    /**
     * handle clamps this into the PROMPTS range, so render can index the array without a check.
     */
    private static int promptIndex;
    private static int promptUntil = -1;

    private static int rainUntil = -1;
    /**
     * handle keeps this at 1 or more, because render divides the remaining ticks by it to get a
     * fade.
     */
    private static int rainLength = 1;
    private static int rainKind;

    private static int infectUntil = -1;
    /**
     * Stage 1 draws the rising tide; any other positive stage draws the red drips.
     */
    private static int infectStage;

    private static int swell;
    /**
     * Starts far in the past so a count set by a cue is the only thing that starts the 200-tick
     * staleness clock.
     */
    private static int swellSeenAt = -1000;

    /**
     * Deadline for the corner worms.
     */
    private static int readUntil = -1;

    private static int slidUntil = -1;
    private static int slidLength = 1;

    /** Entity id to the tick its mark expires. */
    private static final Map<Integer, Integer> DEAD = new HashMap<>();

    /** Clears this kit's prompt card. */
    static void resetOwn() {
        promptUntil = -1;
    }

    public static void register() {
        // Drop the prompt card when the kit changes.
        ClientState.onKitChange(Part9Fx::resetOwn);
        ClientTickEvents.END_CLIENT_TICK.register(Part9Fx::tick);
        HudRenderCallback.EVENT.register(Part9Fx::render);
        // Marked bodies are drawn in the world from the held list.
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            // Either of these may be null for a frame; that frame simply draws no marked bodies.
            if (context.matrixStack() != null && context.consumers() != null) {
                renderWorld(context.matrixStack(), context.consumers(), context.camera(),
                        context.tickCounter().method_60637(false));
            }
        });
    }

    static boolean handle(Payloads.Cue cue) {
        int now = ClientState.ticks;
        // Both payload doubles are rounded to ints; each case gives them its own meaning.
        int kind = (int) Math.round(cue.x());
        int p2 = (int) Math.round(cue.y());
        switch (cue.kind()) {
            case 980 -> {
                promptIndex = Math.max(0, Math.min(Part9Cues.PROMPTS.length - 1, kind));
                // The card lasts at least 8 ticks, so a y of 3 still shows it for 8.
                promptUntil = now + Math.max(8, p2);
            }
            case 981 -> {
                rainLength = Math.max(1, kind);
                // A new rain cue replaces any running one, so the fade restarts from full.
                rainUntil = now + rainLength;
                rainKind = p2;
            }
            case 982 -> {
                // A stage of zero or less cancels the infection but leaves the last stage value in
                // place.
                if (kind <= 0) {
                    infectUntil = -1;
                } else {
                    infectStage = kind;
                    // At least 10 ticks: a duration of 4 becomes 10.
                    infectUntil = now + Math.max(10, p2);
                    if (kind == 2) {
                        // Stage 2 opens with a red flash.
                        Cues.flash(4, 0x8A0C14, 70);
                    }
                }
            }
            case 983 -> {
                swell = Math.max(0, kind);
                swellSeenAt = now;
            }
            case 984 -> {
                if (kind <= 0) {
                    // A cancel with a negative entity id clears every mark. A positive duration
                    // with a negative id is ignored.
                    if (cue.entityId() >= 0) {
                        DEAD.remove(cue.entityId());
                    } else {
                        DEAD.clear();
                    }
                } else if (cue.entityId() >= 0) {
                    // The mark outlives its duration by 20 ticks.
                    DEAD.put(cue.entityId(), now + kind + 20);
                }
            }
            // Zero or less cancels the worms; otherwise they run for kind ticks.
            case 985 -> readUntil = kind <= 0 ? -1 : now + kind;
            case 986 -> {
                slidLength = Math.max(1, kind);
                slidUntil = now + slidLength;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    static void tick(class_310 mc) {
        // Leaving the world resets every effect so none carries into the next world.
        if (mc.field_1687 == null || mc.field_1724 == null) {
            slidUntil = -1;
            readUntil = -1;
            infectUntil = -1;
            rainUntil = -1;
            promptUntil = -1;
            swell = 0;
            DEAD.clear();
            return;
        }
        int now = ClientState.ticks;
        // With the 20-tick grace, a 40-tick mark cued at tick 100 stays until tick 160.
        DEAD.entrySet().removeIf(e -> e.getValue() < now);
        if (swell > 0 && now - swellSeenAt > 200) {
            swell = 0;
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
        // A fractional tick clock that drives all the animations.
        float time = now + tt;
        if (rainUntil >= now) {
            // Fade is the fraction of time left: with a length of 40, 10 ticks left and 0.5
            // partial, it is 9.5/40, about 0.24.
            rain(g, w, h, (rainUntil - now - tt) / rainLength, time);
        }
        if (infectUntil >= now) {
            infection(g, w, h, time);
        }
        if (swell > 0) {
            swells(g, w, h, time);
        }
        if (readUntil >= now) {
            nematodes(g, w, h, time);
        }
        if (slidUntil >= now) {
            slid(g, w, h, (slidUntil - now - tt) / slidLength, time);
        }
        if (promptUntil >= now) {
            // The alpha rises by 32 per remaining tick and is capped at 0xB0. From 6 ticks left it
            // is 0xB0; at 5 it is 160, and it falls to 0 at the deadline.
            int a = Math.min(0xB0, (promptUntil - now) * 32);
            Prompts.add(Part9Cues.PROMPTS[promptIndex], 0xFFFFD6F0, 50,
                    (a << 24) | 0x101010);
        }
    }

    /**
     * Rain streaks falling at varied speeds over a faint blue veil; kind 2 is fainter.
     */
    private static void rain(class_332 g, int w, int h, float fade, float t) {
        fade = class_3532.method_15363(fade, 0.0F, 1.0F);
        // Doubling the fade keeps full strength until half the time is left. Kind 2 peaks at 0x70
        // instead of 0x90.
        int a = (int) ((rainKind == 2 ? 0x70 : 0x90) * Math.min(1.0F, fade * 2.0F));
        if (a <= 4) {
            return;
        }
        // The veil uses a quarter of the streak alpha.
        g.method_25294(0, 0, w, h, (a / 4 << 24) | 0x16224A);
        for (int i = 0; i < 70; i++) {
            // Each streak's column comes from its index, so it keeps the same x from frame to
            // frame.
            int x = (i * 53 + (i * i % 37)) % w;
            int len = 10 + (i * 17) % 18;
            // The position wraps over h plus len and is shifted up by len, so a streak enters from
            // above the top edge. Speeds run from 14 to 19 pixels per tick.
            int y = (int) ((t * (14 + i % 6) + i * 61) % (h + len)) - len;
            int c = i % 3 == 0 ? 0xC8D8FF : 0x7C98E0;
            g.method_25294(x, y, x + 1, y + len, (a << 24) | c);
        }
    }

    /** Stage 1: a blue tide rising from the bottom; otherwise red streaks dripping from the top. */
    private static void infection(class_332 g, int w, int h, float t) {
        if (infectStage == 1) {
            // The tide height swings between 18% and 22% of the screen height.
            int rise = (int) (h * (0.18f + 0.04f * class_3532.method_15374(t * 0.12f)));
            for (int k = 0; k < rise; k += 2) {
                // The alpha falls linearly from 0x70 at the bottom to 0 at the tide's top; each
                // band is 2 pixels tall.
                int a = (int) (0x70 * (1.0f - (float) k / rise));
                g.method_25294(0, h - k - 2, w, h - k, (a << 24) | 0x1A5A8A);
            }
            // Specks drifting up through the tide.
            for (int i = 0; i < 14; i++) {
                int x = (i * 97) % w;
                // Specks wrap over the tide height plus 20, so they climb a little past its top.
                int y = h - (int) ((t * 1.5f + i * 23) % (rise + 20));
                g.method_25294(x, y, x + 2, y + 2, 0x80A8E0FF);
            }
        } else {
            for (int i = 0; i < 18; i++) {
                int x = (i * 71 + 13) % w;
                // Adding 1 keeps the modulus above zero on very short screens.
                int len = (int) (h * 0.12f) + (i * 29) % (h / 5 + 1);
                int a = 0x90 - (i % 4) * 0x10;
                g.method_25294(x, 0, x + 2, len, (a << 24) | 0x8A0C14);
                g.method_25294(x - 1, len - 3, x + 3, len, (a << 24) | 0x6A0810);
            }
            g.method_25294(0, 0, w, 6, 0x508A0C14);
        }
    }

    /** Swellings bulging in from the screen edges; more and larger with a higher count. */
    private static void swells(class_332 g, int w, int h, float t) {
        // The count is capped at 5, with three blobs per unit, so at most 15 are drawn.
        int n = Math.min(5, swell);
        for (int i = 0; i < n * 3; i++) {
            int r = 10 + (i % 3) * 6 + n * 2;
            // Sides 0 to 3 are the left, right, top and bottom edges; along is the position on
            // that edge.
            int side = i % 4;
            int along = (i * 83) % (side < 2 ? h : w);
            int bob = (int) (class_3532.method_15374(t * 0.15f + i) * 2);
            // Centres sit a third of the radius outside the edge, so only a bulge shows.
            int cx = side == 0 ? -r / 3 : side == 1 ? w + r / 3 : along;
            int cy = side == 0 || side == 1 ? along : side == 2 ? -r / 3 + bob : h + r / 3 + bob;
            for (int dy = -r; dy <= r; dy += 2) {
                // Half-width of the disc at row dy, drawn in 2-pixel strips: with r 20 and dy 12,
                // half is 16.
                int half = (int) Math.sqrt(Math.max(0, r * r - dy * dy));
                g.method_25294(cx - half, cy + dy, cx + half, cy + dy + 2, 0x60F4A8C0);
            }
        }
    }

    /** Small worms wriggling in the screen corners. */
    private static void nematodes(class_332 g, int w, int h, float t) {
        for (int i = 0; i < 24; i++) {
            int corner = i % 4;
            float u = (i * 37 % 100) / 100f;
            // Even corners sit on the left and odd corners on the right; corners 0 and 1 are at
            // the top.
            int bx = corner % 2 == 0 ? (int) (u * 40) : w - (int) (u * 40) - 8;
            int by = corner < 2 ? (i * 13 % 30) : h - (i * 13 % 30) - 6;
            for (int k = 0; k < 6; k++) {
                int px = bx + k * 2;
                int py = by + (int) (class_3532.method_15374(t * 0.3f + i + k * 0.8f) * 2);
                g.method_25294(px, py, px + 2, py + 1, 0x90F0EEE4);
            }
        }
    }

    /** Bands sliding along the left and right edges; fades as the effect runs out. */
    private static void slid(class_332 g, int w, int h, float timeLeft, float t) {
        float fade = class_3532.method_15363(timeLeft, 0.0F, 1.0F);
        int a = (int) (0x60 * fade);
        if (a <= 4) {
            return;
        }
        for (int i = 0; i < 8; i++) {
            int y = i * h / 8;
            // The bands swing by up to 30 pixels, shrinking with the fade.
            int off = (int) (class_3532.method_15374(t * 0.6f + i * 1.3f) * 30 * fade);
            // Left band on the upper half of the row, right band on the lower half.
            g.method_25294(Math.max(0, off), y, Math.min(w, w / 6 + off), y + h / 16, (a << 24) | 0xF2E7A0);
            // Clamping to 0 and w keeps both bands on screen when the offset pushes them past an
            // edge.
            g.method_25294(Math.max(0, w - w / 6 + off), y + h / 16, Math.min(w, w + off),
                    y + h / 8, (a << 24) | 0xF2E7A0);
        }
    }

    /** Draws the dead-figure model over each marked sand figure within 64 blocks. */
    static void renderWorld(class_4587 stack, class_4597 consumers, class_4184 camera, float partial) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || DEAD.isEmpty()) {
            return;
        }
        class_243 cam = camera.method_19326();
        // Without the model nothing is drawn, but the marks are kept.
        GeoModel dead = GeoModels.INSTANCE.projectileModel("pbs_dead");
        if (dead == null) {
            return;
        }
        for (Integer id : DEAD.keySet()) {
            class_1297 e = mc.field_1687.method_8469(id);
            // Only sand figures of kind 990 are drawn; other ids keep their marks until they
            // expire.
            if (!(e instanceof SandFigureEntity f) || f.kind() != 990) {
                continue;
            }
            class_243 pos = e.method_30950(partial);
            // The squared distance is compared to 64 squared, which avoids a square root.
            if (pos.method_1025(cam) > 64.0 * 64.0) {
                continue;
            }
            // One model object serves every figure, so its pose is reset before each draw.
            dead.resetPose();
            // Living entities take a yaw blended by the partial tick; other entities use their
            // plain yaw.
            final float yaw = e instanceof class_1309 le
                    ? class_3532.method_17821(partial, le.field_6220, le.field_6283)
                    : e.method_36454();
            class_2960 tex = GeoModels.INSTANCE.projectileTexture("pbs_dead");
            // Light is sampled half a block above the body's position.
            int light = class_761.method_23794(
                    e.method_37908(),
                    class_2338.method_49637(pos.field_1352, pos.field_1351 + 0.5, pos.field_1350));
            // Push and pop enclose each figure, so one body's translation and rotation never reach
            // the next.
            stack.method_22903();
            // The position is made relative to the camera before the model is drawn.
            stack.method_22904(pos.field_1352 - cam.field_1352, pos.field_1351 - cam.field_1351,
                    pos.field_1350 - cam.field_1350);
            // The model turns about the axis given by field_40716, by 180 degrees minus the yaw.
            stack.method_22907(class_7833.field_40716.rotationDegrees(180.0F - yaw));
            // Drawn slightly translucent.
            GeoRenderer.render(dead, stack,
                    consumers.getBuffer(class_1921.method_23580(tex)),
                    light, class_4608.field_21444, 0xD0FFFFFF);
            stack.method_22909();
        }
    }
}
