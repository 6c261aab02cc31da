/*
 * Passes one new D4C kit to the supplied consumer on each call.
 */
package com.beltania.kits.part7;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

public final class BatchG {
    private BatchG() {}

    public static void register(Consumer<StandKit> add) {
        add.accept(new D4C());
    }
}
