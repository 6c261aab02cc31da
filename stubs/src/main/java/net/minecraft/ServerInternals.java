// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// Internal bridge (not a game class): lets net.minecraft.server.MinecraftServer reach the package-private
// parts of net.minecraft (constructors, the world tick, saving).
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public final class ServerInternals {
    private ServerInternals() {}

    public static class_3324 playerManager(MinecraftServer server) { return new class_3324(server); }
    public static class_8915 tickManager() { return new class_8915(); }
    public static class_2995 scoreboard() { return new class_2995(); }
    public static void tickWorld(class_3218 world) { world.tick(); }
    public static void step(class_8915 tickManager) { tickManager.step(); }
    public static long nanosPerTick(class_8915 tickManager) { return tickManager.nanosPerTick(); }
    public static void savePlayers(class_3324 players) { players.saveAll(); }
    public static java.util.Map<class_5321<class_52>, class_52> buildLootTables() { return class_39.buildAll(); }
    public static java.util.List<class_1799> generate(class_52 table, class_5819 random) { return table.generate(random); }
    public static void saveWorld(class_3218 world) { world.method_17983().save(); }
}
