// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/thread/ThreadExecutor: only the members the project calls.
package net.minecraft;

/** util/thread/ThreadExecutor */
public class class_1255 {
    public java.lang.Thread method_3777() { throw new UnsupportedOperationException("stand-in: getThread"); }
    public boolean method_18854() { throw new UnsupportedOperationException("stand-in: isOnThread"); }
}
