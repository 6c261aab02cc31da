// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/effect/StatusEffects: the effects the project uses; their rules run in LivingEntity.
package net.minecraft;

import net.minecraft.class_1322.class_1323;

/** entity/effect/StatusEffects */
public class class_1294 {
    public static final class_6880<class_1291> field_5904 = of(new class_1291("speed", class_4081.field_18271, 0x33EBFF) // SPEED
            .addModifier(class_5134.field_23719, 0.2, class_1323.field_6331));
    public static final class_6880<class_1291> field_5909 = of(new class_1291("slowness", class_4081.field_18272, 0x8BAFE0) // SLOWNESS
            .addModifier(class_5134.field_23719, -0.15, class_1323.field_6331));
    public static final class_6880<class_1291> field_5907 = of(new class_1291("resistance", class_4081.field_18271, 0x9146F0)); // RESISTANCE
    public static final class_6880<class_1291> field_5911 = of(new class_1291("weakness", class_4081.field_18272, 0x484D48) // WEAKNESS
            .addModifier(class_5134.field_23721, -4.0, class_1323.field_6328));
    public static final class_6880<class_1291> field_5905 = of(new class_1291("invisibility", class_4081.field_18271, 0xF6F6F6)); // INVISIBILITY
    public static final class_6880<class_1291> field_5912 = of(new class_1291("glowing", class_4081.field_18273, 0x94A061)); // GLOWING
    public static final class_6880<class_1291> field_5902 = of(new class_1291("levitation", class_4081.field_18272, 0xCEFFFF)); // LEVITATION
    public static final class_6880<class_1291> field_5906 = of(new class_1291("slow_falling", class_4081.field_18271, 0xF3CFB9)); // SLOW_FALLING
    public static final class_6880<class_1291> field_5903 = of(new class_1291("hunger", class_4081.field_18272, 0x587653)); // HUNGER
    public static final class_6880<class_1291> field_5919 = of(new class_1291("blindness", class_4081.field_18272, 0x1F1F23)); // BLINDNESS
    public static final class_6880<class_1291> field_38092 = of(new class_1291("darkness", class_4081.field_18272, 0x292721)); // DARKNESS
    public static final class_6880<class_1291> field_5916 = of(new class_1291("nausea", class_4081.field_18272, 0x551D4A)); // NAUSEA
    public static final class_6880<class_1291> field_5900 = of(new class_1291("dolphins_grace", class_4081.field_18271, 0x88A3BE)); // DOLPHINS_GRACE
    /**
     * No attribute modifier here, although the game's unluck lowers the luck attribute by 1.
     */
    public static final class_6880<class_1291> field_5908 = of(new class_1291("unluck", class_4081.field_18272, 0xC0A44D)); // UNLUCK

    private static class_6880<class_1291> of(class_1291 effect) {
        // Wraps the effect in a holder directly, where the game registers each effect in its
        // status-effect registry.
        return new class_5134.Entry<>(effect, effect.name());
    }
}
