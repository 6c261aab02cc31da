// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// item/Item: only the members the project calls.
package net.minecraft;

/** item/Item */
public class class_1792 implements net.minecraft.class_1935 {
    public net.minecraft.class_1271 method_7836(net.minecraft.class_1937 arg0, net.minecraft.class_1657 arg1, net.minecraft.class_1268 arg2) { throw new UnsupportedOperationException("stand-in: use"); }
    public void method_7851(net.minecraft.class_1799 arg0, net.minecraft.class_1792.class_9635 arg1, java.util.List arg2, net.minecraft.class_1836 arg3) { throw new UnsupportedOperationException("stand-in: appendTooltip"); }
    /** item/Item$Settings */
    public static class class_1793 {
        public net.minecraft.class_1792.class_1793 method_7889(int arg0) { throw new UnsupportedOperationException("stand-in: maxCount"); }
        public net.minecraft.class_1792.class_1793 method_7894(net.minecraft.class_1814 arg0) { throw new UnsupportedOperationException("stand-in: rarity"); }
    }
    /** item/Item$TooltipContext */
    public static interface class_9635 {
    }
}
