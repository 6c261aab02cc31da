/*
 * Passes one new instance of each of four kits to a consumer that the caller supplies.
 */
package com.beltania.kits.part8;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/** Registers four Part 8 kits. */
public final class BatchF {

    private BatchF() {}

    /**
     * The consumer receives the kits in the order of these accept calls, and a new instance is
     * built on every call.
     */
    public static void register(Consumer<StandKit> add) {
        add.accept(new BlueHawaii());
        add.accept(new BrainStorm());
        add.accept(new OzonBaby());
        add.accept(new DoctorWu());
    }
}
