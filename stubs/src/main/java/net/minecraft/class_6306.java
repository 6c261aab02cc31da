// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: game tests (loader helper).
// test/TestServer: a server on a fresh flat world that runs game tests in batches and reports them.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * test/TestServer. The tests it got from {@link #method_40378} are grouped into batches by batch
 * id (in order of first appearance); the tests of a batch start together, each in its own area
 * of the flat overworld, and tick with the server until every one passed or failed; then the
 * next batch starts. Each result is printed as it comes, then a summary. By default the server
 * runs as many ticks as fit in each 50 ms step, without idling (-Dfabric.gametest.sprint=false for 20 per second).
 */
public class class_6306 extends MinecraftServer {
    private static final Logger LOG = LoggerFactory.getLogger("GameTestServer");
    /** Distance between the origins of two test areas, and areas per row. */
    private static final int SPACING = 64;
    private static final int COLUMNS = 16;

    private final class_2338 basePos;
    private final List<class_4529> tests;
    private final List<List<class_4529>> batches = new ArrayList<>();
    private final boolean sprint = !"false".equals(System.getProperty("fabric.gametest.sprint"));
    private final CountDownLatch done = new CountDownLatch(1);
    private final List<class_4517> running = new ArrayList<>();
    private final List<class_4517> results = new ArrayList<>();
    private int nextBatch;
    private int nextArea;
    private volatile boolean finished;
    private volatile int exitCode;

    private class_6306(Collection<class_4529> tests, class_2338 basePos) {
        super("gametest", null, null);
        this.basePos = basePos;
        this.tests = new ArrayList<>(tests);
        Map<String, List<class_4529>> byBatch = new LinkedHashMap<>();
        for (class_4529 t : this.tests) byBatch.computeIfAbsent(t.comp_2218(), k -> new ArrayList<>()).add(t);
        batches.addAll(byBatch.values());
        deleteTree(worldDir());
    }

    /** create: a test server for these tests (the collection as received here is what runs), placing areas from pos; the world is fresh. */
    public static class_6306 method_40378(Thread serverThread, class_32.class_5143 session, class_3283 dataPackManager, Collection<class_4529> tests, class_2338 pos) {
        return new class_6306(tests, pos);
    }

    /** Starts the server, waits until every batch ran, stops it; 1 when a required test failed, else 0. */
    public int runTests() throws InterruptedException {
        LOG.info("Running {} game test(s) in {} batch(es)", tests.size(), batches.size());
        start();
        while (!done.await(1, TimeUnit.SECONDS)) {
            if (!isRunning()) {
                System.out.println("[GameTest] the server stopped before the tests finished (" + results.size() + " of " + tests.size() + " reported)");
                return 1;
            }
        }
        stop();
        return exitCode;
    }

    @Override
    protected void tick() {
        long until = System.nanoTime() + 50_000_000L; // a whole step: the server loop does not idle between steps
        do {
            super.tick();
            tickTests();
        } while (sprint && !finished && System.nanoTime() < until);
    }

    private void tickTests() {
        if (finished) return;
        for (class_4517 state : running) {
            boolean was = state.method_22180();
            state.tick();
            if (!was && state.method_22180()) report(state);
        }
        if (running.stream().allMatch(class_4517::method_22180)) {
            running.clear();
            if (nextBatch >= batches.size()) {
                finish();
                return;
            }
            List<class_4529> batch = batches.get(nextBatch++);
            LOG.info("Batch {} ({} of {}): {} test(s)", batch.get(0).comp_2218(), nextBatch, batches.size(), batch.size());
            for (class_4529 function : batch) running.add(new class_4517(function, method_30002(), nextArea()));
        }
    }

    /** The origin of a fresh area: on the surface, away from every other test's. */
    private class_2338 nextArea() {
        int i = nextArea++;
        int x = basePos.method_10263() + (i % COLUMNS) * SPACING;
        int z = basePos.method_10260() + (i / COLUMNS) * SPACING;
        int y = method_30002().method_8624(class_2902.class_2903.field_13203, x, z);
        return new class_2338(x, y, z);
    }

    private void report(class_4517 state) {
        results.add(state);
        class_4529 f = state.function();
        if (state.passed()) {
            System.out.println("[GameTest] PASS " + f.comp_2219() + " (" + state.getTick() + " ticks)");
        } else {
            Throwable e = state.error();
            String why = e instanceof class_4512 ? e.getMessage() : String.valueOf(e);
            if (why != null && why.length() > 1000) why = why.substring(0, 1000) + "... (" + why.length() + " chars)";
            System.out.println("[GameTest] FAIL" + (f.required() ? " " : " (optional) ") + f.comp_2219() + " (" + state.getTick() + " ticks): " + why);
            if (!(e instanceof class_4512)) LOG.warn("{} failed with an exception", f.comp_2219(), e);
        }
    }

    private void finish() {
        int passed = 0;
        int failedRequired = 0;
        int failedOptional = 0;
        for (class_4517 s : results) {
            if (s.passed()) passed++;
            else if (s.function().required()) failedRequired++;
            else failedOptional++;
        }
        System.out.println("[GameTest] " + results.size() + " tests: " + passed + " passed, " + failedRequired
                + " required failed, " + failedOptional + " optional failed");
        exitCode = failedRequired > 0 ? 1 : 0;
        finished = true;
        done.countDown();
    }

    private static void deleteTree(Path dir) {
        if (dir == null || !Files.exists(dir)) return;
        try (Stream<Path> paths = Files.walk(dir)) {
            for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not clear the game-test world " + dir, e);
        }
    }
}
