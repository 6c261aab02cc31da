/*
 * Supplies the batch F stand kits to a caller-provided consumer, building a new instance of each.
 */
package com.beltania.kits.part5;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/** Registers the batch F stands. */
public final class BatchF {
    private BatchF() {}

    /**
     * Kits reach the consumer in this fixed order.
     */
    public static void register(Consumer<StandKit> add) {
        add.accept(new Metallica());
        add.accept(new GreenDay());
        add.accept(new Oasis());
        add.accept(new RollingStones());
    }
}
