/*
 * Lets other code read two private values of class_329: the field_2018 text component and the
 * field_2041 int, as currently stored.
 */
package com.beltania.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public interface GuiAccessor {
    @Accessor("field_2018")
    class_2561 beltania$overlayText();

    @Accessor("field_2041")
    int beltania$overlayTime();
}
