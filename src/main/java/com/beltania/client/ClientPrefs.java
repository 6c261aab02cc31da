package com.beltania.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Client-only preferences, persisted in the config directory so they survive a restart.
 */
@Environment(EnvType.CLIENT)
public final class ClientPrefs {

    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
        .resolve("beltania-client.properties");

    /**
     * Read by the HUD; only load() and toggleMoveList() set it here.
     */
    public static boolean compactHud;

    /** Flips between the full slot row and the compact move list, and remembers that the switch was used. */
    public static void toggleMoveList() {
        compactHud = !compactHud;
        switchUsed = true;
        save();
    }

    /** Whether the move-list switch has ever been used on this client. */
    public static boolean switchUsed;

    private ClientPrefs() {}

    public static void load() {
        try {
            // Without a file the static defaults of false stay.
            if (!Files.exists(FILE)) return;
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(FILE)) {
                p.load(in);
            }
            // Any value other than "true", ignoring case, reads as false.
            compactHud = Boolean.parseBoolean(p.getProperty("compactHud", "false"));
            switchUsed = Boolean.parseBoolean(p.getProperty("switchUsed", "false"));
        } catch (Exception ignored) {
            // Missing or corrupt config is not a crash: the defaults stay
        }
    }

    public static void save() {
        try {
            Properties p = new Properties();
            p.setProperty("compactHud", String.valueOf(compactHud));
            p.setProperty("switchUsed", String.valueOf(switchUsed));
            // The config directory may not exist yet on a first run.
            Files.createDirectories(FILE.getParent());
            try (OutputStream out = Files.newOutputStream(FILE)) {
                p.store(out, "Stand Arena display settings");
            }
        } catch (Exception ignored) {
            // A failed write only loses the settings
        }
    }
}
