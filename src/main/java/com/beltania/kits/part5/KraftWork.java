/*
 * Implements the Kraft Work stand kit: one touch or the ultimate fixes living targets in place,
 * hits landed on a fixed target add taps, and every tap pays out as one release hit when the fix
 * ends. All moves and the kit's hooks share one State object per runtime, holding fixed bodies,
 * immunity timers, held projectiles, rooted arms and the Kinetic Lock window. The kit's tick()
 * enforces the timers: it pays out or drops expired fixes, pins held projectiles in place and sets
 * off armed fragments. onDealtHit adds taps and onIncoming catches shots or weakens blows.
 * onRemove undoes every root, modifier and label when the kit goes away.
 */
package com.beltania.kits.part5;

import com.beltania.BeltaNia;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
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
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1665;
import net.minecraft.class_1676;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_5134;

import org.joml.Vector3f;

/**
 * Kraft Work: touch a target and it stays fixed in place; every blow landed on
 * it is stored as a tap, and when the fix lets go all taps pay out at once.
 * Enemy shots can be stopped in the air and fired back with Tap &amp; Release.
 */
public class KraftWork extends StandKit {

    /**
     * Sets the stand's fixed identity and fills each slot with its move. The jab chain's third
     * strike is heavier (2.0 damage, 11 stun, 1.0 push) than the two 1.7 strikes before it.
     */
    public KraftWork() {
        super("kraft_work", "Kraft Work");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0x7E8C42, 0x34502E, 0xD9822E, 0xFF3B30};
        resourceName = "Momentum";
        resourceColor = 0xFF8FE3C8;
        resourceHow = "Momentum comes from stopping things: +12 per shot caught, +10 per person fixed, +4 per tap on something fixed. Spend it on Fixed Fragments (15), a pebble when nothing is fixed (10) and Kinetic Release (50).";
        role = "Lock-and-release bruiser (close range)";
        canonStats = "AAECEE";
        user = "Sale";
        part = 5;
        plan = "Touch them and they stay put; hit what is stuck to pile up taps, then let it all go at once - and stop every shot they throw and throw it back.";
        set(Slot.JAB, new ChainJab("Kraft Punches", 3, 5,
                Strike.of(1.7f).reach(3.0).stun(6).push(0.3).sound(class_3417.field_14840, 1.2f),
                Strike.of(1.7f).reach(3.0).stun(6).push(0.3).sound(class_3417.field_14840, 1.1f),
                Strike.of(2.0f).reach(3.0).stun(11).push(1.0).sound(class_3417.field_14999, 0.9f))
                .info("3 punches (1.7, 1.7, 2.0), 3 reach; on someone fixed each one is a tap"));
        set(Slot.HEAVY, new LockedFist());
        set(Slot.SIGNATURE, new FixInPlace());
        set(Slot.SPECIAL_1, new TapAndRelease());
        set(Slot.SPECIAL_2, new FixedFragments());
        set(Slot.DEFENSIVE, new KineticLock());
        set(Slot.MOBILITY, new WallFix());
        set(Slot.ULTIMATE, new KineticRelease());
    }

    /** Attribute modifier id for the Wall Fix cling. */
    static final class_2960 CLING_ID = BeltaNia.id("kraft_work_cling");

    /**
     * Per-target fix record, keyed by entity identity in State.fixed and merged by fix() when the
     * same body is fixed again.
     */
    static final class Fix {
        /**
         * Tick at which the fix lets go; tick() pays out once now reaches it.
         */
        int until;
        /**
         * Stored taps, capped at MAX_TAPS by onDealtHit and again by unfix when paid out.
         */
        int taps;
        /**
         * Horizontal direction of the last tapping blow; the release throws the target this way,
         * falling back to user-to-target when it is still near zero.
         */
        class_243 dir = class_243.field_1353;
        /**
         * Set by Kinetic Release; it makes the payout use the ult damage formula, and the playbook
         * skips its own release logic while it is set.
         */
        boolean ult;
    }

    /**
     * A projectile pinned in midair, either one of your fragments or a caught enemy shot, until it
     * is released, expires, drifts out of range or is touched.
     */
    static final class Held {
        final class_1676 p;
        final class_243 pos;
        final boolean mine;     // your fragments vs enemy shots
        final int armedAt;      // touch-armed after this (fragments)
        /**
         * Tick after which tick() drops the projectile; Kinetic Lock and the ult give caught shots
         * 100 ticks and fragments get 200.
         */
        int until;
        /**
         * The projectile's gravity flag from before it was held, restored by drop() and launch()
         * so catching it does not change how it flies later.
         */
        final boolean hadNoGravity;

        /**
         * Takes every value ready-made; hold() computes the arm and expiry ticks from the current
         * tick.
         */
        Held(class_1676 p, class_243 pos, boolean mine, int armedAt, int until, boolean hadNoGravity) {
            this.p = p;
            this.pos = pos;
            this.mine = mine;
            this.armedAt = armedAt;
            this.until = until;
            this.hadNoGravity = hadNoGravity;
        }
    }

    /**
     * All mutable kit state for one runtime; newState() creates it, and every move reads it
     * through rt.st().
     */
    static final class State {
        /**
         * Identity maps compare entities by reference, so each living body gets at most one Fix.
         */
        final Map<class_1309, Fix> fixed = new IdentityHashMap<>();
        /**
         * Maps an entity to the tick its re-fix immunity ends; unfix sets it 80 ticks ahead, and
         * tick() prunes entries that have run out or whose entity has died.
         */
        final Map<class_1309, Integer> immune = new IdentityHashMap<>();
        /**
         * Insertion order matters: Fixed Fragments evicts the first of your own entries when the
         * cap is hit, which is the oldest one.
         */
        final List<Held> held = new ArrayList<>();
        /**
         * Attackers whose arm was fixed by Kinetic Lock, mapped to the tick that root ends, so
         * onRemove can unroot them early.
         */
        final Map<class_1309, Integer> arms = new IdentityHashMap<>();
        /**
         * End tick of the Kinetic Lock catch window; 0 closes it. Both tick() and onIncoming test
         * now < lockUntil.
         */
        int lockUntil;
        /**
         * True while Wall Fix is active; tick() keeps fall distance at zero while it is set.
         */
        boolean clinging;
        /**
         * Tracks whether the held-shot counter is showing, so it is cleared exactly once when the
         * count falls to zero rather than every tick.
         */
        boolean heldLabelled;
        class_1309 ultMark;
    }

    /**
     * Signature: a short windup touch that fixes the first target in reach, or, used again while
     * any fixed body carries taps, releases all fixes at once.
     */
    static final class FixInPlace extends Move {
        FixInPlace() { super("Fix in Place", 90);
            stamina = 6;
            info = "6-tick windup touch, 3.6 reach (a guard doesn't stop it; a Perfect Guard does): 1 dmg and they're FIXED for 1.5 s - rooted (they can still attack and guard, but their blows on you lose 60% and neither stun nor push you), knockback doesn't move them; every blow you land is stored as a tap (max 6). When it lets go (or Z again: Release!) the taps come out at once: 1 dmg and ~1 block of flight per tap. Resolve Burst breaks it and wastes the taps; 4 s immunity after. When: Fix a runner, or someone guarding (it goes through guard)"; }
        /**
         * Runs when the slot is pressed again; it only fires when some fix has at least one tap
         * and the runtime is not busy, otherwise the press is not consumed.
         */
        @Override public boolean followUp(StandRuntime rt) {
            if (!anyTapped(rt) || rt.busy()) return false;
            releaseAll(rt);
            rt.anim(11);
            rt.sound(class_3417.field_24065, 1.2f, 0.7f);
            return true;
        }
        /**
         * The 6-tick windup matches the t == 6 contact check in tick().
         */
        @Override public boolean start(StandRuntime rt) {
            rt.anim(9);
            rt.windup(6);
            rt.sound(class_3417.field_24064, 1.2f, 0.7f);
            return true;
        }
        /**
         * Returns true while the move is still running: the touch lands at tick 6 and the move
         * ends after tick 11.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            // During the windup, lock particles appear every other tick (t = 0, 2, 4) at a point
            // 2.2 blocks along the look and 0.4 below the eyes.
            if (t < 6 && t % 2 == 0) {
                class_243 hand = rt.p.method_33571().method_1019(rt.look().method_1021(2.2)).method_1031(0, -0.4, 0);
                rt.level().method_14199(LOCK, hand.field_1352, hand.field_1351, hand.field_1350, 2, 0.08, 0.08, 0.08, 0);
            }
            if (t == 6) {
                // Takes only the first entity along the look within 3.6 blocks and a 0.7 width; a
                // miss costs 10 ticks of recovery.
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.6, 0.7);
                if (e == null) { rt.recover(10); rt.sound(class_3417.field_14914, 1f, 1f); }
                else {
                    // The touch deals 1 damage and 6 stun. fix() is only called when Combat.hit
                    // reports the hit landed and it was not perfect-guarded; the fix lasts 30
                    // ticks and starts with no taps.
                    Hit h = Hit.of(rt.p, e, 1).stun(6).flags(33);
                    // The perfect guard swallows even this: no tap, no fix.
                    if (Combat.hit(h) && !h.perfectGuarded) fix(rt, e, 30, 0, false);
                    else Tags.show(e, K_POP, "PARRIED THE TOUCH", 0xFF7CFF7C, 15);
                }
            }
            return t < 12;
        }
        /**
         * Bit 1 of hudFlags means some fixed body has taps, so the HUD shows that a second press
         * will Release.
         */
        @Override public String label(int f) { return (f & 1) != 0 ? "Release!" : name; }
        @Override public boolean hudUsable(int f) { return true; }
    }

    /**
     * Returns the target's fix only while it is still live; an expired entry can linger in the map
     * until the next tick() sweep, so until is checked against now.
     */
    private static Fix fixOn(Ctx c) {
        State s = c.st();
        Fix f = c.target == null ? null : s.fixed.get(c.target);
        return f != null && f.until > c.now ? f : null;
    }
    /**
     * The AI may fix only a target that is not already fixed and whose re-fix immunity, if any,
     * has run out (now >= the stored tick).
     */
    private static boolean canFix(Ctx c) {
        State s = c.st();
        Integer imm = c.target == null ? null : s.immune.get(c.target);
        return fixOn(c) == null && (imm == null || c.now >= imm);
    }

    /**
     * Each runtime gets its own empty State; the kit keeps no per-user data in static fields.
     */
    @Override public Object newState() { return new State(); }

    /**
     * The kit starts with 30 Momentum, enough for Fixed Fragments (15) or pebbles (10 each) but
     * short of the ultimate's 50.
     */
    @Override
    public float startResource() { return 30; }

    /**
     * Fires every held projectile at the aim point, or flicks a pebble when nothing is held.
     * Holding the key charges up to 3 taps, which add damage and speed.
     */
    static final class TapAndRelease extends Move {
        TapAndRelease() { super("Tap & Release", 60);
            stamina = 4; input = "tap/hold";
            info = "Every shot and fragment you have fixed flies at your aim (24 blocks); hold to tap them first, +1 tap per 5 ticks (max 3): +0.5 dmg and faster per tap. Nothing fixed: flick a pebble for 10 Momentum (2 dmg + taps). When: Release once you've fixed a shot or fragment pointed their way"; }
        /**
         * Refuses with a 10-tick cooldown only when nothing is held and a pebble is unaffordable
         * (under 10 Momentum); otherwise the charge count starts at 0.
         */
        @Override public boolean start(StandRuntime rt) {
            State s = rt.st();
            ActionData d = ActionData.reset(rt);
            if (s.held.isEmpty() && rt.resource < 10) {
                rt.deny("Nothing fixed to release");
                rt.setCooldown(Slot.SPECIAL_1, 10);
                return false;
            }
            d.count = 0;
            rt.anim(11);
            return true;
        }
        /**
         * Once fired, the move lingers 6 more ticks for the animation and then ends.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (d.fired) return t < d.firedAt + 6;
            // Adds a tap on ticks 0, 5 and 10 while the key is held, up to the cap of 3, with the
            // sound's pitch rising by 0.2 per tap.
            if (t % 5 == 0 && d.count < 3 && rt.isHeld(rt.actionSlot.key)) {
                d.count++;
                rt.sound(class_3417.field_15204.comp_349(), 1, 1 + d.count * 0.2f);
            }
            // Fires on release or at tick 16, whichever comes first, so an uninterrupted hold
            // fires with all 3 taps.
            if (t >= 16 || !rt.isHeld(rt.actionSlot.key)) fire(rt, d, t);
            return true;
        }
        /**
         * Releasing the key ends the charge early; d.fired stops a second shot if tick() already
         * fired.
         */
        @Override public void release(StandRuntime rt, int t) { ActionData d = ActionData.of(rt); if (!d.fired) fire(rt, d, t); }

        /**
         * Picks one aim point, launches every held projectile at it and empties the list; the
         * pebble is only fired when nothing was held.
         */
        static void fire(StandRuntime rt, ActionData d, int t) {
            State s = rt.st();
            d.fired = true; d.firedAt = t;
            // Prefers the centre of a target's box within 24 blocks; the 20.0 is passed through to
            // BatchCTools.findTarget unchanged.
            class_1309 target = BatchCTools.findTarget(rt, 24.0, 20.0);
            class_243 aim;
            if (target != null) aim = target.method_5829().method_1005();
            else {
                class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 24.0, rt.p);
                // With no target, aims at the block the look ray hits, or at the point 24 blocks
                // along the look if the ray type tested here is met.
                aim = r.method_17783() == class_239.class_240.field_1333 ? rt.p.method_33571().method_1019(rt.look().method_1021(24.0)) : r.method_17784();
            }
            rt.anim(2);
            // Held projectiles are fired instead of a pebble, and this path spends no Momentum.
            if (!s.held.isEmpty()) {
                for (Held h : s.held) launch(rt, h, aim, d.count);
                s.held.clear();
                rt.sound(class_3417.field_24065, 1.2f, 1.4f);
                return;
            }
            // The pebble costs 10 Momentum, checked again here at fire time, since Momentum may
            // have been spent during the charge.
            if (!rt.spendResource(10)) return;
            // Pebble damage is 2 + 0.5 per tap; with 3 taps that is 3.5 damage at speed 1.6 + 0.75
            // = 2.35, fired from just in front of and below the eyes.
            StandProjectileEntity p = Shots.projectile(rt, "kw_pebble", 2 + 0.5f * d.count, 6);
            p.size(0.5f);
            p.life = 20;
            p.push = 0.3;
            class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.8)).method_1031(0, -0.25, 0);
            Shots.fire(rt, p, from, aim.method_1020(from), 1.6 + 0.25 * d.count);
            rt.sound(class_3417.field_15204.comp_349(), 1.2f, 1.6f);
        }
        /**
         * Bit 2 of hudFlags means at least one projectile is held.
         */
        @Override public String label(int f) { return (f & 2) != 0 ? "Release Shots" : name; }
    }

    /**
     * Places up to three fixed fragments in a row ahead of the user; after arming, they hurt
     * whoever walks into them.
     */
    static final class FixedFragments extends Move {
        FixedFragments() { super("Fixed Fragments", 140);
            stamina = 6; resourceCost = 15;
            info = "15 Momentum: three fragments fixed in the air 2.5 blocks ahead (up to 6, 10 s; not on top of anyone). After 0.5 s, walking into one costs 1.5 dmg and 6 stun. Tap & Release fires them. When: Hang them in a doorway or between you and a rusher"; }
        /**
         * Blocks the press without spending anything when Momentum is below 15.
         */
        @Override public boolean canStart(StandRuntime rt) { if (rt.resource < 15) { rt.deny("Needs 15 Momentum"); return false; } return true; }
        @Override public boolean start(StandRuntime rt) {
            State s = rt.st();
            // Momentum is spent first and refunded below if no fragment found room.
            rt.spendResource(15);
            class_243 f = rt.flatLook();
            // Turning the flat look (x, z) into (-z, 0, x) gives a horizontal vector at right
            // angles to it, used to spread the three fragments sideways.
            class_243 side = new class_243(-f.field_1350, 0, f.field_1352);
            // The row's centre sits 2.5 blocks ahead along the flat look and 1.1 above the feet.
            class_243 c = rt.p.method_19538().method_1019(f.method_1021(2.5)).method_1031(0, 1.1, 0);
            int placed = 0;
            for (int i = -1; i <= 1; i++) {
                // Slots sit 0.9 to either side of the centre, and the middle one is raised 0.35;
                // for example, i = 1 puts a fragment 0.9 along the side vector at centre height.
                class_243 at = c.method_1019(side.method_1021(i * 0.9)).method_1031(0, i == 0 ? 0.35 : 0, 0);
                // A slot is used only when no entity is within 1.0 of it and the block's shape
                // there tests empty, so fragments never spawn inside anyone or anything.
                if (Hitbox.sphere(rt.level(), rt.p, at, 1.0).isEmpty() && rt.level().method_8320(class_2338.method_49638(at)).method_26220(rt.level(), class_2338.method_49638(at)).method_1110()) {
                    // Only your own fragments count toward the cap of 6; caught enemy shots in the
                    // same list do not.
                    int mine = 0; for (Held h : s.held) if (h.mine) mine++;
                    if (mine >= 6) { // the cap removes the oldest of your own
                        for (Iterator<Held> it = s.held.iterator(); it.hasNext();) {
                            Held h = it.next(); if (h.mine) { h.p.method_31472(); it.remove(); break; }
                        }
                    }
                    // Each fragment carries 1.5 damage and 6 stun, and gets a tiny launch speed
                    // before hold() pins it.
                    StandProjectileEntity p = Shots.projectile(rt, "kw_fragment", 1.5f, 6);
                    p.size(0.45f);
                    p.launch(at, rt.look(), 0.01);
                    p.setState(2);
                    p.life = 220;
                    rt.level().method_8649(p);
                    // Registered as yours, armed after 10 ticks and kept for 200; its life of 220
                    // outlasts the hold.
                    hold(rt, p, true, 10, 200);
                    placed++;
                }
            }
            // When all three slots were blocked, the 15 Momentum is given back.
            if (placed == 0) { rt.addResource(15); rt.deny("No room ahead"); }
            rt.anim(8);
            rt.sound(class_3417.field_24063, 1, 1.4f);
            // Returns false after doing all its work in start.
            return false;
        }
    }

    /**
     * Opens a 10-tick window in which nearby enemy shots are caught and one blow is softened, with
     * the attacker's arm rooted.
     */
    static final class KineticLock extends Move {
        KineticLock() { super("Kinetic Lock", 110);
            info = "10-tick window: every enemy shot within 3.5 blocks stops dead in the air (yours to Tap & Release; +12 Momentum each); a melee hit deals half with no knockback and the attacker's arm is fixed (0.5 s rooted). Whiff = 14 recovery. When: Press it as a shot or blow comes in"; }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            // The window itself lives in State so tick() and onIncoming can see it; d.flag,
            // cleared by reset, records whether anything was caught.
            rt.<State>st().lockUntil = rt.now() + 10;
            rt.anim(17);
            rt.sound(class_3417.field_24064, 1.2f, 1.2f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // At tick 11, a window that caught nothing adds 14 ticks of recovery.
            if (t == 11 && !d.flag) rt.recover(14);
            // Runs through tick 10, and to tick 12 if something was caught.
            return t <= 10 || (d.flag && t < 13);
        }
        /**
         * Closing the window when the move ends stops catches from carrying over after an
         * interrupt.
         */
        @Override public void end(StandRuntime rt, boolean iA) { rt.<State>st().lockUntil = 0; }
    }

    @Override
    public Playbook playbook() {
        // AI plan: weighted options chosen by range and condition, plus a custom rule for climbing
        // and for cashing out taps. The ultimate's condition reads as (fix live, 16 or more ticks
        // left and not ult) or (target locked and closer than 4.5), since && binds tighter than
        // ||.
        return new Playbook("Touch them with Fix in Place (climbing walls to reach them on ledges), pile taps on the stuck body with punches and the Locked Fist, then Release; catch their shots with Kinetic Lock and Tap & Release them back; Kinetic Release on a fixed or held target")
            .range(2.8).mobility(0.5f)
            .opt(Opt.tap(Slot.SIGNATURE).range(0, 3.5).weight(6).when(KraftWork::canFix).note("fix in place"))
            .opt(Opt.tap(Slot.JAB).range(0, 3).weight(2))
            .opt(Opt.tap(Slot.JAB).range(0, 3).weight(5).when(c -> fixOn(c) != null).note("tap the fixed"))
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(7).when(c -> fixOn(c) != null).note("locked fist: 2 taps"))
            .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(3).after(Slot.JAB, 14).when(c -> fixOn(c) == null))
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 5).noLos().weight(12)
                .when(c -> { Fix f = fixOn(c); return f != null && f.until - c.now >= 16 && !f.ult || c.targetLocked() && c.dist < 4.5; }))
            .opt(Opt.hold(Slot.SPECIAL_1, 16).range(0, 22).lead(1.8).weight(6)
                .when(c -> !c.<State>st().held.isEmpty()).note("tap & release held shots"))
            .opt(Opt.tap(Slot.SPECIAL_2).range(4.5, 12).weight(2).keep(10).when(c -> c.<State>st().held.isEmpty()).note("fragments, fired next"))
            .opt(Opt.hold(Slot.SPECIAL_1, 16).range(6, 20).lead(2.2).weight(1.5f).keep(15).spacing(60).when(c -> c.<State>st().held.isEmpty()).note("pebble"))
            .opt(Opt.tap(Slot.MOBILITY).range(6, 10).gapClose().weight(2))
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee() || c.incomingProjectile()))
            // Climb toward a target on a ledge, or cash out a tapped fix.
            .custom(c -> {
                // Climb rule: the target stands at least 2 blocks above the user, is within 6
                // blocks at the feet, Wall Fix is ready, the method_24828 test on the user passes,
                // and a climbable wall is ahead.
                if (c.target.method_23318() - c.me.method_23318() >= 2.0 && c.distFeet() < 6
                        && c.ready(Slot.MOBILITY) && c.me.method_24828()
                        && WallFix.wallAhead(c.rt) && WallFix.climbable(c.rt)) {
                    // Holds Wall Fix for 45 ticks aimed at the target's centre, which keeps the
                    // move in wall mode and climbing.
                    c.holdAt(Slot.MOBILITY, 45, c.target.method_5829().method_1005());
                    return true;
                }
                // Release rule: only a normal fix with taps on the current target, while the user
                // is free, can be cashed out here.
                Fix f = fixOn(c);
                if (f == null || f.ult || c.busy() || !anyTapped(c.rt)) return false;
                int left = f.until - c.now;
                // For example, at 4 taps with 8 ticks left it releases now, at 4 taps with 12 left
                // it waits, at 3 taps it keeps tapping, and at 6 it releases at once.
                if (f.taps < 6 && (f.taps < 4 || left >= 10)) return false; // keep piling while it's safe
                c.tap(Slot.SIGNATURE); // collect while they're still stuck
                return true;
            });
    }

    /** Is this entity currently fixed by Kraft Work. */
    public static boolean isFixed(StandRuntime rt, class_1309 e) {
        // True as soon as an entry exists, including an expired one not yet swept by tick().
        return rt.<State>st().fixed.containsKey(e);
    }

    /** Taps currently stored on a fixed entity. */
    public static int tapsOn(StandRuntime rt, class_1309 e) {
        // Returns 0 for bodies that are not fixed.
        Fix f = rt.<State>st().fixed.get(e);
        return f == null ? 0 : f.taps;
    }

    /**
     * Lock and tap particle styles, each built from an RGB colour vector and a size.
     */
    static final class_2390 LOCK = new class_2390(new Vector3f(0.55f, 0.85f, 0.75f), 0.9f);
    static final class_2390 TAP = new class_2390(new Vector3f(0.98f, 0.7f, 0.25f), 0.8f);

    /**
     * Label keys; showing under the same key replaces the previous text, so each label is one line
     * that gets refreshed.
     */
    static final String K_FIX = "kw_fix", K_POP = "kw_pop", K_HELD = "kw_held", K_ULT = "kw_ult";
    /**
     * MAX_TAPS caps stored taps in onDealtHit and the payout in unfix.
     */
    static final int MAX_TAPS = 6, MAX_SHARDS = 6;
    /**
     * A fixed attacker's blows keep 1 - 0.6 = 40% of their damage; a normal release deals 1 damage
     * per tap.
     */
    static final float RELEASE_PER_TAP = 1.0f, FIXED_SWING_CUT = 0.6f;

    /**
     * Checked in canStart and spent in start of Kinetic Release.
     */
    static final int ULT_COST = 50;

    /**
     * Fixes or refreshes e for the given ticks with at least the given taps; returns false only
     * when re-fix immunity blocks it, and ult fixes skip that check.
     */
    static boolean fix(StandRuntime rt, class_1309 e, int ticks, int taps, boolean ult) {
        State s = rt.st();
        int now = rt.now();
        Integer imm = s.immune.get(e);
        // Immunity runs until the stored tick, so with immunity set at tick 100 + 80, a fix at
        // tick 150 is refused and one at tick 180 succeeds.
        if (!ult && imm != null && now < imm) {
            Tags.show(e, K_POP, "STILL SHAKING IT OFF", 0xFFF0F0F0, 20);
            return false;
        }
        // Re-fixing merges rather than resets: the later end tick, the higher tap count and any
        // ult flag all win.
        Fix f = s.fixed.computeIfAbsent(e, k -> new Fix());
        // Example: 10 ticks left when fixed again for 30 gives until = now + 30; 40 ticks left
        // keeps the 40.
        f.until = Math.max(f.until, now + ticks);
        f.taps = Math.max(f.taps, taps);
        f.ult |= ult;
        // The Status root drives tick()'s break check: once it is no longer rooted, the fix counts
        // as broken.
        Status.of(e).root(now, ticks);
        e.method_18799(class_243.field_1353);
        e.field_6037 = true;
        // Each successful fix, refresh included, grants 10 Momentum.
        rt.addResource(10);
        rt.level().method_14199(LOCK, e.method_23317(), e.method_23318() + 1, e.method_23321(), 16, 0.3, 0.5, 0.3, 0);
        rt.soundAt(e.method_19538(), class_3417.field_24063, 1.4f, 0.6f);
        showFix(rt, e, f);
        BatchCTools.tell(e, "Fixed in place! Resolve Burst breaks the lock");
        return true;
    }

    /**
     * Shows the remaining time, plus the tap count once there is at least one tap.
     */
    static void showFix(StandRuntime rt, class_1309 e, Fix f) {
        Tags.show(e, K_FIX, "FIXED " + BatchCTools.secs(f.until - rt.now())
                + (f.taps > 0 ? " - TAPS " + f.taps : ""), 0xFF7CC8FF, 15);
    }

    /** Break a fix: fade root and (unless quiet) cash the taps out. */
    static void unfix(StandRuntime rt, class_1309 e, Fix f, boolean payoff) {
        // Removes the root and label and starts 80 ticks of immunity whether or not the taps pay
        // out; the caller removes the map entry.
        State s = rt.st();
        int now = rt.now();
        BatchCTools.unroot(e, f.until);
        Tags.clear(e, K_FIX);
        // Immunity is set even on quiet breaks, so a broken fix cannot be re-applied at once.
        s.immune.put(e, now + 80);
        // No payout for quiet breaks or for targets that are no longer alive.
        if (!payoff || !BatchCTools.alive(rt, e)) return;
        int taps = Math.min(MAX_TAPS, f.taps);
        // A normal fix with no taps ends silently; an ult fix pays out even with 0 taps.
        if (taps <= 0 && !f.ult) return;
        // Uses the last tap's horizontal direction, falling back to the user-to-target line when
        // no tap set one.
        class_243 dir = f.dir.method_1027() < 0.0001 ? e.method_19538().method_1020(rt.p.method_19538()) : f.dir;
        // Ult payout is min(7, 2 + 0.8 × taps), so 3 taps give 4.4 damage and 6 taps give 6.8; a
        // normal payout deals 1 per tap, so 4 taps give 4.
        float dmg = f.ult ? Math.min(7, 2 + 0.8f * taps) : RELEASE_PER_TAP * taps;
        // The requested throw is 0.9 per tap with at least 0.9 and at most 5 (4 taps ask for 3.6),
        // then BatchCTools.safePush adjusts it; lift 0.3 is added only when the result exceeds
        // 0.5.
        double push = BatchCTools.safePush(e, dir, Math.min(5, 0.9 * Math.max(1, taps)));
        Hit h = Hit.of(rt.p, e, dmg).stun(10).push(push, push > 0.5 ? 0.3 : 0).dir(dir)
                .flags(0x80 | (f.ult ? 80 : 0));
        // The hit's origin is one block behind the target along dir, so it reads as coming from
        // the direction of the throw.
        h.origin = e.method_19538().method_1020(dir.method_1029());
        Combat.hit(h);
        rt.level().method_14199(TAP, e.method_23317(), e.method_23318() + 1, e.method_23321(), 10 + taps * 4, 0.3, 0.5, 0.3, 0.2);
        rt.soundAt(e.method_19538(), class_3417.field_14833, 0.8f, 1.2f + taps * 0.05f);
        Tags.show(e, K_POP, "RELEASED x" + taps, 0xFFFFC94A, 20);
    }

    /**
     * Pays out every fix and empties the map; it iterates a copy of the entries so nothing changes
     * the map being walked.
     */
    static void releaseAll(StandRuntime rt) {
        State s = rt.st();
        for (Map.Entry<class_1309, Fix> en : new ArrayList<>(s.fixed.entrySet()))
            unfix(rt, en.getKey(), en.getValue(), true);
        s.fixed.clear();
    }

    /**
     * True when any fix, expired or not, has at least one tap.
     */
    static boolean anyTapped(StandRuntime rt) {
        State s = rt.st();
        for (Fix f : s.fixed.values()) if (f.taps > 0) return true;
        return false;
    }

    static int heldCount(State s) { return s.held.size(); }

    /**
     * Pins p where it is now and adds it to held; a projectile already held is ignored, so
     * repeated catches do not grant Momentum twice.
     */
    static void hold(StandRuntime rt, class_1676 p, boolean mine, int armTicks, int life) {
        State s = rt.st();
        for (Held h : s.held) if (h.p == p) return;
        class_243 at = p.method_19538();
        // The gravity flag is read before method_5875(true) changes it, so drop() and launch() can
        // restore it.
        boolean ng = p.method_5740();
        // Stand projectiles are kept alive at least 5 ticks past the hold, so they do not expire
        // while pinned.
        if (p instanceof StandProjectileEntity sp) { sp.setState(2); sp.life = Math.max(sp.life, life + 5); }
        p.method_5875(true);
        p.method_18799(class_243.field_1353);
        p.field_6037 = true;
        // Arm and expiry are absolute ticks, for example now + 10 and now + 200 for a fragment.
        s.held.add(new Held(p, at, mine, rt.now() + armTicks, rt.now() + life, ng));
        // Only enemy shots pay the 12 Momentum and play the catch effect; your own fragments do
        // not.
        if (!mine) {
            rt.addResource(12);
            rt.level().method_14199(LOCK, at.field_1352, at.field_1351, at.field_1350, 8, 0.1, 0.1, 0.1, 0.02);
            rt.soundAt(at, class_3417.field_24063, 1, 1.8f);
        }
    }

    /** Un-fix a held object and let it fall to the ground. */
    static void drop(Held h) {
        // Already-removed projectiles are skipped.
        class_1676 p = h.p;
        if (p.method_31481()) return;
        // Stand projectiles are removed outright, while others get their gravity flag back and a
        // small downward motion.
        if (p instanceof StandProjectileEntity sp) sp.method_31472();
        else {
            p.method_5875(h.hadNoGravity);
            p.method_18799(new class_243(0, -0.1, 0));
            p.field_6037 = true;
        }
    }

    /**
     * Sends a held projectile at the aim point with speed 1.5 + 0.25 per tap, so 2 taps give 2.0,
     * and hands ownership to the user.
     */
    static void launch(StandRuntime rt, Held h, class_243 aim, int taps) {
        class_1676 p = h.p;
        if (p.method_31481()) return;
        class_243 dir = aim.method_1020(p.method_19538());
        // If the projectile sits on the aim point itself, it flies along the look instead.
        if (dir.method_1027() < 0.0001) dir = rt.look();
        // Stand projectiles also gain 0.5 damage per tap, and the class_1665 kind has its
        // method_7448 value raised by 0.5 per tap.
        double speed = 1.5 + 0.25 * taps;
        if (p instanceof StandProjectileEntity sp) {
            sp.setState(0);
            sp.method_5875(h.hadNoGravity);
            sp.damage += 0.5f * taps;
            // life is set to 30 both before and after redirect, so it is 30 whatever redirect does
            // to it.
            sp.life = 30;
            sp.redirect(rt.p, dir, speed);
            sp.life = 30;
        } else {
            p.method_5875(h.hadNoGravity);
            p.method_7432(rt.p);
            if (p instanceof class_1665 a) a.method_7438(a.method_7448() + 0.5 * taps);
            p.method_18799(dir.method_1029().method_1021(speed));
            p.field_6037 = true;
        }
        rt.level().method_14199(TAP, h.pos.field_1352, h.pos.field_1351, h.pos.field_1350, 4, 0.05, 0.05, 0.05, 0.05);
    }

    /**
     * Bit 1 means taps are waiting to be released, read by FixInPlace.label; bit 2 means held
     * projectiles, read by TapAndRelease.label.
     */
    @Override public int hudFlags(StandRuntime rt) {
        State s = rt.st();
        int f = 0;
        if (anyTapped(rt)) f |= 1;
        if (!s.held.isEmpty()) f |= 2;
        return f;
    }

    /**
     * Runs once per tick for the kit: sweeps fixes, prunes timers, keeps held projectiles in
     * place, updates the counter label and runs the Kinetic Lock catch.
     */
    @Override public void tick(StandRuntime rt) {
        State s = rt.st();
        int now = rt.now();
        class_3218 sp = rt.level();

        // Fixed bodies: hold, count down, cash out on expiry or break.
        for (Iterator<Map.Entry<class_1309, Fix>> it = s.fixed.entrySet().iterator(); it.hasNext();) {
            Map.Entry<class_1309, Fix> en = it.next();
            class_1309 e = en.getKey();
            Fix f = en.getValue();
            // A target that died or moved more than 24 blocks away is unfixed with no payout; this
            // is checked before expiry, so such a target never cashes out.
            if (!BatchCTools.alive(rt, e) || e.method_5739(rt.p) > 24) {
                unfix(rt, e, f, false);
                it.remove();
            } else if (now >= f.until) {
                unfix(rt, e, f, true);
                it.remove();
            } else if (!Status.of(e).rooted(now)) {
                // Broken mid-hold: the taps are lost.
                unfix(rt, e, f, false);
                Tags.show(e, K_POP, "BROKE THE LOCK", 0xFF7CFF7C, 20);
                it.remove();
            } else {
                // Labels refresh every 10 ticks and floor particles every 5, keyed to the tick so
                // every fixed body updates together.
                if (now % 10 == 0) showFix(rt, e, f);
                if (now % 5 == 0)
                    sp.method_14199(LOCK, e.method_23317(), e.method_23318() + 0.1, e.method_23321(), 2, 0.3, 0.02, 0.3, 0);
            }
        }
        // Timers are dropped once due or once their entity is gone, so the maps do not grow with
        // dead or old entities.
        s.immune.entrySet().removeIf(en -> now >= en.getValue() || !en.getKey().method_5805());
        s.arms.entrySet().removeIf(en -> now >= en.getValue() || !en.getKey().method_5805());

        // Held shots/fragments: hang in the air until you Release.
        for (Held h : new ArrayList<>(s.held)) {
            // Each held entry is checked against the live list, because drop and removal earlier
            // in this loop change s.held.
            if (!s.held.contains(h)) continue;   // already removed since the copy was taken
            class_1676 p = h.p;
            // A projectile removed elsewhere is simply forgotten.
            if (p.method_31481()) { s.held.remove(h); continue; }
            // Expiry or distance over 24 drops the projectile instead of launching it.
            if (now >= h.until || p.method_5739(rt.p) > 24) {
                drop(h);
                s.held.remove(h);
                continue;
            }
            // Put back at the stored position every tick, so nothing can push it away.
            p.method_5814(h.pos.field_1352, h.pos.field_1351, h.pos.field_1350);
            p.method_18799(class_243.field_1353);
            if (p instanceof StandProjectileEntity sp1 && sp1.state() != 2) sp1.setState(2);
            if (now % 10 == 0)
                sp.method_14199(LOCK, h.pos.field_1352, h.pos.field_1351, h.pos.field_1350, 1, 0.05, 0.05, 0.05, 0);
            // Fragments only react once armed; enemy shots never trigger on touch.
            if (h.mine && now >= h.armedAt) {
                // The first entity within 0.6 of the fragment takes 1.5 damage and 6 stun, coming
                // from the fragment's spot, and the fragment is used up.
                List<class_1309> touch = Hitbox.sphere(sp, rt.p, h.pos, 0.6);
                if (!touch.isEmpty()) {
                    class_1309 e = touch.get(0);
                    Hit hit = Hit.of(rt.p, e, 1.5f).stun(6).flags(2);
                    hit.origin = h.pos;
                    Combat.hit(hit);
                    sp.method_14199(class_2398.field_11205, h.pos.field_1352, h.pos.field_1351, h.pos.field_1350, 6, 0.1, 0.1, 0.1, 0.1);
                    p.method_31472();
                    s.held.remove(h);
                }
            }
        }

        // Counter: one readable label while shots are held.
        int n = heldCount(s);
        // While anything is held, the counter refreshes every 10 ticks; when the count reaches
        // zero it is cleared once.
        if (n > 0 && now % 10 == 0) {
            Tags.showTo(rt.p, rt.p, K_HELD, "FIXED SHOTS: " + n, 0xFF7CC8FF, 15);
            s.heldLabelled = true;
        } else if (n == 0 && s.heldLabelled) {
            Tags.showTo(rt.p, rt.p, K_HELD, "", 0, 0);
            s.heldLabelled = false;
        }

        // Wall Fix cling: no fall distance builds up.
        if (s.clinging) rt.p.field_6017 = 0;

        // Kinetic Lock: enemy shots inside the window halt in midair.
        if (now < s.lockUntil) {
            // During the window, enemy projectiles within 3.5 of a point 1 block above the user's
            // feet are caught; ones marked not catchable are skipped.
            for (class_1676 p : Shots.enemyProjectiles(sp, rt.p, rt.p.method_19538().method_1031(0, 1, 0), 3.5)) {
                if (p instanceof StandProjectileEntity sp1 && !sp1.catchable()) continue;
                // Caught shots hang for 100 ticks and give 12 Momentum each via hold(); flagging
                // the action extends Kinetic Lock and cancels its whiff recovery.
                hold(rt, p, false, 0, 100);
                ActionData.of(rt).flag = true;
            }
        }
    }

    /**
     * Turns a hit landed on a fixed target into a stored tap, keeping its direction for the
     * payout.
     */
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        State s = rt.st();
        Fix f = s.fixed.get(hit.target);
        // Skips hits with the 4096 or 128 flag and blocked hits; unfix's payout sets 0x80, which
        // is 128, so the release never taps its own target.
        if (f == null || hit.has(4096) || hit.has(128) || hit.blocked) return;
        class_1309 t = hit.target;
        t.method_18799(class_243.field_1353);     // the lock eats the shove
        t.field_6037 = true;
        // Locked Fist counts as 2 taps, anything else as 1. From 0 taps a Locked Fist makes 2 taps
        // and +8 Momentum, and nothing is added once 6 is reached.
        int add = rt.action instanceof LockedFist ? 2 : 1;
        if (f.taps < MAX_TAPS) {
            f.taps = Math.min(MAX_TAPS, f.taps + add);
            rt.addResource(4 * add);
        }
        // Prefers the hit's push direction and falls back to origin-to-target; the vertical part
        // is dropped so the release throws horizontally.
        class_243 d = hit.pushDir != null ? hit.pushDir : t.method_19538().method_1020(hit.origin);
        f.dir = new class_243(d.field_1352, 0, d.field_1350);
        rt.level().method_14199(TAP, t.method_23317(), t.method_23318() + 1, t.method_23321(), 4, 0.2, 0.3, 0.2, 0.05);
        rt.soundAt(t.method_19538(), class_3417.field_15204.comp_349(), 1, 1 + f.taps * 0.15f);
        showFix(rt, t, f);
    }

    /**
     * Changes incoming hits: it weakens blows from fixed attackers, and during Kinetic Lock it
     * catches shots or grips an arm. Returning true marks the hit as caught.
     */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = rt.st();
        // Blows from someone fixed lose 60% and neither stun nor push.
        if (hit.attacker != null && s.fixed.containsKey(hit.attacker)
                && !hit.has(4096) && !hit.has(64)) {
            // A fixed attacker's blow keeps 40% of its damage, so 5 becomes 2, and loses push,
            // lift and stun.
            hit.damage *= 1 - FIXED_SWING_CUT;
            hit.push = 0;
            hit.lift = 0;
            hit.stun = 0;
        }
        // Only while Kinetic Lock is the running action and its window is open, and only for hits
        // without the 64, 32 or 4096 flags.
        if (rt.action instanceof KineticLock && rt.now() < s.lockUntil
                && !hit.has(64) && !hit.has(32) && !hit.has(4096)) {
            // A hit carried by a projectile is caught and held for 100 ticks; a stand projectile
            // marked not catchable is let through unchanged.
            if (hit.via instanceof class_1676 p) {
                if (p instanceof StandProjectileEntity sp1 && !sp1.catchable()) return false;
                hold(rt, p, false, 0, 100);
                ActionData.of(rt).flag = true;
                return true;   // the shot is caught
            } else if (hit.has(1) && hit.attacker != null) {
                s.lockUntil = 0;   // one stand, one grip
                hit.damage *= 0.5f;
                hit.push = 0;
                hit.lift = 0;
                ActionData.of(rt).flag = true;
                class_1309 a = hit.attacker;
                // The root is scheduled one tick later so the blow resolves first; it only applies
                // if the attacker is alive and within 5 blocks.
                int delay = 1;   // the punch lands first
                rt.schedule(delay, () -> {
                    if (BatchCTools.alive(rt, a) && a.method_5739(rt.p) < 5) {
                        Status.of(a).root(rt.now(), 10);
                        rt.<State>st().arms.put(a, rt.now() + 10);
                        Tags.show(a, K_POP, "ARM FIXED", 0xFF7CC8FF, 15);
                        rt.level().method_14199(LOCK, a.method_23317(), a.method_23318() + 1.2, a.method_23321(), 10, 0.3, 0.3, 0.3, 0);
                    }
                });
                rt.soundAt(rt.p.method_19538(), class_3417.field_24063, 1.2f, 0.8f);
            }
            // The blow still lands, reduced.
            return false;
        }
        return false;
    }

    /**
     * Undoes every side effect of the kit on removal: roots, labels, held projectiles, the cling
     * modifier and the lock window.
     */
    @Override public void onRemove(StandRuntime rt) {
        State s = rt.st();
        // Nothing to undo if no state was ever created.
        if (s == null) return;
        for (Map.Entry<class_1309, Fix> en : s.fixed.entrySet()) {
            BatchCTools.unroot(en.getKey(), en.getValue().until);
            Tags.clear(en.getKey(), K_FIX);
        }
        s.fixed.clear();
        s.immune.clear();
        for (Map.Entry<class_1309, Integer> en : s.arms.entrySet()) BatchCTools.unroot(en.getKey(), en.getValue());
        s.arms.clear();
        // Your fragments are removed, and caught enemy shots are dropped with their gravity
        // restored.
        for (Held h : s.held) {
            if (h.mine) h.p.method_31472();
            else drop(h);
        }
        s.held.clear();
        s.lockUntil = 0;
        s.clinging = false;
        BatchCTools.clearMod(rt.p, class_5134.field_49078, CLING_ID);
        Tags.showTo(rt.p, rt.p, K_HELD, "", 0, 0);
        s.heldLabelled = false;
        if (s.ultMark != null) Tags.clear(s.ultMark, K_ULT);
        s.ultMark = null;
        Tags.clear(rt.p, K_ULT);
    }

    // ====================================================================
    // Moves
    // ====================================================================

    /** Heavy: a punch that adds two taps to someone fixed, without knockback. */
    static final class LockedFist extends Move { LockedFist() { super("Locked Fist", 80);
            stamina = 8;
            info = "7-tick windup, 3.2 reach: 4 dmg, 16 stun, 1.5-block knockback. On someone fixed: no knockback, 2 taps. Whiff = 12 recovery. When: Use it on someone fixed (no knockback, 2 taps)"; }
        /**
         * The 7-tick windup matches the t == 7 contact check.
         */
        @Override public boolean start(StandRuntime rt) { rt.anim(3); rt.windup(7); return true; }
        /**
         * Hits the first entity within 3.2 at tick 7; a miss adds 12 ticks of recovery, and the
         * move runs to tick 14.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 7) {
                rt.anim(4);
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.2, 0.7);
                if (e == null) { rt.recover(12); rt.sound(class_3417.field_14914, 1, 0.8f); }
                else {
                    State s = rt.st();
                    // A fixed target takes no push, so the fist only adds taps; others get 1.5
                    // before safePush adjusts it.
                    double push = s.fixed.containsKey(e) ? 0 : BatchCTools.safePush(e, rt.look(), 1.5);
                    Hit h = Hit.of(rt.p, e, 4).stun(16).push(push).flags(1);
                    // Setting pushDir to the look makes onDealtHit store the look as the release
                    // direction even when push is 0.
                    h.pushDir = rt.look();
                    Combat.hit(h);
                    rt.soundAt(e.method_19538(), class_3417.field_15016, 1, 0.7f);
                }
            }
            return t < 15;
        }
    }

    /** Mobility: cling to a wall and climb it, or dash and hang in the air. */
    static final class WallFix extends Move {
        /**
         * input "hold" lets tick() read the held key to keep climbing.
         */
        WallFix() { super("Wall Fix", 60);
            stamina = 8;
            input = "hold";
            info = "Facing a wall: hold to fix yourself to it - no falling - and climb a block every 5 ticks while there's wall in front (3 s max; unbreakable arena walls can't be climbed); let go to kick off. In the open: a 4-block dash that stops dead and hangs fixed in the air for 0.5 s. When: Climb out of reach when they're on the ground"; }
        /**
         * A wall is ahead if a block ray from 0.6 above the feet along the flat look meets a block
         * within 1.3.
         */
        static boolean wallAhead(StandRuntime rt) {
            class_243 f = rt.flatLook();
            class_243 a = rt.p.method_19538().method_1031(0, 0.6, 0);
            return Hitbox.blockHit(rt.level(), a, f, 1.3, rt.p) != null;
        }
        /** A wall is climbable unless a solid block ahead can't be phased. */
        static boolean climbable(StandRuntime rt) {
            // Samples points 0.5 to 1.3 ahead in steps of 0.4 at heights 0.1, 1.0 and 1.7; any
            // solid block there that cannot be phased makes the wall unclimbable.
            class_243 f = rt.flatLook();
            class_243 p = rt.p.method_19538();
            for (double ahead = 0.5; ahead <= 1.3; ahead += 0.4) {
                for (double y : new double[]{0.1, 1.0, 1.7}) {
                    class_2338 b = class_2338.method_49637(p.field_1352 + f.field_1352 * ahead, p.field_1351 + y, p.field_1350 + f.field_1350 * ahead);
                    if (BatchCTools.solid(rt.level(), b) && !Hitbox.canPhase(rt.level(), b)) return false;
                }
            }
            return true;
        }
        /**
         * Chooses wall mode or air dash from wallAhead, then applies the cling modifier for either
         * mode; end() removes it.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            State s = rt.st();
            // Wall mode is stored in d.flag, which tick() and end() read to pick their branch.
            d.flag = wallAhead(rt);   // wall mode
            if (d.flag && !climbable(rt)) {
                rt.deny("This wall can't be climbed");
                rt.setCooldown(Slot.MOBILITY, 10);
                rt.recover(6);
                return false;
            }
            s.clinging = true;
            // A -1.0 modifier with the CLING_ID id; it stays until end() or onRemove clears it by
            // that id.
            BatchCTools.setMod(rt.p, class_5134.field_49078, CLING_ID, -1.0, class_1322.class_1323.field_6331);
            if (d.flag) {
                rt.velocity(class_243.field_1353);
                rt.sound(class_3417.field_24063, 1, 0.9f);
            } else {
                // Dash, then fix in the air for a beat.
                class_243 mv = new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
                // Dashes along the horizontal move input if its squared length exceeds 0.0004
                // (length above 0.02), otherwise along the flat look.
                class_243 dir = mv.method_1027() > 0.0004 ? mv.method_1029() : rt.flatLook();
                d.dir = dir;
                // Launch speed is 1.0 horizontally with a 0.15 lift.
                rt.velocity(new class_243(dir.field_1352 * 1.0, 0.15, dir.field_1350 * 1.0));
                rt.sound(class_3417.field_24064, 1, 1.4f);
            }
            return true;
        }
        /**
         * Resets fall distance every tick for either mode.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            rt.p.field_6017 = 0;
            if (!d.flag) {
                // The dash is stopped at tick 5, and the user hangs until the move ends at tick
                // 15.
                if (t == 5) {   // fix where the dash stopped
                    rt.velocity(class_243.field_1353);
                    rt.level().method_14199(LOCK, rt.p.method_23317(), rt.p.method_23318() + 0.1, rt.p.method_23321(), 10, 0.4, 0.05, 0.4, 0);
                    rt.sound(class_3417.field_24063, 1, 1.2f);
                }
                return t < 15;
            }
            // Wall mode: climb while held and a wall is there to climb.
            if (!rt.isHeld(rt.actionSlot.key) && t > 2) return false;
            // Wall mode also ends when the key is let go after tick 2; t > 60 ends it after 3 s at
            // 20 ticks per second.
            if (t > 60) return false;   // 3 s cap even on a worthy wall
            // Every 5 ticks, the user is moved up one block if there is room, but only while the
            // wall ahead stays climbable.
            if (t % 5 == 0 && wallAhead(rt)) {
                if (!climbable(rt)) return false;   // stop at a face that can't be climbed
                class_243 up = rt.p.method_19538().method_1031(0, 1, 0);
                if (BatchCTools.roomAt(rt.level(), up)) {
                    BatchCTools.place(rt.p, up);
                    rt.level().method_14199(LOCK, up.field_1352, up.field_1351 + 0.5, up.field_1350, 4, 0.3, 0.3, 0.3, 0);
                    rt.sound(class_3417.field_24064, 0.8f, 1.1f);
                }
            } else if (t % 5 == 0) {
                // The wall ends: step up and over if there's room.
                class_243 f = rt.flatLook();
                // When the wall runs out, the user steps onto the spot 0.9 ahead if there is room
                // there and both blocks checked around its base can be phased; the move ends
                // either way.
                class_243 over = rt.p.method_19538().method_1019(f.method_1021(0.9));
                class_2338 under = class_2338.method_49637(over.field_1352, over.field_1351 - 0.5, over.field_1350);
                if (BatchCTools.roomAt(rt.level(), over) && Hitbox.canPhase(rt.level(), under)
                        && Hitbox.canPhase(rt.level(), class_2338.method_49637(over.field_1352, over.field_1351 + 0.05, over.field_1350)))
                    BatchCTools.place(rt.p, over);
                // Ends wall mode even if the step did not fit.
                return false;
            }
            // Motion is zeroed every other tick between climbs so the user stays put on the wall.
            if (t % 2 == 0) rt.p.method_18799(class_243.field_1353);   // clinging, not crawling
            return true;
        }
        /**
         * Always removes the cling and gives 40 ticks without fall damage; only a wall-mode run
         * that ends without the iA flag kicks off.
         */
        @Override public void end(StandRuntime rt, boolean iA) {
            ActionData d = ActionData.of(rt);
            State s = rt.st();
            s.clinging = false;
            BatchCTools.clearMod(rt.p, class_5134.field_49078, CLING_ID);
            rt.p.field_6017 = 0;
            rt.status().noFallUntil = Math.max(rt.status().noFallUntil, rt.now() + 40);
            if (!d.flag || iA) return;
            // A kick off the wall.
            class_243 back = rt.flatLook().method_1021(-0.4);
            // The kick pushes 0.4 away from the wall along the flat look, with 0.45 lift.
            rt.velocity(new class_243(back.field_1352, 0.45, back.field_1350));
        }
    }

    /**
     * Ultimate: after a telegraph, fixes everyone in a 6-block ring with 3 ult taps and catches
     * shots within 8; the fixes pay out through unfix 30 ticks later.
     */
    static final class KineticRelease extends Move {
        KineticRelease() { super("Kinetic Release", 800);
            resourceCost = 50;
            info = "50 Momentum: 14-tick telegraph (a ring 6 blocks out), then every enemy inside it with a clear line is FIXED with 3 taps and every shot within 8 stops dead. 1.5 s later it all lets go: 2 + 0.8 per tap dmg (max 7), unblockable, and a long safe throw. Leave the ring or Burst out (that wastes the taps). When: Use it when several foes or shots are near you"; }
        @Override public boolean canStart(StandRuntime rt) { if (rt.resource < ULT_COST) { rt.deny("Needs " + ULT_COST + " Momentum"); return false; } return true; }
        /**
         * Momentum was checked in canStart; the 14-tick windup matches the ring telegraph in
         * tick().
         */
        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(ULT_COST);
            ActionData.reset(rt);
            rt.anim(7);
            rt.windup(14);
            Tags.show(rt.p, K_ULT, "EVERYTHING STOPS", 0xFF7CC8FF, 16);
            rt.sound(class_3417.field_14891, 1.5f, 0.6f);
            return true;
        }
        /**
         * The ring is drawn around the user's current position, so it follows them during the
         * windup.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            class_243 c = rt.p.method_19538();
            if (t < 14) {
                // Every other tick, 16 particles are spaced π/8 apart on a radius of 6 and rotated
                // by 0.1 rad per tick.
                if (t % 2 == 0) for (int i = 0; i < 16; i++) {
                    double a = i * Math.PI / 8 + t * 0.1;
                    rt.level().method_14199(LOCK, c.field_1352 + Math.cos(a) * 6, c.field_1351 + 0.1, c.field_1350 + Math.sin(a) * 6, 1, 0, 0, 0, 0);
                }
                return true;
            }
            // At tick 14 the ring resolves once; the move then lingers to tick 17.
            if (t == 14) {
                Tags.clear(rt.p, K_ULT);
                int n = 0;
                // Targets are taken from a 6-block sphere centred 1 above the feet and need a
                // clear line from the eyes to their centre.
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c.method_1031(0, 1, 0), 6.0)) {
                    if (!Hitbox.los(rt.level(), rt.p.method_33571(), e.method_5829().method_1005(), rt.p))
                        continue;
                    // A 0-damage hit carrying flag 224, from the user's feet; a perfect guard or a
                    // failed hit means no fix.
                    Hit h = Hit.of(rt.p, e, 0).flags(224);
                    h.origin = c;
                    // The ult fix ignores immunity and lasts 30 ticks with 3 taps, paying min(7, 2
                    // + 2.4) = 4.4 on release; n counts the fixes that took.
                    if (Combat.hit(h) && !h.perfectGuarded && fix(rt, e, 30, 3, true)) n++;
                }
                // Shots within 8 are held for 100 ticks, giving 12 Momentum each but not counting
                // toward n.
                for (class_1676 p : Shots.enemyProjectiles(rt.level(), rt.p, c.method_1031(0, 1, 0), 8.0)) {
                    if (p instanceof StandProjectileEntity sp1 && !sp1.catchable()) continue;
                    hold(rt, p, false, 0, 100);
                }
                rt.sound(class_3417.field_14785, 1.2f, 0.5f);
                // Fixing no one adds 12 ticks of recovery; caught shots alone do not prevent it.
                if (n == 0) rt.recover(12);
            }
            return t < 18;
        }
        /**
         * Clears the telegraph label on any ending, including an interrupt during the windup.
         */
        @Override public void end(StandRuntime rt, boolean iA) { Tags.clear(rt.p, K_ULT); }
    }
}
