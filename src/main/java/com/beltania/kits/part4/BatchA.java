/*
 * Builds four Stand kits for this package and passes each one to the caller's consumer in turn.
 */
package com.beltania.kits.part4;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

public final class BatchA {
    private BatchA() {}

    public static void register(Consumer<StandKit> add) {
        add.accept(new CrazyDiamond());
        add.accept(new TheHand());
        add.accept(new Echoes());
        add.accept(new HeavensDoor());
    }
}
