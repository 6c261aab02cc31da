// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/sound/SoundManager: keeps the playing sounds as records (logged at debug), ticks the
// tickable ones until they are done, ends one-shots after two seconds.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** client/sound/SoundManager */
public class class_1144 {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("SoundManager");
    /**
     * One-shot sounds end after this many ticks whatever their length, since nothing is decoded or
     * heard; the game's sound system ends them when their audio stops.
     */
    private static final int ONE_SHOT_TICKS = 40;
    private final Map<net.minecraft.class_1113, Integer> playing = new LinkedHashMap<>();
    int played;

    class_1144() {
    }

    /** play */
    public void method_4873(net.minecraft.class_1113 sound) {
        if (sound instanceof net.minecraft.class_1117 t && t.method_4793()) return;
        playing.put(sound, 0);
        played++;
        LOG.debug("play {}", describe(sound));
    }

    /** stop */
    public void method_4870(net.minecraft.class_1113 sound) {
        if (playing.remove(sound) != null) LOG.debug("stop {}", describe(sound));
    }

    private static String describe(net.minecraft.class_1113 s) {
        return s instanceof net.minecraft.class_1102 a ? a.describe() : String.valueOf(s);
    }

    void tick() {
        List<net.minecraft.class_1113> ended = new ArrayList<>();
        for (Map.Entry<net.minecraft.class_1113, Integer> e : playing.entrySet()) {
            net.minecraft.class_1113 s = e.getKey();
            int age = e.getValue() + 1;
            e.setValue(age);
            if (s instanceof net.minecraft.class_1117 t) {
                if (!t.method_4793()) t.method_16896();
                if (t.method_4793()) ended.add(s);
            } else if (!(s instanceof net.minecraft.class_1102 a && a.isRepeatable()) && age >= ONE_SHOT_TICKS) {
                ended.add(s);
            }
        }
        for (net.minecraft.class_1113 s : ended) {
            playing.remove(s);
            LOG.debug("finished {}", describe(s));
        }
    }

    void stopAll() {
        playing.clear();
    }
}
