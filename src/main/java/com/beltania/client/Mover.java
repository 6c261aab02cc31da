package com.beltania.client;

import com.beltania.net.Payloads;
import com.beltania.stand.Key;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Client-side movement override driven by a {@link Payloads.Motion}: while it runs, the
 * local player's velocity is set each tick according to its mode. Mode 0 clears it.
 */
@Environment(EnvType.CLIENT)
public final class Mover {
    private Mover() {}

    private static Payloads.Motion motion;
    private static int age;

    public static void start(Payloads.Motion m) {
        // Any new motion replaces the running one and restarts its age.
        motion = m.mode() == 0 ? null : m;
        age = 0;
    }

    public static void tick(class_310 mc) {
        class_746 p = mc.field_1724;
        if (p == null || motion == null) return;
        age++;
        // A motion runs for at most motion.ticks() ticks and is cancelled at once while the local
        // player is frozen.
        if (age > motion.ticks() || ClientState.localFrozen()) {
            motion = null;
            return;
        }
        class_243 look = p.method_5828(1f);
        class_243 horiz = new class_243(look.field_1352, 0, look.field_1350);
        // Looking straight up or down: no horizontal facing left to move along.
        horiz = horiz.method_1027() < 1.0E-6 ? class_243.field_1353 : horiz.method_1029();
        class_243 v = p.method_18798();
        switch (motion.mode()) {
            case 1 -> {
                class_243 dir = horiz.method_1021(motion.speed());
                // Keep falling speed but drop any upward motion.
                double vy = Math.min(0, v.field_1351);
                if (p.field_5976 && p.method_24828()) vy = 0.42; // hop up ledges when blocked on the ground
                p.method_18800(dir.field_1352, vy, dir.field_1350);
            }
            case 2 -> {
                // Held mobility key only; ends once grounded after the start, or in water.
                if (!Keybinds.isDown(Key.MOBILITY) || (age > 6 && p.method_24828()) || p.method_5799()) { motion = null; return; }
                // Early on, wait until the player starts falling.
                if (age > 4 || v.field_1351 < 0.0) {
                    class_243 dir = horiz.method_1021(motion.speed());
                    p.method_18800(dir.field_1352, -motion.y(), dir.field_1350);
                }
            }
            case 3 -> {
                // Releasing the mobility key ends it after a short grace.
                if (!Keybinds.isDown(Key.MOBILITY) && age > 2) { motion = null; return; }
                class_243 a = new class_243(motion.x(), motion.y(), motion.z());
                // The target is measured from one block above the player's position.
                class_243 to = a.method_1020(p.method_19538().method_1031(0, 1, 0));
                // Stops within 1.5 blocks of the target.
                if (to.method_1033() < 1.5) { motion = null; return; }
                // Straight toward the target point at full speed.
                p.method_18799(to.method_1029().method_1021(motion.speed()));
            }
            default -> motion = null;
        }
        // No fall damage from the forced movement.
        p.field_6017 = 0;
    }
}
