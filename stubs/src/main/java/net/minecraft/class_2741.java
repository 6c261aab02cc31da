// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// state/property/Properties: the shared properties the project uses.
package net.minecraft;

/** state/property/Properties */
public class class_2741 {
    private class_2741() {}
    public static final class_2746 field_12537 = class_2746.method_11825("open"); // OPEN
    public static final class_2746 field_12548 = class_2746.method_11825("lit"); // LIT
}
