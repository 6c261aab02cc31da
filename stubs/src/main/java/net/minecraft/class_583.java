// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/model/EntityModel: only the members the project calls.
package net.minecraft;

/** client/render/entity/model/EntityModel */
public class class_583 extends net.minecraft.class_3879 {
}
