package com.beltania.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_3417;

/**
 * Dream: while active, a short bell riff loops for the local player, and the
 * Reaper's entity id is tracked for other effects.
 */
@Environment(EnvType.CLIENT)
public final class DreamFx {
	// Semitone offsets of the riff; 12 plays at the base pitch.
	private static final int[] TUNE = {12, 16, 19, 16, 14, 12, 7, 9, 12, 16, 14, 12};

	private static int until = -1;
	private static int reaperId = -1;
	private static int note;
	private static int noteIn;

	private DreamFx() {
	}

	public static void start(int ticks, int reaper) {
		// At least 1 tick, plus 5 spare ticks before the riff stops by itself.
		until = ClientState.ticks + Math.max(1, ticks) + 5;
		reaperId = reaper;
		note = 0;
		noteIn = 0;
		// Cancels any flash still running.
		Cues.flashTicks = 0;
	}

	public static void end() {
		until = -1;
		reaperId = -1;
	}

	public static boolean active() {
		return until >= ClientState.ticks;
	}

	public static boolean isReaper(int ownerId) {
		return active() && ownerId == reaperId;
	}

	/** Run the riff. */
	static void tick(class_310 client) {
		if (client.field_1724 == null || client.field_1687 == null) {
			end();
			return;
		}
		if (!active()) {
			reaperId = -1;
			return;
		}

		// After each note noteIn is reset to 5 and has to count down to 0, so a note plays every 6
		// ticks.
		if (noteIn-- <= 0) {
			noteIn = 5;
			// The offset is measured from 12; e.g. 19 gives 2^(7/12) ≈ 1.50 and 7 gives 2^(-5/12)
			// ≈ 0.75.
			float pitch = (float) Math.pow(2.0, (TUNE[note % TUNE.length] - 12) / 12.0);
			client.field_1724.method_5783(class_3417.field_14725.comp_349(), 0.7F, pitch);
			note++;
		}
	}

}
