package com.beltania.moves;

import com.beltania.block.StandBlocks;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.LineEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3417;

/**
 * Fluent melee-strike builder. A strike traces its hitbox, draws a visible line along it, sparks the
 * line via {@link StandBlocks#strikeAlong}, plays the impact, and applies damage through {@link Combat#hit}.
 * The geometry comes from {@link Hitbox}.
 *
 * Targeting: forward capsule by default; {@link #arc} for a swing. An echo strike follows when the
 * runtime's kit asks for it. Returns who it hit.
 */
public final class Strike {
	public float damage;
	public double reach = 3, radius = 0.6, arc = 0;   // arc > 0: sweep half-angle in degrees
	public int stun = 6, flags = 1;
	public double push = 0.4, lift = 0;
	public int heat = 0;
	public boolean single = false;
	public ToDoubleFunction<class_1309> scale = null; // per-target damage multiplier
	public class_3414 sound = class_3417.field_14840;
	public float pitch = 1.0f;

	public Strike(float damage) { this.damage = damage; }
	public static Strike of(float damage) { return new Strike(damage); }
	/** Strike reach, and the length of the hitbox line drawn + sparked along. */
	public Strike reach(double v) { reach = v; return this; }
	/** Radial width of the hitbox. */
	public Strike radius(double v) { radius = v; return this; }
	/** Swing instead of a forward capsule: sweep half-angle in degrees off the launch line. */
	public Strike arc(double halfDegrees) { arc = halfDegrees; return this; }
	/** Hit-stop, in ticks. */
	public Strike stun(int ticks) { stun = ticks; return this; }
	public Strike push(double blocks) { push = blocks; return this; }
	public Strike push(double blocks, double lift) { push = blocks; this.lift = lift; return this; }
	/**
	 * Flags are OR-ed onto the default of 1, so they accumulate across calls and bit 1 can never
	 * be cleared.
	 */
	public Strike flags(int flags) { this.flags |= flags; return this; }
	/** Heat applied to the target. */
	public Strike heat(int heat) { this.heat = heat; return this; }
	/** Hit only the first thing in the hitbox (the line still visibly journeys the full reach). */
	public Strike single() { single = true; return this; }
	/** Per-target damage multiplier. */
	public Strike scale(ToDoubleFunction<class_1309> f) { scale = f; return this; }
	public Strike sound(class_3414 sound, float pitch) { this.sound = sound; this.pitch = pitch; return this; }

	/** Returns a fresh copy (safe to extend; does not touch the original). */
	public Strike copy() {
		Strike s = new Strike(damage);
		s.reach = reach; s.radius = radius; s.arc = arc; s.stun = stun; s.push = push; s.lift = lift;
		s.flags = flags; s.heat = heat; s.single = single; s.scale = scale; s.sound = sound; s.pitch = pitch;
		return s;
	}

	/** Landed: the entities struck, so the caller can extend. */
	public List<class_1309> hit(StandRuntime rt) { return hit(rt, rt.origin(), rt.look()); }

	/** Launch the strike along an explicit direction from an explicit origin. */
	public List<class_1309> hit(StandRuntime rt, class_243 from, class_243 dir) {
		class_3218 sw = rt.level();
		class_1309 self = rt.p;
		class_243 d = dir.method_1029();
		List<class_1309> targets = arc > 0
			? Hitbox.arc(sw, self, self.method_19538().method_1031(0, 1, 0), d, reach, arc)
			: Hitbox.capsule(sw, self, from, d, reach, radius);
		// With single set, only the first entry Hitbox returns is kept, so "first" means whatever
		// order Hitbox yields.
		if (single && targets.size() > 1) targets = new ArrayList<>(targets.subList(0, 1));
		// The whole hitbox is drawn and struck as one segment, and a wall stops it at the wall.
		class_243 end = from.method_1019(d.method_1021(reach));
		class_243 wall = Hitbox.blockHit(sw, from, d, reach, self);
		if (wall != null) end = wall;
		// The drawn line is never thinner than 0.4, even for a narrow hitbox.
		LineEntity.strikeAlong(sw, from, end, Math.max(0.4, radius), self, flags);
		// A wide arc also sweeps a line across its far edge.
		if (arc > 0) {
			// The side offset is the horizontal perpendicular of d, scaled by sin of the
			// half-angle capped at 90; with reach 3 and arc 30 it spans 1.5 each way.
			class_243 side = new class_243(-d.field_1350, 0, d.field_1352).method_1029().method_1021(reach * Math.sin(Math.toRadians(Math.min(90, arc))));
			LineEntity.strikeAlong(sw, from.method_1019(d.method_1021(reach * 0.6)).method_1020(side),
				from.method_1019(d.method_1021(reach * 0.6)).method_1019(side), 0.8, self, flags);
		}
		// Block sparking runs half a block past reach and ignores the wall stop; bit 8 in flags
		// raises its strength from 1 to 2.
		StandBlocks.strikeAlong(sw, from, from.method_1019(d.method_1021(reach + 0.5)),
			(flags & 8) != 0 ? 2 : 1);
		// Other owners' active stand projectiles inside the strike's box take a hit.
		for (StandProjectileEntity sp : sw.method_8390(StandProjectileEntity.class,
				new class_238(from, end).method_1014(radius + 0.5), s -> s.state() == 1 && s.ownerId() != self.method_5628()))
			sp.method_5643(self.method_48923().method_48802(rt.p), 1);
		List<class_1309> landed = new ArrayList<>();
		for (class_1309 t : targets) {
			// A null scale means full damage; otherwise each target's multiplier is applied
			// separately.
			float dmg = damage * (scale == null ? 1f : (float) scale.applyAsDouble(t));
			Hit h = Hit.of(self, t, dmg).stun(stun).push(push, lift).flags(flags).heat(heat);
			h.origin = self.method_19538();
			// An arc pushes each target away from the striker, while a capsule pushes everyone
			// along the launch line.
			h.pushDir = arc > 0 ? t.method_19538().method_1020(self.method_19538()) : d;
			if (Combat.hit(h)) landed.add(t);
		}
		// The hit sound plays once, at the first landed target, not once per target.
		if (!landed.isEmpty()) rt.soundAt(landed.get(0).method_19538(), sound, 0.9f, pitch);
		else {  // the whiff: a sound and a particle at the line's end
			rt.soundAt(end, class_3417.field_14706, 0.4f, 1.6f);
			sw.method_14199(class_2398.field_11227,
				end.field_1352, end.field_1351, end.field_1350, 1, 0, 0, 0, 0);
		}
		// Flags 0x100 and 0x800 both block an echo; the echo carries 0x100 itself, so it can never
		// schedule another echo.
		if ((flags & 0x900) == 0 && rt.kit.echoes(rt)) {
			Strike echo = copy().flags(256);
			// The echo is a copy at half damage, so the original strike keeps its own values.
			echo.damage *= 0.5f;
			echo.sound = class_3417.field_14625;
			// The echo fires 3 ticks later from the runtime's current origin and look, and only if
			// the player is still alive.
			rt.schedule(3, () -> { if (rt.p.method_5805()) echo.hit(rt); });
		}
		return landed;
	}
}
