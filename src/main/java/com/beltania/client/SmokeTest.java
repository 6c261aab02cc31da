/*
 * Runs an unattended screenshot pass whenever the beltania.smoke property names an output
 * directory. Before a world exists, each tick skips onboarding and creates a fresh world from the
 * title screen once, and quits after 3600 idle ticks. On the first tick inside a world it builds a
 * timeline of Steps, sorted by tick, and then runs every step whose tick has arrived. Steps act on
 * the client directly or hop to the integrated server thread through server(). Screenshots and
 * progress lines are written into the output directory.
 */
package com.beltania.client;

import com.beltania.command.StandCommand;
import com.beltania.entity.Owned;
import com.beltania.entity.StandBound;
import com.beltania.npc.NpcManager;
import com.beltania.npc.Side;
import com.beltania.npc.Skill;
import com.beltania.registry.ModBlocks;
import com.beltania.stand.Key;
import com.beltania.stand.Kits;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;
import com.beltania.time.TimeEngine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1132;
import net.minecraft.class_1157;
import net.minecraft.class_1267;
import net.minecraft.class_1308;
import net.minecraft.class_1576;
import net.minecraft.class_1928;
import net.minecraft.class_1934;
import net.minecraft.class_1940;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_3222;
import net.minecraft.class_434;
import net.minecraft.class_442;
import net.minecraft.class_5285;
import net.minecraft.class_5317;
import net.minecraft.class_5498;
import net.minecraft.class_7712;
import net.minecraft.class_7924;
import net.minecraft.class_8032;

/**
 * Client side automated screenshot run.
 */
@Environment(EnvType.CLIENT)
public final class SmokeTest {
	/**
	 * A null or empty value disables the run entirely, as enabled() checks.
	 */
	private static final String DIR = System.getProperty("beltania.smoke");
	private static final List<Step> STEPS = new ArrayList<>();
	/**
	 * A value of -1 marks the timeline as not yet built; after building, it counts in-world ticks
	 * starting from 1.
	 */
	private static int tick = -1;
	/**
	 * Index of the next unrun step in STEPS.
	 */
	private static int cursor;
	private static boolean worldRequested;
	/**
	 * Counts only the ticks spent outside a world; in-world ticks return early before it is
	 * incremented.
	 */
	private static int idleTicks;

	@Environment(EnvType.CLIENT)
	private record Step(int at, Consumer<class_310> run) {
	}

	private SmokeTest() {
	}

	public static boolean enabled() {
		return DIR != null && !DIR.isEmpty();
	}

	private static void at(int t, Consumer<class_310> r) {
		STEPS.add(new Step(t, r));
	}

	/**
	 * Appends to smoke-log.txt and creates it if absent. Any I/O error is dropped so logging can
	 * never stop the run.
	 */
	private static void log(String line) {
		try {
			Files.writeString(Path.of(DIR, "smoke-log.txt"), line + System.lineSeparator(),
				StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (Exception ignored) {
		}
	}

	private static void shot(class_310 mc, String name) {
		mc.method_1566().method_2000();
		// The file lands in DIR as name.png, and its log line is written from the callback once
		// saving completes.
		class_318.method_22690(new File(DIR), name + ".png", mc.method_1522(), c -> log("shot " + name));
	}

	/**
	 * The player UUID is read on the client thread, and the server player is looked up by it
	 * inside execute on the server thread. Nothing runs without an integrated server or a local
	 * player, and exceptions are logged instead of thrown.
	 */
	private static void server(class_310 mc, Consumer<class_3222> r) {
		class_1132 srv = mc.method_1576();
		if (srv == null || mc.field_1724 == null) {
			return;
		}
		UUID id = mc.field_1724.method_5667();
		srv.execute(() -> {
			class_3222 sp = srv.method_3760().method_14602(id);
			if (sp != null) {
				try {
					r.accept(sp);
				} catch (Exception e) {
					log("server step failed: " + e);
				}
			}
		});
	}

	/**
	 * Schedules the key down at tick at and the key up at at + hold.
	 */
	private static void press(class_310 mc, Key k, int at, int hold) {
		at(at, m -> Keybinds.send(k, true));
		at(at + hold, m -> Keybinds.send(k, false));
	}

	/**
	 * Each kit section spans 345 ticks. Starting at t = 40, m = 85, the key bases are 85, 130,
	 * 175, 220, 265 and 310, the late shot is at 352, cleanup runs at 380, and the next kit starts
	 * at 385.
	 */
	private static void build() {
		int t = 40;
		at(t, mc -> {
			mc.field_1690.field_1837 = false;
			mc.field_1690.field_1842 = false;
			mc.method_1577().method_4910(class_1157.field_5653);
			log("smoke start");
		});

		// The filter is read from smoke-only.txt in the parent of DIR, one trimmed kit id per
		// non-blank line. A missing file, an empty file or a read error leaves the set empty,
		// which runs every kit.
		Set<String> only = new HashSet<>();
		try {
			Path f = Path.of(DIR).toAbsolutePath().getParent().resolve("smoke-only.txt");
			if (Files.exists(f)) {
				for (String l : Files.readAllLines(f)) {
					if (!l.isBlank()) {
						only.add(l.trim());
					}
				}
			}
		} catch (Exception ignored) {
		}
		for (StandKit kit : Kits.all()) {
			String id = kit.id;
			if (!only.isEmpty() && !only.contains(id)) {
				continue;
			}
			// On the server: assign and summon the stand, call method_31472 on every class_1308
			// within 40 of the player's box that is neither Owned nor StandBound, then reposition
			// the player at their own coordinates with rotation values 0 and 5.
			at(t, mc -> server(mc, sp -> {
				StandManager.setStand(sp, kit);
				StandRuntime rt = StandManager.get(sp);
				StandManager.summon(rt);
				sp.method_51469().method_8390(class_1308.class,
					sp.method_5829().method_1014(40.0), e -> !(e instanceof Owned) && !(e instanceof StandBound))
					.forEach(h -> h.method_31472());
				sp.field_13987.method_14363(sp.method_23317(), sp.method_23318(), sp.method_23321(), 0.0f, 5.0f);
			}));
			at(t + 40, mc -> server(mc, sp -> {
				// The dummy is spawned 3.5 blocks along +z from the player and turned to 180.
				class_1576 d = StandCommand.spawnDummy(sp.method_51469(), sp.method_19538().method_1031(0.0, 0.0, 3.5));
				if (d != null) {
					d.method_36456(180.0f);
				}
			}));

			// The camera sequence closes any screen, then takes a back shot at t+25 and a front
			// shot at t+37 after perspective switches that leave 10 ticks to settle.
			at(t + 2, mc -> mc.method_1507(null));
			at(t + 15, mc -> mc.field_1690.method_31043(class_5498.field_26665));
			at(t + 25, mc -> shot(mc, id + "_1_idle_back"));
			at(t + 27, mc -> mc.field_1690.method_31043(class_5498.field_26666));
			at(t + 37, mc -> shot(mc, id + "_2_idle_front"));
			at(t + 39, mc -> mc.field_1690.method_31043(class_5498.field_26665));

			int m = t + 45;
			// These three arrays are read together by index i: the key to press, its hold ticks,
			// and the delay before the screenshot.
			Key[] keys = {Key.JAB, Key.SIGNATURE, Key.SPECIAL_1, Key.SPECIAL_2, Key.HEAVY, Key.ULTIMATE};
			int[] hold = {8, 18, 3, 3, 10, 2};
			int[] shotAfter = {4, 10, 6, 8, 12, 20};
			for (int i = 0; i < keys.length; i++) {
				Key k = keys[i];
				int base = m + i * 45;
				// Two ticks before each press the server refills stamina and resource, clears that
				// slot's cooldown and recovery, and runs smokePrepare. It then ends the player's
				// time fields and removes SAND_CONSTRUCT blocks in a box from -8,-2,-8 to 8,4,8.
				// Slot.valueOf needs a Slot with the same name as each Key; a mismatch throws and
				// is logged by server().
				at(base - 2, mc -> server(mc, sp -> {
					StandRuntime rt = StandManager.get(sp);
					if (rt == null) {
						return;
					}
					rt.stamina = rt.maxStamina();
					rt.resource = rt.kit.resourceMax;
					rt.cooldownUntil[Slot.valueOf(k.name()).ordinal()] = 0;
					rt.kit.smokePrepare(rt, Slot.valueOf(k.name()));

					rt.recoveryUntil = 0;

					TimeEngine.endFieldsOwnedBy(sp.method_51469(), sp.method_5628());

					class_2338 c = sp.method_24515();
					for (class_2338 bp : class_2338.method_10097(
						c.method_10069(-8, -2, -8), c.method_10069(8, 4, 8))) {
						if (sp.method_51469().method_8320(bp).method_27852(ModBlocks.SAND_CONSTRUCT)) {
							sp.method_51469().method_8650(bp, false);
						}
					}
				}));
				press(null, k, base, hold[i]);
				// Move shots are numbered from 3, giving names from id_3_jab through
				// id_8_ultimate.
				String name = id + "_" + (3 + i) + "_" + k.name().toLowerCase();
				at(base - 1, mc -> mc.field_1690.method_31043(class_5498.field_26664));
				at(base + shotAfter[i], mc -> shot(mc, name));
				// The signature key is released at base+18, before the wide view switch at base+22
				// and the shot at base+32.
				if (k == Key.SIGNATURE) {

					at(base + 22, mc -> mc.field_1690.method_31043(class_5498.field_26665));
					at(base + 32, mc -> shot(mc, id + "_4b_signature_wide"));
				}
			}
			String late = id + "_9_ultimate_late";
			// This is 42 ticks after the ultimate press, well past its own shot at base+20.
			at(m + (keys.length - 1) * 45 + 42, mc -> shot(mc, late));
			t = m + keys.length * 45 + 30;

			// Five ticks before the next kit, any leftover time fields owned by the player are
			// ended.
			at(t - 5, mc -> server(mc, sp -> TimeEngine.endFieldsOwnedBy(sp.method_51469(), sp.method_5628())));
		}

		// The closing sequence starts at the t left by the loop, or at 40 if the filter matched no
		// kit.
		at(t, mc -> {
			mc.field_1690.method_31043(class_5498.field_26664);
			StandKit kit = Kits.get("star_platinum");
			server(mc, sp -> {
				StandManager.setStand(sp, kit);

				StandManager.summon(StandManager.get(sp));
			});
		});
		at(t + 10, mc -> mc.method_1507(new StandCardScreen(Kits.get("star_platinum"))));
		at(t + 20, mc -> shot(mc, "zz_card"));
		at(t + 25, mc -> mc.method_1507(null));
		at(t + 30, mc -> shot(mc, "zz_hud_first_person"));

		// After sorting, these interleave with the steps above: close at t+25, compact at t+26,
		// shot at t+28, restore at t+29, first-person shot at t+30.
		at(t + 26, mc -> com.beltania.client.ClientPrefs.compactHud = true);
		at(t + 28, mc -> shot(mc, "zz_hud_compact"));
		at(t + 29, mc -> com.beltania.client.ClientPrefs.compactHud = false);
		at(t + 32, mc -> mc.method_1507(new CodexScreen()));
		at(t + 42, mc -> shot(mc, "zz_codex"));
		at(t + 44, mc -> {
			if (mc.field_1755 instanceof CodexScreen c) {
				c.showCommandsForShot();
			}
		});
		at(t + 54, mc -> shot(mc, "zz_codex_commands"));
		at(t + 55, mc -> {
			if (mc.field_1755 instanceof CodexScreen c) {
				c.showPartForShot(7);
			}
		});
		at(t + 56, mc -> shot(mc, "zz_codex_part7"));
		at(t + 57, mc -> mc.method_1507(null));

		at(t + 58, mc -> com.beltania.client.DreamFx.start(60, -1));
		at(t + 75, mc -> shot(mc, "zz_dream"));

		at(t + 125, mc -> {
			if (mc.field_1724 != null) {
				com.beltania.client.BtdFx.rewind(mc.field_1724.method_5628(), 30, 0);
			}
		});
		at(t + 137, mc -> shot(mc, "zz_btd_rewind"));

		at(t + 160, mc -> server(mc, sp -> {
			// The horizontal look vector is normalised, and across is its perpendicular. For a
			// look of (0,0,1), across is (-1,0,0), so the two NPCs stand 7 blocks ahead, 2 blocks
			// to either side.
			class_243 look = sp.method_5720().method_18805(1.0, 0.0, 1.0).method_1029();

			class_243 across = new class_243(-look.field_1350, 0.0, look.field_1352);
			class_243 mid = sp.method_19538().method_1019(look.method_1021(7.0));
			NpcManager.create(sp.method_51469(), mid.method_1019(across.method_1021(2.0)), 0.0f, "star_platinum", Side.RED,
				Skill.EXPERT, false);
			NpcManager.create(sp.method_51469(), mid.method_1019(across.method_1021(-2.0)), 0.0f, "the_world", Side.BLUE,
				Skill.EXPERT, false);
		}));
		at(t + 230, mc -> shot(mc, "zz_npc_fight"));
		at(t + 262, mc -> shot(mc, "zz_npc_fight_late"));

		at(t + 265, mc -> mc.method_1507(new ArenaScreen()));
		at(t + 290, mc -> shot(mc, "zz_arena"));
		at(t + 295, mc -> mc.method_1507(null));
		at(t + 300, mc -> {
			log("smoke done");
			// The client exits once the run finishes.
			mc.method_1592();
		});

		// List.sort is stable, so steps sharing a tick keep their insertion order, for example the
		// camera and server steps at the same t.
		STEPS.sort(Comparator.comparingInt(Step::at));
	}

	/**
	 * Starting from the empty string, the first tick always logs the current screen.
	 */
	private static String lastScreen = "";

	private static void createWorld(class_310 mc) {
		// The flag is set first, so even a failed attempt is never retried.
		worldRequested = true;
		log("creating smoke world");
		// Four game rules are set to false before the world is created.
		class_1928 rules = new class_1928();
		rules.method_20746(class_1928.field_19390).method_20758(false, null);
		rules.method_20746(class_1928.field_19409).method_20758(false, null);
		rules.method_20746(class_1928.field_19396).method_20758(false, null);
		rules.method_20746(class_1928.field_19406).method_20758(false, null);
		class_1940 settings = new class_1940(
			"smoke-" + System.currentTimeMillis(),
			class_1934.field_9220,
			false,
			class_1267.field_5805,
			true,
			rules,
			class_7712.field_40260);
		mc.method_41735().method_41895(
			settings.method_27339(),
			settings,
			class_5285.method_45541(),
			reg -> reg.method_30530(class_7924.field_41250)
				.method_40290(class_5317.field_25054).comp_349().method_45546(),
			mc.field_1755);
	}

	public static void tick(class_310 mc) {
		if (!enabled()) {
			return;
		}
		String scr = mc.field_1755 == null ? "none" : mc.field_1755.getClass().getName();
		if (!scr.equals(lastScreen)) {
			log("screen " + scr);
			lastScreen = scr;
		}
		if (mc.field_1724 != null && mc.field_1687 != null) {

			// After the run starts, any screen other than these four types is closed so it cannot
			// block the shots.
			if (mc.field_1755 != null && tick > 0
				&& !(mc.field_1755 instanceof StandCardScreen)
				&& !(mc.field_1755 instanceof CodexScreen)
				&& !(mc.field_1755 instanceof ArenaScreen)
				&& !(mc.field_1755 instanceof class_434)) {
				mc.method_1507(null);
			}
			// The timeline is built lazily on the first tick spent inside a world.
			if (tick < 0) {
				build();
				tick = 0;
			}
			tick++;
			// Every step due by this tick runs in order. A failing step is logged and skipped, so
			// later steps still run.
			while (cursor < STEPS.size() && STEPS.get(cursor).at() <= tick) {
				try {
					STEPS.get(cursor).run().accept(mc);
				} catch (Exception e) {
					log("step failed: " + e);
				}
				cursor++;
			}
			return;
		}
		// An class_8032 screen gets field_41785 set to false and the options saved via
		// method_1640, then the title screen is opened in its place.
		if (mc.field_1755 instanceof class_8032) {
			mc.field_1690.field_41785 = false;
			mc.field_1690.method_1640();
			mc.method_1507(new class_442());
			log("skipped accessibility onboarding");
		}
		if (!worldRequested && mc.field_1755 instanceof class_442) {
			try {
				createWorld(mc);
			} catch (Exception e) {
				log("world creation failed: " + e);
				mc.method_1592();
			}
		}
		// At 20 client ticks per second, 3600 idle ticks is three minutes.
		if (++idleTicks > 3600) {
			log("gave up: never reached a world");
			mc.method_1592();
		}
	}
}
