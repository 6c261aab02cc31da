/*
 * A fighter kit that frightens nearby entities, reads the next thing each one does, and records
 * that reaction as their "sign" once it repeats twice in a row. One State object per runtime,
 * reached through rt.st(), holds pending frights, learned signs, the current watch, the current
 * fold, placed sheets and pending sting and acid effects. Moves add entries to that state. Each
 * call to tick then resolves them in a fixed order: reactions, sign expiry, watch, fold upkeep,
 * sheets, stings, acid. Folding seals the target's stand cooldowns and roots it; unfold and
 * onRemove undo those changes. The playbook steers an AI controller through the same frighten,
 * watch and fold steps.
 */
package com.beltania.kits.part4;

import com.beltania.BeltaNia;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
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
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3417;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * Enigma: startles people, learns the reaction they repeat when frightened (their FEAR SIGN),
 * then watches them openly and folds them into paper the moment they show it.
 *
 * <p>A reaction is read after a BOO! or a sprung paper surprise: GUARD, ATTACK, BACK OFF, JUMP,
 * DODGE, or FREEZE when nothing else shows within a second. The same reaction twice in a row makes
 * the sign known for 30 s.
 */
public class Enigma extends StandKit {

	/**
	 * Colour and size of the paper particle effect used in most bursts in this kit; INK and SEAL
	 * below are the same kind of effect in other colours.
	 */
	static final class_2390 PAPER = new class_2390(new Vector3f(0.97f, 0.96f, 0.90f), 0.9f);
	static final class_2390 INK = new class_2390(new Vector3f(0.12f, 0.10f, 0.14f), 0.8f);
	static final class_2390 SEAL = new class_2390(new Vector3f(0.82f, 0.12f, 0.16f), 0.9f);
	/**
	 * Key for the acid slow: spring applies the slow under this id, and both the acid-expiry loop
	 * and onRemove remove it by the same id.
	 */
	static final class_2960 ACID_SLOW = BeltaNia.id("enigma_acid");

	/**
	 * Reaction codes as observe and watchTick use them; reaction returns 0 for "nothing shown
	 * yet", and verb and noun map 0 or any unlisted code to the FREEZE wording.
	 */
	static final int GUARD = 1, ATTACK = 2, BACK = 3, JUMP = 4, DODGE = 5, FREEZE = 6;
	static final float BOO_DMG = 1f, CRUMPLE = 4f;
	static final int BOO_STUN = 6;
	/**
	 * Radius in blocks, measured from half a block above the sheet, within which any entity
	 * springs an armed sheet.
	 */
	static final double SHEET_TRIGGER = 2.2;
	/**
	 * Sheet kinds; nextSheet is masked with 0b11, so placements cycle FIRE, SCORPIONS, ACID, SHOCK
	 * and then start again.
	 */
	static final int FIRE = 0, SCORPIONS = 1, ACID = 2, SHOCK = 3;

	/**
	 * Label keys; a show with the same key replaces that label on the entity, and a clear with the
	 * key removes it.
	 */
	static final String K_SIGN = "enig_sign", K_SEEN = "enig_seen", K_WATCH = "enig_watch",
			K_PAPER = "enig_paper", K_POP = "enig_pop", K_SHRED = "enig_shred";

	public Enigma() {
		super("enigma", "Enigma");
		rig = RigFamily.HUMANOID;
		palette = new int[]{0x2C2552, 0xC8CCD8, 0xD8389A, 0x8FD8FF};
		resourceName = "Fear";
		resourceColor = 0xFFE6D9A8;
		// Fear amounts in this text match the addResource calls in frighten-driven moves, observe,
		// spring, fold and onDealtHit, so change them together.
		resourceHow = "Fear comes from frightening people: +15 per person a BOO! startles (2 at most), +10 when you read a reaction, +10 when a paper surprise springs, +25 when someone is folded, +3 per hit you land. Spend 15 on a Paper Surprise, 20 to Watch a known sign, 60 on the Paper Shredder.";
		role = "Fear reader / paper trapper";
		canonStats = "EECACC";
		user = "Terunosuke Miyamoto";
		part = 4;
		plan = "Frighten them, learn the one thing they always do when scared, then watch them openly - the moment they do it, they're folded into paper.";

		set(Slot.JAB, new ChainJab("Paper Cuts", 3, 4,
				Strike.of(1.2f).reach(3.0).stun(5).push(0.30).sound(class_3417.field_17481, 1.8f),
				Strike.of(1.2f).reach(3.0).stun(5).push(0.30).sound(class_3417.field_17481, 1.6f),
				Strike.of(1.6f).reach(3.0).stun(9).push(0.90).sound(class_3417.field_17481, 1.2f))
				.info("3 paper-edge cuts (1.2, 1.2, 1.6)"));
		set(Slot.HEAVY, new UnfoldFire());
		set(Slot.SIGNATURE, new Boo());
		set(Slot.SPECIAL_1, new WatchSign());
		set(Slot.SPECIAL_2, new PaperSurprise());
		set(Slot.DEFENSIVE, new PaperBody());
		set(Slot.MOBILITY, new PaperFlutter());
		set(Slot.ULTIMATE, new PaperShredder());
	}

	/** Landed hits feed Fear. */
	@Override
	public void onDealtHit(StandRuntime rt, Hit hit) {
		// hits flagged 4096 (the scorpion stings) don't count
		if (!hit.has(4096) && hit.dealt > 0) rt.addResource(3f);
	}

	// ---- state ----

	static final class Fright {
		/**
		 * Pending scare on one entity; its reaction window starts at from and is read by the tick
		 * loop.
		 */
		final class_1309 target;
		int from;                 // reaction window start (BOO tick, pushed by stuns)
		/**
		 * Distance to the user and height at the moment of the scare; reaction reports BACK if
		 * distance later exceeds this by 1.5, and JUMP if height rises by more than 0.6.
		 */
		final double dist; final double y;
		Fright(class_1309 target, int from, double dist, double y) { this.target = target; this.from = from; this.dist = dist; this.y = y; }
	}

	/**
	 * What has been seen of one entity's reaction: the last reaction code and how many times in a
	 * row it showed.
	 */
	static final class Sign {
		int kind;
		int count;                // matching consecutive reactions; >=2 = known
		/**
		 * Tick at which a known sign lapses; observe sets it to now + 600 when count reaches 2.
		 */
		int knownUntil;
	}

	/**
	 * One placed paper surprise: it arms 12 ticks after placement, disappears 400 ticks after
	 * placement, and rustleAt limits its rustle sound to once every 20 ticks.
	 */
	static final class Sheet {
		final class_243 pos; final int kind; final int armedAt, until;
		final List<class_8113> look = new ArrayList<>();
		int rustleAt;
		Sheet(class_243 pos, int kind, int armedAt, int until) { this.pos = pos; this.kind = kind; this.armedAt = armedAt; this.until = until; }
	}

	/**
	 * Per-runtime state shared by every move and hook in this kit; the maps are identity maps
	 * keyed by the entity object itself.
	 */
	static final class State {
		final List<Fright> frights = new ArrayList<>();
		final Map<class_1309, Sign> signs = new IdentityHashMap<>();
		// watch
		class_1309 watched; int watchUntil; int watchStill, watchAway, watchLos;
		// folding
		class_1309 papered; int paperUntil; boolean paperInvis; boolean crumpled;
		/**
		 * sealedFrom holds, per slot index, the target stand's cooldownUntil from before fold
		 * raised it, so unfold can put back the earlier values.
		 */
		StandRuntime sealedRt; int sealedTo; final int[] sealedFrom = new int[Slot.VALUES.length];
		/**
		 * Display props laid over the folded entity; unfold removes them all.
		 */
		final List<class_8113> paperLook = new ArrayList<>();
		// surprises
		final List<Sheet> sheets = new ArrayList<>(); int nextSheet;
		// scheduled effects on targets
		final Map<class_1309, int[]> stings = new IdentityHashMap<>();   // [stings left, next sting tick]
		/**
		 * Maps a slowed entity to the tick its acid slow ends; the tick loop removes the slow and
		 * the entry once that tick is reached.
		 */
		final Map<class_1309, Integer> acid = new IdentityHashMap<>();   // -> until
		// body substitute
		int bodyUntil; boolean bodyHit;
		// shredder telegraph prop
		final List<class_8113> shredLook = new ArrayList<>();
	}

	@Override public Object newState() { return new State(); }
	/**
	 * Fear starts at 30, enough for one Watch or Paper Surprise before any scare has landed.
	 */
	@Override public float startResource() { return 30f; }
	/**
	 * Bit 0 is set while a fold is active; bits 1-2 hold the next sheet kind. Example: no fold and
	 * nextSheet 2 gives 0b100 = 4. PaperSurprise.label reads (4 >> 1) & 3 = 2 and shows Acid;
	 * UnfoldFire.label sees bit 0 clear and keeps its own name.
	 */
	@Override public int hudFlags(StandRuntime rt) {
		State s = rt.st();
		int f = paperedNow(rt) ? 1 : 0;                                 // for Crumple label
		f |= (s.nextSheet & 0b11) << 1;                                 // for surprise type label
		return f;
	}

	/**
	 * A fold counts only while the entity is set, still alive and before paperUntil; the tick loop
	 * may not have cleared papered yet.
	 */
	static boolean paperedNow(StandRuntime rt) {
		State s = rt.st();
		return s.papered != null && s.papered.method_5805() && rt.now() < s.paperUntil;
	}

	/**
	 * An entry with count 1, or an expired one, yields null, so callers treat it as unknown.
	 */
	static Sign known(StandRuntime rt, class_1309 e) {
		State s = rt.st();
		Sign g = s.signs.get(e);
		return g != null && g.count >= 2 && rt.now() < g.knownUntil ? g : null;
	}

	// ---- fright + reaction reading ----

	static void frighten(StandRuntime rt, class_1309 e) {
		// Only one pending fright per entity; a second scare during a window is ignored. The
		// window opens at the later of now and the entity's stun end, so time spent flinching is
		// not read as freezing.
		State s = rt.st();
		int now = rt.now();
		for (Fright f : s.frights) if (f.target == e) return;
		Status st = Status.of(e);
		int from = Math.max(now, st.stunUntil);
		s.frights.add(new Fright(e, from, e.method_5739(rt.p), e.method_23318()));
		Tags.show(e, K_POP, "STARTLED!", 0xFFF0F0F0, 20);
	}

	/** What a player just did after a scare, or 0 if nothing has shown yet. */
	static int reaction(StandRuntime rt, Fright f, boolean last) {
		// The checks run in priority order, and the first match wins. Guarding beats everything.
		// Next comes a stand action begun inside the window: a MOBILITY action gives DODGE,
		// DEFENSIVE gives GUARD, and any other slot gives ATTACK. Then a bare swing, then vertical
		// motion, then distance. Example: an entity that starts a MOBILITY move 3 ticks after from
		// returns DODGE even if it also jumps.
		class_1309 e = f.target;
		StandRuntime ort = BatchFTools.runtime(e);
		if (BatchFTools.guarding(e)) return GUARD;
		// actionStart >= f.from keeps an action that was already running before the scare from
		// counting as a reaction.
		if (ort != null && ort.action != null && ort.actionStart >= f.from && ort.actionSlot != null) {
			if (ort.actionSlot == Slot.MOBILITY) return DODGE;
			if (ort.actionSlot == Slot.DEFENSIVE) return GUARD;
			return ATTACK;
		}
		if (ort == null && e.field_6279 > 0) return ATTACK;          // no stand: a plain swing counts as attacking
		class_243 mv = BatchFTools.motion(e);
		// field_1351 is vertical velocity; rising faster than 0.15 per tick, or standing 0.6 above
		// the height at scare time, counts as a jump.
		if (mv.field_1351 > 0.15 || e.method_23318() > f.y + 0.6) return JUMP;
		if (e.method_5739(rt.p) > f.dist + 1.5) return BACK;
		// FREEZE is only returned on the final read, so an idle entity keeps returning 0 until the
		// window's 20th tick.
		return last ? FREEZE : 0;
	}

	/** A reaction was read: two in a row teach the sign, one just shows "SIGN? 1/2". */
	static void observe(StandRuntime rt, class_1309 e, int kind) {
		// A reaction matching a single earlier sighting jumps count straight to 2 and makes the
		// sign known. A different reaction restarts at count 1 with the new kind. Example: JUMP,
		// then GUARD leaves GUARD at 1; GUARD again makes GUARD known for 600 ticks.
		State s = rt.st();
		Sign g = s.signs.computeIfAbsent(e, x -> new Sign());
		int now = rt.now();
		// Once a sign is known, further readings change nothing and give no Fear until it lapses.
		// An expired entry falls through to the else branch and starts again at 1.
		if (g.count >= 2 && now < g.knownUntil) return;              // sign stands; ignore further sightings
		if (g.kind == kind && g.count < 2) g.count = 2;
		else { g.kind = kind; g.count = 1; }
		// Fear is granted for every reading that gets past the known-sign check, including the
		// first sighting.
		rt.addResource(10f);                                         // Fear for reading a reaction
		if (g.count >= 2) {
			g.knownUntil = now + 600;
			Tags.show(e, K_SIGN, "FEAR SIGN: " + noun(kind), 0xFFC79CFF, 40);
			BatchFTools.tell(e, "Enigma knows your fear sign: you " + noun(kind).toLowerCase() + " when frightened");
			rt.deny("Their sign: " + noun(kind).toLowerCase() + ". Watch them (R)");
			rt.soundAt(e.method_19538(), class_3417.field_17482, 1.2f, 0.6f);
		} else {
			Tags.showTo(rt.p, e, K_SEEN, "SIGN? " + noun(kind) + " 1/2", 0xFFC79CFF, 40);
			BatchFTools.tell(e, "Enigma saw you " + verb(kind).toLowerCase() + " when frightened (1/2) - react differently next time!");
		}
	}

	static String verb(int sign) {
		return switch (sign) {
			case GUARD -> "GUARD"; case ATTACK -> "ATTACK"; case BACK -> "BACK OFF";
			case JUMP -> "JUMP"; case DODGE -> "DODGE"; default -> "FREEZE";
		};
	}

	static String noun(int sign) {
		return switch (sign) {
			case GUARD -> "GUARDS"; case ATTACK -> "LASHES OUT"; case BACK -> "BACKS OFF";
			case JUMP -> "JUMPS"; case DODGE -> "DODGES"; default -> "FREEZES";
		};
	}

	// ---- folding ----

	/** They showed their fear sign: fold them into paper. */
	static void fold(StandRuntime rt, class_1309 e) {
		State s = rt.st();
		int now = rt.now();
		// Fold length comes from the entity's status, using 50 as the requested seal; lengths
		// under 6 ticks refuse the fold below.
		int ticks = Status.of(e).sealTicks(now, 50);
		// The watch is cleared before anything else, so watchTick cannot fold the same entity
		// again, whether this fold succeeds or not.
		clearWatch(rt);
		if (ticks < 6) {
			Tags.show(e, K_POP, "TOO NUMB TO FOLD", 0xFFF0F0F0, 30);
			return;
		}
		// Any earlier fold is undone first, giving its target back the cooldowns it lost before
		// sealedRt and sealedFrom are overwritten.
		unfold(rt, false);
		// a zero-damage hit; if it doesn't land, the fold fails
		Hit h = Hit.of(rt.p, e, 0f).flags(176);
		h.origin = e.method_19538();
		if (!Combat.hit(h)) { Tags.show(e, K_POP, "SLIPPED THE FOLD", 0xFF7CFF7C, 25); return; }
		Status.of(e).root(now, ticks);
		// seal every move but guard on their stand for the fold's length
		StandRuntime ort = BatchFTools.runtime(e);
		s.sealedRt = ort; s.sealedTo = now + ticks;
		if (ort != null) {
			// Every slot's current cooldownUntil is saved, including GUARD. Only slots with a move
			// other than GUARD are raised, and only when less than the fold length remains.
			// Example: with ticks 40, a slot with 10 ticks left is set to 40, while one with 60
			// left is untouched.
			for (int i = 0; i < Slot.VALUES.length; i++) {
				s.sealedFrom[i] = ort.cooldownUntil[i];
				Slot sl = Slot.VALUES[i];
				if (sl != Slot.GUARD && ort.kit.move(sl) != null && ort.cooldownLeft(sl) < ticks)
					ort.setCooldown(sl, ticks);
			}
			// A move the target is performing is ended as interrupted, so it cannot finish while
			// folded.
			if (ort.action != null) StandManager.endAction(ort, true);
		}
		s.papered = e; s.paperUntil = now + ticks; s.crumpled = false;
		// hide the body and lay a sheet of paper in its place
		s.paperInvis = !e.method_6059(class_1294.field_5905);
		if (s.paperInvis) e.method_6092(new class_1293(class_1294.field_5905, ticks + 4, 0, false, false, false));
		class_243 at = e.method_19538();
		// prop may return null; the loop below only stores props that were created.
		class_8113 sheet = BatchFTools.prop(rt.level(), class_2246.field_10466.method_9564(),
				at, 0.9f, 1.0f, 1.2f, e.method_36454());
		class_8113 fold = BatchFTools.prop(rt.level(), class_2246.field_10107.method_9564(),
				at.method_1031(0, 0.06, 0), 0.5f, 0.08f, 0.7f, e.method_36454() + 15f);
		class_8113 seal = BatchFTools.prop(rt.level(), class_2246.field_10058.method_9564(),
				at.method_1031(0, 0.14, 0), 0.14f, 0.03f, 0.14f, e.method_36454());
		for (class_8113 x : new class_8113[]{sheet, fold, seal}) if (x != null) s.paperLook.add(x);
		rt.addResource(25f);
		rt.level().method_14199(PAPER, at.field_1352, at.field_1351 + 1, at.field_1350, 40, 0.4, 0.6, 0.4, 0.05);
		rt.soundAt(at, class_3417.field_17481, 2f, 0.5f);
		rt.soundAt(at, class_3417.field_14667, 1.2f, 0.7f);
		BatchFTools.tell(e, "You showed your fear sign - folded into paper! Guard to brace, or Alt: Resolve Burst");
		showPaper(rt);
	}

	static void showPaper(StandRuntime rt) {
		State s = rt.st();
		if (s.papered == null) return;
		int left = Math.max(0, s.paperUntil - rt.now());
		// Converts remaining ticks to seconds and tenths at 20 ticks per second. Example: left 37
		// shows 37 / 20 = 1 and 37 % 20 / 2 = 8, so "1.8s".
		Tags.show(s.papered, K_PAPER, "FOLDED IN PAPER " + (left / 20) + "." + (left % 20 / 2) + "s", 0xFFF0F0F0, 12);
	}

	/**
	 * The props are removed even when nobody is folded, so a stale sheet cannot linger. fx only
	 * controls the "UNFOLDED" label, particles and sound.
	 */
	static void unfold(StandRuntime rt, boolean fx) {
		State s = rt.st();
		class_1309 e = s.papered;
		BatchFTools.removeAll(s.paperLook);
		if (e == null) return;
		if (s.paperInvis) e.method_6016(class_1294.field_5905);
		Tags.clear(e, K_PAPER);
		// give back the cooldowns the seal overwrote
		StandRuntime ort = s.sealedRt;
		int now = rt.now();
		// Only slots whose cooldown still ends exactly at sealedTo are restored; a slot changed by
		// anything else since the fold keeps its new value. Example: sealedTo 1040, now 1010,
		// saved 1000 gives cooldownUntil 1010 and cooldownTotal 1.
		if (ort != null && now < s.sealedTo) {
			for (int i = 0; i < Slot.VALUES.length; i++)
				if (ort.cooldownUntil[i] == s.sealedTo) {
					ort.cooldownUntil[i] = Math.max(s.sealedFrom[i], now);
					ort.cooldownTotal[i] = Math.max(1, ort.cooldownUntil[i] - now);
				}
		}
		s.sealedRt = null;
		// unfolding early also ends the fold's root
		if (now < s.paperUntil) {
			Status st = Status.of(e);
			// The root is only cut short if it ends no later than the fold, so a longer root from
			// another source survives.
			if (st.rootUntil <= s.paperUntil) st.rootUntil = Math.min(st.rootUntil, now);
		}
		s.paperUntil = 0;
		if (fx && e.method_5805()) {
			Tags.show(e, K_POP, "UNFOLDED", 0xFFF0F0F0, 20);
			rt.level().method_14199(PAPER, e.method_23317(), e.method_23318() + 0.5, e.method_23321(), 25, 0.4, 0.4, 0.4, 0.05);
			rt.soundAt(e.method_19538(), class_3417.field_17481, 1.2f, 1.4f);
		}
		s.papered = null; s.paperInvis = false;
	}

	static void clearWatch(StandRuntime rt) {
		State s = rt.st();
		if (s.watched != null) Tags.clear(s.watched, K_WATCH);
		s.watched = null; s.watchUntil = 0;
	}

	/**
	 * Desummoning ends a watch but leaves an active fold running until its own upkeep ends it.
	 */
	@Override public void onDesummon(StandRuntime rt) { clearWatch(rt); }

	/**
	 * State can be null here, so the method returns before touching anything. Otherwise every
	 * prop, slow, label and map this kit created is cleared.
	 */
	@Override public void onRemove(StandRuntime rt) {
		State s = rt.st();
		if (s == null) return;
		unfold(rt, false);
		clearWatch(rt);
		for (Sheet sh : s.sheets) BatchFTools.removeAll(sh.look);
		s.sheets.clear();
		BatchFTools.removeAll(s.shredLook);
		for (class_1309 e : s.acid.keySet()) BatchFTools.unslow(e, ACID_SLOW);
		s.acid.clear(); s.stings.clear();
		for (class_1309 e : s.signs.keySet()) { Tags.clear(e, K_SIGN); Tags.clear(e, K_SEEN); }
		s.signs.clear(); s.frights.clear();
	}

	@Override
	public boolean onIncoming(StandRuntime rt, Hit hit) {
		State s = rt.st();
		int now = rt.now();
		// striking the watcher breaks the watch, unless their fear sign is attacking:
		// then the blow folds them instead
		if (s.watched != null && hit.attacker == s.watched && !hit.has(4096)) {
			Sign g = known(rt, s.watched);
			if (g != null && g.kind == ATTACK) {
				// during the grace period the blow neither folds nor breaks the watch
				if (now >= s.watchUntil - 56) {
					var w = s.watched;
					rt.schedule(1, () -> { if (((State) rt.st()).watched == w && w.method_5805()) fold(rt, w); });
				}
			}
			else { Tags.show(s.watched, K_POP, "BROKE HIS FOCUS", 0xFF7CFF7C, 25); clearWatch(rt); }
		}
		// Paper Body substitute: half damage, no stun/knockback; Enigma flutters free + frightens
		if (rt.action instanceof PaperBody && now < s.bodyUntil && !s.bodyHit && !hit.has(64)) {
			s.bodyHit = true;
			hit.damage *= 0.5f; hit.stun = 0; hit.push = 0; hit.lift = 0;
			var a = hit.attacker;
			// Deferred one tick, so the flutter and fright happen after the incoming hit has been
			// applied.
			rt.schedule(1, () -> paperBody(rt, a));   // paperBody frightens the attacker
		}
		return false;
	}

	/**
	 * Pushes the user horizontally away from the attacker. If there is no attacker, or the two
	 * positions overlap, it pushes opposite the user's flat look instead. The direction is
	 * normalised, then scaled to 0.8 sideways and 0.35 up.
	 */
	static void paperBody(StandRuntime rt, class_1309 a) {
		// flutter back away from the attacker, then frighten them if they're still alive
		class_243 c = rt.p.method_19538();
		class_243 away = a != null ? c.method_1020(a.method_19538()) : rt.flatLook().method_1021(-1);
		away = new class_243(away.field_1352, 0, away.field_1350);
		if (away.method_1027() < 1e-4) away = rt.flatLook().method_1021(-1);
		away = away.method_1029();
		rt.velocity(new class_243(away.field_1352 * 0.8, 0.35, away.field_1350 * 0.8));
		// A 20-tick status effect on the user, applied with its particles hidden and its icon
		// shown.
		rt.p.method_6092(new class_1293(class_1294.field_5906, 20, 0, false, false, true));
		class_243 burst = c.method_1031(0, 1, 0).method_1020(away.method_1021(0.6));
		rt.level().method_14199(PAPER, burst.field_1352, burst.field_1351, burst.field_1350, 30, 0.3, 0.5, 0.3, 0.08);
		rt.sound(class_3417.field_17481, 1.5f, 0.7f);
		if (a != null && a.method_5805()) frighten(rt, a);
	}

	// ---- tick: reactions, watch, sheets, pending effects ----

	@Override public void tick(StandRuntime rt) {
		State s = rt.st();
		int now = rt.now();
		// Passive Fear: 0.025 per tick while summoned and 0.0375 while not, which is 0.5 or 0.75
		// per second at 20 ticks.
		rt.addResource(0.025f * (rt.summoned ? 1f : 1.5f));

		// reactions (read after a beat; caught out to ~2s)
		for (Iterator<Fright> it = s.frights.iterator(); it.hasNext(); ) {
			Fright f = it.next();
			// A fright is dropped if its target died, changed level, or is more than 40 ticks past
			// its window start.
			if (!f.target.method_5805() || f.target.method_37908() != rt.level() || now > f.from + 40) { it.remove(); continue; }
			if (now < f.from + 2) continue;                          // give the scare a moment to register
			// A stunned target gets no verdict, and its window start moves to now, so the 2-tick
			// delay and 20-tick FREEZE read start again after the stun.
			if (Status.of(f.target).stunned(now)) { f.from = now; continue; }   // no verdict while stunned
			// Example: window from tick 100; no read before 102; a jump at 110 gives JUMP; with no
			// reaction at all, tick 120 reads FREEZE.
			int r = reaction(rt, f, now >= f.from + 20);
			if (r != 0) { observe(rt, f.target, r); it.remove(); }
		}

		// fear-sign upkeep (timeouts) + HUD
		for (Iterator<Map.Entry<class_1309, Sign>> it = s.signs.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<class_1309, Sign> en = it.next();
			class_1309 e = en.getKey(); Sign g = en.getValue();
			// Entries for dead or removed entities are dropped. Single sightings (count 1) stay as
			// long as the entity lives.
			if (!e.method_5805() || e.method_31481()) { it.remove(); continue; }
			if (g.count >= 2) {
				// An expired sign is deleted outright, so the next reading starts from a fresh
				// entry. Each live known sign re-shows its label every 20 ticks, except on the
				// watched entity, which carries the watch label instead.
				if (now >= g.knownUntil) { Tags.clear(e, K_SIGN); it.remove(); }
				else if (now % 20 == 0 && e != s.watched)
					Tags.show(e, K_SIGN, "FEAR SIGN: " + noun(g.kind), 0xFFC79CFF, 25);
			}
		}

		// I Know Your Sign — the watch
		watchTick(rt, s);

		// paper-fold upkeep
		if (s.papered != null) {
			class_1309 e = s.papered;
			// The fold also ends if the entity is no longer rooted, for example when something
			// else cleared the root.
			if (!e.method_5805() || e.method_37908() != rt.level() || now >= s.paperUntil || !Status.of(e).rooted(now)) {
				unfold(rt, true);
			} else {
				// Every 10 ticks the hiding effect is renewed, to last until 4 ticks past the
				// fold's end and never less than 2 ticks.
				if (s.paperInvis && now % 10 == 0) e.method_6092(new class_1293(class_1294.field_5905,
						Math.max(2, s.paperUntil - now + 4), 0, false, false, false));
				if (now % 10 == 0) showPaper(rt);
				if (now % 4 == 0) rt.level().method_14199(PAPER, e.method_23317(), e.method_23318() + 0.15, e.method_23321(), 1, 0.2, 0.02, 0.2, 0);
			}
		}

		// paper surprises
		sheetsTick(rt, s);

		// scorpions — delayed stings
		for (Map.Entry<class_1309, int[]> en : new ArrayList<>(s.stings.entrySet())) {
			if (!s.stings.containsKey(en.getKey())) continue;
			class_1309 e = en.getKey(); int[] v = en.getValue();
			if (!e.method_5805() || v[0] <= 0) { s.stings.remove(en.getKey()); continue; }
			if (now >= v[1]) {
				// One sting every 15 ticks. A fresh entry {4, spring + 15} lands stings at 15, 30,
				// 45 and 60 ticks after the spring; the entry is removed on the following tick,
				// once the count reads 0.
				v[0]--; v[1] = now + 15;
				// Flags 4240 include bit 4096, which onDealtHit and onIncoming use to ignore
				// stings.
				Hit h = Hit.of(rt.p, e, 0.5f).flags(4240);
				h.origin = e.method_19538();
				Combat.hit(h);
				rt.level().method_14199(INK, e.method_23317(), e.method_23318() + 0.4, e.method_23321(), 4, 0.3, 0.3, 0.3, 0);
			}
		}
		// acid expiry
		for (Iterator<Map.Entry<class_1309, Integer>> it = s.acid.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<class_1309, Integer> en = it.next();
			if (!en.getKey().method_5805() || now >= en.getValue()) { BatchFTools.unslow(en.getKey(), ACID_SLOW); it.remove(); }
		}
	}

	private static void watchTick(StandRuntime rt, State s) {
		class_1309 e = s.watched;
		if (e == null) return;
		int now = rt.now();
		// The watch ends on death, a level change, timeout, or a distance over 16. Only the
		// timeout case shows "KEPT YOUR NERVE".
		if (!e.method_5805() || e.method_37908() != rt.level() || now >= s.watchUntil || e.method_5739(rt.p) > 16f) {
			if (e.method_5805() && now >= s.watchUntil) Tags.show(e, K_POP, "KEPT YOUR NERVE", 0xFF7CFF7C, 25);
			clearWatch(rt);
			return;
		}
		// Line of sight must be lost for 10 ticks in a row; any tick with sight resets the count.
		if (Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) s.watchLos = 0;
		else if (++s.watchLos >= 10) { Tags.show(e, K_POP, "OUT OF SIGHT", 0xFF7CFF7C, 25); clearWatch(rt); return; }
		Sign g = known(rt, e);
		// If the sign lapses during the watch, the watch ends without a fold.
		if (g == null) { clearWatch(rt); return; }
		// Whole seconds left, rounded up: 45 ticks left gives (45 + 19) / 20 = 3.
		int left = Math.max(0, (s.watchUntil - now + 19) / 20);
		if (now % 10 == 0) Tags.show(e, K_WATCH, "ENIGMA WATCHING: DON'T " + verb(g.kind) + " " + left + "s", 0xFFFF5A5A, 15);
		// ink trail between the eyes
		if (now % 4 == 0) {
			class_243 eye = rt.p.method_33571().method_1019(rt.look().method_1021(1.5));
			// Ink point slides along the line from 1.5 blocks in front of the user's eye to the
			// target's eye, restarting every 20 ticks.
			class_243 p = eye.method_35590(e.method_33571(), (now % 20) / 20.0);
			rt.level().method_14199(INK, p.field_1352, p.field_1351, p.field_1350, 1, 0, 0, 0, 0);
		}
		// watch their stillness/direction
		StandRuntime ort = BatchFTools.runtime(e);
		class_243 mv = BatchFTools.motion(e);
		// Still means horizontal speed below 0.03 per tick (0.0009 squared) and no stand action
		// running; watchStill counts such ticks in a row.
		boolean still = mv.field_1352 * mv.field_1352 + mv.field_1350 * mv.field_1350 < 0.0009 && (ort == null || ort.action == null);
		s.watchStill = still ? s.watchStill + 1 : 0;
		class_243 toMe = rt.p.method_19538().method_1020(e.method_19538());
		// away is the negative dot product of horizontal motion with the unit direction toward the
		// user. Example: motion (0, 0, -0.2) with the user along +z gives 0.2, above 0.12, so
		// watchAway grows.
		double away = toMe.method_1027() < 1e-4 ? 0
				: -new class_243(mv.field_1352, 0, mv.field_1350).method_1026(new class_243(toMe.field_1352, 0, toMe.field_1350).method_1029());
		s.watchAway = away > 0.12 ? s.watchAway + 1 : 0;

		// short grace period right after the watch starts
		if (now < s.watchUntil - 56) return;
		boolean showed = switch (g.kind) {
			case GUARD -> BatchFTools.guarding(e) || (ort != null && ort.action != null && ort.actionSlot == Slot.DEFENSIVE);
			// && binds tighter than ||: this is either a stand running an action in some other
			// slot, or an entity with no stand swinging.
			case ATTACK -> ort != null && ort.action != null && ort.actionSlot != Slot.MOBILITY
					&& ort.actionSlot != Slot.DEFENSIVE && ort.actionSlot != Slot.GUARD
					|| ort == null && e.field_6279 > 0;
			case BACK -> s.watchAway >= 6;
			case JUMP -> mv.field_1351 > 0.15;
			case DODGE -> ort != null && ort.action != null && ort.actionSlot == Slot.MOBILITY;
			// FREEZE and unknown codes need 15 consecutive still ticks.
			default -> s.watchStill >= 15;
		};
		if (showed) fold(rt, e);
	}

	/**
	 * Each sheet expires, shows rising arming particles until armedAt, rustles when an enemy is
	 * within 4, and springs on every entity in its trigger sphere at once, after which it is
	 * removed.
	 */
	private static void sheetsTick(StandRuntime rt, State s) {
		int now = rt.now();
		for (Iterator<Sheet> it = s.sheets.iterator(); it.hasNext(); ) {
			Sheet sh = it.next();
			if (now >= sh.until) { BatchFTools.removeAll(sh.look); it.remove(); continue; }
			if (now < sh.armedAt) {
				if (now % 2 == 0) rt.level().method_14199(PAPER, sh.pos.field_1352, sh.pos.field_1351 + 0.1 + (sh.armedAt - now) * 0.03, sh.pos.field_1350, 1, 0.1, 0.02, 0.1, 0);
				continue;
			}
			if (now >= sh.rustleAt && BatchFTools.enemyNear(rt, sh.pos.method_1031(0, 0.5, 0), 4)) {
				sh.rustleAt = now + 20;
				rt.soundAt(sh.pos, class_3417.field_17481, 0.4f, 1.8f);
			}
			List<class_1309> near = Hitbox.sphere(rt.level(), rt.p, sh.pos.method_1031(0, 0.5, 0), SHEET_TRIGGER);
			if (near.isEmpty()) continue;
			// spring the sheet as if SPECIAL_2 were the acting slot, then restore
			Slot outer = rt.curSlot; StandRuntime outerRt = StandRuntime.running;
			rt.curSlot = Slot.SPECIAL_2; StandRuntime.running = rt;
			try { spring(rt, sh, near); } finally { rt.curSlot = outer; StandRuntime.running = outerRt; }
			BatchFTools.removeAll(sh.look); it.remove();
		}
	}

	static void spring(StandRuntime rt, Sheet sh, List<class_1309> near) {
		State s = rt.st();
		class_243 c = sh.pos.method_1031(0, 0.6, 0);
		rt.soundAt(sh.pos, class_3417.field_17481, 1.6f, 0.6f);
		// +10 Fear once per spring, however many entities are caught.
		rt.addResource(10f);                                         // Fear for a sprung surprise
		for (class_1309 e : near) {
			Hit h;
			switch (sh.kind) {
				case FIRE -> {
					h = Hit.of(rt.p, e, 2f).stun(8).push(0.6, 0.2).flags(4);
					rt.level().method_14199(class_2398.field_11240, c.field_1352, c.field_1351, c.field_1350, 30, 0.5, 0.5, 0.5, 0.05);
					rt.soundAt(sh.pos, class_3417.field_14970, 1f, 1f);
				}
				case SCORPIONS -> {
					h = Hit.of(rt.p, e, 1f).stun(6);
					// put replaces any earlier sting entry for this entity, so being caught again
					// restarts at 4 stings.
					s.stings.put(e, new int[]{4, rt.now() + 15});
					rt.level().method_14199(INK, c.field_1352, sh.pos.field_1351 + 0.1, c.field_1350, 20, 0.6, 0.05, 0.6, 0.02);
					rt.soundAt(sh.pos, class_3417.field_15170, 1f, 1.6f);
				}
				case ACID -> {
					h = Hit.of(rt.p, e, 1.5f).stun(6);
					BatchFTools.slow(e, ACID_SLOW, -0.25);
					// Refreshes the acid expiry to 40 ticks from now; the slow itself is applied
					// again with the same id.
					s.acid.put(e, rt.now() + 40);
					rt.level().method_14199(class_2398.field_11246, c.field_1352, c.field_1351, c.field_1350, 16, 0.4, 0.3, 0.4, 0.02);
					rt.soundAt(sh.pos, class_3417.field_15102, 1f, 1.4f);
				}
				default -> {
					h = Hit.of(rt.p, e, 1.5f).stun(14);
					rt.level().method_14199(class_2398.field_29644, c.field_1352, c.field_1351, c.field_1350, 30, 0.5, 0.6, 0.5, 0.2);
					rt.soundAt(sh.pos, class_3417.field_14956, 0.4f, 1.8f);
				}
			}
			h.origin = sh.pos; h.slot(Slot.SPECIAL_2);
			Combat.hit(h);
			Tags.show(e, K_POP, "PAPER: " + sheetName(sh.kind) + "!", 0xFFFF5A5A, 25);
			// Entities already holding a pending fright are not scared again, so their earlier
			// window stands.
			frighten(rt, e);                                         // the surprise itself scares
		}
	}

	static String sheetName(int k) {
		return switch (k) { case FIRE -> "FIRE"; case SCORPIONS -> "SCORPIONS"; case ACID -> "ACID"; default -> "ELECTRICITY"; };
	}

	// ---- moves ----

	/** 7-tick fire cone; while someone is folded it becomes Crumple. */
	static final class UnfoldFire extends Move {
		/**
		 * Crumple reuses the HEAVY slot: followUp takes over the input while a fold is active,
		 * otherwise the fire cone runs.
		 */
		UnfoldFire() { super("Unfold: Fire", 90); stamina = 8f;
			info = "7-tick windup: unfold a sheet of fire, 4.5-block cone: 3.5 dmg, 12 stun. Whiff = 12 recovery. While someone is folded in paper: Crumple (4 dmg to them, anywhere within 24, once per folding)"; }
		/**
		 * Returns false when nothing is folded or the user is busy, letting the normal heavy
		 * start. Returns true, consuming the input, when Crumple fires or is refused: already used
		 * this fold, HEAVY on cooldown, or the target is more than 24 blocks away. fold resets
		 * crumpled.
		 */
		@Override public boolean followUp(StandRuntime rt) {
			State s = rt.st();
			if (!paperedNow(rt) || rt.busy()) return false;
			if (s.crumpled) { rt.deny("Already crumpled"); return true; }
			if (rt.cooldownLeft(Slot.HEAVY) > 0) return true;
			class_1309 e = s.papered;
			if (e.method_5739(rt.p) > 24) { rt.deny("The paper is too far away"); return true; }
			s.crumpled = true;
			Hit h = Hit.of(rt.p, e, CRUMPLE).flags(16);
			h.origin = e.method_19538();
			Combat.hit(h);
			BatchFTools.atLeast(rt, Slot.HEAVY, 60);   // Crumple leaves Heavy on at least a 3 s cooldown
			rt.anim(17);
			rt.soundAt(e.method_19538(), class_3417.field_17481, 2f, 0.4f);
			rt.level().method_14199(PAPER, e.method_23317(), e.method_23318() + 0.3, e.method_23321(), 20, 0.3, 0.2, 0.3, 0.05);
			Tags.show(e, K_POP, "CRUMPLED!", 0xFFFF5A5A, 20);
			return true;
		}
		@Override public boolean start(StandRuntime rt) { rt.anim(3); rt.windup(7); rt.sound(class_3417.field_17481, 1.2f, 0.8f); return true; }
		/**
		 * On tick 7, 14 particle puffs spread from -32.5 to +32.5 degrees in 5-degree steps, at
		 * distances 1.5 to 4.3. Everyone in the arc is hit, and if nobody was hit the user suffers
		 * 12 recovery. The move runs through tick 12.
		 */
		@Override public boolean tick(StandRuntime rt, int tickNo) {
			if (tickNo == 7) {
				rt.anim(4);
				class_243 eye = rt.p.method_33571();
				class_243 look = rt.flatLook();
				for (int i = 0; i < 14; i++) {
					double d = 1.5 + (i % 5) * 0.7;
					class_243 dir = Shots.spread(rt.look(), (i - 6.5) * 5, 0);
					class_243 p = eye.method_1019(dir.method_1021(d)).method_1031(0, -0.5, 0);
					rt.level().method_14199(class_2398.field_11240, p.field_1352, p.field_1351, p.field_1350, 2, 0.15, 0.15, 0.15, 0.02);
				}
				rt.sound(class_3417.field_14970, 1f, 0.9f);
				class_243 c0 = rt.p.method_19538().method_1031(0, 1, 0);
				boolean any = false;
				for (class_1309 e : Hitbox.arc(rt.level(), rt.p, c0, look, 4.5, 35)) {
					Hit h = Hit.of(rt.p, e, 3.5f).stun(12).push(1.0).flags(4);
					h.origin = rt.p.method_19538();
					if (Combat.hit(h)) any = true;
				}
				if (!any) rt.recover(12);
			}
			return tickNo < 13;
		}
		@Override public String label(int f) { return (f & 1) != 0 ? "Crumple" : name; }
	}

	/** 6-tick windup scare in a frontal arc; the core fear engine. */
	static final class Boo extends Move {
		Boo() { super("BOO!", 90); stamina = 6f;
			info = "6-tick windup, then a scream at everyone in front within 7 blocks: 1 dmg and a 6-tick flinch, they're STARTLED and Enigma reads their next move once it passes (guard, attack, back off, jump, dodge, or freeze for 1 s). +15 Fear each (2 at most). The same reaction twice = their fear sign is known (30 s)"; }
		@Override public boolean start(StandRuntime rt) { rt.anim(3); rt.windup(6); return true; }
		@Override public boolean tick(StandRuntime rt, int tickNo) {
			// On tick 6 the scare hits the 7-block arc. Each entity is frightened whether or not
			// Combat.hit reports a landing.
			if (tickNo == 6) {
				rt.anim(24);
				rt.sound(class_3417.field_14958, 1.3f, 1.3f);
				rt.sound(class_3417.field_14813, 1f, 0.8f);
				class_243 eye = rt.p.method_33571();
				for (int i = 0; i < 10; i++) {
					class_243 p = eye.method_1019(Shots.spread(rt.look(), (i - 4.5) * 8, 0).method_1021(2.5 + i % 3)).method_1031(0, -0.4, 0);
					rt.level().method_14199(PAPER, p.field_1352, p.field_1351, p.field_1350, 2, 0.1, 0.1, 0.1, 0.05);
				}
				int n = 0;
				for (class_1309 e : Hitbox.arc(rt.level(), rt.p, rt.p.method_19538().method_1031(0, 1, 0), rt.flatLook(), 7, 50)) {
					Hit h = Hit.of(rt.p, e, BOO_DMG).stun(BOO_STUN).push(0).flags(128);
					h.origin = rt.p.method_19538();
					Combat.hit(h);
					frighten(rt, e);
					// n++ < 2 compares before incrementing, so only the first two entities give
					// Fear; n still counts all of them for the whiff check.
					if (n++ < 2) rt.addResource(15f);          // Fear from two people at most
				}
				if (n == 0) rt.recover(8);
			}
			return tickNo < 12;
		}
	}

	/** 20 Fear: openly watch someone whose sign is known; showing it folds them. */
	static final class WatchSign extends Move {
		/**
		 * A known-sign target within 12 blocks and in line of sight is picked, nearest first,
		 * unless an aimed target with a known sign exists, which wins.
		 */
		WatchSign() { super("I Know Your Sign", 100); resourceCost = 20f;
			info = "20 Fear, on someone whose sign you know (within 12): for 3 s they're openly watched (ENIGMA WATCHING: DON'T <sign> over them). If they show their sign, they're folded into paper: rooted with every move sealed up to 2.5 s (seal rules; they can still guard; Resolve Burst escapes). Hitting you (unless their sign is attacking - then the blow folds them) or breaking line of sight 0.5 s ends the watch. Nobody known: refused, 0.5 s cooldown"; }
		@Override public boolean canStart(StandRuntime rt) { if (rt.resource < 20f) { rt.deny("Needs 20 Fear"); return false; } return true; }
		@Override public boolean start(StandRuntime rt) {
			State s = rt.st();
			class_1309 best = null;
			for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 12))
				if (known(rt, e) != null && Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)
						&& (best == null || e.method_5858(rt.p) < best.method_5858(rt.p))) best = e;
			// aimed known-sign target wins over nearest
			class_1309 aimed = BatchFTools.findTarget(rt, 12, 30);
			if (aimed != null && known(rt, aimed) != null) best = aimed;
			if (best == null) {
				rt.deny("You don't know anyone's fear sign yet - startle them first");
				// A failed start costs 8 recovery and a 10-tick cooldown instead of the full
				// cooldown.
				rt.recover(8); rt.setCooldown(rt.actionSlot, 10);
				return false;
			}
			rt.spendResource(20f);
			clearWatch(rt);
			// The move ends at once by returning false; the 60-tick watch then runs from
			// watchTick, with all its counters reset here.
			s.watched = best; s.watchUntil = rt.now() + 60; s.watchStill = s.watchAway = s.watchLos = 0;
			Sign g = known(rt, best);
			Tags.show(best, K_WATCH, "ENIGMA WATCHING: DON'T " + verb(g.kind) + " 3s", 0xFFFF5A5A, 15);
			BatchFTools.tell(best, "Enigma is watching for your fear sign - don't " + verb(g.kind).toLowerCase() + "! (or hit him / hide)");
			rt.anim(11);
			rt.sound(class_3417.field_17481, 1f, 0.5f);
			rt.soundAt(best.method_19538(), class_3417.field_15203, 0.4f, 1.8f);
			return false;
		}
	}

	/** 15 Fear: drop up to 3 folded sheets that spring open on the first enemy near them. */
	static final class PaperSurprise extends Move {
		PaperSurprise() { super("Paper Surprise", 80); resourceCost = 15f; stamina = 4f;
			info = "15 Fear: drop a folded sheet up to 7 blocks away (3 max, 20 s; not within 2.5 of an enemy). After 0.6 s, the first enemy within 2.2 makes it spring open, in turn: FIRE (2 dmg), SCORPIONS (1 + 4 stings over 3 s), ACID (1.5, -25% speed 2 s), ELECTRICITY (1.5, 14 stun). Each one startles them too. The sheets are plain to see and rustle when you're near"; }
		@Override public boolean canStart(StandRuntime rt) { if (rt.resource < 15f) { rt.deny("Needs 15 Fear"); return false; } return true; }
		@Override public boolean start(StandRuntime rt) {
			State s = rt.st();
			// The spot is refused if an enemy is within 2.5 blocks, so sheets must be set in a
			// path instead of under someone.
			class_243 at = BatchFTools.groundAim(rt, 7, 3);
			if (BatchFTools.enemyNear(rt, at.method_1031(0, 0.5, 0), 2.5)) {
				rt.deny("Too close to them - leave it in their way");
				rt.setCooldown(rt.actionSlot, 10);
				return false;
			}
			rt.spendResource(15f);
			// At the cap, the oldest sheets are removed first along with their props, so at most 3
			// exist once this one is added.
			while (s.sheets.size() >= 3) { BatchFTools.removeAll(s.sheets.get(0).look); s.sheets.remove(0); }
			Sheet sh = new Sheet(at, s.nextSheet & 0b11, rt.now() + 12, rt.now() + 400);
			s.nextSheet = (s.nextSheet + 1) & 0b11;
			float yaw = rt.p.method_36454() + 25;
			class_8113 prop = BatchFTools.prop(rt.level(), class_2246.field_10466.method_9564(),
					at, 0.55f, 1.0f, 0.7f, yaw);
			class_8113 seal = BatchFTools.prop(rt.level(), class_2246.field_10058.method_9564(),
					at.method_1031(0, 0.065, 0), 0.12f, 0.02f, 0.12f, yaw);
			if (prop != null) sh.look.add(prop);
			if (seal != null) sh.look.add(seal);
			s.sheets.add(sh);
			rt.anim(8);
			rt.soundAt(at, class_3417.field_17481, 1f, 1f);
			return false;
		}
		/**
		 * Reads bits 1-2 of hudFlags, the kind the next sheet will take.
		 */
		@Override public String label(int f) { return "Fold: " + switch ((f >> 1) & 0b11) {
			case FIRE -> "Fire"; case SCORPIONS -> "Scorpions"; case ACID -> "Acid"; default -> "Electricity"; }; }
	}

	/** 10 ticks: the next real hit becomes a paper substitute (half, no stun/KB) + startle. */
	static final class PaperBody extends Move {
		PaperBody() { super("Paper Body", 110); info =
			"10 ticks: a hit (not an ultimate) deals half damage with no stun or knockback; you flutter back as a sheet of paper and the attacker is STARTLED (their reaction is read). Whiff = 14 recovery"; }
		/**
		 * The substitute window is tracked in state, since onIncoming checks bodyUntil and bodyHit
		 * instead of the move's own tick count.
		 */
		@Override public boolean start(StandRuntime rt) {
			State s = rt.st();
			s.bodyUntil = rt.now() + 10; s.bodyHit = false;
			rt.anim(6);
			rt.sound(class_3417.field_17481, 0.8f, 1.2f);
			return true;
		}
		@Override public boolean tick(StandRuntime rt, int tickNo) {
			State s = rt.st();
			// Tick 11 is the first past the window; if nothing was absorbed, the user suffers 14
			// recovery as the move ends.
			if (tickNo == 11 && !s.bodyHit) rt.recover(14);   // whiff recovery
			return tickNo <= 10;
		}
		/**
		 * Closing the window here means an interrupted Paper Body can no longer soften a later
		 * hit.
		 */
		@Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).bodyUntil = 0; }
	}

	/** Float forward as a drifting sheet of paper. */
	static final class PaperFlutter extends Move {
		PaperFlutter() { super("Paper Flutter", 70); stamina = 10f;
			info = "Float forward ~6 blocks as a sheet of paper and drift down slowly"; }
		/**
		 * Launches the user forward at 0.9 horizontal and 0.45 upward, with a 30-tick status
		 * effect, and ends at once by returning false.
		 */
		@Override public boolean start(StandRuntime rt) {
			class_243 f = rt.flatLook();
			rt.velocity(new class_243(f.field_1352 * 0.9, 0.45, f.field_1350 * 0.9));
			rt.p.method_6092(new class_1293(class_1294.field_5906, 30, 0, false, false, true));
			class_243 c = rt.p.method_19538();
			rt.level().method_14199(PAPER, c.field_1352, c.field_1351 + 0.2, c.field_1350, 12, 0.3, 0.1, 0.3, 0.02);
			rt.sound(class_3417.field_17481, 1f, 1.5f);
			return false;
		}
	}

	/** 60 Fear: a shredder under the folded one or the target in front. */
	static final class PaperShredder extends Move {
		static final int TELEGRAPH = 16;
		PaperShredder() { super("Paper Shredder", 800); resourceCost = 60f;
			info = "60 Fear: a shredder unfolds under someone folded in paper (within 20) or the target in front (10): 16-tick countdown over them. Still folded when it bites: 9 dmg. Otherwise 6 dmg if they're still on the spot (step off it). Unblockable"; }
		@Override public boolean canStart(StandRuntime rt) { if (rt.resource < 60f) { rt.deny("Needs 60 Fear"); return false; } return true; }
		/**
		 * Prefers the folded entity within 20 blocks, and otherwise an aimed target within 10. A
		 * miss costs 15 recovery and a 100-tick cooldown without spending Fear. The strike point
		 * is fixed at the target's position here, which is what "step off it" in the info relies
		 * on.
		 */
		@Override public boolean start(StandRuntime rt) {
			State s = rt.st(); ActionData d = ActionData.reset(rt);
			class_1309 t = paperedNow(rt) && s.papered.method_5739(rt.p) <= 20 ? s.papered
					: BatchFTools.findTarget(rt, 10, 30);
			if (t == null) { rt.deny("Nothing to shred"); rt.recover(15); rt.setCooldown(rt.actionSlot, 100); return false; }
			rt.spendResource(60f);
			d.target = t; d.point = t.method_19538();
			BatchFTools.removeAll(s.shredLook);
			class_8113 sh = BatchFTools.prop(rt.level(), class_2246.field_16335.method_9564(),
					d.point, 1.4f, 0.8f, 1.4f, t.method_36454());
			if (sh != null) s.shredLook.add(sh);
			rt.anim(7);
			rt.windup(TELEGRAPH);
			rt.soundAt(d.point, class_3417.field_17481, 1.6f, 0.5f);
			return true;
		}
		@Override public boolean tick(StandRuntime rt, int tickNo) {
			ActionData d = ActionData.of(rt); State s = rt.st();
			class_1309 tg = d.target;
			if (tg == null) return false;
			if (tickNo < TELEGRAPH) {
				if (tickNo % 4 == 0) rt.soundAt(d.point, class_3417.field_16865, 1.2f, 0.8f + tickNo * 0.03f);
				if (tickNo % 2 == 0) {
					int left = TELEGRAPH - tickNo;
					// left * 5 / 10 is tenths of a second at 20 ticks per second: left 16 shows
					// "0.8s", left 2 shows "0.1s".
					Tags.show(tg, K_SHRED, "PAPER SHREDDER 0." + (left * 5 / 10) + "s", 0xFFFF5A5A, 4);
					for (int i = 0; i < 10; i++) {
						// Ten particles 36 degrees apart on a 1.2-block ring, turning 0.4 radians
						// per tick.
						double a = i * Math.PI / 5 + tickNo * 0.4;
						rt.level().method_14199(PAPER, d.point.field_1352 + Math.cos(a) * 1.2, d.point.field_1351 + 0.1,
								d.point.field_1350 + Math.sin(a) * 1.2, 1, 0, 0, 0, 0);
					}
				}
				return true;
			}
			if (tickNo == TELEGRAPH) {
				Tags.clear(tg, K_SHRED);
				// Full damage needs this exact target to still be folded; otherwise the target
				// must be alive and within 1.8 blocks of the fixed point. Missing both costs 10
				// recovery.
				boolean folded = s.papered == tg && paperedNow(rt);
				boolean onSpot = tg.method_5805() && tg.method_19538().method_1022(d.point) <= 1.8;
				if (tg.method_5805() && (folded || onSpot)) {
					Hit h = Hit.of(rt.p, tg, folded ? 9f : 6f).stun(20).flags(80);
					h.origin = d.point;
					Combat.hit(h);
					Tags.show(tg, K_POP, folded ? "SHREDDED!" : "CAUGHT IN THE SHREDDER", 0xFFFF5A5A, 30);
					rt.level().method_14199(PAPER, d.point.field_1352, d.point.field_1351 + 0.8, d.point.field_1350, 80, 0.5, 0.8, 0.5, 0.15);
				} else rt.recover(10);
				rt.soundAt(d.point, class_3417.field_16865, 2f, 0.5f);
				rt.soundAt(d.point, class_3417.field_14975, 1.5f, 0.6f);
			}
			// The prop lingers 6 ticks after the bite; the move ends at tick 22.
			if (tickNo >= TELEGRAPH + 6) { BatchFTools.removeAll(s.shredLook); return false; }
			return true;
		}
		/**
		 * Runs on normal or interrupted ends, so the prop and countdown label never outlive the
		 * move.
		 */
		@Override public void end(StandRuntime rt, boolean interrupted) {
			State s = rt.st();
			BatchFTools.removeAll(s.shredLook);
			class_1309 tg = ActionData.of(rt).target;
			if (tg != null) Tags.clear(tg, K_SHRED);
		}
	}

	// ---- playbook ----

	static boolean reading(Ctx c) {
		State s = c.st();
		for (Fright f : s.frights) if (f.target == c.target) return true;
		return false;
	}

	/**
	 * Scare only targets with no known sign, and watch only when a sign is known, nobody is
	 * watched and no fold is active. Sheets need 15 Fear, or 35 once a sign is known, leaving 20
	 * for the watch.
	 */
	@Override public Playbook playbook() {
		return new Playbook("BOO! and paper surprises until their fear sign shows twice, then watch them "
				+ "openly and provoke exactly that sign (pressure a guarder, bait an attacker, crowd a "
				+ "backer-off, leave a freezer alone); once folded: Crumple and the Paper Shredder before they unfold")
			.range(3.0).mobility(0.55f)
			.opt(Opt.tap(Slot.JAB).range(0, 3).weight(2))
			.opt(Opt.tap(Slot.HEAVY).range(0, 4.3).weight(3).after(Slot.JAB, 12))
			.opt(Opt.tap(Slot.SIGNATURE).range(0, 6.5).weight(6).when(c -> known(c.rt, c.target) == null && !reading(c)))
			.opt(Opt.tap(Slot.SPECIAL_1).range(0, 11.5).weight(9).when(c -> { State s = c.st(); return known(c.rt, c.target) != null && s.watched == null && !paperedNow(c.rt); }))
			.opt(Opt.tap(Slot.SPECIAL_2).range(6, 16).setup().weight(2.5f).spacing(40).when(c -> {
				State s = c.st(); return s.sheets.size() < 3 && !c.targetFleeing() && c.meter() >= 15 && (known(c.rt, c.target) == null || c.meter() >= 35); }))
			.opt(Opt.tap(Slot.DEFENSIVE).counter())
			.opt(Opt.tap(Slot.MOBILITY).gapClose())
			.opt(Opt.tap(Slot.MOBILITY).range(0, 3).away().weight(4).when(c -> c.hp() < 0.35f && !paperedNow(c.rt)))
			.opt(Opt.tap(Slot.ULTIMATE).range(0, 9.5).weight(6).when(c -> c.targetLockedFor(16) && !paperedNow(c.rt)))
			.custom(c -> {
				State s = c.st();
				// While a fold is active within 20 blocks, Crumple is tapped if unused and HEAVY
				// is ready. The Shredder is tapped only if more than 18 ticks of fold remain,
				// enough for its 16-tick countdown to bite before the unfold.
				if (paperedNow(c.rt) && s.papered != null && s.papered.method_5739(c.me) <= 20) {
					boolean did = false;
					if (!s.crumpled && c.cooldownLeft(Slot.HEAVY) == 0) { c.tap(Slot.HEAVY); did = true; }
					if (c.ready(Slot.ULTIMATE) && s.paperUntil - c.now > 18) { c.tap(Slot.ULTIMATE); did = true; }
					if (did) return true;
					if (s.papered == c.target) c.wantRange(1.2, 2.4, 10);   // stay near the paper
					return false;
				}
				if (s.watched != null && s.watched == c.target) {
					Sign g = known(c.rt, c.target);
					if (g == null) return false;
					// Chooses a range that invites the known reaction: close for GUARD, JUMP and
					// DODGE, a baiting mid-range for ATTACK, very close to push a BACK, and far
					// away so a FREEZE can build up its still ticks.
					switch (g.kind) {                                       // engineer the known reaction
						case GUARD, JUMP, DODGE -> { c.wantRange(1.2, 2.6, 10); return false; }
						case ATTACK -> { c.wantRange(1.8, 2.8, 10); return true; }
						case BACK -> { c.wantRange(0.8, 1.8, 10); return true; }
						default -> { c.wantRange(6, 9, 10); return true; }  // back off for freeze
					}
				}
				return false;
			});
	}
}
