// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// world/GameRules: the boolean game rules the game reads, by key.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** world/GameRules */
public class class_1928 {
    public static final class_1928.class_4313<class_1928.class_4310> field_19390 = new class_4313<>("doMobSpawning", true); // DO_MOB_SPAWNING
    public static final class_1928.class_4313<class_1928.class_4310> field_19396 = new class_4313<>("doDaylightCycle", true); // DO_DAYLIGHT_CYCLE
    public static final class_1928.class_4313<class_1928.class_4310> field_19406 = new class_4313<>("doWeatherCycle", true); // DO_WEATHER_CYCLE
    public static final class_1928.class_4313<class_1928.class_4310> field_19409 = new class_4313<>("announceAdvancements", true); // ANNOUNCE_ADVANCEMENTS

    private final Map<class_4313<?>, class_4310> rules = new LinkedHashMap<>();
    private int randomTickSpeed = 3;

    public class_1928() {
        // Only these four boolean rules exist in this stub; the game registers many more, integer
        // ones too.
        for (class_4313<class_4310> k : java.util.List.of(field_19390, field_19396, field_19406, field_19409)) rules.put(k, new class_4310(k.initial));
    }

    public boolean method_8355(class_1928.class_4313<class_1928.class_4310> key) { return method_20746(key).value; }

    @SuppressWarnings("unchecked")
    public <T extends class_1928.class_4315<T>> T method_20746(class_1928.class_4313<T> key) {
        class_4310 r = rules.get(key);
        if (r == null) throw new IllegalArgumentException("Unknown game rule " + key);
        return (T) r;
    }

    int randomTickSpeed() { return randomTickSpeed; }

    /** world/GameRules$BooleanRule */
    public static class class_4310 extends class_1928.class_4315<class_1928.class_4310> {
        boolean value;

        class_4310(boolean value) { this.value = value; }

        /**
         * Only stores the value; this stub ignores the server, unlike the game, which also reports
         * the change.
         */
        public void method_20758(boolean value, net.minecraft.server.MinecraftServer server) { this.value = value; }

        @Override public String toString() { return Boolean.toString(value); }
    }

    /** world/GameRules$Rule */
    public abstract static class class_4315<T extends class_1928.class_4315<T>> {
    }

    /** world/GameRules$Key */
    public static final class class_4313<T extends class_1928.class_4315<T>> {
        private final String name;
        final boolean initial;

        private class_4313(String name, boolean initial) { this.name = name; this.initial = initial; }

        @Override public String toString() { return name; }
    }
}
