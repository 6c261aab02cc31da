/*
 * Gives the caller's consumer one new instance of each of four kits, always in this fixed order.
 */
package com.beltania.kits.part6;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/** Registers the batch D kits. */
public final class BatchD {

    /**
     * The private constructor prevents instances, so only the static method is used.
     */
    private BatchD() {}

    public static void register(Consumer<StandKit> add) {
        add.accept(new Survivor());
        add.accept(new PlanetWaves());
        add.accept(new DragonsDream());
        add.accept(new YoYoMa());
    }
}
