// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/toast/ToastManager: the pop-up notices in the corner (kept as text records).
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

/** client/toast/ToastManager */
public class class_374 {
    private final Deque<String> visible = new ArrayDeque<>();

    class_374() {
    }

    /** clear */
    public void method_2000() {
        visible.clear();
    }

}
