/*
 * Wraps the per-entity draw call method_22977 made inside method_22710 and swaps only the partial
 * tick argument, based on TimeFields.isFrozen for that entity. Every other argument, and every
 * unfrozen entity, passes through to the vanilla call unchanged.
 */
package com.beltania.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.beltania.time.TimeFields;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Frozen entities sit still: their partial tick is pinned to 1 so interpolation doesn't drag
 * them between ticks. */
@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public abstract class LevelRendererMixin {

    /**
     * WrapOperation keeps the original call, so the wrapper must invoke original once or the
     * entity is not drawn at all.
     */
    @WrapOperation(method = "method_22710", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_761;method_22977(Lnet/minecraft/class_1297;DDDFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;)V"))
    private void beltania$freezeInterpolation(class_761 self,
                                                class_1297 entity, double camX, double camY, double camZ,
                                                float partialTick,
                                                class_4587 pose,
                                                class_4597 buffers,
                                                Operation<Void> original) {
        // Interpolation blends previous and current positions by the partial tick, so 0.4 draws an
        // entity 40% of the way along; 1 draws it exactly at its current-tick position.
        original.call(self, entity, camX, camY, camZ,
                TimeFields.isFrozen(entity) ? 1f : partialTick, pose, buffers);
    }
}
