package com.beltania.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.beltania.combat.Status;
import com.beltania.npc.NpcManager;
import com.beltania.npc.NpcPlayer;
import com.beltania.stand.StandManager;
import com.beltania.time.TimeFields;

import net.minecraft.class_2561;
import net.minecraft.class_2824;
import net.minecraft.class_2828;
import net.minecraft.class_2846;
import net.minecraft.class_2879;
import net.minecraft.class_2885;
import net.minecraft.class_2886;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3324;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Input lockout for time-frozen and stunned players. While frozen, movement packets are discarded
 * and a player who tried to move is teleported back to where they stand; actions, item use,
 * interactions and (while frozen) swings are cancelled. Packets handled off the server thread pass
 * unchanged. NPC leave messages are announced only when {@code NpcManager.announceLeave} allows.
 */
@Mixin(class_3244.class)
public abstract class ServerGamePacketListenerImplMixin {
    @Shadow public class_3222 field_14140;

    @Shadow public abstract void method_14363(double x, double y, double z, float yRot, float xRot);

    /** Locks apply only on the server thread; elsewhere vanilla handling runs unchanged. */
    private boolean beltania$onServerThread() {
        return this.field_14140.field_13995.method_18854();
    }

    /** Frozen players: a packet that would move them is answered with a teleport back to their
     *  current position, and every move packet is cancelled. */
    @Inject(method = "method_12063", at = @At("HEAD"), cancellable = true)
    private void beltania$lockMove(class_2828 packet, CallbackInfo ci) {
        if (!beltania$onServerThread()) return;
        if (TimeFields.isFrozen(this.field_14140)) {
            // A packet without a position returns the current coordinate, so that axis reads as
            // zero movement.
            double dx = packet.method_12269(this.field_14140.method_23317()) - this.field_14140.method_23317();
            double dy = packet.method_12268(this.field_14140.method_23318()) - this.field_14140.method_23318();
            double dz = packet.method_12274(this.field_14140.method_23321()) - this.field_14140.method_23321();
            // A move smaller than 0.01 blocks (squared 0.0001) gets no correction, only
            // cancellation.
            if (dx * dx + dy * dy + dz * dz > 0.0001) {
                method_14363(this.field_14140.method_23317(), this.field_14140.method_23318(), this.field_14140.method_23321(),
                    this.field_14140.method_36454(), this.field_14140.method_36455());
            }
            // Even rotation-only packets are dropped while frozen.
            ci.cancel();
        }
    }

    /** Frozen or stunned: action, use and interact packets are rejected. */
    private boolean beltania$locked() {
        return TimeFields.isFrozen(this.field_14140) || beltania$stunned();
    }

    /** A status-based lockout at the current time. */
    private boolean beltania$stunned() {
        Status s = Status.peek(this.field_14140);
        // Lockout timing uses the same clock as the other status checks.
        return s != null && s.locked(StandManager.now());
    }

    @Inject(method = "method_12066", at = @At("HEAD"), cancellable = true)
    private void beltania$lockAction(class_2846 packet, CallbackInfo ci) {
        if (beltania$onServerThread() && beltania$locked()) ci.cancel();
    }

    @Inject(method = "method_12046", at = @At("HEAD"), cancellable = true)
    private void beltania$lockUseOn(class_2885 packet, CallbackInfo ci) {
        if (beltania$onServerThread() && beltania$locked()) ci.cancel();
    }

    @Inject(method = "method_12065", at = @At("HEAD"), cancellable = true)
    private void beltania$lockUse(class_2886 packet, CallbackInfo ci) {
        if (beltania$onServerThread() && beltania$locked()) ci.cancel();
    }

    @Inject(method = "method_12062", at = @At("HEAD"), cancellable = true)
    private void beltania$lockInteract(class_2824 packet, CallbackInfo ci) {
        if (beltania$onServerThread() && beltania$locked()) ci.cancel();
    }

    /** Swings are blocked only while frozen, not while stunned. */
    @Inject(method = "method_12052", at = @At("HEAD"), cancellable = true)
    private void beltania$lockSwing(class_2879 packet, CallbackInfo ci) {
        // Stunned players can still swing; only frozen ones are blocked here.
        if (beltania$onServerThread() && TimeFields.isFrozen(this.field_14140)) ci.cancel();
    }

    /** NPC leave messages are broadcast only when {@code NpcManager.announceLeave} allows. */
    @WrapWithCondition(method = "method_52415", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_3324;method_43514(Lnet/minecraft/class_2561;Z)V"))
    private boolean beltania$quietNpcLeave(class_3324 self, class_2561 message, boolean overlay) {
        // Non-NPC leave messages always go out.
        return !(this.field_14140 instanceof NpcPlayer n)
            || NpcManager.announceLeave(n);
    }
}
