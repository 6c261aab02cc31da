/*
 * Registers four stand kits by passing a new instance of each, in fixed order, to the supplied
 * consumer.
 */
package com.beltania.kits.part6;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

public final class BatchE {
	private BatchE() {}

	/**
	 * Each call builds fresh kit instances, so calling twice hands the consumer duplicates.
	 */
	public static void register(Consumer<StandKit> add) {
		add.accept(new GreenGreenGrassOfHome());
		add.accept(new JailHouseLock());
		add.accept(new BohemianRhapsody());
		add.accept(new SkyHigh());
	}
}
