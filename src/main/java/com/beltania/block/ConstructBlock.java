package com.beltania.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2758;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_4970;
import net.minecraft.class_5819;

/**
 * A temporary block of sand. {@link #LIFE} (0..7) counts down by one every
 * second and starts at {@code 5} by default. Once it reaches 0 the block
 * crumbles away.
 */
public class ConstructBlock extends class_2248 {
	public static final class_2758 LIFE = class_2758.method_11867("life", 0, 7);
	public static final MapCodec<ConstructBlock> CODEC = method_54094(ConstructBlock::new);

	public ConstructBlock(class_4970.class_2251 props) {
		super(props);
		// Default life is 5, though construct() sets its own value when placing.
		this.method_9590(this.field_10647.method_11664().method_11657(LIFE, 5));
	}

	@Override
	protected MapCodec<? extends class_2248> method_53969() {
		return CODEC;
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(LIFE);
	}

	@Override
	protected void method_9615(class_2680 state, class_1937 level, class_2338 pos, class_2680 old, boolean moved) {
		// Start the once-per-second countdown, unless this only replaced another construct state.
		if (!level.field_9236 && !old.method_27852(this)) {
			// Twenty game ticks make the one-second step; construct-to-construct replacements such
			// as vitrify keep the existing schedule.
			level.method_39279(pos, this, 20);
		}
	}

	@Override
	protected void method_9588(class_2680 state, class_3218 level, class_2338 pos, class_5819 random) {
		int life = state.method_11654(LIFE);
		if (life <= 0) {
			StandBlocks.crumble(level, pos);
			return;
		}
		// Lowering life rewrites the state; flag 2 skips the neighbour-update flag 1, so the block
		// still counts down one a second and crumbles one tick after reaching 0.
		level.method_8652(pos, state.method_11657(LIFE, life - 1), 2);
		level.method_39279(pos, this, 20);
	}
}
