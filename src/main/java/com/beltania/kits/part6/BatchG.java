/*
 * Registers this package's CMoon kit by passing a new instance to the supplied consumer.
 */
package com.beltania.kits.part6;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

public final class BatchG {
    private BatchG() {}

    public static void register(Consumer<StandKit> add) {
        add.accept(new CMoon());
    }
}
