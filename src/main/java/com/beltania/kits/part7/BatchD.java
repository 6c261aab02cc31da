/*
 * Hands four stand kits, each a fresh instance, to a consumer the caller supplies.
 */
package com.beltania.kits.part7;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/** Batch D — Part VII. */
public final class BatchD {
    private BatchD() {}

    /**
     * The kits reach the consumer in the order written below.
     */
    public static void register(Consumer<StandKit> add) {
        add.accept(new TwentiethCenturyBoy());
        add.accept(new Wired());
        add.accept(new CivilWar());
        add.accept(new TatooYou());
    }
}
