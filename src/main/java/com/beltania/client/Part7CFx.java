/*
 * Turns the part 7 cue kinds 740 to 748 into client effects: handle() only records each cue in
 * static fields, stamped with ClientState.ticks, and plays any one-off sound or flash. tick() then
 * expires that state and spawns rain and downpour particles, and render() draws the wind and
 * rewind dials, prompts, the call box and the screen washes from the same fields. RainSound reads
 * RAINS every time its method_16896 runs, so rain entries drive both particles and volume.
 * register() hooks all three in, and resetOwn() runs on a kit change.
 */
package com.beltania.client;

import com.beltania.kits.part7.Part7CCues;
import com.beltania.net.Payloads;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5819;
import net.minecraft.class_9779;

import org.joml.Vector3f;

/**
 * Client effects for the part 7 cues.
 *
 *  740  x=wind, y=full wind (0 hides the dial)
 *  741  entity=target, x=rewind length, y=mode (1 = no readout),
 *         z=seconds shown in the readout
 *  742  x=slot, y=ttl ticks (0 clears), z=value for the prompt
 *  743  x=call index (0 clears), y=ttl ticks
 *  744  x=1 lucky / 0 not
 *  745  entity=cloud, x/y/z=position - rain on
 *  746  entity=cloud - rain off
 *  747  x/y/z - downpour
 *  748  x=scent balloon count
 */
@Environment(EnvType.CLIENT)
final class Part7CFx {

    /**
     * Built once and reused for every particle; DROP_BRIGHT is used for every fifth raindrop in
     * tick(), and CLOUD for the puffs above each rain point.
     */
    private static final class_2390 DROP = new class_2390(
            new Vector3f(0.62f, 0.82f, 1.0f), 0.55f);
    private static final class_2390 DROP_BRIGHT = new class_2390(
            new Vector3f(0.85f, 0.95f, 1.0f), 0.45f);
    private static final class_2390 CLOUD = new class_2390(
            new Vector3f(0.5f, 0.53f, 0.6f), 3f);

    // Downpour rainbow palette (RGB).
    private static final int[] RAINBOW = {
            0xFF4040, 0xFF9A30, 0xFFE040, 0x50E050, 0x40A0FF, 0x5050D0, 0xA050E0
    };

    // ===== Wind and rewind state =====
    private static int windTurns, windTarget;
    /**
     * -100 is the hidden marker: render() draws the wind dial only while this is 0 or more.
     */
    private static int windSeenAt = -100;
    /**
     * Starting far in the past keeps the rewind dial hidden: at now = 0, since = 100, which is
     * past rewindLength + 16 = 17.
     */
    private static int rewindAt = -100;
    /**
     * Never below 1, here or in handle(), because render() divides by it.
     */
    private static int rewindLength = 1;
    private static int rewindMode;
    private static double rewindSecs = 6;

    // ===== Prompt and call state =====
    /** slot -> {untilTick, value}. */
    private static final Map<Integer, int[]> PROMPTS = new HashMap<>();
    private static int callIndex;
    private static int callStart;
    /**
     * -1 means no call is running; render() needs callUntil >= now.
     */
    private static int callUntil = -1;
    /**
     * Like rewindAt, this starts far back so the result box stays hidden until a 744 cue arrives.
     */
    private static int resultAt = -100;
    private static boolean resultLucky;

    // ===== Rain state =====
    private record Rain(class_243 at, int seen) {}
    /**
     * Keyed by the cue's entity id; seen is the tick of the last 745 for that id, and tick() drops
     * the entry 30 ticks after that.
     */
    private static final Map<Integer, Rain> RAINS = new HashMap<>();
    /**
     * At most one looping sound serves every rain point; it is created on a 745 and ended once
     * RAINS is empty.
     */
    private static RainSound rainSound;
    private static int downpourAt = -100;
    private static class_243 downpour;
    private static int scentCount;
    /**
     * -1 hides the scent warning; a count cue sets this 200 ticks ahead.
     */
    private static int scentUntil = -1;

    private Part7CFx() {}

    /**
     * Clears only the wind dial, prompts, call and result; rain, rewind, downpour and scent state
     * stay as they are.
     */
    static void resetOwn() {
        windSeenAt = -100;
        PROMPTS.clear();
        callUntil = -1;
        resultAt = -100;
    }

    public static void register() {
        ClientState.onKitChange(Part7CFx::resetOwn);
        ClientTickEvents.END_CLIENT_TICK.register(Part7CFx::tick);
        HudRenderCallback.EVENT.register(Part7CFx::render);
    }

    /**
     * Returns true for kinds 740 to 748 and false for any other kind, leaving the cue untouched.
     */
    static boolean handle(Payloads.Cue cue) {
        class_310 mc = class_310.method_1551();
        int now = ClientState.ticks;
        switch (cue.kind()) {
            case 740 -> {
                // x is truncated and y is rounded, so x = 3.9 counts as 3 turns while y = 5.6
                // becomes a target of 6.
                windTurns = (int) cue.x();
                windTarget = (int) Math.round(cue.y());
                // A target of 0 or less hides the dial at once rather than waiting for tick() to
                // expire it.
                windSeenAt = windTarget <= 0 ? -100 : now;
            }
            case 741 -> {
                // A fractional or zero length such as 0.7 truncates to 0 and is raised to 1.
                rewindLength = Math.max(1, (int) cue.x());
                rewindMode = (int) Math.round(cue.y());
                rewindSecs = cue.z();
                rewindAt = now;
                // Starting a rewind hides the wind dial, so the two clocks do not share the same
                // spot.
                windSeenAt = -100;
                // Rewind the entity the cue is about; flash our
                // own screen.
                BtdFx.rewind(cue.entityId(), rewindLength,
                        rewindMode == 1 ? 1 : 0);
                // The sound and flash need field_1724; the flash uses 50 in mode 1 and 100
                // otherwise.
                if (mc.field_1724 != null) {
                    mc.field_1724.method_5783(class_3417.field_14793.comp_349(),
                            0.9f, 0.6f);
                    Cues.flash(5, 0xF4D49A,
                            rewindMode == 1 ? 50 : 100);
                }
            }
            case 742 -> {
                int slot = (int) cue.x();
                int ttl = (int) Math.round(cue.y());
                // A ttl of 0 or less clears the slot; a positive one replaces whatever the slot
                // held.
                if (ttl <= 0) {
                    PROMPTS.remove(slot);
                } else {
                    // With now = 1000, y = 40 and z = 3.6, the entry is {1040, 4} and stays until
                    // tick() sees now = 1041.
                    PROMPTS.put(slot, new int[]{
                            now + ttl, (int) Math.round(cue.z())});
                }
            }
            case 743 -> {
                callIndex = (int) cue.x();
                callStart = now;
                // Index 0 ends the call; otherwise y is rounded and clamped to at least 1, so y =
                // 0.3 still gives callUntil = now + 1.
                callUntil = callIndex == 0 ? -1
                        : now + Math.max(1, (int) Math.round(cue.y()));
                if (callIndex != 0 && mc.field_1724 != null) {
                    mc.field_1724.method_5783(
                            class_3417.field_14622.comp_349(), 0.6f, 1.8f);
                }
            }
            case 744 -> {
                // Any x above 0.5 counts as lucky; clearing the call lets render() fall through to
                // the 24-tick result box.
                resultLucky = cue.x() > 0.5;
                resultAt = now;
                callUntil = -1;
                callIndex = 0;
            }
            case 745 -> {
                // A repeat 745 for the same entity replaces its Rain, which moves it and refreshes
                // seen.
                RAINS.put(cue.entityId(), new Rain(
                        new class_243(cue.x(), cue.y(), cue.z()),
                        now));
                // A new sound is made only when there is none yet or the current one's method_4793
                // returns true.
                if (mc.field_1724 != null
                        && (rainSound == null
                        || rainSound.method_4793())) {
                    rainSound = new RainSound();
                    mc.method_1483().method_4873(rainSound);
                }
            }
            // The rain sound is not stopped here; tick() ends it once the map is empty.
            case 746 ->
                    RAINS.remove(cue.entityId());
            case 747 -> {
                downpour = new class_243(cue.x(), cue.y(), cue.z());
                // Particles last 8 ticks and the rainbow 14 ticks from this stamp.
                downpourAt = now;
                // Flash only when we're close to it.
                if (mc.field_1724 != null && mc.field_1724
                        .method_19538().method_1022(downpour) < 14) {
                    Cues.flash(4, 0xCFEAFF, 70);
                }
            }
            case 748 -> {
                scentCount = (int) Math.round(cue.x());
                // A count of 0 or less clears the warning; any positive count restarts the
                // 200-tick window.
                scentUntil = scentCount <= 0 ? -1 : now + 200;
                if (scentCount > 0 && mc.field_1724 != null) {
                    mc.field_1724.method_5783(
                            class_3417.field_15235, 0.5f, 1.6f);
                }
            }
            default -> { return false; }
        }
        return true;
    }

    /**
     * Uses only field_1352 and field_1350, ignoring the third component: points 3 and 4 apart on
     * those two axes are 5 apart.
     */
    private static double horizontal(class_243 a, class_243 b) {
        double dx = a.field_1352 - b.field_1352;
        double dz = a.field_1350 - b.field_1350;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // ===== world particles =====

    static void tick(class_310 mc) {
        int now = ClientState.ticks;
        // Without field_1687 or field_1724, all timed and rain state is dropped and the sound
        // ended, so nothing carries over.
        if (mc.field_1687 == null || mc.field_1724 == null) {
            RAINS.clear();
            PROMPTS.clear();
            callUntil = -1;
            scentUntil = -1;
            windSeenAt = -100;
            if (rainSound != null) {
                rainSound.end();
                rainSound = null;
            }
            return;
        }
        // Hard TTLs, so nothing lingers past its own beat.
        PROMPTS.values().removeIf(p -> p[0] < now);
        RAINS.values().removeIf(r -> now - r.seen > 30);
        // Dropping the reference after stopping the sound lets the next 745 build a fresh one.
        if (RAINS.isEmpty() && rainSound != null) {
            rainSound.end();
            mc.method_1483().method_4870(rainSound);
            rainSound = null;
        }
        // No world particles while the camera is in a time stop.
        if (ClientTime.cameraInStop()) return;
        class_243 cam = mc.field_1773.method_19418().method_19326();
        class_5819 r = mc.field_1687.field_9229;
        for (Rain rain : RAINS.values()) {
            // Rain points more than 48 from the camera on those two axes spawn nothing this tick.
            if (horizontal(cam, rain.at) > 48) continue;
            double spread = 5.5;
            for (int i = 0; i < 22; i++) {
                double a = r.method_43058() * Math.PI * 2;
                // Taking the square root of the random value spreads drops evenly over the 5.5
                // disc rather than bunching them at its centre.
                double d = Math.sqrt(r.method_43058()) * spread;
                // Drops sit between 0.2 and 6.0 above the rain point, below the cloud puffs at 6.6
                // to 7.2.
                class_243 at = rain.at.method_1031(
                        Math.cos(a) * d,
                        0.2 + r.method_43058() * 5.8,
                        Math.sin(a) * d);
                if (at.method_1025(cam) < 1.6 * 1.6) continue;
                mc.field_1687.method_8406(
                        i % 5 == 0 ? DROP_BRIGHT : DROP,
                        at.field_1352, at.field_1351, at.field_1350,
                        0, 0, 0);
            }
            for (int i = 0; i < 3; i++) {
                double a = r.method_43058() * Math.PI * 2;
                double d = Math.sqrt(r.method_43058()) * spread;
                mc.field_1687.method_8406(CLOUD,
                        rain.at.field_1352 + Math.cos(a) * d,
                        rain.at.field_1351 + 6.6 + r.method_43058()
                                * 0.6,
                        rain.at.field_1350 + Math.sin(a) * d,
                        0, 0, 0);
            }
            // One ground particle every other tick, 0.05 above the rain point.
            if (now % 2 == 0) {
                double a = r.method_43058() * Math.PI * 2;
                double d = Math.sqrt(r.method_43058()) * spread;
                mc.field_1687.method_8406(class_2398.field_11202,
                        rain.at.field_1352 + Math.cos(a) * d,
                        rain.at.field_1351 + 0.05,
                        rain.at.field_1350 + Math.sin(a) * d,
                        0, 0, 0);
            }
        }
        // 30 particles a tick for 8 ticks, in a 3.2 disc between 0.5 and 4.5 up, each given a y
        // velocity of -0.6.
        if (downpour != null && now - downpourAt < 8) {
            for (int i = 0; i < 30; i++) {
                double a = r.method_43058() * Math.PI * 2;
                double d = Math.sqrt(r.method_43058()) * 3.2;
                class_243 at = downpour.method_1031(
                        Math.cos(a) * d,
                        0.5 + r.method_43058() * 4,
                        Math.sin(a) * d);
                if (at.method_1025(cam) < 1.6 * 1.6) continue;
                mc.field_1687.method_8406(class_2398.field_18306,
                        at.field_1352, at.field_1351, at.field_1350,
                        0, -0.6, 0);
            }
        }
        // The dial needs fresh 740 cues: seen at 100, it still shows at 106 and is hidden at 107.
        if (windSeenAt >= 0 && now - windSeenAt > 6) windSeenAt = -100;
    }

    // ===== HUD layer =====

    static void render(class_332 g, class_9779 delta) {
        class_310 mc = class_310.method_1551();
        // Nothing is drawn without field_1724 or when field_1690.field_1842 is set.
        if (mc.field_1724 == null || mc.field_1690.field_1842) return;
        int w = g.method_51421();
        int h = g.method_51443();
        int now = ClientState.ticks;
        // The partial tick smooths the pulse and countdown bar between ticks.
        float pt = delta.method_60637(false);

        // Wind counting dial: a clock face at the right edge, the
        // hand sweeping to LET GO.
        if (windSeenAt >= 0 && windTarget > 0) {
            // The hand angle is frac * 4π, two full sweeps at full wind; 3 of 6 turns gives 2π, so
            // the hand points straight up again.
            float frac = Math.min(1f,
                    (float) windTurns / windTarget);
            watch(g, w - 46, h / 2 - 30, 22,
                    frac * Math.PI * 4, 0xE0F4D49A, frac >= 1f);
            Prompts.keepClear(w - 92, h / 2 - 58, w, h / 2 + 8);
            String label = frac >= 1f ? "WOUND - LET GO" : "WINDING";
            g.method_25300(mc.field_1772, label, w - 46, h / 2 - 2,
                    frac >= 1f ? 0xFFFFE08A : 0xFFE8D8B0);
        }
        // Rewind: the clock winds backwards, with a seconds
        // readout unless the mode is 1.
        int since = now - rewindAt;
        // Shown for rewindLength + 16 ticks: with length 20, p reaches 1 at tick 20, so the hand
        // has gone one turn backwards, and it holds there until tick 36.
        if (since >= 0 && since <= rewindLength + 16) {
            double p = Math.min(1.0, (double) since / rewindLength);
            watch(g, w - 46, h / 2 - 30, 22,
                    -p * Math.PI * 2, 0xE0F4D49A, false);
            Prompts.keepClear(w - 92, h / 2 - 58, w, h / 2 + 8);
            if (rewindMode != 1) {
                // 5.5 or more prints "6"; lower values are rounded with a floor of 1, so 2.4
                // prints "2" and 0.3 prints "1".
                String sec = rewindSecs >= 5.5 ? "6"
                        : String.format(Locale.ROOT, "%.0f",
                        Math.max(1.0, rewindSecs));
                g.method_25300(mc.field_1772,
                        sec + " SECONDS AGO", w - 46, h / 2 - 2,
                        0xFFFFE6B0);
            }
        }

        // Active prompt readouts, with their value filled into %d.
        for (int slot = 0; slot < Part7CCues.PROMPTS.length; slot++) {
            int[] p = PROMPTS.get(slot);
            if (p == null) continue;
            Prompts.add(Part7CCues.PROMPTS[slot]
                            .replace("%d",
                                    String.valueOf(p[1])),
                    0xFFF4E6C8, 50, 0x90101418);
        }
        // Scent warning.
        if (scentUntil >= now && scentCount > 0) {
            String msg = scentCount == 1
                    ? "A BALLOON HAS YOUR SCENT - HIT IT TO POP IT"
                    : scentCount + " BALLOONS HAVE YOUR SCENT - "
                    + "HIT THEM TO POP THEM";
            Prompts.add(msg, 0xFFFFC8A0, 80, 0x90301810);
        }

        // Call prompt with its key and a countdown bar.
        if (callIndex > 0 && callIndex < Part7CCues.CALLS.length
                && callUntil >= now) {
            String head = "HEY YA!";
            String line = Part7CCues.CALLS[callIndex];
            String keys = "(" + Part7CCues.CALL_KEYS[callIndex] + ")";
            // The box is as wide as the widest of the three lines plus 12 pixels of padding.
            int pw = Math.max(mc.field_1772.method_1727(line),
                    Math.max(mc.field_1772.method_1727(head),
                            mc.field_1772.method_1727(keys))) + 12;
            // Right side, clear of the side panel and the target
            // readout.
            int px = Math.max(w - pw - 10, Hud.panelRight() + 4);
            int py = Math.max(h / 2 - 50, Hud.targetBottom() + 4);
            Prompts.keepClear(px, py, px + pw, py + 46);
            // sin keeps pulse between 0.5 and 1.0, so the background alpha swings between 0x68 and
            // 0xD0.
            float pulse = 0.75f + 0.25f * (float) Math.sin(
                    (now + pt) * 0.6f);
            int bg = (int) (0xD0 * pulse) << 24 | 0x2a3a1c;
            g.method_25294(px, py, px + pw, py + 40, bg);
            // Top edge.
            g.method_25294(px, py, px + pw, py + 1, 0xFF8EE36B);
            // A small tab under the box's right end, drawn with the same background; the clear
            // area's height of 46 covers it.
            g.method_25294(px + pw - 14, py + 40, px + pw - 6,
                    py + 46, bg);
            g.method_25303(mc.field_1772, head, px + 6, py + 4,
                    0xFFFFF2B0);
            g.method_25303(mc.field_1772, line, px + 6, py + 15,
                    0xFFFFFFFF);
            g.method_25303(mc.field_1772, keys, px + 6, py + 26,
                    0xFFB8E0A0);
            // With callStart 1000, callUntil 1040, now 1010 and pt 0.5, rem = 29.5 / 40, so the
            // bar spans about 74% of pw; max(1, ...) avoids dividing by zero.
            float rem = Math.max(0f, (callUntil - now - pt)
                    / Math.max(1, callUntil - callStart));
            g.method_25294(px, py + 38,
                    px + (int) (pw * rem), py + 40, 0xFF8EE36B);
        } else if (now - resultAt < 24) {
            String msg = resultLucky
                    ? "LUCKY!! YOU'RE SO LUCKY!"
                    : "THAT'S OK! NEXT ONE'S LUCKY!";
            int pw = mc.field_1772.method_1727(msg) + 12;
            int px = Math.max(w - pw - 10, Hud.panelRight() + 4);
            int py = Math.max(h / 2 - 50, Hud.targetBottom() + 4);
            Prompts.keepClear(px, py, px + pw, py + 16);
            g.method_25294(px, py, px + pw, py + 16,
                    resultLucky ? 0xD02E5A1C : 0xA0303030);
            g.method_25303(mc.field_1772, msg, px + 6, py + 4,
                    resultLucky ? 0xFFB8FF8A : 0xFFE0E0E0);
        }

        // Rain in our face: a blue wash at the edges while we're
        // under it.
        for (Rain rain : RAINS.values()) {
            // The wash shows within 5.5 of any rain point on those two axes; the break draws it
            // once even under several clouds.
            if (horizontal(mc.field_1724.method_19538(), rain.at)
                    > 5.5) continue;
            int a = 40;
            int blue = a << 24 | 0x6fb8ff;
            // The top band fades from alpha 40 blue to the same colour at alpha zero over 18
            // pixels.
            g.method_25296(0, 0, w, 18, blue, 0x6FB8FF);
            g.method_25294(0, 0, 3, h, blue);
            g.method_25294(w - 3, 0, w, h, blue);
            break;
        }
        // Downpour rainbow bands at the top of the screen, fading
        // out.
        if (downpour != null && now - downpourAt < 14
                && mc.field_1724.method_19538()
                .method_1022(downpour) < 20) {
            // Halfway through, at 7 ticks, fade is 0.5 and each band's alpha is 0x28; the seven
            // 3-pixel bands cover y = 2 to 23.
            float fade = 1f - (now - downpourAt) / 14f;
            for (int i = 0; i < RAINBOW.length; i++) {
                int a = (int) (0x50 * fade);
                g.method_25294(0, 2 + i * 3, w, 5 + i * 3,
                        a << 24 | RAINBOW[i]);
            }
        }
    }

    /** A small pixel-clock: backdrop, hour marks, top knob and hand. */
    private static void watch(class_332 g, int cx, int cy, int r,
            double angle, int color, boolean full) {
        // The backdrop reaches 3 pixels past the radius on the top and left sides and 4 on the
        // bottom and right.
        g.method_25294(cx - r - 3, cy - r - 3, cx + r + 4,
                cy + r + 4, 0x70201810);
        for (int i = 0; i < 12; i++) {
            // Marks sit 30 degrees apart; every third one is 2 pixels wide, and s / 2 offsets it
            // so it stays centred.
            double a = Math.PI * i / 6;
            int tx = cx + (int) Math.round(Math.sin(a) * r);
            int ty = cy - (int) Math.round(Math.cos(a) * r);
            int s = i % 3 == 0 ? 2 : 1;
            g.method_25294(tx - s / 2, ty - s / 2,
                    tx - s / 2 + s, ty - s / 2 + s, color);
        }
        // The knob above the face turns gold once the wind is full.
        g.method_25294(cx - 2, cy - r - 6, cx + 3, cy - r - 2,
                full ? 0xFFFFE08A : color);
        // The hand is drawn pixel by pixel out to r - 3; angle 0 points up, and because y
        // subtracts cos, positive angles turn clockwise.
        for (int i = 0; i <= r - 3; i++) {
            int tx = cx + (int) Math.round(Math.sin(angle) * i);
            int ty = cy - (int) Math.round(Math.cos(angle) * i);
            g.method_25294(tx, ty, tx + 1, ty + 1, color);
        }
        g.method_25294(cx - 1, cy - 1, cx + 1, cy + 1, color);
    }

    /**
     * Starts at field_5442 = 0.01 and has that value eased toward a target on each method_16896
     * call.
     */
    @Environment(EnvType.CLIENT)
    private static final class RainSound
            extends class_1101 {
        RainSound() {
            super(class_3417.field_14946, class_3419.field_15252,
                    class_1113.method_43221());
            this.field_5446 = true;
            this.field_5451 = 0;
            this.field_5442 = 0.01f;
            this.field_5441 = 1.0f;
            this.field_18936 = true;
            this.field_5440 = class_1113.class_1114.field_5478;
            this.field_5449 = 0;
            this.field_5450 = 0;
            this.field_5439 = 0;
        }

        /**
         * Stops itself when there is no player or no rain; otherwise it recomputes a target from
         * the nearest cloud's edge.
         */
        @Override
        public void method_16896() {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || RAINS.isEmpty()) {
                method_24876(); // no player or no rain - stop
                return;
            }
            // Louder the closer we are to a rain cloud's edge;
            // loudest underneath one.
            double nearest = 99;
            // RAINS is not empty here, so nearest always ends up below its start of 99.
            for (Rain r : RAINS.values()) {
                nearest = Math.min(nearest, horizontal(
                        mc.field_1724.method_19538(), r.at) - 5.5);
            }
            // 0.55 under a cloud; 5 beyond its edge gives 0.4 - 0.15 = 0.25, and beyond about 13.3
            // the target is 0.
            float target = nearest <= 0 ? 0.55f
                    : (float) Math.max(0, 0.4 - nearest * 0.03);
            // Each call moves 20% of the remaining gap: from 0.01 toward 0.55 the first step
            // reaches 0.118.
            this.field_5442 += (target - this.field_5442) * 0.2f;
            // Fully faded and far away - stop it.
            if (this.field_5442 < 0.01f && nearest > 20) {
                method_24876();
            }
        }

        /**
         * Lets tick() stop the sound before it drops its own reference.
         */
        void end() {
            method_24876();
        }
    }
}
