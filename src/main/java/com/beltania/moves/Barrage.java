/*
 * Runs a held rapid-hit move through the start, tick, release and end callbacks on a StandRuntime.
 * start resets the per-action scratch and marks the Stand as barraging, and tick drains stamina
 * and lands the hit strike every interval ticks. When the key is released, time runs out or
 * stamina is gone, finish lands the finisher and tick then only counts down recovery. While locked
 * in a clash with another barrage, ticks only play grinding sounds, and end clears motion and
 * resolves any clash through Combat.
 */
package com.beltania.moves;

import com.beltania.combat.Combat;
import com.beltania.stand.Move;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import net.minecraft.class_243;
import net.minecraft.class_3414;
import net.minecraft.class_3417;

/** Hold to rapid-hit; release (after minTicks) or run out of time or stamina to finish with the ender. */
public class Barrage extends Move {
    public final Strike hit, finisher;
    public int interval = 2, maxTicks = 40, minTicks = 6;
    public boolean holdable = true;
    public float staminaPerTick = 1.2f;
    public double advance = 0;          // forward motion while barraging; 0 = stationary
    public int recovery = 10;
    public int anim = 5;
    public class_3414 tickSound = class_3417.field_14625;
    public float tickPitch = 1.3f;

    public Barrage(String name, int cd, Strike hit, Strike finisher) {
        super(name, cd);
        this.hit = hit;
        this.finisher = finisher;
        this.input = "hold";
    }

    /**
     * Makes the barrage ignore the hold and run a fixed length: with minTicks equal to maxTicks,
     * fixed(20) always finishes on tick 20.
     */
    public Barrage fixed(int ticks) {
        holdable = false;
        input = "";
        minTicks = maxTicks = ticks;
        return this;
    }

    @Override public boolean start(StandRuntime rt) {
        ActionData.reset(rt);
        rt.anim(anim);
        rt.barraging = true;
        rt.windup(3);
        return true;
    }

    @Override public boolean tick(StandRuntime rt, int t) {
        ActionData d = ActionData.of(rt);
        // After finish, the action stays alive only through recovery: with firedAt 30 and recovery
        // scaled to 10, tick returns true up to tick 39.
        if (d.fired) return t < d.firedAt + rt.kit.ticks(rt, recovery);
        rt.barraging = true;
        // Returns before stamina drain and hits, so a locked clash neither costs stamina nor deals
        // damage.
        if (rt.clashWith != null) { // strikes collided — grinding
            rt.anim(anim);
            if (t % 3 == 0) rt.sound(class_3417.field_14833, 0.3f, 1.8f + rt.p.method_59922().method_43057() * 0.2f);
            return true;
        }
        rt.anim(anim);
        rt.drainStamina(staminaPerTick);
        if (advance > 0 && t == 1) rt.motion(1, class_243.field_1353, advance, maxTicks);
        // With interval 2, hits land on even ticks, and the sound on multiples of 4 plays on every
        // other hit.
        if (t % interval == 0) {
            checkClash(rt);
            // checkClash may have just started a clash, so clashWith is checked again before
            // hitting.
            if (rt.clashWith == null) {
                hit.hit(rt);
                if (t % 4 == 0) rt.sound(tickSound, 0.5f, tickPitch + rt.p.method_59922().method_43057() * 0.2f);
            }
        }
        // An early release does not count, so by default the barrage runs at least until tick 6.
        boolean released = holdable && !rt.isHeld(rt.actionSlot.key) && t >= minTicks;
        if (released || t >= maxTicks || rt.stamina <= 0) finish(rt, d);
        return true;
    }

    @Override public void release(StandRuntime rt, int t) { /* read via isHeld in tick */ }

    private void finish(StandRuntime rt, ActionData d) {
        if (advance > 0) rt.stopMotion();
        d.fired = true;
        d.firedAt = rt.actionT;
        rt.barraging = false;
        rt.anim(4);
        if (finisher != null) finisher.hit(rt);
    }

    @Override public void end(StandRuntime rt, boolean interrupted) {
        rt.barraging = false;
        if (advance > 0) rt.stopMotion();
        if (rt.clashWith != null) Combat.resolveClash(rt);
    }

    /** Two barraging Stands close together and facing each other lock into a clash. */
    private void checkClash(StandRuntime rt) {
        for (StandRuntime o : StandManager.all()) {
            if (o == rt || !o.barraging || o.clashWith != null) continue;
            if (o.p.method_37908() != rt.p.method_37908()) continue;
            if (o.p.method_5739(rt.p) > 4.5) continue;
            class_243 to = o.p.method_19538().method_1020(rt.p.method_19538()).method_1029();
            // Both dot products must be at least 0.5, so each Stand faces within 60 degrees of the
            // other.
            if (rt.look().method_1026(to) < 0.5 || o.look().method_1026(to.method_1021(-1)) < 0.5) continue;
            Combat.startClash(rt, o);
            return;
        }
    }
}
