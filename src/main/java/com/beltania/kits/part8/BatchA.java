package com.beltania.kits.part8;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/** Registers this batch's kits: Soft & Wet, Paisley Park, Killer Queen. */
public final class BatchA {
    private BatchA() {}

    /**
     * Hands each kit to the caller's sink in a fixed order, one fresh instance per call; calling
     * it twice registers duplicates.
     */
    public static void register(Consumer<StandKit> add) {
        add.accept(new SoftAndWet());
        add.accept(new PaisleyPark());
        add.accept(new KillerQueenJJL());
    }
}
