package com.beltania.npc;

import com.beltania.stand.Move;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;

/**
 * The fallback for stands with no rules of their own: close the gap, occasionally jab,
 * use specials when near, save the ultimate for when the target is hurt.
 */
public final class DefaultPlaybook {

    private DefaultPlaybook() {}

    public static Playbook of(StandKit kit) {
        // Preferred engage distance of 2.8 sits inside the jab and heavy reach, so the NPC fights
        // from a spot where both connect.
        Playbook b = new Playbook("Generic: close in, jab into heavy, specials from mid range").range(2.8);
        add(b, kit, Slot.JAB, Opt.tap(Slot.JAB).range(0, 3.2).weight(1f));
        // The heavy is weighted above the jab and ties to a jab within 16 ticks, so it comes
        // through as a follow-up.
        add(b, kit, Slot.HEAVY, Opt.tap(Slot.HEAVY).range(0, 3.4).weight(2f).after(Slot.JAB, 16));
        add(b, kit, Slot.SIGNATURE, Opt.tap(Slot.SIGNATURE).range(0, 9).weight(2.5f));
        add(b, kit, Slot.SPECIAL_1, Opt.tap(Slot.SPECIAL_1).range(0, 8).weight(1.6f));
        add(b, kit, Slot.SPECIAL_2, Opt.tap(Slot.SPECIAL_2).range(0, 8).weight(1.4f));
        add(b, kit, Slot.MOBILITY, Opt.tap(Slot.MOBILITY).range(6, 14).gapClose());
        // Defensive carries no range; it is driven by the counter role instead.
        add(b, kit, Slot.DEFENSIVE, Opt.tap(Slot.DEFENSIVE).counter());
        add(b, kit, Slot.ULTIMATE, Opt.tap(Slot.ULTIMATE).range(0, 6).weight(6f)
            .when(c -> c.targetHp() < .75f));
        return b;
    }

    /** Only list move slots this stand actually has a move in. */
    private static void add(Playbook b, StandKit kit, Slot slot, Opt o) {
        Move m = kit.move(slot);
        // Slots with no move are left out rather than added as dead options.
        if (m == null) return;
        // Hold-only moves get a hold option instead of a tap.
        if (m.input.contains("hold") && !m.input.contains("tap") && o.press == Opt.Press.TAP) {
            // The replacement is a 20-tick hold that keeps the range and weight; role and
            // condition are copied after.
            Opt h = Opt.hold(slot, 20).range(o.min, o.max).weight(o.weight);
            h.role = o.role; h.when = o.when; b.opt(h); return;
        }
        b.opt(o);
    }
}
