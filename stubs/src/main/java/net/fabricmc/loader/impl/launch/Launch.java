// Stand-in for Fabric Loader, part: loader (shared launcher state).
package net.fabricmc.loader.impl.launch;

/** The game class loader of this process, for the Mixin service. */
public final class Launch {
    private static volatile GameClassLoader gameLoader;

    private Launch() {}

    static void init(GameClassLoader loader) {
        gameLoader = loader;
    }

    public static GameClassLoader gameLoader() {
        return gameLoader;
    }

    public static void registerInvalidClass(String name) {
        gameLoader.registerInvalidClass(name.replace('/', '.'));
    }

    public static boolean isClassLoaded(String name) {
        return gameLoader.isClassLoaded(name.replace('/', '.'));
    }
}
