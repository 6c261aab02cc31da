package com.beltania.kits.part3;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.LineEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.registry.ModBlocks;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2386;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2504;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3486;
import net.minecraft.class_3965;
import net.minecraft.class_8923;

import org.joml.Vector3f;

/**
 * HANGED MAN
 * ----------
 * A mirror-hopping stand: it strikes out of reflections -- planted glass shards, water,
 * glass-like and ice blocks, and the eyes of whoever looks at the user.
 */
public class HangedMan extends StandKit {
	static final int GLASS = 0xFFCFE8FF;
	static final int BEAM = 0xFFF4FBFF;
	static final class_2390 GLINT = new class_2390(new Vector3f(0.82f, 0.93f, 1f), 0.7f);
	static final int MAX_SHARDS = 3;
	static final double MIRROR_REACH = 6.0;
	static final double CLOSE_REACH = 3.6;

	static final class Shard {
		final class_243 pos;
		final int armedAt;
		final int until;
		final boolean ult;
		LineEntity line;

		Shard(class_243 pos, int armedAt, int until, boolean ult) {
			this.pos = pos;
			this.armedAt = armedAt;
			this.until = until;
			this.ult = ult;
		}

		boolean alive() {
			return line != null && !line.method_31481();
		}
	}

	static final class State {
		final List<Shard> shards = new ArrayList<>();
		class_243 lurk;
		Shard lurkShard;
		int lurkUntil;
		LineEntity beam;
		boolean inTransit;
		boolean caught;
		int glareUntil;
		int gazeUntil;
		final Map<Integer, Scan> scans = new HashMap<>();
		class_1309 glared;
		int glaredUntil;
		String lurkWhere;
		int lurkEyesOf = -1;
		boolean lurkLabelled;
		final Map<Integer, class_3222> hunted = new HashMap<>();
		final Map<Integer, class_1309> seenTagged = new HashMap<>();
		class_1309 ultTarget;
	}

	/** Cached natural mirrors around where an enemy stood, for Reflected Gaze. */
	static final class Scan {
		final class_243 at;
		final int tick;
		final List<class_243> mirrors;

		Scan(class_243 at, int tick, List<class_243> mirrors) {
			this.at = at;
			this.tick = tick;
			this.mirrors = mirrors;
		}
	}

	/** Players and stand users count as fighters. */
	static boolean fighter(class_1309 e) {
		return e instanceof class_1657 || StandManager.get(e) != null;
	}

	public HangedMan() {
		super("hanged_man", "Hanged Man");
		rig = RigFamily.HUMANOID;
		palette = new int[] { 0x8E9AA4, 0x363B47, 0xCFE8FF, 0xF4FBFF };
		modelScale = 0.95f;
		resourceName = "Glint";
		resourceColor = 0xFFBFE6FF;
		extraName = "Shards";
		resourceHow = "Glint fills when Hanged Man strikes out of a reflection (+6, Lunge +10,"
				+ " ambush +8), counters a hit (+10) or lurks in a mirror near an enemy. Light Hop costs 15, Mirror Execution 50.";
		role = "Mirror-hopping assassin / setplay";
		canonStats = "CAABDD";
		user = "J. Geil";
		part = 3;
		plan = "Scatter reflections around the opponent, then strike from whichever one is behind them;"
				+ " never fight from where you stand.";
		set(Slot.JAB, new GlassEdge());
		set(Slot.HEAVY, new LightLunge());
		set(Slot.SIGNATURE, new MirrorShard());
		set(Slot.SPECIAL_1, new LightHop());
		set(Slot.SPECIAL_2, new ReflectedGaze());
		set(Slot.DEFENSIVE, new SunGlint());
		set(Slot.MOBILITY, new ShardSlide());
		set(Slot.ULTIMATE, new MirrorExecution());
	}

	@Override
	public Object newState() {
		return new State();
	}

	@Override
	public float startResource() {
		return 40;
	}

	static boolean mirrorOn(Ctx c) {
		if (c.target == null) {
			return false;
		}
		// Per-tick memo: bestMirror is costly (block scan plus line-of-sight checks), so the
		// result is reused while the tick and target are unchanged.
		if (c.memInt("hm_at") == c.now && c.mem.get("hm_for") == c.target) {
			return Boolean.TRUE.equals(c.mem.get("hm_ok"));
		}
		// Several playbook options ask this in the same tick; only the first pays for the scan.
		boolean ok = bestMirror(c.rt, c.target) != null;
		c.memInt("hm_at", c.now);
		c.mem.put("hm_for", c.target);
		c.mem.put("hm_ok", ok);
		return ok;
	}

	/** Live, non-ultimate shards within 7 blocks of the target. */
	static int shardsNear(Ctx c) {
		if (c.target == null) {
			return 0;
		}
		State s = c.st();
		int n = 0;
		class_243 tc = c.target.method_5829().method_1005();
		for (Shard sh : s.shards) {
			// Ultimate shards are left out so a Mirror Execution ring does not stop the playbook
			// from seeding new shards.
			if (!sh.ult && sh.alive() && sh.pos.method_1022(tc) <= 7.0) {
				n++;
			}
		}
		return n;
	}

	@Override
	public Playbook playbook() {
		return new Playbook(
				"Stay back and seed shards around them, then stab and lunge out of whatever"
						+ " reflection is behind them; Light Hop into their eyes for an ambush, flash"
						+ " Sun Glint on hits, and ring them with Mirror Execution once they're stunned")
				.range(9.0).keepAway(5.0).mobility(0.7f)
				// With fewer than two shards near the target, throw one 3.2 blocks behind it
				// (away from its look, or away from us when it looks straight up or down).
				.custom(c -> {
					// Seeding needs a free Signature, line of sight and a 3 to 14 block gap, with
					// fewer than two shards already near the target.
					if (c.ready(Slot.SIGNATURE) && shardsNear(c) < 2 && c.dist >= 3.0 && c.dist <= 14.0 && c.los) {
						class_243 tp = c.target.method_19538();
						class_243 look = c.target.method_5720().method_18805(1.0, 0.0, 1.0);
						// A target looking straight up or down has a near-zero flat look, so
						// "behind" falls back to the side away from us.
						class_243 away = look.method_1027() < 0.0001
								? tp.method_1020(c.me.method_19538()).method_18805(1.0, 0.0, 1.0)
								: look.method_1021(-1.0);
						// Zero when we stand directly above or below the target; no direction can
						// be normalised, so nothing is thrown.
						if (away.method_1027() < 0.0001) {
							return false;
						}
						// For example, a target at x=0 looking along +x gets a shard at x=-3.2,
						// 0.2 below its feet height.
						c.tapAt(Slot.SIGNATURE,
								tp.method_1019(away.method_1029().method_1021(3.2)).method_1031(0.0, -0.2, 0.0));
						return true;
					}
					return false;
				})
				.opt(Opt.tap(Slot.SIGNATURE).range(3, 18).feet().weight(1.0f).spacing(80))
				// Close: stab directly. Far: stab or lunge out of the best reflection.
				.opt(Opt.tap(Slot.JAB).range(0, 23).noLos().weight(3.0f).when(c -> c.dist <= CLOSE_REACH || mirrorOn(c)))
				.opt(Opt.tap(Slot.HEAVY).range(0, 23).noLos().weight(3.0f).after(Slot.JAB, 14).when(c -> mirrorOn(c)))
				// No reflection: lunge point-blank only at a busy or stunned target
				.opt(Opt.tap(Slot.HEAVY).range(0, 6.5).weight(2.0f).when(c -> !mirrorOn(c) && (c.targetBusy() || c.targetStunned())))
				// Light Hop ambush when no reflection is on them
				.opt(Opt.tap(Slot.SPECIAL_1).range(4, 22).weight(3.0f)
						.when(c -> !mirrorOn(c) && c.meter() >= 15
								&& (c.targetBusy() || c.targetStunned() || c.meter() >= 65)))
				// Reflected Gaze: when line of sight is lost, or to build Glint off shards around them
				.opt(Opt.tap(Slot.SPECIAL_2).setup().weight(1.0f)
						.when(c -> !c.los || (c.enemiesWithin(24) >= 2 && shardsNear(c) >= 1)))
				.opt(Opt.tap(Slot.SPECIAL_2).range(7, 22).weight(2.0f)
						.when(c -> c.meter() < 15 && shardsNear(c) >= 2 && !c.threatened()))
				.opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> !c.enemyUlting()))
				.opt(Opt.tap(Slot.MOBILITY).escape())
				.opt(Opt.tap(Slot.MOBILITY).range(0, 2.5).weight(2.0f).when(c -> c.hp() < 0.6f))
				.opt(Opt.tap(Slot.ULTIMATE).range(2, 23).weight(10.0f)
						.when(c -> c.targetStunned() || c.targetLockedFor(16) || c.targetHp() < 0.35f));
	}

	@Override
	public int extra(StandRuntime rt) {
		State s = rt.st();
		int n = 0;
		for (Shard sh : s.shards) {
			// Counts only armed, live, non-ultimate shards, so a shard still arming does not show
			// in the Shards count.
			if (!sh.ult && sh.alive() && rt.now() >= sh.armedAt) {
				n++;
			}
		}
		return n;
	}

	/** Model variant 8 while in transit. */
	@Override
	public int variant(StandRuntime rt) {
		State s = rt.st();
		return s.inTransit ? 8 : 0;
	}

	@Override
	public boolean exposed(StandRuntime rt) {
		State s = rt.st();
		// Exposed while summoned and lurking more than 6 blocks (MIRROR_REACH) from the user's
		// eyes.
		return rt.summoned && s.lurk != null && s.lurk.method_1022(rt.p.method_33571()) > MIRROR_REACH;
	}

	// --- mirror rules ----------------------------------------------------------

	/** What counts as a reflection: water only with open air above its surface; glass-like,
	 * ice and construct blocks always. */
	static boolean reflective(class_3218 level, class_2338 pos, class_2680 s) {
		// Water reflects only when the block above holds no water and is air, so a submerged block
		// is not a mirror.
		if (s.method_26227().method_15767(class_3486.field_15517)) {
			return !level.method_8316(pos.method_10084()).method_15767(class_3486.field_15517)
					&& level.method_8320(pos.method_10084()).method_26215();
		}
		class_2248 b = s.method_26204();
		return b instanceof class_8923 || b instanceof class_2386 || b == class_2246.field_10225
				|| b == class_2246.field_10384 || b == class_2246.field_10285
				|| b instanceof class_2504 || s.method_27852(ModBlocks.GLASS_CONSTRUCT);
	}

	/** The reflective blocks within r (and 3 up or down) of a point, as positions just off
	 * the surface toward that point, nearest first, at most max of them. */
	static List<class_243> naturalMirrors(class_3218 level, class_243 c, int r, int max) {
		List<class_243> out = new ArrayList<>();
		class_2338 cp = class_2338.method_49638(c);
		class_2338.class_2339 m = new class_2338.class_2339();
		for (int dx = -r; dx <= r; dx++) {
			for (int dz = -r; dz <= r; dz++) {
				// The footprint is a disc: with r=5 the corner offset (5,5) gives 50 > 25 and is
				// skipped.
				if (dx * dx + dz * dz > r * r) {
					continue;
				}
				for (int dy = -3; dy <= 3; dy++) {
					m.method_10103(cp.method_10263() + dx, cp.method_10264() + dy, cp.method_10260() + dz);
					class_2680 s = level.method_8320(m);
					if (s.method_26215() || !reflective(level, m, s)) {
						continue;
					}
					class_243 bc = class_243.method_24953(m);
					class_243 face;
					if (s.method_26227().method_15767(class_3486.field_15517)) {
						// Water mirrors sit 0.92 above the block floor, just over a full-height
						// water surface.
						face = new class_243(bc.field_1352, m.method_10264() + 0.92, bc.field_1350); // just above the surface
					} else {
						class_243 to = c.method_1020(bc);
						// Solid mirrors sit 0.62 from the block centre toward c, just outside the
						// face; a point at the centre goes 0.6 up.
						face = bc.method_1019(to.method_1027() < 1.0E-4 ? new class_243(0, 0.6, 0)
								: to.method_1029().method_1021(0.62));
					}
					out.add(face);
				}
			}
		}
		// Sorted by squared distance, nearest first, before the cap, so max keeps the closest
		// mirrors.
		out.sort(Comparator.comparingDouble(v -> v.method_1025(c)));
		// Copies the sublist so the result does not stay tied to the full list.
		return out.size() > max ? new ArrayList<>(out.subList(0, max)) : out;
	}

	static List<class_243> mirrorsNear(StandRuntime rt, class_243 c, double r) {
		State s = rt.st();
		List<class_243> out = new ArrayList<>();
		int now = rt.now();
		for (Shard sh : s.shards) {
			if (sh.alive() && now >= sh.armedAt && sh.pos.method_1022(c) <= r) {
				out.add(sh.pos);
			}
		}
		if (s.lurk != null && s.lurk.method_1022(c) <= r) {
			out.add(s.lurk);
		}
		// The radius rounds up to whole blocks, so 6.0 scans r=6; natural mirrors come last and
		// are capped at 8.
		out.addAll(naturalMirrors(rt.level(), c, (int) Math.ceil(r), 8));
		return out;
	}

	/** The mirror within reach of the target with a clear line to it, preferring ones behind
	 * the target and the current lurk point; null if none. */
	static class_243 bestMirror(StandRuntime rt, class_1309 t) {
		State s = rt.st();
		class_243 tc = t.method_5829().method_1005();
		class_243 look = t.method_5720();
		class_243 flatLook = new class_243(look.field_1352, 0, look.field_1350);
		// A target looking straight up or down has no flat look, so the zero vector is used and
		// "behind" scores 0 for every mirror.
		flatLook = flatLook.method_1027() < 1.0E-6 ? class_243.field_1353 : flatLook.method_1029();
		class_243 best = null;
		double bestScore = Double.MAX_VALUE;
		for (class_243 m : mirrorsNear(rt, tc, MIRROR_REACH)) {
			if (m.method_1022(tc) > MIRROR_REACH || !Hitbox.los(rt.level(), m, tc, rt.p)) {
				continue;
			}
			class_243 to = m.method_1020(t.method_19538());
			class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
			// behind runs from -1 (directly behind the target) to +1 (in front); weighted by 2.5,
			// a mirror behind can win even when it is 5 blocks farther.
			double behind = flat.method_1027() < 1.0E-4 ? 0 : flat.method_1029().method_1026(flatLook);
			// Lower score wins; the current lurk point (within 0.5 blocks) gets a 1.0 bonus so he
			// stays put rather than flickering.
			double score = m.method_1022(tc) + 2.5 * behind
					- (s.lurk != null && m.method_1025(s.lurk) < 0.25 ? 1.0 : 0);
			if (score < bestScore) {
				bestScore = score;
				best = m;
			}
		}
		return best;
	}

	/** The living target within range and inside the look cone, scored by angle and distance,
	 * with players preferred. */
	static class_1309 aimTarget(StandRuntime rt, double range, double coneDeg, boolean needLos) {
		class_243 eye = rt.p.method_33571();
		class_243 look = rt.look();
		class_1309 best = null;
		double bestScore = Double.MAX_VALUE;
		for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), range)) {
			class_243 to = e.method_5829().method_1005().method_1020(eye);
			if (to.method_1027() < 1.0E-4) {
				continue;
			}
			// The dot product is clamped to [-1, 1] because rounding can push it just outside,
			// where acos returns NaN.
			double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look)))));
			if (ang > coneDeg || (needLos && !Hitbox.los(rt.level(), eye, e.method_33571(), rt.p))) {
				continue;
			}
			// Non-players get a 6-point penalty, worth 12 degrees of angle or 6 blocks of
			// distance.
			double score = ang * 0.5 + to.method_1033() + (e instanceof class_1657 ? 0 : 6);
			if (score < bestScore) {
				bestScore = score;
				best = e;
			}
		}
		return best;
	}

	/** Hide Hanged Man at a reflection for some ticks and label for the user where he is. */
	static void setLurk(StandRuntime rt, class_243 at, Shard shard, int ticks) {
		State s = rt.st();
		s.lurk = at;
		s.lurkShard = shard;
		s.lurkUntil = rt.now() + ticks;
		// Label where he's hiding: a shard, someone's eyes, or the reflective material
		String was = s.lurkWhere;
		s.lurkEyesOf = -1;
		if (shard != null) {
			s.lurkWhere = "SHARD";
		} else {
			class_1309 eyes = null;
			for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at, 1.2)) {
				// 0.09 is 0.3 squared: the lurk point lies on that entity's eye position, as when
				// hopping into someone's eyes.
				if (e.method_33571().method_1025(at) < 0.09) {
					// When several match, the last one found is used.
					eyes = e;
				}
			}
			if (eyes != null) {
				String n = eyes.method_5477().getString().toUpperCase(Locale.ROOT);
				// Names are cut to 12 characters to keep the label short.
				if (n.length() > 12) {
					n = n.substring(0, 12);
				}
				s.lurkWhere = n + "'S EYES";
				s.lurkEyesOf = eyes.method_5628();
			} else {
				s.lurkWhere = reflectionKind(rt.level(), at);
			}
		}
		// Show the label when the place changed or none is up yet
		if (!s.lurkWhere.equals(was) || !s.lurkLabelled) {
			Tags.showTo(rt.p, rt.p, "hm_lurk", "IN: " + s.lurkWhere, 0xFF7CC8FF, 15);
			s.lurkLabelled = true;
		}
	}

	/** Names the nearest reflective block around a point. */
	static String reflectionKind(class_3218 level, class_243 at) {
		class_2338 c = class_2338.method_49638(at);
		class_2338.class_2339 m = new class_2338.class_2339();
		String kind = "A REFLECTION";
		double best = Double.MAX_VALUE;
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				for (int dz = -1; dz <= 1; dz++) {
					m.method_10103(c.method_10263() + dx, c.method_10264() + dy, c.method_10260() + dz);
					class_2680 bs = level.method_8320(m);
					if (bs.method_26215() || !reflective(level, m, bs)) {
						continue;
					}
					double d = class_243.method_24953(m).method_1025(at);
					if (d < best) {
						best = d;
						class_2248 b = bs.method_26204();
						kind = bs.method_26227().method_15767(class_3486.field_15517) ? "WATER"
								: (b instanceof class_2386 || b == class_2246.field_10225
										|| b == class_2246.field_10384) ? "ICE" : "GLASS";
					}
				}
			}
		}
		return kind;
	}

	/** Clear the user's lurk label and the hunted labels on other players. */
	static void clearLurkTags(StandRuntime rt, State s) {
		// Skips a disconnected user; lurkLabelled is reset either way.
		if (s.lurkLabelled && !rt.p.method_14239()) {
			Tags.showTo(rt.p, rt.p, "hm_lurk", "", 0, 0);
		}
		s.lurkLabelled = false;
		s.lurkWhere = null;
		for (var v : s.hunted.values()) {
			if (!v.method_14239()) {
				Tags.showTo(v, v, "hm_hunted", "", 0, 0);
			}
		}
		s.hunted.clear();
	}

	/** Clear the "seen" labels the user sees on other players. */
	static void clearSeenTags(StandRuntime rt, State s) {
		if (!rt.p.method_14239()) {
			for (class_1309 e : s.seenTagged.values()) {
				Tags.showTo(rt.p, e, "hm_seen", "", 0, 0);
			}
		}
		s.seenTagged.clear();
	}

	/** The shard whose reflection this is, if any. */
	static Shard shardAt(State s, class_243 at) {
		for (Shard sh : s.shards) {
			if (sh.alive() && sh.pos.method_1025(at) < 0.25) {
				return sh;
			}
		}
		return null;
	}

	/** Hit the target out of a mirror point, draw the light line, and lurk at that mirror. */
	static boolean strikeFrom(StandRuntime rt, class_243 m, class_1309 t, float dmg, int stun, double push, int flags) {
		class_243 tc = t.method_5829().method_1005();
		Hit h = Hit.of(rt.p, t, dmg).stun(stun).push(push).flags(flags);
		h.origin = m;
		h.pushDir = tc.method_1020(m);
		boolean landed = Combat.hit(h);
		LineEntity l = Shots.line(rt, 4, GLASS);
		l.startAt(m).endAt(t, t.method_17682() * 0.6f);
		l.life = 4;
		Shots.addLine(rt, l);
		rt.level().method_14199(GLINT, m.field_1352, m.field_1351, m.field_1350, 8, 0.15, 0.15, 0.15, 0.02);
		rt.soundAt(m, class_3417.field_26942, 0.8f, 1.6f);
		State s = rt.st();
		setLurk(rt, m, shardAt(s, m), 200);
		return landed;
	}

	/** Plant a shard at {@code at}; normal shards are capped at MAX_SHARDS, the oldest
	 * shattering first, while ultimate shards are not counted. */
	static Shard plant(StandRuntime rt, class_243 at, int armTicks, int life, boolean ult) {
		State s = rt.st();
		if (!ult) {
			int n = 0;
			for (Shard sh : s.shards) {
				if (!sh.ult && sh.alive()) {
					n++;
				}
			}
			// Shards are kept in insertion order, so the first live normal shard in the list is
			// the oldest; it is shattered quietly.
			while (n >= MAX_SHARDS) {
				Shard oldest = null;
				for (Shard sh : s.shards) {
					if (!sh.ult && sh.alive()) {
						oldest = sh;
						break;
					}
				}
				// Guard: stops the loop if the count and the list ever disagree.
				if (oldest == null) {
					break;
				}
				shatter(rt, oldest, false);
				n--;
			}
		}
		Shard sh = new Shard(at, rt.now() + armTicks, rt.now() + life, ult);
		LineEntity l = Shots.line(rt, 0, GLASS);
		l.startAt(at.method_1031(0, -0.3, 0)).endAt(at.method_1031(0, 0.3, 0));
		// One hit point, so any blow that reaches the line breaks it.
		l.hp = 1;
		l.listener = (line, by, tags) -> {
			// The user's own hits never break his shards.
			if (by != null && by != rt.p) {
				// anything but the user breaks it
				shatter(rt, sh, true);
			}
		};
		sh.line = l;
		Shots.addLine(rt, l);
		// Only added after the cap has been enforced, so the new shard never counts against
		// itself.
		s.shards.add(sh);
		return sh;
	}

	static void shatter(StandRuntime rt, Shard sh, boolean loud) {
		State s = rt.st();
		if (sh.line != null && !sh.line.method_31481()) {
			sh.line.method_31472();
		}
		sh.line = null;
		// shatter removes from s.shards; callers that iterate the list shatter over a copy.
		s.shards.remove(sh);
		// A shattered shard ends a lurk placed on it.
		if (s.lurkShard == sh) {
			s.lurk = null;
			s.lurkShard = null;
		}
		if (loud) {
			rt.level().method_14199(class_2398.field_11230, sh.pos.field_1352, sh.pos.field_1351, sh.pos.field_1350,
					10, 0.2, 0.2, 0.2, 0.05);
			rt.level().method_14199(GLINT, sh.pos.field_1352, sh.pos.field_1351, sh.pos.field_1350, 12, 0.25, 0.25,
					0.25, 0.05);
			rt.soundAt(sh.pos, class_3417.field_15081, 0.9f, 1.3f);
		}
	}

	static void addGlint(StandRuntime rt, float n) {
		rt.addResource(n);
	}

	// --- tick: shard expiry, lurk watch, Gaze scanning -------------------------

	@Override
	public void tick(StandRuntime rt) {
		State s = rt.st();
		int now = rt.now();
		class_3218 level = rt.level();
		// shards: arming visuals, expiry, and bodies passing through shatter them
		for (Shard sh : new ArrayList<>(s.shards)) {
			if (!sh.alive() || now >= sh.until) {
				// A shard whose line is already gone shatters silently; only an expiring live
				// shard shatters loudly.
				shatter(rt, sh, sh.alive());
				continue;
			}
			if (now < sh.armedAt) {
				// grow in over the 12 arming ticks
				double k = 1.0 - (sh.armedAt - now) / 12.0;
				double half = 0.05 + 0.25 * Math.max(0, Math.min(1, k));
				sh.line.startAt(sh.pos.method_1031(0, -half, 0)).endAt(sh.pos.method_1031(0, half, 0));
				if (now % 3 == 0) {
					level.method_14199(GLINT, sh.pos.field_1352, sh.pos.field_1351, sh.pos.field_1350, 1, 0.05, half,
							0.05, 0);
				}
				// The arming sound plays on the last tick before the shard arms.
				if (now + 1 == sh.armedAt) {
					rt.soundAt(sh.pos, class_3417.field_26980, 0.9f, 2.0f);
				}
			} else {
				// armed: a steady glint, and a brighter one every second
				if (now % 4 == 0) {
					level.method_14199(GLINT, sh.pos.field_1352, sh.pos.field_1351, sh.pos.field_1350, 1, 0.08, 0.2,
							0.08, 0);
				}
				// Every 20 ticks counted from arming, not from world time.
				if (((now - sh.armedAt) % 20) == 0) {
					level.method_14199(class_2398.field_29644, sh.pos.field_1352, sh.pos.field_1351,
							sh.pos.field_1350, 4, 0.08, 0.25, 0.08, 0.02);
					level.method_14199(class_2398.field_11207, sh.pos.field_1352, sh.pos.field_1351 + 0.3,
							sh.pos.field_1350, 1, 0, 0, 0, 0);
				}
				class_238 box = new class_238(sh.pos, sh.pos).method_1014(0.45);
				// Any valid entity within 0.45 of an armed shard breaks it; Hitbox.valid with the
				// user decides who counts.
				if (!level.method_8390(class_1309.class, box, e -> Hitbox.valid(rt.p, e)).isEmpty()) {
					shatter(rt, sh, true);
				}
			}
		}
		// A lurk ends when its time is up, or when the shard it sits on is gone.
		if (s.lurk != null && (now >= s.lurkUntil || (s.lurkShard != null && !s.lurkShard.alive()))) {
			s.lurk = null;
			s.lurkShard = null;
		}
		// no lurking while desummoned
		if (!rt.summoned) {
			s.lurk = null;
		}
		// the stand body sits at the lurk point, or returns when there is none
		if (rt.stand != null && !rt.stand.method_31481()) {
			if (s.lurk != null) {
				// The body is set 1.15 below the lurk point so his head sits at the reflection.
				rt.stand.setRemote(s.lurk.method_1023(0, 1.15, 0));
			} else if (rt.stand.isDetached()) {
				rt.stand.setRemote(null);
			}
		}
		// Every 10 ticks: Glint at most once (1.2) per pass, however many fighters are near.
		if (s.lurk != null && now % 10 == 0) {
			boolean glint = false;
			// Glint while any fighter is near the lurk; players within reach who can see it
			// (or whose eyes he is in) get a label, recomputed each pass.
			Map<Integer, class_3222> hunted = new HashMap<>();
			for (class_1309 e : Hitbox.sphere(level, rt.p, s.lurk, 8.0)) {
				if (!fighter(e)) {
					continue;
				}
				if (!glint) {
					addGlint(rt, 1.2f);
					glint = true;
				}
				class_243 c = e.method_5829().method_1005();
				if (e instanceof class_3222 v && c.method_1022(s.lurk) <= MIRROR_REACH
						&& (e.method_5628() == s.lurkEyesOf || Hitbox.los(level, s.lurk, c, rt.p))) {
					Tags.showTo(v, v, "hm_hunted",
							e.method_5628() == s.lurkEyesOf ? "HANGED MAN IN YOUR EYES" : "HANGED MAN IN A REFLECTION",
							0xFFFF5A5A, 15);
					hunted.put(v.method_5628(), v);
				}
			}
			// drop the labels of whoever slipped out of the reflection
			for (var en : s.hunted.entrySet()) {
				if (!hunted.containsKey(en.getKey()) && !en.getValue().method_14239()) {
					Tags.showTo(en.getValue(), en.getValue(), "hm_hunted", "", 0, 0);
				}
			}
			s.hunted.clear();
			s.hunted.putAll(hunted);
			// keep the user's own lurk label up
			if (s.lurkWhere != null) {
				Tags.showTo(rt.p, rt.p, "hm_lurk", "IN: " + s.lurkWhere, 0xFF7CC8FF, 15);
				s.lurkLabelled = true;
			}
			level.method_14199(GLINT, s.lurk.field_1352, s.lurk.field_1351, s.lurk.field_1350, 2, 0.15, 0.25, 0.15, 0);
		} else if (s.lurk == null && (s.lurkLabelled || !s.hunted.isEmpty())) {
			clearLurkTags(rt, s);
		}
		// Reflected Gaze: every 5 ticks, reveal players within 24 blocks that an armed shard
		// or a cached natural mirror has a clear line to.
		if (now < s.gazeUntil) {
			if (now % 5 == 0) {
				List<class_1297> show = new ArrayList<>();
				List<class_1309> list = new ArrayList<>();
				for (class_3222 other : level.method_18456()) {
					if (other == rt.p || other.method_7325() || !other.method_5805()
							|| other.method_5858(rt.p) > 24 * 24) {
						continue;
					}
					list.add(other);
				}
				// half of the players per scan, alternating
				int slice = (now / 5) % 2;
				for (int i = slice; i < list.size(); i += 2) {
					class_1309 e = list.get(i);
					class_243 c = e.method_5829().method_1005();
					Scan sc = s.scans.get(e.method_5628());
					// The cached natural-mirror scan is redone when older than 40 ticks or when
					// the player moved more than 2 blocks (squared 4).
					if (sc == null || now - sc.tick > 40 || sc.at.method_1025(c) > 4) {
						sc = new Scan(c, now, naturalMirrors(level, c, 5, 6));
						s.scans.put(e.method_5628(), sc);
					}
					boolean seen = false;
					for (Shard sh : s.shards) {
						if (sh.alive() && now >= sh.armedAt && sh.pos.method_1022(c) <= 7
								&& Hitbox.los(level, sh.pos, c, rt.p)) {
							seen = true;
							break;
						}
					}
					if (!seen) {
						for (class_243 m : sc.mirrors) {
							if (Hitbox.los(level, m, c, rt.p)) {
								seen = true;
								break;
							}
						}
					}
					if (seen) {
						show.add(e);
						Tags.showTo(rt.p, e, "hm_seen", "SEEN IN A REFLECTION", 0xFF7CC8FF, 15);
						s.seenTagged.put(e.method_5628(), e);
					} else if (s.seenTagged.remove(e.method_5628()) != null) {
						Tags.showTo(rt.p, e, "hm_seen", "", 0, 0);
					}
				}
				if (!show.isEmpty()) {
					class_3222 u = rt.p;
					Net.reveal(u, show, 14);
					// One Glint per revealed player per scan.
					addGlint(rt, show.size());
					// credit each revealed entity to Reflected Gaze
					for (class_1297 seen : show) {
						if (seen instanceof class_1309 le) {
							BatchFUtil.creditAs(rt, Slot.SPECIAL_2, le);
						}
					}
				}
			}
		} else {
			if (!s.scans.isEmpty()) {
				s.scans.clear();
			}
			if (!s.seenTagged.isEmpty()) {
				clearSeenTags(rt, s);
			}
		}
	}

	@Override
	public void onDesummon(StandRuntime rt) {
		State s = rt.st();
		s.lurk = null;
		s.lurkShard = null;
		clearLurkTags(rt, s);
		s.inTransit = false;
		// Desummoning drops any Light Hop beam and lurk but keeps shards and the Gaze timer.
		if (s.beam != null) {
			s.beam.method_31472();
		}
		s.beam = null;
		Tags.clear(rt.p, "hm_beam");
	}

	@Override
	public void onRemove(StandRuntime rt) {
		State s = rt.st();
		// Iterates over a copy because shatter removes from s.shards.
		for (Shard sh : new ArrayList<>(s.shards)) {
			shatter(rt, sh, false);
		}
		s.shards.clear();
		if (s.beam != null) {
			s.beam.method_31472();
		}
		s.beam = null;
		s.lurk = null;
		s.lurkShard = null;
		clearLurkTags(rt, s);
		clearSeenTags(rt, s);
		Tags.clear(rt.p, "hm_beam");
		if (s.ultTarget != null) {
			Tags.clear(s.ultTarget, "hm_ring");
		}
		s.ultTarget = null;
		s.inTransit = false;
		s.gazeUntil = 0;
		s.scans.clear();
		// Blindness is removed only while the 24-tick Sun Glint blindness window is still open.
		if (s.glared != null && rt.now() < s.glaredUntil) {
			s.glared.method_6016(class_1294.field_5919);
		}
		s.glared = null;
		// release the detached stand body
		if (rt.stand != null && !rt.stand.method_31481() && rt.stand.isDetached()) {
			rt.stand.setRemote(null);
		}
	}

	/** Sun Glint: inside its window, the next hit (not flagged 32 or 64) is halved and the
	 * attacker is blinded and staggered. */
	@Override
	public boolean onIncoming(StandRuntime rt, Hit hit) {
		State s = rt.st();
		// Works only while Sun Glint is the running action inside its window; hits flagged 32 or
		// 64 and hits with no attacker pass through.
		if (!(rt.action instanceof SunGlint) || rt.now() >= s.glareUntil || hit.attacker == null
				|| hit.has(32) || hit.has(64)) {
			return false;
		}
		// Zeroing the window makes one brace absorb a single hit.
		s.glareUntil = 0;
		hit.damage *= 0.5f;
		class_1309 a = hit.attacker;
		a.method_6092(new class_1293(class_1294.field_5919, 24, 0));
		s.glared = a;
		s.glaredUntil = rt.now() + 24;
		Combat.stagger(a, 10);
		class_243 at = a.method_33571();
		rt.level().method_14199(class_2398.field_17909, at.field_1352, at.field_1351, at.field_1350, 1, 0, 0, 0, 0);
		rt.level().method_14199(GLINT, at.field_1352, at.field_1351, at.field_1350, 16, 0.3, 0.3, 0.3, 0.05);
		rt.soundAt(at, class_3417.field_26980, 1.5f, 1.8f);
		addGlint(rt, 10);
		// Marks the glare as landed, so SunGlint.tick skips the whiff recovery and holds the pose
		// to tick 14.
		ActionData.of(rt).flag = true;
		// Returns false so the halved hit still goes through.
		return false;
	}

	// =========================================================================
	// Moves
	// =========================================================================

	static final class GlassEdge extends ChainJab {
		GlassEdge() {
			super("Glass Edge", 3, 5, Strike.of(1.5f), Strike.of(1.5f));
			// The close stab deals 1.5, the mirror stab 0.8.
			info("2 wrist-blade stabs: 1.5 each up to 3.6 blocks from the glint in their eyes,"
					+ " 0.8 each from any reflection within 6 blocks of the target you aim at (24 blocks)");
			anims(new int[] { 13, 14 }, 13);
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			int i = d.count;
			int s = rt.actionSlot.ordinal();
			int w = rt.kit.ticks(rt, windup);
			boolean last = i == hits.length - 1;
			// Each press plays one stab at the end of windup; chain[s] records the progress to the
			// next stab.
			if (t == w) {
				// The last stab of the chain stuns 8 ticks, the earlier one 5.
				boolean landed = stab(rt, last ? 8 : 5);
				rt.chain[s] = i + 1;
				rt.chainAt[s] = rt.now();
				if (last) {
					// The chain resets after the last stab, and the cooldown covers the last
					// recovery plus the chain cooldown.
					rt.chain[s] = 0;
					if (chainCooldown > 0) {
						rt.setCooldown(rt.actionSlot, rt.kit.ticks(rt, lastRecovery + chainCooldown));
					}
					rt.kit.onChainFinished(rt, landed);
				}
			}
			return t < w + rt.kit.ticks(rt, last ? lastRecovery : recovery);
		}

		static boolean stab(StandRuntime rt, int stun) {
			class_243 eye = rt.p.method_33571();
			// prefer a body right in front; only when none is close, stab out of the best
			// reflection near the aimed target
			class_1309 close = Hitbox.first(rt.level(), rt.p, eye, rt.look(), CLOSE_REACH, 0.6);
			// A body within CLOSE_REACH in front always takes priority over a mirror stab.
			if (close != null) {
				Hit h = Hit.of(rt.p, close, 1.5f).stun(stun).push(0.4).flags(1);
				h.pushDir = rt.look();
				boolean landed = Combat.hit(h);
				LineEntity l = Shots.line(rt, 4, GLASS);
				l.startAt(rt.p, 1.25f).endAt(close, close.method_17682() * 0.6f);
				l.life = 3;
				Shots.addLine(rt, l);
				rt.soundAt(close.method_19538(), class_3417.field_14706, 0.7f, 1.8f);
				if (landed) {
					HangedMan.addGlint(rt, 2);
				}
				return landed;
			}
			// A mirror stab needs a target within 9 degrees of the crosshair and 24 blocks; line
			// of sight from the user is not needed.
			class_1309 t = aimTarget(rt, 24.0, 9.0, false);
			class_243 m = t == null ? null : HangedMan.bestMirror(rt, t);
			if (t != null && m != null) {
				boolean landed = HangedMan.strikeFrom(rt, m, t, 0.8f, stun, 0.4, 1);
				if (landed) {
					HangedMan.addGlint(rt, 6);
				}
				return landed;
			}
			// A whiff only shows a glint 3 blocks ahead.
			class_243 tip = eye.method_1019(rt.look().method_1021(3));
			rt.level().method_14199(GLINT, tip.field_1352, tip.field_1351, tip.field_1350, 4, 0.2, 0.2, 0.2, 0.01);
			rt.soundAt(tip, class_3417.field_14706, 0.4f, 1.9f);
			return false;
		}
	}

	/** An 8-tick telegraphed light line from the best reflection through the target (or from
	 * the user, 7 blocks), then a lunge along it; a whiff costs 18 recovery. */
	static final class LightLunge extends Move {
		LightLunge() {
			super("Light-Speed Lunge", 120);
			stamina = 10f;
			info = "8-tick telegraph: a light line locks from the best reflection through the target"
					+ " (no reflection: from you, 7 blocks). Then a lunge along it: 3.2 dmg, "
					+ "16 stun. Sidestep the line. Whiff = 18 recovery";
		}

		@Override
		public boolean start(StandRuntime rt) {
			ActionData d = ActionData.reset(rt);
			class_1309 t = aimTarget(rt, 24.0, 10.0, false);
			class_243 m = t == null ? null : HangedMan.bestMirror(rt, t);
			if (m != null) {
				class_243 tc = t.method_5829().method_1005();
				d.point = m;
				d.dir = tc.method_1020(m).method_1029();
				// The line runs 4 blocks past the target centre, capped at 16; for example a
				// mirror 5 away gives 9.
				d.distance = Math.min(16, m.method_1022(tc) + 4);
				// the lunge starts from the mirror, so he lurks there
				HangedMan.setLurk(rt, m, HangedMan.shardAt(rt.st(), m), 200);
				LineEntity l = Shots.line(rt, 0, BEAM);
				l.startAt(m).endAt(m.method_1019(d.dir.method_1021(d.distance)));
				l.life = 8;
				Shots.addLine(rt, l);
			} else {
				// Starts 0.3 ahead of the eyes so the lunge line does not begin inside the user.
				d.point = rt.p.method_33571().method_1019(rt.look().method_1021(0.3));
				d.dir = rt.look();
				d.distance = 7;
				// flag marks a user-origin lunge: the telegraph skips the first 1.5 blocks and the
				// final line starts at the user's body.
				d.flag = true; // no reflection: the line starts at the user
				LineEntity l = Shots.line(rt, 0, BEAM);
				l.startAt(rt.p, 1.25f).endAt(d.point.method_1019(d.dir.method_1021(d.distance)));
				l.life = 8;
				Shots.addLine(rt, l);
			}
			rt.anim(3);
			rt.windup(8);
			rt.soundAt(d.point, class_3417.field_43154, 1.4f, 1.6f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			if (t < 8) {
				if (t % 2 == 0) {
					// Dots every 1.5 blocks along the locked line, on even ticks of the 8-tick
					// telegraph.
					for (double k = d.flag ? 1.5 : 0; k <= d.distance; k += 1.5) {
						class_243 p = d.point.method_1019(d.dir.method_1021(k));
						rt.level().method_14199(GLINT, p.field_1352, p.field_1351, p.field_1350, 1, 0.02, 0.02, 0.02, 0);
					}
				}
				return true;
			}
			if (t == 8) {
				rt.anim(4);
				class_243 end = d.point.method_1019(d.dir.method_1021(d.distance));
				// A block in the way shortens the lunge to the wall.
				class_243 wall = Hitbox.blockHit(rt.level(), d.point, d.dir, d.distance, rt.p);
				if (wall != null) {
					end = wall;
				}
				LineEntity.strikeAlong(rt.level(), d.point, end, 0.5, rt.p, 1);
				int hits = 0;
				// Everyone inside a 0.6-wide capsule along the line is hit, not only the aimed
				// target.
				for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, d.point, d.dir, d.point.method_1022(end), 0.6)) {
					Hit h = Hit.of(rt.p, e, 3.2f).stun(16).push(1.2).flags(1);
					h.origin = d.point;
					h.pushDir = d.dir;
					if (Combat.hit(h)) {
						hits++;
					}
				}
				LineEntity l = Shots.line(rt, 4, BEAM);
				if (d.flag) {
					l.startAt(rt.p, 1.25f);
				} else {
					l.startAt(d.point);
				}
				l.endAt(end);
				l.life = 5;
				Shots.addLine(rt, l);
				rt.soundAt(end, class_3417.field_14698, 1.2f, 1.8f);
				if (hits > 0) {
					HangedMan.addGlint(rt, 10);
				} else {
					// Whiff recovery applies only when no one was hit.
					rt.recover(18);
				}
				// lurk in the first armed shard within 3 blocks of the end
				State s = rt.st();
				for (Shard sh : s.shards) {
					if (sh.alive() && rt.now() >= sh.armedAt && sh.pos.method_1022(end) < 3) {
						HangedMan.setLurk(rt, sh.pos, sh, 200);
						break;
					}
				}
			}
			// The action runs 6 ticks past the strike.
			return t < 14;
		}
	}

	/** Plant a reflection where the user aims. */
	static final class MirrorShard extends Move {
		MirrorShard() {
			super("Mirror Shard", 40);
			stamina = 6f;
			info = "Throw a glass shard up to 18 blocks (or 10 in the air): a reflection for 20 s, up to"
					+ " 3, arms in 12 ticks, never within 2.5 blocks of an enemy. Enemy blows, shots or"
					+ " bodies shatter it";
			selfOnly = true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			class_243 eye = rt.p.method_33571();
			class_3965 r = Hitbox.blockRay(rt.level(), eye, rt.look(), 18.0, rt.p);
			class_243 at;
			// A miss puts the shard 10 blocks ahead, which is the shorter in-air range.
			if (r.method_17783() == class_239.class_240.field_1333) {
				at = eye.method_1019(rt.look().method_1021(10));
			} else {
				class_243 n = class_243.method_24954(r.method_17780().method_10163());
				// 0.4 off the struck face, so the shard does not sit inside the block.
				at = r.method_17784().method_1019(n.method_1021(0.4));
				if (r.method_17780() == class_2350.field_11036) {
					at = at.method_1031(0, 0.3, 0); // on a floor or water surface, sit on it
				}
			}
			// Step the shard back toward the user while an entity is too close; if that never
			// clears, drop it behind the user instead.
			class_243 back = eye.method_1020(at);
			double len = back.method_1033();
			class_243 step = len < 1.0E-3 ? class_243.field_1353 : back.method_1029().method_1021(0.5);
			// Up to 24 steps of 0.5 (12 blocks) back toward the eyes; a zero-length direction
			// steps straight up instead.
			for (int i = 0; i < 24 && tooClose(rt, at); i++) {
				at = at.method_1019(step);
			}
			if (tooClose(rt, at)) {
				// Fallback spot: 1 block behind the user, 1.2 up. It is placed without another
				// distance check.
				at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(-1)).method_1031(0, 1.2, 0);
			}
			plant(rt, at, 12, 400, false);
			rt.anim(8);
			rt.sound(class_3417.field_15081, 0.4f, 1.9f);
			rt.soundAt(at, class_3417.field_26980, 1.0f, 1.3f);
			return true;
		}

		/** Whether any valid entity's bounding box is within 2.5 blocks of the point. */
		static boolean tooClose(StandRuntime rt, class_243 at) {
			for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at, 4)) {
				// Squared distance to the box: 6.25 is 2.5 squared. The user is excluded by
				// Hitbox.sphere if it filters rt.p.
				if (e.method_5829().method_49271(at) < 6.25) {
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			return t < 6;
		}
	}

	/** Light Hop: for 15 Glint, travel along a catchable beam to the reflection nearest the
	 * crosshair, or into the eyes of an aimed target; arriving next to an enemy strikes it. */
	static final class LightHop extends Move {
		LightHop() {
			super("Light Hop", 50);
			stamina = 6f;
			resourceCost = 15;
			info = "15 Glint: Hanged Man travels to the reflection nearest your crosshair (shards, water,"
					+ " glass, ice, or eyes looking at you) along a 6-tick light beam; arriving next to an"
					+ " enemy slashes them, 2.5 dmg + 10 stun. A blow across the beam catches it: you take"
					+ " 3 + 20 stun";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			// A check up front so a denied start costs nothing; the Glint is spent in start only
			// once a destination exists.
			if (rt.resource < 15) {
				rt.deny("Needs 15 Glint");
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			ActionData d = ActionData.reset(rt);
			State s = rt.st();
			class_243 eye = rt.p.method_33571();
			class_243 look = rt.look();
			// The beam starts from the current lurk point when lurking, otherwise 0.8 ahead of the
			// user.
			class_243 from = s.lurk != null ? s.lurk : eye.method_1019(rt.flatLook().method_1021(0.8));
			List<class_243> cands = new ArrayList<>(); // candidate destinations, scored below
			for (Shard sh : s.shards) {
				if (sh.alive() && !sh.ult && rt.now() >= sh.armedAt && sh.pos.method_1022(eye) < 32) {
					cands.add(sh.pos);
				}
			}
			class_3965 r = Hitbox.blockRay(rt.level(), eye, look, 32.0, rt.p);
			class_243 aim = r.method_17783() == class_239.class_240.field_1333
					? eye.method_1019(look.method_1021(20))
					: r.method_17784();
			cands.addAll(HangedMan.naturalMirrors(rt.level(), aim, 8, 10));
			class_1309 eyeOf = null;
			for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 24.0)) {
				class_243 toUser = eye.method_1020(e.method_33571());
				// Eyes count as a reflection when that entity faces the user within about 53
				// degrees (dot above 0.6).
				if (toUser.method_1027() > 1.0E-4 && e.method_5720().method_1026(toUser.method_1029()) > 0.6) {
					cands.add(e.method_33571());
				}
			}
			// Within 20 degrees of the crosshair, score by angle plus a little distance
			class_243 dest = null;
			// The initial best of 22 caps the score: 20 degrees of angle plus 2 points of distance
			// (about 13 blocks).
			double best = 22.0;
			for (class_243 c : cands) {
				// Candidates within 1.5 of the start are skipped, so he does not hop in place.
				if (c.method_1022(from) < 1.5) {
					continue; // already there -- not a hop to make
				}
				class_243 to = c.method_1020(eye);
				if (to.method_1027() < 1.0E-4) {
					continue;
				}
				double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.method_1029().method_1026(look)))));
				double score = ang + to.method_1033() * 0.15;
				if (ang <= 20 && score < best) {
					best = score;
					dest = c;
				}
			}
			if (dest == null) {
				// fallback: into the eyes of an aimed target in line of sight
				class_1309 t = aimTarget(rt, 24.0, 10.0, true);
				if (t != null) {
					dest = t.method_33571();
					eyeOf = t;
				}
			} else {
				for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, dest, 1.0)) {
					// 0.04 is 0.2 squared: the destination is this entity's eye point, so the hop
					// is into its eyes.
					if (e.method_33571().method_1025(dest) < 0.04) {
						eyeOf = e;
					}
				}
			}
			// nothing to hop to: no Glint spent
			if (dest == null) {
				rt.deny("No reflection there");
				rt.recover(8);
				d.flag = false;
				// Returns true so the short denied action runs through tick with flag false for 4
				// ticks.
				return true;
			}
			d.flag = true;
			d.point = dest;
			d.target = eyeOf;
			rt.spendResource(15);
			s.inTransit = true;
			s.caught = false;
			// The lurk is dropped for the trip; the body comes back until arrival.
			s.lurk = null;
			s.lurkShard = null;
			class_243 start = from;
			LineEntity beam = Shots.line(rt, 0, BEAM);
			// A start point at the user (within 1 block of the eyes) anchors to the body so the
			// beam follows him.
			if (start.method_1022(eye) < 1) {
				beam.startAt(rt.p, 1.25f);
			} else {
				beam.startAt(start);
			}
			beam.endAt(dest);
			beam.life = 10;
			beam.hp = 1;
			beam.listener = (line, by, tags) -> {
				State st = rt.st();
				// Only the first blow by someone else during transit counts; caught blocks repeats
				// and stops the arrival on tick 6.
				if (by != null && by != rt.p && st.inTransit && !st.caught) {
					st.caught = true;
					st.inTransit = false;
					// The blow hurts the user, not the attacker, with flag 16.
					Combat.hit(Hit.of(by, rt.p, 3).stun(20).flags(16));
					class_243 m = line.method_19538();
					rt.level().method_14199(GLINT, m.field_1352, m.field_1351, m.field_1350, 30, 0.4, 0.4, 0.4, 0.1);
					rt.soundAt(m, class_3417.field_15081, 1.4f, 0.7f);
					if (by instanceof class_3222 sp) {
						sp.method_7353(class_2561.method_43470("Caught in transit!"), true);
					}
					Tags.show(rt.p, "hm_beam", "CAUGHT IN THE BEAM!", 0xFFFF5A5A, 30);
					rt.soundAt(rt.p.method_19538(), class_3417.field_26942, 1.2f, 0.6f);
					line.method_31472();
				}
			};
			Shots.addLine(rt, beam);
			s.beam = beam;
			Tags.show(rt.p, "hm_beam", "LIGHT BEAM: CATCHABLE", 0xFFF0F0F0, 10);
			rt.anim(20);
			rt.soundAt(from, class_3417.field_43154, 1.2f, 2.0f);
			for (double k = 1.5; k < from.method_1022(dest); k += 1) {
				class_243 p = from.method_1019(dest.method_1020(from).method_1029().method_1021(k));
				rt.level().method_14199(class_2398.field_11207, p.field_1352, p.field_1351, p.field_1350, 1, 0, 0, 0, 0);
			}
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			State s = rt.st();
			if (!d.flag) {
				return t < 4;
			}
			if (s.caught) {
				return false;
			}
			if (t == 6) {
				s.inTransit = false;
				// arrive and lurk there; a shorter lurk inside someone's eyes
				Shard sh = HangedMan.shardAt(s, d.point);
				// Lurk length: 60 ticks inside eyes, 400 elsewhere.
				HangedMan.setLurk(rt, d.point, sh, d.target != null ? 60 : 400);
				rt.soundAt(d.point, class_3417.field_26980, 1.5f, 1.5f);
				class_1309 victim = d.target;
				if (victim == null) {
					List<class_1309> near = Hitbox.sphere(rt.level(), rt.p, d.point, 2.6);
					// Without an eye target, the first entity returned within 2.6 of the arrival
					// is struck.
					victim = near.isEmpty() ? null : near.get(0);
				}
				if (victim != null && victim.method_5805()
						&& HangedMan.strikeFrom(rt, d.point, victim, 2.5f, 10, 0.5, 1)) {
					HangedMan.addGlint(rt, 8);
				}
				s.lurkUntil = rt.now() + (d.target != null ? 60 : 400);
				if (s.beam != null) {
					s.beam.method_31472();
				}
				s.beam = null;
				Tags.clear(rt.p, "hm_beam");
				return true;
			}
			return t < 9;
		}

		@Override
		public void end(StandRuntime rt, boolean interrupted) {
			State s = rt.st();
			s.inTransit = false;
			if (s.beam != null) {
				s.beam.method_31472();
			}
			s.beam = null;
			// When caught, the "caught" label set by the listener stays for its own time.
			if (!s.caught) {
				Tags.clear(rt.p, "hm_beam");
			}
		}
	}

	/** Reflected Gaze: for 6 s, players seen from a shard or natural mirror are revealed, and
	 * reflective blocks near the user glint once. */
	static final class ReflectedGaze extends Move {
		ReflectedGaze() {
			super("Reflected Gaze", 300);
			stamina = 8f;
			info = "6 s: every player within 24 blocks who is within 7 blocks of one of your shards"
					+ " (or 5 of water, glass or ice) in a clear line is outlined through walls"
					+ " (+1 Glint each per check); nearby reflective blocks glint for you. Use it"
					+ " when they break line of sight, or with shards down around them to build"
					+ " Glint for Light Hop";
		}

		@Override
		public boolean start(StandRuntime rt) {
			State s = rt.st();
			// 120 ticks is 6 s; the scanning is done in HangedMan.tick while now < gazeUntil.
			s.gazeUntil = rt.now() + 120;
			for (class_243 m : HangedMan.naturalMirrors(rt.level(), rt.p.method_19538(), 10, 24)) {
				rt.level().method_14199(GLINT, m.field_1352, m.field_1351, m.field_1350, 4, 0.2, 0.05, 0.2, 0);
			}
			rt.anim(7);
			rt.sound(class_3417.field_43154, 1.0f, 0.8f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			return t < 8;
		}
	}

	/** Sun Glint: brace -- the next hit on you is halved and its attacker blinded. */
	static final class SunGlint extends Move {
		SunGlint() {
			super("Sun Glint", 110);
			info = "10-tick window: the next hit (melee or shot, not binds/ultimates) deals half;" + " the attacker is blinded 1.2 s and staggered 10 ticks (+10 Glint). Whiff = 14 recovery";
		}

		@Override
		public boolean start(StandRuntime rt) {
			ActionData.reset(rt);
			((State) rt.st()).glareUntil = rt.now() + 10;
			rt.anim(6);
			rt.sound(class_3417.field_26980, 1.0f, 1.9f);
			class_243 at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.6)).method_1031(0, 0.2, 0);
			rt.level().method_14199(GLINT, at.field_1352, at.field_1351, at.field_1350, 6, 0.4, 0.1, 0.4, 0);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			// Tick 11 is just past the window; recovery applies only if no hit was glared.
			if (t == 11 && !d.flag) {
				rt.recover(14);
			}
			// A landed glare holds the action to tick 14.
			return t <= 10 || (d.flag && t < 14);
		}
	}

	/** Mobility: slide in the move direction (back if idle), leaving a shard where you stood. */
	static final class ShardSlide extends Move {
		ShardSlide() {
			super("Shard Slide", 80);
			stamina = 10f;
			info = "Slide ~5 blocks the way you are moving (back if still), dropping a glass shard"
					+ " where you stood (arms in 12 ticks)";
		}

		@Override
		public boolean start(StandRuntime rt) {
			class_243 mv = new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
			// Input below 0.02 per tick (squared 4e-4) counts as standing still, so he slides
			// back.
			class_243 dir = mv.method_1027() > 4.0E-4 ? mv.method_1029() : rt.flatLook().method_1021(-1);
			// The shard spot is 1.2 above the feet, captured before the slide velocity applies.
			class_243 old = rt.p.method_19538().method_1031(0, 1.2, 0);
			rt.velocity(new class_243(dir.field_1352 * 0.85, 0.32, dir.field_1350 * 0.85));
			// no shard when an entity is too close to the spot (see MirrorShard.tooClose)
			if (!MirrorShard.tooClose(rt, old)) {
				plant(rt, old, 12, 400, false);
			}
			rt.sound(class_3417.field_15081, 0.35f, 1.7f);
			rt.level().method_14199(GLINT, old.field_1352, old.field_1351 - 1.1, old.field_1350, 8, 0.4, 0.05, 0.4, 0);
			// Returns false: there is no tick phase, only the push and the shard.
			return false;
		}
	}

	/** ULTIMATE: six shards ring the target, then up to six light passes between the mirrors
	 * hit it while it stays within 5 blocks of the ring's centre. */
	static final class MirrorExecution extends Move {
		MirrorExecution() {
			super("Mirror Execution", 800);
			resourceCost = 50;
			info = "50 Glint: 6 shards ring the target (3.5 blocks) with a 16-tick telegraph, then 6"
					+ " light-speed passes of 1.2 dmg (7.2 max) while they stay within 5 blocks of the"
					+ " ring's centre. Shatter shards or leave the ring to escape";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (rt.resource < 50) {
				rt.deny("Needs 50 Glint");
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			ActionData d = ActionData.reset(rt);
			class_1309 t = aimTarget(rt, 24.0, 14.0, true);
			if (t == null) {
				rt.deny("No target");
				rt.recover(12);
				d.flag = false;
				return true;
			}
			d.flag = true;
			d.target = t;
			// The ring centre is fixed at the target's feet when cast; later checks use this
			// point, not where the target moves.
			d.point = t.method_19538();
			rt.spendResource(50);
			// six instantly armed ultimate shards, 3.5 blocks around the target at alternating heights
			List<Shard> ring = new ArrayList<>();
			for (int i = 0; i < 6; i++) {
				double a = i * Math.PI / 3.0;
				// Every 60 degrees at 3.5 blocks; odd shards sit 0.5 higher (1.7 rather than 1.2).
				class_243 at = d.point.method_1031(Math.cos(a) * 3.5, 1.2 + i % 2 * 0.5, Math.sin(a) * 3.5);
				// Ultimate shards are not capped, so the user's normal shards survive; they last
				// 60 ticks, longer than the 34-tick action.
				ring.add(HangedMan.plant(rt, at, 0, 60, true));
			}
			d.obj = ring;
			State st = rt.st();
			st.inTransit = true;
			if (st.ultTarget != null && st.ultTarget != t) {
				Tags.clear(st.ultTarget, "hm_ring");
			}
			st.ultTarget = t;
			ringLabel(t, d.point, 0);
			rt.anim(7);
			rt.windup(16);
			rt.soundAt(d.point, class_3417.field_15081, 1.5f, 0.6f);
			rt.soundAt(d.point, class_3417.field_43154, 2.0f, 0.5f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			if (!d.flag) {
				return t < 2;
			}
			@SuppressWarnings("unchecked")
			List<Shard> ring = (List<Shard>) d.obj;
			class_1309 target = d.target;
			if (target == null || !target.method_5805()) {
				return false;
			}
			// the live net: ring shards still standing
			List<class_243> pts = new ArrayList<>();
			for (Shard sh : ring) {
				if (sh.alive()) {
					pts.add(sh.pos);
				}
			}
			// plus the user's armed shards within 7 blocks of the centre
			State s = rt.st();
			for (Shard sh : s.shards) {
				// The user's own armed shards within 7 blocks join the ring.
				if (!sh.ult && sh.alive() && rt.now() >= sh.armedAt && sh.pos.method_1022(d.point) < 7) {
					pts.add(sh.pos);
				}
			}
			if (t > 0 && t % 6 == 0) {
				ringLabel(target, d.point, t);
			}
			if (t < 16) {
				if (t % 2 == 0) {
					for (class_243 p : pts) {
						rt.level().method_14199(GLINT, p.field_1352, p.field_1351, p.field_1350, 2, 0.1, 0.2, 0.1, 0);
					}
				}
				return true;
			}
			// Checked only after the 16-tick telegraph; under two mirrors ends the ultimate.
			if (pts.size() < 2) {
				return false; // ring broken: too few mirrors left
			}
			// a pass every 3 ticks, from the next mirror to the one farthest from it
			int pass = t - 16;
			if (pass % 3 != 0) {
				return t < 34;
			}
			int k = pass / 3;
			if (k >= 6) {
				return false;
			}
			// The start mirror rotates through the list with wrap; the end is the mirror farthest
			// from it, so passes cross the ring.
			class_243 a = pts.get(k % pts.size());
			class_243 tc = target.method_5829().method_1005();
			class_243 b = pts.get(0);
			double far = -1;
			for (class_243 p : pts) {
				double dd = p.method_1025(a);
				if (dd > far) {
					far = dd;
					b = p;
				}
			}
			LineEntity l = Shots.line(rt, 4, BEAM);
			l.startAt(a).endAt(b);
			l.life = 3;
			Shots.addLine(rt, l);
			rt.soundAt(a, class_3417.field_26942, 1.2f, 1.4f + k * 0.1f);
			// hits only while the target stays in the ring and the mirror sees it
			if (target.method_19538().method_1022(d.point) <= 5.0 && Hitbox.los(rt.level(), a, tc, rt.p)) {
				// Flags 65 include 64, which Sun Glint ignores.
				Hit h = Hit.of(rt.p, target, 1.2f).stun(6).flags(65);
				h.origin = a;
				h.pushDir = tc.method_1020(a);
				Combat.hit(h);
				rt.level().method_14199(GLINT, tc.field_1352, tc.field_1351, tc.field_1350, 10, 0.3, 0.4, 0.3, 0.05);
			}
			return t < 34;
		}

		/** The ring label on the target: out of the ring, or the time left to leave it. */
		static void ringLabel(class_1309 target, class_243 centre, int t) {
			// 34 is the last tick of the action; for example t=6 gives 28 ticks, shown as 1.4 s.
			int left = 34 - t;
			if (target.method_19538().method_1022(centre) > 5.0) {
				Tags.show(target, "hm_ring", "OUT OF THE RING", 0xFF7CFF7C, Math.min(15, left));
			} else {
				Tags.show(target, "hm_ring",
						String.format(Locale.ROOT, "SHARD RING: LEAVE IT %.1fs", left / 20.0), 0xFFFF5A5A,
						Math.min(15, left));
			}
		}

		@Override
		public void end(StandRuntime rt, boolean interrupted) {
			ActionData d = ActionData.of(rt);
			State st = rt.st();
			st.inTransit = false;
			if (st.ultTarget != null) {
				Tags.clear(st.ultTarget, "hm_ring");
			}
			st.ultTarget = null;
			if (d.obj instanceof List<?> list) {
				for (Object o : list) {
					if (o instanceof Shard sh) {
						// The ring shatters on end; those still standing shatter loudly, the rest
						// silently.
						shatter(rt, sh, sh.alive());
					}
				}
			}
			d.obj = null;
		}
	}
}
