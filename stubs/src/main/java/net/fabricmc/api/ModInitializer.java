// Stand-in for Fabric Loader, part: loader (entrypoint interfaces).
package net.fabricmc.api;

/** The "main" entrypoint: run on both sides when the game starts. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
