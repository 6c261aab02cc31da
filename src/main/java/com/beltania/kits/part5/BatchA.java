package com.beltania.kits.part5;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/** Registers Part 5 Batch A (the first four kits). */
public final class BatchA {
    private BatchA() {}

    /**
     * Kits are handed to the sink in this fixed order, so any order-dependent registration sees
     * them in the sequence listed.
     */
    public static void register(Consumer<StandKit> add) {
        add.accept(new GoldExperience());
        add.accept(new StickyFingers());
        add.accept(new MoodyBlues());
        add.accept(new SexPistols());
    }
}
