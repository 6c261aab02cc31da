/*
 * Runs a hold-to-charge move: each tick before firing stores the tick count as the charge and
 * emits particles that grow with it. Firing happens at maxCharge, or once the key is no longer
 * held from tick 2 on, through either tick or release. fire copies the min strike and blends its
 * stats toward max by the charge fraction. After that, tick keeps the action alive through
 * recovery, and absorb lets guard point cancel one flagged hit while charging.
 */
package com.beltania.moves;

import com.beltania.combat.Hit;
import com.beltania.stand.Move;
import com.beltania.stand.StandRuntime;

import net.minecraft.class_2398;
import net.minecraft.class_3417;
import net.minecraft.class_3532;

/** Hold to charge: releasing (or hitting max) commits the hit, scaled by how long it was held. */
public class ChargedStrike extends Move {
    public final int maxCharge;
    public final Strike min, max;
    public int recovery = 10;
    public int fullFlags;                 // flags added at full charge only
    public boolean guardPoint;            // while charging, one incoming hit with flag 1 can be absorbed

    public ChargedStrike(String name, int cd, int maxCharge, Strike min, Strike max) {
        super(name, cd);
        this.maxCharge = maxCharge;
        this.min = min;
        this.max = max;
        this.input = "hold";
    }

    public ChargedStrike fullFlags(int f) { this.fullFlags = f; return this; }

    @Override public boolean start(StandRuntime rt) { rt.anim(3); rt.windup(maxCharge); ActionData.reset(rt); return true; }

    @Override public boolean tick(StandRuntime rt, int t) {
        ActionData d = ActionData.of(rt);
        if (!d.fired) {
            d.charge = t;
            if (t % 4 == 0) rt.particles(class_2398.field_11205, rt.origin().method_1019(rt.look()), 2 + t / 4, 0.2, 0.05);
            if (t == maxCharge) {
                rt.sound(class_3417.field_14793.comp_349(), 0.6f, 1.8f);
            }
            // The t >= 2 check means even a very short tap keeps charging until tick 2.
            if (t >= maxCharge || (!rt.isHeld(rt.actionSlot.key) && t >= 2)) fire(rt, d);
            return true;
        }
        return t < d.firedAt + rt.kit.ticks(rt, recovery);
    }

    @Override public void release(StandRuntime rt, int t) {
        ActionData d = ActionData.of(rt);
        if (!d.fired && t >= 2) fire(rt, d);
    }

    protected void fire(StandRuntime rt, ActionData d) {
        d.fired = true;
        d.firedAt = rt.actionT;
        // The fraction is clamped to 0..1. For example, charge 10 of maxCharge 20 gives 0.5, so
        // damage lands halfway between min and max.
        float f = class_3532.method_15363(d.charge / (float) maxCharge, 0, 1);
        Strike s = min.copy();
        s.damage = class_3532.method_16439(f, min.damage, max.damage);
        s.stun = Math.round(class_3532.method_16439(f, min.stun, max.stun));
        s.push = class_3532.method_16436(f, min.push, max.push);
        // Lift, heat and extra flags switch over only at full charge rather than being
        // interpolated.
        s.lift = f >= 1 ? max.lift : min.lift;
        s.reach = class_3532.method_16436(f, min.reach, max.reach);
        if (f >= 1) s.flags(fullFlags | max.flags);
        s.heat = f >= 1 ? max.heat : min.heat;
        rt.anim(4);
        s.hit(rt);
        onFire(rt, f);
    }

    protected void onFire(StandRuntime rt, float charge) { }

    /** With guard point on, absorbs the first incoming hit carrying flag 1 while still charging. */
    public boolean absorb(StandRuntime rt, Hit h) {
        ActionData d = ActionData.of(rt);
        // start calls ActionData.reset, which clears guardPointUsed, so each use absorbs at most
        // one hit.
        if (!guardPoint || d.fired || d.guardPointUsed || !h.has(1)) return false;
        d.guardPointUsed = true;
        rt.sound(class_3417.field_15150, 1.0f, 0.6f);
        rt.particles(class_2398.field_11240, rt.p.method_19538().method_1031(0, 1, 0), 20, 0.4, 0.05);
        return true;
    }
}
