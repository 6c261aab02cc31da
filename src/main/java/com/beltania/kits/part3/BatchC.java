/*
 * Sends four new Stand kit objects to the given consumer, with one accept call per kit.
 */
package com.beltania.kits.part3;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

public final class BatchC {
    private BatchC() {}

    public static void register(Consumer<StandKit> add) {
        add.accept(new Justice());
        add.accept(new Lovers());
        add.accept(new Sun());
        add.accept(new Strength());
    }
}
