package com.beltania.kits.part6;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

/** Registers the first batch of part 6 stand kits. */
public final class BatchA {
  private BatchA() {}

  /**
   * Adds each batch A kit once, in this order, to the given sink.
   */
  public static void register(Consumer<StandKit> add) {
    add.accept(new StoneFree());
    add.accept(new GooGooDolls());
    add.accept(new ManhattanTransfer());
    add.accept(new HighwayToHell());
  }
}
