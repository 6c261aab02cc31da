/*
 * Registers three Stand kits by passing a new instance of each to the given consumer, in a fixed
 * order.
 */
package com.beltania.kits.part6;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/**
 * Batch F Stand kits: UnderWorld, Whitesnake, SpeedKing.
 */
public final class BatchF {
    private BatchF() {}

    /**
     * Each call builds new kit objects, so calling it twice hands duplicates to the consumer.
     */
    public static void register(Consumer<StandKit> add) {
        add.accept(new UnderWorld());
        add.accept(new Whitesnake());
        add.accept(new SpeedKing());
    }
}
