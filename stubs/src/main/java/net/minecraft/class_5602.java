// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/model/EntityModelLayers: the player model layers the project asks for.
package net.minecraft;

/** client/render/entity/model/EntityModelLayers */
public class class_5602 {
    public static final net.minecraft.class_5601 field_27577 = new class_5601("minecraft:player", "main"); // PLAYER
    public static final net.minecraft.class_5601 field_27581 = new class_5601("minecraft:player_slim", "main"); // PLAYER_SLIM
}
