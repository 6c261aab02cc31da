// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/model/Model: only the members the project calls.
package net.minecraft;

/** client/model/Model */
public class class_3879 {
    public void method_2828(net.minecraft.class_4587 arg0, net.minecraft.class_4588 arg1, int arg2, int arg3, int arg4) { throw new UnsupportedOperationException("stand-in: render"); }
}
