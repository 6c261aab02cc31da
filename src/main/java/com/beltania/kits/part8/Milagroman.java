/*
 * Runs a curse that one fighter carries at a time, tracked in a per-runtime State: give moves it
 * to a new holder and drops the old one, addBills grows the pile up to MAX_BILLS, and dropHolder
 * clears it. Every runtime tick goes through curseTick, which drops a holder that is no longer
 * valid, keeps an enemy's curse dormant while the stand is unsummoned, and otherwise grows,
 * crushes, slows and buries the holder. onDealtHit and onIncoming change the same State when hits
 * are dealt and taken, which is where the hand-back rule lives. The eight moves spend Money to
 * start, grow or cash in the pile, and the playbook reads State to steer AI choices.
 */
package com.beltania.kits.part8;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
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
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2390;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Milagroman: a curse hot-potato kit. Cursed Touch makes the target carry a pile
 * of bills that grows, slows and crushes them; they get rid of it only by hitting
 * the giver, which hands it back. Avalanche and Buried in Money cash the pile in.
 */
public class Milagroman extends StandKit {
    /**
     * ARGB colour used for the resource bar; the high byte is full alpha.
     */
    static final int GREEN = 0xFF8FD46A;
    static final class_2390 MONEY = new class_2390(new Vector3f(0.55f, 0.82f, 0.42f), 1f);
    /**
     * Tag keys for the on-screen lines: the curse status, the Avalanche warning and the ultimate's
     * rain warning. Each key is cleared separately, so one never wipes another.
     */
    static final String K_CURSE = "mg_curse", K_AVAL = "mg_aval", K_RAIN = "mg_rain";
    static final float TOUCH_COST = 15, RAIN_COST = 15, AVAL_COST = 20, ULT_COST = 60;
    /**
     * Tick counts: a bill grows every BILL_EVERY ticks, Avalanche and the ultimate land after
     * their tell, and a full pile or a landed ultimate roots for BURY_ROOT ticks. A fresh touch
     * starts at START_BILLS, but the code passes the literal 2 rather than this constant.
     */
    static final int MAX_BILLS = 12, START_BILLS = 2, BILL_EVERY = 20, AVAL_TELL = 10, ULT_TELL = 14, BURY_ROOT = 20;
    /**
     * Minimum pile that Avalanche, hudFlags bit 2 and the Avalanche deny message all require.
     */
    static final int AVAL_MIN = 3;
    static final int STICK_TICKS = 60; // bills stick to whoever you touch; handing back only works after this
    static final float CRUSH_PER_BILL = 0.12f; // damage a second per bill (the pile crushes them)
    static final double ULT_RADIUS = 3;
    /**
     * Identifier for the movement slow, so unslow removes only this kit's drag and leaves any
     * other slow alone.
     */
    static final class_2960 SLOW_ID = BatchGUtil.id("milagroman_bills");
    static final String BILL = "mg_bill";
    /**
     * Both entries begin with BILL, which is what lets onDealtHit recognise either note type by
     * prefix.
     */
    static final String[] NOTES = {"mg_bill", "mg_bill_euro"};

    /**
     * Per-runtime curse bookkeeping, created by newState and reached through rt.st(). Only one
     * curse exists per user: giving it to someone new always drops the previous holder first.
     */
    static final class State {
        class_1309 holder;          // who carries the curse (null = uncursed)
        class_1309 giver;           // who last handed it over (for the take-it-back rule)
        int bills, nextBill;
        float lastMeter = -1;       // holder's meter last tick, for the spend-growth rule
        /**
         * Starts far in the past so the first spend-growth check, which needs 10 ticks since the
         * last one, can fire at once.
         */
        int lastSpendBill = -100;
        /**
         * guardUntil is the end tick of the Change Hands window (0 means closed). stuckUntil is
         * the tick before which the holder cannot hand the curse back.
         */
        int guardUntil, stuckUntil;
    }

    public Milagroman() {
        super("milagroman", "Milagroman");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0xD9C4A0, 0x6E5034, 0xE8862A, 0x7CC45A};
        resourceName = "Money"; resourceColor = GREEN; extraName = "Bills";
        resourceHow = "Money comes in as you fight: +4 for every knuckle or palm hit that lands, +2 every time a bill grows on an enemy carrying your curse, and +3 a second while you carry it yourself. Cursed Touch and Make It Rain cost 15, Avalanche 20, Buried in Money 60.";
        role = "Curse hot-potato / pressure";
        canonStats = "------"; user = "Zaihei Nigatake"; part = 8;
        plan = "Touch them with money they can't get rid of: the bills pile on, slow and crush them and grow whenever they spend - they only escape by hitting you to hand it back, and then you're the one getting rich and buried.";
        set(Slot.JAB, new SpikedKnuckles());
        set(Slot.HEAVY, new PalmHole());
        set(Slot.SIGNATURE, new CursedTouch());
        set(Slot.SPECIAL_1, new MakeItRain());
        set(Slot.SPECIAL_2, new Avalanche());
        set(Slot.DEFENSIVE, new ChangeHands());
        set(Slot.MOBILITY, new NoteSlip());
        set(Slot.ULTIMATE, new BuriedInMoney());
    }

    /**
     * A fresh State per runtime: nobody holds the curse and the pile is empty.
     */
    @Override public Object newState() { return new State(); }
    /**
     * Read by code outside the kit; it assumes rt.st() holds a Milagroman State.
     */
    public static class_1309 holder(StandRuntime rt) { return ((State) rt.st()).holder; }
    public static int bills(StandRuntime rt) { return ((State) rt.st()).bills; }

    /**
     * Takes the curse off its current holder. The slow and the tag are cleared only when the check
     * on the holder passes, but the HUD cue is reset to 0 bills either way. nextBill and
     * stuckUntil are left alone, because give always rewrites both.
     */
    static void dropHolder(StandRuntime rt, State s) {
        class_1309 h = s.holder;
        if (h == null) return;
        if (!h.method_31481()) { BatchGUtil.unslow(h, SLOW_ID); Tags.clear(h, K_CURSE); }
        BatchGUtil.cue(h, 962, 0, 12, 0, -1);
        // giver is cleared too, so a later hit from the old holder can't match the hand-back rule
        // in onIncoming.
        s.holder = null; s.giver = null; s.bills = 0; s.lastMeter = -1;
    }

    /** Put the curse (with a bill count) on a target. */
    static void give(StandRuntime rt, class_1309 t, int bills, class_1309 giver) {
        State s = (State) rt.st();
        // Re-giving to the current holder skips the drop, so their slow and tag are not removed
        // and re-added. The bill count is still replaced, not added to.
        if (s.holder != t) dropHolder(rt, s);
        s.holder = t;
        s.giver = giver;
        // Clamps to 1..MAX_BILLS. For example, 15 becomes 12 and 0 becomes 1, so a cursed target
        // always has at least one bill.
        s.bills = Math.max(1, Math.min(MAX_BILLS, bills));
        // Growth restarts from the moment of transfer: the first new bill comes BILL_EVERY ticks
        // later, whatever the old timer was.
        s.nextBill = rt.now() + BILL_EVERY;
        // the bills stick to whoever you touch: you can't hand them straight back
        s.stuckUntil = t == rt.p ? 0 : rt.now() + STICK_TICKS;
        StandRuntime trt = StandManager.get(t);
        // Seeds the spend-growth baseline from the new holder's meter. A holder with no runtime
        // gets -1, which turns spend-growth off for them in curseTick.
        s.lastMeter = trt == null ? -1 : trt.resource;
        class_3218 lvl = rt.level();
        lvl.method_14199(new class_2392(class_2398.field_11218, new class_1799(class_1802.field_8407)),
                t.method_23317(), t.method_23318() + 1.4, t.method_23321(), 14, 0.3, 0.4, 0.3, 0.08);
        rt.soundAt(t.method_19538(), class_3417.field_17481, 1.2f, 0.8f);
        // Only the user gets the persistent text tag here. An enemy gets a prompt instead, and
        // curseTick fills in their tag on its 10-tick beat.
        if (t == rt.p) Tags.show(t, K_CURSE, "CARRIES THE CURSED MONEY", 0xFFFFC94A, 30);
        else BatchGUtil.prompt(t, 9, 40);
        BatchGUtil.cue(t, 962, s.bills, MAX_BILLS, 0, -1);
    }

    /**
     * Does nothing without a holder, so hits and moves that add bills can call it freely. The pile
     * is capped at MAX_BILLS, e.g. 11 + 2 gives 12.
     */
    static void addBills(StandRuntime rt, int n) {
        State s = (State) rt.st();
        if (s.holder == null) return;
        s.bills = Math.min(MAX_BILLS, s.bills + n);
        BatchGUtil.cue(s.holder, 962, s.bills, MAX_BILLS, 0, -1);
    }

    // --------- the curse engine (ticks the holder) ---------
    static void curseTick(StandRuntime rt, State s, int now) {
        class_1309 h = s.holder;
        if (h == null) return;
        // Checks, in order: the holder is no longer live, is in another level, is more than 48
        // from the user by method_5739, or the user is no longer alive. Any one of them drops the
        // curse outright.
        boolean gone = !BatchGUtil.live(h) || h.method_37908() != rt.level() || h.method_5739(rt.p) > 48
                || !rt.p.method_5805();
        if (gone) { dropHolder(rt, s); return; }
        boolean self = h == rt.p;
        class_3218 lvl = rt.level();
        // with your stand away the curse on an enemy is dormant: no bills, no weight,
        // no slow - it comes alive when you summon
        StandRuntime hrt = StandManager.get(h);
        // Dormancy applies only to enemies. If you carry the curse yourself, it keeps growing and
        // weighing on you even with the stand away.
        boolean dormant = !self && !rt.summoned;
        if (dormant) {
            // Pushing nextBill forward every dormant tick means no bill is owed the moment the
            // stand comes back.
            s.nextBill = now + BILL_EVERY; // no growth while away
            // The meter baseline is also refreshed while dormant, so spending done during dormancy
            // doesn't count as a drop on the first active tick.
            s.lastMeter = hrt == null ? -1 : hrt.resource;
            // The slow is removed every dormant tick. The active path below reapplies it each
            // tick, so summoning again restores the drag at once.
            BatchGUtil.unslow(h, SLOW_ID);
            if (now % 10 == 0) {
                Tags.show(h, K_CURSE, String.format(Locale.ROOT, "CURSED MONEY %d/%d - DORMANT", s.bills, MAX_BILLS), 0xFFF0F0F0, 15);
                BatchGUtil.cue(h, 962, s.bills, MAX_BILLS, 0, -1);
            }
            return;
        }
        // spend-growth: a sharp drop in their meter adds a bill
        if (hrt != null && !self) {
            // Needs a drop of more than 4.9 since the previous tick, which rules out steady
            // trickle spending, and at least 10 ticks since the last spend bill. For example, a
            // meter going from 30 to 25 adds one bill, and a second 5-point spend 6 ticks later
            // adds nothing.
            if (s.lastMeter >= 0 && hrt.resource < s.lastMeter - 4.9f && now - s.lastSpendBill >= 10) {
                s.lastSpendBill = now; addBills(rt, 1); Tags.show(h, K_CURSE, "SPENT IT - IT CAME BACK +1", 0xFFFF5A5A, 20);
                rt.addResource(2); // you profit off THEIR spending too
            }
            // The baseline is updated every active tick, so the drop is always measured tick to
            // tick, not against a stored peak.
            s.lastMeter = hrt.resource;
        }
        if (now >= s.nextBill) {
            s.nextBill = now + BILL_EVERY;
            addBills(rt, 1);
            // The user gains 3 Money per bill while carrying the curse and 2 while an enemy
            // carries it.
            if (self) rt.addResource(3); else rt.addResource(2); // growing bills fill the meter
            // the pile crushes what it carries: damage that scales with the bills
            float crush = CRUSH_PER_BILL * s.bills;
            // On yourself the attacker is null, so the self-inflicted crush isn't credited to you
            // as a dealt hit.
            Hit ch = Hit.of(self ? null : rt.p, h, crush).flags(6288);
            ch.origin = h.method_19538();
            Combat.hit(ch);
            // The cap is reached only through growth here, so a 12-bill pile roots for BURY_ROOT
            // ticks and drops to 6, then starts climbing again.
            if (s.bills >= MAX_BILLS) {
                // buried: rooted, and half the bills fall off
                Status.of(h).root(now, BURY_ROOT);
                s.bills = MAX_BILLS / 2;
                Tags.show(h, K_CURSE, "BURIED IN MONEY - BURST OUT", 0xFFFF5A5A, 20);
                BatchGUtil.prompt(h, 13, 20);
                lvl.method_14199(new class_2392(class_2398.field_11218, new class_1799(class_1802.field_8407)),
                        h.method_23317(), h.method_23318() + 1, h.method_23321(), 60, 0.5, 0.8, 0.5, 0.05);
                rt.soundAt(h.method_19538(), class_3417.field_15074, 1.4f, 0.6f);
                BatchGUtil.cue(h, 962, s.bills, MAX_BILLS, 0, -1);
            }
        }
        // the weight: a drag that ramps with the bills (half as strong on yourself)
        BatchGUtil.slow(h, SLOW_ID, -(self ? 0.0125 : 0.025) * s.bills);
        // Every 4 ticks, 1 + bills/4 particles are shown above the holder: 1 for up to 3 bills, 4
        // at 12.
        if (now % 4 == 0)
            lvl.method_14199(new class_2392(class_2398.field_11218, new class_1799(class_1802.field_8407)),
                    h.method_23317(), h.method_23318() + 2.2, h.method_23321(), 1 + s.bills / 4, 0.4, 0.1, 0.4, 0);
        if (now % 10 == 0) {
            // The suffix is empty for yourself. An enemy sees the remaining stick time until
            // stuckUntil, then the hand-back hint.
            String line = String.format(Locale.ROOT, "CURSED MONEY %d/%d", s.bills, MAX_BILLS)
                    + (self ? "" : now < s.stuckUntil
                        ? " - STUCK TO YOU " + BatchGUtil.wholeSecs(s.stuckUntil - now) + "s"
                        : " - HIT THE GIVER TO HAND IT BACK");
            // The line turns red from 8 bills up.
            Tags.show(h, K_CURSE, line, s.bills >= 8 ? 0xFFFF5A5A : 0xFFFFC94A, 15);
            BatchGUtil.cue(h, 962, s.bills, MAX_BILLS, 0, -1);
            // the one prompt that matters: hand it back
            if (self) { if (rt.cooldownLeft(Slot.SIGNATURE) == 0) BatchGUtil.prompt(h, 10, 12); }
            else if (s.giver == rt.p) BatchGUtil.prompt(h, 9, 12);
        }
    }

    @Override
    public void tick(StandRuntime rt) { curseTick(rt, (State) rt.st(), rt.now()); }

    /**
     * The extra HUD number is the current pile, which is 0 whenever nobody is cursed, because
     * dropHolder zeroes it.
     */
    @Override public int extra(StandRuntime rt) { return ((State) rt.st()).bills; }

    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = 0;
        if (s.holder == rt.p) f |= 1;
        if (s.holder != null && s.holder != rt.p && s.bills >= AVAL_MIN) f |= 2;
        return f;
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // punches pay in money
        if (hit.has(1) && !hit.has(256) && !hit.has(64)
                && !hit.has(4096)) rt.addResource(4);
        // thrown bills (stand summoned): one landing on the holder adds a bill to their
        // pile; with nobody cursed, it curses the enemy it hits
        if (rt.summoned && hit.via instanceof StandProjectileEntity sp
                && sp.visual() != null && sp.visual().startsWith(BILL) && hit.target != null && hit.target.method_5805()) {
            if (s.holder == hit.target) {
                addBills(rt, 1);
            } else if (s.holder == null && BatchGUtil.enemy(rt.p, hit.target)) {
                give(rt, hit.target, 1, rt.p);
            }
        }
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        class_1309 att = hit.attacker;
        // Change Hands window: the next hit is halved and the money goes to an enemy
        // attacker close by
        if (rt.action instanceof ChangeHands && now < s.guardUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Closes the window at once, so only the first qualifying hit is halved.
            s.guardUntil = 0;
            // The flag tells ChangeHands.tick that the guard caught something, which skips its
            // whiff recovery and lets it run a little longer.
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            rt.sound(class_3417.field_17481, 1.2f, 1.6f);
            // The transfer needs an attacker who is alive, counts as an enemy and is within 5 by
            // method_5739. A hit from farther away is still halved but moves no money.
            if (att != null && att != rt.p && att.method_5805() && att.method_5739(rt.p) < 5
                    && BatchGUtil.enemy(rt.p, att)) {
                // the curse you carry goes to them at full count, or a fresh curse if
                // nobody carries it, or more bills if they already do
                if (s.holder == rt.p) { give(rt, att, s.bills, rt.p); Tags.show(att, K_CURSE, "HANDED THE CURSE", 0xFFFF5A5A, 25); }
                else if (s.holder == null) give(rt, att, 2, rt.p);
                else if (s.holder == att) addBills(rt, 2);
            }
        } else {
            // the holder hitting me hands the curse back - unless the bills are still
            // stuck to them. A hit that lands on a raised guard is refused: they keep it.
            // (Binds and unblockable blows can't be refused.)
            class_243 from = hit.origin != null ? hit.origin : (att != null ? att.method_19538() : rt.p.method_19538());
            // A hit counts as refused only when you are guarding, it comes from the front and it
            // has neither flag 16 nor flag 32.
            boolean refused = rt.guarding && Combat.isFront(rt.p, from)
                    && !hit.has(16) && !hit.has(32);
            // The three branches share the same requirements: the attacker holds your curse, you
            // gave it to them, and the hit lacks flag 4096. They are checked in order, so while
            // the bills are stuck the stuck message wins even over a refused hit.
            if (att != null && att == s.holder && att != rt.p && s.giver == rt.p
                    && !hit.has(4096) && now < s.stuckUntil) {
                Tags.show(att, K_CURSE, "IT STICKS TO YOU", 0xFFFF5A5A, 15);
            } else if (att != null && att == s.holder && att != rt.p && s.giver == rt.p
                    && !hit.has(4096) && refused) {
                Tags.show(rt.p, K_CURSE, "REFUSED - KEEP IT", 0xFF7CFF7C, 15);
            } else if (att != null && att == s.holder && att != rt.p && s.giver == rt.p && !hit.has(4096)) {
                // half the bills come back with it, 2 at least
                int back = Math.max(2, s.bills / 2);
                // The attacker becomes the giver, and since the target is you, stuckUntil is 0.
                // Landing a touch on them again is what sends it back.
                give(rt, rt.p, back, att);
                Tags.show(att, K_CURSE, "HANDED IT BACK", 0xFF7CFF7C, 25);
            }
        }
        // Always false. The curse hooks never stop the incoming hit itself; Change Hands only
        // scales its damage.
        return false;
    }

    @Override
    public void onRemove(StandRuntime rt) { State s = (State) rt.st(); if (s == null) return; dropHolder(rt, s); s.guardUntil = 0; }

    /**
     * True when the AI context's current target is the one carrying the curse.
     */
    static boolean theyHold(Ctx x) { return ((State) x.st()).holder == x.target; }

    @Override
    public Playbook playbook() {
        // Each option's when-condition mirrors a move's own gate: Touch skips a target that
        // already holds the curse, Avalanche needs that target to hold 4 or more bills, and the
        // ultimate waits for the meter plus an opening on the target.
        return new Playbook("Curse them with a touch, keep the bills coming with thrown money, drop the avalanche on a heavy pile, and pass the curse straight back whenever they hand it to you")
                .range(3.0).mobility(0.6f)
                .opt(Opt.tap(Slot.JAB).range(0, 3).weight(2))
                .opt(Opt.hold(Slot.HEAVY, 8).range(0, 3.4).weight(3).after(Slot.JAB, 14))
                .opt(Opt.hold(Slot.HEAVY, 14).range(0, 3.4).weight(3).when(Ctx::targetGuarding)) // crack their guard with palms
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 3.4).weight(6).when(x -> x.meter() >= TOUCH_COST && ((State) x.st()).holder != x.target).note("touch"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(4, 12).weight(3).lead(1.4).when(x -> x.meter() >= RAIN_COST).note("rain"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 15).weight(7).when(x -> ((State) x.st()).holder == x.target && ((State) x.st()).bills >= 4).note("avalanche"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(x -> x.incomingMelee() || ((State) x.st()).holder == x.me))
                .opt(Opt.tap(Slot.MOBILITY).range(7, 14).gapClose())
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 9).weight(10).when(x -> x.meter() >= ULT_COST && (x.targetStunned() || x.targetLockedFor(ULT_TELL) || x.targetHp() < 0.5f)).note("buried"))
                .custom(x -> {
                    // Runs alongside the options. Returning true means this code has already
                    // chosen the tap, and false leaves the choice to the weighted options.
                    State s = (State) x.st();
                    // keep the curse-holder in a mid band so the bills keep coming
                    if (s.holder == x.target && s.bills >= 8) x.wantRange(5, 9, 30);
                    // carrying it yourself? close in and touch them to pass it on
                    if (s.holder == x.me && x.ready(Slot.SIGNATURE) && x.meter() >= TOUCH_COST) {
                        x.wantRange(0, 2.8, 20);
                        // Taps only within 3.3, just under the Touch option's 3.4 range limit,
                        // after asking to close to 0 to 2.8.
                        if (x.dist < 3.3) { x.tap(Slot.SIGNATURE); return true; }
                    }
                    return false;
                });
    }

    // --------- kit ---------
    static final class SpikedKnuckles extends ChainJab {
        /**
         * Three-hit chain with per-hit damage, reach, stun, push and sound. The info text repeats
         * the damages for the HUD.
         */
        SpikedKnuckles() { super("Spiked Knuckles", 3, 5,
                Strike.of(2).reach(3).stun(6).push(0.3).sound(class_3417.field_14840, 1.2f),
                Strike.of(2.1f).reach(3).stun(7).push(0.3).sound(class_3417.field_14840, 1.1f),
                Strike.of(2.6f).reach(3).stun(10).push(0.9).sound(class_3417.field_14999, 1));
            info("3 punches, 2.0 / 2.1 / 2.6 dmg, 3 reach (+4 Money a hit)"); }
    }
    /**
     * Charged palm: the first strike is the uncharged end and the second is the full 16-tick
     * charge, which adds flag 8.
     */
    static final class PalmHole extends ChargedStrike { PalmHole() {
        super("Palm Hole Strike", 70, 16, Strike.of(3).reach(3.2).stun(10).push(0.6),
                Strike.of(4.8f).reach(3.4).stun(16).push(1.2, 0.2).flags(8));
        stamina = 10;
        info = "Hold up to 16 ticks: 3 to 4.8 dmg, 3.4 reach (+4 Money); a full charge cracks guard"; }
    }

    /** Cursed Touch: curse the target; passes your own curse on if you carry it. */
    static final class CursedTouch extends Move {
        /**
         * resourceCost is set, but the Money is only taken at the contact tick through
         * spendResource, so a miss costs nothing.
         */
        CursedTouch() { super("Cursed Touch", 80); stamina = 6; resourceCost = TOUCH_COST;
            info = "15 Money. 6-tick reach, 3.5 blocks: 1 dmg and the cursed money is theirs: 2 bills, or every bill it carried +1 (10 at most) when you pass it on (+2 if they already carry it). A bill grows every second (12 max): each slows them 2.5% and the pile crushes them (0.12 a bill each second, damage over time); spending 5+ meter at once adds a bill; at 12 they're buried (rooted 1 s, Resolve Burst breaks it) and half the bills fall off. For its first 3 s the money sticks to them (STUCK TO YOU); after that they hand it back by landing any hit on you that your guard doesn't stop (a blow on your raised guard is refused; binds and unblockable blows still hand it over): you get half the bills (2 at least), and on you each bill slows you only 1.25%. While your stand is away the curse on them lies dormant (no bills, no weight, no slow). Miss: no Money spent, 1.5 s cooldown"; }
        @Override public boolean canStart(StandRuntime rt) {
            // Checks the meter before the windup so a touch that can't be paid for never starts.
            // The actual spend happens later in tick.
            if (rt.resource < TOUCH_COST) { rt.deny("Needs " + (int) TOUCH_COST + " Money"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) { ActionData.reset(rt); rt.anim(9);
            rt.windup(6); rt.sound(class_3417.field_17481, 1, 1.3f); return true; }
        @Override public boolean tick(StandRuntime rt, int el) {
            // Tick 6 is the contact frame, matching windup(6). Target search and payment happen
            // only here.
            if (el == 6) {
                class_1309 t = BatchGUtil.findTarget(rt, 3.5, 35);
                // A miss or failed payment sets recovery 10 and a 30-tick cooldown. Returning true
                // keeps the action running to el 12 like a hit would.
                if (t == null || !rt.spendResource(TOUCH_COST)) { rt.recover(10); BatchGUtil.shortCooldown(rt, Slot.SIGNATURE, 30); return true; }
                State s = (State) rt.st();
                // The touch deals 1 damage and 6 stun before the curse moves, so the hit lands on
                // the target before they are marked as holder.
                Hit hit = Hit.of(rt.p, t, 1).stun(6).flags(2049);
                Combat.hit(hit);
                // already theirs: 2 more bills. Otherwise the curse follows the touch:
                // a fresh one starts at 2 bills, a passed-on one keeps its bills +1.
                if (s.holder == t) { addBills(rt, 2); }
                else {
                    boolean theirs = s.holder == rt.p;              // you were carrying it yourself
                    // A fresh curse starts at 2 bills. A passed curse keeps its count plus one,
                    // capped at MAX_BILLS - 2: carrying 7 gives 8, carrying 11 gives 10. This also
                    // covers taking the curse from another enemy.
                    int bills = s.holder == null ? 2 : Math.min(MAX_BILLS - 2, s.bills + 1);
                    give(rt, t, bills, rt.p);                       // the curse follows the touch
                    if (theirs) Tags.show(t, K_CURSE, "THE CURSE PASSED TO YOU", 0xFFFF5A5A, 25);
                }
            }
            // The action lasts 12 ticks whether or not the touch connected.
            return el < 12;
        }
    }

    /** Make It Rain: cursed banknotes; whoever already carries the curse takes +bills. */
    static final class MakeItRain extends Move {
        MakeItRain() { super("Make It Rain", 80); stamina = 8; resourceCost = RAIN_COST;
            info = "15 Money: 3 cursed banknotes in a fan, 1.9 dmg and 4 stun each. Each one that hits whoever carries your curse adds a bill; when nobody carries it, the first one to hit an enemy curses them with 1 bill"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < RAIN_COST) { rt.deny("Needs " + (int) RAIN_COST + " Money"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // Unlike Cursed Touch, the cost is paid before firing, so Money is spent even if every
            // note misses.
            if (!rt.spendResource(RAIN_COST)) return false;
            rt.anim(8);
            class_243 shoot = rt.p.method_33571().method_1019(rt.look().method_1021(0.8)).method_1023(0, 0.2, 0);
            // Rotates which note type leads every 7 ticks. With two types, rot 0 gives types 0,1,0
            // and rot 1 gives 1,0,1 across the fan.
            int rot = (rt.now() / 7) % NOTES.length;
            for (int i = -1; i <= 1; i++) {
                // Each note does 1.9 damage and 4 stun. What happens on contact is decided in
                // onDealtHit by the visual prefix.
                StandProjectileEntity n = Shots.projectile(rt, NOTES[(rot + i + 1) % NOTES.length], 1.9f, 4);
                n.life = 14;
                // Offsets of -11, 0 and 11 go to Shots.spread for a three-way fan from a point in
                // front of the eyes.
                Shots.fire(rt, n, shoot, Shots.spread(rt.look(), i * 11, 0), 1.3);
            }
            rt.sound(class_3417.field_17481, 1.2f, 1.7f);
            rt.sound(class_3417.field_14706, 0.6f, 1.6f);
            // Returning false ends the action at once; the notes fly on their own.
            return false;
        }
    }

    /** Avalanche: drop the whole pile on whoever carries your curse. */
    static final class Avalanche extends Move {
        Avalanche() { super("Avalanche", 200); stamina = 6; resourceCost = AVAL_COST;
            info = "20 Money. An enemy within 16 carrying 3+ of your bills: 10-tick tell (AVALANCHE over them), then the pile comes down: 1 dmg per bill (6 at 6), 8 stun, rooted 0.6 s, and only 1 bill is left. Handing the curse back during the tell stops it. Nobody carrying enough: no Money spent, 1 s cooldown"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < AVAL_COST) { rt.deny("Needs " + (int) AVAL_COST + " Money"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            // Only the current holder can be targeted, and ActionData is reset so an old target
            // from a previous action isn't reused.
            State s = (State) rt.st(); ActionData d = ActionData.reset(rt); class_1309 h = s.holder;
            rt.anim(11);
            // Fails if nobody holds the curse, if you hold it yourself, if the pile is under
            // AVAL_MIN, if the holder is beyond 16 by method_5739, or if there is no line of
            // sight. Each failure sets a 20-tick cooldown without spending.
            if (h == null || h == rt.p || s.bills < AVAL_MIN || h.method_5739(rt.p) > 16
                    || !Hitbox.los(rt.level(), rt.p.method_33571(), h.method_33571(), rt.p)) {
                BatchGUtil.shortCooldown(rt, Slot.SPECIAL_2, 20);
                rt.deny("Nobody in sight carries " + AVAL_MIN + "+ of your bills"); return false;
            }
            if (!rt.spendResource(AVAL_COST)) return false;
            d.target = h;
            Tags.show(h, K_AVAL, "AVALANCHE!", 0xFFFF5A5A, 12);
            // The tell gives the holder AVAL_TELL ticks to hit you back and pass the curse, which
            // cancels the drop at the el == AVAL_TELL check.
            BatchGUtil.prompt(h, 11, 12); // hand the curse back NOW if you want out
            rt.soundAt(h.method_19538(), class_3417.field_17481, 1.5f, 0.5f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int el) {
            ActionData d = ActionData.of(rt); class_1309 t = d.target; State s = (State) rt.st();
            if (t == null) return false;
            // On even ticks during the tell, particles circle above the target at radius 0.8,
            // advancing 0.6 radians per tick.
            if (el < AVAL_TELL && el % 2 == 0 && t.method_5805()) {
                double ang = el * 0.6; class_3218 lvl = rt.level();
                lvl.method_14199(new class_2392(class_2398.field_11218, new class_1799(class_1802.field_8407)),
                        t.method_23317() + Math.cos(ang) * 0.8, t.method_23318() + 3, t.method_23321() + Math.sin(ang) * 0.8,
                        4, 0.2, 0.1, 0.2, 0.01);
            }
            if (el == AVAL_TELL) {
                // the target must still carry the curse - handed back during the tell,
                // nothing drops
                if (s.holder != t || !t.method_5805()) {
                    if (t.method_5805()) Tags.show(t, K_AVAL, "HANDED BACK - NO AVALANCHE", 0xFF7CFF7C, 20);
                    return false;
                }
                // One damage per bill, capped at 6: 4 bills deal 4 and 9 bills deal 6.
                float dmg = Math.min(6, 1.0f * s.bills);
                Hit hit = Hit.of(rt.p, t, dmg).stun(8).flags(2048);
                hit.origin = t.method_19538().method_1031(0, 3, 0);
                if (Combat.hit(hit)) Status.of(t).root(rt.now(), 12); // buried for a beat
                // The pile drops to 1 and the bill timer restarts even if Combat.hit reports the
                // hit did not land. Only the root depends on it.
                s.bills = 1; s.nextBill = rt.now() + BILL_EVERY;
                BatchGUtil.cue(t, 962, 1, MAX_BILLS, 0, -1);
                rt.level().method_14199(new class_2392(class_2398.field_11218, new class_1799(class_1802.field_8407)),
                        t.method_23317(), t.method_23318() + 1.5, t.method_23321(), 70, 0.4, 0.9, 0.4, 0.06);
                rt.soundAt(t.method_19538(), class_3417.field_14943, 1.6f, 0.6f);
                Tags.clear(t, K_AVAL);
            }
            // Runs 4 ticks past the drop so the action stays busy briefly after impact.
            return el < AVAL_TELL + 4;
        }
        /**
         * Usable on the HUD only while hudFlags bit 2 is set, which is the same holder and pile
         * rule that start enforces, minus range and sight.
         */
        @Override public boolean hudUsable(int f) { return (f & 2) != 0; }
    }

    /** Change Hands: halve the next hit and pass the money to the attacker. */
    static final class ChangeHands extends Move {
        ChangeHands() { super("Change Hands", 120);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved and an enemy attacker within 5 takes the money: the curse you carry with all its bills, or a fresh curse of 2 bills if nobody carries it, or 2 more bills if they already do. Whiff = 14 recovery"; }
        /**
         * Opens a 10-tick window by storing its end tick in State, because onIncoming reads it
         * there rather than from the action.
         */
        @Override public boolean start(StandRuntime rt) { ActionData.reset(rt); ((State) rt.st()).guardUntil = rt.now() + 10;
            rt.anim(6); rt.sound(class_3417.field_17481, 1, 1.9f); return true; }
        @Override public boolean tick(StandRuntime rt, int el) {
            ActionData d = ActionData.of(rt);
            // At tick 11 with nothing caught, the whiff costs 14 recovery.
            if (el == 11 && !d.flag) { rt.recover(14); }
            // Runs through tick 10. If a hit was caught it continues to tick 12, so the recovery
            // branch never fires after a catch.
            return el <= 10 || (d.flag && el < 13); }
        /**
         * Closing the window on any end, interrupted or not, stops onIncoming from halving hits
         * after the action is gone.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).guardUntil = 0; }
    }

    /** Note Slip: slide on bills. */
    static final class NoteSlip extends Move {
        NoteSlip() { super("Note Slip", 70); stamina = 10;
            info = "A 5-block slide on banknotes the way you're moving (forward if standing still)"; }
        @Override public boolean start(StandRuntime rt) {
            // slide the way you're moving; a stationary slide goes where you look
            class_243 mv = rt.moveVec == null ? class_243.field_1353 : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            // Movement whose squared length is 0.001 or less counts as standing still and uses the
            // flat look direction.
            class_243 dir = mv.method_1027() > 0.001 ? mv.method_1029() : rt.flatLook();
            // A one-off push of 1.05 along the ground with a 0.2 lift. Returning false ends the
            // action, so the slide is carried by velocity alone.
            rt.velocity(new class_243(dir.field_1352 * 1.05, 0.2, dir.field_1350 * 1.05));
            rt.anim(20);
            class_243 p = rt.p.method_19538();
            rt.level().method_14199(new class_2392(class_2398.field_11218, new class_1799(class_1802.field_8407)),
                    p.field_1352, p.field_1351 + 0.1, p.field_1350, 8, 0.3, 0.05, 0.3, 0.05);
            rt.sound(class_3417.field_17481, 1, 1.2f);
            return false;
        }
    }

    /** Buried in Money: a blizzard around the curse-holder, then crushed. */
    static final class BuriedInMoney extends Move {
        BuriedInMoney() { super("Buried in Money", 800); stamina = 10; resourceCost = ULT_COST;
            info = "60 Money. Whoever carries your curse within 10 (or else the fighter you face): banknotes swirl 3 blocks round where they stand for 14 ticks (MONEY RAIN over them), then everyone still inside is buried: 6 dmg, 10 stun, rooted 1 s (Resolve Burst breaks it); the one carrying the curse gets 3 more bills, and if nobody carried it, the target is cursed with 4. Nobody in reach, or nobody inside when it lands: no Money spent, 5 s cooldown"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) { rt.deny("Needs " + (int) ULT_COST + " Money"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st(); ActionData d = ActionData.reset(rt);
            // the holder if they're close, else who you face
            class_1309 t = null;
            // The holder is chosen over a fresh target only when it is an enemy, within 10 by
            // method_5739, and in line of sight. Otherwise the normal target search is used.
            if (s.holder != null && s.holder != rt.p && s.holder.method_5739(rt.p) <= 10
                    && Hitbox.los(rt.level(), rt.p.method_33571(), s.holder.method_33571(), rt.p)) t = s.holder;
            if (t == null) t = BatchGUtil.findTarget(rt, 10, 35);
            rt.anim(7);
            // With no target, the attempt costs 12 recovery and a 100-tick cooldown, but no Money.
            if (t == null) { rt.recover(12); BatchGUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                rt.deny("Nobody close enough to bury"); return false; }
            // the Money is spent only when the pile lands (in tick)
            d.target = t; d.point = t.method_19538();
            List<StandProjectileEntity> notes = new ArrayList<>();
            // Ten props are spaced by i × 36 for a full circle, alternating the two note types.
            // The list is kept in ActionData so tick can move them and removeNotes can delete
            // them.
            for (int i = 0; i < 10; i++)
                notes.add(BatchGUtil.prop(rt, NOTES[i % NOTES.length], d.point.method_1031(0, 4, 0), i * 36f, 1.4f));
            d.obj = notes;
            Tags.show(t, K_RAIN, "MONEY RAIN - GET OUT", 0xFFFF5A5A, 16);
            rt.soundAt(d.point, class_3417.field_17481, 1.6f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int el) {
            ActionData d = ActionData.of(rt); State s = (State) rt.st(); class_243 c = d.point;
            if (c == null) return false;
            class_3218 lvl = rt.level();
            if (el <= 14 && d.obj instanceof List<?> lst) {
                for (int i = 0; i < lst.size(); i++) {
                    // The ring spins 0.25 radians per tick at radius 3.
                    double ang = i * Math.PI * 2 / lst.size() + el * 0.25;
                    // Height falls linearly from 3.6 at el 0 to 0.4 at el 14, i.e. 3.6 - 3.2 ×
                    // 14/14.
                    double y = 3.6 - 3.2 * el / 14.0; // falls onto the spot as the timer runs
                    BatchGUtil.moveProp((StandProjectileEntity) lst.get(i),
                            c.method_1031(Math.cos(ang) * 3, y, Math.sin(ang) * 3));
                }
                // Every 4 ticks starting at 1, enemies within 4.5 of the centre get the escape
                // prompt. This is wider than the 3-block catch so people near the edge are warned
                // too.
                if (el % 4 == 1)
                    for (class_1309 e : Hitbox.sphere(lvl, rt.p, c, 4.5))
                        if (BatchGUtil.enemy(rt.p, e)) BatchGUtil.prompt(e, 12, 6);
            }
            if (el == 14) {
                removeNotes(d);
                List<class_1309> caught = new ArrayList<>();
                // The sphere query is only a coarse filter. The real catch area is a cylinder of
                // horizontal radius 3 (squared distance 9 or less) reaching 2.5 up or down from
                // the centre.
                for (class_1309 e : Hitbox.sphere(lvl, rt.p, c, 4))
                    if (BatchGUtil.enemy(rt.p, e)) {
                        double dx = e.method_23317() - c.field_1352, dz = e.method_23321() - c.field_1350;
                        if (dx * dx + dz * dz <= 9 && Math.abs(e.method_23318() - c.field_1351) <= 2.5) caught.add(e);
                    }
                // Payment happens here, only if someone is caught. An empty circle costs nothing
                // but sets the 100-tick cooldown.
                if (caught.isEmpty() || !rt.spendResource(ULT_COST)) {
                    BatchGUtil.shortCooldown(rt, Slot.ULTIMATE, 100); rt.deny("Nobody left under the money"); return false;
                }
                for (class_1309 e : caught) {
                    Hit hit = Hit.of(rt.p, e, 6).stun(10).flags(2112);
                    hit.origin = c.method_1031(0, 3, 0);
                    // Hits that don't land give no root and no bills.
                    if (!Combat.hit(hit)) continue;
                    Status.of(e).root(rt.now(), BURY_ROOT);
                    // The holder gets 3 more bills. If nobody holds the curse, only the original
                    // target is cursed with 4. Once that happens the holder is no longer null, so
                    // no one else caught in the same landing is cursed.
                    if (s.holder == e) addBills(rt, 3);
                    else if (s.holder == null && e == d.target) give(rt, e, 4, rt.p);
                }
                lvl.method_14199(new class_2392(class_2398.field_11218, new class_1799(class_1802.field_8407)),
                        c.field_1352, c.field_1351 + 1.2, c.field_1350, 120, 1.5, 1.0, 1.5, 0.06);
                lvl.method_14199(MONEY, c.field_1352, c.field_1351 + 0.6, c.field_1350, 30, 1.5, 0.4, 1.5, 0.02);
                rt.soundAt(c, class_3417.field_14943, 1.8f, 0.5f);
                rt.soundAt(c, class_3417.field_17481, 1.6f, 0.5f);
            }
            // Runs to el 18, four ticks after the landing at 14.
            return el < 18;
        }
        /**
         * Clearing d.obj after removal makes a second call a no-op, since the landing and end both
         * call this.
         */
        static void removeNotes(ActionData d) {
            if (d.obj instanceof List<?> lst) {
                for (Object o : lst) if (o instanceof StandProjectileEntity sp) BatchGUtil.removeProp(sp);
                d.obj = null;
            }
        }
        /**
         * Any ending, including an interrupt during the tell, removes the props and the MONEY RAIN
         * tag from a target who is still alive.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { ActionData dd = ActionData.of(rt); removeNotes(dd);
            if (dd.target != null && dd.target.method_5805()) Tags.clear(dd.target, K_RAIN); }
    }
}
