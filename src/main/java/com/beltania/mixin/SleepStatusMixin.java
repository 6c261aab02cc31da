package com.beltania.mixin;

import com.beltania.npc.NpcPlayer;

import java.util.List;

import net.minecraft.class_3222;
import net.minecraft.class_5838;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** NPCs are left out of the sleeping-player list, so they never count toward or against skipping the night. */
@Mixin(class_5838.class)
public abstract class SleepStatusMixin {

    /**
     * Rewrites the player list passed into this method at its head, so every later use inside the
     * method sees only real players.
     */
    @ModifyVariable(method = "method_33814", at = @At("HEAD"), argsOnly = true)
    private List<class_3222> beltania$ignoreNpcs(List<class_3222> players) {
        // Fast path: with no NPC present the original list is returned unchanged and no copy is
        // built.
        if (players.stream().noneMatch(p -> p instanceof NpcPlayer)) return players;
        return players.stream().filter(p -> !(p instanceof NpcPlayer)).toList();
    }
}
