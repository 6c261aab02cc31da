/*
 * Turns server cue payloads of kinds 760–767 into tick deadlines, then draws frames, vignettes and
 * prompts from them on each HUD render. handle stores each deadline as ClientState.ticks plus a
 * clamped duration. render draws an effect only while its deadline is at or after the current
 * tick. tick clears every timer once the world or player is gone, and resetOwn runs on kit change
 * and clears everything except the membrane. register must run once to hook all three into the
 * client events.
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

/** Client cues and HUD for part 7, part D. */
@Environment(EnvType.CLIENT)
final class Part7DFx {
  private Part7DFx() {}

  /**
   * Slot index is the prompt id taken from cue 760's y. Each format's single %d, or %ds for
   * seconds, is filled from promptNum at render time.
   */
  private static final String[] PROMPTS = {
      "KNEELING - NOTHING GETS THROUGH (%d grounded) - LET GO OF Z TO RETURN IT",
      "HOOKED - PRESS X TO REEL THEM IN",
      "%d FEATHER BAIT ARMED - Z DROPS A HOOK THROUGH EACH",
      "GUILT %d ON A FOE - G SPENDS 2 OF IT FOR A DOUBLE LAYER",
      "PACT %ds - WHOEVER KILLS YOU TAKES YOUR SINS",
      "INSIDE A BROTHER %ds - R: BURST OUT   Z: SLIDE TO ANOTHER",
      "%d BROTHERS OUT - Z: COME OUT OF THE ONE YOU AIM AT",
      "GRAND RETURN - NOTHING GETS THROUGH (%d grounded) - IT ERUPTS BY ITSELF"};
  /**
   * ARGB colours with alpha 0xFF. render reads this with the same index as PROMPTS, so both arrays
   * must keep the same length and order.
   */
  private static final int[] PROMPT_COLORS = {0xFF8FF0FA, 0xFFE8EEF4, 0xFFC9D1D9, 0xFFC79CFF,
      0xFFC79CFF, 0xFF9FE3A8, 0xFF9FE3A8, 0xFF8FF0FA};
  /**
   * Deadline tick per prompt slot, and -1 hides the slot. promptNum holds the rounded number shown
   * in that slot's text.
   */
  private static final int[] promptUntil = new int[PROMPTS.length];
  private static final int[] promptNum = new int[PROMPTS.length];

  private static int kneelUntil = -1;
  private static int membraneUntil = -1;
  /**
   * Always kept between 0 and 3 by handle. It sets the membrane's depth, its darkness and which
   * line of text is shown.
   */
  private static int membraneLayers;
  private static int pactUntil = -1;
  private static int bowlUntil = -1;
  /**
   * Divisor for the bowl's remaining fraction. It starts at 1 and is clamped to at least 1, so
   * render never divides by zero.
   */
  private static int bowlLength = 1;
  private static int insideUntil = -1;

  /**
   * Leaves membraneUntil alone, so a membrane already running keeps showing after a kit change.
   */
  static void resetOwn() {
    Arrays.fill(promptUntil, -1);
    kneelUntil = pactUntil = bowlUntil = insideUntil = -1;
  }

  public static void register() {
    ClientState.onKitChange(Part7DFx::resetOwn);
    ClientTickEvents.END_CLIENT_TICK.register(Part7DFx::tick);
    HudRenderCallback.EVENT.register(Part7DFx::render);
  }

  /** Seven kinds (760-766) + the inside-state kind (767). */
  static boolean handle(Payloads.Cue c) {
    // Returns true for every kind it owns, even when the payload is ignored, and false only for
    // other kinds.
    class_310 mc = class_310.method_1551();
    int now = ClientState.ticks;
    switch (c.kind()) {
      case 760 -> { // per-player prompts
        int id = (int) Math.round(c.y());
        // An out-of-range id is swallowed: it returns true but changes no state.
        if (id < 0 || id >= PROMPTS.length) return true;
        int dur = (int) c.x();
        // The duration is capped at 400 ticks. At now = 1000, x = 600 gives 1400, and x ≤ 0 hides
        // the prompt at once.
        promptUntil[id] = dur <= 0 ? -1 : now + Math.min(400, dur);
        promptNum[id] = (int) Math.round(c.z());
      }
      case 761 -> { // kneeling
        int dur = (int) c.x();
        kneelUntil = dur <= 0 ? -1 : now + Math.min(200, dur);
      }
      case 762 -> { // flash only when the cue targets the local player
        if (mc.field_1724 != null && c.entityId() == mc.field_1724.method_5628()) {
          Cues.flash(3, 0x5FE3F0, 60);
        }
      }
      case 763 -> { // guilt membrane
        int dur = (int) c.x();
        // Layers are rounded, then clamped: y = 4.6 rounds to 5 and becomes 3, and a negative y
        // becomes 0.
        membraneLayers = Math.max(0, Math.min(3, (int) Math.round(c.y())));
        if (dur > 0 && membraneLayers > 0) {
          // The sound plays only when the membrane was not already showing, so cues that merely
          // refresh it stay silent.
          if (membraneUntil < now && mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_15095, 0.6F, 0.5F);
          membraneUntil = now + Math.min(200, dur);
        } else membraneUntil = -1;
      }
      case 764 -> { // blood pact
        int dur = (int) c.x();
        pactUntil = dur <= 0 ? -1 : now + Math.min(400, dur);
        if (c.y() > 0.5) Cues.flash(10, 0xFFFFFF, 160);
      }
      case 765 -> { // bowl vignette
        // Clamped to 1..100 ticks, so x = 0 still shows the bowl for one tick. This kind has no
        // way to turn the bowl off early.
        bowlLength = Math.max(1, Math.min(100, (int) c.x()));
        bowlUntil = now + bowlLength;
      }
      case 766 -> Cues.flash(5, 0x101418, 170); // dark flash
      case 767 -> {
        int dur = (int) c.x();
        insideUntil = dur <= 0 ? -1 : now + Math.min(200, dur);
      }
      default -> {
        return false;
      }
    }
    return true;
  }

  static void tick(class_310 mc) {
    // With no world or no player, every timer is cleared, so nothing carries over into the next
    // session.
    if (mc.field_1687 == null || mc.field_1724 == null) {
      kneelUntil = membraneUntil = pactUntil = bowlUntil = insideUntil = -1;
      Arrays.fill(promptUntil, -1);
    }
  }

  static void render(class_332 g, class_9779 t) {
    class_310 mc = class_310.method_1551();
    if (mc.field_1724 == null || ClientTime.cameraInStop() || DreamFx.active()) return;
    int w = g.method_51421(), h = g.method_51443();
    int now = ClientState.ticks;

    // Fraction of the bowl still left. With bowlLength 40 and 10 ticks remaining it is 0.25.
    if (bowlUntil >= now) bowl(g, w, h, (float) (bowlUntil - now) / bowlLength);
    if (insideUntil >= now) edge(g, w, h, 18, 0x0C140E, 176);
    // Border thickness alternates between 3 and 4 every 3 ticks: ticks 0–2 give 3 and ticks 3–5
    // give 4.
    if (kneelUntil >= now) frame(g, w, h, 0x5FE3F0, 3 + ((now / 3) % 2));
    if (pactUntil >= now) frame(g, w, h, 0x9B59D0, 2);
    if (membraneUntil >= now) membrane(g, mc, w, h, now);

    for (int i = 0; i < PROMPTS.length; i++) {
      if (promptUntil[i] >= now)
          Prompts.add(String.format(Locale.ROOT, PROMPTS[i], promptNum[i]), PROMPT_COLORS[i], 50);
    }
  }

  /** Solid border of {@code thick} bands plus a fading fringe. */
  private static void frame(class_332 g, int w, int h, int rgb, int thick) {
    // Each pass draws four 1-px strips inset by i. Solid bands use alpha 0x90, and the four fringe
    // bands step down to 0x70, 0x50, 0x30 and 0x10. Strips overlap at the corners, so alpha stacks
    // there.
    for (int i = 0; i < thick + 4; i++) {
      int alpha = i < thick ? 0x90 : Math.max(0, 0x90 - (i - thick + 1) * 0x20);
      int c = (alpha << 24) | rgb;
      g.method_25294(i, i, w - i, i + 1, c);
      g.method_25294(i, h - i - 1, w - i, h - i, c);
      g.method_25294(i, i, i + 1, h - i, c);
      g.method_25294(w - i - 1, i, w - i, h - i, c);
    }
  }

  /** Gradient edge frame, thickest at the border. */
  private static void edge(class_332 g, int w, int h, int depth, int rgb, int peakAlpha) {
    for (int i = 0; i < depth; i += 2) {
      // Alpha falls linearly in 2-px steps. With depth 18 and peak 176, i = 0 gives 176, i = 8
      // gives 98 and i = 16 gives 20.
      int a = peakAlpha - peakAlpha * i / depth;
      if (a <= 0) continue;
      int c = (a << 24) | rgb;
      g.method_25294(0, i, w, i + 2, c);
      g.method_25294(0, h - i - 2, w, h - i, c);
      g.method_25294(i, 0, i + 2, h, c);
      g.method_25294(w - i - 2, 0, w - i, h, c);
    }
  }

  private static void membrane(class_332 g, class_310 mc, int w, int h, int now) {
    // Three layers give depth 52 and peak alpha 184, and one layer gives depth 24 and peak 136.
    int d = 10 + membraneLayers * 14;
    edge(g, w, h, d, 0x5A2A7A, 112 + membraneLayers * 24);
    for (int i = 0; i < 12; i++) {
      // Twelve 1-px strands spaced 97 px apart, wrapped by width. Each length adds 0, 6, 12 or 18
      // px plus a ±3 px sine wobble, and each strand is mirrored at the bottom edge.
      int x = (i * 97 + 13) % Math.max(1, w);
      int len = d + (i % 4) * 6 + (int) (Math.sin((now + i * 7) * 0.2) * 3);
      g.method_25294(x, 0, x + 1, len, 0x909B59D0);
      g.method_25294(w - x - 1, h - len, w - x, h, 0x909B59D0);
    }
    String txt = membraneLayers >= 2
        ? ("THE MEMBRANE IS CLOSING (" + membraneLayers + "/3) - WATER WASHES IT OFF")
        : ("GUILT CLINGS TO YOU (" + membraneLayers + "/3) - WATER WASHES IT OFF");
    Prompts.add(txt, 0xFFE0C8FF, 80);
  }

  /** Dark ring around a round opening, fading as the bowl runs out. */
  private static void bowl(class_332 g, int w, int h, float left) {
    // Alpha stays full until less than a third of the time is left, then fades. At left = 0.2 it
    // is 0x90 × 0.6 = 86.
    left = Math.max(0F, Math.min(1F, left));
    int cx = w / 2, cy = h / 2;
    int rOuter = (int) (Math.min(w, h) * 0.46);
    int alpha = (int) (0x90 * Math.min(1F, left * 3F));
    int deep = (alpha << 24) | 0x2A4F7A;
    for (int y = 0; y < h; y += 2) {
      int dy = y - cy;
      // Half-width of the circle's chord at this row. For 640×480, rOuter is 220 and cy is 240, so
      // row 240 leaves the span 100..540 clear. Rows outside the circle are painted fully dark.
      int half = dy * dy < rOuter * rOuter ? (int) Math.sqrt((double) rOuter * rOuter - dy * dy) : 0;
      if (half == 0) {
        g.method_25294(0, y, w, y + 2, deep);
      } else {
        g.method_25294(0, y, Math.max(0, cx - half), y + 2, deep);
        g.method_25294(Math.min(w, cx + half), y, w, y + 2, deep);
        // thin bright outline so the rim stays readable
        g.method_25294(Math.max(0, cx - half), y, Math.max(0, cx - half) + 2, y + 2, (alpha << 24) | 0x9FD4FF);
        g.method_25294(Math.min(w, cx + half) - 2, y, Math.min(w, cx + half), y + 2, (alpha << 24) | 0x9FD4FF);
      }
    }
  }
}
