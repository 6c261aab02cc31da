// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// block/MapColor: the colour a block shows on maps.
package net.minecraft;

/** block/MapColor */
public class class_3620 {
    public static final class_3620 field_16008 = new class_3620(0, 0); // CLEAR
    public static final class_3620 field_15986 = new class_3620(2, 0xF7E9A3); // PALE_YELLOW
    public static final class_3620 field_16002 = new class_3620(4, 0xFF0000); // BRIGHT_RED

    final int id;
    final int color;

    private class_3620(int id, int color) { this.id = id; this.color = color; }

    @Override public String toString() { return "MapColor[" + id + ",#" + Integer.toHexString(color) + "]"; }
}
