// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/thread/ThreadExecutor: an executor bound to one thread (the server's or the client's); the
// subclass says which thread and how execute() queues work onto it.
package net.minecraft;

import java.util.concurrent.Executor;

/** util/thread/ThreadExecutor */
public abstract class class_1255 implements Executor {
    /** getThread: the thread this executor runs on. */
    public abstract Thread method_3777();

    /** isOnThread */
    public boolean method_18854() { return Thread.currentThread() == method_3777(); }
}
