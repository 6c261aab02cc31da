package com.beltania.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_9779;

import org.joml.Vector3f;

/**
 * Epitaph: a red particle figure is drawn ahead of the foreseen target along
 * its smoothed horizontal velocity, and a red film-strip frame is shown on the
 * HUD that pulses when this player is reported as seen.
 */
@Environment(EnvType.CLIENT)
public final class EpitaphFx {
	private static final class_2390 FUTURE = new class_2390(new Vector3f(1.0F, 0.42F, 0.52F), 0.6F);
	private static final class_2390 FUTURE_FAINT = new class_2390(new Vector3f(0.7F, 0.2F, 0.3F), 0.45F);

	private static int until = -1;
	private static int target = -1;
	/**
	 * Starts far in the past so the pulse is 0 until the first seen().
	 */
	private static int seenAt = -1000;
	private static int phase;
	private static class_243 last;
	private static class_243 drift = class_243.field_1353;

	private EpitaphFx() {
	}

	public static void start(int ticks, int foreseen) {
		until = ClientState.ticks + Math.max(1, ticks) + 2;
		target = foreseen;
		// Forgets the previous position so the first step is not measured against a former target.
		last = null;
		drift = class_243.field_1353;
		class_310 client = class_310.method_1551();
		if (client.field_1724 != null) {
			client.field_1724.method_5783(class_3417.field_19167, 0.5F, 1.4F);
		}
	}

	public static void end() {
		until = -1;
		target = -1;
	}

	/** Pulses the frame while active. */
	public static void seen() {
		if (!active()) {
			return;
		}
		seenAt = ClientState.ticks;
		// Jumps the sprocket phase forward so the strip visibly lurches.
		phase += 9;
		class_310 client = class_310.method_1551();
		if (client.field_1724 != null) {
			client.field_1724.method_5783(class_3417.field_14561, 0.6F, 0.5F);
		}
	}

	public static boolean active() {
		return until >= ClientState.ticks;
	}

	/** Draws the figure ahead of the target along its smoothed velocity. */
	static void tick(class_310 client) {
		if (client.field_1687 == null || client.field_1724 == null) {
			end();
			return;
		}
		if (!active()) {
			return;
		}
		phase++;

		// The target may not be loaded on this client; then no figure is drawn this tick.
		class_1297 entity = client.field_1687.method_8469(target);
		if (entity == null) {
			return;
		}
		class_243 pos = entity.method_19538();
		// Smoothed horizontal velocity estimate.
		if (last != null) {
			class_243 step = pos.method_1020(last);
			// Exponential smoothing: 70% old estimate plus 30% of the latest step, with vertical
			// motion dropped.
			drift = drift.method_1021(0.7).method_1019(new class_243(step.field_1352, 0.0, step.field_1350).method_1021(0.3));
		}
		last = pos;

		// Looks 20 ticks ahead, capped at 5 blocks so fast movement cannot push the figure far
		// away.
		class_243 ahead = drift.method_1021(20.0);
		if (ahead.method_1033() > 5.0) {
			ahead = ahead.method_1029().method_1021(5.0);
		}

		// A red figure where the target is heading.
		if (ClientState.ticks % 3 == 0) {
			FxTrail.figure(client, pos.method_1019(ahead), entity.method_36454(), entity.method_17682(), FUTURE);
		}
		// The faint halfway figure appears only when the lead is longer than 1 block.
		if (ClientState.ticks % 6 == 0 && ahead.method_1027() > 1.0) {
			FxTrail.figure(client, pos.method_1019(ahead.method_1021(0.5)), entity.method_36454(), entity.method_17682(), FUTURE_FAINT);
		}
	}

	/** The red film-strip frame, pulsing on sight. */
	static void render(class_332 g, class_9779 delta) {
		// Does not draw while EraseFx is active, since both draw the same sprocket frame.
		if (!active() || class_310.method_1551().field_1724 == null || EraseFx.active()) {
			return;
		}
		int w = g.method_51421();
		int h = g.method_51443();
		// The pulse starts at 6 on the tick of seen() and falls by 1 per tick; alpha therefore
		// runs from 168 down to 48.
		int pulse = Math.max(0, 6 - (ClientState.ticks - seenAt));
		int alpha = 48 + pulse * 20;
		EraseFx.sprockets(g, w, h, (alpha << 24) | 0xC0182E, phase);
		// Thin red lines just inside the sprockets.
		g.method_25294(16, 0, 17, h, (32 + pulse * 16) << 24 | 0xC0182E);
		g.method_25294(w - 17, 0, w - 16, h, (32 + pulse * 16) << 24 | 0xC0182E);
		if (pulse > 0) {
			int burst = (pulse * 12) << 24 | 0xC0182E;
			g.method_25294(0, 0, w, 3, burst);
			g.method_25294(0, h - 3, w, h, burst);
		}
	}
}
