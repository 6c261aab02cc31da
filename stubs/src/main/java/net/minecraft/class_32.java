// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/level/storage/LevelStorage: where worlds are saved.
package net.minecraft;

import java.nio.file.Path;

/** world/level/storage/LevelStorage */
public class class_32 {
    private class_32() {}

    /** world/level/storage/LevelStorage$Session: an open world directory. */
    public static class class_5143 implements AutoCloseable {
        final Path directory;

        public class_5143(Path directory) { this.directory = directory; }

        /**
         * Does nothing here; the game's close releases the world's session lock.
         */
        @Override public void close() {}
    }
}
