package com.beltania.block;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_8113;

/**
 * World dressing (temporary visual props) rendered as Minecraft
 * {@code block_display} entities instead of real blocks, so nothing of it
 * changes the world's blocks. Pieces left over from an earlier session are
 * discarded by {@link #onEntityLoad}.
 */
public final class SceneDressing {
	/** Command tag applied to every dressing piece. */
	public static final String TAG = "beltania_scenery";

	private SceneDressing() {}

	/** UUIDs of the pieces created by {@link #block} in this session. */
	private static final Set<UUID> LIVE = new HashSet<>();

	/**
	 * Server entity-load hook: tagged display entities that were not created
	 * in this session are leftovers and get discarded.
	 */
	public static void onEntityLoad(class_1297 e, class_3218 level) {
		// LIVE lives only in memory, so after a restart every tagged display entity counts as a
		// leftover and is discarded when loaded.
		if (e instanceof class_8113 && e.method_5752().contains(TAG)
				&& !LIVE.contains(e.method_5667())) {
			e.method_31472();
		}
	}

	/**
	 * One display block. Rotation is yaw-only (around Y). Returns null if the
	 * entity could not be created or spawned.
	 */
	public static class_8113 block(class_3218 level, class_2680 state, class_243 corner, float sx,
			float sy, float sz, float yawDeg) {
		class_2487 c = new class_2487();
		c.method_10582("id", "minecraft:block_display");
		c.method_10566("block_state", class_2512.method_10686(state));
		class_2487 tr = new class_2487();
		tr.method_10566("translation", floats(0, 0, 0));
		// Half-angle for a quaternion about Y: 90 degrees gives r = pi/4, so (0, 0.7071, 0,
		// 0.7071).
		double r = Math.toRadians(yawDeg) / 2;
		tr.method_10566("left_rotation", floats(0, (float) Math.sin(r), 0, (float) Math.cos(r)));
		tr.method_10566("scale", floats(sx, sy, sz));
		tr.method_10566("right_rotation", floats(0, 0, 0, 1));
		c.method_10566("transformation", tr);
		c.method_10548("view_range", 1.5f);
		// Built from NBT so the transformation and view range are applied in one step at creation.
		class_1297 e = class_1299.method_5892(c, level).orElse(null);
		if (e instanceof class_8113 d) {
			d.method_5808(corner.field_1352, corner.field_1351, corner.field_1350, 0, 0);
			d.method_5780(TAG);
			// Register before spawning so the load hook keeps this piece.
			LIVE.add(d.method_5667());
			if (!level.method_8649(d)) {
				LIVE.remove(d.method_5667());
				return null;
			}
			return d;
		}
		return null;
	}

	/** Remove pieces from the world and empty the list. */
	public static void remove(List<? extends class_1297> pieces) {
		for (class_1297 e : pieces) {
			// Entities already removed are still dropped from LIVE so the set does not keep stale
			// UUIDs.
			LIVE.remove(e.method_5667());
			if (!e.method_31481()) {
				e.method_31472();
			}
		}
		try {
			pieces.clear();
		} catch (UnsupportedOperationException ignored) {
			// immutable lists can't be cleared
		}
	}

	/** Y of the top surface of the solid block under (x,z), scanning down at
	 * most 6 blocks from {@code y}. NaN if no floor is found. */
	public static double floorY(class_3218 level, double x, double y, double z) {
		// The +0.5 lets a y resting exactly on a block surface start inside the cell above that
		// surface rather than in it.
		class_2338 p = class_2338.method_49637(x, y + 0.5, z);
		for (int i = 0; i < 6; i++) {
			class_2338 below = p.method_10074();
			class_265 shape = level.method_8320(below).method_26220(level, below);
			// A floor needs a non-empty shape below and an empty shape in the current cell, so
			// standing inside a wall does not count.
			if (!shape.method_1110() && level.method_8320(p).method_26220(level, p).method_1110()) {
				// Adds the shape's top, so a slab under gives y + 0.5 and a full block y + 1.
				return below.method_10264() + shape.method_1105(class_2350.class_2351.field_11052);
			}
			p = below;
		}
		return Double.NaN;
	}

	/**
	 * Returns a new mutable list, which remove() can clear.
	 */
	public static List<class_8113> list() {
		return new ArrayList<>();
	}

	private static class_2499 floats(float... vs) {
		class_2499 l = new class_2499();
		for (float v : vs) {
			l.add(class_2494.method_23244(v));
		}
		return l;
	}
}
