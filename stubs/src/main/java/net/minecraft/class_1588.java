// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/mob/HostileEntity: only the members the project calls.
package net.minecraft;

/** entity/mob/HostileEntity */
public class class_1588 extends net.minecraft.class_1308 {
}
