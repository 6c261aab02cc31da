/*
 * Supplies four new Stand kits to the consumer given to register, in the order listed.
 */
package com.beltania.kits.part3;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

public final class BatchF {
    private BatchF() {}

    public static void register(Consumer<StandKit> add) {
        add.accept(new Sethan());
        add.accept(new Osiris());
        add.accept(new Horus());
        add.accept(new Atum());
    }
}
