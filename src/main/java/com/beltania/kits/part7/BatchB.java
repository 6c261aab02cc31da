/*
 * Creates four new kits on each register call and passes them to the supplied consumer in source
 * order.
 */
package com.beltania.kits.part7;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

public final class BatchB {
    private BatchB() {}

    public static void register(Consumer<StandKit> add) {
        add.accept(new BallBreaker());
        add.accept(new ScaryMonsters());
        add.accept(new OhLonesomeMe());
        add.accept(new CreamStarter());
    }
}
