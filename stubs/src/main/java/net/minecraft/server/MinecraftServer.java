// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// server/MinecraftServer: only the members the project calls.
package net.minecraft.server;

/** server/MinecraftServer */
public class MinecraftServer {
    public net.minecraft.class_3324 method_3760() { throw new UnsupportedOperationException("stand-in: getPlayerManager"); }
    public int method_3780() { throw new UnsupportedOperationException("stand-in: getTicks"); }
    public void method_3815(boolean arg0) { throw new UnsupportedOperationException("stand-in: setPvpEnabled"); }
    public net.minecraft.class_2995 method_3845() { throw new UnsupportedOperationException("stand-in: getScoreboard"); }
    public net.minecraft.class_3218 method_3847(net.minecraft.class_5321 arg0) { throw new UnsupportedOperationException("stand-in: getWorld"); }
    public boolean method_3852() { throw new UnsupportedOperationException("stand-in: isPvpEnabled"); }
    public net.minecraft.class_3218 method_30002() { throw new UnsupportedOperationException("stand-in: getOverworld"); }
    public net.minecraft.class_8915 method_54833() { throw new UnsupportedOperationException("stand-in: getTickManager"); }
    public long method_54834() { throw new UnsupportedOperationException("stand-in: getAverageNanosPerTick"); }
}
