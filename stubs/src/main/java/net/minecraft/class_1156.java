// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/tutorial/TutorialManager: only the members the project calls.
package net.minecraft;

/** client/tutorial/TutorialManager */
public class class_1156 {
    public void method_4910(net.minecraft.class_1157 arg0) { throw new UnsupportedOperationException("stand-in: setStep"); }
}
