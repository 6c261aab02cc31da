// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/model/PlayerEntityModel: only the members the project calls.
package net.minecraft;

/** client/render/entity/model/PlayerEntityModel */
public class class_591 extends net.minecraft.class_572 {
    public net.minecraft.class_630 field_3479; // rightPants
    public net.minecraft.class_630 field_3482; // leftPants
    public net.minecraft.class_630 field_3484; // leftSleeve
    public net.minecraft.class_630 field_3486; // rightSleeve
}
