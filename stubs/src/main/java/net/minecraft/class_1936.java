// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/WorldAccess: sounds, particles, difficulty, the server and scheduled ticks.
package net.minecraft;

/** world/WorldAccess */
public interface class_1936 extends class_5424, class_1945 {
    void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch);
    void method_8406(class_2394 effect, double x, double y, double z, double vx, double vy, double vz);
    class_1267 method_8407();
    net.minecraft.server.MinecraftServer method_8503();
    void method_39279(class_2338 pos, class_2248 block, int delay);
    void method_39281(class_2338 pos, class_3611 fluid, int delay);
}
