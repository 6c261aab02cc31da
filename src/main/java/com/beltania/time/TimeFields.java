package com.beltania.time;

import com.beltania.entity.StandBound;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1937;
import net.minecraft.class_2338;

/** Server-side registry of active time fields, kept per level. */
public final class TimeFields {
    /**
     * Weak keys let an unloaded level's fields be collected; the wrapper synchronizes single
     * calls, but iterating the returned lists is not synchronized.
     */
    private static final Map<class_1937, List<TimeField>> FIELDS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private TimeFields() {}

    public static List<TimeField> get(class_1937 level) {
        List<TimeField> list = FIELDS.get(level);
        // An empty result is immutable; callers must use getOrCreate or put to add fields.
        return list == null ? List.of() : list;
    }

    public static List<TimeField> getOrCreate(class_1937 level) {
        return FIELDS.computeIfAbsent(level, k -> new ArrayList<>());
    }

    public static TimeField byId(class_1937 level, int id) {
        for (TimeField f : get(level)) {
            if (f.id == id) {
                return f;
            }
        }
        return null;
    }

    public static void put(class_1937 level, TimeField field) {
        List<TimeField> list = getOrCreate(level);
        // Putting a field with an existing id replaces it and moves it to the end of the list.
        list.removeIf(f -> f.id == field.id);
        list.add(field);
    }

    public static void remove(class_1937 level, int id) {
        List<TimeField> list = FIELDS.get(level);
        if (list != null) {
            list.removeIf(f -> f.id == id);
        }
    }

    public static void clear(class_1937 level) {
        FIELDS.remove(level);
    }

    public static void clearAll() {
        FIELDS.clear();
    }

    public static boolean anyActive(class_1937 level) {
        List<TimeField> list = FIELDS.get(level);
        return list != null && !list.isEmpty();
    }

    /** First field currently freezing {@code e} (position inside + no applicable cancellation), else null. */
    public static TimeField freezingField(class_1297 e) {
        class_1937 level = e.method_37908();
        List<TimeField> list = FIELDS.get(level);
        if (list == null || list.isEmpty()) {
            return null;
        }
        // Spectators are checked before the field loop, so a spectator is never frozen even inside
        // a stop field.
        if (e instanceof class_1657 player && player.method_7325()) {
            return null; // spectators are never frozen
        }
        // List order decides which field is returned when fields overlap, and grantMover edits
        // only that one.
        for (int i = 0; i < list.size(); i++) {
            TimeField f = list.get(i);
            if (f.kind == TimeField.Kind.STOP && f.contains(e) && !isExempt(f, e)) {
                return f;
            }
        }
        return null;
    }

    public static boolean isFrozen(class_1297 e) {
        return freezingField(e) != null;
    }

    /** True if {@code e} is a mover (cancellation holder) in any running field. */
    public static boolean isMoverIn(class_1297 e) {
        for (TimeField f : get(e.method_37908())) {
            if (f.kind == TimeField.Kind.STOP && f.isMover(e.method_5628())) {
                return true;
            }
        }
        return false;
    }

    /** Freeze exemptions: movers, entities with grace, and entities bound to or riding with a mover. */
    private static boolean isExempt(TimeField f, class_1297 e) {
        int id = e.method_5628();
        if (f.isMover(id) || f.hasGrace(id)) {
            return true;
        }
        // Stand-bound entities move with a mover owner.
        if (e instanceof StandBound sb) {
            int owner = sb.standOwnerId();
            // A negative owner id means unbound.
            if (owner >= 0 && f.isMover(owner)) {
                return true;
            }
        }
        // Passengers and vehicles of a mover are exempt too.
        for (class_1297 p : e.method_5685()) {
            if (f.isMover(p.method_5628())) {
                return true;
            }
        }
        class_1297 v = e.method_5854();
        if (v != null && f.isMover(v.method_5628())) {
            return true;
        }
        if (e instanceof class_1676) {
            return false;
        }
        return false;
    }

    /** True if the block position {@code pos} lies inside any stop-field sphere (block-freeze gate). */
    public static boolean isPosFrozen(class_1937 level, class_2338 pos) {
        List<TimeField> list = FIELDS.get(level);
        if (list == null || list.isEmpty()) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            TimeField f = list.get(i);
            if (f.kind == TimeField.Kind.STOP && f.contains(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if the center of chunk (chunkX, chunkZ) lies within the horizontal radius of any running
     * STOP field.
     */
    public static boolean isChunkFrozen(class_1937 level, int chunkX, int chunkZ) {
        List<TimeField> list = FIELDS.get(level);
        if (list == null || list.isEmpty()) {
            return false;
        }
        for (TimeField f : list) {
            if (f.kind != TimeField.Kind.STOP) {
                continue;
            }
            // The value (chunk << 4) + 8 is the block centre of the chunk: chunk 2 gives x = 40.
            // Only horizontal distance is tested, so height is ignored here.
            double px = ((chunkX << 4) + 8) - f.x;
            double pz = ((chunkZ << 4) + 8) - f.z;
            if (px * px + pz * pz <= f.radius * f.radius) {
                return true;
            }
        }
        return false;
    }

    /** True if world point (x, y, z) lies inside any running STOP sphere; cancellation-agnostic. */
    public static boolean isPosFrozen(class_1937 level, double x, double y, double z) {
        List<TimeField> list = FIELDS.get(level);
        if (list == null || list.isEmpty()) {
            return false;
        }
        for (TimeField f : list) {
            if (f.kind == TimeField.Kind.STOP && f.contains(x, y, z)) {
                return true;
            }
        }
        return false;
    }
}
