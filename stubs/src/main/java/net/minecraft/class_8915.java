// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// server/ServerTickManager: only the members the project calls.
package net.minecraft;

/** server/ServerTickManager */
public class class_8915 {
    public boolean method_54670() { throw new UnsupportedOperationException("stand-in: isSprinting"); }
    public boolean method_54677(int arg0) { throw new UnsupportedOperationException("stand-in: startSprint"); }
    public boolean method_54678() { throw new UnsupportedOperationException("stand-in: stopSprinting"); }
}
