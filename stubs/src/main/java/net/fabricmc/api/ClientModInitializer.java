// Stand-in for Fabric Loader, part: loader (entrypoint interfaces).
package net.fabricmc.api;

/** The "client" entrypoint: run after every "main" entrypoint, only on the client. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
