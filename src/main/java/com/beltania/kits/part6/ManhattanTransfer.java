package com.beltania.kits.part6;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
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

import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_3965;

import org.joml.Vector3f;

/**
 * Manhattan Transfer: a rifle sniper with a drone that can be posted in the air.
 * The drone feels foes that move near it, and your rounds passing close to it are
 * bounced at whoever it feels. The drone can be hit, which swats it back to you.
 */
public class ManhattanTransfer extends StandKit {

    static final class_2390 AIR = new class_2390(new Vector3f(0.75f, 0.92f, 0.98f), 0.6f);
    static final class_2390 SMOKE = new class_2390(new Vector3f(0.7f, 0.7f, 0.72f), 0.6f);
    static final class_2390 FLASH = new class_2390(new Vector3f(1f, 0.93f, 0.6f), 1.0f);

    static final String K_DRONE = "mt_drone";
    static final String K_FELT  = "mt_felt";    // the tag on a felt foe
    static final String K_SCOPE = "mt_scope";
    static final String K_READ  = "mt_read";
    static final String K_ULT   = "mt_ult";
    static final String K_SHIFT = "mt_shift";
    static final String K_SELF  = "mt_self";

    static final float RELAY_BONUS = 0.5f;      // flat damage added to a relayed round
    static final int FALL_BACK_CD = 130;
    static final float NPC_SCOPE_CHANCE = 0.30f; // chance the NPC starts a scoped shot when it may
    static final float CROSS_DMG = 1.4f;        // per-round damage of the ultimate
    static final int RIFLE_STUN = 5;
    static final double SENSE = 12.0;           // drone sense radius
    static final double SENSE_READ = 20.0;      // sense radius while reading the air
    static final double RELAY_RADIUS = 2.2;     // how near a round must pass the drone to be relayed
    static final double POST_RANGE = 18.0;      // how far the drone flies when posted

    public ManhattanTransfer() {
        super("manhattan_transfer", "Manhattan Transfer");
        this.rig = RigFamily.OBJECT;
        this.modelScale = 0.8f;
        this.handProp = "mt_rifle";
        this.palette = new int[]{0xD9DDE3, 0x3E4A5C, 0x6FD0E8, 0xE8FBFF};
        this.resourceName = "Airflow";
        this.resourceColor = 0xFFB8E6F0;
        this.extraName = "Felt";
        this.resourceHow = "Airflow is how much the drone is reading: +1/s for each foe it feels (at most 2/s), +4 for every relayed round that lands, +1 for a straight one. Spend it on Ricochet (10), Read the Air (20) and Manhattan Crossfire (60). Swatting the drone costs 10.";
        this.role = "Sniper / relay zoner";
        this.canonStats = "EEAAAC";
        this.user = "Johngalli A.";
        this.part = 6;
        this.plan = "Post the drone where they have to move, then shoot past it: every round it feels a target for comes in from the drone's angle - so they either stand still, find it and swat it, or rush you through your rifle.";

        set(Slot.JAB, new RifleShot());
        set(Slot.HEAVY, new ScopedShot());
        set(Slot.SIGNATURE, new PostDrone());
        set(Slot.SPECIAL_1, new Ricochet());
        set(Slot.SPECIAL_2, new ReadTheAir());
        set(Slot.DEFENSIVE, new AirShift());
        set(Slot.MOBILITY, new FallBack());
        set(Slot.ULTIMATE, new Crossfire());
    }

    static final int ARM = 10;        // ticks from posting until the drone arms
    static final int FELT_TICKS = 30; // how long one reading lasts (1.5 s)
    static final int BURST = 3;       // rifle rounds per burst
    static final int CHAMBER = 48;
    static final float RIFLE_DMG = 1.3f;

    @Override
    public Object newState() { return new State(); }

    /** Is this foe FELT by Manhattan Transfer right now? */
    public static boolean feels(StandRuntime rt, class_1309 e) { return isFelt(rt, e); }
    /** Whether the Manhattan Transfer drone is posted and armed. */
    public static boolean dronePosted(StandRuntime rt) { return armed(rt); }

    @Override public float startResource() { return 50f; }

    @Override
    public int extra(StandRuntime rt) {
        return ((State) rt.st()).felt.size();
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = 0;
        if (s.burst >= 3) f |= 1;    // rifle 3-round window -> bolt work
        if (s.posted) f |= 2;
        return f;
    }

    @Override
    public boolean exposed(StandRuntime rt) {
        // posted far from you: +25% on hits to you
        State s = (State) rt.st();
        // The distance is measured from the post to your feet position; over 8 blocks you count as
        // exposed.
        return s.posted && s.post != null && s.post.method_1022(rt.p.method_19538()) > 8;
    }

    // ================================================================= state

    static final class Round {
        final StandProjectileEntity p;
        boolean relayed;       // already bounced once
        boolean toDrone;       // Ricochet aimed at the drone itself
        class_243 prev;

        Round(StandProjectileEntity p) { this.p = p; this.prev = p.method_19538(); }
    }

    static final class State {
        boolean posted;
        class_243 post;
        int armedAt;                 // posting -> relays arm at this time (0.5s)
        int relayReadyAt;            // next time a round can be relayed
        int downUntil;               // swatted: not postable until
        BatchAUtil.Body body;
        final List<Round> rounds = new ArrayList<>();
        /** Who the drone feels, and when each reading ends; keyed by identity. */
        final Map<class_1309, Integer> felt = new IdentityHashMap<>();
        /** Last seen position per entity, for the movement check between sweeps
         *  (forgotten when dead or over 48 blocks away). */
        final Map<class_1309, class_243> lastSeenAt = new IdentityHashMap<>();
        int readUntil;               // Read the Air view window
        int shiftUntil;              // Air Shift window end
        int burst;                   // rifle rounds in the current burst
        int lastShot = -1000;
        class_1309 ultTarget;
    }

    // ================================================================ helpers

    static boolean armed(StandRuntime rt) {
        State s = (State) rt.st();
        return s.posted && rt.now() >= s.armedAt;
    }

    /** The drone's current world position: the post, else the stand, else above your head. */
    static class_243 drone(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.posted && s.post != null) return s.post;
        if (rt.stand != null && !rt.stand.method_31481())
            return rt.stand.method_19538().method_1031(0, 0.6, 0);
        return rt.p.method_33571().method_1031(0, 0.8, 0);
    }

    static boolean isFelt(StandRuntime rt, class_1309 e) {
        Integer until = ((State) rt.st()).felt.get(e);
        return until != null && rt.now() < until;
    }

    /** Nearest live FELT foe within range of a point, with clear LOS from that point. */
    static class_1309 bestFelt(StandRuntime rt, class_243 from, double range) {
        State s = (State) rt.st();
        // Squared distances are compared so no square root is needed; the range of 24 becomes 576.
        class_1309 best = null; double bd = range * range;
        for (var e : s.felt.entrySet()) {
            class_1309 v = e.getKey();
            if (rt.now() >= e.getValue() || !BatchAUtil.alive(v, rt)) continue;
            class_243 c = v.method_5829().method_1005();
            double d = c.method_1025(from);
            // The LOS test runs only for foes nearer than the best so far, so farther ones are
            // never traced.
            if (d >= bd || !Hitbox.los(rt.level(), from, c, rt.p)) continue;
            bd = d; best = v;
        }
        return best;
    }

    /** Rifle muzzle: the barrel is shortened at a wall so a round never starts
     *  inside a block the player is standing next to. */
    static class_243 muzzle(StandRuntime rt) {
        class_243 eye = rt.p.method_33571();
        double yaw = Math.toRadians(rt.p.method_36454());
        // The side sign puts the muzzle 0.15 to the player's main-hand side; field_6182 gives -1.
        double side = rt.p.method_6068() == class_1306.field_6182 ? -1 : 1;
        class_243 right = new class_243(-Math.cos(yaw), 0, -Math.sin(yaw)).method_1021(0.15 * side);
        class_243 base = eye.method_1019(right).method_1031(0, -0.25, 0);
        class_243 wall = Hitbox.blockHit(rt.level(), base, rt.look(), 1.1, rt.p);
        // At a wall 0.6 away the barrel reaches 0.45, pulled back 0.15 from the block; it is never
        // shorter than 0.1. With no wall it is the full 1.1.
        double reach = wall != null ? Math.max(0.1, base.method_1022(wall) - 0.15) : 1.1;
        return base.method_1019(rt.look().method_1021(reach));
    }

    static void bang(StandRuntime rt, float volume) {
        rt.sound(class_3417.field_15152.comp_349(), 0.3f * volume, 1.8f);
        rt.sound(class_3417.field_15187, 1.0f * volume, 0.5f);
        class_3218 level = rt.level();
        class_243 m = muzzle(rt).method_1019(rt.look().method_1021(0.15));
        level.method_14199(FLASH, m.field_1352, m.field_1351, m.field_1350, 3, 0.03, 0.03, 0.03, 0);
        class_243 sm = m.method_1019(rt.look().method_1021(0.6));
        level.method_14199(SMOKE, sm.field_1352, sm.field_1351, sm.field_1350, 4, 0.08, 0.06, 0.08, 0.01);
    }

    /** Fire one rifle round (a real, interceptable shot). */
    static StandProjectileEntity fire(StandRuntime rt, class_243 from, class_243 dir, float dmg,
                                      int stun, double speed, int flags) {
        StandProjectileEntity p = Shots.projectile(rt, "mt_round", dmg, stun);
        p.size(0.5f);
        p.life = 30;
        p.flags(flags);
        Shots.fire(rt, p, from, dir, speed);
        ((State) rt.st()).rounds.add(new Round(p));
        return p;
    }

    /** Bounce a round at a target: relaunch it from the drone, at least as fast
     *  as before, homing on the target. */
    static void relay(StandRuntime rt, StandProjectileEntity p, class_243 at,
                      class_1309 target, boolean feltBonus) {
        class_243 to = target.method_5829().method_1005().method_1020(at);
        // A target centred on the drone would give a zero direction, so the round is left on its
        // course.
        if (to.method_1027() < 0.0001) return;
        // The relaunch never slows the round, and its speed is at least 2.6.
        double speed = Math.max(2.6, p.method_18798().method_1033());
        p.launch(at, to, speed);
        p.field_6037 = true;
        p.homing = target;
        p.homingDegPerTick = 3f;
        if (feltBonus) p.damage += RELAY_BONUS;
        // The round keeps at least 20 ticks of life, so one near the end of its 30 still has time
        // to reach the target after the bounce.
        p.life = Math.max(p.life, 20);
        rt.soundAt(at, class_3417.field_14833, 0.35f, 2.0f);
        rt.soundAt(at, class_3417.field_14869, 0.8f, 1.6f);
        rt.level().method_14199(class_2398.field_11205, at.field_1352, at.field_1351, at.field_1350,
            6, 0.08, 0.08, 0.08, 0.15);
        rt.level().method_14199(AIR, at.field_1352, at.field_1351, at.field_1350, 8, 0.2, 0.2, 0.2, 0.02);
    }

    /** Discard the posted body and bring the drone back, keeping this in one path. */
    static void land(StandRuntime rt) {
        State s = (State) rt.st();
        BatchAUtil.remove(s.body); s.body = null;
        s.posted = false; s.post = null;
        // a detached stand returns to you
        if (rt.stand != null && !rt.stand.method_31481() && rt.stand.isDetached())
            rt.stand.setRemote(null);
    }

    /** Post the drone at a spot; it arms ARM ticks later. */
    static void postAt(StandRuntime rt, class_243 at) {
        State s = (State) rt.st();
        BatchAUtil.remove(s.body);
        s.posted = true; s.post = at; s.armedAt = rt.now() + ARM; s.body = null;
    }

    static void swatted(StandRuntime rt, class_1309 by) {
        State s = (State) rt.st();
        // A body callback that fires after the drone has landed does nothing, so one swat cannot
        // be charged twice.
        if (!s.posted) return;
        class_243 at = s.post;
        // land is called before the hit and effects, and the post position is read first because
        // land clears it.
        land(rt);
        s.downUntil = rt.now() + 100;
        // Airflow is floored at 0 and does not go negative.
        rt.resource = Math.max(0f, rt.resource - 10f);
        Hit h = Hit.of(by, rt.p, 0.5f).flags(4224);
        h.origin = at;
        Combat.hit(h);
        rt.soundAt(at, class_3417.field_15075, 1.2f, 1.2f);
        rt.level().method_14199(class_2398.field_11205, at.field_1352, at.field_1351, at.field_1350,
            10, 0.2, 0.2, 0.2, 0.2);
        Tags.show(rt.p, K_DRONE, "DRONE SWATTED", 0xFFFF5A5A, 20);
        BatchAUtil.tell(rt.p, "The drone was swatted down!");
    }

    // ==================================================================== tick

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        class_3218 level = rt.level();

        // ---- the drone body: fly out, then hover as a hittable body (swat) ----
        if (s.posted) {
            if (rt.stand != null && !rt.stand.method_31481()) {
                if (now < s.armedAt) {
                    // slide the stand from above your head to the post while arming
                    class_243 from = rt.p.method_33571().method_1031(0, 0.6, 0);
                    // u runs from 0 at posting to 1 at arming; with ARM 10 and 4 ticks left, u = 1
                    // - 4/10 = 0.6, so the stand is 60% of the way from above your head to the
                    // post.
                    double u = 1 - (s.armedAt - now) / (double) ARM;
                    rt.stand.setRemote(from.method_35590(s.post, u));
                } else {
                    rt.stand.setRemote(s.post);
                    // The swat body is made only once the drone has armed, so it cannot be hit
                    // while still flying out, and it is remade whenever it has been removed.
                    if (s.body == null || s.body.method_31481()) {
                        s.body = BatchAUtil.body(rt, s.post.method_1031(0, -0.4, 0), 0.5f,
                            (by, tags) -> swatted(rt, by));
                    }
                }
                if (now % 10 == 0) Tags.show(rt.stand, K_DRONE,
                    now < s.armedAt ? "" : (s.felt.isEmpty() ? "READING THE AIR" : "FEELS " + s.felt.size()), 0xFF7CC8FF, 15);
            } else {
                // With the stand gone, a posted drone is landed so posted never outlives the
                // stand.
                land(rt);
            }
        }

        // ---- sense sweep (every 5 t): FELT = moving faster than a sneak ----
        boolean reading = now < s.readUntil;
        if (now % 5 == 0 && rt.standActive()) {
            class_243 at = drone(rt);
            double r = reading ? 20 : 12;
            double threshold = reading ? 0.2 : 0.4; // horizontal blocks moved per sweep
            List<class_1309> near = new ArrayList<>(Hitbox.sphere(level, rt.p, at, r));
            if (reading) for (class_1309 e : Hitbox.sphere(level, rt.p, rt.p.method_19538(), r))
                if (!near.contains(e)) near.add(e);
            for (class_1309 e : near) {
                if (!BatchAUtil.fighter(e) || BatchAUtil.teammate(rt, e)) continue;
                // The put records this sweep's position and returns the last one, so an entity
                // seen for the first time is never felt on that sweep.
                class_243 was = s.lastSeenAt.put(e, e.method_19538());
                if (was == null) continue;
                // moved since the last sweep: horizontally past the threshold, or over 0.6 vertically
                double dx = e.method_23317() - was.field_1352;
                double dz = e.method_23321() - was.field_1350;
                // Both tests are negated so the foe is skipped only when it moved neither far
                // enough sideways nor more than 0.6 up or down. At the 0.4 threshold a foe must
                // move more than 0.4 blocks across 5 ticks, about 1.6 blocks a second.
                if (!(Math.sqrt(dx * dx + dz * dz) > threshold)
                    && !(Math.abs(e.method_23318() - was.field_1351) > 0.6)) continue;
                // a new reading is credited to the slot doing the sensing
                Slot by = reading ? Slot.SPECIAL_2 : (s.posted ? Slot.SIGNATURE : null);
                // Credit goes only to a reading that starts now; renewing a foe already felt
                // credits nothing. With no read window and no posted drone, nothing is credited,
                // but the foe is still felt.
                if (by != null && !isFelt(rt, e)) credit(rt, by, e);
                feel(rt, e, FELT_TICKS);
            }
            // forget the gone
            s.lastSeenAt.keySet().removeIf(e -> !e.method_5805() || e.method_5739(rt.p) > 48);
        }

        // ---- expire reads; show the marks ----
        int feltNow = 0;
        Iterator<Map.Entry<class_1309, Integer>> it = s.felt.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1309, Integer> e = it.next();
            class_1309 v = e.getKey();
            // A reading that has run out, or a foe no longer alive, clears the FELT mark for you
            // and for the foe if it is a player, and then leaves the map. The removal goes through
            // the iterator, so the map can shrink during the walk.
            if (now >= e.getValue() || !BatchAUtil.alive(v, rt)) {
                if (!rt.p.method_14239()) Tags.showTo(rt.p, v, K_FELT, "", 0, 0);
                if (v instanceof class_3222 sp && !sp.method_14239()) Tags.showTo(sp, v, K_FELT, "", 0, 0);
                it.remove();
                continue;
            }
            feltNow++;
            if (now % 10 == 0) {
                Tags.showTo(rt.p, v, K_FELT, "FELT " + Math.round(v.method_5739(rt.p)) + "m", 0xFF7CC8FF, 15);
                if (v instanceof class_3222 sp) Tags.showTo(sp, v, K_FELT, "THE AIR GIVES YOU AWAY", 0xFF7CC8FF, 15);
            }
        }
        // feltNow counts only readings still running after expiry, so with 3 felt foes the meter
        // gains min(2, 3) = 2 once per second.
        if (now % 20 == 0 && feltNow > 0) rt.addResource(Math.min(2f, feltNow)); // +1/s per foe, at most 2

        // ---- relay: your own live rounds that come near the posted drone ----
        s.rounds.removeIf(b -> b.p.method_31481() || b.p.ownerId() != rt.p.method_5628());
        class_243 d = drone(rt);
        for (Round b : s.rounds) {
            if (b.relayed) continue;
            // A Ricochet round aimed at the drone skips the arming check, the 8-tick relay gap and
            // the 0x40 flag test. Other rounds need an armed drone, a passed gap, and no 0x40
            // flag.
            boolean canRelay = b.toDrone || (armed(rt) && now >= s.relayReadyAt
                && (b.p.flags & 0x40) == 0);
            class_243 was = b.prev;
            // prev is moved forward even when the round cannot relay this tick, so the next swept
            // segment starts from where it is now and not from an older point.
            b.prev = b.p.method_19538();
            if (!canRelay) continue;
            // did the round pass the drone this tick?
            if (Hitbox.segmentDistance(was, b.p.method_19538(), d, d) > 2.2) continue;
            // Each round bounces at most once, and is marked even when no target is found, so it
            // is never tried again.
            b.relayed = true;
            class_1309 t = bestFelt(rt, d, 24);
            boolean felt = t != null;
            // Only a Ricochet round falls back to the nearest seen foe, and that bounce gets no
            // felt bonus.
            if (t == null && b.toDrone) t = BatchAUtil.nearestSeen(rt, d, 16);
            if (t == null) continue;
            relay(rt, b.p, d, t, felt);
            // The relay gap is set only after a real bounce, so rounds that pass with no target
            // leave the next relay ready.
            s.relayReadyAt = now + 8;
            if (rt.stand != null && !rt.stand.method_31481()) Tags.show(rt.stand, K_DRONE, felt ? "RELAY!" : "BOUNCE", 0xFF7CC8FF, 10);
        }

        // ---- drone idle hum ----
        if (now % 4 == 0 && s.posted && now >= s.armedAt)
            level.method_14199(AIR, d.field_1352, d.field_1351 - 0.4, d.field_1350, 1, 0.3, 0.1, 0.3, 0);
    }

    /** Credit an effect on a foe to a given slot, as if that slot were running. */
    static void credit(StandRuntime rt, Slot slot, class_1309 e) {
        // The running runtime and slot are saved and put back in a finally, so a credit made from
        // tick, with no move running, cannot leak into later effects, even if creditEffect throws.
        StandRuntime outerRt = StandRuntime.running; Slot outer = rt.curSlot;
        StandRuntime.running = rt; rt.curSlot = slot;
        try { StandRuntime.creditEffect(e); }
        finally { rt.curSlot = outer; StandRuntime.running = outerRt; }
    }

    static void feel(StandRuntime rt, class_1309 e, int ticks) {
        State s = (State) rt.st();
        Integer was = s.felt.get(e);
        // Taking the max means a shorter reading never cuts a longer one. An Air Shift reading of
        // 60 ticks outlasts a later 30-tick sweep.
        s.felt.put(e, Math.max(was == null ? 0 : was, rt.now() + ticks));
    }

    // ================================================================= hooks

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // rounds that hit feed the meter
        if (hit.has(4096) || hit.has(64)) return;
        if (hit.via instanceof StandProjectileEntity p && p.ownerId() == rt.p.method_5628()) {
            boolean relayed = false;
            // When the same round shows up more than once, the last match wins. A round not in the
            // list counts as straight.
            for (var b : ((State) rt.st()).rounds) if (b.p == p) relayed = b.relayed;
            rt.addResource(relayed ? 4f : 1f);
        }
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        // ---- scoped shot: any damaging hit breaks the aim ----
        if (rt.action instanceof ScopedShot && hit.attacker != null && hit.attacker != rt.p
            && hit.damage > 0 && !hit.has(4096)) {
            // The break is scheduled, not done at once, and checked again when it runs, so a shot
            // that already fired in the meantime is not cancelled.
            rt.schedule(0, () -> { if (rt.action instanceof ScopedShot && !ActionData.of(rt).fired) StandManager.endAction(rt, true); });
        }
        // ---- Air Shift: halve the next hit and slip aside ----
        if (rt.action instanceof AirShift && now < s.shiftUntil
            && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Zeroing the window means only the first hit in it is halved.
            s.shiftUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            class_1309 attacker = hit.attacker;
            if (attacker != null && attacker != rt.p && BatchAUtil.fighter(attacker)) feel(rt, attacker, FELT_TICKS * 2);
            class_243 from = rt.p.method_19538().method_1020(hit.origin);
            class_243 side = new class_243(-from.field_1350, 0, from.field_1352);
            // A hit from straight above or below gives no sideways direction, so the hop is based
            // on your facing.
            if (side.method_1027() < 1e-4) side = new class_243(-rt.flatLook().field_1350, 0, rt.flatLook().field_1352);
            side = side.method_1029();
            if (rt.p.method_59922().method_43056()) side = side.method_1021(-1);
            double dd = BatchAUtil.safeDistance(rt.level(), rt.p.method_19538(), side, 2);
            // the sideways hop is applied on the next tick
            class_243 hop = side.method_1021(Math.min(0.5, dd * 0.25));
            rt.schedule(1, () -> rt.velocity(new class_243(hop.field_1352, 0.2, hop.field_1350)));
            rt.sound(class_3417.field_14869, 1.0f, 1.4f);
            Tags.show(rt.p, K_SHIFT, "FELT IT COMING", 0xFF7CC8FF, 14);
        }
        return false;
    }

    @Override
    public void onDesummon(StandRuntime rt) {
        land(rt);
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        land(rt);
        boolean here = !rt.p.method_14239();
        for (class_1309 v : s.felt.keySet()) {
            if (here) Tags.showTo(rt.p, v, K_FELT, "", 0, 0);
            if (v instanceof class_3222 sp && !sp.method_14239()) Tags.showTo(sp, v, K_FELT, "", 0, 0);
        }
        s.felt.clear(); s.lastSeenAt.clear();
        s.rounds.clear();
        s.readUntil = 0; s.shiftUntil = 0;
        if (s.ultTarget != null) Tags.clear(s.ultTarget, K_ULT);
        s.ultTarget = null;
        rt.status().kitRoot = false;
        if (here) for (String k : new String[]{K_SCOPE, K_READ, K_ULT, K_SELF}) Tags.clear(rt.p, k);
    }

    // ================================================================= JAB

    /** Rifle Shot - a round nudged toward a foe in front; 3 quick then bolt work. */
    static final class RifleShot extends Move {
        RifleShot() {
            super("Rifle Shot", 0);
            this.info = "One rifle round (1.3 dmg, " + RIFLE_STUN + " stun, very fast; nudged toward a foe within 10 degrees). "
                + "Three shots 8 ticks apart, then 2.4 s working the bolt. Past the posted drone it is bounced at whoever the drone feels (+0.5 dmg)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // A gap of more than 30 ticks since the last shot starts a new burst, so the 56-tick
            // bolt cooldown comes only after three shots in quick succession.
            if (rt.now() - s.lastShot > 30) s.burst = 0;
            s.burst++;
            s.lastShot = rt.now();
            StandProjectileEntity p = fire(rt, muzzle(rt), rt.look(), 1.3f,
                RIFLE_STUN, 3.0, 0);
            class_1309 t = BatchAUtil.findTarget(rt, 30, 10);
            if (t != null) { p.homing = t; p.homingDegPerTick = 0.75f; }
            bang(rt, 1.0f);
            rt.anim(11);
            if (s.burst >= 3) {
                s.burst = 0;
                rt.setCooldown(Slot.JAB, 56);
                rt.sound(class_3417.field_14860.comp_349(), 0.8f, 1.4f);
            }
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) { return t < 8; }
        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Work the Bolt" : name; }
    }

    // ============================================================== HEAVY

    /** Scoped Shot - hold to charge, release to fire; a damaging hit or Fall Back breaks it. */
    static final class ScopedShot extends Move {
        ScopedShot() {
            super("Scoped Shot", 70);
            this.stamina = 6f;
            this.input = "hold";
            this.info = "Hold up to 20 ticks, standing still (a SCOPE GLINT shows over you from 8): release fires a round of "
                + "2.6 - 4.6 dmg, 8 - 14 stun, faster with the charge. Relayed by the drone like any round. "
                + "Any damaging hit on you, or Fall Back, breaks the aim (no shot; the cooldown still runs)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(11);
            rt.windup(20);
            rt.sound(class_3417.field_26972, 1.0f, 1.0f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (!d.fired) {
                rt.status().kitRoot = true; // the aim must not move
                d.charge = t;
                if (t == 8) Tags.show(rt.p, K_SCOPE, "SCOPE GLINT", 0xFFF0F0F0, 16);
                if (t >= 8 && t % 3 == 0) {
                    class_243 m = muzzle(rt).method_1019(rt.look().method_1021(0.3));
                    rt.level().method_14199(class_2398.field_11207, m.field_1352, m.field_1351, m.field_1350, 1, 0.02, 0.02, 0.02, 0);
                }
                // A release under 2 ticks is ignored here and in release, so a tap does not fire
                // an empty charge; at 20 ticks it fires without waiting for release.
                if (t >= 20 || (!rt.isHeld(rt.actionSlot.key) && t >= 2)) shoot(rt, d);
                return true;
            }
            return t < d.firedAt + 8;
        }

        // releasing the key fires the charged round
        @Override
        public void release(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (!d.fired && t >= 2) shoot(rt, d);
        }

        static void shoot(StandRuntime rt, ActionData d) {
            d.fired = true;
            d.firedAt = rt.actionT;
            rt.status().kitRoot = false;
            Tags.clear(rt.p, K_SCOPE);
            // A charge of 10 gives f 0.5: 3.6 damage, 11 stun, speed 4.0.
            float f = class_3532.method_15363(d.charge / 20f, 0f, 1f);
            fire(rt, muzzle(rt), rt.look(),
                class_3532.method_16439(f, 2.6f, 4.6f),
                Math.round(class_3532.method_16439(f, 8f, 14f)),
                3.5 + f, 0);
            bang(rt, 1.3f);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            rt.status().kitRoot = false;
            Tags.clear(rt.p, K_SCOPE);
            // An aim broken before firing ends its windup now, so the broken shot leaves no windup
            // behind.
            if (interrupted && !ActionData.of(rt).fired) rt.windupUntil = Math.min(rt.windupUntil, rt.now());
        }
    }

    // ======================================================== SIGNATURE

    /** Post the Drone - the drone floats where you aim, as a body that can be hit. */
    static final class PostDrone extends Move {
        PostDrone() {
            super("Post the Drone", 40);
            this.info = "The drone flies to where you aim (18 blocks, or stops short of a wall; not within 3 of a foe) and floats there, "
                + "reading the air in 12 blocks: a foe moving faster than a sneak is FELT for 1.5 s. Your rounds passing within 2.2 of it are "
                + "bounced at the felt foe it can see (+0.5 dmg, once per 0.4 s). Posted over 8 blocks away you take +25%. "
                + "A blow on the drone swats it back to you (0.5 to you, -10 Airflow, can't post it for 5 s)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            rt.anim(7);
            if (rt.now() < s.downUntil) {
                rt.deny("The drone is still shaken");
                BatchAUtil.shortCooldown(rt, Slot.SIGNATURE, 10);
                return false;
            }
            class_243 eye = rt.p.method_33571();
            class_3965 ray = Hitbox.blockRay(rt.level(), eye, rt.look(), 18, rt.p);
            // With no block hit the drone goes the full 18 blocks; otherwise it hovers 1 block
            // short of the hit along the aim.
            class_243 at = ray.method_17783() == class_239.class_240.field_1333
                ? eye.method_1019(rt.look().method_1021(18))
                : ray.method_17784().method_1020(rt.look().method_1021(1.0)); // hover 1 short
            // keep the drone at least 1.5 blocks above the floor below it
            double fy = SceneDressing.floorY(rt.level(), at.field_1352, at.field_1351 + 0.5, at.field_1350);
            // floorY can give NaN where no floor is found, and then the height is left as it is.
            if (!Double.isNaN(fy) && at.field_1351 < fy + 1.5)
                at = new class_243(at.field_1352, fy + 1.5, at.field_1350);
            if (BatchAUtil.foeNear(rt, at, 3)) {
                rt.deny("Too close to them - post it off to the side");
                BatchAUtil.shortCooldown(rt, Slot.SIGNATURE, 10);
                return false;
            }
            postAt(rt, at);
            rt.sound(class_3417.field_14869, 1.0f, 1.8f);
            // Returning false means no action stays running; the post is done at once.
            return false;
        }

        @Override public String label(int hudFlags) { return (hudFlags & 2) != 0 ? "Move the Drone" : name; }
    }

    // ========================================================= SPECIAL 1

    /** Ricochet - a round fired at the drone, which bounces it at a foe. */
    static final class Ricochet extends Move {
        Ricochet() {
            super("Ricochet", 60);
            this.stamina = 4f;
            this.resourceCost = 10f;
            this.info = "10 Airflow: a round fired straight at the drone, which bounces it at the felt foe it can see (2.4 + 0.5 dmg, "
                + "10 stun), or at the nearest foe it sees within 16 (2.4, 10 stun). It comes in from the drone's side. "
                + "With the drone at your shoulder it is just a quick aimed round";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 10) { rt.deny("Needs 10 Airflow"); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            rt.spendResource(10);
            rt.anim(11);
            class_243 m = muzzle(rt);
            // The aim at the drone uses s.post, which is set whenever the drone is armed.
            if (armed(rt)) {
                // a real round from your muzzle, aimed AT the posted drone
                fire(rt, m, s.post.method_1020(m), 2.4f, 10, 3.2, 0);
                // fire adds the round last, so the last entry is the round just fired.
                s.rounds.get(s.rounds.size() - 1).toDrone = true;
            } else {
                // no armed drone: a quick aimed round
                StandProjectileEntity p = fire(rt, m, rt.look(), 2.4f, 10, 3.2, 0);
                class_1309 t = BatchAUtil.findTarget(rt, 30, 20);
                if (t != null) { p.homing = t; p.homingDegPerTick = 3f; }
            }
            bang(rt, 1.0f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) { return t < 8; }
    }

    // ========================================================= SPECIAL 2

    /** Read the Air - for 4 s the drone feels foes in a wider range, sneaking ones too. */
    static final class ReadTheAir extends Move {
        ReadTheAir() {
            super("Read the Air", 240);
            this.resourceCost = 20f;
            this.info = "20 Airflow, 10 ticks: for 4 s the drone feels foes within 20 of it and of you, sneaking ones too (only standing "
                + "still hides). Each foe felt in the first second has their cooldowns shown to you for 4 s";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 20) { rt.deny("Needs 20 Airflow"); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(7);
            rt.windup(10);
            rt.sound(class_3417.field_14572, 0.5f, 1.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            if (t == 10) {
                // The cost is paid at the end of the windup, so an interrupted windup costs
                // nothing; with too little Airflow the read never starts.
                if (!rt.spendResource(20)) return false;
                s.readUntil = rt.now() + 80;
                Tags.show(rt.p, K_READ, "READING THE AIR", 0xFF7CC8FF, 80);
                rt.sound(class_3417.field_14703, 0.6f, 1.8f);
            }
            if (t == 30) {
                for (class_1309 e : s.felt.keySet()) {
                    if (!isFelt(rt, e)) continue;
                    BatchAUtil.intel(rt, e, 80);
                    StandRuntime.creditEffect(e);
                }
            }
            return t < 30;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // The tag is cleared only when no read is running, so interrupting a later part of the
            // move leaves an active read's tag in place.
            if (interrupted && ((State) rt.st()).readUntil <= rt.now()) Tags.clear(rt.p, K_READ);
        }
    }

    // =========================================================== DEFENSIVE

    /** Air Shift - the next hit in a short window is halved and you slip aside. */
    static final class AirShift extends Move {
        AirShift() {
            super("Air Shift", 110);
            this.info = "10-tick window: the next hit (not binds or ultimates) deals half and you slip about 2 blocks sideways; "
                + "the attacker is FELT for 3 s, moving or not. Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).shiftUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_14869, 0.6f, 1.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (t <= 10 && t % 3 == 0) {
                class_243 at = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2));
                rt.level().method_14199(AIR, at.field_1352, at.field_1351 + 1, at.field_1350, 3, 0.25, 0.4, 0.25, 0.01);
            }
            // Recovery on a whiff is applied once, right after the window, and a hit in the window
            // extends the move to 14 ticks.
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 || (d.flag && t < 14);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).shiftUntil = 0; }
    }

    // ============================================================ MOBILITY

    /** Fall Back - a short backward hop. */
    static final class FallBack extends Move {
        FallBack() {
            super("Fall Back", 130);
            this.stamina = 10f;
            this.info = "A hop about 4 blocks backward, still facing forward (shortened at a ledge). "
                + "Usable straight out of the scope (it lowers the rifle)";
        }

        @Override
        public boolean followUp(StandRuntime rt) {
            // lowers the scope when the hop is ready
            if (rt.action instanceof ScopedShot && rt.cooldownLeft(Slot.MOBILITY) <= 0) {
                StandManager.endAction(rt, true);
            }
            return false;
        }

        @Override
        public boolean start(StandRuntime rt) {
            class_243 back = rt.flatLook().method_1021(-1);
            double far = BatchAUtil.safeDistance(rt.level(), rt.p.method_19538(), back, 4.5);
            // the hop shrinks with the safe distance behind you
            double k = Math.min(0.95, far * 0.24);
            rt.velocity(new class_243(back.field_1352 * k, 0.4, back.field_1350 * k));
            rt.level().method_14199(AIR, rt.p.method_23317(), rt.p.method_23318() + 0.2, rt.p.method_23321(), 8, 0.3, 0.1, 0.3, 0.03);
            rt.anim(20);
            rt.sound(class_3417.field_14581.comp_349(), 1.0f, 1.0f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            class_243 at = rt.p.method_19538();
            rt.level().method_14199(AIR, at.field_1352, at.field_1351 + 0.1, at.field_1350, 2, 0.2, 0.05, 0.2, 0);
            return t < 5;
        }
    }

    // ============================================================== ULT

    /** Manhattan Crossfire - the drone circles the target and each round comes
     *  in from a new side; with the drone down the rounds go straight from you. */
    static final class Crossfire extends Move {
        Crossfire() {
            super("Manhattan Crossfire", 800);
            this.resourceCost = 60f;
            this.info = "60 Airflow, 12-tick windup (IN THE CROSSFIRE over the target: the felt foe the drone sees, else the foe in front within 24): "
                + "the drone circles them 6 blocks out and you fire 5 rounds, one every 6 ticks, each bounced in from a new side - "
                + CROSS_DMG + " dmg, 8 stun each, 7 in all. Each is a real round: a wall or a guard facing it stops it, "
                + "and with the drone swatted the rest come straight from the rifle";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60) { rt.deny("Needs 60 Airflow"); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            State s = (State) rt.st();
            class_1309 t = bestFelt(rt, drone(rt), 24);
            if (t == null) t = BatchAUtil.findTarget(rt, 24, 30);
            if (t == null) t = BatchAUtil.nearestSeen(rt, drone(rt), 16);
            d.target = t;
            s.ultTarget = t;
            rt.anim(11);
            rt.windup(12);
            Tags.show(rt.p, K_ULT, "CROSSFIRE", 0xFF7CC8FF, 16);
            if (t != null) Tags.show(t, K_ULT, "IN THE CROSSFIRE", 0xFFFF5A5A, 16);
            rt.sound(class_3417.field_14765.comp_349(), 1.2f, 0.6f);
            rt.sound(class_3417.field_14869, 1.2f, 1.2f);
            return true;
        }

        /** Where the drone sits for volley i: orbiting the target 6 blocks out, 2.5 up. */
        static class_243 orbit(class_1309 t, int i) {
            // The five spots are 72 degrees apart, starting from the target's facing, and they
            // turn with the target between shots.
            double a = Math.toRadians(t.method_36454()) + i * Math.PI * 2.0 / 5.0;
            return t.method_19538().method_1031(-Math.sin(a) * 6, 2.5, Math.cos(a) * 6);
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = (State) rt.st();
            class_1309 e = d.target;
            if (t < 12) {
                if (t % 3 == 0) {
                    class_243 q = drone(rt);
                    rt.level().method_14199(AIR, q.field_1352, q.field_1351, q.field_1350, 4, 0.3, 0.3, 0.3, 0.02);
                }
                return true;
            }
            if (t == 12) {
                // The ultimate is paid at the end of the windup, after which a missing target
                // costs a 10-tick recovery.
                if (!rt.spendResource(60)) return false;
                Tags.clear(rt.p, K_ULT);
                if (e == null) { rt.recover(10); return false; }
                // post on the first orbit spot, unless the drone is still down
                if (rt.now() >= s.downUntil) postAt(rt, orbit(e, 0));
                // Arming at once also applies when the drone was still down and not posted; armed
                // still needs posted to be true.
                s.armedAt = rt.now(); // armed at once
            }
            int k = t - 14;
            // Shots come at ticks 14, 20, 26, 32 and 38, which is i 0 to 4.
            if (k >= 0 && k % 6 == 0 && k <= 24) {
                int i = k / 6;
                if (!BatchAUtil.alive(e, rt)) return false;
                class_243 m = muzzle(rt);
                bang(rt, 1.0f);
                rt.anim(11);
                if (s.posted) {
                    class_243 spot = orbit(e, i);
                    // without a clear line to the target the drone stays where it is
                    if (!Hitbox.los(rt.level(), e.method_33571(), spot, rt.p)) spot = s.post;
                    s.post = spot;
                    if (s.body != null) BatchAUtil.place(s.body, spot.method_1031(0, -0.4, 0));
                    if (rt.stand != null && !rt.stand.method_31481()) rt.stand.setRemote(spot);
                    // smoke trail from the muzzle to the drone
                    for (int j = 1; j <= 8; j++) {
                        class_243 q = m.method_35590(spot, j / 8.0);
                        rt.level().method_14199(SMOKE, q.field_1352, q.field_1351, q.field_1350, 1, 0, 0, 0, 0);
                    }
                    StandProjectileEntity p = fire(rt, spot, e.method_5829().method_1005().method_1020(spot),
                        CROSS_DMG, 8, 2.8, 64);
                    p.homing = e;
                    p.homingDegPerTick = 3f;
                    // The entry is marked relayed so the tick's relay pass never bounces it again.
                    s.rounds.get(s.rounds.size() - 1).relayed = true; // never bounced again
                    rt.soundAt(spot, class_3417.field_14833, 0.35f, 2.0f);
                } else {
                    // drone down: rounds go straight from you
                    fire(rt, m, e.method_5829().method_1005().method_1020(m), CROSS_DMG,
                        8, 3.0, 64);
                }
            }
            // Ticks after the last shot are left so the final rounds can fly before the move ends.
            return t < 42;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            Tags.clear(rt.p, K_ULT);
            if (s.ultTarget != null) Tags.clear(s.ultTarget, K_ULT);
            s.ultTarget = null;
        }
    }

    // ===================================================== the Playbook

    /** Is the drone posted? */
    static boolean npcPosted(Ctx c) { return ((State) c.st()).posted; }

    /** While the NPC holds the scope: let go once the scoped shot is over, hop away
     *  and drop the aim when a foe gets close, otherwise aim at the lead and release
     *  after 18 ticks. */
    static boolean npcScope(Ctx c) {
        boolean held = c.rt.isHeld(Slot.HEAVY.key);
        // When the scope move is no longer running, a held key is released and the call counts as
        // acting.
        if (c.acting() != Slot.HEAVY) { if (held) { c.key(Slot.HEAVY.key, false); return true; } return false; }
        if (!held) return false;
        if (c.enemiesWithin(3.5) > 0 && c.ready(Slot.MOBILITY)) {
            c.tap(Slot.MOBILITY);
            c.key(Slot.HEAVY.key, false);
            return true;
        }
        c.lookAt(npcLead(c), 4);
        if (c.actingFor() >= 18) { c.key(Slot.HEAVY.key, false); return true; }
        return false;
    }

    /** Where the NPC aims: the target's predicted spot, raised by 0.6 of its height. */
    static class_243 npcLead(Ctx c) {
        return c.predict(4).method_1031(0, c.target.method_17682() * 0.6, 0);
    }

    @Override
    public Playbook playbook() {
        return new Playbook("Sniper: keep 12 blocks off, post the drone off to the side of the target where they must move, "
                + "fire past it so rounds come in from its angle, ricochet off it round cover, scope up when they hold still, "
                + "fall back when rushed, crossfire the hurt")
            .range(12).keepAway(7).mobility(0.5f)
            .opt(Opt.tap(Slot.JAB).range(2, 30).lead(3).weight(2).note("rifle"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(4, 30).noLos()
                .when(c -> npcPosted(c) && c.meter() >= 20).weight(5).note("ricochet"))
            .opt(Opt.tap(Slot.SPECIAL_2).range(0, 40).noLos()
                .when(c -> npcPosted(c) && ((State) c.st()).felt.isEmpty() && c.meter() >= 40 && c.enemiesWithin(5) == 0).weight(3).note("read the air"))
            .opt(Opt.tap(Slot.DEFENSIVE).counter())
            .opt(Opt.tap(Slot.MOBILITY).range(0, 5).setup().when(c -> c.closing() || c.enemiesWithin(4) > 0).weight(5).note("fall back"))
            .opt(Opt.tap(Slot.MOBILITY).range(0, 5).setup().when(c -> c.hp() < 0.35f || c.enemyUlting()).weight(12).note("fall back, hurt"))
            .opt(Opt.tap(Slot.ULTIMATE).range(5, 24).noLos()
                .when(c -> c.targetHp() < 0.7f || c.targetStunned() || c.targetLockedFor(12)).weight(10))
            .during(ManhattanTransfer::npcScope)
            .custom(c -> {
                // a scope key still held after the scoped shot ended: let it go
                if (c.rt.isHeld(Slot.HEAVY.key) && c.acting() != Slot.HEAVY) { c.key(Slot.HEAVY.key, false); return true; }
                // scope up at range when no one is close
                if (c.ready(Slot.HEAVY) && c.los && c.dist >= 8 && c.dist <= 32 && !c.threatened()
                    && c.enemiesWithin(6) == 0 && c.me.method_59922().method_43057() < NPC_SCOPE_CHANCE) {
                    c.lookAt(npcLead(c), 4);
                    c.key(Slot.HEAVY.key, true);
                    return true;
                }
                // post the drone off to the side of the line to the target, 3 blocks up
                if (!npcPosted(c) && c.ready(Slot.SIGNATURE) && c.dist > 6 && !c.threatened()) {
                    class_243 me = c.me.method_19538();
                    class_243 to = c.target.method_19538().method_1020(me);
                    class_243 side = new class_243(-to.field_1350, 0, to.field_1352);
                    // When the target stands on the NPC, side is zero, and the drone goes along
                    // the line. Otherwise it goes 5 blocks to the side, 55% of the way to the
                    // target and 3 up.
                    side = side.method_1027() < 0.0001 ? class_243.field_1353 : side.method_1029().method_1021(5.0);
                    c.tapAt(Slot.SIGNATURE,
                        me.method_1019(to.method_1021(0.55)).method_1019(side).method_1031(0, 3, 0));
                    return true;
                }
                return false;
            });
    }
}
