// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gui/tooltip/Tooltip: the text shown while the mouse is over a widget.
package net.minecraft;

/** client/gui/tooltip/Tooltip */
public class class_7919 {
    private final net.minecraft.class_2561 content;

    private class_7919(net.minecraft.class_2561 content) {
        this.content = content;
    }

    /** of */
    public static net.minecraft.class_7919 method_47407(net.minecraft.class_2561 content) {
        return new class_7919(content);
    }

    /** getLines: the content wrapped to 170 pixels. */
    java.util.List<net.minecraft.class_5481> lines(net.minecraft.class_327 renderer) {
        return renderer.method_1728(content, 170);
    }
}
