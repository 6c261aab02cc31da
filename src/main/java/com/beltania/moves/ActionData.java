package com.beltania.moves;

import com.beltania.stand.StandRuntime;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_243;

/** Per-action scratch shared between a move's callbacks (charge time, fired flag, queried entity, …). One
 *  generic bag instead of a dozen duplicated fields — callbacks read/write only the slots they use. */
public final class ActionData {
    /**
     * Every field starts at its default (0, false, null), which moves treat as "not set yet".
     */
    public int charge, firedAt, count, count2;
    public boolean fired, guardPointUsed, flag;
    public double distance;
    public class_243 point, dir;
    public class_1309 target;
    public Object obj;
    /** Entity ids already hit by the current use, so a move can avoid hitting one target twice. */
    public final Set<Integer> hitIds = new HashSet<>();

    /**
     * Lazily creates the bag, so a callback that runs before start still gets a usable instance.
     */
    public static ActionData of(StandRuntime rt) {
        if (rt.actionData == null) rt.actionData = new ActionData();
        return rt.actionData;
    }

    /**
     * Replaces the bag instead of clearing it, so nothing from the previous use carries over,
     * including hitIds.
     */
    public static ActionData reset(StandRuntime rt) { return rt.actionData = new ActionData(); }
}
