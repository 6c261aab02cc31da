/*
 * Registers three blocks under the mod's namespace as static fields, so the registrations run when
 * the class first loads. The empty init() only triggers that load.
 */
package com.beltania.registry;

import com.beltania.BeltaNia;
import com.beltania.block.ConstructBlock;
import com.beltania.block.StandFireBlock;

import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2498;
import net.minecraft.class_3619;
import net.minecraft.class_3620;
import net.minecraft.class_4970;
import net.minecraft.class_7923;

public final class ModBlocks {
    private ModBlocks() {}

    /** Stand-made fire: no collision, breaks instantly, light level 13. */
    public static final class_2248 STAND_FIRE = class_2378.method_10230(class_7923.field_41175, BeltaNia.id("stand_fire"),
            new StandFireBlock(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_16002).method_51371().method_9634()
                    .method_9618().method_9631(state -> 13).method_9626(class_2498.field_11543)
                    .method_50012(class_3619.field_15971).method_42327()));

    /**
     * Shares the ConstructBlock class with GLASS_CONSTRUCT. The two differ only in their settings,
     * for example the single float, which is 0.6 here and 0.2 there.
     */
    public static final class_2248 SAND_CONSTRUCT = class_2378.method_10230(class_7923.field_41175, BeltaNia.id("sand_construct"),
            new ConstructBlock(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_15986).method_9632(0.6f)
                    .method_9626(class_2498.field_11526).method_50012(class_3619.field_15972).method_42327()));

    /**
     * This block is non-opaque, and both of its position predicates return false whatever the
     * state or location.
     */
    public static final class_2248 GLASS_CONSTRUCT = class_2378.method_10230(class_7923.field_41175, BeltaNia.id("glass_construct"),
            new ConstructBlock(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_16008).method_9632(0.2f).method_9626(class_2498.field_11537)
                    .method_22488().method_26245((s, l, p) -> false)
                    .method_26243((s, l, p) -> false).method_50012(class_3619.field_15972).method_42327()));

    /**
     * Call this during mod initialization, while the block registry still accepts new entries,
     * because registering after that fails.
     */
    public static void init() {}
}
