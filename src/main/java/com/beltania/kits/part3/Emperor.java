package com.beltania.kits.part3;

import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3417;
import net.minecraft.class_3965;

/**
 * Emperor (Hol Horse, Part 3): a gun. Six rounds in the cylinder, reloading by itself six ticks
 * apart once you stop shooting. Aim fills 8/round at 4-16 blocks, 5 beyond, 2 point-blank, +6 for
 * covering your mark.
 *
 * <p>The signature is {@code hold}: while it's held a steered bullet bends up to 14 deg/tick toward
 * the crosshair (or the foe on it) for 2.2 s, and you move at 60% speed. Curve one around their guard
 * and come from the side.
 * Number Two marks a foe: glowing, your rounds home on them (4 deg/tick), and whenever something else
 * hurts them you fire a free 1.2 covering round (once per second).
 */
public class Emperor extends StandKit {

    static final class State {
        int rounds = Emperor.MAX_ROUNDS;
        int lastShot = -1000;
        StandProjectileEntity steering;     // the held bullet Curve Shot is bending right now
        boolean steeringNow;
        StandProjectileEntity markShot;     // Number Two's marking round in flight
        class_1309 marked;
        int markUntil;
        float markHp;
        int coverReadyAt;
        int sprintUntil;
        int duckUntil;
    }

    static final int MAX_ROUNDS = 6;
    static final String BULLET = "emperor_round";

    public Emperor() {
        super("emperor", "Emperor");
        rig = RigFamily.OBJECT;
        heldGrip = new float[]{0, 17f, 4.2f, 0.42f};
        palette = new int[]{0xB8BEC7, 0x4A3A2A, 0xD9A441, 0xFFE9A8};
        modelScale = 0.90f;
        resourceName = "Aim";
        resourceColor = 0xFFE8B84A;
        extraName = "Rounds";
        resourceHow = "Aim fills when your bullets land from mid range (4-16 blocks: +8, farther: +5, point-blank: +2) and when you cover a marked target (+6). Homing Round costs 25, the Volley 60.";
        role = "Mid-range gunslinger / tandem support";
        canonStats = "BBBCEE";
        user = "Hol Horse";
        part = 3;
        plan = "Stay at mid range, bend steered bullets around their guard, and cash in whenever your mark is already under fire.";

        set(Slot.JAB, new QuickShot());
        set(Slot.HEAVY, new FanTheHammer());
        set(Slot.SIGNATURE, new CurveShot());
        set(Slot.SPECIAL_1, new HomingRound());
        set(Slot.SPECIAL_2, new NumberTwo());
        set(Slot.DEFENSIVE, new CowardsDuck());
        set(Slot.MOBILITY, new HitTheRoad());
        set(Slot.ULTIMATE, new Volley());
    }

    @Override
    public Object newState() {
        return new State();
    }

    /* ============================ AI ============================ */

    static int rounds(Ctx c) {
        return ((State) c.st()).rounds;
    }

    static boolean isMarked(Ctx c) {
        State s = (State) c.st();
        // The mark counts only for the current target and only before markUntil.
        return c.target != null && s.marked == c.target && c.now < s.markUntil;
    }

    @Override
    public Playbook playbook() {
        // Home range is 9. The play: keep out, mark them with Number Two, pepper them with quick shots,
        // bend Curve Shots around their guard, fan the hammer into openings, and spend Aim on homing
        // rounds when they're marked, stunned or locked.
        return new Playbook("Hold 6-14 blocks: tag them with Number Two, pepper with quick shots and steered Curve Shots, fan the hammer into openings, spend Aim on Homing Rounds when they're marked or stunned and the Volley to finish; duck and run when they close")
                .range(9).keepAway(4).mobility(0.75f)
                // Tag them early: a marked foe draws homing rounds and free covering shots.
                .opt(Opt.tap(Slot.SPECIAL_2).range(3, 20).lead(2.6).weight(5).when(c -> !isMarked(c)))
                // Pepper from range as they close: steady Aim.
                .opt(Opt.tap(Slot.JAB).range(3.5, 22).lead(3).weight(2).when(c -> rounds(c) > 0))
                // Cylinder dry and someone's in the red zone: pistol-whip them off (1.2, no round to spend).
                .opt(Opt.tap(Slot.JAB).range(0, 2.8).when(c -> rounds(c) <= 0))
                // Fan the hammer when they're committed, rushed, or finally staying put.
                .opt(Opt.tap(Slot.HEAVY).range(4, 16).lead(3).weight(3).when(c ->
                        rounds(c) >= 3 && (c.targetBusy() || c.targetStunned() || c.targetLockedFor(8) || !c.targetFleeing())))
                // Steered Curve Shot onto a moving, unguarded target, from a safe range.
                .opt(Opt.hold(Slot.SIGNATURE, 22).range(5, 22).weight(3).when(c ->
                        rounds(c) > 0 && !c.targetGuarding() && c.targetVel().method_37267() > 0.12))
                // Guarding, or facing us mid-move: curl a Curve Shot in from alternating sides.
                .custom(c -> {
                    // The custom curve play needs the signature ready, a round, line of sight and
                    // a distance of 5 to 20.
                    if (c.ready(Slot.SIGNATURE) && rounds(c) > 0 && c.los && !(c.dist < 5.0) && !(c.dist > 20.0)) {
                        // It runs only when the foe is guarding, or is facing us while busy.
                        if (!c.targetGuarding() && (!c.targetFacingUs(25.0) || !c.targetBusy())) return false;
                        class_243 tc = c.target.method_5829().method_1005();
                        class_243 to = tc.method_1020(c.me.method_33571());
                        class_243 side = new class_243(-to.field_1350, 0.0, to.field_1352).method_1029();
                        // Each use flips the remembered side, so successive curves come in from
                        // alternating flanks.
                        int flip = c.memInt("emp_side") == 0 ? 1 : -1;
                        c.memInt("emp_side", flip > 0 ? 1 : 0);
                        c.holdAt(Slot.SIGNATURE, 26,
                                c.me.method_33571().method_1019(to.method_1021(0.55))
                                        .method_1019(side.method_1021(flip * Math.min(6.0, c.dist * 0.5))));
                        return true;
                    }
                    return false;
                })
                // Once the bullet is out, swing the aim onto the target to steer it home.
                .during(c -> {
                    // The aim swings onto the target only after the bullet has had time to fly
                    // out. At 20 blocks that is 6 ticks.
                    if (c.acting() == Slot.SIGNATURE && c.actingFor() >= Math.max(2, (int) (c.dist * 0.3)))
                        c.lookAt(c.target.method_5829().method_1005(), 3);
                    return false;
                })
                // Banked Aim first: a homing round on whoever's marked, stunned or locked.
                .opt(Opt.tap(Slot.SPECIAL_1).range(4, 32).weight(6).when(c -> isMarked(c) || c.targetStunned() || c.targetLocked()))
                .opt(Opt.tap(Slot.SPECIAL_1).range(6, 32).weight(2).keep(35).when(c -> c.targetFleeing()))
                // Duck a committed attack, but not an ultimate.
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> !c.enemyUlting()))
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.MOBILITY).range(0, 3.5).weight(3).when(c -> rounds(c) <= 1))
                .opt(Opt.tap(Slot.MOBILITY).range(14, 30).gapClose())
                // Volley when it's worth 60 Aim: they're low or marked, locked long, or allies are close.
                .opt(Opt.tap(Slot.ULTIMATE).range(4, 36).weight(9).when(c ->
                        c.targetHp() < 0.55f || isMarked(c) || c.targetLockedFor(16) || c.alliesWithin(16) > 0));
    }

    /* ============================ HUD ============================ */

    @Override
    public float startResource() {
        return 30;
    }

    @Override
    public int extra(StandRuntime rt) {
        return ((State) rt.st()).rounds;
    }

    /** bit 0: the cylinder is dry. */
    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        return s.rounds <= 0 ? 1 : 0;
    }

    /** Steering a curving bullet slows you; Hit the Road speeds you up. */
    @Override
    public float speedMult(StandRuntime rt) {
        State s = (State) rt.st();
        float m = 1f;
        if (s.steeringNow) m *= 0.6f;
        if (rt.now() < s.sprintUntil) m *= 1.45f;
        return m;
    }

    /* ============================ Shared behaviors ============================ */

    /** Muzzle point: in front of you, a little below eye height. Bullets spawn here. */
    static class_243 muzzle(StandRuntime rt) {
        return rt.p.method_33571().method_1019(rt.look().method_1021(0.6)).method_1031(0, -0.12, 0);
    }

    /** Spend one round; false = dry. */
    static boolean useRound(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.rounds <= 0) return false;
        s.rounds--;
        s.lastShot = rt.now();
        return true;
    }

    /** Point-blank shots are easier to land, so they deal a little less. */
    static float pointBlank(StandRuntime rt, float dmg) {
        // The point-blank check is a 2-block ray with 0.5 radius along the look direction. Damage
        // is reduced by 15%.
        class_1309 close = Hitbox.first(rt.level(), rt.p, rt.p.method_33571(), rt.look(), 2.0, 0.5);
        return close != null ? dmg * 0.85f : dmg;
    }

    /** One bullet; while a mark is active it homes gently on the mark. */
    static StandProjectileEntity bullet(StandRuntime rt, float dmg, int stun, class_243 from, class_243 dir, double speed, int life) {
        State s = (State) rt.st();
        StandProjectileEntity b = Shots.projectile(rt, BULLET, dmg, stun);
        b.life = life;
        b.push = 0.3;
        b.size(1f);
        // Mark homing is applied only while the mark is live. Callers may overwrite homing
        // afterward.
        if (s.marked != null && s.marked.method_5805() && rt.now() < s.markUntil) {
            b.homing = s.marked;
            b.homingDegPerTick = 4f;
        }
        Shots.fire(rt, b, from, dir, speed);
        return b;
    }

    static void bang(StandRuntime rt, float pitch) {
        class_243 m = Emperor.muzzle(rt).method_1019(rt.look().method_1021(0.8));
        rt.soundAt(m, class_3417.field_14917, 1.2f, pitch);
        rt.soundAt(m, class_3417.field_15187, 0.8f, 1.7f);
        // A little smoke from the barrel.
        rt.level().method_14199(class_2398.field_11251, m.field_1352, m.field_1351, m.field_1350, 3, 0.05, 0.05, 0.05, 0.01);
    }

    /** Bend {@code cur} toward {@code want} by at most {@code maxDeg} -- slerp, so the turn is smooth. */
    static class_243 rotateToward(class_243 cur, class_243 want, double maxDeg) {
        class_243 c = cur.method_1029(), w = want.method_1029();
        // The dot product is clamped to [-1,1] so rounding error can't push it outside acos's
        // domain and produce NaN.
        double angle = Math.acos(Math.max(-1, Math.min(1, c.method_1026(w))));
        double max = Math.toRadians(maxDeg);
        // Within the turn limit, or with the vectors nearly parallel, it snaps straight to the
        // wanted direction. This also avoids dividing by sin(angle)≈0 below.
        if (angle <= max || angle < 1e-4) return w;
        double sin = Math.sin(angle);
        // This is spherical interpolation between unit vectors: c·sin(θ−max)/sinθ +
        // w·sin(max)/sinθ. It turns exactly max radians along the arc. sinθ can't be near zero
        // here, because angles that small already returned above.
        return c.method_1021(Math.sin(angle - max) / sin).method_1019(w.method_1021(Math.sin(max) / sin)).method_1029();
    }

    /** The foe your crosshair is on (or the nearest one within {@code coneDeg} of it): homing/marking aim. */
    static class_1309 aimTarget(StandRuntime rt, double range, double coneDeg) {
        return HangedMan.aimTarget(rt, range, coneDeg, true);
    }

    /* ============================ Tick / hooks ============================ */

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        // A round reloads every 6 ticks once you've gone 16 without firing.
        if (s.rounds < MAX_ROUNDS && now - s.lastShot >= 16 && (now - s.lastShot - 16) % 6 == 0) {
            s.rounds++;
            rt.sound(class_3417.field_14962, 0.4f, 1.8f);
        }
        if (s.steering != null && s.steering.method_31481()) s.steering = null;
        if (s.markShot != null && s.markShot.method_31481()) s.markShot = null;
        if (s.marked != null) {
            class_1309 m = s.marked;
            // The mark ends on death, on a world change, on expiry, or once the target is more
            // than 48 blocks away.
            if (!m.method_5805() || m.method_37908() != rt.p.method_37908() || now >= s.markUntil
                    || m.method_5739(rt.p) > 48) {
                s.marked = null;
            } else {
                float hp = m.method_6032();
                // "Cover the mark": whenever anyone ELSE hurts the marked thing, fire a free covering round into it.
                if (hp < s.markHp - 0.01f && now - rt.lastHitDealt > 2 && now >= s.coverReadyAt && rt.summoned) {
                    s.coverReadyAt = now + 20;
                    class_243 from = muzzle(rt);
                    // Fire the cover shot under Number Two's slot, not the slot currently in use.
                    Slot outer = rt.curSlot;
                    rt.curSlot = Slot.SPECIAL_2;
                    StandProjectileEntity b;
                    try {
                        b = bullet(rt, 1.2f, 4, from, m.method_5829().method_1005().method_1020(from), 2.0, 40);
                    } finally {
                        rt.curSlot = outer;
                    }
                    b.homing = m;
                    b.homingDegPerTick = 12f;
                    rt.addResource(6);
                    bang(rt, 1.4f);
                }
                // The baseline is refreshed every tick, whether or not a cover shot fired. A drop
                // that was not covered therefore never triggers a late shot.
                s.markHp = hp;
                if (now % 5 == 0)
                    rt.level().method_14199(class_2398.field_11205,
                            m.method_23317(), m.method_23318() + m.method_17682() + 0.3, m.method_23321(),
                            2, 0.15, 0.05, 0.15, 0.0);
            }
        }
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Only this user's own Emperor bullets count. Hits by other projectiles or other visuals
        // give no Aim and set no mark.
        if (!(hit.via instanceof StandProjectileEntity b) || b.ownerId() != rt.p.method_5628()
                || !BULLET.equals(b.visual())) return;
        State s = (State) rt.st();
        class_1309 t = hit.target;
        // Number Two lands unblocked: the mark is set.
        if (b == s.markShot && !hit.blocked) {
            s.marked = t;
            s.markUntil = rt.now() + 120;
            s.markHp = t.method_6032();
            t.method_6092(new class_1293(class_1294.field_5912, 120, 0, false, false));
            rt.soundAt(t.method_19538(), class_3417.field_15204.comp_349(), 1.5f, 1.5f);
            s.markShot = null;
        }
        // Aim by the distance you shot from.
        if (hit.has(64)) return;
        double d = rt.p.method_5739(t);
        // Aim depends on distance: under 4 blocks gives +2, 4 to 16 gives +8, beyond gives +5. For
        // example, a hit from 10 blocks gives 8.
        rt.addResource(d < 4 ? 2 : d <= 16 ? 8 : 5);
    }

    /** Coward's Duck: the first real hit inside the window is halved. */
    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        // Only one hit is halved. duckUntil is cleared on use, and hits flagged 32 or 64 pass
        // through at full damage.
        if (rt.now() < s.duckUntil && !hit.has(32) && !hit.has(64)) {
            s.duckUntil = 0;
            hit.damage *= 0.5f;
            rt.sound(class_3417.field_14625, 0.8f, 1.6f);
        }
        return false; // not absorbed -- it still hurts, just less
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        // The glow is removed only while the mark is live, so glowing from elsewhere is not
        // stripped after the mark has expired.
        if (s.marked != null && s.marked.method_5805() && rt.now() < s.markUntil)
            s.marked.method_6016(class_1294.field_5912);
        s.duckUntil = 0;
        s.steering = null;
        s.steeringNow = false;
        s.marked = null;
        s.markShot = null;
        s.sprintUntil = 0;
    }

    /* ============================ Moves ============================ */

    /** Speed shooting: each press fires a round (or pistol-whips when dry). Chain 3 = pause. */
    static final class QuickShot extends Move {
        static final Strike WHIP = Strike.of(1.2f).reach(2.8).stun(6).push(0.5).sound(class_3417.field_14670, 1.8f);

        QuickShot() {
            super("Quick Shot", 0);
            info = "Strings of 3 shots 10 ticks apart, then a 22-tick rest: 0.9 dmg + 5 stun each (85% within 2 blocks), one round each. 6 rounds; one reloads every 6 ticks after 16 without shooting. Empty: pistol-whip, 1.2 - swat away whoever rushes you while the cylinder refills";
        }

        @Override
        public boolean start(StandRuntime rt) {
            int s = rt.actionSlot.ordinal();
            // The chain counter resets after more than 14 ticks without a press. A string of 3
            // then triggers the 22-tick rest.
            if (rt.now() - rt.chainAt[s] > 14) rt.chain[s] = 0;
            rt.anim(11);
            rt.windup(2);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 2) {
                if (useRound(rt)) {
                    class_243 from = muzzle(rt);
                    bullet(rt, pointBlank(rt, 0.9f), 5, from, rt.look(), 3.0, 22);
                    bang(rt, 1.8f);
                } else {
                    rt.anim(2);
                    WHIP.hit(rt);
                }
                int s = rt.actionSlot.ordinal();
                rt.chain[s]++;
                rt.chainAt[s] = rt.now();
                if (rt.chain[s] >= 3) {
                    rt.chain[s] = 0;
                    rt.setCooldown(rt.actionSlot, 22);
                }
            }
            // The shot lands on tick 2 and the action holds until tick 10, which gives the 10-tick
            // spacing between presses.
            return t < 10;
        }

        @Override
        public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Pistol Whip" : name;
        }
    }

    /** A tight three-round fan, each bullet its own round. */
    static final class FanTheHammer extends Move {
        FanTheHammer() {
            super("Fan the Hammer", 80);
            stamina = 10;
            info = "8-tick cock, then 3 shots (one round each) 2 ticks apart in a 4-degree fan: 0.9 dmg + 4 stun each, 2.7 total";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (((State) rt.st()).rounds <= 0) {
                rt.deny("Out of rounds");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(8);
            rt.sound(class_3417.field_15011, 1.0f, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 3) rt.sound(class_3417.field_14962, 1.0f, 0.7f);
            if (t == 8 || t == 10 || t == 12) {
                if (useRound(rt)) {
                    rt.anim(4);
                    // The order is tick 8 straight, tick 10 at −4°, tick 12 at +4°. A dry cylinder
                    // mid-fan just skips the rest of the shots.
                    double yaw = t == 8 ? 0 : (t == 10 ? -4 : 4);  // center, then either side
                    bullet(rt, pointBlank(rt, 0.9f), 4, muzzle(rt), Shots.spread(rt.look(), yaw, 0), 3.0, 22);
                    bang(rt, 1.5f);
                }
            }
            return t < 18;
        }
    }

    /** Hold to steer a round for up to 44 ticks. Release early to leave it on its current heading. */
    static final class CurveShot extends Move {
        CurveShot() {
            super("Curve Shot", 50);
            stamina = 6;
            input = "hold";
            info = "Fire one round (2.5 dmg, 5 stun) and steer it with your crosshair while held, up to 14 deg/tick for 2.2 s. Curl it round to hit from the side and skip their guard. You move at 60% while steering";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (((State) rt.st()).rounds <= 0) {
                rt.deny("Out of rounds");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // canStart already ensured a round, so the result is ignored here.
            useRound(rt);
            // Launch speed is 1.5 with a 45-tick life, one tick longer than steering can last.
            s.steering = bullet(rt, 2.5f, 5, muzzle(rt), rt.look(), 1.5, 45);
            s.steeringNow = true;
            rt.anim(11);
            bang(rt, 1.2f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            StandProjectileEntity b = s.steering;
            // Steering stops when the bullet is gone, has left state 0, or past tick 44. Together
            // with the 45-tick life, that caps steering at 2.2 s.
            if (b == null || b.method_31481() || b.state() != 0 || t > 44) return false;
            // The curve holds only while the input does -- release and it flies straight on.
            if (t > 2 && !rt.isHeld(rt.actionSlot.key)) return false;
            class_243 eye = rt.p.method_33571();
            class_1309 aimed = aimTarget(rt, 48, 3);
            class_243 want;
            if (aimed != null) {
                want = aimed.method_5829().method_1005();
            } else {
                class_3965 r = Hitbox.blockRay(rt.level(), eye, rt.look(), 48, rt.p);
                want = r.method_17783() == class_239.class_240.field_1333
                        ? eye.method_1019(rt.look().method_1021(48)) : r.method_17784();
            }
            class_243 to = want.method_1020(b.method_19538());
            // Below 0.5 blocks from the aim point the direction is unstable, so the heading is
            // left alone.
            if (to.method_1027() > 0.25) {
                class_243 v = b.method_18798();
                // Speed is floored at 1.2, so a bullet that has slowed picks up again while
                // steered.
                double speed = Math.max(1.2, v.method_1033());
                b.method_18799(rotateToward(v, to, 14).method_1021(speed));
                // Marks the velocity as changed so the new heading is sent to clients.
                b.field_6037 = true;
            }
            if (t % 2 == 0)
                rt.level().method_14199(class_2398.field_11205,
                        b.method_23317(), b.method_23318(), b.method_23321(), 1, 0.0, 0.0, 0.0, 0.0);
            return true;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            State s = (State) rt.st();
            s.steeringNow = false;
            s.steering = null;
        }
    }

    /** A slow round paid with Aim that curls onto whoever you're looking at -- stronger if they're stunned, rooted or marked. */
    static final class HomingRound extends Move {
        HomingRound() {
            super("Homing Round", 100);
            stamina = 6;
            resourceCost = 25;
            info = "25 Aim, no round used: slow bullet (1.1 b/t, 3.5 s) homing 9 deg/tick on the target in your sights: 2.5 dmg + 6 stun. Target stunned, rooted or marked: 16 deg/tick and 3 dmg";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 25) {
                rt.deny("Needs 25 Aim");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            rt.spendResource(25);
            class_1309 t = aimTarget(rt, 40, 15);
            boolean tandem = false;
            if (t != null) {
                Status st = Status.of(t);
                int now = rt.now();
                // Tandem takes a stun or root at fire time, or the marked foe. It raises damage to
                // 3 and homing to 16°/tick.
                tandem = st.stunned(now) || st.rooted(now) || t == s.marked;
            }
            StandProjectileEntity b = bullet(rt, tandem ? 3.0f : 2.5f, 6,
                    muzzle(rt), rt.look(), 1.1, 70);
            // With no foe in the 15° cone the round flies straight, but the Aim is still spent.
            if (t != null) {
                b.homing = t;
                b.homingDegPerTick = tandem ? 16f : 9f;
            }
            b.size(1.3f);
            rt.anim(11);
            bang(rt, 0.9f);
            return false;
        }
    }

    /** The tandem tag: mark a foe, then fire free covering rounds whenever something else hurts it. */
    static final class NumberTwo extends Move {
        NumberTwo() {
            super("Number Two", 260);
            stamina = 6;
            info = "Fast marking shot (1 dmg, 4 stun, no round). On hit: marked 6 s - glowing for everyone, your bullets home 4 deg/tick on it, and whenever anything else hurts it you fire a free 1.2 covering shot (once per second, +6 Aim)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            s.markShot = bullet(rt, 1.0f, 4, muzzle(rt), rt.look(), 2.6, 24);
            // bullet() may have set mark-homing onto an existing mark, and this clears it.
            s.markShot.homing = null;  // the mark doesn't curve
            rt.anim(11);
            bang(rt, 2.0f);
            return false;
        }
    }

    /** A side hop with an 8-tick window that halves the next hit, plus a snap shot at whoever is in front. */
    static final class CowardsDuck extends Move {
        CowardsDuck() {
            super("Coward's Duck", 120);
            info = "Hop 2 blocks sideways; for 8 ticks the next hit (not binds/ultimates) deals half. Plus a snap shot (1.2, one round) at whoever is in front. 14 ticks recovery after";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ((State) rt.st()).duckUntil = rt.now() + 8;
            class_243 f = rt.flatLook();
            class_243 right = new class_243(-f.field_1350, 0, f.field_1352);
            // The hop goes to the side the player is moving toward. With no sideways input it goes
            // right.
            double side = rt.moveVec.method_1026(right) < 0 ? -1 : 1;
            rt.velocity(right.method_1021(side * 0.7).method_1019(f.method_1021(-0.2)).method_1031(0, 0.18, 0));
            class_1309 t = aimTarget(rt, 20, 35);
            // The snap shot spends a round only when a target is found, so an empty cone keeps the
            // round.
            if (t != null && useRound(rt)) {
                class_243 from = muzzle(rt);
                bullet(rt, 1.2f, 4, from, t.method_5829().method_1005().method_1020(from), 3.0, 14);
                bang(rt, 1.9f);
            }
            rt.anim(20);
            rt.sound(class_3417.field_14706, 0.5f, 1.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 8) rt.recover(14);
            return t < 8;
        }
    }

    /** "Hit the road" -- short sprint window that reloads two rounds. */
    static final class HitTheRoad extends Move {
        HitTheRoad() {
            super("Hit the Road", 120);
            stamina = 8;
            info = "2.5 s at +45% speed, shooting freely; reloads 2 rounds at once";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            s.sprintUntil = rt.now() + 50;
            // At most 2 rounds are added, capped at 6.
            s.rounds = Math.min(MAX_ROUNDS, s.rounds + 2);
            rt.sound(class_3417.field_14987, 1.0f, 1.2f);
            rt.particles(class_2398.field_11204, rt.p.method_19538().method_1031(0, 0.1, 0), 6, 0.3, 0.02);
            return false;
        }
    }

    /** Six-shot upward salvo that homes onto the target. Can't be caught or reflected; solids stop it. */
    static final class Volley extends Move {
        Volley() {
            super("Emperor's Volley", 800);
            resourceCost = 60;
            info = "60 Aim: 16-tick telegraph (hammer clicks), then 6 bullets fan out upward and home 9 deg/tick onto the target from every side: 1.5 each, 9 max. They can't be caught or reflected; a roof or a dome stops them";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60) {
                rt.deny("Needs 60 Aim");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            class_1309 t = aimTarget(rt, 40, 20);
            if (t == null) {
                // With no target, no Aim is spent and the action ends after 2 ticks with 12
                // recovery.
                d.flag = false;
                rt.deny("No target");
                rt.recover(12);
                return true;
            }
            d.flag = true;
            d.target = t;
            rt.spendResource(60);
            rt.anim(7);
            rt.windup(16);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            if (!d.flag) return t < 2;
            if (t < 16 && t % 4 == 0) rt.sound(class_3417.field_14962, 1.2f, 0.6f + t * 0.03f);
            if (t == 16) {
                class_1309 target = d.target;
                rt.anim(11);
                for (int i = 0; i < 6; i++) {
                    // Six directions are spaced 60° apart around a ring and tilted upward (y 1.0
                    // against 0.7 outward).
                    double a = i * Math.PI / 3.0;
                    class_243 dir = new class_243(Math.cos(a) * 0.7, 1.0, Math.sin(a) * 0.7);
                    StandProjectileEntity b = bullet(rt, 1.5f, 6, muzzle(rt), dir, 1.3, 70);
                    b.flags(64);                 // can't be caught or reflected
                    // If the target died during the 16-tick telegraph, the bullets fly unhomed.
                    if (target != null && target.method_5805()) {
                        b.homing = target;
                        b.homingDegPerTick = 9f;
                    }
                }
                bang(rt, 0.8f);
                rt.sound(class_3417.field_14917, 1.5f, 0.6f);
            }
            return t < 20;
        }
    }
}
