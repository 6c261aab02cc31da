package com.beltania.kits.part5;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/**
 * Registers the batch C kits: Black Sabbath, Soft Machine, Kraft Work and Little Feet.
 */
public final class BatchC {
    private BatchC() {}

    public static void register(Consumer<StandKit> add) {
        // Kits are handed over in this order, once each per call.
        add.accept(new BlackSabbath());
        add.accept(new SoftMachine());
        add.accept(new KraftWork());
        add.accept(new LittleFeet());
    }
}
