/*
 * Registers batch G's three stand kits by handing a fresh instance of each to the supplied
 * consumer, in order.
 */
package com.beltania.kits.part8;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/** Batch G registration. */
public final class BatchG {
    private BatchG() {
    }

    /**
     * Every call builds new kit objects, so a second call passes duplicates.
     */
    public static void register(Consumer<StandKit> add) {
        add.accept(new LoveLoveDeluxe());
        add.accept(new LesFeuilles());
        add.accept(new Milagroman());
    }
}
