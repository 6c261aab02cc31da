/*
 * Registers four stand kits by passing one new instance of each to the given consumer, in a fixed
 * order.
 */
package com.beltania.kits.part8;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

public final class BatchD {
    private BatchD() {}

    public static void register(Consumer<StandKit> add) {
        add.accept(new AwakingIIILeaves());
        add.accept(new SpaceTrucking());
        add.accept(new FunFunFun());
        add.accept(new BornThisWay());
    }
}
