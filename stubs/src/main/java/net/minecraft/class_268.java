// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// scoreboard/Team: only the members the project calls.
package net.minecraft;

/** scoreboard/Team */
public class class_268 {
    public void method_1135(boolean arg0) { throw new UnsupportedOperationException("stand-in: setFriendlyFireAllowed"); }
    public void method_1137(net.minecraft.class_2561 arg0) { throw new UnsupportedOperationException("stand-in: setDisplayName"); }
    public void method_1141(net.minecraft.class_124 arg0) { throw new UnsupportedOperationException("stand-in: setColor"); }
    public void method_1143(boolean arg0) { throw new UnsupportedOperationException("stand-in: setShowFriendlyInvisibles"); }
}
