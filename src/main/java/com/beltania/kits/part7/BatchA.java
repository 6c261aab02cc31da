/*
 * Creates one new Tusk kit on each register call and hands it to the caller's consumer.
 */
package com.beltania.kits.part7;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

public final class BatchA {
    private BatchA() {}

    public static void register(Consumer<StandKit> add) {
        add.accept(new Tusk());
    }
}
