/*
 * Each register call builds fresh instances of four kits and passes each one to the given
 * consumer, in the order written.
 */
package com.beltania.kits.part7;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

public final class BatchC {
    private BatchC() {}

    public static void register(Consumer<StandKit> add) {
        add.accept(new Mandom());
        add.accept(new HeyYa());
        add.accept(new CatchTheRainbow());
        add.accept(new TubularBells());
    }
}
