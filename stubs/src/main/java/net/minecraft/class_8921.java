// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/tick/TickManager: only the members the project calls.
package net.minecraft;

/** world/tick/TickManager */
public class class_8921 {
    public boolean method_54746(net.minecraft.class_1297 arg0) { throw new UnsupportedOperationException("stand-in: shouldSkipTick"); }
}
