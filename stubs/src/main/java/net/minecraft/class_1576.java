// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/mob/HuskEntity: only the members the project calls.
package net.minecraft;

/** entity/mob/HuskEntity */
public class class_1576 extends net.minecraft.class_1642 {
}
