/*
 * Holds tick deadlines for the trial, the trial result, sunset, the runaway cart, divine
 * protection and the gasoline dousing, all set by cues 800–805. handle also plays a sound or a
 * flash for most cues when they arrive. Each HUD render paints the active overlays, sky, vignette
 * and drips, then queues text through Prompts. tick wipes the timers once the world or player is
 * gone, and no kit-change hook is registered here.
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

/** Client cues and HUD for part 7, part F. */
@Environment(EnvType.CLIENT)
final class Part7FFx {
  private Part7FFx() {}

  /**
   * trialLength is the longest duration seen during the current trial. The dusk vignette divides
   * by it, so its progress does not jump back when the trial is extended.
   */
  private static int trialUntil = -1;
  private static int trialLength = 1;
  private static int riches;
  private static boolean hoarding;
  /**
   * The result banner stays for 40 ticks after cue 801, and trialPassed picks its text.
   */
  private static int trialEndUntil = -1;
  private static boolean trialPassed;
  private static int sunsetUntil = -1;
  private static int sunsetLength = 1;
  private static int cartUntil = -1;
  private static int protectedUntil = -1;
  private static boolean protectedAttacker;
  private static int dousedUntil = -1;

  public static void register() {
    ClientTickEvents.END_CLIENT_TICK.register(Part7FFx::tick);
    HudRenderCallback.EVENT.register(Part7FFx::render);
  }

  static boolean handle(Payloads.Cue c) {
    class_310 mc = class_310.method_1551();
    int now = ClientState.ticks;
    switch (c.kind()) {
      case 800 -> { // trial running
        int left = Math.max(1, (int) c.x());
        // A trial that had already expired counts as new: its length is reset and the start sound
        // plays. A running trial only grows: with length 200, a cue of 300 raises it to 300, while
        // a cue of 100 keeps 200.
        if (trialUntil < now) {
          trialLength = left;
          if (mc.field_1724 != null)
              mc.field_1724.method_5783(class_3417.field_26980, 1F, 1.0F);
        } else {
          trialLength = Math.max(trialLength, left);
        }
        trialUntil = now + left;
        // Riches are rounded and never negative. hoarding is true when z is above 0.5.
        riches = Math.max(0, (int) Math.round(c.y()));
        hoarding = c.z() > 0.5;
      }
      case 801 -> { // trial over
        // Ending the trial hides its prompts at once, and the result banner replaces them.
        trialUntil = -1;
        trialLength = 1;
        trialPassed = c.x() > 0.5;
        trialEndUntil = now + 40;
        // The green flash marks only a failed trial. Both outcomes play a sound, each with its own
        // pitch.
        if (!trialPassed) Cues.flash(8, 0x4F8C3A, 120);
        if (mc.field_1724 != null)
            mc.field_1724.method_5783(
                trialPassed ? class_3417.field_14709 : class_3417.field_14718,
                0.8F,
                trialPassed ? 1.4F : 0.6F);
      }
      case 802 -> { // sunset start: 24 extra ticks on top of the cue's duration
        // With x = 100 the sunset lasts 124 ticks, and x ≤ 0 still gives 1 + 24 = 25.
        sunsetLength = Math.max(1, (int) c.x()) + 24;
        sunsetUntil = now + sunsetLength;
        if (mc.field_1724 != null)
            mc.field_1724.method_5783(class_3417.field_17265, 1F, 0.5F);
      }
      case 803 -> { // runaway cart
        cartUntil = now + Math.max(1, (int) c.x());
        if (mc.field_1724 != null)
            mc.field_1724.method_5783(class_3417.field_14987, 1F, 0.7F);
      }
      case 804 -> { // divine protection
        protectedAttacker = c.y() > 0.5;
        // The protection prompt always lasts 30 ticks. The flash is weaker when y marks the local
        // player as the one attacking.
        protectedUntil = now + 30;
        Cues.flash(5, 0xBFE8FF, protectedAttacker ? 70 : 110);
        if (mc.field_1724 != null)
            mc.field_1724.method_5783(class_3417.field_43154, 0.8F, 1.6F);
      }
      case 805 -> { // doused in gasoline
        int dur = (int) c.x();
        // The duration is not capped, and x ≤ 0 clears the dousing without a sound.
        dousedUntil = dur <= 0 ? -1 : now + dur;
        if (dur > 0 && mc.field_1724 != null)
            mc.field_1724.method_5783(class_3417.field_14834, 0.8F, 0.8F);
      }
      default -> {
        return false;
      }
    }
    return true;
  }

  static void tick(class_310 mc) {
    if (mc.field_1687 == null || mc.field_1724 == null) {
      dousedUntil = protectedUntil = cartUntil = sunsetUntil = trialEndUntil = trialUntil = -1;
      // sunsetLength is not reset here, because every sunset cue sets it again before use.
      trialLength = 1;
    }
  }

  static void render(class_332 g, class_9779 t) {
    class_310 mc = class_310.method_1551();
    // Only an active DreamFx hides these overlays.
    if (mc.field_1724 == null || DreamFx.active()) return;
    int w = g.method_51421(), h = g.method_51443();
    int now = ClientState.ticks;
    // Flips every 4 ticks and drives the blinking colours.
    boolean pulse = (now / 4) % 2 == 0;

    if (sunsetUntil >= now) sunsetSky(g, w, h, now);
    if (trialUntil >= now) dusk(g, w, h, now); // the screen visibly darkens
    if (dousedUntil >= now) drips(g, w, h, now);

    if (cartUntil >= now) {
      String s = String.format(
          Locale.ROOT, "RUNAWAY CART - STEP OFF THE DUST LANE  %.1f",
          (cartUntil - now) / 20F);
      Prompts.add(s, pulse ? 0xFFFF6B5A : 0xFFFFD0C8, 82, 0x70401010);
    }
    if (trialUntil >= now) {
      String s1 = String.format(
          Locale.ROOT, "TRIAL: SPEND %d %s BEFORE SUNSET  %.1fs",
          riches, riches == 1 ? "RICHE" : "RICHES", (trialUntil - now) / 20F);
      String s2 = hoarding
          ? "HOARDING (guarding) - THE SUN SETS TWICE AS FAST"
          : "Land a hit on anyone to trade one away (one per 0.75 s)";
      Prompts.add(s1, 0xFFFFD34A, 81, 0x70402A10);
      Prompts.add(s2, hoarding ? (pulse ? 0xFFFF9A3A : 0xFFFFD27A) : 0xFFF2E3BC, 81, 0x70402A10);
    } else if (trialEndUntil >= now) {
      Prompts.add(
          trialPassed ? "TRIAL PASSED" : "TAKEN BY THE TREE - Burst to break free",
          trialPassed ? 0xFFF2F2F2 : 0xFF8FD46A, 80, 0x70203010);
    }
    if (dousedUntil >= now)
        Prompts.add(
            "DOUSED IN GASOLINE - A MATCH WILL LIGHT YOU (water washes it off)",
            0xFFE8C24A, 80, 0x70302810);
    if (sunsetUntil >= now)
        Prompts.add("THE SUN IS SETTING - anyone on trial is taken", 0xFFFFB45A, 50, 0x70402010);
    if (protectedUntil >= now)
        Prompts.add(
            protectedAttacker
                ? "A COINCIDENCE TURNED YOUR BLOW ASIDE - YOU SLIPPED"
                : "DIVINE PROTECTION",
            0xFFBFE8FF, 50, 0x70102030);
  }

  /** Darkening vignette whose depth tracks elapsed trial time. */
  private static void dusk(class_332 g, int w, int h, int now) {
    // Elapsed runs from 0 to 1. With length 200 and 50 ticks left it is 0.75, giving a 25-px band
    // and peak alpha 82.
    float elapsed = 1F - Math.max(0F, Math.min(1F, (float) (trialUntil - now) / Math.max(1, trialLength)));
    int band = 6 + (int) (elapsed * 26); // 6..32 px wide
    int peak = 30 + (int) (elapsed * 70); // darker as the sun drops
    for (int i = 0; i < band; i += 2) {
      int a = peak * (band - i) / band;
      int c = (a << 24) | 0xC8641E;
      g.method_25294(0, i, w, i + 2, c);
      g.method_25294(0, h - i - 2, w, h - i, c);
      g.method_25294(i, 0, i + 2, h, c);
      g.method_25294(w - i - 2, 0, w - i, h, c);
    }
  }

  /** Orange sky over the top of the screen with a sun sinking toward the horizon line. */
  private static void sunsetSky(class_332 g, int w, int h, int now) {
    // Remaining fraction, falling from 1 to 0 over the sunset.
    float left = (float) (sunsetUntil - now) / sunsetLength;
    // fades in over the first 15% of the time, out over the last 30%
    float in = left > 0.85F ? (1F - left) / 0.15F : Math.min(1F, left / 0.3F);
    int horizon = (int) (h * 0.45F);
    // Sky rows are 3 px tall, with alpha from 110 × in at the top down to 0 at the horizon at 45%
    // of the height.
    for (int y = 0; y < horizon; y += 3) {
      float depth = 1F - (float) y / horizon;
      int a = (int) (in * 110 * depth); // brighter near the top
      g.method_25294(0, y, w, y + 3, (a << 24) | 0xF07A2A);
    }
    // The sun, dropping with the progress
    int sunY = (int) (horizon * (0.35F + 0.65F * (1F - left)));
    int r = Math.max(6, h / 14);
    int a = (int) (in * 150);
    int sun = (a << 24) | 0xFFC04A;
    for (int y = -r; y <= r; y += 2) {
      int hw = (int) Math.sqrt(Math.max(0, (double) r * r - (double) y * y));
      // Rows are drawn top-down, so once one falls below the horizon every later row does too.
      if (sunY + y > horizon) break; // dips behind the horizon
      g.method_25294(w / 2 - hw, sunY + y, w / 2 + hw, sunY + y + 2, sun);
    }
    // the horizon line stays dark
    g.method_25294(0, horizon, w, horizon + 1, ((int) (in * 120) << 24) | 0x5A2A10);
  }

  /** Drips running down from the top edge. */
  private static void drips(class_332 g, int w, int h, int now) {
    for (int i = 0; i < 9; i++) {
      // Nine drips spread from about 4% to 94% of the width.
      int x = (int) ((i * 0.113F + 0.04F) * w) % w;
      // Lengths cycle through 8–29 px as ticks advance, with each drip out of phase by 37.
      int len = 8 + (i * 37 + now) % 22;
      g.method_25294(x, 0, x + 2, len, 0x60B08A2A);
      // A wider, brighter 4-px bead marks each drip's tip.
      g.method_25294(x - 1, len, x + 3, len + 2, 0x70C89A30);
    }
  }
}
