package com.beltania.kits.part4;

import com.beltania.stand.StandKit;

/** Registers the Red Hot Chili Pepper and Super Fly kits. */
public final class BatchG {
    private BatchG() {}

    /**
     * Each kit is handed to the consumer once, in this order.
     */
    public static void register(java.util.function.Consumer<StandKit> add) {
        add.accept(new RedHotChiliPepper());
        add.accept(new SuperFly());
    }
}
