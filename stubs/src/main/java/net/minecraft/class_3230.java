// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// server/world/ChunkTicketType: only the members the project calls.
package net.minecraft;

/** server/world/ChunkTicketType */
public class class_3230 {
    public static net.minecraft.class_3230 method_14291(java.lang.String arg0, java.util.Comparator arg1) { throw new UnsupportedOperationException("stand-in: create"); }
    public static net.minecraft.class_3230 method_20628(java.lang.String arg0, java.util.Comparator arg1, int arg2) { throw new UnsupportedOperationException("stand-in: create"); }
}
