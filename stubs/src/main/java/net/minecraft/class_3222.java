// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// server/network/ServerPlayerEntity: only the members the project calls.
package net.minecraft;

/** server/network/ServerPlayerEntity */
public class class_3222 extends net.minecraft.class_1657 {
    public net.minecraft.class_3244 field_13987; // networkHandler
    public net.minecraft.server.MinecraftServer field_13995; // server
    public boolean method_7336(net.minecraft.class_1934 arg0) { throw new UnsupportedOperationException("stand-in: changeGameMode"); }
    public void method_14226() { throw new UnsupportedOperationException("stand-in: playerTick"); }
    public boolean method_14239() { throw new UnsupportedOperationException("stand-in: isDisconnected"); }
    public void method_14251(net.minecraft.class_3218 arg0, double arg1, double arg2, double arg3, float arg4, float arg5) { throw new UnsupportedOperationException("stand-in: teleport"); }
    public net.minecraft.class_3218 method_51469() { throw new UnsupportedOperationException("stand-in: getServerWorld"); }
    public net.minecraft.class_8791 method_53823() { throw new UnsupportedOperationException("stand-in: getClientOptions"); }
    public boolean method_7256(net.minecraft.class_1657 arg0) { throw new UnsupportedOperationException("stand-in: shouldDamagePlayer"); }
}
