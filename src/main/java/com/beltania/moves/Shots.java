package com.beltania.moves;

import com.beltania.combat.Combat;
import com.beltania.entity.LineEntity;
import com.beltania.entity.SandFigureEntity;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.registry.ModEntities;
import com.beltania.stand.StandRuntime;
import com.beltania.time.TimeEngine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;

/** Projectile authoring kit: creating, spawning and aiming Stand projectiles, lines and figures, plus
 *  scanning and redirecting nearby projectiles. */
public final class Shots {
    private Shots() {}

    /** A configured, not-yet-spawned projectile (configure before {@link #fire}). */
    public static StandProjectileEntity projectile(StandRuntime rt, String visual, float damage, int stun) {
        StandProjectileEntity p = ModEntities.STAND_PROJECTILE.method_5883(rt.level());
        // Creation returned null; it fails loudly rather than returning a projectile that cannot
        // be used.
        if (p == null) throw new IllegalStateException("projectile type missing");
        p.setup(rt.p, visual, damage, stun);
        return p;
    }

    /** Spawn + launch in one call, optionally with time-field grace. */
    public static StandProjectileEntity fire(StandRuntime rt, StandProjectileEntity p, class_243 from, class_243 dir, double speed, int grace) {
        // Launched before spawning so it enters the world already moving.
        p.launch(from, dir, speed);
        // Spawning under grace keeps a projectile fired from inside a frozen field from freezing
        // at once.
        if (grace > 0) TimeEngine.withGrace(grace, () -> rt.level().method_8649(p));
        else rt.level().method_8649(p);
        return p;
    }

    public static StandProjectileEntity fire(StandRuntime rt, StandProjectileEntity p, class_243 from, class_243 dir, double speed) {
        return fire(rt, p, from, dir, speed, 0);
    }

    /** Direction rotated by yaw/pitch offsets (degrees) — the spread primitive. */
    public static class_243 spread(class_243 dir, double yawDeg, double pitchDeg) {
        class_243 d = dir.method_1029();
        // Yaw 0 points along +Z and positive pitch points downward, the same orientation as entity
        // rotations.
        double yaw = Math.atan2(-d.field_1352, d.field_1350) + Math.toRadians(yawDeg);
        // Clamped before asin so rounding on a vertical vector cannot give NaN.
        double pitch = Math.asin(Math.max(-1, Math.min(1, -d.field_1351))) + Math.toRadians(pitchDeg);
        return new class_243(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** A configured, not-yet-spawned line entity. */
    public static LineEntity line(StandRuntime rt, int kind, int color) {
        LineEntity l = ModEntities.LINE.method_5883(rt.level());
        if (l == null) throw new IllegalStateException("line type missing");
        l.setup(rt.p, kind, color);
        return l;
    }

    public static LineEntity addLine(StandRuntime rt, LineEntity l) {
        rt.level().method_8649(l);
        return l;
    }

    /** A configured, not-yet-spawned sand figure for this Stand's kit. */
    public static SandFigureEntity figure(StandRuntime rt, int kind) {
        SandFigureEntity f = ModEntities.SAND_FIGURE.method_5883(rt.level());
        if (f == null) throw new IllegalStateException("figure type missing");
        f.setup(rt.p, kind, rt.kit.id);
        return f;
    }

    /** Live projectiles inside a sphere that aren't the user's own, aren't uncatchable Stand projectiles, and
     *  (unless Stand projectiles) are still moving. */
    public static List<class_1676> enemyProjectiles(class_3218 level, class_1309 user, class_243 center, double radius) {
        List<class_1676> out = new ArrayList<>();
        // The sphere test comes later; the query box is only the bounding cube.
        for (class_1676 p : level.method_18467(class_1676.class, new class_238(center, center).method_1014(radius))) {
            if (p.method_31481()) continue;
            class_1297 owner = p.method_24921();
            if (owner == user) continue; // never our own shots
            if (p instanceof StandProjectileEntity sp && !sp.catchable()) continue; // uncatchable
            // Still vanilla projectiles, such as stuck arrows, are skipped; Stand projectiles
            // count even when still.
            if (p.method_18798().method_1027() < 0.01 && !(p instanceof StandProjectileEntity)) continue;
            if (p.method_19538().method_1025(center) > radius * radius) continue;
            out.add(p);
        }
        return out;
    }

    /** Reassign a projectile to {@code newOwner} and re-aim it. */
    public static void redirect(class_1676 p, class_1309 newOwner, class_243 dir, double speedMult) {
        // Redirected speed is at least 0.8, so slow or stopped shots still leave with force.
        double speed = Math.max(0.8, p.method_18798().method_1033() * speedMult);
        // Clears the old source before tagging the new owner, so damage is not credited to the
        // original shooter.
        Combat.tagSource(p, null);
        Combat.tagSourceFrom(p, newOwner);
        if (p instanceof StandProjectileEntity sp) {
            sp.redirect(newOwner, dir, speed);
        } else {
            p.method_7432(newOwner);
            p.method_18799(dir.method_1029().method_1021(speed));
            // Marks velocity as changed so the new motion is sent to clients.
            p.field_6037 = true;
        }
    }
}
