/*
 * Cancels method_5872 of class_1297 at its head, dropping the dx and dy it was given, while the
 * instance is the client's field_1724 and ClientTime reports the local player frozen.
 */
package com.beltania.client.mixin;

import com.beltania.client.ClientTime;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1297.class)
public abstract class EntityTurnMixin {
    @Inject(method = "method_5872", at = @At("HEAD"), cancellable = true)
    private void beltania$lockLook(double dx, double dy, CallbackInfo ci) {
        // The identity comparison means every other entity still turns.
        if ((Object) this == class_310.method_1551().field_1724
                && ClientTime.localIsFrozen()) ci.cancel();
    }
}
