/*
 * Draws a stand projectile with the geo model and texture chosen by its visual name, lit at full
 * brightness. Each frame resets the model's pose, turns an optional spin bone with age, then
 * orients the model by state: flat and bobbing (state 1), upright or spinning (state 2), or
 * pointed along its yaw and pitch in flight. After that it applies an optional uniform scale and
 * renders inside a pushed matrix.
 */
package com.beltania.client.render;

import com.beltania.client.geo.GeoModel;
import com.beltania.client.geo.GeoModels;
import com.beltania.client.geo.GeoRenderer;
import com.beltania.entity.StandProjectileEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_7833;
import net.minecraft.class_897;

/**
 * Renders a {@link StandProjectileEntity} with its {@link GeoModel}.
 */
@Environment(EnvType.CLIENT)
public class StandProjectileRenderer extends class_897<StandProjectileEntity> {

	public StandProjectileRenderer(class_5617.class_5618 ctx) {
		super(ctx);
		// A zero radius, so the renderer casts no shadow.
		this.field_4673 = 0f;
	}

	@Override
	public void method_3936(StandProjectileEntity p, float yaw, float partial, class_4587 matrices,
	                   class_4597 consumers, int light) {
		GeoModel model =
			GeoModels.INSTANCE.projectileModel(p.visual());
		// A visual with no model draws nothing.
		if (model == null) return;

		// an optional "spin" bone turns with age
		float age = p.field_6012 + partial;
		// Reset first so that bone values from earlier frames do not carry over.
		model.resetPose();
		GeoModel.Bone spin = model.bone("spin");
		// The roll grows by 0.6 per tick of age.
		if (spin != null) spin.rotZ = age * 0.6f;

		matrices.method_22903();
		float size = p.size();
		int state = p.state();
		if (state == 1) {
			// laid flat, bobbing slightly
			matrices.method_22904(0, 0.08 + class_3532.method_15374(age * 0.2f) * 0.03, 0);
			matrices.method_22907(class_7833.field_40716.rotationDegrees(p.method_36454()));
			matrices.method_22907(class_7833.field_40714.rotationDegrees(90f));
		} else if (state == 2) {
			// models with an "upright" bone face the entity's yaw; others spin in place
			if (model.bone("upright") != null) {
				matrices.method_22907(class_7833.field_40716.rotationDegrees(
					180f - class_3532.method_17821(partial, p.field_5982, p.method_36454())));
			} else {
				// 12 degrees per tick, one full turn every 30 ticks.
				matrices.method_22907(class_7833.field_40716.rotationDegrees(age * 12f));
			}
		} else {
			// face the flight direction
			matrices.method_22907(class_7833.field_40716.rotationDegrees(
				180f - class_3532.method_16439(partial, p.field_5982, p.method_36454())));
			matrices.method_22907(class_7833.field_40714.rotationDegrees(
				-class_3532.method_16439(partial, p.field_6004, p.method_36455())));
			// a moving blade also rolls around its length
			if ("blade".equals(p.visual()) && p.method_18798().method_1027() > 0.01) {
				// Rolls only while its squared speed is above 0.01, at 40 degrees per tick.
				matrices.method_22907(class_7833.field_40718.rotationDegrees(age * 40f));
			}
		}
		// Scaling is skipped when size is 1.
		if (size != 1f) matrices.method_22905(size, size, size);
		class_2960 tex = GeoModels.INSTANCE.projectileTexture(p.visual());
		class_4588 vc = consumers.getBuffer(class_1921.method_23578(tex));
		// Full light is passed whatever the light argument, so projectiles glow in the dark.
		GeoRenderer.render(model, matrices, vc, 0x00F000F0,
			class_4608.field_21444, 0xFFFFFFFF);
		matrices.method_22909();
		super.method_3936(p, yaw, partial, matrices, consumers, light);
	}

	@Override
	public class_2960 method_3931(StandProjectileEntity p) {
		return GeoModels.INSTANCE.projectileTexture(p.visual());
	}
}
