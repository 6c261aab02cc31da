// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// loot/condition/RandomChanceLootCondition: passes with a fixed chance.
package net.minecraft;

/** loot/condition/RandomChanceLootCondition */
public class class_219 extends class_5341 {
    private final float chance;

    private class_219(float chance) { this.chance = chance; }

    @Override boolean test(class_5819 random) { return random.method_43057() < chance; }

    public static class_5341.class_210 method_932(float chance) { return () -> new class_219(chance); }
}
