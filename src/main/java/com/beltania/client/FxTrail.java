package com.beltania.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_310;

/** Draws a rough human figure out of dust particles. */
@Environment(EnvType.CLIENT)
final class FxTrail {

    private FxTrail() {}

    /** @param heightBlocks entity height; the figure is scaled from a 1.8-block body */
    static void figure(class_310 mc, class_243 feet, float yawDeg,
                              double heightBlocks, class_2390 dust) {
        if (mc.field_1687 == null || mc.field_1773 == null) return;
        class_243 cam = mc.field_1773.method_19418().method_19326();
        // skip figures within 1.8 blocks of the camera
        if (feet.method_1031(0, heightBlocks * 0.5, 0).method_1025(cam) < 3.24) return;
        double s = heightBlocks / 1.8;
        double yaw = Math.toRadians(yawDeg);
        // A yaw of 0 puts the arms and legs along the x axis.
        double sx = Math.cos(yaw), sz = Math.sin(yaw); // the figure's sideways axis
        put(mc, feet.method_1031(0, 1.62 * s, 0), dust); // head
        put(mc, feet.method_1031(0, 1.78 * s, 0), dust); // head top
        for (int i = 0; i < 3; i++) put(mc, feet.method_1031(0, (1.00 + 0.17 * i) * s, 0), dust); // torso
        for (int side = -1; side <= 1; side += 2) {
            // arms
            put(mc, feet.method_1031(sx * 0.36 * side * s, 1.32 * s, sz * 0.36 * side * s), dust);
            put(mc, feet.method_1031(sx * 0.40 * side * s, 1.05 * s, sz * 0.40 * side * s), dust);
            // legs
            put(mc, feet.method_1031(sx * 0.13 * side * s, 0.65 * s, sz * 0.13 * side * s), dust);
            put(mc, feet.method_1031(sx * 0.13 * side * s, 0.25 * s, sz * 0.13 * side * s), dust);
        }
    }

    private static void put(class_310 mc, class_243 p, class_2390 dust) {
        // Zero velocity means each dust particle stays where it spawns.
        mc.field_1687.method_8406(dust, p.field_1352, p.field_1351, p.field_1350, 0, 0, 0);
    }
}
