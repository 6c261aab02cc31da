// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// scoreboard/Scoreboard: only the members the project calls.
package net.minecraft;

/** scoreboard/Scoreboard */
public class class_269 {
    public net.minecraft.class_268 method_1153(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: getTeam"); }
    public void method_1157(java.lang.String arg0, net.minecraft.class_268 arg1) { throw new UnsupportedOperationException("stand-in: removeScoreHolderFromTeam"); }
    public net.minecraft.class_268 method_1164(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: getScoreHolderTeam"); }
    public net.minecraft.class_268 method_1171(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: addTeam"); }
    public boolean method_1172(java.lang.String arg0, net.minecraft.class_268 arg1) { throw new UnsupportedOperationException("stand-in: addScoreHolderToTeam"); }
}
