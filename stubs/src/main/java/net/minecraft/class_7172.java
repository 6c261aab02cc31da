// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/option/SimpleOption: only the members the project calls.
package net.minecraft;

/** client/option/SimpleOption */
public class class_7172 {
    public java.lang.Object method_41753() { throw new UnsupportedOperationException("stand-in: getValue"); }
}
