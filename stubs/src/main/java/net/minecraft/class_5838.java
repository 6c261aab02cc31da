// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// server/world/SleepManager: only the members the project calls.
package net.minecraft;

/** server/world/SleepManager */
public class class_5838 {
    public boolean method_33814(java.util.List arg0) { throw new UnsupportedOperationException("stand-in: update"); }
}
