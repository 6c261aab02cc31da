// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/tutorial/TutorialManager: the current tutorial step.
package net.minecraft;

/** client/tutorial/TutorialManager */
public class class_1156 {
    private net.minecraft.class_1157 step = net.minecraft.class_1157.field_5650;

    class_1156() {
    }

    /** setStep */
    public void method_4910(net.minecraft.class_1157 step) {
        // This stub only stores the step; the game also saves the options and swaps in the new
        // step's handler.
        this.step = step;
    }

}
