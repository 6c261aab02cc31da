// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: game tests (loader helper).
// test/GameTestState: one running test: its area, tick count, steps and outcome.
package net.minecraft;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** test/GameTestState */
public class class_4517 {
    private final class_4529 function;
    private final class_3218 world;
    private final class_2338 origin;
    private final List<class_4693> runners = new ArrayList<>();
    private final TreeMap<Long, List<Runnable>> scheduled = new TreeMap<>();
    private final List<Runnable> everyTick = new ArrayList<>();
    private long tick;
    private boolean started;
    private boolean completed;
    private Throwable error;

    /**
     * Unlike the game's GameTestState, nothing here places or clears the test's structure; this
     * state only keeps the origin it is given.
     */
    class_4517(class_4529 function, class_3218 world, class_2338 origin) {
        this.function = function;
        this.world = world;
        this.origin = origin;
    }

    /** isCompleted: passed or failed. */
    public boolean method_22180() {
        return completed;
    }

    // ---- used by the test server, the context and the runners ----

    class_4529 function() { return function; }
    class_3218 world() { return world; }
    class_2338 origin() { return origin; }
    long getTick() { return tick; }
    Throwable error() { return error; }
    boolean passed() { return completed && error == null; }

    class_4693 createTimedTaskRunner() {
        class_4693 runner = new class_4693(this);
        runners.add(runner);
        return runner;
    }

    void runAtTick(long at, Runnable task) {
        scheduled.computeIfAbsent(at, k -> new ArrayList<>()).add(task);
    }

    void runEveryTick(Runnable task) {
        everyTick.add(task);
    }

    void completeIfSuccessful() {
        if (error == null) completed = true;
    }

    void fail(Throwable t) {
        if (completed) return;
        error = t;
        completed = true;
    }

    /** One tick of the test: the start (after the setup ticks), due tasks, per-tick tasks, the runners, the tick limit. */
    void tick() {
        if (completed) return;
        try {
            if (!started) {
                if (tick++ < function.setupTicks()) return;
                tick = 0;
                started = true;
                function.starter().accept(new class_4516(this));
                return;
            }
            tick++;
            while (!completed && !scheduled.isEmpty() && scheduled.firstKey() <= tick) {
                for (Runnable r : scheduled.pollFirstEntry().getValue()) {
                    if (!completed) r.run();
                }
            }
            for (Runnable r : new ArrayList<>(everyTick)) {
                if (!completed) r.run();
            }
            for (class_4693 runner : new ArrayList<>(runners)) {
                if (completed) break;
                runner.run(tick);
            }
            if (!completed && tick >= function.tickLimit()) timeout();
        } catch (Throwable t) {
            fail(t);
        }
    }

    private void timeout() {
        class_4512 pending = null;
        for (class_4693 runner : runners) {
            if (completed) return;
            class_4512 e = runner.run(tick);
            if (e != null && pending == null) pending = e;
        }
        if (completed) return;
        fail(pending != null ? pending : new class_4512("Didn't succeed or fail within " + function.tickLimit() + " ticks"));
    }
}
