/*
 * Runs a stand kit built around a per-foe Guilt tally, held in a State object that newState
 * creates and every method reads back through rt.st(). Foes earn Guilt by hitting him while he is
 * innocent, hitting him during the flop, stepping on a cat or banknote bait, taking a padlock
 * while already locked, or being accused. Every 20 points is a stage, and a stage drives a speed
 * modifier, an overhead label and Yen payouts. Each tick, the kit handles paying up, decay and the
 * stage-5 crush for each tracked foe, then updates cats, baits, the thrown padlock and any pending
 * ultimate crush. Collect, the jab and the ultimate read the stage back to scale their effect.
 * onRemove strips the speed modifiers and lock labels from tracked foes and removes the props it
 * spawned.
 */
package com.beltania.kits.part4;

import com.beltania.BeltaNia;
import com.beltania.block.SceneDressing;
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
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * THE LOCK - a guilt extortionist. He stays INNOCENT, lets foes wrong him (flop, stuffed cat,
 * banknote bait) and every wrong stacks Guilt on the offender as a Lock of up to 5 stages, each
 * one slowing them and paying him Yen. He then Collects on it or drops The Weight of Your Guilt.
 *   JAB        Switchblade       1.6 / 1.9 pokes, 2.6 reach (+0.2 per Lock stage on the target)
 *   HEAVY      Lock Toss         8-tick windup, lobbed padlock: 3.5, 14 stun, +20 Guilt if the
 *                                target already carries a lock
 *   SIGNATURE  Accuse            8-tick point (16 blocks): wronged in the last 5 s -> +40 Guilt
 *                                and +6 Yen; otherwise LIAR, -10 Yen, 16 recovery
 *   SPECIAL 1  Collect           on a locked foe (20 blocks): 1 + 1/stage, 10 + 2/stage stun,
 *                                spends up to 2 stages (+5 Yen each)
 *   SPECIAL 2  Stuffed Cat       15 Yen: set down where you look (8). Up to 2, 20 s, arms in
 *                                0.75 s, not within 2.5 of a foe. Stepping on it: root 14 + 40 Guilt
 *   DEFENSIVE  Flop              10-tick window: a hit deals half, attacker gets +40 Guilt and
 *                                you tumble 2 blocks back
 *   MOBILITY   Banknote Bait     scurry away, leaving bait (arms 0.5 s, lasts 3.5 s): +20 Guilt
 *   ULTIMATE   The Weight of Your Guilt - 50 Yen, a foe at 2+ stages (24): a giant padlock sinks
 *                                over them for 24 ticks, then crushes for 3 + 1.2/stage, 20 stun
 *                                + root. Paying up during the drop cancels it.
 *
 * Guilt: every 20 points is a stage (+4 Yen, -7% speed). At 5 stages the lock crushes them for
 * 0.5 every second. A player who crouches still for 16 ticks pays it off (+6 Yen per stage).
 * Guilt fades once they haven't wronged him for 3 s, unless they are the ultimate's target.
 */
public class TheLock extends StandKit {

    /**
     * Particle options from an RGB vector and a size, shared by the padlock trail, the shimmer
     * over locked foes and Collect's payout burst.
     */
    static final class_2390 GOLD = new class_2390(new Vector3f(1.00f, 0.78f, 0.25f), 1.0f);
    /**
     * Block-based particle options, used for stage-up bursts, the padlock trail and the ultimate's
     * crush burst.
     */
    static final class_2388 IRON = new class_2388(class_2398.field_11217, class_2246.field_10085.method_9564());
    /**
     * Ticks since the last aggressive act before innocent() turns true. Example: aggression at
     * tick 100 means innocent again from tick 130.
     */
    static final int INNOCENT_AFTER = 30;
    /**
     * Consecutive qualifying ticks needed to pay off. The progress label shows g.pay * 100 / 16,
     * so 4 ticks reads 25%.
     */
    static final int PAY_TICKS = 16;
    /**
     * Placing a cat at this count removes the oldest cats first, so at most two exist.
     */
    static final int MAX_CATS = 2;

    /**
     * Per-foe record. points stays within 0..100. lastOffence starts far in the past, so a record
     * created without a wrong is outside Accuse's window and the decay delay. pay counts crouch
     * ticks. shownStage is the stage whose modifier is currently on the foe. told limits the hint
     * message to once per record. modId is built on first use.
     */
    static final class Guilt { float points; int lastOffence = -1000; int pay; int shownStage;
        boolean told; class_2960 modId; }
    /**
     * A planted cat: floor position, the tick it arms, the tick it expires, and the prop entities
     * to remove when it is consumed or expires.
     */
    static final class Cat { final class_243 pos; final int armedAt, until;
        final List<class_8113> parts = new ArrayList<>();
        Cat(class_243 pos, int a, int u) { this.pos = pos; this.armedAt = a; this.until = u; } }
    /**
     * A banknote bait. It has no props, only a position and an arm/expire window checked in tick.
     */
    static final class Bait { final class_243 pos; final int armedAt, until;
        Bait(class_243 p, int a, int u) { this.pos = p; this.armedAt = a; this.until = u; } }
    /**
     * One instance per runtime, created by newState. Every (State) rt.st() cast in this class
     * depends on that.
     */
    static final class State {
        /**
         * Entries leave the map when the foe dies, leaves the user's level, drops to zero points,
         * or is crushed.
         */
        final Map<class_1309, Guilt> guilt = new HashMap<>();
        final List<Cat> cats = new ArrayList<>();
        final List<Bait> baits = new ArrayList<>();
        /**
         * Starts far in the past so the kit is innocent from the first tick.
         */
        int lastAggro = -1000;
        /**
         * A hit that arrives before this tick triggers the flop. Zero closes the window.
         */
        int flopUntil;
        /**
         * Remembers whether the INNOCENT label is up, so it is cleared once when innocence ends
         * rather than every tick.
         */
        boolean innocentShown;
        class_243 lock, lockVel;            // the heavy thrown padlock
        /**
         * Ticks the padlock has flown. lockTick ends the flight after 24.
         */
        int lockAge;
        /**
         * Target and landing tick of a pending ultimate. While a foe is crushOn, its guilt does
         * not decay.
         */
        class_1309 crushOn; int crushAt;
        /**
         * Prop entities of the ultimate's giant padlock, created lazily by placeBigLock in the
         * same order as its offset table.
         */
        final List<class_8113> bigLock = new ArrayList<>();
    }

    /**
     * Sets the presentation fields and binds one move per slot. The jab is an anonymous ChainJab
     * whose strikes are rescaled per target.
     */
    public TheLock() {
        super("the_lock", "The Lock");
        this.rig = RigFamily.OBJECT;
        this.modelScale = 0.80f;
        this.palette = new int[]{12106948, 4869719, 15251514, 16771488};
        this.resourceName = "Yen";
        this.resourceColor = -1525702;
        this.resourceHow = "Yen comes from guilt: +4 each time someone's Lock grows a stage, +6 for a proven accusation, "
                + "+5 per stage you Collect, +6 per stage when someone pays you off, +3 per hit you land. Spend it on "
                + "Stuffed Cat (15) and The Weight of Your Guilt (50). A false accusation costs 10.";
        this.role = "Guilt extortionist / punish-the-bully";
        this.canonStats = "EEAAEE";
        this.user = "Tamami Kobayashi";
        this.part = 4;
        this.plan = "Look innocent and let them wrong you - flop, plant the cat, drop the money - "
                + "then let the guilt they pile up lock onto their chest and make them pay.";

        set(Slot.JAB, new ChainJab("Switchblade", 3, 5,
                Strike.of(1.6f).reach(2.6).stun(5).push(0.3).sound(class_3417.field_14625, 1.4f),
                Strike.of(1.9f).reach(2.6).stun(8).push(0.6).sound(class_3417.field_14706, 1.3f)) {
            // base is read before scaling, and the lambda returns a multiplier worked out per
            // target. Example: first poke on a stage-3 foe gives (1.6 + 0.6) / 1.6 = 1.375, so 2.2
            // damage.
            @Override protected Strike strike(StandRuntime rt, int i) {
                Strike s = super.strike(rt, i);
                float base = s.damage;
                // Every poke on a locked foe adds +0.2 damage per stage of their Lock.
                return s.copy().scale(target -> (base + 0.2f * stageOf(rt, target)) / base);
            }
        }.info("2 cheap pokes, 2.6 blocks: 1.6 + 1.9 dmg (+0.2 per Lock stage on the target)"));
        set(Slot.HEAVY, new LockToss());
        set(Slot.SIGNATURE, new Accuse());
        set(Slot.SPECIAL_1, new Collect());
        set(Slot.SPECIAL_2, new StuffedCat());
        set(Slot.DEFENSIVE, new Flop());
        set(Slot.MOBILITY, new BanknoteBait());
        set(Slot.ULTIMATE, new WeightOfGuilt());
    }

    /**
     * Gives each runtime its own State. Every cast of rt.st() to State relies on this.
     */
    @Override public Object newState() { return new State(); }
    /**
     * 30 Yen at the start covers two cats but not the 50-Yen ultimate.
     */
    @Override public float startResource() { return 30; }

    /**
     * Floor of points / 20, capped at 5, and 0 for no record. Example: 59 points is stage 2, and
     * 100 points is stage 5.
     */
    static int stage(Guilt g) { return g == null ? 0 : Math.min(5, (int) (g.points / 20f)); }
    /**
     * A foe with no Guilt record reads as stage 0.
     */
    static int stageOf(StandRuntime rt, class_1309 e) { return stage(((State) rt.st()).guilt.get(e)); }
    /**
     * True once at least INNOCENT_AFTER ticks have passed since lastAggro.
     */
    static boolean innocent(StandRuntime rt) { return rt.now() - ((State) rt.st()).lastAggro >= INNOCENT_AFTER; }

    /** Guilt for a wrong done to him; restarts the offender's offence timer. */
    static void wrong(StandRuntime rt, class_1309 e, float pts, String why) { addGuilt(rt, e, pts, why, true); }

    /** Adds guilt; only a wrong done to him (byVictim) restarts the offence timer. */
    static void addGuilt(StandRuntime rt, class_1309 e, float pts, String why, boolean byVictim) {
        // Null, the user himself, and entities failing method_5805 never get a record.
        if (e == null || e == rt.p || !e.method_5805()) return;
        State s = (State) rt.st();
        Guilt g = s.guilt.computeIfAbsent(e, k -> new Guilt());
        // The stage before the gain is kept so every stage crossed is paid for and announced.
        int before = stage(g);
        // Capped at 100, so any guilt past stage 5 is lost.
        g.points = Math.min(100, g.points + pts);
        // Only wrongs refresh the timer. Accuse and the padlock pass false, so they neither delay
        // decay nor reopen Accuse's window.
        if (byVictim) g.lastOffence = rt.now();
        // Any new guilt resets pay-up progress, so the foe must start crouching over again.
        g.pay = 0;
        int after = stage(g);
        if (after > before) {
            // 4 Yen per stage crossed. Example: going from 30 to 70 points moves stage 1 to stage
            // 3, which pays 8 Yen. The sound's pitch drops 0.1 per stage.
            rt.addResource(4 * (after - before));
            rt.soundAt(e.method_19538(), class_3417.field_24063, 1.2f, 1.2f - after * 0.1f);
            rt.level().method_14199(IRON, e.method_23317(), e.method_23318() + 0.5, e.method_23321(), 8, 0.25, 0.20, 0.25, 0.05);
            // told lives on the record, so the hint repeats only after the record is removed and
            // later recreated.
            if (!g.told) {
                g.told = true;
                BatchCUtil.tell(e, "The Lock hangs on your chest! Leave " + rt.p.method_5477().getString()
                        + " alone and it fades - or crouch still 0.8 s to pay them off");
            }
        }
        if (why != null) Tags.show(e, "lk_why", why, -42406, 30);
        // Called on every gain. applyWeight returns early on its own if the stage and modifier
        // already match.
        applyWeight(rt, e, g);
        lockLabel(rt, e, g);
    }

    /** Each stage slows them 7%. */
    static void applyWeight(StandRuntime rt, class_1309 e, Guilt g) {
        int st = stage(g);
        // The id is built once per record from the user's method_5628 value and reused for every
        // later remove and add.
        if (g.modId == null) g.modId = BeltaNia.id("the_lock_weight_" + rt.p.method_5628());
        class_1324 attr = e.method_5996(class_5134.field_23719);
        // A foe without this attribute still gains guilt and labels, just no slowdown.
        if (attr == null) return;
        // Only touch the attribute when the stage actually changes or the modifier went missing.
        if (st == g.shownStage && (st == 0 || attr.method_6199(g.modId) != null)) return;
        // The old modifier is removed before the new one is added, so only one modifier with this
        // id is ever present. Example: stage 3 adds -0.21.
        attr.method_6200(g.modId);
        if (st > 0) attr.method_26835(new class_1322(
                g.modId, -0.07 * st, class_1322.class_1323.field_6331));
        // Records the applied stage so later calls can skip the attribute work.
        g.shownStage = st;
    }

    /**
     * Builds a five-slot bar. Stage 3 shows "THE LOCK ###-- GUILT 3/5", stage 5 shows "THE LOCK
     * ##### CRUSHING", and the colour changes from stage 4.
     */
    static void lockLabel(StandRuntime rt, class_1309 e, Guilt g) {
        int st = stage(g);
        if (st <= 0) { Tags.clear(e, "lk_lock"); return; }
        StringBuilder bar = new StringBuilder("THE LOCK ");
        for (int i = 0; i < 5; i++) bar.append(i < st ? '#' : '-');
        bar.append(st >= 5 ? " CRUSHING" : " GUILT " + st + "/5");
        Tags.show(e, "lk_lock", bar.toString(), st >= 4 ? -42406 : -14006, 15);
    }

    /**
     * Removes points, floored at 0, and refreshes the slowdown and label. The record stays in the
     * map, and tick drops it once its points reach zero.
     */
    static void lift(StandRuntime rt, class_1309 e, Guilt g, float pts) {
        g.points = Math.max(0, g.points - pts);
        applyWeight(rt, e, g);
        lockLabel(rt, e, g);
    }

    /**
     * Zeroes the record and removes its modifier and labels but leaves it in the map. Callers
     * remove it themselves, or tick drops it on the next pass. told and lastOffence are left as
     * they were.
     */
    static void clearAll(StandRuntime rt, class_1309 e, Guilt g) {
        g.points = 0; g.pay = 0;
        if (g.modId != null) {
            class_1324 attr = e.method_5996(class_5134.field_23719);
            if (attr != null) attr.method_6200(g.modId);
        }
        // Resets shownStage so the next applyWeight adds the modifier again if guilt returns.
        g.shownStage = 0;
        Tags.clear(e, "lk_lock");
        Tags.clear(e, "lk_pay");
    }

    /**
     * The foe under the user's aim wins if it meets minStage. Otherwise it returns the tracked foe
     * with the most points that is alive, on the same level, within range and in line of sight.
     * Ties keep the first found, and the result is null if none qualifies.
     */
    static class_1309 guiltiest(StandRuntime rt, double range, int minStage) {
        State s = (State) rt.st();
        class_1309 aimed = BatchCUtil.findTarget(rt, range, 25.0);
        if (aimed != null && stageOf(rt, aimed) >= minStage) return aimed;
        class_1309 best = null; float bp = 0;
        for (Map.Entry<class_1309, Guilt> en : s.guilt.entrySet()) {
            class_1309 e = en.getKey();
            if (!e.method_5805() || e.method_37908() != rt.p.method_37908() || e.method_5739(rt.p) > range) continue;
            if (stage(en.getValue()) < minStage) continue;
            // only foes in line of sight
            if (Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p) && en.getValue().points > bp) {
                bp = en.getValue().points; best = e;
            }
        }
        return best;
    }

    /**
     * HUD flag 1 means innocent, 0 means not.
     */
    @Override public int hudFlags(StandRuntime rt) { return innocent(rt) ? 1 : 0; }
    /**
     * The highest stage across all tracked foes, or 0 when none are tracked.
     */
    @Override public int extra(StandRuntime rt) {
        int max = 0;
        for (Guilt g : ((State) rt.st()).guilt.values()) max = Math.max(max, stage(g));
        return max;
    }

    /** Every offensive move proves he ISN'T innocent. */
    @Override public void onMoveStart(StandRuntime rt, Slot slot) {
        // Only these four slots end innocence. Accuse, the cat, the flop and the bait can be used
        // while staying innocent.
        if (slot == Slot.JAB || slot == Slot.HEAVY || slot == Slot.SPECIAL_1 || slot == Slot.ULTIMATE)
            ((State) rt.st()).lastAggro = rt.now();
    }

    /**
     * Any counted hit he lands ends innocence, and a hit with positive dealt damage also pays 3
     * Yen.
     */
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        if (hit.has(4096)) return;                   // bookkeeping, not an offence
        ((State) rt.st()).lastAggro = rt.now();
        if (hit.dealt > 0f) rt.addResource(3);
    }

    /**
     * Returns false on every path. Its work is the flop rebound and the guilt for hits taken while
     * innocent.
     */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        class_1309 a = hit.attacker;
        // Ignores hits with no attacker, self-hits, bookkeeping hits and non-positive damage.
        if (a == null || a == rt.p || hit.has(4096) || hit.damage <= 0) return false;
        // THE FLOP: while the window is open, a normal hit rebounds on the attacker -
        // half damage to us, the guilt to them, and we tumble away.
        if (rt.action instanceof Flop && rt.now() < s.flopUntil && !hit.has(64) && !hit.has(32)) {
            // Setting the flag makes Flop.tick end the move early and skip the whiff recovery.
            ActionData.of(rt).flag = true;
            // Closing the window means only the first hit inside it flops.
            s.flopUntil = 0;
            hit.damage *= 0.5f;
            // 40 Guilt takes a fresh foe straight to stage 2.
            wrong(rt, a, 40, "YOU HIT A HELPLESS MAN!");
            BatchAUtil.credit(rt, Slot.DEFENSIVE, a);
            // roll him away from the hit
            class_243 away = rt.p.method_19538().method_1020(a.method_19538()).method_18805(1, 0, 1);
            // The tumble needs a non-zero horizontal direction and a landing spot 2 blocks away
            // that passes safeStand. Otherwise the hit is still halved and still adds guilt, but
            // he does not move.
            if (away.method_1027() > 1e-4 && BatchCUtil.safeStand(rt.level(),
                    rt.p.method_19538().method_1019(away.method_1029().method_1021(2.0)))) {
                // Launch speed is 0.6 horizontally plus a 0.25 upward hop.
                class_243 v = away.method_1029().method_1021(0.6);
                rt.velocity(new class_243(v.field_1352, 0.25, v.field_1350));
            }
            rt.sound(class_3417.field_15139, 1.2f, 0.8f);
            BatchCUtil.tell(a, "\"Ow, my tooth! You saw that - he hit me!\"");
            return false;                            // the hit itself still lands (at half)
        }
        // Outside the flop, only an innocent user adds guilt: 20 points for hits carrying flag 64,
        // 12 for others. Once he has been aggressive, hits add nothing.
        if (innocent(rt)) wrong(rt, a, hit.has(64) ? 20 : 12, null);
        return false;
    }

    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        // Each record is cleared before the map is emptied, so the speed modifiers and labels
        // leave the foes.
        for (Map.Entry<class_1309, Guilt> en : s.guilt.entrySet()) clearAll(rt, en.getKey(), en.getValue());
        s.guilt.clear();
        for (Cat c : s.cats) SceneDressing.remove(c.parts);
        s.cats.clear(); s.baits.clear();
        SceneDressing.remove(s.bigLock);
        if (s.crushOn != null) Tags.clear(s.crushOn, "lk_ult");
        s.crushOn = null; s.lock = null;
        Tags.clear(rt.p, "lk_innocent");
    }

    /**
     * Order each tick: the innocence label, then guilt bookkeeping per foe, then cats, baits, the
     * thrown padlock, and the ultimate's drop.
     */
    @Override public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();
        boolean inn = innocent(rt);
        // Refreshed every 10 ticks with a 15-tick life, so the label shows without gaps while
        // innocent.
        if (inn && now % 10 == 0) { Tags.show(rt.p, "lk_innocent", "INNOCENT", -986896, 15); s.innocentShown = true; }
        else if (!inn && s.innocentShown) { Tags.clear(rt.p, "lk_innocent"); s.innocentShown = false; }

        // Iterates over a copy because the body removes map entries. The containsKey check skips
        // any entry already gone when it is reached.
        for (Map.Entry<class_1309, Guilt> en : new ArrayList<>(s.guilt.entrySet())) {
            if (!s.guilt.containsKey(en.getKey())) continue;
            class_1309 e = en.getKey();
            Guilt g = en.getValue();
            // Foes that are dead, removed or on another level are stripped and forgotten.
            if (!e.method_5805() || e.method_31481() || e.method_37908() != rt.p.method_37908()) { clearAll(rt, e, g); s.guilt.remove(en.getKey()); continue; }
            int st = stage(g);
            // PAY-UP: stand still 0.8 s holding SNEAK to pay your way out.
            boolean payingUp = st > 0 && e instanceof class_1657 pl
                    && pl.method_5715() && moving(e) < 0.03;
            if (payingUp) {
                // Counts consecutive ticks only. Any tick that doesn't qualify, or any new guilt,
                // resets it.
                g.pay++;
                if (now % 4 == 0) Tags.show(e, "lk_pay", "PAYING UP " + (g.pay * 100 / PAY_TICKS) + "%", -8585348, 10);
                // Payoff is 6 Yen per stage held at that moment. Example: stage 4 pays 24. The
                // zeroed record skips decay here and is removed on the next tick by the
                // zero-points branch.
                if (g.pay >= PAY_TICKS) {
                    rt.addResource(6 * st);
                    clearAll(rt, e, g);
                    Tags.show(e, "lk_why", "PAID OFF", -8585348, 30);
                    Tags.show(rt.p, "lk_paid", "+ PAID " + st + " STAGES", -14006, 30);
                    rt.soundAt(e.method_19538(), class_3417.field_14627, 1.0f, 0.7f);
                    level.method_14199(new class_2392(class_2398.field_11218, new class_1799(class_1802.field_8407)),
                            e.method_23317(), e.method_23318() + 1, e.method_23321(), 12, 0.3, 0.3, 0.3, 0.05);
                    // Paying up also cancels a pending ultimate on this foe and tells the user
                    // why.
                    if (s.crushOn == e) cancelCrush(rt, "They paid up - the lock is gone");
                    continue;
                }
            } else if (g.pay > 0) { g.pay = 0; Tags.clear(e, "lk_pay"); }
            // decay only kicks in once they haven't wronged him for 3 s and aren't the ultimate's target
            if (now - g.lastOffence > 60 && g.points > 0 && s.crushOn != e) {
                g.points = Math.max(0, g.points - 0.25f);
            }
            st = stage(g);
            if (st <= 0) {   // dropped below a stage: lift the lock, but keep the residual points
                if (g.points <= 0) { clearAll(rt, e, g); s.guilt.remove(en.getKey()); }
                else { applyWeight(rt, e, g); Tags.clear(e, "lk_lock"); }
                continue;
            }
            applyWeight(rt, e, g);
            // Stage changes from addGuilt update the label at once. This only refreshes it every
            // 10 ticks.
            if (now % 10 == 0) lockLabel(rt, e, g);
            // One particle per stage, every 8 ticks, at 40% of the foe's height.
            if (now % 8 == 0) level.method_14199(GOLD, e.method_23317(), e.method_23318() + e.method_17682() * 0.4,
                    e.method_23321(), st, 0.2, 0.15, 0.2, 0.0);
            if (now % 30 == 0) rt.soundAt(e.method_19538(), class_3417.field_24064, 0.4f + st * 0.1f, 0.7f);
            // DUE: a full lock crushes them for 0.5 every second
            if (st >= 5 && now % 20 == 0) {
                // One 0.5 hit every 20 ticks at stage 5, carrying flags 4240 and slotted as the
                // signature, with the foe's own position as origin.
                Hit h = Hit.of(rt.p, e, 0.5f).flags(4240).slot(Slot.SIGNATURE);
                h.origin = e.method_19538();
                Combat.hit(h);
            }
        }
        // --- cats ---
        for (Cat c : new ArrayList<>(s.cats)) {
            if (!s.cats.contains(c)) continue;
            // Expiry is checked before arming, so a cat can vanish without ever having armed.
            if (now >= c.until) { SceneDressing.remove(c.parts); s.cats.remove(c); continue; }
            if (now < c.armedAt) continue;
            if (now % 15 == 0) level.method_14199(new class_2390(new Vector3f(0.75f, 0.05f, 0.05f), 0.6f),
                    c.pos.field_1352, c.pos.field_1351 + 0.15, c.pos.field_1350, 1, 0.15, 0.0, 0.15, 0.0);
            if (now % 70 == 0) rt.soundAt(c.pos, class_3417.field_16440, 0.25f, 1.3f);
            // Searches a box around the cat's point, 0.9 out sideways and 1.0 vertically, for
            // valid targets that are not sand figures.
            List<class_1309> on = level.method_8390(class_1309.class,
                    new class_238(c.pos, c.pos).method_1009(0.9, 1.0, 0.9),
                    t -> Hitbox.valid(rt.p, t) && !(t instanceof SandFigureEntity));
            if (!on.isEmpty()) {
                // Only the first entity found is punished, and the cat is used up.
                class_1309 e = on.get(0);
                SceneDressing.remove(c.parts); s.cats.remove(c);
                // Roots for 14 ticks and adds 40 Guilt, which is two stages from zero.
                Status.of(e).root(now, 14);
                wrong(rt, e, 40, "YOU RAN OVER MY CAT!");
                BatchAUtil.credit(rt, Slot.SPECIAL_2, e);
                rt.soundAt(c.pos, class_3417.field_14867, 1.2f, 1.0f);
                level.method_14199(new class_2390(new Vector3f(0.8f, 0.05f, 0.05f), 1.2f),
                        c.pos.field_1352, c.pos.field_1351 + 0.3, c.pos.field_1350, 20, 0.3, 0.2, 0.3, 0.05);
                level.method_14199(class_2398.field_11203, c.pos.field_1352, c.pos.field_1351 + 0.2, c.pos.field_1350, 8, 0.2, 0.1, 0.2, 0.01);
                BatchCUtil.tell(e, "\"My cat! You killed my cat!\" (it was stuffed...)");
            }
        }
        // --- banknote baits ---
        Iterator<Bait> bit = s.baits.iterator();
        // The iterator's remove is used because baits expire or trigger inside the loop.
        while (bit.hasNext()) {
            Bait b = bit.next();
            if (now >= b.until) { bit.remove(); continue; }
            // Particles show from placement, so the bait is visible before it arms.
            if (now % 6 == 0) level.method_14199(new class_2392(class_2398.field_11218, new class_1799(class_1802.field_8407)),
                    b.pos.field_1352, b.pos.field_1351 + 0.1, b.pos.field_1350, 1, 0.3, 0.0, 0.3, 0.0);
            if (now < b.armedAt) continue;
            List<class_1309> on = level.method_8390(class_1309.class,
                    new class_238(b.pos, b.pos).method_1009(1.0, 1.0, 1.0),
                    t -> Hitbox.valid(rt.p, t) && !(t instanceof SandFigureEntity));
            if (!on.isEmpty()) {
                // A bait triggers once. Only the first entity on it gets the 20 Guilt.
                bit.remove();
                wrong(rt, on.get(0), 20, "THIEF! THAT'S MY MONEY!");
                BatchAUtil.credit(rt, Slot.MOBILITY, on.get(0));
                rt.soundAt(b.pos, class_3417.field_17481, 1.2f, 1.2f);
            }
        }
        // --- the thrown padlock in flight ---
        if (s.lock != null) lockTick(rt, s);
        // --- the Weight of Your Guilt: drop the big lock ---
        if (s.crushOn != null) crushTick(rt, s);
    }

    /**
     * Used by the pay-up check against a 0.03 threshold.
     */
    static double moving(class_1309 e) {
        // Horizontal speed: a player's move vector when the runtime has one, else the entity's velocity.
        StandRuntime ort = e instanceof class_3222 sp ? StandManager.get(sp) : null;
        class_243 v = ort != null && ort.moveVec != null ? ort.moveVec : e.method_18798();
        return Math.sqrt(v.field_1352 * v.field_1352 + v.field_1350 * v.field_1350);
    }

    /**
     * Moves the padlock by its current velocity, then adds 0.04 of downward speed for the next
     * tick.
     */
    private static void lockTick(StandRuntime rt, State s) {
        class_3218 level = rt.level();
        class_243 prev = s.lock;
        class_243 next = prev.method_1019(s.lockVel);
        s.lockVel = s.lockVel.method_1031(0, -0.04, 0);   // heavy: drops, no drag
        s.lockAge++;
        level.method_14199(GOLD, next.field_1352, next.field_1351, next.field_1350, 3, 0.08, 0.08, 0.08, 0);
        level.method_14199(IRON, next.field_1352, next.field_1351, next.field_1350, 1, 0.05, 0.05, 0.05, 0);
        // The first entity within 0.9 of the new position ends the flight. Guilt is read before
        // the hit, so only a foe already at stage 1 or higher gains the extra 20, and only if the
        // hit lands.
        for (class_1309 e : Hitbox.sphere(level, rt.p, next, 0.9)) {
            s.lock = null;
            boolean guilty = stageOf(rt, e) >= 1;
            Hit h = Hit.of(rt.p, e, 3.5f).stun(14).push(0.8).flags(2).slot(Slot.HEAVY);
            h.origin = prev;
            if (Combat.hit(h) && guilty) addGuilt(rt, e, 20, "THE LOCK GROWS HEAVIER", false);
            rt.soundAt(next, class_3417.field_14833, 0.6f, 1.6f);
            return;
        }
        // blocks stop it; it flies for at most 24 ticks
        class_3965 r = Hitbox.blockRay(level, prev, next.method_1020(prev), prev.method_1022(next), rt.p);
        if (r.method_17783() != class_239.class_240.field_1333 || s.lockAge > 24) {
            s.lock = null;
            rt.soundAt(next, class_3417.field_24065, 0.8f, 1.4f);
            return;
        }
        s.lock = next;
    }

    /**
     * Runs each tick while crushOn is set. A dead target, or one on another level, cancels the
     * crush silently.
     */
    private static void crushTick(StandRuntime rt, State s) {
        int now = rt.now();
        class_1309 e = s.crushOn;
        if (!e.method_5805() || e.method_37908() != rt.p.method_37908()) { cancelCrush(rt, null); return; }
        // the big lock descends over the 24 ticks before the crush
        int left = s.crushAt - now;
        // Height above the head is 0.6 plus left / 24 * 3 blocks. Example: 3 extra blocks at 24
        // ticks left, 1.5 at 12, none at 0.
        double drop = Math.max(0, left) / 24.0 * 3.0;
        class_243 top = e.method_19538().method_1031(0, e.method_17682() + 0.6 + drop, 0);
        placeBigLock(rt, s, top);
        // A thud every 6 ticks of the countdown, its pitch rising 0.03 per tick elapsed.
        if (left % 6 == 0 && left > 0) rt.soundAt(e.method_19538(), class_3417.field_24062, 1.2f, 0.6f + (24 - left) * 0.03f);
        if (now % 5 == 0) Tags.show(e, "lk_ult", "THE WEIGHT OF YOUR GUILT - PAY UP!", -42406, 8);
        // The stage is read at landing, so guilt added or spent during the drop changes the
        // damage. Example: stage 5 deals 3 + 6 = 9, stage 2 deals 5.4. The root is applied only if
        // the hit lands, but the record is wiped and the props removed either way.
        if (left <= 0) {
            State st = (State) rt.st();
            Guilt g = st.guilt.get(e);
            int stg = stage(g);
            float dmg = 3f + 1.2f * stg;
            Hit h = Hit.of(rt.p, e, dmg).stun(20).flags(80).slot(Slot.ULTIMATE);
            h.origin = e.method_19538();
            if (Combat.hit(h)) Status.of(e).root(now, 20);
            rt.soundAt(e.method_19538(), class_3417.field_14833, 1.5f, 0.5f);
            rt.level().method_14199(IRON, e.method_23317(), e.method_23318() + 0.3, e.method_23321(), 30, 0.6, 0.2, 0.6, 0.2);
            Tags.show(e, "lk_why", "CRUSHED BY GUILT", -42406, 30);
            if (g != null) clearAll(rt, e, g);
            st.guilt.remove(e);
            cancelCrush(rt, null);
        }
    }

    /**
     * Builds the five props on the first call. Every call, including the first, moves them to
     * fixed offsets from the current top point.
     */
    static void placeBigLock(StandRuntime rt, State s, class_243 top) {
        class_3218 level = rt.level();
        if (s.bigLock.isEmpty()) {
            class_8113 base = SceneDressing.block(level, class_2246.field_10085.method_9564(),
                    top, 1.4f, 1.1f, 0.5f, 0f);
            class_8113 shL = SceneDressing.block(level, class_2246.field_10205.method_9564(),
                    top, 0.25f, 0.9f, 0.25f, 0f);
            class_8113 shR = SceneDressing.block(level, class_2246.field_10205.method_9564(),
                    top, 0.25f, 0.9f, 0.25f, 0f);
            class_8113 bow = SceneDressing.block(level, class_2246.field_10205.method_9564(),
                    top, 1.15f, 0.25f, 0.25f, 0f);
            class_8113 keyhole = SceneDressing.block(level, class_2246.field_10458.method_9564(),
                    top, 0.2f, 0.4f, 0.05f, 0f);
            for (class_8113 d : new class_8113[]{base, shL, shR, bow, keyhole})
                if (d != null) s.bigLock.add(d);
        }
        // re-place every part at its static offset from the CURRENT top
        double[][] off = {{-0.7, 0.0, -0.25}, {-0.55, 1.1, -0.125}, {0.3, 1.1, -0.125},
                {-0.55, 1.75, -0.125}, {-0.1, 0.3, -0.28}};
        for (int i = 0; i < s.bigLock.size() && i < off.length; i++) {
            class_8113 d = s.bigLock.get(i);
            // Parts already removed by something else are skipped.
            if (!d.method_31481())
                d.method_5808(top.field_1352 + off[i][0], top.field_1351 + off[i][1], top.field_1350 + off[i][2], 0, 0);
        }
    }

    /**
     * Callable with nothing pending: it nulls crushOn and removes any leftover props. The denial
     * message is shown only when a crush was actually pending and a reason was given.
     */
    static void cancelCrush(StandRuntime rt, String why) {
        State s = (State) rt.st();
        if (s.crushOn != null) {
            Tags.clear(s.crushOn, "lk_ult");
            if (why != null) rt.deny(why);
        }
        s.crushOn = null;
        SceneDressing.remove(s.bigLock);
    }

    /** A look-ray trap placement, snapped to the floor. */
    static class_243 placeAhead(StandRuntime rt, double range) {
        // A miss falls back to 4 blocks along the flat look from the feet. The floor is probed
        // from half a block above the point, and NaN keeps the unsnapped point.
        class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), range, rt.p);
        class_243 at = r.method_17783() == class_239.class_240.field_1333
                ? rt.p.method_19538().method_1019(rt.flatLook().method_1021(4)) : r.method_17784();
        double y = SceneDressing.floorY(rt.level(), at.field_1352, at.field_1351 + 0.5, at.field_1350);
        return Double.isNaN(y) ? at : new class_243(at.field_1352, y, at.field_1350);
    }

    /**
     * True if any valid target lies in a box of margin r around the point. Used to refuse
     * placements right next to a foe.
     */
    static boolean enemyNear(StandRuntime rt, class_243 at, double r) {
        return !rt.level().method_8390(class_1309.class, new class_238(at, at).method_1014(r),
                e -> Hitbox.valid(rt.p, e)).isEmpty();
    }

    // ---------------- moves ----------------

    /** HEAVY - lob the padlock. */
    static final class LockToss extends Move {
        LockToss() { super("Lock Toss", 80); stamina = 8;
            info = "8-tick windup, lob the padlock (~12 blocks): 3.5 dmg, 14 stun. On someone already "
                    + "locked: +20 Guilt (it grows heavier, but doesn't stop it fading or open Accuse)"; }
        @Override public boolean start(StandRuntime rt) {
            rt.anim(3); rt.windup(8);
            rt.sound(class_3417.field_24064, 1.2f, 0.8f);
            return true;
        }
        /**
         * At t 8 the padlock appears just ahead of and 0.3 below the eyes, with 0.95 of look speed
         * plus 0.12 upward. The kit's tick then flies it, and a second toss replaces a padlock
         * still in flight.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 8) {
                State s = (State) rt.st();
                rt.anim(8);
                s.lock = rt.p.method_33571().method_1019(rt.flatLook().method_1021(0.9)).method_1031(0, -0.3, 0);
                s.lockVel = rt.look().method_1021(0.95).method_1031(0, 0.12, 0);
                s.lockAge = 0;
                rt.sound(class_3417.field_24063, 1.0f, 1.0f);
            }
            return t < 14;
        }
    }

    /** SIGNATURE - point and accuse. */
    static final class Accuse extends Move {
        Accuse() { super("Accuse", 120); stamina = 4;
            info = "8-tick point (16 blocks): if they wronged you in the last 5 s, +40 Guilt (+6 Yen). "
                    + "If they didn't, you're caught lying: LIAR, -10 Yen, 16 ticks recovery"; }
        @Override public boolean start(StandRuntime rt) {
            rt.anim(11); rt.windup(8);
            rt.sound(class_3417.field_15008, 1.0f, 1.3f);
            return true;
        }
        /**
         * The target is chosen when the point lands, not at start.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 8) {
                State s = (State) rt.st();
                class_1309 e = BatchCUtil.findTarget(rt, 16, 25);
                // No target gives a 10-tick recovery with no Yen penalty.
                if (e == null) { rt.recover(10); return t < 12; }
                Guilt g = s.guilt.get(e);
                // Only wrong() sets lastOffence, so guilt from Accuse or the padlock never proves
                // a wrong. Example: a foe with 10 points wronged 3 s ago goes to 50 points, stage
                // 0 to 2, which pays 8 Yen from addGuilt plus 6 here.
                if (g != null && rt.now() - g.lastOffence <= 100) {
                    addGuilt(rt, e, 40, "GUILTY!", false);
                    rt.addResource(6);
                    rt.soundAt(e.method_19538(), class_3417.field_24063, 1.5f, 0.7f);
                    BatchCUtil.tell(e, "\"You did this! You owe me!\"");
                } else {
                    Tags.show(rt.p, "lk_liar", "LIAR", -42406, 30);
                    Tags.show(e, "lk_why", "INNOCENT", -8585348, 20);
                    // The penalty is subtracted directly and floored at 0, so an accusation with
                    // under 10 Yen just empties the pool.
                    rt.resource = Math.max(0, rt.resource - 10);
                    rt.recover(16);
                    rt.sound(class_3417.field_15008, 1.0f, 0.7f);
                }
            }
            return t < 12;
        }
    }

    /** SPECIAL 1 - Collect. Mugs the guiltiest. */
    static final class Collect extends Move {
        Collect() { super("Collect", 90); stamina = 6;
            info = "8-tick telegraph on a locked foe (20 blocks, in sight): 1 + 1 per stage dmg (max 6), "
                    + "unblockable, 10 + 2/stage stun. Spends 2 stages (+5 Yen each)"; }
        @Override public boolean start(StandRuntime rt) {
            // The target is locked in at start and telegraphed with the label and sound.
            ActionData d = ActionData.reset(rt);
            d.target = guiltiest(rt, 20, 1);
            rt.anim(9); rt.windup(8);
            if (d.target != null) {
                Tags.show(d.target, "lk_pay_up", "PAY UP!", -42406, 12);
                rt.soundAt(d.target.method_19538(), class_3417.field_24062, 1.2f, 0.8f);
            }
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 e = d.target;
            if (e != null && t < 8 && t % 2 == 0)
                rt.level().method_14199(IRON, e.method_23317(), e.method_23318() + 0.5, e.method_23321(), 3, 0.2, 0.2, 0.2, 0);
            if (t == 8) {
                State s = (State) rt.st();
                Guilt g = e == null ? null : s.guilt.get(e);
                int st = stage(g);
                // The stage is re-read at t 8, so a foe who decayed or paid off during the windup
                // is spared, with a 10-tick recovery. Range and line of sight are not checked
                // again.
                if (e == null || !e.method_5805() || st <= 0) { rt.recover(10); return t < 12; }
                Hit h = Hit.of(rt.p, e, 1f + 1f * st).stun(10 + 2 * st).flags(16);
                h.origin = e.method_19538();
                // Example: stage 3 deals 4 damage and 16 stun, spends 2 stages (40 points) and
                // pays 10 Yen. Stage 1 spends only 20 points.
                if (Combat.hit(h)) {
                    int spent = Math.min(2, st);
                    lift(rt, e, g, 20 * spent);
                    rt.addResource(5 * spent);
                    rt.soundAt(e.method_19538(), class_3417.field_24065, 1.2f, 0.9f);
                    rt.level().method_14199(GOLD, e.method_23317(), e.method_23318() + 0.6, e.method_23321(), 15, 0.3, 0.3, 0.3, 0.05);
                }
            }
            return t < 12;
        }
    }

    /** SPECIAL 2 - plant the stuffed cat. */
    static final class StuffedCat extends Move {
        StuffedCat() { super("Stuffed Cat", 160); resourceCost = 15; stamina = 4;
            info = "15 Yen: set down a stuffed 'cat' with fake blood where you look (8 blocks; up to 2, "
                    + "20 s; arms in 0.75 s, not within 2.5 of a foe). Whoever steps on it: rooted 14 ticks, "
                    + "+40 Guilt. Tell: a faint meow, red drops"; }
        /**
         * Checks Yen here so a shortfall is denied before start runs.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 15) { rt.deny("Stuffed Cat needs 15 Yen"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_243 at = TheLock.placeAhead(rt, 8);
            rt.anim(7);
            // A placement too near a foe costs no Yen and leaves only a 10-tick cooldown and a
            // 6-tick recovery.
            if (TheLock.enemyNear(rt, at, 2.5)) {
                rt.deny("Too close to a foe - put it where they'll walk");
                rt.setCooldown(Slot.SPECIAL_2, 10);
                rt.recover(6);
                return false;
            }
            rt.spendResource(15);
            while (s.cats.size() >= MAX_CATS) SceneDressing.remove(s.cats.remove(0).parts);
            // Arms after 15 ticks and expires after 400.
            Cat c = new Cat(at, rt.now() + 15, rt.now() + 400);
            class_3218 level = rt.level();
            class_8113 body = SceneDressing.block(level, class_2246.field_10095.method_9564(),
                    at.method_1031(-0.2, 0.0, -0.3), 0.4f, 0.28f, 0.6f, 0f);
            class_8113 head = SceneDressing.block(level, class_2246.field_10095.method_9564(),
                    at.method_1031(-0.15, 0.12, -0.55), 0.3f, 0.26f, 0.26f, 0f);
            class_8113 tail = SceneDressing.block(level, class_2246.field_10446.method_9564(),
                    at.method_1031(-0.04, 0.05, 0.3), 0.08f, 0.08f, 0.35f, 0f);
            class_8113 blood = SceneDressing.block(level, class_2246.field_10058.method_9564(),
                    at.method_1031(-0.35, 0.005, -0.2), 0.7f, 0.01f, 0.5f, 0f);
            // Props that fail to spawn, returning null, are left out of the parts list.
            for (class_8113 d : new class_8113[]{body, head, tail, blood})
                if (d != null) c.parts.add(d);
            s.cats.add(c);
            rt.soundAt(at, class_3417.field_15226, 0.6f, 1.2f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) { return t < 6; }
    }

    /** DEFENSIVE - the Flop. */
    static final class Flop extends Move {
        Flop() { super("Flop", 110); info = "10-tick window: a hit (not binds or ultimates) deals half, "
                + "the attacker gets +40 Guilt and you tumble 2 blocks back. Whiff = 14 recovery"; }
        /**
         * Opens the window for 10 ticks. ActionData.reset clears the flag that onIncoming sets.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).flopUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15139, 0.6f, 1.4f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // If no hit flopped by t 11, the whiff costs 14 ticks of recovery.
            if (t == 11 && !d.flag) rt.recover(14);
            // The move runs through t 10 unless a flop ends it early.
            return t <= 10 && !d.flag;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            // the flop window closes whenever the move ends
            ((State) rt.st()).flopUntil = 0;
        }
    }

    /** MOBILITY - Banknote Bait. */
    static final class BanknoteBait extends Move {
        BanknoteBait() { super("Banknote Bait", 80); stamina = 8;
            info = "5-block scurry along your look; drops banknote corners where you stood (arms in "
                    + "0.5 s, 3.5 s). A foe who steps on them pockets the money: +20 Guilt"; }
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // The bait is placed at the feet before the scurry moves him away from it.
            class_243 at = rt.p.method_19538();
            // Plant the bait where we STOOD, but only if no foe is already near the spot.
            if (!TheLock.enemyNear(rt, at, 2.5)) {
                // Arms after 10 ticks and expires after 70. Only the newest 3 baits are kept.
                s.baits.add(new Bait(at, rt.now() + 10, rt.now() + 70));
                while (s.baits.size() > 3) s.baits.remove(0);
            }
            // The burst plays even when no bait was planted because a foe was near.
            rt.level().method_14199(new class_2392(class_2398.field_11218, new class_1799(class_1802.field_8407)),
                    at.field_1352, at.field_1351 + 0.2, at.field_1350, 8, 0.3, 0.05, 0.3, 0.05);
            rt.motion(1, class_243.field_1353, 0.9, 6);
            rt.anim(20);
            rt.sound(class_3417.field_17481, 1.0f, 1.4f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) { return t < 6; }
    }

    /** ULTIMATE - The Weight of Your Guilt. */
    static final class WeightOfGuilt extends Move {
        WeightOfGuilt() { super("The Weight of Your Guilt", 700); resourceCost = 50;
            info = "50 Yen, a foe with 2+ Lock stages (24 blocks, in sight): a giant padlock forms over "
                    + "them and sinks for 24 ticks, then crushes: 3 + 1.2 per stage (max 9), unblockable, "
                    + "20 stun + root. Paying up during the drop cancels it"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 50) { rt.deny("Needs 50 Yen"); return false; }
            return true;
        }
        /**
         * Failing to find a foe with 2 or more stages costs no Yen but sets a 60-tick cooldown and
         * a 10-tick recovery.
         */
        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            class_1309 e = guiltiest(rt, 24, 2);
            rt.anim(7);
            if (e == null) { rt.deny("Nobody here feels guilty enough (2 stages)"); rt.setCooldown(Slot.ULTIMATE, 60); rt.recover(10); return false; }
            rt.spendResource(50);
            // A new cast replaces any earlier crush, with its props.
            cancelCrush(rt, null);
            s.crushOn = e;
            // The drop and crush are driven by the kit's tick through crushTick, so they continue
            // after this move ends at t 10.
            s.crushAt = rt.now() + 24;
            rt.windup(8);
            rt.soundAt(e.method_19538(), class_3417.field_14785, 1.0f, 0.5f);
            BatchCUtil.tell(e, "The Lock is growing! Crouch still to pay him off before it drops!");
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) { return t < 10; }
    }

    // ---------------- AI ----------------

    private static int npcStage(Ctx c) { return c.target == null ? 0 : stageOf(c.rt, c.target); }
    /**
     * Uses 90 ticks instead of Accuse's 100, so a wrong still counts when the point lands 8 ticks
     * after the tap: 90 + 8 = 98, which is within 100.
     */
    private static boolean npcFreshWrong(Ctx c) {
        Guilt g = c.target == null ? null : ((State) c.st()).guilt.get(c.target);
        return g != null && c.now - g.lastOffence <= 90;
    }

    /**
     * Ordered options for the NPC driver: a custom cat placement first, then weighted taps gated
     * by range and the target's Lock stage.
     */
    @Override public Playbook playbook() {
        return new Playbook(
                "Guilt extortionist: stay INNOCENT and let them come to you - flop their hits, lay "
                + "stuffed cats in their path, accuse fresh offenders, lob the lock onto anyone "
                + "already locked, then Collect or drop the Weight of Guilt once the lock is 2-3+ stages")
            .range(4.5).keepAway(3.0).mobility(0.7f)
            // lay the cat in the foe's path
            .custom(c -> {
                // Cats are only placed against targets 5 to 11 blocks away.
                if (!c.ready(Slot.SPECIAL_2) || c.dist < 5 || c.dist > 11) return false;
                if (c.ready(Slot.ULTIMATE) && c.meter() < 65) return false;    // save Yen for a ready ultimate
                if (!c.closing() && c.dist > 7) return false;                  // farther out, only while they close in
                class_243 me = c.me.method_19538();
                class_243 to = c.target.method_19538().method_1020(me).method_18805(1, 0, 1);
                double d = to.method_1033();
                // Aims 3.2 blocks short of the foe along the flat line between them. Example: a
                // foe 8 blocks east puts the cat 4.8 blocks east, 0.05 up.
                c.tapAt(Slot.SPECIAL_2, me.method_1019(to.method_1021((d - 3.2) / d)).method_1031(0, 0.05, 0));
                return true;
            })
            .opt(Opt.tap(Slot.SIGNATURE).range(0, 15.5).weight(6).when(TheLock::npcFreshWrong))
            .opt(Opt.tap(Slot.HEAVY).range(3, 12).lead(0.95).weight(3).when(c -> npcStage(c) >= 1 && npcStage(c) < 5))
            .opt(Opt.tap(Slot.SPECIAL_1).range(0, 19).weight(4)
                    .when(c -> (npcStage(c) >= 3 && !c.ready(Slot.ULTIMATE))
                            || (npcStage(c) >= 1 && c.targetHp() < 0.25f)
                            || npcStage(c) >= 5))
            .opt(Opt.tap(Slot.JAB).range(0, 2.6).weight(1.5f).when(c -> npcStage(c) >= 2 || c.targetIsDummy() || c.targetHp() < 0.2f))
            .opt(Opt.tap(Slot.JAB).range(0, 2.6).weight(2).only(Slot.JAB, 12))
            .opt(Opt.tap(Slot.HEAVY).range(0, 10).lead(0.95).weight(1.5f).when(Ctx::targetIsDummy))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.threatened() && !c.enemyUlting()))
            .opt(Opt.tap(Slot.MOBILITY).escape())
            // bait behind us while backing off
            .opt(Opt.tap(Slot.MOBILITY).range(2.6, 4.5).away().weight(3).when(Ctx::closing).note("banknote bait"))
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 23).weight(10)
                    .when(c -> (npcStage(c) >= 3)
                            || (npcStage(c) >= 2 && (c.targetLockedFor(8) || c.targetBusy() || c.targetHp() < 0.35f))));
    }

    /** Test/AI hook: the guilt stage a foe carries. */
    public static int lockStage(StandRuntime rt, class_1309 e) { return stageOf(rt, e); }
    /** Test hook: one live cat position, if any. */
    public static class_243 firstCat(StandRuntime rt) {
        // Cats are appended, so this is the oldest cat still alive.
        State s = (State) rt.st();
        return s.cats.isEmpty() ? null : s.cats.get(0).pos;
    }
}
