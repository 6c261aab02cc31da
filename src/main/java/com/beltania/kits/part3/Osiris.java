/*
 * Implements a stand kit whose moves open timed bets against one nearby target and settle them
 * through hit and damage hooks. openBet fills the per-user State with the target, the time window
 * and HP baselines. tick then tracks damage taken, checks distance and expiry, and resolves the
 * bet. onDealtHit, onIncoming and onDamaged settle First Blood and Showdown on the first clean hit
 * by either side. Every outcome goes through win, lose, noContest or fold, each of which reads
 * stakes and pot before closeBet resets them. Rigged Table cards live in the same State: tick
 * arms, expires and scans them, and a second press deals them. The playbook reads that State to
 * drive a computer-controlled user.
 */
package com.beltania.kits.part3;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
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
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3965;

import org.joml.Vector3f;

/** Osiris: a gambler kit built around timed bets against one target. Winning a
 *  bet earns soul chips; chips pay for Raise, rigged cards and the All-In showdown. */
public class Osiris extends StandKit {

    // ============== Constants ==============

    static final class_2390 GOLD = new class_2390(new Vector3f(0.95f, 0.78f, 0.25f), 1.1f);
    /**
     * Particle styles passed to the method_14199 calls: GOLD for chips and bet marks, CARD for
     * cards, and SOUL for soul effects and live traps.
     */
    static final class_2390 CARD = new class_2390(new Vector3f(0.95f, 0.95f, 0.95f), 0.7f);
    static final class_2390 SOUL = new class_2390(new Vector3f(0.75f, 0.2f, 0.25f), 1.2f);

    // Bet kinds
    static final int NONE = 0, FIRST_BLOOD = 1, CLEAN_HANDS = 2, SHOWDOWN = 3;
    /**
     * Used as the search radius for Bet and All In targets and as the distance that, together with
     * leaving the seat, loses a bet. A separate hard limit of 20 in tick ends the bet as no
     * contest.
     */
    static final double TABLE = 12.0;       // bet radius: over this is "left the table"
    /**
     * When a new card is laid with this many already down, RiggedTable.start drops the oldest
     * cards first, so the list never grows past this count.
     */
    static final int MAX_TRAPS = 2;

    // Shared tag names
    static final String K_BET = "osiris_bet";
    /**
     * Tag keys, each one an independent text slot on an entity. K_DMG carries the Clean Hands
     * damage totals, K_RESULT carries win and lose flashes, K_CARD carries the ready prompt and
     * K_ALLIN carries the All In call.
     */
    static final String K_DMG = "osiris_dmg";
    static final String K_RESULT = "osiris_result";
    static final String K_CARD = "osiris_card";
    static final String K_ALLIN = "osiris_allin";

    /**
     * Horizontal half-width of the trap search box. victimsAt also caps the true distance at
     * TRAP_REACH + 0.5, which is 3.0 blocks.
     */
    static final double TRAP_REACH = 2.5;

    /**
     * A laid card: a fixed position with two tick stamps taken from rt.now(). The card is inert
     * before armedAt and is removed by tick once now reaches until.
     */
    static final class Trap {
        final class_243 pos;
        final int armedAt;   // tick from which the card is armed
        /**
         * Expiry tick. The card is gone on the first tick where now >= until, so a card laid at
         * tick 100 is last seen at tick 499.
         */
        final int until;

        /**
         * RiggedTable.start builds cards with armedAt = now + 15 and until = now + 400, which
         * gives 15 ticks of arming and 20 s of life.
         */
        Trap(class_243 pos, int armedAt, int until) { this.pos = pos; this.armedAt = armedAt; this.until = until; }
    }

    // ============== State ==============

    static final class State {
        /**
         * NONE means no bet. When it is not NONE, target is expected to be non-null, and betOn
         * checks both.
         */
        int bet;                 // NONE/...
        class_1309 target;
        /**
         * betEnd is exclusive in practice: tick resolves the bet on the first tick where now >=
         * betEnd. Raise pushes betEnd out by 20.
         */
        int betStart, betEnd;    // now-clock
        /**
         * Only 1 or 2 here: openBet and closeBet reset it to 1 and Raise sets it to 2. Chip gains
         * and losses, seal length and stun length all scale by it.
         */
        int stakes = 1;          // multiplier: Raise doubles and +1s
        float myTaken, theirTaken; // damage seen in the current bet window
        /**
         * Baselines from the last tick. Only drops below them are added to myTaken and theirTaken,
         * so healing never reduces a total.
         */
        float myHp, theirHp;     // HP trackers for damage-in-window deltas
        Hit incoming;            // last hit seen in onIncoming - consumed by onDamaged
        /**
         * Tick stamp set by Fold.start. onIncoming reduces hits only while now < foldUntil and the
         * current action is Fold.
         */
        int foldUntil;
        /**
         * Chips staked in a Showdown, taken from the whole resource by All In. closeBet zeroes it,
         * so win, lose and noContest read it before closing.
         */
        int pot;                 // showdown pot
        /**
         * Position when the bet opened. tick treats moving more than 6 blocks from here as having
         * left the seat.
         */
        class_243 seat;          // where the bet was called
        /**
         * Recomputed from scratch every tick. It drives the HUD bit 4, the "Deal!" label, the
         * ready prompt and whether RiggedTable.followUp can deal.
         */
        boolean trapLive;        // an armed trap has an enemy near it
        /**
         * Remembers whether the K_CARD prompt is currently up, so tick clears it once and does not
         * send an empty tag every tick.
         */
        boolean cardShown;
        final List<Trap> traps = new ArrayList<>();
    }

    // ============== Setup ==============

    public Osiris() {
        // Sets the display values the base kit reads. Chips are the resource, capped at 10 by
        // resourceMax.
        super("osiris", "Osiris");
        rig = RigFamily.HUMANOID;
        modelScale = 1.1f;
        palette = new int[]{0x8A5A2B, 0x23343B, 0xC23A2B, 0xF5D36B};
        resourceName = "Soul Chips";
        reserve = false;
        resourceColor = 0xFFE8B84A;
        resourceMax = 10;
        resourceHow = "Chips are won only by winning bets (+2, +4 when raised). Losing a bet costs chips. "
                + "Spend 1 to Raise or to rig a table; 4+ goes All In.";
        role = "Gambler / wager control";
        canonStats = "EDDCDD";
        user = "Daniel J. D'Arby";
        part = 3;
        plan = "Call a bet they can't ignore, cheat to tilt it, and cash the soul chips "
                + "you win into an All-In soul grab.";

        set(Slot.JAB, new CardFlick());
        set(Slot.HEAVY, new Backhand());
        set(Slot.SIGNATURE, new BetFirstBlood());
        set(Slot.SPECIAL_1, new BetCleanHands());
        set(Slot.SPECIAL_2, new RiggedTable());
        set(Slot.DEFENSIVE, new Fold());
        set(Slot.MOBILITY, new Shuffle());
        set(Slot.ULTIMATE, new AllIn());
    }

    /**
     * Each runtime gets its own State, and rt.st() returns it in every static helper.
     */
    @Override public Object newState() { return new State(); }
    /**
     * A fresh user starts with 3 chips. That is enough for Raise and a card, but not for All In,
     * which needs 4.
     */
    @Override public float startResource() { return 3f; }
    /**
     * Reports whole chips only. For example, 3.5 chips after a half-pot refund shows as 3.
     */
    @Override public int extra(StandRuntime rt) { return (int) rt.resource; }

    // ============== Bet core ==============

    static boolean betOn(StandRuntime rt) {
        // A bet counts as live only when both a kind and a target are set. This is the test that
        // blocks a second bet and that enables Raise.
        State s = rt.st();
        return s.bet != NONE && s.target != null;
    }

    /**
     * Packs bet state into bits: 1 means a bet is on, 2 means raised, 4 means a trap is live. A
     * raised bet with a live card gives 7. Backhand.label reads bit 1 and RiggedTable.label reads
     * bit 4.
     */
    @Override
    public int hudFlags(StandRuntime rt) {
        State s = rt.st();
        int f = 0;
        if (betOn(rt)) f |= 1;
        if (s.stakes > 1) f |= 2;
        if (s.trapLive) f |= 4;
        return f;
    }

    /**
     * Resets the window counters and stakes, then takes fresh HP baselines from both sides, so
     * damage taken before the bet never counts. Callers make sure no other bet is open: Bet.start
     * checks betOn, and All In calls closeBet first.
     */
    static void openBet(StandRuntime rt, int kind, class_1309 target, int ticks) {
        State s = rt.st();
        s.bet = kind;
        s.target = target;
        s.betStart = rt.now();
        // A 120-tick bet opened at tick 1000 ends on the first tick at or after 1120.
        s.betEnd = rt.now() + ticks;
        s.stakes = 1;
        s.myTaken = 0;
        s.theirTaken = 0;
        // Baselines must be set here. tick only compares against them, so stale values from an
        // earlier bet would add phantom damage on the first tick.
        s.myHp = rt.p.method_6032();
        s.theirHp = target.method_6032();
        s.seat = rt.p.method_19538();
        // Mark the target for the length of the bet.
        target.method_6092(new class_1293(class_1294.field_5912, ticks + 5, 0, false, false));
        // Shows the countdown right away instead of waiting for the next tick that falls on a
        // multiple of 10.
        showBet(rt);
        // Only Clean Hands needs its rule explained to the target, because First Blood is just the
        // first clean hit.
        if (kind == CLEAN_HANDS) {
            BatchFUtil.tell(target, "Take less damage than " + rt.p.method_5477().getString()
                    + ". Ties go to the house.");
        }
        rt.soundAt(target.method_19538(), class_3417.field_14627, 1f, 0.6f);
        rt.level().method_14199(GOLD, target.method_23317(), target.method_23318()
                + target.method_17682() + 0.4, target.method_23321(), 15, 0.3, 0.1, 0.3, 0);
    }

    /**
     * Whole seconds left, rounded up: 21 ticks gives (21 + 19) / 20 = 2, 20 ticks gives 1, and 0
     * or a negative value gives 0.
     */
    static int secsLeft(State s, int now) {
        return Math.max(0, (s.betEnd - now + 19) / 20);
    }

    /**
     * Rounds to one decimal for display: 3.14159 becomes 31.4159, rounds to 31, and shows as 3.1.
     */
    static String hp(float v) {
        return String.valueOf(Math.round(v * 10f) / 10f);
    }

    /**
     * Refreshes the countdown tags on both sides with a 15-tick life. tick calls it every 10
     * ticks, so the tags never lapse while the bet runs.
     */
    static void showBet(StandRuntime rt) {
        State s = rt.st();
        class_1309 t = s.target;
        // Returns without drawing once a bet has closed, so a late call after closeBet shows
        // nothing.
        if (s.bet == NONE || t == null) return;
        int sec = secsLeft(s, rt.now());
        String text;
        int color;
        if (s.bet == SHOWDOWN) {
            text = "ALL IN: POT " + s.pot + " CHIPS " + sec + "s";
            color = 0xFFFF5A5A;
        } else {
            // stakes > 1 can only mean a Raise, hence the fixed x2 label and pink colour.
            text = (s.stakes > 1 ? "BET x2: " : "BET: ")
                    + (s.bet == FIRST_BLOOD ? "FIRST CLEAN HIT " : "LESS DMG ") + sec + "s";
            color = s.stakes > 1 ? 0xFFFF8AC8 : 0xFFFFC94A;
        }
        Tags.show(rt.p, K_BET, text, color, 15);
        Tags.show(t, K_BET, text, color, 15);
        if (s.bet == CLEAN_HANDS) { // live damage totals for both sides
            // Green = ahead, red = behind, white = nobody has taken damage yet.
            // Ties count for the house.
            boolean played = s.myTaken > 0.01f || s.theirTaken > 0.01f;
            // Uses <= because a tie counts for the house. For example, 3.0 taken against 3.0 shows
            // the user as ahead.
            boolean houseAhead = s.myTaken <= s.theirTaken;
            int mine = !played ? 0xFFF0F0F0 : (houseAhead ? 0xFF7CFF7C : 0xFFFF5A5A);
            int theirs = !played ? 0xFFF0F0F0 : (houseAhead ? 0xFFFF5A5A : 0xFF7CFF7C);
            Tags.show(rt.p, K_DMG, "TOOK " + hp(s.myTaken), mine, 15);
            Tags.show(t, K_DMG, "TOOK " + hp(s.theirTaken), theirs, 15);
            // Personal readout ordered from the viewer's side. The user sees their own total
            // first, and a player target gets the mirror image.
            Tags.showTo(rt.p, rt.p, K_DMG, "YOU " + hp(s.myTaken) + " vs " + hp(s.theirTaken), mine, 15);
            if (t instanceof class_3222 tp)
                Tags.showTo(tp, t, K_DMG, "YOU " + hp(s.theirTaken) + " vs " + hp(s.myTaken), theirs, 15);
        }
    }

    // Result text shown for 30 ticks.
    static void flash(class_1297 on, String text, int color) {
        // Silently does nothing for a null entity, so callers can pass the target of a bet that
        // may already be gone.
        if (on != null) Tags.show(on, K_RESULT, text, color, 30);
    }

    /**
     * Ends any bet without paying or charging. Tags are cleared first and the target's marker
     * effect is removed. Clearing incoming stops a stored hit from a closed bet from settling a
     * later one. Traps and foldUntil are left alone.
     */
    static void closeBet(StandRuntime rt) {
        State s = rt.st();
        Tags.clear(rt.p, K_BET);
        Tags.clear(rt.p, K_DMG);
        if (s.target != null) {
            s.target.method_6016(class_1294.field_5912);
            Tags.clear(s.target, K_BET);
            Tags.clear(s.target, K_DMG);
        }
        s.bet = NONE;
        s.target = null;
        s.stakes = 1;
        s.incoming = null;
        s.pot = 0;
    }

    /**
     * Pays out the open bet. Stakes, kind, pot and target are copied before closeBet erases them,
     * which is why the payout can still use them after the bet is closed.
     */
    static void win(StandRuntime rt) {
        State s = rt.st();
        class_1309 t = s.target;
        int k = s.stakes;
        int kind = s.bet;
        int pot = s.pot;
        closeBet(rt);
        // With no target, closeBet has still run, so the bet is cleared but nothing is paid.
        if (t == null) return;
        StandRuntime ort = BatchFUtil.runtime(t);
        if (kind == SHOWDOWN) {
            // The Showdown refund is half the pot, added as a float. A pot of 5 adds 2.5, while
            // the flash below uses integer division and shows +2.
            rt.addResource(pot / 2f);
            // Damage is 1 plus 1 per pot chip, capped at 10. A pot of 6 deals 7, and a pot of 12
            // deals 10.
            float dmg = Math.min(10f, 1f + 1f * pot);
            // The hit is scheduled one tick later, and the scheduled code checks again that the
            // target is alive before hitting.
            rt.schedule(1, () -> {
                if (!t.method_5805()) return;
                Hit h = Hit.of(rt.p, t, dmg).stun(20).flags(80).slot(Slot.ULTIMATE);
                h.origin = t.method_19538();
                Combat.hit(h);
                rt.soundAt(t.method_19538(), class_3417.field_23060.comp_349(), 2f, 0.6f);
            });
            // Only targets with their own stand runtime lose charge. Others just get the flash
            // text without "HALF CHARGE".
            if (ort != null) ort.resource *= 0.5f; // halve their stand's charge
            flash(t, ort != null ? "SOUL TAKEN: HALF CHARGE" : "SOUL TAKEN", 0xFFFF5A5A);
            flash(rt.p, "SHOWDOWN WON +" + (pot / 2), 0xFFFFC94A);
            chipFx(rt, t.method_19538().method_1031(0, t.method_17682() * 0.7, 0), rt.p.method_19538().method_1031(0, 1.2, 0));
            rt.sound(class_3417.field_14709, 0.8f, 1.2f);
            return;
        }
        // Ordinary wins pay 2 per stake: +2 chips, or +4 when raised.
        rt.addResource(2 * k);
        if (kind == FIRST_BLOOD) { // seal their moves (weakness for targets without a stand)
            if (ort != null) {
                // Seal length is 30 ticks per stake, so 60 when raised. The tag lasts for the
                // sealed value returned, but at least 30 ticks.
                int sealed = BatchFUtil.sealSlots(ort, 30 * k, Slot.HEAVY, Slot.SIGNATURE,
                        Slot.SPECIAL_1, Slot.SPECIAL_2);
                if (sealed > 0)
                    Tags.show(t, K_RESULT, "CHIP TAKEN: MOVES SEALED", 0xFFFF5A5A, Math.max(30, sealed));
                else
                    flash(t, "SOUL CHIP TAKEN", 0xFFFF5A5A);
            } else {
                // A target without a stand cannot be sealed, so it gets an effect for 30 ticks per
                // stake instead.
                t.method_6092(new class_1293(class_1294.field_5911, 30 * k, 0));
                flash(t, "SOUL CHIP TAKEN", 0xFFFF5A5A);
            }
        } else { // stamina drain + stun
            if (ort != null) ort.drainStamina(30 * k);
            // The 10-tick stun is not scaled by stakes. Only the stamina drain of 30 per stake and
            // the fallback effect of 40 ticks per stake scale.
            Status.of(t).stun(rt.now(), 10);
            if (ort == null) t.method_6092(new class_1293(class_1294.field_5909, 40 * k, 1));
            flash(t, ort != null ? "CHIP TAKEN: -" + (30 * k) + " STAMINA" : "SOUL CHIP TAKEN", 0xFFFF5A5A);
        }
        flash(rt.p, rt.p.method_5477().getString().toUpperCase(Locale.ROOT)
                + " WINS +" + (2 * k), 0xFFFFC94A);
        chipFx(rt, t.method_19538().method_1031(0, t.method_17682() * 0.7, 0), rt.p.method_19538().method_1031(0, 1.2, 0));
        rt.sound(class_3417.field_14709, 0.6f, 1.6f);
        rt.soundAt(t.method_19538(), class_3417.field_23060.comp_349(), 1.2f, 1.3f);
    }

    /**
     * Charges the user for a lost bet. As in win, the bet values are copied before closeBet runs.
     * The target may be null, and then only the user-side effects happen.
     */
    static void lose(StandRuntime rt, String why) {
        State s = rt.st();
        class_1309 t = s.target;
        int k = s.stakes;
        int kind = s.bet;
        int pot = s.pot;
        closeBet(rt);
        // A lost Showdown costs nothing more here, because All In already moved every chip into
        // the pot. The pot is simply not returned, and the user takes a 20-tick stun.
        if (kind == SHOWDOWN) {
            Status.of(rt.p).stun(rt.now(), 20);
            rt.deny(why);
            flash(rt.p, "POT LOST -" + pot, 0xFFFF5A5A);
        } else {
            // Costs 2 per stake and never goes below zero. With 1 chip left, a raised loss leaves
            // 0, not -3.
            rt.resource = Math.max(0, rt.resource - 2 * k);
            // First Blood losses stun 12 ticks per stake, so 24 when raised. Clean Hands losses
            // drain 25 stamina per stake instead.
            if (kind == FIRST_BLOOD) Status.of(rt.p).stun(rt.now(), 12 * k);
            else rt.drainStamina(25 * k);
            rt.deny(why);
            flash(rt.p, rt.p.method_5477().getString().toUpperCase(Locale.ROOT)
                    + " LOSES -" + (2 * k), 0xFFFF5A5A);
        }
        if (t != null) {
            flash(t, "BET WON", 0xFF7CFF7C);
            rt.soundAt(t.method_19538(), class_3417.field_14627, 1f, 1.6f);
            chipFx(rt, rt.p.method_19538().method_1031(0, 1.2, 0), t.method_19538().method_1031(0, t.method_17682() * 0.7, 0));
        }
        rt.sound(class_3417.field_15008, 0.8f, 0.8f);
    }

    /**
     * Ends a bet with no winner. Only a Showdown gives anything back, and it refunds the full pot.
     */
    static void noContest(StandRuntime rt) {
        State s = rt.st();
        class_1309 t = s.target;
        if (s.bet == SHOWDOWN) rt.addResource(s.pot); // a Showdown with no result refunds the pot
        closeBet(rt);
        flash(rt.p, "NO CONTEST", 0xFFF0F0F0);
        flash(t, "NO CONTEST", 0xFFF0F0F0);
    }

    /**
     * Charges the fold cost and then closes the bet. Fold.start calls it only when a bet is on.
     */
    static void fold(StandRuntime rt) {
        State s = rt.st();
        class_1309 t = s.target;
        int lost; // a folded bet costs 1 chip (2 if raised); a folded Showdown forfeits half the pot
        if (s.bet == SHOWDOWN) {
            // Half the pot rounded down comes back, and the loss is the rest. A pot of 7 refunds 3
            // and loses 4.
            lost = s.pot - s.pot / 2;
            rt.addResource(s.pot / 2);
        } else {
            // An ordinary fold costs the stake: 1 chip, or 2 if raised, floored at zero.
            lost = s.stakes;
            rt.resource = Math.max(0, rt.resource - lost);
        }
        closeBet(rt);
        flash(rt.p, "FOLD -" + lost + (lost == 1 ? " CHIP" : " CHIPS"), 0xFFF0F0F0);
        flash(t, rt.p.method_5477().getString().toUpperCase(Locale.ROOT) + " FOLDS", 0xFFF0F0F0);
    }

    /**
     * Draws 11 gold puffs at even steps from `from` to `to`, plus a soul burst at the start. win
     * draws from target to user and lose draws the reverse, so the flow shows who took the chips.
     */
    static void chipFx(StandRuntime rt, class_243 from, class_243 to) {
        for (int i = 0; i <= 10; i++) {
            class_243 p = from.method_35590(to, i / 10.0);
            rt.level().method_14199(GOLD, p.field_1352, p.field_1351, p.field_1350, 2, 0.05, 0.05, 0.05, 0);
        }
        rt.level().method_14199(SOUL, from.field_1352, from.field_1351, from.field_1350, 12, 0.2, 0.2, 0.2, 0.02);
    }

    // ============== Ticking: bets + traps ==============

    @Override
    public void tick(StandRuntime rt) {
        // Each tick first settles or updates an open bet, then ages and scans the traps. A bet
        // resolved above leaves the trap pass unaffected.
        State s = rt.st();
        int now = rt.now();

        if (s.bet != NONE) {
            class_1309 t = s.target;
            // A null target is given distance 0 only so the line does not fail. The next branch
            // turns that case into a no contest.
            double dist = t == null ? 0 : t.method_5739(rt.p);
            // Leaving your seat while far from the target loses the bet
            boolean iLeft = s.seat != null && rt.p.method_19538().method_1022(s.seat) > 6.0;
            // The checks run in priority order. A vanished target or a change of world is a no
            // contest, a dead target is a win, and leaving counts only after those.
            if (t == null || t.method_31481() || t.method_37908() != rt.p.method_37908()) {
                noContest(rt);
            } else if (!t.method_5805()) {
                win(rt);
            } else if (dist > TABLE && iLeft) {
                lose(rt, "You left the table!");
            } else if (dist > 20.0) {
                noContest(rt);
            } else {
                // Accumulate HP lost by each side since the last tick
                float mh = rt.p.method_6032(), th = t.method_6032();
                // Only drops since the last tick count. Going from 20 to 17 adds 3, while healing
                // only raises the baseline.
                if (mh < s.myHp) s.myTaken += s.myHp - mh;
                if (th < s.theirHp) s.theirTaken += s.theirHp - th;
                s.myHp = mh;
                s.theirHp = th;
                if (now % 10 == 0) showBet(rt);
                int left = s.betEnd - now;
                // A tick sound plays at 60, 40 and 20 ticks left, once per second for the last
                // three seconds of Clean Hands.
                if (s.bet == CLEAN_HANDS && left > 0 && left <= 60 && left % 20 == 0) {
                    rt.soundAt(rt.p.method_19538(), class_3417.field_15204.comp_349(), 1f, 1.2f);
                    rt.soundAt(t.method_19538(), class_3417.field_15204.comp_349(), 1f, 1.2f);
                }
                if (now % 10 == 0) { // the chips circle them
                    // The angle advances 0.3 radians per tick, and four chips sit a quarter turn
                    // apart, so they circle the target between refreshes.
                    double a = now * 0.3;
                    for (int i = 0; i < 4; i++) {
                        double b = a + i * Math.PI / 2;
                        rt.level().method_14199(GOLD, t.method_23317() + Math.cos(b) * 0.7,
                                t.method_23318() + 0.1, t.method_23321() + Math.sin(b) * 0.7, 1, 0, 0, 0, 0);
                    }
                }
                // Expiry is checked after the damage update, so a hit on the final tick still
                // counts.
                if (now >= s.betEnd) {
                    // Clean Hands with any damage goes to the house on ties. Clean Hands with 0
                    // against 0, or any First Blood or Showdown still open at expiry, ends as no
                    // contest, and for a Showdown that refunds the pot.
                    if (s.bet == CLEAN_HANDS && (s.myTaken > 0.01f || s.theirTaken > 0.01f)) {
                        if (s.myTaken <= s.theirTaken) win(rt);
                        else lose(rt, "I... lost?");
                    } else {
                        noContest(rt); // first-blood never landed / nobody hurt the other
                    }
                }
            }
        }

        // Traps: expire, show arming/armed particles, and flag when an enemy is near one
        s.traps.removeIf(n -> now >= n.until);
        // Reset before the loop so the flag reflects only cards that are armed and have a victim
        // on this tick.
        s.trapLive = false;
        for (Trap n : s.traps) {
            // Arming particles start higher and sink as armedAt nears. With 15 ticks to go they
            // are 0.3 above the base, which gives the arming countdown.
            if (now < n.armedAt) {
                // Still arming
                if (now % 2 == 0)
                    rt.level().method_14199(CARD, n.pos.field_1352,
                            n.pos.field_1351 + 0.1 + (n.armedAt - now) * 0.02,
                            n.pos.field_1350, 1, 0.02, 0.05, 0.02, 0);
                continue;
            }
            // Armed: a small stack of card particles
            if (now % 10 == 0)
                for (int i = 0; i < 3; i++)
                    rt.level().method_14199(CARD, n.pos.field_1352, n.pos.field_1351 + 0.1 + i * 0.12,
                            n.pos.field_1350, 1, 0, 0, 0, 0);
            // Only armed cards are scanned for victims, because arming cards skip here through the
            // continue above.
            List<class_1309> v = victimsAt(rt, n);
            if (!v.isEmpty()) {
                s.trapLive = true;
                if (now % 4 == 0)
                    rt.level().method_14199(SOUL, n.pos.field_1352, n.pos.field_1351 + 0.3,
                            n.pos.field_1350, 2, 0.1, 0.15, 0.1, 0);
                if (now % 10 == 0) rt.soundAt(n.pos, class_3417.field_17481, 0.5f, 2.0f);
            }
        }
        // Shows the prompt at once when it becomes true, then refreshes every 10 ticks so the
        // 15-tick tag stays up while a card is live.
        if (s.trapLive && (!s.cardShown || now % 10 == 0)) {
            Tags.showTo(rt.p, rt.p, K_CARD, "CARD READY: G", 0xFFFFC94A, 15);
            s.cardShown = true;
        } else if (!s.trapLive && s.cardShown) {
            Tags.showTo(rt.p, rt.p, K_CARD, "", 0, 0);
            s.cardShown = false;
        }
    }

    /**
     * Finds valid enemies near a card. The box spans 2.5 each side horizontally and 1.5
     * vertically, raised by 0.8, and is then narrowed to a true distance of at most 3.0. An enemy
     * in a box corner beyond 3.0 is not counted.
     */
    static List<class_1309> victimsAt(StandRuntime rt, Trap n) {
        class_238 box = new class_238(n.pos, n.pos).method_1009(TRAP_REACH, 1.5, TRAP_REACH)
                .method_989(0, 0.8, 0);
        return rt.level().method_8390(class_1309.class, box,
                e -> Hitbox.valid(rt.p, e) && e.method_19538().method_1022(n.pos) <= TRAP_REACH + 0.5);
    }

    /**
     * Clears everything this kit may have left on entities. An All In still in its telegraph has
     * the call tag on its target, which closeBet does not know about. Traps and card flags are
     * reset so no card or prompt survives the removal.
     */
    @Override
    public void onRemove(StandRuntime rt) {
        State s = rt.st();
        if (rt.action instanceof AllIn && ActionData.of(rt).target != null) // clear a mid-grab tag
            Tags.clear(ActionData.of(rt).target, K_ALLIN);
        closeBet(rt);
        s.traps.clear();
        s.trapLive = false;
        s.cardShown = false;
        Tags.clear(rt.p, K_CARD);
        Tags.clear(rt.p, K_RESULT);
        Tags.clear(rt.p, K_ALLIN);
    }

    // ============== Hooks ==============

    // First Blood / Showdown: our first clean hit on the bet's target wins
    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Only an unblocked, non-perfect-guarded hit on the bet's own target that dealt damage
        // wins. Hits with flag 64 do not count. The first 6 ticks after opening are ignored, so a
        // hit already in flight cannot settle the bet at once.
        State s = rt.st();
        if ((s.bet == FIRST_BLOOD || s.bet == SHOWDOWN) && hit.target == s.target
                && !hit.blocked && !hit.has(64) && !hit.perfectGuarded && hit.dealt > 0
                && rt.now() >= s.betStart + 6) {
            win(rt);
        }
    }

    /**
     * Never cancels a hit, because it always returns false. It only changes the hit during a Fold
     * and stores it for onDamaged.
     */
    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = rt.st();
        // Fold window: halve damage and cap stun
        if (rt.action instanceof Fold && rt.now() < s.foldUntil && !hit.has(32) && !hit.has(64)) {
            // Inside the 8-tick fold window, damage is halved and stun is capped at 4. A hit for 6
            // damage with 10 stun arrives as 3 damage with 4 stun. Hits flagged 32 or 64 are not
            // reduced.
            hit.damage *= 0.5f;
            hit.stun = Math.min(hit.stun, 4);
            rt.particles(CARD, rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2)).method_1031(0, 1, 0), 10, 0.3, 0.05);
        }
        // Remember the hit so onDamaged can check who landed it
        s.incoming = hit;
        return false;
    }

    // A hit actually landed: if the bet's target landed it unblocked, we lose
    @Override
    public void onDamaged(StandRuntime rt, float amount) {
        // Takes the hit stored by onIncoming and clears the slot at once, so each stored hit is
        // judged only once. With no stored hit the damage cannot be traced to the target and
        // nothing happens.
        State s = rt.st();
        Hit h = s.incoming;
        s.incoming = null;
        if ((s.bet == FIRST_BLOOD || s.bet == SHOWDOWN) && h != null && h.attacker != null
                && h.attacker == s.target && !h.blocked && rt.now() >= s.betStart + 6)
            lose(rt, "I... lost?");
    }

    // ============== Moves ==============

    // JAB: flick a card projectile; every third card triggers a shuffle cooldown.
    static final class CardFlick extends Move {
        /**
         * Card damage and stun per flick. LIFE is the projectile life and SHUFFLE is the jab
         * cooldown in ticks after a third card.
         */
        static final float DMG = 0.8f;
        static final int STUN = 2, LIFE = 8, SHUFFLE = 30;

        CardFlick() {
            super("Card Flick", 0);
            info = "Flick a card: 0.8 dmg, 2 stun, flies ~13 blocks. 3 per hand, then a 1.5 s shuffle";
        }

        /**
         * Alternates the jab animation by the parity of the current chain count, then fires after
         * a 2-tick windup.
         */
        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(rt.chain[Slot.JAB.ordinal()] % 2 == 0 ? 2 : 1);
            rt.windup(2);
            return true;
        }

        /**
         * Everything happens on tick 2, when the windup ends. Returning t < 8 keeps the action
         * running until tick 8.
         */
        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 2) {
                int s = Slot.JAB.ordinal();
                // A gap of more than 20 ticks since the last card starts a new hand, so slow
                // flicks never trigger the shuffle lockout.
                if (rt.now() - rt.chainAt[s] > 20) rt.chain[s] = 0;
                class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.6))
                        .method_1031(0, -0.15, 0);
                StandProjectileEntity card = Shots.projectile(rt, "os_card", DMG, STUN);
                card.size(0.6f);
                card.life = LIFE;
                card.push = 0.3;
                Shots.fire(rt, card, from, rt.look(), 1.6);
                rt.sound(class_3417.field_17481, 0.8f, 1.8f);
                rt.chain[s]++;
                rt.chainAt[s] = rt.now();
                // The count runs 1, 2, 3: the third card resets it to 0 and puts the jab on a
                // 30-tick cooldown.
                if (rt.chain[s] >= 3) { // third card: shuffle lockout
                    rt.chain[s] = 0;
                    rt.setCooldown(Slot.JAB, SHUFFLE);
                }
            }
            return t < 8;
        }
    }

    // HEAVY: a telegraphed backhand (6-tick windup, 3.5 dmg, 14 stun).
    // While a bet is on, the follow-up Raises: 1 chip, stakes x2, +1 s.
    static final class Backhand extends Move {

        /**
         * Cooldown 80 and 8 stamina cover the strike. A Raise through followUp does not go through
         * start and does not swing.
         */
        Backhand() {
            super("Osiris Backhand", 80);
            stamina = 8;
            info = "6-tick windup backhand: 3.5 dmg, 14 stun, 3.2 reach. Bet on: Raise (1 chip, stakes x2, +1 s)";
        }

        /**
         * Returns false only when no bet is on. Every denial still returns true, so while a bet is
         * on the press never turns into a swing.
         */
        @Override
        public boolean followUp(StandRuntime rt) { // Raise only while a bet is on
            if (!betOn(rt)) return false;
            State s = rt.st();
            if (s.bet == SHOWDOWN) {
                rt.deny("Everything is already on the table");
                return true;
            }
            if (s.stakes > 1) {
                rt.deny("Already raised");
                return true;
            }
            if (rt.resource < 1) {
                rt.deny("Raise needs 1 chip");
                return true;
            }
            // Stakes go to 2 and the window grows by 20 ticks. A bet with 50 ticks left now has
            // 70, and the marker effect is reapplied for 75 so it outlasts the longer bet.
            rt.spendResource(1);
            s.stakes = 2;
            s.betEnd += 20;
            if (s.target != null) {
                s.target.method_6092(new class_1293(class_1294.field_5912, s.betEnd - rt.now() + 5, 0, false, false));
                rt.soundAt(s.target.method_19538(), class_3417.field_14627, 1.2f, 0.4f);
            }
            showBet(rt);
            flash(rt.p, "RAISE! STAKES x2", 0xFFFF8AC8);
            rt.anim(11);
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(6);
            return true;
        }

        /**
         * The strike lands on tick 6 and the move ends at tick 14. A whiff adds 12 ticks of
         * recovery.
         */
        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                rt.anim(4);
                List<class_1309> hit = Strike.of(3.5f).reach(3.2).radius(0.7).stun(14)
                        .push(1.6, 0.2).sound(class_3417.field_14999, 0.8f).hit(rt);
                if (hit.isEmpty()) rt.recover(12);
            }
            return t < 14;
        }

        /**
         * Shows "Raise" whenever hudFlags bit 1 (a bet is on) is set, matching when followUp takes
         * the press.
         */
        @Override
        public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Raise" : name;
        }
    }

    /** Opens a bet of the given kind against the nearest target within TABLE. */
    abstract static class Bet extends Move {
        /**
         * Bet kind passed to openBet, and window length in ticks: 120 for First Blood and 100 for
         * Clean Hands.
         */
        final int kind, ticks;

        Bet(String name, int cooldown, int kind, int ticks) {
            super(name, cooldown);
            this.kind = kind;
            this.ticks = ticks;
            stamina = 6;
        }

        /**
         * Returns false on every path, so opening a bet is instant. With no target, the no-target
         * message wins even if a bet is already on, because that check comes first.
         */
        @Override
        public boolean start(StandRuntime rt) {
            // Looks for a target within TABLE, passing TABLE * 2.5 (30 blocks) as the second range
            // to findTarget.
            class_1309 t = BatchFUtil.findTarget(rt, TABLE, TABLE * 2.5);
            if (t == null) {
                rt.deny("No one to bet with");
                // A failed search is put on a 20-tick cooldown with 8 recovery ticks. A bet
                // already running only costs 10 ticks of cooldown.
                rt.setCooldown(rt.actionSlot, 20);
                rt.recover(8);
                return false;
            }
            if (betOn(rt)) {
                rt.deny("A bet is already on - fold first");
                rt.setCooldown(rt.actionSlot, 10);
                return false;
            }
            openBet(rt, kind, t, ticks);
            rt.anim(11);
            return false;
        }
    }

    /**
     * A 120-tick (6 s) First Blood bet with a 160-tick cooldown. Winning seals for 30 ticks per
     * stake, which matches the 1.5 s in the info text when raised.
     */
    static final class BetFirstBlood extends Bet {
        BetFirstBlood() {
            super("Bet: First Blood", 160, FIRST_BLOOD, 120);
            info = "Target within " + (int) TABLE + ": 6 s bet, first clean (unblocked) hit wins after 0.3 s. " +
                    "Win +2 chips & their X/Z/R/G sealed up to 1.5 s. "
                    + "Lose -2 chips & 12 stun. Leave your seat (6+ blocks) while " + (int) TABLE
                    + "+ from them = lose";
        }
    }

    /**
     * A 100-tick (5 s) Clean Hands bet with a 180-tick cooldown. Settlement happens in tick at
     * expiry.
     */
    static final class BetCleanHands extends Bet {
        BetCleanHands() {
            super("Bet: Clean Hands", 180, CLEAN_HANDS, 100);
            info = "Target within " + (int) TABLE + ": 5 s bet, whoever takes less damage wins; damaged ties" +
                    " go to you, 0-0 is no contest. Win +2 chips, they lose 30 stamina + 10 stun. Lose -2 chips, -25 stamina";
        }
    }

    // SPECIAL 2: rig the table. Lays a face-down card that never fires by itself;
    // once an enemy is near it, a second press deals it from the card's position.
    static final class RiggedTable extends Move {

        /**
         * resourceCost is set, and canStart and start also check and spend the chip themselves.
         */
        RiggedTable() {
            super("Rigged Table", 100);
            resourceCost = 1;
            stamina = 6;
            info = "1 chip: stand a face-down card up to 7 blocks away (2 max, 20 s; not within 2.5 of an enemy)."
                    + " It never fires by itself: when it twitches (an enemy within 2.5), press G again to Deal:" +
                    " 2 dmg + 8 stun to everyone near it. Counts as your hit in a bet";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 1) {
                rt.deny("Needs 1 chip");
                return false;
            }
            return true;
        }

        /**
         * Aims up to 7 blocks. On a miss the card goes 2 blocks ahead at foot level. Placement is
         * refused if any valid enemy is within a 2.5 box of the spot, before the chip is spent.
         */
        @Override
        public boolean start(StandRuntime rt) {
            State s = rt.st();
            class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 7, rt.p);
            class_243 at = r.method_17783() == class_239.class_240.field_1333
                    ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(2)) : r.method_17784();
            if (!rt.level().method_8390(class_1309.class,
                    new class_238(at, at).method_1014(2.5), e -> Hitbox.valid(rt.p, e)).isEmpty()) {
                rt.deny("Too close to them - rig it ahead");
                rt.setCooldown(Slot.SPECIAL_2, 10);
                return false;
            }
            // Spends first, then makes room. With 2 cards down, laying a third drops the oldest,
            // so the list holds at most MAX_TRAPS.
            rt.spendResource(1);
            while (s.traps.size() >= MAX_TRAPS) s.traps.remove(0);
            s.traps.add(new Trap(at, rt.now() + 15, rt.now() + 400));
            rt.anim(8);
            rt.soundAt(at, class_3417.field_17481, 1f, 0.8f); // laid quiet
            rt.level().method_14199(CARD, at.field_1352, at.field_1351 + 0.1, at.field_1350, 10, 0.3, 0.05, 0.3, 0);
            return false;
        }

        /**
         * Returns false unless a card is live and the user is idle. It then deals every armed card
         * with a victim at once, each hitting all enemies near it for 2 damage and 8 stun.
         */
        @Override // the first G only lays it; DEALING is a second press while one is live
        public boolean followUp(StandRuntime rt) {
            State s = rt.st();
            if (!s.trapLive || rt.busy()) return false;
            boolean dealt = false;
            // Deal every armed card with someone near it, not just the first
            for (Trap n : new java.util.ArrayList<>(s.traps)) {
                if (!s.traps.contains(n) || rt.now() < n.armedAt) continue; // still arming
                List<class_1309> near = victimsAt(rt, n);
                if (near.isEmpty()) continue;
                for (class_1309 e : near) {
                    Hit h = Hit.of(rt.p, e, 2).stun(8).push(0.3, 0.3).flags(2);
                    h.origin = n.pos;
                    Combat.hit(h);
                    flash(e, "RIGGED: BAD HAND", 0xFFFF5A5A);
                }
                rt.level().method_14199(CARD, n.pos.field_1352, n.pos.field_1351 + 0.6, n.pos.field_1350, 25, 0.4, 0.6, 0.4, 0.1);
                rt.soundAt(n.pos, class_3417.field_17481, 1.5f, 1.4f);
                s.traps.remove(n);
                dealt = true;
            }
            if (dealt) {
                // Resets the live flag and prompt at once. If an armed card still has a victim,
                // tick sets the flag again on the next tick.
                s.trapLive = false;
                s.cardShown = false;
                Tags.showTo(rt.p, rt.p, K_CARD, "", 0, 0);
                rt.anim(11);
            }
            return dealt;
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & 4) != 0 ? "Deal!" : name;
        }
    }

    // DEFENSIVE: Fold: forfeit part of the stake and hop back; hits in the first 8
    // ticks deal half damage with little stun.
    static final class Fold extends Move {

        /**
         * Fold works even with no bet open. It then only gives the hop and the 8-tick damage
         * window.
         */
        Fold() {
            super("Fold", 100);
            stamina = 8;
            info = "Fold the bet (forfeit half the stakes: 1 chip, 2 if raised, half a Showdown pot) and hop back" +
                    " 4 blocks; hits in the first 8 ticks deal half damage with little stun. 14 ticks recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = rt.st();
            if (betOn(rt)) fold(rt);
            // Opens the window used by onIncoming. It applies only while this Fold is still the
            // current action.
            s.foldUntil = rt.now() + 8;
            class_243 b = rt.flatLook().method_1021(-1);
            // Velocity is opposite the flat look direction, with a small lift of 0.3.
            rt.velocity(new class_243(b.field_1352 * 0.95, 0.3, b.field_1350 * 0.95));
            rt.anim(6);
            rt.sound(class_3417.field_17481, 1f, 0.6f);
            rt.particles(CARD, rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.5)).method_1031(0, 0.8, 0), 12, 0.3, 0.05);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // The active phase ends at tick 8, together with the end of the damage window, and is
            // followed by 14 ticks of recovery.
            if (t == 8) rt.recover(14);
            return t < 8;
        }
    }

    // MOBILITY: Shuffle, a quick step in the move direction,
    // or sideways relative to the look direction when standing still.
    static final class Shuffle extends Move {

        Shuffle() {
            super("Dealer's Shuffle", 60);
            stamina = 10;
            info = "Quick 4.5-block step in your move direction (sideways if standing still)";
        }

        /**
         * Returns false, so the step is a single impulse with no action ticks.
         */
        @Override
        public boolean start(StandRuntime rt) {
            class_243 mv = new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            class_243 f = rt.flatLook();
            // Uses the input direction when its squared length is over 0.001. Otherwise it steps
            // sideways: looking along (0, 0, 1) gives (-1, 0, 0).
            class_243 dir = mv.method_1027() > 0.001 ? mv.method_1029()
                    : new class_243(-f.field_1350, 0, f.field_1352);
            rt.velocity(new class_243(dir.field_1352 * 1.05, 0.2, dir.field_1350 * 1.05));
            rt.sound(class_3417.field_17481, 0.8f, 1.2f);
            rt.particles(CARD, rt.p.method_19538().method_1031(0, 0.3, 0), 8, 0.4, 0.02);
            return false;
        }
    }

    // ULTIMATE: All In. 4+ chips: lock on, 14-tick telegraph, then every chip
    // goes into the pot of a Showdown bet against the target.
    static final class AllIn extends Move {

        /**
         * resourceCost is set, and canStart checks 4 chips itself. The chips are actually taken at
         * tick 14, when the whole resource becomes the pot.
         */
        AllIn() {
            super("All In", 800);
            resourceCost = 4;
            info = "4+ chips: lock on (12 blocks), 14-tick telegraph, then every chip goes in a 6 s Showdown: " +
                    "first clean hit wins. Win: 1 + 1/chip dmg (max 10), take half their stand's charge, " +
                    "half the pot back. Lose: pot gone, 20 stun. Fold: half the pot back";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 4) {
                rt.deny("Needs 4 chips");
                return false;
            }
            return true;
        }

        /**
         * Stores the locked target in ActionData for tick and end. The call text shows the chip
         * count at the start, which may differ from the pot taken at tick 14.
         */
        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            d.target = BatchFUtil.findTarget(rt, TABLE, TABLE * 2.5);
            if (d.target == null) {
                rt.deny("No one to go all in against");
                rt.setCooldown(Slot.ULTIMATE, 100);
                rt.recover(15);
                return false;
            }
            rt.anim(7);
            rt.windup(14);
            rt.sound(class_3417.field_15193, 1.5f, 0.7f);
            String call = "ALL IN: " + (int) rt.resource + " CHIPS!";
            Tags.show(d.target, K_ALLIN, call, 0xFFFF5A5A, 18);
            Tags.show(rt.p, K_ALLIN, call, 0xFFFF5A5A, 18);
            return true;
        }

        /**
         * Ticks 0 to 13 show the telegraph. Tick 14 checks again and opens the Showdown, and ticks
         * 15 to 17 just finish the action.
         */
        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 tg = d.target;
            if (tg == null) return false;
            if (t < 14) { // telegraph particles over the target
                if (tg.method_5805() && t % 2 == 0) {
                    rt.level().method_14199(SOUL, tg.method_23317(), tg.method_23318()
                            + tg.method_17682() + 0.5, tg.method_23321(), 4, 0.3, 0.2, 0.3, 0.01);
                    rt.level().method_14199(GOLD, tg.method_23317(), tg.method_23318() + 0.1,
                            tg.method_23321(), 6, 0.6, 0.02, 0.6, 0);
                }
                return true;
            }
            if (t == 14) {
                Tags.clear(tg, K_ALLIN);
                Tags.clear(rt.p, K_ALLIN);
                rt.anim(11);
                // The target must still be alive, within TABLE and in line of sight at tick 14.
                // Otherwise the chips are kept and 20 recovery ticks follow.
                boolean ok = tg.method_5805() && tg.method_5739(rt.p) <= TABLE
                        && Hitbox.los(rt.level(), rt.p.method_33571(), tg.method_33571(), rt.p);
                if (!ok) {
                    rt.deny("They walked away from the table");
                    rt.recover(20);
                    return false;
                }
                State s = rt.st();
                // Closing without win, lose or fold means a running bet ends with no chip change,
                // not even a fold charge.
                closeBet(rt); // may be mid-bet; the grab supersedes it
                // The pot is the whole-number part of the chips. With 7.5 the pot is 7, and
                // resource is zeroed so the 0.5 is not kept.
                s.pot = (int) rt.resource;
                rt.resource = 0;
                openBet(rt, SHOWDOWN, tg, 120);
                rt.soundAt(tg.method_19538(), class_3417.field_17265, 1.5f, 0.6f);
            }
            return t < 18;
        }

        /**
         * Clears the call tags however the action ends, including a failed check or an
         * interruption during the telegraph.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            class_1309 tg = ActionData.of(rt).target;
            if (tg != null) Tags.clear(tg, K_ALLIN);
            Tags.clear(rt.p, K_ALLIN);
        }
    }

    // ============== Playbook ==============

    @Override
    public Playbook playbook() {
        // Options give weights and conditions for the AI. Most bet options require no bet on and
        // the jab ready, so a bet is only called when a follow-up card can land. The custom step
        // runs its own priority list.
        return new Playbook(
                "Flick cards from 7 and stand a rigged card in their path; call First Blood when they're "
                + "tied up or walking onto the card, Clean Hands while they're stunned, deal the card the "
                + "moment it twitches, Raise when the hit is a lock, Fold out of a bet that's about to go "
                + "wrong, and push 4+ chips All In on a hurt or stunned target")
            .range(7).keepAway(4).mobility(0.75f)
            .opt(Opt.tap(Slot.JAB).range(1.5, 12.5).lead(1.6).weight(2))
            .opt(Opt.tap(Slot.JAB).range(1.5, 12.5).lead(1.6).weight(6)
                .when(c -> betOn(c.rt)).note("cash the bet"))
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.1).weight(4)
                .when(c -> !betOn(c.rt)))   // close, nothing else
            // Call First Blood when they're tied up or near an armed card
            .opt(Opt.tap(Slot.SIGNATURE).range(2, 11.5).weight(7)
                .when(c -> !betOn(c.rt) && c.ready(Slot.JAB)
                    && (c.targetStunned() || c.targetLocked()
                        || (c.targetBusy() && c.dist > 4)
                        || cardNear(c))))
            // Or open it from long range while Fold is ready and they aren't guarding
            .opt(Opt.tap(Slot.SIGNATURE).range(8, 11.5).weight(2)
                .when(c -> !betOn(c.rt) && c.ready(Slot.JAB) && c.ready(Slot.DEFENSIVE)
                    && !c.targetGuarding())
                .note("long-range gamble, Fold ready"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(2, 11.5).weight(6)
                .when(c -> !betOn(c.rt) && c.ready(Slot.JAB) && c.targetStunned()))
            // Clean Hands from range while healthy and able to step away
            .opt(Opt.tap(Slot.SPECIAL_1).range(9, 11.5).weight(2)
                .when(c -> !betOn(c.rt) && c.ready(Slot.JAB) && c.ready(Slot.MOBILITY) && c.hp() > 0.5f))
            // Fold as a counter during a First Blood or Showdown bet
            .opt(Opt.tap(Slot.DEFENSIVE).counter()
                .when(c -> { State s = c.st(); return betOn(c.rt) && (s.bet == FIRST_BLOOD || s.bet == SHOWDOWN); }))
            .opt(Opt.tap(Slot.DEFENSIVE).counter()
                .when(c -> !betOn(c.rt) && c.incomingMelee()))
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.ULTIMATE).range(2, 11).weight(10)
                .when(c -> !betOn(c.rt) && c.ready(Slot.JAB)
                    && (c.meter() >= 6 || c.targetHp() < 0.55f
                        || c.targetStunned() || c.targetLockedFor(14))))
            .custom(c -> {
                // Priority order: deal a live card, then lay a card on the path, then Raise, then
                // fold a losing Clean Hands. The first action taken returns true and stops the
                // rest.
                State s = c.st();
                // A card is live: deal it
                if (s.trapLive && !c.busy()) {
                    c.followUp(Slot.SPECIAL_2);
                    return true;
                }
                // Lay a card on the path between us and the target
                if (s.traps.size() < MAX_TRAPS && c.ready(Slot.SPECIAL_2)
                        && c.meter() >= 2 && c.dist > 5 && c.dist < 11) {
                    // Aims 3.2 blocks out from the target toward the user, and accepts the spot
                    // only if it is within 6.8 of the user's eyes, inside RiggedTable's 7-block
                    // aim.
                    class_243 at = onPath(c, 3.2, 6.8);
                    if (at != null) {
                        c.tapAt(Slot.SPECIAL_2, at);
                        return true;
                    }
                }
                if (betOn(c.rt)) {
                    c.wantRange(5, 10, 10); // stay with the table/card path
                    int left = s.betEnd - c.now;
                    // Raises only once per bet, never in a Showdown, and only with at least 2
                    // chips, so 1 chip is left after the Raise.
                    if (s.stakes == 1 && s.bet != SHOWDOWN && c.meter() >= 2 && !c.busy()) {
                        boolean lock = s.bet == FIRST_BLOOD
                            && c.now >= s.betStart + 2 && (c.targetStunned() || c.targetLocked()) && c.dist < 10;
                        // Counts as ahead when the target has taken more than 2 damage beyond the
                        // user and over 30 ticks remain. For example, 5 against 2.5 with 40 ticks
                        // left.
                        boolean ahead = s.bet == CLEAN_HANDS && s.theirTaken > s.myTaken + 2 && left > 30;
                        if (lock || ahead) {
                            c.followUp(Slot.HEAVY);
                            return true;
                        }
                    }
                    // Clean Hands: when strictly losing a nearly finished bet, fold
                    // to cut the loss; a tied or winning bet is not folded
                    if (s.bet == CLEAN_HANDS && left < 25 && s.myTaken > s.theirTaken
                            && c.ready(Slot.DEFENSIVE)) {
                        c.tap(Slot.DEFENSIVE);
                        return true;
                    }
                }
                return false;
            });
    }

    // A point on the line from the target towards us, fromTarget blocks out from
    // the target; null if we're too close or the point is beyond reach.
    static class_243 onPath(Ctx c, double fromTarget, double reach) {
        // The direction is flattened to the horizontal plane. The user must be at least fromTarget
        // + 0.5 away, so with 3.2 that means 3.7 or more.
        if (c.target == null) return null;
        class_243 t = c.target.method_19538();
        class_243 d = c.me.method_19538().method_1020(t).method_18805(1, 0, 1);
        if (d.method_1033() < fromTarget + 0.5) return null;
        // Target at the origin with the user at (8, 0, 0) and fromTarget 3.2 gives (3.2, -0.1, 0),
        // about 4.8 from the user's eyes, which is within a reach of 6.8.
        class_243 p = t.method_1019(d.method_1029().method_1021(fromTarget)).method_1031(0, -0.1, 0);
        return p.method_1022(c.me.method_33571()) <= reach ? p : null;
    }

    /**
     * True if any armed card lies within 4.5 of the target. This is wider than the 3.0 deal range,
     * so First Blood can be called as the target walks toward a card.
     */
    static boolean cardNear(Ctx c) {
        State s = c.st();
        for (Trap n : s.traps)
            if (c.now >= n.armedAt && n.pos.method_1022(c.target.method_19538()) < 4.5)
                return true;
        return false;
    }

}
