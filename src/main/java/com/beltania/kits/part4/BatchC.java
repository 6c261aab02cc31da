package com.beltania.kits.part4;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/** Registers the Batch C kits: Aqua Necklace, The Lock, Surface, Love Deluxe. */
public final class BatchC {
    private BatchC() {}

    /**
     * Kits are handed to the consumer in this fixed order.
     */
    public static void register(Consumer<StandKit> add) {
        add.accept(new AquaNecklace());
        add.accept(new TheLock());
        add.accept(new Surface());
        add.accept(new LoveDeluxe());
    }
}
