// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/mob/ZombieEntity: only the members the project calls.
package net.minecraft;

/** entity/mob/ZombieEntity */
public class class_1642 extends net.minecraft.class_1588 {
}
