// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: game tests (loader helper).
// test/TimedTaskRunner: a sequence of steps of a test, run one after the other as the ticks go by.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * test/TimedTaskRunner. Each tick, the steps run in order: a step that throws a GameTestException
 * is "not yet" and is tried again next tick (the later steps wait); a step that passes is removed
 * and the next one runs in the same tick. At the tick limit the pending step's exception becomes
 * the test's failure.
 */
public class class_4693 {
    /** One step; reported steps fail the test at once instead of being retried. */
    private record Step(Runnable task, boolean reported) {}

    private final class_4517 test;
    private final List<Step> steps = new ArrayList<>();
    /** The tick the previous step finished at (or the runner was made at). */
    private long tick;

    class_4693(class_4517 test) {
        this.test = test;
        this.tick = test.getTick();
    }

    /** completeIfSuccessful: once every earlier step passed, the test succeeds. */
    public void method_36075() {
        steps.add(new Step(test::completeIfSuccessful, false));
    }

    /** expectMinDuration: waits until at least the given ticks passed since the previous step. */
    public class_4693 method_36076(int minDuration) {
        return method_36077(minDuration, () -> {});
    }

    /** expectMinDurationAndRun: waits the given ticks, then runs the task (retried until it passes). */
    public class_4693 method_36077(int minDuration, Runnable task) {
        steps.add(new Step(() -> {
            if (test.getTick() < tick + minDuration) throw new class_4512("Waiting");
            task.run();
        }, false));
        return this;
    }

    /** createAndAdd: a step retried every tick until it passes. */
    public class_4693 method_36079(Runnable task) {
        steps.add(new Step(task, false));
        return this;
    }

    /** expectMinDurationOrRun: runs the task every tick until the given ticks passed. */
    public class_4693 method_36084(int minDuration, Runnable task) {
        steps.add(new Step(() -> {
            if (test.getTick() < tick + minDuration) {
                task.run();
                throw new class_4512("Waiting");
            }
        }, false));
        return this;
    }

    /** createAndAddReported: a step run once; if it throws, the test fails with that. */
    public class_4693 method_36085(Runnable task) {
        steps.add(new Step(task, true));
        return this;
    }

    /** Runs the due steps; a pending step stays. Returns the exception of the pending step, if any. */
    class_4512 run(long now) {
        while (!steps.isEmpty() && !test.method_22180()) {
            Step step = steps.get(0);
            try {
                step.task().run();
            } catch (class_4512 e) {
                if (step.reported()) {
                    steps.clear();
                    test.fail(e);
                    return null;
                }
                return e;
            }
            steps.remove(0);
            tick = now;
        }
        return null;
    }

    boolean isEmpty() {
        return steps.isEmpty();
    }
}
