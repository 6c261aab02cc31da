// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: game-test framework.
// test/TimedTaskRunner: only the members the project calls.
package net.minecraft;

/** test/TimedTaskRunner */
public class class_4693 {
    public void method_36075() { throw new UnsupportedOperationException("stand-in: completeIfSuccessful"); }
    public net.minecraft.class_4693 method_36076(int arg0) { throw new UnsupportedOperationException("stand-in: expectMinDuration"); }
    public net.minecraft.class_4693 method_36077(int arg0, java.lang.Runnable arg1) { throw new UnsupportedOperationException("stand-in: expectMinDurationAndRun"); }
    public net.minecraft.class_4693 method_36079(java.lang.Runnable arg0) { throw new UnsupportedOperationException("stand-in: createAndAdd"); }
    public net.minecraft.class_4693 method_36084(int arg0, java.lang.Runnable arg1) { throw new UnsupportedOperationException("stand-in: expectMinDurationOrRun"); }
    public net.minecraft.class_4693 method_36085(java.lang.Runnable arg0) { throw new UnsupportedOperationException("stand-in: createAndAddReported"); }
}
