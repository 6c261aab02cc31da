// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/mob/MobEntity: only the members the project calls.
package net.minecraft;

/** entity/mob/MobEntity */
public class class_1308 extends net.minecraft.class_1309 {
    public net.minecraft.class_1408 method_5942() { throw new UnsupportedOperationException("stand-in: getNavigation"); }
    public void method_5971() { throw new UnsupportedOperationException("stand-in: setPersistent"); }
    public void method_5977(boolean arg0) { throw new UnsupportedOperationException("stand-in: setAiDisabled"); }
}
