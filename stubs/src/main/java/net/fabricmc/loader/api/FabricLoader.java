// Stand-in for Fabric Loader, part: loader.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;

/** The running loader: side, directories and mods. */
public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    /** The game directory: ./run, or -Dfabric.gameDir=DIR. */
    Path getGameDir();

    /** getGameDir()/config, created on first use. */
    Path getConfigDir();
}
