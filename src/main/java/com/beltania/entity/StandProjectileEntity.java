/*
 * Runs arena projectiles whose ending depends on behavior. NORMAL shots vanish on impact, ANKH
 * shots explode, RAPIER shots ricochet and then lie on the ground for pickup, and ROLLER shots
 * knock back everything in a radius. Callers use setup and launch, and may set public fields such
 * as damage, life, homing or listener. The per-tick update branches on STATE: it counts life down
 * while FLYING or ORBIT, and uses a separate ground timer while GROUNDED. Hits go through Hit and
 * Combat on the server only, and listener reports landing, pickup and expiry to whoever spawned
 * the shot.
 */
package com.beltania.entity;

import com.beltania.block.StandBlocks;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.moves.Hitbox;
import com.beltania.registry.ModBlocks;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1682;
import net.minecraft.class_1937;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

/// Arena projectiles, server-authoritative. One entity type whose per-kind handling is
/// selected by a [Behavior].
public class StandProjectileEntity extends class_1682 implements Owned {
    /**
     * STATE holds FLYING, GROUNDED or ORBIT and selects the branch the update runs. OWNER_ID
     * mirrors the owner so the Owned interface works from tracked data.
     */
    private static final class_2940<String> VISUAL = class_2945.method_12791(StandProjectileEntity.class, class_2943.field_13326);
    private static final class_2940<Integer> OWNER_ID = class_2945.method_12791(StandProjectileEntity.class, class_2943.field_13327);
    private static final class_2940<Float> SIZE = class_2945.method_12791(StandProjectileEntity.class, class_2943.field_13320);
    private static final class_2940<Integer> STATE = class_2945.method_12791(StandProjectileEntity.class, class_2943.field_13327);
    public static final int FLYING = 0, GROUNDED = 1, ORBIT = 2;

    public enum Behavior { NORMAL, ANKH, RAPIER, ROLLER }

    /**
     * These values are copied into each Hit this shot deals.
     */
    public float damage = 1.0f;
    public int stun;
    public double push;
    public double lift;
    /**
     * A bit mask that starts at 2; bits 0x04 and 0x40 are tested below. flags() can only add bits,
     * so the default 2 cannot be removed through it.
     */
    public int flags = 2;
    public int heat;
    /**
     * Flying or orbit lifetime in ticks, decremented once per server update. Defaults to 60.
     */
    public int life = 60;
    public Behavior behavior = Behavior.NORMAL;
    /**
     * Remaining RAPIER bounces; each bounce uses one up.
     */
    public int ricochets;
    /**
     * Returned by the method_7490 override. It is 0 unless a caller sets it.
     */
    public double gravity;
    /**
     * explode raises this to at least 1.5.
     */
    public double explodeRadius;
    /**
     * Steered toward only while it is alive and homingDegPerTick is positive. redirect clears it.
     */
    public class_1309 homing;
    public float homingDegPerTick;
    /// Observer: (projectile, what happened). LANDED fires when it lands or rolls out;
    /// PICKED_UP when the owner collects it from the ground; EXPIRED when it times out there.
    public interface Listener { void event(StandProjectileEntity projectile, int eventType); }
    public Listener listener;
    public static final int EVENT_LANDED = 0, EVENT_PICKED_UP = 1, EVENT_EXPIRED = 2;

    /**
     * Ticks a GROUNDED shot waits for its owner; land sets it to 160.
     */
    private int groundLife;

    public StandProjectileEntity(class_1299<? extends StandProjectileEntity> type, class_1937 level) {
        super(type, level);
    }

    /**
     * Stores the owner both as the projectile owner and in OWNER_ID, and tags the combat source
     * from it. Returns this for chaining.
     */
    public StandProjectileEntity setup(class_1309 owner, String visual, float damage, int stun) {
        this.method_7432(owner);
        this.field_6011.method_12778(VISUAL, visual);
        this.field_6011.method_12778(OWNER_ID, owner.method_5628());
        Combat.tagSourceFrom(this, owner);
        this.damage = damage;
        this.stun = stun;
        return this;
    }

    /// Places the shot at `from`, sends it along `dir` at `speed`, and faces it along
    /// the flight path.
    public StandProjectileEntity launch(class_243 from, class_243 dir, double speed) {
        this.method_5814(from.field_1352, from.field_1351, from.field_1350);
        // For example, dir (3,0,4) at speed 2 gives v = (1.2,0,1.6). That yields yaw
        // atan2(1.2,1.6) ≈ 36.87°, a horizontal length h of 2, and pitch 0.
        class_243 v = dir.method_1029().method_1021(speed);
        this.method_18799(v);
        double h = v.method_37267();
        this.method_36456((float) Math.toDegrees(Math.atan2(v.field_1352, v.field_1350)));
        this.method_36457((float) Math.toDegrees(Math.atan2(v.field_1351, h)));
        // Copies the new yaw and pitch into field_5982 and field_6004 too, so both pairs agree
        // right after launch.
        this.field_5982 = this.method_36454();
        this.field_6004 = this.method_36455();
        return this;
    }

    public StandProjectileEntity size(float s) { this.field_6011.method_12778(SIZE, s); return this; }
    public StandProjectileEntity flags(int f) { this.flags |= f; return this; }

    @Override
    protected void method_5693(class_2945.class_9222 b) {
        b.method_56912(VISUAL, "orb");
        b.method_56912(OWNER_ID, -1);
        b.method_56912(SIZE, 1f);
        b.method_56912(STATE, FLYING);
    }

    public String visual() { return this.field_6011.method_12789(VISUAL); }
    public float size() { return this.field_6011.method_12789(SIZE); }
    public int state() { return this.field_6011.method_12789(STATE); }
    public void setState(int s) { this.field_6011.method_12778(STATE, s); }
    @Override public int ownerId() { return this.field_6011.method_12789(OWNER_ID); }
    @Override protected double method_7490() { return gravity; }

    /// Only flying shots without the 0x40 flag can be caught; rollers never.
    public boolean catchable() { return state() == FLYING && (flags & 0x40) == 0 && behavior != Behavior.ROLLER; }

    /**
     * Hands the shot to a new owner and relaunches it from its current position. Homing is dropped
     * so it cannot turn back. Life is raised to at least 40, so life 12 becomes 40 while life 55
     * stays 55.
     */
    public void redirect(class_1309 newOwner, class_243 dir, double speed) {
        this.method_7432(newOwner);
        this.field_6011.method_12778(OWNER_ID, newOwner.method_5628());
        this.homing = null;
        this.life = Math.max(this.life, 40);
        launch(this.method_19538(), dir, speed);
        this.field_6037 = true;
    }

    @Override
    public void method_5773() {
        int s = state();
        // Orbiting shots only run method_5670 and count down life on the server. The return skips
        // the superclass update.
        if (s == ORBIT) {
            this.method_5670();
            if (!this.method_37908().field_9236 && --life <= 0) this.method_31472();
            return;
        }
        // Grounded shots use groundedTick instead of life.
        if (s == GROUNDED) {
            this.method_5670();
            if (!this.method_37908().field_9236) groundedTick();
            return;
        }
        if (!this.method_37908().field_9236) {
            // On expiry, RAPIER lands where it is, ANKH explodes before being discarded, and other
            // shots are simply discarded.
            if (--life <= 0) {
                if (behavior == Behavior.RAPIER) {
                    land(this.method_19538());
                } else {
                    if (behavior == Behavior.ANKH) explode(this.method_19538());
                    this.method_31472();
                }
                return;
            }
            class_3218 sl = (class_3218) this.method_37908();
            // a is the current position and b is where this tick's velocity leads.
            class_243 a = this.method_19538(), b = a.method_1019(this.method_18798());
            // strike everything along this tick's path
            LineEntity.strikeAlong(sl, a, b, 0.3, owner(), this.flags);
            // shots without the 0x04 / 0x40 flags are put out by stand fire
            if ((this.flags & 0x44) == 0 && behavior != Behavior.ROLLER
                    && this.method_37908().method_8320(this.method_24515()).method_27852(ModBlocks.STAND_FIRE)) {
                sl.method_14199(class_2398.field_11237, this.method_23317(), this.method_23318(), this.method_23321(), 6, 0.1, 0.1, 0.1, 0.02);
                Combat.sound(this, class_3417.field_15102, 0.6f, 1.4f);
                if (behavior == Behavior.RAPIER) land(this.method_19538()); else this.method_31472();
                return;
            }
            // A dead or missing target simply stops the steering.
            if (homing != null && homing.method_5805() && homingDegPerTick > 0) steer();
            // Bit 4 adds particles on every even tick, spread scaled by size.
            if ((this.flags & 4) != 0 && this.field_6012 % 2 == 0)
                sl.method_14199(class_2398.field_11240, this.method_23317(), this.method_23318(), this.method_23321(), 2,
                        0.1 * size(), 0.1 * size(), 0.1 * size(), 0.01);
            if (behavior == Behavior.ROLLER && this.field_6012 % 2 == 0)
                sl.method_14199(class_2398.field_11237, this.method_23317(), this.method_23318(), this.method_23321(), 2, 0.8, 0.3, 0.8, 0);
        }
        // Only FLYING shots reach the superclass update, since both earlier branches return before
        // it.
        super.method_5773();
    }

    /// Turn the shot toward its homing target at a capped degree rate.
    private void steer() {
        class_243 v = this.method_18798();
        double speed = v.method_1033();
        class_243 want = homing.method_5829().method_1005().method_1020(this.method_19538()).method_1029();
        class_243 cur = v.method_1029();
        double angle = Math.acos(Math.max(-1, Math.min(1, cur.method_1026(want))));
        double max = Math.toRadians(homingDegPerTick);
        class_243 next = (angle <= max) ? want
                : cur.method_1021(Math.sin(angle - max)).method_1019(want.method_1021(Math.sin(max))).method_1029();
        this.method_18799(next.method_1021(speed));
    }

    /**
     * Null when the owner is unset or is not a living entity.
     */
    private class_1309 owner() {
        class_1297 o = this.method_24921();
        return o instanceof class_1309 le ? le : null;
    }

    @Override
    protected boolean method_26958(class_1297 e) {
        if (state() != FLYING) return false;
        if (!(e instanceof class_1309) || !e.method_5805() || !e.method_5863()) return false;
        if (e.method_5628() == ownerId()) return false;
        if (e instanceof Owned o && o.ownerId() == ownerId()) return false;
        if (e instanceof class_1657 p && p.method_7325()) return false;
        return true;
    }

    @Override
    protected void method_7454(class_3966 result) {
        // Server only, and only for living targets.
        if (this.method_37908().field_9236 || !(result.method_17782() instanceof class_1309 target)) return;
        if (behavior == Behavior.ANKH) {
            explode(result.method_17784());
            this.method_31472();
            return;
        }
        // Rollers burst at their own position rather than at the target.
        if (behavior == Behavior.ROLLER) {
            roll(this.method_19538());
            return;
        }
        Hit h = Hit.of(owner(), target, damage).via(this).stun(stun).push(push, lift).flags(flags).heat(heat);
        // Knockback follows the flight direction. The origin is placed one tick back along the
        // path.
        h.pushDir = this.method_18798();
        h.origin = this.method_19538().method_1020(this.method_18798());
        Combat.hit(h);
        if (behavior == Behavior.RAPIER) {
            // Lands 0.8 blocks back along the flight line from the target. For example, velocity
            // (0,0,2) with the target at z=10 puts it at z=9.2.
            land(target.method_19538().method_1019(this.method_18798().method_1029().method_1021(-0.8)));
        } else {
            this.method_31472();
        }
    }

    @Override
    protected void method_24920(class_3965 result) {
        // The superclass handler runs before the behavior switch.
        super.method_24920(result);
        if (this.method_37908().field_9236) return;
        class_3218 sl = (class_3218) this.method_37908();
        switch (behavior) {
            case ANKH -> { explode(result.method_17784()); this.method_31472(); }
            case RAPIER -> {
                if (ricochets > 0) {            // bounce off the struck face, slower each time
                    ricochets--;
                    class_243 v = this.method_18798();
                    // Reflects the velocity with r = v − 2(v·n)n. For example, v (1,0,-2) on a
                    // face with normal (0,0,1) gives r (1,0,2), relaunched at 0.9 of the speed and
                    // starting 0.2 out from the face.
                    class_243 nrm = new class_243(result.method_17780().method_10148(), result.method_17780().method_10164(), result.method_17780().method_10165());
                    class_243 r = v.method_1020(nrm.method_1021(2 * v.method_1026(nrm)));
                    class_243 at = result.method_17784().method_1019(nrm.method_1021(0.2));
                    this.method_5814(at.field_1352, at.field_1351, at.field_1350);
                    launch(at, r, v.method_1033() * 0.9);
                    sl.method_14199(class_2398.field_11205, at.field_1352, at.field_1351, at.field_1350, 12, 0.1, 0.1, 0.1, 0.3);
                    Combat.sound(this, class_3417.field_14833, 0.4f, 2.0f);
                } else {
                    // settle just outside the struck face
                    class_243 at = result.method_17784()
                            .method_1019(class_243.method_24954(result.method_17780().method_10163()).method_1021(0.25));
                    land(at);
                }
            }
            // Rollers burst at the point where they struck the block.
            case ROLLER -> roll(result.method_17784());
            default -> {
                // Bit 4 picks the alternate particle type.
                sl.method_14199((this.flags & 4) != 0 ? class_2398.field_11240 : class_2398.field_11205,
                        this.method_23317(), this.method_23318(), this.method_23321(), 5, 0.1, 0.1, 0.1, 0.05);
                this.method_31472();
            }
        }
    }

    /// Detonate now, without waiting for life to run out.
    public void detonateNow() {
        if (this.method_31481() || this.method_37908().field_9236) return;
        explode(this.method_19538());
        this.method_31472();
    }

    /// Blast: hits everything in the radius, sets a fire ring and vitrifies the ground.
    private void explode(class_243 at) {
        class_3218 sl = (class_3218) this.method_37908();
        double r = Math.max(1.5, explodeRadius);
        for (class_1309 e : Hitbox.sphere(sl, owner(), at, r)) {
            Hit h = Hit.of(owner(), e, damage).via(this).stun(stun).push(push, lift).flags(flags | 4).heat(heat);
            h.origin = at;  // shove away from the detonation point
            Combat.hit(h);
        }
        LineEntity.strikeAlong(sl, at.method_1031(-r, 0, 0), at.method_1031(r, 0, 0), r, owner(), 6);
        LineEntity.strikeAlong(sl, at.method_1031(0, 0, -r), at.method_1031(0, 0, r), r, owner(), 6);
        // light the ground and vitrify it
        StandBlocks.fireRing(sl, at, r, 5, owner(), Combat.sourceOf(this));
        StandBlocks.vitrify(sl, at, r);
        sl.method_14199(class_2398.field_11240, at.field_1352, at.field_1351, at.field_1350, 60, r * 0.4, r * 0.3, r * 0.4, 0.08);
        sl.method_14199(class_2398.field_11236, at.field_1352, at.field_1351, at.field_1350, 1, 0, 0, 0, 0);
        Combat.sound(this, class_3417.field_15152.comp_349(), 0.9f, 1.3f);
        Combat.sound(this, class_3417.field_14970, 1.0f, 0.6f);
    }

    /// Roller impact: hits and knocks back everyone nearby, then disappears.
    private void roll(class_243 at) {
        if (this.method_31481()) return;
        class_3218 sl = (class_3218) this.method_37908();
        for (class_1309 e : Hitbox.sphere(sl, owner(), at, 4)) {
            Hit h = Hit.of(owner(), e, damage).via(this).stun(20).push(2.5, 0.4).flags(flags);
            h.origin = at;
            Combat.hit(h);
        }
        if (listener != null) listener.event(this, EVENT_LANDED);
        sl.method_14199(class_2398.field_11221, at.field_1352, at.field_1351, at.field_1350, 1, 0, 0, 0, 0);
        sl.method_14199(class_2398.field_11204, at.field_1352, at.field_1351, at.field_1350, 40, 2.0, 0.4, 2.0, 0.1);
        Combat.sound(this, class_3417.field_15152.comp_349(), 2.0f, 0.6f);
        Combat.sound(this, class_3417.field_14833, 1.5f, 0.5f);
        this.method_31472();
    }

    /// Stops the shot at `at` and leaves it on the ground for its owner to collect.
    private void land(class_243 at) {
        this.method_5814(at.field_1352, at.field_1351, at.field_1350);
        this.method_18799(class_243.field_1353);
        this.method_5875(true);
        setState(GROUNDED);
        this.groundLife = 160;
        this.method_5834(true);
        Combat.sound(this, class_3417.field_14785, 0.4f, 1.8f);
        if (listener != null) listener.event(this, EVENT_LANDED);
    }

    /**
     * Discards silently, with no event, if the owner is missing or dead. Pickup happens when the
     * owner's box, grown by 0.6, contains the shot's position or overlaps its box. The ground
     * timer only counts down on ticks without such contact, and EXPIRED fires when it reaches
     * zero.
     */
    private void groundedTick() {
        class_1309 owner = owner();
        if (owner == null || !owner.method_5805()) { this.method_31472(); return; }
        if (!owner.method_5829().method_1014(0.6).method_1006(this.method_19538())
                && !owner.method_5829().method_1014(0.6).method_994(this.method_5829())) {
            if (--groundLife <= 0) { if (listener != null) listener.event(this, EVENT_EXPIRED); this.method_31472(); }
            return;
        }
        Combat.sound(this, class_3417.field_14862.comp_349(), 0.8f, 1.4f);
        if (listener != null) listener.event(this, EVENT_PICKED_UP);
        this.method_31472();
    }

    /// A grounded shot struck by anyone but its owner is knocked up to 4 blocks along the
    /// attacker's facing, stopping short of walls.
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // Returns false, leaving the shot where it is, on the client, when not grounded, without a
        // source entity, or when struck by its owner.
        if (this.method_37908().field_9236 || state() != GROUNDED) return false;
        class_1297 by = source.method_5529();
        if (by == null || by.method_5628() == ownerId()) return false;
        class_243 dir = by.method_5720();
        // The facing is flattened and scaled to 4. For example, a look vector (0.6,-0.8,0) becomes
        // a 4-block shove along +x.
        class_243 to = this.method_19538().method_1019(new class_243(dir.field_1352, 0, dir.field_1350).method_1029().method_1021(4.0));
        class_243 wall = Hitbox.blockHit((class_3218) this.method_37908(), this.method_19538(),
                to.method_1020(this.method_19538()), 4.0, this);
        // If a block lies in the way, the shot stops 0.3 short of it, measured back along the
        // flattened facing.
        if (wall != null) to = wall.method_1020(new class_243(dir.field_1352, 0, dir.field_1350).method_1029().method_1021(0.3));
        this.method_5814(to.field_1352, to.field_1351, to.field_1350);
        Combat.sound(this, class_3417.field_24061, 1.0f, 1.6f);
        return true;
    }

    /**
     * True only while GROUNDED, the same state that method_5643 above requires before it moves the
     * shot.
     */
    @Override public boolean method_5863() { return state() == GROUNDED; }
    @Override public boolean method_31746() { return false; }
    /**
     * Both tag methods are empty, so none of the fields above are saved or loaded.
     */
    @Override public void method_5652(class_2487 tag) {}
    @Override public void method_5749(class_2487 tag) {}
}
