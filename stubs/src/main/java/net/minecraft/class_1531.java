// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/decoration/ArmorStandEntity: only the members the project calls.
package net.minecraft;

/** entity/decoration/ArmorStandEntity */
public class class_1531 extends net.minecraft.class_1309 {
}
