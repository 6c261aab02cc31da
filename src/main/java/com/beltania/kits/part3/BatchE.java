/*
 * Creates four Stand kits and hands them, in the order listed, to the consumer argument.
 */
package com.beltania.kits.part3;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

public final class BatchE {
    private BatchE() {}

    public static void register(Consumer<StandKit> add) {
        add.accept(new Khnum());
        add.accept(new Thoth());
        add.accept(new Anubis());
        add.accept(new Bastet());
    }
}
