package com.beltania.client;

import com.beltania.entity.SandFigureEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1675;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

/**
 * Client-side crosshair raycast for stand targeting.
 *
 * <p>The entity raycast is done manually here, and the block raycast limits how far the
 * entity ray may travel. A target that is lost stays selected for a short while.</p>
 */
@Environment(EnvType.CLIENT)
public final class TargetTracker {

    private TargetTracker() {
    }

    private static class_1297 target;
    private static int lastSeen;

    public static void tick(class_310 mc) {
        if (mc.field_1724 == null || mc.field_1687 == null) {
            target = null;
            return;
        }
        class_243 eye = mc.field_1724.method_33571();
        class_243 look = mc.field_1724.method_5828(1.0F);
        double reach = 24.0D;
        class_243 end = eye.method_1019(look.method_1021(reach));

        // Clamp by the block the crosshair is on, so a wall between player and enemy wins.
        class_3965 block = mc.field_1687.method_17742(new class_3959(eye, end,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, mc.field_1724));
        // Squared distance to the block hit, in the same squared form the entity raycast takes as
        // its limit.
        double maxDist = block.method_17784().method_1025(eye);

        // The search box covers the whole reach along the look direction, grown by one block.
        class_238 box = mc.field_1724.method_5829().method_18804(look.method_1021(reach)).method_1014(1.0D);
        class_3966 hit = class_1675.method_18075(mc.field_1724, eye, end, box, e ->
                e instanceof class_1309
                        && e != mc.field_1724
                        && !e.method_7325()
                        && e.method_5863()
                        && (!(e instanceof SandFigureEntity fig)
                        || !fig.standId().isEmpty() || fig.kind() != 2), maxDist);

        if (hit != null) {
            target = hit.method_17782();
            lastSeen = ClientState.ticks;
        } else if (target != null && (ClientState.ticks - lastSeen > 40
                || target.method_31481() || target.method_5739(mc.field_1724) > 32.0F)) {
            target = null;
        }
    }

    public static class_1297 target() {
        return target;
    }
}
