/*
 * Hands four kits to the given consumer, always in this fixed order.
 */
package com.beltania.kits.part8;

import com.beltania.kits.part6.SpeedKing;
import com.beltania.stand.StandKit;

import java.util.function.Consumer;

public final class BatchC {
    private BatchC() {}
    public static void register(Consumer<StandKit> add) { add.accept(new SpeedKing()); add.accept(new PaperMoonKing()); add.accept(new CaliforniaKingBed()); add.accept(new WalkingHeart()); }
}
