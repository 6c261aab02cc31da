// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/projectile/ProjectileEntity: only the members the project calls.
package net.minecraft;

/** entity/projectile/ProjectileEntity */
public class class_1676 extends net.minecraft.class_1297 {
    public void method_7432(net.minecraft.class_1297 arg0) { throw new UnsupportedOperationException("stand-in: setOwner"); }
    public void method_7454(net.minecraft.class_3966 arg0) { throw new UnsupportedOperationException("stand-in: onEntityHit"); }
    public void method_24920(net.minecraft.class_3965 arg0) { throw new UnsupportedOperationException("stand-in: onBlockHit"); }
    public boolean method_26958(net.minecraft.class_1297 arg0) { throw new UnsupportedOperationException("stand-in: canHit"); }
}
