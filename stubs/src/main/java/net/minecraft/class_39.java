// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// loot/LootTables: the keys of the built-in chest loot tables, and building them (Fabric's LootTableEvents.MODIFY
// runs on each while it is built). Tables whose readable name is not known to the stand-in are called chests/loot_NNN.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableSource;

/** loot/LootTables */
public class class_39 {
    private static final class_5321<class_2378<class_52>> REGISTRY = class_5321.ofRegistry(class_2960.method_60656("loot_table"));
    private static final Map<class_5321<class_52>, Void> ALL = new LinkedHashMap<>();

    public static final class_5321<class_52> field_274 = key("chests/loot_274");
    public static final class_5321<class_52> field_434 = key("chests/village/village_weaponsmith"); // VILLAGE_WEAPONSMITH_CHEST
    public static final class_5321<class_52> field_484 = key("chests/loot_484");
    public static final class_5321<class_52> field_665 = key("chests/loot_665");
    public static final class_5321<class_52> field_683 = key("chests/loot_683");
    public static final class_5321<class_52> field_803 = key("chests/loot_803");
    public static final class_5321<class_52> field_842 = key("chests/loot_842");
    public static final class_5321<class_52> field_885 = key("chests/loot_885");
    public static final class_5321<class_52> field_24046 = key("chests/loot_24046");
    public static final class_5321<class_52> field_38438 = key("chests/loot_38438");

    private static class_5321<class_52> key(String path) {
        class_5321<class_52> k = class_5321.method_29179(REGISTRY, class_2960.method_60656(path));
        ALL.put(k, null);
        return k;
    }

    /** Builds every built-in table: its own pool of common finds, then what LootTableEvents.MODIFY adds. */
    static Map<class_5321<class_52>, class_52> buildAll() {
        Map<class_5321<class_52>, class_52> out = new LinkedHashMap<>();
        for (class_5321<class_52> k : ALL.keySet()) {
            class_52.class_53 builder = new class_52.class_53();
            // Every table gets the same two-roll pool of three items here, unlike the game, whose
            // built-in tables come from data pack files.
            builder.method_336(class_55.method_347().method_352(class_44.method_32448(2.0F))
                    .method_351(class_77.method_411(class_1802.field_8407))
                    .method_351(class_77.method_411(class_1802.field_20412))
                    .method_351(class_77.method_411(class_1802.field_23983)));
            LootTableEvents.MODIFY.invoker().modifyLootTable(k, builder, LootTableSource.VANILLA, class_7923.registryManager());
            out.put(k, builder.build());
        }
        return out;
    }

    static List<class_5321<class_52>> keys() { return List.copyOf(ALL.keySet()); }
}
