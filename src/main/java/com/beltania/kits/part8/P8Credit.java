package com.beltania.kits.part8;

import com.beltania.stand.Slot;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

/**
 * Slot attribution for effects that run outside the slot call tree: {@code as} runs an
 * action with {@code rt.curSlot} set to the credited slot.
 */
final class P8Credit {
    private P8Credit() {}

    /** Stamp "this slot caused a visible effect now" without changing attribution. */
    static void did(StandRuntime rt, Slot slot) {
        // Records the current tick only; curSlot is left untouched.
        rt.slotEffectAt[slot.ordinal()] = StandManager.now();
    }

    /** Run an action with the runtime's slot attribution set to {@code slot} (for the
     *  duration of the action — nested effects credit it too). */
    static void as(StandRuntime rt, Slot slot, Runnable action) {
        // Both values are restored in finally, so nesting calls works and an exception cannot
        // leave the wrong slot credited.
        Slot prev = rt.curSlot; StandRuntime prevRun = StandRuntime.running;
        rt.curSlot = slot; StandRuntime.running = rt;
        try { action.run(); } finally { rt.curSlot = prev; StandRuntime.running = prevRun; }
    }
}
