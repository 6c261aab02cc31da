/*
 * Turns kit cues from the server into timed client effects. handle maps each cue kind to an expiry
 * tick (the current ClientState tick plus a duration) in shared static fields or in the TURNED
 * map. render reads those fields every HUD frame and draws each overlay until its tick passes,
 * fading it by the remaining ticks over its length. tick wipes all of this when there is no world
 * or player, and drops expired TURNED marks; renderWorld draws sand figures and raptors over
 * marked entities. register must run once to attach these to the client events.
 */
package com.beltania.client;

import com.beltania.client.geo.GeoModel;
import com.beltania.client.geo.GeoModels;
import com.beltania.client.geo.GeoRenderer;
import com.beltania.entity.SandFigureEntity;
import com.beltania.kits.part7.Part7BCues;
import com.beltania.net.Payloads;
import com.beltania.stand.Key;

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

/** Client side effects for the part 7 kit: HUD overlays for cues 720-729 and the world-rendered raptor and fossil figures. */
@Environment(EnvType.CLIENT)
final class Part7BFx {

    private Part7BFx() {}

    /**
     * Each *Until field is an expiry tick, with -1 meaning off. Each *Length field divides the
     * remaining ticks in render, so it is only ever given a value of at least 1 and the fade stays
     * finite.
     */
    private static int rippleUntil = -1, rippleLength = 1, beatAt = -1, beatIndex, beatClean, goldenUntil = -1, goldenStart = -1;
    private static int agedUntil = -1, agedLength = 1, turnedUntil = -1, turnedLength = 1, visionUntil = -1;
    private static int smotherUntil = -1, smotherLength = 1, splitUntil = -1, splitLength = 1, promptUntil = -1, promptIndex;
    private static boolean rippleGold, splitHard;

    /** Entity ids drawn as raptors, mapped to the tick their mark expires. */
    private static final java.util.Map<Integer, Integer> TURNED = new java.util.HashMap<>();

    /** Clears the own-kit cues on a kit change. */
    static void resetOwn() {
        // Only the golden, beat, prompt and vision cues are cleared here; ripple, aged, turned,
        // smother and split overlays keep running across a kit change.
        goldenUntil = -1;
        beatAt = -1;
        promptUntil = -1;
        visionUntil = -1;
    }

    public static void register() {
        ClientState.onKitChange(Part7BFx::resetOwn);
        ClientTickEvents.END_CLIENT_TICK.register(Part7BFx::tick);
        HudRenderCallback.EVENT.register(Part7BFx::render);
        WorldRenderEvents.AFTER_ENTITIES.register(ctx -> {
            // The world pass is skipped for any frame whose context has no matrix stack or no
            // buffer source.
            if (ctx.matrixStack() == null || ctx.consumers() == null) return;
            renderWorld(ctx.matrixStack(), ctx.consumers(), ctx.camera(), ctx.tickCounter().method_60637(false));
        });
    }

    /**
     * Returns false for any kind outside 720-729, so the caller can tell the cue was not consumed
     * here. tu is the cue's x rounded to whole ticks: x = 39.6 at tick 100 gives tu 40 and an
     * expiry of 140.
     */
    static boolean handle(Payloads.Cue c) {
        class_310 mc = class_310.method_1551();
        int now = ClientState.ticks;
        int tu = (int) Math.round(c.x());
        switch (c.kind()) {
            case 720 -> {
                // The length is clamped to at least 1; y above 0.5 acts as a flag for the gold
                // colour.
                rippleLength = Math.max(1, tu);
                rippleUntil = now + rippleLength;
                rippleGold = c.y() > 0.5;
            }
            case 721 -> {
                beatIndex = tu;
                // x gives the beat index, y the delay to the beat in ticks (at least 1), and z the
                // count of clean beats shown as gold pips.
                beatAt = now + Math.max(1, (int) Math.round(c.y()));
                beatClean = (int) Math.round(c.z());
            }
            case 722 -> {
                // A non-positive duration cancels the effect. The same rule holds for kinds 723,
                // 724, 726, 727 and 728.
                if (tu <= 0) {
                    goldenUntil = -1;
                    break;
                }
                goldenUntil = now + tu;
                goldenStart = now;
                // Starting the golden spin drops any pending metronome beat.
                beatAt = -1;
                Cues.flash(10, 0xFFD54A, 120);
                if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_26980, 1.0F, 0.8F);
            }
            case 723 -> {
                if (tu <= 0) {
                    agedUntil = -1;
                    break;
                }
                agedLength = tu;
                agedUntil = now + tu;
            }
            case 724 -> {
                if (tu <= 0) {
                    turnedUntil = -1;
                    break;
                }
                turnedLength = tu;
                turnedUntil = now + tu;
                Cues.flash(6, 0x5FD07A, 90);
            }
            case 725 -> {
                // A mark lasts two ticks past its duration before tick prunes it; a non-positive
                // duration removes the mark at once.
                if (tu <= 0) TURNED.remove(c.entityId());
                else TURNED.put(c.entityId(), now + tu + 2);
            }
            case 726 -> visionUntil = tu <= 0 ? -1 : now + tu;
            case 727 -> {
                if (tu <= 0) {
                    smotherUntil = -1;
                    break;
                }
                smotherLength = tu;
                smotherUntil = now + tu;
            }
            case 728 -> {
                if (tu <= 0) {
                    splitUntil = -1;
                    break;
                }
                splitLength = tu;
                splitUntil = now + tu;
                splitHard = c.y() > 0.5;
            }
            case 729 -> {
                // The index is clamped into the PROMPTS bounds, so -3 becomes 0 and a large value
                // becomes the last entry. The prompt stays for at least 10 ticks.
                promptIndex = Math.max(0, Math.min(Part7BCues.PROMPTS.length - 1, tu));
                promptUntil = now + Math.max(10, (int) Math.round(c.y()));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    static void tick(class_310 mc) {
        // With no world or player, every effect and mark is dropped, so nothing from the previous
        // session shows once a world is loaded again.
        if (mc.field_1687 == null || mc.field_1724 == null) {
            promptUntil = -1;
            splitUntil = -1;
            smotherUntil = -1;
            visionUntil = -1;
            turnedUntil = -1;
            agedUntil = -1;
            goldenUntil = -1;
            beatAt = -1;
            rippleUntil = -1;
            TURNED.clear();
            return;
        }
        int now = ClientState.ticks;
        // Entries expire strictly after their tick, so an entry whose expiry equals now survives
        // one more tick.
        TURNED.values().removeIf(u -> u < now);
    }

    // ---------------------------------------------------------------- overlays

    static void render(class_332 g, class_9779 delta) {
        class_310 mc = class_310.method_1551();
        // Nothing is drawn without a player or while field_1842 is set.
        if (mc.field_1724 == null || mc.field_1690.field_1842) return;
        int w = g.method_51421(), h = g.method_51443();
        float partial = delta.method_60637(false);
        int now = ClientState.ticks;
        // Fade runs from 1 at the start to 0 at expiry: agedLength 40 with 10 ticks left and
        // partial 0.5 gives 9.5 / 40 = 0.2375. Overlays drawn later in this list sit on top of
        // earlier ones.
        if (agedUntil >= now) aged(g, w, h, (agedUntil - now - partial) / agedLength);
        if (turnedUntil >= now) dinoVision(g, mc, w, h, (turnedUntil - now - partial) / turnedLength);
        if (visionUntil >= now) eyesFrame(g, w, h, now);
        if (smotherUntil >= now) smother(g, w, h, (smotherUntil - now - partial) / smotherLength, now);
        if (splitUntil >= now) split(g, w, h, (splitUntil - now - partial) / splitLength);
        if (rippleUntil >= now) ripple(g, w, h, (rippleUntil - now - partial) / rippleLength, now + partial);
        if (goldenUntil >= now) golden(g, mc, w, h, now, partial);
        // The metronome stays up from when it is set until four ticks past the beat.
        if (beatAt >= 0 && now <= beatAt + 4) beat(g, mc, w, h, now, partial);
        if (promptUntil >= now) prompt(g, mc, w, h, now);
    }

    private static void prompt(class_332 g, class_310 mc, int w, int h, int now) {
        // The alpha is capped at 176 and falls by 32 per tick over the last five or so ticks: with
        // 3 ticks left it is 96.
        int a = Math.min(176, (promptUntil - now) * 32);
        Prompts.add(Part7BCues.PROMPTS[promptIndex], 0xFFFFE6A0, 50, (a << 24) | 0x101010);
    }

    /** Wobbling rings spreading out from the screen centre. */
    private static void ripple(class_332 g, int w, int h, float fade, float t) {
        // Partial ticks can push the fraction slightly below 0, so it is clamped.
        fade = class_3532.method_15363(fade, 0, 1);
        int cx = w / 2, cy = h / 2;
        int rgb = rippleGold ? 0xFFD54A : 0xD8DEE6;
        for (int ring = 0; ring < 3; ring++) {
            // Radius cycles from 20 to 140, three pixels per tick, with the rings 40 apart. At t =
            // 10 the rings sit at 50, 90 and 130; at full fade the ring at 50 gets alpha 112 ×
            // 0.75 = 84.
            float r = (t * 3f + ring * 40) % 120f + 20f;
            int a = (int) (112 * fade * (1f - (r - 20f) / 120f));
            // Near-invisible rings are skipped, which hides each ring as it nears the outer
            // radius.
            if (a <= 4) continue;
            int n = 48;
            for (int i = 0; i < n; i++) {
                double ang = i * Math.PI * 2 / n;
                double wob = Math.sin(ang * 6 + t * 0.8) * 3;
                // X is stretched by 1.4, so the rings are ellipses wider than they are tall.
                int px = cx + (int) (Math.cos(ang) * (r + wob) * 1.4);
                int py = cy + (int) (Math.sin(ang) * (r + wob));
                g.method_25294(px, py, px + 2, py + 2, (a << 24) | rgb);
            }
        }
    }

    /** The metronome: a ring shrinking onto a fixed target, with the clean beats counted below it. */
    private static void beat(class_332 g, class_310 mc, int w, int h, int now, float partial) {
        // The metronome sits 70 px right of centre and is pushed down to at least 16 px below
        // Hud.targetBottom(). The keepClear box reserves its area from other prompts.
        int cx = w / 2 + 70, cy = Math.max(h / 2 - 10, Hud.targetBottom() + 16);
        Prompts.keepClear(cx - 16, cy - 14, cx + 16, cy + 22);
        float left = beatAt - now - partial;
        // The hit window spans 3.5 ticks either side of beatAt, and it turns the target ring and
        // the letter gold.
        boolean open = Math.abs(left) <= 3.5f;
        int target = 12;
        // The target ring, then the shrinking ring closing in on it.
        circle(g, cx, cy, target, open ? 0xFFFFD54A : 0xC0F2E3BC, 2);
        if (left > -4) {
            // The outer ring sits 4 px out per tick remaining, so 5 ticks left gives radius 32.
            // After the beat it rests on the target ring, then disappears 4 ticks past.
            float r = target + Math.max(0, left) * 4f;
            circle(g, cx, cy, r, 0xA0FFFFFF, 1);
        }
        String s = open ? "G!" : "G";
        g.method_25300(mc.field_1772, s, cx, cy - 4, open ? 0xFFFFD54A : 0xFFF2E3BC);
        for (int i = 0; i < 4; i++) {
            int dx = cx - 15 + i * 10;
            // Four pips: the first beatClean are gold, the pip at beatIndex - 1 is white, and the
            // rest are grey. For beatClean 2 and beatIndex 3, pips 0 and 1 are gold, 2 is white
            // and 3 is grey.
            int col = i < beatClean ? 0xFFFFD54A : i == beatIndex - 1 ? 0xFFFFFFFF : 0x80808080;
            g.method_25294(dx - 2, cy + target + 6, dx + 2, cy + target + 10, col);
        }
    }

    private static void circle(class_332 g, int cx, int cy, float r, int color, int size) {
        // The dot count grows with the radius, with a floor of 16: radius 12 gives 26 dots and
        // radius 32 gives 70.
        int n = Math.max(16, (int) (r * 2.2));
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            int px = cx + (int) Math.round(Math.cos(a) * r);
            int py = cy + (int) Math.round(Math.sin(a) * r);
            g.method_25294(px, py, px + size, py + size, color);
        }
    }

    /** The golden spin: a spiral, a countdown and the ability prompts, with a short edge flash at the start. */
    private static void golden(class_332 g, class_310 mc, int w, int h, int now, float partial) {
        // Remaining ticks divided by 20, shown with one decimal and never negative.
        float left = Math.max(0, (goldenUntil - now - partial) / 20f);
        // The spiral: rectangle outlines stepping inward, each one a quarter turn along.
        int x = w - 70, y = h / 2 - 30;
        Prompts.keepClear(x - 4, y, x + 50, y + 44);
        float sw = 48, sh = 30, ox = x, oy = y;
        int a = 192;
        for (int i = 0; i < 5; i++) {
            int col = (a << 24) | 0xFFD54A;
            g.method_25294((int) ox, (int) oy, (int) (ox + sw), (int) oy + 1, col);
            g.method_25294((int) ox, (int) (oy + sh) - 1, (int) (ox + sw), (int) (oy + sh), col);
            g.method_25294((int) ox, (int) oy, (int) ox + 1, (int) (oy + sh), col);
            g.method_25294((int) (ox + sw) - 1, (int) oy, (int) (ox + sw), (int) (oy + sh), col);
            // Each step cuts the shorter side off one edge in turn. From 48×30: x moves by 30 to
            // width 18, then y moves by 18 to height 12, then the width drops to 6, then the
            // height drops to 6. Alpha goes 192, 168, 144, 120, 96.
            float s = Math.min(sw, sh);
            switch (i % 4) {
                case 0 -> { ox += s; sw -= s; }
                case 1 -> { oy += s; sh -= s; }
                case 2 -> sw -= s;
                default -> sh -= s;
            }
            a = Math.max(80, a - 24);
        }
        g.method_25303(mc.field_1772, String.format(java.util.Locale.ROOT, "GOLDEN SPIN %.1f", left), x - 4, y + 34, 0xFFFFD54A);
        int f = ClientState.own.hudFlags();
        Prompts.add("[" + Keybinds.label(Key.ULTIMATE) + "] BALL BREAKER - AGES THEM", 0xFFFFD54A, 52);
        // Bit value 8 of the own kit's HUD flags gates the second ability prompt.
        if ((f & 8) != 0) {
            Prompts.add("[" + Keybinds.label(Key.SPECIAL_2) + "] GOLDEN BALL - IT CHASES THEM", 0xFFFFE6A0, 51);
        }
        // The edge flash lasts the first six ticks of the spin, with alpha falling from 144 to 24.
        if (now - goldenStart < 6) {
            int fa = (6 - (now - goldenStart)) * 24;
            g.method_25294(0, 0, w, 3, (fa << 24) | 0xFFD54A);
            g.method_25294(0, h - 3, w, h, (fa << 24) | 0xFFD54A);
        }
    }

    /** Aged: warm brown bands closing in from the edges over a sepia tint. */
    private static void aged(class_332 g, int w, int h, float fade) {
        fade = class_3532.method_15363(fade, 0, 1);
        int depth = 30;
        for (int i = 0; i < depth; i += 3) {
            // Bands are 3 px deep out to 30 px, with alpha 112 at the edge falling linearly
            // inward: at 15 px and full strength it is 56. Doubling fade keeps full strength until
            // half the time remains.
            int a = (int) ((112 - i * 112 / depth) * Math.min(1f, fade * 2));
            if (a <= 0) continue;
            int c = (a << 24) | 0x8A6A3E;
            g.method_25294(0, i, w, i + 3, c);
            g.method_25294(0, h - i - 3, w, h - i, c);
            g.method_25294(i, 0, i + 3, h, c);
            g.method_25294(w - i - 3, 0, w - i, h, c);
        }
        // A whole-screen sepia tint follows the same half-time fade.
        g.method_25294(0, 0, w, h, ((int) (34 * Math.min(1f, fade * 2)) << 24) | 0x704A20);
    }

    /** Turned: a green vignette, dashed marks and the DINOSAUR legend. */
    private static void dinoVision(class_332 g, class_310 mc, int w, int h, float fade) {
        fade = class_3532.method_15363(fade, 0, 1);
        // Full strength holds until the last third of the duration, then fades out.
        float k = Math.min(1f, fade * 3f);
        for (int i = 0; i < 24; i += 3) {
            // Edge alpha is 128, dropping 12 per 3 px band to 44 at the innermost band.
            int a = (int) ((128 - i * 4) * k);
            if (a <= 0) continue;
            int c = (a << 24) | 0x2E7A3C;
            g.method_25294(0, i, w, i + 3, c);
            g.method_25294(0, h - i - 3, w, h - i, c);
            g.method_25294(i, 0, i + 3, h, c);
            g.method_25294(w - i - 3, 0, w - i, h, c);
        }
        // Dashed marks along the top and bottom.
        for (int x = 0; x < w; x += 12) {
            int c = (int) (144 * k) << 24 | 0x4FA85E;
            g.method_25294(x, 24, x + 6, 27, c);
            g.method_25294(x + 6, h - 27, x + 12, h - 24, c);
        }
        // The legend's alpha follows the same strength k.
        Prompts.add("DINOSAUR - YOU SEE WHAT MOVES", (int) (255 * k) << 24 | 0x9CF0A8, 25);
    }

    /** A thin pulsing gold frame around the screen. */
    private static void eyesFrame(class_332 g, int w, int h, int now) {
        // Alpha swings between 48 and 112 with the tick count, a period of about 21 ticks.
        int a = 80 + (int) (32 * Math.sin(now * 0.3));
        int c = (a << 24) | 0xE8D04A;
        g.method_25294(0, 0, w, 2, c);
        g.method_25294(0, h - 2, w, h, c);
        g.method_25294(0, 0, 2, h, c);
        g.method_25294(w - 2, 0, w, h, c);
    }

    /** Smother: pale blobs crowding in from every side, thinning as it wears off. */
    private static void smother(class_332 g, int w, int h, float fade, int now) {
        fade = class_3532.method_15363(fade, 0, 1);
        // Scale runs from 1 at the start to 0.55 at expiry, so the blobs shrink and dim without
        // ever vanishing.
        float k = 0.55f + 0.45f * fade;
        int blobs = 22;
        for (int i = 0; i < blobs; i++) {
            // Centres lie on an ellipse whose radius is 0.62 of the larger screen side, squeezed
            // by 0.8 across and 0.55 down. On a 480 px wide screen a blob at angle 0 sits near x =
            // 478, so the blobs crowd the edges. Radii vary from 60 to 109 before scaling.
            double a = i * Math.PI * 2 / blobs + (i % 3) * 0.2;
            double edge = Math.max(w, h) * 0.62;
            int r = (int) ((60 + (i * 37) % 50) * k);
            int bx = w / 2 + (int) (Math.cos(a) * edge * 0.8);
            int by = h / 2 + (int) (Math.sin(a) * edge * 0.55);
            blob(g, bx, by, r, (int) (208 * k) << 24 | ((i & 1) == 0 ? 0xE8C39E : 0xD9AE86));
        }
        g.method_25294(0, 0, w, h, (int) (48 * k) << 24 | 0xE8C39E);
    }

    private static void blob(class_332 g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy += 3) {
            // The half-width of each 3 px strip comes from the circle equation at that row's
            // offset.
            int half = (int) Math.sqrt(Math.max(0, r * r - dy * dy));
            g.method_25294(cx - half, cy + dy, cx + half, cy + dy + 3, color);
        }
    }

    /** The split: a diagonal rope band across the view over a faint dark tint.
     * A hard one draws the rope more opaque. */
    private static void split(class_332 g, int w, int h, float fade) {
        fade = class_3532.method_15363(fade, 0, 1);
        // A hard split uses alpha 208 and a normal one 144, both at full strength until the last
        // third.
        int a = (int) ((splitHard ? 208 : 144) * Math.min(1f, fade * 3));
        int rope = (a << 24) | 0xC8A46A, dark = (a << 24) | 0x5A3A22;
        for (int x = 0; x < w; x += 2) {
            // The rope is a line y = 0.35h + 0.3x, with a dark notch on every fourth 2 px column,
            // that is every 8 px.
            int y = (int) (h * 0.35 + x * 0.30);
            g.method_25294(x, y, x + 2, y + 3, rope);
            if ((x / 2) % 4 == 0) g.method_25294(x, y + 1, x + 2, y + 2, dark);
        }
        // The tint scales with plain fade, so it thins from the start, unlike the rope.
        g.method_25294(0, 0, w, h, (int) (24 * fade) << 24 | 0x5A3A22);
    }

    // ---------------------------------------------------------------- world

    static void renderWorld(class_4587 pose, class_4597 buffers, class_4184 camera, float partial) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        class_243 cam = camera.method_19326();
        // Models are looked up each frame; a null result skips that figure kind.
        GeoModel raptor = GeoModels.INSTANCE.projectileModel("sm_raptor");
        GeoModel fossil = GeoModels.INSTANCE.projectileModel("sm_fossil");
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (!(e instanceof SandFigureEntity f)) continue;
            int kind = f.kind();
            // Kind 730 draws an animated raptor and 731 a still fossil.
            if (kind == 730 && raptor != null) draw(raptor, "sm_raptor", f, pose, buffers, cam, partial, 1f, true);
            else if (kind == 731 && fossil != null) draw(fossil, "sm_fossil", f, pose, buffers, cam, partial, 1f, false);
        }
        if (raptor != null && !TURNED.isEmpty()) {
            // Marks are not removed here; pruning happens in tick.
            var it = TURNED.entrySet().iterator();
            while (it.hasNext()) {
                var en = it.next();
                class_1297 e = mc.field_1687.method_8469(en.getKey());
                // Entities not loaded on the client are skipped. The local player is also skipped
                // when the option check on field_1690 holds. Marked entities draw at 1.25 scale.
                if (e == null || e == mc.field_1724 && mc.field_1690.method_31044().method_31034()) continue;
                draw(raptor, "sm_raptor", e, pose, buffers, cam, partial, 1.25f, true);
            }
        }
    }

    private static void draw(GeoModel model, String visual, class_1297 e, class_4587 pose, class_4597 buffers, class_243 cam,
                             float partial, float scale, boolean animate) {
        class_243 at = e.method_30950(partial);
        // Anything farther than 64 blocks (squared distance 4096) from the camera is skipped.
        if (at.method_1025(cam) > 64 * 64) return;
        // The model is shared between draws, so the bone rotations left from the previous entity
        // must be cleared first.
        model.resetPose();
        // Living entities turn with their interpolated body yaw.
        float yaw = e instanceof class_1309 le ? class_3532.method_17821(partial, le.field_6220, le.field_6283) : e.method_36454();
        if (animate) {
            // Horizontal distance moved since the last tick, taken from the previous-position
            // fields. The swing reaches full size at 0.25 blocks per tick, and the two legs move
            // opposite each other.
            double moved = Math.sqrt((e.method_23317() - e.field_6014) * (e.method_23317() - e.field_6014)
                    + (e.method_23321() - e.field_5969) * (e.method_23321() - e.field_5969));
            float age = e.field_6012 + partial;
            float swing = (float) Math.min(1.0, moved * 4.0) * class_3532.method_15374(age * 0.9f) * 0.8f;
            GeoModel.Bone l = model.bone("left_leg"), r = model.bone("right_leg"), tail = model.bone("tail"), jaw = model.bone("jaw");
            if (l != null) l.rotX = swing;
            if (r != null) r.rotX = -swing;
            if (tail != null) tail.rotY = class_3532.method_15374(age * 0.25f) * 0.25f;
            // Negative sine is clamped to 0, so the jaw only opens and then rests closed.
            if (jaw != null) jaw.rotX = Math.max(0, class_3532.method_15374(age * 0.35f)) * 0.3f;
        }
        class_2960 tex = GeoModels.INSTANCE.projectileTexture(visual);
        // Light is sampled half a block above the entity's position.
        int light = class_761.method_23794(e.method_37908(), class_2338.method_49637(at.field_1352, at.field_1351 + 0.5, at.field_1350));
        pose.method_22903();
        // Translation is relative to the camera, then a yaw turn about the model's axis, then
        // scaling. The push and pop around this keep the shared pose stack balanced for later
        // rendering.
        pose.method_22904(at.field_1352 - cam.field_1352, at.field_1351 - cam.field_1351, at.field_1350 - cam.field_1350);
        pose.method_22907(class_7833.field_40716.rotationDegrees(180f - yaw));
        if (scale != 1f) pose.method_22905(scale, scale, scale);
        GeoRenderer.render(model, pose, buffers.getBuffer(class_1921.method_23578(tex)), light, class_4608.field_21444, -1);
        pose.method_22909();
    }
}
