// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// server/PlayerManager: only the members the project calls.
package net.minecraft;

/** server/PlayerManager */
public class class_3324 {
    public net.minecraft.class_3222 method_14566(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: getPlayer"); }
    public void method_14570(net.minecraft.class_2535 arg0, net.minecraft.class_3222 arg1, net.minecraft.class_8792 arg2) { throw new UnsupportedOperationException("stand-in: onPlayerConnect"); }
    public java.util.List method_14571() { throw new UnsupportedOperationException("stand-in: getPlayerList"); }
    public int method_14574() { throw new UnsupportedOperationException("stand-in: getCurrentPlayerCount"); }
    public void method_14577(net.minecraft.class_3222 arg0) { throw new UnsupportedOperationException("stand-in: savePlayerData"); }
    public net.minecraft.class_3222 method_14602(java.util.UUID arg0) { throw new UnsupportedOperationException("stand-in: getPlayer"); }
    public void method_14611(net.minecraft.class_3222 arg0) { throw new UnsupportedOperationException("stand-in: remove"); }
    public void method_43514(net.minecraft.class_2561 arg0, boolean arg1) { throw new UnsupportedOperationException("stand-in: broadcast"); }
}
