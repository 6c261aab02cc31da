/*
 * Registers four Stand kits through the consumer that is passed in; this class stores nothing.
 */
package com.beltania.kits.part3;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

public final class BatchD {
    private BatchD() {}

    /**
     * Each call hands over fresh kit instances.
     */
    public static void register(Consumer<StandKit> add) {
        add.accept(new Death13());
        add.accept(new Judgement());
        add.accept(new HighPriestess());
        add.accept(new Geb());
    }
}
