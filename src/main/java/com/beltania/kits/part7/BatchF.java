/*
 * Hands three newly built kits to the caller's consumer, one at a time, in a fixed order.
 */
package com.beltania.kits.part7;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/** Registers the Batch F kits. */
public final class BatchF {

    private BatchF() {}

    /**
     * Each call builds new kit objects, so calling it twice passes duplicates to add.
     */
    public static void register(Consumer<StandKit> add) {
        add.accept(new TheWorldParallel());
        add.accept(new TicketToRide());
        add.accept(new SugarMountain());
    }
}
