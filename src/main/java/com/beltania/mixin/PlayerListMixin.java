package com.beltania.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.beltania.npc.NpcPlayer;

import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_8792;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** NPC players are never saved to player data and their joins are not announced. */
@Mixin(class_3324.class)
public abstract class PlayerListMixin {
    /**
     * Cancelling at the head skips the whole save for NPC players.
     */
    @Inject(method = "method_14577", at = @At("HEAD"), cancellable = true)
    private void beltania$noNpcFile(class_3222 player, CallbackInfo ci) {
        // NPCs keep no player-data file.
        if (player instanceof NpcPlayer) ci.cancel();
    }

    /** Suppresses the join message for NPC players. */
    @WrapWithCondition(method = "method_14570", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_3324;method_43514(Lnet/minecraft/class_2561;Z)V"))
    private boolean beltania$quietNpcJoin(class_3324 self, class_2561 message, boolean overlay,
                                            class_2535 connection, class_3222 player, class_8792 cookie) {
        // Only the broadcast call is skipped; the rest of the join logic still runs.
        return !(player instanceof NpcPlayer);
    }
}
