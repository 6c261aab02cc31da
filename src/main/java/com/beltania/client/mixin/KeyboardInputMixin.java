/*
 * Clears the keyboard input object's movement values after vanilla method_3129 has filled them,
 * whenever the own stand state holds either of two lock flags.
 */
package com.beltania.client.mixin;

import com.beltania.client.ClientState;
import com.beltania.net.Payloads;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_743;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** While the own stand state carries flag 2 or 64, all movement input is set to zero. */
@Environment(EnvType.CLIENT)
@Mixin(class_743.class)
public abstract class KeyboardInputMixin {
    /**
     * TAIL placement makes the zeroing overwrite what method_3129 computed in this call; at HEAD
     * the method body would write the values again.
     */
    @Inject(method = "method_3129", at = @At("TAIL"))
    private void beltania$lock(boolean gated, float multiplier, CallbackInfo ci) {
        // ClientState.own is read on every call, so input returns as soon as both flags clear.
        Payloads.StandState st = ClientState.own;
        if (!(st.has(2)
                || st.has(64))) return;
        var self = (class_743) (Object) this;
        self.field_3905 = 0f; self.field_3907 = 0f;
        self.field_3906 = false; self.field_3908 = false;
        self.field_3909 = false; self.field_3910 = false;
        self.field_3904 = false;
    }
}
