// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/network/ClientPlayerInteractionManager: only the members the project calls.
package net.minecraft;

/** client/network/ClientPlayerInteractionManager */
public class class_636 {
    public boolean method_2908() { throw new UnsupportedOperationException("stand-in: hasStatusBars"); }
}
