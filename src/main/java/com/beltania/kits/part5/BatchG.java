/*
 * Supplies the two batch G stand kits to a caller-provided consumer, building new instances on
 * every call.
 */
package com.beltania.kits.part5;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/** Registers the batch G stands. */
public final class BatchG {
    private BatchG() {}

    public static void register(Consumer<StandKit> add) {
        add.accept(new KingCrimson());
        add.accept(new SilverChariotRequiem());
    }
}
