// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/option/KeyBinding: only the members the project calls.
package net.minecraft;

/** client/option/KeyBinding */
public class class_304 {
    public boolean method_1417(int arg0, int arg1) { throw new UnsupportedOperationException("stand-in: matchesKey"); }
    public boolean method_1436() { throw new UnsupportedOperationException("stand-in: wasPressed"); }
    public net.minecraft.class_2561 method_16007() { throw new UnsupportedOperationException("stand-in: getBoundKeyLocalizedText"); }
}
