package com.beltania.mixin;

import com.beltania.combat.Combat;
import com.beltania.combat.Status;
import com.beltania.stand.StandManager;
import com.beltania.time.TimeEngine;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_8103;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Server-side damage gate. Fall damage is void while a no-fall status is live. Outside our own
 * {@code Combat} apply, vanilla damage is adjusted by {@code Combat.adjustVanilla}; during apply the
 * amount is already final. Entities whose time is frozen buffer the damage instead of taking it.
 */
@Mixin(class_1309.class)
public abstract class LivingEntityMixin {
    @Unique private boolean beltania$reentry;

    @Inject(method = "method_5643", at = @At("HEAD"), cancellable = true)
    private void beltania$onHurt(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
        class_1309 self = (class_1309) (Object) this;
        // Client worlds and the reentrant call below pass straight to vanilla.
        if (self.method_37908().field_9236 || beltania$reentry) return;

        // No-fall window: fall damage is cancelled.
        if (source.method_48789(class_8103.field_42250)) {
            Status st = Status.peek(self);
            // The window is open only while noFallUntil is strictly in the future.
            if (st != null && st.noFallUntil > StandManager.now()) {
                cir.setReturnValue(false);
                return;
            }
        }

        // During apply() the amount is already final - adjustVanilla must NOT be applied twice.
        // A time-frozen holder does not take the hit now: it is buffered.
        float out = Combat.applying ? amount
                : Combat.adjustVanilla(self, source, amount);
        if (TimeEngine.shouldBuffer(self)) {
            // Zero or negative amounts are not buffered, but the hit is still refused.
            if (out > 0) TimeEngine.bufferDamage(self, source, out);
            cir.setReturnValue(false);
            return;
        }
        if (Combat.applying) return; // the engine is applying its own verdict
        if (out <= 0) { cir.setReturnValue(false); return; }
        // A changed amount is re-dispatched through vanilla hurt; the reentry flag stops this hook
        // from adjusting it again.
        if (out != amount) {
            beltania$reentry = true;
            try { cir.setReturnValue(self.method_5643(source, out)); }
            finally { beltania$reentry = false; }
        }
    }
}
