package com.beltania.kits.part6;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/** Registers the second batch of part 6 stand kits. */
public final class BatchB {
  private BatchB() {}

  /**
   * Adds each batch B kit once, in this order, to the given sink.
   */
  public static void register(Consumer<StandKit> add) {
    add.accept(new Kiss());
    add.accept(new BurningDownTheHouse());
    add.accept(new FooFighters());
    add.accept(new WeatherReport());
  }
}
