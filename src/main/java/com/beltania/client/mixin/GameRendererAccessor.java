/*
 * Lets other code read the private field_4024 effect of class_757 and call its method_3168 to load
 * an effect by class_2960 id.
 */
package com.beltania.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_279;
import net.minecraft.class_2960;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public interface GameRendererAccessor {
    @Accessor("field_4024")
    class_279 beltania$postEffect();

    @Invoker("method_3168")
    void beltania$loadEffect(class_2960 id);
}
