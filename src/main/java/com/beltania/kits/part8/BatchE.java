package com.beltania.kits.part8;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/** Batch E entry point: registers IAmARock, DoobieWah, SchottKey and VitaminC. */
public final class BatchE {
    private BatchE() {}

    /**
     * Registration order follows the calls below.
     */
    public static void register(Consumer<StandKit> add) {
        add.accept(new IAmARock());
        add.accept(new DoobieWah());
        add.accept(new SchottKey());
        add.accept(new VitaminC());
    }
}
