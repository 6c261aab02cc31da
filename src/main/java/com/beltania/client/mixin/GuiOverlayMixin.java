package com.beltania.client.mixin;

import com.beltania.client.ClientState;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The vanilla overlay message is not drawn while the player has a stand.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class GuiOverlayMixin {

    /** Cancels the vanilla overlay rendering when a stand is held. */
    @Inject(method = "method_55800", at = @At("HEAD"), cancellable = true)
    private void beltania$overlayToPrompts(class_332 g,
                                             class_9779 tc,
                                             CallbackInfo ci) {
        // Cancels at HEAD, so nothing of the vanilla overlay is drawn while hasStand holds,
        // regardless of the message or its time.
        if (ClientState.hasStand()) ci.cancel();
    }
}
