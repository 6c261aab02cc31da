// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// loot/LootPool: rolled a number of times when its conditions pass; each roll picks one entry.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** loot/LootPool */
public class class_55 {
    private final class_5658 rolls;
    private final List<class_5341> conditions;
    private final List<class_79> entries;

    private class_55(class_5658 rolls, List<class_5341> conditions, List<class_79> entries) {
        this.rolls = rolls; this.conditions = List.copyOf(conditions); this.entries = List.copyOf(entries);
    }

    public static class_55.class_56 method_347() { return new class_56(); }

    void roll(class_5819 random, List<class_1799> out) {
        for (class_5341 c : conditions) if (!c.test(random)) return;
        if (entries.isEmpty()) return;
        int n = Math.round(rolls.value(random));
        for (int i = 0; i < n; i++) {
            int total = 0;
            for (class_79 e : entries) total += e.weight;
            int pick = random.method_43048(Math.max(1, total));
            for (class_79 e : entries) {
                pick -= e.weight;
                if (pick < 0) { e.generate(random, out); break; }
            }
        }
    }

    /** loot/LootPool$Builder */
    public static class class_56 {
        private class_5658 rolls = class_44.method_32448(1.0F);
        private final List<class_5341> conditions = new ArrayList<>();
        private final List<class_79> entries = new ArrayList<>();

        class_56() {}

        public class_55.class_56 method_351(class_79.class_80<?> entry) { entries.add(entry.build()); return this; }
        public class_55.class_56 method_352(class_5658 rolls) { this.rolls = rolls; return this; }
        /** conditionally: the pool only rolls when the condition passes. */
        public class_55.class_56 method_356(class_5341.class_210 condition) { conditions.add(condition.build()); return this; }

        class_55 build() { return new class_55(rolls, conditions, entries); }
    }
}
