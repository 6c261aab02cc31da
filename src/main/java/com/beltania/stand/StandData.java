package com.beltania.stand;

import com.mojang.serialization.Codec;
import com.beltania.BeltaNia;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;

/**
 * Per-player persistent stand data. Holds the active stand id, copied over on death.
 */
public final class StandData {
    /**
     * Persisted through Codec.STRING and copied on death, so a player keeps their stand id across
     * deaths and reloads. The stored id is not checked against Kits here.
     */
    public final static AttachmentType<String> STAND =
            AttachmentRegistry.<String>builder()
                    .persistent(Codec.STRING)
                    .copyOnDeath()
                    .buildAndRegister(BeltaNia.id("stand"));

    /**
     * Static holder only; it is never instantiated.
     */
    private StandData() {}

    /** Forces class init (registers the attachment). */
    public static void init() {}
}
