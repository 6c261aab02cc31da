// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// server/integrated/IntegratedServerLoader: creates a singleplayer world and hands its integrated server to the client.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Function;

/** server/integrated/IntegratedServerLoader */
public class class_7196 {
    private final Consumer<class_1132> serverStarter;

    /** A loader that hands every new server to the client (which starts it and joins). */
    public class_7196(Consumer<class_1132> serverStarter) { this.serverStarter = serverStarter; }

    /**
     * createAndStart: makes the world's dimensions with the preset function (the stand-in's worlds are always
     * flat; a preset that is not flat is reported), makes an IntegratedServer for the level and hands it over.
     */
    public void method_41895(String levelName, class_1940 levelInfo, class_5285 generatorOptions,
            Function<class_5455, class_7723> dimensionsFactory, class_437 parentScreen) {
        class_7723 dims = dimensionsFactory.apply(class_7923.registryManager());
        // The world is always flat here, whatever the preset; the game builds the preset's own
        // dimensions.
        if (dims != null && !dims.flat) class_1937.LOG.warn("World {}: only flat worlds exist in the stand-in; making a flat one", levelName);
        serverStarter.accept(new class_1132(levelInfo, generatorOptions));
    }
}
