// Stand-in for Fabric API, part: loader (fabric-api-base events).
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

import net.fabricmc.fabric.impl.base.event.ArrayBackedEvent;

/** Creates events backed by an array of listeners. */
public final class EventFactory {
    private EventFactory() {}

    /** An event whose invoker is built by invokerFactory from the array of listeners. */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new ArrayBackedEvent<>(type, invokerFactory);
    }
}
