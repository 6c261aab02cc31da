package com.beltania.client.mixin;

import com.beltania.client.ClientState;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Entities marked as revealed in the client state glow on the client side, so the vanilla glow
 * outline draws them through walls. Teams are not modified.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1297.class)
public abstract class EntityGlowMixin {

    @Inject(method = "method_5851", at = @At("HEAD"), cancellable = true)
    private void beltania$revealed(CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object is how a mixin reaches its target type; the mixin class itself
        // has no members of class_1297.
        class_1297 self = (class_1297) (Object) this;
        // Checks the field_9236 flag of the entity's world first, so a revealed id forces the glow
        // to true only there and never touches any other world.
        if (self.method_37908().field_9236
                && ClientState.isRevealed(self.method_5628())) {
            // The original method is skipped; entities not revealed keep the vanilla result.
            cir.setReturnValue(true);
        }
    }
}
