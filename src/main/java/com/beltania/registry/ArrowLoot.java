/*
 * Hooks two listeners into Fabric's loot-table modify event so that chosen built-in tables gain
 * extra pools dropping mod items. Each listener looks the table's key up in its chance maps and,
 * on a hit, appends one pool with a single roll, a random-chance condition and one item entry.
 */
package com.beltania.registry;

import java.util.Map;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.class_219;
import net.minecraft.class_39;
import net.minecraft.class_44;
import net.minecraft.class_52;
import net.minecraft.class_5321;
import net.minecraft.class_55;
import net.minecraft.class_77;

/**
 * Adds Stand Arrows, steel balls and wrecking balls to built-in loot tables,
 * each with its own chance per table.
 */
public final class ArrowLoot {
    private ArrowLoot() {}

    /**
     * Maps a table key to the drop chance of the Stand Arrow pool. Map.of rejects duplicate keys
     * when the class loads, so each table appears only once.
     */
    private static final Map<class_5321<class_52>, Float> CHANCE = Map.of(
            class_39.field_885, 0.20f,
            class_39.field_803, 0.25f,
            class_39.field_38438, 0.30f,
            class_39.field_484, 0.35f,
            class_39.field_24046, 0.40f,
            class_39.field_274, 0.30f,
            class_39.field_683, 0.15f,
            class_39.field_665, 0.10f);

    private static final Map<class_5321<class_52>, Float> STEEL_BALL = Map.of(
            class_39.field_885, 0.12f,
            class_39.field_665, 0.08f,
            class_39.field_434, 0.05f);

    /**
     * No key here also appears in STEEL_BALL, so a table gets at most one ball pool. The first two
     * keys are shared with CHANCE, so those tables get an arrow pool as well.
     */
    private static final Map<class_5321<class_52>, Float> WRECKING_BALL = Map.of(
            class_39.field_484, 0.12f,
            class_39.field_24046, 0.10f,
            class_39.field_842, 0.05f);

    public static void init() {
        LootTableEvents.MODIFY.register((key, table, source, registries) -> {
            Float chance = CHANCE.get(key);
            // Tables that are absent from CHANCE, or whose source is not built-in, are returned
            // unchanged.
            if (chance == null || !source.isBuiltin()) return;
            table.method_336(class_55.method_347()
                    .method_352(class_44.method_32448(1.0f))
                    .method_356(class_219.method_932(chance))
                    .method_351(class_77.method_411(ModItems.STAND_ARROW)));
        });

        LootTableEvents.MODIFY.register((key, table, source, registries) -> {
            if (!source.isBuiltin()) return;
            Float steel = STEEL_BALL.get(key);
            Float wrecking = WRECKING_BALL.get(key);
            // Each pool rolls on its own. A table listed at 0.20 in CHANCE and 0.12 here yields an
            // arrow 20% of the time and a steel ball 12% of the time, and both together 0.2 × 0.12
            // = 2.4% of the time.
            if (steel != null)
                table.method_336(class_55.method_347()
                        .method_352(class_44.method_32448(1.0f))
                        .method_356(class_219.method_932(steel))
                        .method_351(class_77.method_411(ModItems.STEEL_BALL)));
            if (wrecking != null)
                table.method_336(class_55.method_347()
                        .method_352(class_44.method_32448(1.0f))
                        .method_356(class_219.method_932(wrecking))
                        .method_351(class_77.method_411(ModItems.WRECKING_BALL)));
        });
    }
}
