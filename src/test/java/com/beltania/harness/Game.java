package com.beltania.harness;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the game the README's way, through the launcher in a child JVM (mixins applied,
 * entrypoints called), and talks to it: standard input is the chat box, standard output is read
 * back line by line.
 */
public final class Game implements AutoCloseable {
    public final Path dir;
    private final Process process;
    private final Writer in;
    private final List<String> lines = new ArrayList<>();

    private Game(Path dir, List<String> props, String... args) throws IOException {
        this.dir = dir;
        // Same java and class path as the test JVM, so the child loads the mod and test classes;
        // fabric.gameDir points the game at dir.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Xmx2g", "-Dfabric.gameDir=" + dir, "-cp", System.getProperty("java.class.path")));
        // Properties go before the main class so they reach the child JVM as system properties
        // rather than as game arguments.
        cmd.addAll(props);
        cmd.add("net.fabricmc.loader.impl.launch.Main");
        cmd.addAll(List.of(args));
        // Runs in dir so files such as tests.only are found there; stderr is merged so await and
        // tail see it too.
        process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        in = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        // Drains output continuously; an unread pipe would fill and stall the child.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(l);
                        // Wakes any await blocked on new output.
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        }, "game output");
        // Daemon so a reader still blocked on the pipe cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** The client with a new singleplayer flat world, on the X display of $DISPLAY. */
    public static Game client(Path dir, String... props) throws IOException {
        return new Game(dir, List.of(props), "client", "--quickPlaySingleplayer", "test");
    }

    /** The client at its title screen. */
    public static Game title(Path dir, String... props) throws IOException {
        return new Game(dir, List.of(props), "client");
    }

    /** The game-test server. */
    public static Game gametest(Path dir, String... props) throws IOException {
        return new Game(dir, List.of(props), "gametest");
    }

    /** Writes tests.only in the game's working directory, narrowing the next game-test run. */
    public static Path only(Path dir, String... names) throws IOException {
        Files.createDirectories(dir);
        return Files.write(dir.resolve("tests.only"), List.of(names));
    }

    /** Types a line into the chat box. */
    public void send(String line) throws IOException {
        in.write(line + "\n");
        in.flush();
    }

    /** Number of lines read so far; a mark for {@link #await(int, String, int)}. */
    public int mark() {
        synchronized (lines) {
            return lines.size();
        }
    }

    /** Waits for a line containing the text, at or after line {@code from}; fails after the timeout. */
    public String await(int from, String text, int seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        synchronized (lines) {
            while (true) {
                for (int i = from; i < lines.size(); i++) if (lines.get(i).contains(text)) return lines.get(i);
                long left = end - System.nanoTime();
                if (left <= 0 || (!process.isAlive() && from >= lines.size()))
                    throw new AssertionError("no line with \"" + text + "\" in " + seconds + " s; output:\n" + tail(from));
                // Wakes at least every 200 ms to recheck the deadline and the process; at least 1
                // ms because wait(0) would wait with no limit.
                lines.wait(Math.max(1, TimeUnit.NANOSECONDS.toMillis(Math.min(left, 200_000_000L))));
            }
        }
    }

    public String await(String text, int seconds) throws InterruptedException {
        return await(0, text, seconds);
    }

    /** Sends a chat line and waits for the answer that contains the text. */
    public String ask(String line, String answer) throws Exception {
        // The mark comes before sending so an answer printed at once is not missed and older lines
        // cannot match.
        int m = mark();
        send(line);
        return await(m, answer, 30);
    }

    /** The whole output after line {@code from}. */
    public String tail(int from) {
        synchronized (lines) {
            // A from past the end gives an empty string instead of an exception.
            return String.join("\n", lines.subList(Math.min(from, lines.size()), lines.size()));
        }
    }

    /** Waits for the game to exit on its own and returns its exit code. */
    public int exit(int seconds) throws InterruptedException {
        // On timeout the message carries the last 40 lines of output.
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) throw new AssertionError("still running after " + seconds + " s:\n" + tail(Math.max(0, mark() - 40)));
        return process.exitValue();
    }

    @Override
    public void close() {
        // Children are killed first, while they can still be found as descendants of a live
        // parent.
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }
}
