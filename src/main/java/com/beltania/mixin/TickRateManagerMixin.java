package com.beltania.mixin;

import com.beltania.time.TimeFields;

import net.minecraft.class_1297;
import net.minecraft.class_8921;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Entities caught in a frozen time field are reported as frozen to the tick manager, even when vanilla
 *  would not freeze them. */
@Mixin(class_8921.class)
public abstract class TickRateManagerMixin {

    /**
     * Only turns a false result into true; an entity vanilla already freezes is left as it is.
     */
    @Inject(method = "method_54746", at = @At("RETURN"), cancellable = true)
    private void beltania$fieldFreeze(class_1297 entity, CallbackInfoReturnable<Boolean> cir) {
        // Checking the vanilla result first skips the time-field lookup whenever the answer is
        // already true.
        if (!cir.getReturnValueZ() && TimeFields.isFrozen(entity)) {
            cir.setReturnValue(true);
        }
    }
}
