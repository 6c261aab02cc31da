package com.beltania.block;

import com.mojang.serialization.MapCodec;
import com.beltania.combat.Heat;
import com.beltania.combat.Status;
import com.beltania.kits.MagiciansRed;
import com.beltania.stand.StandManager;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2746;
import net.minecraft.class_2758;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_3726;
import net.minecraft.class_4970;
import net.minecraft.class_5819;

/**
 * A Stand's fire. It does not spread; it lives {@link #LIFE} more seconds
 * and goes out early when rained on. Living entities touching it receive
 * {@code Heat}, except users of Magician's Red.
 */
public class StandFireBlock extends class_2248 {
	public static final class_2758 LIFE = class_2758.method_11867("life", 0, 7);
	/** True for fires placed as a wall fire; those apply more heat on contact. */
	public static final class_2746 WALL = class_2746.method_11825("wall");
	// A thin layer (1/16 tall).
	private static final class_265 SHAPE = class_2248.method_9541(0, 0, 0, 16, 1, 16);
	public static final MapCodec<StandFireBlock> CODEC = method_54094(StandFireBlock::new);

	public StandFireBlock(class_4970.class_2251 props) {
		super(props);
		method_9590(field_10647.method_11664().method_11657(LIFE, 5).method_11657(WALL, false));
	}

	@Override
	protected MapCodec<? extends class_2248> method_53969() {
		return CODEC;
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(LIFE, WALL);
	}

	@Override
	protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 ctx) {
		return SHAPE;
	}

	/** No collision: entities walk through it and take the contact effect. */
	@Override
	protected class_265 method_9549(class_2680 state, class_1922 level, class_2338 pos, class_3726 ctx) {
		return class_259.method_1073();
	}

	@Override
	protected void method_9615(class_2680 state, class_1937 level, class_2338 pos, class_2680 old, boolean moved) {
		if (!level.field_9236) {
			// Scheduled on every placement, including state changes from the countdown itself,
			// which also reschedules in method_9588.
			level.method_39279(pos, this, 20); // 1 second
		}
	}

	@Override
	protected void method_9588(class_2680 state, class_3218 level, class_2338 pos, class_5819 random) {
		int life = state.method_11654(LIFE);
		// Keep burning while life remains and it isn't raining on the fire.
		if (life > 0 && !level.method_8520(pos.method_10084())) {
			level.method_8652(pos, state.method_11657(LIFE, life - 1), 2);
			level.method_39279(pos, this, 20);
			return;
		}
		// Reached at life 0 or in rain; the block is removed without drops.
		level.method_8650(pos, false);
		// The owner record must not outlive the flame.
		StandBlocks.forgetFire(level, pos);
	}

	/** Contact adds {@code Heat} to living entities, at most once per second each. */
	@Override
	protected void method_9548(class_2680 state, class_1937 level, class_2338 pos, class_1297 entity) {
		if (level.field_9236 || !(entity instanceof class_1309 le) || !le.method_5805()) {
			return;
		}
		// Magician's Red users are immune to Stand fire.
		if (StandManager.kit(le) instanceof MagiciansRed) {
			return;
		}
		Status s = Status.of(le);
		int now = StandManager.now();
		// heatTouchUntil is per entity, not per fire, so standing in several fires still gives one
		// contact a second.
		if (now < s.heatTouchUntil) {
			return;
		}
		s.heatTouchUntil = now + 20;
		StandBlocks.FireOwner owner = StandBlocks.fireOwner((class_3218) level, pos);
		// Health and burn end are captured before Heat.add so the damage and the start of a burn
		// from this contact can be measured afterwards.
		float hpBefore = le.method_6032();
		int burnBefore = s.burnUntil;
		Heat.add(null, le, state.method_11654(WALL).booleanValue() ? 2 : 1); // wall fires apply more heat
		// If this contact set them burning and no one else is credited for the
		// burn, credit the fire's owner with the damage and the burn.
		if (s.burnUntil != burnBefore && s.burnBy == null) {
			if (owner != null) {
				owner.rt().slotDealt[owner.slot().ordinal()] +=
						Math.max(0, hpBefore - le.method_6032());
			}
			// Credit is overwritten even with null, so an ownerless fire removes earlier burn
			// credit.
			s.burnCreditRt = owner == null ? null : owner.rt();
			s.burnCreditSlot = owner == null ? null : owner.slot();
		}
		((class_3218) level).method_14199(class_2398.field_11240, le.method_23317(), le.method_23318() + 0.3, le.method_23321(),
				6, 0.2, 0.2, 0.2, 0.02);
	}

	@Override
	public void method_9496(class_2680 state, class_1937 level, class_2338 pos, class_5819 random) {
		// Client-side flicker: about one random tick in three spawns a rising flame particle.
		if (random.method_43048(3) == 0) {
			level.method_8406(class_2398.field_11240,
					pos.method_10263() + random.method_43058(), pos.method_10264() + 0.2 + random.method_43058() * 0.6,
					pos.method_10260() + random.method_43058(), 0, 0.02, 0);
		}
	}
}
