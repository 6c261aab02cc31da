/*
 * Turns server cue payloads into client-side storm, meter, room and oxygen effects. handle maps
 * cue kinds 70 to 76 onto static state: a map of storms keyed by entity id, the snail meter, and
 * absolute expiry ticks for the room and oxygen overlays. tick expires and decays that state and
 * plays timed sounds, and render draws overlays from the same state on every HUD frame. All timing
 * is compared against ClientState.ticks, and register must run once so tick and render receive
 * events.
 */
package com.beltania.client;

import com.beltania.net.Payloads;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4184;
import net.minecraft.class_9779;

@Environment(EnvType.CLIENT)
public final class StormFx {
	private StormFx() {}

	/**
	 * A storm's position plus its absolute start and expiry ticks; start drives the fade-in and
	 * lead-in, and until drives fade-out and removal.
	 */
	private static final class Storm {
		final class_243 at;
		final int start, until;
		Storm(class_243 at, int start, int until) {
			this.at = at;
			this.start = start;
			this.until = until;
		}
	}

	/**
	 * Keyed by the cue's entity id, so a repeated kind 70 for the same id replaces the storm and
	 * restarts its timer.
	 */
	private static final Map<Integer, Storm> STORMS = new HashMap<>();
	private static float snail;
	/**
	 * Far in the past so the decay in tick is not held back before the first kind 72 cue.
	 */
	private static int snailAt = -1000;
	private static int roomUntil = -1;
	private static int roomStart = -1;
	private static int oxygenUntil = -1;

	/**
	 * Storm lifetime in ticks; STORM_TELL is the lead-in before rain and thunder, and STORM_R is
	 * the horizontal radius counted as inside.
	 */
	static final int STORM_TICKS = 160;
	static final int STORM_TELL = 20;
	static final double STORM_R = 12.0;
	/**
	 * Starts at 0, so the first thunder plays as soon as a storm passes its lead-in.
	 */
	private static int thunderAt;

	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(StormFx::tick);
		HudRenderCallback.EVENT.register(StormFx::render);
	}

	/**
	 * Returns false for kinds it does not handle, so the caller can route the cue elsewhere.
	 */
	static boolean handle(Payloads.Cue c) {
		class_310 mc = class_310.method_1551();
		switch (c.kind()) {
			case 70 -> {
				STORMS.put(c.entityId(), new Storm(new class_243(c.x(), c.y(), c.z()), ClientState.ticks, ClientState.ticks + STORM_TICKS));
				if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_15020, 0.8F, 0.6F);
			}
			case 71 -> STORMS.remove(c.entityId());
			case 72 -> {
				// Clamped to 0..100, e.g. x = 130 gives 100 and x = -5 gives 0.
				snail = (float) Math.max(0, Math.min(100, c.x()));
				snailAt = ClientState.ticks;
			}
			case 73 -> {
				if (mc.field_1687 != null) mc.field_1687.method_8509(2);
				if (mc.field_1724 != null && mc.field_1724.method_19538().method_1022(new class_243(c.x(), c.y(), c.z())) < 20) {
					Cues.flash(3, 0xE8F4FF, 90);
				}
			}
			case 74 -> {
				roomStart = ClientState.ticks;
				roomUntil = ClientState.ticks + 200;
				if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_14541, 0.8F, 0.7F);
			}
			case 75 -> {
				// The closing sound plays only if the room was still active; the overlay is
				// switched off either way.
				if (roomUntil >= ClientState.ticks && mc.field_1724 != null) {
					mc.field_1724.method_5783(class_3417.field_14664, 0.8F, 0.7F);
				}
				roomUntil = -1;
			}
			// Duration clamped to 1..200 ticks past now, e.g. x = 500 gives 200 and x = 0 gives 1.
			case 76 -> oxygenUntil = ClientState.ticks + Math.max(1, Math.min(200, (int) c.x()));
			default -> { return false; }
		}
		return true;
	}

	/**
	 * Returns the closest unexpired storm within 48 blocks, or null; the strict comparison keeps
	 * the first storm found on a tie. Callers must ensure field_1724 is non-null.
	 */
	private static Storm nearest(class_310 mc) {
		Storm best = null;
		// squared search radius of 48 blocks
		double bd = 48.0 * 48.0;
		for (Storm s : STORMS.values()) {
			if (s.until < ClientState.ticks) continue;
			double d = mc.field_1724.method_19538().method_1025(s.at);
			if (d < bd) { bd = d; best = s; }
		}
		return best;
	}

	static void tick(class_310 mc) {
		// With no world or player, all effect state is reset so nothing carries over.
		if (mc.field_1687 == null || mc.field_1724 == null) {
			STORMS.clear(); roomUntil = -1; oxygenUntil = -1; snail = 0;
			return;
		}
		STORMS.values().removeIf(s -> s.until < ClientState.ticks);
		// After 30 ticks without an update the meter drops by 4 per tick, so a full 100 reaches 0
		// in 25 ticks.
		if (ClientState.ticks - snailAt > 30) snail = Math.max(0, snail - 4);

		Storm s = nearest(mc);
		if (s != null && ClientState.ticks - s.start > STORM_TELL) {
			// The extra block of margin matches the rain-streak test in render.
			boolean inside = horizontal(mc.field_1724.method_19538(), s.at) <= STORM_R + 1;
			if (inside && ClientState.ticks % 20 == 0) {
				mc.field_1724.method_5783(class_3417.field_14946, 0.35F, 0.9F);
			}
			if (ClientState.ticks >= thunderAt) {
				// The next thunder is 50 to 109 ticks away, randomised so the strikes do not sound
				// regular.
				thunderAt = ClientState.ticks + 50 + (int) (Math.random() * 60);
				mc.field_1687.method_8486(s.at.field_1352, s.at.field_1351 + 10, s.at.field_1350,
						class_3417.field_14865, class_3419.field_15252, 0.5F, 0.7F, false);
			}
		}
		if (roomUntil >= ClientState.ticks && ClientState.ticks % 30 == 0) {
			mc.field_1724.method_5783(class_3417.field_15114.comp_349(), 0.2F, 0.5F);
		}
	}

	private static double horizontal(class_243 from, class_243 center) {
		double dx = from.field_1352 - center.field_1352;
		double dz = from.field_1350 - center.field_1350;
		return Math.sqrt(dx * dx + dz * dz);
	}

	/**
	 * Adds the partial tick to the tick count so fades move smoothly between ticks.
	 */
	static void render(class_332 g, class_9779 delta) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null || mc.field_1687 == null || ClientTime.cameraInStop()) return;
		int w = g.method_51421(), h = g.method_51443();
		float d = delta.method_60637(false);
		float now = ClientState.ticks + d;

		Storm s = nearest(mc);
		if (s != null) {
			float age = now - s.start;
			float left = Math.max(0, s.until - now);
			// Fades in over the lead-in and out over the last 10 ticks, e.g. age 10 with 5 ticks
			// left gives 0.5 * 0.5 = 0.25.
			float dark = Math.min(1, age / STORM_TELL) * Math.min(1, left / 10);
			double hd = horizontal(mc.field_1724.method_19538(), s.at);
			// Full strength within 24 blocks horizontally and zero at 48, e.g. 36 blocks gives
			// 0.5.
			float near = (float) Math.max(0, Math.min(1, (STORM_R * 4 - hd) / (STORM_R * 2)));
			int fog = (int) (0x58 * dark * near);
			g.method_25296(0, 0, w, h / 2, (fog << 24) | 0x1E2433, 0x1E2433);

			if (hd <= STORM_R + 1 && age > STORM_TELL) {
				for (int i = 0; i < 40; i++) {
					// Each of the 40 streaks gets its own offset and one of three fall speeds, so
					// they do not move in step.
					float phase = (i * 0.137F + now * 0.06F * (1 + i % 3 * 0.3F)) % 1;
					int x = (i * 97 + (int) (now * 3)) % (w + 40) - 20;
					int y = (int) (phase * (h + 30)) - 20;
					g.method_25294(x, y, x + 1, y + 9, 0x40BFD8F0);
				}
			}
			// The rainbow begins 8 ticks before the lead-in ends and reaches full strength 12
			// ticks later.
			if (age > STORM_TELL - 8) {
				rainbow(g, mc, s, w, h, d, Math.min(1, (age - (STORM_TELL - 8)) / 12) * Math.min(1, left / 10));
			}
		}

		if (snail > 0) {
			float k = snail / 100F;
			float pulse = 0.6F + 0.4F * (float) Math.sin(now * 0.2F);
			// Only a full meter pulses; below 100 the tint scales linearly with the meter.
			int tint = (int) (0x70 * k * (snail >= 100 ? pulse : 1));
			int edge = 2 + (int) (k * 14);
			g.method_25296(0, h - edge * 3, w, h, 0x0058C040, (tint << 24) | 0x58C040);
			g.method_25296(0, 0, w, edge, (tint << 24) | 0x58C040, 0x0058C040);
			g.method_25294(0, 0, edge / 2, h, ((tint / 2) << 24) | 0x58C040);
			g.method_25294(w - edge / 2, 0, w, h, ((tint / 2) << 24) | 0x58C040);
		}

		if (roomUntil >= ClientState.ticks) {
			// The overlay fades in over 6 ticks after kind 74.
			float fade = Math.min(1, (now - roomStart) / 6.0F);
			g.method_25294(0, 0, w, h, ((int) (0x38 * fade) << 24) | 0x7A5A36);
			int frame = 14;
			int frameCol = ((int) (0xB0 * fade) << 24) | 0x3B2414;
			g.method_25294(0, 0, w, frame, frameCol);
			g.method_25294(0, 0, frame, h, frameCol);
			g.method_25294(w - frame, 0, w, h, frameCol);
			g.method_25294(frame, frame, frame + 2, h, ((int) (0x80 * fade) << 24) | 0xC8A070);
			g.method_25294(w - frame - 2, frame, w - frame, h, ((int) (0x80 * fade) << 24) | 0xC8A070);
			String title = "IN THE GHOST ROOM";
			String sub = "you see them through the walls";
			String[] moves = {
					"LMB  throw a ball out",
					"X  drop the piano",
					"G  open a door behind them",
					"R  step out of that door",
					"Z  step out of this door",
			};
			int bw = Math.max(mc.field_1772.method_1727(title), mc.field_1772.method_1727(sub));
			for (String m : moves) bw = Math.max(bw, mc.field_1772.method_1727(m));
			int x = w - frame - 8 - bw;
			int y = h / 2 - 40;
			// The panel height covers the title and subtitle rows (24 pixels) plus 10 pixels per
			// move line.
			g.method_25294(x - 5, y - 4, x + bw + 5, y + 24 + moves.length * 10 + 1, ((int) (0x90 * fade) << 24) | 0x2A1A0E);
			Prompts.keepClear(x - 5, y - 4, x + bw + 5, y + 24 + moves.length * 10 + 1);
			g.method_25303(mc.field_1772, title, x, y, 0xFFE8D3B0);
			g.method_25303(mc.field_1772, sub, x, y + 10, 0xFFB89A78);
			y += 24;
			for (String m : moves) {
				g.method_25303(mc.field_1772, m, x, y, 0xFFF2E6C8);
				y += 10;
			}
		}

		if (oxygenUntil >= ClientState.ticks) {
			float pulse = 0.5F + 0.5F * (float) Math.sin(now * 0.35F);
			int haze = (int) (0x30 + 0x30 * pulse);
			g.method_25294(0, 0, w, h, (haze << 24) | 0xE8F6FF);
			Prompts.add("PURE OXYGEN - GET OUT",
					(ClientState.ticks / 5 % 3 != 0) ? 0xFFB8E4FF : 0xFFE8F6FF, 82);
		}
	}

	/**
	 * Seven band colours, drawn from the outer arc inward.
	 */
	private static final int[] RB = {0xFF4040, 0xFF9A30, 0xFFE040, 0x50E050, 0x40A0FF, 0x5050D0, 0xA050E0};

	/**
	 * Projects the storm centre onto the screen using the camera's field of view and angles, then
	 * draws concentric half-circles of dots around that point.
	 */
	private static void rainbow(class_332 g, class_310 mc, Storm s, int w, int h, float delta, float alpha) {
		if (alpha <= 0.01F) return;
		class_4184 cam = mc.field_1773.method_19418();
		class_243 eye = cam.method_19326();
		class_243 to = s.at.method_1020(eye);
		double dist = Math.sqrt(to.field_1352 * to.field_1352 + to.field_1350 * to.field_1350);
		// Very close to the centre, the direction is unreliable, so flat bands are drawn across
		// the top of the screen instead.
		if (dist < 5) {
			for (int i = 0; i < RB.length; i++) {
				int a = (int) (0x50 * alpha);
				g.method_25294(0, 2 + i * 3, w, 5 + i * 3, (a << 24) | RB[i]);
			}
			return;
		}
		double vfov = Math.toRadians(mc.field_1690.method_41808().method_41753());
		double tanV = Math.tan(vfov / 2);
		// The horizontal half-angle tangent is the vertical one scaled by the aspect ratio.
		double tanH = tanV * w / h;
		float yaw = cam.method_19330();
		float pitch = cam.method_19329();
		double angTo = Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350));
		double dYaw = Math.toRadians(wrap(angTo - yaw));
		// A storm more than 100 degrees off the view direction is not drawn.
		if (Math.abs(dYaw) > Math.toRadians(100)) return;
		// The angle is clamped to 1.45 rad so the tangent stays finite near 90 degrees.
		double cx = w / 2.0 + Math.tan(Math.max(-1.45, Math.min(1.45, dYaw))) / tanH * (w / 2.0);
		double elev = Math.atan2(to.field_1351, dist);
		double dPitch = elev - Math.toRadians(-pitch);
		double cy = h / 2.0 - Math.tan(Math.max(-1.45, Math.min(1.45, dPitch))) / tanV * (h / 2.0);
		double rad = Math.atan2(STORM_R * 0.8, dist);
		// The radius comes from the angular size of 0.8 * STORM_R at this distance and is kept
		// between 30 pixels and 1.5 screen widths.
		double r = Math.min(w * 1.5, Math.max(30, (Math.tan(rad) / tanV) * (h / 2.0)));
		double thick = Math.max(2, r * 0.035);
		for (int i = 0; i < RB.length; i++) {
			double rr = r - i * thick;
			int a = (int) (0x60 * alpha);
			int col = (a << 24) | RB[i];
			// Dot count grows with arc radius, between 24 and 180 per band.
			int steps = (int) Math.max(24, Math.min(180, rr / 2));
			for (int k = 0; k <= steps; k++) {
				double ang = Math.PI * k / steps;
				int x = (int) (cx - Math.cos(ang) * rr);
				int y = (int) (cy - Math.sin(ang) * rr);
				if (x < -4 || x > w + 4 || y < -4 || y > h + 4) continue;
				int sz = (int) Math.ceil(thick);
				g.method_25294(x, y, x + sz, y + sz, col);
			}
		}
	}

	/**
	 * Brings an angle into -180..180, e.g. 270 gives -90, and -200 stays -200 after % and then
	 * becomes 160.
	 */
	private static double wrap(double deg) {
		deg %= 360;
		if (deg > 180) deg -= 360;
		if (deg < -180) deg += 360;
		return deg;
	}
}
