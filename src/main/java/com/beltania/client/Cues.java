/*
 * Sends each incoming cue down a chain of effect handlers, each of which returns true once it has
 * consumed the cue. Only if no handler claims it does the switch on kind act: it plays built-in
 * sounds, starts a screen flash, or forwards to DreamFx, EraseFx, BtdFx or EpitaphFx. The static
 * flash fields hold one shared overlay state. flash() sets them, tick() counts flashTicks down,
 * and DreamFx also zeroes flashTicks directly.
 */
package com.beltania.client;

import com.beltania.net.Payloads;
import com.beltania.registry.ModSounds;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/** Receives {@link Payloads.Cue} packets and converts them into sound + screen presentation. */
@Environment(EnvType.CLIENT)
public final class Cues {
	/**
	 * flashLength keeps the starting count, so flashTicks / flashLength falls from 1 toward 0;
	 * flash(8, …) gives 8/8, then 7/8 after one tick.
	 */
	public static int flashTicks;
	public static int flashLength = 1;
	public static int flashColor = 0xFFFFFF;
	public static int flashAlpha = 110;

	private Cues() {
	}

	public static void handle(Payloads.Cue cue) {
		class_310 client = class_310.method_1551();
		// Cues arriving with no loaded world are dropped before any handler sees them.
		if (client.field_1687 == null) {
			return;
		}
		// The order matters: a kind claimed by an earlier handler never reaches later handlers or
		// the switch.
		if (RequiemFx.handle(cue)) return;
		if (StormFx.handle(cue)) return;
		if (WeightlessFx.handle(cue)) return;
		if (Part6EFx.handle(cue)) return;
		if (MemoryFx.handle(cue)) return;
		if (DiscFx.handle(cue)) return;
		if (HeavenFx.handle(cue)) return;
		if (Part7AFx.handle(cue) || Part7BFx.handle(cue) || Part7CFx.handle(cue) || Part7DFx.handle(cue)
				|| Part7EFx.handle(cue) || Part7FFx.handle(cue) || Part7GFx.handle(cue)) return;
		if (Part8AFx.handle(cue) || Part8BFx.handle(cue) || Part8CFx.handle(cue) || Part8DFx.handle(cue)
				|| Part8EFx.handle(cue) || Part8FFx.handle(cue) || Part8GFx.handle(cue)) return;
		if (Part9Fx.handle(cue)) return;
		if (StylesFx.handle(cue)) return;
		switch (cue.kind()) {
			case 0 -> {
				client.field_1687.method_8486(cue.x(), cue.y(), cue.z(), ModSounds.TIME_STOP, class_3419.field_15248, 2.0F, 0.5F, false);
				client.field_1687.method_8486(cue.x(), cue.y(), cue.z(), class_3417.field_43154,
						class_3419.field_15248, 2.0F, 0.6F, false);
				flash(8, 0xE8E3FF, 90);
			}
			case 1 -> {
				client.field_1687.method_8486(cue.x(), cue.y(), cue.z(), ModSounds.TIME_RESUME, class_3419.field_15248, 2.0F, 0.7F, false);
				flash(6, 0xFFFFFF, 110);
			}
			case 4 -> {
				client.field_1687.method_8486(cue.x(), cue.y(), cue.z(), class_3417.field_15152.comp_349(), class_3419.field_15248, 1.0F, 1.2F, false);
			}
			case 5 -> {
				flash(6, 0xC8A060, 190);
			}
			case 6 -> {
				flash(4, 0x9FE6FF, 90);
			}
			case 7 -> {
				flash(5, 0xFFE38A, 60);
			}
			case 8 -> {
				DreamFx.start((int) cue.x(), cue.entityId());
			}
			case 9 -> {
				DreamFx.end();
			}
			case 40 -> {
				// x is truncated but y is rounded, so a y of 2.9999 yields 3 rather than 2.
				EraseFx.start(cue.entityId(), (int) cue.x(), (int) Math.round(cue.y()));
			}
			case 41 -> {
				EraseFx.end(cue.entityId());
			}
			case 42 -> {
				BtdFx.plant(cue.entityId(), (int) cue.x(), (int) Math.round(cue.y()));
			}
			case 43 -> {
				BtdFx.endLoop(cue.entityId());
			}
			case 44 -> {
				BtdFx.rewind(cue.entityId(), (int) cue.x(), (int) Math.round(cue.y()));
			}
			case 45 -> {
				BtdFx.blast(cue.x(), cue.y(), cue.z());
			}
			case 46 -> {
				EpitaphFx.start((int) cue.x(), cue.entityId());
			}
			case 47 -> {
				EpitaphFx.end();
			}
			case 48 -> {
				EpitaphFx.seen();
			}
			// Kinds such as 2 and 3 land here and do nothing unless an earlier handler claimed
			// them.
			default -> {
			}
		}
	}

	/**
	 * A new flash replaces any running one outright; nothing is blended or queued.
	 */
	static void flash(int ticks, int color, int alpha) {
		flashTicks = ticks;
		flashLength = ticks;
		flashColor = color;
		flashAlpha = alpha;
	}

	public static void tick() {
		if (flashTicks > 0) {
			flashTicks--;
		}
	}

}
