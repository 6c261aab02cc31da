/*
 * Implements a stand kit whose play is to set traps, then spend a self-owned time stop placing
 * projectiles that only land once time resumes. One State object per runtime holds every trap and
 * counter. The kit's tick, hit hooks, move classes and the NPC playbook all read and write that
 * State. tick() refills knives, notices when the stop has ended, and then advances the wire and
 * the gasoline each server tick. onDealtHit turns projectile contacts into splashes, ignitions and
 * meter gain. onOutgoing stops this fighter's hits from touching frozen targets while its own stop
 * runs.
 */
package com.beltania.kits.part7;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.LineEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.registry.ModSounds;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;
import com.beltania.time.TimeEngine;
import com.beltania.time.TimeField;
import com.beltania.time.TimeFields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

import org.joml.Vector3f;

/**
 * Keeps no per-player data in the kit instance itself; all changing values live in the State
 * returned by newState() and are reached through rt.st().
 */
public class TheWorldParallel extends StandKit {

    public static final String ID = "the_world_parallel";

    /**
     * Upper bound for State.knives; tick() only refills below it, and throwKnife only spends while
     * the count is above zero.
     */
    public static final int MAX_KNIVES = 6;

    // --- tuning ---
    static final int KNIFE_BACK = 52;
    /**
     * Refill interval in ticks while the stand is not summoned; KNIFE_BACK (52) applies while it
     * is summoned, which the move text gives as 2.6 s.
     */
    static final int KNIFE_BACK_AWAY = 34;
    static final float PINCER_CHOP = 3.0f;
    static final float PINCER_SHOT = 3.0f;
    static final float KNIFE_DMG = 0.9f;
    /**
     * STOP_STARTUP is the windup length in ticks; the stop itself fires on the tick
     * ParallelStop.tick reaches this value.
     */
    static final int STOP_STARTUP = 24;
    static final int STOP_TICKS = 40;
    /**
     * Applied as a floor on the SPECIAL_1 cooldown when tick() sees the stop field gone, so the
     * 400 ticks count from the resume, not from the start.
     */
    static final int STOP_COOLDOWN = 400;
    static final int STOP_INTERRUPTED_COOLDOWN = 100;
    static final float WIRE_COST = 20;
    static final float GAS_COST = 15;
    static final float ULT_COST = 60;
    /**
     * A wire lives WIRE_ARM + WIRE_LIFE ticks in total: 12 harmless arming ticks, then 200 armed
     * ticks.
     */
    static final int WIRE_ARM = 12;
    static final int WIRE_LIFE = 200;
    static final int DOUSE_TICKS = 120;
    static final int PUDDLE_TICKS = 120;
    /**
     * Half-length of the wire on each side of the aimed point, so a wire with no wall in the way
     * spans 6 blocks.
     */
    static final double WIRE_HALF = 3.0;
    static final double SPLASH_R = 2.5;
    static final double IGNITE_R = 3.0;

    /**
     * Dust particle options: a colour vector plus a scale, used for the puddle, soaked fighters
     * and the wire glints.
     */
    static final class_2390 GAS = new class_2390(new Vector3f(0.85f, 0.7f, 0.25f), 0.8f);
    static final class_2390 WIRE_GLINT = new class_2390(new Vector3f(0.8f, 0.82f, 0.86f), 0.5f);

    /**
     * Keys for the floating tags; each effect reuses its own key, so a new tag replaces the old
     * one instead of stacking.
     */
    static final String K_WIRE = "twp_wire";
    static final String K_DOUSED = "twp_doused";
    static final String K_PINCER = "twp_pincer";

    /**
     * Bits of the value hudFlags() returns; the move labels and hudCost test these same bits to
     * switch text and cost.
     */
    static final int F_STOP = 1;
    static final int F_MATCH = 2;

    /**
     * Tracks one player's knives, stop, wire, gas and match. Positions are kept alongside the
     * entities so that effects can still be placed after an entity is gone.
     */
    static final class State {
        /**
         * Starts full; each throw takes one, and tick() adds them back one at a time.
         */
        int knives = MAX_KNIVES;
        /**
         * Tick when the next knife returns; 0 means no refill is counting, which tick() uses to
         * arm the timer without adding a knife.
         */
        int nextKnifeAt;
        boolean ownStop;
        int stopStartedAt;
        int stopKnives;
        /**
         * Starts at -100 so the first denied touch shows its message at once, past the 20-tick
         * throttle in onOutgoing.
         */
        int lastTouchDeny = -100;
        LineEntity wire;
        /**
         * The two ends of the current wire; clearWire nulls them along with wire.
         */
        class_243 wa, wb;
        /**
         * Before wireArmAt the wire only glints. From wireUntil on, wireTick removes it.
         */
        int wireArmAt;
        /**
         * Deadline checked by wireTick; set 2 ticks before the LineEntity's own life runs out, so
         * wireTick normally clears it first.
         */
        int wireUntil;
        StandProjectileEntity can;
        /**
         * Last seen position of the can, updated each tick while it exists, so gasTick can splash
         * there if it vanishes without a hit.
         */
        class_243 canLast;
        boolean canHit;
        class_243 puddle;
        int puddleUntil;
        /**
         * Maps each soaked fighter to the tick its soaking ends; an entry counts only while that
         * tick is still ahead of now.
         */
        final Map<class_1309, Integer> doused = new HashMap<>();
        StandProjectileEntity match;
        class_243 matchLast;
        boolean matchHit;
        /**
         * Starts at -100 so the first match is not blocked by the 10-tick spacing in followUp and
         * the NPC logic.
         */
        int lastMatchAt = -100;
    }

    /**
     * Fills in the display data and puts one move in each slot; the jab and the charged chop are
     * library moves, and the rest are the nested classes below.
     */
    public TheWorldParallel() {
        super(ID, "THE WORLD (Parallel)");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0xE3C24A, 0xB08850, 0x3A3A44, 0xFFE38A};
        resourceName = "Setup";
        resourceColor = -1525686;
        extraName = "Knives";
        // Meter gains described here follow onDealtHit and the trap code: 4 per qualifying blow, 5
        // per knife hit, 8 for a bullet hit, a wire trip or an ignition.
        resourceHow = "Setup fills as your plan works: +4 for every blow that lands, +5 for a knife, +8 when a wire, a fire or the pincer lands. "
                + "Wire 20, Gasoline 15, Pincer 60. The time stop itself costs nothing: it's a cooldown.";
        role = "Ambusher / time-stop trap setter";
        canonStats = "------";
        user = "Diego Brando (parallel world)";
        part = 7;
        plan = "Lay a wire and a slick of gasoline, then stop time for two seconds to hang knives and a lit match around them: "
                + "you can't touch them in your own stop, so it all lands the moment time runs again.";

        set(Slot.JAB, new ChainJab("THE WORLD Strikes", 4, 6,
                Strike.of(1.7f).reach(3.4).stun(7).push(0.4),
                Strike.of(1.7f).reach(3.4).stun(7).push(0.4),
                Strike.of(2.3f).reach(3.4).stun(9).push(1.4)
                        .sound(class_3417.field_14999, 0.9f))
                .info("3 punches, 1.7 / 1.7 / 2.3 dmg, 3.4 reach (+4 Setup a hit). " +
                        "In your own stop they can't touch a frozen fighter"));
        // First Strike is the uncharged chop and the second the full one; the info line gives 16
        // ticks as the longest hold, spanning 3 to 4.6 damage.
        var chop = new ChargedStrike("Cutting Chop", 70, 16,
                Strike.of(PINCER_CHOP).reach(3.2).stun(10).push(0.6),
                Strike.of(4.6f).reach(3.4).stun(16).push(1.2, 0.2));
        chop.stamina = 10;
        chop.info = "Hold up to 16 ticks: a chop for 3 to 4.6 dmg, 3.2-3.4 reach";
        set(Slot.HEAVY, chop);
        set(Slot.SIGNATURE, new KnivesAndWire());
        set(Slot.SPECIAL_1, new ParallelStop());
        set(Slot.SPECIAL_2, new GasolineAndMatch());
        set(Slot.DEFENSIVE, new KnifeDeflect());
        set(Slot.MOBILITY, new JockeyLeap());
        set(Slot.ULTIMATE, new Pincer());
    }

    /**
     * Called once per runtime; every cast of rt.st() to State elsewhere relies on this object.
     */
    @Override
    public Object newState() {
        return new State();
    }

    /**
     * Shown as the kit's extra counter, which is the current knife count.
     */
    @Override
    public int extra(StandRuntime rt) {
        return ((State) rt.st()).knives;
    }

    /**
     * Builds bit 1 from ownStop and bit 2 from matchReady. Example: during a stop with a live
     * puddle it returns 3, so SPECIAL_1 reads "Resume Time" and SPECIAL_2 reads "Light Match" at
     * cost 0.
     */
    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = 0;
        if (s.ownStop) f |= F_STOP;
        if (matchReady(rt, s)) f |= F_MATCH;
        return f;
    }

    /**
     * True only when a stand exists and is detached, as it is while Pincer places it behind a
     * target.
     */
    @Override
    public boolean exposed(StandRuntime rt) {
        return rt.stand != null && rt.stand.isDetached();
    }

    /**
     * Read by other code to tell whether this runtime's own stop is running; it reads the same
     * flag hudFlags and onOutgoing use.
     */
    public static boolean inOwnStop(StandRuntime rt) {
        return ((State) rt.st()).ownStop;
    }

    /**
     * A fighter with no map entry, or one whose expiry tick is not after now, counts as not
     * doused.
     */
    public static boolean doused(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        Integer u = s.doused.get(e);
        return u != null && u > rt.now();
    }

    /**
     * Runs knife refill, stop-end detection, wire and gas in that order each tick.
     */
    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();

        // Example: with 6 knives, a throw leaves 5 while nextKnifeAt is 0. The next tick only sets
        // nextKnifeAt to now+52. Fifty-two ticks later knives becomes 6, and the tick after that,
        // finding knives full, puts the timer back to 0.
        if (s.knives < MAX_KNIVES && now >= s.nextKnifeAt) {
            // Skipping the increment when the timer was 0 stops a knife from coming back on the
            // very tick after the first throw.
            if (s.nextKnifeAt != 0) s.knives++;
            s.nextKnifeAt = now + (rt.summoned ? KNIFE_BACK : KNIFE_BACK_AWAY);
        } else if (s.knives >= MAX_KNIVES) s.nextKnifeAt = 0;

        // The stop is over once TimeEngine reports no field owned by this player's id, whether it
        // timed out, was resumed early or was ended by onRemove. That is when the cooldown starts.
        if (s.ownStop && TimeEngine.fieldOwnedBy(rt.level(), rt.p.method_5628()) == null) {
            s.ownStop = false;
            BatchFUtil.atLeast(rt, Slot.SPECIAL_1, STOP_COOLDOWN);
        }
        // These run every tick, even during the own stop, so a wire or puddle keeps its deadline
        // while other fighters are frozen.
        wireTick(rt, s, now);
        gasTick(rt, s, now);
    }

    // ---- meter gain: landed blows, knives and traps fill it ----

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Projectile hits never fall through to the melee branch below, since every projectile
        // path returns.
        State s = (State) rt.st();
        if (hit.via instanceof StandProjectileEntity sp) {
            // The can and the match are recognised by identity with the stored entity, so only the
            // current throw splashes or ignites. Setting canHit or matchHit stops gasTick from
            // firing the effect a second time when the entity later disappears.
            if (sp == s.can) {
                s.canHit = true;
                splash(rt, s, hit.target.method_19538(), hit.target);
                return;
            }
            if (sp == s.match) {
                s.matchHit = true;
                ignite(rt, s, hit.target.method_19538(), hit.target);
                return;
            }
            // Other projectiles are told apart by their visual key: knives give 5 meter and the
            // Pincer bullet 8.
            if ("twp_knife".equals(sp.visual())) rt.addResource(5);
            else if ("twp_bullet".equals(sp.visual())) rt.addResource(8);
            return;
        }
        // Blows without a projectile gain 4 meter only when the hit carries flag 1 and lacks flag
        // 64.
        if (hit.has(1) && !hit.has(64)) rt.addResource(4);
    }

    // ---- in your own stop your stuff can't touch a frozen fighter ----

    @Override
    public boolean onOutgoing(StandRuntime rt, Hit hit) {
        // Returns true for any hit on a frozen target while this player's own stop runs; in every
        // other case it returns false and leaves the hit alone.
        State s = (State) rt.st();
        if (!s.ownStop || hit.target == null || !TimeFields.isFrozen(hit.target)) return false;
        // The message is shown at most once per 20 ticks and only for flag-1 hits with no via
        // entity, so shots and traps reach the check silently.
        if (hit.has(1) && hit.via == null && rt.now() - s.lastTouchDeny > 20) {
            s.lastTouchDeny = rt.now();
            rt.deny("Can't touch them in your stop - hang knives, wire, gas");
        }
        return true;
    }

    // In your own stop a projectile flies for `grace` ticks before it hangs, or hangs at once
    // if a wall or a frozen fighter lies in that stretch.
    static void fly(StandRuntime rt, StandProjectileEntity p, class_243 from, class_243 dir, double speed, int grace) {
        // With no own stop this is a plain Shots.fire. Inside the stop the projectile is launched,
        // then spawned through TimeEngine.withGrace with g, the number of ticks the move text says
        // it flies before hanging.
        State s = (State) rt.st();
        if (!s.ownStop) { Shots.fire(rt, p, from, dir, speed); return; }
        // The checked length is the distance flown in the grace ticks plus 0.5. A knife at speed 3
        // with grace 1 checks 3.5 blocks; a match at 1.4 with grace 2 checks 3.3.
        boolean clear = clearInStop(rt, from, dir, speed * grace + 0.5);
        // If anything blocks that stretch, the grace drops to 0 and the projectile hangs where it
        // leaves the hand, so it is not frozen inside a wall or a fighter.
        int g = clear ? grace : 0;
        p.launch(from, dir, speed);
        // The launch runs before the spawn so the entity already carries its motion when it enters
        // the level.
        TimeEngine.withGrace(g, () -> rt.level().method_8649(p));
    }

    /** True when no block and no frozen fighter lies within len along the line. */
    static boolean clearInStop(StandRuntime rt, class_243 from, class_243 dir, double len) {
        // A true result means the projectile may use its full grace in fly().
        class_3218 level = rt.level();
        // A direction of near-zero length cannot be traced, so it is reported as blocked, which
        // leads to a grace of 0.
        if (dir.method_1027() < 1e-6) return false;
        // Any block hit within len ends the check before the entity scan.
        if (Hitbox.blockHit(level, from, dir, len, rt.p) != null) return false;
        class_243 to = from.method_1019(dir.method_1029().method_1021(len));
        // The search sphere sits between from and to with radius len/2 + 2, so it reaches a
        // fighter whose box touches either end of the segment.
        for (class_1309 e : Hitbox.sphere(level, rt.p, from.method_35590(to, 0.5), len / 2.0 + 2.0)) {
            if (!TimeFields.isFrozen(e)) continue;
            // Each frozen fighter's box is enlarged by 0.5 on every side. The fighter blocks the
            // line if the start point is inside that box or the segment from from to to crosses
            // it.
            class_238 box = e.method_5829().method_1014(0.5);
            if (!box.method_1006(from) && box.method_992(from, to).isEmpty()) continue;
            return false;
        }
        return true;
    }

    // ---- knife deflect ----

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        if (rt.action instanceof KnifeDeflect k) return k.trigger(rt, hit);
        return false;
    }

    // ---- trap cleanup ----

    @Override
    public void onRemove(StandRuntime rt) {
        // The null check covers a runtime whose state was never created.
        State s = (State) rt.st();
        if (s == null) return;
        // Ends the stop fields only if this kit started a stop. ownStop is then cleared at once,
        // so tick() does not also apply the resume cooldown.
        if (s.ownStop) TimeEngine.endFieldsOwnedBy(rt.level(), rt.p.method_5628());
        s.ownStop = false;
        clearWire(s);
        clearGas(rt, s);
        // Calls setRemote(null) on the stand only if it still exists and is detached, as it may be
        // after Pincer.
        if (rt.stand != null && !rt.stand.method_31481() && rt.stand.isDetached())
            rt.stand.setRemote(null);
    }

    // ---- the wire: arms after WIRE_ARM ticks, then trips the first fighter to cross it ----
    static void clearWire(State s) {
        // The entity is removed only if it still exists. The fields are nulled either way, so
        // wireTick and the playbook see no wire afterwards.
        if (s.wire != null && !s.wire.method_31481()) s.wire.method_31472();
        s.wire = null;
        s.wb = null;
        s.wa = null;
    }

    /**
     * Does nothing without a wire. Otherwise it clears an expired or removed wire, glints while
     * arming, and once armed trips the first fighter found crossing it.
     */
    static void wireTick(StandRuntime rt, State s, int now) {
        if (s.wire == null) return;
        // A wire removed by its listener, by its own life ending, or by timing out is dropped here
        // on the next tick.
        if (s.wire.method_31481() || now >= s.wireUntil) {
            clearWire(s);
            return;
        }
        class_3218 level = rt.level();
        // While arming the wire cannot trip anyone. The end glints come every third tick.
        if (now < s.wireArmAt) {
            // arming: a glint at each end
            if (now % 3 == 0) {
                level.method_14199(WIRE_GLINT, s.wa.field_1352, s.wa.field_1351, s.wa.field_1350, 1, 0, 0, 0, 0);
                level.method_14199(WIRE_GLINT, s.wb.field_1352, s.wb.field_1351, s.wb.field_1350, 1, 0, 0, 0, 0);
            }
            return;
        }
        // armed: a slow glint travelling end to end
        if (now % 12 == 0) {
            // The armed glint steps along the wire every 12 ticks in six positions, 0 to 1.0 in
            // fifths. Example: now = 84 gives 84/12 = 7, 7 % 6 = 1, fraction 0.2.
            class_243 p = s.wa.method_35590(s.wb, (now / 12 % 6) / 5.0);
            level.method_14199(WIRE_GLINT, p.field_1352, p.field_1351, p.field_1350, 1, 0, 0, 0, 0);
        }
        // While the owner is frozen (inside someone else's stop) the wire trips nothing; its
        // timeout keeps running.
        if (TimeFields.isFrozen(rt.p)) return;
        for (class_1309 e : Hitbox.sphere(level, rt.p, s.wa.method_35590(s.wb, 0.5), 4.5)) {
            // Teammates, non-fighters and frozen fighters are skipped, so a fighter standing on
            // the wire in the owner's stop is tripped only once time resumes.
            if (BatchFUtil.teammate(rt.p, e) || !BatchFUtil.fighter(e) || TimeFields.isFrozen(e)) continue;
            // The 0.05 tolerance is much smaller than the 0.4 used when stringing, so only a
            // fighter really on the line trips it.
            if (!Hitbox.segmentTouches(e.method_5829(), s.wa, s.wb, 0.05)) continue;
            Hit h = Hit.of(rt.p, e, 2.5f).stun(14).push(0.2)
                    .flags(3072);
            h.origin = s.wa.method_35590(s.wb, 0.5);
            // Meter is added only when Combat.hit reports the hit landed. The tag, particles,
            // sounds and removal below happen either way.
            if (Combat.hit(BatchFUtil.safe(h))) rt.addResource(8);
            Tags.show(e, K_WIRE, "WIRE!", -42406, 20);
            level.method_14199(class_2398.field_11205, e.method_23317(), e.method_23318() + 0.4, e.method_23321(), 10, 0.3, 0.1, 0.3, 0.2);
            rt.soundAt(e.method_19538(), class_3417.field_14787, 1.4f, 1.2f);
            rt.soundAt(e.method_19538(), class_3417.field_14706, 1.0f, 1.6f);
            // The wire is single use: it is cleared after the first fighter, and the return skips
            // any others in the sphere.
            clearWire(s);
            return;
        }
    }

    /** Strings the wire across the aimed floor point; refused if a fighter stands on the line
     *  or the meter is short. */
    static boolean stringWire(StandRuntime rt) {
        // Checks come before spending, so a wire refused because someone is on the line costs no
        // meter.
        State s = (State) rt.st();
        class_3218 level = rt.level();
        // The centre is the aimed floor point (the arguments are 8 and 3; the move text gives 8
        // blocks), raised 0.35 to shin height.
        class_243 mid = BatchFUtil.aimFloor(rt, 8, 3).method_1031(0, 0.35, 0);
        // side is the flat look turned a quarter turn in the horizontal plane, (-z, 0, x), so the
        // wire lies across the direction faced.
        class_243 f = rt.flatLook(), side = new class_243(-f.field_1350, 0, f.field_1352);
        // Each half is measured from the centre on its own, so a wall on one side shortens only
        // that side.
        class_243 a = end(level, mid, side, rt), b = end(level, mid, side.method_1021(-1), rt);
        // The 0.4 tolerance here is wide, so a fighter merely close to the line also blocks the
        // wire.
        for (class_1309 e : Hitbox.sphere(level, rt.p, mid, 4.5))
            if (!BatchFUtil.teammate(rt.p, e) && BatchFUtil.fighter(e)
                    && Hitbox.segmentTouches(e.method_5829(), a, b, 0.4)) {
                rt.deny("Can't string it through someone");
                return false;
            }
        // spendResource checks and takes the meter together; when it fails nothing has been
        // created yet.
        if (!rt.spendResource(WIRE_COST)) {
            rt.deny("Needs " + (int) WIRE_COST + " Setup");
            return false;
        }
        // Only one wire exists at a time; a new one removes the old.
        clearWire(s);
        LineEntity l = Shots.line(rt, 0, -3617066);
        l.startAt(a).endAt(b);
        l.hp = 1;
        // The entity's own life is 214 ticks, 2 more than wireUntil, so wireTick's deadline
        // normally ends the wire before the entity expires.
        l.life = WIRE_LIFE + WIRE_ARM + 2;
        // a hit from anyone but the owner snaps the wire
        l.listener = (line, by, tags) -> {
            // The owner's own hits leave the wire intact. Any other source snaps it with sparks
            // and a sound, and wireTick then sees it removed.
            if (by == rt.p) return;
            level.method_14199(class_2398.field_11205, line.start().method_35590(line.end(), 0.5).field_1352,
                    line.start().field_1351, line.start().method_35590(line.end(), 0.5).field_1350, 6, 0.4, 0.1, 0.4, 0.1);
            Combat.sound(line, class_3417.field_14595, 1, 1.4f);
            line.method_31472();
        };
        Shots.addLine(rt, l);
        s.wire = l;
        s.wa = a;
        s.wb = b;
        s.wireArmAt = rt.now() + WIRE_ARM;
        // Worked case: strung at tick 1000, it arms at 1012 and wireTick removes it at 1212.
        s.wireUntil = rt.now() + WIRE_ARM + WIRE_LIFE;
        rt.soundAt(mid, class_3417.field_14859, 1.2f, 1.2f);
        rt.anim(8);
        return true;
    }

    /**
     * Returns one end of the wire: WIRE_HALF out along dir, or 0.1 short of the first block hit in
     * that direction. Example: a wall 1.2 away gives 1.1, while a wall 0.3 away would give 0.2,
     * which the lower bound lifts to 0.5.
     */
    private static class_243 end(class_3218 level, class_243 mid, class_243 dir, StandRuntime rt) {
        class_243 wall = Hitbox.blockHit(level, mid, dir, WIRE_HALF, rt.p);
        double d = wall == null ? WIRE_HALF : Math.max(0.5, wall.method_1022(mid) - 0.1);
        return mid.method_1019(dir.method_1021(d));
    }

    // ---- gasoline / match ----

    static boolean matchReady(StandRuntime rt, State s) {
        // True while a puddle is live or while any doused entry is unexpired and its fighter
        // passes BatchFUtil.live. This one test drives the F_MATCH flag, the match follow-up and
        // the playbook.
        int now = rt.now();
        if (s.puddle != null && now < s.puddleUntil) return true;
        // Expired entries may still be in the map until gasTick prunes them, so each value is
        // compared with now.
        for (var en : s.doused.entrySet())
            if (en.getValue() > now && BatchFUtil.live(en.getKey())) return true;
        return false;
    }

    /**
     * The new expiry always replaces the old one, even when it is earlier.
     */
    static void douse(StandRuntime rt, State s, class_1309 e, int until) {
        Integer had = s.doused.get(e);
        s.doused.put(e, until);
        // Cue 805 goes to a player only when the soaking is new or had run out; refreshing an
        // active soaking does not send it again.
        if (e instanceof class_3222 sp && (had == null || had <= rt.now()))
            Net.cue(sp, 805, until - rt.now(), 0, 0, rt.p.method_5628());
        Tags.show(e, K_DOUSED, "DOUSED " + BatchFUtil.wholeSecs(until - rt.now()) + "s", -14006, 15);
    }

    /**
     * Sends cue 805 with a zero duration to a player unless method_14239 is true for them, then
     * removes the DOUSED tag from an entity that still exists.
     */
    static void undouse(StandRuntime rt, class_1309 e) {
        if (e instanceof class_3222 sp && !sp.method_14239())
            Net.cue(sp, 805, 0, 0, 0, rt.p.method_5628());
        if (!e.method_31481()) Tags.clear(e, K_DOUSED);
    }

    /**
     * Both ways the can ends up here: by direct hit or by landing at its last position.
     */
    static void splash(StandRuntime rt, State s, class_243 at, class_1309 direct) {
        // The can is released first, so gasTick cannot splash this can a second time.
        s.can = null;
        class_3218 level = rt.level();
        class_243 floor = BatchFUtil.floor(rt, at);
        s.puddle = floor;
        s.puddleUntil = rt.now() + PUDDLE_TICKS;
        // The puddle and every fighter soaked here end on the same tick, 120 ticks on.
        int until = rt.now() + PUDDLE_TICKS;
        // The directly hit fighter is doused even if it lies outside the sphere below; if it is
        // inside too, the second douse finds an active entry and sends no second cue.
        if (direct != null && !BatchFUtil.teammate(rt.p, direct) && BatchFUtil.fighter(direct))
            douse(rt, s, direct, until);
        // The sphere is centred half a block above the floor point with radius SPLASH_R (2.5).
        for (class_1309 e : Hitbox.sphere(level, rt.p, floor.method_1031(0, 0.5, 0), SPLASH_R)) {
            if (BatchFUtil.teammate(rt.p, e) || !BatchFUtil.fighter(e)) continue;
            douse(rt, s, e, until);
        }
        level.method_14199(GAS, floor.field_1352, floor.field_1351 + 0.3, floor.field_1350, 30, 1, 0.2, 1, 0.05);
        level.method_14199(class_2398.field_11202, floor.field_1352, floor.field_1351 + 0.2, floor.field_1350, 20, 0.8, 0.1, 0.8, 0.1);
        rt.soundAt(floor, class_3417.field_14834, 1.2f, 0.8f);
        rt.soundAt(floor, class_3417.field_14785, 0.4f, 1.8f);
    }

    /**
     * Lights doused fighters near the match or near a live puddle within reach, hits and burns
     * each, and uses up the puddle.
     */
    static void ignite(StandRuntime rt, State s, class_243 at, class_1309 direct) {
        // The match is released first so gasTick does not ignite it again when the entity
        // disappears.
        s.match = null;
        class_3218 level = rt.level();
        int now = rt.now();
        List<class_1309> lit = new ArrayList<>();
        // The puddle counts if its centre is within IGNITE_R + SPLASH_R = 5.5 of the point;
        // example: a match landing 5 blocks from the puddle centre still lights it.
        boolean puddleLit = s.puddle != null && now < s.puddleUntil
                && s.puddle.method_1022(at) <= IGNITE_R + SPLASH_R;
        // Fighters are gathered into a list first and removed from the map afterwards, so the
        // entry set is not changed while being iterated.
        for (var en : s.doused.entrySet()) {
            class_1309 e = en.getKey();
            // Frozen fighters stay doused and unlit, so a match landing inside the own stop lights
            // them only on a later ignition.
            if (en.getValue() <= now || !BatchFUtil.live(e) || TimeFields.isFrozen(e)) continue;
            // A fighter is lit if it was struck directly, stands within 3 of the match, or, with
            // the puddle lit, stands within 3 of the puddle.
            boolean near = e == direct || e.method_19538().method_1022(at) <= IGNITE_R
                    || (puddleLit && e.method_19538().method_1022(s.puddle) <= IGNITE_R);
            if (near) lit.add(e);
        }
        // With nothing to light, the match only puffs; the puddle and every soaking stay, so
        // another match can try again.
        if (lit.isEmpty() && !puddleLit) {
            level.method_14199(class_2398.field_11251, at.field_1352, at.field_1351 + 0.1, at.field_1350, 4, 0.1, 0.1, 0.1, 0.01);
            return;
        }
        for (class_1309 e : lit) {
            // Lit fighters lose their soaking, so one soaking feeds only one ignition.
            s.doused.remove(e);
            undouse(rt, e);
            Hit h = Hit.of(rt.p, e, 3).stun(10).push(0.4, 0.2)
                    .flags(2052);
            h.origin = at;
            if (Combat.hit(BatchFUtil.safe(h))) rt.addResource(8);
            var st = Status.of(e);
            // The burn is extended to at least 50 ticks from now but never shortened, and burnBy
            // names the owner as its source.
            st.burnUntil = Math.max(st.burnUntil, now + 50);
            st.burnBy = rt.p;
            Tags.show(e, K_DOUSED, "ON FIRE!", -42406, 20);
            level.method_14199(class_2398.field_11240, e.method_23317(), e.method_23318() + 1,
                    e.method_23321(), 30, 0.4, 0.6, 0.4, 0.05);
        }
        // A lit puddle draws a ring of 16 flame points at radius 1.6, spaced PI/8 apart, and is
        // then gone; it deals no damage unless doused fighters stood near it.
        if (puddleLit) {
            class_243 p = s.puddle;
            for (int i = 0; i < 16; i++) {
                double a = i * Math.PI / 8;
                level.method_14199(class_2398.field_11240, p.field_1352 + Math.cos(a) * 1.6, p.field_1351 + 0.2,
                        p.field_1350 + Math.sin(a) * 1.6, 3, 0.2, 0.3, 0.2, 0.02);
            }
            s.puddle = null;
        }
        rt.soundAt(at, class_3417.field_15013, 1.4f, 0.8f);
        rt.soundAt(at, class_3417.field_14970, 1, 0.6f);
    }

    /**
     * Removes every soaking with its client cue and tag, drops the puddle, and removes any can or
     * match still in flight.
     */
    static void clearGas(StandRuntime rt, State s) {
        for (class_1309 e : s.doused.keySet()) undouse(rt, e);
        s.doused.clear();
        s.puddle = null;
        if (s.can != null && !s.can.method_31481()) s.can.method_31472();
        if (s.match != null && !s.match.method_31481()) s.match.method_31472();
        s.can = null;
        s.match = null;
    }

    /**
     * Runs every tick: watches the in-flight can and match, keeps the puddle and soaks walkers,
     * then prunes and decorates the doused map.
     */
    static void gasTick(StandRuntime rt, State s, int now) {
        class_3218 level = rt.level();
        // A can that disappears without hitting anyone still splashes, at the last position
        // recorded while it existed. If it vanishes on the tick it was thrown, canLast is still
        // null and nothing splashes.
        if (s.can != null) {
            if (s.can.method_31481()) {
                if (!s.canHit && s.canLast != null) splash(rt, s, s.canLast, null);
                s.can = null;
            } else s.canLast = s.can.method_19538();
        }
        // Same tracking for the match: a match gone without a hit ignites at its last position.
        if (s.match != null) {
            if (s.match.method_31481()) {
                if (!s.matchHit && s.matchLast != null) ignite(rt, s, s.matchLast, null);
                s.match = null;
            } else s.matchLast = s.match.method_19538();
        }
        // The puddle expires on its own deadline and otherwise shows gas every 5 ticks.
        if (s.puddle != null) {
            if (now >= s.puddleUntil) s.puddle = null;
            else {
                class_243 p = s.puddle;
                if (now % 5 == 0) level.method_14199(GAS, p.field_1352, p.field_1351 + 0.08, p.field_1350, 6, 1.1, 0, 1.1, 0);
                // walking in it soaks you
                if (now % 4 == 0) for (class_1309 e : Hitbox.sphere(level, rt.p, p.method_1031(0, 0.5, 0), SPLASH_R)) {
                    // Every 4 ticks, enemy fighters within 2.5 of the puddle and no more than 1
                    // block above its height get soaked.
                    if (BatchFUtil.teammate(rt.p, e) || !BatchFUtil.fighter(e)
                            || e.method_23318() > p.field_1351 + 1) continue;
                    Integer u = s.doused.get(e);
                    // Fighters that already have at least 40 ticks (DOUSE_TICKS / 3) left are
                    // skipped, so standing in the puddle does not refresh every pass.
                    if (u != null && u >= now + DOUSE_TICKS / 3) continue;
                    // Duration is puddle time left plus 40, held between 40 and 120. Example: 100
                    // ticks of puddle left gives 140, capped to 120; 10 left gives 50; a puddle on
                    // its last tick still gives 40.
                    douse(rt, s, e, now + Math.max(DOUSE_TICKS / 3,
                            Math.min(DOUSE_TICKS, s.puddleUntil - now + DOUSE_TICKS / 3)));
                }
            }
        }
        if (!s.doused.isEmpty()) {
            Iterator<Map.Entry<class_1309, Integer>> it = s.doused.entrySet().iterator();
            while (it.hasNext()) {
                var en = it.next();
                class_1309 e = en.getKey();
                // An entry is dropped when expired, when the fighter fails BatchFUtil.live, or
                // when method_5721 is true. The explicit iterator allows removal during the loop.
                if (en.getValue() <= now || !BatchFUtil.live(e) || e.method_5721()) {
                    it.remove();
                    // The cue and tag are cleared only for entities for which method_5805 is true.
                    if (e.method_5805()) undouse(rt, e);
                    continue;
                }
                if (now % 4 == 0) level.method_14199(GAS, e.method_23317(), e.method_23318() + 0.8, e.method_23321(), 2, 0.25, 0.4, 0.25, 0);
                // The DOUSED tag is rewritten every 10 ticks with the whole seconds left, counting
                // down.
                if (now % 10 == 0) Tags.show(e, K_DOUSED, "DOUSED " + BatchFUtil.wholeSecs(en.getValue() - now) + "s", -14006, 15);
            }
        }
    }

    // ================== moves ==================

    /** tap: a knife - hold: the wire */
    static final class KnivesAndWire extends Move {
        /**
         * Ticks the key must be held before the move strings a wire instead of throwing a knife.
         */
        static final int HOLD = 10;

        /**
         * One slot with two results: releasing the key early throws a knife, and holding it 10
         * ticks strings a wire. ActionData.fired makes sure only one of them happens per use.
         */
        KnivesAndWire() {
            super("Knife / Wire", 8);
            input = "tap/hold";
            info = "Tap: a knife, 0.9 dmg (6 carried, one back every 2.6 s). Hold 10 ticks: 20 Setup, a wire 6 "
                    + "blocks wide across the floor where you aim (8 blocks), shin high: it arms in 12 ticks and "
                    + "lasts 10 s; the first one to cross it is cut for 2.5 and tripped (14 stun). A blow through "
                    + "it snaps it. In your own stop a knife flies a few blocks and hangs (or hangs where it leaves "
                    + "your hand if a frozen fighter or a wall is that close), then flies on the resume";
        }

        @Override
        public String costText() {
            return "tap free, hold " + (int) WIRE_COST;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(8);
            return true;
        }

        /**
         * Returns true to keep the action going; after either result it ends 5 ticks after the
         * tick it fired.
         */
        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (!d.fired) {
                // Held state is read each tick from the slot's key, so the choice is made on the
                // first tick the key is up.
                boolean held = rt.isHeld(rt.actionSlot.key);
                // Release is acted on only from tick 1 on; at tick 0 the move keeps waiting.
                if (!held && t >= 1) {
                    throwKnife(rt);
                    d.fired = true;
                    d.firedAt = t;
                } else if (t >= HOLD) {
                    // A refused wire costs 8 ticks of recovery and a 10-tick short cooldown, but
                    // no meter, since stringWire spends last.
                    if (!stringWire(rt)) {
                        rt.recover(8);
                        BatchFUtil.shortCooldown(rt, Slot.SIGNATURE, 10);
                    }
                    d.fired = true;
                    d.firedAt = t;
                } else if (t == 4) rt.sound(class_3417.field_14674, 0.6f, 1.6f);
                return true;
            }
            // Example: a knife thrown at t = 3 keeps the action alive until t = 7, ending when t
            // reaches 8.
            return t < d.firedAt + 5;
        }

        /**
         * Spends one knife and launches it at speed 3 with a grace of 1 tick; an empty count only
         * shows a message.
         */
        private void throwKnife(StandRuntime rt) {
            State s = (State) rt.st();
            if (s.knives <= 0) {
                rt.deny("Out of knives");
                return;
            }
            s.knives--;
            // stopKnives is increased only for knives thrown while the own stop runs; ParallelStop
            // resets it to 0 when a stop begins.
            if (s.ownStop) s.stopKnives++;
            // Starts 0.6 along the look from the eye point and 0.15 lower, so the knife leaves in
            // front of the body.
            class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.6)).method_1031(0, -0.15, 0);
            StandProjectileEntity k = Shots.projectile(rt, "twp_knife", KNIFE_DMG, 5);
            k.push = 0.2;
            k.life = 40;
            fly(rt, k, from, rt.look(), 3.0, 1);
            rt.sound(class_3417.field_15001.comp_349(), 0.7f, 1.7f);
        }
    }

    /** no meter: time stops after the startup tolls (a hit cancels it -> 5 s) */
    static final class ParallelStop extends Move {
        /**
         * Startup, stop, early resume and both cooldowns are spread over start, tick, end,
         * followUp and the kit's tick(); ActionData.flag marks that the stop really began.
         */
        ParallelStop() {
            super("THE WORLD", 0);
            info = "No meter. A loud 24-tick startup (a hit interrupts it: 5 s cooldown), then time stops for "
                    + "2 s; only you move. Nothing of yours touches a frozen fighter (blows, fire, shots): hang "
                    + "knives, a wire, gas and a match instead - they land on the resume. R again: resume early. "
                    + "20 s cooldown from the resume";
        }

        /**
         * Pressing again during the own stop ends the owned fields at once. ownStop stays true
         * until the kit's tick() sees no owned field and starts the 400-tick cooldown.
         */
        @Override
        public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            if (!s.ownStop) return false;
            TimeEngine.endFieldsOwnedBy(rt.level(), rt.p.method_5628());
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(10);
            // Sets a 24-tick windup; the first toll plays at once, and tick() adds the second and
            // starts the stop.
            rt.windup(STOP_STARTUP);
            toll(rt, 0.8f);
            return true;
        }

        /**
         * Plays the sound at the user for everyone, then sends cue 7 and six particles on a
         * 2.5-block circle to each player within 96 blocks, compared as squared distance 9216.
         */
        private void toll(StandRuntime rt, float pitch) {
            rt.level().method_43128(null, rt.p.method_23317(), rt.p.method_23318(), rt.p.method_23321(), ModSounds.TW_ZA_WARUDO,
                    class_3419.field_15248, 5, pitch);
            for (class_3222 viewer : rt.level().method_18456())
                if (viewer.method_5858(rt.p) < 96 * 96) {
                    Net.cue(viewer, 7, rt.p.method_23317(), rt.p.method_23318(), rt.p.method_23321(), rt.p.method_5628());
                    for (int i = 0; i < 6; i++) {
                        double a = i * Math.PI / 3;
                        rt.level().method_14166(viewer, class_2398.field_38908, true, rt.p.method_23317() + Math.cos(a) * 2.5,
                                rt.p.method_23318() + 1, rt.p.method_23321() + Math.sin(a) * 2.5, 1, 0, 0, 0, 0);
                    }
                }
        }

        /**
         * The ring radius grows as 1 + 0.3t and is drawn every 3 ticks; at t = 24 it reaches 8.2.
         */
        @Override
        public boolean tick(StandRuntime rt, int t) {
            // The second toll falls halfway through the windup, at t = 12.
            if (t == STOP_STARTUP / 2) toll(rt, 0.95f);
            if (t % 3 == 0) {
                double r = 1 + t * 0.3;
                for (int i = 0; i < 16; i++) {
                    double a = i * Math.PI / 8;
                    rt.level().method_14199(class_2398.field_11207, rt.p.method_23317() + Math.cos(a) * r, rt.p.method_23318() + 0.2,
                            rt.p.method_23321() + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
            }
            // The stop begins exactly when the windup ends.
            if (t == STOP_STARTUP) {
                State s = (State) rt.st();
                s.ownStop = true;
                s.stopKnives = 0;
                s.stopStartedAt = rt.now();
                // The flag is set before returning false, so end() knows the stop started and does
                // not treat the action ending as an interruption.
                ActionData.of(rt).flag = true;
                // Starts a 40-tick (2 s) stop; the kit's tick() reads its end through
                // TimeEngine.fieldOwnedBy.
                StandManager.startTimeStop(rt, STOP_TICKS);
                rt.deny("THE WORLD! 2s - hang your traps (R: resume)");
                return false;
            }
            return true;
        }

        /**
         * An interruption only counts before the stop begins: ownStop false and the flag unset. It
         * then gives a 100-tick cooldown floor instead of the full 400.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            if (interrupted && !((State) rt.st()).ownStop && !ActionData.of(rt).flag) {
                BatchFUtil.atLeast(rt, Slot.SPECIAL_1, STOP_INTERRUPTED_COOLDOWN);
                rt.deny("Time stop interrupted!");
            }
        }

        /**
         * The HUD label becomes "Resume Time" while the F_STOP bit is set, matching what followUp
         * does then.
         */
        @Override
        public String label(int hudFlags) {
            return (hudFlags & F_STOP) != 0 ? "Resume Time" : name;
        }
    }

    /** tap: the gas can - again while something is doused or the slick is there: the match */
    static final class GasolineAndMatch extends Move {
        /**
         * The first press spends 15 meter and lobs a can. While matchReady is true, pressing again
         * throws a free match through followUp.
         */
        GasolineAndMatch() {
            super("Gasoline", 120);
            stamina = 6;
            resourceCost = GAS_COST;
            info = "15 Setup: lob a gas can (arcs, 0.5 dmg if it hits). Where it lands it splashes: everyone "
                    + "within 2.5 is DOUSED for 6 s and a slick stays 6 s (walking in soaks you; water washes it "
                    + "off). G again while anyone is doused or the slick is there: flick a lit match (free) - any "
                    + "doused fighter it hits or lands within 3 of (or the whole slick) catches fire: 3 dmg, 10 "
                    + "stun, and burns 2 s more";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            // When nothing is ready to light, followUp returns false and the press goes to
            // canStart/start as a new can.
            if (!matchReady(rt, s)) return false;
            // A match within 10 ticks of the last one, or while the last is still in flight, is
            // not thrown. It still returns true, so the press does not fall through to a new can.
            if (rt.now() - s.lastMatchAt < 10 || (s.match != null && !s.match.method_31481())) return true;
            s.lastMatchAt = rt.now();
            StandProjectileEntity m = Shots.projectile(rt, "twp_match", 0.5f, 4);
            m.flags(4);
            // Short life with light gravity: after 24 ticks the match is gone and gasTick ignites
            // it at its last position.
            m.life = 24;
            m.gravity = 0.02;
            s.match = m;
            s.matchHit = false;
            s.matchLast = null;
            // Leaves 0.6 in front of the eye point and 0.2 lower, at speed 1.4 with a grace of 2
            // ticks in the own stop.
            class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.6)).method_1031(0, -0.2, 0);
            fly(rt, m, from, rt.look(), 1.4, 2);
            rt.sound(class_3417.field_15145, 1.2f, 1.2f);
            rt.anim(8);
            return true;
        }

        /**
         * Only checks that enough meter is held; the spending is done by start.
         */
        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < GAS_COST) {
                rt.deny("Needs " + (int) GAS_COST + " Setup");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // If the meter cannot be spent here, no can is created.
            if (!rt.spendResource(GAS_COST)) return false;
            // An earlier can still in flight is removed without a splash, because s.can now points
            // at the new can and gasTick no longer tracks the old one.
            if (s.can != null && !s.can.method_31481()) s.can.method_31472();
            StandProjectileEntity can = Shots.projectile(rt, "twp_gas_can", 0.5f, 4);
            can.gravity = 0.05;
            can.life = 40;
            // canHit and canLast are reset, so the previous can's hit or position cannot trigger a
            // splash for this one.
            s.can = can;
            s.canHit = false;
            s.canLast = null;
            class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.6)).method_1031(0, -0.2, 0);
            // Adding 0.18 upward to the look gives the lob its arc; together with gravity 0.05 it
            // carries the can beyond a level throw.
            class_243 dir = rt.look().method_1031(0, 0.18, 0);
            fly(rt, can, from, dir, 1.0, 2);
            rt.anim(8);
            rt.sound(class_3417.field_15067, 1, 0.8f);
            return false;
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & F_MATCH) != 0 ? "Light Match" : name;
        }

        /**
         * Shows the match as free while the F_MATCH bit is set, since followUp spends nothing.
         */
        @Override
        public float hudCost(int hudFlags, int extra) {
            return (hudFlags & F_MATCH) != 0 ? 0 : resourceCost;
        }
    }

    /**
     * During a 10-tick window an incoming shot is turned aside or a melee blow halved, and either
     * way a knife is thrown back 2 ticks later; trigger is reached through the kit's onIncoming.
     */
    static final class KnifeDeflect extends Move {
        KnifeDeflect() {
            super("Knife Deflect", 90);
            info = "10-tick window: a projectile (not an ultimate) is knocked aside; a melee hit is "
                    + "halved instead. Either way a knife flies back at whoever it was (1.1 dmg, free). Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(18);
            rt.sound(class_3417.field_14862.comp_349(), 0.8f, 1.4f);
            return true;
        }

        /**
         * With no trigger by t = 11, 14 ticks of recovery are added. After a trigger the action
         * runs until t reaches 14.
         */
        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 || (d.flag && t < 14);
        }

        /**
         * Returns true only for a deflected shot; a melee hit has its damage halved in place and
         * returns false, so it still lands.
         */
        boolean trigger(StandRuntime rt, Hit hit) {
            ActionData d = ActionData.of(rt);
            // Refuses a second trigger, anything after tick 10, and hits carrying flag 64, 4096 or
            // 32.
            if (d.flag || rt.actionT > 10 || hit.has(64) || hit.has(4096)
                    || hit.has(32)) return false;
            boolean shot = hit.has(2);
            // A hit needs flag 2 (treated as a shot) or flag 1 (treated as melee); anything else
            // is ignored and does not use up the window.
            if (!shot && !hit.has(1)) return false;
            d.flag = true;
            rt.anim(14);
            rt.sound(class_3417.field_14833, 0.5f, 2);
            rt.particles(class_2398.field_11205,
                    rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2)).method_1031(0, 1.2, 0), 10, 0.2, 0.2);
            class_1309 a = hit.attacker;
            // The return knife is only scheduled for a living attacker other than the user.
            if (a != null && a != rt.p && a.method_5805()) {
                // the return knife leaves your hand 2 ticks later
                rt.schedule(2, () -> {
                    // The attacker is checked again when the scheduled task runs, since it may
                    // have died during the 2 ticks.
                    if (!a.method_5805()) return;
                    class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.6));
                    // Aim is taken at the time of the throw, from the knife's start point to the
                    // attacker's box, so a moving attacker is tracked. The knife carries 1.1
                    // damage and does not use up a carried knife.
                    class_243 dir = a.method_5829().method_1005().method_1020(from);
                    StandProjectileEntity k = Shots.projectile(rt, "twp_knife", 1.1f, 5);
                    k.life = 30;
                    fly(rt, k, from, dir, 3.0, 1);
                    rt.sound(class_3417.field_15001.comp_349(), 0.7f, 1.8f);
                });
            }
            if (shot) return true;
            hit.damage *= 0.5f;
            return false;
        }
    }

    /**
     * A single impulse: 1.05 along the flat look and 0.32 upward, replacing the current velocity
     * through rt.velocity.
     */
    static final class JockeyLeap extends Move {
        JockeyLeap() {
            super("Jockey's Leap", 60);
            stamina = 10;
            info = "A long, low leap the way you face (about 6 blocks)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            class_243 f = rt.flatLook().method_1021(1.05);
            rt.velocity(new class_243(f.field_1352, 0.32, f.field_1350));
            rt.anim(20);
            rt.sound(class_3417.field_14831, 0.8f, 1.2f);
            rt.particles(class_2398.field_11204, rt.p.method_19538(), 6, 0.3, 0.02);
            return false;
        }
    }

    /** THE WORLD steps out behind the target and chops while you shoot from the front */
    static final class Pincer extends Move {
        /**
         * Pincer tell in ticks: during it the stand stands behind the target, and both hits fire
         * on tick 12.
         */
        static final int TELL = 12;

        Pincer() {
            super("Pincer Attack", 700);
            stamina = 10;
            resourceCost = ULT_COST;
            info = "60 Setup. On the one you face within 8: PINCER! shows over them and THE WORLD steps out behind "
                    + "them for 12 ticks, then chops from behind (3.0 dmg, 14 stun) as you fire a shot from the "
                    + "front (3.0). 6 max. Out of reach or out of sight when it lands: nothing spent, 5 s cooldown. "
                    + "Not in your own stop";
        }

        /**
         * Refuses without 60 meter and during the own stop, where the chop could not touch a
         * frozen target; the stop refusal also sets a 20-tick short cooldown.
         */
        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) {
                rt.deny("Needs " + (int) ULT_COST + " Setup");
                return false;
            }
            if (((State) rt.st()).ownStop) {
                rt.deny("Not in your own stop - THE WORLD can't touch them");
                BatchFUtil.shortCooldown(rt, Slot.ULTIMATE, 20);
                return false;
            }
            return true;
        }

        /**
         * The meter is not spent here; it is taken only when the attack lands at TELL, so a failed
         * Pincer costs nothing.
         */
        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // Looks for a target within 8 blocks (the second argument is 35); with none found it
            // sets recovery and a 100-tick short cooldown and ends the move.
            d.target = BatchFUtil.findTarget(rt, 8.0, 35);
            rt.anim(11);
            rt.windup(TELL);
            if (d.target == null) {
                rt.recover(TELL);
                BatchFUtil.shortCooldown(rt, Slot.ULTIMATE, STOP_INTERRUPTED_COOLDOWN);
                rt.deny("Nobody to pin");
                return false;
            }
            Tags.show(d.target, K_PINCER, "PINCER!", -42406, 16);
            rt.sound(class_3417.field_14765.comp_349(), 1.2f, 0.8f);
            return true;
        }

        /**
         * Returns a point 1.4 blocks past the target on the horizontal line from the user. When
         * both stand almost on the same spot (squared length below 1e-4), the flat look is used
         * instead of normalising a zero vector.
         */
        static class_243 behind(StandRuntime rt, class_1309 e) {
            class_243 d = e.method_19538().method_1020(rt.p.method_19538());
            d = new class_243(d.field_1352, 0, d.field_1350);
            d = d.method_1027() < 1e-4 ? rt.flatLook() : d.method_1029();
            return e.method_19538().method_1019(d.method_1021(1.4));
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 e = d.target;
            // Each tell tick places the stand behind the target again, so it follows a target that
            // moves.
            if (t < TELL) {
                if (e != null && e.method_5805() && rt.stand != null) {
                    rt.stand.setRemote(behind(rt, e));
                    rt.stand.setAnim(3);
                }
                if (t % 3 == 0 && e != null)
                    rt.level().method_14199(class_2398.field_11208, e.method_23317(), e.method_23318() + 1, e.method_23321(),
                            4, 0.4, 0.5, 0.4, 0.05);
                return true;
            }
            if (t == TELL) {
                // The reach check allows 9 blocks, one more than the 8-block search, and also
                // needs a clear line from eye to eye.
                boolean ok = e != null && e.method_5805() && e.method_5739(rt.p) <= 9
                        && Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p);
                // A failed check or a failed spend clears the tag and gives 12 ticks of recovery
                // and a 100-tick short cooldown.
                if (!ok || !rt.spendResource(ULT_COST)) {
                    if (e != null) Tags.clear(e, K_PINCER);
                    rt.recover(TELL);
                    BatchFUtil.shortCooldown(rt, Slot.ULTIMATE, STOP_INTERRUPTED_COOLDOWN);
                    return false;
                }
                class_243 back = behind(rt, e);
                if (rt.stand != null) rt.stand.setAnim(4);
                // The chop is set to push toward the user, so the stand behind drives the target
                // into the shot.
                Hit chop = Hit.of(rt.p, e, PINCER_CHOP).stun(14).push(0.6)
                        .dir(rt.p.method_19538().method_1020(e.method_19538()))
                        .flags(2113);
                // The chop's origin is the point behind the target, so it comes from behind rather
                // than from the user.
                chop.origin = back;
                Combat.hit(BatchFUtil.safe(chop));
                rt.soundAt(back, class_3417.field_15016, 1.2f, 0.7f);
                // and the shot from the front
                class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.6));
                StandProjectileEntity shot = Shots.projectile(rt, "twp_bullet", PINCER_SHOT, 8);
                shot.flags(64);
                shot.life = 20;
                // Fired with Shots.fire instead of fly(), which is enough because canStart keeps
                // Pincer out of the own stop.
                Shots.fire(rt, shot, from, e.method_5829().method_1005().method_1020(from), 3.5, 0);
                rt.sound(class_3417.field_15152.comp_349(), 0.5f, 2);
                rt.anim(8);
            }
            // The action lasts until t reaches 20, 8 ticks past the strike.
            return t < TELL + 8;
        }

        /**
         * Clears the PINCER tag and calls setRemote(null) on the stand whether the move finished,
         * failed or was interrupted.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt);
            if (d.target != null) Tags.clear(d.target, K_PINCER);
            if (rt.stand != null && !rt.stand.method_31481() && rt.stand.isDetached())
                rt.stand.setRemote(null);
        }
    }

    // ================== NPC playbook ==================
    static boolean npcStop(Ctx c) {
        // Shorthand used by the playbook conditions to keep most options out of the own stop.
        return ((State) c.st()).ownStop;
    }

    @Override
    public Playbook playbook() {
        // Each option gives a slot, a distance band, a weight and conditions; the custom function
        // runs for match and stop timing.
        return new Playbook("Punch and knife from mid range; string a wire in their path and lob gas "
                + "on them; stop time to hang knives and a lit match around them, then let it all land; "
                + "Pincer to finish")
                .range(4)
                .mobility(0.6f)
                .opt(Opt.tap(Slot.JAB).range(0, 3.4).weight(2).when(c -> !npcStop(c)))
                .opt(Opt.hold(Slot.HEAVY, 16).range(0, 3.4).weight(3)
                        .after(Slot.JAB, 14).when(c -> !npcStop(c)))
                .opt(Opt.tap(Slot.SIGNATURE).range(4, 14).lead(3).weight(2).spacing(8)
                        .when(c -> ((State) c.st()).knives >= 2 && !npcStop(c)).note("knife poke"))
                .opt(Opt.hold(Slot.SIGNATURE, 12).range(4, 9).weight(4).setup()
                        .when(c -> c.meter() >= 30 && ((State) c.st()).wire == null
                                && c.closing()).note("wire in their path"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(4, 10).weight(4)
                        .when(c -> c.meter() >= GAS_COST && !matchReady(c.rt, (State) c.st()))
                        .note("gas can"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 10).weight(6)
                        .when(c -> !npcStop(c) && !c.threatened() && (c.targetStunned() || matchReady(c.rt, (State) c.st())
                                || (((State) c.st()).knives >= 4 && c.dist >= 5)))
                        .note("THE WORLD"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingProjectile))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee).weight(0.5f))
                .opt(Opt.tap(Slot.MOBILITY).range(9, 16).gapClose())
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 7).weight(10)
                        .when(c -> c.meter() >= ULT_COST && !npcStop(c)
                                && (c.targetStunned() || c.targetHp() < 0.6f))
                        .note("pincer"))
                .custom(c -> {
                    // The match comes first: with the current target doused, in range 10 and in
                    // sight, and 10 ticks since the last match, the NPC aims and presses the gas
                    // follow-up.
                    State s = (State) c.st();
                    // flick the match as soon as the target is doused (in or out of a stop)
                    if (matchReady(c.rt, s) && c.dist <= 10 && c.los
                            && c.now - s.lastMatchAt > 10) {
                        // Only an unexpired entry for the current target counts; other doused
                        // fighters do not trigger the flick.
                        for (var en : s.doused.entrySet())
                            if (en.getKey() == c.target && en.getValue() > c.now) {
                                c.lookAtTarget();
                                c.followUp(Slot.SPECIAL_2);
                                return true;
                            }
                    }
                    // The remaining logic only plans actions inside the own stop.
                    if (!s.ownStop) return false;
                    TimeField f = TimeEngine.fieldOwnedBy(c.rt.level(), c.rt.p.method_5628());
                    // With no owned field found, left is 0, which rules out both the knife and the
                    // can branch below.
                    int left = f == null ? 0 : f.ticksLeft;
                    // Within 3 blocks the NPC backs off to a band of 4 to 8, since blows cannot
                    // touch a frozen target.
                    if (c.dist < 3) {
                        c.wantRange(4, 6, 8);
                        return true;
                    }
                    // knives left and more than 6 ticks of stop: hang a knife
                    if (s.knives > 0 && left > 6 && c.ready(Slot.SIGNATURE) && c.dist <= 9) {
                        // A knife is hung only with more than 6 stop ticks left, within 9 blocks,
                        // while the slot is ready and knives remain.
                        c.lookAtTarget();
                        c.tap(Slot.SIGNATURE);
                        return true;
                    }
                    // nothing to light yet and time left: lob the can at them
                    if (c.ready(Slot.SPECIAL_2) && c.meter() >= GAS_COST
                            && !matchReady(c.rt, s) && left > 14 && c.dist <= 8) {
                        // The can needs more than 14 ticks left, so it can land and soak before
                        // the resume; it is aimed at the target's position.
                        c.tapAt(Slot.SPECIAL_2, c.target.method_19538());
                        return true;
                    }
                    // Returning false here leaves the choice to the weighted options above.
                    return false;
                });
    }
}
