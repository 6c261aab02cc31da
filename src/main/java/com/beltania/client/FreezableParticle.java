package com.beltania.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * This flag is implemented on particle classes and queried elsewhere for frozen-time handling.
 */
@Environment(EnvType.CLIENT)
public interface FreezableParticle {
    /** Whether this particle is being held while frozen. */
    boolean beltania$holdIfFrozen();
}
