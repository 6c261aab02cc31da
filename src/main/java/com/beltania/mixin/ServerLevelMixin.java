package com.beltania.mixin;

import com.beltania.time.TimeFields;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3611;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Beltania world-freeze hooks on ServerLevel.
 *
 * - holdBlockTick / holdFluidTick: scheduled ticks at frozen positions are re-queued one tick ahead.
 * - holdRandomTicks: random ticks are skipped in frozen chunks.
 */
@Mixin(class_3218.class)
public abstract class ServerLevelMixin {
    /** Scheduled block/fluid ticks at a frozen position are re-queued one tick ahead, so they run
     *  once time resumes. */
    @Inject(method = "method_14189", at = @At("HEAD"), cancellable = true)
    private void beltania$holdBlockTick(class_2338 pos, class_2248 block, CallbackInfo ci) {
        var level = (class_3218) (Object) this;
        if (TimeFields.isPosFrozen(level, pos)) {
            // The tick is re-scheduled with a one-tick delay, so it keeps retrying each tick until
            // the position thaws.
            level.method_39279(pos, block, 1);
            // The cancel comes after re-queueing so the tick is held, not lost.
            ci.cancel();
        }
    }

    @Inject(method = "method_14171", at = @At("HEAD"), cancellable = true)
    private void beltania$holdFluidTick(class_2338 pos, class_3611 fluid, CallbackInfo ci) {
        var level = (class_3218) (Object) this;
        if (TimeFields.isPosFrozen(level, pos)) {
            // Fluids follow the same re-queue rule as blocks.
            level.method_39281(pos, fluid, 1);
            ci.cancel();
        }
    }

    @Inject(method = "method_18203", at = @At("HEAD"), cancellable = true)
    private void beltania$holdRandomTicks(class_2818 chunk,
                                            int randomTickSpeed, CallbackInfo ci) {
        var level = (class_3218) (Object) this;
        // This check is per chunk, so any frozen area in the chunk stops all of its random ticks.
        if (TimeFields.isChunkFrozen(level,
                chunk.method_12004().field_9181, chunk.method_12004().field_9180)) {
            ci.cancel();
        }
    }
}
