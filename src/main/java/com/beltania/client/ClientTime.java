package com.beltania.client;

import com.beltania.net.Payloads;
import com.beltania.time.TimeField;
import com.beltania.time.TimeFields;

import java.util.ArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Time fields, client side. The server sends the fields; the client keeps a copy per world,
 * counts it down and answers queries about the local player and the camera.
 */
@Environment(EnvType.CLIENT)
public final class ClientTime {

    private ClientTime() {}

    public static void onSync(Payloads.TimeFieldSync payload) {
        class_638 level = class_310.method_1551().field_1687;
        if (level != null) TimeFields.put(level, payload.toField());
    }

    public static void onRemove(Payloads.TimeFieldRemove payload) {
        class_638 level = class_310.method_1551().field_1687;
        if (level != null) TimeFields.remove(level, payload.id());
    }

    /** Called per client tick: ages/counts down the local copy of the fields. */
    public static void tick(class_638 level) {
        // Iterates a copy because expired fields are removed from the live collection inside the
        // loop.
        for (TimeField f : new ArrayList<>(TimeFields.get(level))) {
            f.age++;
            f.ticksLeft--;
            // Forty ticks of grace past zero leave time for the server's remove to arrive before
            // the local copy drops the field.
            if (f.ticksLeft < -40) {
                TimeFields.remove(level, f.id); // server didn't send a remove: clean up the ghost
            }
        }
    }

    /** Whether the local player is inside a STOP field and is one of its movers. */
    public static boolean localIsMoverInStop() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return false;
        for (TimeField f : TimeFields.get(mc.field_1687)) {
            if (f.kind == TimeField.Kind.STOP
                && f.contains(mc.field_1724)
                && f.isMover(mc.field_1724.method_5628())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the local player is frozen by a time field. */
    public static boolean localIsFrozen() {
        class_310 mc = class_310.method_1551();
        return mc.field_1724 != null && TimeFields.isFrozen(mc.field_1724);
    }

    /** Most ticks left among the STOP fields the camera is inside (0 = none). */
    public static int stopTicksLeft() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1773 == null) return 0;
        net.minecraft.class_243 cam = mc.field_1773.method_19418().method_19326();
        int best = 0;
        for (TimeField f : TimeFields.get(mc.field_1687)) {
            // Tested at the camera, not the player, so a third-person camera can differ from the
            // player's position.
            if (f.kind == TimeField.Kind.STOP && f.contains(cam.field_1352, cam.field_1351, cam.field_1350)) {
                // Fields past zero count down to negative values and then never raise the result
                // above 0.
                best = Math.max(best, f.ticksLeft);
            }
        }
        return best;
    }

    /** Whether the camera position is frozen. */
    public static boolean cameraInStop() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1773 == null) return false;
        net.minecraft.class_243 cam = mc.field_1773.method_19418().method_19326();
        return TimeFields.isPosFrozen(mc.field_1687, cam.field_1352, cam.field_1351, cam.field_1350);
    }
}
