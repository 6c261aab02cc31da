// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// item/ItemStack: only the members the project calls.
package net.minecraft;

/** item/ItemStack */
public class class_1799 {
    public static net.minecraft.class_1799 field_8037; // EMPTY
    public net.minecraft.class_1792 method_7909() { throw new UnsupportedOperationException("stand-in: getItem"); }
    public void method_7934(int arg0) { throw new UnsupportedOperationException("stand-in: decrement"); }
    public int method_7947() { throw new UnsupportedOperationException("stand-in: getCount"); }
    public boolean method_7960() { throw new UnsupportedOperationException("stand-in: isEmpty"); }
    public boolean method_31573(net.minecraft.class_6862 arg0) { throw new UnsupportedOperationException("stand-in: isIn"); }
}
