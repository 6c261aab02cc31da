/*
 * Draws a line entity as a chain of camera-facing quads between two ends, each end following a
 * linked entity when one is set or else a synced point. The render method works out both ends,
 * picks width, segment count, sag, light and alpha by kind, then builds centerline points and
 * hands each segment to quad, which builds four vertices through vertex. Thorns, sliding beads and
 * a tip are extra quads laid over the same points. All points are made relative to the line
 * entity's interpolated position before drawing, and animation uses its age plus the partial tick.
 */
package com.beltania.client.render;

import com.beltania.client.WhiteTexture;
import com.beltania.entity.LineEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_897;

import org.joml.Matrix4f;

/**
 * Renders a {@link LineEntity} as a chain of camera-facing quads. All animation
 * is driven by the entity's own age.
 */
@Environment(EnvType.CLIENT)
public class LineRenderer extends class_897<LineEntity> {

	private static class_2960 white() {
		return WhiteTexture.get();
	}

	public LineRenderer(class_5617.class_5618 ctx) {
		super(ctx);
		// A zero radius, so the renderer casts no shadow.
		this.field_4673 = 0.0f;
	}

	@Override
	public boolean method_3933(LineEntity entity, class_4604 frustum, double camX, double camY, double camZ) {
		// Always drawn, so the line is not culled when the entity's own box is off-screen while
		// its ends are visible.
		return true;
	}

	/** Where an end should be drawn: an entity end tracks the entity's render
	 *  position; a block end stays put. If the synced height offset is out of
	 *  range for the entity, 0.6 of its height is used instead. */
	private static class_243 anchor(class_1297 e, class_243 synced, float partial) {
		if (e == null) return synced;
		double off = synced.field_1351 - e.method_23318();
		double h = e.method_17682();
		// The offset allowed runs from 0.5 below the entity's base to 1.5 above its top; for a
		// height of 1.8 the range is -0.5 to 3.3, and anything outside becomes 1.08.
		if (off < -0.5 || off > h + 1.5) off = h * 0.6;
		return new class_243(
			class_3532.method_16436(partial, e.field_6014, e.method_23317()),
			class_3532.method_16436(partial, e.field_6036, e.method_23318()) + off,
			class_3532.method_16436(partial, e.field_5969, e.method_23321()));
	}

	@Override
	public void method_3936(LineEntity line, float yaw, float partial, class_4587 matrices,
	                   class_4597 consumers, int light) {
		class_243 a = anchor(line.startEntity(), line.start(), partial);
		// For the camera entity in first person the line starts in front of the
		// view, off to the side and a little below the eyes.
		class_310 mc = class_310.method_1551();
		if (line.startEntity() != null
			&& line.startEntity() == mc.method_1560()
			&& mc.field_1690.method_31044().method_31034()) {
			class_1297 owner = line.startEntity();
			float ownerYaw = class_3532.method_17821(partial, owner.field_5982, owner.method_36454());
			double rad = Math.toRadians(ownerYaw);
			class_243 eye = owner.method_5836(partial);
			class_243 look = owner.method_5828(partial);
			class_243 right = new class_243(-Math.cos(rad), 0, -Math.sin(rad));
			// Eye, plus 0.55 along the look vector, plus 0.38 to the side, minus 0.38 up; at yaw 0
			// the side vector is (-1, 0, 0).
			a = eye.method_1019(look.method_1021(0.55)).method_1019(right.method_1021(0.38)).method_1031(0, -0.38, 0);
		}
		class_243 b = anchor(line.endEntity(), line.end(), partial);
		// Ends closer than 0.01 blocks (squared distance 1e-4) draw nothing.
		if (a.method_1025(b) < 1.0e-4) return;
		// The entity's interpolated position; the matrix stack is placed at it, so every point is
		// drawn relative to it.
		class_243 origin = new class_243(
			class_3532.method_16436(partial, line.field_6014, line.method_23317()),
			class_3532.method_16436(partial, line.field_6036, line.method_23318()),
			class_3532.method_16436(partial, line.field_5969, line.method_23321()));
		class_243 cam = this.field_4676.field_4686.method_19326();
		float t = line.field_6012 + partial;
		int kind = line.kind();
		int color = line.color();
		int vis = line.visualState();
		// Bit 1 of the visual state turns the line red whatever its synced color.
		if ((vis & 1) != 0) color = 0xFFFF3030;

		double sag = 0.0;
		float width;
		int segs;
		boolean fullBright = true;
		float alpha = 1.0f;

		switch (kind) {
			case 0 -> {
				width = 0.035f;
				segs = 1;
				// faint unless the local player is sneaking or close to the line
				class_310 mcm = class_310.method_1551();
				boolean seen = mcm.field_1724 != null
					&& (mcm.field_1724.method_5715()
						|| distToSegment(mcm.field_1724.method_33571(), a, b) < 6.0);
				alpha = seen ? 0.95f : 0.28f;
			}
			case 2 -> {
				width = 0.13f; segs = 16; sag = 0.25;
			}
			case 3 -> {
				width = 0.09f; segs = 1; fullBright = false;
			}
			case 4 -> {
				width = 0.07f; segs = 12;
				// Bright only when the green byte is above 0xC0; for example, 0xFF30D030 has
				// 0xD000 > 0xC000.
				fullBright = kind == 4 && (color & 0xFF00) > 0xC000;
			}
			case 1, 6 -> {
				width = 0.11f; segs = 16;
				// Sag shrinks with length: 0.3 at 10 blocks apart and none from 20 blocks on.
				sag = Math.max(0, 0.6 - a.method_1022(b) * 0.03); fullBright = false;
			}
			case 5 -> {
				width = 0.06f; segs = 14;
			}
			default -> {
				width = 0.05f; segs = 4;
			}
		}

		class_4588 vc = consumers.getBuffer(class_1921.method_23580(white()));
		// Full block and sky light, used whatever the light passed in.
		int light15 = fullBright ? 0x00F000F0 : light;
		Matrix4f m = matrices.method_23760().method_23761();

		// compute the centerline points
		class_243[] pts = new class_243[segs + 1];
		for (int i = 0; i <= segs; i++) {
			double u = i / (double) segs;
			class_243 p = a.method_35590(b, u);
			// A parabola that is zero at both ends and deepest, by exactly sag, at the midpoint.
			if (sag > 0) p = p.method_1031(0, -sag * 4 * u * (1 - u), 0);
			// animated writhing for kinds 4 and 5
			if (kind == 4 || kind == 5) {
				// The envelope is zero at both ends, so the writhing never moves the anchors.
				double env = Math.sin(u * Math.PI) * (kind == 4 ? 0.25 : 0.12);
				p = p.method_1031(Math.sin(t * 1.3 + u * 9) * env, Math.cos(t * 1.1 + u * 7) * env * 0.6,
					Math.cos(t * 1.3 + u * 9) * env);
			}
			pts[i] = p;
		}

		// draw segments
		for (int i = 0; i < segs; i++) {
			float w = width;
			int c = color;
			if (kind == 2) {
				// Width pulses between 0.8 and 1.2 times the base width; every third segment,
				// shifting with time, turns gold.
				w = width * (0.8f + 0.4f * class_3532.method_15374(t * 2.1f + i * 1.7f));
				c = ((i + (int) (t * 2)) % 3 == 0) ? 0xFFFFC23A : color;
			}
			// Only the last segment is narrower.
			if (kind == 3) w = width * (i == segs - 1 ? 0.8f : 1f);
			int c2 = withAlpha(c, alpha);
			quad(vc, m, pts[i].method_1020(origin), pts[i + 1].method_1020(origin), cam.method_1020(origin), w, c2, light15);
		}

		// thorns along the line
		if (kind == 1 || kind == 6) {
			// Odd indices only, and i < segs keeps pts[i + 1] in range; spikes alternate sides,
			// positive at 1, 5, 9 and negative at 3, 7, 11.
			for (int i = 1; i < segs; i += 2) {
				class_243 p = pts[i].method_1020(origin);
				class_243 to = pts[i + 1].method_1020(pts[i]).method_1029();
				class_243 perp = to.method_1036(new class_243(0, 1, 0));
				// A vertical segment crossed with up gives zero, so the X axis is used instead.
				if (perp.method_1027() < 1.0e-4) perp = new class_243(1, 0, 0);
				perp = perp.method_1029().method_1021(i % 4 == 1 ? 0.14 : -0.14);
				quad(vc, m, p, p.method_1019(perp), cam.method_1020(origin), 0.025f, withAlpha(0xFF5C2E8A, 1.0f), light);
			}
			if ((vis & 4) != 0) {
				beads(vc, m, pts, origin, cam, t, 0xFFFFD54A, 0.09f, 4);
			}
		}

		// kind 0, when visible: dots sliding along it
		if (kind == 0 && alpha > 0.5f) {
			// One dot per 3 blocks of length, at least one.
			beads(vc, m, pts, origin, cam, t, 0xFFC8FFD8, 0.05f, Math.max(1, (int) (a.method_1022(b) / 3)));
		}
		// kind 3: a short bright tip at the far end
		if (kind == 3) {
			class_243 p = pts[segs].method_1020(origin);
			class_243 to = pts[segs].method_1020(pts[0]).method_1029();
			quad(vc, m, p, p.method_1019(to.method_1021(0.12)), cam.method_1020(origin), 0.07f,
				withAlpha(0xFFE8D4FF, 1.0f), 0x00F000F0);
		}

		super.method_3936(line, yaw, partial, matrices, consumers, light);
	}

	/** Little glowing beads sliding along the line. */
	private static void beads(class_4588 vc, Matrix4f m, class_243[] pts, class_243 origin, class_243 cam,
	                          float t, int color, float size, int count) {
		class_243 a = pts[0], b = pts[pts.length - 1];
		for (int k = 0; k < count; k++) {
			// Each bead loops from start to end every 25 ticks, and the beads stay 1/count apart.
			double u = ((t * 0.04) + k / (double) count) % 1.0;
			// Clamped so idx + 1 stays valid when u is close to 1.
			int idx = (int) Math.min(pts.length - 2, Math.floor(u * (pts.length - 1)));
			double f = u * (pts.length - 1) - idx;
			// With only two points, it interpolates straight between the ends.
			class_243 p = pts.length > 2 ? pts[idx].method_35590(pts[idx + 1], f) : a.method_35590(b, u);
			// Each bead is a short quad along the straight end-to-end direction, 2 * size long.
			class_243 to = b.method_1020(a).method_1029().method_1021(size);
			quad(vc, m, p.method_1020(origin).method_1020(to), p.method_1020(origin).method_1019(to), cam.method_1020(origin),
				size, color, 0x00F000F0);
		}
	}

	/** Draw one billboarded segment as a camera-facing quad of width {@code w}. */
	private static void quad(class_4588 vc, Matrix4f m, class_243 p, class_243 q, class_243 cam,
	                         float w, int argb, int light) {
		class_243 dir = q.method_1020(p);
		// The side vector is perpendicular to both the segment and the ray to the camera, so the
		// quad faces the viewer; the two fallbacks cover a segment pointing at the camera and one
		// that is also vertical.
		class_243 toCam = cam.method_1020(p.method_1019(q).method_1021(0.5));
		class_243 side = dir.method_1036(toCam);
		if (side.method_1027() < 1.0e-8) side = dir.method_1036(new class_243(0, 1, 0));
		if (side.method_1027() < 1.0e-8) side = new class_243(1, 0, 0);
		// The quad spans ±w about the centerline, so its full width is 2w.
		side = side.method_1029().method_1021(w);
		class_243 n = toCam.method_1029();
		vertex(vc, m, p.method_1019(side), 0, 0, argb, light, n);
		vertex(vc, m, p.method_1020(side), 0, 1, argb, light, n);
		vertex(vc, m, q.method_1020(side), 1, 1, argb, light, n);
		vertex(vc, m, q.method_1019(side), 1, 0, argb, light, n);
	}

	private static void vertex(class_4588 vc, Matrix4f m, class_243 p, float u, float v,
	                           int argb, int light, class_243 n) {
		vc.method_22918(m, (float) p.field_1352, (float) p.field_1351, (float) p.field_1350)
			.method_39415(argb).method_22913(u, v)
			.method_22922(class_4608.field_21444).method_60803(light)
			.method_22914((float) n.field_1352, (float) n.field_1351, (float) n.field_1350);
	}

	private static int withAlpha(int argb, float alpha) {
		// Alpha is the existing alpha scaled; for example, 0xFF at 0.28 gives 71.
		int a = (int) (((argb >>> 24) & 0xFF) * alpha);
		return (a << 24) | (argb & 0x00FFFFFF);
	}

	private static double distToSegment(class_243 p, class_243 a, class_243 b) {
		class_243 ab = b.method_1020(a);
		// The projection onto the segment is clamped to [0, 1], and a segment of near-zero length
		// measures from a.
		double t = ab.method_1027() < 1.0e-9 ? 0 : class_3532.method_15350(p.method_1020(a).method_1026(ab) / ab.method_1027(), 0, 1);
		return p.method_1022(a.method_1019(ab.method_1021(t)));
	}

	@Override
	public class_2960 method_3931(LineEntity line) { return white(); }
}
