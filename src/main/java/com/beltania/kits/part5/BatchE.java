package com.beltania.kits.part5;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/** Registers the batch E kits: WHITE ALBUM, CLASH, TALKING HEAD, NOTORIOUS B.I.G. */
public final class BatchE {
    private BatchE() {}

    public static void register(Consumer<StandKit> r) {
        // Kits are handed to r in this fixed order.
        r.accept(new WhiteAlbum());
        r.accept(new Clash());
        r.accept(new TalkingHead());
        r.accept(new NotoriousBIG());
    }
}
