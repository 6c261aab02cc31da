/*
 * Feeds four newly built Stand kits, in a fixed order, to a consumer the caller supplies.
 */
package com.beltania.kits.part3;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

public final class BatchA {
    private BatchA() {}

    public static void register(Consumer<StandKit> add) {
        add.accept(new TowerOfGray());
        add.accept(new DarkBlueMoon());
        add.accept(new EbonyDevil());
        add.accept(new YellowTemperance());
    }
}
