// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/main/Main: the client's start (the launcher calls main in client mode).
package net.minecraft.client.main;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the client on the calling thread: opens the GLFW window on $DISPLAY, shows the title
 * screen (the accessibility onboarding screen on a first start), reads standard input as the chat
 * box and runs until the game is quit.
 *
 * <p>Arguments: {@code --gameDir DIR} (default: Fabric's game dir, ./run), {@code --username NAME}
 * (default Player), {@code --width W --height H} (default 854x480) and
 * {@code --quickPlaySingleplayer NAME}, which creates and joins a new flat world of that name right
 * after the title screen. The system property {@code -Dminecraft.quickPlay=NAME} does the same.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path gameDir = null;
        String username = "Player";
        String quickPlay = System.getProperty("minecraft.quickPlay");
        int width = 854, height = 480;
        for (int i = 0; i + 1 < args.length; i++) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[++i]);
                case "--username" -> username = args[++i];
                case "--width" -> width = Integer.parseInt(args[++i]);
                case "--height" -> height = Integer.parseInt(args[++i]);
                // Here it makes a new flat world; the game's option opens an existing save of that
                // name.
                case "--quickPlaySingleplayer" -> quickPlay = args[++i];
                default -> { }
            }
        }
        // bootstrap: the built-in world presets are registered before a world can be created
        java.util.Objects.requireNonNull(net.minecraft.class_5317.field_25054);
        if (gameDir == null) gameDir = net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir();
        Files.createDirectories(gameDir);
        net.minecraft.class_310 client = new net.minecraft.class_310(gameDir.toAbsolutePath(), username, width, height, quickPlay);
        client.run();
    }
}
