/*
 * Runs a stand kit built around bets on other fighters, with all bookkeeping in one per-runtime
 * State reached through rt.st() or c.st(). Shake On It, or a hit caught by That's a Bet, calls
 * place, which records a Bet and a rebet lockout on the target's Debtor entry. Each tick then
 * checks open bets for guarding or running, while onIncoming checks them for hits on the user. A
 * broken bet goes to lose, which queues a Collection that tick hands to collect once its time
 * arrives: it takes meter, or else HP plus one owed debt. A bet that runs out goes to win, which
 * pays the target. Foreclosure spends the largest live debt, and the playbook drives the same
 * moves for the AI.
 */
package com.beltania.kits.part6;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.SandFigureEntity;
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
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Marilyn Manson — wager / debt collector. Shake on a bet under the current Terms (HANDS OFF, NO GUARD or
 * NO RUNNING); a broken bet sends the collector for the target's meter, or for their flesh and a debt if
 * they can't pay. Debts feed Foreclosure.
 */
public class MarilynManson extends StandKit {

    // --- Numbers ----------------------------------
    static final float TOOTH = 4.4f;                 // the gold tooth
    static final float TOOTH_APPRAISED = 5.0f;
    static final float WIN_FLESH = 1.0f;             // HP you pay when they win and you can't pay in Ledger
    /**
     * Particle options shared by every gold effect in this kit, built from a three-part vector of
     * fractions and a scale of 0.8.
     */
    static final class_2390 GOLD = new class_2390(new Vector3f(0.92f, 0.74f, 0.25f), 0.8f);
    /**
     * The Tags.show and Tags.clear calls below use these same keys as string literals, so a
     * renamed key must be changed in both places.
     */
    static final String K_BET = "mm_bet";
    static final String K_OWES = "mm_owes";
    static final String K_SAY = "mm_say";
    static final String K_ULT = "mm_ult";
    static final String K_APP = "mm_app";
    /**
     * Term ids 0, 1 and 2 index this array, so hudFlags, the label clamps and every term
     * comparison depend on this order.
     */
    static final String[] TERMS = {"HANDS OFF", "NO GUARD", "NO RUNNING"};
    static final int HANDS_OFF = 0;
    static final int NO_GUARD = 1;
    static final int NO_RUNNING = 2;
    /**
     * The move info calls 140 ticks 7 s.
     */
    static final int BET_TICKS = 140;
    static final int GRACE = 8;                      // ticks to comply before a bet can be broken
    /**
     * place adds this many ticks after the bet's end before the same target can be bet on again.
     */
    static final int NO_REBET = 60;
    /**
     * lose schedules each collection 8 ticks after the loss.
     */
    static final int COLLECT_WINDUP = 8;
    static final float STAKE = 10.0f;                // cost to make a bet
    static final float PAYOUT = 10.0f;               // paid out when they keep it

    // ================================== terms & the ledger ==================================
    static final class Bet {
        /**
         * One open bet, keyed in State.bets by its target.
         */
        final net.minecraft.class_1309 target;
        final int term;
        /**
         * start is the tick the bet was placed, and the 8-tick grace runs from it; until is the
         * tick at which a kept bet is won.
         */
        final int start, until;
        /**
         * Set only by lose; tick drops any bet carrying it.
         */
        boolean cheated;
        /**
         * tick treats a non-empty value as a broken term and also shows it in the loss tag.
         */
        String how = "";
        Bet(net.minecraft.class_1309 target, int term, int start, int until) {
            this.target = target; this.term = term; this.start = start; this.until = until;
        }
    }

    /** What one fighter owes, and the timers riding on them. */
    static final class Debtor {
        int owed;                  // owed (grows 1 per collection paid in flesh, max 5)
        int owedUntil;        // when owed will fade
        /**
         * Appraise sets this to now + 160; while now is below it, collect takes 37.5% instead of
         * 25% and Light Fingers lifts 4 instead of 2.
         */
        int appraisedUntil;
        int noBetUntil;          // no new bet on this target before this
    }

    /**
     * A pending collection; tick calls collect once now reaches at, and term picks which move gets
     * sealed.
     */
    static final class Collection {
        final net.minecraft.class_1309 target;
        final int at;
        final int term;
        /**
         * Spawned with a life of 30, so it stays in place across the 8-tick windup.
         */
        SandFigureEntity collector;
        Collection(net.minecraft.class_1309 target, int at, int term) {
            this.target = target; this.at = at; this.term = term;
        }
    }

    /**
     * Created once per runtime by newState, then shared by moves, the tick pass, the hit hooks and
     * the AI helpers.
     */
    static final class State {
        /**
         * The term queued for the next Shake On It, from 0 to 2, advanced by Terms.
         */
        int term = 0;
        /**
         * IdentityHashMap keys entities by reference, not by equals, so two distinct entities
         * never share an entry.
         */
        final java.util.Map<net.minecraft.class_1309, Bet> bets = new java.util.IdentityHashMap<>();
        final java.util.Map<net.minecraft.class_1309, Debtor> debtors = new java.util.IdentityHashMap<>();
        final java.util.List<Collection> collections = new java.util.ArrayList<>();
        /**
         * Every move seal made by this kit goes into this list; tick prunes it and onRemove
         * releases it.
         */
        final java.util.List<BatchCUtil.Seal> seals = new java.util.ArrayList<>();
        int guardUntil;           // That's a Bet
        /**
         * The target of a running Foreclosure telegraph; it is cleared at tick 14 of the move or
         * in end.
         */
        net.minecraft.class_1309 ultMark;
        SandFigureEntity ultCollector;
    }

    public MarilynManson() {
        super("marilyn_manson", "Marilyn Manson");
        this.rig = RigFamily.HUMANOID;
        this.palette = new int[]{0x3B2E4A, 0xD9C9A3, 0xE0B040, 0xFFF1B8};
        this.modelScale = 1.05f;
        this.resourceName = "Ledger";
        this.resourceColor = 0xFFE0B040;
        this.resourceHow = "Ledger is what you've collected: +2 per Light Fingers hit (they lose 2 meter), +3 per Fastball, +20 when a lost bet is paid in meter, +12 when it's paid in flesh. A bet costs 10 to make, and you pay 10 more when they win it. Foreclosure costs 60.";
        this.role = "Wager / debt collector";
        this.canonStats = "EAAAAC";
        this.user = "Miraschon";
        this.part = 6;
        this.plan = "Shake on a bet that suits the moment - hands off, no guard, no running - then make keeping it hard; every broken bet sends the collector for their meter or their flesh, and debts pile up to a foreclosure.";
        // extra() reports the sum of owed across all debtors under this name.
        this.extraName = "Owed";

        set(Slot.JAB, new LightFingers());
        set(Slot.HEAVY, new Fastball());
        set(Slot.SIGNATURE, new ShakeOnIt());
        set(Slot.SPECIAL_1, new Appraise());
        set(Slot.SPECIAL_2, new Terms());
        set(Slot.DEFENSIVE, new ThatsABet());
        set(Slot.MOBILITY, new SkipTown());
        set(Slot.ULTIMATE, new Foreclosure());
    }

    @Override
    public Object newState() {
        return new State();
    }

    /**
     * Public query for other code: true while the user holds an open bet on e.
     */
    public static boolean inBet(StandRuntime rt, net.minecraft.class_1309 e) {
        final State s = (State) rt.st();
        return s.bets.containsKey(e);
    }

    @Override
    public float startResource() {
        // 40 starting Ledger covers four 10-point stakes.
        return 40;
    }

    @Override
    public int extra(StandRuntime rt) {
        // owed is not checked against owedUntil here, but tick zeroes expired debts every tick, so
        // the sum only counts live ones.
        final State s = (State) rt.st();
        int n = 0;
        for (Debtor d : s.debtors.values())
            n += d.owed;
        return n;
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        final State s = (State) rt.st();
        // Term ids fit in two bits; the labels read this value back with hudFlags & 3 and clamp it
        // to the last term.
        return s.term & 3;
    }   // the HUD shows the queued TERM


    // ===================================== AI helpers =====================================
    static Bet betOn(Ctx c) {
        final State s = (State) c.st();
        return c.target == null ? null : s.bets.get(c.target);
    }
    static int owed(Ctx c) {
        final State s = (State) c.st();
        final Debtor d = c.target == null ? null : s.debtors.get(c.target);
        // Counts owed only while it hasn't faded, the same test collect and Foreclosure use.
        return d != null && c.now < d.owedUntil ? d.owed : 0;
    }
    /**
     * Same rule as canBetOn, but read through the AI context's clock.
     */
    static boolean canBet(Ctx c) {
        final State s = (State) c.st();
        if (c.target == null || s.bets.containsKey(c.target)) return false;
        final Debtor d = s.debtors.get(c.target);
        return d == null || c.now >= d.noBetUntil;
    }

    /** Term choice from the target's habits: guarded in the last 3 s -> [NO GUARD]; fleeing up close -> [NO RUNNING]; else [HANDS OFF]. */
    static int wantTerms(Ctx c) {
        // Stores the tick the target was last seen guarding under mm_guarded in the AI memory.
        if (c.targetGuarding() || (c.trt != null && c.trt.guarding)) c.memInt("mm_guarded", c.now);
        // A stored 0 counts as never guarded; for example, a guard seen at tick 500 gives NO GUARD
        // through tick 559, and at 560 the check falls through.
        if (c.now - c.memInt("mm_guarded") < 60 && c.memInt("mm_guarded") > 0) return 1;
        if (c.targetFleeing() && c.dist < 4) return 2; // running
        return 0; // HANDS OFF
    }

    @Override
    public Playbook playbook() {
        // The custom step below runs alongside the weighted options; it returns true only when it
        // has acted itself.
        return new Playbook(
                "Pick the terms that hurt them most, shake on the bet, then make it hard to keep: kite with fastballs on HANDS OFF, rush on NO GUARD, zone on NO RUNNING; appraise first so collections are worth more, and foreclose once debts pile up")
                .range(3)
                .mobility(0.65f)
                .opt(Opt.tap(Slot.JAB).range(0, 2.9).weight(2f)
                        .when(c -> {
                            final Bet b = betOn(c);
                            return b == null || b.term != 0; // on a HANDS OFF bet, let them be the one to touch; don't punch
                        }))
                .opt(Opt.tap(Slot.HEAVY).range(3, 18).weight(3f).lead(1.6).note("fastball"))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3).weight(2f).after(Slot.JAB, 12))
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 3.7).weight(7f)
                        .when(c -> canBet(c) && c.meter() >= 15 && ((State) c.st()).term == wantTerms(c))
                        .note("shake on it"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(3, 16).weight(3f)
                        .when(c -> c.targetIsPlayer() || c.targetIsNpc()).note("appraise"))
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 14).weight(10f)
                        .when(c -> owed(c) >= 2 || (owed(c) >= 1 && c.targetHp() < 0.5f)
                                || (betOn(c) != null && c.targetHp() < 0.35f)))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.DEFENSIVE).counter())
                .custom(c -> {
                    final State s = (State) c.st();
                    // Does nothing while the fighter is busy, so it never interrupts a move.
                    if (c.busy()) return false;
                    // Each Terms tap moves one step, so reaching the wanted term can take two taps
                    // on separate calls; the signature option then fires once the terms match.
                    if (canBet(c) && c.ready(Slot.SPECIAL_2) && c.ready(Slot.SIGNATURE) && s.term != wantTerms(c)
                            && c.dist < 5) {
                        c.tap(Slot.SPECIAL_2);
                        return true;
                    }
                    // an open bet is on the board: hold the range that makes it hard to keep
                    final Bet b = betOn(c);
                    if (b != null && b.term == 0) c.wantRange(5, 9, 12);          // HANDS OFF: kite with fastballs
                    else if (b != null && b.term == 2) c.wantRange(6, 11, 12);    // NO RUNNING: zone
                    else if (b != null && b.term == 1) c.wantRange(0, 2.6, 12);   // NO GUARD: rush
                    return false;
                });
    }

    // ===================================== bets & collections =====================================
    static Debtor debtor(State s, class_1309 e) {
        // Any lookup through here adds an entry; tick removes entries once nothing on them is
        // pending.
        return s.debtors.computeIfAbsent(e, k -> new Debtor());
    }

    /**
     * Overwrites any bet already on e, so callers test canBetOn first.
     */
    static void place(StandRuntime rt, class_1309 e, int term, int ticks) {
        final State s = (State) rt.st();
        final int now = rt.now();
        final Bet b = new Bet(e, term, now, now + ticks);
        s.bets.put(e, b);
        // Example: a 140-tick bet placed at tick 1000 ends at 1140, and no new bet on that target
        // is allowed before 1200.
        debtor(s, e).noBetUntil = now + ticks + 60;
        Tags.show(e, "mm_bet", "BET: " + TERMS[term] + " " + BatchCUtil.secs(ticks), -14006, 15);
        BatchCUtil.tell(e, "You took a bet: " + TERMS[term] + " for " + BatchCUtil.secs(ticks) + " - or you pay");
        BatchCUtil.particles(rt.level(), GOLD, e.method_19538().method_1031(0, e.method_17682() + 0.4, 0), 10, 0.3, 0.02);
        rt.soundAt(e.method_19538(), class_3417.field_14815, 0.9f, 0.7f);
    }

    static boolean canBetOn(StandRuntime rt, class_1309 e) {
        final State s = (State) rt.st();
        if (s.bets.containsKey(e)) return false;
        final Debtor d = s.debtors.get(e);
        return d == null || rt.now() >= d.noBetUntil;
    }

    /** They broke the terms: the collector shows up and collects after a short windup. */
    static void lose(StandRuntime rt, Bet b) {
        // Doesn't remove the bet; every caller removes it from State.bets right after this
        // returns.
        final State s = (State) rt.st();
        b.cheated = true;
        Tags.show(b.target, "mm_bet", "BET LOST: " + b.how, -42406, 30);
        rt.soundAt(b.target.method_19538(), class_3417.field_15008, 1.0f, 0.6f);
        // The collection fires 8 ticks from now, and the collector is summoned at once with a life
        // of 30.
        final Collection c = new Collection(b.target, rt.now() + 8, b.term);
        c.collector = summonCollector(rt, b.target, 30);
        s.collections.add(c);
        Tags.show(b.target, "mm_say", "COLLECTING...", -14006, 12);
    }

    /** They kept the terms: pay out 10 Ledger, or 1 HP if you can't. */
    static void win(StandRuntime rt, Bet b) {
        Tags.show(b.target, "mm_bet", "WON THE BET", -8585348, 30);
        rt.soundAt(b.target.method_19538(), class_3417.field_14709, 0.6f, 1.4f);
        // If the 10 can't be spent, the user's meter is zeroed and they take a 1.0-damage hit with
        // no attacker and 4 stun.
        if (!rt.spendResource(10)) {
            rt.resource = 0;
            final Hit h = Hit.of(null, rt.p, 1.0f).stun(4).flags(144);
            h.origin = rt.p.method_19538();
            Combat.hit(h);
            Tags.show(rt.p, "mm_say", "PAID IN FLESH", -42406, 25);
        } else {
            Tags.show(rt.p, "mm_say", "PAID OUT 10", -14006, 25);
        }
    }

    /** Spawns the collector figure beside the target, facing them. */
    static SandFigureEntity summonCollector(StandRuntime rt, class_1309 e, int life) {
        // Vector from the user to the target with its middle component zeroed, so it stays flat.
        class_243 side = e.method_19538().method_1020(rt.p.method_19538()).method_18805(1, 0, 1);
        // A near-zero vector, squared length below 0.0001 (user on top of the target), falls back
        // to a unit vector along the first axis; otherwise it is normalized.
        side = side.method_1027() < 0.0001 ? new class_243(1, 0, 0) : side.method_1029();
        // The spot is 1.1 along the flat perpendicular (minus third, 0, first components) plus 0.3
        // beyond the target along the user-to-target line.
        final class_243 at = e.method_19538()
                .method_1019(new class_243(-side.field_1350, 0, side.field_1352).method_1021(1.1))
                .method_1019(side.method_1021(0.3));
        final SandFigureEntity f = Shots.figure(rt, 2);
        final class_243 look = e.method_19538().method_1020(at);
        // Yaw from atan2 of the spot-to-target vector's negated first and third components; the
        // same yaw goes to all three setters so the figure fully faces the target.
        final float yaw = (float) Math.toDegrees(Math.atan2(-look.field_1352, look.field_1350));
        f.method_5808(at.field_1352, at.field_1351, at.field_1350, yaw, 0);
        f.method_5847(yaw);
        f.method_5636(yaw);
        // The figure's lifetime is decided by the caller: 30 for a collection, 34 for Foreclosure.
        f.life = life;
        f.noSandDust = true;
        f.onStruck = by -> false; // the collector can't be struck away
        rt.level().method_8649(f);
        BatchCUtil.particles(rt.level(), GOLD, at.method_1031(0, 1.2, 0), 12, 0.3, 0.02);
        rt.soundAt(at, class_3417.field_14879, 0.6f, 1.6f);
        return f;
    }

    /** Takes the debt in meter if they have it, else in flesh (+1 owed). Either way the cheating move is sealed. */
    static void collect(StandRuntime rt, Collection c) {
        // A dead target leaves no payment and no debt, and the caller still drops the collection.
        final State s = (State) rt.st();
        final class_1309 e = c.target;
        if (!BatchCUtil.alive(rt, e)) return;
        final Debtor d = debtor(s, e);
        final boolean appraised = rt.now() < d.appraisedUntil;
        final StandRuntime ort = BatchCUtil.runtime(e);
        // Example: a meter max of 100 gives cash 25, or 37.5 when appraised. A target with no
        // runtime gets 0, which forces the flesh path.
        final float cash = ort == null ? 0 : ort.kit.resourceMax * (appraised ? 0.375f : 0.25f);
        rt.anim(9);
        // Payment is all or nothing: holding less than cash takes none of it and falls through to
        // flesh.
        if (ort != null && cash > 0 && ort.resource >= cash) {
            ort.resource -= cash;
            rt.addResource(appraised ? 30 : 20);
            final Hit tooth = Hit.of(rt.p, e, appraised ? 5.0f : 4.4f).slot(Slot.SIGNATURE).stun(4).flags(176);
            tooth.origin = e.method_19538();
            Combat.hit(tooth);
            // The slot matches the broken term: NO RUNNING seals MOBILITY, NO GUARD seals
            // DEFENSIVE, and HANDS OFF seals HEAVY, each for 40 ticks.
            final Slot gone = c.term == 2 ? Slot.MOBILITY : c.term == 1 ? Slot.DEFENSIVE : Slot.HEAVY;
            BatchCUtil.seal(e, 40, s.seals, gone);
            Tags.show(e, "mm_say", "PAID: " + Math.round(cash) + " " + ort.kit.resourceName.toUpperCase(Locale.ROOT),
                    -14006, 30);
            BatchCUtil.particles(rt.level(), class_2398.field_29643, e.method_19538().method_1031(0, 1.0, 0), 14, 0.3, 0.1);
            rt.soundAt(e.method_19538(), class_3417.field_26980, 1.2f, 1.6f);
            return;
        }
        // can't pay: paid in flesh
        if (ort != null) ort.resource = 0;
        final Hit h = Hit.of(rt.p, e, appraised ? 5.3f : 4.4f).slot(Slot.SIGNATURE).stun(6).flags(176);
        h.origin = e.method_19538();
        Combat.hit(h);
        final Slot take = c.term == 2 ? Slot.MOBILITY : c.term == 1 ? Slot.DEFENSIVE : Slot.HEAVY;
        // A seal count of 0 means nothing was sealed, so a generic message is shown.
        final String part = BatchCUtil.seal(e, 40, s.seals, take) > 0 ? "TAKEN: " + BatchCUtil.moveName(ort, take)
                : "TAKEN: A LIVER";
        Tags.show(e, "mm_say", part, -42406, 30);
        // An expired debt restarts from 0 before the +1, capped at 5; for example, a live 3
        // becomes 4, a faded 3 becomes 1, and a live 5 stays 5.
        d.owed = Math.min(5, (rt.now() < d.owedUntil ? d.owed : 0) + 1);
        // Each flesh payment restarts the whole debt's 600-tick fade.
        d.owedUntil = rt.now() + 600;
        rt.addResource(12);
        BatchCUtil.particles(rt.level(), class_2398.field_11209, e.method_19538().method_1031(0, 1.0, 0), 6, 0.3, 0.1);
        rt.soundAt(e.method_19538(), class_3417.field_17614, 1.0f, 0.7f);
    }

    @Override
    public void tick(StandRuntime rt) {
        final State s = (State) rt.st();
        final int now = rt.now();
        final class_3218 level = rt.level();
        // Loops over a snapshot because entries are removed inside the loop.
        for (Map.Entry<class_1309, Bet> en : new ArrayList<>(s.bets.entrySet())) {
            // Skips an entry whose bet was replaced or removed after the snapshot was taken.
            if (s.bets.get(en.getKey()) != en.getValue()) continue;
            final Bet b = en.getValue();
            final class_1309 e = b.target;
            // A dead target, or one more than 32 away, ends the bet with neither a win nor a loss.
            if (!BatchCUtil.alive(rt, e) || e.method_5739(rt.p) > 32) {
                if (e.method_5805()) Tags.clear(e, "mm_bet");
                s.bets.remove(en.getKey());
                continue;
            }
            // Nothing counts as a break during the first 8 ticks, the grace window shown as STOP
            // NOW.
            if (!b.cheated && now - b.start >= 8) {
                final StandRuntime ort = BatchCUtil.runtime(e);
                if (b.term == 1 && ((ort != null && ort.guarding) || e.method_6039())) b.how = "GUARDED";
                // HANDS OFF isn't tested here; onIncoming catches that break when the hit arrives.
                if (b.term == 2
                        && (e.method_5624() || (ort != null && ort.action != null && ort.actionSlot == Slot.MOBILITY)))
                    b.how = "RAN";
                if (!b.how.isEmpty()) {
                    lose(rt, b);
                    s.bets.remove(en.getKey());
                    continue;
                }
            }
            // Drops any bet already marked cheated so it can never also be won.
            if (b.cheated) {
                s.bets.remove(en.getKey());
                continue;
            }
            // Example: a bet from tick 1000 to 1140 that survives to 1140 is won, and the user
            // pays.
            if (now >= b.until) {
                win(rt, b);
                s.bets.remove(en.getKey());
                continue;
            }
            // Every 10 ticks the tag is refreshed with the time left, flagged while the grace
            // window still runs.
            if (now % 10 == 0) {
                final String wait = now - b.start < 8 ? " (STOP NOW)" : "";
                Tags.show(e, "mm_bet", "BET: " + TERMS[b.term] + " " + BatchCUtil.secs(b.until - now) + wait, -14006, 15);
            }
            if (now % 8 == 0)
                level.method_14199(GOLD, e.method_23317(), e.method_23318() + e.method_17682() + 0.5, e.method_23321(),
                        1, 0.15, 0.05, 0.15, 0.0);
        }
        // Snapshot for the same reason as the bet loop; the contains check skips collections
        // already removed.
        for (Collection c : new ArrayList<>(s.collections)) {
            if (!s.collections.contains(c)) continue;
            // Trail particles every other tick while the collector exists and the target is alive.
            if (c.collector != null && !c.collector.method_31481() && BatchCUtil.alive(rt, c.target) && now % 2 == 0) {
                final class_243 at = c.collector.method_19538();
                level.method_14199(GOLD, at.field_1352, at.field_1351 + 1.2, at.field_1350, 1, 0.2, 0.4, 0.2, 0.0);
            }
            // Collects even if the collector figure is gone, since collect only needs the target
            // alive.
            if (now >= c.at) {
                collect(rt, c);
                s.collections.remove(c);
            }
        }
        // An explicit iterator allows it.remove during the loop without a snapshot.
        final Iterator<Map.Entry<class_1309, Debtor>> it = s.debtors.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<class_1309, Debtor> en = it.next();
            final class_1309 e = en.getKey();
            final Debtor d = en.getValue();
            if (!BatchCUtil.alive(rt, e)) {
                if (e.method_5805()) {
                    Tags.clear(e, "mm_owes");
                    Tags.clear(e, "mm_app");
                }
                it.remove();
                continue;
            }
            // A faded debt is zeroed here, which keeps extra() and the OWES tag accurate.
            if (d.owed > 0 && now >= d.owedUntil) {
                d.owed = 0;
                Tags.clear(e, "mm_owes");
            }
            if (d.owed > 0 && now % 10 == 0) Tags.show(e, "mm_owes", "OWES " + d.owed, -14006, 15);
            if (now < d.appraisedUntil && now % 10 == 0)
                Tags.show(e, "mm_app", "APPRAISED " + BatchCUtil.secs(d.appraisedUntil - now), -14006, 15);
            // The entry is dropped only when no debt, appraisal, rebet lockout or open bet
            // remains, so a lockout survives the bet that set it.
            if (d.owed <= 0 && now >= d.appraisedUntil && now >= d.noBetUntil && !s.bets.containsKey(e)) it.remove();
        }
        BatchCUtil.prune(s.seals);
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Blocked, perfect-guarded and 4096-flagged hits give no Ledger and lift nothing.
        if (hit.blocked || hit.perfectGuarded || hit.has(4096)) return;
        final State s = (State) rt.st();
        if (rt.action instanceof LightFingers && hit.has(1)) {
            final Debtor d = s.debtors.get(hit.target);
            // Example: a target with 3 meter that is appraised loses 4 and drops to 0 (clamped),
            // yet the user still gains the full 2.
            final float lift = d != null && rt.now() < d.appraisedUntil ? 4 : 2;
            final StandRuntime ort = BatchCUtil.runtime(hit.target);
            if (ort != null) ort.resource = Math.max(0, ort.resource - lift);
            rt.addResource(2);
        } else if (hit.has(2) && hit.via instanceof StandProjectileEntity) {
            rt.addResource(3);
        }
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        final State s = (State) rt.st();
        final int now = rt.now();
        // light blows don't break the handshake windup
        if (rt.action instanceof ShakeOnIt && now < rt.windupUntil && hit.stun < 12 && !hit.has(32) && !hit.has(64))
            hit.stun = 0;
        final class_1309 a = hit.attacker;
        if (a != null && a != rt.p) {
            final Bet b = s.bets.get(a);
            if (b != null && !b.cheated) {
                // HANDS OFF: any hit from the bettor on the user after the 8-tick grace loses the
                // bet; during the grace it is ignored.
                if (b.term == 0 && now - b.start >= 8) {
                    b.how = "TOUCHED YOU";
                    lose(rt, b);
                    s.bets.remove(a);
                } else if (b.term != 0 && hit.stun >= 10 && !hit.has(4096)) {
                    s.bets.remove(a);
                    Tags.show(a, "mm_bet", "BET CALLED OFF", -986896, 25);
                }
            }
        }
        // Only the first qualifying hit in the window is halved, because guardUntil is zeroed
        // here; the flag tells ThatsABet.tick a hit was caught.
        if (rt.action instanceof ThatsABet && now < s.guardUntil && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            s.guardUntil = 0;
            hit.damage *= 0.5f;
            ActionData.of(rt).flag = true;
            rt.sound(class_3417.field_14933, 1.0f, 0.7f);
            // A flag-1 attacker within 4 who can be bet on gets a free 60-tick HANDS OFF bet;
            // place spends no Ledger.
            if (a != null && a != rt.p && hit.has(1) && a.method_5739(rt.p) <= 4 && canBetOn(rt, a)) {
                // Runs one tick later and checks alive and canBetOn again, since either may change
                // in between.
                rt.schedule(1, () -> {
                    if (BatchCUtil.alive(rt, a) && canBetOn(rt, a)) place(rt, a, 0, 60);
                });
            }
        }
        return false;
    }

    @Override
    public void onRemove(StandRuntime rt) {
        final State s = (State) rt.st();
        // A runtime with no state has nothing to clean up.
        if (s == null) return;
        for (Bet b : s.bets.values()) Tags.clear(b.target, "mm_bet");
        s.bets.clear();
        for (Map.Entry<class_1309, Debtor> en : s.debtors.entrySet()) {
            Tags.clear(en.getKey(), "mm_owes");
            Tags.clear(en.getKey(), "mm_app");
        }
        s.debtors.clear();
        for (Collection c : s.collections) {
            if (c.collector != null && !c.collector.method_31481()) c.collector.method_31472();
            Tags.clear(c.target, "mm_say");
        }
        s.collections.clear();
        // Releases every seal this kit recorded, not just the ones still pending.
        BatchCUtil.unseal(s.seals);
        if (s.ultMark != null) Tags.clear(s.ultMark, "mm_ult");
        s.ultMark = null;
        // Despawns a Foreclosure collector that is still alive.
        if (s.ultCollector != null && !s.ultCollector.method_31481()) s.ultCollector.method_31472();
        s.ultCollector = null;
        Tags.clear(rt.p, "mm_say");
    }

    // ====================================== MOVES ======================================

    /**
     * Light Fingers — two quick blows (1.5, 1.8), reach 2.9. Each that connects lifts 2 of their stand's
     * resource (4 if they're APPRAISED) and gives you +2 Ledger.
     */
    static final class LightFingers extends ChainJab {
        /**
         * The Ledger gain and meter lift come from onDealtHit, which checks that the current
         * action is a LightFingers.
         */
        LightFingers() {
            super("Light Fingers", 3, 5,
                    Strike.of(1.5f).reach(2.9).radius(0.5).stun(6).push(0.3).sound(net.minecraft.class_3417.field_14625, 1.3f),
                    Strike.of(1.8f).reach(2.9).radius(0.5).stun(10).push(0.7));
            info("2 quick blows (1.5, 1.8), 2.9 reach: each that connects lifts 2 of their stand's meter (4 if APPRAISED) and gives you +2 Ledger");
        }
    }

    /** Fastball — the 6-tick pitch: a fast ball, 3.5 dmg, 12 stun. +3 Ledger when it lands. */
    static final class Fastball extends Move {
        Fastball() {
            super("Fastball", 60);
            this.stamina = 8;
            info = "6-tick windup pitch: a fast ball (24 blocks): 3.5 dmg, 12 stun, pushed back. +3 Ledger when it lands";
        }
        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(6);
            return true;
        }
        @Override
        public boolean tick(StandRuntime rt, int t) {
            // The ball is fired on tick 6, the last windup tick, and the move holds until tick 12.
            if (t == 6) {
                rt.anim(8);
                final StandProjectileEntity p = Shots.projectile(rt, "mm_fastball", 3.5f, 12);
                p.size(0.55f);
                p.push = 0.8;
                p.life = 16;
                // The spawn point is 0.8 along the look direction and 0.2 below the result of
                // method_33571.
                final net.minecraft.class_243 from = rt.p.method_33571()
                        .method_1019(rt.look().method_1021(0.8))
                        .method_1031(0, -0.2, 0);
                Shots.fire(rt, p, from, rt.look(), 1.6);
                rt.sound(net.minecraft.class_3417.field_14873, 1.0f, 0.6f);
            }
            return t < 12;
        }
    }

    /**
     * Shake On It — the bet. A 6-tick handshake on whoever you're looking at within 3.8; if it isn't
     * guarded, they're in a bet on your current Terms for 7 s and the 10 Ledger stake is spent. Guarded
     * or missed: nothing spent, short lockout and a 2 s cooldown.
     */
    static final class ShakeOnIt extends Move {
        ShakeOnIt() {
            super("Shake On It", 60);
            this.stamina = 5;
            this.resourceCost = 10;
            info = "10 Ledger stake. 6-tick windup handshake (light blows don't stop it; 12+ stun does), 3.8 reach: 0.5 dmg, 6 stun, and if it isn't guarded they're in a bet (a counter or dodge doesn't get out of the handshake) on your current Terms (G) for 7 s - public, BET: over them. After 0.4 s to comply, breaking it loses: HANDS OFF = any hit on you; NO GUARD = guarding; NO RUNNING = sprinting or a mobility move. Lose: the collector (it can't be countered or dodged) comes for 25% of their meter, a gold tooth (4.4 dmg) and the move they cheated with (taken for up to 2 s), or 4.4 dmg and that move (+1 OWED) if they can't pay. Keep it: they win and you pay 10 Ledger (1 HP if you can't). A hit with 10+ stun from them calls it off (not on HANDS OFF). Guarded or missed: stake back, 2 s cooldown; 3 s before the same person can bet again";
        }
        @Override
        public boolean canStart(StandRuntime rt) {
            // This only checks that the stake is there; the 10 is spent in tick, and only when a
            // bet is actually placed.
            if (rt.resource < 10) {
                rt.deny("Needs 10 Ledger");
                return false;
            }
            return true;
        }
        @Override
        public boolean start(StandRuntime rt) {
            // Clears the per-action data before the windup starts.
            ActionData.reset(rt);
            rt.anim(3);
            rt.windup(6);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // Gold particles on even ticks 0, 2 and 4 mark the handshake before it resolves.
            if (t < 6 && t % 2 == 0) // the handshake — a gold lifeline anyone can see
                BatchCUtil.particles(rt.level(), GOLD, rt.p.method_33571().method_1019(rt.look().method_1021(1.6))
                        .method_1031(0, -0.4, 0), 2, 0.1, 0);
            if (t == 6) {
                rt.anim(9);
                final State s = (State) rt.st();
                // The first entity along the look line within 3.8, using a 0.55 radius.
                final net.minecraft.class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.8, 0.55);
                boolean placed = false;
                if (e != null) {
                    final Hit h = Hit.of(rt.p, e, 0.5f).stun(6).push(0.1).flags(1);
                    h.pushDir = rt.look();
                    final boolean landed = Combat.hit(h);
                    // a counter or dodge still shakes; only a guard refuses
                    boolean shook = landed || (!h.blocked && !h.perfectGuarded);
                    // The bet uses the term queued at resolution, not at the start, and lasts 140
                    // ticks; if spending the stake fails, nothing is placed.
                    if (shook && !h.blocked && !h.perfectGuarded && canBetOn(rt, e) && BatchCUtil.alive(rt, e) && rt.spendResource(10)) {
                        place(rt, e, s.term, 140);
                        placed = true;
                    } else if (h.blocked || h.perfectGuarded)
                        Tags.show(e, "mm_bet", "REFUSED", -986896, 20);
                }
                // No target, a refusal, a lockout or a failed spend all end here with 12 recovery
                // and a 40-tick cooldown.
                if (!placed) {
                    rt.recover(12); // nothing shaken, nothing owed: cheap, short lockout
                    BatchCUtil.shortCooldown(rt, Slot.SIGNATURE, 40);
                }
            }
            return t < 12;
        }

        @Override
        public String label(int hudFlags) {
            // hudFlags & 3 can reach 3, so it is clamped to the last term index.
            return "Bet: " + TERMS[Math.min(TERMS.length - 1, hudFlags & 3)];
        }
    }

    /** Appraise — the fighter you're facing is APPRAISED for 8 s and you see their cooldowns for 4 s; collections on them take more. */
    static final class Appraise extends Move {
        Appraise() {
            super("Appraise", 160);
            this.info = "The fighter you're looking at within 16: you see their move cooldowns for 4 s, and they're APPRAISED for 8 s - collections take 37.5% of their meter and 5 dmg (or 5.3 dmg), Light Fingers lifts 4. Nobody there: 1 s cooldown";
        }
        @Override
        public boolean start(StandRuntime rt) {
            final State s = (State) rt.st();
            // Looks within 16; if nobody is found, the move ends with a 20-tick cooldown and no
            // appraisal.
            final net.minecraft.class_1309 e = BatchCUtil.findTarget(rt, 16, 25);
            if (e == null) {
                rt.deny("No one to appraise");
                BatchCUtil.shortCooldown(rt, Slot.SPECIAL_1, 20);
                return false;
            }
            // 160 ticks of appraisal and 80 ticks of cooldown intel, the 8 s and 4 s in the move
            // info.
            MarilynManson.debtor(s, e).appraisedUntil = rt.now() + 160;
            BatchCUtil.intel(rt, e, 80);
            Tags.show(e, "mm_app", "APPRAISED 8.0s", -14006, 15);
            rt.anim(11);
            BatchCUtil.particles(rt.level(), GOLD, e.method_19538().method_1031(0, e.method_17682() + 0.3, 0), 8, 0.3, 0.02);
            rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_17481, 1.2f, 0.8f);
            return false;
        }
    }

    /** Terms — cycles the term for the next Shake On It (shown on its label). Costs nothing. */
    static final class Terms extends Move {
        Terms() {
            super("Terms", 8);
            this.info = "Cycle the terms of your next bet: HANDS OFF (don't touch me), NO GUARD, NO RUNNING (no sprinting or mobility moves)";
            this.selfOnly = true;
        }
        @Override
        public boolean start(StandRuntime rt) {
            final State s = (State) rt.st();
            // Cycles 0, 1, 2 and back to 0.
            s.term = (s.term + 1) % TERMS.length;
            rt.slotEffectAt[Slot.SPECIAL_2.ordinal()] = rt.now();
            // The new term's text is passed through rt.deny.
            rt.deny("Terms: " + TERMS[s.term]);
            rt.sound(net.minecraft.class_3417.field_17481, 0.8f, 1.3f);
            return false;
        }

        @Override
        public String label(int hudFlags) {
            return "Terms: " + TERMS[Math.min(TERMS.length - 1, hudFlags & 3)];
        }
    }

    /**
     * That's a Bet — a 10-tick window: the next hit (not binds/ultimates) deals half, and a melee
     * attacker within 4 is put in a free HANDS OFF bet for 3 s. Whiff = 14 recovery.
     */
    static final class ThatsABet extends Move {
        ThatsABet() {
            super("That's a Bet", 110);
            this.info = "10-tick window: the next hit (not binds/ultimates) deals half, and a melee attacker within 4 is put in a free HANDS OFF bet for 3 s. Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).guardUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(net.minecraft.class_3417.field_17481, 0.8f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            final ActionData d = ActionData.of(rt);
            // If nothing was caught by tick 11, the user takes 14 recovery.
            if (t == 11 && !d.flag)
                rt.recover(14); // whiff: no hit was caught (onIncoming sets flag)
            // Runs through tick 10, or until tick 12 when a hit was caught.
            return t <= 10 || (d.flag && t < 13);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).guardUntil = 0;
        }
    }

    /**
     * Skip Town — a dash ~5 blocks the way you move; backwards if standing still.
     */
    static final class SkipTown extends Move {
        SkipTown() {
            super("Skip Town", 70);
            this.stamina = 10;
            this.info = "Dash ~5 blocks the way you move (backwards if standing still)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Movement with the vertical part removed; 0.0004 squared means about 0.02 of speed
            // counts as moving, and anything less dashes backward along the flat look.
            final net.minecraft.class_243 mv = new net.minecraft.class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            final net.minecraft.class_243 dir = mv.method_1027() > 0.0004 ? mv.method_1029() : rt.flatLook().method_1021(-1);
            // 0.95 horizontally in the chosen direction, with 0.22 of lift.
            rt.velocity(new net.minecraft.class_243(dir.field_1352 * 0.95, 0.22, dir.field_1350 * 0.95));
            BatchCUtil.particles(rt.level(), GOLD, rt.p.method_19538().method_1031(0, 0.1, 0), 6, 0.3, 0);
            rt.sound(net.minecraft.class_3417.field_14581.comp_349(), 1.0f, 1.4f);
            return false;
        }
    }

    /**
     * Foreclosure — the collector goes for the biggest debt on the book: the one who owes most among
     * debtors and bettors within 16 in sight, else the fighter in front within 10. Telegraph 14t
     * (FORECLOSURE) — break line of sight or get 18+ away to dodge; else an unblockable hit of
     * 4 dmg +1.5 per debt (10 max), 16 stun, half their meter taken, two moves repossessed (sealed 3 s),
     * and the debts cleared. Miss = 15 recovery; 60 Ledger.
     */
    static final class Foreclosure extends Move {
        Foreclosure() {
            super("Foreclosure", 800);
            this.resourceCost = 60;
            this.info = "60 Ledger: someone who owes you or is in a bet, within 16 (else the fighter in front within 10). The collector appears beside them: 14-tick telegraph (FORECLOSURE), then 4 dmg +1.5 per debt (10 max), unblockable, 16 stun; half their meter is taken and two moves repossessed (sealed up to 3 s). Debts cleared. Break line of sight or get 18+ away to dodge it";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60) {
                rt.deny("Needs 60 Ledger");
                return false;
            }
            return true;
        }

        /**
         * Only debtor entries are scanned, but place always makes one, so every bet target is
         * included. A live debt or an open bet is needed, plus alive, within 16 and in line of
         * sight. The highest owed wins and ties keep the first found; a bettor with 0 owed still
         * beats the starting -1.
         */
        static net.minecraft.class_1309 pick(StandRuntime rt) {
            final State s = (State) rt.st();
            net.minecraft.class_1309 best = null;
            int bestOwed = -1;
            for (java.util.Map.Entry<net.minecraft.class_1309, Debtor> en : s.debtors.entrySet()) {
                final net.minecraft.class_1309 e = en.getKey();
                final int owed = rt.now() < en.getValue().owedUntil ? en.getValue().owed : 0;
                if (owed > 0 || s.bets.containsKey(e))
                    if (BatchCUtil.alive(rt, e) && e.method_5739(rt.p) <= 16
                            && Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)
                            && owed > bestOwed) {
                        bestOwed = owed;
                        best = e;
                    }
            }
            // If nobody qualifies, falls back to findTarget within 10.
            return best != null ? best : BatchCUtil.findTarget(rt, 10, 30);
        }

        @Override
        public boolean start(StandRuntime rt) {
            final State s = (State) rt.st();
            final ActionData d = ActionData.reset(rt);
            final net.minecraft.class_1309 t = pick(rt);
            // With no target: 60-tick cooldown and 10 recovery, no Ledger spent, and a false flag
            // makes tick end the move at tick 4.
            if (t == null) {
                rt.deny("No one owes you");
                BatchCUtil.shortCooldown(rt, Slot.ULTIMATE, 60);
                rt.recover(10);
                d.flag = false;
                return true;
            }
            rt.spendResource(60);
            d.flag = true;
            d.target = t;
            s.ultMark = t;
            // The collector's life of 34 covers the 14-tick telegraph and the strike.
            s.ultCollector = summonCollector(rt, t, 34);
            Tags.show(t, "mm_ult", "FORECLOSURE 0.7s", -42406, 16);
            BatchCUtil.tell(t, "FORECLOSURE - break line of sight!");
            rt.anim(7);
            rt.windup(14);
            rt.soundAt(t.method_19538(), net.minecraft.class_3417.field_17265, 1.5f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            final ActionData d = ActionData.of(rt);
            if (!d.flag) return t < 4;
            final net.minecraft.class_1309 tg = d.target;
            if (tg == null) return false;
            if (t < 14) {
                if (t % 2 == 0)
                    BatchCUtil.particles(rt.level(), GOLD,
                            tg.method_19538().method_1031(0, tg.method_17682() + 0.3, 0), 3, 0.3, 0);
                if (t == 7) rt.soundAt(tg.method_19538(), net.minecraft.class_3417.field_17265, 1.2f, 0.6f);
                return true;
            }
            if (t == 14) {
                final State s = (State) rt.st();
                Tags.clear(tg, "mm_ult");
                s.ultMark = null;
                // Dodged if the target has died, is more than 18 away, or is out of line of sight
                // at tick 14.
                final boolean ok = BatchCUtil.alive(rt, tg)
                        && tg.method_5739(rt.p) <= 18
                        && Hitbox.los(rt.level(), rt.p.method_33571(), tg.method_33571(), rt.p);
                if (!ok) {
                    if (tg.method_5805()) Tags.show(tg, "mm_say", "SKIPPED OUT", -986896, 20);
                    rt.recover(15);
                    return false;
                }
                final Debtor db = s.debtors.get(tg);
                final int owed = db != null && rt.now() < db.owedUntil ? db.owed : 0;
                // 4 + 1.5 per live debt, capped at 10: owed 2 gives 7, owed 4 gives 10, and owed 5
                // (11.5) is capped to 10.
                final float dmg = Math.min(10, 4 + 1.5f * owed);
                rt.anim(9);
                final Hit h = Hit.of(rt.p, tg, dmg).stun(16).flags(80);
                h.origin = tg.method_19538();
                // A failed or perfect-guarded hit takes nothing and leaves the debts in place.
                if (!Combat.hit(h) || h.perfectGuarded) {
                    rt.recover(15);
                    return false;
                }
                // Half their meter repossessed.
                final StandRuntime ort = BatchCUtil.runtime(tg);
                if (ort != null) {
                    // Example: 60 meter loses 30, but the user gains at most 20.
                    final float take = ort.resource * 0.5f;
                    ort.resource -= take;
                    rt.addResource(Math.min(20, take));
                }
                // Seals SIGNATURE and SPECIAL_1 for 60 ticks.
                final int sealed = BatchCUtil.seal(tg, 60, s.seals, Slot.SIGNATURE, Slot.SPECIAL_1);
                final String what = sealed > 0 && ort != null
                        ? "REPOSSESSED: "
                        + BatchCUtil.moveName(ort, Slot.SIGNATURE) + ", " + BatchCUtil.moveName(ort, Slot.SPECIAL_1)
                        : "FORECLOSED";
                Tags.show(tg, "mm_say", what, -42406, 40);
                if (db != null) {
                    db.owed = 0;
                    Tags.clear(tg, "mm_owes");
                }
                // Ends any open bet with neither a win nor a loss.
                s.bets.remove(tg);
                Tags.clear(tg, "mm_bet");
                BatchCUtil.particles(rt.level(), GOLD, tg.method_19538().method_1031(0, 1.0, 0), 24, 0.4, 0.1);
                rt.soundAt(tg.method_19538(), net.minecraft.class_3417.field_14833, 1.0f, 0.6f);
            }
            return t < 20;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            final State s = (State) rt.st();
            // Clears the mark if the move ends before tick 14 removes it.
            if (s.ultMark != null) Tags.clear(s.ultMark, "mm_ult");
            s.ultMark = null;
        }
    }
}
