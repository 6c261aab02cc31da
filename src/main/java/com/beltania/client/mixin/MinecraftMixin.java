/*
 * Gates three class_310 methods at HEAD using ClientTime and ClientState. method_1536 and
 * method_1590 stop while the local player is frozen or a stand is summoned, and method_1583 only
 * while frozen. Every hook leaves vanilla untouched when field_1724 is null.
 */
package com.beltania.client.mixin;

import com.beltania.client.ClientState;
import com.beltania.client.ClientTime;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class MinecraftMixin {
    @Shadow public class_746 field_1724;

    @Inject(method = "method_1536", at = @At("HEAD"), cancellable = true)
    private void beltania$jab(CallbackInfoReturnable<Boolean> cir) {
        if (field_1724 == null) return;
        // Frozen is checked first, so no swing plays even if a stand is also summoned.
        if (ClientTime.localIsFrozen()) { cir.setReturnValue(false); return; }
        if (ClientState.summoned()) {
            // while the stand is summoned, the attack only swings the main hand
            field_1724.method_6104(class_1268.field_5808);
            // Returning false after the swing skips the vanilla body of method_1536 entirely.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "method_1590", at = @At("HEAD"), cancellable = true)
    private void beltania$holdJab(boolean playerTick, CallbackInfo ci) {
        if (field_1724 == null) return;
        if (ClientTime.localIsFrozen() || ClientState.summoned()) ci.cancel();
    }

    @Inject(method = "method_1583", at = @At("HEAD"), cancellable = true)
    private void beltania$noUseWhileFrozen(CallbackInfo ci) {
        if (field_1724 != null && ClientTime.localIsFrozen()) ci.cancel();
    }
}
