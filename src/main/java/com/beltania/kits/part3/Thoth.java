/*
 * Implements a combat kit whose moves write ground panels that resolve at a later tick. The Place,
 * the Moment and Footnotes are Panel records held in a per-runtime State. Each tick, tick() draws
 * every live panel, refreshes countdown tags on the entities involved, and resolves the panel once
 * the current tick reaches its due tick. Resolution runs through placeDue, momentNow and strike,
 * which hit entities inside the disc, mark them fated for 60 ticks and award Pages. onIncoming
 * handles the two reactive effects, the Final Page reflection and the Footnote window, and
 * onRemove clears every tag the kit placed.
 */
package com.beltania.kits.part3;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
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
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3965;

import org.joml.Vector3f;

/**
 * Thoth: a prophet kit. Pages are written ahead of time and come due on whoever stands
 * on them when the time runs out; the Final Page turns an enemy's hits back on them.
 * Every pending page is tagged on the entities it concerns, with a countdown.
 */
public class Thoth extends StandKit {

	/** A written panel: a ground disc that comes due at a set tick. */
	static final class Panel {
		/**
		 * The floor point returned by floor(). strike, rewrite and onPanel measure their vertical
		 * gaps from its y.
		 */
		class_243 pos;				// ground point (feet of the panel)
		/**
		 * due minus written is the full countdown length that drawPanel uses to shrink the inner
		 * ring, for example 50 for a fresh Place or 20 for a rewritten one.
		 */
		int written;				// tick it was written (inner ring closes from here)
		int due;					// tick it comes true
		double radius;
		/**
		 * Null for Place panels. Moment and Footnote code reads it to label, pull and clear tags
		 * on that entity.
		 */
		class_1309 about;			// who it is written about (moment target, footnote attacker)
		/**
		 * Set only by rewrite. placeDue reads it so that a rewritten panel which strikes nobody is
		 * dropped instead of being rewritten again.
		 */
		boolean rewritten;			// place already rewritten once

		Panel(class_243 pos, int written, int due, double radius, class_1309 about) {
			this.pos = pos; this.written = written; this.due = due;
			this.radius = radius; this.about = about;
		}
	}

	/**
	 * Per-runtime state created by newState and fetched with rt.st(). It holds at most one Place
	 * and one Moment; onIncoming keeps footnotes at two or fewer.
	 */
	static final class State {
		Panel place;			// THE PLACE: a ground disc
		Panel moment;			// THE MOMENT: a predicted spot on an enemy
		/**
		 * Kept oldest first, so onIncoming drops the oldest entry by removing index 0.
		 */
		final List<Panel> footnotes = new ArrayList<>();
		/** Fated (struck by one of our pages in the last 3 s), up to when. */
		final Map<Integer, Integer> fatedUntil = new HashMap<>();
		/**
		 * Keyed by the same entity id as fatedUntil. It keeps the entity reference so tick can
		 * refresh and clear its label; the two maps are pruned on different schedules.
		 */
		final Map<Integer, class_1309> fatedWho = new HashMap<>();
		/** Place-panel tags are per entity: who currently carries them (for clearing). */
		final Map<Integer, class_1309> placeTagged = new HashMap<>();
		/** The Final Page. */
		class_1309 writtenOn;
		/**
		 * writtenUntil is an absolute tick. reflected totals the damage returned by the Final Page
		 * and stops further reflection at 10.
		 */
		int writtenUntil;
		float reflected;
		/** Footnote window. */
		int footnoteUntil;
	}

	/**
	 * Colored particle options built from an RGB vector and a size. They are used for panel
	 * outlines, inner rings and bursts.
	 */
	static final class_2390 INK = new class_2390(new Vector3f(0.18f, 0.20f, 0.55f), 1.0f);
	static final class_2390 PAGE = new class_2390(new Vector3f(1.0f, 0.88f, 0.4f), 1.1f);
	static final class_2390 CLOCK = new class_2390(new Vector3f(0.85f, 0.25f, 0.2f), 0.9f);

	/**
	 * Countdowns are in ticks; the comments assume 20 ticks per second, the same rate secs() uses.
	 * Radii are in blocks.
	 */
	static final int PLACE_DUE = 50;			// 2.5 s
	static final int MOMENT_DUE = 30;			// 1.5 s
	static final int FOOTNOTE_DUE = 24;			// 1.2 s
	static final double PLACE_RADIUS = 2.0;
	static final double MOMENT_RADIUS = 1.8;
	static final double FOOTNOTE_RADIUS = 1.5;
	static final double REWRITE_RANGE = 8.0;
	static final double MOMENT_PULL = 0.09;
	static final int REWRITE_DUE = 20;			// 1 s

	/**
	 * Sets identity and display data, then binds a move to each of eight slots. The resource text
	 * matches the pages() awards in this class: 0.05 per tick is 1 per second, plus 3 per landed
	 * hit, 30 for a Place, 25 for a Moment, and 10 twice for a Footnote.
	 */
	public Thoth() {
		super("thoth", "Thoth");
		this.rig = RigFamily.OBJECT;
		this.heldGrip = new float[]{0f, 20f, 0f, 0.45f};

		this.palette = new int[]{0xE8D9A8, 0x2E3A7A, 0xD94A3A, 0xFFF1A0};
		this.resourceName = "Pages";
		this.resourceColor = 0xFFFFE066;
		this.resourceHow = "Pages fill in slowly over time (1/s), +3 per landed hit, and fast when a page comes true: a Place that strikes (+30), a Moment that catches someone (+25), a Footnote (+10 when written, +10 when it strikes). The Final Page costs 60.";
		this.role = "Prophet / setplay";
		this.canonStats = "EEEAEE";
		this.user = "Boingo";
		this.part = 3;
		this.plan = "Write where they will be and when, then make the page come true.";

		set(Slot.JAB, new ChainJab("Book Swat", 4, 6,
			Strike.of(1.4f).reach(2.8).stun(6).push(0.4).sound(class_3417.field_17482, 1.2f),
			Strike.of(1.8f).reach(2.8).stun(8).push(0.9).sound(class_3417.field_17482, 0.8f)
		).info("2 comic-book swats: 1.4 + 1.8 dmg, 2.8 blocks"));
		set(Slot.HEAVY, new RolledComic());
		set(Slot.SIGNATURE, new ProphecyPlace());
		set(Slot.SPECIAL_1, new ProphecyMoment());
		set(Slot.SPECIAL_2, new TurnThePage());
		set(Slot.DEFENSIVE, new Footnote());
		set(Slot.MOBILITY, new Scamper());
		set(Slot.ULTIMATE, new FinalPage());
	}

	/**
	 * Each runtime gets a fresh State, and the resource starts at 20 Pages.
	 */
	@Override public Object newState() { return new State(); }
	@Override public float startResource() { return 20f; }

	/**
	 * Every Page gain in this class passes through here.
	 */
	static void pages(StandRuntime rt, float n) { rt.addResource(n); }

	/**
	 * True only while the current tick is strictly before the stored expiry. An unknown id
	 * defaults to -1 and so is never fated. Example: fate(…, 60) at tick 100 reads true through
	 * tick 159 and false at 160.
	 */
	static boolean fated(StandRuntime rt, class_1309 e) {
		State s = (State) rt.st();
		return rt.now() < s.fatedUntil.getOrDefault(e.method_5628(), -1);
	}

	/**
	 * Overwrites any earlier expiry instead of keeping the later one, so a new hit restarts the
	 * 60-tick window from now. It also shows a 20-tick "AS WRITTEN" tag.
	 */
	static void fate(StandRuntime rt, class_1309 e, int ticks) {
		State s = (State) rt.st();
		s.fatedUntil.put(e.method_5628(), rt.now() + ticks);
		s.fatedWho.put(e.method_5628(), e);
		Tags.show(e, "thoth_fate", "AS WRITTEN", 0xFFC79CFF, 20);
	}

	/**
	 * Negative counts clamp to 0. The root locale keeps the decimal point a dot. Example: 30 ticks
	 * gives "1.5s".
	 */
	static String secs(int ticks) {
		return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20.0);
	}

	/**
	 * The Place's countdown tags: refresh who is standing near the panel so they know
	 * the page falls on them, and clear the tag from anyone who left.
	 */
	static void labelPlace(StandRuntime rt, State s, int now) {
		// Called from tick every 10 ticks, and once when a Place is written or rewritten, so the
		// tag lifetime of min(15, left + 4) always outlasts the gap to the next refresh.
		Panel pl = s.place;
		int left = pl.due - now;
		Map<Integer, class_1309> seen = new HashMap<>();
		// Searches 5.5 blocks from the panel, wider than the 2-block disc, so people about to be
		// dragged in are warned too.
		for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, pl.pos, PLACE_RADIUS + 3.5)) {
			if (e instanceof SandFigureEntity) continue;
			// Entities more than 3 blocks above or below the panel are treated as off the page.
			if (Math.abs(e.method_23318() - pl.pos.field_1351) > 3.0) continue;
			Tags.show(e, "thoth_place", "PAGE 1: STRUCK HERE " + secs(left),
				0xFFFFC94A, Math.min(15, left + 4));
			seen.put(e.method_5628(), e);
		}
		// Anyone tagged on the last pass but absent from this pass's seen set has left the area
		// and loses the tag. placeTagged is then replaced by this pass's set.
		for (Map.Entry<Integer, class_1309> en : s.placeTagged.entrySet())
			if (!seen.containsKey(en.getKey())) Tags.clear(en.getValue(), "thoth_place");
		s.placeTagged.clear();
		s.placeTagged.putAll(seen);
	}

	/**
	 * Used whenever a Place ends or is replaced, so a stale countdown is never left on anyone.
	 */
	static void clearPlaceTags(State s) {
		for (class_1309 e : s.placeTagged.values()) Tags.clear(e, "thoth_place");
		s.placeTagged.clear();
	}

	/** The Moment: the countdown, labeled on the one it was written about. */
	static void labelMoment(Panel m, int now) {
		// A null subject gets no label. The lifetime follows the same min(15, left + 4) rule as
		// the Place.
		if (m.about != null) Tags.show(m.about, "thoth_moment",
			"PAGE 2: FATE AT MARK " + secs(m.due - now), 0xFFFF5A5A, Math.min(15, m.due - now + 4));
	}

	static void labelFootnote(Panel f, int now) {
		if (f.about != null) Tags.show(f.about, "thoth_foot",
			"FOOTNOTE " + secs(f.due - now), 0xFFFF8AC8, Math.min(15, f.due - now + 4));
	}

	static void labelFinal(class_1309 e, int left) {
		// Rounds up to whole seconds: left 80 gives (99)/20 = 4, left 21 gives 2, and left 1 gives
		// 1.
		Tags.show(e, "thoth_final", "FINAL PAGE: YOUR BLOWS RETURN " + ((left + 19) / 20) + "s",
			0xFFFFC94A, Math.min(15, left));
	}

	/**
	 * The user always gets the first line through rt.deny. The subject gets the second line only
	 * when it is a class_3222, so other entities receive nothing.
	 */
	static void announce(StandRuntime rt, class_1309 about, String toUser, String toThem) {
		rt.deny(toUser);
		if (about instanceof class_3222 sp) sp.method_7353(class_2561.method_43470(toThem), true);
	}

	/** Drop a point to the ground under it (marks are set ON the floor so they can be read). */
	static class_243 floor(StandRuntime rt, class_243 at) {
		// Casts straight down from half a block above the point for up to 6 blocks. When nothing
		// is hit, for example over a deep drop, the original point is kept.
		class_243 ground = Hitbox.blockHit(rt.level(), at.method_1031(0, 0.5, 0), new class_243(0, -1, 0), 6.0, rt.p);
		return ground != null ? ground : at;
	}

	//--------------------------------------------------------------------------------------

	@Override
	public int hudFlags(StandRuntime rt) {
		State s = (State) rt.st();
		// 1 while a Place is written
		return s.place != null ? 1 : 0;
	}

	@Override
	public void onDealtHit(StandRuntime rt, Hit hit) {
		// Each landed hit gives 3 Pages. Blocked hits and hits carrying flag 4096 give nothing.
		if (!hit.blocked && !hit.has(4096)) pages(rt, 3f);
	}

	@Override
	public void tick(StandRuntime rt) {
		State s = (State) rt.st();
		int now = rt.now();
		// Passive gain: 0.05 per tick is 1 Page per second.
		pages(rt, 0.05f);

		// THE PLACE
		if (s.place != null) {
			Panel pl = s.place;
			drawPanel(rt, pl, INK, PAGE, now);
			int left = pl.due - now;
			// Refreshed every 10 ticks while counting down, so the tags of up to 15 ticks overlap
			// one refresh to the next.
			if (left > 0 && left % 10 == 0) labelPlace(rt, s, now);
			// In the last 20 ticks a cue plays every 5 ticks with pitch rising 0.03 per tick: left
			// 20 gives 0.6, and left 5 gives 1.05.
			if (left > 0 && left <= 20 && (left % 5 == 0))
				rt.soundAt(pl.pos, class_3417.field_17481, 1.5f, 0.6f + (20 - left) * 0.03f);
			// In the last 20 ticks, everyone within 5.5 blocks is pulled toward the centre until
			// within half the radius, which is 1 block for a Place. Unlike labelPlace there is no
			// vertical filter here.
			if (left <= 20) for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, pl.pos, PLACE_RADIUS + 3.5))
				drawToward(e, pl.pos, pl.radius * 0.5, 0.06);
			// placeDue clears s.place before striking. A rewrite may install a new panel, which
			// the next tick then handles.
			if (now >= pl.due) placeDue(rt, s, pl, now);
		}

		// THE MOMENT
		if (s.moment != null) {
			Panel m = s.moment;
			class_1309 e = m.about;
			// The Moment survives only while its subject is alive and in the same world as the
			// user. Otherwise it is dropped and its tag cleared.
			if (e != null && e.method_5805() && e.method_37908() == rt.p.method_37908()) {
				drawPanel(rt, m, CLOCK, PAGE, now);
				int left = m.due - now;
				if (left > 0 && left % 10 == 0) labelMoment(m, now);
				// The pitch climbs from 1.0 at 30 ticks left to 1.75 at 5 left.
				if (left > 0 && (left % 5 == 0))
					rt.soundAt(m.pos, class_3417.field_15204.comp_349(), 1f, 1f + (30 - left) * 0.03f);
				// Pulls the subject in only during the final 10 ticks, and stops within 0.4 blocks
				// of the mark.
				if (left <= 10) drawToward(e, m.pos, 0.4, 0.09);
				if (now >= m.due) momentNow(rt, s, m);
			} else { s.moment = null; if (e != null) Tags.clear(e, "thoth_moment"); }
		}

		// FOOTNOTES
		for (Panel f : new ArrayList<>(s.footnotes)) {
			if (!s.footnotes.contains(f)) continue;
			drawPanel(rt, f, INK, CLOCK, now);
			if (f.due - now > 0 && (f.due - now) % 10 == 0) labelFootnote(f, now);
			if (now >= f.due) {
				s.footnotes.remove(f);
				if (f.about != null) Tags.clear(f.about, "thoth_foot");
				// A footnote deals 2 damage and 8 stun, and pays 10 Pages only if something was
				// struck.
				strike(rt, f, 2f, 8, 10f, "Footnote: as written.", Slot.DEFENSIVE);
			}
		}

		// THE FINAL PAGE
		if (s.writtenOn != null) {
			class_1309 e = s.writtenOn;
			// Ends when the subject dies, when time runs out, or once 10 damage has been
			// reflected, whichever comes first.
			if (!e.method_5805() || now >= s.writtenUntil || s.reflected >= 10f) {
				s.writtenOn = null; Tags.clear(e, "thoth_final");
			} else {
				// Relabels every 10 ticks counted back from the end: 80, 70, and so on down to 10.
				if ((s.writtenUntil - now) % 10 == 0) labelFinal(e, s.writtenUntil - now);
				if (now % 3 == 0) {
					rt.level().method_14199(PAGE, e.method_23317(), e.method_23318() + 0.2, e.method_23321(), 3, 0.4, 0.05, 0.4, 0);
					rt.level().method_14199(class_2398.field_11215, e.method_23317(), e.method_23318() + 1.2, e.method_23321(),
						3, 0.4, 0.4, 0.4, 0.5);
				}
			}
		}

		// fated target labels (refresh + expire)
		if (now % 10 == 0 && !s.fatedWho.isEmpty()) {
			Iterator<Map.Entry<Integer, class_1309>> it = s.fatedWho.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, class_1309> en = it.next();
				class_1309 e = en.getValue();
				// A missing expiry defaults to now, which gives rem 0, so the entry is removed.
				int rem = s.fatedUntil.getOrDefault(en.getKey(), now) - now;
				if (rem > 0 && e.method_5805()) {
					if (rem <= 40) Tags.show(e, "thoth_fate", "FATED " + secs(rem), 0xFFC79CFF, Math.min(15, rem));
				} else { Tags.clear(e, "thoth_fate"); it.remove(); }
			}
		}
		// fatedUntil is pruned only every 100 ticks, so it can briefly hold ids that fatedWho has
		// already dropped. fated() still reads those as expired.
		if (now % 100 == 0) s.fatedUntil.values().removeIf(u -> u < now);
	}

	/** Circle outline with an inner shrinking ring that closes on the due time. */
	static void drawPanel(StandRuntime rt, Panel p, class_2390 outer, class_2390 inner, int now) {
		// Draws only on every third tick to limit particle spam.
		if (now % 3 != 0) return;
		class_243 c = p.pos;
		// 24 outline points for radius 2 or more (the Place), 14 for smaller panels. The outline
		// rotates 0.02 radians per tick.
		int n = p.radius >= 2.0 ? 24 : 14;
		int left = p.due - now;
		for (int i = 0; i < n; i++) {
			double a = i * Math.PI * 2 / n + now * 0.02;
			double x = c.field_1352 + Math.cos(a) * p.radius, z = c.field_1350 + Math.sin(a) * p.radius;
			rt.level().method_14199(outer, x, c.field_1351 + 0.1, z, 1, 0, 0, 0, 0);
			// In the last 20 ticks, every other outline point also gets a rising inner particle,
			// 0.03 blocks higher per tick elapsed.
			if (left <= 20 && i % 2 == 0)
				rt.level().method_14199(inner, x, c.field_1351 + 0.35 + (20 - left) * 0.03, z, 1, 0, 0.1, 0, 0);
		}
		// Inner ring radius is the full radius times the fraction of time left, clamped to 0
		// through 1. Example: a Place with 25 of 50 ticks left gives 1.0 block. The Math.max(1, …)
		// guards a zero-length countdown.
		double r = p.radius * Math.max(0, Math.min(1, left / (double) Math.max(1, p.due - p.written)));
		for (int i = 0; i < 10; i++) {
			double a = i * Math.PI / 5 - now * 0.05;
			rt.level().method_14199(inner, c.field_1352 + Math.cos(a) * r, c.field_1351 + 0.15, c.field_1350 + Math.sin(a) * r,
				1, 0, 0, 0, 0);
		}
	}

	/** Gentle horizontal pull toward a point (Place climax and Moment close). */
	static void drawToward(class_1309 e, class_243 c, double stopWithin, double strength) {
		// Works on the horizontal offset only. Nothing happens within stopWithin or 0.4 blocks, or
		// when Bastet.safeStep rejects the direction. Otherwise strength times the unit direction
		// is added to velocity and field_6037 is set.
		if (e instanceof SandFigureEntity) return;
		class_243 d = new class_243(c.field_1352 - e.method_23317(), 0, c.field_1350 - e.method_23321());
		double len = d.method_1033();
		if (len < stopWithin || len < 0.4 || !Bastet.safeStep(e, d)) return;
		e.method_18799(e.method_18798().method_1019(d.method_1029().method_1021(strength)));
		e.field_6037 = true;
	}

	/**
	 * The Moment's prediction: the enemy's horizontal movement projected forward,
	 * capped at max blocks. A standing target is predicted at their own position.
	 */
	static class_243 predict(class_1309 e, int ticks, double max) {
		// Prefers the target's own runtime moveVec when the target has a runtime with one, and
		// otherwise uses the entity velocity.
		StandRuntime other = StandManager.get(e);
		class_243 v = (other != null && other.moveVec != null) ? other.moveVec : e.method_18798();
		class_243 step = new class_243(v.field_1352, 0, v.field_1350).method_1021(ticks);
		// Example: horizontal velocity (0.3, 0.1) times 30 ticks is (9, 3), length about 9.49,
		// which is scaled down to 6. A zero step is never normalised because its length cannot
		// exceed max.
		if (step.method_1033() > max) step = step.method_1029().method_1021(max);
		return e.method_19538().method_1019(step);
	}

	//--------------------------------------------------------------------------------------
	// Due events

	/** The Place comes due: strike everyone inside; a first miss rewrites it once. */
	void placeDue(StandRuntime rt, State s, Panel pl, int now) {
		// The Place and its tags are cleared before striking, so rewrite can install a fresh panel
		// in s.place.
		s.place = null;
		clearPlaceTags(s);
		// A first Place deals 4 damage and 12 stun for 30 Pages; a rewritten one deals 3 damage
		// and 10 stun for 15. Only a first Place that strikes nobody is rewritten.
		boolean struck = pl.rewritten
			? strike(rt, pl, 3f, 10, 15f, "It came true after all!", Slot.SIGNATURE)
			: strike(rt, pl, 4f, 12, 30f, "Just as the page said!", Slot.SIGNATURE);
		if (!struck && !pl.rewritten) rewrite(rt, s, pl, now);
	}

	/** The Moment comes due: drop its tag and resolve it. */
	void momentNow(StandRuntime rt, State s, Panel m) {
		// Nulling the Moment first means momentDue's outcome cannot leave it pending.
		s.moment = null;
		if (m.about != null) Tags.clear(m.about, "thoth_moment");
		momentDue(rt, m);
	}

	/** Strike everyone in a panel. Returns true when anyone was struck. */
	private boolean strike(StandRuntime rt, Panel p, float dmg, int stun,
			float reward, String line, Slot slot) {
		// Precondition: the panel is already detached from State by the caller.
		class_243 c = p.pos;
		boolean struck = false;
		// The sphere is centred half a block above the floor point, with radius plus 0.4. Entities
		// more than 2.5 blocks off the floor are skipped.
		for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c.method_1031(0, 0.5, 0), p.radius + 0.4)) {
			if (e instanceof SandFigureEntity) continue;
			if (Math.abs(e.method_23318() - c.field_1351) > 2.5) continue;
			Hit h = Hit.of(rt.p, e, dmg).stun(stun).push(0.2, 0.4)
				.flags(16).slot(slot);
			h.origin = c;
			if (Combat.hit(h)) {
				struck = true;
				// Every entity actually hit becomes fated for 60 ticks and gets a page burst.
				fate(rt, e, 60);
				rt.level().method_14199(PAGE, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 30, 0.4, 0.6, 0.4, 0.1);
			}
		}
		rt.level().method_14199(class_2398.field_11215, c.field_1352, c.field_1351 + 1.0, c.field_1350,
			(int) (30 * p.radius), p.radius * 0.6, 0.8, p.radius * 0.6, 1.0);
		dueBurst(rt, c, p.radius);
		// The reward is paid once per call, however many entities were struck. The sound tells the
		// user whether the page landed.
		if (struck) {
			pages(rt, reward);
			rt.soundAt(c, class_3417.field_14833, 1.2f, 0.8f);
			rt.deny(line);
		} else rt.soundAt(c, class_3417.field_17481, 1.5f, 1.4f);
		return struck;
	}

	/** The page rewrites itself under the nearest enemy once, due in 1 s. */
	private static void rewrite(StandRuntime rt, State s, Panel old, int now) {
		class_1309 best = null;
		// The best squared distance starts at 64, so only enemies within 8 blocks and within 3
		// blocks vertically qualify. With none, the page simply ends.
		double bestD = 8 * 8;
		for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, old.pos, 8.0)) {
			if (e instanceof SandFigureEntity) continue;
			if (Math.abs(e.method_23318() - old.pos.field_1351) > 3.0) continue;
			double d = e.method_5707(old.pos);
			if (d < bestD) { bestD = d; best = e; }
		}
		if (best == null) return;
		class_243 at = floor(rt, best.method_19538());
		// The new Place is due in 20 ticks, has no subject, and is marked rewritten so it cannot
		// be rewritten again.
		Panel pl = new Panel(at, now, now + 20, PLACE_RADIUS, null);
		pl.rewritten = true;
		s.place = pl;
		labelPlace(rt, s, now);
		Tags.show(best, "thoth_rewrite", "PAGE 1 REWRITTEN!", 0xFFFFC94A, 20);
		rt.soundAt(at, class_3417.field_20671, 1.4f, 1.2f);
		rt.level().method_14199(class_2398.field_11215, at.field_1352, at.field_1351 + 0.5, at.field_1350,
			30, 1.0, 0.3, 1.0, 0.6);
		announce(rt, best, "The page rewrites itself...",
			"The page rewrote itself under you - 1 s, move!");
	}

	/** Shared "this is now true" burst at a panel. */
	static void dueBurst(StandRuntime rt, class_243 c, double radius) {
		int n = radius >= 2.0 ? 20 : 12;
		for (int i = 0; i < n; i++) {
			double a = i * Math.PI * 2 / n;
			rt.level().method_14199(class_2398.field_11208, c.field_1352 + Math.cos(a) * radius,
				c.field_1351 + 0.3, c.field_1350 + Math.sin(a) * radius, 2, 0.05, 0.2, 0.05, 0.05);
		}
		rt.soundAt(c, class_3417.field_17482, 1.6f, 0.5f);
	}

	/**
	 * Precondition: m.about is non-null and alive, which both callers check before calling
	 * momentNow.
	 */
	private void momentDue(StandRuntime rt, Panel m) {
		class_1309 e = m.about;
		class_243 c = m.pos;
		double d = new class_243(e.method_23317() - c.field_1352, 0, e.method_23321() - c.field_1350).method_1033();
		rt.level().method_14199(CLOCK, c.field_1352, c.field_1351 + 0.5, c.field_1350, 25, 0.5, 0.3, 0.5, 0.05);
		dueBurst(rt, c, MOMENT_RADIUS);
		// On the mark when it rings: tripped and rooted
		if (d <= MOMENT_RADIUS && Math.abs(e.method_23318() - c.field_1351) < 2.5) {
			Hit h = Hit.of(rt.p, e, 1f).stun(16).push(0, 0.2)
				.flags(144).slot(Slot.SPECIAL_1);
			h.origin = c;
			if (Combat.hit(h)) {
				// Root and fate are applied only when the hit actually lands.
				Status.of(e).root(rt.now(), 16);
				fate(rt, e, 60);
				pages(rt, 25f);
				rt.soundAt(c, class_3417.field_17265, 1.2f, 1.4f);
				announce(rt, e, "Right on time!", "Exactly as the book said.");
			}
		} else rt.soundAt(c, class_3417.field_17481, 1.2f, 1.6f);
	}

	//--------------------------------------------------------------------------------------

	@Override
	public boolean onIncoming(StandRuntime rt, Hit hit) {
		State s = (State) rt.st();
		int now = rt.now();
		class_1309 a = hit.attacker;
		// Hits with no attacker, or from the user itself, are ignored.
		if (a == null || a == rt.p) return false;

		// The Final Page: their hits come back, capped
		if (s.writtenOn == a && now < s.writtenUntil && s.reflected < 10f
				&& !hit.has(256) && !hit.has(4096)) {
			// Each reflected blow is capped at 4 and at the 10-total budget. Example: 6 incoming
			// damage with 8 already reflected returns 2, and reflected becomes 10.
			float back = Math.min(4f, Math.min(hit.damage, 10f - s.reflected));
			s.reflected += back;
			pages(rt, 10f);
			// The return hit is scheduled one tick later and is skipped if the attacker has died
			// by then.
			rt.schedule(1, () -> {
				if (!a.method_5805()) return;
				Hit r = Hit.of(rt.p, a, back).stun(10).push(0.8)
					.flags(208).slot(Slot.ULTIMATE);
				r.origin = rt.p.method_19538();
				Combat.hit(r);
				rt.level().method_14199(PAGE, a.method_23317(), a.method_23318() + 1.0, a.method_23321(),
					20, 0.4, 0.5, 0.4, 0.1);
			});
			rt.sound(class_3417.field_17481, 1.5f, 0.5f);
			Tags.show(a, "thoth_return", "BLOW RETURNED", 0xFFFFC94A, 15);
			// This is the only path that returns true. The Footnote path returns false, so its
			// halved hit still goes through.
			return true;
		}

		// Footnote: a hit halved, a footnote written under them
		if (rt.action instanceof Footnote && now < s.footnoteUntil
				&& !hit.has(32) && !hit.has(64)) {
			// Zeroing the window makes it single-use. The flag ends Footnote's tick loop early and
			// skips its whiff recovery.
			s.footnoteUntil = 0;
			ActionData.of(rt).flag = true;
			hit.damage *= 0.5f;
			pages(rt, 10f);
			class_243 at = floor(rt, a.method_19538());
			// Keeps at most two footnotes: adding a third drops the oldest and clears its tag.
			while (s.footnotes.size() >= 2) {
				Panel old = s.footnotes.remove(0);
				if (old.about != null) Tags.clear(old.about, "thoth_foot");
			}
			Panel fn = new Panel(at, now, now + FOOTNOTE_DUE, FOOTNOTE_RADIUS, a);
			s.footnotes.add(fn);
			labelFootnote(fn, now);
			rt.sound(class_3417.field_17481, 1.5f, 1.2f);
			rt.soundAt(at, class_3417.field_20671, 1f, 1.3f);
			announce(rt, a, "Footnote written under them", "A footnote under your feet - move!");
		}
		return false;
	}

	@Override
	public void onRemove(StandRuntime rt) {
		// Clears every tag this kit may own and empties both fated maps, so nothing lingers after
		// the kit is removed.
		State s = (State) rt.st();
		clearPlaceTags(s);
		s.place = null;
		if (s.moment != null && s.moment.about != null) Tags.clear(s.moment.about, "thoth_moment");
		s.moment = null;
		for (Panel f : s.footnotes) if (f.about != null) Tags.clear(f.about, "thoth_foot");
		s.footnotes.clear();
		if (s.writtenOn != null) Tags.clear(s.writtenOn, "thoth_final");
		s.writtenOn = null;
		for (class_1309 e : s.fatedWho.values()) Tags.clear(e, "thoth_fate");
		s.fatedWho.clear();
		s.fatedUntil.clear();
		ActionData d = ActionData.of(rt);
		// During the Final Page windup the target is tagged before writtenOn is set, so that tag
		// is cleared from ActionData here.
		if (rt.action instanceof FinalPage && d.target != null) Tags.clear(d.target, "thoth_final");
	}

	//--------------------------------------------------------------------------------------
	// Heavy: Rolled-Up Comic

	static final class RolledComic extends Move {
		/**
		 * info documents the numbers that tick applies at t == 8.
		 */
		RolledComic() { super("Rolled-Up Comic", 80); stamina = 8f;
			info = "8-tick windup, 3.2 blocks: 3.5 dmg + 12 stun. On a fated target "
				+ "(struck by a page in the last 3 s): 4.5 dmg, 16 stun and a launch"; }

		@Override
		public boolean start(StandRuntime rt) { rt.anim(3); rt.windup(8); return true; }

		@Override
		public boolean tick(StandRuntime rt, int t) {
			// The strike lands at tick 8, right after the 8-tick windup; the move runs until t
			// reaches 16.
			if (t == 8) {
				rt.anim(4);
				boolean any = false;
				for (class_1309 e : Hitbox.capsule(rt.level(), rt.p, rt.origin(), rt.look(), 3.2, 0.7)) {
					// Fated targets take 4.5 damage and 16 stun with a pop-up push of (0.6, 0.6).
					// Others take 3.5 damage, 12 stun and a flat push of 1.2.
					boolean f = fated(rt, e);
					Hit h = Hit.of(rt.p, e, f ? 4.5f : 3.5f).stun(f ? 16 : 12)
						.push(f ? 0.6 : 1.2, f ? 0.6 : 0).flags(1);
					if (Combat.hit(h)) {
						any = true;
						if (f) {
							rt.particles(PAGE, e.method_19538().method_1031(0, 1, 0), 20, 0.3, 0.1);
							Tags.show(e, "thoth_fate", "AS WRITTEN!", 0xFFC79CFF, 15);
						}
					}
					// The loop exits after the first entity whether or not its hit landed.
					break; // only the first one in the capsule is struck
				}
				rt.sound(any ? class_3417.field_17482 : class_3417.field_14706, 1.2f, 0.6f);
				// A whiff costs 12 ticks of recovery.
				if (!any) rt.recover(12);
			}
			return t < 16;
		}
	}

	//--------------------------------------------------------------------------------------
	// Signature: The Place

	static final class ProphecyPlace extends Move {
		ProphecyPlace() { super("Prophecy: The Place", 110); stamina = 6f;
			info = "Write a 2-block panel on the ground (up to 12 blocks). It comes due in "
				+ "2.5 s (inner ring closes): 4 unblockable dmg + 12 stun to anyone inside, "
				+ "fated, +30 Pages. Last 1 s: fate drags enemies within 5.5 blocks toward it. "
				+ "Due on nobody: it rewrites itself once under the nearest enemy within 8 "
				+ "blocks, due in 1 s (3 dmg, 10 stun, +15 Pages)"; }

		@Override
		public boolean start(StandRuntime rt) {
			State s = (State) rt.st();
			// Casts up to 12 blocks from the eyes. When the ray reports a miss, the panel goes 6
			// blocks ahead along the flat look from the feet.
			class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 12.0, rt.p);
			class_243 at = r.method_17783() == class_239.class_240.field_1333
				? rt.p.method_19538().method_1019(rt.flatLook().method_1021(6.0)) : r.method_17784();
			at = floor(rt, at);
			// A new Place replaces any pending one without resolving it, so the old tags are
			// cleared first.
			clearPlaceTags(s);
			s.place = new Panel(at, rt.now(), rt.now() + PLACE_DUE, PLACE_RADIUS, null);
			labelPlace(rt, s, rt.now());
			rt.anim(7);
			rt.sound(class_3417.field_17481, 1.5f, 0.8f);
			rt.soundAt(at, class_3417.field_20671, 1.2f, 0.8f);
			rt.level().method_14199(class_2398.field_11215, at.field_1352, at.field_1351 + 0.5, at.field_1350, 30, 1.0, 0.3, 1.0, 0.6);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			return t < 8;
		}
	}

	//--------------------------------------------------------------------------------------
	// Special 1: The Moment

	static final class ProphecyMoment extends Move {
		ProphecyMoment() { super("Prophecy: The Moment", 140); stamina = 6f;
			info = "Read the enemy you face (20 blocks): a 1.8-block clock mark appears "
				+ "where their momentum puts them in 1.5 s (up to 6 blocks ahead; both see "
				+ "it). Last 0.5 s: fate drags them toward it. On the mark when it rings: "
				+ "tripped (1 dmg, 16 stun + root), fated, +25 Pages"; }

		@Override
		public boolean start(StandRuntime rt) {
			State s = (State) rt.st();
			// The animation and sound play even when no target is found.
			rt.anim(7);
			rt.sound(class_3417.field_17481, 1.5f, 1.0f);
			class_1309 e = Khnum.findTarget(rt, 20.0, 35.0);
			// With no target, the move ends after 8 ticks of recovery and a 20-tick cooldown
			// instead of the full one.
			if (e == null) {
				rt.recover(8);
				rt.setCooldown(Slot.SPECIAL_1, 20);
				rt.deny("No one in front to read (20 blocks)");
				return true;
			}
			// The mark sits where predict puts the target 30 ticks ahead, at most 6 blocks away,
			// dropped to the floor.
			class_243 at = floor(rt, predict(e, MOMENT_DUE, 6.0));
			// Only a different previous subject loses its tag; the same subject is simply
			// relabelled by the new panel.
			if (s.moment != null && s.moment.about != null && s.moment.about != e)
				Tags.clear(s.moment.about, "thoth_moment");
			s.moment = new Panel(at, rt.now(), rt.now() + MOMENT_DUE, MOMENT_RADIUS, e);
			labelMoment(s.moment, rt.now());
			rt.level().method_14199(CLOCK, at.field_1352, at.field_1351 + 0.3, at.field_1350, 20, 0.5, 0.2, 0.5, 0.02);
			announce(rt, e, "Page 2: " + e.method_5477().getString() + " is HERE in 1.5 s",
				"Thoth wrote where you'll be in 1.5 s - change course!");
			return true;
		}

		@Override public boolean tick(StandRuntime rt, int t) { return t < 6; }
	}

	//--------------------------------------------------------------------------------------
	// Special 2: Turn the Page

	static final class TurnThePage extends Move {
		static final int COOLDOWN = 150;
		TurnThePage() { super("Turn the Page", COOLDOWN); stamina = 6f;
			info = "Snap your pending pages shut: every Place and Moment you have written "
				+ "comes due this instant (full hit, stun, fated and Pages). Press it the "
				+ "moment they stand on one. Nothing written: no page to turn (1 s cooldown)"; }

		@Override
		public boolean canStart(StandRuntime rt) {
			State s = (State) rt.st();
			// With nothing written, the move is refused and gets a short 20-tick cooldown.
			if (s.place == null && s.moment == null) {
				rt.deny("No page to turn");
				rt.setCooldown(Slot.SPECIAL_2, 20);
				return false;
			}
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			State s = (State) rt.st();
			int now = rt.now();
			// Records the tick this slot's effect fired.
			rt.slotEffectAt[Slot.SPECIAL_2.ordinal()] = now;
			Thoth kit = (Thoth) rt.kit;
			rt.anim(7);
			rt.sound(class_3417.field_17481, 1.5f, 1.5f);
			if (s.place != null) {
				Panel pl = s.place;
				rt.soundAt(pl.pos, class_3417.field_17481, 2.0f, 0.5f);
				// Resolving early can still rewrite a missed Place, so a new 20-tick Place may
				// exist after the turn.
				kit.placeDue(rt, s, pl, now);
			}
			if (s.moment != null) {
				Panel m = s.moment;
				class_1309 e = m.about;
				// Same liveness and world check as tick. A stale Moment is discarded rather than
				// resolved.
				if (e != null && e.method_5805() && e.method_37908() == rt.p.method_37908()) kit.momentNow(rt, s, m);
				else { s.moment = null; if (e != null) Tags.clear(e, "thoth_moment"); }
			}
			return true;
		}

		@Override public boolean tick(StandRuntime rt, int t) { return t < 6; }
	}

	//--------------------------------------------------------------------------------------
	// Defensive: Footnote

	static final class Footnote extends Move {
		Footnote() { super("Footnote", 120);
			info = "10-tick window: a hit (not binds or ultimates) is halved, +10 Pages, and "
				+ "a 1.5-block footnote is written under the attacker: it comes due in 1.2 s "
				+ "for 2 unblockable dmg + 8 stun (fated). Whiff = 14 ticks recovery"; }

		@Override
		public boolean start(StandRuntime rt) {
			// Resets ActionData so the success flag starts false.
			ActionData.reset(rt);
			((State) rt.st()).footnoteUntil = rt.now() + 10;
			rt.anim(6);
			rt.sound(class_3417.field_17481, 1.2f, 1.0f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			// At tick 11 the window has passed unused, so 14 ticks of recovery are applied.
			if (t == 11 && !d.flag) rt.recover(14);
			// Ends as soon as onIncoming sets the flag, or after tick 10.
			return t <= 10 && !d.flag;
		}
	}

	//--------------------------------------------------------------------------------------
	// Mobility: Run Away!  (hop away from the nearest enemy)

	static final class Scamper extends Move {
		Scamper() { super("Run Away!", 60); stamina = 8f;
			info = "Hop 5 blocks directly away from the nearest enemy (backward if none)"; }

		@Override
		public boolean start(StandRuntime rt) {
			class_1309 near = null;
			// 256 is 16 squared, matching the 16-block search, so any sphere hit qualifies.
			double best = 256;
			for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 16.0)) {
				if (e instanceof SandFigureEntity) continue;
				double d = e.method_5858(rt.p);
				if (d < best) { best = d; near = e; }
			}
			class_243 away = near != null ? rt.p.method_19538().method_1020(near.method_19538())
				: rt.flatLook().method_1021(-1.0);
			away = new class_243(away.field_1352, 0, away.field_1350);
			// A near-zero flat offset, such as an enemy directly above, falls back to moving
			// backward along the look.
			away = away.method_1027() < 1e-4 ? rt.flatLook().method_1021(-1.0) : away.method_1029();
			// 1.05 horizontal and 0.42 upward gives the hop.
			rt.velocity(new class_243(away.field_1352 * 1.05, 0.42, away.field_1350 * 1.05));
			rt.particles(PAGE, rt.p.method_19538().method_1031(0, 0.1, 0), 8, 0.3, 0.02);
			rt.sound(class_3417.field_17481, 1.0f, 1.8f);
			return true;
		}

		@Override public boolean tick(StandRuntime rt, int t) { return t < 6; }
	}

	//--------------------------------------------------------------------------------------
	// Ultimate: THE FINAL PAGE

	static final class FinalPage extends Move {
		FinalPage() { super("The Final Page", 700); resourceCost = 60f;
			info = "60 Pages, 12-tick write on the enemy you face (20 blocks): for 4 s their "
				+ "hits on you are negated and turned back on them (up to 4 per hit, 10 "
				+ "total, unblockable). Everyone sees the pages swirl"; }

		@Override
		public boolean canStart(StandRuntime rt) {
			// Only checks the balance here. The 60 Pages are spent at tick 12, and only if the
			// target is still valid.
			if (rt.resource < 60f) { rt.deny("The Final Page needs 60 Pages"); return false; }
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			ActionData d = ActionData.reset(rt);
			d.target = Khnum.findTarget(rt, 20.0, 30.0);
			if (d.target != null) Tags.show(d.target, "thoth_final", "WRITING: THE FINAL PAGE", 0xFFFFC94A, 16);
			rt.anim(7);
			rt.windup(12);
			rt.sound(class_3417.field_17481, 2f, 0.4f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			// Pages swirl around them while the page is written
			if (t < 12 && d.target != null && t % 2 == 0) {
				class_1309 e = d.target;
				rt.level().method_14199(class_2398.field_11215, e.method_23317(), e.method_23318() + 1.2, e.method_23321(),
					8, 0.5, 0.6, 0.5, 0.8);
			}
			if (t == 12) {
				class_1309 e = d.target;
				// A missing, dead or over-22-block target cancels the move with 20 ticks of
				// recovery and a 200-tick cooldown. No Pages are spent.
				if (e == null || !e.method_5805() || e.method_5739(rt.p) > 22) {
					if (e != null) Tags.clear(e, "thoth_final");
					rt.recover(20);
					rt.setCooldown(Slot.ULTIMATE, 200);
					return false;
				}
				rt.spendResource(60f);
				State s = (State) rt.st();
				s.writtenOn = e;
				// 80 ticks is 4 seconds. The reflection budget resets for the new subject.
				s.writtenUntil = rt.now() + 80;
				s.reflected = 0;
				labelFinal(e, 80);
				Status.of(e).stun(rt.now(), 4); // the page snapping shut stings
				rt.soundAt(e.method_19538(), class_3417.field_15119, 1.5f, 0.6f);
				announce(rt, e, "The Final Page is written: " + e.method_5477().getString(),
					"The Final Page: your blows will fall on you (4 s)");
				return false;
			}
			return true;
		}

		@Override
		public void end(StandRuntime rt, boolean interrupted) {
			class_1309 e = ActionData.of(rt).target;
			// Clears the windup tag when the page was never written on this target, for example
			// after an interruption.
			if (e != null && ((State) rt.st()).writtenOn != e) Tags.clear(e, "thoth_final");
		}
	}

	//--------------------------------------------------------------------------------------
	// AI

	/** Is the target standing inside a panel (with a step to spare)? */
	static boolean onPanel(Panel p, class_1309 e, double slack) {
		// Example: with slack 0.3, a 2-block Place counts only within 1.7 blocks horizontally.
		if (p == null || e == null) return false;
		return new class_243(e.method_23317() - p.pos.field_1352, 0, e.method_23321() - p.pos.field_1350).method_1033()
			<= p.radius - slack && Math.abs(e.method_23318() - p.pos.field_1351) < 2.5;
	}

	static boolean fatedTarget(Ctx c) {
		return c.target != null && fated(c.rt, c.target);
	}

	@Override
	public Playbook playbook() {
		return new Playbook("Stay at 7 and write pages: The Place under where they're headed, "
				+ "The Moment on their momentum, and Turn the Page the instant they stand on a "
				+ "panel so it comes due at once; walk in to Rolled-Up Comic anyone fated or "
				+ "rooted, Footnote real hits, Run Away from rushdown, and write the Final Page "
				+ "on an attacker who's in our face")
			.range(7).keepAway(4.5).mobility(0.7f)
			.opt(Opt.tap(Slot.JAB).range(0, 2.8).weight(2))
			.opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(8).when(c -> fatedTarget(c) || c.targetLockedFor(8)))
			.opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(3).when(c -> c.targetStunned() || c.targetBusy()))
			// Place under where they are headed
			.opt(Opt.tap(Slot.SIGNATURE).range(2, 12).feet().lead(0.4).weight(5)
				.when(c -> { State s = (State) c.st(); return s.place == null; }))
			// read a standing, fast-running, locked or busy target
			.opt(Opt.tap(Slot.SPECIAL_1).range(2, 19).weight(4)
				.when(c -> { State s = (State) c.st(); double v = c.targetVel().method_37267();
					// && binds tighter than ||, so the speed test reads: standing (below 0.03), or
					// fast (above 0.12) and on the ground, or locked, or busy.
					return s.moment == null && (v < 0.03 || v > 0.12 && !c.targetAirborne()
						|| c.targetLocked() || c.targetBusy()); }))
			.opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee()))
			.opt(Opt.tap(Slot.MOBILITY).escape())
			.opt(Opt.tap(Slot.MOBILITY).range(0, 2.6).weight(2)
				.when(c -> !c.targetStunned() && !c.targetLocked() && !fatedTarget(c)))
			.opt(Opt.tap(Slot.ULTIMATE).range(0, 7).weight(10)
				.when(c -> !c.targetStunned() && !c.targetLocked()
					&& (c.sinceWeWereHit() < 40 || c.targetActing() != null || c.dist < 3.5)))
			.custom(c -> {
				State s = (State) c.st();
				// The whole point: turn the page the moment they stand on it
				if (c.ready(Slot.SPECIAL_2)) {
					// Fires only when more than 3 ticks remain. Closer to due, the panel resolves
					// on its own anyway.
					boolean place = s.place != null && s.place.due - c.now > 3 && onPanel(s.place, c.target, 0.3);
					boolean moment = s.moment != null && s.moment.about == c.target
						&& s.moment.due - c.now > 3 && onPanel(s.moment, c.target, 0.2);
					if (place || moment) { c.tap(Slot.SPECIAL_2); return true; }
				}
				// Close for the comic when they're fated or locked
				if ((fatedTarget(c) || c.targetLocked()) && c.ready(Slot.HEAVY)) c.wantRange(0, 2.8, 12);
				// Returning false lets the normal option weighting choose the move.
				return false;
			});
	}
}
