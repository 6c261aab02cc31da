package com.beltania.config;

import com.beltania.BeltaNia;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Server-side combat tuning, read from {@code beltania-arena.json} in the config directory.
 * load() runs once before any registry init and again on /stand reload; every reader calls
 * get() at the moment it needs a value, so a reload changes combat at once.
 * A missing file is written with the defaults.
 */
public final class ArenaConfig {
    /**
     * Pretty printing puts one key per line in the file written with defaults.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "beltania-arena.json";

    /**
     * Replaced as a whole by load(), so a reader never sees a half-read config.
     */
    private static volatile ArenaConfig current = new ArenaConfig();

    // ── Stamina ──
    /** Stamina bar size; also what /stand charge and a new runtime fill to. */
    public float maxStamina = 100f;
    /** Stamina back per tick, 1.5x with the stand off: a full bar in 10 s (6.7 s off). */
    public float staminaRegenPerTick = 0.5f;
    /** Ticks after any stamina spend or drain before regen resumes. */
    public int staminaRegenDelay = 20;

    // ── Guard ──
    /** Share of a hit's damage a frontal guard blocks (the Codex says 70%). */
    public float guardDamageReduction = 0.7f;
    /** Stamina a guard pays per point of raw damage blocked (doubled for GUARD_CRUSH). */
    public float guardStaminaPerDamage = 5f;
    /** Stun in ticks when the guard breaks at zero stamina. */
    public int guardBreakStun = 40;

    // ── Damage from outside the stand pipeline ──
    /** Scale on a stand user's plain melee damage (swords, fists). */
    public float vanillaMeleeScale = 0.5f;
    /** Scale on a stand user's plain projectile damage (bows, tridents). */
    public float vanillaProjectileScale = 0.5f;

    // ── Time stop ──
    /** Radius in blocks of a time-stop field. */
    public double timeStopRadius = 32.0;
    /** Flight ticks a mover's projectile keeps inside a stop before it hangs. */
    public int projectileGraceTicks = 5;
    /** Multiplier on damage buffered onto a frozen entity. */
    public float timeStopDamageMultiplier = 1.0f;
    /** The released total on a player is capped at this share of max health. */
    public float timeStopReleaseCapFractionOfMaxHealth = 0.5f;
    /** Ultimate cooldown ticks per second of stop used (The World; floored at 200 ticks). */
    public int timeStopCooldownPerSecondUsed = 100;
    /** Ultimate cooldown in ticks after a stop is interrupted during its startup. */
    public int timeStopInterruptedCooldown = 100;

    // ── Visibility ──
    /** When false, stands are only sent to their owner, other stand users and spectators. */
    public boolean standsVisibleToNonUsers = true;

    /**
     * Gson builds instances through this no-argument constructor. That is what runs the field
     * initializers for keys absent from the file.
     */
    private ArenaConfig() {}

    /**
     * Returns whichever instance was last published. A reader that keeps the object misses later
     * reloads, so call this each time.
     */
    public static ArenaConfig get() {
        return current;
    }

    /** Reads the config file, writing the defaults first when it does not exist. */
    public static void load() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
        // Starts as all defaults, so every failure path below still publishes a complete config.
        ArenaConfig c = new ArenaConfig();
        if (Files.exists(file)) {
            try {
                // Keys missing from the file keep the defaults set by the field initializers.
                ArenaConfig read = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), ArenaConfig.class);
                // Gson returns null for an empty file; the defaults then stay.
                if (read != null) c = read;
            } catch (IOException | JsonParseException e) {
                // A broken file is left untouched for the admin to fix; the defaults apply.
                BeltaNia.LOGGER.warn("Cannot read {} ({}), using the defaults", file, e.getMessage());
            }
        } else {
            try {
                // The config directory may not exist yet on a first run.
                Files.createDirectories(file.getParent());
                // A freshly created file holds exactly the values this run uses.
                Files.writeString(file, GSON.toJson(c), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // Failing to write only logs; the defaults still apply, and the next load tries
                // the write again.
                BeltaNia.LOGGER.warn("Cannot write {}: {}", file, e.getMessage());
            }
        }
        // A single assignment, so readers switch from the old config to the new one in one step.
        current = c;
    }
}
