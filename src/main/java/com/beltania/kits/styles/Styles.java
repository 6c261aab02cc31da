package com.beltania.kits.styles;

import com.beltania.stand.StandKit;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

/** Registers the style kits (Hamon and the wrecking ball) and their server-side wiring. */
public final class Styles {
    private Styles() {}

    public static void register(Consumer<StandKit> add) {
        // Kits are handed over in this order: Hamon first, then the wrecking ball.
        add.accept(new Hamon());
        add.accept(new WreckingBall());
    }

    /** Server-side wiring not owned by a kit: Hamon training setup and its end-of-tick hook. */
    public static void init() {
        HamonTraining.init();
        // The tick hook runs at the end of every server tick, after init has set training up.
        ServerTickEvents.END_SERVER_TICK.register(HamonTraining::tick);
    }
}
