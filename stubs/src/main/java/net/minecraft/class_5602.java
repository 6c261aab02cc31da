// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/model/EntityModelLayers: only the members the project calls.
package net.minecraft;

/** client/render/entity/model/EntityModelLayers */
public class class_5602 {
    public static net.minecraft.class_5601 field_27577; // ?
    public static net.minecraft.class_5601 field_27581; // ?
}
