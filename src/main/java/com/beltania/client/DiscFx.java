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

/**
 * Sounds and HUD overlays for the melt effect and for a stand or memory disc
 * being out, with its countdown.
 */
@Environment(EnvType.CLIENT)
public final class DiscFx {
	/** Melt begins; x holds its duration in ticks. */
	public static final int MELT_START = 87;
	/** The melt ends. */
	public static final int MELT_END = 88;
	/** Disc state, chosen by y: 0 = STAND disc out, 2 = disc cleared, any other = MEMORY disc out; x holds the duration in ticks. */
	public static final int DISC = 89;

	/**
	 * -1 means inactive, since it is always below the current tick.
	 */
	private static int meltUntil = -1;
	private static int meltStart;
	private static int discUntil = -1;
	private static int discKind;

	private DiscFx() {
	}

	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(DiscFx::tick);
		HudRenderCallback.EVENT.register(DiscFx::render);
	}

	static boolean handle(Payloads.Cue cue) {
		class_310 client = class_310.method_1551();
		switch (cue.kind()) {
			case MELT_START -> {
				// Clamped to at least 1 tick, plus 2 spare ticks; e.g. x = 40 at tick 100 gives
				// meltUntil 142.
				meltUntil = ClientState.ticks + Math.max(1, (int) cue.x()) + 2;
				meltStart = ClientState.ticks;
				if (client.field_1724 != null) {
					client.field_1724.method_5783(class_3417.field_14756, 0.6F, 1.3F);
				}
			}
			case MELT_END -> {
				// The end sound plays only if the melt is still running, so a late or repeated end
				// stays silent.
				if (meltUntil >= ClientState.ticks && client.field_1724 != null) {
					client.field_1724.method_5783(class_3417.field_14828, 0.6F, 1.3F);
				}
				meltUntil = -1;
			}
			case DISC -> {
				// y is rounded so small float error still picks the intended kind.
				int kind = (int) Math.round(cue.y());
				if (kind == 2) {
					// Disc cleared: a single crisp confirmation.
					discUntil = -1;
					Cues.flash(5, 0xFFFFFF, 90);
					if (client.field_1724 != null) {
						client.field_1724.method_5783(class_3417.field_14667, 0.8F, 1.3F);
					}
				} else {
					discKind = kind;
					// Same rule as the melt: at least 1 tick plus 2 spare ticks.
					discUntil = ClientState.ticks + Math.max(1, (int) cue.x()) + 2;
					Cues.flash(6, 0xDCE4FF, 140);
					if (client.field_1724 != null) {
						client.field_1724.method_5783(class_3417.field_14770, 1.0F, 0.6F);
					}
				}
			}
			default -> {
				return false;
			}
		}
		return true;
	}

	static boolean melting() {
		return meltUntil >= ClientState.ticks;
	}

	static boolean discOut() {
		return discUntil >= ClientState.ticks;
	}

	/**
	 * Leaving the world clears both timers so nothing carries over into the next one.
	 */
	static void tick(class_310 client) {
		if (client.field_1687 == null || client.field_1724 == null) {
			meltUntil = -1;
			discUntil = -1;
			return;
		}
		// Counted from meltStart, so the first sound plays on the start tick and then every 30
		// ticks.
		if (melting() && (ClientState.ticks - meltStart) % 30 == 0) {
			client.field_1724.method_5783(class_3417.field_15148, 0.4F, 0.5F);
		}
	}

	static void render(class_332 g, class_9779 delta) {
		class_310 client = class_310.method_1551();
		if (client.field_1724 == null || ClientTime.cameraInStop()) {
			return;
		}
		int w = g.method_51421();
		int h = g.method_51443();
		float partial = delta.method_60637(false);
		float time = ClientState.ticks + partial;

		// Melt: a tinted frame fading in, with drips from the top edge.
		if (melting()) {
			// The tint fades in over 20 ticks and then stays at full; e.g. 10 ticks in gives
			// progress 0.5 and alpha 48.
			float progress = Math.min(1.0F, (time - meltStart) / 20.0F);
			int alpha = (int) (96 * progress);
			int dim = 0xB89AE6;
			g.method_25296(0, 0, w, h / 4, (alpha << 24) | dim, dim);
			g.method_25296(0, h - h / 4, w, h, dim, (alpha << 24) | dim);
			for (int i = 0; i < 6; i++) {
				int a = (int) (alpha * (1.0F - i / 6.0F));
				g.method_25294(i * 6, 0, i * 6 + 6, h, (a << 24) | dim);
				g.method_25294(w - i * 6 - 6, 0, w - i * 6, h, (a << 24) | dim);
			}
			// Drips sliding down from the top edge.
			for (int i = 0; i < 14; i++) {
				// Math.max avoids a modulo by zero when the width is 0.
				int x = (i * 151 + 37) % Math.max(1, w);
				float speed = 0.6F + (i * 37 % 10) / 10.0F;
				int len = (int) (((time * speed + i * 23) % 140.0F) * progress);
				g.method_25294(x, 0, x + 2 + i % 2, len, (80 + i * 3) << 24 | 0xD6C2F5);
				g.method_25294(x - 1, Math.max(0, len - 3), x + 3 + i % 2, len, 0x90E6DAFF);
			}
		}

		// Disc out: a spinning disc beside the crosshair with a countdown.
		if (discOut()) {
			if (discKind == 0) {
				// Stand disc: grey bands along the top and bottom edges.
				for (int i = 0; i < 4; i++) {
					int a = 40 - i * 8;
					g.method_25294(0, i * 3, w, i * 3 + 3, (a << 24) | 0x707070);
					g.method_25294(0, h - i * 3 - 3, w, h - i * 3, (a << 24) | 0x707070);
				}
			}
			int cx = w / 2 + 34;
			int cy = h / 2 - 16;
			int radius = 7;
			double spin = time * 0.35;
			// Fake the spin by squashing the disc's width with cos.
			double squash = Math.abs(Math.cos(spin));
			int rx = Math.max(1, (int) Math.round(radius * squash));
			g.method_25294(cx - rx, cy - radius, cx + rx, cy + radius, 0xB0E8ECF4);
			g.method_25294(cx - Math.max(1, rx / 3), cy - 2, cx + Math.max(1, rx / 3), cy + 2,
					discKind == 0 ? 0xE0F2C75C : 0xE0B58CE6);
			// Removes the 2 spare ticks and shows seconds at 20 ticks each; e.g. discUntil 142 at
			// time 100 shows 2.0.
			float left = Math.max(0.0F, (discUntil - 2 - time) / 20.0F);
			g.method_25303(client.field_1772, (discKind == 0 ? "STAND DISC OUT " : "MEMORY DISC OUT ")
					+ String.format(Locale.ROOT, "%.1f", left), cx + radius + 4, cy - 4, 0xFFE8ECF4);
		}
	}
}
