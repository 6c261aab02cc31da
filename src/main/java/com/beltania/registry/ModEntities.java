/*
 * Registers four entity types under the mod's namespace from static fields, so they exist once the
 * class loads. init() triggers that load and gives the one living type its default attributes. All
 * four use the same builder chain and differ only in factory, hitbox size and tracking range.
 */
package com.beltania.registry;

import com.beltania.BeltaNia;
import com.beltania.entity.LineEntity;
import com.beltania.entity.SandFigureEntity;
import com.beltania.entity.StandEntity;
import com.beltania.entity.StandProjectileEntity;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_2378;
import net.minecraft.class_7923;

public final class ModEntities {
    private ModEntities() {}

    /**
     * The hitbox is 0.6 wide and 1.8 tall, the same as SAND_FIGURE. The tracking range is 10, with
     * updates sent every tick.
     */
    public static final class_1299<StandEntity> STAND = class_2378.method_10230(class_7923.field_41177,
            BeltaNia.id("stand"),
            class_1299.class_1300.method_5903(StandEntity::new, class_1311.field_17715)
                    .method_17687(0.6f, 1.8f)
                    .method_27299(10).method_27300(1).method_5904()
                    .method_5901().method_19947().method_5905("stand"));

    /**
     * This type has the smallest tracking range of the four, 8, and a 0.35 by 0.35 hitbox.
     */
    public static final class_1299<StandProjectileEntity> STAND_PROJECTILE = class_2378.method_10230(class_7923.field_41177,
            BeltaNia.id("stand_projectile"),
            class_1299.class_1300.method_5903(StandProjectileEntity::new, class_1311.field_17715)
                    .method_17687(0.35f, 0.35f)
                    .method_27299(8).method_27300(1).method_5904()
                    .method_5901().method_19947().method_5905("stand_projectile"));

    public static final class_1299<LineEntity> LINE = class_2378.method_10230(class_7923.field_41177,
            BeltaNia.id("line"),
            class_1299.class_1300.method_5903(LineEntity::new, class_1311.field_17715)
                    .method_17687(0.2f, 0.2f)
                    .method_27299(10).method_27300(1).method_5904()
                    .method_5901().method_19947().method_5905("line"));

    /**
     * This is the only type given default attributes in init(). Without that registration a living
     * entity of this type cannot be created.
     */
    public static final class_1299<SandFigureEntity> SAND_FIGURE = class_2378.method_10230(class_7923.field_41177,
            BeltaNia.id("sand_figure"),
            class_1299.class_1300.method_5903(SandFigureEntity::new, class_1311.field_17715)
                    .method_17687(0.6f, 1.8f)
                    .method_27299(10).method_27300(1).method_5904()
                    .method_5901().method_19947().method_5905("sand_figure"));

    /**
     * Uses the plain living-entity attribute builder, so the figure gets only the base attributes
     * that builder supplies.
     */
    public static void init() {
        // sand figures are living entities and need default attributes
        FabricDefaultAttributeRegistry.register(SAND_FIGURE, class_1309.method_26827());
    }
}
