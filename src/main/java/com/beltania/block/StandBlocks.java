package com.beltania.block;

import com.beltania.registry.ModBlocks;
import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;

/**
 * Server-side helpers for placing and breaking the Stand Arena blocks:
 * Stand fires and sand/glass constructs.
 */
public final class StandBlocks {
	/** Hits taken so far by each sand construct; two hits break it. */
	private static final Map<class_2338, Integer> CONSTRUCT_HITS = new HashMap<>();

	/** Who placed the fire at a position — for damage credit. */
	public record FireOwner(StandRuntime rt, Slot slot) {}

	/** Fire owners per dimension and position. */
	private static final Map<class_5321<class_1937>, Map<class_2338, FireOwner>> FIRE_OWNERS = new HashMap<>();
	/** Owner given to every fire placed during an attributed {@link #fireRing} call. */
	private static FireOwner lighting;

	public static FireOwner fireOwner(class_3218 level, class_2338 pos) {
		Map<class_2338, FireOwner> m = FIRE_OWNERS.get(level.method_27983());
		return m == null ? null : m.get(pos);
	}

	public static void forgetFire(class_3218 level, class_2338 pos) {
		Map<class_2338, FireOwner> m = FIRE_OWNERS.get(level.method_27983());
		if (m != null) {
			m.remove(pos);
		}
	}

	/** {@link #fireRing} with every fire credited to {@code owner}'s Stand in
	 * {@code slot}; a null owner or slot leaves the fires without that
	 * credit. The attribution is always cleared afterwards. */
	public static void fireRing(class_3218 level, class_243 center, double radius, int seconds,
			class_1309 owner, Slot slot) {
		StandRuntime runtime = owner == null ? null : StandManager.get(owner);
		// Attribution lives in a static field for the length of one call, so fire() can read it
		// without an extra parameter.
		lighting = runtime != null && slot != null ? new FireOwner(runtime, slot) : null;
		try {
			fireRing(level, center, radius, seconds);
		} finally {
			// Cleared in finally so an exception cannot leave later fires credited to this owner.
			lighting = null;
		}
	}

	private StandBlocks() {}

	/** A cell a fire or construct can occupy: air or a replaceable block,
	 * without fluid, and not one of the constructs. */
	private static boolean free(class_3218 level, class_2338 pos) {
		class_2680 s = level.method_8320(pos);
		// Fluid-filled cells are refused even if replaceable, and existing constructs are never
		// overwritten.
		return (s.method_26215() || s.method_45474()) && s.method_26227().method_15769()
				&& !s.method_27852(ModBlocks.SAND_CONSTRUCT)
				&& !s.method_27852(ModBlocks.GLASS_CONSTRUCT);
	}

	/** Place a fire standing on a floor at or just below {@code pos}.
	 * {@code wall} places it at {@code pos} itself and never searches for a floor. */
	public static boolean fire(class_3218 level, class_2338 pos, int seconds, boolean wall) {
		// Sink up to 3 blocks to reach a floor; a cell with nothing solid below is refused.
		class_2338 at = pos;
		if (!wall) {
			int i = 0;
			// Sinking stops at the world's minimum build height so the search never looks below
			// it.
			while (i < 3 && free(level, at.method_10074()) && at.method_10264() > level.method_31607()) {
				at = at.method_10074();
				i++;
			}
			// Occupied cell: try one cell up instead.
			if (!free(level, at)) {
				if (free(level, at.method_10084())) {
					at = at.method_10084();
				} else {
					return false;
				}
			}
			// After any adjustment the cell below must be occupied; otherwise the fire would float
			// and is refused.
			if (free(level, at.method_10074())) {
				return false;
			}
		} else if (!free(level, at)) {
			return false;
		}
		level.method_8652(at, ModBlocks.STAND_FIRE.method_9564()
				.method_11657(StandFireBlock.LIFE, Math.max(0, Math.min(7, seconds)))
				.method_11657(StandFireBlock.WALL, wall), 3);
		StandRuntime r = StandRuntime.running;
		// Without an explicit owner the fire is credited to the currently running Stand's current
		// slot, if any.
		FireOwner owner = lighting != null ? lighting
				: r != null && r.curSlot != null ? new FireOwner(r, r.curSlot) : null;
		Map<class_2338, FireOwner> m = FIRE_OWNERS.computeIfAbsent(level.method_27983(),
				k -> new HashMap<>());
		if (owner != null) {
			// Keyed by an immutable copy so a mutable position passed in cannot change the key
			// later.
			m.put(at.method_10062(), owner);
		} else {
			// A fire placed with no owner clears any credit left at this cell by an earlier fire.
			m.remove(at);
		}
		return true;
	}

	/** Place a fire at {@code center} and a circle of fires at {@code radius} around it. */
	public static void fireRing(class_3218 level, class_243 center, double radius, int seconds) {
		class_2338 c = class_2338.method_49638(center);
		fire(level, c, seconds, false);
		// Circle density: about six fires per block of radius, at least 8; radius 2 gives 12
		// points.
		int steps = Math.max(8, (int) (radius * 6));
		for (int i = 0; i < steps; i++) {
			double a = (Math.PI * 2 * i) / steps;
			fire(level, class_2338.method_49637(center.field_1352 + Math.cos(a) * radius,
					center.field_1351, center.field_1350 + Math.sin(a) * radius), seconds, false);
		}
	}

	/** Put out Stand fires within {@code radius}. Returns how many went out. */
	public static int extinguish(class_3218 level, class_243 center, double radius) {
		int n = 0;
		class_2338 c = class_2338.method_49638(center);
		int r = (int) Math.ceil(radius);
		// Vertical search covers only one block below to two above the centre, not the full
		// sphere.
		for (class_2338 p : class_2338.method_10097(c.method_10069(-r, -1, -r), c.method_10069(r, 2, r))) {
			if (level.method_8320(p).method_27852(ModBlocks.STAND_FIRE)
					&& p.method_19770(center) <= (radius + 0.5) * (radius + 0.5)) {
				level.method_8650(p, false);
				forgetFire(level, p);
				n++;
			}
		}
		if (n > 0) {
			level.method_8396(null, c, class_3417.field_15102,
					class_3419.field_15248, 0.8f, 1.2f);
		}
		return n;
	}

	public static boolean construct(class_3218 level, class_2338 pos, int seconds) {
		if (!free(level, pos)) {
			return false;
		}
		// Refuses to place the block inside any living, non-spectator entity.
		if (!level.method_8390(class_1309.class, new class_238(pos), e -> e.method_5805() && !e.method_7325()).isEmpty()) {
			return false;
		}
		level.method_8652(pos, ModBlocks.SAND_CONSTRUCT.method_9564()
				.method_11657(ConstructBlock.LIFE, Math.min(7, seconds)), 3);
		// A fresh construct starts undamaged: drop any hits left over at this position.
		CONSTRUCT_HITS.remove(pos.method_10062());
		level.method_14199(new class_2388(
				class_2398.field_11217,
				class_2246.field_10102.method_9564()),
				pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, 8, 0.3, 0.3, 0.3, 0.05);
		return true;
	}

	/** Turn sand constructs in a sphere around {@code center} into glass
	 * constructs. Blocks keep their remaining life. */
	public static void vitrify(class_3218 level, class_243 center, double radius) {
		class_2338 c = class_2338.method_49638(center);
		int r = (int) Math.ceil(radius);
		for (class_2338 p : class_2338.method_10097(c.method_10069(-r, -r, -r), c.method_10069(r, r, r))) {
			class_2680 s = level.method_8320(p);
			if (!s.method_27852(ModBlocks.SAND_CONSTRUCT)) {
				continue;
			}
			// Same radius + 0.5 tolerance as extinguish, so a cell whose centre lies just outside
			// the radius is still caught.
			if (p.method_19770(center) > (radius + 0.5) * (radius + 0.5)) {
				continue;
			}
			level.method_8652(p, ModBlocks.GLASS_CONSTRUCT.method_9564()
					.method_11657(com.beltania.block.ConstructBlock.LIFE, s.method_11654(com.beltania.block.ConstructBlock.LIFE)), 3);
			level.method_8396(null, p, class_3417.field_15013, class_3419.field_15245, 0.5f, 1.6f);
		}
	}

	/** Hit a construct at {@code pos}: a glass construct breaks at once, a
	 * sand construct crumbles once it has taken 2 hits in total. */
	public static void strike(class_3218 level, class_2338 pos, int power) {
		class_2680 s = level.method_8320(pos);
		if (s.method_27852(ModBlocks.GLASS_CONSTRUCT)) {
			level.method_22352(pos, false);
			return;
		}
		if (!s.method_27852(ModBlocks.SAND_CONSTRUCT)) {
			return;
		}
		class_2338 key = pos.method_10062();
		// Power adds to earlier hits; a power of 2 or more crumbles a fresh construct in one hit.
		int hits = CONSTRUCT_HITS.getOrDefault(key, 0) + power;
		if (hits >= 2) {
			CONSTRUCT_HITS.remove(key);
			crumble(level, pos);
		} else {
			CONSTRUCT_HITS.put(key, hits);
			level.method_8396(null, pos, class_3417.field_15221, class_3419.field_15245, 1f, 0.8f);
		}
	}

	/** Sample the segment from→to block by block and strike the first
	 * construct found, if any. */
	public static void strikeAlong(class_3218 level, class_243 from, class_243 to, int power) {
		class_243 d = to.method_1020(from);
		// Two samples per block of length, so a short segment is unlikely to skip a cell.
		int steps = (int) Math.ceil(d.method_1033() * 2);
		class_2338 last = null;
		for (int i = 0; i <= steps; i++) {
			// Math.max guards the zero-length case where steps is 0, sampling only the start
			// point.
			class_2338 p = class_2338.method_49638(from.method_1019(d.method_1021((double) i / Math.max(1, steps))));
			// Consecutive samples in the same cell are skipped so each cell is tested once.
			if (p.equals(last)) {
				continue;
			}
			last = p;
			class_2680 s = level.method_8320(p);
			if (s.method_27852(ModBlocks.SAND_CONSTRUCT) || s.method_27852(ModBlocks.GLASS_CONSTRUCT)) {
				strike(level, p, power);
				return;
			}
		}
	}

	public static void crumble(class_3218 level, class_2338 pos) {
		// Hit count is cleared here as well so expiry and breaking leave no hits for a later
		// construct at this position.
		CONSTRUCT_HITS.remove(pos.method_10062());
		level.method_14199(new class_2388(
				class_2398.field_11217, class_2246.field_10102.method_9564()),
				pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, 12, 0.3, 0.3, 0.3, 0.05);
		level.method_8650(pos, false);
	}
}
