package com.beltania.kits.part5;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/** Registers Part 5 Batch B (the next four kits). */
public final class BatchB {
    private BatchB() {}

    /**
     * Kits are handed to the sink in this fixed order, so any order-dependent registration sees
     * them in the sequence listed.
     */
    public static void register(Consumer<StandKit> add) {
        add.accept(new Aerosmith());
        add.accept(new PurpleHaze());
        add.accept(new SpiceGirl());
        add.accept(new MrPresident());
    }
}
