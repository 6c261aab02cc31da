// Stand-in for Fabric API, part: loader (client events fired by the client stand-in).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_9779;

/** What the world renderer hands to world render events (the client stand-in implements it). */
public interface WorldRenderContext {
    class_4587 matrixStack();

    class_9779 tickCounter();

    class_4184 camera();

    class_4597 consumers();
}
