// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/effect/StatusEffect: only the members the project calls.
package net.minecraft;

/** entity/effect/StatusEffect */
public class class_1291 {
    public net.minecraft.class_4081 method_18792() { throw new UnsupportedOperationException("stand-in: getCategory"); }
}
