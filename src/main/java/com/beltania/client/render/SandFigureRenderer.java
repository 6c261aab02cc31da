package com.beltania.client.render;

import com.beltania.BeltaNia;
import com.beltania.client.WhiteTexture;
import com.beltania.client.geo.GeoModel;
import com.beltania.client.geo.GeoModels;
import com.beltania.client.geo.GeoRenderer;
import com.beltania.client.geo.StandAnimator;
import com.beltania.entity.SandFigureEntity;
import com.beltania.stand.Kits;
import com.beltania.stand.StandKit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1068;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_5819;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_8685;
import net.minecraft.class_922;

/**
 * Renders sand figures with the skin of the player they copy when known, using
 * the model that matches the skin's arm width. Figures with no player to copy
 * get a generated sand or clay skin; ghost figures draw a translucent stand
 * model instead.
 */
@Environment(EnvType.CLIENT)
public class SandFigureRenderer extends class_922<SandFigureEntity, class_591<SandFigureEntity>> {

	/**
	 * A translucent tinted pass over the figure's current model with the white
	 * texture; skipped for figures without a look id.
	 */
	private static final class SandTintLayer extends class_3887<SandFigureEntity, class_591<SandFigureEntity>> {
		public SandTintLayer(SandFigureRenderer renderer) { super(renderer); }

		@Override
		public void method_4199(class_4587 matrices, class_4597 consumers, int light,
							SandFigureEntity e, float limbSwing, float limbAmt, float partial,
							float age, float headYaw, float headPitch) {
			// A look id of -1 means no look, and no tint is drawn.
			if (e.lookId() == -1) return;
			class_4588 vc = consumers.getBuffer(class_1921.method_23580(WhiteTexture.get()));
			method_17165().method_2828(matrices, vc, light, class_4608.field_21444, 0x58A0683F);
		}
	}

	private static class_2960 sandSkin;
	private final class_591<SandFigureEntity> wide;
	private final class_591<SandFigureEntity> slim;

	public SandFigureRenderer(class_5617.class_5618 ctx) {
		super(ctx, new class_591<>(ctx.method_32167(class_5602.field_27577), false), 0.3f);
		// The constructor's model is kept as the wide one, because field_4737 is reassigned on
		// every render.
		this.wide = this.field_4737;
		this.slim = new class_591<>(ctx.method_32167(class_5602.field_27581), true);
		this.method_4046(new SandTintLayer(this));
	}

	@Override
	public void method_4054(SandFigureEntity e, float yaw, float partial, class_4587 matrices,
	                   class_4597 consumers, int light) {
		if (e.method_5767()) return;
		// kind 2 is a ghost: draw the stand model instead of a player body
		if (e.kind() == 2) {
			renderGhost(e, partial, matrices, consumers, light);
			return;
		}
		class_742 skinOf = likeness(e);
		// The model is chosen for each figure on every frame, so one figure's choice never carries
		// over to the next. Figures with no likeness use the wide model.
		this.field_4737 = skinOf != null
			&& skinOf.method_52814().comp_1629() == class_8685.class_7920.field_41122 ? slim : wide;
		super.method_4054(e, yaw, partial, matrices, consumers, light);
	}

	/** A ghost figure: the figure's stand, drawn translucent and fading with age. */
	private void renderGhost(SandFigureEntity e, float partial, class_4587 matrices,
	                         class_4597 consumers, int light) {
		StandKit kit = Kits.get(e.standId());
		// A missing kit or model skips the ghost. Both returns come before the push, so the matrix
		// stack stays balanced.
		if (kit == null) return;
		GeoModel model = GeoModels.INSTANCE.standModel(kit);
		if (model == null) return;
		StandAnimator.pose(model, kit.rig, 20,
			e.field_6012 + partial, 4f, 0f);
		model.hidePrefix("armor");
		matrices.method_22903();
		matrices.method_22907(class_7833.field_40716.rotationDegrees(180f - e.method_36454()));
		// the fade follows the figure's own age
		float progress = Math.max(0.15f, Math.min(1f, (40f - (e.field_6012 + partial)) / 20f));
		// This gives alpha 112 at full and 16 at the floor.
		int alpha = (int) (0x70 * progress);
		class_4588 vc = consumers.getBuffer(
			class_1921.method_23580(GeoModels.INSTANCE.standTexture(kit)));
		GeoRenderer.render(model, matrices, vc, light,
			class_4608.field_21444, (alpha << 24) | 0xDDE8FF);
		matrices.method_22909();
	}

	private static class_742 likeness(SandFigureEntity e) {
		// A player found by look id takes priority; a kind 0 figure falls back to its owner.
		if (e.lookId() >= 0
				&& e.method_37908().method_8469(e.lookId()) instanceof class_742 p) {
			return p;
		}
		if (e.kind() == 0 && e.owner() instanceof class_742 p) {
			return p;
		}
		return null;
	}

	@Override
	public class_2960 method_3931(SandFigureEntity e) {
		class_742 p = likeness(e);
		if (p != null) return p.method_52814().comp_1626();
		if (e.kind() == 1) {
			// with a look id the clay skin, otherwise the sand skin
			return e.lookId() != -1 ? clayFallback() : sandSkin();
		}
		return class_1068.method_4649();
	}

	/** A noisy clay-colored skin, generated once. */
	private static class_2960 claySkin;

	private static class_2960 clayFallback() {
		if (claySkin != null) return claySkin;
		class_1011 img = new class_1011(64, 64, false);
		// A fixed seed gives the same noise every time the skin is built. Noise factor ranges from
		// 0.8 to 1.1.
		class_5819 r = class_5819.method_43049(7);
		for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) {
			float n = 0.8f + r.method_43057() * 0.3f;
			int cr = Math.min(255, (int) (0xA8 * n));
			int cg = Math.min(255, (int) (0x6E * n));
			int cb = Math.min(255, (int) (0x48 * n));
			// Channels are packed with red in the low byte and blue in bits 16–23.
			img.method_4305(x, y, 0xFF000000 | (cb << 16) | (cg << 8) | cr);
		}
		// The generated skin is registered under this id and cached in the static field, so it is
		// built only once.
		claySkin = BeltaNia.id("generated/clay_figure");
		class_310.method_1551().method_1531()
			.method_4616(claySkin, new class_1043(img));
		return claySkin;
	}

	@Override // no name tag
	protected boolean method_4055(SandFigureEntity e) { return false; }

	/** Noisy sand with two bright eye pixels on the face, generated once. */
	private static class_2960 sandSkin() {
		if (sandSkin != null) return sandSkin;
		class_1011 img = new class_1011(64, 64, false);
		class_5819 r = class_5819.method_43049(42);
		for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) {
			int base = 0x5A4630;
			// Noise factor ranges from 0.7 to 1.2.
			float n = 0.7f + r.method_43057() * 0.5f;
			// two eye pixels, only inside the face area of the skin
			boolean eye = (y >= 8 && y < 16 && x >= 8 && x < 16) && (y == 12) && (x == 10 || x == 13);
			// Eye pixels are (10,12) and (13,12). At 2.4 the base becomes 216, 168, 115.
			if (eye) n = 2.4f;
			int cr = Math.min(255, (int) (((base >> 16) & 0xFF) * n));
			int cg = Math.min(255, (int) (((base >> 8) & 0xFF) * n));
			int cb = Math.min(255, (int) ((base & 0xFF) * n));
			img.method_4305(x, y, 0xFF000000 | (cb << 16) | (cg << 8) | cr);
		}
		sandSkin = BeltaNia.id("generated/sand_figure");
		class_310.method_1551().method_1531()
			.method_4616(sandSkin, new class_1043(img));
		return sandSkin;
	}
}
