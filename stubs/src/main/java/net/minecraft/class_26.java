// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/PersistentStateManager: the saved data of a world, by id; written under the game dir when saved.
package net.minecraft;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** world/PersistentStateManager */
public class class_26 {
    /** Saved tags per data directory, for the life of the process (a restarted server reads them back). */
    private static final Map<Path, Map<String, class_2487>> SAVED = new ConcurrentHashMap<>();

    private final Path dir;
    private final Map<String, class_18> loaded = new HashMap<>();

    class_26(Path dir) { this.dir = dir; }

    /** getOrCreate: the state with this id, read from what was saved or made new. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends class_18> T method_17924(class_18.class_8645<T> type, String id) {
        class_18 s = loaded.get(id);
        if (s == null) {
            class_2487 saved = SAVED.getOrDefault(dir, Map.of()).get(id);
            // The game reads this file as compressed binary NBT and applies data fixing; this stub
            // reads the text form its own save writes.
            if (saved == null) saved = readFile(dir.resolve(id + ".dat"));
            // The game passes its registry lookup as the second argument; this stub passes null.
            s = saved != null ? type.deserializer().apply(saved, null) : type.constructor().get();
            loaded.put(id, s);
        }
        return (T) s;
    }

    /** Reads NBT saved by an earlier run (its text form), or null. */
    static class_2487 readFile(Path file) {
        if (!Files.isRegularFile(file)) return null;
        try {
            class_2520 e = new Snbt(Files.readString(file, StandardCharsets.UTF_8)).value();
            return e instanceof class_2487 c ? c : null;
        } catch (IOException | RuntimeException ex) {
            class_1937.LOG.warn("Could not read {}", file, ex);
            return null;
        }
    }

    /** A reader of the text form of NBT ({k:v,...}, [a,b], "s", 1b 2s 3 4L 5.0f 6.0d). */
    private static final class Snbt {
        private final String s;
        private int i;

        Snbt(String s) { this.s = s; }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private char peek() { ws(); if (i >= s.length()) throw new IllegalArgumentException("unexpected end"); return s.charAt(i); }

        private void expect(char c) { if (peek() != c) throw new IllegalArgumentException("expected " + c + " at " + i); i++; }

        class_2520 value() {
            char c = peek();
            if (c == '{') {
                i++;
                class_2487 out = new class_2487();
                if (peek() == '}') { i++; return out; }
                while (true) {
                    String key = peek() == '"' ? string() : bare();
                    expect(':');
                    out.method_10566(key, value());
                    if (peek() == ',') { i++; continue; }
                    expect('}');
                    return out;
                }
            }
            if (c == '[') {
                i++;
                class_2499 out = new class_2499();
                if (peek() == ']') { i++; return out; }
                while (true) {
                    out.add(value());
                    if (peek() == ',') { i++; continue; }
                    expect(']');
                    return out;
                }
            }
            if (c == '"') return NbtScalar.ofString(string());
            String t = bare();
            char last = Character.toLowerCase(t.charAt(t.length() - 1));
            String n = t.substring(0, t.length() - 1);
            switch (last) {
                case 'b': return NbtScalar.ofByte(Byte.parseByte(n));
                case 's': return new NbtScalar(class_2520.SHORT_TYPE, Short.parseShort(n));
                case 'l': return NbtScalar.ofLong(Long.parseLong(n));
                case 'f': return class_2494.method_23244(Float.parseFloat(n));
                case 'd': return NbtScalar.ofDouble(Double.parseDouble(n));
                default: return t.contains(".") ? NbtScalar.ofDouble(Double.parseDouble(t)) : NbtScalar.ofInt(Integer.parseInt(t));
            }
        }

        private String bare() {
            ws();
            int start = i;
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "._+-".indexOf(s.charAt(i)) >= 0)) i++;
            if (start == i) throw new IllegalArgumentException("expected a value at " + i);
            return s.substring(start, i);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                b.append(c == '\\' ? s.charAt(i++) : c);
            }
            i++;
            return b.toString();
        }
    }

    /** Writes every dirty state: kept for the process and written as text to DIR/ID.dat. */
    synchronized void save() {
        for (Map.Entry<String, class_18> e : loaded.entrySet()) {
            if (!e.getValue().isDirty()) continue;
            class_2487 nbt = e.getValue().method_75(new class_2487(), null);
            SAVED.computeIfAbsent(dir, d -> new ConcurrentHashMap<>()).put(e.getKey(), nbt);
            try {
                Files.createDirectories(dir);
                // Text form here, where the game writes compressed binary NBT.
                Files.writeString(dir.resolve(e.getKey() + ".dat"), String.valueOf(nbt), StandardCharsets.UTF_8);
            } catch (IOException ex) {
                class_1937.LOG.warn("Could not save {} in {}", e.getKey(), dir, ex);
            }
            e.getValue().clearDirty();
        }
    }
}
