/*
 * Runs a rock-paper-scissors duel against one target and turns each round's result into seals on
 * that target's stand. The Janken move only records a pending challenge; tick() opens a Match if
 * the target is still within ACCEPT and in sight when it expires, and matchTick() then drives the
 * beat labels and sounds, samples both sides' hands over the last ticks before ponAt, and calls
 * resolve(). Wins go through stealThird or wholeStand, which seal slots on the victim's runtime
 * and keep the seals per third in State.thirdSeals. Losses, forfeits and decay go through
 * returnThird or returnAll, which undo them newest first. The resource value tracks how many
 * thirds are held; Stolen Arm, Stolen Legs and Final Round need one, and a playbook with playHand
 * drives bot play.
 */
package com.beltania.kits.part4;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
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
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2390;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3417;

import org.joml.Vector3f;

// =====================================================================
// Boy II Man (part IV) - rock-paper-scissors duelist. A janken match:
// the challenge is ACCEPTED by staying within the challenge range,
// countdown beats fill both sides' texts, and at PON each side reads
// its own guard/mobility state as a hand (guard = paper, dash/jump =
// scissors, else rock). Wins steal thirds of the foe's stand by
// sealing their moves (X+R, then Z+G); three wins seal the whole stand.
// =====================================================================
public class BoyIIMan extends StandKit {

	// -------- shared constants --------
	static final class_2390 SPARK = new class_2390(new Vector3f(0.95f, 0.55f, 0.16f), 1.1f);
	/**
	 * Particle options: STEAL colours the steal trail, returned-third bursts and the trail at the
	 * victim's feet, while SPARK marks challenge prompts, round results and the Aiko palm.
	 */
	static final class_2390 STEAL = new class_2390(new Vector3f(0.35f, 0.55f, 1f), 1.2f);

	// hand ids; -1 = no hand shown (stunned at PON = AIKO)
	static final int NONE = -1, ROCK = 0, PAPER = 1, SCISSORS = 2;
	/**
	 * Indexed by hand id, so NONE (-1) has to be ruled out before indexing, as beatLabels and
	 * resolve both do.
	 */
	static final String[] HAND = {"ROCK", "PAPER", "SCISSORS"};

	/**
	 * Ticks from countStart to ponAt. beatLabels splits this into thirds with integer division:
	 * for 20, 2*20/3 = 13 and 20/3 = 6, so JAN shows while more than 13 ticks are left, KEN while
	 * more than 6 are left, and PON after that.
	 */
	static final int COUNT = 20;    // count length of a round
	/**
	 * Used for a normal round that follows a draw, and also as the opening count of a Final Round
	 * match.
	 */
	static final int REPLAY = 16;   // shorter count after a draw
	/**
	 * Added to the resolve tick to make the next countStart; matchTick returns early while now is
	 * still before countStart.
	 */
	static final int SHOW = 14;     // pause between PON and the next count
	/**
	 * Sampling runs from ponAt - 5 through ponAt inclusive, so six ticks feed each hand.
	 */
	static final int SAMPLE = 5;    // hands read over the last ticks before PON
	/**
	 * Distance the challenged target must still be within, and in sight, when challengeAt arrives
	 * for the challenge to count as accepted.
	 */
	static final double ACCEPT = 8.0;
	/**
	 * If the foe gets farther than this from the user during a match, the match ends at once as a
	 * walk-off, a forfeit or no contest.
	 */
	static final double TABLE = 14.0;
	/**
	 * Counts resolved rounds, draws included; once a normal match reaches nine, it ends as no
	 * contest.
	 */
	static final int MAX_ROUNDS = 9;

	/**
	 * Scales linearly with held thirds: 1 third gives 0.8x, 3 thirds give 1 - 0.6 = 0.4x on the
	 * victim's hits against the user.
	 */
	static final float PER_THIRD = 0.20f; // damage the victim's hits lose, per held third
	/**
	 * Damage of the Stolen Arm hit, which lands from the target's own position.
	 */
	static final float ARM_DMG = 4.0f;
	/**
	 * Stun in ticks given to whoever loses a normal round, applied to the foe in the win branch
	 * and to the user in the loss branch.
	 */
	static final int LOSS_STUN = 6;
	static final int LOSS_STAMINA = 10;
	/**
	 * Applied in both directions, to the foe's hits in onIncoming and to hits on the foe in
	 * onOutgoing. It stacks with PER_THIRD when the foe is also the victim.
	 */
	static final float TABLE_MULT = 0.5f; // damage between the players while a match is open

	// -------- state --------
	static final class State {
		/**
		 * Non-null only while a match runs; closeMatch nulls it before clearing tags.
		 */
		Match m;
		class_1309 challenged; // waiting for the foe to accept
		/**
		 * Tick at which the pending challenge is decided, set to 14 ticks after Janken starts.
		 */
		int challengeAt;
		/**
		 * Set by stealThird and wholeStand; switching to a different foe there calls returnAll
		 * first, so seals from two victims never mix.
		 */
		class_1309 victim;          // whose stand we hold
		/**
		 * One list per held third, in stealing order. returnThird removes the last one, and
		 * wholeStand pads with empty lists so the list count keeps pace with the resource.
		 */
		final List<List<BatchEUtil.Seal>> thirdSeals = new ArrayList<>();
		/**
		 * Starting at -1000 means the decay check in tick treats the kit as having no recent win
		 * or decay from the start.
		 */
		int lastWinAt = -1000, lastDecayAt = -1000;
		/**
		 * Set by Stolen Legs; tick drops it every 20 ticks once the target's Status no longer
		 * shows an active puppet held by this user.
		 */
		class_1309 puppet;     // leg-walked foe
		/**
		 * Deadline tick of the Aiko palm window; set to 0 once a hit is caught and when the move
		 * ends.
		 */
		int aikoUntil;
	}

	/**
	 * Scoreboard and round timing for one match against one foe; replaced wholesale by openMatch.
	 */
	static final class Match {
		class_1309 foe;
		/**
		 * Sudden death: the labels show FINAL instead of a score, and a draw allows a single
		 * replay.
		 */
		boolean finalRound;
		/**
		 * draws resets on every decisive normal round, so a non-zero value means the previous
		 * round was a draw.
		 */
		int kenWins, foeWins, rounds, draws;
		/**
		 * The gap before countStart is the pause between rounds.
		 */
		int countStart, ponAt;  // beat window of the current round
		boolean resolved;
		/**
		 * If the table is broken while the user is more than 6 blocks from here, the user is
		 * blamed.
		 */
		class_243 seat;              // where the match started (walk-off check)
		// hand sampling (ken's own + foe's)
		boolean kenPaper, kenScissors, foePaper, foeScissors;
		/**
		 * All six flags are ORed on every sample tick and cleared together in resolve.
		 */
		boolean kenThrew, foeThrew; // a hand was actually shown at PON
	}

	// =================================================================

	public BoyIIMan() {
		// Kit id and display name, passed to StandKit.
		super("boy_ii_man", "Boy II Man");
		rig = RigFamily.HUMANOID;
		modelScale = 0.95f;
		palette = new int[]{0x4C8088, 0xA8DCC6, 0x7A5634, 0xA8FF6A};
		resourceName = "Stolen Thirds";
		reserve = false;
		resourceColor = 0xFF5A8CFF;
		// Caps the resource at three thirds, the same range thirds() clamps to.
		resourceMax = 3;
		resourceHow = "Win a janken round to steal a third of their stand (3 = all of it). Lose a round and a third goes back. Spend a third on the Stolen Arm or Stolen Legs; the Final Round needs at least one. Unused thirds drift back after 15 s without a win.";
		role = "Rock-paper-scissors duellist / theft";
		canonStats = "CBCACC";
		user = "Ken Oyanagi";
		part = 4;
		plan = "Challenge them to janken and read their hands - guard is paper, a dash or jump is scissors, everything else is rock - stealing a third of their stand with every win.";
		set(Slot.JAB, new ChainJab("Kid Punches", 3, 4,
				Strike.of(1.3f).reach(2.8).stun(5).push(0.3),
				Strike.of(1.3f).reach(2.8).stun(5).push(0.3),
				Strike.of(1.8f).reach(2.8).stun(9).push(0.9))
				.info("3 quick punches: 1.3, 1.3, 1.8 (2.8 blocks)"));
		set(Slot.HEAVY, new RockFist());
		set(Slot.SIGNATURE, new Janken());
		set(Slot.SPECIAL_1, new StolenArm());
		set(Slot.SPECIAL_2, new StolenLegs());
		set(Slot.DEFENSIVE, new Aiko());
		set(Slot.MOBILITY, new KidDash());
		set(Slot.ULTIMATE, new FinalRound());
	}

	@Override
	public Object newState() {
		// Each runtime gets its own State, reached everywhere through rt.st().
		return new State();
	}

	@Override
	public int extra(StandRuntime rt) {
		// Truncates the float resource for the HUD number.
		return (int) rt.resource;
	}

	/** bit0 = match/challenge open (drives the Janken label). */
	@Override
	public int hudFlags(StandRuntime rt) {
		// Bit 0 is set during a pending challenge as well as a running match; Janken.label reads
		// it to show "Playing...".
		State s = rt.st();
		int f = 0;
		if (s.m != null || s.challenged != null) f |= 1;
		return f;
	}

	// -------- hand shapes / rules --------

	/** What hand an entity is showing at the throw moment: guard =
	 *  paper, a dash, fast movement or being airborne = scissors,
	 *  anything else = rock. A stun shows no hand. */
	static int handOf(class_1309 e, int now) {
		// The stun check comes first, so a stunned entity shows NONE even while guarding.
		Status st = Status.peek(e);
		if (st != null && st.stunned(now)) return NONE;
		// Entities without a stand runtime return null here and are read only from their own
		// method_6039, method_24828 and motion checks.
		StandRuntime r = BatchEUtil.runtime(e);
		boolean guard = e.method_6039();
		// Dodge holds when method_24828 is false or the motion vector is longer than 0.25.
		boolean dodge = !e.method_24828() || BatchEUtil.motion(e).method_1033() > 0.25;
		if (r != null) {
			// An active DEFENSIVE or GUARD action counts as guarding, which is why the Aiko move
			// reads as PAPER.
			guard |= r.guarding || r.action != null && (r.actionSlot == Slot.DEFENSIVE || r.actionSlot == Slot.GUARD);
			// An active MOBILITY action reads as scissors even when its movement is slow.
			dodge |= r.action != null && r.actionSlot == Slot.MOBILITY;
		}
		// Guard takes precedence: an entity guarding in the air reads PAPER, not SCISSORS.
		return guard ? PAPER : dodge ? SCISSORS : ROCK;
	}

	static void handFx(StandRuntime rt, class_1309 e, int hand) {
		// A side that threw no hand gets no item burst.
		if (hand == NONE) return;
		// Picks the item whose particles burst above the head for the given hand.
		class_1792 it = hand == ROCK ? class_1802.field_20412
				: hand == PAPER ? class_1802.field_8407 : class_1802.field_8868;
		rt.level().method_14199(new class_2392(class_2398.field_11218,
				new class_1799(it)), e.method_23317(), e.method_23318() + e.method_17682() + 0.5, e.method_23321(), 6, 0.12, 0.08, 0.12, 0.02);
	}

	/**
	 * Strict: equal hands return false both ways, which resolve treats as a draw, and NONE never
	 * wins.
	 */
	static boolean beats(int a, int b) {
		return a == ROCK && b == SCISSORS || a == PAPER && b == ROCK || a == SCISSORS && b == PAPER;
	}

	/** slots sealed by the first and the second stolen third. */
	static final Slot[] FIRST = {Slot.HEAVY, Slot.SPECIAL_1};
	/**
	 * The first third seals FIRST and the second seals SECOND; the third never uses a list of its
	 * own, because stealThird hands it to wholeStand.
	 */
	static final Slot[] SECOND = {Slot.SIGNATURE, Slot.SPECIAL_2};
	/**
	 * Every slot the constructor fills, sealed together by a whole-stand steal.
	 */
	static final Slot[] ALL = {Slot.JAB, Slot.HEAVY, Slot.SIGNATURE, Slot.SPECIAL_1, Slot.SPECIAL_2, Slot.DEFENSIVE, Slot.MOBILITY, Slot.ULTIMATE};
	/**
	 * Indexed by thirds - 1: one third labels RIGHT ARM and two label LEFT ARM.
	 */
	static final String[] PART = {"RIGHT ARM", "LEFT ARM", "WHOLE STAND"};

	static int thirds(StandRuntime rt) {
		// The added 0.001 keeps a float just under a whole number from dropping a third, for
		// example 1.9995 reads as 2. The result is clamped to the range 0 to 3.
		return Math.max(0, Math.min(3, (int) (rt.resource + 0.001f)));
	}

	static void showThirds(StandRuntime rt) {
		State s = rt.st();
		int n = thirds(rt);
		// Nothing is shown without a victim; at zero thirds the counter tag is removed instead.
		if (s.victim == null) return;
		if (n <= 0) {
			Tags.clear(s.victim, K_THIRD);
			return;
		}
		// The STAMINA/s suffix appears only for victims with a runtime, the same ones tick drains
		// by 0.05 per third each tick.
		String drain = BatchEUtil.runtime(s.victim) != null ? " -" + n + " STAMINA/s" : "";
		Tags.show(s.victim, K_THIRD, (n >= 3 ? "STAND STOLEN 3/3" : "STOLEN " + n + "/3: " + PART[n - 1]) + drain,
				n >= 3 ? 0xFFFF5A5A : 0xFF7CC8FF, 15);
	}

	/** steal the next third of [foe]'s stand. The third that completes
	 *  the stand seals their WHOLE current kit and makes them leave
	 *  their stand for its duration. */
	static void stealThird(StandRuntime rt, class_1309 foe) {
		State s = rt.st();
		// Taking from a new foe first gives back everything held from the previous one.
		if (s.victim != foe) returnAll(rt);
		s.victim = foe;
		// idx is the count before this steal. 0 seals FIRST, 1 seals SECOND, and 2 or more goes to
		// wholeStand; a user still holding two thirds from an earlier match therefore takes the
		// whole stand on the next win.
		int idx = thirds(rt);
		if (idx >= 2) {
			wholeStand(rt, foe, 0f);
			return;
		}
		rt.addResource(1f);
		s.lastWinAt = rt.now();
		List<BatchEUtil.Seal> got = new ArrayList<>();
		StandRuntime ort = BatchEUtil.runtime(foe);
		if (ort != null) {
			// Seals last 60 ticks; they are gathered into got so returnThird can undo exactly this
			// third.
			BatchEUtil.seal(ort, 60, got, idx == 0 ? FIRST : SECOND);
			ort.drainStamina(15f);
		} else {
			// A foe without a stand runtime gets a 60-tick status effect instead of seals.
			foe.method_6092(new class_1293(class_1294.field_5911, 60, 0));
		}
		// got is added even when empty, so each third always has a list.
		s.thirdSeals.add(got);
		stealFx(rt, foe);
		showThirds(rt);
	}

	static void wholeStand(StandRuntime rt, class_1309 foe, float dmg) {
		State s = rt.st();
		if (s.victim != foe) returnAll(rt);
		s.victim = foe;
		s.lastWinAt = rt.now();
		List<BatchEUtil.Seal> got = new ArrayList<>();
		StandRuntime ort = BatchEUtil.runtime(foe);
		// The number of seals placed; it decides the desummon, the tag text and the tag duration.
		int sealed = 0;
		if (ort != null) {
			sealed = BatchEUtil.seal(ort, 100, got, ALL);
			// The stand is desummoned only when something was actually sealed.
			if (sealed > 0 && ort.summoned) StandManager.desummon(ort);
			ort.drainStamina(25f);
		} else {
			foe.method_6092(new class_1293(class_1294.field_5911, 100, 1));
		}
		// top the thirds counter up without re-sealing anything
		while (thirds(rt) < 3) {
			rt.addResource(1f);
			s.thirdSeals.add(new ArrayList<>());
		}
		// The whole-stand seals ride on the last list, so they are the first undone by returnThird
		// and are also cleared by returnAll.
		if (s.thirdSeals.isEmpty()) s.thirdSeals.add(got);
		else s.thirdSeals.get(s.thirdSeals.size() - 1).addAll(got);
		// Only Final Round passes damage (6); the win by three rounds passes 0 and seals without a
		// hit.
		if (dmg > 0f) {
			Hit h = Hit.of(rt.p, foe, dmg).stun(20).push(0.8, 0.3).flags(80).slot(Slot.ULTIMATE);
			h.origin = foe.method_19538();
			Combat.hit(h);
		}
		stealFx(rt, foe);
		// The tag lasts max(30, sealed) ticks.
		Tags.show(foe, K_RES, sealed > 0 ? "WHOLE STAND STOLEN" : "BEATEN AT JANKEN", 0xFFFF5A5A, Math.max(30, sealed));
		rt.soundAt(foe.method_19538(), class_3417.field_23060.comp_349(), 1.6f, 0.7f);
		showThirds(rt);
	}

	static void returnThird(StandRuntime rt) {
		State s = rt.st();
		// No-op at zero thirds.
		if (thirds(rt) <= 0) return;
		rt.resource = Math.max(0f, rt.resource - 1f);
		// Newest first: with two thirds, the second's SIGNATURE and SPECIAL_2 seals lift before
		// the first's HEAVY and SPECIAL_1.
		if (!s.thirdSeals.isEmpty()) BatchEUtil.unseal(s.thirdSeals.remove(s.thirdSeals.size() - 1));
		if (s.victim != null) {
			class_243 c = s.victim.method_19538().method_1031(0, 1, 0);
			rt.level().method_14199(STEAL, c.field_1352, c.field_1351, c.field_1350, 10, 0.3, 0.4, 0.3, 0.02);
		}
		// When the last third goes, any remaining lists are unsealed as well and the victim is
		// forgotten, which also stops the stamina bleed in tick.
		if (thirds(rt) <= 0) {
			if (s.victim != null) Tags.clear(s.victim, K_THIRD);
			for (List<BatchEUtil.Seal> l : s.thirdSeals) BatchEUtil.unseal(l);
			s.thirdSeals.clear();
			s.victim = null;
		} else showThirds(rt);
	}

	static void returnAll(StandRuntime rt) {
		State s = rt.st();
		// Lifts every seal, forgets the victim and zeroes the resource, whatever its value was.
		for (List<BatchEUtil.Seal> l : s.thirdSeals) BatchEUtil.unseal(l);
		s.thirdSeals.clear();
		if (s.victim != null) Tags.clear(s.victim, K_THIRD);
		s.victim = null;
		rt.resource = 0f;
	}

	static void stealFx(StandRuntime rt, class_1309 foe) {
		// Starts at 60% of the foe's height and ends at chest height on the user.
		class_243 a = foe.method_19538().method_1031(0, foe.method_17682() * 0.6, 0);
		class_243 b = rt.p.method_19538().method_1031(0, 1.1, 0);
		// Eleven points at fractions 0, 0.1, up to 1.0 between the two ends, with two particles
		// each.
		for (int i = 0; i <= 10; i++) {
			class_243 p = a.method_35590(b, i / 10.0);
			rt.level().method_14199(STEAL, p.field_1352, p.field_1351, p.field_1350, 2, 0.05, 0.05, 0.05, 0);
		}
		rt.soundAt(a, class_3417.field_15197, 1.2f, 0.5f);
	}

	// -------- match lifecycle --------

	static void openMatch(StandRuntime rt, class_1309 foe, boolean finalRound) {
		State s = rt.st();
		// Closing first clears the old foe's beat tag and marker effect before the Match is
		// replaced.
		closeMatch(rt);
		Match m = new Match();
		m.foe = foe;
		m.finalRound = finalRound;
		// Recorded for the walk-off check in matchTick.
		m.seat = rt.p.method_19538();
		m.countStart = rt.now();
		// The first count is 16 ticks for a Final Round and 20 for a normal match.
		m.ponAt = rt.now() + (finalRound ? REPLAY : COUNT);
		s.m = m;
		// mark the foe while the match runs
		foe.method_6092(new class_1293(class_1294.field_5912, 60, 0, false, false));
		BatchEUtil.tell(foe, finalRound
				? "FINAL ROUND! At PON: guard = PAPER, dash/jump = SCISSORS, anything else = ROCK"
				: "Janken! At PON: guard = PAPER, dash/jump = SCISSORS, anything else = ROCK. First to 3");
	}

	static void closeMatch(StandRuntime rt) {
		State s = rt.st();
		Match m = s.m;
		// s.m is nulled first; thirds and victim are left untouched, so callers decide on returns
		// themselves.
		s.m = null;
		Tags.clear(rt.p, K_BEAT);
		Tags.clear(rt.p, K_MINE);
		if (m != null && m.foe != null) {
			Tags.clear(m.foe, K_BEAT);
			m.foe.method_6016(class_1294.field_5912);
		}
	}

	static String score(Match m) {
		// Shows user wins, then foe wins, for example "2-1".
		return m.finalRound ? "FINAL" : m.kenWins + "-" + m.foeWins;
	}

	/** the countdown texts on both sides. */
	static void beatLabels(StandRuntime rt, Match m) {
		int now = rt.now();
		// len is the current round's length: 20, 16 or 10 (the Final Round replay).
		int len = m.ponAt - m.countStart;
		int left = m.ponAt - now;
		// For len 16, 2*16/3 = 10 and 16/3 = 5, so JAN shows above 10 ticks left, KEN above 5, and
		// PON at 5 or fewer; white turns gold together with PON.
		String beat = left > len * 2 / 3 ? "JAN..." : left > len / 3 ? "KEN..." : "PON!";
		int color = left > len / 3 ? 0xFFF0F0F0 : 0xFFFFC94A;
		// After a draw in normal play the header reads AIKO, replacing the score.
		String head = m.draws > 0 && !m.finalRound ? "AIKO! "
				: m.finalRound ? "FINAL ROUND " : "JANKEN " + score(m) + " ";
		Tags.show(rt.p, K_BEAT, head + beat, color, 8);
		Tags.show(m.foe, K_BEAT, head + beat, color, 8);
		// During the last 10 ticks the user sees a private preview of the hand handOf reads for
		// them right now.
		if (left <= 10) {
			Tags.showTo(rt.p, rt.p, K_MINE,
					handOf(rt.p, now) == NONE ? "YOUR HAND: STUNNED" : "YOUR HAND: " + HAND[handOf(rt.p, now)],
					0xFF7CC8FF, 6);
		}
	}

	static void beatSound(StandRuntime rt, Match m) {
		int now = rt.now();
		int len = m.ponAt - m.countStart;
		int t = now - m.countStart;
		// t counts from countStart, so for len 20 the clicks fall on ticks 0, 6 and 13 at rising
		// pitch.
		if (t == 0 || t == len / 3 || t == len * 2 / 3) {
			float pitch = t == 0 ? 0.9f : t == len / 3 ? 1.1f : 1.3f;
			rt.soundAt(rt.p.method_19538(), class_3417.field_15204.comp_349(), 1.2f, pitch);
			rt.soundAt(m.foe.method_19538(), class_3417.field_15204.comp_349(), 1.2f, pitch);
		}
	}

	void matchTick(StandRuntime rt, State s) {
		Match m = s.m;
		int now = rt.now();
		class_1309 f = m.foe;
		// A dead or invalid foe ends the match with no score change.
		if (!BatchEUtil.alive(f, rt)) {
			closeMatch(rt);
			return;
		}
		// Breaking the table: the user is blamed if they left the seat; otherwise a normal match
		// counts it as the foe's forfeit and steals a third, and a Final Round ends with no
		// contest.
		if (f.method_5739(rt.p) > TABLE) {
			// walking off from your own game is not allowed either
			boolean kenLeft = m.seat != null && rt.p.method_19538().method_1022(m.seat) > 6.0;
			if (kenLeft) {
				Tags.show(f, K_RES, rt.p.method_5477().getString().toUpperCase(Locale.ROOT) + " WALKED OFF", 0xFF7CFF7C, 30);
				rt.deny("You walked away from your own game.");
				returnAll(rt);
				Status.of(rt.p).stun(now, 12);
			} else if (!m.finalRound) {
				Tags.show(f, K_RES, "FORFEIT: RAN FROM JANKEN", 0xFFFF5A5A, 30);
				stealThird(rt, f);
			} else {
				Tags.show(f, K_RES, "NO CONTEST", 0xFFF0F0F0, 25);
			}
			closeMatch(rt);
			return;
		}
		// Between rounds nothing ticks until the next countStart.
		if (now < m.countStart) return; // pause between rounds
		// Labels refresh every 4 ticks, plus on the first tick of a count so the text appears at
		// once.
		if (now % 4 == 0 || now == m.countStart) beatLabels(rt, m);
		beatSound(rt, m);
		// hands are sampled over the last SAMPLE ticks before PON
		if (now >= m.ponAt - SAMPLE) {
			int k = handOf(rt.p, now), o = handOf(f, now);
			m.kenThrew |= k != NONE;
			m.foeThrew |= o != NONE;
			m.kenPaper |= k == PAPER;
			m.kenScissors |= k == SCISSORS;
			m.foePaper |= o == PAPER;
			m.foeScissors |= o == SCISSORS;
		}
		// resolve moves countStart and ponAt forward, so the next round waits for the pause.
		if (now >= m.ponAt) resolve(rt, s, m);
	}

	void resolve(StandRuntime rt, State s, Match m) {
		int now = rt.now();
		class_1309 f = m.foe;
		// stunned through PON casts no hand: compare only when both
		// actually threw, otherwise it is an automatic aiko
		boolean kThrew = m.kenThrew, oThrew = m.foeThrew;
		// If either side was stunned through the whole window, the round is an automatic draw with
		// no hand compared.
		boolean noHand = !kThrew || !oThrew;
		// Precedence across the window is paper, then scissors, then rock: a foe that dashes at
		// ponAt - 4 and guards at ponAt - 1 reads PAPER.
		int k = m.kenPaper ? PAPER : m.kenScissors ? SCISSORS : ROCK;
		int o = m.foePaper ? PAPER : m.foeScissors ? SCISSORS : ROCK;
		// The flags are cleared here so the next round samples fresh.
		m.kenPaper = m.kenScissors = m.foePaper = m.foeScissors = false;
		m.kenThrew = m.foeThrew = false;
		m.rounds++;
		rt.soundAt(f.method_19538(), class_3417.field_17265, 1.2f, 1.4f);
		// Midpoint of the two positions, raised by 1.2.
		class_243 mid = rt.p.method_19538().method_1019(f.method_19538()).method_1021(0.5).method_1031(0, 1.2, 0);
		rt.level().method_14199(SPARK, mid.field_1352, mid.field_1351, mid.field_1350, 14, 0.4, 0.3, 0.4, 0.02);
		// Both stay false when a hand is missing, so noHand falls to the draw branches.
		boolean kenWin = !noHand && beats(k, o);
		boolean foeWin = !noHand && beats(o, k);
		handFx(rt, rt.p, kThrew ? k : NONE);
		handFx(rt, f, oThrew ? o : NONE);
		String kh, oh;
		if (noHand) {
			kh = (kThrew ? HAND[k] : "STUNNED, NO HAND") + " - AIKO";
			oh = (oThrew ? HAND[o] : "STUNNED, NO HAND") + " - AIKO";
		} else {
			kh = HAND[k];
			oh = HAND[o];
			kh += kenWin ? " - WIN" : foeWin ? " - LOSE" : " - DRAW";
			oh += foeWin ? " - WIN" : kenWin ? " - LOSE" : " - DRAW";
		}
		Tags.show(rt.p, K_RES, kh, kenWin ? 0xFF7CFF7C : foeWin ? 0xFFFF5A5A : 0xFFF0F0F0, 20);
		Tags.show(f, K_RES, oh, foeWin ? 0xFF7CFF7C : kenWin ? 0xFFFF5A5A : 0xFFF0F0F0, 20);

		if (m.finalRound) {
			if (kenWin) {
				// The match is closed before wholeStand so its tags and marker are gone when the
				// whole-stand result shows.
				closeMatch(rt);
				wholeStand(rt, f, 6f);
				rt.deny("Your whole stand is mine!");
				return;
			}
			if (foeWin) {
				// Losing the Final Round gives back every third, with a 30-tick stun and 30
				// stamina lost.
				closeMatch(rt);
				returnAll(rt);
				Status.of(rt.p).stun(now, 30);
				rt.drainStamina(30f);
				Tags.show(rt.p, K_RES, "FINAL ROUND LOST", 0xFFFF5A5A, 40);
				rt.sound(class_3417.field_15008, 1.0f, 1.2f);
				return;
			}
			// The first draw makes draws 1 and schedules one replay; a second draw ends the match
			// as no contest.
			if (++m.draws > 1) { closeMatch(rt); Tags.show(f, K_RES, "NO CONTEST", 0xFFF0F0F0, 25); return; }
			// Replay: a 6-tick pause, then a 10-tick count.
			m.countStart = now + 6;
			m.ponAt = m.countStart + 10;
			return;
		}

		if (kenWin) {
			m.kenWins++;
			// Any decisive round clears the draw streak, so the next count is back to COUNT.
			m.draws = 0;
			// The third win seals the whole stand without damage, even if fewer thirds are held.
			if (m.kenWins >= 3) {
				closeMatch(rt);
				wholeStand(rt, f, 0f);
				rt.deny("Three wins - your stand is mine!");
				return;
			}
			stealThird(rt, f);
			// The foe's stun comes after stealThird, alongside that round's seals.
			Status.of(f).stun(now, LOSS_STUN);
		} else if (foeWin) {
			m.foeWins++;
			m.draws = 0;
			// A third goes back only if this foe is the one whose stand is held.
			if (s.victim == f) returnThird(rt);
			Status.of(rt.p).stun(now, LOSS_STUN);
			rt.drainStamina(LOSS_STAMINA);
			rt.sound(class_3417.field_15008, 0.8f, 1.4f);
			// Three foe wins also give back everything still held from this foe, with a 20-tick
			// stun on the user.
			if (m.foeWins >= 3) {
				closeMatch(rt);
				if (s.victim == f) returnAll(rt);
				Status.of(rt.p).stun(now, 20);
				Tags.show(f, K_RES, "JANKEN WON: STAND RETURNED", 0xFF7CFF7C, 40);
				return;
			}
		} else {
			m.draws++; // AIKO: no score, shorter count next round
		}
		// The round limit is checked after scoring, so a ninth-round win still counts before the
		// match closes.
		if (m.rounds >= MAX_ROUNDS) { closeMatch(rt); Tags.show(f, K_RES, "NO CONTEST", 0xFFF0F0F0, 25); return; }
		// For a resolve at tick 100 with no draw, countStart is 114 and ponAt is 134.
		m.countStart = now + SHOW;
		m.ponAt = m.countStart + (m.draws > 0 ? REPLAY : COUNT);
		// The marker is renewed to last until 10 ticks past the next PON, here 134 - 100 + 10 = 44
		// ticks.
		f.method_6092(new class_1293(class_1294.field_5912, m.ponAt - now + 10, 0, false, false));
	}

	// -------- tick / remove --------

	// shared "called-out" prompts (separate line from the resolve tag)
	static final String K_CALL = "b2m_call";
	/**
	 * Each key names a separate tag line, so a countdown, a result and the stolen counter can show
	 * together without replacing one another.
	 */
	static final String K_BEAT = "b2m_beat";
	static final String K_RES = "b2m_res";
	static final String K_THIRD = "b2m_third";
	/**
	 * Shown only to the user, through Tags.showTo.
	 */
	static final String K_MINE = "b2m_mine";

	@Override
	public void tick(StandRuntime rt) {
		State s = rt.st();
		int now = rt.now();
		// pending challenge: accepted by simply staying within reach
		if (s.challenged != null) {
			class_1309 c = s.challenged;
			// A dead target drops the challenge with no refusal message.
			if (!BatchEUtil.alive(c, rt)) {
				s.challenged = null;
			} else if (now >= s.challengeAt) {
				s.challenged = null;
				Tags.clear(c, K_CALL);
				// Acceptance also needs sight, so breaking line of sight refuses the challenge
				// just as walking away does.
				if (c.method_5739(rt.p) <= ACCEPT && BatchEUtil.sees(rt, c)) {
					openMatch(rt, c, false);
					rt.soundAt(c.method_19538(), class_3417.field_14793.comp_349(), 1.2f, 1.2f);
				} else {
					Tags.show(c, K_RES, "REFUSED", 0xFF7CFF7C, 25);
					rt.deny("They refused to play.");
				}
			} else if (now % 4 == 0) {
				// Refreshes the countdown prompt every 4 ticks.
				Tags.show(c, K_CALL, "JANKEN? STAY = ACCEPT " + BatchEUtil.secs(s.challengeAt - now), 0xFFFFC94A, 8);
				rt.level().method_14199(SPARK, c.method_23317(), c.method_23318() + c.method_17682() + 0.4, c.method_23321(), 3, 0.25, 0.1, 0.25, 0);
			}
		}
		// Running after the challenge check means a match opened this tick gets its first tick at
		// once: now equals countStart, so the first label and click appear immediately.
		if (s.m != null) matchTick(rt, s);
		// stolen thirds: a slow bleed from the victim's stamina
		if (s.victim != null) {
			class_1309 v = s.victim;
			if (!BatchEUtil.alive(v, rt)) {
				returnAll(rt);
			} else if (thirds(rt) <= 0) {
				returnAll(rt);
			} else {
				StandRuntime ort = BatchEUtil.runtime(v);
				if (ort != null) {
					// 0.05 per third per tick; two thirds take 0.1 each tick.
					float sip = 0.05f * thirds(rt);
					ort.stamina = Math.max(0f, ort.stamina - sip);
				}
				if (now % 10 == 0) showThirds(rt);
				// The particle count equals the number of held thirds.
				if (now % 8 == 0) rt.level().method_14199(STEAL, v.method_23317(), v.method_23318() + 0.1,
						v.method_23321(), thirds(rt), 0.3, 0.02, 0.3, 0);
				// unused thirds drift back outside a match after a while without a win
				if (s.m == null && now - s.lastWinAt > 300 && now - s.lastDecayAt >= 100) {
					s.lastDecayAt = now;
					returnThird(rt);
				}
			}
		}
		// forget the leg-walked puppet once it is no longer ours
		if (s.puppet != null && now % 20 == 0) {
			Status st = Status.peek(s.puppet);
			if (st == null || !st.puppeted(now) || st.puppetBy != rt.p) s.puppet = null;
		}
	}

	@Override
	public void onRemove(StandRuntime rt) {
		State s = rt.st();
		// Removal undoes everything the kit set on others: the match marker, the challenge prompt,
		// every seal, and a puppet walk still held by this user.
		closeMatch(rt);
		if (s.challenged != null) Tags.clear(s.challenged, K_CALL);
		s.challenged = null;
		returnAll(rt);
		if (s.puppet != null) {
			Status st = Status.peek(s.puppet);
			// The puppet is released only if this user still holds it, so another user's walk is
			// left alone.
			if (st != null && st.puppetBy == rt.p) { st.puppetUntil = 0; st.puppetBy = null; st.puppetTarget = null; }
			s.puppet = null;
		}
		// A Stolen Arm or Stolen Legs cut short still has its prompt on the target, so it is
		// cleared here.
		if (rt.action instanceof StolenArm || rt.action instanceof StolenLegs) {
			class_1309 t = ActionData.of(rt).target;
			if (t != null) Tags.clear(t, K_CALL);
		}
		Tags.clear(rt.p, K_RES);
	}

	/** Aiko palm: halves the first ordinary hit in its window. */
	@Override
	public boolean onIncoming(StandRuntime rt, Hit hit) {
		State s = rt.st();
		int now = rt.now();
		// Hits carrying flag 32 or 64 pass straight through the palm.
		if (rt.action instanceof Aiko && now < s.aikoUntil
				&& !hit.has(32) && !hit.has(64)) {
			// Zeroing the window means only the first hit is halved.
			s.aikoUntil = 0;
			// The flag keeps the Aiko action running to tick 13 and skips its whiff recovery.
			ActionData.of(rt).flag = true;
			hit.damage *= 0.5f;
			hit.stun = Math.min(hit.stun, 4);
			class_1309 a = hit.attacker;
			if (a != null && a != rt.p) {
				// The stagger is scheduled one tick later and applied only if the attacker is
				// still alive.
				rt.schedule(1, () -> {
					if (a.method_5805()) Combat.stagger(a, 8);
				});
				Tags.show(a, K_RES, "AIKO!", 0xFFF0F0F0, 20);
			}
			rt.sound(class_3417.field_14914, 1.0f, 1.4f);
			rt.particles(SPARK, rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2)).method_1031(0, 1.0, 0), 10, 0.3, 0.05);
		}
		// while the match is on, the foe's blows deal half
		if (s.m != null && hit.attacker == s.m.foe && !hit.has(64)) hit.damage *= TABLE_MULT;
		// the victim's hits lose PER_THIRD per stolen third
		if (s.victim != null && hit.attacker == s.victim && thirds(rt) > 0 && !hit.has(64))
			hit.damage *= 1f - PER_THIRD * Math.min(3, thirds(rt));
		// Returns false on every path, including the Aiko catch.
		return false;
	}

	@Override
	public boolean onOutgoing(StandRuntime rt, Hit hit) {
		State s = rt.st();
		// The Stolen Arm skips the halving, so its full ARM_DMG lands even mid-match.
		if (s.m != null && hit.target == s.m.foe && !hit.has(64)
				&& !(rt.action instanceof StolenArm)) hit.damage *= TABLE_MULT;
		return false;
	}

	// =================================================================
	// Moves
	// =================================================================

	static final class RockFist extends Move {
		RockFist() {
			super("Rock Fist", 80);
			stamina = 8f;
			info = "6-tick windup, 3.2 blocks: 4.5 dmg + 14 stun. Whiff = 12 ticks recovery. (Swinging at PON throws ROCK.)";
		}

		@Override
		public boolean start(StandRuntime rt) {
			rt.anim(3);
			// A 6-tick windup; the strike fires on tick 6.
			rt.windup(6);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			if (t == 6) {
				rt.anim(4);
				List<class_1309> hit = Strike.of(4.5f).reach(3.2).radius(0.7)
						.stun(14).push(1.4, 0.2).sound(class_3417.field_14999, 0.9f).hit(rt);
				// A whiff adds 12 ticks of recovery; a hit returns to normal.
				if (hit.isEmpty()) rt.recover(12);
			}
			// The action runs through tick 13, so a swing still active at PON reads as ROCK in
			// handOf.
			return t < 14;
		}
	}

	/** JANKEN: a real little challenge - stay within reach to accept. */

	static final class Janken extends Move {
		Janken() {
			super("Janken!", 240);
			stamina = 6f;
			// The tooltip is assembled from ACCEPT, PER_THIRD, LOSS_STUN, LOSS_STAMINA and TABLE,
			// so it follows those values when they change.
			info = "Challenge a target within 10: 0.7 s to accept (stay within " + (int) ACCEPT
					+ " and in sight; walk away or break sight to refuse - a blow doesn't stop it). Then a"
					+ " round about every 1.7 s, first to 3"
					+ ": at PON, guarding = PAPER, dash/jump = SCISSORS, else ROCK; stunned through PON ="
					+ " no hand (AIKO). You win: steal a third (seal their X+R, then Z+G; their hits on"
					+ " you -" + (int) (PER_THIRD * 100) + "% per third, -1 stamina/s per third; 3 wins:"
					+ " whole stand sealed). They win: a third goes back, you are stunned " + LOSS_STUN
					+ " and lose " + LOSS_STAMINA + " stamina. Leaving " + (int) TABLE + " blocks forfeits."
					+ " While the match is on, blows between you and them deal half (not ultimates or"
					+ " their stolen arm)";
		}

		@Override
		public boolean followUp(StandRuntime rt) {
			State s = rt.st();
			// During a challenge or match, pressing again only repeats the hand rules.
			if (s.m == null && s.challenged == null) return false;
			rt.deny("At PON: guard = PAPER, dash/jump = SCISSORS, else ROCK");
			return true;
		}

		@Override
		public String label(int hudFlags) {
			return (hudFlags & 1) != 0 ? "Playing..." : name;
		}

		@Override
		public boolean start(StandRuntime rt) {
			State s = rt.st();
			// Searches within 10 blocks; the second argument, 30, is passed to findTarget as it
			// stands.
			class_1309 t = BatchEUtil.findTarget(rt, 10, 30);
			rt.anim(11);
			if (t == null) {
				rt.deny("No one to play with");
				// Without a target the cooldown is only 20 ticks, plus 8 of recovery.
				rt.setCooldown(Slot.SIGNATURE, 20);
				rt.recover(8);
				return false;
			}
			s.challenged = t;
			// 14 ticks, which the prompt shows as 0.7 s.
			s.challengeAt = rt.now() + 14;
			Tags.show(t, K_CALL, "JANKEN? STAY = ACCEPT 0.7s", 0xFFFFC94A, 8);
			BatchEUtil.tell(t, "Rock-paper-scissors! Stay within " + (int) ACCEPT + " to accept, walk away to refuse");
			rt.soundAt(t.method_19538(), class_3417.field_14622.comp_349(), 1.2f, 1.4f);
			rt.sound(class_3417.field_14622.comp_349(), 1.0f, 1.4f);
			// Returns false in both branches; the challenge lives on in State and is decided by
			// the kit's tick.
			return false;
		}
	}

	/** Stolen Arm: call on a target within reach and smack them with
	 *  their own stolen arm. Costs a third. */

	static class_1309 partTarget(StandRuntime rt, double range) {
		State s = rt.st();
		// Prefers the current victim if alive, within range and in sight; otherwise it falls back
		// to findTarget.
		if (BatchEUtil.alive(s.victim, rt) && s.victim.method_5739(rt.p) <= range && BatchEUtil.sees(rt, s.victim)) return s.victim;
		return BatchEUtil.findTarget(rt, range, 30);
	}

	static final class StolenArm extends Move {
		StolenArm() {
			super("Stolen Arm", 120);
			resourceCost = 1;
			stamina = 6f;
			info = "1 Third: 8-tick call on a target within 16 (your victim first): their own stolen arm"
					+ " strikes them, 4 unblockable + 12 stun. The third goes back afterwards. Break sight"
					+ " or get 18+ away to escape";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			// Needs a whole third; 0.9 is refused.
			if (rt.resource < 1f) { rt.deny("Needs a stolen third - win a janken round"); return false; }
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			ActionData d = ActionData.reset(rt);
			d.target = partTarget(rt, 16);
			rt.anim(11);
			if (d.target == null) {
				rt.deny("No arm to move");
				rt.setCooldown(Slot.SPECIAL_1, 20);
				rt.recover(10);
				return false;
			}
			rt.windup(8);
			Tags.show(d.target, K_CALL, "YOUR ARM IS " + rt.p.method_5477().getString().toUpperCase(Locale.ROOT) + "'S 0.4s", 0xFF7CC8FF, 10);
			rt.soundAt(d.target.method_19538(), class_3417.field_14581.comp_349(), 1.2f, 0.6f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			class_1309 tg = d.target;
			if (tg == null) return false;
			// Particles on every second windup tick: 0, 2, 4 and 6.
			if (t < 8 && t % 2 == 0)
				rt.level().method_14199(STEAL, tg.method_23317(), tg.method_23318() + 1.2, tg.method_23321(), 4, 0.4, 0.2, 0.4, 0);
			if (t == 8) {
				Tags.clear(tg, K_CALL);
				// Rechecked at the strike with 18 blocks of slack over the 16 used at start; the
				// third may also have been lost during the windup to a lost round or to decay.
				boolean ok = BatchEUtil.alive(tg, rt) && tg.method_5739(rt.p) <= 18f && BatchEUtil.sees(rt, tg);
				if (!ok || rt.resource < 1f) { rt.deny("Out of reach"); rt.recover(10); return false; }
				// The push runs along the target's own look vector reversed, and the hit
				// originates at the target.
				Hit h = Hit.of(rt.p, tg, ARM_DMG).stun(12).push(0.5, 0.1)
						.dir(tg.method_5720().method_1021(-1)).flags(17);
				h.origin = tg.method_19538();
				if (Combat.hit(h)) {
					Tags.show(tg, K_RES, "HIT BY YOUR OWN ARM", 0xFFFF5A5A, 25);
					rt.soundAt(tg.method_19538(), class_3417.field_14840, 1f, 0.8f);
				}
				// The third is returned whether or not the hit landed, undoing the latest third's
				// seals.
				returnThird(rt);
			}
			// The action ends after tick 11.
			return t < 12;
		}

		@Override
		public void end(StandRuntime rt, boolean interrupted) {
			class_1309 tg = ActionData.of(rt).target;
			// Clears the prompt on an interrupt before tick 8.
			if (tg != null) Tags.clear(tg, K_CALL);
		}
	}

	/** Stolen Legs: walk the target toward you, or trip them. */

	static final class StolenLegs extends Move {
		StolenLegs() {
			super("Stolen Legs", 140);
			resourceCost = 1;
			stamina = 6f;
			info = "1 Third: 6-tick call on a target within 16: their legs walk them up to 3.5 blocks"
					+ " toward you for up to 1.5 s (never over drops or"
					+ " lava; Resolve Burst frees them). The third goes back afterwards";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (rt.resource < 1f) { rt.deny("Needs a stolen third - win a janken round"); return false; }
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			ActionData d = ActionData.reset(rt);
			d.target = partTarget(rt, 16);
			rt.anim(11);
			if (d.target == null) {
				rt.deny("No legs to move");
				rt.setCooldown(Slot.SPECIAL_2, 20);
				rt.recover(10);
				return false;
			}
			rt.windup(6);
			Tags.show(d.target, K_CALL, "YOUR LEGS ARE " + rt.p.method_5477().getString().toUpperCase(Locale.ROOT) + "'S 0.3s", 0xFF7CC8FF, 8);
			rt.soundAt(d.target.method_19538(), class_3417.field_14581.comp_349(), 1.2f, 0.8f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			class_1309 tg = d.target;
			if (tg == null) return false;
			if (t < 6 && t % 2 == 0)
				rt.level().method_14199(STEAL, tg.method_23317(), tg.method_23318() + 0.2, tg.method_23321(), 4, 0.3, 0.05, 0.3, 0);
			if (t == 6) {
				Tags.clear(tg, K_CALL);
				// Same recheck as the Stolen Arm: alive, within 18, in sight, still holding a
				// third.
				boolean ok = BatchEUtil.alive(tg, rt) && tg.method_5739(rt.p) <= 18f && BatchEUtil.sees(rt, tg);
				if (!ok || rt.resource < 1f) { rt.deny("Out of reach"); rt.recover(10); return false; }
				// walk them toward us, shortening the walk until the
				// path is safe so they never fall
				class_243 from = tg.method_19538();
				class_243 to = rt.p.method_19538().method_1020(from);
				// Flattened so the walk stays horizontal.
				to = new class_243(to.field_1352, 0, to.field_1350);
				// room leaves 1.6 blocks between them, so the walk stops short of the user.
				double room = to.method_1033() - 1.6;
				class_243 dest = null;
				// Tries from min(3.5, room) down in steps of 0.5 to 1.0. At 4 blocks apart, room
				// is 2.4, so 2.4, 1.9 and 1.4 are tried; under 2.6 apart no distance is tried and
				// the target trips.
				for (double dist = Math.min(3.5, room); dist >= 1.0; dist -= 0.5) {
					class_243 cand = from.method_1019(to.method_1029().method_1021(dist));
					// The longest distance with a safe path wins.
					if (BatchEUtil.safePath(rt.level(), from, cand)) { dest = cand; break; }
				}
				Status st = Status.of(tg);
				if (dest != null) {
					// sealTicks decides the walk length with 30 as the cap passed in; a result of
					// 0 gives an 8-tick stun instead.
					int ticks = Status.of(tg).sealTicks(rt.now(), 30);
					if (ticks > 0) {
						st.puppetUntil = rt.now() + ticks;
						st.puppetBy = rt.p;
						st.puppetTarget = dest;
						((State) rt.st()).puppet = tg;
						Tags.show(tg, K_RES, "LEGS WALKED BY " + rt.p.method_5477().getString().toUpperCase(Locale.ROOT), 0xFF7CC8FF, ticks);
					} else st.stun(rt.now(), 8);
				} else {
					st.stun(rt.now(), 8);
					Tags.show(tg, K_RES, "LEGS TRIP", 0xFF7CC8FF, 20);
				}
				rt.soundAt(tg.method_19538(), class_3417.field_14581.comp_349(), 1f, 1.2f);
				// The third goes back on walk, stun or trip alike.
				returnThird(rt);
			}
			return t < 10;
		}

		@Override
		public void end(StandRuntime rt, boolean interrupted) {
			class_1309 tg = ActionData.of(rt).target;
			if (tg != null) Tags.clear(tg, K_CALL);
		}
	}

	/** Aiko: a palm ward - the next ordinary hit deals half and its
	 *  attacker is staggered. Counts as PAPER at PON. */

	static final class Aiko extends Move {
		Aiko() {
			super("Aiko!", 110);
			info = "10-tick open palm: the next hit (not binds/ultimates) deals half with little stun;"
					+ " the attacker is staggered 8. Counts as PAPER at PON. Whiff = 14 ticks recovery";
		}

		@Override
		public boolean start(StandRuntime rt) {
			ActionData.reset(rt);
			((State) rt.st()).aikoUntil = rt.now() + 10;
			rt.anim(6);
			rt.sound(class_3417.field_14581.comp_349(), 1.0f, 1.6f);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			ActionData d = ActionData.of(rt);
			// At tick 11, with no hit caught, 14 ticks of recovery apply.
			if (t == 11 && !d.flag) rt.recover(14);
			// Lasts through tick 10, or through tick 13 after a catch.
			return t <= 10 || d.flag && t < 14;
		}

		@Override
		public void end(StandRuntime rt, boolean interrupted) {
			((State) rt.st()).aikoUntil = 0;
		}
	}

	/** Kid's Dash: mobility; counts as SCISSORS at PON. */

	static final class KidDash extends Move {
		KidDash() {
			super("Kid's Dash", 60);
			stamina = 10f;
			info = "Dash 5 blocks in your move direction (forward if standing)."
					+ " Counts as SCISSORS at PON";
		}

		@Override
		public boolean start(StandRuntime rt) {
			class_243 mv = new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
			// Falls back to the flat look direction when the squared move length is 0.001 or less,
			// so a standing dash goes forward.
			class_243 dir = mv.method_1027() > 0.001 ? mv.method_1029() : rt.flatLook();
			// The 0.25 upward push lifts the user off the ground, which also counts toward
			// SCISSORS in handOf.
			rt.velocity(new class_243(dir.field_1352 * 1.1, 0.25, dir.field_1350 * 1.1));
			rt.anim(20);
			rt.sound(class_3417.field_14706, 0.6f, 1.6f);
			rt.particles(class_2398.field_11204, rt.p.method_19538().method_1031(0, 0.1, 0), 6, 0.3, 0.02);
			return true;
		}

		@Override
		public boolean tick(StandRuntime rt, int t) {
			// Six ticks of MOBILITY action, long enough to span a PON when tapped six ticks before
			// it.
			return t < 6;
		}
	}

	/** Final Round: everything on one hand - the stolen stand seals or
	 *  every third goes back. */

	static final class FinalRound extends Move {
		FinalRound() {
			super("Final Round", 700);
			resourceCost = 1;
			stamina = 10f;
			info = "Needs 1+ Third. A target within 10: one sudden-death hand after a 0.8 s count (one"
					+ " replay on a draw). You win: 6 unblockable dmg + their whole stand"
					+ " sealed (up to 5 s). They win: every third goes back,"
					+ " you are stunned " + 30 + " and -" + 30 + " stamina";
		}

		@Override
		public boolean canStart(StandRuntime rt) {
			if (rt.resource < 1f) { rt.deny("Needs a stolen third - win a janken round"); return false; }
			return true;
		}

		@Override
		public boolean start(StandRuntime rt) {
			State s = rt.st();
			// The same 10-block search as Janken, but the match opens at once with no accept step.
			class_1309 t = BatchEUtil.findTarget(rt, 10, 30);
			rt.anim(11);
			if (t == null) {
				rt.deny("No one to play the final round with");
				rt.setCooldown(Slot.ULTIMATE, 40);
				rt.recover(15);
				return false;
			}
			// A pending normal challenge is dropped so the Final Round takes over.
			if (s.challenged != null) Tags.clear(s.challenged, K_CALL);
			s.challenged = null;
			openMatch(rt, t, true);
			Tags.show(t, K_CALL, "FINAL ROUND: EVERYTHING ON ONE HAND", 0xFFFF5A5A, 20);
			rt.soundAt(t.method_19538(), class_3417.field_17265, 1.5f, 0.6f);
			rt.sound(class_3417.field_15193, 1.0f, 1.3f);
			// Returns false; the match state carries the move from here on.
			return false;
		}
	}

	// =================================================================
	// Playbook
	// =================================================================

	/** the hand that beats [h]. */
	static int counterHand(int h) {
		// Any other input, NONE included, maps to ROCK.
		return h == ROCK ? PAPER : h == PAPER ? SCISSORS : ROCK;
	}

	/** Bot play for the current round: remembers the hand the foe shows
	 *  near PON, picks the counter shortly before PON and throws it
	 *  once. Returns false when no round is close. */
	static boolean playHand(Ctx c, Match m) {
		// The bot acts only from 12 ticks before PON to 1 tick after it.
		int left = m.ponAt - c.now;
		if (left > 12 || left < -1) return false; // no open round
		class_1309 foe = m.foe;
		// remember the last hand the foe showed right before PON
		if (left <= 4) {
			int seen = handOf(foe, c.now);
			// Stored as hand + 1 and read back minus 1, so a zero read back becomes -1 and counts
			// as no remembered hand.
			if (seen != NONE) c.memInt("b2m_prev", seen + 1);
		}
		// Rounds are keyed by ponAt, so each PON gets exactly one pick.
		if (c.memInt("b2m_round") != m.ponAt) {
			// fresh round: pick a hand once PON is close
			if (left > 8) return true;
			int now = handOf(foe, c.now), prev = c.memInt("b2m_prev") - 1;
			// A shown PAPER or SCISSORS is trusted as is; a ROCK or NONE read is replaced by the
			// remembered hand, and by ROCK if none is remembered.
			int guess = now == PAPER || now == SCISSORS ? now : prev >= 0 ? prev : ROCK;
			int mine = counterHand(guess);
			// fall back to paper when the dash won't be ready in time
			// or stamina is short
			if (mine == SCISSORS && (c.cooldownLeft(Slot.MOBILITY) > Math.max(0, left - 6)
					|| c.stamina() < 10f)) mine = PAPER;
			c.memInt("b2m_round", m.ponAt);
			c.memInt("b2m_hand", mine + 1);
		}
		int mine = c.memInt("b2m_hand") - 1;
		// already threw this round
		if (c.memInt("b2m_done") == m.ponAt) return true;
		// Holding guard from 7 ticks out for left + 3 ticks covers the whole sampling window
		// through PON.
		if (mine == PAPER && left <= SAMPLE + 2) c.hold(Slot.GUARD, left + 3);
		else if (mine == SCISSORS && left <= 6) c.tap(Slot.MOBILITY);
		// ROCK: a jab when they are in reach
		else if (mine == ROCK && left <= 6 && c.dist <= 2.8 && c.ready(Slot.JAB)) c.tap(Slot.JAB);
		else return true; // nothing to throw yet
		// Marks the round thrown so later ticks only wait.
		c.memInt("b2m_done", m.ponAt);
		return true;
	}

	@Override
	public Playbook playbook() {
		// Turns the kit's rules into bot options: Heavy only far from a PON, Janken when idle and
		// under three thirds, thirds spent on Arm, Legs or Final Round outside matches, and the
		// custom step taking over during challenges and matches.
		return new Playbook("Walk into 4-7, call Janken when they aren't swinging and keep them in reach"
				+ " to accept; in the match never chase (stay near the seat), go quiet before each PON"
				+ " and throw what beats the hand they're showing; spend stolen thirds on the Stolen Arm"
				+ " before they drift back, Final Round when holding thirds outside a match")
				.range(3.5)
				.mobility(0.30f)
				.opt(Opt.tap(Slot.JAB).range(0, 2.8).weight(2))
				.opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(3).after(Slot.JAB, 12)
						.when(c -> { State s = c.st(); return s.m == null || s.m.ponAt - c.now > 30; }))
				// open a match when they aren't acting
				.opt(Opt.tap(Slot.SIGNATURE).range(1.5, 7.5).weight(7)
						.when(c -> { State s = c.st(); return s.m == null && s.challenged == null
								&& thirds(c.rt) < 3 && c.targetActing() == null; }))
				// spend a stolen third on the arm when holding two, when the
				// last win is getting old, or when Final Round isn't ready
				.opt(Opt.tap(Slot.SPECIAL_1).range(0, 15).weight(5)
						.when(c -> { State s = c.st(); int n = thirds(c.rt);
							// The arm is spent at two or more thirds, after 220 ticks without a
							// win, or while the ultimate is not ready.
							return s.m == null && s.challenged == null && n >= 1
								&& (n >= 2 || c.now - s.lastWinAt > 220 || !c.ready(Slot.ULTIMATE)); }))
				.opt(Opt.tap(Slot.SPECIAL_2).range(4, 14).weight(3)
						.when(c -> { State s = c.st(); return s.m == null && s.challenged == null
								&& thirds(c.rt) >= 1 && c.targetFleeing(); }))
				// Aiko as a counter
				.opt(Opt.tap(Slot.DEFENSIVE).counter())
				.opt(Opt.tap(Slot.MOBILITY).gapClose().when(c -> ((State) c.st()).m == null))
				// Final Round with two thirds, or with one when they are below half health
				.opt(Opt.tap(Slot.ULTIMATE).range(0, 9).weight(10)
						.when(c -> { State s = c.st(); return s.m == null && s.challenged == null
								&& thirds(c.rt) >= 1 && (thirds(c.rt) >= 2 || c.targetHp() < 0.5f); }))
				// challenge / match handling
				.custom(c -> {
					State s = c.st();
					// stay close while the challenge is pending
					if (s.challenged != null) { c.wantRange(0, 6, 10); return true; }
					Match m = s.m;
					if (m == null) return false;
					// A wide range keeps the bot from chasing during the match, near its seat.
					c.wantRange(0, 40, 10);
					// Its return value tells the playbook whether a round is near enough for the
					// match logic to take over.
					return playHand(c, m);
				})
				// during the final 8 ticks of a round: hold once the hand is thrown
				.during(c -> { State s = c.st(); return s.m != null && s.m.ponAt - c.now <= 8
						&& playHand(c, s.m) && c.memInt("b2m_done") == s.m.ponAt; });
	}
}
