// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/projectile/PersistentProjectileEntity: only the members the project calls.
package net.minecraft;

/** entity/projectile/PersistentProjectileEntity */
public class class_1665 extends net.minecraft.class_1676 {
    public void method_7438(double arg0) { throw new UnsupportedOperationException("stand-in: setDamage"); }
    public double method_7448() { throw new UnsupportedOperationException("stand-in: getDamage"); }
}
