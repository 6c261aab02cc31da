// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/projectile/ProjectileUtil: only the members the project calls.
package net.minecraft;

/** entity/projectile/ProjectileUtil */
public class class_1675 {
    public static net.minecraft.class_3966 method_18075(net.minecraft.class_1297 arg0, net.minecraft.class_243 arg1, net.minecraft.class_243 arg2, net.minecraft.class_238 arg3, java.util.function.Predicate arg4, double arg5) { throw new UnsupportedOperationException("stand-in: raycast"); }
}
