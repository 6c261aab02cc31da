/*
 * Keeps client-side timers for the Part 8 C stand effects and turns them into screen overlays,
 * prompt lines and in-world models. Server cues arrive through handle, which rounds each cue's x
 * and y into a tick length and an argument and stores absolute end ticks measured against
 * ClientState.ticks. tick drops expired stolen-move entries and old spikes, and wipes every timer
 * when there is no world or player. The HUD callback compares the end ticks with the current tick
 * to draw fades and queue prompts, and the world callback draws the doubles and spikes. All state
 * is static, so register must run once to hook up the three callbacks and the kit-change reset.
 */
package com.beltania.client;

import com.beltania.client.geo.GeoModel;
import com.beltania.client.geo.GeoModels;
import com.beltania.client.geo.GeoRenderer;
import com.beltania.entity.SandFigureEntity;
import com.beltania.kits.part8.Part8CCues;
import com.beltania.net.Payloads;
import com.beltania.stand.Key;
import com.beltania.stand.Kits;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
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
 * Client-side effects for the Part 8 C stands: the confusion and boiling-blood overlays, the
 * victim and owner prompts, and the in-world paper doubles and spikes.
 */
@Environment(EnvType.CLIENT)
final class Part8CFx {
    private Part8CFx() {
    }

    /**
     * Absolute tick until which the shared prompt at promptIndex shows, with -1 meaning off. Every
     * *Until field here works the same way and is tested with >= now, so an effect stays visible
     * through its last tick.
     */
    private static int promptUntil = -1;
    private static int promptIndex;

    private static int confusedUntil = -1;
    /**
     * Full length of the current confusion, kept at least 1 so the fade division in render can't
     * divide by zero.
     */
    private static int confusedLength = 1;
    /**
     * Entity id of whoever caused the confusion. Only a clear cue from this same id ends it early,
     * and only this id's doubles are drawn as the player.
     */
    private static int confuser = -1;

    private static int ruleUntil = -1;
    /**
     * Index into Slot.VALUES. It may be out of range, in which case ownMove and keyOf fall back to
     * generic text.
     */
    private static int ruleSlot = -1;

    /**
     * Maps a stolen slot index to the tick its entry expires. Because it is keyed by slot, a
     * repeat cue for the same slot only extends the time.
     */
    private static final java.util.Map<Integer, Integer> STOLEN = new java.util.HashMap<>();

    private static int mateUntil = -1;
    /**
     * A value of 1 selects the break-sight checkmate line; any other value selects the shadow
     * line.
     */
    private static int mateKind;

    private static int hotUntil = -1;

    private static int boilUntil = -1;
    private static int boilLength = 1;

    // A spike drawn from an entity toward a fixed tip, started at tick start.
    @Environment(EnvType.CLIENT)
    private record Spike(int entityId, net.minecraft.class_243 tip, int start) {
    }

    /**
     * Active spikes. handle caps the list at 64 and tick removes each spike once it is older than
     * SPIKE_TICKS.
     */
    private static final java.util.List<Spike> SPIKES = new java.util.ArrayList<>();
    /**
     * spikes grows a spike over 2 ticks, holds it until tick 4 and shrinks it to nothing at tick
     * 7. tick removes it only once its age passes 7, so it is never cut off mid-shrink.
     */
    private static final int SPIKE_TICKS = 7;

    /** Clears the own-stand prompt when the kit changes. */
    static void resetOwn() {
        promptUntil = -1;
    }

    public static void register() {
        // Clears the own-stand prompt whenever the kit changes, so a line meant for the old stand
        // doesn't linger.
        ClientState.onKitChange(Part8CFx::resetOwn);
        ClientTickEvents.END_CLIENT_TICK.register(Part8CFx::tick);
        HudRenderCallback.EVENT.register(Part8CFx::render);
        WorldRenderEvents.AFTER_ENTITIES.register(ctx -> {
            // Skips the world pass when the render context provides no matrix stack or buffers to
            // draw into.
            if (ctx.matrixStack() != null && ctx.consumers() != null) {
                renderWorld(ctx.matrixStack(), ctx.consumers(), ctx.camera(),
                        ctx.tickCounter().method_60637(false));
            }
        });
    }

    // === Cues ===

    static boolean handle(Payloads.Cue cue) {
        var mc = class_310.method_1551();
        int now = ClientState.ticks;
        // Cues carry doubles, so rounding x and y gives a tick count and an integer argument. Kind
        // 887 is the exception and reads x, y and z as a position instead.
        int ticks = (int) Math.round(cue.x());
        int arg = (int) Math.round(cue.y());
        switch (cue.kind()) {
            case 880 -> {
                // Kind 880 uses ticks as the prompt index, clamped into PROMPTS so it can't go out
                // of bounds, and uses arg as the duration, at least 10 ticks. For example, ticks
                // 99 with 3 prompts picks index 2.
                promptIndex = class_3532.method_15340(ticks, 0, Part8CCues.PROMPTS.length - 1);
                promptUntil = now + Math.max(10, arg);
            }
            case 881 -> {
                // A zero or negative length is a clear request. It is honoured only when it comes
                // from the current confuser, so a clear from someone else can't end this
                // confusion.
                if (ticks <= 0) {
                    if (cue.entityId() == confuser) {
                        confusedUntil = -1;
                    }
                    return true;
                }
                // Read before the end tick is overwritten, so the flash and sound play only when
                // confusion starts and not when an active one is refreshed.
                boolean fresh = confusedUntil < now;
                confuser = cue.entityId();
                confusedUntil = now + ticks;
                // A refresh resets the full length as well, so the overlay fade restarts from full
                // strength.
                confusedLength = Math.max(1, ticks);
                if (fresh) {
                    Cues.flash(6, 0xf4f0e4, 80);
                    if (mc.field_1724 != null) {
                        mc.field_1724.method_5783(class_3417.field_17481, 1.0f, 0.6f);
                    }
                }
            }
            case 882 -> {
                // Only one rule is tracked at a time. A new cue replaces both the slot and the
                // timer of the previous rule.
                ruleUntil = ticks <= 0 ? -1 : now + ticks;
                ruleSlot = arg;
            }
            case 883 -> {
                if (ticks <= 0) {
                    // Here arg is the slot index used as the map key.
                    STOLEN.remove(arg);
                } else {
                    STOLEN.put(arg, now + ticks);
                    // A steal clears the rule prompt at once and flashes the screen.
                    ruleUntil = -1;
                    Cues.flash(5, 0x8FD8FF, 70);
                }
            }
            case 884 -> {
                // No clear path exists for checkmate. A length of zero or less still shows it for
                // one tick.
                mateUntil = now + Math.max(1, ticks);
                mateKind = arg;
            }
            case 885 -> hotUntil = ticks <= 0 ? -1 : now + ticks;
            case 886 -> {
                if (ticks <= 0) {
                    boilUntil = -1;
                } else {
                    boilUntil = now + ticks;
                    boilLength = Math.max(1, ticks);
                }
            }
            case 887 -> {
                // New spikes are dropped once 64 are live, which bounds the per-frame drawing
                // work.
                if (SPIKES.size() < 64) {
                    SPIKES.add(new Spike(cue.entityId(),
                            new net.minecraft.class_243(cue.x(), cue.y(), cue.z()), now));
                }
            }
            default -> {
                // Returning false reports the cue as not handled here.
                return false;
            }
        }
        return true;
    }

    static void tick(class_310 mc) {
        if (mc.field_1687 == null || mc.field_1724 == null) {
            // With no world or player, every timer, stolen entry and spike is reset, so nothing
            // carries over into the next world.
            confusedUntil = boilUntil = hotUntil = mateUntil = ruleUntil = promptUntil = -1;
            STOLEN.clear();
            SPIKES.clear();
            return;
        }
        int now = ClientState.ticks;
        // Removing through values() drops whole map entries. An entry survives while its end tick
        // is at least now, which matches the >= tests elsewhere.
        STOLEN.values().removeIf(t -> t < now);
        SPIKES.removeIf(s -> now - s.start > SPIKE_TICKS);
    }

    // === Screen effects ===

    static void render(class_332 graphics, class_9779 delta) {
        var mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1690.field_1842) {
            return;
        }
        int w = graphics.method_51421();
        int h = graphics.method_51443();
        int now = ClientState.ticks;
        float partial = delta.method_60637(false);
        // The fade is (end - now - partial) / length, running from about 1 down to 0. For example,
        // 100 ticks left of a 200-tick confusion at partial 0.5 gives 0.4975.
        if (confusedUntil >= now) {
            confused(graphics, w, h, (confusedUntil - now - partial) / confusedLength, now);
        }
        if (boilUntil >= now) {
            boiling(graphics, w, h, (boilUntil - now - partial) / boilLength, now);
        }
        victimPrompts(now);
        ownPrompts();
        if (promptUntil >= now) {
            // The backdrop alpha is 32 per remaining tick, capped at 176. It therefore holds until
            // 5 ticks remain and reaches 0 on the last tick. It is then shifted into the top byte
            // over the dark colour 0x101010.
            int a = Math.min(176, (promptUntil - now) * 32);
            Prompts.add(Part8CCues.PROMPTS[promptIndex], 0xffffe6a0, 70, a << 24 | 0x101010);
        }
    }

    private static String key(Key k) {
        return "[" + Keybinds.label(k) + "]";
    }

    /** Upper-cased name of the own stand's move in the given slot, or null. */
    private static String ownMove(int slot) {
        // Returns null when the kit is unknown, the slot is out of range, or the kit has no move
        // in that slot.
        StandKit kit = Kits.get(ClientState.own.standId());
        if (kit == null || slot < 0 || slot >= Slot.VALUES.length) {
            return null;
        }
        com.beltania.stand.Move m = kit.move(Slot.VALUES[slot]);
        return m == null ? null : m.name.toUpperCase(java.util.Locale.ROOT);
    }

    private static String keyOf(int slot) {
        if (slot < 0 || slot >= Slot.VALUES.length) {
            return "";
        }
        Slot s = Slot.VALUES[slot];
        // The defensive slot shows fixed tap text instead of a key label. The trailing space lets
        // a move name follow, and an out-of-range slot gives an empty string.
        return s == Slot.DEFENSIVE ? "[C tap] " : key(s.key) + " ";
    }

    private static String secs(int ticks) {
        // Rounds up to whole seconds at 20 ticks each and never goes below zero. For example, 21
        // ticks shows 2s, 20 shows 1s, and 0 or -5 shows 0s.
        return Math.max(0, (ticks + 19) / 20) + "s";
    }

    /** Prompts for effects applied to the local player. */
    private static void victimPrompts(int now) {
        if (mateUntil >= now) {
            String line = mateKind == 1
                    ? "CHECKMATE IN " + secs(mateUntil - now) + " - BREAK SIGHT OR GET 9 BLOCKS AWAY"
                    : "CHECKMATE IN " + secs(mateUntil - now) + " - STEP ON THEIR SHADOW TO SAVE YOUR PIECES";
            // Blinks between two colours every 3 ticks.
            Prompts.add(line, (now / 3) % 2 == 0 ? 0xffff6a6a : 0xffffd0d0, 85);
        }
        // Adds one prompt per stolen slot, with a generic line when that slot no longer maps to a
        // move.
        for (var st : STOLEN.entrySet()) {
            String name = ownMove(st.getKey());
            Prompts.add((name == null ? "A MEMORY WAS STOLEN" : "FORGOT " + name)
                    + " - STEP ON THEIR SHADOW TO TAKE IT BACK", 0xffc9b2ff, 80);
        }
        if (ruleUntil >= now) {
            String name = ownMove(ruleSlot);
            Prompts.add("RULE: DON'T USE " + keyOf(ruleSlot) + (name == null ? "THAT MOVE" : name)
                    + " (" + secs(ruleUntil - now) + ") - OR LOSE IT", 0xffc9b2ff, 82);
        }
        if (confusedUntil >= now) {
            Prompts.add("CONFUSED " + secs(confusedUntil - now)
                    + " - THE PAPER DOUBLES LOOK LIKE THEM: HITTING ONE CUTS YOU", 0xfff4f0e4, 78);
        }
        // The else-if hides the hot-spot line while blood is boiling, so only one of the two
        // shows.
        if (boilUntil >= now) {
            Prompts.add("BLOOD BOILING " + secs(boilUntil - now) + " - GET OUT OF THEIR REACH",
                    0xffff7a5a, 77);
        } else if (hotUntil >= now) {
            Prompts.add("HOT SPOT ON YOU " + secs(hotUntil - now) + " - DON'T LET THEM TOUCH YOU AGAIN",
                    0xffffb060, 54);
        }
    }

    /** Prompts for the local player's own stand state. */
    private static void ownPrompts() {
        // Nothing is shown without a stand, or when own.has(1) is false.
        if (!ClientState.hasStand() || !ClientState.own.has(1)) {
            return;
        }
        var st = ClientState.own;
        // The meaning of each bit in hudFlags depends on the stand id in the switch below.
        int flags = st.hudFlags();
        switch (st.standId()) {
            case "speed_king" -> {
                if ((flags & 1) != 0) {
                    // The palm is ready once the heavy cooldown has run out. The boil also needs
                    // at least 20 resource, and the 0.01 tolerance lets a float such as 19.995
                    // count.
                    boolean palm = ClientState.cooldownLeft[Slot.HEAVY.ordinal()] <= 0;
                    boolean boil = ClientState.cooldownLeft[Slot.SPECIAL_1.ordinal()] <= 0
                            && st.resource() + 0.01f >= 20f;
                    // With both ready, the two parts are joined by three spaces. With one ready,
                    // only that part shows. With none, the prompt is just "HOT SPOT ON THEM".
                    String line = (palm ? key(Key.HEAVY) + " PALM SETS THEIR HOT SPOT OFF" : "")
                            + ((palm && boil) ? "   " : "")
                            + (boil ? key(Key.SPECIAL_1) + " BOIL THEIR BLOOD (20)" : "");
                    Prompts.add(line.isEmpty() ? "HOT SPOT ON THEM" : "HOT SPOT ON THEM - " + line,
                            0xffffb060, 50);
                }
            }
            case "paper_moon_king" -> {
                if ((flags & 1) != 0) {
                    Prompts.add(key(Key.SPECIAL_1) + " SWAP PLACES WITH A DOUBLE (IT'S SPENT)",
                            0xfff4f0e4, 40);
                }
                if ((flags & 2) != 0) {
                    Prompts.add("THEY'RE CONFUSED - YOUR DOUBLES TAKE THEIR BLOWS", 0xfff4f0e4, 22);
                }
            }
            case "california_king_bed" -> {
                if ((flags & 1) != 0) {
                    Prompts.add("RULE SET - IF THEY USE THAT MOVE, IT'S YOURS", 0xffc9b2ff, 21);
                }
                if ((flags & 8) != 0 && ClientState.cooldownLeft[Slot.SPECIAL_2.ordinal()] <= 0) {
                    Prompts.add(key(Key.SPECIAL_2) + " READ THE PIECE - THEY FEEL THE FIRST TOUCH",
                            0xffc9b2ff, 51);
                }
                if ((flags & 2) != 0) {
                    // Checkmate is offered only when the ultimate is off cooldown and at least 60
                    // resource is held, using the same float tolerance.
                    boolean mate = ClientState.cooldownLeft[Slot.ULTIMATE.ordinal()] <= 0
                            && st.resource() + 0.01f >= 60f;
                    Prompts.add((mate ? key(Key.ULTIMATE) + " CHECKMATE CRUSHES THEIR PIECES - " : "")
                            + "KEEP THEM OFF YOUR SHADOW", 0xffc9b2ff, 50);
                }
            }
            case "walking_heart" -> {
                if ((flags & 1) != 0) {
                    // Bit 2 picks the on-wall text over the heels-dug-in text. The heel dive key
                    // is appended either way.
                    Prompts.add(((flags & 2) != 0
                            ? "ON THE WALL - LOOK UP TO CLIMB, DOWN TO DROP   "
                            : "HEELS DUG IN - FACE A WALL TO WALK UP IT   ")
                            + key(Key.SIGNATURE) + " HEEL DIVE", 0xffffb0a8, 50);
                }
            }
            default -> {
            }
        }
    }

    /** Paper-coloured edge bands and corner creases while confused. */
    private static void confused(class_332 graphics, int w, int h, float fade, int now) {
        fade = class_3532.method_15363(fade, 0, 1);
        // Strength stays full until the last third of the fade and then falls linearly. For
        // example, a fade of 0.2 gives 0.6.
        float strength = Math.min(1.0f, fade * 3.0f);
        int band = 22;
        for (int i = 0; i < band; i += 2) {
            // Alpha ramps from 112 at the screen edge toward 0 inward. For example, at full
            // strength i = 10 gives 112 - 1120/22 = 112 - 50 = 62.
            int a = (int) ((112 - i * 112 / band) * strength);
            if (a <= 0) {
                continue;
            }
            int c = (a << 24) | 0xf4f0e4;
            // Each step draws four 2 px strips: top, bottom, left and right.
            graphics.method_25294(0, i, w, i + 2, c);
            graphics.method_25294(0, h - i - 2, w, h - i, c);
            graphics.method_25294(i, 0, i + 2, h, c);
            graphics.method_25294(w - i - 2, 0, w - i, h, c);
        }
        int crease = ((int) (80 * strength)) << 24 | 0xb8b2a0;
        // Draws 40 short dashes from each corner, stepping 2 px diagonally inward, for an 80 px
        // crease per corner.
        for (int i = 0; i < 40; i++) {
            int d = i * 2;
            graphics.method_25294(d, d, d + 2, d + 1, crease);
            graphics.method_25294(w - d - 2, d, w - d, d + 1, crease);
            graphics.method_25294(d, h - d - 1, d + 2, h - d, crease);
            graphics.method_25294(w - d - 2, h - d - 1, w - d, h - d, crease);
        }
    }

    private static void boiling(class_332 graphics, int w, int h, float fade, int now) {
        fade = class_3532.method_15363(fade, 0, 1);
        float pulse = 0.7f + 0.3f * class_3532.method_15374(now * 0.6f);
        int band = 18;
        for (int i = 0; i < band; i += 3) {
            // Uses the same edge ramp as the confusion overlay, but starts at 96 with 3 px strips.
            // It is scaled by a time-driven pulse and by the same last-third fade.
            int a = (int) ((96 - i * 96 / band) * pulse * Math.min(1.0f, fade * 3.0f));
            if (a <= 0) {
                continue;
            }
            int c = (a << 24) | 0xc0301e;
            graphics.method_25294(0, i, w, i + 3, c);
            graphics.method_25294(0, h - i - 3, w, h - i, c);
            graphics.method_25294(i, 0, i + 3, h, c);
            graphics.method_25294(w - i - 3, 0, w - i, h, c);
        }
    }

    // === In-world: doubles, spikes ===

    static void renderWorld(class_4587 pose, class_4597 buffers, class_4184 camera, float partial) {
        var mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            return;
        }
        class_243 cam = camera.method_19326();
        int now = ClientState.ticks;
        GeoModel doll = GeoModels.INSTANCE.projectileModel("pmk_doll");
        // Checked once per frame rather than once per figure.
        boolean confused = confusedUntil >= now;
        for (class_1297 entity : mc.field_1687.method_18112()) {
            // Only sand figures of kind 895 are drawn here.
            if (!(entity instanceof SandFigureEntity figure) || figure.kind() != 895) {
                continue;
            }
            class_243 pos = figure.method_30950(partial);
            // Figures more than 64 blocks away are skipped. Comparing squared distance against
            // 64*64 avoids a square root.
            if (pos.method_1025(cam) > 64 * 64) {
                continue;
            }
            var owner = mc.field_1687.method_8469(figure.ownerId());
            // While confused, the confuser's doubles are drawn as the confuser.
            if (confused && figure.ownerId() == confuser && owner instanceof class_1657 copied
                    && owner != mc.field_1724) {
                int light = class_761.method_23794(mc.field_1687,
                        net.minecraft.class_2338.method_49637(pos.field_1352, pos.field_1351 + 0.5, pos.field_1350));
                // Positions are given relative to the camera, as throughout this pass.
                mc.method_1561().method_3954(copied, pos.field_1352 - cam.field_1352,
                        pos.field_1351 - cam.field_1351, pos.field_1350 - cam.field_1350,
                        copied.method_36454(), partial, pose, buffers, light);
                continue;
            }
            // Without a doll model, ordinary doubles are not drawn, though the confused case above
            // still draws.
            if (doll == null) {
                continue;
            }
            doll.resetPose();
            // Yaw is interpolated with the partial tick so turning looks smooth between ticks.
            float yaw = class_3532.method_17821(partial, figure.field_6220, figure.field_6283);
            int light = class_761.method_23794(mc.field_1687,
                    net.minecraft.class_2338.method_49637(pos.field_1352, pos.field_1351 + 0.5, pos.field_1350));
            pose.method_22903();
            pose.method_22904(pos.field_1352 - cam.field_1352, pos.field_1351 - cam.field_1351,
                    pos.field_1350 - cam.field_1350);
            pose.method_22907(class_7833.field_40716.rotationDegrees(180.0f - yaw));
            // Adds a small side-to-side sway driven by the figure's age.
            pose.method_22907(class_7833.field_40718.rotationDegrees(
                    class_3532.method_15374((figure.field_6012 + partial) * 0.3f) * 2.0f));
            class_2960 texNames = GeoModels.INSTANCE.projectileTexture("pmk_doll");
            GeoRenderer.render(doll, pose, buffers.getBuffer(class_1921.method_23578(texNames)),
                    light, class_4608.field_21444, 0xffffffff);
            // Pops the matching push so the next figure starts from the shared pose.
            pose.method_22909();
        }
        if (!SPIKES.isEmpty()) {
            spikes(mc, pose, buffers, cam, partial, now);
        }
    }

    /** Draws each spike from its entity toward the tip, growing in and then shrinking out. */
    private static void spikes(net.minecraft.class_310 mc, class_4587 pose,
                               class_4597 buffers, class_243 cam, float partial, int now) {
        GeoModel model = GeoModels.INSTANCE.projectileModel("wh_spike");
        if (model == null) {
            return;
        }
        class_2960 texName = GeoModels.INSTANCE.projectileTexture("wh_spike");
        for (var it = SPIKES.iterator(); it.hasNext();) {
            var spike = it.next();
            // A spike whose entity is not loaded is skipped this frame but stays in the list until
            // tick removes it.
            class_1297 root = mc.field_1687.method_8469(spike.entityId);
            if (root == null) {
                continue;
            }
            // Adding the partial tick makes growth smooth between ticks.
            float age = (now - spike.start) + partial;
            // For example, age 1 gives 0.5, age 3 gives 1 and age 5.5 gives 0.5. At age 7 or later
            // it clamps to 0, and the check below then skips drawing.
            float grow = age < 2.0f ? age / 2.0f : age < 4.0f ? 1.0f : Math.max(0f, 1.0f - (age - 4.0f) / 3.0f);
            if (grow <= 0.01f) {
                continue;
            }
            class_243 rootPos = root.method_30950(partial);
            class_243 toTip = spike.tip.method_1020(rootPos);
            // Offset the root slightly toward the tip, horizontally only.
            class_243 flat = new class_243(toTip.field_1352, 0, toTip.field_1350);
            class_243 from = rootPos.method_1031(0, 0.15, 0)
                    .method_1019(flat.method_1027() > 1.0E-4
                            ? flat.method_1029().method_1021(0.15) : class_243.field_1353);
            class_243 dir = spike.tip.method_1020(from);
            double len = dir.method_1033();
            // Spikes shorter than 0.05 are skipped, since they would have no visible length and an
            // unstable direction.
            if (len < 0.05) {
                continue;
            }
            // Yaw comes from the x and z components, and pitch from the vertical part over the
            // horizontal length.
            float yaw = (float) Math.toDegrees(Math.atan2(dir.field_1352, dir.field_1350));
            float pitch = (float) Math.toDegrees(Math.atan2(dir.field_1351,
                    Math.sqrt(dir.field_1352 * dir.field_1352 + dir.field_1350 * dir.field_1350)));
            model.resetPose();
            pose.method_22903();
            pose.method_22904(from.field_1352 - cam.field_1352, from.field_1351 - cam.field_1351,
                    from.field_1350 - cam.field_1350);
            pose.method_22907(class_7833.field_40716.rotationDegrees(180.0f - yaw));
            pose.method_22907(class_7833.field_40714.rotationDegrees(-pitch));
            // Only the z axis is scaled, by len * grow, so the drawn length follows both the
            // distance to the tip and the growth phase.
            pose.method_22905(1, 1, (float) (len * grow));
            // Spikes use a fixed full-bright light value instead of sampling world light as the
            // doubles do.
            GeoRenderer.render(model, pose, buffers.getBuffer(class_1921.method_23578(texName)),
                    0xF000F0, class_4608.field_21444, 0xffffffff);
            pose.method_22909();
        }
    }
}
