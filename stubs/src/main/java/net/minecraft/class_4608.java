// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/OverlayTexture: packed overlay coordinates.
package net.minecraft;

/** client/render/OverlayTexture */
public class class_4608 {
    /** u = 0, v = 10: no hurt flash, no white flash. */
    public static final int field_21444 = 10 << 16; // DEFAULT_UV
}
