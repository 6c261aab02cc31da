package com.beltania.kits.part8;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/** Registers this batch's kits: Wonder of U, DoggyStyle, King Nothing, Nut King Call. */
public final class BatchB {
    private BatchB() {}

    /**
     * Hands each kit to the caller's sink in a fixed order, one fresh instance per call; calling
     * it twice registers duplicates.
     */
    public static void register(Consumer<StandKit> add) {
        add.accept(new WonderOfU());
        add.accept(new DoggyStyle());
        add.accept(new KingNothing());
        add.accept(new NutKingCall());
    }
}
