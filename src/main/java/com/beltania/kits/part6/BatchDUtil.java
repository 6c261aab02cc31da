package com.beltania.kits.part6;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
import com.beltania.entity.SandFigureEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.Hitbox;
import com.beltania.registry.ModEntities;
import com.beltania.stand.Slot;
import com.beltania.stand.StandRuntime;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_5134;
import net.minecraft.class_6880;
import net.minecraft.class_8103;
import net.minecraft.class_8113;

/** Shared helpers for batch D: targeting, ground reads, sane (non-stacking) movement mods and hitbox anchors. */
final class BatchDUtil {
	private BatchDUtil() {}

	static class_2960 id(String path) {
		return BeltaNia.id(path);
	}

	/**
	 * Ticks become seconds at 20 per tick with one decimal, and a negative tick count shows as
	 * 0.0s; 30 ticks gives "1.5s".
	 */
	static String secs(int ticks) {
		return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0);
	}

	/**
	 * Rounds up to whole seconds, so 21 ticks count as 2 and 20 ticks as 1; a negative count gives
	 * 0.
	 */
	static int wholeSecs(int ticks) {
		return Math.max(0, (ticks + 19) / 20);
	}

	/** Shows a message on a player user's action bar; other entities get nothing. */
	static void tell(class_1309 user, String message) {
		if (user instanceof class_3222 p) p.method_7353(class_2561.method_43470(message), true);
	}

	/** Another living entity allied to the user, who must be on a team. */
	static boolean teammate(class_1309 user, class_1309 entity) {
		// An entity counts as a teammate only when the user is on a team, so a user with no team
		// has no teammates.
		return entity != user && entity.method_5805() && user.method_5781() != null && user.method_5722(entity);
	}

	/** A living entity we may strike: anything alive except sand figures and armor stands. */
	static boolean fighter(class_1309 entity) {
		return entity != null && entity.method_5805()
			&& !(entity instanceof SandFigureEntity) && !((Object) entity instanceof class_1531);
	}

	static boolean foe(class_1309 user, class_1309 entity) {
		return fighter(entity) && entity != user && !teammate(user, entity);
	}

	/** The best foe in a view cone with line of sight, scored by angle and distance; players are preferred. */
	static class_1309 findTarget(StandRuntime rt, class_243 from, class_243 look, double range, double coneDeg) {
		class_1309 best = null;
		double bestScore = Double.MAX_VALUE;
		for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, from, range)) {
			if (!foe(rt.p, e)) continue;
			class_243 to = e.method_5829().method_1005().method_1020(from);
			// A foe whose box centre sits on the origin has no direction; it is skipped to avoid
			// normalizing a zero vector.
			if (to.method_1027() < 1.0E-6) continue;
			// The dot product is clamped to [-1, 1] because rounding can push it just outside, and
			// acos would then return NaN.
			double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look.method_1029())))));
			if (ang > coneDeg) continue;
			if (!Hitbox.los(rt.level(), from, e.method_5829().method_1005(), rt.p)) continue;
			// Each degree off-axis costs half a block and non-players carry a 6-block penalty, so
			// a player 10 blocks out at 4 degrees (score 12) beats a mob 5 blocks out at 2 degrees
			// (score 12 + 1 = 12... here 1 + 5 + 6 = 12, a tie keeps the first found).
			double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
			if (score < bestScore) { bestScore = score; best = e; }
		}
		return best;
	}

	static class_1309 findTarget(StandRuntime rt, double range, double coneDeg) {
		return findTarget(rt, rt.p.method_33571(), rt.look(), range, coneDeg);
	}

	/** The nearest foe within a radius, ignoring facing; players are preferred. */
	static class_1309 nearestFoe(StandRuntime rt, class_243 at, double range) {
		class_1309 best = null;
		double bd = Double.MAX_VALUE;
		for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at, range)) {
			if (!foe(rt.p, e)) continue;
			// Distance is squared here while the non-player penalty of 4 is added flat, so the
			// player preference weakens quickly with range: a mob at 1 block (5) beats a player at
			// 2.5 blocks (6.25).
			double d = e.method_19538().method_1025(at) + (e instanceof class_1657 ? 0 : 4);
			if (d < bd) { bd = d; best = e; }
		}
		return best;
	}

	/** Raises the slot's cooldown to at least {@code ticks}; never lowers an existing cooldown. */
	static void atLeast(StandRuntime rt, Slot slot, int ticks) {
		// Cooldowns are only ever raised here, so a longer cooldown already set by a move survives
		// a refusal.
		if (rt.cooldownLeft(slot) < ticks) rt.setCooldown(slot, ticks);
	}

	/** A refused invocation: explain why, put a short cooldown on the slot, fail. */
	static boolean refuse(StandRuntime rt, Slot slot, String why) {
		rt.deny(why);
		// A 10-tick cooldown stops a refused input from being retried every tick.
		atLeast(rt, slot, 10);
		return false;
	}

	/** Shortens the slot's cooldown to {@code ticks}, but never lengthens it. */
	static void shortCooldown(StandRuntime rt, Slot own, int ticks) {
		if (rt.cooldownLeft(own) > ticks) rt.setCooldown(own, ticks);
	}

	/**
	 * The bearing runs clockwise seen from above and always lies in [0, 360).
	 */
	static double bearing(class_243 d) { // 0 = -Z, 90 = +X
		double b = Math.toDegrees(Math.atan2(d.field_1352, -d.field_1350));
		return b < 0 ? b + 360 : b;
	}

	/**
	 * This inverts bearing(): fromBearing(90) is the unit vector toward +X, and the result is flat
	 * and of unit length.
	 */
	static class_243 fromBearing(double deg) {
		double r = Math.toRadians(deg);
		return new class_243(Math.sin(r), 0, -Math.cos(r));
	}

	static double angleBetween(double a, double b) {
		// The double modulo maps any difference, even a negative one, into [0, 360) before folding
		// it, so 350 and 10 are 20 apart.
		double d = Math.abs(((a - b) % 360 + 360) % 360);
		return d > 180 ? 360 - d : d;
	}

	/** Blocks that hurt or trap an entity in or on them. */
	static boolean hazard(class_2680 s) {
		return s.method_26227().method_15767(class_3486.field_15518) || s.method_26164(class_3481.field_21952)
			|| s.method_27852(class_2246.field_10092) || s.method_26164(class_3481.field_23799)
			|| s.method_27852(class_2246.field_16999) || s.method_27852(class_2246.field_10029)
			|| s.method_27852(class_2246.field_27879);
	}

	static boolean solid(class_3218 level, class_2338 p) {
		return !level.method_8320(p).method_26220(level, p).method_1110();
	}

	/** Feet and head cells free of hazards, with solid ground within four blocks below and no hazard on the way down. */
	static boolean safeAt(class_3218 level, class_243 pos) {
		// The 0.05 lift keeps feet that stand exactly on a block top from rounding down into that
		// block.
		class_2338 feet = class_2338.method_49637(pos.field_1352, pos.field_1351 + 0.05, pos.field_1350);
		// Spots within one block of the world bottom are never safe, so a fall can't leave the
		// world.
		if (feet.method_10264() <= level.method_31607() + 1) return false;
		if (hazard(level.method_8320(feet)) || hazard(level.method_8320(feet.method_10084()))) return false;
		for (int dy = 1; dy <= 4; dy++) {
			class_2338 p = feet.method_10087(dy);
			// Below the world bottom there is no ground left to find.
			if (p.method_10264() < level.method_31607()) return false;
			class_2680 s = level.method_8320(p);
			if (hazard(s)) return false;
			if (!s.method_26220(level, p).method_1110()) return true; // found the ground
		}
		return false;
	}

	/** Farthest distance, in half-block steps, an entity can travel from {@code from} along a flat
	 *  direction while every step stays on safe ground. A one-block step up is allowed when the cell
	 *  above it is free; a two-high wall or an unsafe spot stops the probe. */
	static double safeDistance(class_3218 level, class_243 from, class_243 dir, double max) {
		// The probe works only on the horizontal part of the direction; a straight up or down
		// direction yields 0.
		class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
		if (d.method_1027() < 1.0E-6 || max <= 0) return 0.0;
		d = d.method_1029();
		double ok = 0;
		// The small epsilon makes the last half-block step count when max is an exact multiple of
		// 0.5.
		for (double s = 0.5; s <= max + 1.0E-6; s += 0.5) {
			class_243 p = from.method_1019(d.method_1021(s));
			class_243 feet = p;
			class_2338 head = class_2338.method_49637(p.field_1352, p.field_1351 + 0.05, p.field_1350);
			if (solid(level, head)) { // wall: step over one block if the cell above is clear, else stop
				class_2338 up = head.method_10084();
				if (solid(level, up)) break;
				feet = new class_243(p.field_1352, up.method_10264(), p.field_1350);
			}
			if (!safeAt(level, feet)) break; // hazard or drop ahead: stop before it
			ok = s;
		}
		// The result is always a multiple of 0.5 and never above max.
		return Math.min(ok, max);
	}

	/** How far an entity may be pushed along {@code dir}, up to {@code blocks}, without reaching unsafe ground. */
	static double safePush(class_1309 e, class_243 dir, double blocks) {
		if (!(e.method_37908() instanceof class_3218 level) || blocks <= 0) return 0.0;
		// The probe reaches 30% plus a block past the push to cover sliding and the body's width;
		// a 2-block push probes 3.6 blocks.
		double reach = blocks * 1.3 + 1.0;
		double safe = safeDistance(level, e.method_19538(), dir, reach);
		if (safe + 0.5 > reach) return blocks; // every probed step is safe ground: the full push is safe
		// A cut-short probe is scaled back the same way: 2.1 safe blocks allow (2.1 - 1) / 1.3,
		// about 0.85 blocks, and anything under 1 block allows no push.
		return Math.max(0, Math.min(blocks, (safe - 1.0) / 1.3));
	}

	/** A standing feet spot near {@code want}: two free cells without fluid over solid ground, no hazard. */
	static class_243 standAt(class_3218 level, class_243 want) {
		// Cells from one block above to three below are tried in that order, so the highest
		// fitting spot wins.
		for (int dy = 1; dy >= -3; dy--) {
			class_2338 p = class_2338.method_49637(want.field_1352, want.field_1351 + 0.05 + dy, want.field_1350);
			if (solid(level, p) || solid(level, p.method_10084()) || !solid(level, p.method_10074())) continue;
			// The feet cell must hold no fluid, which keeps water and lava spots out.
			if (level.method_8320(p).method_26227().method_15769()) {
				// Feet land ON the supporting block's collision top, not mid-block — a slab is half a block high.
				class_265 shape = level.method_8320(p.method_10074()).method_26220(level, p.method_10074());
				double top = shape.method_1105(class_2350.class_2351.field_11052);
				class_243 feet = new class_243(want.field_1352, p.method_10074().method_10264() + top, want.field_1350);
				if (safeAt(level, feet)) return feet;
			}
		}
		return null;
	}

	/** Snap an entity's body to a position (player -> connection so it stays authoritative), face kept. */
	static void place(class_1309 e, class_243 to) {
		if (e instanceof class_3222 sp) {
			// A player is moved through their connection so the client agrees and doesn't snap
			// back; yaw and pitch are passed through unchanged.
			sp.field_13987.method_14363(to.field_1352, to.field_1351, to.field_1350, sp.method_36454(), sp.method_36455());
		} else {
			e.method_5859(to.field_1352, to.field_1351, to.field_1350);
		}
		// Fall distance is reset so a snap over a drop causes no fall damage.
		e.field_6017 = 0;
	}

	/** As above, also turning the body to face {@code look}. */
	static void place(class_1309 e, class_243 to, class_243 look) {
		class_243 d = look.method_1020(to);
		// The yaw comes from Minecraft's convention, in which yaw 0 faces +Z and yaw 90 faces -X.
		float yaw = (float) Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350));
		if (e instanceof class_3222 sp) {
			sp.field_13987.method_14363(to.field_1352, to.field_1351, to.field_1350, yaw, sp.method_36455());
		} else {
			e.method_5859(to.field_1352, to.field_1351, to.field_1350);
			e.method_36456(yaw);
			// Body and head yaw are both set so a non-player doesn't turn its head on its own
			// right after the move.
			e.method_5847(yaw);
		}
		e.field_6017 = 0;
	}

	/** The floor under a point (the actual block, read from the server), or the point itself. */
	static class_243 floor(class_3218 level, class_243 at) {
		double y = SceneDressing.floorY(level, at.field_1352, at.field_1351 + 0.5, at.field_1350);
		// NaN means no floor was found, and the point itself is returned as is.
		return Double.isNaN(y) ? at : new class_243(at.field_1352, y, at.field_1350);
	}

	/** The ground under the block the user looks at; on a miss, the ground {@code fallback} blocks ahead. */
	static class_243 aimFloor(StandRuntime rt, double range, double fallback) {
		class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
		class_243 at = r.method_17783() == class_239.class_240.field_1333
			? rt.p.method_19538().method_1019(rt.flatLook().method_1021(fallback))
			: r.method_17784();
		// drop to the real block beneath the aimed point
		class_243 ground = Hitbox.blockHit(rt.level(),
			at.method_1031(0, 1, 0), new class_243(0, -1, 0), 6.0, rt.p);
		if (ground != null) return ground;
		return floor(rt.level(), at.method_1031(0, 0.05, 0));
	}

	// --- movement / sense modifiers: one stable id -> SET to the current value, never accumulating ---

	static void mod(class_1309 e, class_6880<class_1320> attr, class_2960 id, double amount) {
		class_1324 inst = e.method_5996(attr);
		if (inst == null) return;
		// Movement speed is floored at -0.45 so a stacked slow can never root an entity or reverse
		// its motion.
		double v = attr == class_5134.field_23719 ? Math.max(-0.45, amount) : amount;
		class_1322 cur = inst.method_6199(id);
		// An equal value is left in place, which spares a remove and re-add every tick.
		if (cur != null && Math.abs(cur.comp_2449() - v) < 1.0E-3) return;
		inst.method_6200(id);
		// A value of about zero just removes the modifier and adds nothing.
		if (Math.abs(v) > 1.0E-4) {
			inst.method_26835(new class_1322(id, v, class_1322.class_1323.field_6331));
		}
	}

	static void unmod(class_1309 e, class_6880<class_1320> attr, class_2960 id) {
		if (e == null) return;
		class_1324 inst = e.method_5996(attr);
		if (inst != null) inst.method_6200(id);
	}

	// --- placed scenery ---

	/** Covers every floor cell in the circle whose sampled surface sits near the seed height, so
	 *  terrain roughness is kept instead of flattened. */
	static void puddle(class_3218 level, class_243 c, double r, class_2680 state, float thick,
			List<class_8113> into) {
		int ri = (int) Math.ceil(r);
		for (int dx = -ri; dx <= ri; dx++) {
			for (int dz = -ri; dz <= ri; dz++) {
				double x = Math.floor(c.field_1352) + dx + 0.5, z = Math.floor(c.field_1350) + dz + 0.5;
				if ((x - c.field_1352) * (x - c.field_1352) + (z - c.field_1350) * (z - c.field_1350) > r * r) continue;
				double y = SceneDressing.floorY(level, x, c.field_1351 + 1.0, z);
				// Cells whose floor is over 1.2 blocks from the seed height are skipped, so the
				// puddle doesn't climb walls or spill down ledges.
				if (Double.isNaN(y) || Math.abs(y - c.field_1351) > 1.2) continue;
				class_8113 d = SceneDressing.block(level, state,
					new class_243(x - 0.5, y + 0.01, z - 0.5), 1f, thick, 1f, 0f);
				if (d != null) into.add(d);
			}
		}
	}

	static boolean inCircle(class_1297 e, class_243 c, double r) {
		double dx = e.method_23317() - c.field_1352, dz = e.method_23321() - c.field_1350;
		// Only the horizontal distance is measured as a circle; height just has to lie within 1.4
		// blocks.
		return dx * dx + dz * dz <= r * r && Math.abs(e.method_23318() - c.field_1351) < 1.4;
	}

	// --- physical hitbox anchors: a real entity, not just an AABB guess ---

	interface Struck { // tags: 4 = damage carries the checked damage-type tag, 2 = direct source is not the attacker
		void struck(class_1309 attacker, int tags);
	}

	/** A physical hit anchor: a {@link SandFigureEntity} that reports every valid hit to its listener
	 *  and never takes the damage itself. Hits from its owner or from other hurtboxes are ignored. */
	static final class Hurtbox extends SandFigureEntity {
		Struck listener;

		Hurtbox(class_1937 level) { super(ModEntities.SAND_FIGURE, level); }

		@Override
		public boolean method_5643(class_1282 source, float amount) {
			// Client copies and removed hurtboxes report nothing.
			if (method_37908().field_9236 || method_31481()) return false;
			class_1297 by = source.method_5529();
			if (!(by instanceof class_1309 le) || by.method_5628() == ownerId()) return false;
			if (by instanceof Hurtbox) return false; // never hit by another hurtbox
			if (!Hitbox.valid(le, this)) return false;
			int tags = 0;
			if (source.method_48789(class_8103.field_42246)) tags |= 4;
			if (source.method_5526() != le) tags |= 2; // direct source is not the attacker itself
			if (listener != null) listener.struck(le, tags);
			return false; // never actually take the damage
		}

		@Override
		public void method_5773() {
			// Lifetime is refreshed every tick so the figure never runs out on its own; it lives
			// until removeHurtbox is called.
			life = 1_000_000;
			super.method_5773();
		}
	}

	static Hurtbox hurtbox(StandRuntime rt, class_243 at, float scale, Struck listener) {
		Hurtbox h = new Hurtbox(rt.level());
		h.setup(rt.p, 2, "");
		h.method_5808(at.field_1352, at.field_1351, at.field_1350, 0, 0);
		// Invulnerable, silent and gravity-free, the hurtbox stays where it is placed and makes no
		// noise.
		h.method_5875(true);
		h.method_5648(true);
		h.method_5803(true);
		h.noSandDust = true;
		class_1324 s = h.method_5996(class_5134.field_47760);
		if (s != null) s.method_6192(scale);
		h.listener = listener;
		rt.level().method_8649(h);
		return h;
	}

	static void moveHurtbox(Hurtbox h, class_243 at) {
		if (h == null || h.method_31481()) return;
		h.method_5859(at.field_1352, at.field_1351, at.field_1350);
	}

	static void removeHurtbox(Hurtbox h) {
		if (h != null && !h.method_31481()) h.method_31472();
	}

	/** A fired projectile that, on hitting an entity or block, disappears and reports where it landed. */
	static final class LandingShot extends StandProjectileEntity {
		final int firedBy;
		Consumer<class_243> onLand;
		double accel = 1.0;        // per-tick speed multiplier (>1 accelerates)
		double maxSpeed = 3.0;
		boolean landed;

		LandingShot(class_1937 level, int firedBy) { super(ModEntities.STAND_PROJECTILE, level); this.firedBy = firedBy; }

		boolean ours() { return ownerId() == firedBy; }

		@Override
		public void method_5773() {
			if (!method_37908().field_9236 && ours() && accel != 1.0 && state() == 0) {
				class_243 v = method_18798();
				double s = v.method_1033();
				// Speed grows by accel each tick but is capped at maxSpeed, and a shot that is
				// almost stopped is left alone.
				if (s > 1.0E-4 && s < maxSpeed) method_18799(v.method_1021(Math.min(maxSpeed / s, accel)));
			}
			super.method_5773();
		}

		@Override
		protected void method_7454(class_3966 result) {
			// Only our server-side shot lands through onLand; any other shot keeps the default hit
			// behaviour.
			if (!method_37908().field_9236 && ours()) { land(result.method_17784()); return; }
			super.method_7454(result);
		}

		@Override
		protected void method_24920(class_3965 result) {
			if (!method_37908().field_9236 && ours()) { land(result.method_17784()); return; }
			super.method_24920(result);
		}

		private void land(class_243 at) { // lands only once
			if (landed) return;
			// The flag is set before the callback, so a hit that re-enters during the callback
			// can't land twice.
			landed = true;
			method_31472();
			if (onLand != null) onLand.accept(at);
		}
	}

	static LandingShot landingShot(StandRuntime rt, String visual, Consumer<class_243> onLand) {
		LandingShot p = new LandingShot(rt.level(), rt.p.method_5628());
		p.setup(rt.p, visual, 0, 0);
		p.onLand = onLand;
		return p;
	}
}
