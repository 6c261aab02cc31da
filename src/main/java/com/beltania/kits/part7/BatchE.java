/*
 * Hands four new kit instances to the given consumer, one call each, in a fixed order.
 */
package com.beltania.kits.part7;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/** Registers the batch E kits of part 7. */
public final class BatchE {
    private BatchE() {}

    public static void register(Consumer<StandKit> add) {
        add.accept(new TombOfTheBoom());
        add.accept(new ChocolateDisco());
        add.accept(new InASilentWay());
        add.accept(new BokuNoRhythmWoKiitekure());
    }
}
