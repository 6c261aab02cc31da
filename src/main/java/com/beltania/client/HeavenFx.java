/*
 * Turns numbered cue packets into client-side timed state and draws it each frame. handle records
 * per-entity charge and active windows, plus the gravity-shift and inside timers, all measured in
 * ClientState.ticks. tick runs at the end of each client tick: it expires entries, plays looping
 * sounds and calls sky, which adds a growing offset to the level's time. render runs as a HUD
 * callback: it draws the cMoon overlays, then the strongest window or, failing that, the strongest
 * charge. All state is static and shared by these methods, and tick clears it whenever field_1687
 * or field_1724 is null.
 */
package com.beltania.client;

import com.beltania.net.Payloads;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

/**
 * Client-side Made in Heaven effects: charge and active windows, the sky spin, and the
 * gravity, inside and return overlays.
 */
@Environment(EnvType.CLIENT)
public final class HeavenFx {
	private HeavenFx() {
	}

	/**
	 * The two modes; any cue y that does not round to 0 becomes NEAR.
	 */
	public static final int SELF = 0;
	public static final int NEAR = 1;
	/**
	 * Caps the per-tick growth of the sky offset; spin gains 12 a tick, so it reaches this cap
	 * after 40 ticks.
	 */
	private static final double MAX_SPIN = 480.0;

	/**
	 * start and until are tick stamps, with until set 2 ticks past start + length; length is in
	 * ticks.
	 */
	@Environment(EnvType.CLIENT)
	private record Win(int start, int until, int length, int mode) {
	}

	/**
	 * Keyed by entity id, so a second cue for the same entity replaces its earlier entry.
	 */
	private static final Map<Integer, Win> WINDOWS = new HashMap<>();
	private static final Map<Integer, Win> CHARGES = new HashMap<>();

	/**
	 * spin is the per-tick step, offset is the running total added to level time, applied is the
	 * whole part of offset last written, and lastSet is the value last written, with MIN_VALUE
	 * meaning none.
	 */
	private static double spin;
	private static double offset;
	private static long applied;
	private static long lastSet = Long.MIN_VALUE;
	private static net.minecraft.class_638 skyLevel;
	/**
	 * Private counter for sound cadence; it advances only while a level and player exist.
	 */
	private static int tick;

	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(HeavenFx::tick);
		HudRenderCallback.EVENT.register(HeavenFx::render);
	}

	/**
	 * Returns true for kinds 60 to 64 and false for any other kind.
	 */
	static boolean handle(Payloads.Cue cue) {
		net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
		switch (cue.kind()) {
			// charge begins
			case 60 -> {
				// x is a length in ticks, clamped to at least 1; for example, x = 40 at tick 100
				// gives until = 142.
				int length = Math.max(1, (int) cue.x());
				int mode = (int) Math.round(cue.y()) == SELF ? SELF : NEAR;
				CHARGES.put(cue.entityId(), new Win(ClientState.ticks,
						ClientState.ticks + length + 2, length, mode));
				Cues.flash(mode == SELF ? 6 : 8, 0xEAF6FF, mode == SELF ? 70 : 110);
				if (mc.field_1724 != null) {
					mc.field_1724.method_5783(net.minecraft.class_3417.field_19167, 1f, 0.6f);
					mc.field_1724.method_5783(net.minecraft.class_3417.field_14891, 0.8f, 0.5f);
				}
			}
			// window starts
			case 61 -> {
				// Starting the window drops the entity's charge, so render stops drawing the
				// charge border.
				CHARGES.remove(cue.entityId());
				int length = Math.max(1, (int) cue.x());
				int mode = (int) Math.round(cue.y()) == SELF ? SELF : NEAR;
				WINDOWS.put(cue.entityId(), new Win(ClientState.ticks,
						ClientState.ticks + length + 2, length, mode));
				Cues.flash(mode == SELF ? 10 : 12, 0xFFFFFF, mode == SELF ? 150 : 180);
				if (mc.field_1724 != null) {
					mc.field_1724.method_5783(net.minecraft.class_3417.field_14703, 1f, 1.8f);
					mc.field_1724.method_5783(net.minecraft.class_3417.field_14572, 0.5f, 2.0f);
				}
			}
			// window ends
			case 62 -> {
				CHARGES.remove(cue.entityId());
				Win window = WINDOWS.remove(cue.entityId());
				// The closing sound and flash play only if the window has not already timed out,
				// so an end cue that arrives late is silent.
				if (window != null && window.until >= ClientState.ticks
						&& mc.field_1724 != null) {
					mc.field_1724.method_5783(net.minecraft.class_3417.field_19344,
							window.mode == SELF ? 0.8f : 0.5f, 1.4f);
					Cues.flash(6, 0xFFFFFF, 80);
				}
			}
			// gravity shift
			case 63 -> {
				// Only a fresh shift restarts the fade-in and plays the sound; a repeated cue just
				// extends the end tick and updates the yaw.
				if (moonGravUntil < ClientState.ticks) {
					moonGravStart = ClientState.ticks;
					if (mc.field_1724 != null) {
						mc.field_1724.method_5783(net.minecraft.class_3417.field_43154, 0.7f, 0.5f);
					}
				}
				moonGravUntil = ClientState.ticks + Math.max(1, (int) cue.x());
				moonGravYaw = (float) cue.y();
			}
			// inside: 0 enter, 1 return, otherwise cancel
			case 64 -> {
				int type = (int) Math.round(cue.x());
				if (type == 0) {
					insideStart = ClientState.ticks;
					insideLen = Math.max(1, (int) cue.y());
					insideUntil = ClientState.ticks + insideLen;
					Cues.flash(5, 0xB0101C, 120);
					if (mc.field_1724 != null) {
						mc.field_1724.method_5783(net.minecraft.class_3417.field_15095, 0.9f, 0.5f);
					}
				} else if (type == 1) {
					insideUntil = -1;
					// backAt starts the 10-tick shrinking border drawn in cMoon.
					backAt = ClientState.ticks;
					Cues.flash(7, 0xFF2A3A, 170);
					if (mc.field_1724 != null) {
						mc.field_1724.method_5783(net.minecraft.class_3417.field_38068, 1.0f, 0.7f);
					}
				} else {
					insideUntil = -1;
				}
			}
			default -> {
				return false;
			}
		}
		return true;
	}

	private static int moonGravUntil = -1;
	private static int moonGravStart;
	private static float moonGravYaw;
	private static int insideUntil = -1;
	private static int insideStart;
	private static int insideLen = 1;
	/**
	 * The -100 start keeps the return pulse from drawing before any return cue.
	 */
	private static int backAt = -100;

	/**
	 * Skips expired entries and returns null if none remain. SELF beats NEAR, and within one mode
	 * the later until wins, so a NEAR entry never displaces a SELF one.
	 */
	private static Win strongest(Map<Integer, Win> map) {
		Win best = null;
		for (Win window : map.values()) {
			if (window.until < ClientState.ticks) {
				continue;
			}
			if (best == null || (window.mode == SELF && best.mode != SELF)
					|| (window.mode == best.mode && window.until > best.until)) {
				best = window;
			}
		}
		return best;
	}

	public static boolean active() {
		return strongest(WINDOWS) != null;
	}

	static void tick(net.minecraft.class_310 mc) {
		if (mc.field_1687 == null || mc.field_1724 == null) {
			WINDOWS.clear();
			CHARGES.clear();
			resetSky();
			moonGravUntil = -1;
			insideUntil = -1;
			return;
		}
		// Plays once every 20 ticks, offset by 10 from the inside start: at ages 10, 30, 50 and so
		// on.
		if (insideUntil >= ClientState.ticks && (ClientState.ticks - insideStart) % 20 == 10) {
			mc.field_1724.method_5783(net.minecraft.class_3417.field_38068, 0.35f, 1.2f);
		}
		// Drop expired windows and charges.
		WINDOWS.values().removeIf(window -> window.until < ClientState.ticks);
		CHARGES.values().removeIf(window -> window.until < ClientState.ticks);
		// sky runs even while the camera is in a stop, so it can hold or wind down the offset.
		sky(mc.field_1687);

		tick++;
		Win window = strongest(WINDOWS);
		if (window == null || ClientTime.cameraInStop()) {
			return;
		}
		int age = ClientState.ticks - window.start;
		// The sound interval shrinks by one tick per 30 ticks of age, from 8 at age 0 to a floor
		// of 2 from age 180; pitch climbs from 1.4 to 2.0 by age 150.
		int period = Math.max(2, 8 - age / 30);
		if (tick % period == 0) {
			mc.field_1724.method_5783(net.minecraft.class_3417.field_15204.comp_349(),
					window.mode == SELF ? 0.35f : 0.2f, 1.4f + Math.min(0.6f, age * 0.004f));
		}
		if (window.mode == SELF && tick % 30 == 0) {
			mc.field_1724.method_5783(net.minecraft.class_3417.field_14572, 0.25f, 2.0f);
		}

	}

	/**
	 * With lastSet cleared, the next sky call treats the level's current time as a fresh base.
	 */
	private static void resetSky() {
		spin = 0;
		offset = 0;
		applied = 0;
		lastSet = Long.MIN_VALUE;
		skyLevel = null;
	}

	private static void sky(net.minecraft.class_638 level) {
		// A new level resets the state, so an offset applied to the old level is never stripped
		// from the new one.
		if (level != skyLevel) {
			resetSky();
			skyLevel = level;
		}
		boolean want = active() && !ClientTime.cameraInStop();
		// Nothing is applied and nothing is wanted, so there is nothing to undo.
		if (!want && applied == 0 && offset == 0) {
			spin = 0;
			lastSet = Long.MIN_VALUE;
			return;
		}
		// If the time is still what was last set (or one tick on), strip the applied offset to
		// get the base; otherwise something else set the time and it becomes the new base.
		long cur = level.method_8532();
		// Example: with lastSet 6500 and applied 500, a current time of 6500 gives a base of 6000,
		// and 6501 gives 6001.
		long base = (cur == lastSet || cur == lastSet + 1) ? cur - applied : cur;
		// When not wanted, the offset is frozen only when a window is active but the camera is in
		// a stop; otherwise it winds down.
		if (want) {
			spin = Math.min(MAX_SPIN, spin + 12);
			offset += spin;
		} else if (!ClientTime.cameraInStop() || !active()) {
			// Finish the current day and no further.
			long next = (long) Math.floor(offset / 24000.0) + 1L;
			spin = Math.max(80, spin * 0.96);
			offset += spin;
			if (offset >= next * 24000.0) {
				offset = 0;
			}
		}
		long add = (long) offset;
		// Clamping to at least 1 keeps the written time nonzero, so the sign chosen from the game
		// rule below always shows.
		long set = Math.max(1, base + add);
		boolean daylight = level.method_8450().method_8355(net.minecraft.class_1928.field_19396);
		level.method_8435(daylight ? set : -set);
		applied = add;
		lastSet = set;
		// Once the offset resets, applied and lastSet are cleared, so the next call sees nothing
		// to undo and goes idle.
		if (offset == 0) {
			applied = 0;
			spin = 0;
			lastSet = Long.MIN_VALUE;
		}
	}

	/**
	 * Draws the overlays, then either the charge warning or the active window's streaks,
	 * borders and countdown.
	 */
	static void render(net.minecraft.class_332 g, net.minecraft.class_9779 delta) {
		net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
		// Nothing is drawn when field_1842 is set or the camera is in a stop.
		if (mc.field_1724 == null || mc.field_1690.field_1842 || ClientTime.cameraInStop()) {
			return;
		}
		int w = g.method_51421();
		int h = g.method_51443();
		float partial = delta.method_60637(false);
		float now = ClientState.ticks + partial;
		cMoon(g, mc, w, h, now);
		Win window = strongest(WINDOWS);
		if (window == null) {
			// No active window: show a pulsing border while charging.
			Win charge = strongest(CHARGES);
			if (charge == null) {
				return;
			}
			float pulse = 0.5f + 0.5f * (float) Math.sin(now * 0.5);
			// k ramps from 0 to 1 over the charge length, growing the border from 1 to 4 pixels
			// and its alpha from 40 to 104, scaled by a pulse between 0.6 and 1.
			float k = Math.min(1f, (now - charge.start) / charge.length);
			border(g, w, h, 1 + (int) (k * 3.0f),
					(int) ((40f + 64f * k) * (0.6f + 0.4f * pulse)) << 24 | 0xEAF6FF);
			// The NEAR warning blinks: it is hidden when (int) now / 3 % 3 is 0, so it shows for 6
			// of every 9 ticks.
			if (charge.mode == NEAR && (int) now / 3 % 3 != 0) {
				String wh = "HEAVEN IS COMING";
				g.method_25300(mc.field_1772, wh,
						Prompts.topCentreX(w, mc.field_1772.method_1727(wh)), 6, 0xFFEAF6FF);
			}
			return;
		}
		float age = now - window.start;
		// Subtracting the 2 spare ticks makes the countdown reach 0 at start + length.
		float left = window.until - 2 - now;
		// Fades in over 10 ticks and out over the last 20; for example, age 5 gives 0.5.
		float fade = Math.max(0f, Math.min(1f, Math.min(age / 10.0f, left / 20.0f)));
		if (fade <= 0) {
			return;
		}
		boolean self = window.mode == SELF;
		int storms = self ? 30 : 16;
		float speed = 0.02f + Math.min(0.06f, age * 0.0004f);
		float inner = Math.min(w, h) * 0.5f;
		float max = (float) Math.sqrt(w * w + h * h) * 0.5f;
		int alpha = (int) ((self ? 112 : 72) * fade);
		for (int i = 0; i < storms; i++) {
			// Steps of 2.39996 radians (the golden angle) spread the streaks evenly. Each streak's
			// phase cycles from 0 to 1, moving it from 0.35 of the inner radius out to half the
			// diagonal while its length and alpha grow.
			double angle = i * 2.39996 + (i % 3) * 0.17;
			float phase = (float) ((now * speed + i * 0.618) % 1.0);
			float r0 = inner * 0.35f + (max - inner * 0.35f) * phase;
			float length = inner * (0.10f + 0.25f * phase);
			int a = (int) (alpha * (0.3f + 0.7f * phase));
			int color = Math.max(0, Math.min(255, a)) << 24 | 0xF4FAFF;
			streak(g, w / 2f, h / 2f, angle, r0, length, color, w, h);
		}
		if (self) {
			for (int b = 0; b < 3; b++) {
				border(g, w, h, 2 + b * 3, (int) ((48 - b * 12) * fade) << 24 | 0xEAF6FF);
			}
			// left is in ticks; dividing by 20 shows seconds.
			String head = String.format(Locale.ROOT, "MADE IN HEAVEN %.1f",
					Math.max(0, left) / 20.0f);
			g.method_25300(mc.field_1772, head,
					Prompts.topCentreX(w, mc.field_1772.method_1727(head)), 6, 0xFFEAF6FF);
		} else {
			border(g, w, h, 2, (int) (48 * fade) << 24 | 0xEAF6FF);
		}
	}

	/**
	 * Gravity shift: a tilted green tint, a horizon line, a side bloom and drifting motes.
	 * Inside: a red sheet rising from the bottom and a heartbeat border. Return: a brief,
	 * shrinking red border pulse.
	 */
	private static void cMoon(net.minecraft.class_332 g, net.minecraft.class_310 mc, int w, int h, float now) {
		if (moonGravUntil >= ClientState.ticks) {
			// Fades in over 6 ticks and out over the last 8.
			float fade = Math.max(0f, Math.min(1f, Math.min((now - moonGravStart) / 6f, (moonGravUntil - now) / 8f)));
			float rel = net.minecraft.class_3532.method_15393(moonGravYaw - mc.field_1724.method_36454());
			// 0.017453292 converts degrees to radians, so side tracks how far the gravity yaw sits
			// from the value of method_36454.
			float side = net.minecraft.class_3532.method_15374(rel * 0.017453292f);
			float tilt = side * 4.5f + net.minecraft.class_3532.method_15374(now * 0.08f) * 1.5f;
			int a = (int) (56f * fade);
			// The push and pop confine the tilt rotation to the tint bands and horizon line; the
			// bands run w/3 past each edge so that rotating them leaves no bare corners.
			g.method_51448().method_22903();
			g.method_51448().method_46416(w / 2f, h / 2f, 0);
			g.method_51448().method_22907(net.minecraft.class_7833.field_40718.rotationDegrees(tilt));
			g.method_51448().method_46416(-w / 2f, -h / 2f, 0);
			int e = w / 3;
			g.method_25296(-e, -e, w + e, h / 7, a << 24 | 0xB8F0C0, 0x00B8F0C0);
			g.method_25296(-e, h - h / 7, w + e, h + e, 0x00B8F0C0, a << 24 | 0xB8F0C0);
			g.method_25294(-e, h / 2, w + e, h / 2 + 1, (int) (34f * fade) << 24 | 0xE6F0DC);
			g.method_51448().method_22909();
			// The bloom sits on the right edge when side is positive and on the left otherwise:
			// six 4-pixel strips whose alpha drops 12 per strip.
			int bloom = (int) (80f * fade * Math.abs(side));
			for (int i = 0; i < 6; i++) {
				int col = Math.max(0, bloom - i * 12) << 24 | 0x6FCF7F;
				if (side > 0) {
					g.method_25294(w - (i + 1) * 4, 0, w - i * 4, h, col);
				} else {
					g.method_25294(i * 4, 0, (i + 1) * 4, h, col);
				}
			}
			// Motes drifting upward on screen and sideways by how far the gravity yaw is
			// off the camera's yaw.
			float dx = side;
			float dy = -0.45f;
			for (int i = 0; i < 22; i++) {
				float speed = 0.006f + (i % 4) * 0.002f;
				float f = (i * 0.618f + now * speed) % 1f;
				// Each mote has a fixed base position from modular arithmetic on its index, and f
				// cycles it along the drift path.
				float bx = (i * 97 + 31) % 101 / 101f;
				float by = (i * 53 + 17) % 89 / 89f;
				int x = (int) (net.minecraft.class_3532.method_15341(bx + dx * f * 0.6f, 1f) * w);
				int y = (int) (net.minecraft.class_3532.method_15341(by + dy * f * 0.6f, 1f) * h);
				int al = (int) (128f * fade * net.minecraft.class_3532.method_15374((float) Math.PI * f));
				int sz = 1 + i % 2;
				g.method_25294(x, y, x + sz, y + sz, Math.max(0, al) << 24 | 0xE6F0DC);
			}
		}
		if (insideUntil >= ClientState.ticks) {
			float age = now - insideStart;
			float left = insideUntil - now;
			float fade = Math.max(0f, Math.min(1f, left / 15f));
			// During the first 10 ticks, a red sheet's top edge rises from the bottom of the
			// screen to the top while it fades out.
			if (age < 10f) {
				float k = age / 10f;
				int top = (int) (h * (1f - k));
				int al = (int) (112f * (1f - k));
				g.method_25296(0, top, w, h, al << 24 | 0x7A0A14, Math.min(255, al + 48) << 24 | 0x3A0208);
			}
			// The sine is raised to the sixth power so each beat is a short spike; the period is
			// 40 ticks, and border thickness swings from 5 to 12.
			float beat = (float) Math.pow(Math.max(0, Math.sin(age * Math.PI / 20.0)), 6);
			int a = (int) ((52f + 64f * beat) * fade);
			int t = 5 + (int) (7f * beat);
			for (int i = 0; i < 4; i++) {
				int col = Math.max(0, a - i * 14) << 24 | 0x8A0A16;
				// Four nested frames, each inset by a quarter of t and fainter by 14 alpha.
				int o = i * t / 4;
				g.method_25294(o, o, w - o, o + t / 4 + 1, col);
				g.method_25294(o, h - o - t / 4 - 1, w - o, h - o, col);
				g.method_25294(o, o, o + t / 4 + 1, h - o, col);
				g.method_25294(w - o - t / 4 - 1, o, w - o, h - o, col);
			}
		}
		float since = now - backAt;
		// Lasts 10 ticks, with the inner frame's inset shrinking from a quarter of the smaller
		// screen side to 0.
		if (since >= 0 && since < 10f) {
			float k = since / 10f;
			int t = (int) (Math.min(w, h) * 0.25f * (1f - k));
			int col = (int) (144f * (1f - k)) << 24 | 0xD01E2C;
			border(g, w, h, Math.max(1, t / 6), col);
			int o = t;
			int th = Math.max(1, 3 - (int) (k * 3));
			g.method_25294(o, o, w - o, o + th, col);
			g.method_25294(o, h - o - th, w - o, h - o, col);
			g.method_25294(o, o, o + th, h - o, col);
			g.method_25294(w - o - th, o, w - o, h - o, col);
		}
	}

	private static void streak(net.minecraft.class_332 g, float cx, float cy, double angle, float r0, float len,
			int col, int w, int h) {
		double c = Math.cos(angle);
		double s = Math.sin(angle);
		// Samples every 3 pixels along the ray and stops at the first point off screen.
		for (float r = r0; r < r0 + len; r += 3.0f) {
			int x = (int) (cx + c * r);
			int y = (int) (cy + s * r);
			if (x < 0 || y < 0 || x >= w || y >= h) {
				break;
			}
			g.method_25294(x, y, x + 2, y + 1, col);
		}
	}

	/**
	 * The four edge rectangles overlap at the corners, so translucent corners are drawn twice.
	 */
	private static void border(net.minecraft.class_332 g, int w, int h, int t, int c) {
		g.method_25294(0, 0, w, t, c);
		g.method_25294(0, h - t, w, h, c);
		g.method_25294(0, 0, t, h, c);
		g.method_25294(w - t, 0, w, h, c);
	}

}
