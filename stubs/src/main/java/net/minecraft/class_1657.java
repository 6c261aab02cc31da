// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/player/PlayerEntity: only the members the project calls.
package net.minecraft;

/** entity/player/PlayerEntity */
public class class_1657 extends net.minecraft.class_1309 {
    public net.minecraft.class_1723 field_7498; // playerScreenHandler
    public net.minecraft.class_1703 field_7512; // currentScreenHandler
    public boolean method_7256(net.minecraft.class_1657 arg0) { throw new UnsupportedOperationException("stand-in: shouldDamagePlayer"); }
    public float method_7261(float arg0) { throw new UnsupportedOperationException("stand-in: getAttackCooldownProgress"); }
    public void method_7284() { throw new UnsupportedOperationException("stand-in: disableShield"); }
    public com.mojang.authlib.GameProfile method_7334() { throw new UnsupportedOperationException("stand-in: getGameProfile"); }
    public boolean method_7337() { throw new UnsupportedOperationException("stand-in: isCreative"); }
    public net.minecraft.class_1702 method_7344() { throw new UnsupportedOperationException("stand-in: getHungerManager"); }
    public void method_7350() { throw new UnsupportedOperationException("stand-in: resetLastAttackedTicks"); }
    public void method_7353(net.minecraft.class_2561 arg0, boolean arg1) { throw new UnsupportedOperationException("stand-in: sendMessage"); }
    public void method_17356(net.minecraft.class_3414 arg0, net.minecraft.class_3419 arg1, float arg2, float arg3) { throw new UnsupportedOperationException("stand-in: playSoundToPlayer"); }
    public net.minecraft.class_1656 method_31549() { throw new UnsupportedOperationException("stand-in: getAbilities"); }
}
