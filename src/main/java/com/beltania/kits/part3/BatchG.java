/*
 * Hands two newly built Stand kits to the supplied consumer, in order.
 */
package com.beltania.kits.part3;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

public final class BatchG {
    private BatchG() {}

    public static void register(Consumer<StandKit> add) {
        add.accept(new Cream());
        add.accept(new TenoreSax());
    }
}
