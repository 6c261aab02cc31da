package com.beltania.client.mixin;

import com.beltania.client.render.StandRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_1268;
import net.minecraft.class_310;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Player arm poses and model visibility driven by the worn stand. */
@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public abstract class PlayerRendererMixin {

    /** Held stands: aiming uses arm pose field_3408; with an empty main hand, field_3410. */
    @Inject(method = "method_4210", at = @At("HEAD"), cancellable = true)
    private static void beltania$standArmPose(class_742 player,
                                                class_1268 hand,
                                                CallbackInfoReturnable<class_572.class_573> cir) {
        // Only the main hand is affected; off-hand poses stay vanilla.
        if (hand != class_1268.field_5808) return;
        var worn = StandRenderer.worn(player);
        // With no worn stand, or one not held, the vanilla pose is kept.
        if (worn == null || !worn.held) return;
        // Aiming wins over the empty-hand pose; a held item with no aim keeps vanilla.
        if (worn.aim) cir.setReturnValue(class_572.class_573.field_3408);
        else if (player.method_6047().method_7960())
            cir.setReturnValue(class_572.class_573.field_3410);
    }

    /** Suit stands hide the player model, except for the camera entity in first person and for
     * the local player while a screen is open. Spectators are left untouched. */
    @Inject(method = "method_4218", at = @At("TAIL"))
    private void beltania$underSuit(class_742 player, CallbackInfo ci) {
        // Spectators return first, so the model stays visible for them.
        if (player.method_7325()) return;
        var worn = StandRenderer.worn(player);
        if (worn == null || !worn.suit) return;
        var mc = class_310.method_1551();
        // Keeps the model in first person so the camera entity's own arms still render.
        if (player == mc.method_1560() && mc.field_1690.method_31044().method_31034()) return; // first person
        // local player while a screen is open
        if (player == mc.field_1724 && mc.field_1755 != null) return;
        ((class_591) ((class_1007) (Object) this).method_4038()).method_2805(false);
    }
}
