// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// nbt/NbtCompound: only the members the project calls.
package net.minecraft;

/** nbt/NbtCompound */
public class class_2487 {
    public java.util.Set method_10541() { throw new UnsupportedOperationException("stand-in: getKeys"); }
    public boolean method_10545(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: contains"); }
    public void method_10548(java.lang.String arg0, float arg1) { throw new UnsupportedOperationException("stand-in: putFloat"); }
    public void method_10549(java.lang.String arg0, double arg1) { throw new UnsupportedOperationException("stand-in: putDouble"); }
    public int method_10550(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: getInt"); }
    public void method_10551(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: remove"); }
    public net.minecraft.class_2499 method_10554(java.lang.String arg0, int arg1) { throw new UnsupportedOperationException("stand-in: getList"); }
    public void method_10556(java.lang.String arg0, boolean arg1) { throw new UnsupportedOperationException("stand-in: putBoolean"); }
    public java.lang.String method_10558(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: getString"); }
    public net.minecraft.class_2487 method_10562(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: getCompound"); }
    public net.minecraft.class_2520 method_10566(java.lang.String arg0, net.minecraft.class_2520 arg1) { throw new UnsupportedOperationException("stand-in: put"); }
    public void method_10569(java.lang.String arg0, int arg1) { throw new UnsupportedOperationException("stand-in: putInt"); }
    public double method_10574(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: getDouble"); }
    public boolean method_10577(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: getBoolean"); }
    public void method_10582(java.lang.String arg0, java.lang.String arg1) { throw new UnsupportedOperationException("stand-in: putString"); }
    public float method_10583(java.lang.String arg0) { throw new UnsupportedOperationException("stand-in: getFloat"); }
}
