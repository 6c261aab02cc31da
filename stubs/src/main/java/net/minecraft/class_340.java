// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/hud/DebugHud: only the members the project calls.
package net.minecraft;

/** client/gui/hud/DebugHud */
public class class_340 {
    public boolean method_53536() { throw new UnsupportedOperationException("stand-in: shouldShowDebugHud"); }
}
