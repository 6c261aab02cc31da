/*
 * Rewrites the test collection argument of a static game-test server method before that method's
 * body runs.
 */
package com.beltania.mixin;

import com.beltania.battle.BattleGuard;

import java.util.Collection;

import net.minecraft.class_4529;
import net.minecraft.class_6306;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Filters the tests handed to the game-test server through {@code BattleGuard.filterTests}. */
@Mixin(class_6306.class)
public abstract class GameTestServerMixin {
    /**
     * argsOnly limits the match to parameters, so the Collection argument is replaced at HEAD
     * before anything reads it.
     */
    @ModifyVariable(method = "method_40378", at = @At("HEAD"), argsOnly = true)
    private static Collection<class_4529> beltania$battleOnly(Collection<class_4529> tests) {
        // The returned collection becomes the argument.
        return BattleGuard.filterTests(tests);
    }
}
