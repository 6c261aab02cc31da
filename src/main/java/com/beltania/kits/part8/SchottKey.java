/*
 * Runs a gas-ball zoner kit whose ball is a small state machine driven from tick. KickTheBall
 * spawns the ball, and ballTick flies it, lands it, and opens it into a growing cloud that
 * gasPulse uses to damage and slow enemies every 10 ticks. Afterwards ballTick flies it back to
 * the owner. Transfer either sprays from beside the open ball or launches a wire that wireTick
 * moves, and Gasoline fills the doused map that light() later consumes. The moves and hooks share
 * one State per runtime, so cleanup of ball, wire, douses and slows goes through callBack,
 * removeBall, releaseChoked and onRemove, while a Playbook tells the bot when to kick, spray,
 * wire, douse and light.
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

import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Schott Key No.1 & No.2: a zoner that kicks a gas ball, pours its gas out of
 * the stump, wires targets down and douses them for the lighter.
 */
public class SchottKey extends StandKit {

    // particle colours
    static final class_2390 GAS       = new class_2390(new Vector3f(0.60f, 0.88f, 0.28f), 1.2f);
    static final class_2390 GAS_SMALL = new class_2390(new Vector3f(0.55f, 0.80f, 0.25f), 0.7f);
    static final class_2390 FUEL      = new class_2390(new Vector3f(0.75f, 0.55f, 0.12f), 0.7f);

    // tag keys
    static final String K_BALL  = "sk_ball";
    /**
     * Each key is handed to Tags.show and later to Tags.clear or BatchEUtil.clearOthers, so both
     * calls of a pair must use the same key.
     */
    static final String K_DOUSE = "sk_douse";
    static final String K_LIGHT = "sk_light";
    static final String K_WIRE  = "sk_wire";
    static final String K_GRIP  = "sk_grip";
    static final String K_HAND  = "sk_hand";
    /**
     * Costs are in Gas; Transfer, Gasoline and PoisonGrip check the same constant in canStart that
     * they spend later.
     */
    static final float KICK_COST = 0f, TRANSFER_COST = 15f, FUEL_COST = 15f, ULT_COST = 50f;
    static final double  GAS_SLOW    = -0.1;
    static final float   GAS_STAMINA = 4f;
    /**
     * One id for the gas slow: gasPulse applies it, and gasPulse and releaseChoked remove it by
     * this id, so all three calls must use the same value.
     */
    static final class_2960 GAS_SLOW_ID = BatchEUtil.id("schott_key_gas");
    /**
     * land() sets openAt to now plus this, so the ball sits inert for these ticks before opening.
     */
    static final int     OPEN_DELAY  = 8;     // inert time before it opens
    static final int     GAS_TIME    = 80;    // 4 s of gas
    /**
     * Gasoline stores now + 120 as the end tick, and tick() drops the entry once now reaches it: 6
     * s at the 20 ticks a second used above.
     */
    static final int     DOUSE_TIME  = 120;
    /**
     * Gasoline.followUp sets lightAt to now plus this, and tick() runs light() when it comes due.
     */
    static final int     LIGHT_TELEGRAPH = 8;
    /**
     * PoisonGrip's wind-up: the catch is tested on action tick 12, and the hold counts k from
     * there.
     */
    static final int     GRIP_TELEGRAPH  = 12;
    static final int     GRIP_PULSES     = 6;
    static final double  GAS_MIN     = 1.2, GAS_MAX = 2.4;   // the cloud grows from GAS_MIN to GAS_MAX over a second
    static final double  SPRAY_REACH = 6.0;
    /**
     * Transfer sprays only when the open ball is at most this far from the owner; otherwise it
     * fires the wire.
     */
    static final double  TRANSFER_RANGE = 4.0;
    /**
     * light() skips doused targets farther than this or out of sight, but their douse is still
     * used up.
     */
    static final double LIGHT_RANGE = 12.0;
    static final float   GAS_DOT     = 0.15f;
    static final float   KICK_DMG    = 1.6f;
    static final float   BURST_DMG   = 1.0f;
    /**
     * At the end of the wind-up the target must be within 4 to be caught; once held, the grip only
     * lets go past 5.5.
     */
    static final double  GRIP_CATCH  = 4.0;
    /**
     * Stamina the owner loses per gas pulse when the centre of their own box is inside the cloud.
     */
    static final float   SELF_CHOKE = 2.0f;

    /**
     * Phases in order; ballPhase reports each one shifted up by one so that 0 can mean no ball.
     */
    static final int FLYING   = 0, LANDED = 1, GASSING = 2;
    static final int RETURNING = 3;

    /** The kicked ball: flies, lands, opens into the gas cloud, then flies back. */
    static final class Ball {
        /**
         * Projectile entity that shows the ball and carries the K_BALL countdown tag.
         */
        final StandProjectileEntity model;
        /**
         * Set when the ball opens and cleared by callBack; removeBall removes both entities.
         */
        StandProjectileEntity doll;     // out as the ball "opens"
        class_243 pos, vel;
        /**
         * openAt, gasStart and gasUntil are absolute ticks from rt.now(); flown counts flying
         * steps and caps the flight at 25.
         */
        int phase = FLYING, flown, openAt, gasUntil, gasStart;
        Ball(StandProjectileEntity m, class_243 p, class_243 v) { model = m; pos = p; vel = v; }
        /**
         * Radius grows linearly over 20 ticks from opening: 10 ticks in gives 1.2 + 1.2 * 10 / 20
         * = 1.8, and from 20 ticks on it stays at 2.4. Outside GASSING it is 0.
         */
        double radius(int now) {
            if (phase != GASSING) return 0;
            return Math.min(GAS_MAX, GAS_MIN + (GAS_MAX - GAS_MIN) * (now - gasStart) / 20.0);
        }
    }
    /**
     * Wire in flight: dir is rt.look() passed through method_1029, and each wireTick adds it to
     * pos once.
     */
    static final class Wire {
        final StandProjectileEntity model;
        class_243 pos;
        final class_243 dir;
        int flown;
        Wire(StandProjectileEntity m, class_243 p, class_243 d) { model = m; pos = p; dir = d; }
    }

    /**
     * Per-runtime kit state, created by newState and read through rt.st() by the hooks and the
     * moves.
     */
    static final class State {
        Ball ball; Wire wire;
        /**
         * Doused targets mapped to the tick their douse ends; dousing the same target again
         * overwrites its end tick.
         */
        final java.util.Map<class_1309, Integer> doused = new java.util.HashMap<>();
        /**
         * Tick when the pending Light It fires, or -1 when none is pending; it also gates the HUD
         * flag and the owner's light prompt.
         */
        int lightAt = -1;
        /**
         * Last tick the Hand Transfer guard can catch a hit; zeroed once a hit is caught or when
         * the move ends.
         */
        int guardUntil;
        /**
         * Jab seals placed by Hand Transfer, kept so that onRemove can lift them all.
         */
        final java.util.List<BatchEUtil.Seal> seals = new java.util.ArrayList<>();
        /**
         * Counters exposed through gasHits() and ignited(): gas pulses that landed and lights that
         * landed.
         */
        int gasHits, ignited;
        /**
         * Enemies slowed by the latest gas pulse; each one's slow is lifted when it leaves the
         * cloud or the gas stops.
         */
        final java.util.List<class_1309> choked = new java.util.ArrayList<>();
    }

    /**
     * Sets the kit's display data and binds one move instance to each slot for the life of the
     * kit.
     */
    public SchottKey() {
        super("schott_key", "Schott Key No.1 & No.2");
        rig      = RigFamily.OBJECT;
        heldGrip = new float[] { 0f, 0f, 0f, 0.6f };
        palette  = new int[] { 0x8B8174, 0x4A433B, 0x9BE34A, 0xD8FF7A, 0xB7AC9C };
        resourceName  = "Gas";
        resourceColor = 0xFF9BE34A;
        resourceHow   = "+5 for every blow that lands, +4 for everyone the gas doll's burst catches, +1 every half second your gas is on an enemy. Kick free, Transfer 15, Gasoline 15, Poison Grip 50.";
        role      = "Zoner / area denial and setplay";
        canonStats = "------";
        user      = "The A. Phex Brothers";
        part      = 8;

        plan = "Kick the gas ball where they want to stand, then stand by it and pour its gas out"
            + " of your stump at them - or bind them with wire and douse them for the lighter;"
            + " just don't stand in your own gas.";

        set(Slot.JAB, new StumpJabs());
        set(Slot.HEAVY, new StumpCrush());
        set(Slot.SIGNATURE, new KickTheBall());
        set(Slot.SPECIAL_1, new Transfer());
        set(Slot.SPECIAL_2, new Gasoline());
        set(Slot.DEFENSIVE, new HandcuffTransfer());
        set(Slot.MOBILITY, new BallHop());
        set(Slot.ULTIMATE, new PoisonGrip());
    }

    /**
     * Each runtime gets a fresh State, so ball and wire start null, collections empty and lightAt
     * at -1.
     */
    @Override public Object newState() { return new State(); }

    /**
     * A returning ball reports 4 until ballTick removes it.
     */
    public static int ballPhase(StandRuntime rt) {
        State s = rt.st(); return s.ball == null ? 0 : s.ball.phase + 1; // 0 none, 1 flying, 2 landed, 3 gassing, 4 returning
    }
    public static int gasHits(StandRuntime rt) { return ((State) rt.st()).gasHits; }
    public static boolean doused(StandRuntime rt, class_1309 e) { return ((State) rt.st()).doused.containsKey(e); }
    public static int ignited(StandRuntime rt)  { return ((State) rt.st()).ignited; }

    /**
     * True only while the cloud is active; callers that then read s.ball.pos rely on this check
     * coming first.
     */
    static boolean gassing(State s) { return s.ball != null && s.ball.phase == GASSING; }

    /**
     * Starts the return trip without removing the ball: the slow, the doll and the countdown tag
     * end now, and ballTick then flies the model home. It does nothing with no ball or one already
     * returning, so repeated calls from light, onDesummon and the end of the gas have no extra
     * effect.
     */
    static void callBack(StandRuntime rt) {
        State s = rt.st();
        Ball b = s.ball;
        if (b == null || b.phase == RETURNING) return;
        b.phase = RETURNING;
        releaseChoked(rt);   // the gas stops the second you take it back
        if (b.doll != null) { BatchEUtil.removeFlier(b.doll); b.doll = null; }
        Tags.clear(b.model, K_BALL);
        rt.soundAt(b.pos, class_3417.field_14581.comp_349(), 1f, 1.6f);
        BatchEUtil.unprompt(rt.p, 15);
    }

    /**
     * Ends the ball at once in any phase, unlike callBack; KickTheBall.start calls it before
     * spawning, so one runtime holds at most one ball.
     */
    static void removeBall(StandRuntime rt) {
        State s = rt.st();
        Ball b = s.ball;
        if (b == null) return;
        s.ball = null;
        releaseChoked(rt);   // the cloud goes with it; nobody is still breathing it
        BatchEUtil.removeFlier(b.model);
        BatchEUtil.removeFlier(b.doll);
        BatchEUtil.unprompt(rt.p, 15);
        BatchEUtil.unprompt(rt.p, 17);
    }

    static void ballTick(StandRuntime rt, State s, int now) {
        Ball b = s.ball;
        if (b == null) return;
        class_3218 level = rt.level();
        // The ball ends if its model is null or passes the method_31481 check, or once it is more
        // than 48 blocks from the owner.
        if (b.model == null || b.model.method_31481() || b.pos.method_1022(rt.p.method_19538()) > 48) {
            removeBall(rt); return;
        }
        switch (b.phase) {
            case FLYING -> {
                // gravity pulls the ball down as it flies
                b.vel = b.vel.method_1031(0, -0.05, 0);
                class_243 next = b.pos.method_1019(b.vel);
                // Checks the segment from pos to next with radius 0.45 before moving; a hit ends
                // the flight on this tick.
                class_1309 e = BatchEUtil.sweep(rt, b.pos, next, 0.45, null);
                if (e != null) {
                    // Flags 2050 are 2048 + 2, so bit 1 is unset and onDealtHit adds no +5 for the
                    // kick.
                    Hit h = Hit.of(rt.p, e, KICK_DMG).stun(6).via(b.model).flags(2050);
                    h.origin = b.pos;
                    Combat.hit(h);
                    rt.soundAt(b.pos, class_3417.field_14628, 1.2f, 0.8f);
                    // drops just short of whoever it hit
                    land(rt, b, e.method_19538().method_1019(b.vel.method_1021(-0.4)));
                    return;
                }
                class_243 w = BatchEUtil.wall(rt, b.pos, next);
                // A wall ends the flight at once; otherwise flown counts steps, and the 25th step
                // lands where it would have moved. The || means flown does not advance on a wall
                // tick.
                if (w != null || ++b.flown > 24) {
                    // The wall landing is pulled back 0.3 against the direction of travel, onto
                    // the side the ball came from.
                    land(rt, b, w != null ? w.method_1020(b.vel.method_1029().method_1021(0.3)) : next);
                    return;
                }
                b.pos = next;
                BatchEUtil.moveFlier(b.model, b.pos, b.vel);
            }
            case LANDED -> {
                if (now % 2 == 0)
                    level.method_14199(GAS_SMALL, b.pos.field_1352, b.pos.field_1351 + 0.3, b.pos.field_1350, 2, 0.1, 0.05, 0.1, 0.01);
                // Opening sets the phase, timing and doll, then burst hits everyone near the ball
                // once; the first gasPulse follows 10 ticks later in the GASSING branch.
                if (now >= b.openAt) {
                    b.phase = GASSING;
                    b.gasStart = now;
                    b.gasUntil = now + GAS_TIME;
                    b.doll = BatchEUtil.flier(rt, "sk_gas_doll", b.pos.method_1031(0, 0.55, 0), 1f);
                    rt.soundAt(b.pos, class_3417.field_14581.comp_349(), 1f, 0.8f);
                    rt.soundAt(b.pos, class_3417.field_15102, 1f, 0.6f);
                    burst(rt, b.pos);
                }
            }
            case GASSING -> {
                // r is recomputed every tick, so the particle spread and each pulse use the
                // current radius.
                double r = b.radius(now);
                if (b.doll != null && !b.doll.method_31481()) {
                    // the gas doll spins and bobs above the ball
                    b.doll.method_36456(b.doll.method_36454() + 6);
                    BatchEUtil.moveFlier(b.doll, b.pos.method_1031(0, 0.55 + Math.sin(now * 0.2) * 0.08, 0), null);
                }
                if (now % 2 == 0) {
                    for (int i = 0; i < 5; i++) {
                        // Each particle takes a random angle and a distance up to r, scattering
                        // gas over the current disc and up to 1.6 above the ball.
                        double a = rt.p.method_59922().method_43058() * Math.PI * 2, d = rt.p.method_59922().method_43058() * r;
                        level.method_14199(GAS, b.pos.field_1352 + Math.cos(a) * d, b.pos.field_1351 + 0.2 + rt.p.method_59922().method_43058() * 1.6, b.pos.field_1350 + Math.sin(a) * d, 1, 0, 0.02, 0, 0);
                    }
                }
                // Pulses fall on gasStart + 10, + 20 and so on. Because the pulse runs before the
                // gasUntil check, an unshortened cloud gets 8 pulses, the last on its final tick.
                if ((now - b.gasStart) % 10 == 0) gasPulse(rt, s, b.pos, r, now);
                // The tag and prompt use absolute now % 10, so they are not in step with the
                // pulses.
                if (now % 10 == 0)
                    Tags.show(b.model, K_BALL, "POISON GAS " + BatchEUtil.wholeSecs(b.gasUntil - now) + "s", 0xFF7CFF7C, 15);
                // standing near the open ball: show the prompt
                if (now % 10 == 0 && b.pos.method_1022(rt.p.method_19538()) <= 4.5)
                    BatchEUtil.prompt(rt.p, 15, 15, 0);
                // Transfer's spray can pull gasUntil into the past; the >= still catches it on the
                // next GASSING tick.
                if (now >= b.gasUntil) callBack(rt);
            }
            default -> {   // RETURNING: flies back and is gone within a block of you
                // Aims 0.25 above the owner's feet and moves 0.8 per tick: from a standing owner 8
                // blocks away it is removed on the 10th tick, when 0.8 is left.
                class_243 to = rt.p.method_19538().method_1031(0, 0.25, 0).method_1020(b.pos);
                if (to.method_1033() < 1.0) {
                    removeBall(rt);
                    rt.sound(class_3417.field_15226, 0.8f, 1.4f);
                    return;
                }
                b.vel = to.method_1029().method_1021(0.8);
                b.pos = b.pos.method_1019(b.vel);
                BatchEUtil.moveFlier(b.model, b.pos, b.vel);
            }
        }
    }

    /**
     * Opening blast: enemies in a 2.8 sphere around a point 0.8 above the ball take 1 damage, 8
     * stun and a push away from the ball. Each hit Combat.hit reports as landed gives 4 Gas.
     */
    static void burst(StandRuntime rt, class_243 at) {
        class_3218 level = rt.level();
        class_243 c = at.method_1031(0, 0.8, 0);
        for (class_1309 e : Hitbox.sphere(level, rt.p, c, 2.8)) {
            if (!BatchEUtil.enemy(rt.p, e)) continue;
            Hit h = Hit.of(rt.p, e, 1.0f).stun(8).push(0.3, 0.1).dir(e.method_19538().method_1020(at)).flags(2048).slot(Slot.SIGNATURE);
            h.origin = at;
            if (Combat.hit(BatchEUtil.safe(h))) rt.addResource(4f);
        }
        level.method_14199(GAS, c.field_1352, c.field_1351, c.field_1350, 30, 1.2, 0.5, 1.2, 0.06);
        level.method_14199(class_2398.field_11203, c.field_1352, c.field_1351, c.field_1350, 10, 0.4, 0.3, 0.4, 0.04);
        rt.soundAt(at, class_3417.field_15133, 1.2f, 0.8f);
    }

    /**
     * Places the ball 0.25 above the point BatchEUtil.floor gives for at, stops it, and schedules
     * opening OPEN_DELAY ticks later; target, wall and range landings all use this.
     */
    static void land(StandRuntime rt, Ball b, class_243 at) {
        b.pos = BatchEUtil.floor(rt.level(), at).method_1031(0, 0.25, 0);
        b.vel = class_243.field_1353;
        b.phase = LANDED;
        b.openAt = rt.now() + OPEN_DELAY;
        BatchEUtil.moveFlier(b.model, b.pos, null);
        Tags.show(b.model, K_BALL, "GAS BALL!", 0xFF7CFF7C, 18);
        rt.soundAt(b.pos, class_3417.field_43165, 0.8f, 1.6f);
    }

    /**
     * Called whenever the cloud stops, because between pulses nothing else lifts the slow.
     */
    static void releaseChoked(StandRuntime rt) {
        State s = rt.st();
        for (class_1309 e : s.choked) BatchEUtil.unslow(e, GAS_SLOW_ID);
        s.choked.clear();
    }

    /**
     * One damage tick of the cloud, checking a sphere of r + 0.4 around a point 0.8 above the
     * ball. Each enemy inside is slowed, takes GAS_DOT (1 Gas when it lands), loses 4 stamina if
     * it is a player with a stand runtime, and is cued. The choked list is then replaced by this
     * pulse's set, so the slow lasts while pulses keep catching the enemy.
     */
    static void gasPulse(StandRuntime rt, State s, class_243 at, double r, int now) {
        class_243 c = at.method_1031(0, 0.8, 0);
        java.util.List<class_1309> inside = new java.util.ArrayList<>();
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, r + 0.4)) {
            if (!BatchEUtil.enemy(rt.p, e)) continue;
            inside.add(e);
            BatchEUtil.slow(e, GAS_SLOW_ID, GAS_SLOW);
            // 6272 contains the 4096 bit, which onDealtHit excludes, so gas ticks pay only this 1
            // Gas.
            if (Combat.hit(Hit.of(rt.p, e, GAS_DOT).flags(6272).slot(Slot.SIGNATURE))) {
                s.gasHits++;
                rt.addResource(1f);
            }
            StandRuntime ort = e instanceof class_3222 sp ? StandManager.get(sp) : null;
            if (ort != null) ort.drainStamina(GAS_STAMINA);
            BatchEUtil.prompt(e, 6, 14, 0);
            BatchEUtil.cue(e, 923, 14, 0, 0, -1);
        }
        // Only enemies missing from this pulse are unslowed; those still inside keep the modifier.
        for (class_1309 e : s.choked) if (!inside.contains(e)) BatchEUtil.unslow(e, GAS_SLOW_ID);
        s.choked.clear();
        s.choked.addAll(inside);
        // The owner is tested against the same radius by their box centre: they lose 2 stamina per
        // pulse but take no damage or slow.
        if (rt.p.method_5829().method_1005().method_1022(c) <= r + 0.4) {
            rt.drainStamina(SELF_CHOKE);
            BatchEUtil.prompt(rt.p, 17, 14, 0);
        }
    }

    /**
     * Moves the wire one step per tick; a hit, a wall or too many steps ends it, and each of those
     * paths removes the model and clears s.wire.
     */
    static void wireTick(StandRuntime rt, State s) {
        Wire w = s.wire;
        if (w == null) return;
        class_243 next = w.pos.method_1019(w.dir);
        class_1309 e = BatchEUtil.sweep(rt, w.pos, next, 0.4, null);
        if (e != null) {
            Hit h = Hit.of(rt.p, e, 1.5f).stun(4).via(w.model).flags(2050);
            h.origin = w.pos;
            // Binding needs the hit to land and not be blocked, but a blocked hit still uses up
            // the wire. The 20-tick root matches the WIRED 1s tag.
            if (Combat.hit(h) && !h.blocked) {
                int now = rt.now();
                Status.of(e).root(now, 20);
                Tags.show(e, K_WIRE, "WIRED 1s", 0xFFF0F0F0, 20);
                BatchEUtil.prompt(e, 19, 20, 0);
                rt.soundAt(e.method_19538(), class_3417.field_24063, 1.2f, 1.2f);
                class_243 c = e.method_19538();
                // Eight particles at 45-degree steps around the target, at three heights 0.4
                // apart.
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4;
                    rt.level().method_14199(class_2398.field_11205, c.field_1352 + Math.cos(a) * 0.5, c.field_1351 + 0.4 + (i % 3) * 0.4, c.field_1350 + Math.sin(a) * 0.5, 1, 0, 0, 0, 0);
                }
            }
            BatchEUtil.removeFlier(w.model);
            s.wire = null;
            return;
        }
        // flown reaches 10 on the tenth step, so the wire makes nine moves before it is dropped
        // with a sound.
        if (BatchEUtil.wall(rt, w.pos, next) != null || ++w.flown > 9) {
            BatchEUtil.removeFlier(w.model);
            rt.soundAt(w.pos, class_3417.field_24062, 0.8f, 1.4f);
            s.wire = null;
            return;
        }
        w.pos = next;
        BatchEUtil.moveFlier(w.model, w.pos, w.dir);
    }

    /**
     * Fires the pending Light It. lightAt and the LIGHTER shout are reset first, so a locked owner
     * loses the light but keeps every douse. Otherwise every doused entry is consumed, and targets
     * out of range or sight just lose their douse without a hit.
     */
    static void light(StandRuntime rt) {
        State s = rt.st();
        s.lightAt = -1;
        BatchEUtil.clearOthers(rt.p, K_LIGHT);
        if (rt.status().locked(rt.now())) { rt.sound(class_3417.field_15102, 0.8f, 1.6f); return; }
        class_3218 level = rt.level();
        // Removing through the iterator lets entries be dropped while the map is walked.
        var it = s.doused.entrySet().iterator();
        while (it.hasNext()) {
            class_1309 e = it.next().getKey();
            it.remove();
            if (!BatchEUtil.live(e)) continue;
            Tags.clear(e, K_DOUSE);
            BatchEUtil.unprompt(e, 7);
            if (e.method_5739(rt.p) > LIGHT_RANGE
                || !Hitbox.los(level, rt.p.method_33571(), e.method_5829().method_1005(), rt.p)) continue;
            // The in-gas test uses radius + 0.6 from the feet. Once the first in-gas target calls
            // the ball back, gassing is false, so later targets in the same light take 3 instead
            // of 4.5.
            boolean inGas = s.ball != null && gassing(s)
                && e.method_19538().method_1022(s.ball.pos) <= s.ball.radius(rt.now()) + 0.6;
            float dmg = inGas ? 4.5f : 3f;
            // 2052 is 2048 + 4, without bit 1, so onDealtHit adds no +5 for a light.
            Hit h = Hit.of(rt.p, e, dmg).stun(8).flags(2052);
            h.origin = rt.p.method_19538();
            if (Combat.hit(h)) s.ignited++;
            class_243 c = e.method_5829().method_1005();
            level.method_14199(class_2398.field_11240, c.field_1352, c.field_1351, c.field_1350, 30, 0.35, 0.6, 0.35, 0.05);
            rt.soundAt(c, class_3417.field_15013, 1.2f, 1f);
            if (inGas && s.ball != null) {
                // the gas goes up and the ball is called back
                level.method_14199(class_2398.field_11236,
                    s.ball.pos.field_1352, s.ball.pos.field_1351 + 0.8, s.ball.pos.field_1350, 1, 0, 0, 0, 0);
                rt.soundAt(s.ball.pos, class_3417.field_15152.comp_349(), 0.8f, 1.4f);
                Tags.show(e, K_DOUSE, "THE GAS WENT UP!", 0xFFFF5A5A, 24);
                callBack(rt);
            } else {
                Tags.show(e, K_DOUSE, "SET ALIGHT", 0xFFFF5A5A, 24);
            }
        }
    }

    // ---- per-tick upkeep ----

    @Override public void tick(StandRuntime rt) {
        // Order matters: ball and wire move first, expired douses are pruned next, and light()
        // runs last, so a douse that ran out this tick is already gone when it fires.
        State s = rt.st();
        int now = rt.now();
        ballTick(rt, s, now);
        wireTick(rt, s);

        var it = s.doused.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            class_1309 e = en.getKey();
            // An entry ends if its target is not live, its end tick is reached, or either the
            // method_5799 or the method_5809 check on it is true. Tag and prompt are cleared only
            // if e is non-null and fails the method_31481 check.
            if (!BatchEUtil.live(e) || now >= en.getValue() || e.method_5799() || e.method_5809()) {
                it.remove();
                if (e != null && !e.method_31481()) { Tags.clear(e, K_DOUSE); BatchEUtil.unprompt(e, 7); }
                continue;
            }
            if (now % 4 == 0)
                rt.level().method_14199(FUEL, e.method_23317(), e.method_23318() + 1, e.method_23321(), 2, 0.25, 0.4, 0.25, 0);
            if (now % 10 == 0) {
                // Seconds left come from the stored end tick, so a target doused 40 ticks ago
                // shows wholeSecs of 80.
                int left = en.getValue() - now;
                Tags.show(e, K_DOUSE, "GASOLINE " + BatchEUtil.wholeSecs(left) + "s", 0xFFFFC94A, 15);
                BatchEUtil.prompt(e, 7, 15, BatchEUtil.wholeSecs(left));
            }
        }
        // Owner prompt for Light It with the number of doused targets, shown only while no light
        // is pending.
        if (!s.doused.isEmpty() && s.lightAt < 0 && now % 10 == 0)
            BatchEUtil.prompt(rt.p, 16, 15, s.doused.size());
        if (s.lightAt >= 0 && now >= s.lightAt) light(rt);

    }

    /**
     * Adds 5 Gas for a hit with bit 1 and none of bits 256, 64 or 4096. The ball, wire, light,
     * spray and grip hits here (2050, 2052, 2048, 2112) leave bit 1 unset, and gas ticks carry
     * 4096, so none of them earns this bonus.
     */
    @Override public void onDealtHit(StandRuntime rt, Hit hit) {
        if (!hit.has(1)) return;
        if (!hit.has(256) && !hit.has(64) && !hit.has(4096))
            rt.addResource(5f);
    }

    /**
     * Bit 1 (ball out and not returning) turns the kick into Call Ball at no cost; bit 2 (douses
     * with no light pending) turns Gasoline into Light It! at no cost.
     */
    @Override public int hudFlags(StandRuntime rt) {
        State s = rt.st();
        int f = 0;
        if (s.ball != null && s.ball.phase != RETURNING) f |= 1;
        if (!s.doused.isEmpty() && s.lightAt < 0) f |= 2;
        return f;
    }

    /**
     * Hand Transfer guard: halves the next plain blow; a close attacker's hand is
     * pulled in and their jabs are sealed.
     */
    @Override public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = rt.st();
        int now = rt.now();
        // The guard acts only while HandcuffTransfer is the current action, before guardUntil, and
        // for hits BatchEUtil.plainBlow accepts; any other hit passes untouched.
        if (!(rt.action instanceof HandcuffTransfer) || now >= s.guardUntil || !BatchEUtil.plainBlow(hit))
            return false;
        // Zeroing guardUntil limits the guard to one hit; the flag tells HandcuffTransfer.tick it
        // connected, which skips the whiff recovery.
        s.guardUntil = 0;
        ActionData.of(rt).flag = true;
        hit.damage *= 0.5f;
        class_1309 a = hit.attacker;
        rt.sound(class_3417.field_24063, 1f, 1.4f);
        // The pull and seal need an attacker that is not the owner, is an enemy, is within 4, and
        // whose hit has bit 1.
        if (a != null && a != rt.p && BatchEUtil.enemy(rt.p, a) && a.method_5739(rt.p) <= 4f && hit.has(1))
            rt.schedule(1, () -> {
                if (!BatchEUtil.live(a)) return;
                BatchEUtil.tug(a, rt.p.method_19538().method_1020(a.method_19538()), 1.5);
                int t = BatchEUtil.seal(a, 40, s.seals, Slot.JAB);
                Tags.show(a, K_HAND, t > 0 ? "HAND TRANSFERRED - NO JABS " + BatchEUtil.wholeSecs(t) + "s" : "HAND TRANSFERRED", 0xFFF0F0F0, Math.max(20, t));
                class_243 c = a.method_5829().method_1005();
                rt.level().method_14199(class_2398.field_22247, c.field_1352, c.field_1351, c.field_1350, 14, 0.3, 0.4, 0.3, 0.02);
            });
        // Returns false on both paths; the only change made to the hit is the halved damage.
        return false;
    }

    /**
     * Putting the stand away calls the ball back and cancels any pending light, but leaves douses,
     * the wire and seals as they are.
     */
    @Override public void onDesummon(StandRuntime rt) {
        State s = rt.st();
        if (s == null) return;
        if (s.ball != null) callBack(rt);   // the ball comes back
        if (s.lightAt >= 0) { s.lightAt = -1; BatchEUtil.clearOthers(rt.p, K_LIGHT); }
    }

    /**
     * Full teardown of everything the kit placed. releaseChoked runs again because removeBall
     * skips it when there is no ball.
     */
    @Override public void onRemove(StandRuntime rt) {
        State s = rt.st();
        if (s == null) return;
        removeBall(rt);                  // ball + gas doll out of the world
        releaseChoked(rt);
        if (s.wire != null) BatchEUtil.removeFlier(s.wire.model);
        s.wire = null;
        for (class_1309 e : s.doused.keySet()) if (e != null && !e.method_31481()) {
            Tags.clear(e, K_DOUSE);
            BatchEUtil.unprompt(e, 7);
        }
        s.doused.clear();
        s.lightAt = -1;
        BatchEUtil.unseal(s.seals);      // lift the jab seals
        s.guardUntil = 0;
        if (!rt.p.method_14239()) BatchEUtil.clearOthers(rt.p, K_LIGHT);
    }

    // ---- bot: kick the ball onto them, spray from beside it, wire, douse, light ----

    @Override public Playbook playbook() {
        // The wire option is off while the cloud is open, because the custom block handles
        // spraying then.
        return new Playbook(
            "Kick the gas ball onto them, walk up beside it and pour the gas out of the stump;"
            + " wire them when it's down, douse and light; keep out of your own cloud")
            .range(2.8).mobility(0.6f)
            .opt(Opt.tap(Slot.JAB).range(0, 2.9).weight(2f))
            .opt(Opt.hold(Slot.HEAVY, 8).range(0, 3.1).weight(3f).after(Slot.JAB, 14))
            .opt(Opt.hold(Slot.HEAVY, 14).range(0, 3.1).weight(3f).when(Ctx::targetGuarding))
            .opt(Opt.tap(Slot.SIGNATURE).range(3, 7).weight(5f)
                .when(c -> ((State) c.st()).ball == null && c.meter() >= 0)
                .note("kick the ball"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(0, 8).weight(4f)
                .when(c -> c.meter() >= 15 && !gassing((State) c.st())).note("wire"))
            .opt(Opt.tap(Slot.SPECIAL_2).range(0, 7.5).weight(3f)
                .when(c -> c.meter() >= 15 && ((State) c.st()).doused.isEmpty()).note("douse"))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
            .opt(Opt.tap(Slot.MOBILITY).range(6, 12).gapClose())
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 4.4).weight(10f)
                .when(c -> c.meter() >= 50 && (c.targetLockedFor(12) || c.targetHp() < 0.7f)).note("poison grip"))
            .custom(c -> {
                // Checks run in priority order and return true when they take the turn; only the
                // walk toward the cloud's edge falls through to false, leaving the options free to
                // act.
                State s = c.st();
                // Lights when the current target is doused, within 11 and in sight (inside light's
                // 12), and either stands in the open cloud or has under 30 ticks of douse left.
                // The follow-up on SPECIAL_2 is Gasoline's, which starts the light.
                if (!s.doused.isEmpty() && s.lightAt < 0 && s.doused.containsKey(c.target)
                    && c.dist < 11 && c.los) {
                    boolean inGas = gassing(s)
                        && c.target.method_19538().method_1022(s.ball.pos) <= s.ball.radius(c.now) + 0.4;
                    Integer until = s.doused.get(c.target);
                    if (inGas || (until != null && until - c.now < 30)) { c.followUp(Slot.SPECIAL_2); return true; }
                }
                if (gassing(s)) {
                    class_243 ball = s.ball.pos;
                    // close to the open ball with Gas to spend: spray them
                    if (c.me.method_19538().method_1022(ball) <= 4.0 && c.ready(Slot.SPECIAL_1)
                            && c.meter() >= 15 && c.dist < 6 && !c.saving()) {
                        c.lookAtTarget();
                        c.tap(Slot.SPECIAL_1);
                        return true;
                    }
                    // inside our own cloud and not right on them: step out to its edge
                    double r = s.ball.radius(c.now) + 0.8;
                    if (c.me.method_19538().method_1022(ball) < r && c.dist > 3.2) {
                        class_243 away = c.me.method_19538().method_1020(ball);
                        away = new class_243(away.field_1352, 0, away.field_1350);
                        if (away.method_1027() < 1e-4) away = new class_243(1, 0, 0);
                        c.goTo(ball.method_1019(away.method_1029().method_1021(r + 0.6)), 15);
                        return true;
                    }
                    // they're by the ball and we're far from it: move up to the cloud's edge
                    if (c.me.method_19538().method_1022(ball) > 4.0
                            && c.target.method_19538().method_1022(ball) < 4.0 && c.dist > 3.2) {
                        // our side of the cloud
                        class_243 side = c.me.method_19538().method_1020(ball);
                        // Aims for the same 3.8-block ring as the step-out branch, but does not
                        // claim the turn.
                        side = new class_243(side.field_1352, 0, side.field_1350);
                        if (side.method_1027() < 1e-4) side = new class_243(1, 0, 0);
                        c.goTo(ball.method_1019(side.method_1029().method_1021(r + 0.6)), 20);
                    }
                }
                return false;
            });
    }

    // ---- JAB: Stump Jabs - three blows with the hand and the stump ----
    static final class StumpJabs extends ChainJab {
        StumpJabs() {
            // Strikes run in chain order; the third has the larger stun and push.
            super("Stump Jabs", 3, 5,
                Strike.of(1.6f).reach(3.0).stun(6).push(0.3).sound(class_3417.field_14840, 1.1f),
                Strike.of(1.7f).reach(3.0).stun(7).push(0.3).sound(class_3417.field_14658, 1f),
                Strike.of(2.1f).reach(3.0).stun(10).push(0.8).sound(class_3417.field_14999, 0.9f));
            info("3 blows with the hand and the stump, 1.6 / 1.7 / 2.1 dmg, 3 reach (+5 Gas a hit)");
        }
    }

    // ---- HEAVY: Stump Crush - a charged stump slam ----
    static final class StumpCrush extends ChargedStrike {
        StumpCrush() {
            // The first Strike is the uncharged blow and the second the full charge, which adds
            // flags(8), more stun and a two-value push.
            super("Stump Crush", 70, 16,
                Strike.of(2.8f).reach(3.0).stun(10).push(0.6).sound(class_3417.field_14658, 0.8f),
                Strike.of(4.0f).reach(3.2).stun(16).push(1.2, 0.2).flags(8).sound(class_3417.field_15026, 0.7f));
            stamina = 10f;
            info = "Hold up to 16 ticks: 2.8 to 4 dmg, 3.2 reach; a full charge cracks guard";
        }
    }

    // ---- SIGNATURE: Kick the Ball; Z again while it's out calls it back ----
    static final class KickTheBall extends Move {
        KickTheBall() {
            super("Kick the Ball", 100);
            stamina = 8f; resourceCost = KICK_COST;
            info = "Free (the ball is always at your feet). Kick the soccer ball along the ground or up,"
                + " never down into the floor (it drops as it flies: about 6 blocks kicked level,"
                + " further aimed up): 1.6 dmg, 6 stun to the first one it meets, then it"
                + " drops where it stops. 8 ticks later it unzips and the gas doll"
                + " bursts out - 1 dmg and 8 stun to everyone within"
                + " 2.4 (+4 Gas each) - then poison gas 1.2"
                + " to 2.4 blocks round it for 4 s: every 0.5 s anyone"
                + " in it takes 0.15 (damage over time) and loses "
                + "4 stamina, and an enemy breathing it moves "
                + "10% slower while inside; you too, though you lose only "
                + "2 (you aren't immune, just used to it). Then it rolls"
                + " back to you. Z again while it's out, or putting your stand away: call it back now"
                + " (the gas stops)";
        }

        /**
         * While a ball is out and not returning, pressing again calls it back and reports handled;
         * otherwise it returns false, including while the ball is already returning.
         */
        @Override public boolean followUp(StandRuntime rt) {
            State s = rt.st();
            if (s.ball != null && s.ball.phase != RETURNING) { callBack(rt); return true; }
            return false;
        }

        @Override public boolean canStart(StandRuntime rt) { return true; }

        /**
         * Any old ball is removed first, so a new kick always replaces it. A downward look is
         * swapped for the flat look, and 0.12 lift is added to look * 0.9, so a level kick starts
         * at (0.9, 0.12) before gravity. ballTick then drives the ball, since this move has no
         * tick of its own.
         */
        @Override public boolean start(StandRuntime rt) {
            State s = rt.st();
            if (!rt.spendResource(KICK_COST)) return false;
            removeBall(rt);
            // aimed down, it's kicked level instead
            class_243 look = rt.look();
            class_243 l = look.field_1351 >= 0 ? look : rt.flatLook();
            class_243 from = rt.p.method_19538().method_1019(rt.flatLook().method_1021(0.7)).method_1031(0, 0.6, 0);
            class_243 vel = l.method_1021(0.9).method_1031(0, 0.12, 0);
            StandProjectileEntity m = BatchEUtil.flier(rt, "sk_ball", from, 1f);
            s.ball = new Ball(m, from, vel);
            rt.anim(4);
            rt.sound(class_3417.field_14628, 1.2f, 0.6f);
            rt.sound(class_3417.field_14999, 0.8f, 1.2f);
            return false;
        }

        /**
         * Label and HUD cost follow hudFlags bit 1.
         */
        @Override public String label(int f) { return (f & 1) != 0 ? "Call Ball" : name; }
        @Override public float hudCost(int f, int e) { return (f & 1) != 0 ? 0 : KICK_COST; }
    }

    // ---- SPECIAL 1: Transfer - near the open ball, spray its gas from the
    //      stump; otherwise shoot a wire that binds ----
    static final class Transfer extends Move {
        Transfer() {
            super("Transfer", 110);
            stamina = 6f; resourceCost = TRANSFER_COST;
            info = "15 Gas. Standing within 4 blocks of your open ball:"
                + " your left hand on its zipper, the gas pours out of your stump - a 6-block cone,"
                + " three bursts of 1.3 dmg (3 stun, 10 stamina) 4 ticks apart, and the ball's gas runs"
                + " out 1.5 s sooner. Otherwise: wire out of the stump after 6"
                + " ticks, flying 9 blocks straight - the first one it meets takes 1.5 and is bound in"
                + " place for 1 s (a guard keeps them free)";
        }

        /**
         * Checks the Gas here; start spends it.
         */
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < TRANSFER_COST) { rt.deny("Needs 15 Gas"); return false; }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            State s = rt.st();
            // d.flag records which branch start chose, so tick can tell the spray from the wire.
            ActionData d = ActionData.reset(rt);
            if (!rt.spendResource(TRANSFER_COST)) return false;
            // within reach of the open ball: spray; otherwise the wire
            d.flag = gassing(s) && s.ball.pos.method_1022(rt.p.method_19538()) <= TRANSFER_RANGE;
            rt.anim(11);
            if (d.flag) {
                // the spray uses up the ball's gas sooner
                s.ball.gasUntil -= 30;
                rt.soundAt(s.ball.pos, class_3417.field_14581.comp_349(), 0.8f, 1.2f);
                rt.sound(class_3417.field_15102, 1f, 0.5f);
            } else {
                rt.windup(6);
                rt.sound(class_3417.field_24064, 1f, 0.8f);
            }
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = rt.st();
            if (d.flag) {
                class_243 o = rt.p.method_33571().method_1023(0, 0.4, 0);
                // Particles every other tick up to t 12, at 1 to 6 blocks along the look,
                // spreading wider with distance.
                if (t <= 12 && t % 2 == 0)
                    for (int i = 1; i <= 6; i++) {
                        class_243 p = o.method_1019(rt.look().method_1021(i));
                        rt.level().method_14199(GAS, p.field_1352, p.field_1351, p.field_1350, 2, 0.12 * i, 0.1 * i, 0.12 * i, 0.01);
                    }
                // Three damage checks at t 4, 8 and 12 against Hitbox.arc with 6 and 30; a landed
                // hit on a player with a stand runtime also drains 10 stamina.
                if (t == 4 || t == 8 || t == 12)
                    for (class_1309 e : Hitbox.arc(rt.level(), rt.p, o, rt.look(), 6, 30)) {
                        if (!BatchEUtil.enemy(rt.p, e)) continue;
                        Hit h = Hit.of(rt.p, e, 1.3f).stun(3).flags(2048);
                        h.origin = o;
                        if (Combat.hit(h)) {
                            StandRuntime ort = e instanceof class_3222 sp ? StandManager.get(sp) : null;
                            if (ort != null) ort.drainStamina(10f);
                            BatchEUtil.cue(e, 923, 14, 0, 0, -1);
                        }
                    }
                // The spray action runs until t 16.
                return t < 16;
            }
            // The wire leaves at t 6, the end of the windup, 0.6 ahead of a point 0.35 below the
            // eye; this branch ends at t 10.
            if (t == 6) {
                class_243 from = rt.p.method_33571().method_1023(0, 0.35, 0).method_1019(rt.look().method_1021(0.6));
                // The new Wire takes the place of any earlier one in State, and wireTick moves it
                // from then on.
                s.wire = null;
                StandProjectileEntity m = BatchEUtil.flier(rt, K_WIRE, from, 1f);
                s.wire = new Wire(m, from, rt.look().method_1029());
                BatchEUtil.moveFlier(m, from, rt.look());
                rt.sound(class_3417.field_24063, 1f, 1.6f);
            }
            return t < 10;
        }

        @Override public float hudCost(int f, int e) { return TRANSFER_COST; }
    }

    // ---- SPECIAL 2: Fuel Transfer; doused targets -> Light It ----
    static final class Gasoline extends Move {
        Gasoline() {
            super("Fuel Transfer", 160);
            stamina = 6f; resourceCost = FUEL_COST;
            info = "15 Gas, 6 ticks: the gasoline your left hand holds crumbles into the stump and re-forms"
                + " all over the one you face within 8 blocks: doused for 6 s (water washes it off)."
                + " G again while"
                + " someone is doused: Light It - the lighter clicks for 8"
                + " ticks (everyone sees LIGHTER), then each doused one within 12"
                + " blocks you can see bursts into flame: 3 dmg, "
                + "8 stun; 4.5"
                + " if they're standing in your gas (the gas goes up and the"
                + " ball comes home). Stunned during the click: it goes out. Nobody there: no Gas spent, 1.5 s cooldown";
        }

        /**
         * With douses present, the press becomes Light It: the first press sets lightAt 8 ticks
         * ahead with a second click at 4, and later presses while it is pending change nothing but
         * still return true. With no douses it returns false.
         */
        @Override public boolean followUp(StandRuntime rt) {
            State s = rt.st();
            if (s.doused.isEmpty()) return false;
            if (s.lightAt < 0) {
                s.lightAt = rt.now() + LIGHT_TELEGRAPH;
                BatchEUtil.showOthers(rt.p, K_LIGHT, "LIGHTER!", 0xFFFF5A5A, 12);
                rt.sound(class_3417.field_14962, 1.2f, 1.8f);
                rt.schedule(4, () -> rt.sound(class_3417.field_14962, 1.2f, 2f));
                rt.anim(11);
                BatchEUtil.unprompt(rt.p, 16);
            }
            return true;
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < FUEL_COST) { rt.deny("Needs 15 Gas"); return false; }
            return true;
        }

        /**
         * No Gas is spent here; tick spends it at t 6, and only once a target is found.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(9);
            rt.windup(6);
            rt.sound(class_3417.field_26974, 1f, 1.2f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            class_243 hand = rt.p.method_33571().method_1023(0, 0.5, 0).method_1019(rt.look().method_1021(0.7));
            if (t < 6) {
                rt.level().method_14199(class_2398.field_22247, hand.field_1352, hand.field_1351, hand.field_1350, 4, 0.1, 0.1, 0.1, 0.01);
                return true;
            }
            if (t == 6) {
                State s = rt.st();
                // findTarget is called with 8 and 25. The enemy check and spendResource come last
                // in the condition, so Gas is taken only for a valid enemy; a miss costs nothing
                // and gives a 30-tick cooldown and 6 ticks of recovery.
                class_1309 e = BatchEUtil.findTarget(rt, 8.0, 25);
                // gated on the target: a wide miss won't eat your gasoline
                if (e == null || !BatchEUtil.enemy(rt.p, e) || !rt.spendResource(FUEL_COST)) {
                    BatchEUtil.shortCooldown(rt, Slot.SPECIAL_2, 30);
                    rt.deny("Nobody to transfer it onto");
                    rt.recover(6);
                    return false;
                }
                // End tick is now + 120, so dousing the same target again restarts its six
                // seconds.
                s.doused.put(e, rt.now() + DOUSE_TIME);
                class_243 c = e.method_5829().method_1005();
                rt.level().method_14199(FUEL, c.field_1352, c.field_1351 + 0.6, c.field_1350, 24, 0.3, 0.5, 0.3, 0.01);
                rt.level().method_14199(class_2398.field_20534, c.field_1352, c.field_1351 + 0.8, c.field_1350, 8, 0.3, 0.3, 0.3, 0);
                rt.soundAt(c, class_3417.field_28035, 1.4f, 0.7f);
                Tags.show(e, K_DOUSE, "GASOLINE 6s", 0xFFFFC94A, 15);
                // DOUSE_TIME / 20 gives the 6 seconds shown in the prompt.
                BatchEUtil.prompt(e, 7, 15, DOUSE_TIME / 20);
            }
            return t < 10;
        }

        @Override public String label(int f) { return (f & 2) != 0 ? "Light It!" : name; }
        @Override public float hudCost(int f, int e) { return (f & 2) != 0 ? 0 : FUEL_COST; }
    }

    // ---- DEFENSIVE: Hand Transfer - a short guard window; a blocked blow's
    //      hand is pulled in and its jabs are sealed ----
    static final class HandcuffTransfer extends Move {
        HandcuffTransfer() {
            super("Hand Transfer", 130);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved;"
                + " if it was a blow from within 4 blocks, the hand that struck"
                + " is transferred to your stump: they're dragged 1.5"
                + " blocks toward you and can't jab for 2 s (shared seal limit)."
                + " Whiff = 14 recovery";
        }

        /**
         * Opens a 10-tick guard; onIncoming does the catching.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).guardUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_24064, 1f, 1.4f);
            return true;
        }

        /**
         * With no caught hit, tick 11 applies 14 recovery and the action ends; a caught hit keeps
         * it running through t 12 with no recovery.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 || (d.flag && t < 13);
        }

        /**
         * Clears the guard however the move ends, so a stale window is not reused.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).guardUntil = 0; }
    }

    // ---- MOBILITY: Ball Hop - a short leap the way you're moving ----
    static final class BallHop extends Move {
        BallHop() {
            super("Ball Hop", 70);
            stamina = 10f;
            info = "Bounce off the ball: a leap about 5 blocks the way you're moving (forward if standing still), stopping short of walls and drops";
        }
        @Override public boolean start(StandRuntime rt) {
            // The whole leap is this one dash toward BatchEUtil.moveDir; the move does its work in
            // start.
            BatchEUtil.dash(rt, BatchEUtil.moveDir(rt), 5.0, 0.55);
            rt.anim(20);
            rt.sound(class_3417.field_14919, 1f, 1f);
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(class_2398.field_11203, f.field_1352, f.field_1351 + 0.1, f.field_1350, 6, 0.2, 0.05, 0.2, 0.02);
            return false;
        }
    }

    // ---- ULTIMATE: Poison Grip - wind up, lunge, then hold them while gas
    //      pours into them; a Resolve Burst breaks the grip ----
    static final class PoisonGrip extends Move {
        PoisonGrip() {
            super("Poison Grip", 800);
            stamina = 10f; resourceCost = ULT_COST;
            info = "50 Gas. A 12-tick wind-up (everyone sees POISON GRIP) and a lunge for"
                + " whoever you face within 4.5: caught within "
                + "4 and in sight, they're held for about 1.75"
                + " s while the gas pours out of your stump into them - 6 bursts of 1.2 then 1.8 (9 in all)."
                + " Resolve Burst breaks the grip. Missed: no Gas spent, 5 s cooldown";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) { rt.deny("Needs 50 Gas"); return false; }
            return true;
        }

        /**
         * The target is picked here with 4.5 and 40, but Gas is spent only at the catch on t 12.
         * Without a target the move applies 12 ticks of recovery and a 100-tick cooldown and
         * clears the POISON GRIP shout.
         */
        @Override public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            d.target = BatchEUtil.findTarget(rt, 4.5, 40);
            rt.anim(3);
            rt.windup(GRIP_TELEGRAPH);
            BatchEUtil.showOthers(rt.p, K_GRIP, "POISON GRIP!", 0xFF7CFF7C, 14);
            rt.sound(class_3417.field_14581.comp_349(), 1.2f, 0.6f);
            if (d.target == null) {
                rt.recover(GRIP_TELEGRAPH);
                BatchEUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                rt.deny("Nobody to grab");
                BatchEUtil.clearOthers(rt.p, K_GRIP); // cancelled: the shout goes with it
                return false;
            }
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 e = d.target;
            if (t < GRIP_TELEGRAPH) {
                // gathering: gas licks up out of the stump
                if (t % 2 == 0) {
                    class_243 o = rt.p.method_33571().method_1023(0, 0.5, 0).method_1019(rt.look().method_1021(0.8));
                    rt.level().method_14199(GAS_SMALL, o.field_1352, o.field_1351, o.field_1350, 3, 0.1, 0.1, 0.1, 0.01);
                }
                // At t 9 the owner dashes toward a target more than 1.5 away by distance minus
                // 1.2, capped at 2.5: from 3 blocks that is 1.8, from 4.5 it is 2.5.
                if (t == 9 && BatchEUtil.live(e)) {   // one short step in
                    class_243 to = e.method_19538().method_1020(rt.p.method_19538());
                    if (to.method_1033() > 1.5) BatchEUtil.dash(rt, to, Math.min(2.5, to.method_1033() - 1.2), 0.1);
                }
                return true;
            }
            // The catch needs a live target within GRIP_CATCH, eye-to-eye sight and 50 Gas, with
            // spendResource last so a miss costs no Gas. firedAt marks the start for the
            // burst-break test.
            if (t == GRIP_TELEGRAPH) {
                if (!BatchEUtil.live(e) || e.method_5739(rt.p) > GRIP_CATCH
                        || !Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)
                        || !rt.spendResource(ULT_COST)) {
                    rt.recover(GRIP_TELEGRAPH);
                    BatchEUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                    return false;
                }
                d.firedAt = rt.now();
                d.count = 0;
                rt.status().kitRoot = true;   // hold still for the grip
                Tags.show(e, K_GRIP, "POISON GRIP - BURST TO BREAK IT", 0xFF7CFF7C, 34);
                BatchEUtil.prompt(e, 8, 32, 0); // the held target is prompted to burst
                rt.anim(9);
                rt.sound(class_3417.field_15102, 1.2f, 0.5f);
            }
            // k counts ticks since the catch. The hold goes on while the target is live, has not
            // used its burst since firedAt and stays within 5.5, and each tick roots it again for
            // 6 ticks.
            int k = t - GRIP_TELEGRAPH;
            if (BatchEUtil.live(e) && Status.of(e).lastBurstAt < d.firedAt
                    && e.method_5739(rt.p) <= 5.5) {
                Status.of(e).root(rt.now(), 6);
                class_243 c = e.method_33571();
                if (k % 2 == 0)
                    rt.level().method_14199(GAS, c.field_1352, c.field_1351, c.field_1350, 6, 0.25, 0.25, 0.25, 0.02);
                // a gas burst every 5 ticks; the seventh is the heavy last one
                if (k > 0 && k % 5 == 0 && d.count < 7) {
                    // Bursts land at k 5, 10 and so on to 35: six of 1.2 and a last of 1.8, 9 in
                    // all. The seventh ends the action at once, 35 ticks into the hold.
                    d.count++;
                    boolean last = d.count == 7;
                    Hit h = Hit.of(rt.p, e, last ? 1.8f : 1.2f)
                        .stun(last ? 10 : 6).flags(2112);
                    h.origin = rt.p.method_19538();
                    Combat.hit(h);
                    BatchEUtil.cue(e, 923, 16, 0, 0, -1);
                    rt.soundAt(c, class_3417.field_15102, 0.8f, 0.6f + d.count * 0.08f);
                    if (last) return false;
                }
                // The hold also stops once k reaches 40, though the seventh burst at 35 comes
                // first on an unbroken hold.
                return k < 40;
            }
            // Reached when a burst, distance or death breaks the hold; the tag is shown only if
            // the target is still live.
            if (BatchEUtil.live(e)) Tags.show(e, K_GRIP, "BROKE THE GRIP", 0xFFF0F0F0, 20);
            return false;
        }

        /**
         * Runs however the grip ends, undoing the owner root, the shout and the held target's
         * prompt.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            rt.status().kitRoot = false;
            BatchEUtil.clearOthers(rt.p, K_GRIP); // the shout goes with the hold
            ActionData d = ActionData.of(rt);
            if (d.target != null) BatchEUtil.unprompt(d.target, 8);
        }

    }
}
