// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/util/Window: only the members the project calls.
package net.minecraft;

/** client/util/Window */
public class class_1041 {
    public long method_4490() { throw new UnsupportedOperationException("stand-in: getHandle"); }
}
