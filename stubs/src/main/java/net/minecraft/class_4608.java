// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/OverlayTexture: only the members the project calls.
package net.minecraft;

/** client/render/OverlayTexture */
public class class_4608 {
    public static int field_21444; // DEFAULT_UV
}
