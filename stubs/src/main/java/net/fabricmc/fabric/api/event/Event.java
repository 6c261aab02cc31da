// Stand-in for Fabric API, part: loader (fabric-api-base events).
package net.fabricmc.fabric.api.event;

/**
 * A list of listeners of type T. {@link #invoker()} returns one T that calls every registered
 * listener in registration order (how results combine is up to the event's invoker factory).
 */
public abstract class Event<T> {
    /** The current invoker; rebuilt whenever a listener is registered. */
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
