package com.beltania.kits.part4;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/** Registers the Batch F kits: Achtung Baby, Ratt, Enigma, Cheap Trick. */
public final class BatchF {

    private BatchF() {}

    /**
     * Kits are handed to the consumer in this fixed order.
     */
    public static void register(Consumer<StandKit> add) {
        add.accept(new AchtungBaby());
        add.accept(new Ratt());
        add.accept(new Enigma());
        add.accept(new CheapTrick());
    }
}
