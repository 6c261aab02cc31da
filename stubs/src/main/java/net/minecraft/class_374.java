// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/toast/ToastManager: only the members the project calls.
package net.minecraft;

/** client/toast/ToastManager */
public class class_374 {
    public void method_2000() { throw new UnsupportedOperationException("stand-in: clear"); }
}
