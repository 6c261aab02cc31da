/*
 * Hands the four Batch E kits to the given registration callback, in a fixed order.
 */
package com.beltania.kits.part4;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/** Registers the Batch E kits. */
public final class BatchE {

    private BatchE() {}

    public static void register(Consumer<StandKit> register) {
        register.accept(new Cinderella());
        register.accept(new AtomHeartFather());
        register.accept(new BoyIIMan());
        register.accept(new EarthWindAndFire());
    }
}
