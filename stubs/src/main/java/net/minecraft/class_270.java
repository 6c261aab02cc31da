// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// scoreboard/AbstractTeam: only the members the project calls.
package net.minecraft;

/** scoreboard/AbstractTeam */
public class class_270 {
    public java.lang.String method_1197() { throw new UnsupportedOperationException("stand-in: getName"); }
    public boolean method_1205() { throw new UnsupportedOperationException("stand-in: isFriendlyFireAllowed"); }
    public boolean method_1206(net.minecraft.class_270 arg0) { throw new UnsupportedOperationException("stand-in: isEqual"); }
}
