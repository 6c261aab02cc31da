/*
 * Hands the four Batch D kits to the given registration callback, in a fixed order.
 */
package com.beltania.kits.part4;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/** Registers the Batch D kits. */
public final class BatchD {

    private BatchD() {}

    public static void register(Consumer<StandKit> register) {
        register.accept(new PearlJam());
        register.accept(new HighwayStar());
        register.accept(new StrayCat());
        register.accept(new Harvest());
    }
}
