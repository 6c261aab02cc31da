/*
 * Adds heat stacks to a target's Status and, when the count reaches MAX, ignites it. Ignition
 * clears the stacks, sets a 50-tick burn window credited to the attacker, and sends a small fire
 * hit through Combat.hit with effects and sounds.
 */
package com.beltania.combat;

import com.beltania.registry.ModSounds;

import net.minecraft.class_1309;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

/** Single source of truth for the heat-burst mechanic (5 stacks ignite). */
public final class Heat {
    public static final int MAX = 5;
    private Heat() {}

    public static void add(class_1309 by, class_1309 target, int stacks) {
        // Null or dead targets, and those for which method_5799 is true, gain no heat.
        if (target == null || !target.method_5805() || target.method_5799()) return;
        int now = Combat.now();
        Status s = Status.of(target);
        s.addHeat(now, stacks);
        if (s.heat >= MAX) ignite(by, target, s, now);
    }

    private static void ignite(class_1309 by, class_1309 target, Status s, int now) {
        s.heat = 0;
        s.burnUntil = now + 50; // 2.5 s burn
        s.burnBy = by;
        // The ignition hit is unblockable and skips combo scaling. Its heat field stays 0, so
        // Combat.hit never calls add again and cannot start a second ignition.
        Combat.hit(Hit.of(by, target, 2f).stun(0).push(0.8, 0.25)
                .flags(Hit.FIRE | Hit.UNBLOCKABLE | Hit.NO_COMBO));
        if (target.method_37908() instanceof class_3218 sl) {
            sl.method_14199(class_2398.field_11240,
                    target.method_23317(), target.method_23318() + 1, target.method_23321(), 40, 0.4, 0.7, 0.4, 0.08);
            sl.method_14199(class_2398.field_11239,
                    target.method_23317(), target.method_23318() + 1, target.method_23321(), 6, 0.3, 0.4, 0.3, 0.0);
        }
        Combat.sound(target, ModSounds.MR_IGNITE, 1.4f, 0.7f);
        Combat.sound(target, class_3417.field_14970, 0.8f, 0.6f);
    }
}
