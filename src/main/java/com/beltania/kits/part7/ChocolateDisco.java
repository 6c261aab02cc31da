/*
 * Runs a zoning stand kit that lays a 6 by 8 grid of 1.5-block cells on the ground and schedules
 * timed drops onto called cells. Moves call a cell through callCell, which keeps State.grid
 * current; drop() then spawns a falling projectile and a floor marker and queues a Drop. tick()
 * advances those drops every tick, and impact() damages enemies standing on the cell when one
 * lands, leaving an acid Puddle for the acid kind. Puddles deal periodic damage and a slow that
 * puddleTick lifts once the enemy leaves, while the ultimate's Salvo times three waves over a 3 by
 * 3 block and deals its damage itself. Return to Sender opens a ten-tick window in which enemy
 * projectiles are sent back over their owners and the next qualifying blow is halved and answered
 * with nails, with the kit's state held in one State object read back through rt.st().
 */
package com.beltania.kits.part7;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_2246;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * Chocolate Disco: a zoner that lays a 6x8 grid in front of the user and drops nails, knives and
 * acid onto the squares it calls. Up close it has only weak blows.
 */
public class ChocolateDisco extends StandKit {
	/**
	 * Particle options, built from a three-component vector and a scale, used for the grid motes
	 * drawn by gridMote and for Sidestep's puff.
	 */
	static final class_2390 GRID = new class_2390(new Vector3f(0.96F, 0.88F, 0.55F), 0.55F);
	/**
	 * Particle options for acid splashes on impact and for the bubbling of live puddles.
	 */
	static final class_2390 ACID = new class_2390(new Vector3f(0.45F, 0.95F, 0.30F), 0.9F);
	/**
	 * Identifier under which puddleTick applies the acid slow and under which puddleTick and
	 * onRemove later lift it.
	 */
	static final class_2960 ACID_SLOW = BatchEUtil.id("disco_acid_slow");

	/**
	 * Tag keys passed to Tags.show: K_CELL labels enemies with their cell, K_DROP labels drop and
	 * salvo markers, K_ACID labels puddle countdowns.
	 */
	static final String K_CELL = "disco_cell";
	static final String K_DROP = "disco_drop";
	static final String K_ACID = "disco_acid";

	/**
	 * A grid lasts GRID_LIFE ticks from when it is laid, and callCell pushes that end out again on
	 * every call.
	 */
	static final int ROWS = 6, COLS = 8, GRID_LIFE = 300;
	/**
	 * Cell side in blocks: with 6 rows and 8 columns the grid is 9 blocks deep and 12 wide,
	 * matching the Nail Drop text.
	 */
	static final double CELL = 1.5;
	/**
	 * Payload costs; each CellMove checks its cost in canStart and spends it again at the top of
	 * start.
	 */
	static final float NAIL_COST = 0, ACID_COST = 20, SCATTER_COST = 20, ULT_COST = 60;
	/**
	 * Ticks between calling a cell and the drop landing; the playbook leads the target by these
	 * same amounts.
	 */
	static final int NAIL_FALL = 8, KNIFE_FALL = 6, ACID_FALL = 10, SCATTER_FALL = 10;
	static final int SALVO_TELL = 14;

	/**
	 * Drop kinds; each indexes VISUAL for the projectile look and picks the branch taken in
	 * impact().
	 */
	static final int NAILS = 0, KNIVES = 1, ACIDS = 2;
	static final String[] VISUAL = {"disco_nails", "disco_knife", "disco_acid"};

	/** A 6x8 grid laid in front of the user, its rows running along the direction they faced. */
	static final class Grid {
		/**
		 * origin is the middle of the near edge; f points down the rows and r across the columns.
		 * Offsets are projected onto f and r using only the components in field_1352 and
		 * field_1350.
		 */
		final class_243 origin, f, r;
		/**
		 * Mutable so callCell can extend a live grid instead of laying a new one.
		 */
		int until;

		Grid(class_243 origin, class_243 look, int until) {
			this.origin = origin;
			f = look;
			// r is f turned a quarter turn in the horizontal plane, so rows and columns are
			// perpendicular.
			r = new class_243(-look.field_1350, 0, look.field_1352);
			this.until = until;
		}

		/**
		 * Steps half a cell past the start of the row and column. Example: center(0, 0) is 0.75
		 * blocks along f and -5.25 along r; center(5, 7) is 8.25 along f and 5.25 along r. Height
		 * comes from origin, so callers snap it to the floor.
		 */
		class_243 center(int row, int col) {
			return origin.method_1019(f.method_1021(CELL * (row + 0.5)))
					.method_1019(r.method_1021(CELL * (col - COLS / 2.0 + 0.5)));
		}

		/** The cell this point is over, or null if the grid does not reach it. */
		int[] cellOf(class_243 pos) {
			// Projects the offset onto f and r; adding COLS/2 makes r = 0 fall between columns 3
			// and 4. Example: 2.0 along f and -1.0 along r gives row floor(1.33) = 1 and column
			// floor(-0.67 + 4) = 3, named B4. Height is ignored.
			class_243 d = pos.method_1020(origin);
			double a = d.field_1352 * f.field_1352 + d.field_1350 * f.field_1350,
					b = d.field_1352 * r.field_1352 + d.field_1350 * r.field_1350;
			int row = (int) Math.floor(a / CELL), col = (int) Math.floor(b / CELL + COLS / 2.0);
			return row < 0 || row >= ROWS || col < 0 || col >= COLS ? null : new int[]{row, col};
		}

		/** The nearest cell to a point, clamped to the grid. */
		int[] clampCell(class_243 pos) {
			// Same projection as cellOf, but each index is clamped into range, so a point 20
			// blocks ahead maps to row 5 and one behind the origin to row 0.
			class_243 d = pos.method_1020(origin);
			double a = d.field_1352 * f.field_1352 + d.field_1350 * f.field_1350,
					b = d.field_1352 * r.field_1352 + d.field_1350 * r.field_1350;
			return new int[]{Math.max(0, Math.min(ROWS - 1, (int) Math.floor(a / CELL))),
					Math.max(0, Math.min(COLS - 1, (int) Math.floor(b / CELL + COLS / 2.0)))};
		}

		/**
		 * Tests the entity against a 2.1-block square centred on feet, the cell centre at floor
		 * height, from 1 block below to 2.2 above. The square is wider than the 1.5-block cell, so
		 * an entity near a border can count as on two neighbouring cells.
		 */
		boolean on(class_1309 e, int row, int col, class_243 feet) {
			class_243 d = e.method_19538().method_1020(feet);
			double a = Math.abs(d.field_1352 * f.field_1352 + d.field_1350 * f.field_1350),
					b = Math.abs(d.field_1352 * r.field_1352 + d.field_1350 * r.field_1350);
			return a <= 1.05 && b <= 1.05 && d.field_1351 > -1.0 && d.field_1351 < 2.2;
		}
	}

	/**
	 * The row becomes a letter from A and the column a number from 1: name(1, 3) is B4.
	 */
	static String name(int row, int col) {
		return (char) ('A' + row) + Integer.toString(col + 1);
	}

	/** A drop falling onto a cell. */
	static final class Drop {
		/**
		 * The grid is kept per drop, so a landing still uses the grid it was called on after
		 * State.grid changes.
		 */
		final Grid g;
		/**
		 * impactAt is the absolute tick of landing; fall is how many ticks the drop takes.
		 */
		final int row, col, kind, impactAt, fall;
		final class_243 center;
		final float dmg;
		final StandProjectileEntity p;
		final class_8113 marker;
		/**
		 * Salvo drops are visual only: dropTick skips impact for them and salvoTick deals the
		 * damage.
		 */
		final boolean salvo;
		/**
		 * Set after construction from rt.curSlot, so the hit is credited to the move that called
		 * it.
		 */
		Slot slot;

		Drop(Grid g, int row, int col, int kind, class_243 center, int impactAt, int fall, float dmg,
			 StandProjectileEntity p, class_8113 marker, boolean salvo) {
			this.g = g;
			this.row = row;
			this.col = col;
			this.kind = kind;
			this.center = center;
			this.impactAt = impactAt;
			this.fall = fall;
			this.dmg = dmg;
			this.p = p;
			this.marker = marker;
			this.salvo = salvo;
		}
	}

	/**
	 * An acid pool on one cell of a grid until the absolute tick until; its marker is removed when
	 * it expires or when the kit is removed.
	 */
	static final class Puddle {
		final Grid g;
		final int row, col, until;
		final class_243 center;
		final class_8113 marker;

		Puddle(Grid g, int row, int col, class_243 center, int until, class_8113 marker) {
			this.g = g;
			this.row = row;
			this.col = col;
			this.center = center;
			this.until = until;
			this.marker = marker;
		}
	}

	/** The Battleship landing in progress: three waves over one 3x3 block. */
	static final class Salvo {
		/**
		 * Cells of the 3x3 block in row-major order, filled by Battleship.start; markers holds the
		 * floor squares that endSalvo removes.
		 */
		final List<int[]> cells = new ArrayList<>();
		final List<class_8113> markers = new ArrayList<>();
		final Grid g;
		/**
		 * The tick the salvo was called; salvoTick times every wave from it.
		 */
		final int start;

		Salvo(Grid g, int start) {
			this.g = g;
			this.start = start;
		}
	}

	static final class State {
		/**
		 * The current grid, or null. It can hold a grid whose end tick has passed until tick()
		 * clears it, so gridDown and callCell check until themselves.
		 */
		Grid grid;
		final List<Drop> drops = new ArrayList<>();
		final List<Puddle> puddles = new ArrayList<>();
		/**
		 * Enemies carrying the acid slow, kept so the slow can be lifted once they leave every
		 * puddle.
		 */
		final Set<class_1309> slowed = new HashSet<>();
		Salvo salvo;
		/**
		 * Absolute tick at which the Return to Sender window for onIncoming closes; zero means
		 * closed.
		 */
		int returnUntil;
		/**
		 * Count of non-salvo landings, whether or not they hit anyone.
		 */
		int dropped;
	}

	public ChocolateDisco() {
		super("chocolate_disco", "Chocolate Disco");
		rig = RigFamily.OBJECT;
		heldGrip = new float[]{0f, 0f, 0f, 0.62f};
		palette = new int[]{0xB08848, 0x4E3520, 0xF2E4A2, 0xFFE27A, 0x2A1C10};
		resourceName = "Payload";
		resourceColor = 0xFFE0B860;
		// The cost figures in this text come from the constants, so changing a cost updates the
		// description too.
		resourceHow = "+8 for every drop that lands on someone, +10 for every shot Return to Sender sends home. "
				+ "Nails are free; Acid " + (int) ACID_COST + ", Scatter " + (int) SCATTER_COST
				+ ", Battleship " + (int) ULT_COST + ".";
		role = "Zoner / call-the-square setplay";
		canonStats = "-CCBAD";
		user = "D-I-S-C-O";
		part = 7;
		plan = "Read where they'll stand and call that square: nails, acid and knives drop out of the "
				+ "air onto the grid in front of you - and keep them off you, because up close you have "
				+ "almost nothing.";

		set(Slot.JAB, new CloseQuarters());
		set(Slot.HEAVY, new KnifeRow());
		set(Slot.SIGNATURE, new NailDrop());
		set(Slot.SPECIAL_1, new AcidDrop());
		set(Slot.SPECIAL_2, new Scatter());
		set(Slot.DEFENSIVE, new ReturnToSender());
		set(Slot.MOBILITY, new Sidestep());
		set(Slot.ULTIMATE, new Battleship());
	}

	@Override
	public Object newState() {
		return new State();
	}

	// ---- public queries ----

	public static boolean gridDown(StandRuntime rt) {
		// True only while a grid exists and its end tick is still ahead.
		State s = (State) rt.st();
		return s.grid != null && s.grid.until > rt.now();
	}

	public static int dropped(StandRuntime rt) {
		return ((State) rt.st()).dropped;
	}

	// ---- the grid ----

	/** Lay the grid just in front of the user, facing where they look. */
	static Grid lay(StandRuntime rt) {
		State s = (State) rt.st();
		class_243 f = rt.flatLook();
		// Replaces any existing grid; the origin sits 0.8 blocks ahead of the user, so the first
		// row starts just past their feet.
		class_243 origin = rt.p.method_19538().method_1019(f.method_1021(0.8));
		s.grid = new Grid(origin, f, rt.now() + GRID_LIFE);
		drawGrid(rt.level(), s.grid);
		rt.sound(class_3417.field_14725.comp_349(), 0.8F, 1.6F);
		return s.grid;
	}

	/**
	 * Call a square: the target's square if a grid reaches them, otherwise the aimed floor point.
	 * Lays a fresh grid when the current one doesn't cover the aim, refreshes the grid's life and
	 * clamps an aim past its edge to the nearest square.
	 */
	static int[] callCell(StandRuntime rt) {
		State s = (State) rt.st();
		int now = rt.now();
		Grid g = s.grid != null && s.grid.until > now ? s.grid : null;
		class_243 f = rt.flatLook();
		// fresh is only a probe: its end tick is now and it is never stored. It tests whether a
		// grid laid at this moment would reach the target.
		Grid fresh = new Grid(rt.p.method_19538().method_1019(f.method_1021(0.8)), f, now);
		class_1309 on = BatchEUtil.findTarget(rt, 14, 6);
		// The found target is kept only if the live grid or such a fresh grid covers them;
		// otherwise the call falls back to the aimed floor point.
		if (on != null && (g == null || g.cellOf(on.method_19538()) == null) && fresh.cellOf(on.method_19538()) == null) {
			on = null;
		}
		class_243 aim = on != null ? on.method_19538() : BatchEUtil.aimFloor(rt, 14, 6);
		// After this line g is State.grid in every case, which the short drop() overload and
		// Battleship rely on when they read s.grid after calling here.
		if (g == null || g.cellOf(aim) == null) g = lay(rt);
		// Each call refreshes the life, so a grid in steady use does not run out mid-fight.
		g.until = Math.max(g.until, now + GRID_LIFE);
		// Only an aim beyond a freshly laid grid reaches this; the call still goes ahead on the
		// clamped square.
		if (g.cellOf(aim) == null) rt.deny("Past the grid - it drops on the nearest square");
		return g.clampCell(aim);
	}

	/** A grid laid around the target, running away from the stand's user. */
	static Grid gridOn(StandRuntime rt, class_1309 e) {
		class_243 d = e.method_19538().method_1020(rt.p.method_19538());
		d = new class_243(d.field_1352, 0, d.field_1350);
		// Forward runs from the user to the target along the ground, falling back to the look
		// direction when both stand in the same spot.
		class_243 f = d.method_1027() < 1.0E-4 ? rt.flatLook() : d.method_1029();
		class_243 r = new class_243(-f.field_1350, 0, f.field_1352);
		// Shifting back 1.5 cells and sideways half a cell puts the target at the centre of cell
		// B5: its offset is 2.25 along f and 0.75 along r, giving row 1 and column floor(0.5 + 4)
		// = 4.
		class_243 origin = e.method_19538().method_1020(f.method_1021(CELL * 1.5)).method_1020(r.method_1021(CELL * 0.5));
		// Built at the target's height and not stored in State, so this grid lives only through
		// the drops that reference it.
		return new Grid(new class_243(origin.field_1352, e.method_23318(), origin.field_1350), f, rt.now() + GRID_LIFE);
	}

	static void drawGrid(class_3218 level, Grid g) {
		// Draws the 7 lines across the rows with a mote every 0.75 blocks from -6 to 6, 17 each;
		// the small epsilon keeps the last point despite repeated float additions.
		for (int i = 0; i <= ROWS; i++) {
			for (double b = -COLS / 2.0 * CELL; b <= COLS / 2.0 * CELL + 1.0E-6; b += CELL / 2) {
				gridMote(level, g, i * CELL, b);
			}
		}
		// Then the 9 lines along the columns, from 0.75 to 8.25; the ends at 0 and 9 are skipped
		// because the cross lines already drew them.
		for (int j = 0; j <= COLS; j++) {
			double b = (j - COLS / 2.0) * CELL;
			for (double a = CELL / 2; a < ROWS * CELL - 1.0E-6; a += CELL / 2) {
				gridMote(level, g, a, b);
			}
		}
	}

	static void gridMote(class_3218 level, Grid g, double a, double b) {
		class_243 p = g.origin.method_1019(g.f.method_1021(a)).method_1019(g.r.method_1021(b));
		// The floor is searched from 0.6 above the nominal point, so the mote follows uneven
		// ground, sitting 0.06 above it.
		class_243 fl = BatchEUtil.floor(level, p.method_1031(0, 0.6, 0));
		level.method_14199(GRID, p.field_1352, fl.field_1351 + 0.06, p.field_1350, 1, 0, 0, 0, 0);
	}

	/** A flat marker square on a cell - the landing telegraph. */
	static class_8113 cellMarker(class_3218 level, Grid g, class_243 center, class_2680 state) {
		class_243 fl = BatchEUtil.floor(level, center.method_1031(0, 0.6, 0));
		// The yaw is taken from f so the marker lines up with the grid; at 1.3 it is a little
		// smaller than the 1.5 cell, leaving gaps between neighbours.
		float yaw = (float) Math.toDegrees(Math.atan2(g.f.field_1352, g.f.field_1350));
		return BatchEUtil.squareAt(level, state, new class_243(center.field_1352, fl.field_1351 + 0.01, center.field_1350),
				1.3F, 0.04F, 1.3F, yaw);
	}

	/** Schedule one drop onto a cell of the current grid. */
	static Drop drop(StandRuntime rt, int row, int col, int kind, float dmg, int fall, boolean salvo, boolean marker) {
		State s = (State) rt.st();
		// Uses whatever State.grid holds, so it must come after callCell, which makes that grid
		// current.
		return drop(rt, s.grid, row, col, kind, dmg, fall, salvo, marker);
	}

	/** Schedule one drop on an explicit grid. */
	static Drop drop(StandRuntime rt, Grid g, int row, int col, int kind, float dmg, int fall,
					 boolean salvo, boolean marker) {
		State s = (State) rt.st();
		class_3218 level = rt.level();
		class_243 c = g.center(row, col);
		// The landing point is the cell centre snapped to the floor found from 0.6 above it.
		class_243 fl = BatchEUtil.floor(level, c.method_1031(0, 0.6, 0));
		c = new class_243(c.field_1352, fl.field_1351, c.field_1350);
		class_8113 m = marker ? cellMarker(level, g, c, class_2246.field_10049.method_9564()) : null;
		// The label names the cell and stays up for fall + 4 ticks, a little past the landing.
		if (m != null) Tags.show(m, K_DROP, name(row, col), -14006, fall + 4);
		StandProjectileEntity p = Shots.projectile(rt, VISUAL[kind], 0, 0);
		p.setState(2);
		// A life of fall + 6 ticks outlasts the landing, by which time clearDrop has removed the
		// projectile.
		p.life = fall + 6;
		p.method_5875(true);
		// Starts 0.3 plus 0.7 per tick of fall above the floor, which is 5.9 for nails with fall
		// 8. dropTick moves it down the same 0.7 a tick, so it reaches 0.3 at impact.
		p.launch(c.method_1031(0, 0.3 + fall * 0.7, 0), new class_243(0, -1, 0), 0.01);
		level.method_8649(p);
		Drop d = new Drop(g, row, col, kind, c, rt.now() + fall, fall, dmg, p, m, salvo);
		d.slot = rt.curSlot;
		s.drops.add(d);
		return d;
	}

	static void clearDrop(Drop d) {
		// Discards the projectile if it still exists and removes the marker; used both for landed
		// drops and for drops cleared by onRemove.
		if (d.p != null && !d.p.method_31481()) d.p.method_31472();
		if (d.marker != null) SceneDressing.remove(List.of(d.marker));
	}

	// ---- ticking ----

	static void dropTick(StandRuntime rt, State s, int now) {
		class_3218 level = rt.level();
		// Iterates a copy so the list can change during the pass; the contains check skips a drop
		// removed from it meanwhile.
		for (Drop d : new ArrayList<>(s.drops)) {
			if (!s.drops.contains(d)) continue;
			int left = d.impactAt - now;
			if (left > 0) {
				if (d.p != null && !d.p.method_31481()) {
					// Repositioned every tick instead of left to the launch, so the projectile's
					// height stays tied to the ticks left.
					class_243 at = d.center.method_1031(0, 0.3 + left * 0.7, 0);
					d.p.method_5814(at.field_1352, at.field_1351, at.field_1350);
				}
				if (now % 3 == 0) {
					// Every third tick a ring of six points circles the landing spot and shrinks
					// as it nears: with fall 8 the radius goes from 0.73 at 8 ticks left to 0.31
					// at one, turning 0.2 radians a tick.
					double r = 0.25 + left * 0.06;
					for (int i = 0; i < 6; i++) {
						double a = i * Math.PI / 3 + now * 0.2;
						level.method_14199(class_2398.field_11251,
								d.center.field_1352 + Math.cos(a) * r, d.center.field_1351 + 0.1,
								d.center.field_1350 + Math.sin(a) * r,
								1, 0, 0, 0, 0);
					}
				}
				continue;
			}
			s.drops.remove(d);
			// Salvo drops only show; their damage comes from salvoTick.
			if (!d.salvo) impact(rt, s, d);
			clearDrop(d);
		}
	}

	/** Damage whoever is physically on the landed cell. */
	static void impact(StandRuntime rt, State s, Drop d) {
		class_3218 level = rt.level();
		Grid g = d.g;
		boolean any = false;
		// The sphere gathers nearby candidates; on() then narrows them to those standing on this
		// cell.
		for (class_1309 e : Hitbox.sphere(level, rt.p, d.center.method_1031(0, 0.8, 0), 2.1)) {
			if (!BatchEUtil.enemy(rt.p, e) || !g.on(e, d.row, d.col, d.center)) continue;
			// Knives stun for 9 ticks, the other kinds for 7.
			Hit h = Hit.of(rt.p, e, d.dmg).slot(d.slot).stun(d.kind == KNIVES ? 9 : 7)
					.flags(2050);
			// The hit comes from 4 blocks above the cell and pushes straight down.
			h.origin = d.center.method_1031(0, 4, 0);
			h.pushDir = new class_243(0, -1, 0);
			// Only a hit that Combat.hit reports as landed and not blocked counts toward the
			// payload gain and shows the label.
			if (Combat.hit(h) && !h.blocked) {
				any = true;
				Tags.show(e, K_CELL, "HIT ON " + name(d.row, d.col), -14006, 20);
			}
		}
		// Counts every landing; the 8 Payload is given once per drop that hit anyone, not once per
		// enemy.
		s.dropped++;
		if (any) rt.addResource(8);
		class_243 c = d.center;
		switch (d.kind) {
			case KNIVES -> {
				level.method_14199(class_2398.field_11205, c.field_1352, c.field_1351 + 0.2, c.field_1350, 10, 0.4, 0.1, 0.4, 0.1);
				rt.soundAt(c, class_3417.field_15104, 0.9F, 1.4F);
			}
			case ACIDS -> {
				level.method_14199(ACID, c.field_1352, c.field_1351 + 0.2, c.field_1350, 24, 0.5, 0.1, 0.5, 0.05);
				rt.soundAt(c, class_3417.field_15081, 1, 1);
				rt.soundAt(c, class_3417.field_19198, 0.6F, 1.6F);
				class_8113 m = cellMarker(level, g, c, class_2246.field_10157.method_9564());
				// An acid landing leaves a puddle for 80 ticks on the same cell and grid.
				s.puddles.add(new Puddle(g, d.row, d.col, c, rt.now() + 80, m));
			}
			default -> {
				level.method_14199(class_2398.field_11205, c.field_1352, c.field_1351 + 0.2, c.field_1350, 14, 0.5, 0.1, 0.5, 0.1);
				rt.soundAt(c, class_3417.field_24061, 1, 1.5F);
			}
		}
	}

	static void puddleTick(StandRuntime rt, State s, int now) {
		class_3218 level = rt.level();
		// Collects every enemy standing on any live puddle this tick.
		Set<class_1309> in = new HashSet<>();
		for (Puddle p : new ArrayList<>(s.puddles)) {
			if (!s.puddles.contains(p)) continue;
			// A puddle is removed, marker included, on the first tick at or past its end.
			if (now >= p.until) {
				if (p.marker != null) SceneDressing.remove(List.of(p.marker));
				s.puddles.remove(p);
				continue;
			}
			if (now % 4 == 0) {
				level.method_14199(ACID, p.center.field_1352, p.center.field_1351 + 0.1, p.center.field_1350, 3, 0.45, 0.02, 0.45, 0.01);
			}
			// The countdown label is refreshed every 10 ticks and lasts 15, so it does not lapse
			// in between.
			if (p.marker != null && now % 10 == 0) {
				Tags.show(p.marker, K_ACID, "ACID " + BatchEUtil.wholeSecs(p.until - now) + "s",
						-8585348, 15);
			}
			for (class_1309 e : Hitbox.sphere(level, rt.p, p.center.method_1031(0, 0.8, 0), 2.1)) {
				if (BatchEUtil.enemy(rt.p, e) && p.g.on(e, p.row, p.col, p.center)) {
					in.add(e);
					// Every 10 ticks each puddle deals 0.25 to each enemy on it, so two puddles on
					// one cell would both hit.
					if (now % 10 == 0) {
						Hit h = Hit.of(rt.p, e, 0.25F).flags(6272);
						h.origin = p.center;
						Combat.hit(h);
					}
				}
			}
		}
		// Re-applied every tick to everyone standing on a puddle.
		for (class_1309 e : in) BatchEUtil.slow(e, ACID_SLOW, -0.25);
		// Anyone slowed before but on no puddle now has the slow lifted and leaves the set;
		// afterwards slowed holds exactly this tick's enemies.
		Iterator<class_1309> it = s.slowed.iterator();
		while (it.hasNext()) {
			class_1309 e = it.next();
			if (!in.contains(e)) {
				BatchEUtil.unslow(e, ACID_SLOW);
				it.remove();
			}
		}
		s.slowed.addAll(in);
	}

	static void salvoTick(StandRuntime rt, State s, int now) {
		Salvo sv = s.salvo;
		if (sv == null) return;
		class_3218 level = rt.level();
		Grid g = sv.g;
		// t counts ticks since the salvo was called.
		int t = now - sv.start;
		// During the warning, at t = 0, 5 and 10, enemies on the block are prompted.
		if (t < SALVO_TELL && t % 5 == 0) {
			for (int[] c : sv.cells) {
				class_243 cc = g.center(c[0], c[1]);
				for (class_1309 e : Hitbox.sphere(level, rt.p, cc.method_1031(0, 0.8, 0), 2.1)) {
					if (BatchEUtil.enemy(rt.p, e) && g.on(e, c[0], c[1], BatchEUtil.floor(level, cc.method_1031(0, 0.6, 0)))) {
						BatchEUtil.prompt(e, 6, 8, 0);
					}
				}
			}
		}
		// Waves land at t = 14, 20 and 26; each wave's visual drops are spawned 6 ticks earlier
		// with a fall of 6, so they touch down on the damage tick.
		for (int w = 0; w < 3; w++) {
			int land = SALVO_TELL + w * 6;
			if (t == land - 6) {
				// Kind (w + row + col) % 3 mixes nails, knives and acid across the block and
				// shifts with each wave; damage 0 and salvo = true make these drops visual only,
				// so acid here leaves no puddle.
				for (int[] c : sv.cells) drop(rt, g, c[0], c[1], (w + c[0] + c[1]) % 3, 0, 6, true, false);
			}
			if (t == land) {
				// on() squares overlap between neighbouring cells, so this set stops one enemy
				// from being hit twice in the same wave.
				Set<class_1309> hit = new HashSet<>();
				for (int[] c : sv.cells) {
					class_243 cc = BatchEUtil.floor(level, g.center(c[0], c[1]).method_1031(0, 0.6, 0));
					for (class_1309 e : Hitbox.sphere(level, rt.p, cc.method_1031(0, 0.8, 0), 2.1)) {
						if (BatchEUtil.enemy(rt.p, e) && !hit.contains(e) && g.on(e, c[0], c[1], cc)) {
							hit.add(e);
							// 3 damage per wave, up to 9 across the three.
							Hit h = Hit.of(rt.p, e, 3).stun(8).flags(2114);
							h.origin = cc.method_1031(0, 4, 0);
							Combat.hit(h);
						}
					}
					level.method_14199(class_2398.field_11205, cc.field_1352, cc.field_1351 + 0.2, cc.field_1350, 6, 0.5, 0.1, 0.5, 0.1);
				}
				// One sound per wave at the block's first cell, its pitch rising 1.0, 1.2, 1.4.
				rt.soundAt(g.center(sv.cells.get(0)[0], sv.cells.get(0)[1]), class_3417.field_24061, 1.4F, 1F + w * 0.2F);
				// 4 Payload for each wave that hit anyone.
				if (!hit.isEmpty()) rt.addResource(4);
			}
		}
		// Ends two ticks after the last wave, at t = 28, removing the markers.
		if (t >= SALVO_TELL + 14) endSalvo(s);
	}

	static void endSalvo(State s) {
		if (s.salvo == null) return;
		// Removes the block's markers before forgetting the salvo; Battleship also calls this
		// before starting a new one, and onRemove calls it on cleanup.
		SceneDressing.remove(s.salvo.markers);
		s.salvo = null;
	}

	// ---- hooks ----

	@Override
	public void tick(StandRuntime rt) {
		State s = (State) rt.st();
		int now = rt.now();
		class_3218 level = rt.level();
		// The grid is dropped when its life ends or when the user strays more than 40 blocks from
		// its origin.
		if (s.grid != null && (now >= s.grid.until || rt.p.method_19538().method_1022(s.grid.origin) > 40)) {
			s.grid = null;
		}
		if (s.grid != null) {
			Grid g = s.grid;
			// Every 10 ticks: redraw the motes, show the user the seconds left, and label enemies
			// near the grid with the cell they stand on.
			if (now % 10 == 0) {
				drawGrid(level, g);
				BatchEUtil.prompt(rt.p, 11, 15, BatchEUtil.wholeSecs(g.until - now));
				// Searches 9 blocks around the centre of cell (3, 4), which is 5.25 along f and
				// 0.75 along r; the farthest grid corner lies about 8.55 away, so the search
				// covers the whole grid.
				for (class_1309 e : Hitbox.sphere(level, rt.p, g.center(ROWS / 2, COLS / 2), 9.0)) {
					if (!BatchEUtil.enemy(rt.p, e)) continue;
					int[] c = g.cellOf(e.method_19538());
					// The label is shown to the user only.
					if (c != null) Tags.showTo(rt.p, e, K_CELL, "ON " + name(c[0], c[1]), -14006, 15);
				}
			}
		}
		// Drops advance before the salvo, so a salvo wave spawned on a tick starts falling on the
		// next.
		dropTick(rt, s, now);
		puddleTick(rt, s, now);
		salvoTick(rt, s, now);
	}

	@Override
	public void onSummon(StandRuntime rt) {
		// Summoning lays a grid at once, so the first call can land without laying one.
		lay(rt);
	}

	@Override
	public boolean onIncoming(StandRuntime rt, Hit hit) {
		State s = (State) rt.st();
		// Acts only while Return to Sender is the running action and its window is open.
		if (!(rt.action instanceof ReturnToSender) || rt.now() >= s.returnUntil) return false;
		// Hits without bit 1, or with any of bits 32, 64 or 4096, pass through untouched.
		if (!hit.has(1) || hit.has(32) || hit.has(64)
				|| hit.has(4096)) {
			return false;
		}
		// Closing the window here means only the first qualifying blow is halved and answered.
		s.returnUntil = 0;
		// The flag tells ReturnToSender.tick that the window paid off, which skips the whiff
		// recovery and keeps the move running until t = 12.
		ActionData.of(rt).flag = true;
		hit.damage *= 0.5F;
		class_1309 a = hit.attacker;
		rt.sound(class_3417.field_14725.comp_349(), 1.0F, 0.8F);
		if (a != null && a != rt.p && a.method_5805()) {
			// One tick later, and only if the attacker is still alive then, nails fall on the
			// attacker's square, using the live grid if it covers them and otherwise a grid from
			// gridOn, which puts them at its B5.
			rt.schedule(1, () -> {
				if (!a.method_5805()) return;
				Grid g = s.grid != null && s.grid.until > rt.now()
						&& s.grid.cellOf(a.method_19538()) != null ? s.grid : gridOn(rt, a);
				int[] c = g.clampCell(a.method_19538());
				// 2 damage with a 6-tick fall; the drop keeps its own grid, so State.grid is left
				// unchanged.
				drop(rt, g, c[0], c[1], NAILS, 2, 6, false, true);
			});
		}
		return false;
	}

	@Override
	public int hudFlags(StandRuntime rt) {
		State s = (State) rt.st();
		// Reports 1 whenever State holds a grid, without checking its end tick as gridDown does.
		return s.grid != null ? 1 : 0;
	}

	@Override
	public void onRemove(StandRuntime rt) {
		State s = (State) rt.st();
		if (s == null) return;
		// Removes each drop's projectile and marker, the puddle markers, the acid slows and the
		// salvo markers, then forgets the grid and closes the window.
		for (Drop d : s.drops) clearDrop(d);
		s.drops.clear();
		for (Puddle p : s.puddles) {
			if (p.marker != null) SceneDressing.remove(List.of(p.marker));
		}
		s.puddles.clear();
		for (class_1309 e : s.slowed) BatchEUtil.unslow(e, ACID_SLOW);
		s.slowed.clear();
		endSalvo(s);
		s.grid = null;
		s.returnUntil = 0;
		if (!rt.p.method_14239()) BatchEUtil.unprompt(rt.p, 11);
	}

	@Override
	public void onDesummon(StandRuntime rt) {
		State s = (State) rt.st();
		// Only the grid and the user's prompt are cleared; drops, puddles, slows and a salvo stay
		// in State.
		s.grid = null;
		BatchEUtil.unprompt(rt.p, 11);
	}

	private static class_243 lead(Ctx c, int fall) {
		// Predicts the target's position that many ticks ahead, so a call lands where they will be
		// when the drop does.
		return c.predict(fall);
	}

	@Override
	public Playbook playbook() {
		return new Playbook("Keep them 5-10 blocks out on the grid and call the square they'll be on: "
				+ "nails, acid where they'll walk, knives across their row; "
				+ "send their shots back; salvo when they're slowed or stuck")
				.range(7).keepAway(4).mobility(0.7F)
				.opt(Opt.tap(Slot.JAB).range(0, 2.8).weight(1))
				.opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingProjectile() || c.incomingMelee()))
				.opt(Opt.tap(Slot.MOBILITY).range(0, 3.5).away().weight(4).when(c -> !c.targetStunned()).note("back off"))
				.opt(Opt.tap(Slot.MOBILITY).escape())
				.custom(c -> {
					// The custom rule acts only inside 14 blocks with line of sight, the same 14
					// that callCell uses to find a target.
					if (c.dist > 14 || !c.los) return false;
					// bank is true when the ultimate is off cooldown and the meter is between 40
					// and 60; it saves meter for Battleship by holding back Acid and Scatter
					// unless the target is stunned.
					boolean bank = c.cooldownLeft(Slot.ULTIMATE) == 0 && c.meter() >= 40 && c.meter() < 60;
					// Battleship comes first: meter at 60, inside 12 blocks, and the target
					// stunned, almost still, below half health, or closing inside 9. It leads by
					// the 14-tick warning, when the first wave lands.
					if (c.ready(Slot.ULTIMATE) && c.meter() >= ULT_COST && c.dist < 12
							&& (c.targetStunned() || c.targetVel().method_37267() < 0.05 || c.targetHp() < 0.5F
							|| c.closing() && c.dist < 9)) {
						c.tapAt(Slot.ULTIMATE, lead(c, SALVO_TELL));
						return true;
					}
					// Nail Drop is free, so it is used whenever ready.
					if (c.ready(Slot.SIGNATURE)) {
						c.tapAt(Slot.SIGNATURE, lead(c, NAIL_FALL));
						return true;
					}
					// Acid asks for 30 meter though it costs 20, and leads 16 ticks, 6 past its
					// landing, so the pool lies where the target walks.
					if (c.ready(Slot.SPECIAL_1) && c.meter() >= 30
							&& (!bank || c.targetStunned())
							&& (c.closing() || c.targetStunned() || c.targetGuarding()
							|| c.targetVel().method_37267() < 0.05)) {
						c.tapAt(Slot.SPECIAL_1, lead(c, ACID_FALL + 6));
						return true;
					}
					if (c.ready(Slot.SPECIAL_2) && c.meter() >= 30 && (!bank || c.targetStunned())) {
						c.tapAt(Slot.SPECIAL_2, lead(c, SCATTER_FALL));
						return true;
					}
					// Knife Row is held 10 ticks and then falls 6, so the lead of 16 covers both;
					// it is skipped inside 3 blocks.
					if (c.ready(Slot.HEAVY) && c.dist > 3) {
						c.holdAt(Slot.HEAVY, 10, lead(c, KNIFE_FALL + 10));
						return true;
					}
					return false;
				});
	}

	// ---- moves ----

	/** Up close this stand has only these weak blows. */
	static final class CloseQuarters extends ChainJab {
		CloseQuarters() {
			// Three strikes; the last hits harder, stuns longer and pushes further.
			super("Close Quarters", 3, 5,
					Strike.of(1.2F).reach(2.7).stun(5).push(0.3),
					Strike.of(1.3F).reach(2.7).stun(6).push(0.3),
					Strike.of(1.8F).reach(2.8).stun(9).push(1.0));
			info("3 desperate blows, 1.2 / 1.3 / 1.8 dmg, 2.7 reach - the stand can't fight, "
					+ "so this is all you have up close");
		}
	}

	abstract static class CellMove extends Move {
		final float cost;

		/**
		 * Base for moves paid in Payload: resourceCost and canStart both use cost, and each
		 * subclass's start spends it through spendResource and stops if that fails.
		 */
		CellMove(String name, int cooldown, float cost) {
			super(name, cooldown);
			this.cost = cost;
			resourceCost = cost;
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (rt.resource < cost) {
				rt.deny(String.format(Locale.ROOT, "Needs %d Payload", (int) cost));
				return false;
			}
			return true;
		}
	}

	/** Free: nails on the called square. */
	static final class NailDrop extends CellMove {
		NailDrop() {
			super("Nail Drop", 40, NAIL_COST);
			stamina = 4;
			info = "Free: call the square you aim at (or the square of whoever you're aiming at, if "
					+ "the grid reaches them) - its letter shows on it and nails land there 8 ticks "
					+ "later: 2.8 dmg, 7 stun to anyone on it. Aim off the grid and it lays itself "
					+ "again at your feet (rows A-F away from you, columns 1-8: about 9 blocks deep, "
					+ "12 wide); aim past its far edge and it drops on the nearest square";
		}

		@Override
		public boolean start(StandRuntime rt) {
			if (!rt.spendResource(NAIL_COST)) return false;
			// callCell must come before drop(), because the short overload reads the grid that
			// callCell leaves in State.
			int[] c = callCell(rt);
			drop(rt, c[0], c[1], NAILS, 2.8F, NAIL_FALL, false, true);
			rt.anim(11);
			rt.sound(class_3417.field_15204.comp_349(), 1, 1.4F);
			rt.recover(6);
			return false;
		}
	}

	static final class AcidDrop extends CellMove {
		AcidDrop() {
			super("Acid Drop", 120, ACID_COST);
			stamina = 6;
			info = "20 Payload: a flask of acid lands on the square you call 10 ticks later: 1.5 dmg, "
					+ "then a pool on that square for 4 s - 0.25 every half second and 25% slower "
					+ "while you stand in it";
		}

		@Override
		public boolean start(StandRuntime rt) {
			if (!rt.spendResource(ACID_COST)) return false;
			int[] c = callCell(rt);
			// 1.5 on landing; the puddle that impact() leaves adds the damage over time and the
			// slow.
			drop(rt, c[0], c[1], ACIDS, 1.5F, ACID_FALL, false, true);
			rt.anim(11);
			rt.sound(class_3417.field_15204.comp_349(), 1, 1.1F);
			rt.recover(6);
			return false;
		}
	}

	static final class Scatter extends CellMove {
		Scatter() {
			super("Scatter", 120, SCATTER_COST);
			stamina = 6;
			info = "20 Payload: five squares at once - the one you call and its four diagonal "
					+ "neighbours: nails on each 10 ticks later, 2 dmg to anyone on them "
					+ "(the straight neighbours are safe)";
		}

		@Override
		public boolean start(StandRuntime rt) {
			if (!rt.spendResource(SCATTER_COST)) return false;
			int[] c = callCell(rt);
			// The called cell and its four diagonal neighbours.
			int[][] offs = {{0, 0}, {-1, -1}, {-1, 1}, {1, -1}, {1, 1}};
			for (int[] o : offs) {
				int row = c[0] + o[0], col = c[1] + o[1];
				// Squares off the grid are skipped without lowering the cost: a call on A1 drops
				// only on A1 and B2.
				if (row < 0 || row >= ROWS || col < 0 || col >= COLS) continue;
				drop(rt, row, col, NAILS, 2, SCATTER_FALL, false, true);
			}
			rt.anim(7);
			rt.sound(class_3417.field_15204.comp_349(), 1, 1.6F);
			rt.recover(8);
			return false;
		}
	}

	/** Knives on the called square; a longer hold adds the squares either side of it in its row. */
	static final class KnifeRow extends Move {
		KnifeRow() {
			super("Knife Row", 70);
			stamina = 8;
			input = "hold";
			info = "Hold up to 16 ticks, release: knives drop on the square you call 6 ticks later "
					+ "(3 dmg, 9 stun); held 8+ ticks, also on the squares left and right of it in "
					+ "its row (3.5 dmg each)";
		}

		@Override
		public boolean start(StandRuntime rt) {
			// Clears the per-action data so fired and charge start fresh for this hold.
			ActionData.reset(rt);
			rt.anim(3);
			rt.windup(16);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			if (!d.fired) {
				// While unfired, charge tracks the ticks held so far.
				d.charge = t;
				// A sound at 8 ticks marks the point where the hold widens to the row.
				if (t == 8) rt.sound(class_3417.field_15204.comp_349(), 0.8F, 1.8F);
				// Fires at 16 ticks, or on release once at least 2 ticks have passed.
				if (t >= 16 || !rt.isHeld(rt.actionSlot.key) && t >= 2) fire(rt, d);
				return true;
			}
			// After firing, the move runs 8 more ticks: firedAt equals the tick of firing, so a
			// release at t = 5 ends it after t = 12.
			return t < d.firedAt + 8;
		}

		void fire(StandRuntime rt, ActionData d) {
			d.fired = true;
			d.firedAt = d.charge;
			int[] c = callCell(rt);
			// Held 8 or more ticks covers columns c-1 to c+1 at 3.5 each; otherwise only the
			// called column, at 3. Example: a long hold called on column 8 (index 7) drops on
			// columns 7 and 8 only, since index 8 is off the grid.
			boolean row = d.charge >= 8;
			for (int dc = row ? -1 : 0; dc <= (row ? 1 : 0); dc++) {
				int col = c[1] + dc;
				if (col < 0 || col >= COLS) continue;
				drop(rt, c[0], col, KNIVES, row ? 3.5F : 3, KNIFE_FALL, false, true);
			}
			rt.anim(11);
			rt.sound(class_3417.field_15204.comp_349(), 1, 0.9F);
		}
	}

	static final class ReturnToSender extends Move {
		ReturnToSender() {
			super("Return to Sender", 100);
			info = "10-tick window: enemy shots within 5 blocks vanish and fall onto whoever fired "
					+ "them at half strength (stun 4 at most; +10 Payload each, ultimates excepted); "
					+ "the next blow is halved and nails drop on the square its thrower stands on 6 "
					+ "ticks later (2 dmg; on or off the grid). Whiff = 14 recovery";
		}

		@Override
		public boolean start(StandRuntime rt) {
			ActionData.reset(rt);
			((State) rt.st()).returnUntil = rt.now() + 10;
			rt.anim(6);
			rt.sound(class_3417.field_14725.comp_349(), 0.8F, 1.2F);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			if (t <= 10) {
				class_3218 level = rt.level();
				// Each tick of the window catches enemy projectiles within 5 blocks of a point 1
				// block above the user's position.
				for (class_1676 p : Shots.enemyProjectiles(level, rt.p,
						rt.p.method_19538().method_1031(0, 1.0, 0), 5.0)) {
					class_1297 o = p.method_24921();
					class_243 from = p.method_19538();
					level.method_14199(class_2398.field_11214, from.field_1352, from.field_1351, from.field_1350, 10, 0.2, 0.2, 0.2, 0.2);
					// A projectile is returned only if its owner is a living entity on this level
					// within 48 blocks; otherwise it is discarded.
					if (o instanceof class_1309 owner && owner.method_5805() && owner.method_37908() == level
							&& owner.method_5739(rt.p) < 48) {
						// Placed 3 blocks above the owner's height and redirected at them from
						// there.
						class_243 above = owner.method_19538().method_1031(0, owner.method_17682() + 3.0, 0);
						p.method_5814(above.field_1352, above.field_1351, above.field_1350);
						if (p instanceof StandProjectileEntity sp) {
							// Stand projectiles are weakened on return: damage halved and stun
							// capped at 4.
							sp.damage *= 0.5F;
							sp.stun = Math.min(sp.stun, 4);
						}
						Shots.redirect(p, rt.p, owner.method_5829().method_1005().method_1020(above), 1.0);
						level.method_14199(class_2398.field_11214, above.field_1352, above.field_1351, above.field_1350, 10, 0.2, 0.2, 0.2, 0.2);
					} else {
						p.method_31472();
					}
					// Every caught projectile, returned or discarded, counts as a success and
					// gives 10 Payload.
					d.flag = true;
					rt.addResource(10);
					rt.soundAt(from, class_3417.field_14879, 0.6F, 1.6F);
				}
			}
			// With nothing caught or answered by t = 11, the user takes 14 ticks of recovery.
			if (t == 11 && !d.flag) rt.recover(14);
			// Runs through t = 10, or through t = 12 when something was caught or answered.
			return t <= 10 || d.flag && t < 13;
		}

		/**
		 * Closing the window on any end, interrupted or not, keeps onIncoming from acting after
		 * the move.
		 */
		@Override
		public void end(StandRuntime rt, boolean interrupted) {
			((State) rt.st()).returnUntil = 0;
		}
	}

	static final class Sidestep extends Move {
		Sidestep() {
			super("Sidestep", 60);
			stamina = 10;
			info = "A 5-block hop the way you're moving (backwards if you're standing still)";
		}

		@Override
		public boolean start(StandRuntime rt) {
			// The direction is the horizontal part of the movement input; with no input, or almost
			// none, it is the reverse of the flat look.
			class_243 v = rt.moveVec == null ? class_243.field_1353 : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
			class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook().method_1021(-1);
			// Launches at 1.0 along the ground with 0.25 upward.
			rt.velocity(new class_243(dir.field_1352 * 1.0, 0.25, dir.field_1350 * 1.0));
			rt.anim(20);
			class_243 f = rt.p.method_19538();
			rt.level().method_14199(GRID, f.field_1352, f.field_1351 + 0.1, f.field_1350, 10, 0.3, 0.05, 0.3, 0.02);
			rt.sound(class_3417.field_14581.comp_349(), 1, 1.2F);
			return false;
		}
	}

	/** A three-wave barrage on a 3x3 block of squares. */
	static final class Battleship extends CellMove {
		Battleship() {
			super("Battleship", 800, ULT_COST);
			stamina = 10;
			info = "60 Payload: the 3x3 block of squares around the one you call lights up (14-tick "
					+ "warning, anyone on it is told), then three waves of nails, knives and acid 6 "
					+ "ticks apart: 3 dmg a wave to anyone still on it (9 max)";
		}

		@Override
		public boolean start(StandRuntime rt) {
			if (!rt.spendResource(ULT_COST)) return false;
			State s = (State) rt.st();
			// Clears any salvo still in progress, removing its markers, before the new one begins.
			endSalvo(s);
			int[] c = callCell(rt);
			// The block is centred on the call but clamped inside the grid: a call on A8, (0, 7),
			// gives row0 0 and col0 5, the block A6 to C8, with the called square in its corner.
			int row0 = Math.max(0, Math.min(ROWS - 3, c[0] - 1));
			int col0 = Math.max(0, Math.min(COLS - 3, c[1] - 1));
			// The salvo keeps the grid it was called on, so its waves land there even if a new
			// grid is laid later.
			Salvo sv = new Salvo(s.grid, rt.now());
			class_3218 level = rt.level();
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					int row = row0 + i, col = col0 + j;
					sv.cells.add(new int[]{row, col});
					class_243 cc = BatchEUtil.floor(level, s.grid.center(row, col).method_1031(0, 0.6, 0));
					class_8113 m = cellMarker(level, s.grid, cc, class_2246.field_10272.method_9564());
					if (m != null) {
						sv.markers.add(m);
						if (i == 1 && j == 1) {
							// Only the middle marker carries the label, naming the block's corners
							// for the salvo's full 28 ticks.
							Tags.show(m, K_DROP, "SALVO " + name(row0, col0) + "-"
									+ name(row0 + 2, col0 + 2), -42406, SALVO_TELL + 14);
						}
					}
				}
			}
			s.salvo = sv;
			rt.anim(7);
			rt.sound(class_3417.field_14793.comp_349(), 1.2F, 0.7F);
			rt.recover(10);
			// The grid prompt is refreshed only when the user is a class_3222.
			if (rt.p instanceof class_3222) {
				BatchEUtil.prompt(rt.p, 11, 15, BatchEUtil.wholeSecs(s.grid.until - rt.now()));
			}
			return false;
		}
	}
}
