package com.beltania.kits.part5;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/** Registers the batch D kits: ManInTheMirror, Beach Boy, TGD, Baby Face. */
public final class BatchD {
    private BatchD() {}

    /**
     * Kits are handed to r in this fixed order.
     */
    public static void register(Consumer<StandKit> r) {
        r.accept(new ManInTheMirror());
        r.accept(new BeachBoy());
        r.accept(new TheGratefulDead());
        r.accept(new BabyFace());
    }
}
