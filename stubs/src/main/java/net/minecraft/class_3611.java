// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// fluid/Fluid: only the members the project calls.
package net.minecraft;

/** fluid/Fluid */
public class class_3611 {
    public net.minecraft.class_3610 method_15785() { throw new UnsupportedOperationException("stand-in: getDefaultState"); }
}
