// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/damage/DamageSources: only the members the project calls.
package net.minecraft;

/** entity/damage/DamageSources */
public class class_8109 {
    public net.minecraft.class_1282 method_48802(net.minecraft.class_1657 arg0) { throw new UnsupportedOperationException("stand-in: playerAttack"); }
    public net.minecraft.class_1282 method_48812(net.minecraft.class_1309 arg0) { throw new UnsupportedOperationException("stand-in: mobAttack"); }
    public net.minecraft.class_1282 method_48815(net.minecraft.class_1297 arg0, net.minecraft.class_1297 arg1) { throw new UnsupportedOperationException("stand-in: indirectMagic"); }
    public net.minecraft.class_1282 method_48830() { throw new UnsupportedOperationException("stand-in: generic"); }
    public net.minecraft.class_1282 method_48831() { throw new UnsupportedOperationException("stand-in: magic"); }
    public net.minecraft.class_1282 method_51847() { throw new UnsupportedOperationException("stand-in: genericKill"); }
}
