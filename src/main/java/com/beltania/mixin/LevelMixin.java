package com.beltania.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.beltania.battle.BattleGuard;
import com.beltania.time.TimeFields;

import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3610;
import net.minecraft.class_3612;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Beltania hooks on Level (covers client and server worlds).
 *
 * - freezeBlockEntity: block entities at time-frozen positions do not tick
 * - battleGuard: in battle mode, server-side entity ticks run inside a guard that reports errors
 * - battleFarBlock / battleFarFluid: reads BattleGuard skips return air / an empty fluid
 */
@Mixin(class_1937.class)
public abstract class LevelMixin {
    /** Block entities only tick where time is not frozen. */
    @WrapOperation(method = "method_18471",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1937;method_41411(Lnet/minecraft/class_2338;)Z"))
    private boolean beltania$freezeBlockEntity(
            class_1937 level, class_2338 pos, Operation<Boolean> original) {
        // The frozen check runs only when vanilla would tick the position.
        return original.call(level, pos) && !TimeFields.isPosFrozen(level, pos);
    }

    /** Battle mode: the entity tick runs here instead, and a throwing entity is handed to
     *  {@code BattleGuard.entityError} rather than propagating. */
    @Inject(method = "method_18472", at = @At("HEAD"), cancellable = true)
    private <T extends class_1297> void beltania$battleGuard(Consumer<T> tick, T entity,
                                                               CallbackInfo ci) {
        if (BattleGuard.active
                && !((class_1937) (Object) this).field_9236) {
            // Cancelling first keeps vanilla from ticking the entity a second time after the
            // guarded call.
            ci.cancel();
            try {
                tick.accept(entity); // the same call the engine makes, inside the guard
            } catch (Throwable t) {
                BattleGuard.entityError(entity, t);
            }
        }
    }

    /** Battle mode: block reads BattleGuard skips return air. */
    @Inject(method = "method_8320", at = @At("HEAD"), cancellable = true)
    private void beltania$battleFarBlock(class_2338 pos, CallbackInfoReturnable<class_2680> cir) {
        // Skipped blocks read as air, so collision, light and safety checks treat them as empty.
        if (BattleGuard.skipRead((class_1937) (Object) this, pos)) {
            cir.setReturnValue(class_2246.field_10124.method_9564());
        }
    }

    /**
     * Fluid reads are skipped the same way as block reads, returning an empty fluid.
     */
    @Inject(method = "method_8316", at = @At("HEAD"), cancellable = true)
    private void beltania$battleFarFluid(class_2338 pos, CallbackInfoReturnable<class_3610> cir) {
        if (BattleGuard.skipRead((class_1937) (Object) this, pos)) {
            cir.setReturnValue(class_3612.field_15906.method_15785());
        }
    }
}
