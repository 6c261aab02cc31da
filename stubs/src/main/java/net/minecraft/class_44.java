// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// loot/provider/number/ConstantLootNumberProvider: always the same number.
package net.minecraft;

/** loot/provider/number/ConstantLootNumberProvider */
public final class class_44 implements class_5658 {
    private final float value;

    private class_44(float value) { this.value = value; }

    public static class_44 method_32448(float value) { return new class_44(value); }

    @Override public float value(class_5819 random) { return value; }
}
