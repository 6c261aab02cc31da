package com.beltania.client.mixin;

import com.beltania.client.ClientState;
import com.beltania.net.Payloads;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_1068;
import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Khnum disguise: to everyone but the local player, a disguised Khnum user is drawn with the
 * skin of the copied player and carries no nametag. The face is looked up from public state
 * (hudFlags bit0 = disguised, (flags>>>4)-1 = target entity id). If the target isn't a loaded
 * player, the default skin is used.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public abstract class KhnumDisguiseMixin {

    @Unique
    private static int beltania$face(class_742 player) {
        // Integer.MIN_VALUE means "no disguise"; the local player is always excluded, so they see
        // their real skin and nametag.
        if (player == class_310.method_1551().field_1724) return Integer.MIN_VALUE;
        // A null public state counts as not disguised.
        Payloads.PublicState ps = ClientState.publicOf(player.method_5628());
        if (ps != null && "khnum".equals(ps.standId()) && (ps.hudFlags() & 1) != 0)
            return (ps.hudFlags() >>> 4) - 1;
        return Integer.MIN_VALUE;
    }

    @Inject(method = "method_4216(Lnet/minecraft/class_742;)Lnet/minecraft/class_2960;",
            at = @At("HEAD"), cancellable = true)
    private void beltania$khnumSkin(class_742 player,
                                      CallbackInfoReturnable<class_2960> cir) {
        // MIN_VALUE means render normally and fall through to vanilla.
        int face = beltania$face(player);
        if (face == Integer.MIN_VALUE) return;
        // A negative id or a missing world skips the lookup and leaves tgt null.
        class_1297 tgt = face >= 0 && player.method_37908() != null
                ? player.method_37908().method_8469(face) : null;
        // Copying only from another loaded player; self or non-player targets get the default skin
        // so a player never mirrors themselves.
        if (tgt instanceof class_742 ap && ap != player)
            cir.setReturnValue(ap.method_52814().comp_1626());
        else cir.setReturnValue(class_1068.method_4649());
    }

    @Inject(method = "method_4213(Lnet/minecraft/class_742;Lnet/minecraft/class_2561;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;IF)V",
            at = @At("HEAD"), cancellable = true)
    private void beltania$khnumName(class_742 player, class_2561 text,
                                      class_4587 matrices, class_4597 vertices,
                                      int light, float tickDelta, CallbackInfo ci) {
        // Any disguised player other than the local one has their nametag dropped.
        if (beltania$face(player) != Integer.MIN_VALUE) ci.cancel();
    }
}
