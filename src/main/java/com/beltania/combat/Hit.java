/*
 * A damage event. Builder methods set the inputs, Combat.hit reads them, and it writes back the
 * outputs: blocked, perfectGuarded, punish, landed and dealt. The constructor defaults via to the
 * attacker and origin to the attacker's position.
 */
package com.beltania.combat;

import com.beltania.stand.Slot;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;

/** One damage event through the single Combat.hit pipeline. */
public final class Hit {
    /**
     * Each flag is a distinct power of two, so several can be ORed into one int.
     */
    public static final int MELEE = 1;
    public static final int PROJECTILE = 2;
    public static final int FIRE = 4;
    public static final int GUARD_CRUSH = 8;
    public static final int UNBLOCKABLE = 16;
    public static final int BIND = 32;
    public static final int ULTIMATE = 64;
    public static final int NO_COMBO = 128;
    public static final int ECHO = 256;
    public static final int CARRY = 512;
    /** A cutting blow. */
    public static final int CUT = 1024;
    /** Never spawns an echo. */
    public static final int NO_ECHO = 2048;
    /** Damage-over-time: drawn from the target's DOT budget, exempt from the combo cap
        and the range falloff. */
    public static final int DOT = 4096;

    public final class_1309 attacker;
    public final class_1309 target;
    /**
     * When this differs from attacker the hit is carried, and Combat uses the carrier as the
     * direct damage source and for slot lookup.
     */
    public class_1297 via;
    public class_243 origin;
    public float damage;
    public int stun;
    public double push;
    public double lift;
    public class_243 pushDir;       // null → away from origin
    public int flags;
    public int heat;
    public String sound;
    /** Slot this hit is attributed to; null → resolved by Combat.sourceSlot. */
    public Slot slot;

    // outputs
    public boolean blocked;
    public boolean perfectGuarded;
    public boolean punish;
    public boolean landed;
    public float dealt;

    public Hit(class_1309 attacker, class_1309 target, float damage) {
        this.attacker = attacker;
        this.target = target;
        this.via = attacker;
        // With no attacker the origin is the target itself, and Combat.isFront treats a zero
        // offset as in front.
        this.origin = attacker == null ? target.method_19538() : attacker.method_19538();
        this.damage = damage;
    }

    public static Hit of(class_1309 attacker, class_1309 target, float damage) {
        return new Hit(attacker, target, damage);
    }

    public Hit stun(int ticks) { this.stun = ticks; return this; }
    public Hit push(double blocks) { this.push = blocks; return this; }
    public Hit push(double blocks, double lift) { this.push = blocks; this.lift = lift; return this; }
    public Hit dir(class_243 dir) { this.pushDir = dir; return this; }
    /**
     * Flags are ORed in and never cleared, so repeated calls build up the set.
     */
    public Hit flags(int f) { this.flags |= f; return this; }
    /**
     * This also moves origin to the carrier, so guard facing and default knockback are measured
     * from the carrier.
     */
    public Hit via(class_1297 e) { this.via = e; this.origin = e.method_19538(); return this; }
    public Hit slot(Slot s) { this.slot = s; return this; }
    public Hit heat(int stacks) { this.heat = stacks; return this; }

    /**
     * True if any bit overlaps, e.g. has(MELEE | PROJECTILE) is true for a hit with PROJECTILE
     * only.
     */
    public boolean has(int flag) { return (flags & flag) != 0; }
}
