/*
 * Implements FreezableParticle on class_703. When any time field is active in the particle's
 * class_638 level and its current position lies in a frozen one, it copies the current coordinates
 * into the previous ones and reports true.
 */
package com.beltania.client.mixin;

import com.beltania.client.FreezableParticle;
import com.beltania.time.TimeFields;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_638;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Frozen particles hang in place: the old position is pinned to the current one. */
@Environment(EnvType.CLIENT)
@Mixin(class_703.class)
public abstract class ParticleMixin implements FreezableParticle {
    @Shadow @Final protected class_638 field_3851;
    @Shadow protected double field_3874;
    @Shadow protected double field_3854;
    @Shadow protected double field_3871;
    @Shadow protected double field_3858;
    @Shadow protected double field_3838;
    @Shadow protected double field_3856;

    @Override
    public boolean beltania$holdIfFrozen() {
        // anyActive is tested first, so isPosFrozen is only reached when some field is active.
        if (TimeFields.anyActive(field_3851) && TimeFields.isPosFrozen(field_3851, field_3874, field_3854, field_3871)) {
            // Interpolation then draws one point at any partial tick: x 5 with old x 4.8 becomes 5
            // and 5.
            field_3858 = field_3874; field_3838 = field_3854; field_3856 = field_3871; // no lerp twitch on release
            return true;
        }
        return false;
    }
}
