/*
 * Changes how class_922 draws living entities from stand state and per-entity text labels. A
 * wrapper skips feature layers of invisible stand users for other viewers. A HEAD hook on
 * method_4054 reads Labels for the entity id, hides parts of a class_591 model and scales the pose
 * stack before vanilla draws. Two helpers pull numbers out of label text, one as the first integer
 * and one as a capped fraction.
 */
package com.beltania.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.beltania.client.ClientState;
import com.beltania.client.Labels;
import com.beltania.net.Payloads;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_922.class)
public abstract class LivingEntityRendererMixin {
    /**
     * Each feature layer's method_4199 call inside method_4054 is wrapped; returning without
     * calling original skips only that layer while the body and other layers still render.
     */
    @WrapOperation(
        method = "method_4054(Lnet/minecraft/class_1309;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3887;method_4199(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_1297;FFFFFF)V")
    )
    private void beltania$hideLayers(class_3887<?, ?> layer, class_4587 matrices,
                                       class_4597 vertices, int light, class_1297 entity,
                                       float limbAngle, float limbDistance, float tickDelta,
                                       float animTime, float headYaw, float headPitch,
                                       Operation<Void> original) {
        // Invisible stand users draw no feature layers for others; the local player still sees their own.
        if (entity instanceof class_1309 le && le.method_5767()) {
            // When no public state is known for the id, ps is null, fool stays false and the layer
            // draws.
            Payloads.PublicState ps = ClientState.publicOf(le.method_5628());
            boolean fool = ps != null && beltania$hidesLayers(ps.standId());
            // True only when the local player renders their own entity with a stand of their own,
            // which keeps their own layers visible while invisible.
            boolean self = le == class_310.method_1551().field_1724
                    && beltania$hidesLayers(ClientState.own.standId());
            if (fool && !self) return;
        }
        original.call(layer, matrices, vertices, light, entity, limbAngle, limbDistance, tickDelta, animTime, headYaw, headPitch);
    }

    /** True when any stand is equipped. */
    @Unique
    private static boolean beltania$hidesLayers(String standId) {
        // Any non-null, non-empty id counts, so no stand is told apart from another.
        return standId != null && !standId.isEmpty();
    }

    /**
     * Runs at HEAD so the part visibility and scale are set before vanilla draws the model with
     * this pose stack.
     */
    @Inject(method = "method_4054(Lnet/minecraft/class_1309;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V", at = @At("HEAD"))
    private void beltania$bodyShape(class_1309 entity, float entityYaw, float tickDelta,
                                      class_4587 matrices, class_4597 vertices,
                                      int light, CallbackInfo ci) {
        int id = entity.method_5628();
        // sf_arm (ARM): hide the arm model parts.
        String arm = Labels.textOf(id, "sf_arm");
        // startsWith accepts any text beginning with ARM; the pattern match both checks that the
        // model is a class_591 and binds m, so other model types are left alone.
        if (arm != null && arm.startsWith("ARM")
                && ((class_922<?, ?>) (Object) this).method_4038() instanceof class_591<?> m) {
            m.field_3401.field_3665 = false; m.field_3486.field_3665 = false;
        }
        // olm_split (ARMS SPLIT) hides the arm parts; olm_ult (IN PIECES) additionally hides
        // the head and leg parts.
        String olmArms = Labels.textOf(id, "olm_split");
        String olmBody = Labels.textOf(id, "olm_ult");
        boolean olmApart = olmBody != null && olmBody.startsWith("IN PIECES");
        // Either label is enough for the four arm parts; olmApart alone also reaches the extra
        // branch below.
        if (((olmArms != null && olmArms.startsWith("ARMS SPLIT")) || olmApart)
                && ((class_922<?, ?>) (Object) this).method_4038() instanceof class_591<?> m) {
            m.field_3401.field_3665 = false; m.field_3486.field_3665 = false;
            m.field_27433.field_3665 = false; m.field_3484.field_3665 = false;
            if (olmApart) {
                m.field_3482.field_3665 = false; m.field_3397.field_3665 = false;
                m.field_3479.field_3665 = false; m.field_3392.field_3665 = false;
                m.field_3394.field_3665 = false; m.field_3398.field_3665 = false;
            }
        }
        // nkc_off: an arm or leg is off — hide those model parts.
        String off = Labels.textOf(id, "nkc_off");
        if (off != null && (off.startsWith("ARM") || off.startsWith("LEG"))
                && ((class_922<?, ?>) (Object) this).method_4038() instanceof class_591<?> m) {
            // ARM is tested with startsWith but LEG with contains, so text starting with LEG hides
            // only the leg pair while text like ARM LEG hides both pairs.
            if (off.startsWith("ARM")) { m.field_3401.field_3665 = false; m.field_3486.field_3665 = false; }
            if (off.contains("LEG")) { m.field_3392.field_3665 = false; m.field_3479.field_3665 = false; }
        }
        // Label-driven body scale: sXZ widens, sY squashes or stretches.
        float sXZ = 1f, sY = 1f;
        // The mere presence of vc_melt applies the fixed factors and skips vc_soft; its text is
        // not read.
        if (Labels.textOf(id, "vc_melt") != null) { sXZ *= 1.2f; sY *= 0.6f; }
        else {
            float softN = beltania$pct(Labels.textOf(id, "vc_soft"));
            // Example: vc_soft text SOFT 50 gives softN 0.5, so sXZ becomes 1.06 and sY 0.875.
            sXZ *= 1f + 0.12f * softN; sY *= 1f - 0.25f * softN;
        }
        // Factors multiply, so this stacks on the vc result: with vc_melt too, sXZ is 1.2 times
        // 1.15, 1.38, and sY 0.6 times 0.7, 0.42.
        if (Labels.textOf(id, "ws_melt") != null) { sXZ *= 1.15f; sY *= 0.7f; }
        // ratt_pop MELTED, otherwise ratt_melt only counts from 50% up
        String pop = Labels.textOf(id, "ratt_pop");
        if (pop != null && pop.startsWith("MELTED")) { sXZ *= 1.2f; sY *= 0.65f; }
        else {
            float rattN = beltania$pct(Labels.textOf(id, "ratt_melt"));
            // Below 0.5 nothing changes; at 0.5 sXZ jumps to 1.04 and sY to 0.925, and at 1.0 they
            // reach 1.08 and 0.85.
            if (rattN >= 0.5f) { sXZ *= 1f + 0.08f * rattN; sY *= 1f - 0.15f * rattN; }
        }
        // Presence alone shrinks all axes by the same 0.85, whatever the text.
        if (Labels.textOf(id, "sethan_age") != null) { sXZ *= 0.85f; sY *= 0.85f; }
        String inf = Labels.textOf(id, "bb_inf");
        if (inf != null && inf.startsWith("INFLATED")) {
            // k is the first number in the text, 0 when there is none; INFLATED 3 gives sXZ 1.24
            // and sY 1.09.
            int k = beltania$firstInt(inf);
            sXZ *= 1f + 0.08f * k; sY *= 1f + 0.03f * k;
        }
        // Scales only when a factor changed; X and Z get the same factor.
        if (sXZ != 1f || sY != 1f) matrices.method_22905(sXZ, sY, sXZ);
    }

    /** First number in the tag as a fraction, capped at 100%. */
    @Unique
    private static float beltania$pct(String tag) {
        // Example: SOFT 250 reads 250, is capped at 100 and returns 1.0; text without digits
        // returns 0.
        return tag == null ? 0f : Math.min(100, beltania$firstInt(tag)) / 100f;
    }

    @Unique
    private static int beltania$firstInt(String tag) {
        // Matches the first run of ASCII digits, so a minus sign is ignored and -5 reads as 5; a
        // run beyond int range makes Integer.parseInt throw NumberFormatException.
        Matcher m = Pattern.compile("\\d+").matcher(tag);
        return m.find() ? Integer.parseInt(m.group()) : 0;
    }

}
