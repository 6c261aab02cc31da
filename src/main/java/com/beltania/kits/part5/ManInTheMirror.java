/*
 * Implements a stand kit that plants mirror panels and drags targets into a walled pocket, where
 * their stand slots are sealed and they are held inside. One State object per runtime holds the
 * live mirrors, the single open pocket, the shared seal list, per-entity grace times and the
 * Reflection window. Moves build mirrors with makeMirror and call open, which always collapses any
 * earlier pocket first. tick runs mirror upkeep and then pocketTick, which ends the pocket on
 * time, level change or when no prisoner is left. Smashing an anchor mirror calls collapse, which
 * releases every prisoner, grants grace and removes shard anchors, while the hit hooks change
 * damage depending on who is inside.
 */
package com.beltania.kits.part5;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Strike;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

/**
 * Man in the Mirror (Illuso, part 5): hangs mirrors around the arena and drags
 * foes into a walled mirror-world pocket where their stand is sealed outside.
 * The pocket ends on time, on a Resolve Burst, or when an anchor mirror is smashed.
 */
public class ManInTheMirror extends StandKit {
	/**
	 * Particle style for silver effects: a light grey colour vector with size 1, used for the
	 * reach line, prisoner bursts and the rotating edge ring.
	 */
	static final net.minecraft.class_2390 SILVER =
			new net.minecraft.class_2390(new org.joml.Vector3f(0.82f, 0.86f, 0.92f), 1f);
	/**
	 * Brighter, smaller particle style used for glints, the arming shimmer and shatter bursts.
	 */
	static final net.minecraft.class_2390 GLINT =
			new net.minecraft.class_2390(new org.joml.Vector3f(0.96f, 0.98f, 1f), 0.6f);

	/**
	 * Cap on set mirrors alone; SetMirror drops the oldest non-anchor set mirror to stay under it,
	 * and shard mirrors are not counted.
	 */
	static final int MAX_MIRRORS = 2;
	/**
	 * 600 ticks, which at 20 ticks per second is the 30 s in the comment.
	 */
	static final int MIRROR_LIFE = 12 * 50;   // setplay life (30 s)
	/**
	 * Ticks between placing a set mirror and the point where armedMirrors, reachTarget and
	 * MirrorStep start using it; shard mirrors skip this delay.
	 */
	static final int MIRROR_ARM = 10;           // 0.5 s arming delay
	/**
	 * Hits a mirror takes before it shatters; struckMirror lowers it by at most one per tick.
	 */
	static final int MIRROR_HP = 4;
	/**
	 * Horizontal radius of the pocket opened by Into the Mirror; Pocket.inside and holdIn measure
	 * against it.
	 */
	static final double POCKET_R = 5.0;
	/**
	 * Radius of the Mirror World telegraph, capture circle and pocket; its shards stand 0.8 beyond
	 * it.
	 */
	static final double ULT_R = 6.5;
	/**
	 * Sphere radius around a mirror used to pick pull targets and to count foes for the Reflection
	 * feed.
	 */
	static final double MIRROR_REACH = 3.5;     // what counts as "at a mirror"
	/**
	 * Front reach handed to reachTarget and stillReachable; Half Pull adds 0.5 to it.
	 */
	static final double FRONT_REACH = 4.5;
	/**
	 * Ticks of reach telegraph before Into the Mirror resolves on tick DRAG_WINDUP.
	 */
	static final int DRAG_WINDUP = 8;
	/**
	 * 30 ticks of immunity after release, checked through graced by open, the pulls and the bot
	 * playbook.
	 */
	static final int GRACE = 30;                // freed players can't be pulled again for 1.5 s
	/**
	 * Heavy cooldown that ShardStrike sets after it lands on a prisoner, in place of its normal
	 * 60.
	 */
	static final int PRISON_SHARD_CD = 40;

	static final float BARE_FISTS = 0.5f;
	static final float PRISONER_MULT = 1.3f;    // damage on prisoners

	/**
	 * Tag keys passed to Tags.show and Tags.clear: prisoner timer, reach or telegraph warning,
	 * result text, arm seal and the user's own inside tag.
	 */
	static final String K_IN = "mim_in";
	static final String K_CALL = "mim_call";
	static final String K_RES = "mim_res";
	static final String K_ARM = "mim_arm";
	static final String K_SELF = "mim_self";

	/** One live mirror: a reflective panel the pocket can hang from. */
	static final class Mirror {
		/**
		 * Shard mirrors are placed through BatchDUtil.onGround before this is set.
		 */
		final net.minecraft.class_243 base;      // ground point at the panel foot
		/**
		 * Unit length with zero y; MirrorStep puts the user 0.9 along it in front of the glass.
		 */
		final net.minecraft.class_243 facing;    // horizontal, toward the opener
		/**
		 * Scenery pieces for the face and frame bars; removeMirror hands the whole list to
		 * SceneDressing.remove.
		 */
		final java.util.List<net.minecraft.class_8113> look = new java.util.ArrayList<>();
		/**
		 * Cleared to null by removeMirror; tick drops any mirror whose hitbox is null, removed or
		 * in another level.
		 */
		com.beltania.entity.LineEntity hitbox; // smashable
		/**
		 * Kept apart from the hitbox entity's own hp; only this counter decides the shatter in
		 * struckMirror.
		 */
		int hp = MIRROR_HP;
		/**
		 * Tick of the last counted hit, so several hits in one tick cost only one hp.
		 */
		int lastStruck = -1;
		/**
		 * Tick from which armed() is true: placement tick plus MIRROR_ARM, or the placement tick
		 * itself for a shard.
		 */
		final int armedAt;
		/**
		 * Expiry tick; tick ignores it while the mirror anchors the open pocket.
		 */
		final int until;
		/**
		 * True for anchor shards made by the pulls and the ultimate; these are left out of
		 * armedMirrors and removed when their pocket collapses.
		 */
		final boolean shard;
		Mirror(net.minecraft.class_243 base, net.minecraft.class_243 facing, int armedAt, int until, boolean shard) {
			this.base = base; this.facing = facing; this.armedAt = armedAt; this.until = until; this.shard = shard;
		}
		/**
		 * For example, placed at tick 100 as a set mirror, it has armedAt 110 and is armed from
		 * tick 110 on.
		 */
		boolean armed(int now) { return now >= armedAt; }
	}

	/** The walled pocket and who is trapped in it. */
	static final class Pocket {
		/**
		 * Level the pocket lives in; pocketTick collapses it as soon as the runtime's level
		 * differs.
		 */
		final net.minecraft.class_3218 level;
		/**
		 * Centre, built by open with its y set to the snapped floor.
		 */
		final net.minecraft.class_243 c;
		final double r;
		/**
		 * Floor height used for the vertical bounds in inside, the wall rows and the edge
		 * particles.
		 */
		final double floor;         // snapped ground y
		/**
		 * Opening tick; a prisoner whose last Resolve Burst is at or after this is freed.
		 */
		final int startAt;
		/**
		 * Closing tick: opening tick plus the life worked out in open.
		 */
		final int until;
		/**
		 * Insertion-ordered prisoners; pocketTick removes them through its iterator, and collapse
		 * releases and clears all that remain.
		 */
		final java.util.Set<net.minecraft.class_1309> trapped = new java.util.LinkedHashSet<>();
		/**
		 * These mirrors also survive their own expiry in tick while the pocket stands.
		 */
		final java.util.List<Mirror> anchors = new java.util.ArrayList<>();   // smashing any of these ends it
		/**
		 * Block positions of the fake wall, filled once by buildWall and never changed afterwards.
		 */
		final java.util.List<net.minecraft.class_2338> wall = new java.util.ArrayList<>();
		/**
		 * Player UUIDs that were sent the wall, so clearWall and release know whose client to
		 * restore.
		 */
		final java.util.Set<java.util.UUID> shown = new java.util.HashSet<>(); // viewers with the wall
		Pocket(net.minecraft.class_3218 level, net.minecraft.class_243 c, double r, double floor, int startAt, int until) {
			this.level = level; this.c = c; this.r = r; this.floor = floor; this.startAt = startAt; this.until = until;
		}
		/**
		 * Horizontal circle test with r grown by margin, plus a vertical band from 2 below to 5
		 * above the floor; with r 5 and margin 0.3, a point 5.2 away on the same y is inside and
		 * one 5.4 away is not.
		 */
		boolean inside(net.minecraft.class_243 p, double margin) {
			double dx = p.field_1352 - c.field_1352, dz = p.field_1350 - c.field_1350;
			return dx * dx + dz * dz <= (r + margin) * (r + margin)
					&& p.field_1351 >= floor - 2 && p.field_1351 <= floor + 5;
		}
	}

	/**
	 * Per-runtime kit state that newState creates and every move and hook reaches through st().
	 */
	static final class State {
		final java.util.List<Mirror> mirrors = new java.util.ArrayList<>();
		/**
		 * The one open pocket, or null; open and collapse are the only places that change it.
		 */
		Pocket pocket;
		/**
		 * Shared seal records that BatchDUtil.seal appends to and BatchDUtil.unsealOf and unseal
		 * undo.
		 */
		final java.util.List<BatchDUtil.Seal> seals = new java.util.ArrayList<>();
		/**
		 * Entity to tick until which it cannot be pulled; pruned every 200 ticks in tick.
		 */
		final java.util.Map<net.minecraft.class_1309, Integer> grace = new java.util.HashMap<>();
		/**
		 * Targets with the arm-seal tag from Half Pull, tracked so that onRemove can clear the tag
		 * and the bot skips them.
		 */
		final java.util.Set<net.minecraft.class_1309> armSealed = new java.util.HashSet<>();
		/**
		 * Tick before which an incoming hit is reflected; Reflect.start sets it, while onIncoming
		 * and Reflect.end reset it to 0.
		 */
		int reflectUntil;
		/**
		 * Whether the user's inside tag is up, so pocketTick can clear it exactly once on leaving.
		 */
		boolean selfShown;
	}

	/**
	 * Sets the display data, the starting Reflection rules text and one move for each slot.
	 */
	public ManInTheMirror() {
		super("man_in_the_mirror", "Man in the Mirror");
		rig = RigFamily.HUMANOID;
		modelScale = 1.0f;
		palette = new int[]{0x9EA2AA, 0x23242C, 0xE0863A, 0xE8C44A};
		resourceName = "Reflection";
		// ARGB colour with full alpha.
		resourceColor = 0xFFC7E6F2;
		resourceHow = "Reflection builds slowly (+0.6/s), from your hits (+3), from foes standing "
				+ "near your mirrors (+1/s each), from dragging someone in (+10) and while they're "
				+ "held in your mirror world (+1.5/s each). Into the Mirror costs 30, Half Pull 15, "
				+ "Mirror World 50.";
		role = "Mirror-world duelist / setplay";
		canonStats = "CCBDCE";
		user = "Illuso";
		part = 5;
		plan = "Hang mirrors around the arena, drag whoever strays near one into the mirror world "
				+ "where only your stand is allowed in, and win the duel before they burst out or "
				+ "someone smashes the mirror.";

		set(Slot.JAB, new ChainJab("Mirror Hands", 3, 5,
				Strike.of(2.2f).reach(3.0).stun(5).push(0.3).sound(net.minecraft.class_3417.field_26982, 1.4f),
				Strike.of(2.6f).reach(3.0).stun(8).push(0.8).sound(net.minecraft.class_3417.field_26982, 1.0f))
						.info("2 strikes, 3 blocks: 2.2 + 2.6 dmg (+3 Reflection each)"));
		set(Slot.HEAVY, new ShardStrike());
		set(Slot.SIGNATURE, new IntoTheMirror());
		set(Slot.SPECIAL_1, new HalfPull());
		set(Slot.SPECIAL_2, new SetMirror());
		set(Slot.DEFENSIVE, new Reflect());
		set(Slot.MOBILITY, new MirrorStep());
		set(Slot.ULTIMATE, new MirrorWorld());
	}

	/**
	 * Fresh State for each runtime, holding no mirrors and no pocket.
	 */
	@Override public Object newState() { return new State(); }
	/**
	 * Starting Reflection of 60 is enough for a 30-cost pull or the 50-cost ultimate at once, but
	 * not for both.
	 */
	@Override public float startResource() { return 60f; }

	// ---- bot playbook -----------------------------------------------------
	private static boolean pullable(Ctx c) {
		// Bot gate: a target exists, no pocket is open and the target is out of grace.
		State s = c.st();
		// Blocks a second pull while a pocket is up, because open would collapse the first one.
		return c.target != null && s.pocket == null && !graced(s, c.target, c.now);
	}
	/**
	 * True while the target's runtime reports its Resolve Burst as still recharging, which means
	 * it cannot burst out of the pocket.
	 */
	private static boolean burstSpent(Ctx c) { return c.trt != null && c.now < c.trt.burstReadyAt; }
	/**
	 * Bot test using a tighter 3.2 than mirrorOf's 4.5, so the through-the-mirror pull is only
	 * weighted when the target is well inside a mirror's reach.
	 */
	private static boolean byMirror(Ctx c) {
		// mirrorOf runs twice here: once to test for a mirror and once to measure the distance to
		// it.
		return c.target != null && mirrorOf(c.rt, c.target) != null
				&& c.target.method_19538().method_1022(mirrorOf(c.rt, c.target).base) <= 3.2;
	}

	/**
	 * Bot weights: pulls weigh 10 once the burst is spent and 4 otherwise; the heavy weighs 7 on a
	 * prisoner; the custom rule keeps the bot within 2.6 of a trapped target.
	 */
	@Override public Playbook playbook() {
		// In the ultimate rule, && binds tighter than ||, so it fires on a 14-tick lock, a stun,
		// or a busy target that has either company within 5.5 or a spent burst.
		return new Playbook("Hang mirrors by them, drag them into the mirror world from in front "
				+ "or through a mirror, step inside and beat on them with unblockable Shard Strikes "
				+ "until it closes; Half Pull to take their hands; Mirror World on a pinned crowd")
				.range(3.5).mobility(0.55f)
				// Setplay: hang up to 2 mirrors by them before the ambush.
				.opt(Opt.tap(Slot.SPECIAL_2).range(4.0, 14.0).setup().weight(2.5f).spacing(100)
						.when(c -> {
							// Counts armed set mirrors, plus one more if any mirror is still
							// arming or is a shard, and stops placing at MAX_MIRRORS.
							State s = c.st();
							// Example: one armed set mirror and one still arming give 1 + 1 = 2,
							// so no third mirror is set.
							int setplay = armedMirrors(c.rt).size()
									+ (s.mirrors.size() > armedMirrors(c.rt).size() ? 1 : 0);
							// No setup while the target already stands by a mirror or a pocket is
							// open.
							return setplay < MAX_MIRRORS && !byMirror(c) && s.pocket == null;
						})
						.note("set a mirror by them"))
				// Pulls weigh most once their Resolve Burst is spent.
				.opt(Opt.tap(Slot.SIGNATURE).range(0, 4.3).weight(10).when(c -> pullable(c) && burstSpent(c))
						.note("into the mirror, no burst"))
				.opt(Opt.tap(Slot.SIGNATURE).range(0, 30).noLos().weight(10)
						.when(c -> pullable(c) && byMirror(c) && burstSpent(c))
						.note("pull through the mirror, no burst"))
				.opt(Opt.tap(Slot.SIGNATURE).range(0, 4.3).weight(4).when(ManInTheMirror::pullable)
						.note("into the mirror"))
				.opt(Opt.tap(Slot.SIGNATURE).range(0, 30).noLos().weight(4)
						.when(c -> pullable(c) && byMirror(c))
						.note("pull through the mirror"))
				// Out in the open: half pull, light hands.
				.opt(Opt.tap(Slot.SPECIAL_1).range(0, 4.8).weight(4)
						.when(c -> !trapped(c.rt, c.target) && !((State) c.st()).armSealed.contains(c.target)
								&& !c.ready(Slot.SIGNATURE))
						.note("half pull"))
				.opt(Opt.tap(Slot.JAB).range(0, 3.0).weight(2))
				// Heavy after a jab, and much more eagerly on a prisoner (unblockable).
				.opt(Opt.tap(Slot.HEAVY).range(0, 3.4).weight(3).after(Slot.JAB, 14))
				.opt(Opt.tap(Slot.HEAVY).range(0, 3.4).weight(7).when(c -> trapped(c.rt, c.target))
						.note("unblockable in the mirror"))
				.opt(Opt.tap(Slot.ULTIMATE).range(0, 4.5).weight(10)
						.when(c -> ((State) c.st()).pocket == null && !graced((State) c.st(), c.target, c.now)
								&& (c.targetLockedFor(14) || c.targetStunned()
								|| (c.enemiesWithin(5.5) > 1 || burstSpent(c)) && c.targetBusy())))
				.opt(Opt.tap(Slot.MOBILITY).gapClose().weight(2).when(ManInTheMirror::byMirror))
				.opt(Opt.tap(Slot.MOBILITY).escape())
				.opt(Opt.tap(Slot.DEFENSIVE).counter())
				.custom(c -> {
					// Stay close to a trapped target.
					if (trapped(c.rt, c.target)) c.wantRange(0, 2.6, 10);
					// Returning false leaves the normal choice to the listed options.
					return false;
				});
	}

	// ---- mirror geometry --------------------------------------------------

	/** Build one mirror near {@code base} facing {@code toward}. */
	static Mirror makeMirror(StandRuntime rt, net.minecraft.class_243 base, net.minecraft.class_243 toward, int life, boolean shard) {
		// Builds the panel, frame bars and a breakable hitbox; the caller adds the mirror to
		// State.mirrors.
		net.minecraft.class_3218 level = rt.level();
		// Horizontal direction from the base toward the given point, with y forced to 0.
		net.minecraft.class_243 dir = new net.minecraft.class_243(toward.field_1352 - base.field_1352, 0,
				toward.field_1350 - base.field_1350);
		// If the point sits on the base, the flat look turned around is used, so a mirror built
		// under the user faces back at them.
		dir = dir.method_1027() < 1e-4 ? rt.flatLook().method_1021(-1) : dir.method_1029();
		// Shards are armed at once so they can anchor a pocket on the same tick; set mirrors arm
		// MIRROR_ARM ticks later.
		Mirror m = new Mirror(base, dir, rt.now() + (shard ? 0 : MIRROR_ARM), rt.now() + life, shard);
		// Shards are 0.7 wide and 1.2 tall, set mirrors 1.2 by 2.0.
		float w = shard ? 0.7f : 1.2f, h = shard ? 1.2f : 2.0f;
		// Yaw in degrees from the facing vector, so the scenery blocks turn to face the opener.
		float yaw = (float) Math.toDegrees(Math.atan2(-dir.field_1352, -dir.field_1350));
		// Horizontal perpendicular to the facing, used to centre the panel on the base.
		net.minecraft.class_243 side = new net.minecraft.class_243(-dir.field_1350, 0, dir.field_1352);
		// Moving half a width along the perpendicular puts the panel's centre on the base point.
		net.minecraft.class_243 corner = base.method_1020(side.method_1021(w / 2));
		// face + bottom and top frame bars
		add(m, SceneDressing.block(level, net.minecraft.class_2246.field_9996.method_9564(),
				corner.method_1031(0, 0.1, 0), w, h, 0.06f, yaw));
		// The bars start 0.06 further out and are 0.12 wider, so they overhang the face by 0.06 on
		// each side.
		add(m, SceneDressing.block(level, net.minecraft.class_2246.field_10085.method_9564(),
				corner.method_1020(side.method_1021(0.06)), w + 0.12f, 0.1f, 0.1f, yaw)); // bottom bar
		// Top bar placed h + 0.1 above the corner, just over the face.
		add(m, SceneDressing.block(level, net.minecraft.class_2246.field_10085.method_9564(),
				corner.method_1020(side.method_1021(0.06)).method_1031(0, h + 0.1, 0), w + 0.12f, 0.1f, 0.1f, yaw));
		// smashable hitbox
		com.beltania.entity.LineEntity hb = com.beltania.moves.Shots.line(rt, 5, 0xFFFFFF);
		// Vertical line from 0.15 up to the panel top, so hits anywhere on the glass count.
		hb.startAt(base.method_1031(0, 0.15, 0)).endAt(base.method_1031(0, h, 0));
		// Entity hp is set to match, but shattering is decided by Mirror.hp in struckMirror.
		hb.hp = MIRROR_HP;
		// Every hit on the line is routed to struckMirror for this mirror, whoever struck it.
		hb.listener = (line, by, tags) -> struckMirror(rt, m, by);
		// The line is registered before the mirror is returned, so it can be struck at once.
		com.beltania.moves.Shots.addLine(rt, hb);
		m.hitbox = hb;
		return m;
	}

	/**
	 * Null scenery results are skipped, so the look list only holds pieces that exist.
	 */
	static void add(Mirror m, net.minecraft.class_8113 d) { if (d != null) m.look.add(d); }

	/**
	 * Removes the visuals and hitbox but not the list entry; callers also remove the mirror from
	 * State.mirrors.
	 */
	static void removeMirror(Mirror m) {
		SceneDressing.remove(m.look);
		// Skips an entity that is already removed.
		if (m.hitbox != null && !m.hitbox.method_31481()) m.hitbox.method_31472();
		// A null hitbox makes tick drop this mirror on its next pass if it is still listed.
		m.hitbox = null;
	}

	/**
	 * Glint burst, falling particles and a break sound one block above the given point.
	 */
	static void shatterFx(StandRuntime rt, net.minecraft.class_243 at) {
		rt.level().method_14199(GLINT, at.field_1352, at.field_1351 + 1, at.field_1350, 25, 0.4, 0.6, 0.4, 0.05);
		rt.level().method_14199(net.minecraft.class_2398.field_11205, at.field_1352, at.field_1351 + 1, at.field_1350, 10, 0.3, 0.5, 0.3, 0.1);
		rt.soundAt(at, net.minecraft.class_3417.field_15081, 1.4f, 0.9f);
	}

	/** A hit landed on one of our mirrors. */
	static void struckMirror(StandRuntime rt, Mirror m, net.minecraft.class_1309 by) {
		// Per-hit handler: one hp per tick, shatters at zero, and collapses the pocket if the
		// mirror is one of its anchors.
		State s = rt.st();
		int now = rt.now();
		// Several hits in the same tick, such as a sweep, count as one; with hp 4, at least four
		// separate ticks are needed.
		if (m.lastStruck == now) return; // at most one hit per tick
		m.lastStruck = now;
		m.hp--;
		rt.soundAt(m.base.method_1031(0, 1, 0), net.minecraft.class_3417.field_14583, 1.2f, 1.3f);
		rt.level().method_14199(GLINT, m.base.field_1352, m.base.field_1351 + 1, m.base.field_1350, 6, 0.3, 0.4, 0.3, 0.02);
		// The chip sound and glint above play on every counted hit, while the shatter only comes
		// on the last one.
		if (m.hp > 0) return;
		shatterFx(rt, m.base);
		removeMirror(m);
		// Removed from the list before the pocket check, so collapse's shard loop finds nothing
		// left to remove twice.
		s.mirrors.remove(m);
		// Smashing the glass the pocket hangs from releases it on the spot.
		if (s.pocket != null && s.pocket.anchors.contains(m)) collapse(rt, "MIRROR SMASHED: OUT");
	}

	/**
	 * Builds a new list of non-shard mirrors that are armed now; reachTarget, mirrorOf, MirrorStep
	 * and the HUD count all read this.
	 */
	static java.util.List<Mirror> armedMirrors(StandRuntime rt) {
		State s = rt.st();
		java.util.List<Mirror> out = new java.util.ArrayList<>();
		for (Mirror m : s.mirrors) if (!m.shard && m.armed(rt.now())) out.add(m);
		return out;
	}

	// ---- the mirror world ------------------------------------------------

	/** Bot hook: is {@code e} held in this user's mirror world? */
	public static boolean inMirror(StandRuntime rt, net.minecraft.class_1309 e) { return trapped(rt, e); }
	/** Bot/debug hook: where the active mirror world is (null: none). */
	public static net.minecraft.class_243 pocketCentre(StandRuntime rt) { State s = rt.st(); return s.pocket == null ? null : s.pocket.c; }

	/**
	 * Grace holds while the current tick is below the stored tick; an entity with no entry has
	 * none.
	 */
	static boolean graced(State s, net.minecraft.class_1309 e, int now) {
		java.lang.Integer g = s.grace.get(e);
		return g != null && now < g;
	}
	/**
	 * Whether the entity is in the open pocket's trapped set; false when no pocket is open.
	 */
	static boolean trapped(StandRuntime rt, net.minecraft.class_1309 e) {
		State s = rt.st();
		return s.pocket != null && s.pocket.trapped.contains(e);
	}
	/**
	 * Uses a 0.3 margin beyond the pocket radius for the user, so standing right at the edge still
	 * counts as inside.
	 */
	static boolean selfInside(StandRuntime rt) {
		State s = rt.st();
		return s.pocket != null && s.pocket.inside(rt.p.method_19538(), 0.3);
	}

	/** Who gets to see the prison wall: live player prisoners (plus the user in smoke runs). */
	static java.util.List<net.minecraft.class_3222> wallViewers(StandRuntime rt, Pocket pk) {
		// Players that pass the method_14239 check are added; prisoners that are not players never
		// see the wall.
		java.util.List<net.minecraft.class_3222> out = new java.util.ArrayList<>();
		for (net.minecraft.class_1309 e : pk.trapped)
			if (e instanceof net.minecraft.class_3222 sp && !sp.method_14239()) out.add(sp);
		// smoke runs solo: the activator must be able to see its own prison
		String smoke = System.getProperty("beltania.smoke");
		// With the beltania.smoke property set to any non-empty value, the user is added as a
		// viewer so a solo run can see the wall.
		if (smoke != null && !smoke.isEmpty() && !out.contains(rt.p)) out.add(rt.p);
		// With the property unset or empty, only prisoner players are returned.
		return out;
	}

	/** The prison wall positions: a ring just outside the pocket, three high,
	 *  on air blocks nobody is standing in. It is only ever sent to clients. */
	static void buildWall(Pocket pk) {
		// Fills pk.wall once; it is sent only as client packets and never placed in the level.
		net.minecraft.class_3218 level = pk.level;
		// The ring sits 0.6 outside the pocket radius, beyond where holdIn clamps prisoners (r -
		// 0.35).
		double rw = pk.r + 0.6;
		// About 1.4 samples per block of circumference. For r 5, rw is 5.6 and the circumference
		// about 35.2, giving 50 samples; for the ultimate's 6.5, rw is 7.1 and the result is 63.
		int n = (int) Math.ceil(rw * Math.PI * 2 * 1.4);
		// Neighbouring samples often round to the same block; the insertion-ordered set drops the
		// repeats.
		java.util.Set<net.minecraft.class_2338> set = new java.util.LinkedHashSet<>();
		// The 0.01 lifts a floor a hair under a whole number: 63.995 gives row 64, not 63.
		int y0 = (int) Math.floor(pk.floor + 0.01);
		for (int i = 0; i < n; i++) {
			double a = i * Math.PI * 2 / n;
			double x = pk.c.field_1352 + Math.cos(a) * rw;
			double z = pk.c.field_1350 + Math.sin(a) * rw;
			// Three rows from the floor row upward.
			for (int h = 0; h < 3; h++) {
				net.minecraft.class_2338 bp = net.minecraft.class_2338.method_49637(x, y0 + h, z);
				// A position is kept only if it is air and has no live, non-spectator entity
				// within 0.4 around its block, so nobody is shown standing inside the fake wall.
				if (level.method_8320(bp).method_26215() && level.method_8390(net.minecraft.class_1309.class,
						new net.minecraft.class_238(bp).method_1014(0.4), e -> e.method_5805() && !e.method_7325()).isEmpty())
					set.add(bp.method_10062());
			}
		}
		// Filled only once; blocks placed or removed later are checked again when the wall is
		// sent.
		pk.wall.addAll(set);
	}

	/** The block the wall is faked with. */
	static final net.minecraft.class_2680 WALL_LOOK = net.minecraft.class_2246.field_9996.method_9564();

	/** Send the wall to one viewer's client as fake block updates. */
	static void showWall(Pocket pk, net.minecraft.class_3222 v) {
		// Sends every wall position to the viewer as a fake block update.
		for (net.minecraft.class_2338 bp : pk.wall) {
			// Positions that have since been filled by a real block are left as they are.
			if (!pk.level.method_8320(bp).method_26215()) continue; // a real block got there
			v.field_13987.method_14364(new net.minecraft.class_2626(bp, WALL_LOOK));
		}
		// Records the viewer even when nothing was sent, so the clear is still tried later.
		pk.shown.add(v.method_5667());
	}

	/** Restore the real blocks on every client that was shown the wall. */
	static void clearWall(Pocket pk) {
		// Restores the real state of every wall block for each recorded viewer, then forgets them
		// all.
		net.minecraft.server.MinecraftServer server = pk.level.method_8503();
		for (java.util.UUID id : pk.shown) {
			// With no server, every viewer is skipped and the set is still cleared.
			net.minecraft.class_3222 v = server == null ? null : server.method_3760().method_14602(id);
			// Viewers that are gone, fail the method_14239 check or are in another level get no
			// packets.
			if (v == null || v.method_14239() || v.method_37908() != pk.level) continue;
			for (net.minecraft.class_2338 bp : pk.wall)
				v.field_13987.method_14364(new net.minecraft.class_2626(pk.level, bp));
		}
		pk.shown.clear();
	}

	/** Release one prisoner into the real world. */
	static void release(StandRuntime rt, net.minecraft.class_1309 e) {
		// Undoes one prisoner's pocket effects; it does not remove them from trapped, which the
		// caller must do.
		State s = rt.st();
		// Pull the wall off their client: leavers must not keep it.
		Pocket pk = s.pocket;
		// Restores the wall only for a player who was actually sent it; the remove call also keeps
		// clearWall from restoring them a second time.
		if (pk != null && e instanceof net.minecraft.class_3222 sp
				&& pk.shown.remove(sp.method_5667()) && !sp.method_14239() && sp.method_37908() == pk.level)
			for (net.minecraft.class_2338 bp : pk.wall)
				sp.field_13987.method_14364(new net.minecraft.class_2626(pk.level, bp));
		// Clears the prisoner timer and any leftover reach warning.
		Tags.clear(e, K_IN);
		Tags.clear(e, K_CALL);
		Status st = Status.peek(e);
		// Zero ends the hold that pocketTick renews each tick.
		if (st != null) st.heldUntil = 0;
		// Lifts only this entity's seals from the shared list.
		BatchDUtil.unsealOf(s.seals, e);
	}

	/** Collapse the whole mirror world. */
	static void collapse(StandRuntime rt, String why) {
		// Safe to call when no pocket is open; the field is nulled first, so a re-entrant call
		// returns at once.
		State s = rt.st();
		Pocket pk = s.pocket;
		s.pocket = null;
		// With no pocket, nothing else is reset, including the self tag and the selfShown flag.
		if (pk == null) return;
		// Wall clearing comes first, while pk.shown still lists every viewer.
		clearWall(pk);
		for (net.minecraft.class_1309 e : pk.trapped) {
			// release restores each prisoner's wall, tags, hold and seals before the result text
			// is shown.
			release(rt, e);
			// A null reason shows no text; time-outs and re-opens pass null.
			if (why != null && e.method_5805())
				Tags.show(e, K_RES, why, 0xFF7CFF7C, 25);
			// Every living prisoner gets GRACE ticks, so an open right after this skips them.
			if (e.method_5805()) s.grace.put(e, rt.now() + GRACE);
		}
		pk.trapped.clear();
		// Shard anchors go with the pocket; set mirrors stay.
		for (Mirror m : pk.anchors) if (m.shard) { removeMirror(m); s.mirrors.remove(m); }
		// Set mirrors that were anchors stay listed and are again subject to their own expiry.
		pk.anchors.clear();
		// Clears the user's inside tag and resets its flag so pocketTick starts fresh next time.
		Tags.clear(rt.p, K_SELF);
		s.selfShown = false;
		net.minecraft.class_3218 level = rt.level();
		// Closing effects play only if the runtime is still in the pocket's level.
		if (level == pk.level) {
			level.method_14199(GLINT, pk.c.field_1352, pk.floor + 1, pk.c.field_1350,
					30, pk.r * 0.5, 0.6, pk.r * 0.5, 0.02);
			rt.soundAt(pk.c, net.minecraft.class_3417.field_26942, 1.2f, 0.8f);
		}
	}

	/**
	 * Open a mirror world: seal everyone who can go in and drop them into the
	 * pocket. The caller picked WHO and WHERE; this is the shared open. Returns
	 * the pocket, or null if nobody actually went in.
	 */
	static Pocket open(StandRuntime rt, net.minecraft.class_243 c, double r,
					   java.util.List<net.minecraft.class_1309> who, int sealReq, int maxLife,
					   java.util.List<Mirror> anchors) {
		// Shared by both pulls: collapse, seal, time the pocket, build the wall and tell
		// prisoners. It returns null and leaves State.pocket null when nobody qualifies.
		State s = rt.st();
		// Collapsing first puts earlier prisoners into grace, so the loop below skips them even if
		// they are passed in again.
		collapse(rt, null); // one pocket at a time; re-opening ends the previous
		int now = rt.now();
		// A NaN floor result falls back to the given point's own y.
		double fy = SceneDressing.floorY(rt.level(), c.field_1352, c.field_1351, c.field_1350);
		double floor = Double.isNaN(fy) ? c.field_1351 : fy;
		// Pocket life: capped by the longest stand seal among the prisoners
		// (at least 40 ticks); prisoners without a stand don't limit it.
		int life = maxLife;
		// Entities that are alive and not graced go in.
		java.util.List<net.minecraft.class_1309> in = new java.util.ArrayList<>();
		java.util.Map<net.minecraft.class_1309, Integer> sealedFor = new java.util.HashMap<>();
		for (net.minecraft.class_1309 e : who) {
			if (!BatchDUtil.alive(e, rt) || graced(s, e, now)) continue;
			// Seals every listed slot except Jab and Guard for up to sealReq ticks; the returned
			// duration is kept for each entity.
			int t = BatchDUtil.seal(e, sealReq, s.seals,
					Slot.HEAVY, Slot.SIGNATURE, Slot.DEFENSIVE, Slot.SPECIAL_1, Slot.SPECIAL_2,
					Slot.MOBILITY, Slot.ULTIMATE, Slot.REMOTE);
			// Stored even when it is 0, which the player message below reads as the stand being
			// let in.
			sealedFor.put(e, t);
			in.add(e);
		}
		// No prisoner: returns before any pocket or resource change, and callers clean up their
		// shards.
		if (in.isEmpty()) return null;
		int longest = 0;
		boolean anyStand = false;
		// Life is capped by the longest stand seal, ignoring entities that have no runtime.
		for (net.minecraft.class_1309 e : in) {
			if (BatchDUtil.runtime(e) == null) continue; // no stand
			anyStand = true;
			longest = Math.max(longest, sealedFor.get(e));
		}
		// Examples with maxLife 80: longest seal 60 gives 60; longest 20 gives 40; all seals 0
		// gives 40; with no stands at all, life stays 80.
		if (anyStand) life = Math.max(40, Math.min(maxLife, longest));
		// The centre keeps the given x and z but uses the snapped floor as y.
		Pocket pk = new Pocket(rt.level(), new net.minecraft.class_243(c.field_1352, floor, c.field_1350),
				r, floor, now, now + life);
		pk.trapped.addAll(in);
		pk.anchors.addAll(anchors);
		// The pocket is published before the wall is built so wallViewers and other hooks can see
		// it.
		s.pocket = pk;
		buildWall(pk);
		// Viewers are shown the wall once now, then every 20 ticks by pocketTick.
		for (net.minecraft.class_3222 v : wallViewers(rt, pk)) showWall(pk, v);
		for (net.minecraft.class_1309 e : in) {
			// Replaces the reach warning with the prisoner timer.
			Tags.clear(e, K_CALL);
			int t = sealedFor.get(e);
			// The timer shows the pocket's whole life, and pocketTick refreshes it every 10 ticks.
			Tags.show(e, K_IN, "IN THE MIRROR " + BatchDUtil.secs(life), 0xFFF0F0F0, 15);
			// Tell the prisoner whether their stand was shut out or let in.
			if (e instanceof net.minecraft.class_3222 sp)
				Tags.showTo(sp, sp, K_RES, t > 0 ? "YOUR STAND IS LEFT OUTSIDE" : "STAND LET IN (SEALED TOO OFTEN)",
						t > 0 ? 0xFFFF5A5A : 0xFFFFC94A, 40);
			// Tells the prisoner the three ways out.
			BatchDUtil.tell(e, "Pulled into the mirror world! Smash the mirror, Resolve Burst out, or wait it out.");
			rt.level().method_14199(SILVER, e.method_23317(), e.method_23318() + 1, e.method_23321(),
					20, 0.3, 0.6, 0.3, 0.02);
		}
		// A flat +10 Reflection for each open, however many are caught.
		rt.addResource(10);
		rt.soundAt(pk.c, net.minecraft.class_3417.field_14941, 1.4f, 0.8f);
		rt.soundAt(pk.c, net.minecraft.class_3417.field_43154, 1.2f, 1.2f);
		return pk;
	}

	/** Keep a prisoner inside: past the edge, clamp them back and damp their velocity. */
	static void holdIn(net.minecraft.class_1309 e, Pocket pk) {
		// Moves the prisoner back inside only when they are past r - 0.35 from the centre
		// horizontally.
		net.minecraft.class_243 p = e.method_19538();
		double dx = p.field_1352 - pk.c.field_1352, dz = p.field_1350 - pk.c.field_1350;
		double d = Math.sqrt(dx * dx + dz * dz);
		// Example: r 5 gives a limit of 4.65; a prisoner 6 out is scaled by 4.65 / 6 = 0.775 and
		// lands 4.65 out along the same line, at the same height.
		double lim = pk.r - 0.35;
		// The near-zero test keeps the scale factor from dividing by zero.
		if (d <= lim || d < 1e-3) return;
		double k = lim / d;
		net.minecraft.class_243 v = e.method_18798();
		// Horizontal speed drops to 20% so a prisoner running outward does not push straight back
		// to the edge.
		e.method_18800(v.field_1352 * 0.2, v.field_1351, v.field_1350 * 0.2);
		e.field_6037 = true;
		// Only x and z are clamped; height is left as it is.
		BatchDUtil.place(e, new net.minecraft.class_243(pk.c.field_1352 + dx * k, p.field_1351, pk.c.field_1350 + dz * k));
	}

	/** The pocket's upkeep: prisoners, bursts, wall, tags, ambience. */
	void pocketTick(StandRuntime rt, State s) {
		// Only called from tick while a pocket is open; every early path ends in collapse.
		Pocket pk = s.pocket;
		int now = rt.now();
		// A level change or the closing tick ends the pocket without a reason text.
		if (pk.level != rt.level() || now >= pk.until) { collapse(rt, null); return; }
		for (java.util.Iterator<net.minecraft.class_1309> it = pk.trapped.iterator(); it.hasNext(); ) {
			net.minecraft.class_1309 e = it.next();
			// Prisoners who die, fail BatchDUtil.alive or end up more than r + 10 from the centre
			// are released without grace.
			if (!BatchDUtil.alive(e, rt) || e.method_19538().method_1022(pk.c) > pk.r + 10) {
				release(rt, e);
				it.remove();
				continue;
			}
			// A prisoner who bursts gets grace and a result text but does not end the pocket for
			// the others.
			Status st = Status.of(e);
			// A Resolve Burst since the pocket opened frees them.
			if (st.lastBurstAt >= pk.startAt) {
				// Release runs before the iterator removes the entry, and pocket.shown still lists
				// the player, so the wall is restored.
				release(rt, e);
				it.remove();
				s.grace.put(e, now + GRACE);
				Tags.show(e, K_RES, "BURST OUT OF THE MIRROR", 0xFF7CFF7C, 25);
				rt.level().method_14199(GLINT, e.method_23317(), e.method_23318() + 1, e.method_23321(),
						20, 0.3, 0.5, 0.3, 0.05);
				continue;
			}
			// Renewing the hold to two ticks ahead means it lapses about two ticks after the
			// prisoner stops being held.
			st.heldUntil = Math.max(st.heldUntil, now + 2);
			holdIn(e, pk);
			// 0.075 per tick at 20 ticks per second is the advertised 1.5 per second per prisoner.
			rt.addResource(0.075f); // +1.5/s per prisoner
			// Refreshes the timer tag every 10 ticks with the remaining time.
			if (now % 10 == 0)
				Tags.show(e, K_IN, "IN THE MIRROR " + BatchDUtil.secs(pk.until - now), 0xFFF0F0F0, 15);
		}
		// An empty trapped set, after deaths, bursts or escapes, closes the pocket.
		if (pk.trapped.isEmpty()) { collapse(rt, null); return; }
		// Resend the wall every second.
		if (now % 20 == 0) for (net.minecraft.class_3222 v : wallViewers(rt, pk)) showWall(pk, v);
		// The user's own tag while inside.
		boolean in = selfInside(rt);
		// Shown on the first inside tick and every 10 ticks after that; cleared once when the user
		// steps out.
		if (in && (now % 10 == 0 || !s.selfShown)) {
			Tags.show(rt.p, K_SELF, "IN THE MIRROR: ONLY THOSE INSIDE", 0xFFF0F0F0, 15);
			s.selfShown = true;
		} else if (!in && s.selfShown) {
			Tags.clear(rt.p, K_SELF);
			s.selfShown = false;
		}
		// Ambience: a slow silver ring marks the edge.
		if (now % 6 == 0)
			for (int i = 0; i < 16; i++) {
				// 16 points spaced π/8 apart, turning 0.02 radians per tick; heights cycle through
				// 0.2, 1.0 and 1.8 above the floor.
				double a = i * Math.PI / 8 + now * 0.02;
				rt.level().method_14199(SILVER, pk.c.field_1352 + Math.cos(a) * pk.r,
						pk.floor + 0.2 + (i % 3) * 0.8, pk.c.field_1350 + Math.sin(a) * pk.r, 1, 0, 0, 0, 0);
			}
	}

	// ---- HUD and hit hooks ------------------------------------------------
	@Override public int hudFlags(StandRuntime rt) { State s = rt.st(); return s.pocket != null ? 1 : 0; }
	/** HUD_EXTRA: armed set mirrors (shards not counted). */
	@Override public int extra(StandRuntime rt) { return armedMirrors(rt).size(); }
	/**
	 * +3 Reflection for each dealt hit, except those carrying flag 64 or 4096.
	 */
	@Override public void onDealtHit(StandRuntime rt, Hit hit) {
		if (!hit.has(64) && !hit.has(4096)) rt.addResource(3);
	}
	/** Hits on prisoners get flag 0x10 and deal 1.3x. While the user is inside,
	 *  returns true for targets outside the pocket. */
	@Override public boolean onOutgoing(StandRuntime rt, Hit hit) {
		// Marks prisoner hits and scales them up; while the user is inside, returns true for
		// targets neither trapped nor standing inside.
		State s = rt.st();
		if (s.pocket != null && hit.target != null && s.pocket.trapped.contains(hit.target)
				&& !hit.has(4096) && !hit.has(64)) {
			// Applies only to hits carrying neither flag 4096 nor flag 64; ShardStrike already
			// sets 16 itself on prisoners.
			hit.flags |= 0x10;
			hit.damage *= 1.3f;
		}
		// From inside the pocket, only those in the mirror world can be touched.
		if (s.pocket != null && hit.target != null && selfInside(rt)) {
			boolean ally = s.pocket.trapped.contains(hit.target);
			// Inside is tested with zero margin, so a free non-prisoner standing within the radius
			// counts as inside.
			boolean out = !ally && !s.pocket.inside(hit.target.method_19538(), 0);
			return out;
		}
		return false;
	}
	/**
	 * Halves hits from prisoners, returns true for outside attackers while the user is inside,
	 * then handles the Reflection window.
	 */
	@Override public boolean onIncoming(StandRuntime rt, Hit hit) {
		State s = rt.st();
		int now = rt.now();
		// A prisoner's stand is outside: their blows on the user are bare hands, half damage.
		if (s.pocket != null && hit.attacker != null && s.pocket.trapped.contains(hit.attacker)
				&& !hit.has(4096)) {
			// Applied before the other checks, so a prisoner's hit can be both halved and
			// reflected.
			hit.damage *= 0.5f;
		}
		// While the user is inside, attackers outside the pocket can't reach them.
		if (s.pocket != null && hit.attacker != null && hit.attacker != rt.p && selfInside(rt)
				&& !s.pocket.trapped.contains(hit.attacker)
				&& !s.pocket.inside(hit.attacker.method_19538(), 0)) {
			// Returns true for the outside attacker after a glint, with the sound limited to one
			// tick in four.
			rt.level().method_14199(GLINT, rt.p.method_23317(), rt.p.method_23318() + 1, rt.p.method_23321(),
					6, 0.4, 0.5, 0.4, 0.02);
			if (now % 4 == 0)
				rt.soundAt(rt.p.method_19538(), net.minecraft.class_3417.field_26982, 0.8f, 1.6f);
			return true;
		}
		// Reflection window.
		if (rt.action instanceof Reflect && now < s.reflectUntil
				&& !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
			// Resetting the window means only one hit per cast is reflected.
			s.reflectUntil = 0;
			// The flag ends Reflect.tick early and stops its whiff recovery.
			ActionData.of(rt).flag = true; // consumed: no whiff recovery
			hit.damage *= 0.5f;
			// Stun is capped at 6 ticks; damage is halved on top of any prisoner halving.
			hit.stun = Math.min(hit.stun, 6);
			// A melee attacker close by takes a blow back; the user slides away from the hit.
			net.minecraft.class_1309 a = hit.attacker;
			// Glint and sound play whether or not a blow goes back.
			rt.level().method_14199(GLINT, rt.p.method_23317(), rt.p.method_23318() + 1, rt.p.method_23321(), 15, 0.4, 0.6, 0.4, 0.05);
			rt.sound(net.minecraft.class_3417.field_43154, 1.2f, 1.5f);
			// A counter-blow needs an attacker other than the user, a hit with flag 1 and an
			// attacker within 6 blocks.
			if (a != null && a != rt.p && hit.has(1) && a.method_5739(rt.p) < 6) {
				// Delayed by one tick, so the counter-blow lands after the incoming hit is
				// handled.
				rt.schedule(1, () -> {
					// 1.5 damage, 8 stun, 0.6 push and flag 128; REFLECTED shows only if
					// Combat.hit reports success.
					Hit back = Hit.of(rt.p, a, 1.5f).stun(8).push(0.6).flags(128);
					back.origin = rt.p.method_19538();
					if (Combat.hit(back)) Tags.show(a, K_RES, "REFLECTED", 0xFFF0F0F0, 20);
				});
			}
			// Slide direction is horizontal, away from the hit's origin; with no origin, the flat
			// look turned around is used.
			net.minecraft.class_243 away = hit.origin == null ? rt.flatLook().method_1021(-1)
					: rt.p.method_19538().method_1020(hit.origin).method_18805(1, 0, 1);
			// The user slides only if the direction has length and the ground 2 blocks that way
			// passes safeGround.
			if (away.method_1027() > 1e-4
					&& BatchDUtil.safeGround(rt.level(), rt.p.method_19538().method_1019(away.method_1029().method_1021(2))))
				rt.velocity(new net.minecraft.class_243(away.method_1029().field_1352 * 0.5, 0.15, away.method_1029().field_1350 * 0.5));
		}
		// A reflected hit still returns false; only the outside-attacker case returns true.
		return false;
	}

	// ---- tick --------------------------------------------------------------
	@Override public void tick(StandRuntime rt) {
		// Runs each tick: passive gain, mirror upkeep and Reflection feed, pocket upkeep, then
		// pruning.
		State s = rt.st();
		int now = rt.now();
		net.minecraft.class_3218 level = rt.level();
		// Passive gain.
		rt.addResource(0.03f);

		// Mirror upkeep: expiry, arming glint, idle shimmer, setplay feed.
		for (java.util.Iterator<Mirror> it = s.mirrors.iterator(); it.hasNext(); ) {
			// Anchors are checked once per mirror so an anchored mirror outlives its expiry.
			Mirror m = it.next();
			boolean anchor = s.pocket != null && s.pocket.anchors.contains(m);
			// Expired non-anchors, broken or removed hitboxes and mirrors left in another level
			// are dropped.
			if ((now >= m.until && !anchor) || m.hitbox == null || m.hitbox.method_31481()
					|| m.hitbox.method_37908() != level) {
				removeMirror(m);
				it.remove();
				continue;
			}
			// Unarmed mirrors get no idle shimmer and no Reflection feed.
			if (!m.armed(now)) {
				if (now % 2 == 0)
					level.method_14199(GLINT, m.base.field_1352, m.base.field_1351 + 0.2 + (m.armedAt - now) * 0.15,
							m.base.field_1350, 2, 0.3, 0.05, 0.3, 0.0); // slow arming glint
				continue;
			}
			// Idle shimmer every 15 ticks.
			if (now % 15 == 0)
				level.method_14199(GLINT, m.base.field_1352, m.base.field_1351 + 1.2, m.base.field_1350, 1, 0.3, 0.5, 0.3, 0.0);
			// Setplay feed: +1/s per foe near a set mirror (at most 2).
			if (now % 20 == 0 && !m.shard) {
				// Counts everything Hitbox.sphere returns within MIRROR_REACH, capped at 2 per
				// mirror; two set mirrors can add up to 4 per second.
				int n = 0;
				for (net.minecraft.class_1309 e : Hitbox.sphere(level, rt.p, m.base, MIRROR_REACH)) n++;
				rt.addResource(Math.min(2, n));
			}
		}
		// Mirror upkeep runs first, so a mirror smashed or dropped this tick is gone before the
		// pocket is updated.
		if (s.pocket != null) pocketTick(rt, s);
		// Drop dead and expired entries.
		if (!s.armSealed.isEmpty() && now % 10 == 0)
			s.armSealed.removeIf(e -> e == null || !e.method_5805());
		// Grace entries whose time has passed or whose entity is dead are cleared every 200 ticks.
		if (now % 200 == 0) s.grace.entrySet().removeIf(x -> now >= x.getValue() || !x.getKey().method_5805());
	}

	/**
	 * On desummon, prisoners see a result text.
	 */
	@Override public void onDesummon(StandRuntime rt) { collapse(rt, "THE MIRROR LET YOU GO"); }
	/**
	 * Collapses first so anchors are released and shards removed, then clears all mirrors, seals,
	 * arm tags, grace and the user's tags.
	 */
	@Override public void onRemove(StandRuntime rt) {
		State s = rt.st();
		collapse(rt, null);
		for (Mirror m : s.mirrors) removeMirror(m);
		s.mirrors.clear();
		// Lifts every seal in the shared list, including arm seals from Half Pull.
		BatchDUtil.unseal(s.seals);
		for (net.minecraft.class_1309 e : s.armSealed) Tags.clear(e, K_ARM);
		s.armSealed.clear();
		s.grace.clear();
		Tags.clear(rt.p, K_SELF);
		Tags.clear(rt.p, K_RES);
	}

	// ---- reach helpers ------------------------------------------------------

	/** Target the reach moves grab: the front pick, else anyone standing by a mirror. */
	static net.minecraft.class_1309 reachTarget(StandRuntime rt, double front) {
		// Front pick first; only if it finds nothing are armed mirrors searched.
		net.minecraft.class_1309 t = BatchDUtil.findTarget(rt, front, 40, true);
		if (t != null) return t;
		net.minecraft.class_1309 best = null;
		double bd = Double.MAX_VALUE;
		for (Mirror m : armedMirrors(rt)) {
			// Sphere centred 0.5 above each armed mirror's base.
			for (net.minecraft.class_1309 e : Hitbox.sphere(rt.level(), rt.p, m.base.method_1031(0, 0.5, 0), MIRROR_REACH)) {
				if (e instanceof com.beltania.entity.SandFigureEntity) continue; // sand figures aren't pulled
				// Squared distance to the base is enough to find the nearest entity over all armed
				// mirrors.
				double d = e.method_19538().method_1025(m.base);
				if (d < bd) { bd = d; best = e; }
			}
		}
		// Null when the front pick is empty and no armed mirror has anyone near it.
		return best;
	}

	/** The mirror they are standing by, if any (entry point for a drag). */
	static Mirror mirrorOf(StandRuntime rt, net.minecraft.class_1309 e) {
		// The first armed mirror within 4.5 is returned, in list order rather than by distance.
		for (Mirror m : armedMirrors(rt))
			if (e.method_19538().method_1022(m.base) <= 4.5) return m;
		// 4.5 is wider than MIRROR_REACH, so a target picked at 3.5 who steps back an extra block
		// is still counted by this mirror.
		return null;
	}

	/** Can the drag still physically happen? They might have walked off or died. */
	static boolean stillReachable(StandRuntime rt, net.minecraft.class_1309 e, double front) {
		// Checked again when the reach resolves, after the windup.
		if (!BatchDUtil.alive(e, rt)) return false;
		// Front reach adds 0.5 of slack and needs line of sight from eye to eye.
		if (e.method_5739(rt.p) <= front + 0.5 && Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p))
			return true;
		// Otherwise a nearby armed mirror still counts, with no sight needed.
		return mirrorOf(rt, e) != null;
	}

	/** The reach effect: a silver line from your hand (or the mirror) to them. */
	static void reachFx(StandRuntime rt, net.minecraft.class_1309 e) {
		// The line starts 1 above the mirror base when one is near the target, otherwise 1.2 ahead
		// of the user at chest height.
		Mirror m = mirrorOf(rt, e);
		net.minecraft.class_243 from = m != null ? m.base.method_1031(0, 1, 0)
				: rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2)).method_1031(0, 1, 0);
		net.minecraft.class_243 to = e.method_19538().method_1031(0, 1, 0);
		// Six particles from one-sixth to the whole way; the starting point itself gets none.
		for (int i = 1; i <= 6; i++) {
			net.minecraft.class_243 p = from.method_35590(to, i / 6.0);
			rt.level().method_14199(SILVER, p.field_1352, p.field_1351, p.field_1350, 1, 0.05, 0.05, 0.05, 0);
		}
	}

	// =========================================================================
	// Heavy: "Shard Strike". 60-tick cooldown.
	// =========================================================================
	static final class ShardStrike extends Move {
		/**
		 * 60-tick cooldown and 8 stamina.
		 */
		ShardStrike() {
			super("Shard Strike", 60);
			stamina = 8;
			info = "7-tick windup, 3.4 blocks: 4.8 dmg + 14 stun. Against a foe in your mirror"
					+ " world: 5.3 dmg and unblockable (their stand is outside), and it is ready"
					+ " again in 2 s. Whiff = 12 ticks recovery."
					+ " When: Use it on someone in your mirror world";
		}

		/**
		 * Sets the 7-tick windup that tick resolves on t == 7.
		 */
		@Override public boolean start(StandRuntime rt) {
			rt.anim(3);
			rt.windup(7);
			rt.sound(net.minecraft.class_3417.field_26980, 1.2f, 0.7f);
			return true;
		}

		/**
		 * Hits everything in a 3.4-long, 0.8-wide capsule on tick 7 and holds the action until
		 * tick 14.
		 */
		@Override public boolean tick(StandRuntime rt, int t) {
			if (t == 7) {
				rt.anim(4);
				boolean landed = false;
				boolean prisoner = false;
				// Each target is checked on its own, so a mixed group gets prisoner and normal
				// hits from one swing.
				for (net.minecraft.class_1309 e : Hitbox.capsule(rt.level(), rt.p, rt.origin(), rt.look(), 3.4, 0.8)) {
					// A prisoner can't block (their stand is outside); anyone else blocks normally.
					boolean in = trapped(rt, e);
					// Prisoners take 5.3 with flag 16 set as well as flag 1; others take 4.8 with
					// flag 1.
					Hit h = Hit.of(rt.p, e, in ? 5.3f : 4.8f).stun(14).push(1.2).flags(1 | (in ? 16 : 0));
					if (Combat.hit(h)) {
						landed = true;
						// Remembers whether any prisoner was hit, for the cooldown cut below.
						prisoner |= in;
						rt.level().method_14199(GLINT, e.method_23317(), e.method_23318() + 1, e.method_23321(),
								12, 0.3, 0.4, 0.3, 0.05);
					}
				}
				// Swing sound plays whether the strike lands or not.
				rt.sound(net.minecraft.class_3417.field_15081, 0.7f, 1.4f);
				// Whiff: recovery. A hit on a prisoner cuts the cooldown to 2 s.
				if (!landed) rt.recover(12);
				// The cooldown cut applies only when a landed hit was on a prisoner.
				if (prisoner) rt.setCooldown(Slot.HEAVY, PRISON_SHARD_CD);
			}
			// True through t 13, so the action lasts 14 ticks.
			return t < 14;
		}
	}

	// =========================================================================
	// Signature: "Into the Mirror". 8-tick reach, 30 Reflection.
	// =========================================================================
	static final class IntoTheMirror extends Move {
		/**
		 * 110-tick cooldown, 30 Reflection, 8 stamina.
		 */
		IntoTheMirror() {
			super("Into the Mirror", 110);
			resourceCost = 30;
			stamina = 8;
			info = "30 Reflection, 8-tick reach (they see 'THE MIRROR REACHES'): the foe in front"
					+ " (4.5) or one within 3.5 of your mirror is pulled into the mirror world:"
					+ " a 10-wide pocket they can't walk out of, their stand left outside (all but"
					+ " Jab and Guard sealed up to 4 s, shared seal budget; their blows on you are"
					+ " bare hands, half damage). Ends on time,"
					+ " Resolve Burst, or when the mirror is smashed from either side"
					+ " (4 hits). Inside, only those in the mirror world can touch you"
					+ " - or be touched by you. Whiff = short cooldown."
					+ " When: Pull someone standing by your mirror, or right in front of you";
		}

		/**
		 * Checked before the move starts; the cost is spent on resolve in tick.
		 */
		@Override public boolean canStart(StandRuntime rt) {
			if (rt.resource < 30) { rt.deny("Needs 30 Reflection"); return false; }
			return true;
		}

		/**
		 * Picks the target at cast time; an empty or already trapped pick is denied with a 20-tick
		 * cooldown and 8 ticks of recovery.
		 */
		@Override public boolean start(StandRuntime rt) {
			ActionData d = ActionData.reset(rt);
			d.target = reachTarget(rt, FRONT_REACH);
			rt.anim(9);
			// Someone already in the pocket is dropped from the pick, so the pull never reopens on
			// a current prisoner.
			if (d.target != null && trapped(rt, d.target)) d.target = null; // already ours: nothing to pull
			if (d.target == null) {
				rt.deny("Nobody in front or beside a mirror");
				rt.setCooldown(Slot.SIGNATURE, 20);
				rt.recover(8);
				return false;
			}
			// DRAG_WINDUP ticks of telegraph before tick resolves.
			rt.windup(DRAG_WINDUP);
			rt.sound(net.minecraft.class_3417.field_14738, 1.2f, 1.0f);
			return true;
		}

		/**
		 * Telegraph for 8 ticks, then on tick 8 checks reach and grace, spends 30, picks or makes
		 * an anchor and opens.
		 */
		@Override public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			net.minecraft.class_1309 e = d.target;
			if (e == null) return false;
			if (t < DRAG_WINDUP) {
				reachFx(rt, e);
				// Warning is refreshed on ticks 1, 4 and 7, each lasting 6 ticks.
				if (t % 3 == 1)
					Tags.show(e, K_CALL, "THE MIRROR REACHES " + BatchDUtil.secs(DRAG_WINDUP - t), 0xFFF0F0F0, 6);
				return true;
			}
			// Resolves on this tick only; the later ticks just play out the 4-tick tail.
			if (t == DRAG_WINDUP) {
				Tags.clear(e, K_CALL);
				State s = rt.st();
				// A target who walked off, died or gained grace in the meantime costs nothing and
				// sets a 30-tick cooldown.
				if (!stillReachable(rt, e, FRONT_REACH) || graced(s, e, rt.now())) {
					rt.setCooldown(Slot.SIGNATURE, 30);
					rt.recover(10);
					return false;
				}
				// If spending fails, the action ends with nothing opened.
				if (!rt.spendResource(30)) return false;
				Mirror via = mirrorOf(rt, e);
				java.util.List<Mirror> anchors = new java.util.ArrayList<>();
				// Through a mirror, that armed set mirror becomes the anchor and stays after the
				// pocket ends.
				if (via != null) {
					anchors.add(via);
					// Timestamp that drives the special-2 slot flash.
					rt.slotEffectAt[Slot.SPECIAL_2.ordinal()] = rt.now(); // flash the mirror slot
				} else {
					// Nobody by a mirror: drop a shard mirror between you as the anchor.
					net.minecraft.class_243 mid = e.method_19538().method_1019(
							rt.p.method_19538().method_1020(e.method_19538()).method_18805(1, 0, 1).method_1029().method_1021(1.6));
					// Out in the open, a shard is made 1.6 from the target toward the user on the
					// ground, facing the user, with a 200-tick life.
					Mirror shard = makeMirror(rt, BatchDUtil.onGround(rt, mid), rt.p.method_19538(),
							10 * 20, true);
					// Listed so tick and struckMirror manage it like any other mirror.
					s.mirrors.add(shard);
					anchors.add(shard);
				}
				// The pocket is centred on the target, with seal and life of 80. If open returns
				// null, the shard is removed; a mirror anchor is not a shard and stays.
				if (open(rt, e.method_19538(), POCKET_R, java.util.List.of(e), 80, 80, anchors) == null)
					for (Mirror m : anchors) if (m.shard) { removeMirror(m); s.mirrors.remove(m); }
			}
			// Returns true until tick 12, giving a 4-tick tail after the resolve.
			return t < DRAG_WINDUP + 4;
		}

		/**
		 * Clears the reach warning however the action ended.
		 */
		@Override public void end(StandRuntime rt, boolean interrupted) {
			ActionData d = ActionData.of(rt);
			if (d.target != null) Tags.clear(d.target, K_CALL);
		}
		@Override public String label(int hudFlags) { return name; }
	}

	// =========================================================================
	// Special 1: "Half Pull". 120-tick cooldown, 15 Reflection.
	// =========================================================================
	static final class HalfPull extends Move {
		/**
		 * 120-tick cooldown, 15 Reflection, 6 stamina.
		 */
		HalfPull() {
			super("Half Pull", 120);
			resourceCost = 15;
			stamina = 6;
			info = "15 Reflection, 6-tick reach (5 blocks in front, or beside a mirror): 2 dmg"
					+ " + 8 stun, and their arms stay in the mirror: Jab and Heavy sealed up to"
					+ " 3 s (shared seal budget). Whiff = short cooldown."
					+ " When: Take their hands before a trade";
		}

		@Override public boolean canStart(StandRuntime rt) {
			if (rt.resource < 15) { rt.deny("Needs 15 Reflection"); return false; }
			return true;
		}

		/**
		 * The target is picked but not checked here; a null target is caught on tick 6.
		 */
		@Override public boolean start(StandRuntime rt) {
			ActionData d = ActionData.reset(rt);
			d.target = reachTarget(rt, FRONT_REACH + 0.5);
			rt.anim(9);
			rt.windup(6);
			rt.sound(net.minecraft.class_3417.field_14941, 1.0f, 1.4f);
			return true;
		}

		/**
		 * Telegraph until tick 6, then resolve, then hold until tick 10.
		 */
		@Override public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			net.minecraft.class_1309 e = d.target;
			if (t < 6) {
				if (e != null) reachFx(rt, e);
				return true;
			}
			if (t == 6) {
				// No target or lost reach: 30-tick cooldown and 10 ticks of recovery, with no
				// Reflection spent.
				if (e == null || !stillReachable(rt, e, FRONT_REACH + 0.5)) {
					rt.setCooldown(Slot.SPECIAL_1, 30);
					rt.recover(10);
					return false;
				}
				// The resource is spent only after the reach check succeeds.
				if (!rt.spendResource(15)) return false;
				// 2 damage and 8 stun with flag 1; the seal needs the hit to land.
				Hit h = Hit.of(rt.p, e, 2f).stun(8).flags(1);
				if (Combat.hit(h)) {
					State s = rt.st();
					// Seals only Jab and Heavy for up to 60 ticks; a 0 return means no seal was
					// given and so no tag or tracking.
					int sealed = BatchDUtil.seal(e, 60, s.seals, Slot.JAB, Slot.HEAVY);
					if (sealed > 0) {
						s.armSealed.add(e);
						// The tag lasts exactly as long as the seal.
						Tags.show(e, K_ARM, "ARMS IN THE MIRROR " + BatchDUtil.secs(sealed), 0xFFF0F0F0, sealed);
					}
					rt.level().method_14199(GLINT, e.method_23317(), e.method_23318() + 1.1, e.method_23321(),
							15, 0.4, 0.2, 0.4, 0.02);
					rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_43154, 1.0f, 0.8f);
				}
			}
			// The action lasts 10 ticks whether or not the hit landed.
			return t < 10;
		}
	}

	// =========================================================================
	// Special 2: "Set a Mirror". 60-tick cooldown, 5 stamina.
	// =========================================================================
	static final class SetMirror extends Move {
		/**
		 * 60-tick cooldown and 5 stamina.
		 */
		SetMirror() {
			super("Set a Mirror", 60);
			stamina = 5;
			info = "Stand a mirror where you look (10 blocks; 2 at a time, 30 s; never right on a"
					+ " foe). It glints as it arms (0.5 s). Foes within 3.5 of it can be pulled"
					+ " in from anywhere; it breaks after 4 hits."
					+ " When: Hang it where they'll stand: beside them, or on their way to you";
			// selfOnly is set, so the move does not pick a target.
			selfOnly = true;
		}

		/**
		 * Places the mirror in one call and returns false, so there is no tick phase.
		 */
		@Override public boolean start(StandRuntime rt) {
			State s = rt.st();
			// Block ray up to 10 from the eyes; a miss puts the mirror 4 blocks ahead on the flat
			// look.
			net.minecraft.class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 10, rt.p);
			net.minecraft.class_243 at = r.method_17783() == net.minecraft.class_239.class_240.field_1333
					? rt.p.method_19538().method_1019(rt.flatLook().method_1021(4))
					: r.method_17784();
			// Snapped to the ground before the crowding check.
			at = BatchDUtil.onGround(rt, at);
			// Never plant on a head: settle a step back until nothing stands in it.
			net.minecraft.class_243 back = rt.p.method_19538().method_1020(at).method_18805(1, 0, 1);
			// Up to 8 steps of 0.75 toward the user (6 blocks at most) while any valid entity is
			// within 2 of the spot; it stops early once the user is under 0.5 away horizontally.
			for (int i = 0; i < 8 && !rt.level().method_8390(net.minecraft.class_1309.class,
					new net.minecraft.class_238(at, at).method_1014(2), e -> Hitbox.valid(rt.p, e)).isEmpty()
					&& !(back.method_1027() < 0.25); i++)
				at = BatchDUtil.onGround(rt, at.method_1019(back.method_1029().method_1021(0.75)));
			// At most two set mirrors: drop the oldest one that isn't holding a pocket open.
			while (true) {
				// Counts set mirrors and takes the first non-anchor one in list order, which is
				// the oldest placed.
				Mirror oldest = null;
				int n = 0;
				for (Mirror m : s.mirrors) {
					if (m.shard) continue;
					n++;
					if (oldest == null && (s.pocket == null || !s.pocket.anchors.contains(m))) oldest = m;
				}
				// If every set mirror is an anchor, none is dropped, so a third can exist until
				// the pocket ends.
				if (n < MAX_MIRRORS || oldest == null) break;
				removeMirror(oldest);
				s.mirrors.remove(oldest);
			}
			// Faces the user and lives MIRROR_LIFE ticks; it arms MIRROR_ARM ticks later.
			s.mirrors.add(makeMirror(rt, at, rt.p.method_19538(), MIRROR_LIFE, false));
			rt.anim(7);
			rt.soundAt(at, net.minecraft.class_3417.field_14843, 1.0f, 1.2f);
			rt.level().method_14199(GLINT, at.field_1352, at.field_1351 + 0.5, at.field_1350, 10, 0.3, 0.4, 0.3, 0.02);
			// Returning false ends the move at once.
			return false;
		}
	}

	// =========================================================================
	// Defensive: "Reflection".
	// =========================================================================
	static final class Reflect extends Move {
		/**
		 * 120-tick cooldown with a 10-tick window.
		 */
		Reflect() {
			super("Reflection", 120);
			info = "10-tick window: the next hit (not binds/ultimates) deals half and little"
					+ " stun; a melee attacker within 6 takes 1.5 + 8 stun back, and you slide"
					+ " 2 blocks away. Whiff = 14 ticks recovery."
					+ " When: Press it as a blow comes in";
		}

		/**
		 * Opens the window that onIncoming reads.
		 */
		@Override public boolean start(StandRuntime rt) {
			ActionData.reset(rt);
			State s = rt.st();
			// Covers the hits from the cast tick up to 9 ticks later.
			s.reflectUntil = rt.now() + 10;
			rt.anim(6);
			rt.sound(net.minecraft.class_3417.field_26980, 1.0f, 1.6f);
			return true;
		}

		/**
		 * onIncoming sets d.flag when it catches a hit, which ends the action at once.
		 */
		@Override public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			// No hit caught in the window: whiff recovery.
			if (t == 11 && !d.flag) rt.recover(14);
			// With no catch, the action ends at t 11 after the recovery above is set.
			return t <= 10 && !d.flag;
		}

		/**
		 * Closing the window when the move ends keeps a cancelled Reflection from catching later
		 * hits.
		 */
		@Override public void end(StandRuntime rt, boolean interrupted) {
			rt.<State>st().reflectUntil = 0;
		}
	}

	// =========================================================================
	// Mobility: "Mirror Step".
	// =========================================================================
	static final class MirrorStep extends Move {
		/**
		 * 80-tick cooldown and 10 stamina.
		 */
		MirrorStep() {
			super("Mirror Step", 80);
			stamina = 10;
			info = "Step into the mirror world and out of your mirror nearest where you look"
					+ " (within 24 and in sight; 6 ticks, you stand still). No mirror: a 5-block"
					+ " dash."
					+ " When: Step out of your farther mirror, away from a rusher or"
					+ " next to a target";
		}

		/**
		 * Picks the best armed mirror to exit from; with none usable, falls back to a dash.
		 */
		@Override public boolean start(StandRuntime rt) {
			ActionData d = ActionData.reset(rt);
			Mirror best = null;
			net.minecraft.class_243 bestDest = null;
			double bs = Double.MAX_VALUE;
			net.minecraft.class_243 old = rt.p.method_19538();
			// Shards are not in armedMirrors and are never exits.
			for (Mirror m : armedMirrors(rt)) {
				net.minecraft.class_243 to = m.base.method_1020(old);
				double dist = to.method_1033();
				// Mirrors under 2 away give no real move; those over 24 are out of range.
				if (dist > 24 || dist < 2) continue; // too far, or already beside it
				// Distance weighted by how far off the look it lies. Example: 10 blocks straight
				// ahead gives 10 × 0.5 = 5; 6 blocks straight behind gives 6 × 2.5 = 15, so the
				// far mirror ahead wins.
				double score = dist * (1.5 - to.method_1029().method_1026(rt.look()));
				// A mirror counts only if stepClear accepts the spot 0.9 in front of its glass.
				if (score < bs && stepClear(rt, m.base.method_1019(m.facing.method_1021(0.9)))) {
					bs = score;
					best = m;
					bestDest = m.base.method_1019(m.facing.method_1021(0.9));
				}
			}
			if (best != null) {
				d.point = bestDest;
				// Root and flag stay on until end or the placement on tick 6.
				d.flag = true; rt.status().kitRoot = true; // through-the-glass exit: rooted
				rt.anim(7);
				rt.sound(net.minecraft.class_3417.field_14941, 1.0f, 1.0f);
				rt.level().method_14199(GLINT, old.field_1352, old.field_1351 + 1, old.field_1350, 15, 0.3, 0.6, 0.3, 0.02);
				return true;
			}
			// Dash fallback when no mirror qualifies.
			rt.motion(1, net.minecraft.class_243.field_1353, 0.85, 6);
			rt.anim(20);
			rt.sound(net.minecraft.class_3417.field_26941, 1.0f, 1.4f);
			return true;
		}

		/**
		 * Mirror exit: the user is rooted, then placed on tick 6. Dash: glint trail every other
		 * tick for 6 ticks.
		 */
		@Override public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			if (d.flag) {
				// A null point keeps the mirror branch returning true until the action is cut off.
				if (t == 6 && d.point != null) {
					BatchDUtil.place(rt.p, d.point);
					rt.level().method_14199(GLINT, d.point.field_1352, d.point.field_1351 + 1, d.point.field_1350,
							15, 0.3, 0.6, 0.3, 0.02);
					rt.soundAt(d.point, net.minecraft.class_3417.field_14941, 1.0f, 1.3f);
					return false;
				}
				return true;
			}
			if (t % 2 == 0)
				rt.particles(GLINT, rt.p.method_19538().method_1031(0, 0.2, 0), 2, 0.2, 0.0);
			return t < 6;
		}

		/**
		 * The root is lifted however the move ended.
		 */
		@Override public void end(StandRuntime rt, boolean interrupted) { rt.status().kitRoot = false; }
	}

	/** Can the user step to {@code dest}: in sight, nothing solid on the way,
	 *  room to stand there, and safe ground underneath. */
	static boolean stepClear(StandRuntime rt, net.minecraft.class_243 dest) {
		// Needs sight from eye or chest height, every half-block sample passable or phasable, room
		// for the user's box at the spot, and safe ground there.
		net.minecraft.class_3218 level = rt.level();
		net.minecraft.class_243 old = rt.p.method_19538();
		net.minecraft.class_243 a = old.method_1031(0, 1, 0);
		net.minecraft.class_243 b = dest.method_1031(0, 1, 0);
		// Either ray may give sight: from the eyes or from 1 block above the feet.
		if (!Hitbox.los(level, rt.p.method_33571(), b, rt.p)
				&& !Hitbox.los(level, a, b, rt.p)) return false; // needs a line of sight
		net.minecraft.class_243 dd = b.method_1020(a);
		// About two samples per block: a gap of 8.4 gives ceil(16.8) = 17, and a zero gap still
		// gives one.
		int steps = Math.max(1, (int) Math.ceil(dd.method_1033() * 2));
		for (int i = 1; i <= steps; i++) {
			net.minecraft.class_2338 bp = net.minecraft.class_2338.method_49638(a.method_1019(dd.method_1021((double) i / steps)));
			net.minecraft.class_265 sh = level.method_8320(bp).method_26220(level, bp); // passable or phasable
			// A sample is blocked if its shape is not empty and it cannot be phased through.
			if (!sh.method_1110() && !Hitbox.canPhase(level, bp)) return false;
		}
		// The collision test uses the user's box moved by the same offset as the step.
		return level.method_8587(rt.p, rt.p.method_5829().method_989(
				dest.field_1352 - old.field_1352, dest.field_1351 - old.field_1351, dest.field_1350 - old.field_1350))
				&& BatchDUtil.safeGround(level, dest);
	}

	// =========================================================================
	// Ultimate: "Mirror World". 14-tick, 50 Reflection, 800-tick cooldown.
	// =========================================================================
	static final class MirrorWorld extends Move {
		/**
		 * Telegraph length; it resolves on this tick and holds 4 more.
		 */
		static final int WINDUP = 14;

		MirrorWorld() {
			// 800-tick cooldown and 50 Reflection.
			super("Mirror World", 800);
			resourceCost = 50;
			info = "50 Reflection, 14-tick telegraph (a ring of mirror shards rises, 6.5 blocks"
					+ " around you; everyone inside is warned): everyone still inside is pulled"
					+ " into a 13-wide mirror world with you: 4 dmg and 10 stun as the glass"
					+ " closes, stands left outside (all but Jab and Guard, up to 5 s, shared"
					+ " seal budget). Any of the 4 shards smashed (4 hits, from either side)"
					+ " ends it."
					+ " When: Use it when several foes stand close to you";
		}

		@Override public boolean canStart(StandRuntime rt) {
			if (rt.resource < 50) { rt.deny("Needs 50 Reflection"); return false; }
			return true;
		}

		/**
		 * Fixes the centre at the cast position and roots the user through the telegraph.
		 */
		@Override public boolean start(StandRuntime rt) {
			ActionData d = ActionData.reset(rt);
			d.point = rt.p.method_19538();
			rt.anim(7);
			rt.windup(WINDUP);
			rt.status().kitRoot = true;
			rt.sound(net.minecraft.class_3417.field_14738, 2.0f, 0.6f);
			return true;
		}

		/**
		 * Grows the shard ring and warns those inside until WINDUP, then pulls on WINDUP and holds
		 * until WINDUP + 4.
		 */
		@Override public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			net.minecraft.class_243 c = d.point;
			if (c == null) return false;
			// The root is renewed each tick so other code clearing it has no lasting effect
			// mid-cast.
			rt.status().kitRoot = true;
			if (t < WINDUP) {
				if (t % 2 == 0) {
					for (int i = 0; i < 12; i++) {
						double a = i * Math.PI / 6;
						// 12 points π/6 apart on the ring, rising 0.12 per tick with t.
						rt.level().method_14199(GLINT, c.field_1352 + Math.cos(a) * ULT_R, c.field_1351 + t * 0.12,
								c.field_1350 + Math.sin(a) * ULT_R, 1, 0.05, 0.1, 0.05, 0);
					}
				}
				// Warnings every 4 ticks, lasting 6 ticks each, so they stay up until resolve.
				if (t % 4 == 0)
					for (net.minecraft.class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, ULT_R))
						Tags.show(e, K_CALL, "MIRROR WORLD " + BatchDUtil.secs(WINDUP - t) + ": GET OUT", 0xFFFF5A5A, 6);
				return true;
			}
			// The 50 Reflection is spent here; if spending fails, no shards or pocket are made.
			if (t == WINDUP) {
				if (!rt.spendResource(50)) return false;
				java.util.List<net.minecraft.class_1309> who = new java.util.ArrayList<>();
				for (net.minecraft.class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, ULT_R)) {
					// Sand figures are skipped and keep any warning.
					if (e instanceof com.beltania.entity.SandFigureEntity) continue;
					Tags.clear(e, K_CALL);
					net.minecraft.class_243 off = e.method_19538().method_1020(c);
					// The sphere can include entities above or below; only those within ULT_R
					// horizontally are caught.
					if (off.field_1352 * off.field_1352 + off.field_1350 * off.field_1350 <= ULT_R * ULT_R) who.add(e);
				}
				State s = rt.st();
				// Four shards rise around it: smashing any one ends it.
				java.util.List<Mirror> shards = new java.util.ArrayList<>();
				// Angles 45°, 135°, 225° and 315° at radius ULT_R + 0.8 = 7.3, all facing the
				// centre, each lasting 200 ticks.
				for (int i = 0; i < 4; i++) {
					double a = i * Math.PI / 2 + Math.PI / 4;
					net.minecraft.class_243 at = BatchDUtil.onGround(rt,
							c.method_1031(Math.cos(a) * (ULT_R + 0.8), 0, Math.sin(a) * (ULT_R + 0.8)));
					Mirror m = makeMirror(rt, at, c, 10 * 20, true);
					s.mirrors.add(m);
					shards.add(m);
				}
				// Seal and life of 100; with stands present, life is the longest seal but at least
				// 40.
				Pocket pk = open(rt, c, ULT_R, who, 100, 100, shards);
				if (pk == null) {
					// Nobody caught: the shards are removed again and the cast is denied, with the
					// 50 already spent.
					for (Mirror m : shards) { removeMirror(m); s.mirrors.remove(m); }
					rt.deny("Nobody was caught in the mirror world");
				} else {
					// Loops over a copy so the hits do not walk the live trapped set.
					for (net.minecraft.class_1309 e : new java.util.ArrayList<>(pk.trapped)) {
						// 4 damage, 10 stun and flag 80, with the centre as origin.
						Hit h = Hit.of(rt.p, e, 4f).stun(10).flags(80);
						h.origin = c;
						Combat.hit(h);
					}
				}
				rt.sound(net.minecraft.class_3417.field_15081, 1.6f, 0.6f);
			}
			// Returns true until WINDUP + 3, an 18-tick action.
			return t < WINDUP + 4;
		}

		/**
		 * Always lifts the root; on interruption, warnings within ULT_R + 2 are cleared.
		 */
		@Override public void end(StandRuntime rt, boolean interrupted) {
			rt.status().kitRoot = false;
			ActionData d = ActionData.of(rt);
			// The clear uses a wider sphere so those who moved out during the telegraph also lose
			// the warning.
			if (interrupted && d.point != null) // a cut-off telegraph still warned them: clear it
				for (net.minecraft.class_1309 e : Hitbox.sphere(rt.level(), rt.p, d.point, ULT_R + 2))
					Tags.clear(e, K_CALL);
		}
	}
}
