/*
 * Before class_702 runs method_3059 on a particle, it asks the particle through FreezableParticle
 * whether it is held and cancels the call if so.
 */
package com.beltania.client.mixin;

import com.beltania.client.FreezableParticle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_702;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Particles inside a frozen area are held still and skip their tick. */
@Environment(EnvType.CLIENT)
@Mixin(class_702.class)
public abstract class ParticleEngineMixin {

    @Inject(method = "method_3059", at = @At("HEAD"), cancellable = true)
    private void beltania$freeze(class_703 particle, CallbackInfo ci) {
        // The cast relies on ParticleMixin adding FreezableParticle to class_703; the call also
        // pins the old position before returning.
        if (((FreezableParticle) particle).beltania$holdIfFrozen()) ci.cancel();
    }
}
