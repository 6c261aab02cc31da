/*
 * Registers five items under the mod's namespace through static fields and, in init(), lists them
 * in two vanilla creative tabs. The menu items and style items each take a key string and a hint
 * text along with their settings; their own classes decide what those keys select. Other registry
 * code, such as the loot listeners, reads these fields directly, which also forces this class to
 * load.
 */
package com.beltania.registry;

import com.beltania.BeltaNia;
import com.beltania.item.MenuItem;
import com.beltania.item.StandArrowItem;
import com.beltania.item.StyleItem;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1792;
import net.minecraft.class_1814;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class ModItems {
    private ModItems() {}

    /**
     * Stacks to 16 and shares its rarity with the arena controller and both ball items. The codex
     * alone uses a different rarity.
     */
    public static final class_1792 STAND_ARROW = class_2378.method_10230(class_7923.field_41178, BeltaNia.id("stand_arrow"),
            new StandArrowItem(new class_1792.class_1793().method_7889(16).method_7894(class_1814.field_8904)));

    /** The manual: right-click to read about every stand, its moves and the commands. */
    public static final class_1792 STAND_CODEX = class_2378.method_10230(class_7923.field_41178, BeltaNia.id("stand_codex"),
            new MenuItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8907),
                    "codex", "Right click: every stand, its moves and the commands"));

    /** Creative tool for setting up NPC stand users, teams and team spawn points. */
    public static final class_1792 ARENA_CONTROLLER = class_2378.method_10230(class_7923.field_41178, BeltaNia.id("arena_controller"),
            new MenuItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8904),
                    "arena", "Right click: set up NPC stand users, teams and team spawn points (creative)"));

    /** Teaches the Spin and the Ball Breaker style. */
    public static final class_1792 STEEL_BALL = class_2378.method_10230(class_7923.field_41178, BeltaNia.id("steel_ball"),
            new StyleItem(new class_1792.class_1793().method_7889(16).method_7894(class_1814.field_8904),
                    "ball_breaker", "Use: learn the Spin and fight with two steel balls (Ball Breaker)"));

    /** Switches to the Wrecking Ball style. */
    public static final class_1792 WRECKING_BALL = class_2378.method_10230(class_7923.field_41178, BeltaNia.id("wrecking_ball"),
            new StyleItem(new class_1792.class_1793().method_7889(16).method_7894(class_1814.field_8904),
                    "wrecking_ball", "Use: fight with the Wrecking Ball - its satellites blind the left side"));

    /**
     * The tab keys are built from vanilla identifiers, so these entries join the game's own combat
     * and tools tabs. Call this once, because each call registers another listener and so adds the
     * entries again.
     */
    public static void init() {
        ItemGroupEvents.modifyEntriesEvent(class_5321.method_29179(class_7924.field_44688, class_2960.method_60656("combat")))
                .register(entries -> {
                    // Entries are appended in this order, after the tab's existing items.
                    entries.method_45421(STAND_ARROW);
                    entries.method_45421(STEEL_BALL);
                    entries.method_45421(WRECKING_BALL);
                });
        // The two single-stack menu items go in the tools tab rather than with the combat gear.
        ItemGroupEvents.modifyEntriesEvent(class_5321.method_29179(class_7924.field_44688, class_2960.method_60656("tools_and_utilities")))
                .register(entries -> {
                    entries.method_45421(STAND_CODEX);
                    entries.method_45421(ARENA_CONTROLLER);
                });
    }
}
