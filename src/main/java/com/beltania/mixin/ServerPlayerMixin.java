package com.beltania.mixin;

import com.beltania.npc.NpcPlayer;
import com.beltania.time.TimeFields;

import net.minecraft.class_1657;
import net.minecraft.class_268;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Beltania hooks on ServerPlayer.
 *
 * - holdFrozenPlayer: a time-frozen player does not tick.
 * - npcFights: team-based hurt checks when an NPC player is involved.
 */
@Mixin(class_3222.class)
public abstract class ServerPlayerMixin {
    @Inject(method = "method_14226", at = @At("HEAD"), cancellable = true)
    private void beltania$holdFrozenPlayer(CallbackInfo ci) {
        // Cancelling skips the player's whole server-side tick while frozen.
        if (TimeFields.isFrozen((class_3222) (Object) this)) ci.cancel();
    }

    /** When either side is an NPC player, hurting is allowed unless both are allied on a team
     *  without friendly fire. Vanilla rules stay untouched otherwise. */
    @Inject(method = "method_7256", at = @At("HEAD"), cancellable = true)
    private void beltania$npcFights(class_1657 other,
                                      CallbackInfoReturnable<Boolean> cir) {
        var self = (class_3222) (Object) this;
        // Fights with no NPC on either side keep vanilla's answer.
        if (!(self instanceof NpcPlayer) && !(other instanceof NpcPlayer)) return;
        class_268 mine = self.method_5781();
        // With no team, or different teams, hurting is allowed; teammates can hurt each other only
        // when friendly fire is on.
        cir.setReturnValue(mine == null || !mine.method_1206(other.method_5781())
            || mine.method_1205());
    }
}
