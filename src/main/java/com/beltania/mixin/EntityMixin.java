/*
 * Hooks the start of the entity alliance check so a custom rule can answer before the engine's own
 * comparison runs.
 */
package com.beltania.mixin;

import com.beltania.npc.Sides;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets {@code Sides.extraAllied} decide alliance checks; when it has no answer (null), vanilla
 *  rules decide. */
@Mixin(class_1297.class)
public abstract class EntityMixin {
    @Inject(method = "method_5722(Lnet/minecraft/class_1297;)Z", at = @At("HEAD"),
            cancellable = true)
    private void beltania$sides(class_1297 other, CallbackInfoReturnable<Boolean> cir) {
        // The cast goes through Object because the mixin class is not a subtype of class_1297 when
        // compiled; at runtime this code runs inside the entity.
        Boolean extra = Sides.extraAllied((class_1297) (Object) this, other);
        // Setting a return value on this cancellable callback skips the original method body.
        if (extra != null) cir.setReturnValue(extra);
    }
}
