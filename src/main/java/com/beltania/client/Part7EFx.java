/*
 * Keeps 14 fixed prompt slots, each with a deadline and a number, plus a timed dark-red border.
 * Cue 780 shows a slot, 781 hides it, and 782 starts the border with a flash and a sound. Slots 8
 * and 9 have no text, so 780 ignores them and render skips them. On kit change resetOwn clears
 * only slots 10–13, and tick clears everything once the world or player is gone.
 */
package com.beltania.client;

import com.beltania.net.Payloads;

import java.util.Arrays;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_9779;

/** Client cues and HUD for part 7, part E. */
@Environment(EnvType.CLIENT)
final class Part7EFx {
  private Part7EFx() {}

  /**
   * PROMPTS and COLORS are filled only by the static block. Their length must match until and
   * param, because render indexes all four arrays with one counter.
   */
  private static final String[] PROMPTS = new String[14];
  private static final int[] COLORS = new int[14];
  private static void set(int id, String text, int color) {
    PROMPTS[id] = text;
    COLORS[id] = color;
  }
  static {
    set(0, "MAGNETIZED %ds - GET 10+ BLOCKS AWAY OR INTO WATER", 0xFFFF7070);
    set(1, "IRON RISING IN YOUR BLOOD - BREAK LINE OF SIGHT!", 0xFFFF4040);
    set(2, "%d PINS ON YOU - HOLD GUARD TO PRESS THEM DOWN", 0xFFFFD060);
    set(3, "PIN SPRUNG - MOVE AWAY FROM IT!", 0xFFFF5050);
    set(4, "SOUND HOMUNCULI HUNTING YOU - HIT THEM OR GUARD", 0xFFFFE070);
    set(5, "BURNING WORD ON YOU - WATER PUTS IT OUT", 0xFFFF9040);
    set(6, "YOU'RE ON THE MARKED CELLS - GET OFF THEM!", 0xFFFF6060);
    set(7, "SWEAT - THE PINS ARE SLIPPING", 0xFFFFA050);
    set(10, "MAGNETIZED (IRON %d) - G SCRAP STORM, H IRON IN THE BLOOD", 0xFFB8C0FF);
    set(11, "GRID DOWN %ds - AIM AT A CELL: Z NAILS, R ACID, X KNIVES", 0xFFF0E2A0);
    set(12, "%d PINS OUT - H SPRINGS THEM ALL ON THE BEAT", 0xFFFFD060);
    set(13, "%d SOUNDS STORED - WAIT FOR THEM TO STEP ON ONE", 0xFFE8D070);
  }
  /**
   * Deadline tick per slot, where -1 means hidden. param holds the number shown in the slot's %d,
   * rounded only when the text is drawn.
   */
  private static final int[] until = new int[14];
  private static final double[] param = new double[14];
  private static int ripUntil = -1;
  private static int ripLength = 1;

  static void resetOwn() {
    // Slots 0–7 survive a kit change and simply expire on their own deadline.
    for (int i = 10; i < until.length; i++) until[i] = -1;
  }

  public static void register() {
    ClientState.onKitChange(Part7EFx::resetOwn);
    ClientTickEvents.END_CLIENT_TICK.register(Part7EFx::tick);
    HudRenderCallback.EVENT.register(Part7EFx::render);
  }

  static boolean handle(Payloads.Cue c) {
    class_310 mc = class_310.method_1551();
    switch (c.kind()) {
      case 780 -> {
        int id = (int) Math.round(c.y());
        // Out-of-range ids and empty slots are swallowed: the cue is reported as handled but
        // changes nothing.
        if (id < 0 || id >= PROMPTS.length || PROMPTS[id] == null) return true;
        // The duration is clamped to 1..400 ticks, so x = 0 still shows the slot for one tick and
        // x = 1000 shows it for 400.
        until[id] = ClientState.ticks + Math.max(1, Math.min(400, (int) c.x()));
        param[id] = c.z();
      }
      case 781 -> {
        int id = (int) Math.round(c.y());
        // Hiding skips the null check, because setting an empty slot to -1 has no visible effect.
        if (id >= 0 && id < until.length) until[id] = -1;
      }
      case 782 -> {
        // The border lasts 1..60 ticks, and ripLength is kept to divide the remaining time in
        // render.
        ripLength = Math.max(1, Math.min(60, (int) c.x()));
        ripUntil = ClientState.ticks + ripLength;
        Cues.flash(4, 0x7A0A10, 140);
        if (mc.field_1724 != null)
            mc.field_1724.method_5783(class_3417.field_24065, 1F, 0.6F);
      }
      default -> {
        return false;
      }
    }
    return true;
  }

  static void tick(class_310 mc) {
    if (mc.field_1687 == null || mc.field_1724 == null) {
      Arrays.fill(until, -1);
      ripUntil = -1;
    }
  }

  static void render(class_332 g, class_9779 t) {
    class_310 mc = class_310.method_1551();
    if (mc.field_1724 == null || ClientTime.cameraInStop() || DreamFx.active()) return;
    int w = g.method_51421(), h = g.method_51443();
    int now = ClientState.ticks;
    if (ripUntil >= now) rip(g, w, h, (float) (ripUntil - now) / ripLength, now);
    for (int i = 0; i < PROMPTS.length; i++) {
      if (PROMPTS[i] == null || until[i] < now) continue;
      // A param of 2.6 is shown as 3. Texts without %d are passed through unformatted.
      String s = PROMPTS[i].contains("%d") ? String.format(Locale.ROOT, PROMPTS[i], (int) Math.round(param[i])) : PROMPTS[i];
      // Slots 1, 3 and 6 get 80 instead of 50 as the third Prompts.add argument. Their background
      // switches between red and grey every 3 ticks.
      boolean panic = i == 3 || i == 1 || i == 6;
      int bg = panic && (now / 3) % 2 == 0 ? 0xA0400808 : 0x80101010;
      Prompts.add(s, COLORS[i], panic ? 80 : 50, bg);
    }
  }

  /** Dark red border with grey streaks, fading out. */
  private static void rip(class_332 g, int w, int h, float left, int now) {
    // A 30-px border drawn in 2-px bands. Alpha starts at 0x70 at the edge, falls linearly inward
    // and is scaled by left, so i = 0 at left = 0.5 gives 56.
    left = Math.max(0F, Math.min(1F, left));
    int d = 30;
    for (int i = 0; i < d; i += 2) {
      int a = (int) ((0x70 - i * 0x70 / d) * left);
      if (a <= 0) continue;
      int c = (a << 24) | 0x5A0608;
      g.method_25294(0, i, w, i + 2, c);
      g.method_25294(0, h - i - 2, w, h - i, c);
      g.method_25294(i, 0, i + 2, h, c);
      g.method_25294(w - i - 2, 0, w - i, h, c);
    }
    // Grey streaks drift 7 px to the right each tick. Their lengths of 20–56 px shrink with left,
    // and each streak is mirrored from the bottom edge.
    int scrap = ((int) (0x90 * left) << 24) | 0x8A8E96;
    for (int i = 0; i < 14; i++) {
      int x = (i * 97 + now * 7) % Math.max(1, w);
      int len = 20 + (i % 4) * 12;
      g.method_25294(x, 0, x + 1, (int) (len * left), scrap);
      g.method_25294(w - x - 1, h - (int) (len * left), w - x, h, scrap);
    }
  }
}
