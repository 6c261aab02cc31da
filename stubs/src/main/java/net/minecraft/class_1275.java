// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// util/Nameable: something with a name and maybe a custom name.
package net.minecraft;

/** util/Nameable */
public interface class_1275 {
    /** getName */
    class_2561 method_5477();
    /** getCustomName (none by default) */
    default class_2561 method_5797() { return null; }
    /** hasCustomName */
    default boolean method_16914() { return method_5797() != null; }
    /** getDisplayName (the name by default) */
    default class_2561 method_5476() { return method_5477(); }
}
