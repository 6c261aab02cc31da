package com.beltania.kits.part6;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/**
 * Part 6 batch C kits: Diver Down, Marilyn Manson, Jumpin' Jack Flash, Limp Bizkit.
 */
public final class BatchC {
    private BatchC() {
    }

    /** Adds the four kits in roster order. */
    public static void register(Consumer<StandKit> add) {
        add.accept(new DiverDown());
        add.accept(new MarilynManson());
        add.accept(new JumpinJackFlash());
        add.accept(new LimpBizkit());
    }
}
